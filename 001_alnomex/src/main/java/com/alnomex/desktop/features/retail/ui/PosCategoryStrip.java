/*
 * Shows the POS categories as one row of toggle buttons inside a horizontal scroll pane, with
 * previous and next arrow buttons on either side. The first button is an "all" entry with an empty
 * id, and the category buttons follow it. setRows rebuilds the list of choices and calls render,
 * which replaces every button. Mouse clicks and keyboard shortcuts both go through choose, which
 * stores the new id and calls the consumer only when the selection actually changes. Scroll
 * position, viewport size, the wheel and the loading flag all feed updateArrows, which shows the
 * arrows only while the buttons overflow the viewport.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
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
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Horizontal category control for the POS. It is intentionally not a
 * JList/wrapped flow: every category stays on one line; overflow scrolls
 * with explicit paging controls, wheel, touch drag, and keyboard movement.
 */
final class PosCategoryStrip extends JPanel
{
    /**
     * Common prefix for the text keys used by tooltips and labels; the ui helpers add it to each
     * key.
     */
    private static final String PREFIX = "retail.posCategoryStrip.";
    /**
     * An empty id marks the "all" entry, and an empty selectedId means that entry is selected.
     */
    private record Choice(String id, String name)
    {
    }

    /**
     * The track holds a button, then a strut, then a button, and so on; move relies on this order
     * to find a button by index.
     */
    private final JPanel choices = new HorizontalTrack();
    private final JScrollPane scroll = new JScrollPane(choices);
    /**
     * The arrow buttons scroll by about one viewport page rather than by one category.
     */
    private final JButton previous = WorkspaceUi.action("‹",
            "previousPosCategories", false, () -> scroll(-1));
    private final JButton next = WorkspaceUi.action("›",
            "nextPosCategories", false, () -> scroll(1));
    private final Consumer<String> selected;
    private final List<Choice> rows = new ArrayList<>();
    private final ButtonGroup group = new ButtonGroup();
    private String selectedId = "";
    /**
     * While this is true, choose and move return early, render creates disabled buttons, and both
     * arrows are disabled.
     */
    private boolean loading;

    PosCategoryStrip(Consumer<String> selected)
    {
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
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants
                .VERTICAL_SCROLLBAR_NEVER);
        scroll.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // 72 pixels matches the wheel step and the track's own unit increment, so every kind of
        // scrolling moves by the same amount.
        scroll.getHorizontalScrollBar().setUnitIncrement(72);
        scroll.getHorizontalScrollBar().setBlockIncrement(280);
        TouchScrollSupport.install(scroll);
        LocalizedText.tooltip(previous, PREFIX + "earlierCategories");
        LocalizedText.tooltip(next, PREFIX + "moreCategories");
        for (JButton button : List.of(previous, next))
        {
            button.setFont(Theme.font(22, true));
            button.setMargin(new Insets(2, 8, 2, 8));
            button.setPreferredSize(new Dimension(42, 48));
            button.setMinimumSize(new Dimension(42, 48));
            button.setFocusable(true);
        }
        add(previous, BorderLayout.WEST);
        add(scroll, BorderLayout.CENTER);
        add(next, BorderLayout.EAST);
        // Whether the buttons overflow depends on both the scroll range and the viewport width, so
        // arrow state is recomputed when either one changes.
        scroll.getHorizontalScrollBar().addAdjustmentListener(event ->
            updateArrows());
        scroll.getViewport().addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(
                    final ComponentEvent event)
            {
                updateArrows();
            }
        });
        scroll.addMouseWheelListener(this::wheel);
        shortcut("LEFT", -1);
        shortcut("RIGHT", 1);
        // MIN_VALUE and MAX_VALUE are markers that move reads as "go to the first entry" and "go
        // to the last entry".
        shortcut("HOME", Integer.MIN_VALUE);
        shortcut("END", Integer.MAX_VALUE);
        // Starts with only the "all" button, which is selected.
        setRows(List.of(), "");
    }

    /** @return the accepted selected category id after preserving validity. */
    String setRows(final List<CategoryRecord> categories,
                   final String preferredId)
    {
        // Categories with a blank id or a blank name are dropped. If preferredId matches no
        // remaining row, or is null, the selection falls back to "all". For example, a preferred
        // id of "42" that is missing from the list returns "". The consumer is not notified here.
        rows.clear();
        // Keeping "all" at index 0 is what lets HOME go to it and lets move fall back to it.
        rows.add(new Choice("", ""));
        for (CategoryRecord category : categories)
            if (category != null && !category.id().isBlank()
                    && !category.name().isBlank())
                rows.add(new Choice(category.id(), category.name().trim()));
        boolean present = rows.stream().anyMatch(row ->
                row.id().equals(preferredId));
        selectedId = present ? preferredId : "";
        render();
        return selectedId;
    }

    String selection()
    {
        return selectedId;
    }

    void loading(final boolean value)
    {
        loading = value;
        // This loop also reaches the spacer struts; updateArrows then disables the arrows too.
        for (var component : choices.getComponents())
            component.setEnabled(!value);
        updateArrows();
    }

    /** Number of selectable categories, including the "all" entry. */
    int choiceCount()
    {
        // An empty category list still gives 1 here.
        return rows.size();
    }

    private void render()
    {
        // Old buttons are removed from the group before the track is cleared, so the group does
        // not keep stale buttons.
        for (var button : Collections.list(group.getElements()))
            group.remove(button);
        group.clearSelection();
        choices.removeAll();
        for (int index = 0; index < rows.size(); index++)
        {
            Choice choice = rows.get(index);
            JToggleButton button = new JToggleButton();
            button.setName(choice.id().isBlank()
                    ? "posCategory-all" : "posCategory-" + choice.id());
            button.setFont(Theme.font(13, true));
            button.setMargin(new Insets(10, 16, 10, 16));
            button.setFocusable(true);
            LocalizedText.bind(button, "category-presentation", () ->
            {
                // This block sets the visible text, the tooltip and the accessible name. The
                // tooltip and accessible name keep the full name even when the text is shortened.
                String name = choice.id().isBlank()
                        ? ui("all").render() : choice.name();
                button.setText(display(name));
                button.setToolTipText(name);
                button.getAccessibleContext().setAccessibleName(
                        ui("category", Map.of("value1", name)).render());
                // Width follows the label, kept within 84..220 pixels.
                int textWidth = button.getFontMetrics(button.getFont())
                        .stringWidth(button.getText());
                // For example, text 100 pixels wide gives 156, text 10 pixels wide is raised to
                // 84, and text 200 pixels wide is capped at 220. Setting the preferred, minimum
                // and maximum sizes to the same value stops BoxLayout from stretching the button.
                Dimension size = new Dimension(
                        Math.max(84, Math.min(220, textWidth + 56)), 46);
                button.setPreferredSize(size);
                button.setMinimumSize(size);
                button.setMaximumSize(size);
                button.revalidate();
                button.repaint();
            });
            button.putClientProperty("FlatLaf.style",
                    "arc: 18; focusWidth: 2; "
                            + RetailUiTheme.controlStyle()
                            + "; selectedBackground: "
                            + Theme.style(ColorToken.ACTION_PRIMARY)
                            + "; selectedForeground: "
                            + Theme.style(ColorToken.ACTION_ON_PRIMARY));
            button.setEnabled(!loading);
            // The button is added to the group before it is selected, so the group keeps only one
            // button selected.
            group.add(button);
            button.setSelected(choice.id().equals(selectedId));
            choices.add(button);
            // A strut goes only between buttons, so button i sits at component index 2 * i.
            if (index + 1 < rows.size())
                choices.add(Box.createHorizontalStrut(8));
            button.addActionListener(event -> choose(choice.id(), button));
        }
        choices.revalidate();
        choices.repaint();
        // Button bounds and the scroll range are only correct after the layout pass that
        // revalidate requests, so scrolling to the selection and updating the arrows wait for the
        // next event-queue turn.
        SwingUtilities.invokeLater(() ->
        {
            showSelection();
            updateArrows();
        });
    }

    /**
     * Reaches the selected consumer only for a new id. Choosing the current entry again just keeps
     * its button selected.
     */
    private void choose(final String id, final JToggleButton source)
    {
        if (loading)
            return;
        if (selectedId.equals(id))
        {
            source.setSelected(true);
            return;
        }
        selectedId = id;
        source.setSelected(true);
        // The rectangle is in the button's own coordinates, so the whole button is scrolled into
        // view.
        source.scrollRectToVisible(new Rectangle(0, 0,
                source.getWidth(), source.getHeight()));
        selected.accept(id);
    }

    private void shortcut(final String stroke, final int movement)
    {
        // Each shortcut is bound on both the panel and the scroll pane under the same key, and
        // both run the same action.
        String key = "category-" + stroke;
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(stroke), key);
        // The scroll pane sits nearer the focused button and has its own arrow bindings.
        scroll.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(stroke), key);
        AbstractAction action = new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                move(movement);
            }
        };
        getActionMap().put(key, action);
        scroll.getActionMap().put(key, action);
    }

    private void move(final int movement)
    {
        if (loading || rows.isEmpty())
            return;
        // If selectedId matches no row, movement starts from index 0.
        int current = 0;
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).id().equals(selectedId))
            {
                current = i;
                break;
            }
        // With 5 rows and index 4 selected, RIGHT clamps to 4. choose then sees the same id and
        // returns without notifying the consumer.
        int target = movement == Integer.MIN_VALUE ? 0
                : movement == Integer.MAX_VALUE ? rows.size() - 1
                : Math.max(0, Math.min(rows.size() - 1, current + movement));
        Choice choice = rows.get(target);
        // Buttons alternate with spacer struts in the track.
        var component = choices.getComponent(target * 2);
        if (component instanceof JToggleButton button)
        {
            choose(choice.id(), button);
            button.requestFocusInWindow();
        }
    }

    private void showSelection()
    {
        for (var component : choices.getComponents())
            if (component instanceof JToggleButton button && button.isSelected())
            {
                // The bounds are in the track's coordinates, which is why scrollRectToVisible is
                // called on the track.
                choices.scrollRectToVisible(button.getBounds());
                break;
            }
    }

    private void scroll(final int direction)
    {
        JScrollBar bar = scroll.getHorizontalScrollBar();
        // A 500-pixel viewport moves 410 pixels, which keeps some of the previous view on screen.
        // A 200-pixel viewport moves the 180-pixel minimum. The scroll bar's model keeps the value
        // within its range.
        int distance = Math.max(180, scroll.getViewport()
                .getExtentSize().width - 90);
        bar.setValue(bar.getValue() + direction * distance);
        updateArrows();
    }

    private void wheel(final MouseWheelEvent event)
    {
        JScrollBar bar = scroll.getHorizontalScrollBar();
        // With no overflow the event is left unconsumed and the strip does not scroll.
        if (!bar.isVisible()
                || bar.getMaximum() - bar.getVisibleAmount() <= bar.getMinimum())
            return;
        // Each wheel notch moves 72 pixels, and a negative rotation scrolls toward the start.
        bar.setValue(bar.getValue() + event.getWheelRotation() * 72);
        event.consume();
        updateArrows();
    }

    private void updateArrows()
    {
        JScrollBar bar = scroll.getHorizontalScrollBar();
        // The strip overflows when the largest scroll value is above the minimum. Previous is
        // enabled only when the strip is not at the start, and next only when it is not at the
        // end.
        boolean overflow = bar.getMaximum() - bar.getVisibleAmount()
                > bar.getMinimum();
        previous.setVisible(overflow);
        next.setVisible(overflow);
        previous.setEnabled(!loading && overflow
                && bar.getValue() > bar.getMinimum());
        next.setEnabled(!loading && overflow
                && bar.getValue() < bar.getMaximum() - bar.getVisibleAmount());
    }

    private static UiText ui(String suffix)
    {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values)
    {
        return UiText.key(PREFIX + suffix, values);
    }

    /** Shortens long labels to 30 characters with a trailing ellipsis. */
    private static String display(String value)
    {
        // A 40-character name becomes its first 27 characters plus the ellipsis.
        return value.length() <= 30 ? value : value.substring(0, 27) + "…";
    }

    /**
     * The track follows the viewport's height but not its width, so it keeps its natural width and
     * scrolls horizontally. A page step is the visible width minus 72, at least 120; for example,
     * 400 gives 328.
     */
    private static final class HorizontalTrack extends JPanel
            implements Scrollable
    {
        HorizontalTrack()
        {
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(final Rectangle visible,
                                              final int orientation,
                                              final int direction)
        {
            return 72;
        }

        @Override
        public int getScrollableBlockIncrement(final Rectangle visible,
                                               final int orientation,
                                               final int direction)
        {
            return Math.max(120, visible.width - 72);
        }

        @Override
        public boolean getScrollableTracksViewportWidth()
        {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight()
        {
            return true;
        }
    }
}
