/*
 * Runs the script configured for each lifecycle event of a workflow instance. Each handler first
 * asks getScript for the Flow definition of the instance's flow id and version, then reads the
 * script set for one WorkflowEventTypes value from that definition's event settings. If no script
 * is set, the handler returns without doing anything. Otherwise it fills a new context map with
 * the instance id, flow id and version, business data type and id, and the acting user, and passes
 * the map and script to the inherited executeScript. Node events also add the node id, and the
 * submit hook adds the action.
 */
package com.sollaza.workflow.event.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.action.FlowActionTypes;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.event.IWorkflowEvent;
import com.sollaza.workflow.event.WorkflowEventTypes;
import com.mixky.toolkit.MapTool;

import java.util.Map;

public class WorkflowInstanceEventImpl extends AbstractEventHandler
		implements IWorkflowEvent {
	
	/**
	 * Handles the Created event. The script gets flowlogId, flowId, flowVersionId, dataType,
	 * dataId and user, but no nodeId, because no node log is passed in.
	 */
	public void onCreated(FlowLog flowlog, User user) throws WorkflowException {
		// The script lookup runs before the empty check. So a flow version with no stored
		// definition throws WorkflowException even when no script would have run.
		String script = getScript(flowlog.getF_flow_id(), flowlog.getF_flow_versionid(), WorkflowEventTypes.Created);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		contextMap.put("flowlogId", flowlog.getId());			 
		contextMap.put("flowId", flowlog.getF_flow_id());
		contextMap.put("flowVersionId", flowlog.getF_flow_versionid());
		contextMap.put("dataType", flowlog.getF_data_type());
		contextMap.put("dataId", flowlog.getF_data_id());
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Builds the same context as onCreated, plus nodeId taken from the node log.
	 */
	public void onStarted(FlowLog flowlog, NodeLog nodelog, User user) throws WorkflowException {
		String script = getScript(flowlog.getF_flow_id(), flowlog.getF_flow_versionid(), WorkflowEventTypes.Started);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		contextMap.put("flowlogId", flowlog.getId());			 
		contextMap.put("flowId", flowlog.getF_flow_id());
		contextMap.put("flowVersionId", flowlog.getF_flow_versionid());
		// nodelog is only read after a script has been found. A null nodelog therefore fails only
		// when a Started script is configured.
		contextMap.put("nodeId", nodelog.getF_node_id());
		contextMap.put("dataType", flowlog.getF_data_type());
		contextMap.put("dataId", flowlog.getF_data_id());
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Runs the Completed script with the same keys as onCreated.
	 */
	public void onCompleted(FlowLog flowlog, User user) throws WorkflowException {
		String script = getScript(flowlog.getF_flow_id(), flowlog.getF_flow_versionid(), WorkflowEventTypes.Completed);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		contextMap.put("flowlogId", flowlog.getId());			 
		contextMap.put("flowId", flowlog.getF_flow_id());
		contextMap.put("flowVersionId", flowlog.getF_flow_versionid());
		contextMap.put("dataType", flowlog.getF_data_type());
		contextMap.put("dataId", flowlog.getF_data_id());
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Runs the Canceled script with the same keys as onCreated.
	 */
	public void onCanceled(FlowLog flowlog, User user) throws WorkflowException {
		String script = getScript(flowlog.getF_flow_id(), flowlog.getF_flow_versionid(), WorkflowEventTypes.Canceled);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		contextMap.put("flowlogId", flowlog.getId());			 
		contextMap.put("flowId", flowlog.getF_flow_id());
		contextMap.put("flowVersionId", flowlog.getF_flow_versionid());
		contextMap.put("dataType", flowlog.getF_data_type());
		contextMap.put("dataId", flowlog.getF_data_id());
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Runs the Resumed script with the same keys as onCreated.
	 */
	public void onResumed(FlowLog flowlog, User user) throws WorkflowException {
		String script = getScript(flowlog.getF_flow_id(), flowlog.getF_flow_versionid(), WorkflowEventTypes.Resumed);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		contextMap.put("flowlogId", flowlog.getId());			 
		contextMap.put("flowId", flowlog.getF_flow_id());
		contextMap.put("flowVersionId", flowlog.getF_flow_versionid());
		contextMap.put("dataType", flowlog.getF_data_type());
		contextMap.put("dataId", flowlog.getF_data_id());
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Builds the same context as onStarted, including nodeId, and differs only in that it looks up
	 * the NodeBegin script.
	 */
	public void onNodeBegin(FlowLog flowlog, NodeLog nodelog, User user) throws WorkflowException {
		String script = getScript(flowlog.getF_flow_id(), flowlog.getF_flow_versionid(), WorkflowEventTypes.NodeBegin);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		contextMap.put("flowlogId", flowlog.getId());			 
		contextMap.put("flowId", flowlog.getF_flow_id());
		contextMap.put("flowVersionId", flowlog.getF_flow_versionid());
		contextMap.put("nodeId", nodelog.getF_node_id());
		contextMap.put("dataType", flowlog.getF_data_type());
		contextMap.put("dataId", flowlog.getF_data_id());
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Builds the same context as onStarted, including nodeId, and differs only in that it looks up
	 * the NodeEnd script.
	 */
	public void onNodeEnd(FlowLog flowlog, NodeLog nodelog, User user) throws WorkflowException {
		String script = getScript(flowlog.getF_flow_id(), flowlog.getF_flow_versionid(), WorkflowEventTypes.NodeEnd);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		contextMap.put("flowlogId", flowlog.getId());			 
		contextMap.put("flowId", flowlog.getF_flow_id());
		contextMap.put("flowVersionId", flowlog.getF_flow_versionid());
		contextMap.put("nodeId", nodelog.getF_node_id());
		contextMap.put("dataType", flowlog.getF_data_type());
		contextMap.put("dataId", flowlog.getF_data_id());
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Runs the BeforeSubmit script, with the same keys as instance events.
	 */
	public void onSubmit(FlowActionTypes action, String flowId,int flowVersionId, long flowlogId, String dataType, long dataId,
			User user) throws WorkflowException {
		// The ids arrive as separate parameters rather than in a FlowLog, so the flow definition
		// is found from flowId and flowVersionId directly.
		String script = getScript(flowId, flowVersionId, WorkflowEventTypes.BeforeSubmit);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();
		// The action is stored as its toString text, so scripts compare strings. A null action
		// throws here, but only once a script exists.
		contextMap.put("action", action.toString());			 
		// The primitive parameters are autoboxed: flowlogId and dataId become Long, and
		// flowVersionId becomes Integer.
		contextMap.put("flowlogId", flowlogId);			 
		contextMap.put("flowId", flowId);
		contextMap.put("flowVersionId", flowVersionId);
		contextMap.put("dataType", dataType);
		contextMap.put("dataId", dataId);
		contextMap.put("user", user);
		executeScript(contextMap,script);
	}

	/**
	 * Runs the BeforeConfirm script with the same keys as onSubmit, except that no action is
	 * added.
	 */
	public void onConfirm(String flowId, int flowVersionId, long flowlogId, String dataType, long dataId, User user)
			throws WorkflowException {
		String script = getScript(flowId, flowVersionId, WorkflowEventTypes.BeforeConfirm);
		if(script==null||"".equals(script)){
			return;//未配置事件脚本
		}
		Map<String, Object> contextMap = MapTool.newHashMap();		 
		contextMap.put("flowlogId", flowlogId);			 
		contextMap.put("flowId", flowId);
		contextMap.put("flowVersionId", flowVersionId);
		contextMap.put("dataType", dataType);
		contextMap.put("dataId", dataId);
		contextMap.put("user", user);
		executeScript(contextMap,script);		
	}
 
	/**
	 * Wraps the lookup of the Flow definition for one flow id and version.
	 */
	private Flow getFlowObj(String flowId, int versionId){
		return WorkflowObjectUtil.getFlowObject(flowId, versionId);
	}
	
	/**
	 * Every handler goes through this lookup. It throws forFlowObjNotExist when the definition is
	 * missing, and otherwise passes the flow's event settings to the inherited overload, which
	 * picks out the script for the given event.
	 */
	private String getScript(String flowId,int versionId, WorkflowEventTypes event) throws WorkflowException{
		Flow flow = getFlowObj(flowId,versionId);
		if(flow == null){
			throw WorkflowException.forFlowObjNotExist(flowId, versionId);
		}
		return getScript(flow.getF_events(),event);
	}
	
}
