/*
 * Marks a workflow role as a design object typed "flowrole" in the workflow group; it adds no
 * state or behavior beyond serialVersionUID.
 */
package com.sollaza.workflow.core.template;

import com.sollaza.commons.design.DesignObject;
import com.sollaza.commons.design.annotation.DesignObjectEntity;

/**
 * <b>功能描述：</b>工作流角色.<br/>
 */
@DesignObjectEntity(typeName = "flowrole", groupName = "workflow")
public class FlowRole extends DesignObject {
	private static final long serialVersionUID = -1422091246498615081L;
}
