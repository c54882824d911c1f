/*
 * Checks the Russian text helpers that documents print: plural endings chosen by number, full
 * names declined by case, the three date forms, amounts in words and with currency names, and the
 * splitting of route and airport strings.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import common.util.text.Decline;
import common.util.text.EndsWithOneRange;
import common.util.text.Range;
import order.output.AirportUtils;
import util.datetime.DateFormat;
import util.decliner.Case;
import util.decliner.Decliner;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The Russian texts that documents print: plural endings, declined names, dates, amounts.
 */
class DocumentTextTest {

	@Test
	void pluralEndingFollowsTheLastDigitsOfTheNumber() {
		// Insertion order sets which range is tried first. 1 and 21 end in one, 11 does not, and 0
		// matches no range, so it keeps the bare stem.
		Map<Range, String> endings = new LinkedHashMap<>();
		endings.put(new EndsWithOneRange(), "а");
		endings.put(new Range(2, 10000000), "ов");
		Decline tourist = new Decline("турист", endings);
		assertEquals("туриста", tourist.decline(1));
		assertEquals("туриста", tourist.decline(21));
		assertEquals("туристов", tourist.decline(11));
		assertEquals("туристов", tourist.decline(3));
		assertEquals("турист", tourist.decline(0));
	}

	@Test
	void fullNamesAreDeclinedByTheGenderOfThePatronymic() {
		assertEquals("Иванова Петра Сергеевича", Decliner.declineFullName("Иванов Петр Сергеевич", Case.Genitive));
		assertEquals("Петровой Марии Ивановны", Decliner.declineFullName("Петрова Мария Ивановна", Case.Genitive));
		// A name with no patronymic gives an empty string.
		assertEquals("", Decliner.declineFullName("Росси Марко", Case.Genitive));
	}

	@Test
	void datesAreWrittenInTheThreeDocumentForms() {
		// Midnight in the system zone, so every format shows 3 December.
		Date date = Date.from(LocalDate.of(2026, 12, 3).atStartOfDay(ZoneId.systemDefault()).toInstant());
		assertEquals("03.12.2026", DateFormat.formatDate(date));
		assertEquals("3 декабря 2026 г.", DateFormat.formatForDocuments(date));
		assertEquals("«03» декабря 2026 г.", DateFormat.formatText(date));
		assertEquals("", DateFormat.formatDate(null));
	}

	@Test
	void amountsAreWrittenInWordsWithDeclinedCurrencyNames() {
		// Only the whole part is written in words: 1234.50 gives "одна тысяча двести тридцать
		// четыре".
		assertEquals("одна тысяча двести тридцать четыре", Curr.inWords(new BigDecimal("1234.50"), "RUB"));
		assertEquals("21,00 рубль", Curr.formatFullName(new BigDecimal("21"), "RUB"));
		assertEquals("12,00 долларов США", Curr.formatFullName(new BigDecimal("12"), "USD"));
		assertEquals("3,00 рубля", Curr.formatFullName(new BigDecimal("3"), "RUB"));
		assertEquals("1 234,50 EUR", Curr.formatBankName(new BigDecimal("1234.5"), "EUR"));
		// The fraction always has two digits: with names it is followed by the unit ("01 цент"),
		// with the bank flag it is written as "50/100".
		assertEquals("50 копеек", Curr.getFractionalPartString(new BigDecimal("10.50"), "RUB", false));
		assertEquals("01 цент", Curr.getFractionalPartString(new BigDecimal("3.01"), "EUR", false));
		assertEquals("50/100", Curr.getFractionalPartString(new BigDecimal("10.50"), "RUB", true));
	}

	@Test
	void routeAndAirportValuesAreSplit() {
		// The route is split at " - "; with no separator, the destination is empty.
		assertEquals("Москва", AirportUtils.extractOriginCity("Москва - Анталья"));
		assertEquals("Анталья", AirportUtils.extractDestinationCity("Москва - Анталья"));
		assertEquals("", AirportUtils.extractDestinationCity("Москва"));
		assertEquals("Шереметьево", AirportUtils.getAirportName("Шереметьево (SVO)"));
		// The code is the text in parentheses; without parentheses it is empty.
		assertEquals("SVO", AirportUtils.getAirportCode("Шереметьево (SVO)"));
		assertEquals("", AirportUtils.getAirportCode("Внуково"));
	}
}
