/*
 * Holds one print menu entry: a template path and its shown label.
 */
package order.output;

public class OrderPrintItem {

	public final String templatePath;
	public final String label;

	public OrderPrintItem(String templatePath, String label) {
		this.templatePath = templatePath;
		this.label = label;
	}
}
