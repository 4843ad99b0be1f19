/*
 * Verifies the event hooks in two ways. The events template's scripts call heard, which appends to
 * a static list. A data sync listener registered under the key events-1 records each confirm as
 * dataType/dataId/flowlogId/node/processors. assertHeard checks that a set of events was heard and
 * then clears the list, so each check covers only what happened since the previous one.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.event.EventFactory;
import com.sollaza.workflow.event.IDataInstanceSync;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The templates' event scripts run at their moments, and a data sync listener hears each confirm. */
public class EventsTest extends WorkflowTestSupport {
	/**
	 * Static so that template scripts can reach it through heard. It is cleared at the start of
	 * the first test and by every assertHeard.
	 */
	private static final List<String> heard = new ArrayList<String>();

	/** Called by the event scripts of flows/events.json. */
	public static void heard(String event) {
		heard.add(event);
	}

	@Test
	void eventScriptsRunAtTheirMomentsAndTheListenerHearsEachConfirm() throws Exception {
		User alice = user(1), bob = user(2);
		List<String> synced = new ArrayList<String>();
		// After start the record is, for example, doc/<dataId>/<flowlogId>/Draft/Alice, and each
		// later confirm appends one more.
		IDataInstanceSync listener = (dataType, dataId, flowlogId, node, processors) -> synced
				.add(dataType + "/" + dataId + "/" + flowlogId + "/" + node + "/" + processors);
		EventFactory.instance().setDataSyncs(Map.of("events-1", listener));
		heard.clear();
		long dataId = newDataId();
		long flowlogId = start("events", dataId, alice).getWfContext().getEnv_flowlog().getId();
		// flow.Created must be the very first event; the other events are checked only for
		// presence.
		assertEquals("flow.Created", heard.get(0));
		assertHeard("flow.Created", "flow.Started", "flow.NodeBegin.ev_draft", "node.Created.ev_draft", "node.Started.ev_draft");
		assertEquals(List.of("doc/" + dataId + "/" + flowlogId + "/Draft/Alice"), synced);

		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		assertHeard("flow.BeforeSubmit.CompleteUserProcess", "route.Validate.ev_r_submit", "flow.BeforeConfirm",
				"node.Completed.ev_draft", "flow.NodeEnd.ev_draft", "route.Forward.ev_r_submit", "node.Started.ev_approve");
		assertEquals("doc/" + dataId + "/" + flowlogId + "/Approve/Bob", synced.get(1));

		// Return cancels the approve node and runs the route's Backward event.
		assertNull(submit(flowlogId, bob, FlowActionTypes.Return));
		assertHeard("node.Canceled.ev_approve", "route.Backward.ev_r_submit");
		assertNull(submit(flowlogId, alice, FlowActionTypes.Cancel));
		assertHeard("flow.Canceled");
		assertNull(submit(flowlogId, alice, FlowActionTypes.Resume));
		assertHeard("flow.Resumed");
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		assertNull(submit(flowlogId, bob, FlowActionTypes.CompleteUserProcess));
		assertHeard("flow.NodeEnd.ev_approve", "flow.Completed");
	}

	/**
	 * For data types closed and refused, the route's Validate script stops the submit. The error
	 * names ev_draft for closed and contains refused otherwise, and the open task stays at
	 * ev_draft.
	 */
	@Test
	void routeValidateScriptFiltersOrRefusesTheRoute() throws Exception {
		User alice = user(1);
		for (String dataType : new String[] { "closed", "refused" }) {
			long dataId = newDataId();
			WorkflowEngineAgent.get(0, 0, "events", 1, dataType, dataId, alice, session);
			long flowlogId = InstanceDataUtil.getFlowLog(dataType, dataId).getId();
			WorkflowException e = assertThrows(WorkflowException.class,
					() -> submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
			assertTrue(e.getMessage().contains("closed".equals(dataType) ? "ev_draft" : "refused"), e.getMessage());
			assertEquals("ev_draft", openLog(flowlogId, alice).getF_node_id());
		}
	}

	/**
	 * containsAll ignores order and extra events; clearing afterwards keeps the next check to new
	 * events only.
	 */
	private static void assertHeard(String... events) {
		assertTrue(heard.containsAll(List.of(events)), heard.toString());
		heard.clear();
	}
}
