/*
 * Holds one node of a workflow template: its kind, processing mode, permission flags, due value,
 * script, position, action names, event JSON, the roles that process it and its outgoing routes.
 * append sorts a child into the processor-role or route list. Roles go to the parent through its
 * two-argument append with false, routes through the plain append. remove and delete mirror the
 * two lists, and clear empties a named list, detaching routes from this node first.
 */
package com.sollaza.workflow.core.template;

import com.sollaza.commons.design.DesignObject;
import com.sollaza.commons.design.annotation.DesignObjectEntity;
import com.sollaza.commons.design.exception.DesignObjectException;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * <b>功能描述：</b>工作流节点模板。<br/>
 */
@DesignObjectEntity(typeName = "node", groupName = "workflow")
public class Node extends DesignObject {
	private static final long serialVersionUID = 6956463678358197938L;
	/**
	 * f_type, f_process_type and f_react_mode are stored as strings; nothing in this class
	 * converts them to or checks them against these enums.
	 */
	public enum NodeTypes{StartNode, EndNode, ForkNode, JoinNode, ScriptNode, ProcessNode, SubFlowNode}
	public enum NodeProcessReactMode{Wizard, AllInOne, RouteButton}
	public enum NodeProcessTypes{SingleProcess, SingleRequestProcess, MultiAyncProcess, MultiParallelProcess}
	private String f_type;
	private String f_process_type;
	/**
	 * Both lists start empty; their setters swap the reference without any parent bookkeeping.
	 */
	private List<FlowRole> f_i_processors = Lists.newArrayList();
	private int f_process_due;
	private boolean f_allow_forward;
	private boolean f_allow_deputation;
	private boolean f_allow_cancel;
	private boolean f_allow_comment;
	private String f_react_mode;
	private String f_route_merge;
	private String f_script;
	private List<Route> f_routes = Lists.newArrayList();
	private JsonObject f_events;
	private int f_posx;
	private int f_posy;
	/**
	 * Initialized empty; no method here adds to it, only the getter and setter touch it.
	 */
	private List<String> f_actions = Lists.newArrayList();
	public String getF_type() {
		return f_type;
	}
	public void setF_type(String f_type) {
		this.f_type = f_type;
	}
	
	public String getF_process_type() {
		return f_process_type;
	}
	public void setF_process_type(String f_process_type) {
		this.f_process_type = f_process_type;
	}
	public boolean getF_allow_forward() {
		return f_allow_forward;
	}
	public void setF_allow_forward(boolean f_allow_forward) {
		this.f_allow_forward = f_allow_forward;
	}
	public boolean getF_allow_cancel() {
		return f_allow_cancel;
	}
	public void setF_allow_cancel(boolean f_allow_cancel) {
		this.f_allow_cancel = f_allow_cancel;
	}
	public boolean getF_allow_deputation() {
		return f_allow_deputation;
	}
	public boolean getF_allow_comment() {
		return f_allow_comment;
	}
	public void setF_allow_comment(boolean f_allow_comment) {
		this.f_allow_comment = f_allow_comment;
	}
	public void setF_allow_deputation(boolean f_allow_deputation) {
		this.f_allow_deputation = f_allow_deputation;
	}
	public int getF_process_due() {
		return f_process_due;
	}
	public void setF_process_due(int f_process_due) {
		this.f_process_due = f_process_due;
	}
	public String getF_react_mode() {
		return f_react_mode;
	}
	public void setF_react_mode(String f_react_mode) {
		this.f_react_mode = f_react_mode;
	}
	public String getF_route_merge() {
		return f_route_merge;
	}
	public void setF_route_merge(String f_route_merge) {
		this.f_route_merge = f_route_merge;
	}
	public String getF_script() {
		return f_script;
	}
	public void setF_script(String f_script) {
		this.f_script = f_script;
	}
	public List<Route> getF_routes() {
		return f_routes;
	}
	public void setF_routes(List<Route> f_routes) {
		this.f_routes = f_routes;
	}
	public List<FlowRole> getF_i_processors() {
		return f_i_processors;
	}
	public void setF_i_processors(List<FlowRole> f_processors) {
		this.f_i_processors = f_processors;
	}
	public JsonObject getF_events() {
		return f_events;
	}
	public void setF_events(JsonObject f_events) {
		this.f_events = f_events;
	}
	/**
	 * Objects that are neither FlowRole nor Route fall through both branches and are ignored
	 * entirely, with not even the parent recording them.
	 */
	@Override
	public synchronized void append(DesignObject object) {
		if(object instanceof FlowRole){
			this.addObject2List(this.f_i_processors, object);
			super.append(object, false);
		}else if(object instanceof Route){
			this.addObject2List(this.f_routes, object);
			super.append(object);
		}
	}
	@Override
	public synchronized void remove(DesignObject object) {
		if(object instanceof FlowRole)
			this.removeObjectFromList(this.f_i_processors, object);
		else if(object instanceof Route)
			this.removeObjectFromList(this.f_routes, object);
		// Unlike append, the parent's remove is called for every type.
		super.remove(object);
	}
	/**
	 * Routes are deleted before the node itself; its processor roles are the flow's, so they are
	 * only dropped from the list.
	 */
	@Override
	public synchronized void delete() throws DesignObjectException {
		// Processor roles are passed to deleteListItems first, then routes, and the node itself
		// last; an exception stops the remaining steps.
		this.deleteListItems(this.f_i_processors);
		this.deleteListItems(this.f_routes);
		super.delete();
	}
	@Override
	public synchronized void clear(String fieldName) {
		// An unknown field name skips both branches and goes straight to the parent's clear.
		if("f_i_processors".equals(fieldName)){
			this.f_i_processors.clear();
		}else if("f_routes".equals(fieldName)){
			// Each route's parent reference is set to null before the list is emptied, so the
			// routes no longer point back at this node; processors get no such step.
			for(Route r : this.f_routes)
				r.setF_i_parent(null);
			this.f_routes.clear();
		}
		
		// Runs for every field name, after the local list has been emptied.
		super.clear(fieldName);
	}
	public int getF_posy() {
		return f_posy;
	}
	public void setF_posy(int f_posy) {
		this.f_posy = f_posy;
	}
	public int getF_posx() {
		return f_posx;
	}
	public void setF_posx(int f_posx) {
		this.f_posx = f_posx;
	}
	public List<String> getF_actions() {
		return f_actions;
	}
	public void setF_actions(List<String> f_actions) {
		this.f_actions = f_actions;
	}
}
