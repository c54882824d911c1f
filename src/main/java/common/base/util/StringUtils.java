/*
 * String checks of the common library; util.StringUtil holds the same for the program.
 */
package common.base.util;

import util.StringUtil;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean notEmpty(String text) {
		return StringUtil.notEmpty(text);
	}
}
