/*
 * Told of a change that other users or programs made to the database.
 */
package core.utils;

public interface SystemEventListener {

	/**
	 * Runs on the Swing thread; the event names the changed table.
	 */
	void systemEventReceived(String event);
}
