/*
 * A button that takes its click handler as a plain Runnable.
 */
package common.swing.component;

import javax.swing.JButton;

public class MyButton extends JButton {
	public MyButton onClick(Runnable handler) {
		addActionListener(e -> handler.run());
		return this;
	}
}
