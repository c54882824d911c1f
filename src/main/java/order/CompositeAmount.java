/*
 * An amount made of sums in several currencies, kept per currency in the order they come.
 */
package order;

import common.base.Currency;
import util.Curr;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class CompositeAmount {

	private final Map<String, BigDecimal> sums = new LinkedHashMap<>();

	public void add(Currency currency, BigDecimal amount) {
		sums.merge(currency.code, amount, BigDecimal::add);
	}

	/**
	 * Each sum written by the function from the amount and the currency code, joined by " + ".
	 */
	public String format(BiFunction<BigDecimal, String, String> sum) {
		return sums.entrySet().stream().map(e -> sum.apply(e.getValue(), e.getKey())).collect(Collectors.joining(" + "));
	}

	/**
	 * "2 300,00 EUR + 9 000,00 RUB".
	 */
	@Override
	public String toString() {
		return format((amount, code) -> Curr.format(amount, 2) + " " + code);
	}
}
