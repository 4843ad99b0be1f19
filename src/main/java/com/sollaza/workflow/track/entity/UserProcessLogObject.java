/*
 * Carries one user's handling record for the track display and writes it as JSON with upper-case
 * keys. Times are held as already formatted strings, and the process type and state are held as
 * names.
 */
package com.sollaza.workflow.track.entity;

import com.sollaza.workflow.core.UserProcessStates;
import com.sollaza.workflow.core.UserProcessTypes;
import com.google.gson.JsonObject;

/**
 * 用户流程处理记录数据模型
 *
 */
public class UserProcessLogObject {
	//主键
	private long id;
	//节点ID
	private String f_node_id;
	// 流程模板节点名称
	private String f_node_caption;
	// 本次办件开始时间
	private String f_start_time;
	// 本次办件结束时间
	private String f_end_time;
	// 本次办件流程处理类型，参照UserProcessTypes
	private String f_process_type;
	// 流程办件状态，参照UserProcessStates
	private String f_state;
	// 流程处理意见
	private String f_opinion;
	// 处理人名称
	private String f_username;
	
	
	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}
	public String getF_node_id() {
		return f_node_id;
	}
	public void setF_node_id(String f_node_id) {
		this.f_node_id = f_node_id;
	}
	public String getF_node_caption() {
		return f_node_caption;
	}
	public void setF_node_caption(String f_node_caption) {
		this.f_node_caption = f_node_caption;
	}
	public String getF_start_time() {
		return f_start_time;
	}
	public void setF_start_time(String f_start_time) {
		this.f_start_time = f_start_time;
	}
	public String getF_end_time() {
		return f_end_time;
	}
	public void setF_end_time(String f_end_time) {
		this.f_end_time = f_end_time;
	}
	public String getF_process_type() {
		return f_process_type;
	}
	public void setF_process_type(String f_process_type) {
		this.f_process_type = f_process_type;
	}
	public String getF_state() {
		return f_state;
	}
	public void setF_state(String f_state) {
		this.f_state = f_state;
	}
	public String getF_opinion() {
		return f_opinion;
	}
	public void setF_opinion(String f_opinion) {
		this.f_opinion = f_opinion;
	}
	
	public String getF_username() {
		return f_username;
	}
	public void setF_username(String f_username) {
		this.f_username = f_username;
	}
	/**
	 * Writes the same field as setF_opinion.
	 */
	public void setOpinionTxt(String f_opinion) {
		this.f_opinion = f_opinion;
	}
	
	public JsonObject toJsonObject(){
		JsonObject json = new JsonObject();
		
		json.addProperty("ID", this.id);
		json.addProperty("F_NODE_ID", this.f_node_id);
		json.addProperty("F_NODE_CAPTION", this.f_node_caption);
		// Unset times are passed as null and appear as JSON null.
		json.addProperty("F_START_TIME", this.f_start_time);
		json.addProperty("F_END_TIME", this.f_end_time);
		// The process type and state names are turned into their UserProcessTypes and
		// UserProcessStates integer values. Unlike NodeLogObject there is no blank check, so both
		// must hold names those valueOf methods accept before serializing.
		json.addProperty("F_PROCESS_TYPE", UserProcessTypes.valueOf(this.f_process_type).intValue());
		json.addProperty("F_STATE", UserProcessStates.valueOf(this.f_state).intValue());
		// A missing opinion is written as an empty string, so F_OPINION is always a string.
		if(this.f_opinion == null)
			json.addProperty("F_OPINION", "");
		else
			json.addProperty("F_OPINION", this.f_opinion);
		
		json.addProperty("F_USER_NAME", this.f_username);
		return json;
	}
}
