/*
 * The kind of an insurance service (traveler_order_package_insurances.type).
 */
package order.service;

import common.base.HasId;

public enum InsuranceType implements HasId {

	Medical(1, "Медицинская страховка"),
	RefuseOfJourney(2, "Страховка от невыезда");

	public final int id;
	public final String label;

	InsuranceType(int id, String label) {
		this.id = id;
		this.label = label;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static InsuranceType getById(int id) {
		return HasId.byId(values(), id);
	}
}
