/*
 * Models the workflow's start node, which must be handled by exactly one user. `create` builds
 * that user's main-process record, starts it Created and queues a sync task; `begin` starts the
 * user's process and moves the node to Processing; `execute` ends the node, lets the workflow
 * instance advance, then records completion. `begin` relies on `curUpInst`, which `create` sets.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.template.Node;

import java.util.Date;
import java.util.List;

/**
 * 启动节点实例
 */
public class StartNodeInstance extends BaseNodeInstance{

	/**
	 * Builds a new start node log under the given flow log.
	 */
	public StartNodeInstance(Node node, FlowLog flowlog,User user) throws WorkflowException{
		this.nodeObject=node;
		this.nodeLog=InstanceEntityBuilder.createNodeInstEntity(nodeObject,flowlog,user);
	}
	
	/**
	 * Reloads a start node from its stored node log id.
	 */
	public StartNodeInstance(long logId,User user) throws WorkflowException{
		this.nodelogId=logId;
		this.loadInstData(this.nodelogId, user);
	}
	
	/**
	 * The single processor's caption becomes the node log's processor text.
	 */
	@Override
	public void create(List<User> processors,User user, IWorkflowInstance wfInst) throws WorkflowException {
		// An empty list and a list of two or more are both rejected with illegal-argument errors.
		if(processors.size()==0){
			throw WorkflowException.forIllegalArgument("启动节点未指定办理人");
		}
		if(processors.size()>1){
			throw WorkflowException.forIllegalArgument("启动节点不允许指定多人办理");
		}
		this.curUpInst=InstanceFactory.instance().createUserProcessInst(nodeLog,processors.get(0),UserProcessTypes.MainProcess);
		this.curUpInst.create(processors.get(0),this, wfInst);
		this.nodeLog.setF_state(NodeInstStates.Created.toString());
		this.nodeLog.setF_processors(processors.get(0).getF_caption());
		this.nodeLog.setF_start_time(new Date());
		wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Created));
	}
	
	/**
	 * Sets the starting user id and queues a Processing sync task after the user process is
	 * started.
	 */
	@Override
	public void begin(User processor, IWorkflowInstance wfInst) throws WorkflowException{
		this.curUpInst.start(processor, this, wfInst);
		this.nodeLog.setF_state(NodeInstStates.Processing.toString());
		this.nodeLog.setF_start_userid(processor.getId());
		wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Processing));
	}
	
	/**
	 * Only Processing or PendingCompletion are accepted; otherwise an illegal-state error names
	 * Processing as expected.
	 */
	@Override
	public void execute(User user,IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		if(this.getState()==NodeInstStates.Processing||this.getState()==NodeInstStates.PendingCompletion){
			this.end(user, wfInst);
			wfInst.execute(user, this);
			// These log fields are written after the workflow instance has already advanced, and
			// the queued task is of type Completed.
			this.nodeLog.setF_state(NodeInstStates.PendingCompletion.toString());
			this.nodeLog.setF_end_userid(user.getId());
			this.nodeLog.setF_end_time(new Date());
			wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Completed));
		}else{
			throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), NodeInstStates.Processing.toString());
		}
	}


}
