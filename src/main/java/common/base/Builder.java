/*
 * Something built from collected settings and shown against a component.
 */
package common.base;

import java.awt.Component;

public interface Builder<T> {
	T show(Component owner);
}
