/*
 * Amounts as the documents print them.
 */
package util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class Curr {

	private Curr() {
	}

	/**
	 * Groups of three digits split by a space and a decimal comma: "1 234,50".
	 */
	public static String format(BigDecimal amount, int decimals) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		symbols.setDecimalSeparator(',');
		DecimalFormat format = new DecimalFormat(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0", symbols);
		return format.format(amount.setScale(decimals, RoundingMode.HALF_UP));
	}
}
