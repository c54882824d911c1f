/*
 * Shows a form from a FormBuilder in a small popup next to a component, with a single confirm
 * button. The nested Builder collects optional settings; its show builds a QuickEdit that adds the
 * button row (plus an error slot when validation is set) to the form, wraps the form's panel in a
 * popup and shows it at the chosen position. The button and Control+Enter both run commit, which
 * either reports the validation message or hides the popup and notifies the callback. Cancelling
 * the popup runs the discard handler instead. Each show adds rows to the same FormBuilder, so one
 * form should be shown once.
 */
package common.swing.quickedit;

import com.jidesoft.popup.JidePopup;

import common.base.util.SystemUtils;
import common.swing.component.BalloonTooltip;
import common.swing.component.MyLabel;
import common.swing.component.MyPopup;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.PopupMenuCancelledAdapter;
import common.swing.util.Swing;
import common.swing.window.QuickEditCallback;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class QuickEdit {
	/**
	 * The pos code, not the constant's order, is what show passes to the popup as its placement.
	 */
	public enum Position {
		DownCenter(1),
		Up(6),
		UpCenter(5),
		Down(8),
		DownLeft(2),
		Center(0);

		public final int pos;

		private Position(int pos) {
			this.pos = pos;
		}
	}

	/**
	 * Defaults are position Up, width 400, a space-padded "OK" label and a discard handler that
	 * does nothing.
	 */
	public static class Builder implements common.base.Builder<QuickEdit> {
		private final FormBuilder form;
		private final Component owner;
		private final QuickEditCallback callback;
		private Optional<Component> firstField = Optional.empty();
		private Position position = Position.Up;
		private Optional<Supplier<Optional<String>>> validation = Optional.empty();
		private int width = 400;
		private String buttonLabel = "   OK   ";
		private Runnable onDiscardHandler = () -> {};

		public Builder(FormBuilder form, Component owner, QuickEditCallback callback) {
			this.form = form;
			this.owner = owner;
			this.callback = callback;
		}

		/**
		 * The argument only picks the component the popup is placed against; the popup's owner
		 * stays the owner given to the constructor.
		 */
		@Override
		public QuickEdit show(Component owner) {
			var quickEdit = new QuickEdit(form, this.owner, callback, firstField, position, width, buttonLabel, validation, onDiscardHandler);
			quickEdit.show(owner);
			return quickEdit;
		}

		public Builder firstField(Component firstField) {
			this.firstField = Optional.of(firstField);
			return this;
		}

		public Builder position(Position position) {
			this.position = position;
			return this;
		}

		/**
		 * The supplier returns an error message for invalid input, or empty when the form may be
		 * committed; it is called again on every commit.
		 */
		public Builder validation(Supplier<Optional<String>> validation) {
			this.validation = Optional.of(validation);
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder buttonLabel(String buttonLabel) {
			this.buttonLabel = buttonLabel;
			return this;
		}

		public void show() {
			show(owner);
		}

		public Builder onDiscard(Runnable onDiscardHandler) {
			this.onDiscardHandler = onDiscardHandler;
			return this;
		}
	}

	public static Builder builder(FormBuilder form, Component owner, QuickEditCallback callback) {
		return new Builder(form, owner, callback);
	}

	public static Builder quickEdit(FormBuilder form, Component owner, QuickEditCallback callback) {
		return builder(form, owner, callback);
	}

	public static JidePopup createPopup(JPanel panel, Component owner) {
		var popup = new MyPopup();
		popup.getContentPane().add(panel);
		popup.setOwner(owner);
		popup.setResizable(true);
		popup.setMovable(false);
		return popup;
	}

	private QuickEdit(FormBuilder b, Component owner, QuickEditCallback callback, Optional<Component> firstField, Position position,
			int width, String buttonLabel, Optional<Supplier<Optional<String>>> validation, Runnable onDiscardHandler) {
		this.b = b;
		this.owner = owner;
		this.callback = callback;
		this.firstField = firstField;
		this.position = position;
		this.width = width;
		this.buttonLabel = buttonLabel;
		this.validation = validation;
		this.onDiscardHandler = onDiscardHandler;
	}

	private void show(Component ownerToPopup) {
		// A form with zero or one component gets no separator above the button row.
		boolean singleField = b.getComponentSequence().size() <= 1;
		var button = new JButton(buttonLabel);
		MyLabel validationErrorLabel = MyLabel.create().foreground(Colors.RED);

		// Width 130 is the switch point: at 130 or less the error label gets its own full-width
		// row above the button and no separator is added; above 130 it sits in the button's row,
		// 20 apart. For example, width 400 with validation and three fields gives a separator,
		// then button and label side by side.
		if (validation.isPresent() && width <= 130) {
			outputValidationLabelInSeparateRow(validationErrorLabel);
		} else if (!singleField) {
			b.separator();
		}
		if (validation.isPresent() && width > 130) {
			b.compositePanel(button, 20, validationErrorLabel);
		} else {
			b.compositePanel(button);
		}
		b.useEmptyBorder();
		// Focus cycles within the panel using the form's own order, so Tab does not leave the
		// popup.
		JPanel panel = Swing.setWidth(b.getPanel(), width);
		panel.setFocusTraversalPolicy(b.getFocusTraversalPolicy());
		panel.setFocusCycleRoot(true);

		var popup = createPopup(panel, owner);
		popup.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));

		button.addActionListener(event -> commit(popup, validationErrorLabel, button));
		// The binding fires while any field inside the panel has focus, taking the same path as a
		// click.
		Swing.installShortcutAction("control ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commit(popup, validationErrorLabel, button);
			}
		}, panel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		popup.addPopupMenuListener(PopupMenuCancelledAdapter.onCancel(onDiscardHandler));

		// An explicit first field is also focused after pending events run; otherwise the form's
		// first component becomes the default focus, and an empty form sets none.
		if (firstField.isPresent()) {
			popup.setDefaultFocusComponent(firstField.get());
			SwingUtilities.invokeLater(popup::requestFocusInWindow);
		} else {
			Iterator<?> iterator = b.getComponentSequence().iterator();
			if (iterator.hasNext()) {
				popup.setDefaultFocusComponent((Component) iterator.next());
			}
		}
		if (SystemUtils.isMac()) {
			popup.setPopupType(JidePopup.LIGHT_WEIGHT_POPUP);
		}

		popup.showPopup(position.pos, ownerToPopup);
	}

	/**
	 * A single space keeps the row at text height before any error; the 1px gap applies to this
	 * row and later rows get 2px.
	 */
	private void outputValidationLabelInSeparateRow(MyLabel validationErrorLabel) {
		validationErrorLabel.setText(" ");
		b.setRowGap("1px");
		b.fullSpanField(validationErrorLabel);
		b.setRowGap("2px");
	}

	/**
	 * A failing check leaves the popup open: narrow popups show the message as a balloon on the
	 * button, wider ones put it in the label. Only a passing check hides the popup and then calls
	 * the callback.
	 */
	private void commit(JidePopup popup, MyLabel validationErrorLabel, JButton button) {
		if (validation.isPresent() && validation.get().get().isPresent()) {
			if (width <= 130) {
				var tooltip = new BalloonTooltip();
				tooltip.setTipText(validation.get().get().get());
				tooltip.setToolTipText(validation.get().get().get());
				tooltip.setComponent(button);
				tooltip.setVisible(true);
			} else {
				validationErrorLabel.setText(validation.get().get().get());
				// The timer stops itself on its first tick, so the message is cleared once, 7000
				// ms later; in this branch width is above 130, so it resets to "".
				var timer = new Timer(7000, e -> {
					((Timer) e.getSource()).stop();
					validationErrorLabel.setText(width <= 130 ? " " : "");
				});
				timer.start();
			}
		} else {
			popup.hidePopupImmediately();
			callback.commited();
		}
	}

	private final FormBuilder b;
	private final Component owner;
	private final QuickEditCallback callback;
	private final Optional<Component> firstField;
	private final Position position;
	private final Optional<Supplier<Optional<String>>> validation;
	private final int width;
	private final String buttonLabel;
	private Runnable onDiscardHandler;
}
