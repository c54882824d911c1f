/*
 * Differences between dates in days.
 */
package util.datetime;

import common.base.date.DateUtils;

import java.time.temporal.ChronoUnit;
import java.util.Date;

public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * Days from to back to from: positive when to is the earlier date.
	 */
	public static long delta(Date from, Date to) {
		return ChronoUnit.DAYS.between(DateUtils.toLocalDate(to), DateUtils.toLocalDate(from));
	}
}
