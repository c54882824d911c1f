/*
 * A user's role (users.default_role); 0 is none.
 */
package core.model;

import common.base.HasId;

public enum Role implements HasId {

	None(0, ""),
	Manager(1, "Менеджер"),
	ChiefManager(2, "Главный менеджер"),
	Director(3, "Директор");

	public final int id;
	public final String name;

	Role(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static Role getById(int id) {
		return HasId.byId(values(), id);
	}
}
