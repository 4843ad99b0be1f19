/*
 * Resolves a route relation to the single user who started the flow instance. It reads the start
 * user id from the flow log and looks it up through the organization service. A zero id is
 * rejected, and organization lookup failures are rethrown as route-relation compute failures.
 */
package com.sollaza.workflow.core.relation.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.organization.exception.OrganizationException;
import com.sollaza.commons.organization.service.OrganizationService;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.relation.IRelationComputer;
import com.sollaza.workflow.core.template.RouteRelation;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <b>功能描述：</b>实例创建人。<br/>
 */
public class FlowInstanceCreator implements IRelationComputer {

	@Override
	public List<User> compute(FlowLog flowlog, RouteRelation relation,
			String dataType, long dataId, User user) throws WorkflowException {
		try {
			// Zero is taken as "no creator recorded"; the relation, data type, data id and current
			// user parameters are never read.
			if(flowlog.getF_start_userid() == 0)
				throw WorkflowException.forIllegalArgument("流程实例参数错误,未指定实例创建人");
			
			User creator = OrganizationService.instance().getUserById(flowlog.getF_start_userid());
			// Returns a mutable one-element list holding whatever the lookup returned.
			return Lists.newArrayList(creator);
		} catch (OrganizationException e) {
			throw WorkflowException.forRouteRelationComputeFailure(e.getMessage(), e);
		}
	}

}
