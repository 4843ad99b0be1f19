/*
 * Default node event handler that runs scripts configured on node templates. Each of the four
 * callbacks loads the node template named by the node log and picks the server script stored under
 * the matching NodeEventTypes name. When that script is non-empty, it runs with the node id, flow
 * log id, node log id, the flow's data type and data id, and the acting user. Script results are
 * ignored; only failures, raised as WorkflowException, reach the caller.
 */
package com.sollaza.workflow.event.imp;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;
import com.sollaza.workflow.event.INodeEvent;
import com.sollaza.workflow.event.NodeEventTypes;
import com.mixky.toolkit.MapTool;

import java.util.List;
import java.util.Map;

public class NodeInstanceEventImpl extends AbstractEventHandler implements INodeEvent {

    @Override
    public void onCreated(FlowLog flog, NodeLog nodelog, List<User> processors, User user)
            throws WorkflowException {
        // The template is looked up with the flow log's version. A missing template throws before
        // the events are read, even when no script would have run.
        String script = getScript(nodelog.getF_node_id(), flog.getF_flow_versionid(), NodeEventTypes.Created);
        // Null and empty both mean no script is configured, and the callback then does nothing.
        if (script != null && !"".equals(script)) {
            Map<String, Object> context = MapTool.newHashMap();
            context.put("nodeId", nodelog.getF_node_id());
            context.put("flowlogId", flog.getId());
            context.put("nodelogId", nodelog.getId());
            context.put("dataType", flog.getF_data_type());
            context.put("dataId", flog.getF_data_id());
            context.put("user", user);
            // An exception from the script, or an exception object it returns, comes out here as
            // WorkflowException and propagates to whoever fired the event.
            executeScript(context, script);
        }
    }

    @Override
    public void onStarted(FlowLog flog, NodeLog nodelog, User user) throws WorkflowException {
        String script = getScript(nodelog.getF_node_id(), flog.getF_flow_versionid(), NodeEventTypes.Started);
        if (script != null && !"".equals(script)) {
            Map<String, Object> context = MapTool.newHashMap();
            context.put("nodeId", nodelog.getF_node_id());
            context.put("flowlogId", flog.getId());
            context.put("nodelogId", nodelog.getId());
            context.put("dataType", flog.getF_data_type());
            context.put("dataId", flog.getF_data_id());
            context.put("user", user);
            executeScript(context, script);
        }
    }

    @Override
    public void onCompleted(FlowLog flog, NodeLog nodelog, User user) throws WorkflowException {
        String script = getScript(nodelog.getF_node_id(), flog.getF_flow_versionid(), NodeEventTypes.Completed);
        if (script != null && !"".equals(script)) {
            Map<String, Object> context = MapTool.newHashMap();
            context.put("nodeId", nodelog.getF_node_id());
            context.put("flowlogId", flog.getId());
            context.put("nodelogId", nodelog.getId());
            context.put("dataType", flog.getF_data_type());
            context.put("dataId", flog.getF_data_id());
            context.put("user", user);
            executeScript(context, script);
        }
    }

    @Override
    public void onCanceled(FlowLog flog, NodeLog nodelog, User user) throws WorkflowException {
        String script = getScript(nodelog.getF_node_id(), flog.getF_flow_versionid(), NodeEventTypes.Canceled);
        if (script != null && !"".equals(script)) {
            Map<String, Object> context = MapTool.newHashMap();
            context.put("nodeId", nodelog.getF_node_id());
            context.put("flowlogId", flog.getId());
            context.put("nodelogId", nodelog.getId());
            context.put("dataType", flog.getF_data_type());
            context.put("dataId", flog.getF_data_id());
            context.put("user", user);
            executeScript(context, script);
        }
    }

    /**
     * Package-private overload that puts the template lookup in front of the inherited JSON
     * reader. Created, Started, Completed and Canceled are read from keys of the same names under
     * "server".
     */
    String getScript(String nodeId, int versionId, NodeEventTypes event) throws WorkflowException {
        Node node = getNodeObj(nodeId, versionId);
        if (node == null)
            throw WorkflowException.forNodeObjNotExist(nodeId);
        return getScript(node.getF_events(), event);
    }

    private Node getNodeObj(String nodeId, int versionId) {
        return WorkflowObjectUtil.getNodeObject(nodeId, versionId);
    }

}
