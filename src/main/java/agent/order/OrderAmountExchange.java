/*
 * Converts amounts of one order into the national currency at the rates of the order's date
 * (today when the order has none), each currency's rate read once.
 */
package agent.order;

import common.base.Currency;
import common.db.Conn;
import common.db.SqlSelect;
import core.financial.CurrencyRateProvider;
import util.CurrencyUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class OrderAmountExchange {

	private final int orderId;
	private final Conn conn;
	private final CurrencyRateProvider rates = new CurrencyRateProvider();
	private final Map<String, Optional<BigDecimal>> ratesByCode = new HashMap<>();
	private LocalDate day;

	public OrderAmountExchange(int orderId, Conn conn) {
		this.orderId = orderId;
		this.conn = conn;
	}

	/**
	 * National currency per unit of the currency; empty when no rate is set.
	 */
	public Optional<BigDecimal> getRate(Currency currency) throws SQLException {
		Optional<BigDecimal> rate = ratesByCode.get(currency.code);
		if (rate == null) {
			rate = rates.getRate(currency.code, day(), conn);
			ratesByCode.put(currency.code, rate);
		}
		return rate;
	}

	/**
	 * Rounded to two decimals; empty when no rate is set.
	 */
	public Optional<BigDecimal> exchangeToNC(BigDecimal amount, Currency currency, Conn conn) throws SQLException {
		return getRate(currency).map(rate -> CurrencyUtils.round(amount.multiply(rate)));
	}

	private LocalDate day() throws SQLException {
		if (day == null) {
			SqlSelect select = new SqlSelect("traveler_order", conn);
			select.select("date");
			select.condition("id", orderId);
			java.util.Date date = select.next() ? select.getJavaDate("date") : null;
			select.close();
			day = date == null ? LocalDate.now() : common.base.date.DateUtils.toLocalDate(date);
		}
		return day;
	}
}
