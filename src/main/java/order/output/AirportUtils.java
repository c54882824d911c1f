/*
 * Splits flight data as it is stored: a route name "Москва - Анталья" into its origin and
 * destination city, a raw airport value "Шереметьево (SVO)" into the airport name and its code.
 */
package order.output;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AirportUtils {

	private static final Pattern AIRPORT = Pattern.compile("^(.*?)\\s*\\(([^()]*)\\)\\s*$");

	private AirportUtils() {
	}

	/**
	 * The text before the first " - "; a name without it is the origin as a whole.
	 */
	public static String extractOriginCity(String route) {
		int dash = route.indexOf(" - ");
		return (dash < 0 ? route : route.substring(0, dash)).trim();
	}

	/**
	 * The text after the last " - "; "" when there is none.
	 */
	public static String extractDestinationCity(String route) {
		int dash = route.lastIndexOf(" - ");
		return dash < 0 ? "" : route.substring(dash + 3).trim();
	}

	/**
	 * The value without its code in brackets.
	 */
	public static String getAirportName(String airport) {
		Matcher matcher = AIRPORT.matcher(airport);
		return matcher.matches() ? matcher.group(1) : airport.trim();
	}

	/**
	 * The code in brackets at the end, "" when there is none.
	 */
	public static String getAirportCode(String airport) {
		Matcher matcher = AIRPORT.matcher(airport);
		return matcher.matches() ? matcher.group(2).trim() : "";
	}
}
