/*
 * Records one pass along a template route between two node instances. route() compares the two
 * nodes' template ids with the route's parent and destination to choose Forward or Backward, and
 * throws if neither matches. It then fills in the source and destination node ids and node log ids
 * and queues the route log as Completed. computeRelationProcessors() combines the users computed
 * by each of the route's relations into one list.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IRouteInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.RouteDirectionTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.dao.RouteLog;
import com.sollaza.workflow.core.relation.IRelationComputer;
import com.sollaza.workflow.core.relation.RelationComputerFactory;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.template.RouteRelation;
import com.google.common.collect.Lists;
import com.mixky.toolkit.ListTool;

import java.util.List;

/**
 * 路线实例
 */
public class RouteInstance implements IRouteInstance {

	/**
	 * Built once in the constructor; each route() call overwrites its direction and endpoint
	 * fields.
	 */
	private RouteLog routeLog;
	private Route routeObject;

	/**
	 * 处理人计算
	 * 
	 * @param user
	 *            操作人
	 * @param dNodeInst
	 *            目标节点实例
	 * @param wfInst
	 *            流程实例
	 * @return 路线处理人
	 * @throws WorkflowException
	 *             流程异常
	 */
	@Override
	public List<User> computeRelationProcessors(User user, INodeInstance dNodeInst, IWorkflowInstance wfInst) throws WorkflowException {
		// The list starts empty and is changed in place by the ListTool calls, so each relation,
		// in order, is merged into the result of the relations before it.
		List<User> processors = Lists.newArrayList();
		List<RouteRelation> relations = routeObject.getF_relations();
		for (int i = 0; i < relations.size(); i++) {
			RouteRelation relation = relations.get(i);
			IRelationComputer irc = RelationComputerFactory.instance().getRelationComputer(relation);
			FlowLog flowlog = wfInst.getInstanceEntity();
			// valueOf throws for a merge-type name that is not a constant; any constant other than
			// the two handled ones reaches the default branch and throws.
			RouteRelation.RelationMergeTypes mergeType = RouteRelation.RelationMergeTypes.valueOf(relation.getF_merge_type());// 合并类型
			switch (mergeType) {
			case InterSection:// 交集
				// Each computer receives the flow log, the relation, the flow's data type and data
				// id, and the acting user.
				ListTool.intersection(processors, irc.compute(flowlog, relation, flowlog.getF_data_type(), flowlog.getF_data_id(), user));
				break;
			case OuterSection:
				ListTool.outersection(processors, irc.compute(flowlog, relation, flowlog.getF_data_type(), flowlog.getF_data_id(), user));
				break;
			default:
				throw WorkflowException.forRouteRelationTypeUnkown(relation.getId(), mergeType.toString());
			}
		}
		return processors;
	}

	/**
	 * 创建路线实例
	 * 
	 * @param routeObj
	 * @param flowlog
	 * @param operator
	 * @throws WorkflowException
	 */
	public RouteInstance(Route routeObj, FlowLog flowlog, User operator) throws WorkflowException {
		this.routeObject = routeObj;
		this.routeLog = InstanceEntityBuilder.createRouteInstEntity(routeObj, flowlog, operator);
	}

	/**
	 * 路线转移
	 * 
	 * @param sNodeInst
	 *            源节点实例
	 * @param dNodeInst
	 *            目标节点实例
	 * @param user
	 *            操作人
	 * @throws WorkflowException
	 */
	@Override
	public void route(INodeInstance sNodeInst, INodeInstance dNodeInst, User user, IWorkflowInstance wfInst) throws WorkflowException {
		// Both instances must extend BaseNodeInstance, or the cast throws ClassCastException; this
		// lets the code read their nodeLog fields directly.
		BaseNodeInstance bsNodeInst = (BaseNodeInstance) sNodeInst;
		BaseNodeInstance bdNodeInst = (BaseNodeInstance) dNodeInst;
		String sNodeId = bsNodeInst.nodeLog.getF_node_id();
		String dNodeId = bdNodeInst.nodeLog.getF_node_id();
		// Example: for a route from A to B, moving from A to B is Forward, moving from B to A is
		// Backward, and a pair such as A to C throws forRouteDataDismatch.
		if (sNodeId.equals(routeObject.getF_i_parent().getId()) && dNodeId.equals(routeObject.getF_i_dest_node().getId())) {
			// 正向：父节点向子节点移动
			routeLog.setF_direction(RouteDirectionTypes.Forward.toString());
		} else if (dNodeId.equals(routeObject.getF_i_parent().getId()) && sNodeId.equals(routeObject.getF_i_dest_node().getId())) {
			// 退回：子节点向父节点退
			routeLog.setF_direction(RouteDirectionTypes.Backward.toString());
		} else {
			// 路线源目标节点与流程定义不一致
			throw WorkflowException.forRouteDataDismatch(routeObject.getId());
		}
		// These fields are written only after the direction check, so a mismatch leaves the route
		// log unchanged.
		routeLog.setF_src_node_id(sNodeId);
		routeLog.setF_dest_node_id(dNodeId);
		routeLog.setF_src_nodelog_id(bsNodeInst.getInstanceEntity().getId());
		routeLog.setF_dest_nodelog_id(bdNodeInst.getInstanceEntity().getId());

		// 记录审批路径
		wfInst.addSyncTask(InstDataSyncTask.newTask(routeLog, InstDataSyncTask.ActionTypes.Completed));

	}

}
