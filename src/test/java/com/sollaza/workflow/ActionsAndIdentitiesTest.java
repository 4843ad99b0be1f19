/*
 * Checks which actions and route buttons FlowActionUtil offers and which identities
 * IdentityVerifyUtil reports. Each is checked first from a template before any instance exists,
 * then on live instances as they are submitted, cancelled and routed. Each test starts its own
 * instances on fresh data ids, so the expectations rest only on the approve, claim and ret
 * templates and on users 1 to 3.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.action.FlowAction;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.action.FlowActionUtil;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.identity.IdentityTypes;
import com.sollaza.workflow.identity.IdentityVerifyUtil;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.sollaza.workflow.action.FlowActionTypes.Cancel;
import static com.sollaza.workflow.action.FlowActionTypes.CompleteUserProcess;
import static com.sollaza.workflow.action.FlowActionTypes.Resume;
import static com.sollaza.workflow.action.FlowActionTypes.Return;
import static com.sollaza.workflow.action.FlowActionTypes.TakeBack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The actions a user may take and the user's identities on an instance. */
class ActionsAndIdentitiesTest extends WorkflowTestSupport {

	/**
	 * Creator actions come from the template's first node: approve offers one completing action,
	 * claim offers none, and an unknown flow id throws. The route buttons listed before start must
	 * equal those of the started instance's open task.
	 */
	@Test
	void creatorActionsAndRouteButtonsFollowTheFirstNode() throws Exception {
		User alice = user(1);
		assertEquals(List.of(CompleteUserProcess), FlowActionUtil.listCreatorActions("approve", 1, alice));
		assertEquals(List.of(), FlowActionUtil.listCreatorActions("claim", 1, alice));
		assertThrows(WorkflowException.class, () -> FlowActionUtil.listCreatorActions("nothing", 1, alice));

		List<FlowAction> buttons = FlowActionUtil.listCreatorRoutesAsActions("approve", 1, alice);
		assertEquals(List.of("Send:ap_r_approve", "To review:ap_r_review"), captions(buttons));
		assertEquals(FlowActionTypes.RouteButton, buttons.get(0).getFlowActionType());
		// An empty flow id is refused too, not answered with an empty list.
		assertThrows(WorkflowException.class, () -> FlowActionUtil.listCreatorRoutesAsActions("", 1, alice));

		long flowlogId = start("approve", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		assertEquals(captions(buttons), captions(FlowActionUtil.listRoutesAsActions(openLog(flowlogId, alice).getId(), alice)));
	}

	/**
	 * Alice as creator may complete or cancel, while Bob, with no task, gets nothing.
	 */
	@Test
	void userActionsAreFilteredByStateNodeAndRouteFlags() throws Exception {
		User alice = user(1), bob = user(2);
		long flowlogId = start("approve", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		assertEquals(Set.of(CompleteUserProcess, Cancel), Set.copyOf(FlowActionUtil.listUserActions(flowlogId, alice)));
		assertEquals(Set.of(), Set.copyOf(FlowActionUtil.listUserActions(flowlogId, bob)));
		// After Cancel only Resume is offered, whether or not the completed start task's log is
		// named.
		assertNull(submit(flowlogId, alice, Cancel));
		assertEquals(List.of(Resume), FlowActionUtil.listUserActions(flowlogId, alice));
		long startLogId = InstanceDataUtil.listAllProcessLogs(flowlogId, "ap_start", true).get(0).getId();
		assertEquals(List.of(Resume), FlowActionUtil.listUserActions(flowlogId, startLogId, alice));

		long claimId = start("claim", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		// On claim the creator's open task offers no actions.
		assertEquals(List.of(), FlowActionUtil.listUserActions(claimId, openLog(claimId, alice).getId(), alice));

		long retId = start("ret", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		assertNull(submit(retId, alice, CompleteUserProcess));
		long bobLogId = openLog(retId, bob).getId();
		long otherId = start("ret", newDataId(), user(3)).getWfContext().getEnv_flowlog().getId();
		assertNull(submit(otherId, user(3), CompleteUserProcess));
		// On ret, Bob may complete or Return the task he received, while Alice, who sent it, may
		// only TakeBack.
		assertEquals(Set.of(CompleteUserProcess, Return), Set.copyOf(FlowActionUtil.listUserActions(retId, bobLogId, bob)));
		assertEquals(List.of(TakeBack), FlowActionUtil.listUserActions(retId, bobLogId, alice));
	}

	/**
	 * Before start the claim creator is current processor and instance creator, and after start
	 * Alice is also a history processor. After her submit Bob and Carol are both candidates, until
	 * Bob's RequestProcess leaves him current processor of that node.
	 */
	@Test
	void identitiesOfCreatorProcessorsAndCandidates() throws Exception {
		User alice = user(1), bob = user(2), carol = user(3);
		assertEquals(List.of(IdentityTypes.CurrentProcessor, IdentityTypes.InstanceCreator),
				IdentityVerifyUtil.listCreatorIdentities("claim", 1, alice));

		long flowlogId = start("claim", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		assertEquals(Set.of(IdentityTypes.CurrentProcessor, IdentityTypes.InstanceCreator, IdentityTypes.HistoryProcessor),
				new HashSet<>(IdentityVerifyUtil.listUserIdentities(flowlogId, alice)));
		assertNull(submit(flowlogId, alice, CompleteUserProcess));

		ProcessLog bobLog = openLog(flowlogId, bob);
		assertEquals(List.of(IdentityTypes.CandidateProcessor), IdentityVerifyUtil.listUserIdentities(flowlogId, bobLog.getId(), bob));
		assertEquals(List.of(IdentityTypes.CandidateProcessor), IdentityVerifyUtil.listUserIdentities(flowlogId, carol));
		assertNull(submit(flowlogId, bob, FlowActionTypes.RequestProcess));
		assertEquals(List.of(IdentityTypes.CurrentProcessor), IdentityVerifyUtil.listUserIdentities(
				InstanceDataUtil.getFlowLog(flowlogId), InstanceDataUtil.getNodeLog(bobLog.getF_nodelog_id()), bob));
		// An unknown flow log id throws rather than yielding no identities.
		assertThrows(WorkflowException.class, () -> IdentityVerifyUtil.listUserIdentities(-1L, bob));
	}

	/**
	 * Joins caption and route id as caption:routeId, for example Send:ap_r_approve, so lists
	 * compare as plain strings.
	 */
	private static List<String> captions(List<FlowAction> actions) {
		return actions.stream().map(a -> a.getCaption() + ":" + a.getRouteId()).collect(Collectors.toList());
	}
}
