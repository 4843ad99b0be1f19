/*
 * Models a workflow instance that runs as a child of another flow log. A new one takes its
 * template and parent log id, loads empty instance data, then records the parent id; a reloaded
 * one checks that its stored parent id is set and rebuilds the template and parent flow log from
 * the stored log.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;

/**
 * 子流程实例类
 */
public class SubWorkflowInstance extends BaseWorkflowInstance{

	/**
	 * Flow log of the parent instance, read by id in both constructors.
	 */
	private FlowLog parentFlowlog;
	
	/**
	 * The flow template is set before loading so the new instance is built from it.
	 */
	public SubWorkflowInstance(Flow wfObj,long parentLogId,User user) throws WorkflowException{
		this.flowObject=wfObj;
		this.parentFlowlog=InstanceDataUtil.getFlowLog(parentLogId);
		// Zero ids mean no stored flow or process log is loaded.
		this.loadInstData(0, 0, user);
		this.flowlog.setF_parent_id(parentLogId);
	}
	
	/**
	 * Reloads a sub-flow from its stored flow log and process log ids.
	 */
	public SubWorkflowInstance(long flowlogId,long processLogId,User user) throws WorkflowException{
		this.loadInstData(flowlogId, processLogId, user);
		// A parent id of 0 marks a top-level flow, so the log is rejected as a sub-flow.
		if(this.flowlog.getF_parent_id()==0){
			throw WorkflowException.forSubFlowInstNotCorrect(flowlogId);
		}
		this.flowObject=WorkflowObjectUtil.getFlowObject(this.flowlog.getF_flow_id(), this.flowlog.getF_flow_versionid());
		this.parentFlowlog=InstanceDataUtil.getFlowLog(this.flowlog.getF_parent_id());
	}
}
