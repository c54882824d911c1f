/*
 * Rounding of money amounts.
 */
package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CurrencyUtils {

	private CurrencyUtils() {
	}

	/**
	 * To two decimals, halves up.
	 */
	public static BigDecimal round(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP);
	}
}
