/*
 * Named values and named sub-tables that a document template is filled from. Iterating gives the
 * rows: a table its rows, a single row itself. Getters give "", 0, false, null or an undefined
 * Option for a missing key.
 */
package report.model;

import common.base.util.Option;
import common.date.Date;

import java.math.BigDecimal;

public interface Datasource extends Iterable<Datasource> {

	Object getValue(String key);

	/**
	 * Null when there is no such sub-table.
	 */
	Datasource getDatasource(String name);

	boolean hasSub(String name);

	Iterable<Datasource> subs();

	default String getString(String key) {
		Object value = getValue(key);
		return value == null ? "" : value.toString();
	}

	default int getInt(String key) {
		Object value = getValue(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	default boolean getBoolean(String key) {
		return Boolean.TRUE.equals(getValue(key));
	}

	default BigDecimal getCurrency(String key) {
		Object value = getValue(key);
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		return value instanceof Number ? new BigDecimal(value.toString()) : null;
	}

	default Option<Date> getDate(String key) {
		Object value = getValue(key);
		if (value instanceof java.util.Date)
			return Option.of(Date.of((java.util.Date) value));
		return value instanceof Date ? Option.of((Date) value) : Option.undef();
	}
}
