/*
 * Texts of a class, from the properties file named after it (order/output/PrintAgreement.properties
 * for order.output.PrintAgreement).
 */
package common.swing;

import java.util.ResourceBundle;

public final class Resources {

	private Resources() {
	}

	public static String getText(String key, Class<?> owner) {
		return ResourceBundle.getBundle(owner.getName()).getString(key);
	}
}
