/*
 * Holds keyed maps of flow, node and route event handlers, plus data-sync handlers, and hands out
 * one handler per id and version. Each lookup builds the key "<id>-<version>" and falls back to
 * the "default" entry when that key is absent. The constructor seeds default handlers for flows,
 * nodes and routes. The setters replace whole maps, so those defaults remain only if an injected
 * map carries its own "default" entry. The shared instance comes from the application context bean
 * "wf-eventfactory" and is cached in a static field after the first call.
 */
package com.sollaza.workflow.event;

import com.sollaza.commons.context.ContextHolder;
import com.sollaza.workflow.event.imp.NodeInstanceEventImpl;
import com.sollaza.workflow.event.imp.RouteInstanceEventImpl;
import com.sollaza.workflow.event.imp.WorkflowInstanceEventImpl;
import com.mixky.toolkit.MapTool;

import java.util.Map;

/**
 * Event 工厂。负责根据Workflow、Node、Route的id和version获取相对应的Event处理类。
 * 未登记对应“id-version”的处理类时，使用键为 default 的处理类。
 * <p>Example:<br>
 * For Flow Log Event:<br>
 * <code>
 * IWorkflowEvent flowEvent = EventFactory.instance().getFlowEventInstance(flowId, version);
 * </code>
 * <br>
 * For Node Log Event:<br>
 * <code>
 * INodeEvent nodeEvent = EventFactory.instance().getNodeEventInstance(nodeId, version);
 * </code>
 * <br>
 * For Route Log Event:<br>
 * <code>
 * IRouteEvent routeEvent = EventFactory.instance().getRouteEventInstance(routeId, version);
 * </code>
 * </p>
 */

public class EventFactory {

    private static EventFactory singleton;

    private Map<String, IWorkflowEvent> flowEvents = MapTool.newHashMap();
    private Map<String, INodeEvent> nodeEvents = MapTool.newHashMap();
    private Map<String, IRouteEvent> routeEvents = MapTool.newHashMap();
    /**
     * The constructor gives this map no default entry, so without an injected map
     * getDataSyncInstance returns null for every key.
     */
    private Map<String, IDataInstanceSync> dataSyncs = MapTool.newHashMap();

    public EventFactory() {
        flowEvents.put("default", new WorkflowInstanceEventImpl());
        nodeEvents.put("default", new NodeInstanceEventImpl());
        routeEvents.put("default", new RouteInstanceEventImpl());
    }

    public static EventFactory instance() {
        // The context is asked only while the cached field is null; a null answer is not kept, so
        // the next call asks again.
        if (singleton == null) {
            singleton = (EventFactory) ContextHolder.instance().getBean("wf-eventfactory");
        }
        return singleton;
    }

    public void setFlowEvents(Map<String, IWorkflowEvent> flowEvents) {
        this.flowEvents = flowEvents;
    }

    public void setNodeEvents(Map<String, INodeEvent> nodeEvents) {
        this.nodeEvents = nodeEvents;
    }

    public void setRouteEvents(Map<String, IRouteEvent> routeEvents) {
        this.routeEvents = routeEvents;
    }

    public void setDataSyncs(Map<String, IDataInstanceSync> dataSyncs) {
        this.dataSyncs = dataSyncs;
    }

    public IDataInstanceSync getDataSyncInstance(String flowId, int versionId) {
        // For flow "leave" and version 3 the key is "leave-3". The other getters build their keys
        // the same way from their own ids.
        String key = new StringBuilder().append(flowId).append("-").append(versionId).toString();
        if (!dataSyncs.containsKey(key)) {
            key = "default";
        }
        return dataSyncs.get(key);
    }

    /**
     * 获取Flow处理类
     */
    public IWorkflowEvent getFlowEventInstance(String flowId, int versionId) {
        String key = new StringBuilder().append(flowId).append("-").append(versionId).toString();
        if (!flowEvents.containsKey(key)) {
            key = "default";
        }
        return flowEvents.get(key);
    }

    /**
     * 获取节点事件处理类
     */
    public INodeEvent getNodeEventInstance(String nodeId, int versionId) {
        String key = new StringBuilder().append(nodeId).append("-").append(versionId).toString();
        if (!nodeEvents.containsKey(key)) {
            key = "default";
        }
        return nodeEvents.get(key);
    }

    /**
     * 获取路由事件处理类
     */
    public IRouteEvent getRouteEventInstance(String routeId, int versionId) {
        String key = new StringBuilder().append(routeId).append("-").append(versionId).toString();
        if (!routeEvents.containsKey(key)) {
            key = "default";
        }
        return routeEvents.get(key);
    }
}
