package com.sollaza.commons.organization.entity;

import java.io.Serializable;

/**
 * Stand-in for the platform's user: a row of its user table. Two users with one id are equal.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String f_name;
	private String f_caption;

	public long getId() {
		return id;
	}

	public String getF_name() {
		return f_name;
	}

	public String getF_caption() {
		return f_caption;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof User && ((User) obj).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
