/*
 * Checks three reads and one write path of the engine. The reads are the track JSON that
 * WorkflowInstanceTrackAgent builds for a running instance, for a business row or for a template
 * alone, and the flowlog and node log rows that WfInstanceDataQueryUitl gives as JSON. The write
 * path is editing template objects fetched from DesignObjectFactory, which must keep node lists,
 * parent links and the store consistent. Instances are started and driven through the helpers of
 * WorkflowTestSupport, and the templates "simple" and "edit" must be in the store. The editing
 * test ends by deleting "edit", so within one loaded store it can pass only once.
 */
package com.sollaza.workflow;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollaza.commons.design.DesignObjectFactory;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.FlowRole;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.template.RouteRelation;
import com.sollaza.workflow.opinion.OpinionDataUtil;
import com.sollaza.workflow.track.WorkflowInstanceTrackAgent;
import com.sollaza.workflow.util.WfInstanceDataQueryUitl;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The instance track and data as JSON, and template editing. */
class TrackAndTemplateTest extends WorkflowTestSupport {

	@Test
	void trackShowsDesignNodeLogsAndProcessLogsWithOpinions() throws Exception {
		User alice = user(1);
		long dataId = newDataId();
		// Starting "simple" leaves an open draft task for alice, whose process log id is used
		// below.
		long flowlogId = start("simple", dataId, alice).getWfContext().getEnv_flowlog().getId();
		long draftLogId = openLog(flowlogId, alice).getId();
		// Attaches the opinion text "ready" to the draft task, which the track later shows in that
		// task's F_OPINION.
		OpinionDataUtil.submitOpinion(draftLogId, null, "ready", 1, "Alice");
		// null means the submit needed no further choice, so the instance moves on from si_draft.
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));

		JsonObject track = WorkflowInstanceTrackAgent.get(flowlogId).loadTrackObject().toJsonObject();
		// Nodes and routes come from the template's design; nodelogs and processlogs come from
		// what the instance has reached so far.
		assertEquals(4, track.getAsJsonObject("flow").getAsJsonArray("nodes").size());
		assertEquals("si_draft", track.getAsJsonObject("flow").getAsJsonArray("routes").get(0).getAsJsonObject().get("to").getAsString());
		assertEquals(3, track.getAsJsonArray("nodelogs").size());
		JsonArray plogs = track.getAsJsonArray("processlogs");
		assertEquals(3, plogs.size());
		// Process logs are listed so that the draft task comes second.
		JsonObject draft = plogs.get(1).getAsJsonObject();
		assertEquals(draftLogId, draft.get("ID").getAsLong());
		assertEquals(UserProcessStates.Completed.intValue(), draft.get("F_STATE").getAsInt());
		assertTrue(draft.get("F_OPINION").getAsString().contains("ready"));
		// Looking the instance up by data type "doc" and its data id gives an identical track.
		assertEquals(track, WorkflowInstanceTrackAgent.get("doc", dataId).loadTrackObject().toJsonObject());

		Flow flow = (Flow) DesignObjectFactory.instance().getObject("simple");
		// A track for a template alone has the design but no logs.
		assertEquals(0, WorkflowInstanceTrackAgent.get(flow).loadTrackObject().toJsonObject().getAsJsonArray("nodelogs").size());
		assertThrows(WorkflowException.class, () -> WorkflowInstanceTrackAgent.get(-1L).loadTrackObject());
	}

	@Test
	void instanceDataAsJson() throws Exception {
		long flowlogId = start("simple", newDataId(), user(1)).getWfContext().getEnv_flowlog().getId();
		JsonObject entry = WfInstanceDataQueryUitl.getFlowlogEntry(flowlogId);
		assertEquals("simple", entry.get("f_flow_id").getAsString());
		// The state is given by its name, not by its int value.
		assertEquals("Processing", entry.get("f_state").getAsString());
		// Id 0 and an id with no row both give an empty object, not null or an exception.
		assertEquals(0, WfInstanceDataQueryUitl.getFlowlogEntry(0).size());
		assertEquals(0, WfInstanceDataQueryUitl.getFlowlogEntry(Long.MAX_VALUE).size());

		JsonArray nodes = WfInstanceDataQueryUitl.listNodeLogEntries(flowlogId);
		// Right after start there are two node logs; the draft's is second and still Processing.
		assertEquals(2, nodes.size());
		assertEquals("si_draft", nodes.get(1).getAsJsonObject().get("f_node_key").getAsString());
		assertEquals("Processing", nodes.get(1).getAsJsonObject().get("f_state").getAsString());
	}

	@Test
	void templateEditingKeepsListsParentsAndTheStoreInStep() throws Exception {
		DesignObjectFactory store = DesignObjectFactory.instance();
		// Objects are fetched by id from one shared store, so assertSame checks identity across
		// them.
		Flow flow = (Flow) store.getObject("edit");
		Node start = (Node) store.getObject("ed_start"), task = (Node) store.getObject("ed_task");
		Route begin = (Route) store.getObject("ed_r_start");
		FlowRole role = (FlowRole) store.getObject("ed_role");
		assertEquals(List.of(start, task, store.getObject("ed_end")), flow.getF_nodes());
		assertSame(flow, task.getF_i_parent());
		assertSame(start, begin.getF_i_parent());
		assertSame(task, begin.getF_i_dest_node());
		// A route's relation hangs under the route; the role is a processor of the task, but its
		// parent is the flow.
		assertSame(begin, store.getObject("ed_rel").getF_i_parent());
		assertEquals(List.of(role), task.getF_i_processors());
		assertSame(flow, role.getF_i_parent());

		Gson gson = new Gson();
		// A route built from JSON with only an id. Appending it sets its parent and registers it
		// in the store under that id. Removing it unlinks it and clears the parent.
		Route added = gson.fromJson("{\"id\": \"ed_r_added\"}", Route.class);
		task.append(added);
		assertEquals(2, task.getF_routes().size());
		assertSame(task, added.getF_i_parent());
		assertSame(added, store.getObject("ed_r_added"));
		task.remove(added);
		assertEquals(1, task.getF_routes().size());
		assertNull(added.getF_i_parent());

		RouteRelation relation = gson.fromJson("{\"id\": \"ed_rel_added\"}", RouteRelation.class);
		begin.append(relation);
		assertEquals(2, begin.getF_relations().size());
		// Deleting a route empties its relations, both the loaded one and the appended one, and
		// drops them from the store.
		begin.delete();
		assertTrue(begin.getF_relations().isEmpty());
		assertNull(store.getObject("ed_rel_added"));

		Route end = task.getF_routes().get(0);
		// Clearing a list by its field name unlinks every member and clears their parents.
		task.clear("f_routes");
		assertTrue(task.getF_routes().isEmpty());
		assertNull(end.getF_i_parent());
		start.clear("f_routes");
		// With the routes of both start and task cleared, the template's track lists no routes.
		assertEquals(0, WorkflowInstanceTrackAgent.get(flow).loadTrackObject().toJsonObject().getAsJsonObject("flow").getAsJsonArray("routes").size());
		// Neither clearing the processors nor removing the role from the task changes the role's
		// parent, the flow.
		task.clear("f_i_processors");
		assertTrue(task.getF_i_processors().isEmpty());
		task.remove(role);
		assertSame(flow, role.getF_i_parent());
		task.append(role);
		// The task is removed from the flow and deleted while the role is again its processor; the
		// role stays in the store because its parent is the flow.
		flow.remove(task);
		task.delete();
		assertSame(role, store.getObject("ed_role"));

		// Deleting the flow empties its node list and drops the role, its child, and the flow
		// itself from the store.
		flow.delete();
		assertTrue(flow.getF_nodes().isEmpty());
		assertNull(store.getObject("ed_task"));
		assertNull(store.getObject("ed_role"));
		assertNull(store.getObject("edit"));
	}
}
