/*
 * Money arithmetic across currencies at today's rates.
 */
package core.financial;

import common.db.Conn;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

public class FinancialFunctionCalculator {

	private final CurrencyRateProvider rates;

	public FinancialFunctionCalculator(CurrencyRateProvider rates) {
		this.rates = rates;
	}

	/**
	 * The sum in currency to, through both rates to the national currency; null when a rate is
	 * missing or cannot be read.
	 */
	public BigDecimal exchange(BigDecimal sum, String from, String to, Conn conn) {
		if (from.equals(to))
			return sum;
		try {
			Optional<BigDecimal> fromRate = rates.getRate(from, LocalDate.now(), conn);
			Optional<BigDecimal> toRate = rates.getRate(to, LocalDate.now(), conn);
			if (sum == null || fromRate.isEmpty() || toRate.isEmpty())
				return null;
			return sum.multiply(fromRate.get()).divide(toRate.get(), 6, RoundingMode.HALF_UP);
		} catch (SQLException e) {
			return null;
		}
	}
}
