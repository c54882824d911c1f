/*
 * The kind of document a print builds.
 */
package report;

public enum OutputFormat {
	EXCEL, WORD
}
