package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowExcutionException.ExcutionExpections;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.message.WfMessageEntity;
import com.sollaza.workflow.message.WfMessageEntity.WfMessageStates;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Jobs 1 and 2: starting an instance and completing tasks through the agent. */
class WorkflowEngineAgentTest extends WorkflowTestSupport {

	@Test
	void startCompletesStartNodeAndHandsFirstNodeToInitiator() throws Exception {
		User alice = user(1);
		long flowlogId = start("approve", newDataId(), alice).getWfContext().getEnv_flowlog().getId();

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
		long flowlogId = start("approve", newDataId(), alice).getWfContext().getEnv_flowlog().getId();

		WorkflowEngineAgent agent = agentFor(flowlogId, alice);
		assertEquals(ExcutionExpections.DefinitlyRoute, agent.submit(FlowActionTypes.CompleteUserProcess, alice, session));
		assertEquals(ExcutionExpections.TargetNodeProcessors,
				agent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_review", alice, session));
		assertNull(agent.submit(FlowActionTypes.CompleteUserProcess, "ap_r_review", List.of(carol), alice, session));
		assertEquals("ap_review", openLog(flowlogId, carol).getF_node_id());

		assertNull(submit(flowlogId, carol, FlowActionTypes.CompleteUserProcess));
		assertEquals("Completed", state(flowlogId));
		assertNotNull(nodeLog(flowlogId, "ap_end"));
		assertEquals(0, messages(flowlogId, WfMessageStates.Processing).size());
	}
}
