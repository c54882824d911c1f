/*
 * Small helpers for sizing components and binding keyboard shortcuts.
 */
package common.swing.util;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class Swing {
	/**
	 * Fixes the preferred width and keeps the preferred height.
	 */
	public static <C extends JComponent> C setWidth(C component, int width) {
		component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
		return component;
	}

	/**
	 * The keystroke uses KeyStroke.getKeyStroke syntax, e.g. "control ENTER"; condition is one of
	 * the JComponent.WHEN_* constants.
	 */
	public static void installShortcutAction(String keyStroke, Action action, JComponent component, int condition) {
		component.getInputMap(condition).put(KeyStroke.getKeyStroke(keyStroke), keyStroke);
		component.getActionMap().put(keyStroke, action);
	}
}
