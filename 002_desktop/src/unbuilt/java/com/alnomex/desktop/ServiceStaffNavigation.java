/*
 * Wraps a page with staff navigation that appears either as a scrolling side column or as a
 * one-row bottom bar, depending on the panel's width. The constructor builds both forms up front
 * from the same key lists and action map and attaches only the bar. A resize listener then calls
 * layoutNavigation, which swaps the attached form only when the width crosses the threshold.
 * Buttons carry a "serverNav-" name prefix so navigationEnabled can find them in both forms. The
 * static more() builds the separate page that lists the secondary destinations.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/** Navigation for service-staff accounts: a side column on wide windows, a bottom bar otherwise. */
final class ServiceStaffNavigation extends JPanel {
    /**
     * PRIMARY keys appear in both forms, while WORK keys appear only in the wide column, so the
     * bottom bar reaches them through the "more" page.
     */
    private static final List<String> PRIMARY = List.of("home", "order", "sessions", "more");
    private static final List<String> WORK = List.of("tables", "orders", "register", "printing");
    private final JPanel wide = Theme.column();
    /**
     * Because the row count is fixed at 1, GridLayout ignores the column count, so the appearance
     * button added on the order page simply becomes a fifth cell.
     */
    private final JPanel compact = Theme.panel(new GridLayout(1, 4, 8, 0));
    private final String selected;
    private final JScrollPane side;
    /**
     * Starts false, which matches the constructor attaching compact at SOUTH and never adding
     * side.
     */
    private boolean expanded;

    ServiceStaffNavigation(JPanel page, String selected, Map<String, Runnable> actions) {
        super(new BorderLayout());
        this.selected = selected;
        setBackground(Theme.BG);
        PosIdentity.context(this, true);
        wide.setBorder(Theme.pad(12, 10));
        Theme.add(wide, Theme.label("SERVICE STAFF", 11, Theme.MUTED, true));
        Theme.gap(wide, 12);
        for (String key : PRIMARY) {
            Theme.add(wide, item(key, selected, actions));
            Theme.gap(wide, 6);
            // A separate button is built for each form because a Swing component can have only one
            // parent; both buttons share the same Runnable.
            compact.add(item(key, selected, actions));
        }
        Theme.gap(wide, 6);
        for (String key : WORK) {
            Theme.add(wide, item(key, selected, actions));
            Theme.gap(wide, 6);
        }
        Theme.gap(wide, 10);
        Theme.add(wide, item("switch", selected, actions));
        Theme.gap(wide, 6);
        Theme.add(wide, item("logout", selected, actions));
        if ("order".equals(selected)) {
            Theme.gap(wide, 12);
            Theme.add(wide, new AppearanceSwitchButton());
            // A second instance is needed for the same reason as the duplicated nav buttons.
            compact.add(new AppearanceSwitchButton());
        }
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(wide, BorderLayout.NORTH);
        side = Theme.scroll(holder);
        side.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.LINE));
        // The height of 0 lets BorderLayout's WEST region stretch the column to full height, while
        // the width stays at 184.
        side.setPreferredSize(new Dimension(184, 0));
        compact.setBorder(Theme.pad(6, 12));
        add(page);
        add(compact, BorderLayout.SOUTH);
        // The mode is chosen only on resize, so the bottom bar shows until the first resize event
        // arrives.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                layoutNavigation();
            }
        });
    }

    private static JButton item(String key, String selected, Map<String, Runnable> actions) {
        // The "serverNav-" name is what enable() matches on; a key missing from the map passes a
        // null Runnable to WorkspaceUi.action.
        JButton button = WorkspaceUi.action(caption(key), "serverNav-" + key, key.equals(selected), actions.get(key));
        if (key.equals(selected)) PosIdentity.control(button, true);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        // An unbounded maximum width lets the button stretch across the column, while the height
        // stays pinned to its preferred size.
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
        button.getAccessibleContext().setAccessibleDescription(key.equals(selected)
                ? "Current destination" : "Open " + caption(key));
        return button;
    }

    private void layoutNavigation() {
        // For example, a width of 1200 selects the side column and 1159 selects the bar; the early
        // return skips rebuilding on resizes that stay in the same mode.
        boolean next = getWidth() >= 1160;
        if (next == expanded) return;
        expanded = next;
        // Both forms are removed because only one of them is attached at a time; removing the
        // absent one has no effect.
        remove(side);
        remove(compact);
        JComponent navigation = next ? side : compact;
        Theme.ensureCurrent(navigation);
        add(navigation, next ? BorderLayout.WEST : BorderLayout.SOUTH);
        // The children changed after layout, so the panel must be laid out and painted again.
        revalidate();
        repaint();
    }

    String destination() {
        return selected;
    }

    void navigationEnabled(boolean enabled) {
        enable(wide, enabled);
        enable(compact, enabled);
    }

    /**
     * Walks every nested container and toggles only buttons whose name starts with "serverNav-",
     * so labels and other controls keep their state.
     */
    private static void enable(Container container, boolean enabled) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton button && child.getName() != null && child.getName().startsWith("serverNav-")) {
                button.setEnabled(enabled);
            }
            if (child instanceof Container nested) enable(nested, enabled);
        }
    }

    static String caption(String key) {
        return switch (key) {
            case "home" -> "Home";
            case "order" -> "New order";
            case "sessions" -> "Sessions";
            case "more" -> "More";
            case "tables" -> "Tables";
            case "orders" -> "My orders";
            case "register" -> "My register";
            case "printing" -> "Print Station";
            case "switch" -> "Switch store";
            // The default covers "logout" and any unrecognised key.
            default -> "Sign out";
        };
    }

    /**
     * Buttons here use the "serverMore-" prefix, so navigationEnabled leaves them untouched.
     */
    static JPanel more(Map<String, Runnable> actions) {
        JPanel page = Theme.panel(new BorderLayout(0, 12));
        JPanel rows = Theme.column();
        page.setBorder(Theme.pad(14, 20));
        page.add(Theme.label("More", 22, Theme.INK, true), BorderLayout.NORTH);
        Map<String, String> help = Map.of(
                "tables", "Table availability, areas and seats",
                "orders", "Orders placed with this login",
                "register", "Your shift, notes and recorded totals",
                "printing", "Printers and unpaid order slips",
                "switch", "Choose another store",
                "logout", "Leave this account");
        for (String key : List.of("tables", "orders", "register", "printing", "switch", "logout")) {
            JPanel card = RecordUi.card(10);
            JPanel words = Theme.column();
            Theme.add(words, Theme.label(caption(key), 15, Theme.INK, true));
            Theme.gap(words, 3);
            Theme.add(words, RecordUi.copy(help.get(key), 12, Theme.MUTED));
            card.add(words);
            // "switch" and "logout" show their own caption on the button, while the other rows use
            // "Open".
            card.add(WorkspaceUi.action(key.equals("switch") || key.equals("logout") ? caption(key) : "Open",
                    "serverMore-" + key, false, actions.get(key)), BorderLayout.EAST);
            Theme.add(rows, card);
            Theme.gap(rows, 8);
        }
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(rows, BorderLayout.NORTH);
        page.add(Theme.scroll(holder));
        return page;
    }
}
