/*
 * A popup menu listener that only reacts to cancelling, by running the given handler.
 */
package common.swing.util;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupMenuCancelledAdapter implements PopupMenuListener {
	private final Runnable handler;

	private PopupMenuCancelledAdapter(Runnable handler) {
		this.handler = handler;
	}

	public static PopupMenuCancelledAdapter onCancel(Runnable handler) {
		return new PopupMenuCancelledAdapter(handler);
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		handler.run();
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}
}
