/*
 * The currencies the program names in documents, by ISO code.
 */
package util.curr;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public enum Currencies {
	/**
	 * Each constant takes its short name, then three full names and three fraction names in the
	 * one, few, many order that Curr.form indexes as 0, 1 and 2.
	 */
	RUB("руб.", "рубль", "рубля", "рублей", "копейка", "копейки", "копеек"),
	EUR("евро", "евро", "евро", "евро", "цент", "цента", "центов"),
	USD("долл. США", "доллар США", "доллара США", "долларов США", "цент", "цента", "центов");

	public final String shortName;
	/**
	 * The name after 1, after 2 to 4 and after 5 to 20.
	 */
	public final List<String> fullNames;
	/**
	 * The fraction unit's names, in the same three forms as fullNames.
	 */
	public final List<String> fractionNames;

	Currencies(String shortName, String one, String few, String many, String fractionOne, String fractionFew,
			String fractionMany) {
		this.shortName = shortName;
		// List.of makes both lists unmodifiable and rejects a null name.
		fullNames = List.of(one, few, many);
		fractionNames = List.of(fractionOne, fractionFew, fractionMany);
	}

	public static Optional<Currencies> getByCode(String code) {
		// Matches the constant's name exactly and case-sensitively, so a lower-case code or null
		// gives an empty Optional.
		return Arrays.stream(values()).filter(currency -> currency.name().equals(code)).findFirst();
	}
}
