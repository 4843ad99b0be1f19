/*
 * Flattens a workflow template into plain node and route records for the track display. It
 * serializes them as a JSON object with a nodes array and a routes array, each in the order the
 * records were appended.
 */
package com.sollaza.workflow.track.entity;

import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mixky.toolkit.ListTool;

import java.util.List;

/**
 * 流程设计数据模型：节点+路由
 *
 */
public class FlowObject {
	/**
	 * Both lists start empty, so a design with no nodes or no routes yet gives empty arrays.
	 */
	private List<NodeObject> nodes = ListTool.newArrayList();
	private List<RouteObject> routes = ListTool.newArrayList();
	
	class NodeObject{
		String id;
		String caption;
		String type;
		int x;
		int y;
		
		JsonObject toJsonObject(){
			JsonObject json = new JsonObject();
			
			json.addProperty("id", this.id);
			json.addProperty("caption", this.caption);
			json.addProperty("type", this.type);
			json.addProperty("x", this.x);
			json.addProperty("y", this.y);
			
			return json;
		}
	}
	
	/**
	 * Holds a route by the ids of its two end nodes rather than the nodes themselves, with the
	 * route's style object passed through.
	 */
	class RouteObject{
		String id;
		String caption;
		String from;
		String to;
		JsonObject style;
		
		JsonObject toJsonObject(){
			JsonObject json = new JsonObject();
			json.addProperty("id", this.id);
			json.addProperty("caption", this.caption);
			json.addProperty("from", this.from);
			json.addProperty("to", this.to);
			// Gson stores a null style as JSON null rather than leaving the key out.
			json.add("style", this.style);
			
			return json;
		}
	}
	
	public void append(Node n){
		NodeObject no = new NodeObject();
		no.caption = n.getF_caption();
		no.id = n.getId();
		no.type = n.getF_type();
		no.x = n.getF_posx();
		no.y = n.getF_posy();
		
		nodes.add(no);
	}
	
	public void append(Route r){
		RouteObject ro = new RouteObject();
		ro.caption = r.getF_caption();
		// Both the route's parent and its destination node must be set, since their ids are read
		// directly.
		ro.from = r.getF_i_parent().getId();
		ro.to = r.getF_i_dest_node().getId();
		ro.id = r.getId();
		ro.style = r.getF_style();
		
		routes.add(ro);
	}
	
	public JsonObject toJsonObject(){
		JsonObject json = new JsonObject();
		
		{
			JsonArray nodesArray = new JsonArray();
			for(NodeObject no : this.nodes){
				nodesArray.add(no.toJsonObject());
			}
			json.add("nodes", nodesArray);
		}
		{
			JsonArray routesArray = new JsonArray();
			for(RouteObject ro : this.routes){
				routesArray.add(ro.toJsonObject());
			}
			json.add("routes", routesArray);
		}
		
		return json;
		
	}
}
