/*
 * Fills an Excel template (.xls or .xlsx): a row naming ${Table.Field} is repeated once per row of
 * that sub-table, removed when it has none.
 */
package report.output;

import base.templates.Templates;
import com.google.common.collect.Lists;
import common.db.Conn;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import report.GeneratedReport;
import report.Placeholders;
import report.ReportApi;
import report.ReportUtils;
import report.model.Datasource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;

/**
 * Call useBankCurrencyNames before build; each build opens the template afresh and writes a new
 * file.
 */
public class ExcelReportBuilder implements ReportApi {

	private final String template;
	private final Datasource datasource;
	private boolean bankCurrencyNames;

	/**
	 * The connection is not needed to fill the template.
	 */
	public ExcelReportBuilder(String template, Datasource datasource, Conn conn) {
		this.template = template;
		this.datasource = datasource;
	}

	public ExcelReportBuilder useBankCurrencyNames(boolean bankCurrencyNames) {
		this.bankCurrencyNames = bankCurrencyNames;
		return this;
	}

	@Override
	public GeneratedReport build(Optional<File> outputDir, Optional<String> fileName) throws IOException {
		Placeholders placeholders = new Placeholders(datasource, bankCurrencyNames);
		// WorkbookFactory picks the workbook kind from the stream's content, so the same code
		// reads both .xls and .xlsx templates.
		try (InputStream in = Templates.open(template); Workbook workbook = WorkbookFactory.create(in)) {
			for (Sheet sheet : workbook)
				fill(sheet, placeholders);
			File file = ReportUtils.outputFile(template, outputDir, fileName);
			try (OutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			}
			return new GeneratedReport(Optional.of(file), placeholders.isPro());
		}
	}

	private void fill(Sheet sheet, Placeholders placeholders) {
		// getLastRowNum is re-read on each pass because rows are shifted, created and removed
		// inside the loop; the r >= 0 check stops the loop when getFirstRowNum gives a negative
		// number.
		for (int r = sheet.getFirstRowNum(); r >= 0 && r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			String table = row == null ? null : placeholders.tableOf(text(row));
			if (table == null) {
				if (row != null)
					fill(row, placeholders, null, null);
				continue;
			}
			// The sub-table rows are copied into a list first, because their count decides how far
			// the sheet is shifted.
			List<Datasource> rows = Lists.newArrayList(placeholders.rows(table));
			if (rows.isEmpty()) {
				// With no sub-table rows, the row below is moved up into this index, and r-- makes
				// the next pass read that row again.
				sheet.removeRow(row);
				if (r < sheet.getLastRowNum())
					sheet.shiftRows(r + 1, sheet.getLastRowNum(), -1);
				r--;
				continue;
			}
			// Example: a template at row 5 with 3 sub-table rows shifts rows 6 and below down by
			// 2, creates copies at 6 and 7, fills rows 5 to 7, and the next pass starts at 8, the
			// old row 6.
			if (rows.size() > 1 && r < sheet.getLastRowNum())
				sheet.shiftRows(r + 1, sheet.getLastRowNum(), rows.size() - 1);
			for (int i = 1; i < rows.size(); i++)
				copy(row, sheet.createRow(r + i));
			// The template row itself is filled only after all copies are made, so each copy still
			// holds the unfilled placeholders.
			for (int i = 0; i < rows.size(); i++)
				fill(sheet.getRow(r + i), placeholders, rows.get(i), table);
			r += rows.size() - 1;
		}
	}

	/**
	 * Only string cells are joined, since only they can hold placeholders.
	 */
	private static String text(Row row) {
		StringBuilder text = new StringBuilder();
		for (Cell cell : row)
			if (cell.getCellType() == CellType.STRING)
				text.append(cell.getStringCellValue());
		return text.toString();
	}

	private static void copy(Row from, Row to) {
		to.setHeight(from.getHeight());
		for (Cell cell : from) {
			Cell copy = to.createCell(cell.getColumnIndex());
			copy.setCellStyle(cell.getCellStyle());
			// Only string and numeric values are copied; a cell of any other type gets only the
			// style.
			if (cell.getCellType() == CellType.STRING)
				copy.setCellValue(cell.getStringCellValue());
			else if (cell.getCellType() == CellType.NUMERIC)
				copy.setCellValue(cell.getNumericCellValue());
		}
	}

	private static void fill(Row row, Placeholders placeholders, Datasource sub, String table) {
		for (Cell cell : row) {
			if (cell.getCellType() != CellType.STRING || !cell.getStringCellValue().contains("${"))
				continue;
			// A cell that is exactly one ${Key} with a numeric value stays a numeric cell; every
			// other value is written as text.
			Object value = placeholders.single(cell.getStringCellValue(), sub, table);
			if (value instanceof Number)
				cell.setCellValue(((Number) value).doubleValue());
			else
				cell.setCellValue(value.toString());
		}
	}
}
