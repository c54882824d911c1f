/*
 * Answers what the code asks of the database schema from the JDBC metadata of the program's
 * connection: the table a foreign-key column references, and the offset of a target table among
 * those a polymorphic column may point to. Such a column lists its targets, comma separated, in its
 * column comment.
 */
package schema;

import common.db.Conn;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SchemaUtils {

	private static Conn conn;
	private static final Map<String, Map<String, String>> foreignKeys = new HashMap<>();

	private SchemaUtils() {
	}

	public static synchronized void use(Conn connection) {
		conn = connection;
		foreignKeys.clear();
	}

	/**
	 * Null when the column is no foreign key.
	 */
	public static synchronized String referencedTable(Conn conn, String table, String column) throws SQLException {
		Map<String, String> keys = foreignKeys.get(table);
		if (keys == null) {
			keys = new HashMap<>();
			try (ResultSet rs = conn.get().getMetaData().getImportedKeys(null, null, table)) {
				while (rs.next())
					keys.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
			}
			foreignKeys.put(table, keys);
		}
		return keys.get(column);
	}

	/**
	 * Zero-based position of target in the comment of table.column, -1 when it is not listed.
	 */
	public static synchronized int getOffset(String table, String column, String target) throws SQLException {
		DatabaseMetaData meta = conn.get().getMetaData();
		try (ResultSet rs = meta.getColumns(null, null, table, column)) {
			String targets = rs.next() ? rs.getString("REMARKS") : null;
			return targets == null ? -1 : Arrays.asList(targets.split("\\s*,\\s*")).indexOf(target);
		}
	}
}
