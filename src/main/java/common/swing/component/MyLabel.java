/*
 * A label with chained setters.
 */
package common.swing.component;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A JLabel subclass whose factory and foreground setter return the label, so creating and
 * colouring it fit one expression.
 */
public class MyLabel extends JLabel {
	public static MyLabel create() {
		return new MyLabel();
	}

	public MyLabel foreground(Color color) {
		setForeground(color);
		return this;
	}
}
