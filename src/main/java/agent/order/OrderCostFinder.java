/*
 * Loads the cost lines of an order, or of one of its services, from traveler_order_costs.
 */
package agent.order;

import common.base.Currency;
import common.db.Conn;
import common.db.SqlSelect;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each row becomes an OrderCost carrying its currency's rate from the exchange; one exchange
 * handed to several finders keeps its per-code rate cache and order date across them, so each rate
 * is read once.
 */
public class OrderCostFinder {

	private final int orderId;
	private final int service;
	private final Conn conn;
	private final OrderAmountExchange exchange;

	public OrderCostFinder(int orderId, Conn conn) {
		// Service 0 means the whole order; the new exchange reads the order's date and rates on
		// first use.
		this(orderId, 0, conn, new OrderAmountExchange(orderId, conn));
	}

	/**
	 * Service 0 takes the lines of the whole order.
	 */
	public OrderCostFinder(int orderId, int service, Conn conn, OrderAmountExchange exchange) {
		this.orderId = orderId;
		this.service = service;
		this.conn = conn;
		this.exchange = exchange;
	}

	public OrderCosts getOrderCosts() throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order_costs", conn);
		select.select("id");
		select.select("service");
		select.select("description");
		select.select("curr");
		// The dotted path joins the table the curr column references and reads its name, which
		// Currency keeps as the code.
		select.select("curr.name");
		select.select("cost");
		select.select("discount");
		select.select("net_cost");
		select.select("detail");
		select.condition("traveler_order", orderId);
		// Without this filter every line of the order is read, detail lines included.
		if (service != 0)
			select.condition("service", service);
		select.orderBy("id");
		List<OrderCost> lines = new ArrayList<>();
		while (select.next()) {
			Currency curr = Currency.get(select.getString("curr.name"), select.getInt("curr"));
			// A currency with no rate passes null, which leaves the line's national amounts null.
			lines.add(new OrderCost(select.getInt("id"), select.getInt("service"), select.getString("description"), curr,
					exchange.getRate(curr).orElse(null), amount(select, "cost"), amount(select, "discount"),
					amount(select, "net_cost"), select.getBoolean("detail")));
		}
		select.close();
		return new OrderCosts(lines);
	}

	/**
	 * A NULL amount becomes zero, so OrderCost's multiply and subtract never meet null.
	 */
	private static BigDecimal amount(SqlSelect select, String column) throws SQLException {
		BigDecimal amount = select.getBigDecimal(column);
		return amount == null ? BigDecimal.ZERO : amount;
	}
}
