/*
 * The kind of a package service (traveler_order_package_services.type) with its label.
 */
package order.service;

import common.base.HasId;

public enum ServiceType implements HasId {

	Hotel(2, "Проживание"),
	Flight(3, "Авиаперелет"),
	Transfer(4, "Трансфер"),
	Insurance(5, "Страховка"),
	Visa(6, "Виза"),
	Train(7, "Ж/д билет"),
	Bus(8, "Автобус"),
	ExcursionTour(9, "Экскурсионный тур"),
	OtherService(10, "Дополнительная услуга");

	public final int id;
	public final String label;

	ServiceType(int id, String label) {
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
	public static ServiceType getById(int id) {
		return HasId.byId(values(), id);
	}
}
