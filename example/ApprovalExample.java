/*
 * Drives one instance through two submits. A start agent creates it and its flow log id is kept,
 * and the manager's agent is then built from that id plus the process log id found for the
 * manager. The second agent can only be built after the first submit has created the manager's
 * task.
 */
import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.organization.service.OrganizationService;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import com.sollaza.workflow.state.FlowStatusUtil;
import com.sollaza.workflow.track.WorkflowInstanceTrackAgent;
import org.springframework.mock.web.MockHttpSession;

/**
 * The web application's part: a leave request is started on business data 42, drafted by its
 * initiator and approved by the manager that the flow role "manager" maps to.
 */
public class ApprovalExample {
	public static void main(String[] args) throws Exception {
		User applicant = OrganizationService.instance().getUserById(1);
		User manager = OrganizationService.instance().getUserById(2);
		MockHttpSession session = new MockHttpSession();

		// The zero flow log and process log ids give a fresh agent, whose context already holds
		// the new flow log read on the next line.
		WorkflowEngineAgent agent = WorkflowEngineAgent.get(0, 0, "leave", 1, "leave-request", 42L, applicant, session);
		long flowlogId = agent.getWfContext().getEnv_flowlog().getId();
		agent.submit(FlowActionTypes.CompleteUserProcess, applicant, session);

		// This lookup succeeds only after the applicant's submit has routed the flow to the
		// manager; before that the manager has no task in this instance.
		long upId = FlowStatusUtil.getUserProcessLogId(flowlogId, manager.getId());
		WorkflowEngineAgent.get(flowlogId, upId, "leave", 1, "leave-request", 42L, manager, session)
				.submit(FlowActionTypes.CompleteUserProcess, manager, session);

		// Prints the stored instance state and then the track object as JSON.
		System.out.println("flow log " + flowlogId + ": " + InstanceDataUtil.getFlowLog(flowlogId).getF_state());
		System.out.println(WorkflowInstanceTrackAgent.get(flowlogId).loadTrackObject().toJsonObject());
	}
}
