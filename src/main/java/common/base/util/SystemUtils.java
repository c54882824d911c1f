/*
 * Facts about the operating system the program runs on.
 */
package common.base.util;

public class SystemUtils {
	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
