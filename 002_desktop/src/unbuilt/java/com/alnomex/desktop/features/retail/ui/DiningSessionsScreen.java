/*
 * Lists dining sessions as two-column cards fetched in the background through pos.commands, and
 * opens a modal dialog for one session, either to review its orders or to pick orders for a
 * combined receipt. Both load and open bump a shared generation counter, and their callbacks
 * ignore any result whose number is no longer current or that arrives when pos no longer reports
 * this screen as current. In print mode the ticked orders are copied into a snapshot of the
 * session and passed to pos.prepareDiningReceipt. A printable result is then printed in a second
 * background step, and its returned text becomes the screen's status line.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class DiningSessionsScreen extends JPanel {
    private final PosScreen pos;
    private final Runnable back;
    private final JPanel rows = Theme.column();
    private final JTextArea status = WorkspaceUi.copy("Loading Dining sessions…", 12, Theme.MUTED);
    /**
     * Incremented by every load and open; a callback acts only if the number it captured still
     * equals this, so a slower, older request cannot overwrite the outcome of a newer one.
     */
    private int generation;

    DiningSessionsScreen(PosScreen pos, Runnable back) {
        super(new BorderLayout(0, 8)); this.pos = pos; this.back = back;
        setName("diningSessionsScreen"); setBackground(Theme.color(ColorToken.HOME_CANVAS));
        setBorder(Theme.pad(10, 14));
        JPanel header = Theme.panel(new BorderLayout(10, 0));
        header.add(WorkspaceUi.action("← Point of Sale", "backFromDiningSessions", false, back), BorderLayout.WEST);
        JPanel title = Theme.column(); Theme.add(title, Theme.label("Dining sessions", 20, Theme.INK, true));
        Theme.gap(title, 2); Theme.add(title, Theme.label("Review a session or print selected orders as one receipt", 12, Theme.MUTED, false));
        header.add(title); header.add(WorkspaceUi.action("Refresh", "refreshDiningSessions", false, this::load), BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(holder); scroll.setName("diningSessionsList"); add(scroll);
        add(LoadingIndicator.beside(status), BorderLayout.SOUTH);
        // Called last, after rows and status exist, because both the callbacks and the loading
        // text write into them.
        load();
    }

    private void load() {
        // Old cards are cleared at once, so sessions from an earlier load are not shown while a
        // new one is in flight.
        int request = ++generation; rows.removeAll(); refresh(); status.setText("Loading Dining sessions…");
        WorkspaceUi.background(status, pos.commands::diningSessions, data -> {
            if (request != generation || !pos.isCurrent(this)) return;
            render(data);
        }, ex -> {
            if (request != generation || !pos.isCurrent(this)) return;
            // The error view replaces the list with a heading, the failure message ("Try again."
            // when the exception has none) and a Retry button that runs load again.
            rows.removeAll(); Theme.add(rows, Theme.label("Dining sessions could not be loaded", 16, Theme.INK, true));
            Theme.gap(rows, 6); Theme.add(rows, WorkspaceUi.copy(ex.getMessage() == null ?
                    "Try again." : ex.getMessage(), 12, Theme.color(ColorToken.DANGER)));
            Theme.gap(rows, 8); Theme.add(rows, WorkspaceUi.action("Retry", "retryDiningSessions", true, this::load));
            status.setText("Dining sessions unavailable."); pos.handleExpired(ex); refresh();
        });
    }

    private void render(JsonNode sessions) {
        rows.removeAll();
        // A response that is not an array, such as an object or a missing node, gets the same
        // empty state as an empty array.
        if (!sessions.isArray() || sessions.isEmpty()) {
            rows.setBorder(Theme.pad(20, 10));
            Theme.add(rows, Theme.label("No Dining sessions yet", 17, Theme.INK, true));
            Theme.gap(rows, 6);
            Theme.add(rows, WorkspaceUi.copy("Sessions started during Dining checkout will appear here.", 12, Theme.MUTED));
            status.setText("No Dining sessions found."); refresh(); return;
        }
        // Zero rows with two columns lets the grid grow downward, so five sessions lay out as
        // three rows with the last one half filled.
        JPanel cards = Theme.panel(new GridLayout(0, 2, 10, 10));
        for (JsonNode session : sessions) cards.add(card(session));
        // The count drives the plural: one session gives "1 Dining session loaded.", three give "3
        // Dining sessions loaded.".
        Theme.add(rows, cards); status.setText(sessions.size() + " Dining session" +
                (sessions.size() == 1 ? "" : "s") + " loaded."); refresh();
    }

    private javax.swing.JComponent card(JsonNode session) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 16);
        card.setName("diningSessionHistory-" + session.path("id").asText());
        card.setLayout(new BorderLayout(0, 8)); card.setBorder(Theme.pad(10, 12));
        JPanel heading = Theme.panel(new BorderLayout(8, 0)); JPanel text = Theme.column();
        Theme.add(text, Theme.label(table(session), 15, Theme.INK, true)); Theme.gap(text, 3);
        // A missing status shows as "Session", and the 'T' between the date and time of start_time
        // is shown as a space.
        Theme.add(text, Theme.label(session.path("status").asText("Session") + " · " +
                session.path("start_time").asText("Time unavailable").replace('T', ' '), 11, Theme.MUTED, false));
        heading.add(text); heading.add(Theme.label(amount(session), 14, Theme.INK, true), BorderLayout.EAST);
        card.add(heading);
        JPanel actions = Theme.panel(new GridLayout(1, 2, 7, 0));
        // Both buttons fetch the session again by id; the boolean only chooses whether the dialog
        // opens in print mode.
        actions.add(WorkspaceUi.action("Details", "diningSessionDetails-" + session.path("id").asText(), false, () -> open(session, false)));
        actions.add(WorkspaceUi.action("Combined receipt", "diningSessionPrint-" + session.path("id").asText(), true, () -> open(session, true)));
        card.add(actions, BorderLayout.SOUTH); card.setPreferredSize(new Dimension(330, 100)); return card;
    }

    private void open(JsonNode session, boolean print) {
        // Because this shares the counter with load, opening details also discards a list load
        // that has not finished, and a second click supersedes the first.
        int request = ++generation; status.setText("Loading session details…");
        WorkspaceUi.background(status, () -> pos.commands.diningSession(session.path("id").asText()), details -> {
            if (request != generation || !pos.isCurrent(this)) return;
            // showDetails returns before the dialog becomes visible, so the status text is set
            // while the dialog is still opening rather than after it closes.
            showDetails(details, print); status.setText("Session details loaded.");
        }, ex -> { if (request != generation || !pos.isCurrent(this)) return;
            status.setText(ex.getMessage() == null ? "Session details could not be loaded." : ex.getMessage());
            pos.handleExpired(ex); });
    }

    private void showDetails(JsonNode session, boolean printing) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
                printing ? "Print combined session receipt" : "Dining session details", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName(printing ? "combinedDiningReceiptDialog" : "diningSessionDetailsDialog");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel root = Theme.panel(new BorderLayout(0, 8)); root.setBorder(Theme.pad(12, 14));
        JPanel heading = Theme.panel(new BorderLayout(8, 0)); JPanel title = Theme.column();
        Theme.add(title, Theme.label(table(session), 17, Theme.INK, true)); Theme.gap(title, 2);
        Theme.add(title, Theme.label(printing ? "Choose the orders to include" : "Orders in this session", 12, Theme.MUTED, false));
        heading.add(title); JLabel selectedSummary = Theme.label("", 12, Theme.INK, true); heading.add(selectedSummary, BorderLayout.EAST);
        root.add(heading, BorderLayout.NORTH);

        // choices and orders are filled in the same loop, so index i refers to the same order in
        // both; the summary and print code rely on this pairing.
        JPanel orderRows = Theme.column(); List<JCheckBox> choices = new ArrayList<>(); List<JsonNode> orders = new ArrayList<>();
        for (JsonNode order : session.path("orders")) {
            orders.add(order);
            JCheckBox choice = new JCheckBox(orderTitle(order));
            choice.setName("sessionOrder-" + order.path("id").asText()); choice.setOpaque(false);
            // Every order starts ticked, so the initial summary covers the whole session.
            choice.setSelected(true); choice.setFont(Theme.font(13, true));
            choice.setBorder(Theme.pad(5, 2)); choice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            choices.add(choice); Theme.add(orderRows, choice); Theme.gap(orderRows, 4);
        }
        // With no orders, the summary shows a count of 0 and the print button stays disabled.
        if (orders.isEmpty()) Theme.add(orderRows, Theme.label("No receipt-ready orders are attached to this session.", 13, Theme.MUTED, false));
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(orderRows, BorderLayout.NORTH); root.add(Theme.scroll(holder));

        JTextArea issue = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER)); issue.setRows(1);
        Theme.Rounded issueCard = new Theme.Rounded(ColorToken.DANGER_BACKGROUND, ColorToken.DANGER_BORDER, 10);
        issueCard.setLayout(new BorderLayout()); issueCard.setBorder(BorderFactory.createEmptyBorder(4, 9, 2, 9));
        issueCard.add(LoadingIndicator.beside(issue)); issueCard.setVisible(false);
        JButton close = WorkspaceUi.action("Close", "closeDiningSessionDetails", false, dialog::dispose);
        JButton print = WorkspaceUi.action("Print selected orders", "printCombinedDiningReceipt", true, () -> {
        });
        JPanel actions = Theme.panel(new GridLayout(1, 2, 8, 0)); actions.add(close); actions.add(print);
        JPanel south = Theme.panel(new BorderLayout(0, 6)); south.add(issueCard, BorderLayout.NORTH); south.add(actions);
        root.add(south, BorderLayout.SOUTH);

        // Sums the ticked orders, reading "total" before "total_amount"; two ticked orders of
        // 12.50 and 7.25 give "2 selected · " followed by 19.75 formatted by pos.money.
        Runnable update = () -> {
            int count = 0; BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < choices.size(); i++) if (choices.get(i).isSelected()) {
                count++; total = total.add(number(orders.get(i), "total", "total_amount"));
            }
            selectedSummary.setText(count + " selected · " + pos.money(total));
            // Review mode keeps print disabled whatever is ticked; print mode needs at least one
            // ticked order.
            print.setEnabled(printing && count > 0);
        };
        for (JCheckBox choice : choices) choice.addActionListener(e -> update.run());
        // Builds the receipt from the orders ticked at click time and does nothing when none are
        // ticked.
        print.addActionListener(e -> {
            ArrayNode included = Json.MAPPER.createArrayNode();
            for (int i = 0; i < choices.size(); i++) if (choices.get(i).isSelected()) included.add(orders.get(i).deepCopy());
            if (included.isEmpty()) return;
            // Works on a deep copy, so the session node held by the dialog keeps its full order
            // list and a retry starts from unchanged data.
            ObjectNode snapshot = (ObjectNode) session.deepCopy(); snapshot.set("orders", included);
            // Both buttons stay disabled while preparing or printing, so the dialog cannot be
            // closed or submitted twice; each failure path below enables them again.
            print.setEnabled(false); close.setEnabled(false); issueCard.setVisible(true);
            issue.setForeground(Theme.MUTED); issue.setText("Preparing combined receipt…");
            WorkspaceUi.background(issue, () -> pos.prepareDiningReceipt(snapshot), ready -> {
                // A prepared receipt that is not printable shows its description as an error and
                // stops without printing.
                if (!ready.printable()) {
                    print.setEnabled(true); close.setEnabled(true); issue.setForeground(Theme.color(ColorToken.DANGER));
                    issue.setText(ready.description()); return;
                }
                // On success the dialog closes and the text returned by print becomes the screen's
                // status line.
                WorkspaceUi.background(issue, ready::print, result -> { dialog.dispose(); status.setText(result); }, ex -> {
                    print.setEnabled(true); close.setEnabled(true); issue.setForeground(Theme.color(ColorToken.DANGER));
                    issue.setText(ex.getMessage() == null ? "The combined receipt could not be printed." : ex.getMessage());
                });
            }, ex -> {
                print.setEnabled(true); close.setEnabled(true); issue.setForeground(Theme.color(ColorToken.DANGER));
                issue.setText(ex.getMessage() == null ? "The combined receipt could not be prepared." : ex.getMessage());
            });
        });
        // Runs once so the summary and the print button state are correct before any box is
        // toggled.
        update.run();
        // In review mode the print button is hidden and the grid drops to one column, so Close
        // fills the row alone.
        if (!printing) { print.setVisible(false); actions.setLayout(new GridLayout(1, 1)); }
        // Height grows 46 pixels per order from 330 and is capped at 620; three orders give 468,
        // seven would give 652 and are capped to 620.
        dialog.setContentPane(root); dialog.setSize(620, Math.min(620, 330 + orders.size() * 46));
        // A modal setVisible blocks until the dialog closes, so showing it later lets the calling
        // callback finish first.
        DialogPlacement.center(dialog, this); SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    }

    /**
     * Session totals read "total_amount" before "total", the reverse of the order lookups.
     */
    private String amount(JsonNode session) { return pos.money(number(session, "total_amount", "total")); }
    /**
     * A table object wins over the flat table_name and table_no fields; name "Patio" with number 4
     * gives "Patio · Table 4", and no name with number 7 gives "Table 7".
     */
    private static String table(JsonNode session) {
        JsonNode table = session.path("table"); String name = table.path("name").asText(session.path("table_name").asText());
        String number = table.path("table_no").asText(session.path("table_no").asText());
        return (name.isBlank() ? "Table " + number : name + (number.isBlank() ? "" : " · Table " + number));
    }
    private String orderTitle(JsonNode order) {
        // Falls back from reference to id, and to "Order" when neither is present.
        String reference = order.path("reference").asText(order.path("id").asText("Order"));
        return reference + " · " + pos.money(number(order, "total", "total_amount"));
    }
    /**
     * Tries the first field, then the second, and yields zero when Json.number returns null for
     * both, so missing amounts count as nothing in sums.
     */
    private static BigDecimal number(JsonNode row, String one, String two) {
        BigDecimal value = Json.number(row.path(one)); if (value == null) value = Json.number(row.path(two));
        return value == null ? BigDecimal.ZERO : value;
    }
    /**
     * Needed after removeAll and add, which change children without laying out or redrawing the
     * panel.
     */
    private void refresh() { rows.revalidate(); rows.repaint(); }
}
