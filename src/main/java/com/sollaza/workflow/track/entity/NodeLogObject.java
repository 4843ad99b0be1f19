/*
 * Carries one node instance record for the track display and writes it as JSON with upper-case
 * keys.
 */
package com.sollaza.workflow.track.entity;

import com.sollaza.workflow.core.NodeInstStates;
import com.google.gson.JsonObject;

/**
 * 节点实例数据模型
 *
 */
public class NodeLogObject {
	private long id;
	//节点模板ID
	private String f_node_id;
	private String f_state; //在Json中转为整数值
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getF_node_id() {
		return f_node_id;
	}
	public void setF_node_id(String f_node_id) {
		this.f_node_id = f_node_id;
	}
	public String getF_state() {
		return f_state;
	}
	public void setF_state(String f_state) {
		this.f_state = f_state;
	}
	
	
	public JsonObject toJsonObject(){
		JsonObject json = new JsonObject();
		
		json.addProperty("ID", this.id);
		json.addProperty("F_NODE_ID", this.f_node_id);
		if(this.f_state != null && !"".equals(this.f_state)){
			// The stored state name is turned into its NodeInstStates integer value; a blank state
			// leaves F_STATE out entirely.
			json.addProperty("F_STATE", NodeInstStates.valueOf(this.f_state).intValue());
		}
		return json;
	}
}
