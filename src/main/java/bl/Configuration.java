/*
 * The agency's settings: the one row of the configuration table (id 1), read anew on each call
 * from the program's connection.
 */
package bl;

import common.base.Currency;
import common.db.Conn;
import common.db.SqlSelect;
import report.model.BasicDatasource;

import java.sql.SQLException;

public final class Configuration {

	private static final String[] COLUMNS = {"company_name", "company_name_en", "company_name_short", "company_www",
			"national_currency", "national_currency.name", "touroperator", "features_invoice", "features_camp"};

	private final BasicDatasource row = new BasicDatasource();

	private Configuration() {
	}

	/**
	 * Missing columns read as "", 0 and false when the row is absent.
	 */
	public static Configuration self() {
		Configuration configuration = new Configuration();
		try {
			Conn conn = Conn.program();
			SqlSelect select = new SqlSelect("configuration", conn);
			for (String column : COLUMNS)
				select.select(column);
			select.condition("id", 1);
			if (select.next())
				for (String column : COLUMNS)
					configuration.row.setValue(column, select.getObject(column));
			select.close();
		} catch (SQLException e) {
			throw new IllegalStateException("The configuration cannot be read", e);
		}
		return configuration;
	}

	public String getString(String column) {
		return row.getString(column);
	}

	public boolean getBoolean(String column) {
		return row.getBoolean(column);
	}

	/**
	 * The ISO code of the national currency, such as "RUB".
	 */
	public static String getNationalCurrencyCode() {
		return self().getString("national_currency.name");
	}

	public static Currency getNationalCurrency() {
		Configuration configuration = self();
		return Currency.get(configuration.getString("national_currency.name"), configuration.row.getInt("national_currency"));
	}
}
