/*
 * A datasource made from the current row of a select: each column is stored under its path and
 * under each of its aliases.
 */
package report.model;

import common.db.SqlSelect;

import java.sql.SQLException;

public class RowDatasource extends BasicDatasource {

	public static RowDatasource empty() {
		return new RowDatasource();
	}

	public static RowDatasource create(SqlSelect select) throws SQLException {
		return transfer(select, new RowDatasource());
	}

	/**
	 * Copies the current row into row and returns it.
	 */
	public static <T extends BasicDatasource> T transfer(SqlSelect select, T row) throws SQLException {
		for (String path : select.getColumns()) {
			Object value = select.getObject(path);
			row.setValue(path, value);
			for (String alias : select.getAliases(path))
				row.setValue(alias, value);
		}
		return row;
	}

	/**
	 * Moves to the next row and copies it; nothing is copied when there is none.
	 */
	public static void transferWithNext(SqlSelect select, BasicDatasource datasource) throws SQLException {
		if (select.next())
			transfer(select, datasource);
	}
}
