package com.sollaza.commons.script.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's event scripts: runs JavaScript with Rhino, each context entry a
 * top-level variable, and gives the result as a Java value.
 */
public class EventScriptUtil {
	public static Object execute(String script, Map<String, Object> context) throws Exception {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			for (Map.Entry<String, Object> e : context.entrySet()) {
				ScriptableObject.putProperty(scope, e.getKey(), Context.javaToJS(e.getValue(), scope));
			}
			return toJava(cx.evaluateString(scope, script, "script", 1, null));
		} finally {
			Context.exit();
		}
	}

	private static Object toJava(Object value) {
		if (value == null || value instanceof Undefined) {
			return null;
		}
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.getLength(); i++) {
				list.add(toJava(array.get(i, array)));
			}
			return list;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value;
	}
}
