/*
 * A window of the program.
 */
package core.forms;

import javax.swing.JFrame;

public class Form extends JFrame {

	public Form(String title) {
		super(title);
	}
}
