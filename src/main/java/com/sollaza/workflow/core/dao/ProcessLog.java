/*
 * Holds one row of t_asc_wf_process_log: one user's assignment at one node visit, with plain
 * getters and setters. createUserProcessInstEntity takes the flow-log, node and node-log IDs from
 * a NodeLog, and also fills the id, creation time, process type and the assigned user's ID and
 * name. State, start and end times and the acting user's ID and name stay null or 0 until set.
 */
package com.sollaza.workflow.core.dao;

import com.sollaza.commons.dbac.annotation.Entity;

import java.util.Date;

/**
 * 流程节点处理人日志
 */
@Entity(tableName = "t_asc_wf_process_log")
public class ProcessLog extends InstanceEntity {
    /** 流程节点ID */
    private String f_node_id;
    /** 流程节点处理人Id */
    private long f_user_id;
    /** 流程节点处理人名称 */
    private String f_user_name;
    /** 流程节点处理人处理状态 */
    private String f_state;
    /** 流程节点处理人处理类型 */
    private String f_process_type;
    /** 流程节点处理人操作用户ID */
    private long f_process_userid;
    /** 流程节点处理人操作用户名称 */
    private String f_process_username;
    /** 流程节点处理人处理开始时间 */
    private Date f_start_time;
    /** 流程节点处理人处理完成时间 */
    private Date f_end_time;
    /** 所属流程节点日志ID */
    private long f_nodelog_id;
    /** 所属流程日志ID */
    private long f_flowlog_id;
    /**
     * Declared here with an overriding setter, so the builder's setF_create_time call stores into
     * this field, which getF_create_time returns.
     */
    private Date f_create_time;
    /**
     * The builder does not set it, so it is null on a new record until setF_update_time is called.
     */
    private Date f_update_time;

    public String getF_node_id() {
        return f_node_id;
    }

    public void setF_node_id(String f_node_id) {
        this.f_node_id = f_node_id;
    }

    public long getF_user_id() {
        return f_user_id;
    }

    /**
     * f_user_id and f_user_name come from the processor passed to the builder. f_process_userid
     * and f_process_username are separate columns that the builder leaves at 0 and null.
     */
    public void setF_user_id(long f_user_id) {
        this.f_user_id = f_user_id;
    }

    public String getF_user_name() {
        return f_user_name;
    }

    public void setF_user_name(String f_user_name) {
        this.f_user_name = f_user_name;
    }

    public String getF_state() {
        return f_state;
    }

    public void setF_state(String f_state) {
        this.f_state = f_state;
    }

    public String getF_process_type() {
        return f_process_type;
    }

    public void setF_process_type(String f_process_type) {
        this.f_process_type = f_process_type;
    }

    public long getF_process_userid() {
        return f_process_userid;
    }

    public void setF_process_userid(long f_process_userid) {
        this.f_process_userid = f_process_userid;
    }

    public String getF_process_username() {
        return f_process_username;
    }

    public void setF_process_username(String f_process_username) {
        this.f_process_username = f_process_username;
    }

    public Date getF_start_time() {
        return f_start_time;
    }

    public void setF_start_time(Date f_start_time) {
        this.f_start_time = f_start_time;
    }

    public Date getF_end_time() {
        return f_end_time;
    }

    public void setF_end_time(Date f_end_time) {
        this.f_end_time = f_end_time;
    }

    public long getF_nodelog_id() {
        return f_nodelog_id;
    }

    public void setF_nodelog_id(long f_nodelog_id) {
        // Holds the NodeLog's own ID, while f_node_id holds the template node's String ID; both
        // come from the same NodeLog.
        this.f_nodelog_id = f_nodelog_id;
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

    public Date getF_update_time() {
        return f_update_time;
    }

    @Override
    public void setF_update_time(Date f_update_time) {
        this.f_update_time = f_update_time;
    }
}
