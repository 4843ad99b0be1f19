/*
 * A checked exception saying that a workflow step cannot go on until the caller supplies more: an
 * explicit route, processors for the target node, or a confirmation. Each instance carries one
 * ExcutionExpections value naming what is needed, plus the WfContextExchange it was raised with,
 * so a handler can read both.
 */
package com.sollaza.workflow;

import com.sollaza.workflow.core.WfContextExchange;
import com.sollaza.workflow.core.template.Node;

public class WorkflowExcutionException extends Exception{
	
	/**
	 * The kind of caller input still missing; each factory below sets exactly one of these.
	 */
	public enum ExcutionExpections {
		DefinitlyRoute,
		TargetNodeProcessors,
		Confirmation;
	}
	
	private ExcutionExpections type;
	private WfContextExchange context;
	
	public WorkflowExcutionException(String msg,ExcutionExpections type,WfContextExchange args) {
		super(msg);
		this.type = type;
		this.context = args;
	}
	

	public ExcutionExpections getExcutionExpection(){
		return this.type;
	}
	
	public WfContextExchange getWfContext(){
		return this.context;
	}
	
	/**
	 * Returns the same text as getMessage.
	 */
	public String getDescription(){
		return getMessage();
	}

	/**
	 * args.getEnv_curnode() must be non-null, because the message names the current node by
	 * caption and id.
	 */
	public static WorkflowExcutionException forOneMoreRoutesExist(WfContextExchange args) {
		Node cNode = args.getEnv_curnode();
		return new WorkflowExcutionException(
				"需明确指定节点["+cNode.getF_caption()+"("+cNode.getId()+")]出发的路由",
				ExcutionExpections.DefinitlyRoute,
				args
				);
	}

	/**
	 * Reads the next node rather than the current one, so args.getEnv_nextnode() must be non-null.
	 */
	public static WorkflowExcutionException forProcessorsNotSpecify(WfContextExchange args) {
		Node tNode = args.getEnv_nextnode();
		return new WorkflowExcutionException(
				"需明确指定目标节点["+tNode.getF_caption()+"("+tNode.getId()+")]办理人",
				ExcutionExpections.TargetNodeProcessors,
				args
				);
	}

	public static WorkflowExcutionException forNeedConfirmation(WfContextExchange args) {
		return new WorkflowExcutionException(
				"确认流程提交",
				ExcutionExpections.Confirmation,
				args
				);
	}
	
}
