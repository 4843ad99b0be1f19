package com.sollaza.workflow.core;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.dao.InstanceEntity;

/**
 * 个人办理实例接口
 */
public interface IUserProcessInstance {
	
	/**
	 * 创建个人办理实例，个人办理实例只提供数据创建操作<br/>
	 * 1、创建节点
	 * @param user
	 * @throws WorkflowException
	 */
	void create(User user, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException;
	
	/**
	 * 开始处理系统个人办理实例，例如GATEWAY节点
	 * 1、执行条件式节点的事件<br/>
	 * 2、归档NodeLog中的TmpLog<br/>
	 * @param user
	 * @throws WorkflowException
	 */
	void start(User user, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException;
	
	/**
	 * 完成个人办理实例<br/>
	 * 1、执行节点事件
	 * 1.1、系统个人办理实例，例如GATEWAY节点，放在start方法中<br/>
	 * 1.2、人工个人办理实例，在完成时需要手动触发，需要方法传入路由为空<br/>
	 * 2、归档NodeLog中的TmpLog
	 * @param user
	 * @throws WorkflowException
	 */
	void complete(User user, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 取消个人办理实例<br/>
	 * 1、执行节点事件
	 * 1.1、系统个人办理实例，例如GATEWAY节点，放在start方法中<br/>
	 * 1.2、人工个人办理实例，在完成时需要手动触发，需要方法传入路由为空<br/>
	 * @param user
	 * @throws WorkflowException
	 */
	void cancel(User user, INodeInstance nodeInst, IWorkflowInstance wfInst) throws WorkflowException;
	
	/**
	 * 获取个人办理实例的状态
	 * @return
	 */
	UserProcessStates getState();
	
	/**
	 * 获取个人办理实例对应的实例值
	 * @return
	 */
	<T extends InstanceEntity> T getInstanceEntity();
}
