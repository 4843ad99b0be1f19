/*
 * Runs BatchHelper over several data ids at once. Both batch calls return a map from data id to
 * the error that item hit, and an item that fails does not stop the others from going through.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.batch.BatchHelper;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.opinion.OpinionDataUtil;
import com.sollaza.workflow.opinion.OpinionTypes;
import com.sollaza.workflow.opinion.dao.OpinionLog;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Batch start and batch submit, one item at a time. */
class BatchHelperTest extends WorkflowTestSupport {

	/**
	 * Data id 0 is the only start failure, starting the same data id again is reported for it, and
	 * an empty array throws instead of returning an empty map. An unknown route name fails both
	 * items, while Done completes both with the opinion saved as each instance's process comment.
	 * A second Done on a completed instance is reported under its id.
	 */
	@Test
	void batchStartsAndSubmitsCollectingErrorsPerDataId() throws Exception {
		User alice = user(1), bob = user(2);
		Long first = newDataId(), second = newDataId();
		Map<Long, WorkflowException> errors = BatchHelper.batchStartWf("batch", new Long[] { first, second, 0L }, "simple",
				1, alice, session);
		assertEquals(List.of(0L), List.copyOf(errors.keySet()));
		for (Long dataId : new Long[] { first, second }) {
			long flowlogId = InstanceDataUtil.getFlowLog("batch", dataId).getId();
			assertEquals("si_approve", openLog(flowlogId, bob).getF_node_id());
		}
		assertTrue(BatchHelper.batchStartWf("batch", new Long[] { first }, "simple", 1, alice, session).containsKey(first));
		assertThrows(WorkflowException.class, () -> BatchHelper.batchStartWf("batch", new Long[0], "simple", 1, alice, session));

		errors = BatchHelper.batchSubmit("batch", new Long[] { first, second }, "No such route", "x", bob, session);
		assertEquals(2, errors.size());
		errors = BatchHelper.batchSubmit("batch", new Long[] { first, second }, "Done", "同意", bob, session);
		assertTrue(errors.isEmpty(), errors.toString());
		for (Long dataId : new Long[] { first, second }) {
			long flowlogId = InstanceDataUtil.getFlowLog("batch", dataId).getId();
			assertEquals("Completed", state(flowlogId));
			List<OpinionLog> opinions = OpinionDataUtil.listOpinionLogs(OpinionTypes.ProcessComment, flowlogId, 0, 0, null);
			assertEquals("同意", opinions.get(0).getF_opinion());
		}
		assertTrue(BatchHelper.batchSubmit("batch", new Long[] { first }, "Done", "x", bob, session).containsKey(first));
	}
}
