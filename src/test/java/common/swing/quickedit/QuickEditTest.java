/*
 * Tests the QuickEdit popup form on a real frame. An invalid entry keeps the popup open and puts
 * the message in the form's label, Control+Enter commits once the field is filled, a press outside
 * the popup discards it, and a narrow popup shows the message in a balloon instead. show() builds
 * the frame and the popup on the event thread. The two latches count the commit and discard
 * callbacks, so the test thread can wait on them or prove that one never ran. close() disposes the
 * frame after every test.
 */
package common.swing.quickedit;

import static org.junit.jupiter.api.Assertions.*;

import com.jidesoft.popup.JidePopup;

import common.swing.component.BalloonTooltip;
import common.swing.component.MyLabel;
import common.swing.form.FormBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QuickEditTest {
	private JFrame frame;
	/**
	 * The popup is built for this button and is shown in the Down position.
	 */
	private final JButton owner = new JButton("Печать");
	private final JTextField amount = new JTextField();
	private final FormBuilder form = new FormBuilder().field("Сумма", amount);
	/**
	 * Each latch starts at 1, so a count still at 1 proves that its callback did not run.
	 */
	private final CountDownLatch commited = new CountDownLatch(1);
	private final CountDownLatch discarded = new CountDownLatch(1);

	/**
	 * The width is passed to the builder, and 120 is narrow enough to take the balloon path.
	 */
	private JPanel show(int width) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.setLayout(new FlowLayout());
			frame.add(owner);
			frame.setBounds(100, 100, 600, 400);
			frame.setVisible(true);
			QuickEdit.builder(form, owner, commited::countDown).position(QuickEdit.Position.Down).width(width)
					.buttonLabel("Печать").firstField(amount).onDiscard(discarded::countDown)
					.validation(() -> amount.getText().isBlank() ? Optional.of("Введите сумму") : Optional.empty()).show();
		});
		// The empty task runs only after the events queued while the popup was showing, so the
		// panel is on screen when it is returned.
		SwingUtilities.invokeAndWait(() -> {});
		return form.getPanel();
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void invalidInputKeepsPopupThenControlEnterCommits() throws Exception {
		JPanel panel = show(400);
		assertTrue(panel.isShowing());
		// Clicks the first showing JButton in the panel, the form's Печать button.
		SwingUtilities.invokeAndWait(() -> find(panel, JButton.class).doClick());
		// The field is blank, so the validation supplier's message shows and the popup stays open.
		assertEquals("Введите сумму", find(panel, MyLabel.class).getText());
		assertTrue(panel.isShowing());
		assertEquals(1, commited.getCount());

		SwingUtilities.invokeAndWait(() -> {
			amount.setText("1500");
			// Looks up Control+Enter in the panel's ancestor input map and runs its action
			// directly rather than sending a key event.
			Object key = panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("control ENTER"));
			panel.getActionMap().get(key).actionPerformed(new ActionEvent(panel, 0, null));
		});
		assertTrue(commited.await(5, TimeUnit.SECONDS));
		assertFalse(panel.isShowing());
		// A commit does not also run onDiscard.
		assertEquals(1, discarded.getCount());
	}

	@Test
	void clickOutsideRunsDiscard() throws Exception {
		JPanel panel = show(400);
		Component outside = frame.getContentPane();
		// A left-button press on the frame's content pane, outside the popup.
		SwingUtilities.invokeAndWait(() -> outside.dispatchEvent(new MouseEvent(outside, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
		assertTrue(discarded.await(5, TimeUnit.SECONDS));
		assertFalse(panel.isShowing());
		assertEquals(1, commited.getCount());
	}

	@Test
	void narrowPopupShowsValidationAsBalloon() throws Exception {
		JPanel panel = show(120);
		SwingUtilities.invokeAndWait(() -> find(panel, JButton.class).doClick());
		BalloonTooltip balloon = null;
		// Each open window is searched, and the first showing balloon found is kept.
		for (Window window : Window.getWindows()) {
			balloon = balloon != null ? balloon : find(window, BalloonTooltip.class);
		}
		assertNotNull(balloon);
		assertTrue(balloon.isShowing());
		assertEquals("Введите сумму", balloon.getTipText());
		assertTrue(panel.isShowing());
		// While the message sits in the balloon, the form's label holds only a space.
		assertEquals(" ", find(panel, MyLabel.class).getText());
	}

	/**
	 * A depth-first search for the first showing component of the type. A match that is not
	 * showing is passed over, but its children are still searched.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c) && c.isShowing()) {
			return type.cast(c);
		}
		if (c instanceof Container container) {
			for (Component child : container.getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
