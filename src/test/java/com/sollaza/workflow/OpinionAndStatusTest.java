/*
 * Exercises OpinionDataUtil and FlowStatusUtil on started instances. Opinions are written against
 * one draft task and listed by type, node, task and key. Status queries look up a user's pending
 * task log, candidate tasks and forking nodes.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.opinion.OpinionDataUtil;
import com.sollaza.workflow.opinion.OpinionTypes;
import com.sollaza.workflow.opinion.dao.OpinionLog;
import com.sollaza.workflow.state.FlowStatusUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Opinions and flow status queries. */
class OpinionAndStatusTest extends WorkflowTestSupport {

	/**
	 * Two process comments on one task leave only the last. The two amount field opinions also
	 * collapse to one, with saveOpinion's value replacing submitOpinion's, so the node holds three
	 * opinions: title, comment and amount.
	 */
	@Test
	void opinionsAreSavedOncePerProcessLogAndKeyListedByFiltersAndDisplayed() throws Exception {
		User alice = user(1);
		long flowlogId = start("simple", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		ProcessLog draft = openLog(flowlogId, alice);
		OpinionDataUtil.submitOpinion(draft.getId(), "title", "Leave", 1, "Alice");
		OpinionDataUtil.submitOpinion(draft.getId(), null, "first", 1, "Alice");
		OpinionDataUtil.submitOpinion(draft.getId(), null, "a<b & c", 1, "Alice");
		OpinionDataUtil.submitOpinion(draft.getId(), "amount", "too high", 1, "Alice");
		OpinionDataUtil.saveOpinion(OpinionTypes.FieldOpinion.intValue(), flowlogId, draft.getF_nodelog_id(), draft.getId(),
				"amount", "fine", 1, "Alice");

		List<OpinionLog> comments = OpinionDataUtil.listOpinionLogs(OpinionTypes.ProcessComment, flowlogId, 0, 0, null);
		assertEquals(1, comments.size());
		assertEquals("a<b & c", comments.get(0).getF_opinion());
		List<OpinionLog> fields = OpinionDataUtil.listOpinionLogs(OpinionTypes.FieldOpinion, 0, 0, draft.getId(), "amount");
		assertEquals(1, fields.size());
		assertEquals("fine", fields.get(0).getF_opinion());
		assertEquals(3, OpinionDataUtil.listOpinionLogs(null, 0, draft.getF_nodelog_id(), 0, null).size());
		// An empty key with no other filter is refused, and task id -1 matches nothing, so both
		// calls throw.
		assertThrows(WorkflowException.class, () -> OpinionDataUtil.listOpinionLogs(null, 0, 0, 0, ""));
		assertThrows(WorkflowException.class, () -> OpinionDataUtil.submitOpinion(-1, null, "x", 1, "Alice"));

		// The display text escapes HTML in the opinion and adds the node name and user.
		String text = OpinionDataUtil.formatDisplayText(comments.get(0));
		assertTrue(text.startsWith("<pre style='line-height: 20px'>a&lt;b &amp; c\n"), text);
		assertTrue(text.contains("<Draft>Alice("), text);
	}

	/**
	 * In claim, Bob and Carol both get task logs after Alice submits. Alice has none left, so her
	 * lookup throws.
	 */
	@Test
	void statusQueriesAnswerForTheirUserAndNode() throws Exception {
		User alice = user(1), bob = user(2), carol = user(3);
		assertEquals("ap_draft", FlowStatusUtil.getFlowFirstProcessNode("approve", 1, alice).getId());
		assertThrows(WorkflowException.class, () -> FlowStatusUtil.getFlowFirstProcessNode("nothing", 1, alice));

		long flowlogId = start("claim", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		long bobLogId = openLog(flowlogId, bob).getId();
		assertEquals(bobLogId, FlowStatusUtil.getUserProcessLogId(flowlogId, bob.getId()));
		assertEquals(List.of(openLog(flowlogId, carol).getId()),
				List.copyOf(FlowStatusUtil.findUserProcessLogs(flowlogId, carol.getId()).keySet()));
		assertEquals("cl_approve", FlowStatusUtil.findUserProcessLogs(flowlogId, bob.getId()).get(bobLogId).getId());
		assertThrows(WorkflowException.class, () -> FlowStatusUtil.getUserProcessLogId(flowlogId, alice.getId()));
		// A task outside any fork has no forking node and the instance lists none. In fork,
		// Carol's task sits on branch fk_b.
		assertNull(FlowStatusUtil.getForkingNode(bobLogId));
		assertEquals(List.of(), FlowStatusUtil.listForkingdNodes(flowlogId));

		long forkId = start("fork", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		assertNull(submit(forkId, alice, FlowActionTypes.CompleteUserProcess));
		assertEquals("fk_b", FlowStatusUtil.getForkingNode(openLog(forkId, carol).getId()).getId());
		assertThrows(WorkflowException.class, () -> FlowStatusUtil.listForkingdNodes(-1));
	}
}
