/*
 * The program's edition and features.
 */
package core;

import bl.Configuration;

public final class AppCore {

	private AppCore() {
	}

	/**
	 * The licence check. No licence key and no licence server exist for this program, so it
	 * runs as the free edition.
	 */
	public static boolean isFree() {
		return true;
	}

	public static boolean notFreeLicense() {
		return !isFree();
	}

	/**
	 * Whether the agency works as a tour operator.
	 */
	public static boolean touroperator() {
		return Configuration.self().getBoolean("touroperator");
	}

	public static boolean featuresInvoice() {
		return Configuration.self().getBoolean("features_invoice");
	}

	public static boolean featuresCamp() {
		return Configuration.self().getBoolean("features_camp");
	}
}
