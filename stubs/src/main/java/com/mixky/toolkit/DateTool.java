package com.mixky.toolkit;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the toolkit's DateTool.
 */
public class DateTool {
	public static final String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";

	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}
}
