/*
 * The outcome of a build: the written file, if any, and whether the template read the pro key.
 */
package report;

import java.io.File;
import java.util.Optional;

public class GeneratedReport {

	private final Optional<File> file;
	private final boolean pro;

	public GeneratedReport(Optional<File> file, boolean pro) {
		this.file = file;
		this.pro = pro;
	}

	public Optional<File> file() {
		return file;
	}

	public boolean isPro() {
		return pro;
	}
}
