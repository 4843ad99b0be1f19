package com.sollaza.commons.design.exception;

/**
 * Stand-in for the platform's DesignObjectException: a checked exception of the platform's services.
 */
public class DesignObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public DesignObjectException(String msg) {
		super(msg);
	}

	public DesignObjectException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
