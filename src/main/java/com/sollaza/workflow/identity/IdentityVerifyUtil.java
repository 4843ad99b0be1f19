/*
 * Works out which identities a user holds on a workflow instance. A static registry links six of
 * the seven IdentityTypes to verifier objects, so Administrator is never reported by the listing
 * methods. The id-based overloads load the FlowLog and choose a node log: the end node's log for a
 * completed instance, the current node log otherwise, or the node log behind a given process log.
 * They then hand off to the object-based overload, which asks each registered verifier and
 * collects the identities whose verifier returns true.
 */
package com.sollaza.workflow.identity;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.WfInstStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.identity.imp.CandidateProcessorVerify;
import com.sollaza.workflow.identity.imp.CurrentProcessorVerify;
import com.sollaza.workflow.identity.imp.CurrentReaderVerify;
import com.sollaza.workflow.identity.imp.HistoryProcessorVerify;
import com.sollaza.workflow.identity.imp.InstanceCreatorVerify;
import com.sollaza.workflow.identity.imp.PreviousNodeProcessorVerify;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 身份验证工具
 *
 */
public class IdentityVerifyUtil {
	 
	/**
	 * Filled once in the static block and only read after that. HashMap iteration order is
	 * unspecified, so the returned lists do not follow enum order.
	 */
	private static Map<IdentityTypes, IIdentityVerify> verifiers = Maps.newHashMap();
	static{ 
		verifiers.put(IdentityTypes.CandidateProcessor, new CandidateProcessorVerify()); 
		verifiers.put(IdentityTypes.CurrentProcessor, new CurrentProcessorVerify()); 
		verifiers.put(IdentityTypes.CurrentReader, new CurrentReaderVerify()); 
		verifiers.put(IdentityTypes.HistoryProcessor, new HistoryProcessorVerify()); 
		verifiers.put(IdentityTypes.InstanceCreator, new InstanceCreatorVerify()); 
		verifiers.put(IdentityTypes.PreviousNodeProcessor, new PreviousNodeProcessorVerify()); 
	}
	
	/**
	 * Ignores all of its arguments. It returns a new mutable list holding CurrentProcessor and
	 * InstanceCreator.
	 */
	public static List<IdentityTypes> listCreatorIdentities(String flowId,int versionId,User user){
		List<IdentityTypes> result = Lists.newArrayList();
		result.add(IdentityTypes.CurrentProcessor);
		result.add(IdentityTypes.InstanceCreator);
		return result;
	}
	
	/**
	 * 获取当前用户在指定流程实例上的身份代码
	 * @param flowlogId 当前流程实例ID
	 * @return 在此实例中的身份列表
	 */
	public static List<IdentityTypes> listUserIdentities(long flowlogId, User curUser) throws WorkflowException{
		FlowLog flog = InstanceDataUtil.getFlowLog(flowlogId);
		if(flog==null){
			throw WorkflowException.forFlowlogNotExist(flowlogId);
		}
		// An empty state is rejected before valueOf. A non-empty state that WfInstStates does not
		// define still throws IllegalArgumentException from valueOf, not WorkflowException.
		if(flog.getF_state()==null||"".equals(flog.getF_state())){
			throw WorkflowException.forIllegalWfInstState(flog.getF_state(), "未知");
		}
		NodeLog nlog = null;
		// For a completed instance, the end node's log is used instead of the current node log.
		if(WfInstStates.valueOf(flog.getF_state()) == WfInstStates.Completed){ 
			Flow flowObj = WorkflowObjectUtil.getFlowObject(flog.getF_flow_id(), flog.getF_flow_versionid());
			if(flowObj==null){
				throw WorkflowException.forFlowObjNotExist(flog.getF_flow_id(), flog.getF_flow_versionid());
			}
			Node endNode = WorkflowObjectUtil.getEndNode(flowObj);
			if(endNode == null){
				throw WorkflowException.forNodeObjNotExist("endNode");
			}
			nlog = InstanceDataUtil.getNodeLog(flowlogId, endNode.getId());
		}else{
			nlog = InstanceDataUtil.getFlowCurrentNodelog(flowlogId);
		}
		// When no node log is found, the method returns an empty list rather than throwing.
		if(nlog != null){
			return listUserIdentities(flog,nlog,curUser);
		}
		return Lists.newArrayList();
	}
	
	/**
	 * Unlike the overload above, this one throws for each missing record: flow log, process log or
	 * node log.
	 */
	public static List<IdentityTypes> listUserIdentities(long flowlogId,long processlogId, 
			User curUser) throws WorkflowException{
		FlowLog flog = InstanceDataUtil.getFlowLog(flowlogId);
		if(flog==null){
			throw WorkflowException.forFlowlogNotExist(flowlogId);
		}
		ProcessLog plog =  InstanceDataUtil.getProcessLog(processlogId);
		if(plog==null){
			throw WorkflowException.forProcesslogNotExist(processlogId);
		}
		NodeLog nlog = InstanceDataUtil.getNodeLog(plog.getF_nodelog_id());
		if(nlog == null){
			throw WorkflowException.forNodelogNotExist(plog.getF_nodelog_id());
		}
		return listUserIdentities(flog,nlog,curUser);
	}
	
	public static List<IdentityTypes> listUserIdentities(FlowLog flowlog, NodeLog curNodelog, 
			User curUser) throws WorkflowException{
		List<IdentityTypes> result = Lists.newArrayList();
		Iterator<IdentityTypes> it = verifiers.keySet().iterator();
		while(it.hasNext()){
			IdentityTypes id = it.next();
			IIdentityVerify verifier = verifiers.get(id);
			// A WorkflowException from any verifier aborts the whole listing, so no partial list
			// is returned.
			if(verifier.verify(flowlog,curNodelog,curUser)){
				result.add(id);
			}
		}
		return result;
	}
}
