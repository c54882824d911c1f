/*
 * What an order property belongs to: the order, a package or one package service.
 */
package order.model;

import common.base.HasId;

public enum OrderPropertyScope implements HasId {

	Order(1),
	Package(2),
	PackageService(3);

	public final int id;

	OrderPropertyScope(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static OrderPropertyScope getById(int id) {
		return HasId.byId(values(), id);
	}
}
