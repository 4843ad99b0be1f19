/*
 * Models a workflow node that picks its outgoing routes by running the node's script, or falls
 * back to its single defined route. A node instance is either built from a template `Node` plus
 * flow log, optionally under a parent node log, or reloaded from a stored node log id. `create`
 * marks the node log Created and queues it for syncing; `execute` then ends the node and hands
 * control to the workflow instance or another node instance. `getRoutes` runs the script with
 * node, node log, flow log, data id and user in its context and turns a list or delimited string
 * result into routes.
 */
package com.sollaza.workflow.core.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.script.util.EventScriptUtil;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.WorkflowExcutionException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.InstDataSyncTask;
import com.sollaza.workflow.core.NodeInstStates;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.InstanceEntityBuilder;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 脚本实现（判断）节点实例
 */
public class ScriptNodeInstance extends BaseNodeInstance{

	/**
	 * Builds a new node log for this node under the given flow log.
	 */
	public ScriptNodeInstance(Node node, FlowLog flowlog,User user) throws WorkflowException{
		this.nodeObject=node;
		this.nodeLog=InstanceEntityBuilder.createNodeInstEntity(nodeObject,flowlog,user);
	}
	
	/**
	 * Like the two-argument form, but the new node log is also tied to the given parent node log.
	 */
	public ScriptNodeInstance(Node node, FlowLog flowlog, NodeLog fNodelog, User user) throws WorkflowException{
		this.nodeObject=node;
		this.nodeLog=InstanceEntityBuilder.createNodeInstEntity(nodeObject,flowlog,fNodelog,user);
	}
	
	/**
	 * Restores an existing node instance from its stored node log id.
	 */
	public ScriptNodeInstance(long nodelogId,User user) throws WorkflowException{
		this.nodelogId=nodelogId;
		this.loadInstData(this.nodelogId, user);
	}
	
	/**
	 * Processors are ignored here; only the log state and start time change, and the sync task is
	 * queued on the workflow instance.
	 */
	@Override
	public void create(List<User> processors,User user, IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		this.nodeLog.setF_state(NodeInstStates.Created.toString());
		this.nodeLog.setF_start_time(new Date());
		wfInst.addSyncTask(InstDataSyncTask.newTask(nodeLog, InstDataSyncTask.ActionTypes.Created));
	}

	/**
	 * Accepted only in Processing or PendingCompletion; the node is ended before the workflow
	 * instance is asked to move on from it.
	 */
	@Override
	public void execute(User user,IWorkflowInstance wfInst) throws WorkflowException, WorkflowExcutionException {
		if(this.getState()==NodeInstStates.Processing||this.getState()==NodeInstStates.PendingCompletion){
			this.end(user, wfInst);
			wfInst.execute(user, this);
		}else{
			throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), NodeInstStates.Processing.toString());
		}
	}
	
	/**
	 * Same state check as the two-argument form, but control passes to the given node instance
	 * instead of the workflow instance.
	 */
	@Override
	public void execute(User user,IWorkflowInstance wfInst, INodeInstance nodeInst)throws WorkflowException, WorkflowExcutionException {
		if(this.getState()==NodeInstStates.Processing||this.getState()==NodeInstStates.PendingCompletion){
			this.end(user, wfInst);
			nodeInst.execute(user, wfInst, this);
		}else{
			throw WorkflowException.forIllegalNodeInstState(this.getState().toString(), NodeInstStates.Processing.toString());
		}
	}

	/**
	 * A node with no routes fails here even before its script is tried.
	 */
	@Override
	public List<Route> getRoutes(User user,IWorkflowInstance wfInst) throws WorkflowException {
		List<Route> routes=this.nodeObject.getF_routes();
		if(routes==null||routes.size()==0){
			throw WorkflowException.forNoRoutesDefine(this.nodeObject.getId());
		}
		List<Route> result=null;
		// A null or empty script skips evaluation and leaves result null for the fallback below.
		if(this.nodeObject.getF_script()!=null&&!"".equals(this.nodeObject.getF_script())){
			Object val=executeScript(user);
			// A list result is used as the route list as it is.
			if(val instanceof List<?>){
				result=(List<Route>)val;
			}else if(val instanceof String){
				String rs=val.toString();
				String[] rsa=null;
				// Commas win over semicolons: "a,b;c" gives "a" and "b;c"; a string with neither
				// becomes one single-element array.
				if(rs.contains(",")){
					rsa=rs.split(",");
				}else if(rs.contains(";")){
					rsa=rs.split(";");
				}
				if(rsa==null){
					rsa=new String[]{rs};
				}
				result=Lists.newArrayList();
				// Route names are resolved against the running flow's version, so "r1;r2" yields
				// two routes of that version.
				int vid=wfInst.getFlowObject().getF_version();
				Route route=null;
				for(int i=0;i<rsa.length;i++){
					route=WorkflowObjectUtil.getRouteObject(rsa[i], vid);
					result.add(route);
				}
			}
		}
		// Reached with no script, or when the script returned neither a list nor a string; one
		// defined route is used, several give an empty list.
		if(result==null){
			if(routes.size()==1){
				result=Lists.newArrayList(routes.get(0));
			}else{
				result=Lists.newArrayList();
			}
		}
		return result;
	}
	
	/**
	 * Any failure inside the script engine is rethrown as a WorkflowException that keeps the
	 * original message and cause.
	 */
	private Object executeScript(User user) throws WorkflowException{
		Map<String,Object> context=Maps.newHashMap();
		context.put("node", this.nodeObject);
		context.put("nodelog", this.nodeLog);
		// The flow log is read fresh by the node log's flow log id so the script sees the flow's
		// data id.
		FlowLog flowlog=InstanceDataUtil.getFlowLog(this.nodeLog.getF_flowlog_id());
		context.put("flowlog", flowlog);
		context.put("dataId", flowlog.getF_data_id());
		context.put("user", user);
		try {
			return EventScriptUtil.execute(this.nodeObject.getF_script(), context);
		} catch (Exception e) {
			throw WorkflowException.forScriptExecuteFailure(e.getMessage(), e);
		}
	}
}
