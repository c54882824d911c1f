/*
 * The placeholders of a template filled from a datasource: ${Key}, ${Table.Field} in a part that
 * repeats once per row of the sub-table Table, and ${Amount:CurrencyKey} for an amount with the
 * name of its currency (the ISO code when bank currency names are used).
 */
package report;

import report.model.Datasource;
import util.Curr;
import util.curr.Currencies;
import util.datetime.DateFormat;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Placeholders {

	private static final Pattern KEY = Pattern.compile("\\$\\{([^}:]+)(?::([^}]+))?}");

	private final Datasource datasource;
	private final boolean bankCurrencyNames;

	public Placeholders(Datasource datasource, boolean bankCurrencyNames) {
		this.datasource = datasource;
		this.bankCurrencyNames = bankCurrencyNames;
	}

	/**
	 * The sub-table whose fields the text names, or null.
	 */
	public String tableOf(String text) {
		Matcher matcher = KEY.matcher(text);
		while (matcher.find()) {
			int dot = matcher.group(1).indexOf('.');
			if (dot > 0 && datasource.hasSub(matcher.group(1).substring(0, dot)))
				return matcher.group(1).substring(0, dot);
		}
		return null;
	}

	public Iterable<Datasource> rows(String table) {
		return datasource.getDatasource(table);
	}

	/**
	 * Row is the current row of table, or null outside a repeated part.
	 */
	public String fill(String text, Datasource row, String table) {
		return fill(text, row, table, UnaryOperator.identity());
	}

	public String fill(String text, Datasource row, String table, UnaryOperator<String> escape) {
		Matcher matcher = KEY.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			Object value = get(matcher.group(1), row, table);
			String filled = matcher.group(2) == null ? format(value)
					: withCurrency(value, String.valueOf(get(matcher.group(2), row, table)));
			matcher.appendReplacement(result, Matcher.quoteReplacement(escape.apply(filled)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The value itself when the text is one ${Key} and nothing else, so that a number can stay a
	 * number; otherwise the filled text.
	 */
	public Object single(String text, Datasource row, String table) {
		Matcher matcher = KEY.matcher(text);
		if (matcher.matches() && matcher.group(2) == null) {
			Object value = get(matcher.group(1), row, table);
			return value instanceof Number ? value : format(value);
		}
		return fill(text, row, table);
	}

	/**
	 * Whether the template read the key p: the order datasource marks itself then.
	 */
	public boolean isPro() {
		return datasource.getBoolean("proTemplate");
	}

	private Object get(String key, Datasource row, String table) {
		if (row != null) {
			if (key.startsWith(table + "."))
				return row.getValue(key.substring(table.length() + 1));
			Object value = row.getValue(key);
			if (value != null)
				return value;
		}
		return datasource.getValue(key);
	}

	private String withCurrency(Object amount, String code) {
		if (!(amount instanceof Number))
			return format(amount);
		String name = bankCurrencyNames ? code
				: Currencies.getByCode(code).map(currency -> currency.shortName).orElse(code);
		return Curr.format(new BigDecimal(amount.toString()), 2) + " " + name;
	}

	private static String format(Object value) {
		if (value == null)
			return "";
		if (value instanceof BigDecimal)
			return Curr.format((BigDecimal) value, 2);
		if (value instanceof Timestamp)
			return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(value);
		if (value instanceof Date)
			return DateFormat.formatDateDDMMYYYY((Date) value);
		return value.toString();
	}
}
