/*
 * Holds one outgoing route of a workflow node: its destination node, return and takeback flags,
 * icon, caption, style and event JSON, and the relations attached to it. append records
 * RouteRelation children in the relation list and passes every object to the parent class. remove
 * mirrors this, and delete deletes each listed relation before the route itself.
 */
package com.sollaza.workflow.core.template;

import com.sollaza.commons.design.DesignObject;
import com.sollaza.commons.design.annotation.DesignObjectEntity;
import com.sollaza.commons.design.exception.DesignObjectException;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * <b>功能描述：</b>工作流节点间线路的模板。<br/>
 */
@DesignObjectEntity(typeName = "route", groupName = "workflow")
public class Route extends DesignObject {
	private static final long serialVersionUID = -8255851949089219893L;
	private String f_icon;
	/**
	 * Only a reference; delete leaves the destination node untouched, so removing a route never
	 * deletes the node it leads to.
	 */
	private Node f_i_dest_node;
	private boolean f_allow_return;
	private boolean f_allow_takeback;
	/**
	 * Starts empty; setF_relations swaps the list without calling append, so the parent class does
	 * not record the new items.
	 */
	private List<RouteRelation> f_relations = Lists.newArrayList();
	private JsonObject f_events;
	private JsonObject f_style;
	private String f_rbuton_caption;
	
	public String getF_icon() {
		return f_icon;
	}

	public void setF_icon(String f_icon) {
		this.f_icon = f_icon;
	}

	public JsonObject getF_style() {
		return f_style;
	}

	public void setF_style(JsonObject f_style) {
		this.f_style = f_style;
	}

	@Override
	public synchronized void append(DesignObject object) {
		// Other object types are not listed but still reach super.append.
		if(object instanceof RouteRelation){
			this.addObject2List(this.f_relations, object);
		}
		super.append(object);
	}
	@Override
	public synchronized void remove(DesignObject object) {
		if(object instanceof RouteRelation)
			this.removeObjectFromList(this.f_relations, object);
		super.remove(object);
	}
	@Override
	public synchronized void delete() throws DesignObjectException {
		// Relations go first; if one fails, the exception propagates and the route itself is not
		// deleted.
		this.deleteListItems(this.f_relations);
		super.delete();
	}
	
	public Node getF_i_dest_node() {
		return f_i_dest_node;
	}
	public void setF_i_dest_node(Node f_i_dest_node) {
		this.f_i_dest_node = f_i_dest_node;
	}
	public boolean getF_allow_return() {
		return f_allow_return;
	}
	public void setF_allow_return(boolean f_allow_return) {
		this.f_allow_return = f_allow_return;
	}
	public boolean getF_allow_takeback() {
		return f_allow_takeback;
	}
	public void setF_allow_takeback(boolean f_allow_takeback) {
		this.f_allow_takeback = f_allow_takeback;
	}
	
	public List<RouteRelation> getF_relations() {
		return f_relations;
	}

	public void setF_relations(List<RouteRelation> f_relations) {
		this.f_relations = f_relations;
	}

	public JsonObject getF_events() {
		return f_events;
	}
	public void setF_events(JsonObject f_events) {
		this.f_events = f_events;
	}

	public String getF_rbuton_caption() {
		return f_rbuton_caption;
	}

	public void setF_rbuton_caption(String f_rbuton_caption) {
		this.f_rbuton_caption = f_rbuton_caption;
	}
}
