/*
 * Anything stored under an integer id: enums of fixed values and loaded entities. SqlSelect binds
 * such a value by its id.
 */
package common.base;

public interface HasId {

	int getId();

	/**
	 * The value with this id, null when none has it.
	 */
	static <T extends HasId> T byId(T[] values, int id) {
		for (T value : values)
			if (value.getId() == id)
				return value;
		return null;
	}
}
