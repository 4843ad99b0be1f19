-- Tables and sequences of the workflow engine's entities
create table if not exists t_asc_wf_flow_log (
	id bigint primary key,
	f_create_time timestamp,
	f_update_time timestamp,
	f_parent_id bigint default 0,
	f_flow_id varchar(100),
	f_flow_versionid int,
	f_data_type varchar(100),
	f_data_id bigint,
	f_status_node varchar(200),
	f_status_processor varchar(2000),
	f_start_time timestamp,
	f_start_userid bigint,
	f_end_time timestamp,
	f_end_userid bigint,
	f_state varchar(30)
);
create sequence if not exists t_asc_wf_flow_log_seq;

create table if not exists t_asc_wf_node_log (
	id bigint primary key,
	f_create_time timestamp,
	f_update_time timestamp,
	f_node_id varchar(100),
	f_node_caption varchar(200),
	f_start_time timestamp,
	f_start_userid bigint,
	f_end_time timestamp,
	f_end_userid bigint,
	f_processors varchar(2000),
	f_state varchar(30),
	f_flowlog_id bigint,
	f_forknodelog_id bigint default 0
);
create sequence if not exists t_asc_wf_node_log_seq;

create table if not exists t_asc_wf_process_log (
	id bigint primary key,
	f_create_time timestamp,
	f_update_time timestamp,
	f_node_id varchar(100),
	f_user_id bigint,
	f_user_name varchar(200),
	f_state varchar(30),
	f_process_type varchar(30),
	f_process_userid bigint,
	f_process_username varchar(200),
	f_start_time timestamp,
	f_end_time timestamp,
	f_nodelog_id bigint,
	f_flowlog_id bigint
);
create sequence if not exists t_asc_wf_process_log_seq;

create table if not exists t_asc_wf_route_log (
	id bigint primary key,
	f_create_time timestamp,
	f_update_time timestamp,
	f_route_id varchar(100),
	f_route_caption varchar(200),
	f_src_node_id varchar(100),
	f_src_nodelog_id bigint,
	f_dest_node_id varchar(100),
	f_dest_nodelog_id bigint,
	f_direction varchar(30),
	f_flowlog_id bigint
);
create sequence if not exists t_asc_wf_route_log_seq;

create table if not exists t_asc_wf_opinion_log (
	id bigint primary key,
	f_create_time timestamp,
	f_update_time timestamp,
	f_type int,
	f_flowlog_id bigint,
	f_nodelog_id bigint,
	f_processlog_id bigint,
	f_user_name varchar(200),
	f_user_id bigint,
	f_object_key varchar(200),
	f_opinion varchar(4000)
);
create sequence if not exists t_asc_wf_opinion_log_seq;

create table if not exists t_asc_message (
	id bigint primary key,
	f_create_time timestamp,
	f_update_time timestamp,
	f_application_id varchar(100),
	f_application_name varchar(200),
	f_flow_id varchar(100),
	f_flow_name varchar(200),
	f_source_name varchar(200),
	f_data_type varchar(100),
	f_data_id bigint,
	f_processlog_id bigint,
	f_flowlog_id bigint,
	f_title varchar(500),
	f_user_id bigint,
	f_sender_id bigint,
	f_sender_name varchar(200),
	f_type int,
	f_state int
);
create sequence if not exists t_asc_message_seq;
