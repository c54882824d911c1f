/*
 * The kind of an order service (traveler_order_services.type); package services of the
 * kinds below carry the same ids.
 */
package order.service;

import common.base.HasId;

public enum OrderServiceType implements HasId {

	Package(1),
	Insurance(5),
	Visa(6),
	Bus(8);

	public final int id;

	OrderServiceType(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static OrderServiceType getById(int id) {
		return HasId.byId(values(), id);
	}
}
