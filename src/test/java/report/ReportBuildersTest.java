/*
 * Tests the report builders directly. The Excel and Word builders and the RTF replacer are filled
 * from an in-memory order, and the stored-template check reads the database. The "data.dir"
 * property points at a temporary directory for the class, so custom templates written by
 * writeCustomExcel go there. writeCustomExcel is public because the print job tests use it too,
 * and each test deletes the custom template it wrote.
 */
package report;

import static org.junit.jupiter.api.Assertions.*;

import base.templates.TemplateOps;
import base.templates.Templates;
import common.db.Conn;
import report.model.BasicDatasource;
import report.model.RowDatasource;
import report.model.TableDatasource;
import report.output.ExcelReportBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.Optional;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import financial.invoice.QRCodeGenerator;
import common.base.Money;

/**
 * Builds the standard templates and custom ones put under a temporary data directory.
 */
public class ReportBuildersTest {

	@TempDir
	static Path dataDir;

	@BeforeAll
	static void useDataDir() {
		System.setProperty("data.dir", dataDir.toString());
	}

	@AfterAll
	static void resetDataDir() {
		System.clearProperty("data.dir");
	}

	/**
	 * An order row as OrderPrint makes it: reading "p" marks the template pro.
	 */
	private static BasicDatasource order() {
		// Reading "p" sets proTemplate before the normal lookup, so any template that mentions
		// ${p} flags itself as pro.
		RowDatasource order = new RowDatasource() {
			@Override
			public Object getValue(String field) {
				if ("p".equals(field))
					setValue("proTemplate", true);
				return super.getValue(field);
			}
		};
		order.setValue("НомерЗаявки", "А-17");
		// The braces check that RTF output escapes them.
		order.setValue("Фирма", "ООО «Ромашка» {1}");
		// 1234.5 drives the currency formats: "1 234,50 руб." by default and "1 234,50 RUB" with
		// bank names.
		order.setValue("Сумма", new BigDecimal("1234.5"));
		order.setValue("Валюта", "RUB");
		TableDatasource tourists = new TableDatasource();
		tourists.addRow().setValue("ФИО", "Иванов Иван");
		tourists.addRow().setValue("ФИО", "Петрова Анна");
		order.setSub("Туристы", tourists);
		return order;
	}

	/**
	 * Also used by the print tests for their custom templates.
	 */
	public static void writeCustomExcel(String path, String... rows) throws Exception {
		// customFile maps the template path into the custom template area. The parent folders are
		// created first, and each string goes into column A of its own row of an .xls workbook.
		File file = Templates.customFile(path);
		file.getParentFile().mkdirs();
		try (Workbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			for (int i = 0; i < rows.length; i++)
				sheet.createRow(i).createCell(0).setCellValue(rows[i]);
			workbook.write(out);
		}
	}

	private static String cell(Sheet sheet, int row) {
		// Reads column A only, the single column writeCustomExcel fills.
		return sheet.getRow(row).getCell(0).toString();
	}

	@Test
	void customExcelTemplateWinsRepeatsRowsNamesCurrenciesAndMarksPro() throws Exception {
		String path = "agent/order/ДоговорЗаказа.xls";
		// Rows test, in order: a placeholder next to the pro marker, a repeating tourist row, an
		// amount with its currency, and a bare amount.
		writeCustomExcel(path, "№ ${НомерЗаявки}${p}", "${Туристы.ФИО}", "${Сумма:Валюта}", "${Сумма}");
		GeneratedReport report = new ExcelReportBuilder(path, order(), null).build(Optional.empty(), Optional.empty());
		assertTrue(report.isPro());
		try (Workbook workbook = WorkbookFactory.create(report.file().get())) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("№ А-17", cell(sheet, 0));
			assertEquals("Иванов Иван", cell(sheet, 1));
			assertEquals("Петрова Анна", cell(sheet, 2));
			assertEquals("1 234,50 руб.", cell(sheet, 3));
			// A bare amount stays a numeric cell instead of formatted text.
			assertEquals(1234.5, sheet.getRow(4).getCell(0).getNumericCellValue());
		}
		// An explicit directory and name give "Банк.xls" there, and bank names switch "руб." to
		// "RUB".
		GeneratedReport bank = new ExcelReportBuilder(path, order(), null).useBankCurrencyNames(true)
				.build(Optional.of(dataDir.toFile()), Optional.of("Банк"));
		assertEquals(new File(dataDir.toFile(), "Банк.xls"), bank.file().get());
		try (Workbook workbook = WorkbookFactory.create(bank.file().get())) {
			assertEquals("1 234,50 RUB", cell(workbook.getSheetAt(0), 3));
		}
		// Removed so later builds of this path use the standard template again.
		Files.delete(Templates.customFile(path).toPath());
	}

	@Test
	void wordTemplateFillsRepeatsRowsAndDrawsTheQRCode() throws Exception {
		BasicDatasource order = order();
		order.setValue("СуммаПлатежа", new BigDecimal("100"));
		order.setValue("НазначениеПлатежа", "Оплата тура");
		// No custom file is written, so the standard template is used. The QR supplier receives
		// the size the builder asks for.
		GeneratedReport report = new WordReportBuilder("agent/order/ОплатаПоQRКоду.docx", order, null)
				.useQRCode(size -> new QRCodeGenerator("Ромашка", "1", "Банк", "2", "3", "4", "5",
						Money.valueOf(BigDecimal.TEN), "Тур").generate(size))
				.build(Optional.empty(), Optional.empty());
		// Not pro, because nothing read the field "p".
		assertFalse(report.isPro());
		try (InputStream in = new FileInputStream(report.file().get()); XWPFDocument document = new XWPFDocument(in)) {
			String text = new XWPFWordExtractor(document).getText();
			assertTrue(text.contains("Оплата по заявке № А-17"), text);
			assertTrue(text.contains("Назначение платежа: Оплата тура"), text);
			assertTrue(text.indexOf("Иванов Иван") < text.indexOf("Петрова Анна"), text);
			assertFalse(text.contains("${"), text);
			assertEquals(1, document.getAllPictures().size());
		}
	}

	@Test
	void rtfAgreementEscapesCyrillicAndRepeatsTheRouteRow() throws Exception {
		BasicDatasource order = order();
		TableDatasource route = new TableDatasource();
		route.addRow().setValue("Страна", "Турция");
		route.addRow().setValue("Страна", "Египет");
		order.setSub("МаршрутТура", route);
		String path = "agent/order/Маршрут.rtf";
		Templates.customFile(path).getParentFile().mkdirs();
		StringBuilder template = new StringBuilder();
		for (char c : "{\\rtf1 ${Фирма}\\par\n\\trowd\\cellx2400 \\pard\\intbl ${МаршрутТура.Страна}\\cell \\row\n}".toCharArray())
			template.append(c > 127 ? "\\u" + (int) c + "?" : String.valueOf(c));
		Files.writeString(Templates.customFile(path).toPath(), template);
		File file = new RtfReplacer(order, path, () -> null).build(Optional.of(dataDir.toFile()));
		String rtf = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
		// "ООО «Р" escapes to 1054 three times, 171 and 1056, so Cyrillic in values is escaped the
		// same way.
		assertTrue(rtf.contains("\\u1054?\\u1054?\\u1054? \\u171?\\u1056?"), rtf);
		assertTrue(rtf.contains("\\{1\\}"), rtf);
		// "Тур" (1058, 1091, 1088) comes before "Еги" (1045, 1075, 1080), so repeated route rows
		// keep the table's order.
		assertTrue(rtf.indexOf("\\u1058?\\u1091?\\u1088?") < rtf.indexOf("\\u1045?\\u1075?\\u1080?"), rtf);
		assertFalse(rtf.contains("${"), rtf);
	}

	@Test
	void storedTemplateIsWrittenToItsCustomPath() throws Exception {
		String path = "agent/order/ГарантийноеПисьмо.docx";
		try (Conn conn = Conn.open()) {
			// Stores a template that does not use the standard file; check writes its bytes to the
			// custom path, and the finally block deletes the row even when check fails.
			try (PreparedStatement insert = conn.prepare("INSERT INTO templates (filename, use_standard, data) VALUES (?, false, ?)")) {
				insert.setString(1, path);
				insert.setBytes(2, "stored".getBytes(StandardCharsets.UTF_8));
				insert.executeUpdate();
			}
			try {
				TemplateOps.check(path, conn);
			} finally {
				try (PreparedStatement delete = conn.prepare("DELETE FROM templates WHERE filename = ?")) {
					delete.setString(1, path);
					delete.executeUpdate();
				}
			}
		}
		assertEquals("stored", Files.readString(Templates.customFile(path).toPath()));
		Files.delete(Templates.customFile(path).toPath());
	}
}
