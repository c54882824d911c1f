/*
 * A function whose body may throw any exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalFunction<A, R> {
	R apply(A argument) throws Exception;
}
