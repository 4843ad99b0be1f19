package com.sollaza.workflow.core;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;

import java.util.List;

/**
 * 路由实例接口
 */
public interface IRouteInstance {
	/**
	 * 计算后续节点办理人员的属性与属性值<br/>
	 * 需要后续节点的人员指派规则，规则会以两种组成形式存在：<br/>
	 * 1、属性；<br/>
	 * 2、属性值。<br/>
	 * 形成属性与属性值的规则来源于用户在流程模板设计时设定的属性与属性值定义或属性与属性值计算规则<br/>
	 * @param user
	 * @param nextNodeInst
	 * @param wfInst
	 * @return
	 * @throws WorkflowException
	 */
	List<User> computeRelationProcessors(User user, INodeInstance nextNodeInst, IWorkflowInstance wfInst) throws WorkflowException;
	
	/**
	 * 路由<br/>
	 * 1、前向结束当前路由实例<br/>
	 * 2、后向激活下一路由实例<br/>
	 * 3、路由中涉及到的节点实例同样需要创建<br/>
	 * @param srcNodeInst
	 * @param nextNodeInst
	 * @param user
	 * @throws WorkflowException
	 */
	void route(INodeInstance srcNodeInst, INodeInstance nextNodeInst, User user, IWorkflowInstance wfInst) throws WorkflowException;
}
