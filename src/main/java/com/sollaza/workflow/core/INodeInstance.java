package com.sollaza.workflow.core;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.dao.InstanceEntity;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;

import java.util.List;

/**
 * 节点实例接口
 */
public interface INodeInstance {
	
	/**
	 * 创建节点实例
	 * @throws WorkflowException
	 * @throws WorkflowExcutionException 
	 */
	void create(List<User> allProcessors, User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 开始处理节点实例<br/>
	 * 1、针对不同类型的节点，需要处理节点实例的状态 <br/>
	 * 2、通知节点事件<br/>
	 * @throws WorkflowException
	 */
	void begin(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 节点实例执行完成，<br/>
	 * 1、归档NodeLog中的TmpLog
	 * @throws WorkflowException
	 */
	void end(User user, IWorkflowInstance wfInst) throws WorkflowException;
	
	/**
	 * 取消节点实例<br/>
	 * 1、执行正在办理个人办理实例的取消操作<br/>
	 * 2、清空等待队列<br/>
	 * 3、通知节点取消事件<br/>
	 */
	void cancel(User user, IWorkflowInstance wfInst) throws WorkflowException;
	
	/**
	 * 执行节点实例<br/>
	 * 1、check个人办理实例状态<br/>
	 * 1.1、如果所有正在办理的个人办理实例为待执行状态，开始执行<br/>
	 * 1.2、如果有正在办理的个人办理实例为办理中的状态，将当前的实例纳入等待队列<br/>
	 * 2、执行节点实例<br/>
	 * @param user
	 * @throws WorkflowException
	 */
	void execute(User user, IWorkflowInstance wfInst, IUserProcessInstance userProcInst) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 执行节点实例<br/>
	 * 若当前节点中未找到符合条件的个人办理实例，执行本处理
	 * @param user
	 * @throws WorkflowException
	 */
	void execute(User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 特殊执行节点实例<br/>
	 * 1、不检查个人办理实例状态与等待队列的节点类型
	 * @param user
	 * @param wfInst
	 * @throws WorkflowException
	 * @throws WorkflowExcutionException 
	 */
	void execute(User user, IWorkflowInstance wfInst, INodeInstance nextNodeInst)  throws WorkflowException, WorkflowExcutionException;
	
	/**
	 * 取得后续路由实例<br/>
	 * 1、首先取回路由实例对象<br/>
	 * 2、获取每个路由实例的后向节点实例，并为每个后向节点获取办理人员
	 * @param user
	 * @return
	 * @throws WorkflowException
	 */
	List<Route> getRoutes(User user, IWorkflowInstance wfInst) throws WorkflowException;
	
	/**
	 * 获取节点实例的处理人员
	 * @return
	 * @throws WorkflowException
	 */
	List<User> computeProcessors(User user) throws WorkflowException;

	/**
	 * 获取该节点实例的状态(枚举)
	 * @return
	 */
	NodeInstStates getState();
	
	/**
	 * 获取节点实例所对应节点定义
	 * @return
	 */
	Node getNodeObject();
	
	/**
	 * 获取gateway节点特有的个人办理实例<br/>
	 * 在未执行execute前，该节点为空
	 * @return
	 */
	IUserProcessInstance getUserProcessInst();
	
	/**
	 * 获取该节点实例的个人办理实例<br/>
	 * 在未执行execute前，该节点为空
	 * @return
	 */
	List<IUserProcessInstance> listUserProcessInsts();
	
	/**
	 * 获取节点实例对应的实例值
	 * @return
	 */
	<T extends InstanceEntity> T getInstanceEntity();
	
	/**
	 * 加载节点的entity数据
	 * @param valueId
	 * @param user
	 * @throws WorkflowException
	 */
	void loadInstData(long valueId, User user) throws WorkflowException;
}
