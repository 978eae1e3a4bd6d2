/*
 * Builds the service-staff home screen: a heading with the staff name, store, an optional warning,
 * register guidance and a New order button; a card listing active sessions; and four destination
 * buttons whose caption text is replaced with live status "signals". The caller drives the state:
 * loading, then loaded or failed for the session list, and signalsLoading followed by one loaded
 * or signalFailed call per signal. An anonymous layout manager places the destinations in a side
 * column on wide windows and in a row below the sessions on narrow ones. The signals and
 * signalButtons maps tie each destination's caption area and button to a fixed key.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

final class ServiceStaffHomePanel extends JPanel {
    /**
     * The sessions card holds the header and scroll pane, while rows is the column that loading,
     * loaded and failed clear and rebuild.
     */
    private final JPanel sessions = RecordUi.card(14), rows = Theme.column();
    /**
     * This initial grid is replaced on every layout pass by the orientation the width calls for.
     */
    private final JPanel destinations = Theme.panel(new GridLayout(4, 1, 0, 10));
    private final JLabel title = Theme.label("Active sessions", 17, Theme.INK, true);
    private final JButton refresh;
    private final JScrollPane sessionScroll;
    private final Consumer<String> openSession;
    private final Function<JsonNode, String> sessionSummary;
    /**
     * These maps are keyed by "tables", "orders", "register" and "printing" and are filled only by
     * destination(); signal and compactSignalHeight depend on every key being present in both.
     */
    private final Map<String, JTextArea> signals = new HashMap<>();
    private final Map<String, JButton> signalButtons = new HashMap<>();
    private final JTextArea registerGuidance = RecordUi.copy("", 12, Theme.MUTED);
    /**
     * Starts true so the register destination runs the "register" action until registerLoaded
     * reports an inactive register, after which it runs "order" instead.
     */
    private boolean registerActive = true;

    ServiceStaffHomePanel(String staff, String store, String warning, Map<String, Runnable> actions,
                          Runnable reload, Consumer<String> openSession,
                          Function<JsonNode, String> sessionSummary) {
        super(new BorderLayout(0, 8));
        setOpaque(false);
        setName("serverDashboard");
        setBorder(Theme.pad(16, 20));
        this.openSession = openSession; this.sessionSummary = sessionSummary;
        JPanel heading = Theme.panel(new BorderLayout(16, 0));
        JPanel identity = Theme.column();
        final JTextArea name = RecordUi.copy(staff, 23, Theme.INK); name.setFont(Theme.font(23, true)); Theme.add(identity, name); Theme.gap(identity, 3);
        Theme.add(identity, RecordUi.copy(store, 12, Theme.MUTED));
        // The warning must be non-null; a blank warning adds neither the gap nor the text.
        if (!warning.isBlank()) { Theme.gap(identity, 5); Theme.add(identity, RecordUi.copy(warning, 12, Theme.color(ColorToken.WARNING))); }
        registerGuidance.setName("serverRegisterGuidance");
        // Stays hidden until guidance() receives non-blank text.
        registerGuidance.setVisible(false);
        registerGuidance.setBorder(Theme.pad(5, 0));
        heading.add(registerGuidance, BorderLayout.SOUTH);
        heading.add(identity);
        JPanel primary = Theme.panel(new GridBagLayout());
        final JButton order = WorkspaceUi.action("New order", "serverNewOrder", true, actions.get("order"));
        order.setIcon(new Theme.Glyph("dining", 18, Theme.color(ColorToken.ACTION_ON_PRIMARY)));
        order.setIconTextGap(8); primary.add(order);
        heading.add(primary, BorderLayout.EAST); add(heading, BorderLayout.NORTH);
        JPanel sessionHeader = Theme.panel(new BorderLayout(10, 0));
        JPanel sessionActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        sessionHeader.add(title); refresh = WorkspaceUi.action("Refresh", "refreshServerHome", false, reload);
        sessionActions.add(refresh);
        sessionActions.add(WorkspaceUi.action("My sessions", "serverSessions", false, actions.get("sessions")));
        sessionHeader.add(sessionActions, BorderLayout.EAST); sessions.add(sessionHeader, BorderLayout.NORTH);
        JPanel width = new WorkspaceUi.WidthPanel(); width.add(rows, BorderLayout.NORTH);
        sessionScroll = Theme.scroll(width);
        sessionScroll.setBorder(BorderFactory.createEmptyBorder());
        sessions.add(sessionScroll);
        destinations.add(destination("Tables", "serverTables", "Availability and details", "grid", actions.get("tables")));
        destinations.add(destination("My orders", "serverOrders", "Your saved orders", "receipt", actions.get("orders")));
        // The lambda reads registerActive at click time, so a later registerLoaded changes which
        // action runs without rebuilding the button.
        destinations.add(destination("My register", "serverRegister", "Shift and balance", "register", () -> actions.get(registerActive ? "register" : "order").run()));
        destinations.add(destination("Print station", "serverPrintStation", "Printers and slips", "printer", actions.get("printing")));
        JPanel work = Theme.panel(null);
        // Wide windows put the destinations in a side column; narrow ones put them in a row below the sessions.
        work.setLayout(new LayoutManager() {
            @Override public void addLayoutComponent(String name, Component component) {}
            @Override public void removeLayoutComponent(Component component) {}
            // The preferred size is fixed and ignores the children, so the surrounding layout, not
            // the contents, decides the real size.
            @Override public Dimension preferredLayoutSize(Container parent) { return new Dimension(900, 420); }
            @Override public Dimension minimumLayoutSize(Container parent) { return new Dimension(0, 0); }
            @Override public void layoutContainer(Container parent) {
                int w = parent.getWidth(), h = parent.getHeight(), gap = 14;
                // For example, at w = 1000 the sessions card spans 0 to 706 (1000 − 280 − 14) and
                // the destinations start at x = 720 with width 280.
                boolean wide = w >= 820;
                if (wide) {
                    destinations.setLayout(new GridLayout(4, 1, 0, 10));
                    int side = 280;
                    sessions.setBounds(0, 0, w - side - gap, h);
                    destinations.setBounds(w - side, 0, side, h);
                } else {
                    destinations.setLayout(new GridLayout(1, 4, 10, 0));
                    // The 30 subtracted covers the three 10 px gaps of the 1×4 grid; at w = 630
                    // each button is 150 wide, and the row height is the tallest wrapped caption,
                    // capped at the container height.
                    int bottom = Math.min(h, compactSignalHeight(Math.max(1, (w - 30) / 4)));
                    // The 12 px gap sits between sessions and destinations, and the height is
                    // clamped at 0 when the row fills the whole container.
                    sessions.setBounds(0, 0, w, Math.max(0, h - bottom - 12));
                    destinations.setBounds(0, h - bottom, w, bottom);
                }
            }
        });
        // loading() runs last because it uses refresh, title and rows, which must already be
        // assigned and added.
        work.add(sessions); work.add(destinations); add(work); loading();
    }

    /**
     * The name must be one of the four known button names, since it selects the signal key; any
     * other name maps to "printing" and replaces that entry.
     */
    private JButton destination(String text, String name, String caption, String glyph, Runnable action) {
        JButton button = Theme.button("", false); button.setName(name);
        button.setLayout(new BorderLayout(10, 6)); button.setMargin(new Insets(12, 14, 12, 14));
        button.putClientProperty("JButton.buttonType", null);
        button.putClientProperty("FlatLaf.style", Theme.buttonStyle(false) + "; arc: 16");
        // Lets mouse events fall through to the button underneath.
        JPanel contents = new JPanel(new BorderLayout(0, 6)) {
            @Override public boolean contains(int x, int y) { return false; }
        };
        contents.setOpaque(false);
        JPanel header = Theme.panel(new BorderLayout(8, 0));
        header.add(new JLabel(new Theme.Glyph(glyph, 20, Theme.BLUE)), BorderLayout.WEST);
        header.add(Theme.label(text, 14, Theme.INK, true));
        contents.add(header, BorderLayout.NORTH);
        // The caption area becomes the signal text, so this caption only shows until the first
        // signal() call overwrites it.
        JTextArea description = RecordUi.copy(caption, 12, Theme.MUTED); description.setColumns(10); contents.add(description);
        button.add(contents); button.addActionListener(e -> action.run());
        String key = switch (name) {
            case "serverTables" -> "tables"; case "serverOrders" -> "orders";
            case "serverRegister" -> "register"; default -> "printing"; };
        // Registering the caption area lets signal() and compactSignalHeight find it by key later.
        signals.put(key, description); signalButtons.put(key, button); description.setName("serverSignal-" + key);
        button.getAccessibleContext().setAccessibleName(text); button.getAccessibleContext().setAccessibleDescription(caption);
        return button;
    }

    void loading() {
        // Refresh stays disabled until loaded or failed re-enables it, and the rows are replaced
        // by a single loading message.
        refresh.setEnabled(false); title.setText("Active sessions"); LoadingIndicator.setBusy(title, true); rows.removeAll();
        Theme.add(rows, RecordUi.copy("Loading your assigned sessions…", 13, Theme.MUTED)); changed();
    }

    void loaded(JsonNode values) {
        LoadingIndicator.setBusy(title, false); refresh.setEnabled(true); rows.removeAll(); int count = 0;
        for (JsonNode value : values) {
            // Only sessions whose status is ACTIVE, in any case, are shown and counted; a missing
            // status reads as "" and is skipped.
            if (!"ACTIVE".equalsIgnoreCase(value.path("status").asText())) continue; count++;
            String id = value.path("id").asText(); JPanel row = Theme.panel(new BorderLayout(12, 0));
            row.setBorder(Theme.pad(10, 0)); JPanel text = Theme.column();
            // A missing or null table_no shows as "—".
            final JTextArea table = sessionCopy("Table " + value.path("table").path("table_no").asText("—"), 16, Theme.INK);
            table.setFont(Theme.font(16, true));
            Theme.add(text, table); Theme.gap(text, 4);
            Theme.add(text, sessionCopy("Session " + id + " · " + sessionSummary.apply(value), 12, Theme.MUTED));
            row.add(text); JPanel action = Theme.panel(new GridBagLayout());
            // Each Open button captures its own session id and passes it to openSession.
            action.add(WorkspaceUi.action("Open", "serverHomeSession-" + id, false, () -> openSession.accept(id)));
            row.add(action, BorderLayout.EAST); Theme.add(rows, row);
        }
        title.setText("Active sessions · " + count);
        // With no active session the count reads 0 and an empty-state message replaces the list.
        if (count == 0) { Theme.add(rows, Theme.label("Ready for your next table", 16, Theme.INK, true)); Theme.gap(rows, 6);
            Theme.add(rows, RecordUi.copy("No active sessions are assigned to you. Start an order to choose a table, or open My sessions to review previous work.", 13, Theme.MUTED)); }
        changed();
    }

    void failed(String message) {
        LoadingIndicator.setBusy(title, false); refresh.setEnabled(true);
        title.setText("Active sessions"); rows.removeAll();
        Theme.add(rows, Theme.label("Sessions unavailable", 16, Theme.INK, true)); Theme.gap(rows, 6);
        // The message is shown with a retry hint appended, so it should read as a complete
        // sentence.
        Theme.add(rows, RecordUi.copy(message + " Use Refresh to try again.", 13, Theme.MUTED)); changed();
    }

    void signalsLoading() {
        // Each signal shows "Checking…" and loses its tooltip, because the help text is null.
        for (String key : signals.keySet()) signal(key, "Checking…", null);
        guidance("Checking register status…");
    }

    void registerLoaded(ServiceStaffWorkspaceReads.Readiness value) {
        // The detail serves as the signal tooltip and as the heading guidance, so a blank detail
        // hides the guidance again.
        registerActive = value.active(); signal("register", value.title(), value.detail()); guidance(value.detail());
    }

    void tablesLoaded(JsonNode values) {
        // Statuses are upper-cased with Locale.ROOT so the match does not depend on the default
        // locale; for example, 3 ACTIVE or AVAILABLE tables out of 5 show "3 available · 5 total".
        long available = 0; for (JsonNode table : values) if (Set.of("ACTIVE", "AVAILABLE").contains(table.path("status").asText().toUpperCase(Locale.ROOT))) available++;
        signal("tables", available + " available · " + values.size() + " total", "View tables, areas and seating");
    }

    void orderCountLoaded(BigDecimal value) {
        // toBigIntegerExact throws ArithmeticException for a fractional value such as 2.5, while
        // 4.00 displays as "4 linked orders".
        signal("orders", value.toBigIntegerExact() + " linked orders", "Review orders placed with this login");
    }

    void printerLoaded(String value) {
        // Values starting with "Ready · " are shortened to "Printer ready", and the full text
        // remains available as the tooltip.
        signal("printing", value.startsWith("Ready · ") ? "Printer ready" : value, value);
    }

    void signalFailed(String key, String detail) {
        signal(key, "Unavailable · Refresh", detail);
        // Only a register failure also updates the heading guidance; the other keys change just
        // their signal.
        if (key.equals("register")) guidance(detail + " Use Refresh to try again.");
    }

    private void guidance(String value) {
        // The whole panel is revalidated because showing or hiding the guidance changes the
        // heading height.
        registerGuidance.setText(value); registerGuidance.setVisible(!value.isBlank());
        revalidate(); repaint();
    }

    /**
     * Returns the row height needed by the tallest destination at the given button width, never
     * less than 94: button insets plus header height plus the 6 px gap plus the caption's wrapped
     * height.
     */
    private int compactSignalHeight(int width) {
        int height = 94;
        for (Map.Entry<String, JTextArea> entry : signals.entrySet()) {
            JButton button = signalButtons.get(entry.getKey()); Insets insets = button.getInsets();
            JTextArea text = entry.getValue(); int textWidth = Math.max(1, width - insets.left - insets.right);
            // Giving the text area the button's inner width first makes its preferred height
            // reflect wrapping at that width rather than its previous size.
            text.setSize(textWidth, Integer.MAX_VALUE);
            int content = text.getPreferredSize().height;
            Container contents = text.getParent();
            // The caption's parent is the contents panel built in destination(), whose
            // BorderLayout makes this cast hold; its NORTH component is the icon-and-title header.
            Component header = ((BorderLayout) contents.getLayout()).getLayoutComponent(BorderLayout.NORTH);
            // The 6 matches the vertical gap of the contents panel's BorderLayout.
            height = Math.max(height, insets.top + insets.bottom + header.getPreferredSize().height
                    + 6 + content);
        }
        return height;
    }

    private void signal(String key, String value, String help) {
        // The key must be one of the four registered keys.
        JTextArea text = signals.get(key);
        text.setText(value); text.setToolTipText(help);
        signalButtons.get(key).setToolTipText(help);
        // Revalidating the destinations lets the compact row height be recomputed when the new
        // text wraps differently.
        destinations.revalidate(); destinations.repaint();
    }

    private static JTextArea sessionCopy(String value, int size, Color color) {
        final JTextArea text = RecordUi.copy(value, size, color);
        // Keeps the scroll pane from jumping to the caret when the text changes.
        DefaultCaret caret = new DefaultCaret() {
            @Override protected void adjustVisibility(Rectangle bounds) {}
        };
        // NEVER_UPDATE also stops the caret from following the text when the text is set.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE); text.setCaret(caret); return text;
    }

    /**
     * The scroll reset is deferred with invokeLater so it runs after the queued revalidation has
     * laid out the new rows, which returns the list to its top.
     */
    private void changed() { rows.revalidate(); rows.repaint(); SwingUtilities.invokeLater(() -> sessionScroll.getViewport().setViewPosition(new Point())); }
}
