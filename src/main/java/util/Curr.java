/*
 * Amounts as the documents print them: digits, Russian words (ICU spellout) and currency names
 * declined by the amount. A currency that util.curr.Currencies does not know is named by its code.
 */
package util;

import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.util.ULocale;
import util.curr.Currencies;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class Curr {

	private Curr() {
	}

	/**
	 * Groups of three digits split by a space and a decimal comma: "1 234,50".
	 */
	public static String format(BigDecimal amount, int decimals) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		symbols.setDecimalSeparator(',');
		DecimalFormat format = new DecimalFormat(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0", symbols);
		return format.format(amount.setScale(decimals, RoundingMode.HALF_UP));
	}

	/**
	 * The whole part in Russian words: 1234.50 gives "одна тысяча двести тридцать четыре". Null
	 * gives "".
	 */
	public static String inWords(BigDecimal amount, String currencyCode) {
		if (amount == null)
			return "";
		RuleBasedNumberFormat spellout = new RuleBasedNumberFormat(new ULocale("ru"), RuleBasedNumberFormat.SPELLOUT);
		return spellout.format(amount.longValue(), "%spellout-cardinal-masculine");
	}

	/**
	 * "1 234,50 рубля"; the name agrees with the whole part.
	 */
	public static String formatFullName(BigDecimal amount, String currencyCode) {
		return format(amount, 2) + " " + declineFullCurrencyName(amount, currencyCode);
	}

	/**
	 * "1 234,50 RUB", as banks name currencies.
	 */
	public static String formatBankName(BigDecimal amount, String currencyCode) {
		return format(amount, 2) + " " + declineBankCurrencyName(amount, currencyCode);
	}

	public static String declineFullCurrencyName(BigDecimal amount, String currencyCode) {
		return Currencies.getByCode(currencyCode).map(c -> c.fullNames.get(form(amount))).orElse(currencyCode);
	}

	/**
	 * The ISO code, whatever the amount.
	 */
	public static String declineBankCurrencyName(BigDecimal amount, String currencyCode) {
		return currencyCode;
	}

	/**
	 * The fraction as two digits with its declined name, "05 копеек", or for non-residents as
	 * hundredths, "05/100".
	 */
	public static String getFractionalPartString(BigDecimal amount, String currencyCode, boolean nonResident) {
		BigDecimal fraction = amount == null ? BigDecimal.ZERO
				: amount.abs().setScale(2, RoundingMode.HALF_UP).remainder(BigDecimal.ONE).movePointRight(2);
		String digits = String.format("%02d", fraction.intValue());
		if (nonResident)
			return digits + "/100";
		return digits + " " + Currencies.getByCode(currencyCode).map(c -> c.fractionNames.get(form(fraction))).orElse("");
	}

	/**
	 * 0 after 1, 21, 101; 1 after 2-4, 22-24; 2 after 0, 5-20, 25-30 and the rest.
	 */
	private static int form(BigDecimal amount) {
		long n = amount == null ? 0 : amount.abs().longValue();
		if (n % 10 == 1 && n % 100 != 11)
			return 0;
		if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14))
			return 1;
		return 2;
	}
}
