/*
 * Runs a join node, which decides in execute() whether merging branches may continue. If the
 * template has a script, the script runs with node, nodelog and user in its context. It must
 * return a Boolean: true ends the node and hands it to the workflow instance, while false leaves
 * the node as it is. Without a script, the node ends only when exactly two node logs share its
 * fork-parent id and one of them is this node's log. The three-argument execute() ignores its
 * caller and delegates to this check.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.script.util.EventScriptUtil;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 聚合节点实例
 */
public class JoinNodeInstance extends BaseNodeInstance {

	/**
	 * 新建聚合节点实例
	 * 
	 * @param node
	 *            节点模板实例
	 * @param flowlog
	 *            流程日志
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public JoinNodeInstance(Node node, FlowLog flowlog, User optuser) throws WorkflowException {
		this.nodeObject = node;
		// Creates the node log entity without a parent node log; the overload below passes one to
		// the builder.
		this.nodeLog = InstanceEntityBuilder.createNodeInstEntity(nodeObject, flowlog, optuser);
	}

	/**
	 * 新建聚合节点实例
	 * 
	 * @param node
	 *            节点模板实例
	 * @param flowlog
	 *            流程日志
	 * @param fNodelog
	 *            父节点实例
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public JoinNodeInstance(Node node, FlowLog flowlog, NodeLog fNodelog, User optuser) throws WorkflowException {
		this.nodeObject = node;
		this.nodeLog = InstanceEntityBuilder.createNodeInstEntity(nodeObject, flowlog, fNodelog, optuser);
	}

	/**
	 * 加载聚合节点实例
	 * 
	 * @param nodelogId
	 *            节点实例数据ID
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public JoinNodeInstance(long nodelogId, User optuser) throws WorkflowException {
		this.nodelogId = nodelogId;
		// loadInstData() validates the id and fills nodeLog and nodeObject.
		loadInstData(nodelogId, optuser);
	}

	@Override
	public void create(List<User> processors, User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		// Processors are ignored; a join node only records its state and start time and queues a
		// Created sync task.
		nodeLog.setF_state(NodeInstStates.Created.toString());
		nodeLog.setF_start_time(new Date());
		wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Created));
	}

	@Override
	public void execute(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		// A null or empty script selects the default two-branch check below.
		if (nodeObject.getF_script() != null && !"".equals(nodeObject.getF_script())) {
			Object val = executeScript(nodeObject.getF_script(), user);
			if (val == null) {
				// 聚合条件脚本应返回boolean决定是否聚合
				throw WorkflowException.forScriptReturnException("聚合条件脚本应返回boolean决定是否聚合");
			} else if (!val.getClass().equals(Boolean.class)) {
				throw WorkflowException.forScriptReturnException("聚合条件脚本应返回boolean决定是否聚合");
			} else {
				boolean result = (Boolean) val;
				if (result) {
					// The node is ended first and only then passed to the workflow instance to
					// move on; a false result skips both.
					this.end(user, wfInst);
					wfInst.execute(user, this);
				}
			}
		} else {// 缺省两分叉节点聚合情形
			// Example: two logs under the fork parent, one with this nodelogId, ends the node; one
			// log or three logs leave it waiting.
			List<NodeLog> nlogs = InstanceDataUtil.findNodeLogsByForkParent(nodeLog.getF_forknodelog_id());
			if (nlogs.size() == 2 && (nlogs.get(0).getId() == this.nodelogId || nlogs.get(1).getId() == this.nodelogId)) {
				// 只执行最后完成的节点
				this.end(user, wfInst);
				wfInst.execute(user, this);
			}
		}

	}

	@Override
	public void execute(User user, IWorkflowInstance wfInst, INodeInstance nodeInst) throws WorkflowException, WorkflowExcutionException {
		// The calling node instance is not used.
		this.execute(user, wfInst);
	}

	@Override
	public void loadInstData(long nodelogId, User user) throws WorkflowException {
		this.nodelogId = nodelogId;
		if (this.nodelogId < 1) {// 节点实例数据ID为必填且大于0
			throw WorkflowException.forIllegalArgument("未指定节点实例数据ID");
		}
		this.nodeLog = InstanceDataUtil.getNodeLog(this.nodelogId);
		FlowLog flog = InstanceDataUtil.getFlowLog(this.nodeLog.getF_flowlog_id());
		if (flog == null) {// 流程数据必须存在
			throw WorkflowException.forFlowlogNotExist(this.nodeLog.getF_flowlog_id());
		}

		this.nodeObject = WorkflowObjectUtil.getNodeObject(this.nodeLog.getF_node_id(), flog.getF_flow_versionid());
	}

	private Object executeScript(String script, User user) throws WorkflowException {
		Map<String, Object> context = Maps.newHashMap();
		// The script can read the template as "node", the instance log as "nodelog" and the acting
		// user as "user".
		context.put("node", this.nodeObject);
		context.put("nodelog", this.nodeLog);
		context.put("user", user);
		try {
			return EventScriptUtil.execute(script, context);
		} catch (Exception e) {
			// Any failure inside the script engine is rethrown as a WorkflowException that keeps
			// the cause.
			throw WorkflowException.forScriptExecuteFailure(e.getMessage(), e);
		}
	}

}
