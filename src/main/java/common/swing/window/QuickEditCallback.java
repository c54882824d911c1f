/*
 * Told when a quick edit form has been committed.
 */
package common.swing.window;

@FunctionalInterface
public interface QuickEditCallback {
	void commited();
}
