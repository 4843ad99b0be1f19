/*
 * Models a top-level workflow instance bound to one business record by data type and id. A new one
 * loads empty instance data for the given template; a reloaded one takes data type, data id and
 * template from its stored flow log and fails if that template version no longer exists.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;

/**
 * 具体流程实例
 */
public class WorkFlowInstance extends BaseWorkflowInstance {
	
	/**
	 * Template, data type and data id are set before loading, which uses zero ids to mean nothing
	 * is stored yet.
	 */
	public WorkFlowInstance(Flow wfObj,String dataType,long dataId,User user) throws WorkflowException{
		this.flowObject=wfObj;
		this.dataType=dataType;
		this.dataId=dataId;
		this.loadInstData(0, 0, user);
	}
	
	/**
	 * Reloads an instance from its stored flow log and process log ids.
	 */
	public WorkFlowInstance(long flowlogId,long processLogId,User user) throws WorkflowException{
		this.loadInstData(flowlogId, processLogId, user);
		dataId=this.flowlog.getF_data_id();
		dataType=this.flowlog.getF_data_type();
		flowObject=WorkflowObjectUtil.getFlowObject(this.flowlog.getF_flow_id(), this.flowlog.getF_flow_versionid());
		// The template is looked up by flow id and version id together, so a removed version fails
		// here.
		if(flowObject==null){
			throw WorkflowException.forFlowObjNotExist(this.flowlog.getF_flow_id(), this.flowlog.getF_flow_versionid());
		}
	}
}
