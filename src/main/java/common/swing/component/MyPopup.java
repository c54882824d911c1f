/*
 * The program's popup: a JIDE popup with its defaults, which hides on a click outside or Escape
 * and then reports itself cancelled.
 */
package common.swing.component;

import com.jidesoft.popup.JidePopup;

public class MyPopup extends JidePopup {
}
