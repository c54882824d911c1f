/*
 * Receives the outcome of a finished task in one call: the result, and the failure or null.
 */
package common.swing.util;

@FunctionalInterface
public interface OldResultListener<T> {
	void done(T result, Exception e);
}
