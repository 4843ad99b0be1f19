/*
 * Holds one opinion row: its type code from OpinionTypes, the flow, node and process log ids it
 * belongs to, an optional object key, the author's id and name, the text and the creation time.
 * OpinionDataUtil reads rows through getObject and listObjects by this class, fills them with the
 * setters and writes them with the save method inherited from DbAccessSupport.
 */
package com.sollaza.workflow.opinion.dao;

import com.sollaza.commons.dbac.DbAccessSupport;
import com.sollaza.commons.dbac.annotation.Entity;

import java.util.Date;

@Entity(tableName = "t_asc_wf_opinion_log")
public class OpinionLog extends DbAccessSupport {
	private static final long serialVersionUID = 5353975023404398584L;

	private int f_type;
	private long f_flowlog_id;
	private long f_nodelog_id;
	private long f_processlog_id;
	private String f_user_name;
	private long f_user_id;
	/**
	 * A null or empty key marks a process comment; a non-empty key ties the opinion to one object
	 * and is the second lookup key in saveOpinion.
	 */
	private String f_object_key;
	private String f_opinion;
	private Date f_create_time;

	public int getF_type() {
		return f_type;
	}

	public void setF_type(int f_type) {
		this.f_type = f_type;
	}

	public long getF_flowlog_id() {
		return f_flowlog_id;
	}

	public void setF_flowlog_id(long f_flowlog_id) {
		this.f_flowlog_id = f_flowlog_id;
	}

	public long getF_nodelog_id() {
		return f_nodelog_id;
	}

	public void setF_nodelog_id(long f_nodelog_id) {
		this.f_nodelog_id = f_nodelog_id;
	}

	public long getF_processlog_id() {
		return f_processlog_id;
	}

	public void setF_processlog_id(long f_processlog_id) {
		this.f_processlog_id = f_processlog_id;
	}

	public String getF_user_name() {
		return f_user_name;
	}

	public void setF_user_name(String f_user_name) {
		this.f_user_name = f_user_name;
	}

	public long getF_user_id() {
		return f_user_id;
	}

	public void setF_user_id(long f_user_id) {
		this.f_user_id = f_user_id;
	}

	public String getF_object_key() {
		return f_object_key;
	}

	public void setF_object_key(String f_object_key) {
		this.f_object_key = f_object_key;
	}

	public String getF_opinion() {
		return f_opinion;
	}

	public void setF_opinion(String f_opinion) {
		this.f_opinion = f_opinion;
	}

	public Date getF_create_time() {
		return f_create_time;
	}

	@Override
	public void setF_create_time(Date f_create_time) {
		this.f_create_time = f_create_time;
	}

}
