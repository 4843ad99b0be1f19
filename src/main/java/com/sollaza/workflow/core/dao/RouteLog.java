/*
 * Holds one row of t_asc_wf_route_log: one traversal of a template route within a flow run, with
 * plain getters and setters. createRouteInstEntity fills the id, creation time, f_flowlog_id,
 * route id and caption, and the template IDs of both end nodes.
 */
package com.sollaza.workflow.core.dao;

import com.sollaza.commons.dbac.annotation.Entity;

import java.util.Date;

/**
 * 流程连接日志
 */
@Entity(tableName = "t_asc_wf_route_log")
public class RouteLog extends InstanceEntity {
    /** 路由连接ID */
    private String f_route_id;
    /** 路由连接名称 */
    private String f_route_caption;
    /** 来源节点 */
    private String f_src_node_id;
    /**
     * Node-log ID of the source end. The builder leaves this and f_dest_nodelog_id at 0, so
     * linking a route to actual node visits needs the setters.
     */
    private long f_src_nodelog_id;
    /** 目标节点 */
    private String f_dest_node_id;
    private long f_dest_nodelog_id;
    /** 连接描述 */
    private String f_direction;
    /** 所属流程实例ID */
    private long f_flowlog_id;
    /**
     * Kept here with an overriding setter, so the builder's setF_create_time call lands in this
     * field and getF_create_time returns it.
     */
    private Date f_create_time;

    public String getF_route_id() {
        return f_route_id;
    }

    public void setF_route_id(String f_route_id) {
        this.f_route_id = f_route_id;
    }

    public String getF_route_caption() {
        return f_route_caption;
    }

    public void setF_route_caption(String f_route_caption) {
        this.f_route_caption = f_route_caption;
    }

    public String getF_src_node_id() {
        return f_src_node_id;
    }

    public void setF_src_node_id(String f_src_node_id) {
        this.f_src_node_id = f_src_node_id;
    }

    public long getF_src_nodelog_id() {
        return f_src_nodelog_id;
    }

    public void setF_src_nodelog_id(long f_src_nodelog_id) {
        this.f_src_nodelog_id = f_src_nodelog_id;
    }

    public String getF_dest_node_id() {
        return f_dest_node_id;
    }

    public void setF_dest_node_id(String f_dest_node_id) {
        this.f_dest_node_id = f_dest_node_id;
    }

    public long getF_dest_nodelog_id() {
        return f_dest_nodelog_id;
    }

    public void setF_dest_nodelog_id(long f_dest_nodelog_id) {
        this.f_dest_nodelog_id = f_dest_nodelog_id;
    }

    public String getF_direction() {
        return f_direction;
    }

    /**
     * The builder does not set it, so it is null on a new route log.
     */
    public void setF_direction(String f_direction) {
        this.f_direction = f_direction;
    }

    public long getF_flowlog_id() {
        return f_flowlog_id;
    }

    public void setF_flowlog_id(long f_flowlog_id) {
        this.f_flowlog_id = f_flowlog_id;
    }

    public Date getF_create_time() {
        return f_create_time;
    }

    @Override
    public void setF_create_time(Date f_create_time) {
        this.f_create_time = f_create_time;
    }
}
