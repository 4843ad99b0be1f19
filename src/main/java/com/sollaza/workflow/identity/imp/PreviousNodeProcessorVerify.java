/*
 * Decides whether a user handled the node that forwarded the flow into the current node. It takes
 * the last forward route log into the current node, resolves the route's source node in the
 * instance's flow version, and looks for the user's main-process records on the source node log. A
 * start node never counts as a previous node.
 */
package com.sollaza.workflow.identity.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.RouteDirectionTypes;
import com.sollaza.workflow.core.UserProcessTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.dao.RouteLog;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.identity.IIdentityVerify;

import java.util.List;

/**
 * 用户流程操作身份识别器:上一节点操作人
 */
public class PreviousNodeProcessorVerify implements IIdentityVerify {

	@Override
	public boolean verify(FlowLog flowlog, NodeLog curNodelog, User user) throws WorkflowException {
		RouteLog rlog = InstanceDataUtil.getLastNodeRouteLog(flowlog.getId(),
				curNodelog.getF_node_id(), RouteDirectionTypes.Forward);
		// No forward route into this node means there is no previous node to check.
		if (rlog == null) {
			return false;
		}
		
		long preNlogId = rlog.getF_src_nodelog_id();
		
		//查找前一个非流程实例开始节点中的处理人为已办或待办列表
		Node preNode = WorkflowObjectUtil.getNodeObject(rlog.getF_src_node_id(),
				flowlog.getF_flow_versionid());
		// A route whose source node is missing from the flow version is raised as an error, not
		// returned as false.
		if (preNode == null) {
			throw WorkflowException.forNodeObjNotExist(rlog.getF_src_node_id());
		} else {
			if (Node.NodeTypes.StartNode.toString().equals(
					preNode.getF_type())) {
				return false;
			}
		}
		
		// The lookup uses the source node log id taken from the route, and any one record of the
		// user there is enough.
		List<ProcessLog> plogs = InstanceDataUtil.listNodeProcessLog(preNlogId,
				user.getId(), UserProcessTypes.MainProcess);
		
		if (plogs.size() > 0) {
			return true;
		}
		return false;
	}
}
