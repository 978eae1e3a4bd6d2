/*
 * A staff home dashboard that shows a heading with staff, store and an optional warning, then a
 * list of the staff member's active sessions beside four destination cards. The caller drives it
 * through state calls: loading(), then loaded() or failed() for the session list, and
 * signalsLoading() followed by the per-card *Loaded or signalFailed calls for the small status
 * line on each card. Those status lines live in the signals and signalButtons maps, filled by
 * destination() and keyed "tables", "orders", "register" and "printing". A custom layout places
 * the cards to the right on wide widths, or in a row below the sessions, sized to fit their
 * wrapped text, on narrow ones.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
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

/**
 * registerActive starts true and decides at click time which handler the register card runs.
 * titleText and guidanceText are read by localized-text suppliers, so reassigning them changes
 * what later re-renders show.
 */
final class ServiceStaffHomePanel extends JPanel {
    private static final String PREFIX = "desktop.serviceStaffHomePanel.";
    private final JPanel sessions = RecordUi.card(14);
    private final JPanel rows = Theme.column();
    private final JPanel destinations = Theme.panel(new GridLayout(4, 1, 0, 10));
    private final JLabel title = Theme.label("", 17, Theme.INK, true);
    private final JButton refresh;
    private final JScrollPane sessionScroll;
    private final Consumer<String> openSession;
    private final Function<JsonNode, UiText> sessionSummary;
    private final java.util.Map<String, JTextArea> signals = new java.util.HashMap<>();
    private final java.util.Map<String, JButton> signalButtons = new java.util.HashMap<>();
    private final JTextArea registerGuidance = RecordUi.copy("", 12, Theme.MUTED);
    private UiText titleText = ui("activeSessions");
    private UiText guidanceText = UiText.literal("");
    private boolean registerActive = true;

    /**
     * warning is checked with isBlank(), so it must be non-null. A blank warning adds nothing to
     * the heading.
     */
    ServiceStaffHomePanel(String staff, String store, String warning, java.util.Map<String, Runnable> actions, Runnable reload, Consumer<String> openSession, Function<JsonNode, UiText> sessionSummary) {
        super(new BorderLayout(0, 8));
        setOpaque(false);
        setName("serverDashboard");
        setBorder(Theme.pad(16, 20));
        this.openSession = openSession;
        this.sessionSummary = sessionSummary;

        JPanel heading = Theme.panel(new BorderLayout(16, 0));
        JPanel identity = Theme.column();
        JTextArea name = RecordUi.copy(staff, 23, Theme.INK);
        name.setFont(Theme.font(23, true)); Theme.add(identity, name); Theme.gap(identity, 3);
        Theme.add(identity, RecordUi.copy(store, 12, Theme.MUTED));
        if (!warning.isBlank()) { Theme.gap(identity, 5); Theme.add(identity, RecordUi.copy(warning, 12, Theme.color(ColorToken.WARNING))); }
        // The guidance area stays hidden until guidance() receives text that renders non-blank.
        registerGuidance.setName("serverRegisterGuidance"); registerGuidance.setVisible(false); registerGuidance.setBorder(Theme.pad(5, 0));
        heading.add(registerGuidance, BorderLayout.SOUTH); heading.add(identity); JPanel primary = Theme.panel(new GridBagLayout());
        LocalizedText.text(title, () -> titleText.render()); LocalizedText.text(registerGuidance, () -> guidanceText.render());
        JButton order = LocalizedText.action(ui("newOrder"), "serverNewOrder", true, actions.get("order"));
        order.setIcon(new Theme.Glyph("dining", 18, Theme.color(ColorToken.ACTION_ON_PRIMARY))); order.setIconTextGap(8); primary.add(order);
        heading.add(primary, BorderLayout.EAST); add(heading, BorderLayout.NORTH);

        JPanel sessionHeader = Theme.panel(new BorderLayout(10, 0));
        JPanel sessionActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        sessionHeader.add(title);
        refresh = LocalizedText.action(ui("refresh"), "refreshServerHome", false, reload); sessionActions.add(refresh);
        sessionActions.add(LocalizedText.action(ui("mySessions"), "serverSessions", false, actions.get("sessions")));
        sessionHeader.add(sessionActions, BorderLayout.EAST); sessions.add(sessionHeader, BorderLayout.NORTH);
        JPanel width = new WorkspaceUi.WidthPanel(); width.add(rows, BorderLayout.NORTH);
        sessionScroll = Theme.scroll(width); sessionScroll.setBorder(BorderFactory.createEmptyBorder());
        sessions.add(sessionScroll);

        destinations.add(destination(ui("tables"), "serverTables", ui("availabilityAndDetails"), "grid", actions.get("tables")));
        destinations.add(destination(ui("myOrders"), "serverOrders", ui("yourSavedOrders"), "receipt", actions.get("orders")));
        // The handler is chosen when the card is clicked, not when it is built. After
        // registerLoaded reports an inactive register, the card runs the "order" action instead.
        destinations.add(destination(ui("myRegister"), "serverRegister", ui("shiftAndBalance"), "register", () -> actions.get(registerActive ? "register" : "order").run()));
        destinations.add(destination(ui("printStation"), "serverPrintStation", ui("printersAndSlips"), "printer", actions.get("printing")));

        JPanel work = Theme.panel(null);
        // Wide: sessions on the left, destinations stacked in a side column; narrow: destinations in a row below.
        work.setLayout(new java.awt.LayoutManager() {
            public void addLayoutComponent(String name, java.awt.Component component) {}
            public void removeLayoutComponent(java.awt.Component component) {}
            // The preferred 900x420 is fixed rather than derived from children. The minimum of 0x0
            // lets the container shrink without limit.
            public Dimension preferredLayoutSize(java.awt.Container parent) { return new Dimension(900, 420); }
            public Dimension minimumLayoutSize(java.awt.Container parent) { return new Dimension(0, 0); }
            public void layoutContainer(java.awt.Container parent) {
                int w = parent.getWidth(); int h = parent.getHeight(); boolean wide = w >= 820;
                if (wide) {
                    // The grid is reset on every layout pass, so the cards switch between a column
                    // and a row as the width crosses 820.
                    destinations.setLayout(new GridLayout(4, 1, 0, 10)); int side = 280;
                    // For w=1000, sessions take 0–706 and the 280-wide cards start at 720, leaving
                    // a 14 px gap.
                    sessions.setBounds(0, 0, w - side - 14, h); destinations.setBounds(w - side, 0, side, h);
                } else {
                    destinations.setLayout(new GridLayout(1, 4, 10, 0));
                    // The 30 is the three 10 px gaps of the 1x4 grid, so w=630 gives 150 px per
                    // card. The band height comes from the tallest wrapped card and is capped at
                    // the container height.
                    int bottom = Math.min(h, compactSignalHeight(Math.max(1, (w - 30) / 4)));
                    // The 12 px separates the sessions from the card row. Clamping at 0 avoids a
                    // negative height when the cards take the whole area.
                    sessions.setBounds(0, 0, w, Math.max(0, h - bottom - 12));
                    destinations.setBounds(0, h - bottom, w, bottom);
                }
            }
        });
        work.add(sessions); work.add(destinations); add(work); loading();
    }

    /**
     * name also selects the signals key, and any unrecognised name maps to "printing". The caption
     * text area is stored as the card's status line, and its parent panel has the BorderLayout
     * that compactSignalHeight later inspects.
     */
    private JButton destination(UiText text, String name, UiText caption, String glyph, Runnable action) {
        JButton b = Theme.button("", false); b.setName(name); b.setLayout(new BorderLayout(10, 6));
        b.setMargin(new Insets(12, 14, 12, 14)); b.putClientProperty("JButton.buttonType", null);
        b.putClientProperty("FlatLaf.style", Theme.buttonStyle(false) + "; arc: 16");
        // The contents never claim mouse hits, so clicks reach the button underneath.
        JPanel c = new JPanel(new BorderLayout(0, 6)) { @Override public boolean contains(int x, int y) { return false; } }; c.setOpaque(false);
        JPanel top = Theme.panel(new BorderLayout(8, 0));
        top.add(new JLabel(new Theme.Glyph(glyph, 20, Theme.BLUE)), BorderLayout.WEST);
        top.add(LocalizedText.text(Theme.label("", 14, Theme.INK, true), text));
        c.add(top, BorderLayout.NORTH); JTextArea sub = LocalizedText.copy(caption, 12, Theme.MUTED, false); sub.setColumns(10); c.add(sub);
        // Clicks reach the action only through this listener, since the inner panel never reports
        // hits.
        b.add(c); b.addActionListener(e -> action.run());
        String key = switch (name) { case "serverTables" -> "tables"; case "serverOrders" -> "orders"; case "serverRegister" -> "register"; default -> "printing"; };
        signals.put(key, sub); signalButtons.put(key, b); sub.setName("serverSignal-" + key);
        LocalizedText.bind(b, "accessible", () -> { b.getAccessibleContext().setAccessibleName(text.render()); b.getAccessibleContext().setAccessibleDescription(caption.render()); });
        return b;
    }

    /**
     * The refresh button is disabled until loaded() or failed() re-enables it.
     */
    void loading() {
        refresh.setEnabled(false); titleText = ui("activeSessions"); title.setText(titleText.render());
        LoadingIndicator.setBusy(title, true); rows.removeAll();
        Theme.add(rows, LocalizedText.copy(ui("loadingYourAssignedSessions"), 13, Theme.MUTED, false)); changed();
    }

    /**
     * Only entries whose status is "ACTIVE", in any letter case, are shown and counted. For
     * example, three entries with two ACTIVE give a title count of 2 and two rows.
     */
    void loaded(JsonNode values) {
        LoadingIndicator.setBusy(title, false); refresh.setEnabled(true); rows.removeAll(); int count = 0;
        for (JsonNode value : values) {
            if (!"ACTIVE".equalsIgnoreCase(value.path("status").asText())) continue; count++; String id = value.path("id").asText();
            JPanel row = Theme.panel(new BorderLayout(12, 0)); row.setBorder(Theme.pad(10, 0));
            JPanel text = Theme.column();
            // A missing table number renders as "—".
            JTextArea table = LocalizedText.copy(ui("table", java.util.Map.of("value1", value.path("table").path("table_no").asText("—"))), 16, Theme.INK, true);
            Theme.add(text, table); Theme.gap(text, 4);
            // The summary is computed once per load. The label's supplier then only re-formats it
            // with the id on each render.
            UiText summaryText = sessionSummary.apply(value);
            JTextArea summary = sessionCopy("", 12, Theme.MUTED);
            LocalizedText.text(summary, () -> ui("session", java.util.Map.of("value1", id, "value2", summaryText)).render());
            Theme.add(text, summary); row.add(text); JPanel action = Theme.panel(new GridBagLayout());
            // Each Open button is named with the session id and passes that id to openSession.
            action.add(LocalizedText.action(ui("open"), "serverHomeSession-" + id, false, () -> openSession.accept(id)));
            row.add(action, BorderLayout.EAST); Theme.add(rows, row);
        }
        titleText = ui("activeSessions.2eb41d18", java.util.Map.of("value1", count)); title.setText(titleText.render());
        // With no active entries, the list shows a ready message and a hint in place of rows.
        if (count == 0) { Theme.add(rows, LocalizedText.label("desktop.serviceStaffHomePanel.readyForYourNextTable", 16, Theme.INK, true)); Theme.gap(rows, 6); Theme.add(rows, LocalizedText.copy(ui("noActiveSessionsAreAssignedToYouStartAnOrder"), 13, Theme.MUTED, false)); }
        changed();
    }

    /**
     * The error message is embedded in the retry hint. The title reverts to the plain count-less
     * form.
     */
    void failed(String message) { LoadingIndicator.setBusy(title, false); refresh.setEnabled(true); titleText = ui("activeSessions"); title.setText(titleText.render()); rows.removeAll(); Theme.add(rows, LocalizedText.label("desktop.serviceStaffHomePanel.sessionsUnavailable", 16, Theme.INK, true)); Theme.gap(rows, 6); Theme.add(rows, LocalizedText.copy(ui("useRefreshToTryAgain", java.util.Map.of("value1", message)), 13, Theme.MUTED, false)); changed(); }
    /**
     * Every registered card shows "checking" with an empty tooltip, and the register guidance
     * shows its own checking message.
     */
    void signalsLoading() { for (String key : signals.keySet()) signal(key, ui("checking"), UiText.literal("")); guidance(ui("checkingRegisterStatus")); }
    /**
     * The active flag recorded here is what the register card's click handler consults.
     */
    void registerLoaded(ServiceStaffWorkspaceReads.Readiness value) { registerActive = value.active(); signal("register", value.titleText(), value.detailText()); guidance(value.detailText()); }
    /**
     * A status counts as available when, upper-cased with Locale.ROOT, it is ACTIVE or AVAILABLE.
     * Three such out of five tables shows 3 of 5.
     */
    void tablesLoaded(JsonNode values) { long available = 0; for (JsonNode t : values) if (Set.of("ACTIVE", "AVAILABLE").contains(t.path("status").asText().toUpperCase(java.util.Locale.ROOT))) available++; signal("tables", ui("availableTotal", java.util.Map.of("value1", available, "value2", values.size())), ui("viewTablesAreasAndSeating")); }
    /**
     * toBigIntegerExact accepts 4.00 as 4 but throws ArithmeticException for a non-zero fraction
     * such as 4.5.
     */
    void orderCountLoaded(java.math.BigDecimal value) { signal("orders", ui("linkedOrders", java.util.Map.of("value1", value.toBigIntegerExact())), ui("reviewOrdersPlacedWithThisLogin")); }
    /**
     * A ready key is shortened to the printer-ready text. The tooltip always keeps the full value.
     */
    void printerLoaded(UiText value) { signal("printing", "desktop.appFrame.ready".equals(value.key()) ? ui("printerReady") : value, value); }
    /**
     * The same rule applied to plain text: a "Ready · " prefix shows the short ready text.
     */
    void printerLoaded(String value) { UiText detail = UiText.literal(value); signal("printing", value.startsWith("Ready · ") ? ui("printerReady") : detail, detail); }
    void signalFailed(String key, String detail) { signalFailed(key, UiText.literal(detail)); }
    /**
     * A register failure also surfaces in the heading guidance with the retry hint.
     */
    void signalFailed(String key, UiText detail) { signal(key, ui("unavailableRefresh"), detail); if (key.equals("register")) guidance(ui("useRefreshToTryAgain", java.util.Map.of("value1", detail))); }
    private void guidance(UiText value) { guidanceText = value; registerGuidance.setText(value.render()); registerGuidance.setVisible(!value.render().isBlank()); revalidate(); repaint(); }

    /**
     * The result is the height of the tallest card in the compact row, never less than 94. Each
     * text area is given the card's inner width and an unbounded height, so its preferred height
     * reflects its wrapped lines. The header is the NORTH child of the panel destination() built,
     * and 6 is that panel's vertical gap.
     */
    private int compactSignalHeight(int width) {
        int height = 94;
        for (Map.Entry<String, JTextArea> entry : signals.entrySet()) {
            JButton button = signalButtons.get(entry.getKey());
            Insets insets = button.getInsets();
            JTextArea text = entry.getValue();
            int textWidth = Math.max(1, width - insets.left - insets.right);
            text.setSize(textWidth, Integer.MAX_VALUE);
            int content = text.getPreferredSize().height;
            Container contents = text.getParent();
            Component header = ((BorderLayout) contents.getLayout()).getLayoutComponent(BorderLayout.NORTH);
            height = Math.max(height, insets.top + insets.bottom + header.getPreferredSize().height + 6 + content);
        }
        return height;
    }

    /**
     * Both the status text and its card get the help text as a tooltip. Revalidating the cards
     * makes the layout recompute the compact row height for the new text.
     */
    private void signal(String key, UiText value, UiText help) { JTextArea text = signals.get(key); LocalizedText.text(text, value); LocalizedText.bind(text, "tooltip", () -> text.setToolTipText(help.render())); LocalizedText.bind(signalButtons.get(key), "tooltip", () -> signalButtons.get(key).setToolTipText(help.render())); destinations.revalidate(); destinations.repaint(); }
    /**
     * The caret never scrolls itself into view, so updating this text cannot move the session
     * list's scroll position.
     */
    private static JTextArea sessionCopy(String value, int size, java.awt.Color color) { JTextArea text = RecordUi.copy(value, size, color); DefaultCaret caret = new DefaultCaret() { @Override protected void adjustVisibility(Rectangle bounds) { } }; caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE); text.setCaret(caret); return text; }
    /**
     * The scroll reset is deferred with invokeLater so it runs after the revalidated rows are laid
     * out, leaving the list at the top after each reload.
     */
    private void changed() { rows.revalidate(); rows.repaint(); SwingUtilities.invokeLater(() -> sessionScroll.getViewport().setViewPosition(new Point())); }

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, java.util.Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }
}
