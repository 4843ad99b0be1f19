package com.sollaza.commons.wfrolemapping.exception;

/**
 * Stand-in for the platform's WorkFlowRoleMappingException: a checked exception of the platform's services.
 */
public class WorkFlowRoleMappingException extends Exception {
	private static final long serialVersionUID = 1L;

	public WorkFlowRoleMappingException(String msg) {
		super(msg);
	}

	public WorkFlowRoleMappingException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
