/*
 * Builds a form panel row by row on a GridBagLayout: labelled fields (label left, field right),
 * full-width fields, separators and rows of several components. The fields, in the order added,
 * form the component sequence, which also gives the focus order.
 */
package common.swing.form;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class FormBuilder {
	private final JPanel panel = new JPanel(new GridBagLayout());
	private final List<Component> sequence = new ArrayList<>();
	private int row;
	private int rowGap = 5;

	public FormBuilder() {
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}

	public FormBuilder field(String label, Component component) {
		add(new JLabel(label), 0, 1, 0);
		add(component, 1, 1, 1);
		sequence.add(component);
		row++;
		return this;
	}

	public FormBuilder fullSpanField(Component component) {
		sequence.add(component);
		return fullRow(component);
	}

	public FormBuilder separator() {
		return fullRow(new JSeparator());
	}

	/**
	 * Lays the components out left to right in one full-width row; an Integer among them is a gap
	 * in pixels.
	 */
	public FormBuilder compositePanel(Object... parts) {
		var composite = new JPanel();
		composite.setLayout(new BoxLayout(composite, BoxLayout.X_AXIS));
		for (Object part : parts) {
			composite.add(part instanceof Integer gap ? Box.createHorizontalStrut(gap) : (Component) part);
		}
		return fullRow(composite);
	}

	/**
	 * The gap, such as "2px", goes above each row added from now on.
	 */
	public FormBuilder setRowGap(String gap) {
		rowGap = Integer.parseInt(gap.replace("px", "").trim());
		return this;
	}

	public FormBuilder useEmptyBorder() {
		panel.setBorder(BorderFactory.createEmptyBorder());
		return this;
	}

	public JPanel getPanel() {
		return panel;
	}

	public List<Component> getComponentSequence() {
		return sequence;
	}

	/**
	 * Moves through the component sequence, wrapping around and skipping components that cannot
	 * take focus.
	 */
	public FocusTraversalPolicy getFocusTraversalPolicy() {
		return new FocusTraversalPolicy() {
			private Component step(int from, int direction) {
				for (int i = 1; i <= sequence.size(); i++) {
					Component c = sequence.get(Math.floorMod(from + direction * i, sequence.size()));
					if (c.isFocusable() && c.isEnabled() && c.isShowing()) {
						return c;
					}
				}
				return null;
			}

			@Override
			public Component getComponentAfter(Container root, Component c) {
				return step(sequence.indexOf(c), 1);
			}

			@Override
			public Component getComponentBefore(Container root, Component c) {
				return step(Math.max(sequence.indexOf(c), 0), -1);
			}

			@Override
			public Component getFirstComponent(Container root) {
				return step(-1, 1);
			}

			@Override
			public Component getLastComponent(Container root) {
				return step(0, -1);
			}

			@Override
			public Component getDefaultComponent(Container root) {
				return getFirstComponent(root);
			}
		};
	}

	private FormBuilder fullRow(Component component) {
		add(component, 0, 2, 1);
		row++;
		return this;
	}

	private void add(Component component, int column, int span, double weight) {
		var c = new GridBagConstraints();
		c.gridx = column;
		c.gridy = row;
		c.gridwidth = span;
		c.weightx = weight;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(row == 0 ? 0 : rowGap, column == 0 ? 0 : 5, 0, 0);
		panel.add(component, c);
	}
}
