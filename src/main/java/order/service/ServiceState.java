/*
 * The state of an order service (traveler_order_services.state).
 */
package order.service;

import common.base.HasId;

public enum ServiceState implements HasId {

	CANCELLED(3);

	public final int id;

	ServiceState(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static ServiceState getById(int id) {
		return HasId.byId(values(), id);
	}
}
