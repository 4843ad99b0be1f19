/*
 * Keeps to-do message rows in step with the workflow. sendProcessMessage inserts one Processing
 * row per task. Each other public method narrows the rows by task, node or instance and hands a
 * where clause with its parameters to changeStates, which runs a single update setting the new
 * state and update time. Instance-level and node-level cancel and instance-level complete touch
 * only rows still Processing, while task-level cancel and complete touch every row of that task.
 * Resume revives only Canceled rows whose task is still Created or Processing.
 */
package com.sollaza.workflow.message.imp;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.message.IMessageHandler;
import com.sollaza.workflow.message.WfMessageEntity;
import com.sollaza.workflow.message.WfMessageEntity.WfMessageStates;
import com.sollaza.workflow.message.WfMessageEntity.WfMessageTypes;

import java.sql.Timestamp;
import java.util.Date;

/**
 * 待办消息处理：消息保存在WfMessageEntity(T_ASC_MESSAGE)中，随办理实例、节点、流程实例的状态完成、取消或恢复
 */
public class MessageHandlerImpl implements IMessageHandler {

	/**
	 * Table names are resolved once from the entity classes and spliced into the SQL text, while
	 * all values go in as parameters.
	 */
	private static final String MESSAGE_TABLE = CommonDatabaseAccess.getTableName(WfMessageEntity.class);
	private static final String PROCESS_TABLE = CommonDatabaseAccess.getTableName(ProcessLog.class);

	public void sendProcessMessage(Flow flow, String dataType, long dataId,
			ProcessLog processlog, User sender) throws WorkflowException {
		WfMessageEntity msg = new WfMessageEntity();
		msg.setF_type(WfMessageTypes.Process.intValue());
		msg.setF_state(WfMessageStates.Processing.intValue());
		msg.setF_user_id(processlog.getF_user_id());
		msg.setF_flow_id(flow.getId());
		msg.setF_flow_name(flow.getF_caption());
		msg.setF_data_type(dataType);
		msg.setF_data_id(dataId);
		msg.setF_processlog_id(processlog.getId());
		msg.setF_flowlog_id(processlog.getF_flowlog_id());
		// A flow captioned Leave, for example, gets the title "[Leave]待办".
		msg.setF_title(new StringBuilder("[").append(flow.getF_caption()).append("]待办").toString());
		msg.setF_sender_id(sender.getId());
		msg.setF_sender_name(sender.getF_caption());
		msg.setF_create_time(new Date());
		try {
			msg.save();
		} catch (DbAccessException e) {
			// The database failure is rethrown as a WorkflowException carrying the same message
			// and cause.
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}
	}

	/**
	 * 办理实例的消息均置为完成(节点结束时可能已先行取消)
	 */
	public void sendCompleteMessage(ProcessLog plog, User user) throws WorkflowException {
		changeStates("f_processlog_id=?", new Object[] { plog.getId() }, WfMessageStates.Completed);
	}

	public void sendCompleteMessage(FlowLog flowlog, User user) throws WorkflowException {
		// Only Processing rows are completed, so rows already Canceled or Completed keep their
		// state when the instance ends.
		changeStates("f_flowlog_id=? and f_state=?",
				new Object[] { flowlog.getId(), WfMessageStates.Processing.intValue() }, WfMessageStates.Completed);
	}

	public void sendCancelMessage(FlowLog flowlog, User sender) throws WorkflowException {
		changeStates("f_flowlog_id=? and f_state=?",
				new Object[] { flowlog.getId(), WfMessageStates.Processing.intValue() }, WfMessageStates.Canceled);
	}

	public void sendCancelMessage(NodeLog nodelog, User sender) throws WorkflowException {
		// Reaches the node's messages through the process table, matching tasks whose f_nodelog_id
		// is this node.
		changeStates("f_state=? and f_processlog_id in (select id from " + PROCESS_TABLE + " where f_nodelog_id=?)",
				new Object[] { WfMessageStates.Processing.intValue(), nodelog.getId() }, WfMessageStates.Canceled);
	}

	public void sendCancelMessage(ProcessLog processlog, User sender) throws WorkflowException {
		// There is no state filter here, so a Completed row of this task also becomes Canceled.
		changeStates("f_processlog_id=?", new Object[] { processlog.getId() }, WfMessageStates.Canceled);
	}

	/**
	 * 恢复流程实例中办理实例仍未结束(Created或Processing)的已取消消息
	 */
	public void sendResumeMessage(FlowLog flowlog, User sender) throws WorkflowException {
		// Task states are compared by their toString names while message states use intValue. The
		// parameter order must match the placeholders: flow log id, Canceled, Created, Processing.
		changeStates("f_flowlog_id=? and f_state=? and f_processlog_id in (select id from " + PROCESS_TABLE
				+ " where f_state=? or f_state=?)",
				new Object[] { flowlog.getId(), WfMessageStates.Canceled.intValue(),
						UserProcessStates.Created.toString(), UserProcessStates.Processing.toString() },
				WfMessageStates.Processing);
	}

	/**
	 * 将满足条件的消息置为指定状态
	 */
	private void changeStates(String where, Object[] params, WfMessageStates state) throws WorkflowException {
		// The two set placeholders come first, then the caller's where parameters. For example,
		// params {7, 1} become {state, now, 7, 1}.
		Object[] values = new Object[params.length + 2];
		values[0] = state.intValue();
		values[1] = new Timestamp(System.currentTimeMillis());
		System.arraycopy(params, 0, values, 2, params.length);
		try {
			CommonDatabaseAccess.db().executeUpdate(
					"update " + MESSAGE_TABLE + " set f_state=?, f_update_time=? where " + where, values);
		} catch (DbAccessException e) {
			throw WorkflowException.forDbAccessFailure(e.getMessage(), e);
		}
	}
}
