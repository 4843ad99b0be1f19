package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.template.Node;

/**
 * 审批节点实例
 */
public class ProcessNodeInstance extends BaseNodeInstance {

	/**
	 * 初始化节点实例，主要为创建
	 * 
	 * @param node
	 *            节点模板实例
	 * @param flowlog
	 *            流程日志
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public ProcessNodeInstance(Node node, FlowLog flowlog, User optuser) throws WorkflowException {
		// This class overrides nothing. State handling and routing come from BaseNodeInstance.
		this.nodeObject = node;
		this.nodeLog = InstanceEntityBuilder.createNodeInstEntity(nodeObject, flowlog, optuser);
	}

	/**
	 * 初始化节点实例，主要为创建
	 * 
	 * @param node
	 *            节点模板实例
	 * @param flowlog
	 *            流程日志
	 * @param fNodelog
	 *            父节点日志
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public ProcessNodeInstance(Node node, FlowLog flowlog, NodeLog fNodelog, User optuser) throws WorkflowException {
		// fNodelog links the new node log to a parent node log.
		this.nodeObject = node;
		this.nodeLog = InstanceEntityBuilder.createNodeInstEntity(nodeObject, flowlog, fNodelog, optuser);
	}

	/**
	 * 加载审批节点实例
	 * 
	 * @param nodelogId
	 *            节点实例数据ID
	 * @param optuser
	 *            操作人
	 * @throws WorkflowException
	 */
	public ProcessNodeInstance(long nodelogId, User optuser) throws WorkflowException {
		// Assigned before loadInstData is called, so the field is already set while loading.
		this.nodelogId = nodelogId;
		loadInstData(nodelogId, optuser);
	}


}
