/*
 * Day arithmetic on java.util.Date values.
 */
package common.base.date;

import java.time.LocalDate;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * The date days later (earlier when negative); null stays null.
	 */
	public static Date shift(Date date, int days) {
		if (date == null)
			return null;
		return toDate(toLocalDate(date).plusDays(days));
	}

	/**
	 * Today at midnight.
	 */
	public static Date javaToday() {
		return toDate(LocalDate.now());
	}

	public static LocalDate toLocalDate(Date date) {
		return common.date.Date.of(date).date;
	}

	private static Date toDate(LocalDate date) {
		return new common.date.Date(date).toJavaDate();
	}
}
