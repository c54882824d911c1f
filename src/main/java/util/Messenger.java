/*
 * Messages to the user.
 */
package util;

import javax.swing.JOptionPane;
import java.awt.Component;

public final class Messenger {

	private Messenger() {
	}

	/**
	 * Shows the text in a modal information dialog over owner; a null owner lets Swing use its
	 * default frame.
	 */
	public static void message(String text, Component owner) {
		JOptionPane.showMessageDialog(owner, text);
	}
}
