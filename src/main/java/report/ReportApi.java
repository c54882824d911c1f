/*
 * Builds a document from a template and writes it to a file.
 */
package report;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public interface ReportApi {

	/**
	 * An empty outputDir writes into a new temporary directory; an empty fileName names the file
	 * after the template.
	 */
	GeneratedReport build(Optional<File> outputDir, Optional<String> fileName) throws IOException;

	/**
	 * Builds nothing.
	 */
	static ReportApi none() {
		return (outputDir, fileName) -> new GeneratedReport(Optional.empty(), false);
	}
}
