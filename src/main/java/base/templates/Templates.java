/*
 * Templates are looked up first at <data.dir>/templates/<path> (custom), then on the classpath
 * under templates/<path> (standard).
 */
package base.templates;

import base.model.PrintTemplateType;
import common.base.AppParams;
import report.ReportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class Templates {

	private Templates() {
	}

	public static File customFile(String path) {
		return new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(path));
	}

	public static InputStream open(String path) throws IOException {
		File custom = customFile(path);
		if (custom.isFile())
			return new FileInputStream(custom);
		InputStream standard = Templates.class.getResourceAsStream("/templates/" + path);
		if (standard == null)
			throw new FileNotFoundException(path);
		return standard;
	}

	/**
	 * The custom template files of the type's folder, as template paths, sorted.
	 */
	public static List<String> customTemplatePaths(PrintTemplateType type) {
		File[] files = customFile(type.folder).listFiles(File::isFile);
		return files == null ? List.of() : Arrays.stream(files).map(file -> type.folder + "/" + file.getName())
				.sorted().collect(Collectors.toList());
	}

	/**
	 * The file name without its extension: "agent/order/Договор.docx" gives "Договор".
	 */
	public static String extractName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
