/*
 * Templates stored in the database.
 */
package base.templates;

import common.db.Conn;
import common.db.SqlSelect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

public final class TemplateOps {

	private TemplateOps() {
	}

	/**
	 * A template stored in the templates table with use_standard false is written to its custom
	 * path, where the builders find it.
	 */
	public static void check(String path, Conn conn) throws SQLException, IOException {
		SqlSelect select = new SqlSelect("templates", conn);
		select.select("data");
		select.condition("filename", path);
		select.condition("use_standard", false);
		if (select.next() && select.getObject("data") != null) {
			File file = Templates.customFile(path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (byte[]) select.getObject("data"));
		}
		select.close();
	}
}
