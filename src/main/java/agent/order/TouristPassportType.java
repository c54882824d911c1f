/*
 * The kind of a tourist's identity document (tourists.passport_type).
 */
package agent.order;

import common.base.HasId;

public enum TouristPassportType implements HasId {

	International(1),
	Domestic(2),
	BirthCertificate(3);

	public final int id;

	TouristPassportType(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static TouristPassportType get(int id) {
		return HasId.byId(values(), id);
	}
}
