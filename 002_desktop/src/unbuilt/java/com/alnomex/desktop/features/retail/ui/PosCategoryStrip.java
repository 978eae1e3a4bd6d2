/*
 * Shows an "All" choice plus one toggle button per usable category in a horizontally scrolling
 * row, tracks one selected id, and reports user-driven changes to the consumer given to the
 * constructor. setRows rebuilds the row list and calls render, which recreates every button and
 * then, on a later event-queue pass, scrolls the selected button into view and refreshes the arrow
 * buttons. Clicks, arrow, Home and End keys all end in choose, which updates selectedId and
 * notifies the consumer. The arrow buttons and the mouse wheel only move the horizontal scroll
 * bar, whose listener keeps the arrows in step. While loading is set, the buttons are disabled and
 * choose and move do nothing.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/** Horizontally scrolling category chooser for the retail register. */
final class PosCategoryStrip extends JPanel {
	/**
	 * An empty id marks the "All" entry. Ids are matched to selectedId with equals.
	 */
	private record Choice(String id, String name) {
	}

	/**
	 * Holds the buttons alternating with 8-pixel struts, so button i sits at component index i *
	 * 2; move relies on this layout.
	 */
	private final JPanel choices = new HorizontalTrack();
	private final JScrollPane scroll = new JScrollPane(choices);
	private final JButton previous = WorkspaceUi.action("‹", "previousPosCategories", false,
			() -> scroll(-1));
	private final JButton next = WorkspaceUi.action("›", "nextPosCategories", false, () -> scroll(1));
	private final Consumer<String> selected;
	private final List<Choice> rows = new ArrayList<>();
	private final ButtonGroup group = new ButtonGroup();
	private String selectedId = "";
	/**
	 * Set through loading(boolean). It is read by render, choose, move and updateArrows so that
	 * nothing changes selection mid-load.
	 */
	private boolean loading;

	PosCategoryStrip(Consumer<String> selected) {
		super(new BorderLayout(8, 0));
		this.selected = selected;
		setOpaque(false);
		setName("posCategory");
		RetailUiTheme.control(previous);
		RetailUiTheme.control(next);
		choices.setLayout(new BoxLayout(choices, BoxLayout.X_AXIS));
		scroll.setName("posCategoryScroll");
		scroll.setBorder(null);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The 72-pixel step matches the wheel step and the track's own unit increment, so every
		// scroll path moves by the same amount.
		scroll.getHorizontalScrollBar().setUnitIncrement(72);
		scroll.getHorizontalScrollBar().setBlockIncrement(280);
		TouchScrollSupport.install(scroll);
		previous.setToolTipText("Earlier categories");
		next.setToolTipText("More categories");
		for (JButton control : List.of(previous, next)) {
			control.setFont(Theme.font(22, true));
			control.setMargin(new Insets(2, 8, 2, 8));
			control.setPreferredSize(new Dimension(42, 48));
			control.setMinimumSize(new Dimension(42, 48));
			control.setFocusable(true);
		}
		add(previous, BorderLayout.WEST);
		add(scroll);
		add(next, BorderLayout.EAST);
		scroll.getHorizontalScrollBar().addAdjustmentListener(e -> updateArrows());
		// A viewport resize can create or remove overflow without moving the bar, so the arrows
		// are rechecked here too.
		scroll.getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateArrows();
			}
		});
		scroll.addMouseWheelListener(this::wheel);
		shortcut("LEFT", -1);
		shortcut("RIGHT", 1);
		// Integer.MIN_VALUE and Integer.MAX_VALUE are sentinels that move treats as "first" and
		// "last" rather than as offsets.
		shortcut("HOME", Integer.MIN_VALUE);
		shortcut("END", Integer.MAX_VALUE);
		// Starts with only the "All" row selected, so the strip is never empty.
		setRows(List.of(), "");
	}

	/** Replaces the category choices, preserving the selected category when it still exists. */
	String setRows(List<CategoryRecord> categories, String preferredId) {
		// rows.get(0) is always "All", so choiceCount is at least 1 and move can fall back to
		// index 0.
		rows.clear();
		rows.add(new Choice("", "All"));
		for (CategoryRecord category : categories) {
			// Null entries and entries with a blank id or name are skipped. Duplicate ids are
			// kept.
			if (category == null || category.id().isBlank() || category.name().isBlank()) continue;
			rows.add(new Choice(category.id(), category.name().trim()));
		}
		// If the preferred id has disappeared, the selection falls back to "All". The consumer is
		// not called, so callers use the returned id instead.
		boolean present = rows.stream().anyMatch(row -> row.id().equals(preferredId));
		selectedId = present ? preferredId : "";
		render();
		return selectedId;
	}

	String selection() {return selectedId;}

	void loading(boolean value) {
		loading = value;
		// Only enables or disables the existing buttons; render applies the same flag to buttons
		// it creates later.
		for (Component component : choices.getComponents()) component.setEnabled(!value);
		updateArrows();
	}

	int choiceCount() {return rows.size();}

	private void render() {
		// The group's elements are copied into a list first, so removing them does not alter the
		// enumeration being walked.
		var existing = Collections.list(group.getElements());
		for (var button : existing) group.remove(button);
		group.clearSelection();
		choices.removeAll();
		for (int index = 0; index < rows.size(); index++) {
			Choice row = rows.get(index);
			JToggleButton button = new JToggleButton(display(row.name()));
			button.setName(row.id().isBlank() ? "posCategory-all" : "posCategory-" + row.id());
			button.setToolTipText(row.name());
			button.getAccessibleContext().setAccessibleName("Category " + row.name());
			button.setFont(Theme.font(13, true));
			button.setMargin(new Insets(10, 16, 10, 16));
			button.setFocusable(true);
			int textWidth = button.getFontMetrics(button.getFont()).stringWidth(button.getText());
			// Width is the text width plus 56, clamped to 84..220: text 100 gives 156, text 10
			// gives 84, text 300 gives 220. Height is fixed at 46.
			Dimension size = new Dimension(Math.max(84, Math.min(220, textWidth + 56)), 46);
			button.setPreferredSize(size);
			button.setMinimumSize(size);
			button.setMaximumSize(size);
			button.putClientProperty("FlatLaf.style",
					"arc: 18; focusWidth: 2; " + RetailUiTheme.controlStyle()
							+ "; selectedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY)
							+ "; selectedForeground: " + Theme.style(ColorToken.ACTION_ON_PRIMARY));
			button.setEnabled(!loading);
			group.add(button);
			button.setSelected(row.id().equals(selectedId));
			choices.add(button);
			// There is no strut after the last button, so n rows give 2n - 1 components.
			if (index + 1 < rows.size()) choices.add(Box.createHorizontalStrut(8));
			button.addActionListener(e -> choose(row.id(), button));
		}
		choices.revalidate();
		choices.repaint();
		// Deferred because revalidate lays out later; until then the buttons have no bounds for
		// showSelection to scroll to.
		SwingUtilities.invokeLater(() -> {
			showSelection();
			updateArrows();
		});
	}

	private void choose(String id, JToggleButton source) {
		if (loading) return;
		// Choosing the already-selected id only re-asserts the toggle and does not notify the
		// consumer again.
		if (selectedId.equals(id)) {
			source.setSelected(true);
			return;
		}
		selectedId = id;
		source.setSelected(true);
		// The rectangle is in the button's own coordinates, so it covers exactly that button.
		source.scrollRectToVisible(new Rectangle(0, 0, source.getWidth(), source.getHeight()));
		selected.accept(id);
	}

	private void shortcut(String stroke, int movement) {
		String key = "category-" + stroke;
		// Bound on focused descendants, so the arrow keys work while any category button has
		// focus. The scroll pane gets the same binding, since its own bindings are checked first.
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {move(movement);}
		};
		for (JComponent target : List.of(this, scroll)) {
			target.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.put(KeyStroke.getKeyStroke(stroke), key);
			target.getActionMap().put(key, action);
		}
	}

	private void move(int movement) {
		if (loading || rows.isEmpty()) return;
		// If selectedId is not found, movement starts from index 0 ("All").
		int current = 0;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).id().equals(selectedId)) {
				current = i;
				break;
			}
		}
		// With 5 rows and the current index at 4, RIGHT gives min(4, 5) = 4 and stays put. HOME
		// gives 0 and END gives 4.
		int target = movement == Integer.MIN_VALUE ? 0
				: movement == Integer.MAX_VALUE ? rows.size() - 1
				: Math.max(0, Math.min(rows.size() - 1, current + movement));
		Choice choice = rows.get(target);
		// Buttons alternate with spacer struts in the track.
		Component component = choices.getComponent(target * 2);
		if (component instanceof JToggleButton button) {
			choose(choice.id(), button);
			button.requestFocusInWindow();
		}
	}

	private void showSelection() {
		for (Component component : choices.getComponents()) {
			if (component instanceof JToggleButton button && button.isSelected()) {
				choices.scrollRectToVisible(button.getBounds());
				return;
			}
		}
	}

	private void scroll(int direction) {
		JScrollBar bar = scroll.getHorizontalScrollBar();
		// Pages by the viewport width minus 90, at least 180: a 600-pixel viewport moves 510. The
		// bar clamps the value to its range.
		int distance = Math.max(180, scroll.getViewport().getExtentSize().width - 90);
		bar.setValue(bar.getValue() + direction * distance);
		updateArrows();
	}

	private void wheel(MouseWheelEvent event) {
		JScrollBar bar = scroll.getHorizontalScrollBar();
		// When nothing overflows, returns without consuming the event.
		if (!bar.isVisible() || bar.getMaximum() - bar.getVisibleAmount() <= bar.getMinimum()) return;
		// A negative rotation scrolls left, 72 pixels per notch.
		bar.setValue(bar.getValue() + event.getWheelRotation() * 72);
		event.consume();
		updateArrows();
	}

	private void updateArrows() {
		JScrollBar bar = scroll.getHorizontalScrollBar();
		// Overflow means the scroll range is larger than the visible extent. Without it both
		// arrows are hidden.
		boolean overflow = bar.getMaximum() - bar.getVisibleAmount() > bar.getMinimum();
		previous.setVisible(overflow);
		next.setVisible(overflow);
		previous.setEnabled(!loading && overflow && bar.getValue() > bar.getMinimum());
		next.setEnabled(!loading && overflow
				&& bar.getValue() < bar.getMaximum() - bar.getVisibleAmount());
	}

	private static String display(String value) {
		// Names over 30 characters become the first 27 plus an ellipsis. The full name stays in
		// the tooltip and accessible name.
		return value.length() <= 30 ? value : value.substring(0, 27) + "…";
	}

	/**
	 * Follows the viewport's height but not its width, so the buttons keep their preferred widths
	 * and scroll sideways instead of being squeezed.
	 */
	private static final class HorizontalTrack extends JPanel implements Scrollable {
		HorizontalTrack() {
			setOpaque(false);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 72;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			// A block is the visible width less one unit step, with a minimum of 120.
			return Math.max(120, visible.width - 72);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return true;
		}
	}
}
