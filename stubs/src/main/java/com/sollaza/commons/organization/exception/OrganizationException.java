package com.sollaza.commons.organization.exception;

/**
 * Stand-in for the platform's OrganizationException: a checked exception of the platform's services.
 */
public class OrganizationException extends Exception {
	private static final long serialVersionUID = 1L;

	public OrganizationException(String msg) {
		super(msg);
	}

	public OrganizationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
