/*
 * Exchange rates from the currency_rates table: how much national currency one unit of a
 * currency is worth on a day.
 */
package core.financial;

import bl.Configuration;
import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

public class CurrencyRateProvider {

	/**
	 * The latest rate set on or before the day; 1 for the national currency, empty when no rate
	 * is set.
	 */
	public Optional<BigDecimal> getRate(String currencyCode, LocalDate day, Conn conn) throws SQLException {
		if (currencyCode.equals(Configuration.getNationalCurrencyCode()))
			return Optional.of(BigDecimal.ONE);
		SqlSelect select = new SqlSelect("currency_rates", conn);
		select.select("rate");
		select.condition("curr.name", currencyCode);
		select.condition("date", Option.undef(), Option.of(new Date(day)));
		select.orderByDesc("date");
		Optional<BigDecimal> rate = select.next() ? Optional.ofNullable(select.getBigDecimal("rate")) : Optional.empty();
		select.close();
		return rate;
	}
}
