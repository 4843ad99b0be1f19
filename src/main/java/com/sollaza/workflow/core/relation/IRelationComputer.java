/*
 * Declares how a route relation is resolved into the users it selects.
 */
package com.sollaza.workflow.core.relation;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.template.RouteRelation;

import java.util.List;

/**
 * 引用关系计算接口
 */
public interface IRelationComputer {

	/**
	 * Returns the users a relation selects for the flow log and business record given by data type
	 * and id, seen from the given user.
	 */
	List<User> compute(FlowLog flowlog, RouteRelation relation, String dataType,long dataId,User user) throws WorkflowException;
}
