/*
 * Wraps one user's handling record on a node, built from an existing process log, loaded by its
 * id, or created from a node log, processor and process type.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;

/**
 * 流程办理实体
 */
public class UserProcessInstance extends BaseUserProcessInstance{
	
	/**
	 * Reuses an already-loaded process log, taking its id from it.
	 */
	public UserProcessInstance(ProcessLog plog){
		this.processLogId=plog.getId();
		this.processLog=plog;
	}
	
	/**
	 * Only the id is known, so the other load arguments are passed as null.
	 */
	public UserProcessInstance(long upId) throws WorkflowException{
		this.processLogId=upId;
		this.loadInstData(null,null,null);
	}
	
	/**
	 * Creates a new handling record for the processor on the given node log.
	 */
	public UserProcessInstance(NodeLog nodelog, User processor, UserProcessTypes upType) throws WorkflowException{
		this.loadInstData(nodelog, processor, upType);
	}
}
