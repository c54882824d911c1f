/*
 * Null-safe string checks.
 */
package util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Null, empty and blank text count as empty.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean notEmpty(String text) {
		return !isEmpty(text);
	}
}
