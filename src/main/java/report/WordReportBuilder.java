/*
 * Fills a Word template (.docx): paragraphs of the body, tables, headers and footers. A table row
 * naming ${Table.Field} is repeated once per row of that sub-table; ${QRCode} becomes the image of
 * the QR code function.
 */
package report;

import base.templates.Templates;
import com.google.common.collect.Lists;
import common.db.Conn;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import report.model.Datasource;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Call the use... setters before build; each build opens the template afresh, fills it and writes
 * a new file, so one builder can build more than once.
 */
public class WordReportBuilder implements ReportApi {

	/**
	 * Removed from the paragraph text before the placeholders are filled; the picture is then
	 * added after the text of the paragraph's first run.
	 */
	private static final String QR_CODE = "${QRCode}";
	/**
	 * Passed to the qrCode function as the image size in pixels.
	 */
	private static final int QR_CODE_SIZE = 200;

	private final String template;
	private final Datasource datasource;
	private boolean bankCurrencyNames;
	/**
	 * Stays null unless useQRCode is called; a ${QRCode} in the template is then only removed and
	 * no picture is added.
	 */
	private Function<Integer, BufferedImage> qrCode;

	/**
	 * The connection is not needed to fill the template.
	 */
	public WordReportBuilder(String template, Datasource datasource, Conn conn) {
		this.template = template;
		this.datasource = datasource;
	}

	public WordReportBuilder useBankCurrencyNames(boolean bankCurrencyNames) {
		this.bankCurrencyNames = bankCurrencyNames;
		return this;
	}

	/**
	 * The function receives the image size in pixels; it runs only when the template has ${QRCode}.
	 */
	public WordReportBuilder useQRCode(Function<Integer, BufferedImage> qrCode) {
		this.qrCode = qrCode;
		return this;
	}

	@Override
	public GeneratedReport build(Optional<File> outputDir, Optional<String> fileName) throws IOException {
		// Bodies, tables and rows all share this one Placeholders, so every part of the document
		// is filled from the same datasource.
		Placeholders placeholders = new Placeholders(datasource, bankCurrencyNames);
		try (InputStream in = Templates.open(template); XWPFDocument document = new XWPFDocument(in)) {
			fill(document, placeholders, null, null);
			// The header and footer lists are copied before iterating them.
			for (XWPFHeaderFooter part : Lists.newArrayList(document.getHeaderList()))
				fill(part, placeholders, null, null);
			for (XWPFHeaderFooter part : Lists.newArrayList(document.getFooterList()))
				fill(part, placeholders, null, null);
			File file = ReportUtils.outputFile(template, outputDir, fileName);
			try (OutputStream out = new FileOutputStream(file)) {
				document.write(out);
			}
			// isPro is read only after all parts are filled, because the order datasource marks
			// itself when the template reads the key p.
			return new GeneratedReport(Optional.of(file), placeholders.isPro());
		}
	}

	/**
	 * Nested tables are reached because each table cell is itself a body; they are filled with no
	 * current row.
	 */
	private void fill(IBody body, Placeholders placeholders, Datasource row, String table) throws IOException {
		for (XWPFParagraph paragraph : body.getParagraphs())
			fill(paragraph, placeholders, row, table);
		for (XWPFTable t : body.getTables())
			fill(t, placeholders);
	}

	private void fill(XWPFTable t, Placeholders placeholders) throws IOException {
		// The loop bound is re-read on each pass because rows are added and removed inside it.
		for (int i = 0; i < t.getRows().size(); i++) {
			XWPFTableRow templateRow = t.getRow(i);
			StringBuilder text = new StringBuilder();
			for (XWPFTableCell cell : templateRow.getTableCells())
				text.append(cell.getText());
			// The cell texts are joined, so a row counts as repeated if any of its cells names a
			// sub-table field.
			String table = placeholders.tableOf(text.toString());
			if (table == null) {
				for (XWPFTableCell cell : templateRow.getTableCells())
					fill(cell, placeholders, null, null);
				continue;
			}
			int count = 0;
			for (Datasource sub : placeholders.rows(table)) {
				// Each copy is made from the unfilled template row, so every sub-table row starts
				// from the original placeholders.
				XWPFTableRow copy = new XWPFTableRow((CTRow) templateRow.getCtRow().copy(), t);
				for (XWPFTableCell cell : copy.getTableCells())
					fill(cell, placeholders, sub, table);
				t.addRow(copy, i + count++);
			}
			// Example with 3 rows in the sub-table: the copies go in at i, i+1 and i+2, which
			// pushes the template to i+3 where it is removed, and i += 2 makes the next pass start
			// at i+3, the following original row. With an empty sub-table, count is 0, so the
			// template row is removed and i -= 1 makes the next pass look at the same index again.
			t.removeRow(i + count);
			i += count - 1;
		}
	}

	/**
	 * The filled text goes into the first run of the paragraph, which keeps its formatting.
	 */
	private void fill(XWPFParagraph paragraph, Placeholders placeholders, Datasource row, String table)
			throws IOException {
		// getText joins the text of all runs, so a placeholder split across several runs is still
		// found.
		String text = paragraph.getText();
		List<XWPFRun> runs = paragraph.getRuns();
		if (!text.contains("${") || runs.isEmpty())
			return;
		boolean withQRCode = qrCode != null && text.contains(QR_CODE);
		// The limit -1 keeps trailing empty lines, so a value ending in a newline still gets its
		// break.
		String[] lines = placeholders.fill(text.replace(QR_CODE, ""), row, table).split("\n", -1);
		// Runs are removed from the last one down to index 1 so the indexes of the remaining runs
		// stay valid; run 0 keeps the paragraph's formatting.
		for (int i = runs.size() - 1; i > 0; i--)
			paragraph.removeRun(i);
		XWPFRun run = runs.get(0);
		// Position 0 overwrites the run's existing text instead of appending to it.
		run.setText(lines[0], 0);
		for (int i = 1; i < lines.length; i++) {
			run.addBreak();
			run.setText(lines[i]);
		}
		if (withQRCode)
			addPicture(run, qrCode.apply(QR_CODE_SIZE));
	}

	private static void addPicture(XWPFRun run, BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		try {
			// The size is converted from image pixels to EMU, and InvalidFormatException is
			// rethrown as the IOException that build declares.
			run.addPicture(new ByteArrayInputStream(png.toByteArray()), Document.PICTURE_TYPE_PNG, "QRCode.png",
					Units.pixelToEMU(image.getWidth()), Units.pixelToEMU(image.getHeight()));
		} catch (InvalidFormatException e) {
			throw new IOException(e);
		}
	}
}
