/*
 * Represents one user's part in a read-type work item, backed by a process log. It can wrap an
 * existing log, load one by id, or be built from a node log, a processor and a process type
 * through the inherited loadInstData(). complete() accepts Processing or PendingCompletion, moves
 * the log to PendingCompletion with an end time and queues a Completed sync task.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;

import java.util.Date;

/**
 * 可读工作型用户审批实例
 */
public class ReadUserProcessInstance extends BaseUserProcessInstance {

	/**
	 * 用户审批实例
	 * 
	 * @param plog
	 *            用户审批实例数据
	 */
	public ReadUserProcessInstance(ProcessLog plog) {
		this.processLogId = plog.getId();
		// Wraps the given log directly, with no loading step.
		this.processLog = plog;
	}

	/**
	 * 加载用户审批实例
	 * 
	 * @param upId
	 *            用户审批实例数据ID
	 * @throws WorkflowException
	 */
	public ReadUserProcessInstance(long upId) throws WorkflowException {
		this.processLogId = upId;
		// Only processLogId is set before loading; the node log, processor and type are passed as
		// null.
		loadInstData(null, null, null);
	}

	/**
	 * 构造函数，此构造用于初次加载
	 * 
	 * @param nodelog
	 *            节点实例数据
	 * @param processor
	 *            处理人
	 * @param upType
	 *            用户审批类型
	 * @throws WorkflowException
	 */
	public ReadUserProcessInstance(NodeLog nodelog, User processor, UserProcessTypes upType) throws WorkflowException {
		loadInstData(nodelog, processor, upType);
	}

	@Override
	public void complete(User user, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		// PendingCompletion is accepted too, so calling complete() again is allowed and refreshes
		// the end time.
		if (getState() != UserProcessStates.Processing && getState() != UserProcessStates.PendingCompletion) {
			throw WorkflowException.forIllegalUserProcessInstState(getState().toString(), UserProcessStates.Processing.toString());
		}
		// The log is left in PendingCompletion rather than a final state, even though the queued
		// task is tagged Completed.
		processLog.setF_state(UserProcessStates.PendingCompletion.toString());
		processLog.setF_end_time(new Date());
		wfInst.addSyncTask(InstDataSyncTask.newTask(processLog, InstDataSyncTask.ActionTypes.Completed));
	}

}
