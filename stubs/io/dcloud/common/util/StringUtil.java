// Stand-in for the web runtime's string helper.
package io.dcloud.common.util;

public final class StringUtil {
	private StringUtil() {}

	public static String format(String template, Object[] params) {
		return String.format(template, params);
	}
}
