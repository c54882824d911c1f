/*
 * The cost lines of a whole order, for payments and totals.
 */
package agent.order.payment;

import agent.order.OrderCostFinder;
import agent.order.OrderCosts;
import common.db.Conn;

import java.sql.SQLException;

public final class OrderCostsLoader {

	private OrderCostsLoader() {
	}

	public static OrderCosts getOrderCosts(int orderId, Conn conn) throws SQLException {
		return new OrderCostFinder(orderId, conn).getOrderCosts();
	}
}
