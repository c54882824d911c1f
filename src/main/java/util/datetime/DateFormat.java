/*
 * Dates as documents print them: "23.12.2026", "23 декабря 2026 г." and "«23» декабря 2026 г.".
 * A missing date gives "".
 */
package util.datetime;

import common.base.date.DateUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class DateFormat {

	private static final Locale RUSSIAN = new Locale("ru");
	/**
	 * No locale is needed, since this pattern has only digits.
	 */
	private static final DateTimeFormatter DIGITS = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	/**
	 * MMMM in the Russian locale prints the month in its declined form, and 'г.' is literal text;
	 * d does not pad the day.
	 */
	private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("d MMMM yyyy 'г.'", RUSSIAN);
	/**
	 * dd pads the day to two digits inside the guillemets, unlike TEXT.
	 */
	private static final DateTimeFormatter QUOTED = DateTimeFormatter.ofPattern("«dd» MMMM yyyy 'г.'", RUSSIAN);

	private DateFormat() {
	}

	/**
	 * Gives the same text as formatDateDDMMYYYY.
	 */
	public static String formatDate(java.util.Date date) {
		return formatDateDDMMYYYY(date);
	}

	public static String formatDateDDMMYYYY(java.util.Date date) {
		return format(date, DIGITS);
	}

	public static String formatForDocuments(java.util.Date date) {
		return format(date, TEXT);
	}

	/**
	 * Formats the date field of common.date.Date with TEXT directly, without going through
	 * DateUtils; null still gives "".
	 */
	public static String formatForDocuments(common.date.Date date) {
		return date == null ? "" : date.date.format(TEXT);
	}

	public static String formatText(java.util.Date date) {
		return format(date, QUOTED);
	}

	/**
	 * Shared by every java.util.Date overload: null gives "", and any other date is turned into a
	 * LocalDate by DateUtils before it is formatted.
	 */
	private static String format(java.util.Date date, DateTimeFormatter format) {
		if (date == null)
			return "";
		LocalDate day = DateUtils.toLocalDate(date);
		return day.format(format);
	}
}
