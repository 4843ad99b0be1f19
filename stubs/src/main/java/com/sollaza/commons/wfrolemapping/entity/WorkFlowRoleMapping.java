package com.sollaza.commons.wfrolemapping.entity;

/**
 * Stand-in for the platform's flow role mapping: a row of its table t_wf_role_mapping, mapping a
 * flow role of an application to a user expression.
 */
public class WorkFlowRoleMapping {
	private String f_auth_expression;

	public String getF_auth_expression() {
		return f_auth_expression;
	}
}
