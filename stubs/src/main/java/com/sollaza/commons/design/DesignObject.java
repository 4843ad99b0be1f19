package com.sollaza.commons.design;

import com.sollaza.commons.design.exception.DesignObjectException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's design object: an id, a caption and a parent link, with the child
 * bookkeeping that templates build on. Appended children are registered with DesignObjectFactory.
 */
public class DesignObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String f_caption;
	private transient DesignObject f_i_parent;

	public String getId() {
		return id;
	}

	public String getF_caption() {
		return f_caption;
	}

	public DesignObject getF_i_parent() {
		return f_i_parent;
	}

	public void setF_i_parent(DesignObject f_i_parent) {
		this.f_i_parent = f_i_parent;
	}

	public void append(DesignObject object) {
		append(object, true);
	}

	/**
	 * With asChild false the object is only registered, and keeps its own parent.
	 */
	public void append(DesignObject object, boolean asChild) {
		if (asChild) {
			object.setF_i_parent(this);
		}
		DesignObjectFactory.instance().register(object);
	}

	/**
	 * Drops the parent link only where this object is the child's parent.
	 */
	public void remove(DesignObject object) {
		if (object.getF_i_parent() == this) {
			object.setF_i_parent(null);
		}
	}

	public void delete() throws DesignObjectException {
		DesignObjectFactory.instance().unregister(this);
	}

	/**
	 * Empties the list held in the named field.
	 */
	public void clear(String field) {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				Object value = f.get(this);
				if (value instanceof List<?>) {
					((List<?>) value).clear();
				}
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> void addObject2List(List<T> list, DesignObject object) {
		if (!list.contains(object)) {
			list.add((T) object);
		}
	}

	protected <T> void removeObjectFromList(List<T> list, DesignObject object) {
		list.remove(object);
	}

	/**
	 * Deletes the items whose parent is this object; the others are only dropped from the list.
	 */
	protected <T> void deleteListItems(List<T> list) throws DesignObjectException {
		for (T item : new ArrayList<T>(list)) {
			if (((DesignObject) item).getF_i_parent() == this) {
				((DesignObject) item).delete();
			}
		}
		list.clear();
	}
}
