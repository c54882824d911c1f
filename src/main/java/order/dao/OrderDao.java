/*
 * Single values of an order.
 */
package order.dao;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;

public final class OrderDao {

	private OrderDao() {
	}

	/**
	 * The text the order was made from (an inquiry, lines such as "Отель: …"); "" when none.
	 */
	public static String getOrderSource(int orderId, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("source");
		select.condition("id", orderId);
		String source = select.getString("source");
		select.close();
		return source;
	}
}
