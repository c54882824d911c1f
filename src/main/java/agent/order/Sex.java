/*
 * A person's sex (column sex) with its letter and label; 0 is not given.
 */
package agent.order;

import common.base.HasId;

public enum Sex implements HasId {

	Unknown(0, "", ""),
	Male(1, "М", "мужской"),
	Female(2, "Ж", "женский");

	public final int id;
	public final String letter;
	public final String label;

	Sex(int id, String letter, String label) {
		this.id = id;
		this.letter = letter;
		this.label = label;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Null for an id that no value has.
	 */
	public static Sex getById(int id) {
		return HasId.byId(values(), id);
	}
}
