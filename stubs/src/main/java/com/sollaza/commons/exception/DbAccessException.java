package com.sollaza.commons.exception;

/**
 * Stand-in for the platform's DbAccessException: a checked exception of the platform's services.
 */
public class DbAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbAccessException(String msg) {
		super(msg);
	}

	public DbAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
