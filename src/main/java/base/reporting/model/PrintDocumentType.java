/*
 * Kinds of printed documents (document_output_paths.document_type).
 */
package base.reporting.model;

import common.base.HasId;

public enum PrintDocumentType implements HasId {
	Orders(1);

	/**
	 * SqlSelect binds this id when the value is given as a condition, as DocumentOutputPathsDao
	 * does.
	 */
	private final int id;

	PrintDocumentType(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}
}
