/*
 * A tooltip shown on demand: setVisible(true) puts the tip text in a small undecorated popup just
 * below the component, which hides again after seven seconds or on setVisible(false).
 */
package common.swing.component;

import java.awt.Point;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

public class BalloonTooltip extends JToolTip {
	private Popup popup;

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		Popup shown = popup;
		popup = null;
		if (shown != null) {
			shown.hide();
		}
		if (visible) {
			Point at = getComponent().getLocationOnScreen();
			popup = PopupFactory.getSharedInstance().getPopup(getComponent(), this, at.x, at.y + getComponent().getHeight());
			popup.show();
			var timer = new Timer(7000, e -> setVisible(false));
			timer.setRepeats(false);
			timer.start();
		}
	}
}
