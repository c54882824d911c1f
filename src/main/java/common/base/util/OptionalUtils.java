/*
 * Helpers for java.util.Optional.
 */
package common.base.util;

import java.util.Optional;
import java.util.function.Supplier;

public final class OptionalUtils {

	private OptionalUtils() {
	}

	/**
	 * The value when present, else what the supplier gives; the supplier runs only then.
	 */
	public static <T> Optional<T> orElse(Optional<T> value, Supplier<Optional<T>> other) {
		return value.isPresent() ? value : other.get();
	}
}
