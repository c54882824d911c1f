/*
 * A date that may be missing, as read from a nullable date column; noDate leaves a range open.
 */
package common.date;

import common.base.util.Option;

import java.time.LocalDate;

public class OptDate extends Option<Date> {

	private OptDate(Date date) {
		super(date);
	}

	public static OptDate of(Date date) {
		return new OptDate(date);
	}

	public static OptDate noDate() {
		return new OptDate(null);
	}

	public static OptDate today() {
		return new OptDate(new Date(LocalDate.now()));
	}

	/**
	 * Null when there is no date.
	 */
	public java.util.Date toJavaDate() {
		return defined() ? value().toJavaDate() : null;
	}
}
