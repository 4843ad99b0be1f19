insert into t_org_user (id, f_name, f_caption) values (1, 'alice', 'Alice'), (2, 'bob', 'Bob'), (3, 'carol', 'Carol'), (4, 'dave', 'Dave');
insert into t_app_application (id, f_key, f_caption) values (10, 'testapp', 'Test application');
insert into t_wf_role_mapping (id, f_app_id, f_role_key, f_auth_expression) values (1, 10, 'approver', '2');
insert into t_wf_role_mapping (id, f_app_id, f_role_key, f_auth_expression) values (2, 10, 'third', '3'), (3, 10, 'pair', '2,3');
