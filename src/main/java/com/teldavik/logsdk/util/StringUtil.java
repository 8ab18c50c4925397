package com.teldavik.logsdk.util;

import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Splits str at each separator; with trim, each part loses its surrounding white space.
	 */
	public static String[] split(String str, char separator, boolean trim) {
		String[] parts = str.split(Pattern.quote(String.valueOf(separator)));
		for (int i = 0; trim && i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

}
