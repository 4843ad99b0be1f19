/*
 * Runs one workflow instance in memory and holds back every database write. State changes on the
 * flow record and on node and route instances are queued as sync tasks. Only confirm writes them,
 * inside one transaction, and then clears the queue. start builds the start node and completes it.
 * execute moves from a completed node along one chosen route, then creates, begins and runs the
 * destination. returnIt and takeItBack cancel the current node and route backwards to the
 * preceding process node. loadInstData reads flowObject, dataType and dataId when it builds a new
 * record, so those fields must be set before it is called.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.dbac.IDbacTransaction;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.organization.exception.OrganizationException;
import com.sollaza.commons.organization.service.OrganizationService;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IRouteInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.RouteDirectionTypes;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.WfInstStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.dao.RouteLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.ProcessorUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.event.EventFactory;
import com.sollaza.workflow.event.IDataInstanceSync;
import com.sollaza.workflow.opinion.dao.OpinionLog;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mixky.toolkit.ListTool;

import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class BaseWorkflowInstance implements IWorkflowInstance {
	/**
	 * Pending writes, kept in the order they were added. addSyncTask drops a task equal to one
	 * already queued. confirm replays this list and clears it only after commit.
	 */
	private List<InstDataSyncTask> syncTasks = Lists.newArrayList();

	protected Flow flowObject;
	protected String dataType;
	protected long dataId;
	/**
	 * Key of the flow record. delete and the external data sync in confirm use this field, not
	 * flowlog's own id.
	 */
	protected long flowlogId;
	protected FlowLog flowlog;

	/**
	 * The node the current step started from. start and confirm move it forward to nextNodeInst.
	 */
	private INodeInstance srcNodeInst;
	/**
	 * The node that execute, returnIt and takeItBack act on. It is set to null in forking mode so
	 * that a later non-forking call takes the node passed in.
	 */
	private INodeInstance curNodeInst;
	/**
	 * The node most recently reached by routing or return. confirm runs the external data sync
	 * only when this is non-null.
	 */
	private INodeInstance nextNodeInst;
	/**
	 * Node and route instances are keyed by template id. A node or route reached a second time in
	 * this session is reused instead of created again.
	 */
	private Map<String, INodeInstance> nodeInsts;
	private Map<String, IRouteInstance> routeInsts;

	/**
	 * While this is true, execute hands each node to forkNodeInst instead of routing it itself. A
	 * join node clears it. loadInstData restores it when the source node log points to a fork node
	 * log.
	 */
	private boolean isForkingMode = false;
	private INodeInstance forkNodeInst = null;

	public BaseWorkflowInstance() {
		nodeInsts = Maps.newHashMap();
		routeInsts = Maps.newHashMap();
	}

	/**
	 * Describes the instance by flow id, version, type and concrete class, so flowObject must be
	 * set.
	 */
	public String toString() {
		return new StringBuilder("流程[").append(flowObject.getId())
				.append("]实例,版本[").append(flowObject.getF_version())
				.append("],类型[").append(flowObject.getF_type())
				.append("],实例类型[").append(getClass()).append("]").toString();
	}

	public void start(User user) throws WorkflowException,
			WorkflowExcutionException {
		// Created is queued before any node work, so confirm syncs the flow record ahead of the
		// node records queued after it.
		this.addSyncTask(InstDataSyncTask.newTask(flowlog,
				InstDataSyncTask.ActionTypes.Created));
		flowlog.setF_start_time(new Date());
		flowlog.setF_start_userid(user.getId());

		Node sNode = WorkflowObjectUtil.getStartNode(this.flowObject);
		if (sNode == null) {
			throw WorkflowException.forStartNodeNotDefine(flowObject.getId(),
					flowObject.getF_version());
		}
		// 流程开始节点只有一个实例
		INodeInstance sNodeInst = InstanceFactory.instance().createNodeInst(
				sNode, flowlog, user);
		// The start node's only processor is the starting user.
		sNodeInst.create(Lists.newArrayList(user), user, this);

		WfContextExchange.get().setSourceNode(sNode);

		// The start node becomes both source and current before it begins and completes.
		srcNodeInst = sNodeInst;
		curNodeInst = sNodeInst;
		// 开始-》结束
		srcNodeInst.begin(user, this);
		// 收到录入事件后，结束开始节点,被动调用
		sNodeInst.getUserProcessInst().complete(user, sNodeInst, this);

		// The new source is whatever nextNodeInst holds after the start node has completed.
		srcNodeInst = nextNodeInst;

		// The state change to Processing stays in memory until confirm.
		flowlog.setF_state(WfInstStates.Processing.toString());
		// 更新流程实例状态,新增-》处理中
		this.addSyncTask(InstDataSyncTask.newTask(flowlog,
				InstDataSyncTask.ActionTypes.Processing));
	}

	public void complete(User user) throws WorkflowException {
		// Both Processing and PendingCompletion are accepted, so a second call refreshes the end
		// time and end user. The state set here is PendingCompletion, not a final state.
		if ((getState() != WfInstStates.Processing)
				&& (getState() != WfInstStates.PendingCompletion)) {
			throw WorkflowException.forIllegalWfInstState(getState().toString(),
					"Processing或PendingCompletion");
		}
		flowlog.setF_state(WfInstStates.PendingCompletion.toString()); // 未结束但要完成,就需要查看/结束此流程
		flowlog.setF_end_time(new Date());// 设置结束时间
		flowlog.setF_end_userid(user.getId());// 设置结束人
		addSyncTask(InstDataSyncTask.newTask(flowlog,
				InstDataSyncTask.ActionTypes.Completed));// 完成
	}

	public void cancel(User user) throws WorkflowException {
		// cancel and resume switch between Processing and Canceled, and delete requires Canceled.
		if (getState() != WfInstStates.Processing) {
			throw WorkflowException.forIllegalWfInstState(getState().toString(),
					WfInstStates.Processing.toString());
		}
		flowlog.setF_state(WfInstStates.Canceled.toString());

		this.addSyncTask(InstDataSyncTask.newTask(flowlog,
				InstDataSyncTask.ActionTypes.Canceled));
	}

	public void resume(User user) throws WorkflowException {
		if (getState() != WfInstStates.Canceled) {
			throw WorkflowException.forIllegalWfInstState(getState().toString(),
					WfInstStates.Canceled.toString());
		}
		flowlog.setF_state(WfInstStates.Processing.toString());

		this.addSyncTask(InstDataSyncTask.newTask(flowlog,
				InstDataSyncTask.ActionTypes.Resumed));
	}

	/**
	 * Cancels the current node and returns the work to the node that preceded it. The preceding
	 * process node is recreated with the users from its main process logs unless it is already
	 * cached. The method then routes backwards along the last forward route into the current node.
	 * Only process nodes are allowed as targets.
	 */
	public void returnIt(User user) throws WorkflowException,
			WorkflowExcutionException {
		// step1:取消当前节点及子孙节点
		curNodeInst.cancel(user, this);

		NodeLog preNLog = InstanceDataUtil
				.getPreviousNodeLog(curNodeInst.getInstanceEntity());
		// With no preceding node log there is no id to report, so -1 is passed.
		if (preNLog == null) {
			throw WorkflowException.forNodelogNotExist(-1L);
		}
		// Step2:创建或激活原办理节点
		Node pNode = WorkflowObjectUtil.getNodeObject(preNLog.getF_node_id(),
				this.flowlog.getF_flow_versionid());
		if (!Node.NodeTypes.ProcessNode.toString().equals(pNode.getF_type())) {
			throw WorkflowException.forIllegalArgument("退回操作目标节点仅支持办理类型");
		}
		// A cached instance is reused as it is, with no new processors and no status update.
		nextNodeInst = nodeInsts.get(pNode.getId());
		if (nextNodeInst == null) {// 创建下个节点
			List<ProcessLog> plogs = InstanceDataUtil.listNodeProcessLog(
					preNLog.getId(), 0L, UserProcessTypes.MainProcess);
			// An empty list means nobody to hand the work back to, so the method fails before
			// creating anything.
			if (plogs.size() == 0) {
				throw WorkflowException
						.forProcesslogNotExist("f_nodelog_id="
								+ preNLog.getId());
			}
			List<User> processors = ListTool.newArrayList();
			try {
				// One processor per process log, in log order, so a user who appears in two logs
				// is added twice.
				for (int i = 0; i < plogs.size(); i++) {
					processors.add(OrganizationService.instance()
							.getUserById(plogs.get(i).getF_process_userid()));
				}
			} catch (OrganizationException e) {
				throw WorkflowException.forOrganizationException(e);
			}

			nextNodeInst = InstanceFactory.instance().createNodeInst(pNode,
					flowlog, user);
			nextNodeInst.create(processors, user, this);
			nextNodeInst.begin(user, this);
			nodeInsts.put(pNode.getId(), nextNodeInst);

			flowlog.setF_status_node(nextNodeInst.getNodeObject()
					.getF_caption());
			flowlog.setF_status_processor(ListTool.listToString(processors,
					"f_caption", ","));
			this.addSyncTask(InstDataSyncTask.newTask(flowlog,
					InstDataSyncTask.ActionTypes.Processing));
		}
		// step3.找到最后一次正向流转路由,倒向此路由
		RouteLog rlog = InstanceDataUtil.getLastNodeRouteLog(flowlog.getId(),
				((NodeLog) curNodeInst.getInstanceEntity()).getF_node_id(),
				RouteDirectionTypes.Forward);

		if (rlog == null) {
			throw WorkflowException.forRouteLogNotExist("dest_nodelog_id="
					+ curNodeInst.getInstanceEntity().getId());
		}
		String rId = rlog.getF_route_id();
		IRouteInstance routeInst = routeInsts.get(rId);
		// If this route instance is already cached, no backward routing call is made.
		if (routeInst == null) {// 路由实例
			Route route = WorkflowObjectUtil.getRouteObject(rId,
					this.flowlog.getF_flow_versionid());
			routeInst = InstanceFactory.instance().createRouteInst(route,
					flowlog, user);

			// The current node is passed as the source and the earlier node as the target, the
			// reverse of the forward route.
			routeInst.route(curNodeInst, nextNodeInst, user, this);

			routeInsts.put(rId, routeInst);
		}
	}

	/**
	 * Same steps as returnIt. Only the message for a target that is not a process node differs.
	 */
	public void takeItBack(User user) throws WorkflowException,
			WorkflowExcutionException {
		// step1:取消当前节点及子孙节点
		curNodeInst.cancel(user, this);

		NodeLog preNLog = InstanceDataUtil
				.getPreviousNodeLog(curNodeInst.getInstanceEntity());
		if (preNLog == null) {
			throw WorkflowException.forNodelogNotExist(-1L);
		}
		// Step2:创建或激活原办理节点
		Node pNode = WorkflowObjectUtil.getNodeObject(preNLog.getF_node_id(),
				this.flowlog.getF_flow_versionid());
		if (!Node.NodeTypes.ProcessNode.toString().equals(pNode.getF_type())) {
			throw WorkflowException.forIllegalArgument("拿回操作目标节点仅支持办理类型");
		}
		nextNodeInst = nodeInsts.get(pNode.getId());
		if (nextNodeInst == null) {// 创建下个节点
			List<ProcessLog> plogs = InstanceDataUtil.listNodeProcessLog(
					preNLog.getId(), 0L, UserProcessTypes.MainProcess);
			if (plogs.size() == 0) {
				throw WorkflowException
						.forProcesslogNotExist("f_nodelog_id="
								+ preNLog.getId());
			}
			List<User> processors = ListTool.newArrayList();
			try {
				for (int i = 0; i < plogs.size(); i++) {
					processors.add(OrganizationService.instance()
							.getUserById(plogs.get(i).getF_process_userid()));
				}
			} catch (OrganizationException e) {
				throw WorkflowException.forOrganizationException(e);
			}

			nextNodeInst = InstanceFactory.instance().createNodeInst(pNode,
					flowlog, user);
			nextNodeInst.create(processors, user, this);
			nextNodeInst.begin(user, this);
			nodeInsts.put(pNode.getId(), nextNodeInst);

			flowlog.setF_status_node(nextNodeInst.getNodeObject()
					.getF_caption());
			flowlog.setF_status_processor(ListTool.listToString(processors,
					"f_caption", ","));
			this.addSyncTask(InstDataSyncTask.newTask(flowlog,
					InstDataSyncTask.ActionTypes.Processing));
		}
		// step3.找到最后一次正向流转路由,倒向此路由
		RouteLog rlog = InstanceDataUtil.getLastNodeRouteLog(flowlog.getId(),
				((NodeLog) curNodeInst.getInstanceEntity()).getF_node_id(),
				RouteDirectionTypes.Forward);

		if (rlog == null) {
			throw WorkflowException.forRouteLogNotExist("dest_nodelog_id="
					+ curNodeInst.getInstanceEntity().getId());
		}
		String rId = rlog.getF_route_id();
		IRouteInstance routeInst = routeInsts.get(rId);
		if (routeInst == null) {// 路由实例
			Route route = WorkflowObjectUtil.getRouteObject(rId,
					this.flowlog.getF_flow_versionid());
			routeInst = InstanceFactory.instance().createRouteInst(route,
					flowlog, user);

			routeInst.route(curNodeInst, nextNodeInst, user, this);

			routeInsts.put(rId, routeInst);
		}
	}

	public void delete(User user) throws WorkflowException {
		// Only a Canceled instance can be deleted. Child tables are cleared first and the flow
		// record last, all in one transaction that is rolled back on a database error.
		if (getState() != WfInstStates.Canceled) {
			throw WorkflowException.forIllegalWfInstState(getState().toString(),
					WfInstStates.Canceled.toString());
		}
		// 逐级删除意见、办理、路由、节点实例及流程实例
		IDbacTransaction tx = CommonDatabaseAccess.instance().beginTransaction();
		try {
			// Opinion, process, route and node logs are each removed by f_flowlog_id, in this
			// order.
			Class<?>[] logs = { OpinionLog.class, ProcessLog.class, RouteLog.class, NodeLog.class };
			for (Class<?> log : logs) {
				CommonDatabaseAccess.instance().executeUpdate("delete from "
						+ CommonDatabaseAccess.getTableName(log) + " where f_flowlog_id=?",
						new Object[] { flowlogId });
			}
			CommonDatabaseAccess.instance().executeUpdate("delete from "
					+ CommonDatabaseAccess.getTableName(FlowLog.class) + " where id=?",
					new Object[] { flowlogId });
			tx.commit();
		} catch (DbAccessException e) {
			tx.rollback();
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		} finally {
			// endTransaction runs on both success and failure.
			CommonDatabaseAccess.instance().endTransaction();
		}
	}

	/**
	 * Takes a node whose work may be done and moves the flow on. Once the current node is
	 * PendingCompletion, the method picks one route and gets or creates the route and destination
	 * instances. It then creates and begins the destination with its processors, queues the new
	 * status, logs the route, and calls the destination's execute.
	 */
	public void execute(User user, INodeInstance nodeInst)
			throws WorkflowException, WorkflowExcutionException {
		Node.NodeTypes nt = Node.NodeTypes.valueOf(nodeInst.getNodeObject()
				.getF_type());
		// A join node leaves forking mode before the check below, so the join goes down the normal
		// path, which also ends the fork node.
		if (nt.equals(Node.NodeTypes.JoinNode)) {
			isForkingMode = false;// 退出分支模式
		}

		if (isForkingMode) {
			// Clearing curNodeInst lets the first call after a join take the node passed in as
			// current.
			curNodeInst = null;

			forkNodeInst.execute(user, this, nodeInst);
		} else {
			// curNodeInst is replaced only when it is empty. Otherwise routing starts from the
			// existing current node, and nodeInst decides only the node type and the start-node
			// check.
			if (this.curNodeInst == null) {
				this.curNodeInst = nodeInst;
			}
			WfContextExchange.get().setCurrentNode(curNodeInst.getNodeObject());

			if ((nt.equals(Node.NodeTypes.JoinNode)) && (forkNodeInst != null)) {
				forkNodeInst.end(user, this);
			}
			// 当前节点已结束,查看结束后流转路由
			if (this.curNodeInst.getState() == NodeInstStates.PendingCompletion) {
				List<Route> routes = curNodeInst.getRoutes(user, this);
				if (routes.size() == 0) {
					throw WorkflowException.forNoRoutesDefine(curNodeInst
							.getNodeObject().getId());
				}
				// 默认使用第一个 路由/支持事件回调
				Route route = routes.get(0);
				// With two or more routes, the context must name exactly one. If it names none, or
				// names two, the method throws so the upper layer can ask which route to take. A
				// named route that is not among the candidates is rejected the same way.
				if (routes.size() > 1) {
					WfContextExchange exchange = WfContextExchange.get();
					// 使用自定义路由传入/在异常处理方法中进行
					if ((exchange.getSpf_routes() == null)
							|| (exchange.getSpf_routes().size() != 1)) {
						// 中断处理，由上层接受事件
						throw WorkflowExcutionException
								.forOneMoreRoutesExist((WfContextExchange
										.setDefinedRoutes(curNodeInst, routes)));
					}
					route = exchange.getSpf_routes().get(0);

					if (!ListTool.isItemExist(routes, route)) {
						throw WorkflowExcutionException
								.forOneMoreRoutesExist((WfContextExchange
										.setDefinedRoutes(curNodeInst, routes)));
					}
				}

				IRouteInstance routeInst = routeInsts.get(route.getId());
				if (routeInst == null) {// 路由实例
					routeInst = InstanceFactory.instance().createRouteInst(
							route, getInstanceEntity(), user);
					routeInsts.put(route.getId(), routeInst);
				}
				WfContextExchange.get().addPassedRoute(route);// 设置路由流转情况

				// 创建下个节点实例(分支节点如果已创建,不在创建,直接使用该实例)
				Node dNode = route.getF_i_dest_node();
				// A destination already reached in this session is reused, not created again.
				nextNodeInst = nodeInsts.get(dNode.getId());
				if (nextNodeInst == null) {
					nextNodeInst = InstanceFactory.instance().createNodeInst(
							dNode, getInstanceEntity(), user);
					nodeInsts.put(dNode.getId(), nextNodeInst);
				}
				WfContextExchange.get().setTargetNode(
						route.getF_i_dest_node());// 设置目标节点信息
				List<User> processors = null;
				Node n = nodeInst.getNodeObject();
				// This checks nodeInst, not curNodeInst. When the node passed in is the start
				// node, the starting user alone processes the next node.
				if (Node.NodeTypes.StartNode.equals(Node.NodeTypes.valueOf(n
						.getF_type()))) {// 因流程发起人只能为一人,流程唯一启动人
					processors = Lists.newArrayList(user);
				} else {
					// Otherwise processors named in the context for the destination take priority.
					// A null or empty list falls back to computed processors.
					processors = WfContextExchange.get()
							.getSpecifiedProcesssors(dNode.getId());
					if ((processors == null) || (processors.size() < 1)) {// 未手动指定处理人
						processors = ProcessorUtil.computeNodeProcessors(this,
								routeInst, nextNodeInst, user);
					}
				}
				nextNodeInst.create(processors, user, this);
				nextNodeInst.begin(user, this);// 下个创建/运行节点事件

				flowlog.setF_status_node(nextNodeInst.getNodeObject()
						.getF_caption());
				flowlog.setF_status_processor(ListTool.listToString(processors,
						"f_caption", ","));
				addSyncTask(InstDataSyncTask.newTask(flowlog,
						InstDataSyncTask.ActionTypes.Processing));
				// The route is logged only after the destination has been created and begun.
				routeInst.route(curNodeInst, nextNodeInst, user, this);// 数据库记录路由日志
																		// /流转
																		// -》
																		// 下一个实例

				if (nextNodeInst.getNodeObject().getF_type()
						.equals(Node.NodeTypes.ForkNode.toString())) {
					isForkingMode = true;
					forkNodeInst = nextNodeInst;
				}

				// The destination becomes current before its execute is called.
				this.curNodeInst = nextNodeInst;

				nextNodeInst.execute(user, this);// 需要用户交互则外部调用
			}
		}
	}

	public WfInstStates getState() {
		// Parsed from the stored string. A value that is not a WfInstStates name makes valueOf
		// throw.
		return WfInstStates.valueOf(flowlog.getF_state());
	}

	public void addSyncTask(InstDataSyncTask task) {
		// Linear scan using InstDataSyncTask.equals. When a task is a duplicate, the one queued
		// first keeps its place.
		boolean exist = false;
		for (int i = 0; i < syncTasks.size(); i++) {
			if (syncTasks.get(i).equals(task)) {
				exist = true;
			}
		}
		if (!exist)
			syncTasks.add(task);
	}

	public void confirm(User user) throws WorkflowException,
			WorkflowExcutionException {
		// The context must already report confirmation. Otherwise the method throws with the
		// context attached, so the caller can confirm and retry.
		if (!WfContextExchange.get().alreadyConfirm()) {
			throw WorkflowExcutionException
					.forNeedConfirmation(WfContextExchange.get());
		}

		IDbacTransaction tx = CommonDatabaseAccess.instance()
				.beginTransaction();
		try {
			// Each task is synced and then its event is fired, in queue order, inside the
			// transaction.
			for (int i = 0; i < syncTasks.size(); i++) {
				syncTasks.get(i).sync(user);
				syncTasks.get(i).fireEvent(user, this);
			}

			IDataInstanceSync dis = EventFactory.instance()
					.getDataSyncInstance(this.flowObject.getId(),
							this.flowObject.getF_version());
			// The external sync runs only when a handler exists for this flow id and version and a
			// next node was reached.
			if ((dis != null) && (nextNodeInst != null)) {
				String state = this.flowlog.getF_status_node();
				String processors = this.flowlog.getF_status_processor();
				dis.sync(this.dataType, this.dataId, flowlogId, state,
						processors);
			}
			tx.commit();

			// The queue is cleared and the pointers are moved only after commit. A failed confirm
			// keeps the tasks for another attempt.
			syncTasks.clear();

			srcNodeInst = nextNodeInst;
			curNodeInst = nextNodeInst;
		} catch (DbAccessException e) {
			tx.rollback();
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		} catch (Exception e) {
			// Any other failure, including one raised by an event, also rolls back.
			tx.rollback();
			throw new WorkflowException("写入数据失败，" + e.getCause(), e);
		} finally {
			CommonDatabaseAccess.instance().endTransaction();
		}
	}

	public Flow getFlowObject() {
		return flowObject;
	}

	public INodeInstance getSrcNodeInst() {
		return srcNodeInst;
	}

	public INodeInstance getNextNodeInst() {
		return nextNodeInst;
	}

	public FlowLog getInstanceEntity() {
		return flowlog;
	}

	/**
	 * 根据数据库加载流程实例
	 */
	protected void loadInstData(long flowlogId, long upId, User user)
			throws WorkflowException {
		this.flowlogId = flowlogId;
		if (flowlogId > 0L) {
			this.flowlog = InstanceDataUtil.getFlowLog(flowlogId);
			ProcessLog plog = InstanceDataUtil.getProcessLog(upId);
			if (plog == null) {
				throw WorkflowException.forProcesslogNotExist(upId);
			}
			srcNodeInst = InstanceFactory.instance().loadNodeInst(
					plog.getF_nodelog_id(), user);
			curNodeInst = srcNodeInst;

			WfContextExchange.get().setSourceNode(srcNodeInst.getNodeObject());

			NodeLog srcNodeLog = srcNodeInst.getInstanceEntity();
			// A positive fork node log id on the source node means the instance is inside a fork,
			// so forking mode and the fork node are restored.
			if (srcNodeLog.getF_forknodelog_id() > 0L) {// 加载分支节点
				isForkingMode = true;

				forkNodeInst = InstanceFactory.instance().loadNodeInst(
						srcNodeLog.getF_forknodelog_id(), user);
			}
		} else {
			this.flowlog = InstanceEntityBuilder.createFlowInstEntity(
					this.flowObject, this.dataType, this.dataId, user);
			// flowlogId is taken from the id of the newly built record.
			this.flowlogId = flowlog.getId();
		}
		// Set in both branches so the context always holds the flow record.
		WfContextExchange.get().setEnv_flowlog(flowlog);// 设置上下文环境变量
	}
}
