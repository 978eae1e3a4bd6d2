/*
 * Static Swing helpers shared by the customer screens. freeze disables a whole component tree and
 * later restores each control's earlier enabled state, using a client property. heading, section,
 * scrolling, feedback and the field builders assemble standard layout pieces. confirmation runs a
 * save in the background and decides whether the user may retry. Pager shows range text and
 * navigation for backend-paged results, and DetailColumns switches between a side-by-side and a
 * stacked layout at a width threshold.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Small Swing helpers shared by the customer screens. */
final class CustomerUi {
	/** Disables every control under root, or restores the enabled states saved when frozen. */
	static void freeze(JComponent root, boolean frozen) {
		// Walks the tree recursively through getComponents. Children that are not JComponents, and
		// everything below them, are skipped.
		for (Component component : root.getComponents()) {
			if (component instanceof JComponent child) {
				if (frozen) {
					// The earlier state is saved before disabling, so unfreezing restores it
					// rather than enabling everything. Freeze and unfreeze calls must alternate,
					// because a second freeze would save the already-disabled state.
					child.putClientProperty("customer.enabled", child.isEnabled());
					child.setEnabled(false);
				} else if (child.getClientProperty("customer.enabled") instanceof Boolean enabled) {
					child.setEnabled(enabled);
					child.putClientProperty("customer.enabled", null);
				}
				freeze(child, frozen);
			}
		}
	}

	/** Adds a labelled input cell to the responsive form grid. */
	static void gridField(WorkspaceUi.Grid grid, String title, JComponent input) {
		JPanel field = Theme.column();
		RecordUi.field(field, title, input);
		grid.add(field);
	}

	/** Aligns several form controls at one edge of an editor toolbar. */
	static JPanel actions(JComponent... components) {
		var row = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		for (var component : components)
			row.add(component);
		return row;
	}

	/** Builds a page heading with an optional trailing action. */
	static JPanel heading(String title, String subtitle, JComponent actions) {
		return heading(title, subtitle, null, actions);
	}

	/** Builds a page heading with an optional leading return control. */
	static JPanel heading(String title, String subtitle, JComponent back, JComponent actions) {
		var row = Theme.panel(new BorderLayout(12, 0));
		var words = Theme.column();
		Theme.add(words, Theme.label(title, 23, Theme.INK, true));
		Theme.gap(words, 2);
		var detail = RecordUi.copy(subtitle, 12, RecordUi.SECONDARY);
		Theme.add(words, detail);
		row.add(words);
		// Short windows hide the subtitle.
		var fit = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				var window = SwingUtilities.getWindowAncestor(row);
				// With no window yet, for example before the row is shown, the subtitle stays
				// visible. Otherwise it needs a window at least 580 pixels tall.
				boolean visible = window == null || window.getHeight() >= 580;
				// The row is revalidated only when visibility actually changes, which avoids
				// repeated layout passes during a resize.
				if (detail.isVisible() != visible) {
					detail.setVisible(visible);
					row.revalidate();
				}
			}
		};
		row.addComponentListener(fit);
		// A window resized only in height leaves the row's size unchanged, so its ancestors' resizes
		// are followed too.
		row.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsAdapter() {
			@Override
			public void ancestorResized(java.awt.event.HierarchyEvent e) {
				fit.componentResized(null);
			}
		});
		if (back != null)
			row.add(back, BorderLayout.WEST);
		if (actions != null)
			row.add(actions, BorderLayout.EAST);
		return row;
	}

	/** Creates a named regular-size input with a clear control. */
	static JTextField field(String name, String value) {
		var input = new JTextField(value);
		input.setName(name);
		input.setFont(Theme.font(14, false));
		input.putClientProperty("JTextField.showClearButton", true);
		return input;
	}

	/** Creates a details block with one heading and description. */
	static JPanel section(String title, String description) {
		var outer = RecordUi.card(20);
		var inner = Theme.column();
		outer.add(inner);
		Theme.add(inner, Theme.label(title, 18, Theme.INK, true));
		Theme.gap(inner, 6);
		Theme.add(inner, RecordUi.copy(description, 12, RecordUi.SECONDARY));
		Theme.gap(inner, 20);
		return outer;
	}

	/** Returns the dynamic content within a section panel. */
	static JPanel sectionBody(JPanel section) {
		// Depends on section having placed the inner column as the card's first child.
		return (JPanel) section.getComponent(0);
	}

	/** Pins short content to the top of a scrollable viewport. */
	static JScrollPane scrolling(JPanel body) {
		var holder = new WorkspaceUi.WidthPanel();
		// Placing the body at NORTH keeps short content at the top instead of stretching it over
		// the viewport.
		holder.add(body, BorderLayout.NORTH);
		return Theme.scroll(holder);
	}

	/** Hides the feedback row while there is no message. */
	static JPanel feedback(JTextArea message) {
		var wrapper = LoadingIndicator.beside(message);
		// Initial visibility comes from the current text, and the document listener keeps it in
		// step after every edit.
		wrapper.setVisible(!message.getText().isBlank());
		message.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { change(); }
			public void removeUpdate(DocumentEvent e) { change(); }
			public void changedUpdate(DocumentEvent e) { change(); }

			private void change() {
				wrapper.setVisible(!message.getText().isBlank());
				wrapper.revalidate();
			}
		});
		return wrapper;
	}

	/** Shows an unset customer field consistently. */
	static String value(String text) {
		// Whitespace-only text counts as unset. The text must not be null.
		return text.isBlank() ? "Not provided" : text;
	}

	/** Creates the initials badge used in customer records. */
	static JLabel avatar(CustomerRecord customer) {
		var mark = Theme.label(customer.initials(), 17, Theme.BLUE, true);
		mark.setHorizontalAlignment(SwingConstants.CENTER);
		mark.setOpaque(true);
		mark.setBackground(Theme.color(ColorToken.CUSTOMER_AVATAR));
		mark.setPreferredSize(new Dimension(44, 44));
		return mark;
	}

	/** Shows a confirmation that runs the work in the background and refreshes after success. */
	static void confirmation(Component owner, String title, String description, String action, java.util.concurrent.Callable<?> work, Runnable saved) {
		var dialog = new RecordUi.Dialog(owner, title, description, "customerConfirm");
		// The handler is attached separately below because a lambda cannot refer to the variable
		// it is initialising, and the handler needs to disable confirm.
		var confirm = WorkspaceUi.action(action, "customerConfirmSave", true, () -> {
		});
		dialog.footer.add(confirm);
		confirm.addActionListener(e -> {
			dialog.busy(true);
			confirm.setEnabled(false);
			dialog.message.setText("Saving…");
			// On success, an owner that is a CustomerPane marks its workspace changed, then the
			// dialog closes and saved runs.
			WorkspaceUi.background(dialog.message, work, result -> {
				if (owner instanceof CustomerPane pane)
					pane.workspace.changed();
				dialog.busy(false);
				dialog.dispose();
				saved.run();
			}, ex -> {
				dialog.busy(false);
				// When the exception has no message, WorkspaceUi.error supplies the text instead.
				dialog.message.setText(ex.getMessage() == null ? WorkspaceUi.error(ex) : ex.getMessage());
				// IllegalArgumentException, and OperationException flagged definitive, mean the
				// save did not happen, so confirm is re-enabled for a retry. Any other failure
				// leaves the outcome unknown: the workspace is marked changed, confirm stays
				// disabled, and the user is told to refresh first.
				boolean definitive = ex instanceof IllegalArgumentException
						|| (ex instanceof com.alnomex.desktop.shared.error.OperationException
								&& ((com.alnomex.desktop.shared.error.OperationException) ex).definitive());
				if (!definitive && owner instanceof CustomerPane pane)
					pane.workspace.changed();
				if (definitive)
					confirm.setEnabled(true);
				else
					dialog.message
							.append(" Close this dialog and refresh to check the saved result before trying again.");
			});
		});
		dialog.show(owner, 310);
	}

	/** Page navigation and page-size controls for backend-paged results. */
	static final class Pager extends JPanel {
		final JLabel summary = Theme.label("", 12, RecordUi.SECONDARY, false);
		final JButton previous;
		final JButton next;
		final JComboBox<Integer> size = Theme.comboBox(new Integer[] { 5, 10, 15, 20 });

		Pager(String prefix, Runnable back, Runnable forward, java.util.function.Consumer<Integer> resized) {
			super(new BorderLayout(8, 0));
			setOpaque(false);
			setBorder(Theme.pad(0, 0));
			previous = WorkspaceUi.action("←", prefix + "Previous", false, back);
			next = WorkspaceUi.action("→", prefix + "Next", false, forward);
			previous.setToolTipText("Previous page");
			next.setToolTipText("Next page");
			previous.setPreferredSize(new Dimension(44, 44));
			next.setPreferredSize(new Dimension(44, 44));
			for (var arrow : new JButton[] { previous, next })
				arrow.putClientProperty("FlatLaf.style", "margin: 0,0,0,0");
			// The selection is set before the listener is attached, so building the pager does not
			// fire the resized callback.
			size.setSelectedItem(20);
			size.setName(prefix + "PageSize");
			size.setPreferredSize(new Dimension(65, 44));
			size.addActionListener(e -> resized.accept((Integer) size.getSelectedItem()));
			add(summary);
			add(actions(Theme.label("Per page", 11, RecordUi.SECONDARY, false), size, previous, next), BorderLayout.EAST);
			state(0, 1, 0, 20, false);
		}

		void state(int page, int pages, long total, int perPage, boolean loading) {
			// Example: page 2 (zero-based), 20 per page and a total of 45 gives "41–45 of 45 ·
			// Page 3 of 3". The long casts keep the products from overflowing int, and Math.max
			// shows "Page 1 of 1" when pages is 0.
			summary.setText(total == 0 ? "No records" : String.format("%,d–%,d of %,d  ·  Page %d of %d",
					(long) page * perPage + 1, Math.min(total, (long) (page + 1) * perPage), total, page + 1, Math.max(1, pages)));
			previous.setEnabled(!loading && page > 0);
			// Next is enabled only when a later page exists, and both arrows stay disabled while a
			// load is running.
			next.setEnabled(!loading && page + 1 < pages);
			size.setEnabled(!loading);
		}
	}

	/** Lays out contact and summary side by side when wide, stacked when narrow. */
	static final class DetailColumns extends JPanel {
		private final JPanel contact;
		private final JPanel summary;

		DetailColumns(JPanel contact, JPanel summary) {
			this.contact = contact;
			this.summary = summary;
			setOpaque(false);
			// With no layout manager, doLayout below places both children by hand.
			setLayout(null);
			setAlignmentX(Component.LEFT_ALIGNMENT);
			add(contact);
			add(summary);
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Preferred height depends on width through wide, so each resize triggers a
					// revalidate to recompute it.
					revalidate();
				}
			});
		}

		private boolean wide() {
			return getWidth() >= 900;
		}

		@Override
		public Dimension getPreferredSize() {
			// Wide mode, 900 pixels or more, uses the taller child's height. Narrow mode stacks
			// both children with a 16-pixel gap between them.
			int height = wide()
					? Math.max(contact.getPreferredSize().height, summary.getPreferredSize().height)
					: contact.getPreferredSize().height + summary.getPreferredSize().height + 16;
			return new Dimension(1000, height);
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(0, getPreferredSize().height);
		}

		@Override
		public void doLayout() {
			if (wide()) {
				// Contact gets a fixed 300-pixel column, and summary starts after a 16-pixel gap
				// and fills the rest. For example, a width of 1000 gives summary 684 pixels.
				contact.setBounds(0, 0, 300, contact.getPreferredSize().height);
				summary.setBounds(316, 0, Math.max(0, getWidth() - 316), summary.getPreferredSize().height);
			} else {
				contact.setBounds(0, 0, getWidth(), contact.getPreferredSize().height);
				// Reads the contact height that was just set on the line above, so these two
				// setBounds calls must stay in this order.
				summary.setBounds(0, contact.getHeight() + 16, getWidth(), summary.getPreferredSize().height);
			}
		}
	}
}
