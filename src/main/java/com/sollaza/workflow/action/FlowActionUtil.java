/*
 * Works out which actions a user may take in a workflow, either as route buttons or as action
 * types. Route buttons come from a node's outgoing routes, as visible to the user: either the
 * template's begin node, or the node reached through a process log, its node log and its flow log.
 * Action types come from the user's identities, looked up in ActionsDefinition. The shared
 * listIdentityActions method then filters them by the instance state, the node's allow flags and
 * the permissions of the route that last entered the node. Missing template or instance records
 * raise WorkflowException.
 */
package com.sollaza.workflow.action;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.RouteDirectionTypes;
import com.sollaza.workflow.core.WfInstStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.dao.RouteLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.identity.IdentityTypes;
import com.sollaza.workflow.identity.IdentityVerifyUtil;
import com.google.common.collect.Lists;
import com.mixky.toolkit.ListTool;

import java.util.List;

public class FlowActionUtil {

	/**
	 * 返回流程开始节点对用户可用的流出路由列表
	 */
	public static List<FlowAction> listCreatorRoutesAsActions(String flowId, int versionId, User user)
			throws WorkflowException {
		// A null or empty flow id is rejected before any template lookup.
		if (flowId == null || "".equals(flowId)) {
			throw WorkflowException.forIllegalArgument("未设置流程标识");
		}
		List<FlowAction> result = Lists.newArrayList();
		Flow flow = WorkflowObjectUtil.getFlowObject(flowId, versionId);
		if (flow == null) {
			throw WorkflowException.forFlowObjNotExist(flowId, versionId);
		}
		// The begin node and its routes are both resolved for this user, so different users can
		// get different buttons.
		Node bNode = WorkflowObjectUtil.getBeginNode(flow, user);
		List<Route> routes = WorkflowObjectUtil.listRoutes(bNode, user);
		// With no visible routes, an empty list is returned rather than null.
		if (routes == null || routes.size() <= 0) {
			return result;
		}
		String rCaption = null;
		for (Route r : routes) {
			// The route's button caption wins, and the route caption is used only when the button
			// caption is null or empty. For example, a button caption of "" and a route caption of
			// "Submit" give "Submit".
			rCaption = r.getF_rbuton_caption();
			if (rCaption == null || "".equals(rCaption)) {
				rCaption = r.getF_caption();
			}
			result.add(new FlowAction(FlowActionTypes.RouteButton, rCaption, r.getId()));
		}
		return result;
	}

	/**
	 * 返回用户在该流程节点可用的流出路由列表
	 * 
	 * @param processlogId
	 * @param user
	 * @return
	 * @throws WorkflowException
	 */
	public static List<FlowAction> listRoutesAsActions(long processlogId, User user) throws WorkflowException {
		// Resolves process log, then node log, then flow log, failing with a specific exception at
		// the first missing record.
		ProcessLog plog = InstanceDataUtil.getProcessLog(processlogId);
		if (plog == null) {
			throw WorkflowException.forProcesslogNotExist(processlogId);
		}
		NodeLog nlog = InstanceDataUtil.getNodeLog(plog.getF_nodelog_id());
		if (nlog == null) {
			throw WorkflowException.forNodelogNotExist(plog.getF_nodelog_id());
		}
		FlowLog flog = InstanceDataUtil.getFlowLog(nlog.getF_flowlog_id());
		if (flog == null) {
			throw WorkflowException.forFlowlogNotExist(nlog.getF_flowlog_id());
		}
		// The node template is taken from the flow version recorded on the instance, so the routes
		// match the version the instance runs on.
		Node node = WorkflowObjectUtil.getNodeObject(nlog.getF_node_id(), flog.getF_flow_versionid());
		if (node == null) {
			throw WorkflowException.forNodeObjNotExist(nlog.getF_node_id());
		}
		List<FlowAction> result = ListTool.newArrayList();
		List<Route> routes = WorkflowObjectUtil.listRoutes(node, user);
		if (routes == null || routes.size() <= 0) {
			return result;
		}
		String rCaption = null;
		for (Route r : routes) {
			rCaption = r.getF_rbuton_caption();
			if (rCaption == null || "".equals(rCaption)) {
				rCaption = r.getF_caption();
			}
			result.add(new FlowAction(FlowActionTypes.RouteButton, rCaption, r.getId()));
		}
		return result;
	}

	/**
	 * 返回流程开始节点可用操作列表
	 * 
	 * @param flowId
	 * @param versionId
	 * @param user
	 * @return
	 * @throws WorkflowException
	 */
	public static List<FlowActionTypes> listCreatorActions(String flowId, int versionId, User user)
			throws WorkflowException {
		Flow flow = WorkflowObjectUtil.getFlowObject(flowId, versionId);
		if (flow == null) {
			throw WorkflowException.forFlowObjNotExist(flowId, versionId);
		}
		List<FlowActionTypes> result = Lists.newArrayList();
		Node bNode = WorkflowObjectUtil.getBeginNode(flow, user);
		// An unset or empty react mode counts as Wizard. Any other string goes through
		// Enum.valueOf, which throws IllegalArgumentException if it matches no constant.
		Node.NodeProcessReactMode rmode = Node.NodeProcessReactMode.Wizard;
		if (bNode.getF_react_mode() != null && !"".equals(bNode.getF_react_mode())) {
			rmode = Node.NodeProcessReactMode.valueOf(bNode.getF_react_mode());
		}
		// Wizard yields only CompleteUserProcess. RouteButton and any other mode yield an empty
		// list, since the switch has no default that adds anything.
		switch (rmode) {
		// 向导模式提供提交按钮
		case Wizard:
			result.add(FlowActionTypes.CompleteUserProcess);
			break;
		// 路由按键模式不提供提交按钮
		case RouteButton:
			break;
		}
		return result;
	}

	/**
	 * 通过当前用户流程身份，返回用户在该流程节点可用操作列表
	 * 
	 * @param flowlogId
	 * @param user
	 * @return
	 * @throws WorkflowException
	 */
	public static List<FlowActionTypes> listUserActions(long flowlogId, User user) throws WorkflowException {
		FlowLog flog = InstanceDataUtil.getFlowLog(flowlogId);
		if (flog == null) {
			throw WorkflowException.forFlowlogNotExist(flowlogId);
		}
		Flow flowObj = WorkflowObjectUtil.getFlowObject(flog.getF_flow_id(), flog.getF_flow_versionid());
		if (flowObj == null) {
			throw WorkflowException.forFlowObjNotExist(flog.getF_flow_id(), flog.getF_flow_versionid());
		}

		// 若流程结束，则需获取结束标志节点
		NodeLog nlog = null;
		// The stored state string is parsed with valueOf. A completed instance has no current
		// node, so its end node's log is used instead; otherwise the instance's current node log
		// is used.
		if (WfInstStates.valueOf(flog.getF_state()) == WfInstStates.Completed) {
			Node endNode = WorkflowObjectUtil.getEndNode(flowObj);
			if (endNode == null) {
				throw WorkflowException.forNodeObjNotExist("endNode");
			}
			nlog = InstanceDataUtil.getNodeLog(flowlogId, endNode.getId());
		} else {
			nlog = InstanceDataUtil.getFlowCurrentNodelog(flowlogId);
		}

		if (nlog == null) {
			throw WorkflowException.forCurrentNodeNotExist(flowlogId);
		}
		// Identities depend on the instance, the chosen node log and the user, and they decide
		// which action tables are merged below.
		List<IdentityTypes> ids = IdentityVerifyUtil.listUserIdentities(flog, nlog, user);
		Node node = WorkflowObjectUtil.getNodeObject(nlog.getF_node_id(), flowObj);
		return listIdentityActions(ids, flog, nlog, node, user);
	}

	/**
	 * 通过当前用户流程身份，返回用户在指定流程节点实例可用操作列表
	 * 
	 * @param flowlogId
	 * @param processlogId
	 * @param user
	 * @return
	 * @throws WorkflowException
	 */
	public static List<FlowActionTypes> listUserActions(long flowlogId, long processlogId, User user)
			throws WorkflowException {
		FlowLog flog = InstanceDataUtil.getFlowLog(flowlogId);
		if (flog == null) {
			throw WorkflowException.forFlowlogNotExist(flowlogId);
		}
		Flow flowObj = WorkflowObjectUtil.getFlowObject(flog.getF_flow_id(), flog.getF_flow_versionid());
		if (flowObj == null) {
			throw WorkflowException.forFlowObjNotExist(flog.getF_flow_id(), flog.getF_flow_versionid());
		}
		// Unlike the other overload, the node comes from the given process log rather than from
		// the instance's current position.
		ProcessLog plog = InstanceDataUtil.getProcessLog(processlogId);
		if (plog == null) {
			throw WorkflowException.forProcesslogNotExist(processlogId);
		}
		NodeLog nlog = InstanceDataUtil.getNodeLog(plog.getF_nodelog_id());
		if (nlog == null) {
			throw WorkflowException.forNodelogNotExist(plog.getF_nodelog_id());
		}
		List<IdentityTypes> ids = IdentityVerifyUtil.listUserIdentities(flog, nlog, user);
		Node node = WorkflowObjectUtil.getNodeObject(nlog.getF_node_id(), flowObj);
		return listIdentityActions(ids, flog, nlog, node, user);
	}

	/**
	 * 按用户流程身份汇总操作，并依据实例状态、节点及路由许可筛选
	 * 
	 * @param ids
	 * @param flog
	 * @param curNodeLog
	 * @param node
	 * @param user
	 * @return
	 * @throws WorkflowException
	 */
	private static List<FlowActionTypes> listIdentityActions(List<IdentityTypes> ids, FlowLog flog, NodeLog curNodeLog,
			Node node, User user) throws WorkflowException {
		List<FlowActionTypes> result = Lists.newArrayList();
		// 额外操作许可申明
		RouteLog rlog = InstanceDataUtil.getLastNodeRouteLog(flog.getId(), curNodeLog.getF_node_id(), RouteDirectionTypes.Forward);
		// 无正向流入路由(如开始节点)时，不可收回或退回
		Route route = rlog == null ? null : WorkflowObjectUtil.getRouteObject(rlog.getF_route_id(), flog.getF_flow_versionid());
		// 遍历用户相关流程身份，添加并筛选相关操作
		for (int i = 0; i < ids.size(); i++) {
			FlowActionTypes[] actions = ActionsDefinition.getDefinedActions(ids.get(i));
			for (int j = 0; j < actions.length; j++) {
				// 提交动作，只有“运行中”的实例，才允许执行此种操作
				if (actions[j].equals(FlowActionTypes.CompleteUserProcess)
						&& !WfInstStates.Processing.toString().equals(flog.getF_state())) {
					continue;
				}
				// 实例未完成、未取消，且节点允许取消，才允许执行此操作
				if (actions[j].equals(FlowActionTypes.Cancel)
						&& (WfInstStates.Completed.toString().equals(flog.getF_state())
								|| WfInstStates.Canceled.toString().equals(flog.getF_state()) || !node
								.getF_allow_cancel())) {
					continue;
				}
				// Resume survives only on a canceled instance.
				if (!WfInstStates.Canceled.toString().equals(flog.getF_state())
						&& actions[j].equals(FlowActionTypes.Resume)) {
					continue;
				}
				if (actions[j].equals(FlowActionTypes.Forward) && !node.getF_allow_forward()) {
					continue;
				}
				if (actions[j].equals(FlowActionTypes.Comment) && !node.getF_allow_comment()) {
					continue;
				}
				// 路由许可收回，才允许执行此操作
				if (actions[j].equals(FlowActionTypes.TakeBack) && (route == null || !route.getF_allow_takeback())) {
					continue;
				}
				// 路由许可退回，才允许执行此操作
				if (actions[j].equals(FlowActionTypes.Return) && (route == null || !route.getF_allow_return())) {
					continue;
				}
				// Example: a CurrentProcessor on a Processing instance whose incoming route allows
				// return, at a node that forbids comments, gets [CompleteUserProcess, Return].
				result.add(actions[j]);
			}
		}
		// 按照节点办理模式，排除提交按钮
		Node.NodeProcessReactMode rmode = Node.NodeProcessReactMode.Wizard;
		if (node.getF_react_mode() != null && !"".equals(node.getF_react_mode())) {
			rmode = Node.NodeProcessReactMode.valueOf(node.getF_react_mode());
		}
		switch (rmode) {
		// 路由按键模式不提供提交按钮
		case RouteButton:
			// In route-button mode the route buttons stand in for the submit action, so
			// CompleteUserProcess is taken out after filtering.
			result.remove(FlowActionTypes.CompleteUserProcess);
			break;
		// Wizard and any other mode keep the filtered list unchanged.
		default:
			break;
		}
		return result;
	}
}
