/*
 * Holds one row of t_asc_wf_flow_log: one run of a flow template against one piece of business
 * data, with plain getters and setters over fields that mirror the columns.
 * InstanceEntityBuilder.createFlowInstEntity fills the id, creation time, template id and version,
 * parent id, and data type and id. NodeLog, RouteLog and ProcessLog rows point back to this record
 * through their f_flowlog_id.
 */
package com.sollaza.workflow.core.dao;

import com.sollaza.commons.dbac.annotation.Entity;

import java.util.Date;

/**
 * 流程日志
 */
@Entity(tableName = "t_asc_wf_flow_log")
public class FlowLog extends InstanceEntity {
    /** 父流程实例ID */
    private long f_parent_id;
    /** 流程模板ID */
    private String f_flow_id;
    /** 流程版本号 */
    private int f_flow_versionid;
    /** 流程数据类型 */
    private String f_data_type;
    /** 流程数据ID */
    private long f_data_id;
    /** 当前状态所在节点的ID */
    private String f_status_node;
    /** 当前流转到的处理人 ,多人以逗号分隔的ID字符串表示 */
    private String f_status_processor;
    
    /**流程发布时间**/
    private Date f_start_time;
    /**流程发布人**/
    private long f_start_userid;
    /**流程结束时间*/
    private Date f_end_time;
    /**流程结束人**/
    private long f_end_userid;
    /** 流程实例状态 */
    private String f_state;

    /**
     * createFlowInstEntity stores 0 here; a sub-flow instance then sets its parent flow log ID.
     */
    public long getF_parent_id() {
        return f_parent_id;
    }

    public void setF_parent_id(long f_parent_id) {
        this.f_parent_id = f_parent_id;
    }

    public String getF_flow_id() {
        return f_flow_id;
    }

    public void setF_flow_id(String f_flow_id) {
        this.f_flow_id = f_flow_id;
    }

    /**
     * Read together with getF_flow_id: the builder copies both from the Flow template, so the pair
     * names the exact template version this instance runs.
     */
    public int getF_flow_versionid() {
        return f_flow_versionid;
    }

    public void setF_flow_versionid(int f_flow_versionid) {
        this.f_flow_versionid = f_flow_versionid;
    }

    public String getF_data_type() {
        return f_data_type;
    }

    public void setF_data_type(String f_data_type) {
        this.f_data_type = f_data_type;
    }

    /**
     * Paired with f_data_type to identify the business record; the builder takes both straight
     * from its caller's arguments.
     */
    public long getF_data_id() {
        return f_data_id;
    }

    public void setF_data_id(long f_data_id) {
        this.f_data_id = f_data_id;
    }

    /**
     * The builder does not set the status node, status processor, start and end fields or f_state.
     * On a new instance the strings and dates are null and the user IDs are 0 until a setter is
     * called.
     */
    public String getF_status_node() {
        return f_status_node;
    }

    public void setF_status_node(String f_status_node) {
        this.f_status_node = f_status_node;
    }

    public String getF_status_processor() {
        return f_status_processor;
    }

    public void setF_status_processor(String f_status_processor) {
        this.f_status_processor = f_status_processor;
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

    public String getF_state() {
        return f_state;
    }

    public void setF_state(String f_state) {
        this.f_state = f_state;
    }
}
