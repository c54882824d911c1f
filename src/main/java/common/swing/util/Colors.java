/*
 * Colours shared by the program's components.
 */
package common.swing.util;

import java.awt.Color;

public class Colors {
	public static final Color RED = new Color(200, 0, 0);
}
