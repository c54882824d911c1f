/*
 * The kind of a transfer service (traveler_order_package_transfers.type).
 */
package order.pack;

import common.base.HasId;

public enum TransferTypes implements HasId {

	Group(1, "Групповой"),
	Individual(2, "Индивидуальный");

	public final int id;
	public final String label;

	TransferTypes(int id, String label) {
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
	public static TransferTypes getById(int id) {
		return HasId.byId(values(), id);
	}

	@Override
	public String toString() {
		return label;
	}
}
