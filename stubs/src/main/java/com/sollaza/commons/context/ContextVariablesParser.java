package com.sollaza.commons.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the platform's context variables, read from the settings file
 * sollaza-platform.properties on the class path; a system property of the same name wins. The
 * other stand-ins read their settings here too.
 */
public class ContextVariablesParser {
	private static ContextVariablesParser singleton;

	private final Properties settings = new Properties();

	public static synchronized ContextVariablesParser instance() {
		if (singleton == null) {
			singleton = new ContextVariablesParser();
		}
		return singleton;
	}

	private ContextVariablesParser() {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("sollaza-platform.properties")) {
			if (in != null) {
				settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read sollaza-platform.properties", e);
		}
	}

	public String get(String name) {
		return System.getProperty(name, settings.getProperty(name));
	}
}
