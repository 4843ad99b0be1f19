/*
 * Supplies what a web application would: users from the organization service, one session per test
 * object, fresh business data ids, and agents for starting or acting on an instance. It also reads
 * back the engine's flowlog, node log, process log and message rows. agentFor builds an agent from
 * the stored flowlog and the user's open process log, and submit goes through that agent.
 */
package com.sollaza.workflow;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.organization.service.OrganizationService;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.message.WfMessageEntity;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What a web application supplies: its users, its session and its business data ids; and reads of
 * the engine's rows.
 */
public abstract class WorkflowTestSupport {
	/**
	 * Static, so every test class in the JVM draws from one counter; the first id given is 1001.
	 */
	private static final AtomicLong dataIds = new AtomicLong(1000);

	/**
	 * A new session per test object, so under JUnit's default per-method lifecycle each test has
	 * its own.
	 */
	protected final MockHttpSession session = new MockHttpSession();

	protected static User user(long id) throws Exception {
		return OrganizationService.instance().getUserById(id);
	}

	protected static long newDataId() {
		return dataIds.incrementAndGet();
	}

	protected WorkflowEngineAgent start(String flowId, long dataId, User user) throws Exception {
		return start(flowId, dataId, user, session);
	}

	protected static WorkflowEngineAgent start(String flowId, long dataId, User user, MockHttpSession session) throws Exception {
		// Flowlog id 0 and process log id 0 are how a new instance is started, here always at
		// template version 1 with data type "doc".
		return WorkflowEngineAgent.get(0, 0, flowId, 1, "doc", dataId, user, session);
	}

	/** The agent of the user's open task on the instance's current node. */
	protected WorkflowEngineAgent agentFor(long flowlogId, User user) throws Exception {
		// A user with no open task gives null here and a NullPointerException on the next lines.
		ProcessLog plog = openLog(flowlogId, user);
		FlowLog flog = InstanceDataUtil.getFlowLog(flowlogId);
		return WorkflowEngineAgent.get(flowlogId, plog.getId(), flog.getF_flow_id(), flog.getF_flow_versionid(),
				flog.getF_data_type(), flog.getF_data_id(), user, session);
	}

	protected Object submit(long flowlogId, User user, FlowActionTypes action) throws Exception {
		return agentFor(flowlogId, user).submit(action, user, session);
	}

	protected static ProcessLog openLog(long flowlogId, User user) throws Exception {
		// Returns the first of the user's logs in list order that is Created or Processing, or
		// null when none is. Created counts so that unclaimed candidate tasks are found.
		for (ProcessLog p : InstanceDataUtil.listAllProcessLogs(flowlogId, null, false)) {
			if (p.getF_user_id() == user.getId() && ("Created".equals(p.getF_state()) || "Processing".equals(p.getF_state()))) {
				return p;
			}
		}
		return null;
	}

	protected static String state(long flowlogId) throws Exception {
		return InstanceDataUtil.getFlowLog(flowlogId).getF_state();
	}

	protected static NodeLog nodeLog(long flowlogId, String nodeId) throws Exception {
		NodeLog found = null;
		for (NodeLog n : InstanceDataUtil.listAllNodeLogs(flowlogId)) {
			// When several node logs have this node id, the last one in list order wins.
			if (n.getF_node_id().equals(nodeId)) {
				found = n;
			}
		}
		return found;
	}

	protected static List<WfMessageEntity> messages(long flowlogId, WfMessageEntity.WfMessageStates state) throws Exception {
		// Start 0 and limit 0 return every matching row.
		return CommonDatabaseAccess.db().listObjects(
				"select * from T_ASC_MESSAGE where f_flowlog_id=? and f_state=? order by id",
				new Object[] { flowlogId, state.intValue() }, WfMessageEntity.class, 0, 0);
	}
}
