/*
 * Static helpers that read a flow template's nodes and routes, and that load design objects by id
 * through the shared DesignObjectFactory. getBeginNode chains the others. It scans the flow's
 * nodes for the start node, takes that node's routes, and requires exactly one route so it can
 * return that route's destination node. The id-based getters cast whatever the factory returns to
 * the expected template type.
 */
package com.sollaza.workflow.core.util;

import com.sollaza.commons.design.DesignObjectFactory;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.mixky.toolkit.ListTool;

import java.util.List;

public class WorkflowObjectUtil {

    public static Node getStartNode(Flow flowObj) {
        List<Node> nodes = flowObj.getF_nodes();
        Node sNode = null;
        // The scan does not stop at a match, so if several nodes have the start type the last one
        // wins. Enum valueOf throws IllegalArgumentException when a node's type string names no
        // NodeTypes constant.
        for (int i = 0; i < nodes.size(); i++) {
            if (Node.NodeTypes.valueOf(nodes.get(i).getF_type()) == Node.NodeTypes.StartNode) {
                sNode = nodes.get(i);
            }
        }
        // Null when no node has the start type; getBeginNode turns that case into an exception.
        return sNode;
    }

    public static Node getEndNode(Flow flowObj) {
        List<Node> nodes = flowObj.getF_nodes();
        Node eNode = null;
        for (int i = 0; i < nodes.size(); i++) {
            if ((Node.NodeTypes.valueOf(nodes.get(i).getF_type())) == Node.NodeTypes.EndNode) {
                eNode = nodes.get(i);
            }
        }
        return eNode;
    }

    /**
     * Resolves the first node a new instance moves to. A missing start node, zero routes and more
     * than one route each raise a different WorkflowException. Only a start node with exactly one
     * outgoing route yields a node.
     */
    public static Node getBeginNode(Flow flowObj, User user) throws WorkflowException {
        Node sNode = getStartNode(flowObj);
        if (sNode == null) {
            throw WorkflowException.forStartNodeNotDefine(flowObj.getId(), flowObj.getF_version());
        }
        List<Route> routes = listRoutes(sNode, user);
        if (routes == null || routes.size() == 0) {
            throw WorkflowException.forNoRoutesDefine(sNode.getId());
        } else {
            if (routes.size() > 1) {
                throw WorkflowException.forAmbiguousTarget(sNode.getId());
            } else {
                return routes.get(0).getF_i_dest_node();
            }
        }
    }

    public static List<Route> listRoutes(Node node, User user) {
        return node.getF_routes();
    }

    public static Flow getFlowObject(String flowId, int versionId) {
        return (Flow) DesignObjectFactory.instance().getObject(flowId);
    }

    public static Node getNodeObject(String nodeId, int versionId) {
        return (Node) DesignObjectFactory.instance().getObject(nodeId);
    }

    public static Node getNodeObject(String nodeId, Flow flowObj) {
        return (Node) DesignObjectFactory.instance().getObject(nodeId);
    }

    public static Route getRouteObject(String routeId, int versionId) {
        return (Route) DesignObjectFactory.instance().getObject(routeId);
    }

    public static List<Node> listNodes(Flow flowTemplate) {
        return flowTemplate.getF_nodes();
    }

    public static List<Route> listRoutes(Flow flowTemplate, User user) {
        // Starts from a new list, so the flow's own node route lists are not touched while the
        // routes of every node are gathered through ListTool.linkList.
        List<Route> routes = ListTool.newArrayList();
        List<Node> nodes = listNodes(flowTemplate);
        for (Node n : nodes) {
            ListTool.linkList(routes, n.getF_routes(), true);
        }
        return routes;
    }
}
