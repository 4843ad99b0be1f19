package com.sollaza.commons.dbac;

import com.sollaza.commons.exception.DbAccessException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * Stand-in for the platform's base of stored rows: an id, creation and update times, field access
 * by name, and save through CommonDatabaseAccess.
 */
public class DbAccessSupport implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private Date f_create_time;
	private Date f_update_time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setF_create_time(Date f_create_time) {
		this.f_create_time = f_create_time;
	}

	public void setF_update_time(Date f_update_time) {
		this.f_update_time = f_update_time;
	}

	/**
	 * Reads the named field of this class or a superclass; a field the class lacks reads null.
	 */
	public Object getAttribute(String field) {
		Field f = findField(field);
		try {
			return f == null ? null : f.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAttribute(String field, Object value) {
		Field f = findField(field);
		if (f == null) {
			throw new IllegalArgumentException(getClass().getName() + " has no field " + field);
		}
		try {
			f.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Draws an id from the table's sequence when none is set, then inserts or updates the row.
	 */
	public void save() throws DbAccessException {
		if (id == 0) {
			id = CommonDatabaseAccess.instance().newSeqId(CommonDatabaseAccess.getTableName(getClass()));
		}
		CommonDatabaseAccess.instance().saveObject(this);
	}

	private Field findField(String name) {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
