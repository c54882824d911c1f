/*
 * Texts of the order part, from order/Dict.properties.
 */
package order;

import java.util.ResourceBundle;

public final class Dict {

	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("order.Dict");

	private Dict() {
	}

	public static String $(String key) {
		return TEXTS.getString(key);
	}
}
