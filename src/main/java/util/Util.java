/*
 * Small general helpers.
 */
package util;

public final class Util {

	private Util() {
	}

	/**
	 * The value, or the fallback when it is null.
	 */
	public static <T> T elvis(T value, T fallback) {
		return value != null ? value : fallback;
	}
}
