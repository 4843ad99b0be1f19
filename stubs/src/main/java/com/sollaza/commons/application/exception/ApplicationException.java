package com.sollaza.commons.application.exception;

/**
 * Stand-in for the platform's ApplicationException: a checked exception of the platform's services.
 */
public class ApplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String msg) {
		super(msg);
	}

	public ApplicationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
