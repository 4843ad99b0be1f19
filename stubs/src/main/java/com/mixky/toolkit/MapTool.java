package com.mixky.toolkit;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the toolkit's MapTool.
 */
public class MapTool {
	public static <K, V> Map<K, V> newHashMap() {
		return new HashMap<K, V>();
	}
}
