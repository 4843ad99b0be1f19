package com.sollaza.workflow.message;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Flow;

/**
 * Receiver of every WfMessengar call. Overloads are chosen by argument type: a ProcessLog acts on
 * one process item, a NodeLog on one node, and a FlowLog on the whole instance.
 */
public interface IMessageHandler {
	
	/**
	 * 
	 * 流程节点流转时下达处理任务(日志中处理项)
	 * 
	 * @param flow : 流程模板
	 * @param dataType : 数据类别
	 * @param dataId : 数据ID
	 * @param processlog : 待办流程 
	 * @param sender : 消息发送者
	 * @throws WorkflowException : 日志消息操作失败
	 */
	public void sendProcessMessage(Flow flow, String dataType, long dataId, 
			ProcessLog processlog,User sender) throws WorkflowException;

	/**
	 * 
	 * 完成流程处理(完稿)：1、完成自己的流程处理项;2、和自己同级的处理项如状态为Created则取消
	 * 
	 * @param plog
	 * @param user
	 * @throws WorkflowException
	 */
	public void sendCompleteMessage(ProcessLog plog, User user) throws WorkflowException;
	
	/**
	 * 
	 * 完成流程
	 * 
	 * @param flowlog : 运行实例
	 * @throws WorkflowException : 日志消息操作失败
	 */
	public void sendCompleteMessage(FlowLog flowlog, User user) throws WorkflowException;
	
	
	/**
	 * 
	 * 撤消流程，所有待办流程自动完结
	 * 
	 * @param flowlog : 流程运行实例
	 * @throws WorkflowException : 日志消息操作失败
	 */
	public void sendCancelMessage(FlowLog flowlog, User sender) throws WorkflowException;
	
	
	/**
	 * 
	 * 撤消节点，该节点下的所有待办流程自动完结
	 * 
	 * @param nodelog : 节点运行实例
	 * @throws WorkflowException : 日志消息操作失败
	 */
	public void sendCancelMessage(NodeLog nodelog, User sender) throws WorkflowException;	

	
	/**
	 * 
	 * 撤消指定的流程，该流程自动完结
	 * 
	 * @param processlog : 流程运行实例
	 * @throws WorkflowException : 日志消息操作失败
	 */
	public void sendCancelMessage(ProcessLog processlog, User sender) throws WorkflowException;
	
	
	/**
	 * 
	 * 流程恢复通知：相关的所有流程
	 * 
	 * @param flowlog : 流程运行实例
	 * @throws WorkflowException : 日志消息操作失败
	 */
	public void sendResumeMessage(FlowLog flowlog, User sender) throws WorkflowException;
}
