package com.sollaza.workflow.core.template;

/**
 * <b>功能描述：</b>工作流递交方式。<br/>
 */
public enum FlowSubmitTypes {StandardFlowAction,RoutesAsAction};
