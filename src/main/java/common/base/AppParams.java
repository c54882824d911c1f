/*
 * Program settings, read from system properties with defaults for a local installation.
 */
package common.base;

import java.io.File;

public final class AppParams {

	private AppParams() {
	}

	public static String dbUrl() {
		return System.getProperty("db.url", "jdbc:postgresql://localhost:5432/tour");
	}

	public static String dbUser() {
		return System.getProperty("db.user", "tour");
	}

	public static String dbPassword() {
		return System.getProperty("db.password", "tour");
	}

	/**
	 * Holds custom templates under templates/ and the documents written by default.
	 */
	public static File dataDir() {
		return new File(System.getProperty("data.dir", "data"));
	}
}
