/*
 * Paths of templates, their copies and the documents built from them.
 */
package report;

import base.templates.Templates;
import common.base.AppParams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ReportUtils {

	private ReportUtils() {
	}

	/**
	 * The copies of template among paths: "agent/order/Договор (2).docx" for
	 * "agent/order/Договор.docx".
	 */
	public static List<String> getClones(String template, Collection<String> paths) {
		int dot = template.lastIndexOf('.');
		Pattern clone = Pattern.compile(Pattern.quote(template.substring(0, dot)) + " \\(\\d+\\)"
				+ Pattern.quote(template.substring(dot)));
		return paths.stream().filter(path -> clone.matcher(path).matches()).collect(Collectors.toList());
	}

	/**
	 * Relative to the data directory.
	 */
	public static String getCustomTemplatePath(String template) {
		return "templates/" + template;
	}

	public static File defaultOutputDirectoryForSaved() {
		return new File(AppParams.dataDir(), "documents");
	}

	/**
	 * The file a document built from template is written to; it keeps the template's extension.
	 */
	public static File outputFile(String template, Optional<File> outputDir,
			Optional<String> fileName) throws IOException {
		File dir = outputDir.isPresent() ? outputDir.get() : Files.createTempDirectory("report").toFile();
		dir.mkdirs();
		String extension = template.substring(template.lastIndexOf('.'));
		String name = fileName.orElse(Templates.extractName(template));
		return new File(dir, name.endsWith(extension) ? name : name + extension);
	}
}
