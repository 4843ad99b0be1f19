/*
 * Follows the to-do messages of one simple instance through complete, cancel, resume and return,
 * using onlyMessage to require exactly one message in a given state. The last step cancels with
 * flow events cleared, then restores the default flow event in a finally block, because
 * EventFactory.instance() is shared by later tests.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.event.EventFactory;
import com.sollaza.workflow.event.imp.WorkflowInstanceEventImpl;
import com.sollaza.workflow.message.WfMessageEntity;
import com.sollaza.workflow.message.WfMessageEntity.WfMessageStates;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** To-do messages follow their tasks, nodes and instance. */
class MessagesTest extends WorkflowTestSupport {

	@Test
	void messagesAreCompletedCancelledAndRevivedWithTheirTasks() throws Exception {
		User alice = user(1), bob = user(2);
		long dataId = newDataId();
		long flowlogId = start("simple", dataId, alice).getWfContext().getEnv_flowlog().getId();
		// Start leaves one Processing message, for Alice's draft task.
		long aliceMsg = onlyMessage(flowlogId, WfMessageStates.Processing).getId();

		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		WfMessageEntity bobMsg = onlyMessage(flowlogId, WfMessageStates.Processing);
		assertEquals(bob.getId(), bobMsg.getF_user_id());
		assertEquals(alice.getId(), bobMsg.getF_sender_id());
		assertEquals("simple", bobMsg.getF_flow_id());
		assertEquals(dataId, bobMsg.getF_data_id());
		assertEquals(openLog(flowlogId, bob).getId(), bobMsg.getF_processlog_id());
		// Alice's message is now Completed. Bob's new message records his user id, Alice as
		// sender, the flow, the data id and his task log.
		assertEquals(1, messages(flowlogId, WfMessageStates.Completed).stream().filter(m -> m.getId() == aliceMsg).count());

		// Cancel and Resume are submitted through the completed start task's log, acting as the
		// creator.
		long startLogId = InstanceDataUtil.listAllProcessLogs(flowlogId, "si_start", true).get(0).getId();
		assertNull(WorkflowEngineAgent.get(flowlogId, startLogId, "simple", 1, "doc", dataId, alice, session)
				.submit(FlowActionTypes.Cancel, alice, session));
		// The same row of Bob's flips to Canceled and then back to Processing; no new message is
		// written.
		assertEquals(bobMsg.getId(), onlyMessage(flowlogId, WfMessageStates.Canceled).getId());
		assertNull(WorkflowEngineAgent.get(flowlogId, startLogId, "simple", 1, "doc", dataId, alice, session)
				.submit(FlowActionTypes.Resume, alice, session));
		assertEquals(bobMsg.getId(), onlyMessage(flowlogId, WfMessageStates.Processing).getId());

		// Return cancels Bob's message and gives Alice a new Processing one.
		assertNull(submit(flowlogId, bob, FlowActionTypes.Return));
		assertEquals(bobMsg.getId(), onlyMessage(flowlogId, WfMessageStates.Canceled).getId());
		assertEquals(alice.getId(), onlyMessage(flowlogId, WfMessageStates.Processing).getF_user_id());

		// A flow version with no flow event still has its messages cancelled with the instance.
		EventFactory.instance().setFlowEvents(Map.of());
		try {
			IWorkflowInstance wfInst = InstanceFactory.instance().loadWfInst(flowlogId, startLogId, alice);
			wfInst.cancel(alice);
			WfContextExchange.get().confirm(true);
			wfInst.confirm(alice);
		} finally {
			EventFactory.instance().setFlowEvents(Map.of("default", new WorkflowInstanceEventImpl()));
		}
		assertTrue(messages(flowlogId, WfMessageStates.Processing).isEmpty());
	}

	/**
	 * Fails with the state's name, for example Canceled, when the count is not exactly one.
	 */
	private static WfMessageEntity onlyMessage(long flowlogId, WfMessageStates state) throws Exception {
		List<WfMessageEntity> msgs = messages(flowlogId, state);
		assertEquals(1, msgs.size(), state.toString());
		return msgs.get(0);
	}
}
