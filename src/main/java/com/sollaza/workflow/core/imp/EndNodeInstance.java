/*
 * Represents the end node of a flow. It is built from a template node or loaded from a node log
 * id, and it names the acting user as its only processor. Executing it ends the node and then
 * completes the whole workflow instance.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.template.Node;
import com.google.common.collect.Lists;
import com.mixky.toolkit.ListTool;

import java.util.Date;
import java.util.List;

public class EndNodeInstance extends BaseNodeInstance {

	public EndNodeInstance(Node node, FlowLog flowlog, User user)
			throws WorkflowException {
		this.nodeObject = node;
		this.nodeLog = InstanceEntityBuilder.createNodeInstEntity(nodeObject,
				flowlog, user);
	}

	public EndNodeInstance(long nodelogId, User user) throws WorkflowException {
		this.nodelogId = nodelogId;
		loadInstData(nodelogId, user);
	}

	public void create(List<User> processors, User user, IWorkflowInstance wfInst)
			throws WorkflowException, WorkflowExcutionException {
		// Processors are stored as a comma-joined list of f_caption values. The record is only
		// queued here, not written.
		nodeLog.setF_state(NodeInstStates.Created.toString());
		nodeLog.setF_processors(ListTool.listToString(processors,"f_caption",","));
		nodeLog.setF_start_time(new Date());
		wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Created));// 新增新的
																									// 分支
																									// /结束节点实例
	}

	public void begin(User user, IWorkflowInstance wfInst)
			throws WorkflowException, WorkflowExcutionException {
		super.begin(user,wfInst);

		// After the base begin, each upstream instance is started and then completed straight
		// away, so the end node never waits on user action.
		for (int i = 0; i < upInsts.size(); i++) {
			upInsts.get(i).start(user, this, wfInst);// 分支节点状态改变;//结束节点不进入待完成状态

			upInsts.get(i).complete(user, this,wfInst);
		}
	}

	public void execute(User user, IWorkflowInstance wfInst)
			throws WorkflowException, WorkflowExcutionException {
		// The instance's complete accepts only Processing or PendingCompletion, and throws
		// otherwise after this node has already ended.
		end(user,wfInst);
		wfInst.complete(user);
	}

	@Override
	public List<User> computeProcessors(User user) throws WorkflowException {
		return Lists.newArrayList(user);
	}
}
