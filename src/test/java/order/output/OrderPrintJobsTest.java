/*
 * Checks that the order print jobs fill their templates from orders 1 and 2 of the sample
 * database. They cover Excel, Word and RTF output, the booking order, agreements and
 * pre-agreements, and the output is read back with POI or as RTF text. One connection serves every
 * test, and the "data.dir" property points at a temporary directory for the whole class, so custom
 * templates and saved documents land there. Custom templates are written with
 * ReportBuildersTest.writeCustomExcel. Tests that change shared database rows undo the change in a
 * finally block so later tests see the sample data unchanged.
 */
package order.output;

import static org.junit.jupiter.api.Assertions.*;

import agent.order.OrderCostFinder;
import common.db.Conn;
import report.ReportBuildersTest;
import report.model.BasicDatasource;
import report.model.Datasource;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Prints the sample orders of scripts/db.sh with the standard templates and custom ones put under
 * a temporary data directory. Nothing is opened: the tests build and save.
 */
class OrderPrintJobsTest {

	/**
	 * Static, so one directory lives for the whole class and files written by one test are still
	 * there for the next.
	 */
	@TempDir
	static Path dataDir;
	private static Conn conn;

	@BeforeAll
	static void open() throws Exception {
		// Set before the connection opens and before any job runs, so every template lookup and
		// default save resolves under the temporary directory.
		System.setProperty("data.dir", dataDir.toString());
		conn = Conn.open();
	}

	@AfterAll
	static void close() throws Exception {
		// Cleared so test classes run later in the same JVM do not inherit this directory.
		System.clearProperty("data.dir");
		conn.close();
	}

	private static void update(String sql, Object... values) throws Exception {
		// Values bind by position from 1, so each placeholder takes the matching argument in
		// order; try-with-resources closes the statement even when the update fails.
		try (PreparedStatement statement = conn.prepare(sql)) {
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			statement.executeUpdate();
		}
	}

	/**
	 * Returns the path so a call can be passed straight to a print job's constructor.
	 */
	private static String customExcel(String path, String... cells) throws Exception {
		ReportBuildersTest.writeCustomExcel(path, cells);
		return path;
	}

	private static List<String> cells(File file) throws Exception {
		List<String> cells = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(file)) {
			// Flattens the first sheet in reading order. POI iterates only rows and cells that
			// exist, so list indexes count filled cells and not grid positions.
			for (Row row : workbook.getSheetAt(0))
				row.forEach(cell -> cells.add(cell.toString()));
		}
		return cells;
	}

	private static String wordText(File file) throws Exception {
		try (InputStream in = new FileInputStream(file); XWPFDocument document = new XWPFDocument(in)) {
			// The picture count is appended at the end so callers can check the QR image with
			// endsWith.
			return new XWPFWordExtractor(document).getText() + "\npictures: " + document.getAllPictures().size();
		}
	}

	@Test
	void excelDocumentGetsTheWholeOrder() throws Exception {
		// Each argument is one template row. Rows naming a sub-table expand to one row per item,
		// so the tourist row yields three rows and the flight row yields two.
		String path = customExcel("agent/order/Всё.xls", "${НомерЗаявки} ${Клиент.Пол} ${Пожелания}",
				"${Туристы.ФИО} ${Туристы.Документ} ${Туристы.Виза}", "${Авиабилеты.Вылет.Аэропорт.Код}-${Авиабилеты.Прилет.Город}",
				"${Отели.Название} ${Отели.Категория}", "${Автобус.Маршрут} ${Автобус.НомерРейса}", "${СтоимостьТура}",
				"${Оплачено} ${Счета.Номер}", "${Туроператор} ${ФинОбеспечение.Размер}");
		List<String> cells = cells(new PrintExcelDocument(path, 1, conn, null).buildReport().get());
		assertEquals(List.of("2026-001 мужской Номер у моря",
				"Сидоров Алексей Викторович Загранпаспорт +", "Сидорова Ольга Николаевна Загранпаспорт ",
				"Сидоров Иван Свидетельство о рождении ",
				"SVO-Анталья", "AYT-Москва", "Delphin Palace 5*", "Анталья - Кемер 12",
				"228 650 (двести двадцать восемь тысяч шестьсот пятьдесят) рублей 00 копеек",
				"80 000,00 С-101", "ООО «Туроператор Юг» 60 000 000"), cells);

		// Fresh jobs are used only to read their datasources. The transfer row answers both the
		// raw column "type" (4) and the display name "Тип".
		Datasource order1 = new PrintExcelDocument(path, 1, conn, null).getDatasource();
		Datasource transfer = order1.getDatasource("Трансферы").iterator().next();
		assertEquals(List.of(4, "Групповой"), List.of(transfer.getValue("type"), transfer.getValue("Тип")));
		Datasource order2 = new PrintExcelDocument(path, 2, conn, null).getDatasource();
		assertEquals("ООО «Вектор»", order2.getString("Компания"));
		assertEquals("Процент", order2.getString("Компания.ТипКомиссии"));
		assertEquals("Фьюмичино", order2.getDatasource("Авиабилеты").iterator().next().getString("Прилет.Аэропорт"));
	}

	@Test
	void wordDocumentsFillTheContractAndDrawThePaymentQRCode() throws Exception {
		String contract = wordText(new PrintWordDocument("agent/order/Договор.docx", 1, conn, null).buildReport().get());
		assertTrue(contract.contains("Договор № 2026-001 от 1 декабря 2026 г."), contract);
		assertTrue(contract.contains("Сидорова Ольга Николаевна"), contract);
		assertTrue(contract.contains("Стоимость тура: 228 650,00"), contract);

		// Values set on the datasource after construction appear in the built document, so
		// buildReport reads this same object; the cast is needed to reach setValue.
		PrintWordDocument qr = new PrintWordDocument("agent/order/ОплатаПоQRКоду.docx", 2, conn, null);
		assertTrue(qr.hasQRCode());
		((BasicDatasource) qr.getDatasource()).setValue("СуммаПлатежа", new BigDecimal("20000"));
		((BasicDatasource) qr.getDatasource()).setValue("НазначениеПлатежа", "Оплата заявки 2026-002");
		String payment = wordText(qr.buildReport().get());
		assertTrue(payment.contains("Сумма: 20 000,00"), payment);
		assertTrue(payment.contains("Назначение платежа: Оплата заявки 2026-002"), payment);
		// Exactly one picture: the QR code drawn for the payment.
		assertTrue(payment.endsWith("pictures: 1"), payment);
	}

	@Test
	void bookingOrderMarksVisaAndInsuranceOfItsService() throws Exception {
		PrintAgentOrder print = new PrintAgentOrder(null, 1, conn, null);
		// Chooses which service's marks are printed. Each tourist takes four cells (name, birth
		// date, two marks), so the first tourist is at 14–17 and the second at 18–21, where the
		// first mark is empty.
		print.setService(1);
		List<String> cells = cells(print.buildReport().get());
		assertEquals("Заявка на бронирование № 2026-001 от 1 декабря 2026 г.", cells.get(0));
		assertEquals(List.of("Сидоров Алексей Викторович", "12.04.1985", "+", "+"), cells.subList(14, 18));
		assertEquals(List.of("Сидорова Ольга Николаевна", "03.07.1987", "", "+"), cells.subList(18, 22));
	}

	@Test
	void agreementIsWrittenIntoTheConfiguredOutputDirectory() throws Exception {
		File out = Files.createDirectories(dataDir.resolve("orders")).toFile();
		// Sets an output directory for document type 1; the finally block deletes every row, which
		// brings back the default location.
		update("INSERT INTO document_output_paths (document_type, path) VALUES (1, ?)", out.getPath());
		try {
			PrintAgreement agreement = new PrintAgreement(null, 1, conn, null);
			assertEquals("500 000", agreement.getDatasource().getString("legal_entity.financial_guarantee_amount"));
			agreement.print();
			// ISO-8859-1 keeps every byte as one char, so the RTF escapes and table markup can be
			// matched as plain text, such as the cell boundary between the two dates.
			String rtf = Files.readString(new File(out, "ДоговорНаОбслуживание.rtf").toPath(), StandardCharsets.ISO_8859_1);
			assertTrue(rtf.contains("7701234567"), rtf);
			assertTrue(rtf.contains("10.01.2027\\cell \\pard\\intbl 20.01.2027"), rtf);
			assertTrue(rtf.contains("228 650 ("), rtf);

			// A given name gets the ".xls" extension and is saved in the configured directory.
			File saved = new PrintPreagreement(null, 1, conn, null).save(Optional.of("Договор 1")).get();
			assertEquals(new File(out, "Договор 1.xls"), saved);
			assertTrue(cells(saved).contains("Сидоров Алексей Викторович"));
			assertTrue(cells(saved).contains("500,00 евро"));
		} finally {
			update("DELETE FROM document_output_paths");
		}
		// With no configured path and no name, the file falls back to the "documents" folder of
		// the data directory.
		File saved = new PrintPreagreement(null, 2, conn, null).save(Optional.empty()).get();
		assertEquals(new File(dataDir.toFile(), "documents"), saved.getParentFile());
		assertTrue(cells(saved).contains("Росси Марко"));
	}

	@Test
	void touroperatorAgreementWithTwoSuppliersIsNoResaleAndPrintsCloseTheirStatements() throws Exception {
		// Collects every statement prepared through the wrapper so the test can later check that
		// each one was closed.
		List<PreparedStatement> statements = new ArrayList<>();
		// The subclass wraps the same underlying connection, so the jobs see the rows inserted
		// below.
		Conn recording = new Conn(conn.get()) {
			@Override
			public PreparedStatement prepare(String sql) throws SQLException {
				PreparedStatement statement = super.prepare(sql);
				statements.add(statement);
				return statement;
			}
		};
		// Switches to touroperator mode and gives order 2 a second service from another supplier;
		// with two suppliers, "Перепродажа" is expected to be false.
		update("UPDATE configuration SET touroperator = true");
		update("INSERT INTO contractors (id, name) VALUES (99, 'Туроператор Север')");
		update("INSERT INTO traveler_order_services (id, traveler_order, type, state, supplier) VALUES (99, 2, 1, 1, 99)");
		try {
			Datasource agreement = new PrintAgreement(null, 2, recording, null).getDatasource();
			assertEquals(false, agreement.getValue("Перепродажа"));
			assertEquals("пятьсот тысяч", agreement.getString("legal_entity.financial_guarantee_amount_rub"));
			// These jobs only build datasources, so that their queries also run through the
			// recording connection.
			new PrintAgreement(null, 1, recording, null).getDatasource();
			new PrintPreagreement(null, 1, recording, null).getDatasource();
			new PrintAgentOrder(null, 1, recording, null).getDatasource();
			new PrintExcelDocument("x.xls", 1, recording, null).getDatasource();
			for (PreparedStatement statement : statements)
				assertTrue(statement.isClosed(), statement.toString());
		} finally {
			// The service row is deleted first because its supplier column points at contractor
			// 99.
			update("DELETE FROM traveler_order_services WHERE id = 99");
			update("DELETE FROM contractors WHERE id = 99");
			update("UPDATE configuration SET touroperator = false");
		}
	}

	@Test
	void proTemplateIsRefusedInTheFreeEdition() throws Exception {
		// The template reads the field "p"; this test expects saving such a template to be
		// refused.
		String path = customExcel("agent/order/Про.xls", "${p}${НомерЗаявки}");
		// Polls up to 200 times every 50 ms (about 10 s) for a showing dialog and disposes it on
		// the event thread, so a dialog raised during the save cannot hang the test.
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing()) {
						SwingUtilities.invokeLater(window::dispose);
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		// An empty Optional means nothing was saved; the file check below confirms it.
		assertEquals(Optional.empty(), new PrintExcelDocument(path, 1, conn, null).save(Optional.empty()));
		// Waits for the closer to finish, whether it found a dialog or ran out of tries.
		closer.join();
		assertFalse(new File(dataDir.toFile(), "documents/Про.xls").exists());
	}

	@Test
	void discountGetsARowOfItsOwnOnlyWhenCostsAreNotDetailed() throws Exception {
		Datasource simple = new PrintExcelDocument("agent/order/ДоговорЗаказа.xls", 1, conn, null).getDatasource();
		List<String> rows = new ArrayList<>();
		// For order 1, each cost row carries a discount of 0 and the discount gets its own last
		// row, "Скидка 50.00"; the first row has an empty description.
		simple.getDatasource("ДетализацияСтоимостиСкидкаОтдельно").forEach(row -> rows.add(row.getString("Описание") + " " + row.getString("СкидкаВВалюте")));
		assertEquals(List.of(" 0", "Ж/д билеты 0", "Скидка 50.00"), rows);
		assertTrue(simple.hasSub("Стоимости"));

		Datasource detailed = new PrintExcelDocument("agent/order/ДоговорЗаказа.xls", 2, conn, null).getDatasource();
		// For order 2, costs are shown as one sum, so both names return the very same datasource
		// object.
		assertSame(detailed.getDatasource("ДетализацияСтоимости"), detailed.getDatasource("ДетализацияСтоимостиСкидкаОтдельно"));
		assertTrue(detailed.getBoolean("СтоимостьОднойСуммой"));
	}

	@Test
	void nonResidentsGetBankCurrencyNames() throws Exception {
		PrintAgreement print = new PrintAgreement(null, 1, conn, null);
		var costs = new OrderCostFinder(1, conn).getOrderCosts();
		// The flag picks the currency naming: false gives "рублей 00 копеек", true gives the bank
		// code and "00/100".
		assertEquals("228 650 (двести двадцать восемь тысяч шестьсот пятьдесят) рублей 00 копеек",
				print.getTotalCostString(costs, false));
		assertEquals("228 650 (двести двадцать восемь тысяч шестьсот пятьдесят) RUB 00/100",
				print.getTotalCostString(costs, true));
	}

	@Test
	void financialGuaranteeIsTakenAtTheTourDateOrToday() throws Exception {
		// Moves ФО-2026-01 to cover today and ФО-2027-01 to cover 9–11 January 2027, so the date
		// that selects the guarantee decides which one is chosen.
		update("UPDATE touroperator_financial_guarantees SET contract_from_date = current_date - 1, "
				+ "contract_until_date = current_date + 1 WHERE contract_number = 'ФО-2026-01'");
		update("UPDATE touroperator_financial_guarantees SET contract_from_date = '2027-01-09', "
				+ "contract_until_date = '2027-01-11' WHERE contract_number = 'ФО-2027-01'");
		try {
			PrintExcelDocument print = new PrintExcelDocument("agent/order/ДоговорЗаказа.xls", 1, conn, null);
			assertEquals("ФО-2027-01", print.getDatasource().getString("ФинОбеспечение.НомерДоговора"));
			// Switches the job to the guarantee in force today, which changes the number and
			// amount that are read next.
			print.useCurrentFinGuarantee();
			assertEquals("ФО-2026-01", print.getDatasource().getString("ФинОбеспечение.НомерДоговора"));
			assertEquals("пятьдесят миллионов", print.getDatasource().getString("ФинОбеспечение.РазмерПрописью"));
			// Order 2 gets no guarantee, so both of its fields print as a blank line of
			// underscores.
			Datasource order2 = new PrintExcelDocument("x.xls", 2, conn, null).getDatasource();
			assertEquals("___________________", order2.getString("ФинОбеспечение.РазмерПрописью"));
			assertEquals("___________________", order2.getString("ФинОбеспечение.НомерДоговора"));
			assertEquals("РТО 009876", order2.getString("РеестровыйНомерТуроператора"));
		} finally {
			// Restores both full-year ranges of the sample data.
			update("UPDATE touroperator_financial_guarantees SET contract_from_date = '2026-01-01', "
					+ "contract_until_date = '2026-12-31' WHERE contract_number = 'ФО-2026-01'");
			update("UPDATE touroperator_financial_guarantees SET contract_from_date = '2027-01-01', "
					+ "contract_until_date = '2027-12-31' WHERE contract_number = 'ФО-2027-01'");
		}
	}
}
