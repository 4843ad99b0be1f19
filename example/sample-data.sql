-- The platform rows of the example: two users, the application and its manager role mapping
insert into t_org_user (id, f_name, f_caption) values (1, 'zhang', 'Zhang San'), (2, 'li', 'Li Si');
insert into t_app_application (id, f_key, f_caption) values (1, 'demo', 'Demo application');
insert into t_wf_role_mapping (id, f_app_id, f_role_key, f_auth_expression) values (1, 1, 'manager', '2');
