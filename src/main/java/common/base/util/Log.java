/*
 * Writes errors to the java.util.logging logger named after this class.
 */
package common.base.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private static final Logger LOGGER = Logger.getLogger(Log.class.getName());

	public static void write(Throwable e) {
		LOGGER.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
	}
}
