/*
 * The output directory configured per document type.
 */
package base.reporting.dao;

import base.reporting.model.PrintDocumentType;
import common.db.Conn;
import common.db.SqlSelect;

import java.io.File;
import java.sql.SQLException;
import java.util.Optional;

public final class DocumentOutputPathsDao {

	private DocumentOutputPathsDao() {
	}

	/**
	 * Empty when no directory is configured for the type.
	 */
	public static Optional<File> getOutputDir(PrintDocumentType type, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("document_output_paths", conn);
		select.select("path");
		select.condition("document_type", type);
		String path = select.getString("path");
		select.close();
		return path.isBlank() ? Optional.empty() : Optional.of(new File(path));
	}
}
