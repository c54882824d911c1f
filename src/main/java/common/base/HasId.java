/*
 * Anything stored under an integer id: enums of fixed values and loaded entities. SqlSelect binds
 * such a value by its id.
 */
package common.base;

public interface HasId {

	int getId();
}
