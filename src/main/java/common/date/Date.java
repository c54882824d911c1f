/*
 * A calendar date without time, as stored in date columns.
 */
package common.date;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class Date {

	public final LocalDate date;

	public Date(LocalDate date) {
		this.date = date;
	}

	/**
	 * Null stays null.
	 */
	public static Date of(java.util.Date date) {
		if (date == null)
			return null;
		// A date column arrives as java.sql.Date, whose toInstant throws
		// UnsupportedOperationException, so it maps straight to its LocalDate.
		if (date instanceof java.sql.Date)
			return new Date(((java.sql.Date) date).toLocalDate());
		// Any other date is the day it falls on in the system default zone, the zone toJavaDate
		// uses to go back to midnight.
		return new Date(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
	}

	public java.util.Date toJavaDate() {
		return java.util.Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public String formatYYYY() {
		return String.valueOf(date.getYear());
	}

	@Override
	public String toString() {
		return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
	}
}
