/*
 * Carries the working state of one flow transition for the current thread: the flow log; the
 * source, current and next nodes; process logs to be created; routes passed and nodes processed;
 * the routes and users offered to callers; and the routes, per-node users and confirmation flag
 * that limit later steps. The static setDefinedRoutes and setDefinedProcessors write into the
 * context returned by get() and return that same context, so calls can be chained on one object.
 * Most other members are plain accessors over these fields.
 */
package com.sollaza.workflow.core;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.workflow.core.dao.FlowLog;
import com.sollaza.workflow.core.dao.ProcessLog;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Per-thread context shared by the steps of one flow transition. get() creates an instance lazily
 * for each thread, and set() installs a given one, such as the one each agent makes for itself.
 */
public class WfContextExchange implements Serializable{
    
    private static final long serialVersionUID = 2303076229682986390L;
    
    /**
     * The holder is private and no method in this class calls remove, so a thread keeps its
     * context across calls until set() installs another one.
     */
    private final static ThreadLocal<WfContextExchange> threadContext = new ThreadLocal<WfContextExchange>();
    /**
     * 标识本环境的各种信息，不可以在不同的线程中传递
     */
    private FlowLog env_flowlog; // 流实例对象
    private Node env_srcnode; // 起点节点对象
    private Node env_curnode; // 当前节点对象
    private Node env_nextnode; // 下一个节点对象  
    private List<ProcessLog> env_nextplogs = Lists.newArrayList(); // 将被创建的办理
    /**
     * Appended to by addPassedRoute and not cleared by init(), so routes accumulate across
     * transitions that share a context.
     */
    private List<Route> env_passedroutes = Lists.newArrayList(); 
    /**
     * Appended to by addProcessedNode; listProcessedNodes hands out this same list, so changes
     * made through it show up here.
     */
    private List<Node> env_processednodes = Lists.newArrayList(); 
    
    /**
     * 标识提供给用户查询的内容
     */
    // 发出该上下文的原节点所对应的可供流转的弧集及处理者集,已经创造好的上下文，使用时必须注意def_users内容在node切换时与curnode可能不一致
    private List<Route> def_routes = Lists.newArrayList();
    private List<User> def_users = Lists.newArrayList();
    
    /**
     * 用来限定下一步以及后续流转
     */
    private List<Route> spf_routes = Lists.newArrayList();
    /**
     * Keyed by node id in insertion order; a later specifyNodeProcessors call for the same id
     * replaces the earlier list, and an id that was never specified reads as null.
     */
    private Map<String,List<User>> spf_users = Maps.newLinkedHashMap();
    private boolean hasConfirmation;
    
    public WfContextExchange() {
    }

    /**
     * Each get() call returns this thread's single context, so both writes and the return value
     * refer to one object; the current node comes from the instance's template.
     */
    public static WfContextExchange setDefinedRoutes(INodeInstance curNodeInst, List<Route> routes) {
    	get().env_curnode = curNodeInst.getNodeObject();
        get().setDef_routes(routes);
        return get();
    }

    /**
     * Sets the next node rather than the current one, and stores the given list itself as
     * def_users.
     */
    public static WfContextExchange setDefinedProcessors(INodeInstance nextNodeInst, List<User> processors) {
    	get().setEnv_nextnode(nextNodeInst.getNodeObject());
        get().setDef_users(processors);
        return get();
    }

    public static WfContextExchange get() {
        if (threadContext.get() == null) {
            threadContext.set(new WfContextExchange());
        }
        return threadContext.get();
    }

    public void set() {
        threadContext.set(this);
    }

    /**
     * The null checks matter because setSpf_routes and setSpf_users can store null. env_nextplogs,
     * the passed routes, the processed nodes, def_routes and def_users are left as they were.
     */
    public void init() {
        env_flowlog = null;
        env_srcnode = null;
        env_curnode = null;
        env_nextnode = null; // 下一个节点对象
        if (spf_routes != null)
            spf_routes.clear();
        if (spf_users != null)
            spf_users.clear();
        hasConfirmation = false;
    }
    
    public void addPassedRoute(Route route)
    {
    	env_passedroutes.add(route);
    }
    
    public void setSourceNode(Node node)
    {
    	env_srcnode = node;
    }
    
    public void setTargetNode(Node node)
    {
    	env_nextnode = node;
    }
    
    public void setCurrentNode(Node node)
    {
    	env_curnode = node;
    }
    
    public List<Node> listProcessedNodes()
    {
    	return env_processednodes;
    }
    
    public void addProcessedNode(Node node)
    {
    	env_processednodes.add(node);
    }
    
    
    public List<User> getSpecifiedProcesssors(String nodeId)
    {
    	return spf_users.get(nodeId);
    }
    public void specifyNodeProcessors(String nodeId,List<User> users)
    {
    	spf_users.put(nodeId, users);
    }
    
    public void confirm(boolean confirm)
    {
    	hasConfirmation = confirm;
    }
    public boolean alreadyConfirm()
    {
    	return hasConfirmation;
    }

	public FlowLog getEnv_flowlog() {
		return env_flowlog;
	}

	public void setEnv_flowlog(FlowLog env_flowlog) {
		this.env_flowlog = env_flowlog;
	}
	
	public Node getEnv_srcnode() {
		return env_srcnode;
	}

	public List<ProcessLog> getEnv_nextplogs() {
		return env_nextplogs;
	}

	public void setEnv_nextplogs(List<ProcessLog> env_nextplogs) {
		this.env_nextplogs = env_nextplogs;
	}

	public Node getEnv_curnode() {
		return env_curnode;
	}

	public Node getEnv_nextnode() {
		return env_nextnode;
	}

	public void setEnv_nextnode(Node env_nextnode) {
		this.env_nextnode = env_nextnode;
	}

	public List<Route> getDef_routes() {
		return def_routes;
	}

	public void setDef_routes(List<Route> def_routes) {
		this.def_routes = def_routes;
	}

	public List<User> getDef_users() {
		return def_users;
	}

	public void setDef_users(List<User> def_users) {
		this.def_users = def_users;
	}

	public List<Route> getSpf_routes() {
		return spf_routes;
	}

	public void setSpf_routes(List<Route> spf_routes) {
		this.spf_routes = spf_routes;
	}

	public Map<String, List<User>> getSpf_users() {
		return spf_users;
	}

	public void setSpf_users(Map<String, List<User>> spf_users) {
		this.spf_users = spf_users;
	}

	public List<Route> getEnv_passedroutes() {
		return env_passedroutes;
	}

	public void setEnv_passedroutes(List<Route> env_passedroutes) {
		this.env_passedroutes = env_passedroutes;
	}
	
}
