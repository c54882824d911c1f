/*
 * A supplier whose body may throw any exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalSupplier<T> {
	T get() throws Exception;
}
