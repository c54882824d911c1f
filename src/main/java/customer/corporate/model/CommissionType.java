/*
 * How a corporate customer's contract commission is given.
 */
package customer.corporate.model;

import common.base.HasId;

public enum CommissionType implements HasId {

	Percent(1, "Процент"),
	Amount(2, "Сумма");

	public final int id;
	public final String label;

	CommissionType(int id, String label) {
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
	public static CommissionType getById(int id) {
		return HasId.byId(values(), id);
	}

	@Override
	public String toString() {
		return label;
	}
}
