/*
 * Pairs one workflow instance entity (a flow, node, process or route log) with the action that
 * happened to it, so a workflow instance can queue it through addSyncTask and handle it later.
 * sync stamps the update time, turns PendingCompletion into Completed and saves the entity.
 * fireEvent dispatches on the entity's concrete type to flow events, node events, route events and
 * messages. Two tasks count as equal when they hold equal entities and the same action.
 */
package com.sollaza.workflow.core;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntity;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.dao.RouteLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.event.EventFactory;
import com.sollaza.workflow.event.INodeEvent;
import com.sollaza.workflow.event.IRouteEvent;
import com.sollaza.workflow.event.IWorkflowEvent;
import com.sollaza.workflow.message.WfMessengar;

import java.util.Date;

/**
 * 流程实例数据同步任务<br/>
 * 1、执行数据同步<br/> 
 * 2、触发节点事件、个人办理实例事件、个人消息、流程事件
 */
public class InstDataSyncTask {
	/**
	 * This may be a FlowLog, NodeLog, ProcessLog or RouteLog, and fireEvent chooses its branch
	 * from that type.
	 */
	private InstanceEntity instEntity; // 实例数据
	private ActionTypes actionType; // 操作类型

	private InstDataSyncTask(InstanceEntity instEntity, ActionTypes actionType) {
		this.instEntity = instEntity;
		this.actionType = actionType;
	}

	/**
	 * The constructor is private, so tasks are created only through this factory.
	 */
	public static InstDataSyncTask newTask(InstanceEntity instEntity,
			ActionTypes actionType) {
		return new InstDataSyncTask(instEntity, actionType);
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof InstDataSyncTask))
			return false;

		InstDataSyncTask taskObj = (InstDataSyncTask) obj;
		if (!this.instEntity.equals(taskObj.instEntity))
			return false;
		// Enum constants are singletons, so comparing them by identity is enough.
		if (!(this.actionType == taskObj.actionType))
			return false;

		return true;

	}

	@Override
	public int hashCode() {

		return super.hashCode();
	}

	/*------------Public Operations-------------*/
	/**
	 * 同步流程实例数据
	 * 
	 * @throws DbAccessException
	 */
	public void sync(User user) throws DbAccessException {
		// 实例状态判定
		this.instEntity.setF_update_time(new Date());

		// The state is read as a generic attribute because the entity type varies. Only
		// PendingCompletion changes, becoming Completed when saved, and every other state is saved
		// as it is.
		String state = (String) this.instEntity.getAttribute("f_state");
		if (WfInstStates.PendingCompletion.toString().equals(state)) {
			this.instEntity.setAttribute("f_state",
					WfInstStates.Completed.toString());
		}

		// 执行同步
		CommonDatabaseAccess.instance().saveObject(this.instEntity);
	}

	/**
	 * 触发事件
	 * 
	 * @throws WorkflowException
	 */
	public void fireEvent(User user, IWorkflowInstance wfInst)
			throws WorkflowException {
		// The flow definition supplies the id and version used to look up events, and the flow log
		// supplies the context passed to node, process and route handlers.
		Flow flowObj = wfInst.getFlowObject();
		FlowLog flog = wfInst.getInstanceEntity();
		// wfEvent is null when the flow version has no flow event. In that case only flow-level
		// callbacks are skipped; flow messages, node events, route events and process messages are
		// still handled.
		IWorkflowEvent wfEvent = EventFactory.instance()
				.getFlowEventInstance(flowObj.getId(), flowObj.getF_version());

		// 流程实例
		if (this.instEntity instanceof FlowLog) {
			FlowLog entity = this.instEntity.get();
			// 触发流程事件，并发送流程消息
			switch (this.actionType) {
			// Creating a flow fires the flow event only and sends no message.
			case Created:
				if (wfEvent != null) wfEvent.onCreated(entity, user);
				break;
			case Completed:
				if (wfEvent != null) wfEvent.onCompleted(entity, user);
				WfMessengar.instance().sendCompleteMessage(entity, user);
				break;
			case Canceled:
				if (wfEvent != null) wfEvent.onCanceled(entity, user);
				WfMessengar.instance().sendCancelMessage(entity, user);
				break;
			case Resumed:
				if (wfEvent != null) wfEvent.onResumed(entity, user);
				WfMessengar.instance().sendResumeMessage(entity, user);
				break;
			// Processing on a flow log triggers nothing.
			default:
				break;
			}
		}
		// 节点实例
		else if (this.instEntity instanceof NodeLog) {
			NodeLog entity = this.instEntity.get();

			// 触发流程事件
			if (wfEvent != null) {
				// Processing maps to onNodeBegin (and, for the start node, onStarted), while Completed
				// and Canceled both map to onNodeEnd.
				switch (this.actionType) {
				case Processing:
					wfEvent.onNodeBegin(flog, entity, user);
					// 开始节点开始办理即流程开始
					if (entity.getF_node_id().equals(
							WorkflowObjectUtil.getStartNode(flowObj).getId())) {
						wfEvent.onStarted(flog, entity, user);
					}
					break;
				case Completed:
				case Canceled:
					wfEvent.onNodeEnd(flog, entity, user);
					break;
				default:
					break;
				}
			}

			// 触发节点事件
			INodeEvent nodeEvent = EventFactory.instance()
					.getNodeEventInstance(entity.getF_node_id(),
							flowObj.getF_version());
			// A node without its own event class skips node callbacks, and also skips the cancel
			// message sent below.
			if (nodeEvent != null) {
				switch (this.actionType) {
				case Created:
					// The source node instance is passed as null.
					nodeEvent.onCreated(flog, entity, null, user);// TODO 得到sourceNodeInst
					break;
				case Processing:
					nodeEvent.onStarted(flog, entity, user);
					break;
				case Completed:
					nodeEvent.onCompleted(flog, entity, user);
					break;
				// Only cancellation sends a message at node level.
				case Canceled:
					nodeEvent.onCanceled(flog, entity, user);
					WfMessengar.instance().sendCancelMessage(entity, user);
					break;
				default:
					break;
				}
			}
		}

		else if (this.instEntity instanceof ProcessLog) {
			// ProcessLog 不需要触发相关事件
			ProcessLog entity = this.instEntity.get();
			// Process logs only produce messages, so Processing and Resumed do nothing here.
			switch (this.actionType) {
			case Created:
				// The new-task message carries the data type and id from the owning flow log, not
				// from the process log.
				WfMessengar.instance().sendProcessMessage(flowObj, flog.getF_data_type(), flog.getF_data_id(), entity, user);
				break;
			case Completed:
				WfMessengar.instance().sendCompleteMessage(entity, user);
				break;
			case Canceled:
				WfMessengar.instance().sendCancelMessage(entity, user);
				break;
			default:
				break;
			}
		} else if (this.instEntity instanceof RouteLog) {
			RouteLog entity = this.instEntity.get();

			IRouteEvent routeEvent = EventFactory.instance()
					.getRouteEventInstance(entity.getF_route_id(),
							flowObj.getF_version());

			if (routeEvent != null) {
				// Enum.valueOf throws IllegalArgumentException when the stored direction is not a
				// constant name. Any direction other than Forward or Backward fires nothing.
				if (RouteDirectionTypes.Forward == RouteDirectionTypes
						.valueOf(entity.getF_direction())) {
					routeEvent.onForward(flog, entity, flog.getF_data_type(),
							flog.getF_data_id(), user);
				} else if (RouteDirectionTypes.Backward == RouteDirectionTypes
						.valueOf(entity.getF_direction())) {
					routeEvent.onBackward(flog, entity, flog.getF_data_type(),
							flog.getF_data_id(), user);
				}
			}
		}
	}
	
	
	/**
	 * 操作类型枚举
	 */
	public enum ActionTypes {
		/**
		 * Process logs ignore Resumed. Flow logs use every value except Processing, and node logs
		 * use every value except Resumed.
		 */
		Created, Processing, Completed, Canceled, Resumed
	}
}
