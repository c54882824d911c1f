/*
 * The print menu of the order window: the items of OrderPrintItems for the tour operators of the
 * order, "-" as separators. Choosing an item prints the order in a background worker with the
 * print class for its template, a failure shown as a message. A template with a QR code first
 * asks for the payment amount and purpose.
 */
package order.output;

import common.db.Conn;
import common.db.SqlSelect;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.MySwingWorker;
import core.forms.Form;
import order.service.OrderServiceType;
import order.service.ServiceState;
import report.ReportUtils;
import report.model.BasicDatasource;
import util.Messenger;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public final class OrderPrintMenu {

	private static final String BOOKING_ORDER = "agent/order/ЗаявкаНаБронирование.xls";
	private static final String PREAGREEMENT = "agent/order/ДоговорЗаказа.xls";

	private OrderPrintMenu() {
	}

	public static JPopupMenu create(int orderId, Conn conn, Form form) throws SQLException {
		JPopupMenu menu = new JPopupMenu();
		for (OrderPrintItem item : OrderPrintItems.SELF.getItems(touroperatorIds(orderId, conn), conn)) {
			if ("-".equals(item.label)) {
				menu.addSeparator();
				continue;
			}
			JMenuItem menuItem = new JMenuItem(item.label);
			menuItem.addActionListener(e -> print(printFor(item.templatePath, orderId, conn, form), form, menu.getInvoker()));
			menu.add(menuItem);
		}
		return menu;
	}

	/**
	 * The suppliers of the order's package services that are not cancelled.
	 */
	static List<Integer> touroperatorIds(int orderId, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order_services", conn);
		select.select("supplier");
		select.condition("traveler_order", orderId);
		select.condition("type", OrderServiceType.Package);
		select.not("state", ServiceState.CANCELLED);
		List<Integer> ids = new ArrayList<>();
		while (select.next())
			ids.add(select.getInt("supplier"));
		select.close();
		return ids;
	}

	/**
	 * The booking order and its copies, the agreement (.rtf) and the preagreement and its copies
	 * have classes of their own; other Word templates print through PrintWordDocument, the rest
	 * through PrintExcelDocument.
	 */
	public static OrderPrint printFor(String template, int orderId, Conn conn, Form form) {
		if (isCopyOf(template, BOOKING_ORDER))
			return new PrintAgentOrder(template, orderId, conn, form);
		if (template.endsWith(".rtf"))
			return new PrintAgreement(template, orderId, conn, form);
		if (isCopyOf(template, PREAGREEMENT))
			return new PrintPreagreement(template, orderId, conn, form);
		if (template.endsWith(".docx"))
			return new PrintWordDocument(template, orderId, conn, form);
		return new PrintExcelDocument(template, orderId, conn, form);
	}

	private static boolean isCopyOf(String template, String base) {
		return template.equals(base) || !ReportUtils.getClones(base, List.of(template)).isEmpty();
	}

	static void print(OrderPrint print, Form form, Component owner) {
		if (print.hasQRCode())
			askPayment((PrintWordDocument) print, form, owner);
		else
			MySwingWorker.exec(print::print).onFailure(e -> fail(e, form));
	}

	private static void askPayment(PrintWordDocument print, Form form, Component owner) {
		JTextField amount = new JTextField(12);
		JTextField purpose = new JTextField(24);
		FormBuilder fields = new FormBuilder().field("Сумма", amount).field("Назначение платежа", purpose);
		QuickEdit.builder(fields, owner, () -> MySwingWorker.exec(() -> {
			BasicDatasource datasource = (BasicDatasource) print.getDatasource();
			datasource.setValue("СуммаПлатежа", parseAmount(amount.getText()).get());
			datasource.setValue("НазначениеПлатежа", purpose.getText());
			print.print();
		}).onFailure(e -> fail(e, form))).validation(() -> validateAmount(amount.getText()))
				.firstField(amount).buttonLabel("Печать").show();
	}

	/**
	 * The message for an amount that is no positive number, empty for a valid one.
	 */
	static Optional<String> validateAmount(String text) {
		return parseAmount(text).filter(amount -> amount.signum() > 0).isPresent() ? Optional.empty()
				: Optional.of("Сумма должна быть положительным числом");
	}

	/**
	 * "1 500,50" and "1500.50" both read as 1500.50.
	 */
	private static Optional<BigDecimal> parseAmount(String text) {
		try {
			return Optional.of(new BigDecimal(text.replaceAll("\\s", "").replace(',', '.')));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	private static void fail(Exception e, Form form) {
		Throwable cause = e.getCause() != null ? e.getCause() : e;
		Messenger.message("Документ не напечатан: " + cause.getMessage(), form);
	}
}
