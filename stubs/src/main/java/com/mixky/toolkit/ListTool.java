package com.mixky.toolkit;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the toolkit's ListTool. intersection and outersection change their first list in place.
 */
public class ListTool {
	public static <T> List<T> newArrayList() {
		return new ArrayList<T>();
	}

	/**
	 * Joins the named field of each item with sep; a null list gives "".
	 */
	public static String listToString(List<?> list, String field, String sep) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(fieldValue(item, field));
		}
		return sb.toString();
	}

	public static <T> boolean isItemExist(List<T> list, T item) {
		return list != null && list.contains(item);
	}

	public static <T> void linkList(List<T> dest, List<T> src, boolean distinct) {
		for (T item : src) {
			if (!distinct || !dest.contains(item)) {
				dest.add(item);
			}
		}
	}

	public static <T> void intersection(List<T> a, List<T> b) {
		a.retainAll(b);
	}

	public static <T> void outersection(List<T> a, List<T> b) {
		linkList(a, b, true);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] list2Array(List<T> list, Class<T> cls) {
		return list.toArray((T[]) Array.newInstance(cls, list.size()));
	}

	private static Object fieldValue(Object item, String name) {
		for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(item);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}
}
