package com.sollaza.workflow.core;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.template.Flow;

/**
 * 流程实例接口
 */
public interface IWorkflowInstance {
	
	/**
	 * 启动流程实例<br/>
	 * 1、创建启动/开始节点<br/>
	 * 2、设置节点实例状态<br/>
	 * 3、启动节点实例<br/>
	 */
	void start(User user) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 创建流程完成节点<br/>
	 * 1、创建完成节点，并设置当前节点指向完成节点<br/>
	 * 2、执行完成节点实例<br/>
	 * 3、递归中断其他未完成的节点实例，及未完成的个人办理实例<br/>
	 * 4、清除流程会话
	 * @param user
	 * @throws WorkflowException
	 */
	void complete(User user) throws WorkflowException;
	
	/**
	 * 取消流程实例<br/>
	 * 1、取消当前流程实例<br/>
	 * 1.1、设置当前流程实例状态为取消<br/>
	 * 2、递归中断其他未完成的节点实例，及未完成的个人办理实例<br/>
	 * 3、清除流程会话
	 * @param user
	 * @throws WorkflowException
	 */
	void cancel(User user) throws WorkflowException;
	
	/**
	 * 恢复流程实例<br/>
	 * 1、恢复流程实例，设置流程实例状态为处理中<br/>
	 * 2、将该流程实例对应的处于取消状态的节点实例的状态设为办理中，同时将取消状态的个人办理实例的状态设为待执行状态<br/>
	 * 3、将3内的节点的处于取消状态的源路由设置为激活状态
	 * @param user
	 * @throws WorkflowException
	 */
	void resume(User user) throws WorkflowException;
	
	/**
	 * 驳回流程实例，即退回到流程的开始节点<br/>
	 * 1、将当前流程(上一节点)实例的状态设置为取消状态<br/>
	 * 2、判断节点是否为预松弛节点，非则提交流程，是则进入下个步骤<br/>
	 * 3、创建并开启流程开始节点实例<br/>
	 * 4、将开始节点实例指向相关预松弛节点(当前节点、上一节点)，并将相关路由的状态设置为取消状态<br/>
	 * 5、绑定开始节点、当期节点、上一节点实例<br/>
	 * @param user
	 * @throws WorkflowException
	 */
	void returnIt(User user) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 领导回收流程,即将当前流程的已处理路由状态变为激活状态
	 * @param user
	 * @throws WorkflowException
	 */
	void takeItBack(User user) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 删除流程实例<br/>
	 * 1、逐级删除流程、节点、路由、办理实例及其意见<br/>
	 * 2、释放流程会话
	 * @param user
	 * @throws WorkflowException
	 */
	void delete(User user) throws WorkflowException;
	
	/**
	 * 在流程实例上执行节点实例<br/>
	 * 1、执行节点实例<br/>
	 * 1.1、设置流程会话中当前节点实例指向为此实例<br/>
	 * 1.2、执行节点实例execute方法<br/>
	 */
	void execute(User user, INodeInstance nodeInst) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 获取当前流程实例的状态
	 * @return
	 */
	WfInstStates getState();
	
	/**
	 * 添加流程实例同步任务
	 * @param task
	 */
	void addSyncTask(InstDataSyncTask task);
	
	/**
	 * 提交流程实例同步任务<br/>
	 * 1、执行数据同步<br/>
	 * 2、清除流程会话<br/>
	 * 3、触发事件
	 * @param user
	 */
	void confirm(User user) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 获取当前流程实例对应的流程对象
	 * @return
	 */
	Flow getFlowObject();
	
	/**
	 * 获取该流程实例的当前节点实例
	 * @return
	 */
	INodeInstance getSrcNodeInst();
	
	/**
	 * 获取该流程实例的后续节点实例
	 * @return
	 */
	INodeInstance getNextNodeInst();
	
	/**
	 * 获取流程实例对应的实例值
	 * @return
	 */
	FlowLog getInstanceEntity();
}
