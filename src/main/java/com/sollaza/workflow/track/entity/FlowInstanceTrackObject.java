/*
 * Holds the data a flow track display needs and turns it into one JSON object. That object
 * contains the template as nodes and routes, the instance's node logs, and user process logs with
 * their opinion text. Callers fill it through the setters. setFlowTemplate must run before
 * toJsonObject, because flow starts null. setProcessLogs must run before setOpinionLogs, because
 * opinions attach only to process logs already held.
 */
package com.sollaza.workflow.track.entity;

import com.sollaza.commons.design.DesignObjectFactory;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.opinion.OpinionDataUtil;
import com.sollaza.workflow.opinion.dao.OpinionLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mixky.toolkit.DateTool;
import com.mixky.toolkit.ListTool;

import java.util.List;

/**
 * 用于流程脉络展现的流程实例数据模型
 */
public class FlowInstanceTrackObject {
	
	private FlowObject flow;
	private List<NodeLogObject> nodelogs = ListTool.newArrayList();
	private List<UserProcessLogObject> processlogs = ListTool.newArrayList();
	
	public void setFlowTemplate(Flow flowTemplate){
		this.flow = new FlowObject();
		
		List<Node> nodes = WorkflowObjectUtil.listNodes(flowTemplate);
		for(Node n : nodes){
			flow.append(n);
		}
		
		List<Route> routes = WorkflowObjectUtil.listRoutes(flowTemplate, null);
		for(Route r : routes){
			flow.append(r);
		}
	}
	
	public void setNodeLogs(List<NodeLog> logs){
		for(NodeLog nl : logs){
			this.nodelogs.add(convert(nl));
		}
	}
	
	/**
	 * A process log whose node cannot be found is printed and skipped, so the other records still
	 * appear in the track.
	 */
	public void setProcessLogs(List<ProcessLog> plogs){
		for(ProcessLog pl : plogs){
			try {
				this.processlogs.add(convert(pl));
			} catch (WorkflowException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each opinion goes to the first held process log whose id equals its F_processlog_id. An
	 * opinion with no match is dropped, and a later opinion for the same process log replaces the
	 * earlier text.
	 */
	public void setOpinionLogs(List<OpinionLog> ologs) throws WorkflowException{
		for(OpinionLog ol : ologs){
			for(UserProcessLogObject uplo : this.processlogs){
				if(uplo.getId() == ol.getF_processlog_id()){
					uplo.setF_opinion(OpinionDataUtil.formatDisplayText(ol));
					break;
				}
			}
		}
	}
	
	public JsonObject toJsonObject(){
		JsonObject json = new JsonObject();
		json.add("flow", this.flow.toJsonObject());
		{
			JsonArray nArray = new JsonArray();
			for(NodeLogObject nlo : this.nodelogs){
				nArray.add(nlo.toJsonObject());
			}
			json.add("nodelogs", nArray);
			
		}
		{
			JsonArray pArray = new JsonArray();
			for(UserProcessLogObject uplo : this.processlogs){
				pArray.add(uplo.toJsonObject());
			}
			json.add("processlogs", pArray);
		}
		return json;
	}
		
	private NodeLogObject convert(NodeLog nlog){
		NodeLogObject nlo = new NodeLogObject();
		nlo.setId(nlog.getId());
		nlo.setF_node_id(nlog.getF_node_id());
		String state = nlog.getF_state();
		// A null or empty state is left unset, so NodeLogObject omits F_STATE from its JSON.
		if(state != null && !"".equals(state)){
			nlo.setF_state(nlog.getF_state());
		}
		
		return nlo;
	}
	
	private UserProcessLogObject convert(ProcessLog pl) throws WorkflowException{
		
		UserProcessLogObject uplo = new UserProcessLogObject();
		
		uplo.setId(pl.getId());
		// Missing start or end times stay null instead of being formatted.
		if(pl.getF_start_time() != null){
			uplo.setF_start_time(DateTool.formatDate(pl.getF_start_time(), DateTool.FORMAT_DATETIME));
		}
		if(pl.getF_end_time() != null){
			uplo.setF_end_time(DateTool.formatDate(pl.getF_end_time(), DateTool.FORMAT_DATETIME));
		}
		
		String nodeId = pl.getF_node_id();
		uplo.setF_node_id(nodeId);
		// The node is looked up by id alone through DesignObjectFactory, without a template
		// version; a missing node throws, and setProcessLogs catches that.
		Node node = (Node) DesignObjectFactory.instance().getObject(nodeId);
		if(node ==null) throw WorkflowException.forNodeObjNotExist(nodeId);
		uplo.setF_node_caption(node.getF_caption());
		uplo.setF_process_type(pl.getF_process_type());
		uplo.setF_state(pl.getF_state());
		uplo.setF_username(pl.getF_user_name());
		
		
		return uplo;
	}
			
}
