/*
 * Drives instances through InstanceFactory rather than an agent, so a test calls init, start,
 * complete and confirm itself where needed. Covers creating a sub-workflow under a parent, loading
 * instances, nodes and tasks by id for a given user, and deleting an instance with its logs.
 */
package com.sollaza.workflow;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IUserProcessInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.WfInstStates;
import com.sollaza.workflow.core.imp.StartNodeInstance;
import com.sollaza.workflow.core.imp.SubWorkflowInstance;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.opinion.OpinionDataUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sub-workflows, and loading and deleting instances directly. */
class InstanceFactoryTest extends WorkflowTestSupport {
	private final InstanceFactory factory = InstanceFactory.instance();

	@Test
	void subWorkflowIsCreatedStartedLoadedAgainAndCompleted() throws Exception {
		User alice = user(1);
		long parentId = start("simple", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		Flow subFlow = WorkflowObjectUtil.getFlowObject("sub", 1);
		// The sub flow cannot be created as a plain instance; only createSubWfInst with a parent
		// id succeeds.
		assertThrows(WorkflowException.class, () -> factory.createWfInst(subFlow, "doc", 1L, alice));

		// The context exchange is initialised before any factory work on the sub instance.
		WfContextExchange.get().init();
		IWorkflowInstance sub = factory.createSubWfInst(subFlow, parentId, alice);
		sub.start(alice);
		confirm(sub, alice);
		long subId = sub.getInstanceEntity().getId();
		assertEquals(parentId, InstanceDataUtil.getFlowLog(subId).getF_parent_id());

		IWorkflowInstance loaded = factory.loadWfInst(subId, alice);
		assertInstanceOf(SubWorkflowInstance.class, loaded);
		// The reloaded instance's source node holds the task. Starting, completing and confirming
		// it completes the sub flow, while the parent stays Processing.
		INodeInstance task = loaded.getSrcNodeInst();
		task.getUserProcessInst().start(alice, task, loaded);
		task.getUserProcessInst().complete(alice, task, loaded);
		confirm(loaded, alice);
		assertEquals("Completed", state(subId));
		assertEquals("Processing", state(parentId));
	}

	@Test
	void instanceNodeAndTaskAreLoadedDirectly() throws Exception {
		User alice = user(1), bob = user(2);
		long flowlogId = start("simple", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		long draftLogId = openLog(flowlogId, alice).getId();

		IWorkflowInstance byUser = factory.loadWfInst(flowlogId, alice);
		assertEquals("si_draft", byUser.getSrcNodeInst().getNodeObject().getId());
		assertEquals(WfInstStates.Processing, factory.loadWfInst(flowlogId, draftLogId, alice).getState());
		// Bob has no task in this instance, so loading it for him throws.
		assertThrows(WorkflowException.class, () -> factory.loadWfInst(flowlogId, bob));

		INodeInstance startNode = factory.loadNodeInst(nodeLog(flowlogId, "si_start").getId(), alice);
		assertInstanceOf(StartNodeInstance.class, startNode);
		assertEquals(NodeInstStates.Completed, startNode.getState());
		// A node instance built from the template node and then loaded from the stored draft node
		// log resolves to the same draft task.
		INodeInstance fresh = factory.createNodeInst(WorkflowObjectUtil.getNodeObject("si_draft", 1), InstanceDataUtil.getFlowLog(flowlogId), alice);
		fresh.loadInstData(nodeLog(flowlogId, "si_draft").getId(), alice);
		assertEquals(draftLogId, fresh.getUserProcessInst().getInstanceEntity().getId());

		IUserProcessInstance byNode = factory.loadUserProcessInst(nodeLog(flowlogId, "si_draft"), alice);
		assertEquals(draftLogId, byNode.getInstanceEntity().getId());
		assertEquals(UserProcessStates.Created, factory.loadUserProcessInst(draftLogId, alice).getState());
		assertThrows(WorkflowException.class, () -> factory.loadUserProcessInst(nodeLog(flowlogId, "si_draft"), bob));
		// -1 matches no process log, so loading throws.
		assertThrows(WorkflowException.class, () -> factory.loadUserProcessInst(-1L, alice));
	}

	/**
	 * Deleting while Processing throws. After Cancel, delete removes the opinion, the flow log,
	 * its node logs and its process logs.
	 */
	@Test
	void onlyACancelledInstanceIsDeletedWithAllItsLogs() throws Exception {
		User alice = user(1);
		long flowlogId = start("simple", newDataId(), alice).getWfContext().getEnv_flowlog().getId();
		long draftLogId = openLog(flowlogId, alice).getId();
		assertThrows(WorkflowException.class, () -> factory.loadWfInst(flowlogId, draftLogId, alice).delete(alice));

		OpinionDataUtil.submitOpinion(draftLogId, null, "draft", 1, "Alice");
		assertNull(submit(flowlogId, alice, FlowActionTypes.Cancel));
		factory.loadWfInst(flowlogId, draftLogId, alice).delete(alice);
		assertTrue(OpinionDataUtil.listOpinionLogs(null, flowlogId, 0, 0, null).isEmpty());
		assertNull(InstanceDataUtil.getFlowLog(flowlogId));
		assertTrue(InstanceDataUtil.listAllNodeLogs(flowlogId).isEmpty());
		assertTrue(InstanceDataUtil.listAllProcessLogs(flowlogId, null, true).isEmpty());
		assertNull(InstanceDataUtil.getProcessLog(draftLogId));
	}

	/**
	 * Confirms the shared context exchange first, then the instance; MessagesTest confirms in the
	 * same order.
	 */
	private static void confirm(IWorkflowInstance wfInst, User user) throws Exception {
		WfContextExchange.get().confirm(true);
		wfInst.confirm(user);
	}

}
