/*
 * Builds workflow, node, route and user-processing instances, either fresh from a template or
 * reloaded from stored logs. Loaders read a log through InstanceDataUtil, fetch the template
 * through WorkflowObjectUtil using the version id stored on the flow log, and then pick a concrete
 * class by switching on the template's type string. Creators check the type string first and throw
 * a WorkflowException when it is missing or does not suit the method. The transition overload of
 * createNodeInst calls loadNodeInst to reuse an existing join node rather than create a second
 * one.
 */
package com.sollaza.workflow.core;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.WorkflowException;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.NodeLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.imp.EndNodeInstance;
import com.sollaza.workflow.core.imp.ForkNodeInstance;
import com.sollaza.workflow.core.imp.JoinNodeInstance;
import com.sollaza.workflow.core.imp.ProcessNodeInstance;
import com.sollaza.workflow.core.imp.ReadUserProcessInstance;
import com.sollaza.workflow.core.imp.RouteInstance;
import com.sollaza.workflow.core.imp.ScriptNodeInstance;
import com.sollaza.workflow.core.imp.StartNodeInstance;
import com.sollaza.workflow.core.imp.SubWorkflowInstance;
import com.sollaza.workflow.core.imp.UserProcessInstance;
import com.sollaza.workflow.core.imp.WorkFlowInstance;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.util.InstanceDataUtil;
import com.sollaza.workflow.core.util.WorkflowObjectUtil;

import java.util.List;

/**
 * 创建各类流程实例的实例工厂
 */
public class InstanceFactory {
    
    private static InstanceFactory singleton = null;

    public static InstanceFactory instance() {
        if (singleton == null) {
            return new InstanceFactory();
        }
        return singleton;
    }
    
    /**
     * Finds the node log currently active on the flow log, then this user's processing log on that
     * node, and passes its id to the three-argument overload; if either log is missing, a
     * WorkflowException is thrown before any instance is built.
     */
    public IWorkflowInstance loadWfInst(long flowlogId,User user) throws WorkflowException {
        NodeLog nlog = InstanceDataUtil.getFlowCurrentNodelog(flowlogId);
        if (nlog == null) throw WorkflowException.forCurrentNodeNotExist(flowlogId);
        ProcessLog plog = InstanceDataUtil.getProcessingLog(nlog.getId(), user.getId());
        if (plog == null) throw WorkflowException.forUserProcesslogNotExist(flowlogId, user.getId());
        return loadWfInst(flowlogId, plog.getId(), user);
    }

    /**
     * Loads the flow log and fetches the template by the flow id and version id stored on it, so a
     * running instance is rebuilt against the template version recorded on its log.
     */
    public IWorkflowInstance loadWfInst(long flowlogId, long processLogId, User user) throws WorkflowException {
        FlowLog flowlog = InstanceDataUtil.getFlowLog(flowlogId);
        if (flowlog == null) throw WorkflowException.forFlowlogNotExist(flowlogId);

        Flow flow =
                WorkflowObjectUtil.getFlowObject(flowlog.getF_flow_id(), flowlog.getF_flow_versionid());
        if (flow == null)
            throw WorkflowException.forFlowObjNotExist(flowlog.getF_flow_id(), flowlog.getF_flow_versionid());

        IWorkflowInstance wfInst = null;
        // Enum.valueOf throws IllegalArgumentException for a type string that names no FlowTypes
        // constant; only MainWorkflow and SubWorkflow are built, and any other constant reaches
        // the default and throws forFlowTypeUnkown.
        Flow.FlowTypes type = Flow.FlowTypes.valueOf(flow.getF_type());
        switch (type) {
            case MainWorkflow:
                wfInst = new WorkFlowInstance(flowlogId, processLogId, user);
                break;
            case SubWorkflow:
                wfInst = new SubWorkflowInstance(flowlogId, processLogId, user);
                break;
            default:
                throw WorkflowException.forFlowTypeUnkown(flow.getId(), type.toString());
        }

        return wfInst;
    }

    /**
     * 建立流实例
     * 
     * @param wfObj 模版对象
     * @param dataType 流所对应数据的数据类型
     * @param dataId 流所对应数据的数据ID
     * @param user 建立流实例的用户
     * @throws WorkflowException
     */
    public IWorkflowInstance createWfInst(Flow wfObj, String dataType, long dataId, User user)
            throws WorkflowException {
        // The null check runs before valueOf because Enum.valueOf throws NullPointerException on a
        // null name, which would surface as an unchecked exception instead of
        // forFlowTypeNotDefine.
        if (wfObj.getF_type() == null) throw WorkflowException.forFlowTypeNotDefine(wfObj.getId());

        Flow.FlowTypes flowType = Flow.FlowTypes.valueOf(wfObj.getF_type());
        // Only a MainWorkflow template may start a top-level instance; a SubWorkflow template
        // throws forIllegalFlowType here and has to go through createSubWfInst.
        if (flowType != Flow.FlowTypes.MainWorkflow)
            throw WorkflowException.forIllegalFlowType(wfObj.getId(), wfObj.getF_type());

        return new WorkFlowInstance(wfObj, dataType, dataId, user);
    }

    /**
     * 建立子流实例
     * 
     * @param wfObj 模版对象
     * @param parentLogId 父级记录ID
     * @param user 建立流实例的用户
     * @throws WorkflowException
     */
    public IWorkflowInstance createSubWfInst(Flow wfObj, long parentLogId, User user)
            throws WorkflowException {
        if (wfObj.getF_type() == null) throw WorkflowException.forFlowTypeNotDefine(wfObj.getId());

        Flow.FlowTypes flowType = Flow.FlowTypes.valueOf(wfObj.getF_type());
        // Mirrors createWfInst: only a SubWorkflow template is accepted, and the new instance is
        // tied to parentLogId instead of a data type and id.
        if (flowType != Flow.FlowTypes.SubWorkflow)
            throw WorkflowException.forIllegalFlowType(wfObj.getId(), wfObj.getF_type());

        return new SubWorkflowInstance(wfObj, parentLogId, user);
    }

    /**
     * 从数据库中加载指定节点实例
     * 
     * @param nodeLogId 节点实例记录ID
     * @param user 用户
     * @throws WorkflowException
     */
    public INodeInstance loadNodeInst(long nodeLogId, User user) throws WorkflowException {

        // Rebuilds a node instance in three lookups: the node log, then its flow log, then the
        // node template under that flow log's version id; each missing record throws its own
        // WorkflowException naming the id that failed.
        NodeLog nlog = InstanceDataUtil.getNodeLog(nodeLogId);
        if (nlog == null) throw WorkflowException.forNodelogNotExist(nodeLogId);

        FlowLog flog = InstanceDataUtil.getFlowLog(nlog.getF_flowlog_id());
        if (flog == null) throw WorkflowException.forFlowlogNotExist(nlog.getF_flowlog_id());

        Node node =
                WorkflowObjectUtil.getNodeObject(nlog.getF_node_id(), flog.getF_flow_versionid());
        if (node == null) throw WorkflowException.forNodeObjNotExist(nlog.getF_node_id());

        INodeInstance nodeInst = null;
        // Six node types are handled here; a type string that names no NodeTypes constant makes
        // valueOf throw IllegalArgumentException before the switch runs.
        Node.NodeTypes type = Node.NodeTypes.valueOf(node.getF_type());
        switch (type) {
            case StartNode:
                nodeInst = new StartNodeInstance(nodeLogId, user);
                break;
            case EndNode:
                nodeInst = new EndNodeInstance(nodeLogId, user);
                break;
            case ScriptNode:
                nodeInst = new ScriptNodeInstance(nodeLogId, user);
                break;
            case ForkNode:
                nodeInst = new ForkNodeInstance(nodeLogId, user);
                break;
            case JoinNode:
                nodeInst = new JoinNodeInstance(nodeLogId, user);
                break;
            case ProcessNode:
                nodeInst = new ProcessNodeInstance(nodeLogId, user);
                break;
            default:
                throw WorkflowException.forNodeTypeUnkown(node.getId(), type.toString());
        }
        // Construction takes only the log id and the user; loadInstData is called with the same
        // pair before returning, so callers get the instance only after it has run.
        nodeInst.loadInstData(nodeLogId, user);

        return nodeInst;
    }

    /**
     * 建立流下的初始节点实例
     * 
     * @param nodeObj 节点模版
     * @param flowlog 流实例
     * @param user 建立节点实例的用户
     * @throws WorkflowException
     */
    public INodeInstance createNodeInst(Node nodeObj, FlowLog flowlog, User user)
            throws WorkflowException {
        // Builds any of six node types from the template, the flow log and the user alone, with no
        // preceding node log, unlike the four-argument overload.
        if (nodeObj.getF_type() == null)
            throw WorkflowException.forNodeTypeNotDefine(nodeObj.getId());

        INodeInstance nodeInst = null;
        Node.NodeTypes nodeType = Node.NodeTypes.valueOf(nodeObj.getF_type());
        switch (nodeType) {
            case StartNode:
                nodeInst = new StartNodeInstance(nodeObj, flowlog, user);
                break;
            case EndNode:
                nodeInst = new EndNodeInstance(nodeObj, flowlog, user);
                break;
            case ForkNode:
                nodeInst = new ForkNodeInstance(nodeObj, flowlog, user);
                break;
            case JoinNode:
                nodeInst = new JoinNodeInstance(nodeObj, flowlog, user);
                break;
            case ScriptNode:
                nodeInst = new ScriptNodeInstance(nodeObj, flowlog, user);
                break;
            case ProcessNode:
            	nodeInst = new ProcessNodeInstance(nodeObj, flowlog, user);
                break;
            default:
                throw WorkflowException.forNodeTypeUnkown(nodeObj.getId(), nodeType.toString());
        }

        return nodeInst;
    }

    /**
     * 建立节点流转处的节点实例
     * 
     * @param nodeObj 节点模版
     * @param flowlog 流实例
     * @param user 建立节点实例的用户
     * @throws WorkflowException
     */
    public INodeInstance createNodeInst(Node nodeObj, FlowLog flowlog, NodeLog fNodelog, User user)
            throws WorkflowException {
        // Handles a node reached by a transition from fNodelog: only End, Join, Script and Process
        // nodes are accepted, so a StartNode or ForkNode target falls to the default and throws
        // forNodeTypeUnkown. EndNode ignores fNodelog and uses the same constructor as the
        // start-time overload.
        if (nodeObj.getF_type() == null)
            throw WorkflowException.forNodeTypeNotDefine(nodeObj.getId());

        INodeInstance nodeInst = null;
        Node.NodeTypes nodeType = Node.NodeTypes.valueOf(nodeObj.getF_type());
        switch (nodeType) {
            case EndNode:
                nodeInst = new EndNodeInstance(nodeObj, flowlog, user);
                break;
            case JoinNode:
                // 聚合节点：判断聚合节点是否已存在，如不存在则创建
                NodeLog nlog =
                        InstanceDataUtil.getProcessingJoinNodeLog(fNodelog.getId(), nodeObj.getId());
                if (nlog != null) {
                    nodeInst = loadNodeInst(nlog.getId(), user);
                } else {
                    nodeInst = new JoinNodeInstance(nodeObj, flowlog, fNodelog, user);
                }
                break;
            case ScriptNode:
                nodeInst = new ScriptNodeInstance(nodeObj, flowlog, fNodelog, user);
                break;
            case ProcessNode:
                nodeInst = new ProcessNodeInstance(nodeObj, flowlog, fNodelog, user);
                break;
            default:
                throw WorkflowException.forNodeTypeUnkown(nodeObj.getId(), nodeType.toString());
        }

        return nodeInst;
    }

    /**
     * 创建流程流转实例
     * 
     * @throws WorkflowException
     */
    public IRouteInstance createRouteInst(Route routeObj, FlowLog flowlog, User user)
            throws WorkflowException {

        return new RouteInstance(routeObj, flowlog, user);
    }
    
    /**
     * Builds a new processing entry for processor on nodeLog: MainProcess gives
     * UserProcessInstance and Reader gives ReadUserProcessInstance, and each receives upType.
     * AssistProcess throws UnsupportedOperationException, which is unchecked and lies outside the
     * declared WorkflowException.
     */
    public IUserProcessInstance createUserProcessInst(NodeLog nodeLog, User processor, UserProcessTypes upType) throws WorkflowException 
    {
    	IUserProcessInstance upInst = null;
    	switch(upType)
    	{
	    	case MainProcess:
	    		upInst = new UserProcessInstance(nodeLog, processor, upType);
	    		break;
	    	case AssistProcess:
	    		throw new UnsupportedOperationException("AssistProcess");
	    	case Reader:
	    		upInst = new ReadUserProcessInstance(nodeLog, processor, upType);
	    		break;
	    	default:
	    		throw  WorkflowException.forUserProcessTypeUnkown(upType.toString());    		
    	}
    	
    	return upInst;
    }
    
    /**
     * 加载用户在指定节点实例上唯一的办理实例
     * 
     * @param nodeLog 节点实例记录
     * @param user 用户
     * @throws WorkflowException 
     */
    public IUserProcessInstance loadUserProcessInst(NodeLog nodeLog,User user) throws WorkflowException
    {
    	// The user must have exactly one processing log on the node: two or more throw
    	// forAmbiguousProcessLog, and none throws forUsersProcessLogNotExist. Both messages name
    	// the node as its caption followed by its id in brackets, e.g. caption Approve with id n7
    	// gives Approve(n7).
    	List<ProcessLog> plogs = InstanceDataUtil.findUserProcessingLog(nodeLog.getId(),user.getId());
    	if(plogs.size()>1)
        	throw WorkflowException.forAmbiguousProcessLog(nodeLog.getF_node_caption()+"("+nodeLog.getF_node_id()+")",user.getF_caption());
    	else if(plogs.size() == 0)
    		throw WorkflowException.forUsersProcessLogNotExist(nodeLog.getF_node_caption()+"("+nodeLog.getF_node_id()+")",user.getF_caption());
    	// The stored type string picks the class as in createUserProcessInst, but the instance is
    	// built from the loaded process log rather than from the node log and the user.
    	UserProcessTypes upType = UserProcessTypes.valueOf(plogs.get(0).getF_process_type());
    	IUserProcessInstance upInst = null;
    	switch(upType)
    	{
	    	case MainProcess:
	    		upInst = new UserProcessInstance(plogs.get(0));
	    		break;
	    	case AssistProcess:
	    		throw new UnsupportedOperationException("AssistProcess");
	    	case Reader:
	    		upInst = new ReadUserProcessInstance(plogs.get(0));
	    		break;
	    	default:
	    		throw  WorkflowException.forUserProcessTypeUnkown(upType.toString());    		
    	}
    	
    	return upInst;    	
    }
    
    public IUserProcessInstance loadUserProcessInst(long upId, User user) throws WorkflowException 
    {
    	ProcessLog plog = InstanceDataUtil.getProcessLog(upId);
    	if(plog == null)
    		throw WorkflowException.forProcesslogNotExist(upId);
    	// Null and empty type strings are rejected here with forIllegalArgument, because valueOf
    	// would otherwise throw NullPointerException for null and IllegalArgumentException for an
    	// empty string.
    	if(plog.getF_process_type() == null||"".equals(plog.getF_process_type()))
    		throw WorkflowException.forIllegalArgument("\u529e\u7406\u5b9e\u4f8b\u6570\u636e\u672a\u63d0\u4f9b\u529e\u7406\u7c7b\u578b");
    	UserProcessTypes upType = UserProcessTypes.valueOf(plog.getF_process_type());
    	IUserProcessInstance upInst = null;
    	// Unlike the NodeLog overload, every type here, AssistProcess and Reader included, is
    	// built as a plain UserProcessInstance from the log.
    	switch(upType)
    	{
	    	case MainProcess:
	    	case AssistProcess:
	    	case Reader:
	    		upInst = new UserProcessInstance(plog);
	    		break;
	    	default:
	    		throw  WorkflowException.forUserProcessTypeUnkown(upType.toString());    		
    	}
    	
    	return upInst;
    }
}
