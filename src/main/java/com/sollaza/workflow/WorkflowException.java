/*
 * A checked exception for workflow engine failures, created mostly through static factory methods
 * that each build a fixed message around the offending ids, captions or states. There are two
 * constructors: one takes only a message, and the other also wraps a cause and keeps it in
 * originalE so printStack can print the cause's trace. Every factory that takes an exception
 * (database, script, route relation, data sync, organization, execution, role mapping and
 * application) passes it on as the cause, and the other factories have none. Instances share no
 * state, and no call order is required.
 */
package com.sollaza.workflow;

import com.sollaza.commons.application.exception.ApplicationException;
import com.sollaza.commons.organization.exception.OrganizationException;
import com.sollaza.commons.wfrolemapping.exception.WorkFlowRoleMappingException;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;

public  class WorkflowException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 333731945051255490L;
	/**
	 * Only the two-argument constructor sets this, so it stays null for message-only instances,
	 * and printStack relies on that.
	 */
	private Exception originalE;
	
	public WorkflowException(String msg) {
		super(msg);
	}
	
	public WorkflowException(String msg,Exception eo) {
		super(msg,eo);
		this.originalE =eo;
	}
	
	/**
	 * When a cause was wrapped, only the cause's trace is printed and this wrapper's own message
	 * line is not; for example, an exception from forDbAccessFailure prints just the database
	 * exception's trace.
	 */
	public void printStack(){
		if(originalE!=null) this.originalE.printStackTrace();
		else this.printStackTrace();
	}
	
	/**
	 * The message is used verbatim, with no prefix added.
	 */
	public static WorkflowException forIllegalArgument(String msg){
		return new WorkflowException(msg);
	}
	
	/**
	 * Joins the flow id and version with a hyphen, so flow "F1" at version 3 appears as [F1-3];
	 * the same format is used by forStartNodeNotDefine.
	 */
	public static WorkflowException forFlowObjNotExist(String flowId,
			int versionId) {
		return new WorkflowException("流程设计对象["+flowId+"-"+versionId+"]不存在");
	}
	
	public static WorkflowException forNodeObjNotExist(String nodeId){
		return new WorkflowException("流程节点设计对象["+nodeId+"]不存在");
	}
	
	public static WorkflowException forFlowlogNotExist(long flowlogId){
		return new WorkflowException("流程实例数据["+flowlogId+"]不存在");
	}
	
	public static WorkflowException forNodelogNotExist(long nodeLogId){
		return new WorkflowException("节点实例数据["+nodeLogId+"]不存在");
	}
	
	public static WorkflowException forProcesslogNotExist(long upId){
		return new WorkflowException("用户办理实例数据["+upId+"]不存在");
	}
	
	/**
	 * Used together with forUserAmbiguousProcesslogs: this one covers a user with zero process
	 * logs in a flow instance, and that one covers more than one.
	 */
	public static WorkflowException forUserProcesslogNotExist(long flowlogId,long userId){
		return new WorkflowException("用户["+userId+"]在流程实例["+flowlogId+"]无可办理实例");
	}
	
	public static WorkflowException forUserAmbiguousProcesslogs(long flowlogId,long userId){
		return new WorkflowException("用户["+userId+"]在流程实例["+flowlogId+"]办理实例不唯一");
	}
	
	public static WorkflowException forStartNodeNotDefine(String flowId,
			int versionId) {
		return new WorkflowException("流程["+flowId+"-"+versionId+"]未定义开始节点");
	}

	public static WorkflowException forNoRoutesDefine(String nodeId) {
		return new WorkflowException("节点["+nodeId+"]未定义目标节点或目标节点未空");
	}

	public static WorkflowException forAmbiguousTarget(String nodeId) {
		return new WorkflowException("节点["+nodeId+"]目标节点不确定");
	}

	public static WorkflowException forIllegalUserProcessInstState(
			String actState, String expectState) {
		return new WorkflowException("用户办理实例状态["+actState+"]非法");
	}
	
	public static WorkflowException forIllegalWfInstState(
			String actState, String expectState) {
		return new WorkflowException("流程实例状态["+actState+"]非法，应为["+expectState+"]");
	}
	
	public static WorkflowException forIllegalNodeInstState(
			String actState, String expectState) {
		return new WorkflowException("节点实例状态["+actState+"]非法");
	}

	/**
	 * The description is appended after a fixed prefix, and eo is kept as the cause so its trace
	 * is not lost.
	 */
	public static WorkflowException forInstDataSyncFail(String causeDescription,Exception eo) {
		return new WorkflowException("流程实例数据同步失败,"+causeDescription,eo);
	}

	public static WorkflowException forFlowTypeNotDefine(String flowId) {
		return new WorkflowException("流程["+flowId+"]未定义类型（主流程或是子流程）");
	}

	public static WorkflowException forFlowTypeUnkown(String flowId, String actualType) {
		return new WorkflowException("流程["+flowId+","+actualType+"]定义类型无法识别");
	}

	public static WorkflowException forNodeTypeNotDefine(String nodeId) {
		return new WorkflowException("流程["+nodeId+"]未定义类型（主流程或是子流程）");
	}

	/**
	 * Reads the id and type from targetNode, so a null node throws NullPointerException before any
	 * WorkflowException is built.
	 */
	public static WorkflowException forUnacceptableNodeType(Node targetNode, String expectedType) {
		return new WorkflowException("节点["+targetNode.getId()+"]类型["+targetNode.getF_type()+"]无法处理，期望的类型是["+expectedType+"]");
	}

	public static WorkflowException forNodeTypeUnkown(String nodeId, String actualType) {
		return new WorkflowException("流程节点["+nodeId+","+actualType+"]定义类型无法识别");
	}

	public static WorkflowException forIllegalFlowType(String flowId, String flowType) {
		return new WorkflowException("流程["+flowId+"]定义类型["+flowType+"]与当前操作不匹配");
	}

	public static WorkflowException forSubFlowInstNotCorrect(long flowlogId) {
		return new WorkflowException("子流程[id="+flowlogId+"]数据规格有误");
	}

	public static WorkflowException forRouteDataDismatch(String routeId) {
		return new WorkflowException("路由["+routeId+"]与实例数据不匹配");
	}

	public static WorkflowException forUserProcessTypeUnkown(String userProcessType) {
		return new WorkflowException("用户办理类型["+userProcessType+"]无法识别");
	}

	public static WorkflowException forAmbiguousProcessLog(String nodeName,String userCaption) {
		return new WorkflowException("用户["+userCaption+"]在节点["+nodeName+"]有超过一个的办理实例");
	}

	public static WorkflowException forUsersProcessLogNotExist(String nodeName,String userCaption) {
		return new WorkflowException("用户["+userCaption+"]在节点["+nodeName+"]没有正在办理的实例");
	}

	public static WorkflowException forDbAccessFailure(String errMsg,
			Exception eo) {
		return new WorkflowException("数据库存取失败,"+errMsg,eo);
	}

	public static WorkflowException forNoScriptDefine(String nodeId) {
		return new WorkflowException("标记为计算的节点["+nodeId+"]未定义计算脚本");
	}

	/**
	 * Unlike most factories here, errMsg is used unchanged with no prefix.
	 */
	public static WorkflowException forScriptExecuteFailure(String errMsg,
			Exception e) {
		return new WorkflowException(errMsg,e);
	}

	public static WorkflowException forScriptReturnException(
			String scriptExpection) {
		return new WorkflowException("计算脚本未返回需要的结果,"+scriptExpection);
	}

	public static WorkflowException forRouteRelationComputeFailure(
			String rule, Exception eo) {
		return new WorkflowException("路由关系计算异常,"+rule,eo);
	}

	public static WorkflowException forRouteRelationTypeUnkown(String id,String type) {
		return new WorkflowException("路由关系["+id+"]类型["+type+"]无法识别");
	}

	/**
	 * route must be non-null; the message names it as caption(id), followed by the failed rule.
	 */
	public static WorkflowException forRouteValidateFailed(Route route, String rule) {
		return new WorkflowException("路由["+route.getF_caption()+"("+route.getId()+")]校验失败,"+rule);
	}
	
	public static WorkflowException forNodeMergeTypeUnkown(String nodeId,String type) {
		return new WorkflowException("节点["+nodeId+"]的路由关系用户合并类型["+type+"]无法识别");
	}

	public static WorkflowException forTargetNodeNotDefine(String routeId) {
		return new WorkflowException("路由["+routeId+"]未定义目标节点");
	}

	public static WorkflowException forNodeNotInForkingMode(long nodelogId) {
		return new WorkflowException("节点实例["+nodelogId+"]不在分支模式");
	}

	public static WorkflowException forNotReadyYet(String errMsg) {
		return new WorkflowException("流程实例尚未就绪,"+errMsg);
	}

	public static WorkflowException forCurrentNodeNotExist(long flowlogId) {
		return new WorkflowException("流程实例不存在当前节点实例,flowlogid="+flowlogId);
	}

	/**
	 * An overload of the factory at the bottom of the class, chosen by parameter types: a String
	 * and an int select this id-and-version form, while two Strings select the
	 * node-and-route-caption form.
	 */
	public static WorkflowException forRouteObjNotExist(String routeId,
			int versionId) {
		return new WorkflowException("路由对象不存在,routeId="+routeId+", versionId="+versionId);
	}

	public static WorkflowException forRouteLogNotExist(String string) {
		return new WorkflowException("路由实例不存在，"+string);
	}

	/**
	 * A String overload of the long-id factory above; passing a long selects that one, and passing
	 * free text selects this one.
	 */
	public static WorkflowException forProcesslogNotExist(String string) {
		return new WorkflowException("办理实例不存在，"+string);
	}

	/**
	 * Calls eo.getMessage(), so eo must be non-null; eo is also kept as the cause.
	 */
	public static WorkflowException forOrganizationException(
			OrganizationException eo) {
		return new WorkflowException("组织机构数据服务异常，"+eo.getMessage(),eo);
	}

	/**
	 * Reuses the execution exception's message unchanged; its expectation type and context stay
	 * reachable through getCause after a cast.
	 */
	public static WorkflowException forExcutionException(WorkflowExcutionException eo) {
		return new WorkflowException(eo.getMessage(),eo);
	}

	/**
	 * errMsg is used verbatim, and the role mapping exception becomes the cause.
	 */
	public static WorkflowException forRoleMappingException(String errMsg , WorkFlowRoleMappingException eo) {
		return new WorkflowException(errMsg,eo);
	}

	/**
	 * errMsg is used verbatim, and the application exception becomes the cause.
	 */
	public static WorkflowException forApplicationServiceException(String errMsg , ApplicationException ae) {
		return new WorkflowException(errMsg,ae);
	}

	public static WorkflowException forRouteObjNotExist(String nodeCaption,
			String routeCaption) {
		return new WorkflowException("从节点["+nodeCaption+"]出发的路由["+routeCaption+"]不存在");
	}

	public static WorkflowException forNodeProcessTypeNotDefined(String id) {
		return new WorkflowException("节点["+id+"]未定义办理类型");
	}
	
}
