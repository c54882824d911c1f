/*
 * The program's database connection. Creating one also makes it the connection that SchemaUtils
 * reads the schema from.
 */
package common.db;

import common.base.AppParams;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import schema.SchemaUtils;

public class Conn implements AutoCloseable {

	private static Conn program;

	private final Connection connection;

	public Conn(Connection connection) {
		this.connection = connection;
		program = this;
		SchemaUtils.use(this);
	}

	/**
	 * The connection created last, for the code that is handed none, such as the configuration.
	 */
	public static Conn program() {
		return program;
	}

	/**
	 * Connects with the database settings of AppParams.
	 */
	public static Conn open() throws SQLException {
		return new Conn(DriverManager.getConnection(AppParams.dbUrl(), AppParams.dbUser(), AppParams.dbPassword()));
	}

	public Connection get() {
		return connection;
	}

	public PreparedStatement prepare(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	@Override
	public void close() throws SQLException {
		connection.close();
	}
}
