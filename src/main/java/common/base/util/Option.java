/*
 * A value that may be undefined. Unlike Optional it can be subclassed, as OptDate does.
 */
package common.base.util;

public class Option<T> {

	private static final Option<?> UNDEF = new Option<>(null);

	private final T value;

	protected Option(T value) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> undef() {
		return (Option<T>) UNDEF;
	}

	public static <T> Option<T> of(T value) {
		return value == null ? undef() : new Option<>(value);
	}

	public boolean defined() {
		return value != null;
	}

	public boolean undefined() {
		return value == null;
	}

	/**
	 * Null when undefined.
	 */
	public T value() {
		return value;
	}
}
