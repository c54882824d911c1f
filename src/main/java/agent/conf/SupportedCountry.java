/*
 * Countries the agency may work in (configuration.company_country) with their national currency code.
 */
package agent.conf;

import common.base.HasId;

public enum SupportedCountry implements HasId {

	Russia(1, "RUB"),
	Belarus(2, "BYN"),
	Kazakhstan(3, "KZT");

	public final int id;
	public final String currencyCode;

	SupportedCountry(int id, String currencyCode) {
		this.id = id;
		this.currencyCode = currencyCode;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static SupportedCountry getById(int id) {
		return HasId.byId(values(), id);
	}
}
