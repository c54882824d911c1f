/*
 * Tests the order print menu, which is built from the sample template_names rows and from custom
 * template files. OrderPrintMenu lists and orders the items, leaves out hidden rows, shows a
 * template bound to a tour operator only for that operator, drops a trailing separator, picks a
 * print class for each template file and validates a payment amount. OrderPrintItems keeps the
 * items cached until a system event empties them. Custom files go in a temporary directory named
 * by the data.dir property. Each test turns off auto-commit and rolls back afterwards, and it
 * invalidates the cache first so that no items from an earlier test are reused.
 */
package order.output;

import static org.junit.jupiter.api.Assertions.*;

import base.templates.Templates;
import common.db.Conn;
import core.AppCore;
import core.forms.Form;
import core.utils.SystemEvents;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The print menu on the sample template_names rows of scripts/db.sh; each test changes them in a
 * transaction that is rolled back.
 */
class OrderPrintItemsTest {

	@TempDir
	static Path dataDir;
	private Conn conn;

	@BeforeAll
	static void useDataDir() {
		// data.dir is set for the whole class and cleared afterwards, so it does not reach other
		// test classes.
		System.setProperty("data.dir", dataDir.toString());
	}

	@AfterAll
	static void resetDataDir() {
		System.clearProperty("data.dir");
	}

	@BeforeEach
	void begin() throws Exception {
		conn = Conn.open();
		// With auto-commit off, the test's UPDATE, INSERT and DELETE statements stay uncommitted,
		// and the rollback undoes them.
		conn.get().setAutoCommit(false);
		// Clears items cached by an earlier test, which may have seen other rows.
		OrderPrintItems.SELF.invalidate();
	}

	@AfterEach
	void rollback() throws Exception {
		conn.get().rollback();
		conn.close();
	}

	private void execute(String sql) throws Exception {
		try (Statement statement = conn.get().createStatement()) {
			statement.execute(sql);
		}
	}

	/**
	 * Writes an empty file at the custom-template location for path, creating its parent
	 * directories first.
	 */
	private static File custom(String path) throws Exception {
		File file = Templates.customFile(path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "");
		return file;
	}

	private List<String> labels(List<Integer> touroperators) {
		List<String> labels = new ArrayList<>();
		// Loads the items for the given tour operator ids and keeps their labels in menu order.
		OrderPrintItems.SELF.loadPrintItems(touroperators, conn).forEach(item -> labels.add(item.label));
		return labels;
	}

	@Test
	void menuListsBaseTemplatesWithCopiesThenTheOthersAndCustomOnes() throws Exception {
		// A numbered copy of a base template, and a custom file that has no template_names row.
		File copy = custom("agent/order/ЗаявкаНаБронирование (2).xls");
		File unnamed = custom("agent/order/Счет.xlsx");
		// Hiding this row removes "Гарантийное письмо" from the menu.
		execute("UPDATE template_names SET hidden = true WHERE template = 'agent/order/ГарантийноеПисьмо.docx'");
		Form window = AppCore.orderWindow(1, conn);
		JPopupMenu menu = OrderPrintMenu.create(1, conn, window);
		List<String> labels = new ArrayList<>();
		// Separators become "-", so the expected list shows the grouping.
		for (var item : menu.getComponents())
			labels.add(item instanceof JSeparator ? "-" : ((JMenuItem) item).getText());
		// The copy is listed right after its base template, and the file without a row comes last
		// under its file name.
		assertEquals(List.of("Договор", "Оплата по QR-коду", "-", "Заявка на бронирование", "ЗаявкаНаБронирование (2)",
				"-", "Договор заказа", "Договор на обслуживание", "Счет"), labels);
		window.dispose();
		// The files are deleted here because the temporary directory is shared by every test in
		// the class.
		Files.delete(copy.toPath());
		Files.delete(unnamed.toPath());
	}

	@Test
	void priorityOrdersTheMenuAndSetsTheBookingOrderApart() throws Exception {
		// With the '-' rows gone, the only separator left is the one that sets the booking order
		// apart.
		execute("DELETE FROM template_names WHERE template = '-'");
		execute("UPDATE template_names SET priority = CASE template WHEN 'agent/order/ДоговорЗаказа.xls' THEN 6 "
				+ "WHEN 'agent/order/Договор.docx' THEN 5 WHEN 'agent/order/ГарантийноеПисьмо.docx' THEN 4 "
				+ "WHEN 'agent/order/ДоговорНаОбслуживание.rtf' THEN 3 WHEN 'agent/order/ЗаявкаНаБронирование.xls' THEN 2 "
				+ "ELSE 1 END");
		// Priorities 6 down to 3 come first in descending order, then a separator, the booking
		// order at 2, and the rest at 1.
		assertEquals(List.of("Договор заказа", "Договор", "Гарантийное письмо", "Договор на обслуживание", "-",
				"Заявка на бронирование", "Оплата по QR-коду"), labels(List.of(1)));
	}

	@Test
	void boundTemplateIsListedOnlyForItsTourOperator() throws Exception {
		// Once bound to operator 1, this template is listed for operator 1 only, and not for an
		// empty list of operators.
		execute("INSERT INTO template_touroperators (template, touroperator) VALUES ('agent/order/ДоговорЗаказа.xls', 1)");
		assertTrue(labels(List.of(1)).contains("Договор заказа"));
		assertFalse(labels(List.of(2)).contains("Договор заказа"));
		assertFalse(labels(List.of()).contains("Договор заказа"));
	}

	@Test
	void trailingSeparatorIsDroppedAndObsoleteLabelsAreKnown() throws Exception {
		execute("DELETE FROM template_names WHERE template = '-'");
		// Only two visible items remain, and no separator follows them.
		execute("UPDATE template_names SET hidden = true WHERE template NOT IN ('agent/order/Договор.docx', "
				+ "'agent/order/ОплатаПоQRКоду.docx')");
		assertEquals(List.of("Договор", "Оплата по QR-коду"), labels(List.of(1)));
		// Obsolete templates are known by their labels, and an ordinary label does not match.
		assertTrue(OrderPrintItems.isObsoletedTemplate("Путевка (старая)"));
		assertTrue(OrderPrintItems.isObsoletedTemplate("Туристическая путевка"));
		assertFalse(OrderPrintItems.isObsoletedTemplate("Договор"));
	}

	@Test
	void systemEventEmptiesTheCachedMenu() throws Exception {
		List<OrderPrintItem> items = OrderPrintItems.SELF.getItems(List.of(1), conn);
		assertFalse(items.isEmpty());
		// A second call returns the same list object, which shows that getItems caches.
		assertSame(items, OrderPrintItems.SELF.getItems(List.of(1), conn));
		SystemEvents.register(OrderPrintItems.SELF);
		SystemEvents.start();
		// PostgreSQL delivers a NOTIFY only on commit, so a separate auto-commit connection sends
		// it, since the test's own transaction is never committed.
		try (Conn other = Conn.open(); Statement statement = other.get().createStatement()) {
			statement.execute("NOTIFY system_events, 'template_names'");
		}
		// Polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !items.isEmpty(); i++)
			Thread.sleep(50);
		// The event empties the cached list object itself rather than replacing it.
		assertTrue(items.isEmpty());
	}

	@Test
	void eachTemplateIsPrintedByItsClass() {
		// A " (n)" copy suffix maps like its base name. The extension counts too: Договор (1).rtf
		// goes to PrintAgreement, while Договор.docx goes to PrintWordDocument.
		assertEquals(PrintAgentOrder.class, OrderPrintMenu.printFor("agent/order/ЗаявкаНаБронирование (2).xls", 1, conn, null).getClass());
		assertEquals(PrintAgreement.class, OrderPrintMenu.printFor("agent/order/Договор (1).rtf", 1, conn, null).getClass());
		assertEquals(PrintPreagreement.class, OrderPrintMenu.printFor("agent/order/ДоговорЗаказа (3).xls", 1, conn, null).getClass());
		assertEquals(PrintWordDocument.class, OrderPrintMenu.printFor("agent/order/Договор.docx", 1, conn, null).getClass());
		assertEquals(PrintExcelDocument.class, OrderPrintMenu.printFor("agent/order/Счет.xlsx", 1, conn, null).getClass());
	}

	@Test
	void paymentAmountMustBeAPositiveNumber() {
		// Empty, negative, zero and non-numeric amounts each give a message. "1 500,50", with a
		// space between digit groups and a decimal comma, passes.
		assertTrue(OrderPrintMenu.validateAmount("").isPresent());
		assertTrue(OrderPrintMenu.validateAmount("-5").isPresent());
		assertTrue(OrderPrintMenu.validateAmount("0").isPresent());
		assertTrue(OrderPrintMenu.validateAmount("пять").isPresent());
		assertEquals(java.util.Optional.empty(), OrderPrintMenu.validateAmount("1 500,50"));
	}
}
