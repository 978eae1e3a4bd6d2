/*
 * Static helpers for the register screens. They read text, money, status, difference totals and
 * locations out of Jackson JSON register records, with fallbacks for missing or malformed fields,
 * and build themed Swing pieces: cards, badges, icons, labelled fields, metrics and rows.
 * WrapLayout reports the height of wrapped rows so a flow row grows instead of clipping, and
 * MetricGrid puts equal cards into as many columns as fit. clickable turns a component tree into
 * one click target. The only shared state is three colors read from the theme when the class
 * loads.
 */
package com.alnomex.desktop.features.registers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Small shared presentation helpers for the register screens. */
final class RegisterUi {
    static final Color SECONDARY = Theme.color(ColorToken.REGISTER_SECONDARY);
    static final Color RED = Theme.color(ColorToken.REGISTER_DANGER);
    static final Color AMBER = Theme.color(ColorToken.REGISTER_WARNING);
    private RegisterUi() {}

    static JPanel card(int padding) {
        return RecordUi.card(padding);
    }

    /**
     * Whitespace-only text counts as blank and also yields the fallback.
     */
    static String text(JsonNode node, String field, String fallback) {
        String value = Json.text(node, field);
        return value.isBlank() ? fallback : value;
    }

    static String money(JsonNode node, String field, String currency) {
        // A missing, null or blank field shows a dash. Text that BigDecimal cannot parse also
        // shows a dash, so a value such as "abc" never reaches Money.format.
        if (!node.hasNonNull(field) || node.path(field).asText().isBlank()) return "—";
        try {
            return Money.format(new BigDecimal(node.path(field).asText()), currency);
        } catch (NumberFormatException malformed) {
            return "—";
        }
    }

    /**
     * Strips and lower-cases the status so " Open " matches the "open" case in badge.
     */
    static String status(JsonNode node) {
        return Json.text(node, "status").strip().toLowerCase(Locale.ROOT);
    }

    /** Difference summed from the account rows, when every row is known; else the stored shortage
     * rounded to two decimals; without either, no value. */
    static BigDecimal totalDifference(JsonNode register) {
        JsonNode summaries = register.path("sales_summaries");
        if (summaries.isArray() && !summaries.isEmpty()) {
            BigDecimal total = BigDecimal.ZERO;
            for (JsonNode summary : summaries) {
                // One row without a known difference makes the whole total null rather than a
                // partial sum. For example, rows of 1.50 and -0.25 give 1.25.
                BigDecimal difference = RegisterAmounts.difference(summary);
                if (difference == null) return null;
                total = total.add(difference);
            }
            return total;
        }
        // total_shortage wins when present and non-null. Only numeric nodes count, so a string
        // such as "3.10" gives null. A value of 2.345 rounds HALF_UP to 2.35.
        JsonNode value = register.hasNonNull("total_shortage") ? register.path("total_shortage") : register.path("shortage");
        return value.isNumber()
                ? value.decimalValue().setScale(2, RoundingMode.HALF_UP) : null;
    }

    static JLabel badge(JsonNode node) {
        // Any status other than open or closed, including an empty one, gets the amber
        // "unavailable" badge.
        return switch (status(node)) {
            case "open" -> LocalizedText.text(RecordUi.badge("", Theme.GREEN), ui("activeShift"));
            case "closed" -> LocalizedText.text(RecordUi.badge("", SECONDARY), ui("closed"));
            default -> LocalizedText.text(RecordUi.badge("", AMBER), ui("statusUnavailable"));
        };
    }

    static JPanel icon(String glyph, Color color) {
        // Compares by identity, so only the AMBER instance itself gets the warning background.
        Theme.Rounded icon = new Theme.Rounded(color == AMBER
                ? ColorToken.REGISTER_ICON_WARNING_BACKGROUND
                : ColorToken.REGISTER_ICON_PRIMARY_BACKGROUND, null, 14);
        icon.setLayout(new GridBagLayout());
        icon.add(new JLabel(new Theme.Glyph(glyph, 23, color)));
        // Pins the icon to a 46 px square; the maximum size stops parents that honour it from
        // stretching the icon.
        icon.setPreferredSize(new Dimension(46, 46));
        icon.setMaximumSize(new Dimension(46, 46));
        return icon;
    }

    static JPanel left(Component... components) {
        JPanel row = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        for (Component c : components) row.add(c);
        return row;
    }

    /** A wrapping row: when the available width is too narrow for every control, later ones move to
     * a further line instead of being clipped. */
    static JPanel flow(int gap, Component... components) {
        JPanel row = Theme.panel(new WrapLayout(gap, 8));
        for (Component c : components) row.add(c);
        // WrapLayout's height depends on the current width. After a resize, both the row and its
        // parent are revalidated so the parent reads the new wrapped height.
        row.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                row.revalidate();
                if (row.getParent() != null) row.getParent().revalidate();
            }
        });
        return row;
    }

    /** Grid of equally sized metric cards whose column count follows the available width; every
     * column is at least 175 px or the widest card's preferred width. */
    static final class MetricGrid extends JPanel {
        MetricGrid() {
            setOpaque(false);
            // With no layout manager, the overridden doLayout below places every child itself.
            setLayout(null);
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent event) {
                    // Revalidates so the column count is recomputed for the new width.
                    revalidate();
                }
            });
        }

        private int columns() {
            int minimum = 175;
            for (Component child : getComponents()) {
                minimum = Math.max(minimum, child.getPreferredSize().width + 10);
            }
            // The +10 allows for the missing trailing gap. Example: width 600 with cards of
            // preferred width 150 gives a minimum of 175 and (600+10)/175 = 3 columns. With only 2
            // cards the result is capped at 2. A zero width or no children still yields 1 column.
            return Math.max(1, Math.min(getComponentCount(), Math.max(1, (getWidth() + 10) / minimum)));
        }

        @Override public Dimension getPreferredSize() {
            int columns = columns();
            int height = 0;
            for (Component component : getComponents()) {
                height = Math.max(height, component.getPreferredSize().height);
            }
            // Preferred width is a fixed 350. Height is the number of rows times (tallest card +
            // 10) minus the last gap. Example: 5 cards in 2 columns, each 60 px high, give 3 rows
            // and 3*70-10 = 200.
            return new Dimension(
                    350,
                    ((getComponentCount() + columns - 1) / columns) * (height + 10) - 10);
        }

        @Override public Dimension getMinimumSize() { return new Dimension(0, 0); }

        @Override public Dimension getMaximumSize() {
            // Any width is allowed, but the height stays at the preferred height so the grid never
            // stretches vertically.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override public void doLayout() {
            int columns = columns();
            // Splits the width minus the gaps evenly. Example: 600 px in 3 columns leaves
            // (600-20)/3 = 193 px per card. Every card gets the tallest card's preferred height.
            int width = Math.max(0, (getWidth() - 10 * (columns - 1)) / columns);
            int height = 0;
            for (Component component : getComponents()) {
                height = Math.max(height, component.getPreferredSize().height);
            }
            for (int i = 0; i < getComponentCount(); i++) {
                // Row-major fill: child i goes to column i % columns and row i / columns.
                getComponent(i).setBounds(
                        (i % columns) * (width + 10),
                        (i / columns) * (height + 10), width, height);
            }
        }
    }

    static JPanel natural(Component component) {
        // A zero-gap left flow keeps the component at its preferred size instead of letting the
        // parent stretch it.
        JPanel row = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.add(component);
        return row;
    }

    static JPanel field(String title, JComponent control) {
        return field(UiText.literal(title), control);
    }

    static JPanel field(UiText title, JComponent control) {
        // The small bold title sits 5 px above the control, and the control takes the centre.
        JPanel p = Theme.panel(new BorderLayout(0, 5));
        p.add(LocalizedText.text(Theme.label("", 11, SECONDARY, true), title), BorderLayout.NORTH);
        p.add(control); return p;
    }

    static void compact(JButton button) {
        Dimension size = button.getPreferredSize();
        // Only the height is forced to 40; the width stays at the preferred width measured at call
        // time.
        button.setPreferredSize(new Dimension(size.width, 40));
    }

    static JPanel metric(String title, String value, Color color) {
        return metric(UiText.literal(title), value, color);
    }

    static JPanel metric(UiText title, String value, Color color) {
        JPanel box = card(10);
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(Theme.label("", 11, SECONDARY, true), title));
        Theme.gap(words, 4);
        JLabel amount = Theme.label(value, 20, color, true);
        // Shrink the figure from 20 down to 13 pt to fit the card's width; the tooltip shows the
        // exact value.
        amount.setToolTipText(value);
        amount.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                int size = 20;
                // Steps down one point at a time while the text is wider than the label minus 4
                // px. It stops at 13 even if the text still does not fit.
                while (size > 13
                        && amount.getFontMetrics(Theme.font(size, true))
                        .stringWidth(value) > amount.getWidth() - 4) size--;
                // Skips setFont when the size already matches, so an unchanged size does not
                // relayout the label.
                if (amount.getFont().getSize() != size) amount.setFont(Theme.font(size, true));
            }
        });
        Theme.add(words, amount); box.add(words); return box;
    }

    static String location(JsonNode node) {
        // Renders the same localized location as a plain string.
        return locationText(node).render();
    }

    static UiText locationText(JsonNode node) {
        // The outlet comes from the flat outlet_name, else outlet.name. The station comes from
        // station_name, else station.name, else outlet_station.name.
        String outlet = text(node, "outlet_name", text(node.path("outlet"), "name", ""));
        String station = text(node, "station_name", text(node.path("station"), "name", ""));
        if (station.isBlank()) station = text(node.path("outlet_station"), "name", "");
        // Both present give "Outlet  /  Station", one alone gives just that name, and neither
        // gives the localized no-outlet text.
        return outlet.isBlank() ? station.isBlank() ? ui("noOutletAssigned") : UiText.literal(station)
                : UiText.literal(outlet + (station.isBlank() ? "" : "  /  " + station));
    }

    private static UiText ui(String suffix) {
        return UiText.key("registers.registerUi." + suffix);
    }

    /** Make a component and every passive child run the action on a single left click. Buttons keep
     * their own action & are left untouched. A pointer travel of 8 px or more between press &
     * release cancels the click, so dragging does not trigger the action. */
    static void clickable(Component component, Runnable action) {
        if (component instanceof AbstractButton) return;
        component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        component.addMouseListener(new MouseAdapter() {
            // Stored in screen coordinates so the travel check does not depend on where the
            // component sits.
            private Point pressed;

            @Override public void mousePressed(MouseEvent event) {
                pressed = event.getLocationOnScreen();
            }

            @Override public void mouseClicked(MouseEvent event) {
                // Clicks that touch scrolling marks as suppressed are not activations.
                if (SwingUtilities.isLeftMouseButton(event)
                        && event.getClickCount() == 1 && !event.isConsumed()
                        && !TouchScrollSupport.isSuppressed(event)
                        && (pressed == null
                        || pressed.distance(event.getLocationOnScreen()) < 8)) action.run();
            }
        });
        // Covers only the children present at call time; components added later are not made
        // clickable.
        if (component instanceof Container parent) {
            for (Component child : parent.getComponents()) clickable(child, action);
        }
    }

    /** FlowLayout that reports the height of its wrapped rows for the container's width. Without a
     * width yet, the nearest ancestor's width is used, else 900 px. */
    static final class WrapLayout extends FlowLayout {
        WrapLayout(int horizontal, int vertical) { super(FlowLayout.LEFT, horizontal, vertical); }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            return size(target);
        }

        @Override
        public Dimension minimumLayoutSize(Container target) {
            return size(target);
        }

        private Dimension size(Container target) {
            // Sizes are computed under the tree lock, as FlowLayout does.
            synchronized (target.getTreeLock()) {
                int width = target.getWidth();
                // Walks up the parents until one has a positive width.
                for (Container ancestor = target; width <= 0 && ancestor.getParent() != null;
                     ancestor = ancestor.getParent(), width = ancestor.getWidth()) {}
                if (width <= 0) width = 900;
                Insets insets = target.getInsets();
                int limit = Math.max(1, width - insets.left - insets.right - 2 * getHgap());
                int rowWidth = 0, rowHeight = 0, total = 0, widest = 0;
                for (Component child : target.getComponents()) {
                    if (!child.isVisible()) continue;
                    Dimension preferred = child.getPreferredSize();
                    // A child starts a new row only if the current row already holds something, so
                    // an oversized child sits alone on its own row. Example: limit 300, gap 8,
                    // widths 120, 120, 120 give rows of 248 and 120.
                    if (rowWidth > 0 && rowWidth + getHgap() + preferred.width > limit) {
                        total += rowHeight + getVgap();
                        widest = Math.max(widest, rowWidth);
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    rowWidth += rowWidth == 0 ? 0 : getHgap();
                    rowWidth += preferred.width;
                    rowHeight = Math.max(rowHeight, preferred.height);
                }
                // Minimum and preferred sizes are equal. Two 40 px rows with a vgap of 8 report
                // 40+8+40+16 = 104 plus the insets.
                return new Dimension(Math.max(widest, rowWidth) + insets.left + insets.right + 2 * getHgap(),
                        total + rowHeight + insets.top + insets.bottom + 2 * getVgap());
            }
        }
    }
}
