/*
 * A tourist's category (tourists.person_type, table person_types).
 */
package tourism.model;

import common.base.HasId;

public enum PersonType implements HasId {

	Adult(1),
	Child(2);

	public final int id;

	PersonType(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static PersonType getById(int id) {
		return HasId.byId(values(), id);
	}
}
