/*
 * Front for sending workflow messages. Callers get the shared instance, and each send method
 * passes its arguments unchanged to the configured IMessageHandler, which does the actual work for
 * process tasks, completion, cancellation and resume.
 */
package com.sollaza.workflow.message;

import com.sollaza.commons.context.ContextHolder;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Flow;

public class WfMessengar {
	private static WfMessengar singleton;

	/**
	 * The first call fetches the bean named wf-messengar from the context and caches it in the
	 * static field; later calls return the cached object without another lookup.
	 */
	public static WfMessengar instance() {
		if (singleton == null) {
			singleton = (WfMessengar) ContextHolder.instance().getBean("wf-messengar");
		}

		return singleton;
	}
	
	/**
	 * Must be set through setMsgHandler before any send call, because every send method calls it
	 * without a null check.
	 */
	private IMessageHandler msgHandler;

	public void setMsgHandler(IMessageHandler msgHandler) {
		this.msgHandler = msgHandler;
	}
	
	public void sendProcessMessage(Flow flow, String dataType, long dataId, 
			ProcessLog processlog,User sender) throws WorkflowException {
		msgHandler.sendProcessMessage(flow, dataType, dataId, processlog, sender);
	}

	public void sendCompleteMessage(ProcessLog processlog,
			User operator) throws WorkflowException {
		msgHandler.sendCompleteMessage(processlog,operator);
	}
	
	public void sendCompleteMessage(FlowLog flowlog,
			User operator) throws WorkflowException {
		msgHandler.sendCompleteMessage(flowlog,operator);
	}
	
	public void sendCancelMessage(FlowLog flowlog,
			User operator) throws WorkflowException {
		msgHandler.sendCancelMessage(flowlog,operator);
	}
	
	public void sendResumeMessage(FlowLog flowlog,
			User operator) throws WorkflowException {
		msgHandler.sendResumeMessage(flowlog,operator);
	}
	
	/**
	 * The three cancel overloads differ only in scope: the whole flow, one node log, or one
	 * process log.
	 */
	public void sendCancelMessage(NodeLog nodelog, User operator) throws WorkflowException {
		msgHandler.sendCancelMessage(nodelog,operator);
	}

	public void sendCancelMessage(ProcessLog processlog, User operator) throws WorkflowException {
		msgHandler.sendCancelMessage(processlog,operator);
	}

}
