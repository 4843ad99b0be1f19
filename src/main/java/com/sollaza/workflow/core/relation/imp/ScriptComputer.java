/*
 * Resolves a route relation to users by running the relation's argument string as a script. The
 * flow log, relation, data id, data type and current user are bound in the script context under
 * those names. The script's return value is used directly as the user list.
 */
package com.sollaza.workflow.core.relation.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.script.util.EventScriptUtil;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.relation.IRelationComputer;
import com.sollaza.workflow.core.template.RouteRelation;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * <b>功能描述：</b>脚本计算。<br/>
 */
public class ScriptComputer implements IRelationComputer {

	@Override
	public List<User> compute(FlowLog flowlog, RouteRelation relation,
			String dataType, long dataId, User user) throws WorkflowException {
		String script = relation.getF_arguments();
		Map<String, Object> context = Maps.newHashMap();
		context.put("flowlog", flowlog);
		context.put("relation", relation);
		// The primitive id is boxed to a Long in the context map.
		context.put("dataId", dataId);
		context.put("dataType", dataType);
		context.put("user", user);
		try {
			// A non-List result throws ClassCastException inside the try, so it is wrapped like
			// any script error; element types are not checked here.
			return (List<User>) EventScriptUtil.execute(script, context);
		} catch (Exception e) {
			throw WorkflowException.forScriptExecuteFailure(e.getMessage(), e);
		}
	}

}
