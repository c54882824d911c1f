/*
 * A runnable whose body may throw any exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalRunnable {
	void run() throws Exception;
}
