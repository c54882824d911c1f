/*
 * An amount of money kept to two decimals.
 */
package common.base;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Money {

	public final BigDecimal amount;

	private Money(BigDecimal amount) {
		this.amount = amount.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Null gives zero.
	 */
	public static Money valueOf(BigDecimal amount) {
		return new Money(amount == null ? BigDecimal.ZERO : amount);
	}

	@Override
	public String toString() {
		return amount.toPlainString();
	}
}
