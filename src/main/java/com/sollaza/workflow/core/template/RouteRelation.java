/*
 * Describes how a route picks its users through a source, a type, a merge type and an argument
 * string, all stored as strings. ScriptComputer runs f_arguments as script text, while
 * FlowInstanceCreator only receives the relation and never reads it.
 */
package com.sollaza.workflow.core.template;

import com.sollaza.commons.design.DesignObject;
import com.sollaza.commons.design.annotation.DesignObjectEntity;

/**
 * <b>功能描述：</b>工作流线路关系。<br/>
 */
@DesignObjectEntity(typeName = "relation", groupName = "workflow")
public class RouteRelation extends DesignObject {
	private static final long serialVersionUID = 6368479353743767494L;
	/**
	 * f_type is a plain string; nothing here maps it to these names or to a computer class.
	 */
	public enum RelationTypes{FlowInstanceCreator,SameDepartment,SameCompany,DirectLeaders,UpperLeaders,Underlings,LowerUnderlings,HistoryProcessors,PreviousNodeProcessors,TargetNodeHistProcessors,Script}
	/**
	 * f_merge_type is likewise a string that this class never checks against these names.
	 */
	public enum RelationMergeTypes{InterSection,OuterSection}
	
	private String f_source;
	private String f_type;
	private String f_merge_type;
	private String f_arguments;
	public String getF_source() {
		return f_source;
	}
	public void setF_source(String f_source) {
		this.f_source = f_source;
	}
	public String getF_type() {
		return f_type;
	}
	public void setF_type(String f_type) {
		this.f_type = f_type;
	}
	public String getF_merge_type() {
		return f_merge_type;
	}
	public void setF_merge_type(String f_merge_type) {
		this.f_merge_type = f_merge_type;
	}
	public String getF_arguments() {
		return f_arguments;
	}
	public void setF_arguments(String f_arguments) {
		this.f_arguments = f_arguments;
	}
	
}
