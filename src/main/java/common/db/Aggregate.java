/*
 * SQL aggregate functions a selected column can be wrapped in.
 */
package common.db;

public enum Aggregate {
	COUNT
}
