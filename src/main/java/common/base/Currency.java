/*
 * A currency row: its id in the currencies table and its code (the table's name column, such as
 * "EUR").
 */
package common.base;

public final class Currency implements HasId {

	private static final Currency UNDEFINED = new Currency("", 0);

	public final String code;
	private final int id;

	private Currency(String code, int id) {
		this.code = code;
		this.id = id;
	}

	public static Currency get(String code, int id) {
		return new Currency(code, id);
	}

	/**
	 * One shared instance, so callers may compare with it by reference.
	 */
	public static Currency undefined() {
		return UNDEFINED;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Appends the code to a formatted amount: "1 000,00" gives "1 000,00 EUR".
	 */
	public String insertCurrencyName(String amount) {
		return amount + " " + code;
	}

	@Override
	public String toString() {
		return code;
	}
}
