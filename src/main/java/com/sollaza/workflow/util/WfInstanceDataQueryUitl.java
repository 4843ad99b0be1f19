/*
 * Looks up a workflow instance's log records by id through InstanceDataUtil and copies selected
 * fields into Gson JSON. Neither helper rethrows: when the id is not positive, or a
 * WorkflowException is raised, the exception is printed and an empty JSON container is returned.
 */
package com.sollaza.workflow.util;

import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * 本方法类，主要是根据流程日志id，查询相关流程日志信息，需要的话返回json格式数据
 *
 */
public class WfInstanceDataQueryUitl {

    /***
     * 根据流程日志id，获取流程日志基本信息
     * @param flowlogId 流程日志id
     * @return 查询结果
     */
    public static JsonObject getFlowlogEntry(long flowlogId) {
        JsonObject result = new JsonObject();

        // Zero or negative ids skip the lookup and return an empty object.
        if (flowlogId > 0) {
            try {
                FlowLog flLog = InstanceDataUtil.getFlowLog(flowlogId);
                // A missing record becomes a WorkflowException before any property is added, so
                // the caller gets an empty object.
                if (flLog == null) throw WorkflowException.forFlowlogNotExist(flowlogId);
                result.addProperty("f_flow_id", flLog.getF_flow_id());
                result.addProperty("f_flow_versionid", flLog.getF_flow_versionid());
                result.addProperty("f_state", flLog.getF_state());
            } catch (WorkflowException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 根据指定流程实例id，获取该流程所有步骤基本信息
     * @param flowlogId 流程实例id
     * @return 查询结果
     */
    public static JsonArray listNodeLogEntries(long flowlogId) {
        JsonArray result = new JsonArray();

        if (flowlogId > 0) {
            try {
                List<NodeLog> nlogs = InstanceDataUtil.listAllNodeLogs(flowlogId);
                for (int i = 0; i < nlogs.size(); i++) {
                    NodeLog nl = nlogs.get(i);
                    JsonObject nj = new JsonObject();
                    nj.addProperty("id", nl.getId());
                    // The JSON key is f_node_key but its value comes from the node id.
                    nj.addProperty("f_node_key", nl.getF_node_id());
                    nj.addProperty("f_node_caption", nl.getF_node_caption());
                    nj.addProperty("f_state", nl.getF_state());
                    result.add(nj);
                }
            } catch (WorkflowException e) {
                // A failing lookup leaves the array empty rather than propagating.
                e.printStackTrace();
            }
        }
        return result;
    }

}
