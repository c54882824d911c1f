/*
 * Fills ${Key} placeholders of an RTF template; a table row (\trowd ... \row) naming
 * ${Table.Field} is repeated once per row of that sub-table. Values are written as RTF text, every
 * character past ASCII as an RTF unicode escape.
 */
package report;

import base.templates.Templates;
import common.db.Conn;
import report.model.Datasource;
import util.AppStarter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtfReplacer {

	private static final Pattern TABLE_ROW = Pattern.compile("\\\\trowd.*?\\\\row(?![a-z])", Pattern.DOTALL);
	private static final Pattern ESCAPED_KEY = Pattern.compile("\\$\\{[^}]*\\\\u[^}]*}");
	private static final Pattern UNICODE = Pattern.compile("\\\\u(-?\\d+)\\??");

	private final Datasource datasource;
	private final String template;

	/**
	 * The connection is not needed to fill the template.
	 */
	public RtfReplacer(Datasource datasource, String template, Supplier<Conn> conn) {
		this.datasource = datasource;
		this.template = template;
	}

	public void buildAndShow(Optional<File> outputDir) throws IOException {
		AppStarter.open(build(outputDir));
	}

	public File build(Optional<File> outputDir) throws IOException {
		String rtf;
		try (InputStream in = Templates.open(template)) {
			rtf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		// A key written in Cyrillic is stored as RTF unicode escapes; it is read back as characters.
		rtf = ESCAPED_KEY.matcher(rtf).replaceAll(key -> Matcher.quoteReplacement(UNICODE.matcher(key.group())
				.replaceAll(u -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1)))))));
		Placeholders placeholders = new Placeholders(datasource, false);
		StringBuilder result = new StringBuilder();
		Matcher row = TABLE_ROW.matcher(rtf);
		int end = 0;
		while (row.find()) {
			result.append(placeholders.fill(rtf.substring(end, row.start()), null, null, RtfReplacer::escape));
			String table = placeholders.tableOf(row.group());
			if (table == null)
				result.append(placeholders.fill(row.group(), null, null, RtfReplacer::escape));
			else
				for (Datasource sub : placeholders.rows(table))
					result.append(placeholders.fill(row.group(), sub, table, RtfReplacer::escape));
			end = row.end();
		}
		result.append(placeholders.fill(rtf.substring(end), null, null, RtfReplacer::escape));
		File file = ReportUtils.outputFile(template, outputDir, Optional.empty());
		Files.write(file.toPath(), result.toString().getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private static String escape(String text) {
		StringBuilder rtf = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}')
				rtf.append('\\').append(c);
			else if (c == '\n')
				rtf.append("\\line ");
			else if (c > 127)
				rtf.append("\\u").append((int) (short) c).append('?');
			else
				rtf.append(c);
		}
		return rtf.toString();
	}
}
