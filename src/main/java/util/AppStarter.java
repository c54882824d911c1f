/*
 * Opens files in the programs the desktop has for them.
 */
package util;

import common.base.util.Log;

import java.awt.Desktop;
import java.io.File;

public final class AppStarter {

	private AppStarter() {
	}

	/**
	 * A failure is logged.
	 */
	public static void open(File file) {
		try {
			Desktop.getDesktop().open(file);
		} catch (Exception e) {
			Log.write(e);
		}
	}
}
