/*
 * The order properties defined in table order_properties, read from the program's connection.
 */
package order;

import common.db.Conn;
import common.db.SqlSelect;
import order.model.OrderProperty;
import order.model.OrderPropertyScope;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

public final class OrderProperties {

	private OrderProperties() {
	}

	/**
	 * Empty for an id that no property has.
	 */
	public static Optional<OrderProperty> get(int id) {
		try {
			Conn conn = Conn.program();
			SqlSelect select = new SqlSelect("order_properties", conn);
			select.select("identifier");
			select.select("scope");
			select.select("type");
			select.condition("id", id);
			Optional<OrderProperty> property = select.next() ? Optional.of(new OrderProperty(id,
					select.getString("identifier"), OrderPropertyScope.getById(select.getInt("scope")),
					select.getString("type"))) : Optional.empty();
			select.close();
			return property;
		} catch (SQLException e) {
			throw new IllegalStateException("Order properties cannot be read", e);
		}
	}

	/**
	 * The key a template reads the property under.
	 */
	public static String identifier(OrderProperty property) {
		return property.identifier;
	}

	/**
	 * The stored text as a value of the property's kind: a number, a boolean ("true"), a date
	 * (yyyy-MM-dd) or the text itself. Text that does not parse stays text.
	 */
	public static Object value(OrderProperty property, String value) {
		try {
			switch (property.type) {
			case "number":
				return new BigDecimal(value.trim());
			case "boolean":
				return Boolean.valueOf(value.trim());
			case "date":
				return java.sql.Date.valueOf(LocalDate.parse(value.trim()));
			default:
				return value;
			}
		} catch (RuntimeException e) {
			return value;
		}
	}
}
