/*
 * A property that users can set on orders (table order_properties): the key it is printed under,
 * what it belongs to and the kind of its values ("text", "number", "boolean" or "date").
 */
package order.model;

public class OrderProperty {

	public final int id;
	public final String identifier;
	public final OrderPropertyScope scope;
	public final String type;

	public OrderProperty(int id, String identifier, OrderPropertyScope scope, String type) {
		this.id = id;
		this.identifier = identifier;
		this.scope = scope;
		this.type = type;
	}
}
