/*
 * Keeps one running workflow instance per user and data item across requests by storing the agent
 * in the HTTP session. get returns a stored agent, or makes a new one that either starts a new
 * flow instance (flowlogId 0) or loads an existing one. submit runs an action on the source node
 * and then confirm, which commits and drops the agent from the session. Each entry point first
 * binds the agent's WfContextExchange to the current thread. If execution needs more input, the
 * expectation and context are kept and returned, and the agent stays in the session for a later
 * routed submit; any other WorkflowException removes it and is rethrown.
 */
package com.sollaza.workflow.service;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IUserProcessInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstanceFactory;
import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.event.EventFactory;
import com.sollaza.workflow.event.IWorkflowEvent;
import com.google.common.collect.Lists;
import com.mixky.toolkit.ListTool;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowEngineAgent implements Serializable {
	private static final long serialVersionUID = 7274044167589476340L;

	/**
	 * Static, so it is not part of the agent state stored in the session.
	 */
	private static Log logger = LogFactory.getLog(WorkflowEngineAgent.class);

	private long flowlogId;
	private long userProcesslogId;
	private String flowId;
	private int flowVersionId;
	private String dataType;
	private long dataId;
	private long userId;

	/**
	 * Replaced after a start and on every routed submit by a fresh load from the stored flowlogId
	 * and userProcesslogId.
	 */
	private IWorkflowInstance wfInst;

	/**
	 * Non-null only while the last submit is waiting for more input; each submit resets it before
	 * running.
	 */
	private WorkflowExcutionException.ExcutionExpections expection;
	/**
	 * Replaced by the exception's context when execution pauses, so a later call continues with
	 * the state the engine returned.
	 */
	private WfContextExchange context;

	/**
	 * Every other constructor runs this first, so the agent's own context exchange is made and
	 * bound to the thread before any instance is loaded or created.
	 */
	private WorkflowEngineAgent() {
		this.context = new WfContextExchange();
		this.context.set();
	}

	private WorkflowEngineAgent(long flowlogId, long upId, User user) throws WorkflowException {
		this();
		this.wfInst = InstanceFactory.instance().loadWfInst(flowlogId, upId, user);
	}

	/**
	 * The flow template for the id and version must exist, or the call is refused before an
	 * instance is created.
	 */
	private WorkflowEngineAgent(String flowId, int versionId, String dataType, long dataId,
			User user) throws WorkflowException, WorkflowExcutionException {
		this();
		Flow wfObj = WorkflowObjectUtil.getFlowObject(flowId, versionId);
		if (wfObj == null) {
			throw WorkflowException.forIllegalArgument(new StringBuilder("无法装载流程[id=")
					.append(flowId).append(",version=").append(versionId).append("]").toString());
		}
		this.wfInst = InstanceFactory.instance().createWfInst(wfObj, dataType, dataId, user);
	}

	/**
	 * The session key comes from flowId, versionId, dataType, dataId and the user's id, so one
	 * agent is shared by every request for that combination until it is removed.
	 */
	public static WorkflowEngineAgent get(long flowlogId, long upId, String flowId, int versionId,
			String dataType, long dataId, User user, HttpSession session)
			throws WorkflowException, WorkflowExcutionException {
		String agentId = buildAgentId(flowlogId, upId, flowId, versionId, dataType, dataId,
				user.getId());
		logger.debug(new StringBuilder().append("get WorkflowEngineAgent:").append(agentId)
				.toString());
		Object obj = session.getAttribute(agentId);
		WorkflowEngineAgent agent = null;
		if (obj != null) {
			logger.debug("session中发现agent实例");
			agent = (WorkflowEngineAgent) obj;
		} else {
			logger.debug("session中未发现agent实例，创建新的agent实例");
			// A flowlogId of 0 means no instance exists yet: one is created, started and confirmed
			// here, which writes to the database.
			if (flowlogId == 0L) {
				logger.debug("发现flowlogId为0，创建并启动流程实例（写库）");
				agent = new WorkflowEngineAgent(flowId, versionId, dataType, dataId, user);
				agent.startWfInst(user);
			} else {
				logger.debug("发现flowlogId不为0，装载流程实例");
				// Loading an existing instance requires a user process log id of at least 1.
				if (upId < 1L) {
					throw WorkflowException.forProcesslogNotExist(upId);
				}

				agent = new WorkflowEngineAgent(flowlogId, upId, user);
				// Only this branch copies the ids from the arguments; in the start branch,
				// startWfInst fills them from the new instance.
				agent.flowlogId = flowlogId;
				agent.userProcesslogId = upId;
			}

			agent.flowId = flowId;
			agent.flowVersionId = versionId;
			agent.dataType = dataType;
			agent.dataId = dataId;
			agent.userId = user.getId();
			// The key ignores flowlogId and upId, so the entry written here matches the key get
			// just looked up. Example: flow "f", version 2, type "doc", data 7, user 3 gives
			// "wfagent-f-2-doc-7-3".
			agent.put(session);
		}
		return agent;
	}

	protected void put(HttpSession session) {
		String agentId = buildAgentId(this.flowlogId, this.userProcesslogId, this.flowId,
				this.flowVersionId, this.dataType, this.dataId, this.userId);
		logger.debug(new StringBuilder().append("向session添加agent[").append(agentId).append("]实例")
				.toString());
		session.setAttribute(agentId, this);
	}

	public void remove(HttpSession session) {
		String agentId = buildAgentId(this.flowlogId, this.userProcesslogId, this.flowId,
				this.flowVersionId, this.dataType, this.dataId, this.userId);
		logger.debug(new StringBuilder().append("从session移除agent[").append(agentId).append("]实例")
				.toString());
		session.removeAttribute(agentId);
	}

	public WorkflowExcutionException.ExcutionExpections submit(FlowActionTypes action, User user,
			HttpSession session) throws WorkflowException {
		logger.debug(
				new StringBuilder().append("执行提交[action=").append(action).append("]").toString());

		// The submit event fires before the context is bound and before the action runs.
		getWfInstEvent().onSubmit(action, this.flowId, this.flowVersionId, this.flowlogId,
				this.dataType, this.dataId, user);

		this.expection = null;

		// Rebinds this agent's context to the current thread before the instance runs.
		this.context.set();
		try {
			INodeInstance nodeInst = this.wfInst.getSrcNodeInst();
			logger.debug(new StringBuilder().append("执行提交nodeInst=").append(nodeInst).toString());
			switch (action) {

			// RequestProcess only starts the user's task, while ReadComplete and
			// CompleteUserProcess start and then complete it. Any other action is refused.
			case Resume:
				this.wfInst.resume(user);
				break;
			case Cancel:
				this.wfInst.cancel(user);
				break;
			case Return:
				this.wfInst.returnIt(user);
				break;
			case TakeBack:
				this.wfInst.takeItBack(user);
				break;
			case RequestProcess: {
				IUserProcessInstance upInst = getUserProcessInst(nodeInst, user);
				upInst.start(user, nodeInst, this.wfInst);
				break;
			}
			case ReadComplete:
			case CompleteUserProcess: {
				IUserProcessInstance upInst = getUserProcessInst(nodeInst, user);
				logger.debug(
						new StringBuilder().append("执行提交upInst=").append(upInst).toString());
				upInst.start(user, nodeInst, this.wfInst);
				upInst.complete(user, nodeInst, this.wfInst);
				break;
			}
			default: {
				logger.debug(new StringBuilder().append("无法完成的操作[").append(action.toString())
						.append("]").toString());
				throw WorkflowException.forIllegalArgument(new StringBuilder()
						.append("无法完成的操作[").append(action.toString()).append("],请指定相关参数")
						.toString());
			}
			}

			// Reached only when the action finished without a pause; confirm also removes the
			// agent from the session.
			confirm(user, session);
		} catch (WorkflowExcutionException e) {
			this.expection = e.getExcutionExpection();
			this.context = e.getWfContext();
		} catch (WorkflowException e) {
			remove(session);
			throw e;
		}

		if (this.expection != null) {
			logger.debug(new StringBuilder().append("流程需要更多参数以完成提交[").append(this.expection)
					.append("]").toString());
		}
		return this.expection;
	}

	public WorkflowExcutionException.ExcutionExpections submit(FlowActionTypes action,
			String routeId, User user, HttpSession session) throws WorkflowException {
		// Passes null processors, which leaves node processors unchanged.
		return submit(action, routeId, null, user, session);
	}

	public WorkflowExcutionException.ExcutionExpections submit(FlowActionTypes action,
			String routeId, List<User> processors, User user, HttpSession session)
			throws WorkflowException {
		logger.debug(new StringBuilder().append("执行提交[action=").append(action).append(",routeId=")
				.append(routeId).append(",processors=")
				.append(ListTool.listToString(processors, "f_name", ",")).append("]").toString());
		getWfInstEvent().onSubmit(action, this.flowId, this.flowVersionId, this.flowlogId,
				this.dataType, this.dataId, user);

		this.context.set();

		this.expection = null;

		// Confirms the context with false before the instance is reloaded; confirm() and
		// startWfInst pass true.
		this.context.confirm(false);
		logger.debug("发现flowlogId不为0，装载流程实例");
		// The instance is reloaded from the stored ids rather than reused.
		this.wfInst = InstanceFactory.instance().loadWfInst(this.flowlogId, this.userProcesslogId,
				user);

		INodeInstance nodeInst = this.wfInst.getSrcNodeInst();
		logger.debug(new StringBuilder().append("执行提交nodeInst=").append(nodeInst).toString());

		// A non-empty routeId must name a route in this flow version; that route becomes the only
		// specified route.
		if (routeId != null && !"".equals(routeId)) {
			Route route = WorkflowObjectUtil.getRouteObject(routeId, this.flowVersionId);
			if (route == null) {
				throw WorkflowException.forIllegalArgument(new StringBuilder()
						.append("无法装载提交的路由[").append(routeId).append("]").toString());
			}
			this.context.setSpf_routes(Lists.newArrayList(route));
		}

		// Assumes the context already names a next node; the given processors are assigned to it.
		if (processors != null) {
			this.context.specifyNodeProcessors(this.context.getEnv_nextnode().getId(), processors);
		}
		try {
			// Only CompleteUserProcess is accepted in this form.
			switch (action) {
			case CompleteUserProcess: {
				IUserProcessInstance upInst = getUserProcessInst(nodeInst, user);
				logger.debug(
						new StringBuilder().append("执行提交upInst=").append(upInst).toString());
				upInst.start(user, nodeInst, this.wfInst);
				upInst.complete(user, nodeInst, this.wfInst);
				confirm(user, session);
				break;
			}
			default:
				logger.debug(new StringBuilder().append("无法完成的操作[").append(action.toString())
						.append("]").toString());
				throw WorkflowException.forIllegalArgument(new StringBuilder()
						.append("无法完成的操作[").append(action.toString()).append("]").toString());
			}
		} catch (WorkflowExcutionException e) {
			this.expection = e.getExcutionExpection();
			this.context = e.getWfContext();
		} catch (WorkflowException e) {
			remove(session);
			throw e;
		}

		if (this.expection != null) {
			logger.debug(new StringBuilder().append("流程需要更多参数以完成提交[").append(this.expection)
					.append("]").toString());
		}
		return this.expection;
	}

	/**
	 * Fires the confirm event, confirms the context with true, then confirms the instance and
	 * removes the agent from the session. An execution exception here becomes a not-ready
	 * WorkflowException.
	 */
	public void confirm(User user, HttpSession session) throws WorkflowException {
		logger.debug(new StringBuilder().append("确认流程提交[flowId=").append(this.flowId)
				.append(",dataType=").append(this.dataType).append(",dataId=").append(this.dataId)
				.append("]").toString());

		getWfInstEvent().onConfirm(this.flowId, this.flowVersionId, this.flowlogId, this.dataType,
				this.dataId, user);

		this.context.set();

		this.context.confirm(true);
		// With no instance, only the event and the context confirmation happen, and the agent
		// stays in the session.
		if (this.wfInst != null)
			try {
				this.wfInst.confirm(user);
				remove(session);
			} catch (WorkflowExcutionException e) {
				throw WorkflowException.forNotReadyYet(e.getDescription());
			}
	}

	public WfContextExchange getWfContext() {
		return this.context;
	}

	private static String buildAgentId(long flowlogId, long upId, String flowId, int versionId,
			String dataType, long dataId, long userId) {
		return new StringBuilder().append("wfagent-").append(flowId).append("-").append(versionId)
				.append("-").append(dataType).append("-").append(dataId).append("-").append(userId)
				.toString();
	}

	/**
	 * Starts and confirms the new instance, records its flow log id, takes the first user process
	 * of the next node as userProcesslogId, then reloads the instance from those ids.
	 */
	private void startWfInst(User user) throws WorkflowException, WorkflowExcutionException {
		this.wfInst.start(user);
		this.context.confirm(true);
		this.wfInst.confirm(user);
		this.flowlogId = this.wfInst.getInstanceEntity().getId();
		// If the next node returns no list, userProcesslogId keeps its earlier value.
		if (this.wfInst.getNextNodeInst().listUserProcessInsts() != null) {
			this.userProcesslogId = this.wfInst.getNextNodeInst().listUserProcessInsts().get(0)
					.getInstanceEntity().getId();
		}
		logger.debug(new StringBuilder().append("启动流程实例[flowlogid=").append(this.flowlogId)
				.append(",upid=").append(this.userProcesslogId).append("]").toString());
		logger.debug("启动流程实例后，重新装载流程实例");
		this.wfInst = InstanceFactory.instance().loadWfInst(this.flowlogId, this.userProcesslogId,
				user);
	}

	/**
	 * The user's open task on the node; a user with none there is refused.
	 */
	private IUserProcessInstance getUserProcessInst(INodeInstance nodeInst, User user) throws WorkflowException {
		IUserProcessInstance upInst = nodeInst.getUserProcessInst();
		if (upInst == null) {
			throw WorkflowException.forUsersProcessLogNotExist(nodeInst.getNodeObject().getF_caption() + "("
					+ nodeInst.getNodeObject().getId() + ")", user.getF_caption());
		}
		return upInst;
	}

	/**
	 * The event handler is looked up by flow id and version on every call.
	 */
	private IWorkflowEvent getWfInstEvent() {
		return EventFactory.instance().getFlowEventInstance(this.flowId, this.flowVersionId);
	}
}
