/*
 * Runs a fork node, which has no handlers and starts all of its outgoing branches when it begins.
 * begin() requires the Created state set by create(), calls fork() and then marks the node
 * Processing. For each route, fork() creates or reuses a route instance and a destination node
 * instance, then creates, begins, routes and executes the branch with this fork passed as the
 * caller. Branch nodes later call the three-argument execute(); once a branch reaches
 * PendingCompletion, that method resolves its single next route and advances the branch. Route and
 * node instances are cached by route id and by template node id, so repeated arrivals reuse them.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IRouteInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.ProcessorUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.google.common.collect.Maps;
import com.mixky.toolkit.ListTool;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 分叉节点实例
 */
public class ForkNodeInstance extends BaseNodeInstance {

	/**
	 * 平台自定义分叉节点，一条转向一个，所以设置此属性
	 */
	private Map<String, INodeInstance> forkedNodeInsts;

	/**
	 * Destination node instances keyed by template node id. Both fork() and the three-argument
	 * execute() fill this map, and execute() reads it, so a destination reached more than once
	 * keeps one instance.
	 */
	private Map<String, INodeInstance> nodeInsts;

	/**
	 * Route instances keyed by route id and shared by fork() and execute(), so each route gets at
	 * most one instance per fork object.
	 */
	private Map<String, IRouteInstance> routeInsts;

	/**
	 * 新建分叉节点实例
	 * 
	 * @param node
	 *            节点模板实例
	 * @param flowlog
	 *            流程日志
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public ForkNodeInstance(Node node, FlowLog flowlog, User optuser) throws WorkflowException {
		this.nodeObject = node;
		// Builds the node log entity from the template and flow log; create() later sets its state
		// and queues it for syncing.
		this.nodeLog = InstanceEntityBuilder.createNodeInstEntity(nodeObject, flowlog, optuser);
		// All three maps start empty, so they only hold instances created through this object.
		forkedNodeInsts = Maps.newHashMap();
		nodeInsts = Maps.newHashMap();
		routeInsts = Maps.newHashMap();
	}

	/**
	 * 加载分叉节点实例
	 * 
	 * @param nodelogId
	 *            节点实例数据ID
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public ForkNodeInstance(long nodelogId, User optuser) throws WorkflowException {
		this.nodelogId = nodelogId;
		// Loading fills nodeLog and nodeObject from stored data, but the maps below start empty
		// and are not rebuilt from earlier branches.
		loadInstData(nodelogId, optuser);
		forkedNodeInsts = Maps.newHashMap();
		nodeInsts = Maps.newHashMap();
		routeInsts = Maps.newHashMap();
	}

	@Override
	public void create(List<User> processors, User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		// The processor list is ignored because a fork node has no handlers; only the state, the
		// start time and a Created sync task are recorded.
		nodeLog.setF_state(NodeInstStates.Created.toString());
		nodeLog.setF_start_time(new Date());
		wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Created));
	}

	@Override
	public void begin(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		// begin() is only valid right after create(); any other state throws.
		if (getState() != NodeInstStates.Created) {
			throw WorkflowException.forIllegalNodeInstState(getState().toString(), NodeInstStates.Created.toString());
		}
		// 分叉节点无处理人,所有分支开始
		this.fork(user, wfInst);
		// The state becomes Processing only after fork() returns, so if any branch throws, the log
		// is left in Created.
		nodeLog.setF_state(NodeInstStates.Processing.toString());
		nodeLog.setF_start_userid(user.getId());
		wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Processing));
	}

	@Override
	public void execute(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {

		// This overload only validates the state and does nothing else; branches move forward
		// through the three-argument overload.
		if (getState() != NodeInstStates.Processing && getState() != NodeInstStates.PendingCompletion) {
			throw WorkflowException.forIllegalNodeInstState(getState().toString(), NodeInstStates.Processing.toString());
		}

	}

	/**
	 * 此方法由叉体节点调用，一条后续都完成后，本节点才可结束
	 */
	@Override
	public void execute(User user, IWorkflowInstance wfInst, INodeInstance nodeInst) throws WorkflowException, WorkflowExcutionException {
		// 处于审批中或审批完成待转向状态
		if (getState() != NodeInstStates.Processing && getState() != NodeInstStates.PendingCompletion) {
			throw WorkflowException.forIllegalNodeInstState(getState().toString(), NodeInstStates.Processing.toString());
		}
		// Parses the caller's F_type with Enum.valueOf, which throws IllegalArgumentException for
		// a name that is not a NodeTypes constant.
		Node.NodeTypes nt = Node.NodeTypes.valueOf(nodeInst.getNodeObject().getF_type());
		// 由出转入同步点要求在所有同步分支节点完成后才往下走
		if (nt.equals(Node.NodeTypes.JoinNode)) {
			// A join-node caller is first handed to the workflow instance; the code then still
			// continues with the PendingCompletion check below.
			wfInst.execute(user, nodeInst);
		}
		// Records the calling branch node as the current node on the shared context before its
		// routes are resolved.
		WfContextExchange.get().setCurrentNode(nodeInst.getNodeObject());

		// Only a caller that has reached PendingCompletion is advanced; in any other state the
		// call returns without changes.
		if (nodeInst.getState() == NodeInstStates.PendingCompletion) {
			List<Route> routes = nodeInst.getRoutes(user, wfInst);
			// 不能没有后续转向
			if (routes.size() == 0) {
				// 无后续流程定义
				throw WorkflowException.forNoRoutesDefine(nodeInst.getNodeObject().getId());
			}
			// 只可能有一条转向(转向中途插件可进行多分支设置)
			Route route = routes.get(0);
			// With one route it is used directly. With several, the context must name exactly one
			// route in spf_routes and that route must be one of them. For example, three routes
			// with two entries in spf_routes throws forOneMoreRoutesExist, and the defined routes
			// are passed along with the exception.
			if (routes.size() > 1) {
				WfContextExchange exchange = WfContextExchange.get();
				if (exchange.getSpf_routes() == null || exchange.getSpf_routes().size() != 1) {
					// 请指定唯一的转向路线，因定义了多条转向后续
					throw WorkflowExcutionException.forOneMoreRoutesExist(WfContextExchange.setDefinedRoutes(nodeInst, routes));
				}
				route = exchange.getSpf_routes().get(0);
				if (!ListTool.isItemExist(routes, route)) {
					// 加载插件选定的方向不在方向列表中
					throw WorkflowExcutionException.forOneMoreRoutesExist(WfContextExchange.setDefinedRoutes(nodeInst, routes));
				}
			}

			// Reuses a route instance that fork() or an earlier call already made for this route
			// id.
			IRouteInstance routeInst = routeInsts.get(route.getId());
			if (routeInst == null) {
				// 创建路线实例
				routeInst = InstanceFactory.instance().createRouteInst(route, wfInst.getInstanceEntity(), user);
				routeInsts.put(route.getId(), routeInst);
			}
			WfContextExchange.get().addPassedRoute(route);
			Node dNode = route.getF_i_dest_node();
			// A destination reached again reuses its cached instance, but create() and begin() are
			// still called on it below.
			INodeInstance nextNodeInst = nodeInsts.get(dNode.getId());
			// 有则不创建
			if (nextNodeInst == null) {
				// 创建下个节点实例
				nextNodeInst = InstanceFactory.instance().createNodeInst(dNode, wfInst.getInstanceEntity(), nodeLog, user);
				nodeInsts.put(dNode.getId(), nextNodeInst);
			}
			// The order matters: processors are computed from the route, create() runs before
			// begin(), and route() needs both node logs. In this path the source recorded by
			// route() is the branch node, not the fork.
			nextNodeInst.create(ProcessorUtil.computeNodeProcessors(wfInst, routeInst, nextNodeInst, user), user, wfInst);
			nextNodeInst.begin(user, wfInst);

			// 路线转移
			routeInst.route(nodeInst, nextNodeInst, user, wfInst);
			nextNodeInst.execute(user, wfInst, this);
		}
	}

	/**
	 * 准备分叉，此分叉由代码处理,不应用插件触发，只在开始时，主体节点审批结束则可走，所以无审批待处理
	 * 
	 * @param user
	 * @param wfInst
	 * @throws WorkflowException
	 * @throws WorkflowExcutionException
	 */
	private void fork(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		// Every outgoing route starts a branch; unlike execute(), no single route is chosen here.
		List<Route> routes = getRoutes(user, wfInst);
		for (int i = 0; i < routes.size(); i++) {
			Route route = routes.get(i);
			IRouteInstance routeInst = routeInsts.get(route.getId());
			if (routeInst == null) {
				// 创建路线实例
				routeInst = InstanceFactory.instance().createRouteInst(route, wfInst.getInstanceEntity(), user);
				routeInsts.put(route.getId(), routeInst);
			}
			Node dNode = route.getF_i_dest_node();
			// The lookup uses forkedNodeInsts. A new instance goes into nodeInsts right away, but
			// enters forkedNodeInsts only after it has been created, begun, routed and executed.
			INodeInstance nodeInst = forkedNodeInsts.get(dNode.getId());
			if (nodeInst == null) {
				// 创建下个节点实例
				nodeInst = InstanceFactory.instance().createNodeInst(dNode, wfInst.getInstanceEntity(), nodeLog, user);
				nodeInsts.put(dNode.getId(), nodeInst);
			}
			nodeInst.create(ProcessorUtil.computeNodeProcessors(wfInst, routeInst, nodeInst, user), user, wfInst);
			nodeInst.begin(user, wfInst);

			// 路线转移
			routeInst.route(this, nodeInst, user, wfInst);
			nodeInst.execute(user, wfInst, this);
			forkedNodeInsts.put(nodeInst.getNodeObject().getId(), nodeInst);
		}
	}

	@Override
	public void loadInstData(long nodelogId, User user) throws WorkflowException {
		this.nodelogId = nodelogId;
		if (this.nodelogId < 1) {// 节点实例数据ID为必填且大于0
			throw WorkflowException.forIllegalArgument("未指定节点实例数据ID");
		}
		// The template is resolved from the node id together with the flow version id stored on
		// the flow log.
		this.nodeLog = InstanceDataUtil.getNodeLog(this.nodelogId);
		FlowLog flog = InstanceDataUtil.getFlowLog(this.nodeLog.getF_flowlog_id());
		if (flog == null) {// 流程数据必须存在
			throw WorkflowException.forFlowlogNotExist(this.nodeLog.getF_flowlog_id());
		}

		this.nodeObject = WorkflowObjectUtil.getNodeObject(this.nodeLog.getF_node_id(), flog.getF_flow_versionid());
	}

}
