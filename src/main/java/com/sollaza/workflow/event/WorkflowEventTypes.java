package com.sollaza.workflow.event;

/**
 * Covers both the flow lifecycle and node begin/end inside a flow.
 */
public enum WorkflowEventTypes {
    Created, //流程创建
    Started, //流程开始
    Completed, //流程完成
    Canceled, //流程取消
    Resumed, //流程恢复
    NodeBegin, //节点开始
    NodeEnd, //节点完成
    BeforeSubmit, //提交前
    BeforeConfirm //确认前
}
