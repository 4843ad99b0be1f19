/*
 * Works out which users should process a workflow node. computeNodeProcessors starts from the
 * users the node's own rules yield. If the incoming route also yields users, it merges the two
 * lists in the way the node's merge setting selects. listUsers turns flow roles into users: it
 * looks up each role's mappings for the current application and parses each mapping's
 * authorization expression.
 */
package com.sollaza.workflow.core.util;

import com.sollaza.commons.application.entity.Application;
import com.sollaza.commons.application.exception.ApplicationException;
import com.sollaza.commons.application.service.ApplicationService;
import com.sollaza.commons.context.ContextVariableTypes;
import com.sollaza.commons.context.ContextVariablesParser;
import com.sollaza.commons.organization.UserExpression;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.organization.exception.OrganizationException;
import com.sollaza.commons.wfrolemapping.entity.WorkFlowRoleMapping;
import com.sollaza.commons.wfrolemapping.exception.WorkFlowRoleMappingException;
import com.sollaza.commons.wfrolemapping.service.WorkFlowRoleMappingService;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.INodeInstance;
import com.sollaza.workflow.core.IRouteInstance;
import com.sollaza.workflow.core.IWorkflowInstance;
import com.sollaza.workflow.core.template.FlowRole;
import com.sollaza.workflow.core.template.RouteRelation;
import com.google.common.collect.Lists;
import com.mixky.toolkit.ListTool;

import java.util.List;

public class ProcessorUtil {

	
	public static List<User> computeNodeProcessors(IWorkflowInstance wfInst, IRouteInstance routeInst, INodeInstance nodeInst, User user) throws WorkflowException {
		List<User> rUsers = routeInst.computeRelationProcessors(user,nodeInst,wfInst);
		List<User> nUsers = nodeInst.computeProcessors(user);
		List<User> processors = Lists.newArrayList();
		// processors starts empty and is filled from the node's list through ListTool.outersection
		// before any route users are merged in.
		ListTool.outersection(processors, nUsers);
		// When the route yields no users, the list built from the node is returned and
		// f_route_merge is never read.
		if (rUsers.size() > 0) {
			// valueOf throws IllegalArgumentException for a string that names no constant; the
			// default branch covers any other constant of the enum.
			RouteRelation.RelationMergeTypes mergeType = RouteRelation.RelationMergeTypes.valueOf(nodeInst.getNodeObject().getF_route_merge());
			switch (mergeType) {
			case InterSection:
				ListTool.intersection(processors, rUsers);
				break;
			case OuterSection:
				ListTool.outersection(processors, rUsers);
				break;
			default:
				throw WorkflowException.forNodeMergeTypeUnkown(nodeInst.getNodeObject().getId(),mergeType.toString());
			}
		}
		return processors;
	}
	
	public static List<User> listUsers(List<FlowRole> roles) throws WorkflowException {
		List<User> users = Lists.newArrayList();
		if(roles==null)
			throw WorkflowException.forIllegalArgument("flow role is not specified");
		// The application key comes from the AppId context variable; a key that finds no
		// application is reported as an illegal argument.
		String appId=ContextVariablesParser.instance().get(ContextVariableTypes.AppId.toString());
		try {
			Application app=ApplicationService.instance().getApplicationByKey(appId);
			if(app==null)
				throw WorkflowException.forIllegalArgument("application["+appId+"] is not exist");
			long appid=app.getId();
			for(int i=0;i<roles.size();i++){
				// Null entries in roles are skipped, and an empty roles list yields an empty user
				// list.
				if(roles.get(i)!=null){
					String roleKey=roles.get(i).getId();
					List<WorkFlowRoleMapping> mappings=WorkFlowRoleMappingService.instance().findByAppAndKey(appid, roleKey);
					for(WorkFlowRoleMapping m:mappings){
						ListTool.linkList(users, UserExpression.parseUsers(m.getF_auth_expression()), true);
					}
				}
			}
			return users;
		} catch (ApplicationException e) {
			throw WorkflowException.forApplicationServiceException(e.getMessage(), e);
		} catch (WorkFlowRoleMappingException e) {
			throw WorkflowException.forRoleMappingException(e.getMessage(), e);
		} catch (OrganizationException e) {
			throw WorkflowException.forOrganizationException(e);
		}
	}
	
}
