/*
 * Drives WorkflowEngineAgent as a web application would. A test gets an agent for a flowlog id, a
 * process log id, a template id and version, data type "doc", a data id, a user and a session,
 * then submits an action. submit returns null once the action is carried out, or an
 * ExcutionExpections value naming what the caller must add: a route, then the processors of that
 * route's target node. The caller then repeats the submit on the same agent with that added.
 * Results are read back from the stored flowlog, node log, process log, route log and message
 * rows, and the templates approve, claim, ret, tb, rel and simple must exist with the node, route
 * and user ids named here.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowExcutionException.ExcutionExpections;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.IUserProcessInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.dao.RouteLog;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.message.WfMessageEntity;
import com.sollaza.workflow.message.WfMessageEntity.WfMessageStates;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The agent as a web application calls it. */
class WorkflowEngineAgentTest extends WorkflowTestSupport {

	@Test
	void startCompletesStartNodeAndHandsFirstNodeToInitiator() throws Exception {
		User alice = user(1);
		long flowlogId = startedId("approve", alice);

		// Starting completes ap_start at once and gives the initiator the ap_draft task, with one
		// Processing message tied to that task.
		assertEquals("Processing", state(flowlogId));
		assertEquals("Completed", nodeLog(flowlogId, "ap_start").getF_state());
		ProcessLog draft = openLog(flowlogId, alice);
		assertEquals("ap_draft", draft.getF_node_id());
		List<WfMessageEntity> todo = messages(flowlogId, WfMessageStates.Processing);
		assertEquals(1, todo.size());
		assertEquals(draft.getId(), todo.get(0).getF_processlog_id());
		assertEquals(alice.getId(), todo.get(0).getF_user_id());
	}

	@Test
	void completingTasksAsksForRouteAndProcessorsThenReachesTheEnd() throws Exception {
		User alice = user(1), carol = user(3);
		long flowlogId = startedId("approve", alice);

		WorkflowEngineAgent agent = agentFor(flowlogId, alice);
		// Without a route the agent asks for one; naming ap_r_review moves the question on to the
		// processors of its target node.
		assertEquals(ExcutionExpections.DefinitlyRoute, agent.submit(FlowActionTypes.CompleteUserProcess, alice, session));
		assertEquals(ExcutionExpections.TargetNodeProcessors,
				agent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_review", alice, session));
		// Two processors, carol and dave, are not accepted: the agent still asks, and its
		// context's def_users then holds two users. With carol alone the submit completes and her
		// task opens on ap_review.
		assertEquals(ExcutionExpections.TargetNodeProcessors, agent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_review",
				List.of(carol, user(4)), alice, session));
		assertEquals(2, agent.getWfContext().getDef_users().size());
		assertNull(agent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_review", List.of(carol), alice, session));
		assertEquals("ap_review", openLog(flowlogId, carol).getF_node_id());

		// Completing ap_review needs no choice, ends the instance at ap_end and leaves no
		// Processing message.
		assertNull(submit(flowlogId, carol, FlowActionTypes.CompleteUserProcess));
		assertEquals("Completed", state(flowlogId));
		assertEquals("Completed", nodeLog(flowlogId, "ap_end").getF_state());
		assertEquals(0, messages(flowlogId, WfMessageStates.Processing).size());
	}

	@Test
	void eachAgentKeepsItsOwnRouteAndProcessorChoices() throws Exception {
		User alice = user(1), bob = user(2), carol = user(3);
		// There are two instances with separate agents. Alice's agent is left waiting for
		// processors and bob's for a route, and another instance is started in between. Alice's
		// agent still completes with carol, and bob stays on ap_draft.
		long aliceId = startedId("approve", alice), bobId = startedId("approve", bob);
		WorkflowEngineAgent aliceAgent = agentFor(aliceId, alice), bobAgent = agentFor(bobId, bob);
		aliceAgent.submit(FlowActionTypes.CompleteUserProcess, alice, session);
		assertEquals(ExcutionExpections.TargetNodeProcessors,
				aliceAgent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_review", alice, session));

		assertEquals(ExcutionExpections.DefinitlyRoute, bobAgent.submit(FlowActionTypes.CompleteUserProcess, bob, session));
		startedId("approve", user(4));
		assertNull(aliceAgent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_review", List.of(carol), alice, session));
		assertEquals("ap_review", openLog(aliceId, carol).getF_node_id());
		assertEquals("ap_draft", openLog(bobId, bob).getF_node_id());
	}

	@Test
	void followUpSubmitRejectsARouteThatIsNotOfferedOrUnknown() throws Exception {
		User alice = user(1);
		long flowlogId = startedId("approve", alice);
		WorkflowEngineAgent agent = agentFor(flowlogId, alice);
		// This first submit leaves the agent asking for a route.
		agent.submit(FlowActionTypes.CompleteUserProcess, alice, session);

		// ap_r_done is not accepted, so the agent asks for a route again; an id that is no route
		// at all throws instead.
		assertEquals(ExcutionExpections.DefinitlyRoute,
				agent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_done", alice, session));
		assertThrows(WorkflowException.class,
				() -> agent.submit(FlowActionTypes.CompleteUserProcess, "no-such-route", alice, session));
		// Forward from a fresh agent on the draft task also throws, and alice keeps her ap_draft
		// task.
		assertThrows(WorkflowException.class, () -> agentFor(flowlogId, alice).submit(FlowActionTypes.Forward, alice, session));
		assertEquals("ap_draft", openLog(flowlogId, alice).getF_node_id());
	}

	@Test
	void agentRefusesAMissingTemplateOrTaskAndIllegalStates() throws Exception {
		User alice = user(1);
		// An unknown template fails at start, and an existing flowlog with process log id 0 fails
		// too.
		assertThrows(WorkflowException.class, () -> start("nothing", newDataId(), alice));
		long flowlogId = startedId("approve", alice);
		assertThrows(WorkflowException.class,
				() -> WorkflowEngineAgent.get(flowlogId, 0, "approve", 1, "doc", newDataId(), alice, session));
		// Resume on a running instance and Return from its first task are refused without changing
		// its state.
		assertThrows(WorkflowException.class, () -> submit(flowlogId, alice, FlowActionTypes.Resume));
		assertThrows(WorkflowException.class, () -> submit(flowlogId, alice, FlowActionTypes.Return));
		assertEquals("Processing", state(flowlogId));
	}

	@Test
	void aUserWithNoOpenTaskOnTheNodeIsRefusedAndTheAgentLeavesTheSession() throws Exception {
		User alice = user(1), carol = user(3);
		long dataId = newDataId();
		long flowlogId = start("simple", dataId, alice).getWfContext().getEnv_flowlog().getId();
		long draftLogId = openLog(flowlogId, alice).getId();
		// Carol has no task on si_draft but gets an agent for alice's draft log id. The submit
		// throws, and afterwards get builds a new agent for the same arguments rather than
		// returning this one.
		WorkflowEngineAgent agent = WorkflowEngineAgent.get(flowlogId, draftLogId, "simple", 1, "doc", dataId, carol, session);

		assertThrows(WorkflowException.class, () -> agent.submit(FlowActionTypes.CompleteUserProcess, carol, session));
		assertNotSame(agent, WorkflowEngineAgent.get(flowlogId, draftLogId, "simple", 1, "doc", dataId, carol, session));
	}

	@Test
	void candidateClaimsTheTaskAndTheOthersAreCancelledWhenItCompletes() throws Exception {
		User alice = user(1), bob = user(2), carol = user(3);
		long flowlogId = startedId("claim", alice);
		// Completing the draft gives bob and carol Created tasks; RequestProcess turns bob's into
		// Processing and leaves carol's Created.
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		assertEquals("Created", openLog(flowlogId, bob).getF_state());

		assertNull(submit(flowlogId, bob, FlowActionTypes.RequestProcess));
		assertEquals("Processing", openLog(flowlogId, bob).getF_state());
		assertEquals("Created", openLog(flowlogId, carol).getF_state());

		WorkflowEngineAgent agent = agentFor(flowlogId, bob);
		assertEquals(ExcutionExpections.DefinitlyRoute, agent.submit(FlowActionTypes.CompleteUserProcess, bob, session));
		// When bob completes by cl_r_done the instance ends and carol's unclaimed task is closed,
		// so she has no open log left.
		assertNull(agent.submit(FlowActionTypes.CompleteUserProcess, "cl_r_done", bob, session));
		assertEquals("Completed", state(flowlogId));
		assertNull(openLog(flowlogId, carol));
	}

	@Test
	void creatorCancelsAndResumesAtTheStartNodeLog() throws Exception {
		User alice = user(1);
		long dataId = newDataId();
		// Started under a separate session from the one the later agents get.
		long flowlogId = start("approve", dataId, alice, new MockHttpSession()).getWfContext().getEnv_flowlog().getId();
		// The agents below are got on the start node's process log, not on the draft task.
		long startLogId = InstanceDataUtil.listAllProcessLogs(flowlogId, "ap_start", true).get(0).getId();

		// Cancel by the creator marks the instance Canceled, and a second Cancel throws. Resume
		// then brings it back to Processing, with alice again holding an ap_draft task.
		assertNull(WorkflowEngineAgent.get(flowlogId, startLogId, "approve", 1, "doc", dataId, alice, session)
				.submit(FlowActionTypes.Cancel, alice, session));
		assertEquals("Canceled", state(flowlogId));
		assertThrows(WorkflowException.class, () -> WorkflowEngineAgent
				.get(flowlogId, startLogId, "approve", 1, "doc", dataId, alice, session).submit(FlowActionTypes.Cancel, alice, session));

		assertNull(WorkflowEngineAgent.get(flowlogId, startLogId, "approve", 1, "doc", dataId, alice, session)
				.submit(FlowActionTypes.Resume, alice, session));
		assertEquals("Processing", state(flowlogId));
		assertEquals("ap_draft", openLog(flowlogId, alice).getF_node_id());
	}

	@Test
	void processorReturnsTheInstanceToThePreviousProcessNode() throws Exception {
		User alice = user(1), bob = user(2);
		long flowlogId = startedId("ret", alice);
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		// A second ret instance, advanced the same way by user 3, runs alongside; the assertions
		// read only the first.
		long otherId = startedId("ret", user(3));
		assertNull(submit(otherId, user(3), FlowActionTypes.CompleteUserProcess));

		// Return by bob cancels the ret_approve node log, reopens ret_draft for alice, closes
		// bob's task and records a Backward route log.
		assertNull(submit(flowlogId, bob, FlowActionTypes.Return));
		assertEquals("Canceled", nodeLog(flowlogId, "ret_approve").getF_state());
		assertEquals("ret_draft", openLog(flowlogId, alice).getF_node_id());
		assertNull(openLog(flowlogId, bob));
		assertEquals("Backward", lastRouteLog(flowlogId).getF_direction());
	}

	@Test
	void previousProcessorTakesTheTaskBack() throws Exception {
		User alice = user(1), bob = user(2);
		long dataId = newDataId();
		long flowlogId = start("tb", dataId, alice).getWfContext().getEnv_flowlog().getId();
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));

		// The agent is got for alice on bob's process log; TakeBack cancels that log and gives
		// alice a tb_draft task again.
		long bobLogId = openLog(flowlogId, bob).getId();
		assertNull(WorkflowEngineAgent.get(flowlogId, bobLogId, "tb", 1, "doc", dataId, alice, session)
				.submit(FlowActionTypes.TakeBack, alice, session));
		assertEquals("tb_draft", openLog(flowlogId, alice).getF_node_id());
		assertEquals("Canceled", InstanceDataUtil.getProcessLog(bobLogId).getF_state());
	}

	@Test
	void readerCompletesReadingWithoutMovingTheNode() throws Exception {
		User alice = user(1), dave = user(4);
		long flowlogId = startedId("approve", alice);
		long readLogId = addReader(flowlogId, alice, dave);
		// Adding the reader also adds exactly one Processing message for dave.
		assertEquals(1, messages(flowlogId, WfMessageStates.Processing).stream().filter(m -> m.getF_user_id() == dave.getId()).count());

		// ReadComplete completes the reader's log with an end time but leaves ap_draft Processing
		// and alice's task open.
		assertNull(submit(flowlogId, dave, FlowActionTypes.ReadComplete));
		ProcessLog read = InstanceDataUtil.getProcessLog(readLogId);
		assertEquals("Completed", read.getF_state());
		assertNotNull(read.getF_end_time());
		assertEquals("Processing", nodeLog(flowlogId, "ap_draft").getF_state());
		assertEquals("ap_draft", openLog(flowlogId, alice).getF_node_id());
	}

	@Test
	void anUnreadReaderDoesNotHoldTheNodeAndIsCancelledWhenItEnds() throws Exception {
		User alice = user(1), dave = user(4);
		long flowlogId = start("simple", newDataId(), alice, new MockHttpSession()).getWfContext().getEnv_flowlog().getId();
		long readLogId = addReader(flowlogId, alice, dave);

		// An unread reader does not stop alice's completion from ending si_draft and moving on to
		// si_approve for user 2; the reader's task is cancelled instead.
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		assertEquals("Completed", nodeLog(flowlogId, "si_draft").getF_state());
		assertEquals("si_approve", openLog(flowlogId, user(2)).getF_node_id());
		assertEquals("Canceled", InstanceDataUtil.getProcessLog(readLogId).getF_state());
	}

	@Test
	void aNodeEndKeepsTheTasksAlreadyCompletedOnIt() throws Exception {
		User alice = user(1), bob = user(2), carol = user(3), dave = user(4);
		long flowlogId = startedId("rel", alice);
		WorkflowEngineAgent agent = agentFor(flowlogId, alice);
		agent.submit(FlowActionTypes.CompleteUserProcess, alice, session);
		assertNull(agent.submit(FlowActionTypes.CompleteUserProcess, "rel_r_outer", alice, session));
		// After choosing rel_r_outer, alice, bob and carol each hold a task on rel_outer, which
		// dave is asked to read. The node is checked once all three have completed.
		long readLogId = addReader(flowlogId, alice, dave), bobLogId = openLog(flowlogId, bob).getId();
		assertNull(submit(flowlogId, dave, FlowActionTypes.ReadComplete));
		assertNull(submit(flowlogId, bob, FlowActionTypes.CompleteUserProcess));
		assertNull(submit(flowlogId, carol, FlowActionTypes.CompleteUserProcess));
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));

		// Ending the node leaves the tasks already done Completed, with bob's message Completed
		// exactly once; unread readers are cancelled instead.
		assertEquals("Completed", nodeLog(flowlogId, "rel_outer").getF_state());
		assertEquals("Completed", InstanceDataUtil.getProcessLog(bobLogId).getF_state());
		assertEquals("Completed", InstanceDataUtil.getProcessLog(readLogId).getF_state());
		assertEquals(1, messages(flowlogId, WfMessageStates.Completed).stream().filter(m -> m.getF_processlog_id() == bobLogId).count());
	}

	/** Adds a reader on the current node as the engine's caller does, and returns its task's id. */
	private static long addReader(long flowlogId, User user, User reader) throws Exception {
		IWorkflowInstance wfInst = InstanceFactory.instance().loadWfInst(flowlogId, user);
		// The reader's task is created on the node the loaded instance currently sits on.
		IUserProcessInstance upInst = InstanceFactory.instance()
				.createUserProcessInst(wfInst.getSrcNodeInst().getInstanceEntity(), reader, UserProcessTypes.Reader);
		upInst.create(reader, wfInst.getSrcNodeInst(), wfInst);
		// The exchange is confirmed before the instance, and the task's id is read only after
		// both.
		WfContextExchange.get().confirm(true);
		wfInst.confirm(user);
		return upInst.getInstanceEntity().getId();
	}

	private long startedId(String flowId, User user) throws Exception {
		return start(flowId, newDataId(), user).getWfContext().getEnv_flowlog().getId();
	}

	private static RouteLog lastRouteLog(long flowlogId) throws Exception {
		// Newest route log of the instance by id; get(0) throws IndexOutOfBoundsException when it
		// has none.
		List<RouteLog> logs = com.sollaza.commons.dbac.CommonDatabaseAccess.db().listObjects(
				"select * from t_asc_wf_route_log where f_flowlog_id=? order by id desc", new Object[] { flowlogId },
				RouteLog.class, 0, 1);
		return logs.get(0);
	}
}
