/*
 * Holds a workflow template: its type, version, creator, timestamps, lock flag, event JSON, and
 * the nodes and roles that belong to it. append sorts child design objects by runtime type into
 * the node or role list before the parent class records them, and remove mirrors this. delete
 * removes every listed node and role before deleting the flow itself. All three structural methods
 * synchronize on the flow, so edits to one template's tree run one at a time.
 */
package com.sollaza.workflow.core.template;

import com.sollaza.commons.design.DesignObject;
import com.sollaza.commons.design.annotation.DesignObjectEntity;
import com.sollaza.commons.design.exception.DesignObjectException;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

/**
 * <b>功能描述：</b>工作流模板。<br/>
 */
@DesignObjectEntity(typeName = "flow", serialize = true, groupName = "workflow")
public class Flow extends DesignObject {
	private static final long serialVersionUID = 8783635597061354750L;
	/**
	 * f_type is a plain string; nothing in this class converts it to or checks it against these
	 * names.
	 */
	public enum FlowTypes{MainWorkflow, SubWorkflow};
	private String f_type;
	private int f_version;
	private long f_creator_id;
	private String f_creator_name;
	private Date f_create_time;
	private Date f_update_time;
	/**
	 * Starts empty so append can add at once; setF_nodes and setF_roles replace the list reference
	 * without going through append.
	 */
	private List<Node> f_nodes = Lists.newArrayList();
	private List<FlowRole> f_roles = Lists.newArrayList();
	private JsonObject f_events;
	private boolean f_locked;
	public String getF_type() {
		return f_type;
	}
	public void setF_type(String f_type) {
		this.f_type = f_type;
	}
	public int getF_version() {
		return f_version;
	}
	public void setF_version(int f_version) {
		this.f_version = f_version;
	}
	public long getF_creator_id() {
		return f_creator_id;
	}
	public void setF_creator_id(long f_creator_id) {
		this.f_creator_id = f_creator_id;
	}
	public String getF_creator_name() {
		return f_creator_name;
	}
	public void setF_creator_name(String f_creator_name) {
		this.f_creator_name = f_creator_name;
	}
	public Date getF_create_time() {
		return f_create_time;
	}
	public void setF_create_time(Date f_create_time) {
		this.f_create_time = f_create_time;
	}
	public Date getF_update_time() {
		return f_update_time;
	}
	public void setF_update_time(Date f_update_time) {
		this.f_update_time = f_update_time;
	}
	public List<Node> getF_nodes() {
		return f_nodes;
	}
	public void setF_nodes(List<Node> f_nodes) {
		this.f_nodes = f_nodes;
	}
	public List<FlowRole> getF_roles() {
		return f_roles;
	}
	public void setF_roles(List<FlowRole> f_roles) {
		this.f_roles = f_roles;
	}
	public JsonObject getF_events() {
		return f_events;
	}
	public void setF_events(JsonObject f_events) {
		this.f_events = f_events;
	}
	@Override
	public synchronized void append(DesignObject object) {
		// Objects of any other type are not listed but still reach super.append, unlike in
		// Node.append.
		if(object instanceof Node){
			addObject2List(this.f_nodes, object);
		}else if (object instanceof FlowRole){
			addObject2List(this.f_roles, object);
		}
		super.append(object);
	}
	@Override
	public synchronized void remove(DesignObject object) {
		if(object instanceof Node)
			this.removeObjectFromList(this.f_nodes, object);
		else if(object instanceof FlowRole)
			this.removeObjectFromList(this.f_roles, object);
		// The parent's remove runs for every type, whether or not a list matched.
		super.remove(object);
	}
	@Override
	public synchronized void delete() throws DesignObjectException {
		// Nodes are deleted first, then roles, then the flow; an exception from any step
		// propagates and the later steps do not run.
		this.deleteListItems(this.f_nodes);
		this.deleteListItems(this.f_roles);
		super.delete();
	}
	public boolean getF_locked() {
		return f_locked;
	}
	public void setF_locked(boolean f_locked) {
		this.f_locked = f_locked;
	}
}
