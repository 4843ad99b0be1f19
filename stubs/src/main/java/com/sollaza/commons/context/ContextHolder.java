package com.sollaza.commons.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stand-in for the platform's bean holder: a Spring application context built from the bean
 * definition files named by the setting context.beans (comma-separated, on the class path).
 */
public class ContextHolder {
	private static ContextHolder singleton;

	private final ApplicationContext context;

	public static synchronized ContextHolder instance() {
		if (singleton == null) {
			singleton = new ContextHolder();
		}
		return singleton;
	}

	private ContextHolder() {
		context = new ClassPathXmlApplicationContext(ContextVariablesParser.instance().get("context.beans").split(","));
	}

	public Object getBean(String name) {
		return context.getBean(name);
	}
}
