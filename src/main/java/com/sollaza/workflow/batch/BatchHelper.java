/*
 * Starts workflows for business data items, or submits them, where each item is found by its data
 * type and id, either one at a time or in batches. The single-item methods look up the flow
 * instance bound to the data, get a WorkflowEngineAgent tied to the HTTP session, and submit the
 * CompleteUserProcess action. A Confirmation outcome is confirmed before the agent is removed from
 * the session. The batch methods call the single-item method for each id and collect failures per
 * id instead of stopping, so one bad item does not abort the rest. Submission picks its route by
 * matching a caption against the routes listed for the current node and user.
 */
package com.sollaza.workflow.batch;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.WfInstStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.opinion.OpinionDataUtil;
import com.sollaza.workflow.opinion.OpinionTypes;
import com.sollaza.workflow.service.WorkflowEngineAgent;
import com.mixky.toolkit.MapTool;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class BatchHelper {
	
	/**
	 * 单条数据手动启动流程<br/>
	 * 已经存在绑定的流程实例的数据不可以再手动启动流程
	 * @param dataType
	 * @param dataId
	 * @param flowId
	 * @param versionId
	 * @param user
	 * @param session
	 * @throws WorkflowException
	 */
	public static void manualStartWf(String dataType, Long dataId, String flowId, int versionId, User user, HttpSession session) throws WorkflowException{
		try {
			// A workflow may be started only for data with no bound flow instance, so any existing
			// FlowLog rejects the start.
			FlowLog flowlog = InstanceDataUtil.getFlowLog(dataType, dataId);//判断数据实例-流程实例的对应关系是否已经存在
			if(flowlog != null){
				throw WorkflowException.forIllegalArgument("数据实例对应的流程实例已经存在");
			}
			
			//取得流程引擎代理
			WorkflowEngineAgent agent = WorkflowEngineAgent.get(0L, 0L, flowId, versionId, dataType, dataId, user, session);
			
			// The agent was obtained with flow-instance and process ids of 0 because no instance
			// exists yet. A null result from submit needs no follow-up.
			WorkflowExcutionException.ExcutionExpections wee = agent.submit(FlowActionTypes.CompleteUserProcess, user, session);//提交流程
			// A Confirmation outcome is confirmed at once, so nobody is prompted. Any other
			// non-null outcome is not handled: its agent leaves the session and this data item is
			// aborted.
			if(wee != null){
				if(wee == WorkflowExcutionException.ExcutionExpections.Confirmation){
					agent.confirm(user, session);
				}else{
					agent.remove(session);
					throw new UnsupportedOperationException(wee.toString());
				}
			}
			
			// This is reached only after a null outcome or a confirmed one. The unhandled-outcome
			// branch removes the agent itself before throwing.
			agent.remove(session);//清除代理
		} catch (WorkflowExcutionException e) {
			// Execution errors from get, submit or confirm are rethrown as WorkflowException, so
			// callers see a single checked type.
			throw WorkflowException.forExcutionException(e);
		}
	}
	
	/**
	 * 批量手动启动流程<br/>
	 * 已经存在绑定的流程实例的数据不可以再手动启动流程
	 * @param dataType
	 * @param dataIds
	 * @param flowId
	 * @param versionId
	 * @param user
	 * @param session
	 * @throws WorkflowException
	 */
	public static Map<Long, WorkflowException> batchStartWf(String dataType, Long[] dataIds, String flowId, int versionId, User user, HttpSession session) throws WorkflowException{
		// A null or empty array fails the whole call rather than returning an empty map.
		if(dataIds == null || dataIds.length == 0){
			throw WorkflowException.forIllegalArgument("未提交需要批量处理的数据");
		}
		
		// An empty map on return means every id was processed without error. If an id appears
		// twice, a later failure replaces the earlier one under the same key.
		Map<Long, WorkflowException> submitExceptions = MapTool.newHashMap();//批量提交中出现的的异常,key:数据id
		for (int i = 0; i < dataIds.length; i++) {
			Long dataId = dataIds[i];
			try {
				// Ids such as 0 or -5 are recorded as failures without any lookup.
				if(dataId == null || dataId < 1){
					throw WorkflowException.forIllegalArgument("提交的数据id为空或小于1");
				}
				
				manualStartWf(dataType, dataId, flowId, versionId, user, session);
			} catch (WorkflowException e) {
				submitExceptions.put(dataIds[i], e);
			} catch (Exception e) {
				// Runtime failures are wrapped with their message so the map holds only
				// WorkflowException values. This includes the UnsupportedOperationException thrown
				// for an unhandled outcome.
				submitExceptions.put(dataIds[i], new WorkflowException(e.getMessage(), e));
			}
		}
		
		// This method does not throw for per-item failures, so the caller has to inspect this map.
		return submitExceptions;
	}
	
	/**
	 * 单条数据手动提交<br/>
	 * 通过数据实例定位到流程实例、节点实例，再定位到新闻个人办理实例，提交时需要选择路由对象
	 * @param dataType
	 * @param dataId
	 * @param routeCaption
	 * @param opinionTxt
	 * @param user
	 * @param session
	 * @throws WorkflowException
	 */
	@SuppressWarnings("unchecked")
	public static void manualSubmit(String dataType, Long dataId, String routeCaption, String opinionTxt, User user, HttpSession session) throws WorkflowException{
		// These ids are filled step by step as the lookups succeed, and they are used again when
		// the opinion is saved after submission.
		long flowlogId = 0; //流程实例id
		long curNodelogId = 0;//当前节点实例id
		long upId = 0;//办理实例id
		
		try {
			//通过数据类型与数据id获取流程实例
			FlowLog flowlog = InstanceDataUtil.getFlowLog(dataType, dataId);
			if(flowlog == null){
				throw WorkflowException.forIllegalArgument("数据实例对应的流程实例不存在");
			}else{
				// Only an instance in the Processing state can be submitted. For example, a
				// completed instance fails here with both its actual state and the expected one.
				if(!WfInstStates.Processing.toString().equals(flowlog.getF_state())){
					throw WorkflowException.forIllegalWfInstState(flowlog.getF_state(), WfInstStates.Processing.toString());
				}
				
				flowlogId = flowlog.getId();
				//通过流程实例id获取当前节点实例
				NodeLog curNodelog = InstanceDataUtil.getFlowCurrentNodelog(flowlogId);
				if(curNodelog == null){
					throw WorkflowException.forCurrentNodeNotExist(flowlogId);
				}
				
				curNodelogId = curNodelog.getId();
				//通过节点实例id和人员id取得对应的待办理的个人办理实例
				ProcessLog plog = InstanceDataUtil.getProcessingLog(curNodelogId, user.getId());
				if(plog == null){
					throw WorkflowException.forProcesslogNotExist("用户["+user.getF_name()+"]无可用的办理实例");
				}
				
				upId = plog.getId();
				String flowId = flowlog.getF_flow_id();
				int versionId = flowlog.getF_flow_versionid();
				// The agent now sits in the session, so each normal exit below removes it. This
				// includes the missing-route and unhandled-outcome paths.
				WorkflowEngineAgent agent = WorkflowEngineAgent.get(flowlogId, upId, flowId, versionId, dataType, dataId, user, session);
				
				//提交流程
				Route route = getRouteByCaption(curNodelog.getF_node_id(), versionId, routeCaption, user);
				// The caption did not match any route returned for the current node, so the agent
				// is released before failing.
				if(route == null){
					agent.remove(session);
					throw WorkflowException.forRouteObjNotExist(curNodelog.getF_node_caption(), routeCaption);
				}
				
				// Unlike starting a workflow, submission names the chosen route explicitly by its
				// id.
				WorkflowExcutionException.ExcutionExpections wee = agent.submit(FlowActionTypes.CompleteUserProcess, route.getId(), user, session);
				if(wee != null){
					if(wee == WorkflowExcutionException.ExcutionExpections.Confirmation){
						agent.confirm(user, session);
					}else{
						agent.remove(session);
						throw new UnsupportedOperationException(wee.toString());
					}
				}
				
				//保存意见
				OpinionDataUtil.saveOpinion(OpinionTypes.ProcessComment.intValue(), flowlogId, curNodelogId, upId, null, opinionTxt, user.getId(), user.getF_caption());
				
				// The opinion has already been saved under the flow, node and process ids
				// collected above.
				agent.remove(session);//清除代理
			}
		} catch (WorkflowExcutionException e) {
			// Execution errors are turned into WorkflowException, the same as when a workflow is
			// started.
			throw WorkflowException.forExcutionException(e);
		}
	}
	
	/**
	 * 批量手动提交<br>
	 * 通过数据实例定位到流程实例、节点实例，再定位到新闻个人办理实例，提交时需要选择路由对象
	 * @param dataType
	 * @param dataIds
	 * @param routeCaption
	 * @param opinionTxt
	 * @param user
	 * @param session
	 * @throws WorkflowException
	 */
	public static Map<Long, WorkflowException> batchSubmit(String dataType, Long[] dataIds, String routeCaption, String opinionTxt, User user, HttpSession session) throws WorkflowException{
		// This follows the same rule as batch start: an empty or null array fails the whole call.
		if(dataIds == null || dataIds.length == 0){
			throw WorkflowException.forIllegalArgument("未提交需要批量处理的数据");
		}
		
		// Failures are keyed by data id. Each id is handled independently, with the same route
		// caption and opinion text.
		Map<Long, WorkflowException> submitExceptions = MapTool.newHashMap();//批量提交中出现的的异常,key:数据id
		for (int i = 0; i < dataIds.length; i++) {
			Long dataId = dataIds[i];
			try {
				if(dataId == null || dataId < 1){
					throw WorkflowException.forIllegalArgument("提交的数据id为空或小于1");
				}
				
				// Every item is submitted with the same route caption, so an item whose current
				// node lacks that route fails on its own.
				manualSubmit(dataType, dataId, routeCaption, opinionTxt, user, session);
			} catch (WorkflowException e) {
				submitExceptions.put(dataIds[i], e);
			} catch (Exception e) {
				submitExceptions.put(dataIds[i], new WorkflowException(e.getMessage(), e));
			}
		}
		
		return submitExceptions;
	}
	
	/*----------Private Operations-------------*/
	/**
	 * 根据路由名称获取路由定义对象
	 * @param nodeId
	 * @param versionId
	 * @param caption
	 * @param user
	 * @return
	 * @throws WorkflowException
	 */
	private static Route getRouteByCaption(String nodeId, int versionId, String caption, User user) throws WorkflowException{
		// The result stays null when no route matches or the route list is null or empty.
		Route result = null;
		Node node = WorkflowObjectUtil.getNodeObject(nodeId, versionId);
		List<Route> routes = WorkflowObjectUtil.listRoutes(node, user);
		if(routes != null && routes.size() > 0){
			for (Route route : routes) {
				// The first route whose caption equals the given text wins, and any later routes
				// with the same caption are ignored.
				if(caption.equals(route.getF_caption())){
					result = route;
					break;
				}
			}
		}
		
		return result;
	}
}
