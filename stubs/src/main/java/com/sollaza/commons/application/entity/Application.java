package com.sollaza.commons.application.entity;

/**
 * Stand-in for the platform's application: a row of its table t_app_application.
 */
public class Application {
	private long id;

	public long getId() {
		return id;
	}
}
