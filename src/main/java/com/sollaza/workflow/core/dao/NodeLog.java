/*
 * Holds one row of t_asc_wf_node_log: one visit of a flow run to a template node, with plain
 * getters and setters over the column fields. createNodeInstEntity fills the id, creation time,
 * f_flowlog_id, node id and caption, and f_forknodelog_id for fork branches. Timing, handler,
 * processor and state fields stay null or 0 until set.
 */
package com.sollaza.workflow.core.dao;

import com.sollaza.commons.dbac.annotation.Entity;

import java.util.Date;

/**
 * 流程节点日志
 */
@Entity(tableName = "t_asc_wf_node_log")
public class NodeLog extends InstanceEntity {
    /** 流程节点ID */
    private String f_node_id;
    /** 流程节点名称 */
    private String f_node_caption;
    /** 流程到达节点时间 */
    private Date f_start_time;
    /** 流程到达节点处理人ID */
    private long f_start_userid;
    /** 流程结束处理节点时间 */
    private Date f_end_time;
    /** 节点处理结束处理人ID */
    private long f_end_userid;
    /** 节点处理人 */
    private String f_processors;
    /** 节点状态 */
    private String f_state;
    /** 所属流程日志ID */
    private long f_flowlog_id;
    /** Fork节点日志ID */
    private long f_forknodelog_id;

    public String getF_node_id() {
        return f_node_id;
    }

    public void setF_node_id(String f_node_id) {
        this.f_node_id = f_node_id;
    }

    public String getF_node_caption() {
        return f_node_caption;
    }

    public void setF_node_caption(String f_node_caption) {
        this.f_node_caption = f_node_caption;
    }

    public Date getF_start_time() {
        return f_start_time;
    }

    public void setF_start_time(Date f_start_time) {
        this.f_start_time = f_start_time;
    }

    public long getF_start_userid() {
        return f_start_userid;
    }

    public void setF_start_userid(long f_start_userid) {
        this.f_start_userid = f_start_userid;
    }

    public Date getF_end_time() {
        return f_end_time;
    }

    public void setF_end_time(Date f_end_time) {
        this.f_end_time = f_end_time;
    }

    public long getF_end_userid() {
        return f_end_userid;
    }

    public void setF_end_userid(long f_end_userid) {
        this.f_end_userid = f_end_userid;
    }

    public String getF_processors() {
        return f_processors;
    }

    public void setF_processors(String f_processors) {
        // Stored as a single String. The builder never fills it, so it is null on a new node log.
        this.f_processors = f_processors;
    }

    public String getF_state() {
        return f_state;
    }

    public void setF_state(String f_state) {
        this.f_state = f_state;
    }

    public long getF_flowlog_id() {
        return f_flowlog_id;
    }

    public void setF_flowlog_id(long f_flowlog_id) {
        // ProcessLog rows built from this node log copy this value, so it must be set before
        // createUserProcessInstEntity is called.
        this.f_flowlog_id = f_flowlog_id;
    }

    public long getF_forknodelog_id() {
        // It is 0 when the node log came from the three-argument builder overload; otherwise it
        // holds the ID of the fork node's log.
        return f_forknodelog_id;
    }

    public void setF_forknodelog_id(long f_forknodelog_id) {
        this.f_forknodelog_id = f_forknodelog_id;
    }
}
