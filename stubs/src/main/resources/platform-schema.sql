-- Stand-in for the platform's own tables: users, applications and flow role mappings
create table if not exists t_org_user (
	id bigint primary key,
	f_name varchar(100),
	f_caption varchar(200)
);
create table if not exists t_app_application (
	id bigint primary key,
	f_key varchar(100),
	f_caption varchar(200)
);
create table if not exists t_wf_role_mapping (
	id bigint primary key,
	f_app_id bigint,
	f_role_key varchar(100),
	f_auth_expression varchar(2000)
);
