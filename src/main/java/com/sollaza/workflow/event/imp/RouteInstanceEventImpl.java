/*
 * Default route event handler that runs scripts configured on route templates. Validation and the
 * forward and backward callbacks each load the route template by id with the flow log's version
 * and read the script stored under the matching RouteEventTypes name. The script runs with the
 * flow log id, flow id, flow version, route id, data type, data id and user. Only validate uses
 * the script's result.
 */
package com.sollaza.workflow.event.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.RouteLog;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.event.IRouteEvent;
import com.sollaza.workflow.event.RouteEventTypes;
import com.mixky.toolkit.MapTool;

import java.util.Map;

public class RouteInstanceEventImpl extends AbstractEventHandler implements IRouteEvent {

    @Override
    public boolean validate(FlowLog flowlog, String routeId, String dataType, long dataId, User user)
            throws WorkflowException {
        // With no script configured, a route always passes validation.
        boolean result = true;
        String script = getScript(routeId, flowlog.getF_flow_versionid(), RouteEventTypes.Validate);
        if (script != null && !"".equals(script)) {
            // Once a script exists, the default flips to failing, so the script must return a
            // Boolean to pass. Boolean true passes, while null, the string "true" or any other
            // non-Boolean object fails.
            result = false;
            Map<String, Object> context = MapTool.newHashMap();
            context.put("flowlogId", flowlog.getId());
            context.put("flowId", flowlog.getF_flow_id());
            context.put("flowVersionId", flowlog.getF_flow_versionid());
            context.put("routeId", routeId);
            // Here data type and id come from the arguments, whereas the node handler takes them
            // from the flow log.
            context.put("dataType", dataType);
            context.put("dataId", dataId);
            context.put("user", user);

            Object obj = executeScript(context, script);
            if (obj != null && (obj instanceof Boolean || obj.getClass().equals(boolean.class)))
                result = (Boolean) obj;
        }
        return result;
    }

    @Override
    public void onForward(FlowLog flowlog, RouteLog routeLog, String dataType, long dataId, User user)
            throws WorkflowException {
        String script = getScript(routeLog.getF_route_id(), flowlog.getF_flow_versionid(), RouteEventTypes.Forward);
        if (script != null && !"".equals(script)) {
            Map<String, Object> context = MapTool.newHashMap();
            context.put("flowlogId", flowlog.getId());
            context.put("flowId", flowlog.getF_flow_id());
            context.put("flowVersionId", flowlog.getF_flow_versionid());
            context.put("routeId", routeLog.getF_route_id());
            context.put("dataType", dataType);
            context.put("dataId", dataId);
            context.put("user", user);
            executeScript(context, script);
        }
    }

    @Override
    public void onBackward(FlowLog flowlog, RouteLog routeLog, String dataType, long dataId, User user)
            throws WorkflowException {
        String script = getScript(routeLog.getF_route_id(), flowlog.getF_flow_versionid(), RouteEventTypes.Backward);
        if (script != null && !"".equals(script)) {
            Map<String, Object> context = MapTool.newHashMap();
            context.put("flowlogId", flowlog.getId());
            context.put("flowId", flowlog.getF_flow_id());
            context.put("flowVersionId", flowlog.getF_flow_versionid());
            context.put("routeId", routeLog.getF_route_id());
            context.put("dataType", dataType);
            context.put("dataId", dataId);
            context.put("user", user);
            executeScript(context, script);
        }
    }

    /**
     * A missing route template raises WorkflowException before any script lookup, so validate,
     * onForward and onBackward all fail for an unknown route id even when no events are
     * configured.
     */
    private String getScript(String routeId, int versionId, RouteEventTypes event) throws WorkflowException {
        Route route = getRouteObj(routeId, versionId);
        if (route == null)
            throw WorkflowException.forRouteObjNotExist(routeId, versionId);
        return getScript(route.getF_events(), event);
    }

    private Route getRouteObj(String routeId, int versionId) {
        return WorkflowObjectUtil.getRouteObject(routeId, versionId);
    }
}
