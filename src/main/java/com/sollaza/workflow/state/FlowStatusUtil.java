/*
 * Answers status questions about a workflow template and a running instance. It combines template
 * lookups from WorkflowObjectUtil with instance records from InstanceDataUtil. Each method is
 * static and keeps no state. The instance-based methods first load the FlowLog to learn the
 * template version, then resolve node ids against that version. Lookups that must give one answer
 * throw a WorkflowException on zero or several matches, while list and map lookups can come back
 * empty.
 */
package com.sollaza.workflow.state;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * 获取流程当前状态的工具方法
 * 
 */
public class FlowStatusUtil {
	
	/**
	 * 直接获取流程的开始节点指向的下一个节点（开始节点只能有一条外出Route）
	 * 
	 * @param flowId -- 流程定义ID
	 * @param versionId -- 流程版本ID
	 * @param user -- 发起人
	 * @return 开始节点唯一外出路由的目标节点
	 * 
	 * @throws WorkflowException - 流程定义/版本不存在，startNode无外出路由，外出路由多于1个，或者路由未设置目标环节
	 */
	public static Node getFlowFirstProcessNode(String flowId, int versionId, User user) throws WorkflowException{
		Node node = null;
		
		Flow flow = WorkflowObjectUtil.getFlowObject(flowId, versionId);
		if(flow == null) throw WorkflowException.forFlowObjNotExist(flowId, versionId);
		
		Node startNode = WorkflowObjectUtil.getStartNode(flow);
		
		List<Route> routes = startNode.getF_routes();
		//路由必须要有
		if(routes.size() == 0) throw WorkflowException.forStartNodeNotDefine(flowId, versionId);
		//路由条件必须只有1个
		if(routes.size() > 1) throw WorkflowException.forAmbiguousTarget(startNode.getId());
		
		Route route = routes.get(0);
		// A route whose destination node is unset is turned into an exception, so callers never
		// get null back.
		node = route.getF_i_dest_node();
		if(node == null) throw WorkflowException.forTargetNodeNotDefine(route.getId());
		
		return node;
	}
	
	/**
	 * 
	 * 获取流程实例中正处于Forking状态的节点
	 * 
	 * @param flowlogId -- 流程实例ID
	 *
	 * @return 节点日志对应的模板节点列表，找不到模板节点的日志被跳过；无Forking节点时返回空列表
	 * 
	 * @throws WorkflowException - 流程实例不存在
	 */
	public static List<Node> listForkingdNodes(long flowlogId) throws WorkflowException{
		List<Node> nodes = Lists.newArrayList();
		List<NodeLog> nlogs = InstanceDataUtil.findForkingNodeLogs(flowlogId);
				
		//获取流程实例:
		FlowLog flog = InstanceDataUtil.getFlowLog(flowlogId);
		// The forking node logs are already fetched at this point, but resolving them needs the
		// version id from the FlowLog, so a missing instance still ends in an exception.
		if(flog == null) throw WorkflowException.forFlowlogNotExist(flowlogId);
		
		if(nlogs.size() > 0){
			for(int i = 0; i < nlogs.size(); i++){
				// Each log's node id is resolved against the instance's template version; logs
				// whose node is not found are left out, so the list can be shorter than the log
				// count.
				Node node = WorkflowObjectUtil.getNodeObject(nlogs.get(i).getF_node_id(), flog.getF_flow_versionid());
				if(node != null)
					nodes.add(node);
			}
			return nodes;
		}
		return nodes;

	}
	
	/**
	 * 获取流程用户处理日志对应的并行节点实例
	 * 
	 * @param upId -- 流程用户处理日志对应的主键ID
	 * 
	 *
	 * @return Node: 用户处理日志对应的节点日志属于并行分支时，返回其模板节点；否则返回null
	 * 
	 * @throws WorkflowException - 流程实例不存在
	 */
	public static Node getForkingNode(long upId) throws WorkflowException{
		Node node = null;
	
		NodeLog nlog = InstanceDataUtil.getNodeLogByUpid(upId);
		// A missing node log and a zero fork node log id both return null without loading the
		// FlowLog.
		if(nlog != null && nlog.getF_forknodelog_id() != 0){
			FlowLog flog = InstanceDataUtil.getFlowLog(nlog.getF_flowlog_id());
			if(flog == null) throw WorkflowException.forFlowlogNotExist(nlog.getF_flowlog_id());
			node = WorkflowObjectUtil.getNodeObject(nlog.getF_node_id(), flog.getF_flow_versionid());
		}
		
		return node;
	}

	/**
	 * 查询流程实例下某用户的流程处理记录
	 * 
	 * @param flowlogId - 流程实例ID
	 * @param userId - 用户ID
	 * @return 流程处理日志ID及其对应的模板节点对象
	 * 
	 * @throws WorkflowException
	 */
	public static  Map<Long, Node> findUserProcessLogs(long flowlogId, long userId) throws WorkflowException{
		
		// versionId stays -1 when flowlogId is not positive or no FlowLog is found, and the node
		// lookups below then use -1 as the version.
		int versionId = -1;
		if(flowlogId > 0){
			FlowLog flog = InstanceDataUtil.getFlowLog(flowlogId);
			if(flog != null) versionId = flog.getF_flow_versionid();
		}
		// Keeps the order of the returned process logs.
		Map<Long, Node> result = Maps.newLinkedHashMap();
		List<ProcessLog> plogs = InstanceDataUtil.findFlowProcessingLog(flowlogId, userId);
		
		for(int i = 0; i < plogs.size(); i++ ){
			ProcessLog plog = plogs.get(i);
			result.put(plog.getId(), WorkflowObjectUtil.getNodeObject(plog.getF_node_id(), versionId));
		}
		
		return result;
	}
	
	
	/**
	 * 获取用户当前流程处理记录的ID
	 * @param flowlogId
	 * @param userId
	 * @return  用户当前流程处理进度对应的主键日志Id
	 * @throws WorkflowException - 未找到，或找到多个
	 */
	public static long getUserProcessLogId(long flowlogId, long userId) throws WorkflowException{	
		// Runs the same query as findUserProcessLogs but needs exactly one match, so a user with
		// no current record or with several records gets an exception instead of an id.
		List<ProcessLog> plogs = InstanceDataUtil.findFlowProcessingLog(flowlogId, userId);
		//1 -- 用户发送记录未找到
		if(plogs.size() == 0) throw WorkflowException.forUserProcesslogNotExist(flowlogId, userId);
		//2 -- 找到多条用户发送记录
		if(plogs.size() > 1) throw WorkflowException.forUserAmbiguousProcesslogs(flowlogId, userId);
		
		return plogs.get(0).getId();
	}
	
}
