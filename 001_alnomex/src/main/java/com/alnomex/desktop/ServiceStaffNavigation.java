/*
 * A staff navigation panel that wraps a page and shows one set of destinations in one of two
 * places: a scrollable side column for wide windows, or a compact bottom bar with only the primary
 * destinations for narrow ones. The constructor builds both containers up front from the same keys
 * and action map, each with its own button instances. A resize listener then moves whichever fits
 * into the border layout. The static more() builds the separate page listing the secondary
 * destinations. navigationEnabled() toggles the destination buttons in both containers together.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * The selected key marks the current destination. expanded records whether the side column is
 * installed, starting false to match the bottom bar added at construction.
 */
final class ServiceStaffNavigation extends JPanel {
    private static final String PREFIX = "desktop.serviceStaffNavigation.";
    private static final List<String> PRIMARY = List.of("home", "order", "sessions", "more");
    private static final List<String> WORK = List.of("tables", "orders", "register", "printing");
    private final JPanel wide = Theme.column();
    private final JPanel compact = Theme.panel(new GridLayout(1, 4, 8, 0));
    private final String selected;
    private final JScrollPane side;
    private boolean expanded;

    /**
     * actions maps destination keys to their handlers. A "switch" entry both supplies the handler
     * and decides whether the switch-store item appears at all.
     */
    ServiceStaffNavigation(JPanel page, String selected, Map<String, Runnable> actions) {
        super(new BorderLayout());
        this.selected = selected;
        setBackground(Theme.BG);
        PosIdentity.context(this, true);
        wide.setBorder(Theme.pad(12, 10));
        Theme.add(wide, LocalizedText.label("desktop.serviceStaffNavigation.serviceStaff", 11, Theme.MUTED, true));
        Theme.gap(wide, 12);
        // item() runs twice per primary key, because a Swing component can sit in only one parent
        // and both containers are kept alive while only one is shown.
        for (String key : PRIMARY) { Theme.add(wide, item(key, selected, actions)); Theme.gap(wide, 6); compact.add(item(key, selected, actions)); }
        Theme.gap(wide, 6);
        for (String key : WORK) { Theme.add(wide, item(key, selected, actions)); Theme.gap(wide, 6); }
        Theme.gap(wide, 10);
        if (actions.containsKey("switch")) { Theme.add(wide, item("switch", selected, actions)); Theme.gap(wide, 6); }
        Theme.add(wide, item("logout", selected, actions));
        // The appearance switch appears only on the order page, once in each container.
        if ("order".equals(selected)) {
            Theme.gap(wide, 12);
            Theme.add(wide, new AppearanceSwitchButton());
            compact.add(new AppearanceSwitchButton());
        }
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(wide, BorderLayout.NORTH);
        // The side column gets a one-pixel right rule and a fixed preferred width of 184; a height
        // of 0 lets BorderLayout stretch it vertically.
        side = Theme.scroll(holder); side.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.LINE)); side.setPreferredSize(new Dimension(184, 0));
        // page goes to CENTER, which is the BorderLayout default. The compact bar starts at SOUTH,
        // matching expanded being false.
        compact.setBorder(Theme.pad(6, 12)); add(page); add(compact, BorderLayout.SOUTH);
        addComponentListener(new java.awt.event.ComponentAdapter() { @Override public void componentResized(java.awt.event.ComponentEvent event) { layoutNavigation(); } });
    }

    /**
     * Buttons are named "serverNav-" plus the key, which enable() relies on to find them. The
     * action is looked up by key, so a missing map entry passes null through.
     */
    private static JButton item(String key, String selected, Map<String, Runnable> actions) {
        JButton button = LocalizedText.action(captionText(key), "serverNav-" + key, key.equals(selected), actions.get(key));
        if (key.equals(selected)) PosIdentity.control(button, true);
        // An unbounded maximum width with the preferred height makes each button stretch across
        // the column without growing taller.
        button.setHorizontalAlignment(SwingConstants.LEFT); button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
        // The description is re-rendered through the binding, so it follows language changes: the
        // current page reads as the current destination, and every other page reads as an
        // invitation to open its caption.
        LocalizedText.bind(button, "accessibleDescription", () -> button.getAccessibleContext().setAccessibleDescription((key.equals(selected) ? ui("currentDestination") : ui("open.f5cc17a5", java.util.Map.of("value1", captionText(key)))).render()));
        return button;
    }

    // Switches between the side column on wide windows and the bottom bar on narrow ones.
    private void layoutNavigation() {
        // The threshold is 1160 px: at 1200 the side column moves to WEST, and at 1100 the bar
        // returns to SOUTH. The early return skips relayout while the width stays on the same side
        // of the threshold.
        boolean next = getWidth() >= 1160; if (next == expanded) return; expanded = next; remove(side); remove(compact); JComponent navigation = next ? side : compact; Theme.ensureCurrent(navigation); add(navigation, next ? BorderLayout.WEST : BorderLayout.SOUTH); revalidate(); repaint();
    }

    String destination() { return selected; }

    /**
     * Both containers are walked, so the hidden one stays in step when it is swapped in later.
     */
    void navigationEnabled(boolean enabled) {
        enable(wide, enabled);
        enable(compact, enabled);
    }

    /**
     * The walk is recursive because buttons sit inside nested panels. Only AbstractButtons whose
     * name starts with "serverNav-" are changed, and anything else found along the way is left as
     * it is.
     */
    private static void enable(java.awt.Container container, boolean enabled) {
        for (java.awt.Component child : container.getComponents()) {
            if (child instanceof AbstractButton button && child.getName() != null && child.getName().startsWith("serverNav-")) {
                button.setEnabled(enabled);
            }
            if (child instanceof java.awt.Container nested) enable(nested, enabled);
        }
    }

    static String caption(String key) { return captionText(key).render(); }

    /**
     * Unknown keys, including "logout", fall through to the sign-out caption.
     */
    static UiText captionText(String key) { return ui(switch (key) { case "home" -> "home"; case "order" -> "newOrder"; case "sessions" -> "sessions"; case "more" -> "more"; case "tables" -> "tables"; case "orders" -> "myOrders"; case "register" -> "myRegister"; case "printing" -> "printStation"; case "switch" -> "switchStore"; default -> "signOut"; }); }

    /**
     * Switch and logout cards show their own caption on the button, and the other cards show a
     * generic "open". The switch card is skipped when no handler is registered.
     */
    static JPanel more(Map<String, Runnable> actions) {
        JPanel page = Theme.panel(new BorderLayout(0, 12)); JPanel rows = Theme.column(); page.setBorder(Theme.pad(14, 20));
        page.add(LocalizedText.label("desktop.serviceStaffNavigation.more", 22, Theme.INK, true), BorderLayout.NORTH);
        for (String key : List.of("tables", "orders", "register", "printing", "switch", "logout")) {
            if ("switch".equals(key) && !actions.containsKey(key)) continue;
            JPanel card = RecordUi.card(10); JPanel words = Theme.column();
            Theme.add(words, LocalizedText.text(Theme.label("", 15, Theme.INK, true), captionText(key))); Theme.gap(words, 3);
            Theme.add(words, LocalizedText.copy(helpText(key), 12, Theme.MUTED, false)); card.add(words);
            card.add(LocalizedText.action(!key.equals("switch") && !key.equals("logout") ? ui("open") : captionText(key), "serverMore-" + key, false, actions.get(key)), BorderLayout.EAST);
            Theme.add(rows, card); Theme.gap(rows, 8);
        }
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH); page.add(Theme.scroll(holder));
        return page;
    }

    /**
     * As in captionText, any unlisted key gets the sign-out help text.
     */
    private static UiText helpText(String key) { return ui(switch (key) { case "tables" -> "tableAvailabilityAreasAndSeats"; case "orders" -> "ordersPlacedWithThisLogin"; case "register" -> "yourShiftNotesAndRecordedTotals"; case "printing" -> "printersAndUnpaidOrderSlips"; case "switch" -> "chooseAnotherStore"; default -> "leaveThisAccount"; }); }

    /**
     * Both overloads build keys under this class's prefix, so "more" becomes
     * "desktop.serviceStaffNavigation.more".
     */
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, java.util.Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }
}
