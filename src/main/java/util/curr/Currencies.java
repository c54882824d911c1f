/*
 * The currencies the program names in documents, by ISO code.
 */
package util.curr;

import java.util.Arrays;
import java.util.Optional;

public enum Currencies {
	RUB("руб."), EUR("евро"), USD("долл. США");

	public final String shortName;

	Currencies(String shortName) {
		this.shortName = shortName;
	}

	public static Optional<Currencies> getByCode(String code) {
		return Arrays.stream(values()).filter(currency -> currency.name().equals(code)).findFirst();
	}
}
