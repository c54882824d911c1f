/*
 * Database changes as events: PostgreSQL notifications on channel system_events (sent by the
 * schema's triggers with the changed table as payload), received on a connection of their own and
 * handed to the registered listeners on the Swing thread.
 */
package core.utils;

import common.base.AppParams;
import common.base.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

public final class SystemEvents {

	private static final List<SystemEventListener> listeners = new CopyOnWriteArrayList<>();

	private SystemEvents() {
	}

	public static void register(SystemEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listens from now on, in a daemon thread; a lost connection is logged and ends the listening.
	 */
	public static void start() throws SQLException {
		Connection connection = DriverManager.getConnection(AppParams.dbUrl(), AppParams.dbUser(), AppParams.dbPassword());
		try (Statement statement = connection.createStatement()) {
			statement.execute("LISTEN system_events");
		}
		PGConnection notifications = connection.unwrap(PGConnection.class);
		Thread thread = new Thread(() -> {
			try {
				while (true)
					for (PGNotification notification : notifications.getNotifications(0))
						SwingUtilities.invokeLater(() -> listeners.forEach(l -> l.systemEventReceived(notification.getParameter())));
			} catch (SQLException e) {
				Log.write(e);
			}
		}, "system events");
		thread.setDaemon(true);
		thread.start();
	}
}
