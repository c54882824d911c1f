/*
 * The program's start and its edition and features. main connects to the database, listens for
 * system events, which refresh the print menu, and opens the order window for the order id given
 * as the first argument.
 */
package core;

import bl.Configuration;
import common.base.util.Log;
import common.db.Conn;
import common.db.SqlSelect;
import core.forms.Form;
import core.utils.SystemEvents;
import order.output.OrderPrintItems;
import order.output.OrderPrintMenu;
import util.Messenger;
import util.datetime.DateFormat;

import java.awt.GridLayout;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class AppCore {

	private AppCore() {
	}

	public static void main(String[] args) throws Exception {
		Conn conn = Conn.open();
		SystemEvents.register(OrderPrintItems.SELF);
		SystemEvents.start();
		int orderId = Integer.parseInt(args[0]);
		Form window = orderWindow(orderId, conn);
		SwingUtilities.invokeLater(() -> window.setVisible(true));
	}

	/**
	 * The order's number, date and customer, and a button that opens the print menu.
	 */
	public static Form orderWindow(int orderId, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("number");
		select.select("date");
		select.select("customer.name");
		select.condition("id", orderId);
		if (!select.next())
			throw new IllegalArgumentException("No order " + orderId);
		Form form = new Form("Заявка " + select.getString("number"));
		JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel("Номер"));
		panel.add(new JLabel(select.getString("number")));
		panel.add(new JLabel("Дата"));
		panel.add(new JLabel(DateFormat.formatDate(select.getJavaDate("date"))));
		panel.add(new JLabel("Клиент"));
		panel.add(new JLabel(select.getString("customer.name")));
		select.close();
		JButton print = new JButton("Печать");
		print.addActionListener(e -> {
			try {
				OrderPrintMenu.create(orderId, conn, form).show(print, 0, print.getHeight());
			} catch (SQLException ex) {
				Log.write(ex);
				Messenger.message(ex.getMessage(), form);
			}
		});
		panel.add(print);
		form.add(panel);
		form.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		form.pack();
		form.setLocationRelativeTo(null);
		return form;
	}

	/**
	 * The licence check. No licence key and no licence server exist for this program, so it
	 * runs as the free edition.
	 */
	public static boolean isFree() {
		return true;
	}

	public static boolean notFreeLicense() {
		return !isFree();
	}

	/**
	 * Whether the agency works as a tour operator.
	 */
	public static boolean touroperator() {
		return Configuration.self().getBoolean("touroperator");
	}

	public static boolean featuresInvoice() {
		return Configuration.self().getBoolean("features_invoice");
	}

	public static boolean featuresCamp() {
		return Configuration.self().getBoolean("features_camp");
	}
}
