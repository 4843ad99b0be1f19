/*
 * Checks routing on templates with a fork and join, a join decided by script, a script decision
 * node, and route relations for processors. started and agentFor hide the start and agent setup.
 * dataIdWithRest picks a data id by its remainder mod 3, which decides how the script template
 * routes.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowExcutionException.ExcutionExpections;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import com.sollaza.workflow.state.FlowStatusUtil;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Parallel branches, script nodes and computed processors. */
class RoutingTest extends WorkflowTestSupport {

	/**
	 * The fork opens both branches. After Bob finishes fk_a the join stays Processing and Bob has
	 * no open task. Carol's finish completes the join and the fork and gives Bob fk_after.
	 */
	@Test
	void forkStartsEveryBranchAndTheDefaultJoinWaitsForBoth() throws Exception {
		User alice = user(1), bob = user(2), carol = user(3);
		long flowlogId = started("fork", newDataId(), alice);
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));
		assertEquals("fk_a", openLog(flowlogId, bob).getF_node_id());
		assertEquals("fk_b", openLog(flowlogId, carol).getF_node_id());
		assertEquals(2, FlowStatusUtil.listForkingdNodes(flowlogId).size());

		assertNull(submit(flowlogId, bob, FlowActionTypes.CompleteUserProcess));
		assertEquals("Processing", nodeLog(flowlogId, "fk_join").getF_state());
		assertNull(openLog(flowlogId, bob));

		assertNull(submit(flowlogId, carol, FlowActionTypes.CompleteUserProcess));
		assertEquals("Completed", nodeLog(flowlogId, "fk_join").getF_state());
		assertEquals("Completed", nodeLog(flowlogId, "fk_fork").getF_state());
		assertEquals("fk_after", openLog(flowlogId, bob).getF_node_id());

		assertNull(submit(flowlogId, bob, FlowActionTypes.CompleteUserProcess));
		assertEquals("Completed", state(flowlogId));
	}

	/**
	 * Bob finishing his branch does not reach fs_after; only Carol's finish does.
	 */
	@Test
	void joinScriptDecidesWhichBranchContinuesTheFlow() throws Exception {
		User alice = user(1), bob = user(2), carol = user(3);
		long flowlogId = started("forkscript", newDataId(), alice);
		assertNull(submit(flowlogId, alice, FlowActionTypes.CompleteUserProcess));

		assertNull(submit(flowlogId, bob, FlowActionTypes.CompleteUserProcess));
		assertNull(nodeLog(flowlogId, "fs_after"));
		assertNull(submit(flowlogId, carol, FlowActionTypes.CompleteUserProcess));
		assertEquals("fs_after", openLog(flowlogId, bob).getF_node_id());
	}

	@Test
	void scriptNodePicksTheRouteOrAsksWhenItNamesSeveral() throws Exception {
		User alice = user(1), bob = user(2);
		// Remainder 2 yields a single route, so the script node completes by itself and the flow
		// goes to sc_b.
		long single = started("script", dataIdWithRest(2), alice);
		assertNull(submit(single, alice, FlowActionTypes.CompleteUserProcess));
		assertEquals("sc_b", openLog(single, bob).getF_node_id());
		assertEquals("Completed", nodeLog(single, "sc_decide").getF_state());

		for (int rest : new int[] { 0, 1 }) {
			long flowlogId = started("script", dataIdWithRest(rest), alice);
			WorkflowEngineAgent agent = agentFor(flowlogId, alice);
			// Remainders 0 and 1 return DefinitlyRoute with both routes in the context. Submitting
			// again with sc_r_a follows that route.
			assertEquals(ExcutionExpections.DefinitlyRoute, agent.submit(FlowActionTypes.CompleteUserProcess, alice, session));
			assertEquals(List.of("sc_r_a", "sc_r_b"),
					agent.getWfContext().getDef_routes().stream().map(Route::getId).collect(Collectors.toList()));
			assertNull(agent.submit(FlowActionTypes.CompleteUserProcess, "sc_r_a", alice, session));
			assertEquals("sc_a", openLog(flowlogId, bob).getF_node_id());
		}
	}

	/**
	 * Route rel_r_outer yields users 1, 2 and 3, while rel_r_inter yields only user 3.
	 */
	@Test
	void processorsMergeNodeRolesWithRouteRelations() throws Exception {
		User alice = user(1);
		assertEquals(Set.of(1L, 2L, 3L), processorsAfter("rel_r_outer", alice));
		assertEquals(Set.of(3L), processorsAfter("rel_r_inter", alice));
	}

	private Set<Long> processorsAfter(String routeId, User alice) throws Exception {
		long flowlogId = started("rel", newDataId(), alice);
		WorkflowEngineAgent agent = agentFor(flowlogId, alice);
		assertEquals(ExcutionExpections.DefinitlyRoute, agent.submit(FlowActionTypes.CompleteUserProcess, alice, session));
		assertNull(agent.submit(FlowActionTypes.CompleteUserProcess, routeId, alice, session));
		// Node ids follow the route ids, for example rel_r_outer becomes rel_outer.
		String nodeId = routeId.replace("_r_", "_");
		List<ProcessLog> logs = InstanceDataUtil.listAllProcessLogs(flowlogId, nodeId, false);
		assertNotNull(nodeLog(flowlogId, nodeId));
		return logs.stream().map(ProcessLog::getF_user_id).collect(Collectors.toSet());
	}

	private long started(String flowId, long dataId, User user) throws Exception {
		return start(flowId, dataId, user).getWfContext().getEnv_flowlog().getId();
	}

	/**
	 * Draws fresh ids until id % 3 equals rest. rest must be 0, 1 or 2, or no id matches and the
	 * loop never ends.
	 */
	private static long dataIdWithRest(int rest) {
		long id = newDataId();
		while (id % 3 != rest) {
			id = newDataId();
		}
		return id;
	}
}
