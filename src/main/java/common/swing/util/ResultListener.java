/*
 * Receives either the result of a finished task or its failure.
 */
package common.swing.util;

public interface ResultListener<T> {
	void succeeded(T result);

	void failed(Exception e);
}
