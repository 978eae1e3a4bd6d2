/*
 * Shows a searchable, filterable list of dining sessions loaded in the background, with a summary
 * of running sessions and outstanding balances per currency. A card layout switches between that
 * list and a detail view for one session or one of its orders. Every request goes through load or
 * run, which share the busy flag, the generation ticket, the notice text and the Refresh button; a
 * callback is dropped if the panel was closed or a newer request started. From the detail view a
 * session can be settled through DiningSettlementDialog, or its orders combined into a receipt to
 * preview and print. A banner at the top shows a saved settlement from the snapshot so it can be
 * checked before collecting payment again.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.dining.application.DiningSessionsOperations;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Must be closed when discarded so that callbacks still in flight stop touching the panel;
 * canLeave reports whether a request or dialog is still active.
 */
public final class DiningSessionsWorkspace extends JPanel implements AutoCloseable {
    private final DiningSessionsOperations operations;
    private final ReceiptOutput receipts;
    /**
     * Given every background error in this class; its Boolean result is never read here.
     */
    private final Function<Exception, Boolean> expired;
    private final JPanel directory = Theme.panel(new BorderLayout(0, 8));
    private final JPanel rows = Theme.column();
    /**
     * Always holds the "list" card (directory) and at most one "detail" card, which replaceDetail
     * swaps out.
     */
    private final JPanel centre = Theme.panel(new CardLayout());
    /**
     * Top banner for a saved settlement; hidden unless renderRecovery or the settlement flow fills
     * it.
     */
    private final JPanel recovery = Theme.panel(new BorderLayout(8, 0));
    private final JTextField search = new JTextField();
    /**
     * "All" keeps every row, "Running" keeps rows whose active flag is set, and the other entries
     * are compared case-insensitively with the row status.
     */
    private final JComboBox<String> filter = new JComboBox<>(new String[]{"All", "Running", "Closed", "Cancelled"});
    /**
     * While this text is non-blank, the feedback strip at the bottom is visible; the constructor
     * wires this.
     */
    private final JTextArea notice = RecordUi.copy("", 12, Theme.MUTED);
    private final JTextArea summary = RecordUi.copy("", 12, Theme.MUTED);
    private final JButton refresh;
    private final JScrollPane listScroll;
    /**
     * Null until the first successful load; render and renderRecovery do nothing useful before
     * then.
     */
    private DiningSessionsOperations.Snapshot snapshot;
    private boolean closed;
    /**
     * Set for the duration of one load or run request; while set, new requests and the Back
     * actions are ignored.
     */
    private boolean busy;
    /**
     * Set while a modal dialog from this panel is showing, so load and run refuse to start work
     * behind it.
     */
    private boolean dialogOpen;
    // Incremented per background request so late results from older requests are ignored.
    private int generation;

    public DiningSessionsWorkspace(
            DiningSessionsOperations operations,
            ReceiptOutput receipts,
            Function<Exception, Boolean> expired
    ) {
        super(new BorderLayout(0, 8));
        this.operations = operations;
        this.receipts = receipts;
        this.expired = expired;
        setName("merchantDiningSessions");
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(12, 18));
        PosIdentity.context(this, true);
        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        heading.add(PosIdentity.heading(Theme.label("Dining sessions", 22, Theme.INK, true), true));
        // Refresh reloads the whole snapshot and is disabled while any request is running.
        refresh = WorkspaceUi.action("Refresh", "refreshMerchantDiningSessions", false, this::load);
        heading.add(refresh, BorderLayout.EAST);
        Theme.add(top, heading);
        Theme.gap(top, 6);
        Theme.add(top, summary);
        Theme.gap(top, 8);
        JPanel tools = Theme.panel(new BorderLayout(10, 0));
        search.setName("searchMerchantDiningSessions");
        search.putClientProperty("JTextField.placeholderText", "Search session, table or server");
        search.setPreferredSize(new Dimension(240, 44));
        tools.add(search);
        filter.setName("filterMerchantDiningSessions");
        tools.add(filter, BorderLayout.EAST);
        Theme.add(top, tools);
        recovery.setVisible(false);
        add(recovery, BorderLayout.NORTH);
        directory.add(top, BorderLayout.NORTH);
        listScroll = scroller(rows);
        directory.add(listScroll);
        // Added first, so CardLayout shows the list until a detail card is shown.
        centre.add(directory, "list");
        add(centre);
        notice.setName("merchantDiningSessionsNotice");
        JPanel feedback = LoadingIndicator.beside(notice);
        // Starts hidden and is toggled by the notice listener below, so an empty notice takes no
        // space.
        feedback.setVisible(false);
        add(feedback, BorderLayout.SOUTH);
        notice.getDocument()
                .addDocumentListener(WorkspaceUi.listener(() -> feedback.setVisible(!notice.getText().isBlank())));
        // Typing and changing the filter re-render from the snapshot in memory; neither sends a
        // request.
        search.getDocument().addDocumentListener(WorkspaceUi.listener(this::render));
        filter.addActionListener(e -> render());
        // The first load starts as soon as the panel is built.
        load();
    }

    /**
     * The body is added with the NORTH constraint, so short content stays at the top of the scroll
     * view instead of being stretched to fill it.
     */
    private static JScrollPane scroller(JPanel body) {
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(body, BorderLayout.NORTH);
        return Theme.scroll(holder);
    }

    private void view(String name) {
        ((CardLayout) centre.getLayout()).show(centre, name);
    }

    /**
     * Replaces the snapshot with a fresh one from operations.load, then rebuilds the list and the
     * banner. It does nothing while closed, busy or a dialog is open. On failure the old snapshot
     * stays on screen; if there never was one, the summary and list show a not-loaded state.
     */
    private void load() {
        if (closed || busy || dialogOpen) return;
        busy = true;
        refresh.setEnabled(false);
        notice.setText("Refreshing dining sessions\u2026");
        LoadingIndicator.setBusy(notice, true);
        int ticket = ++generation;
        WorkspaceUi.background(
                operations::load,
                result -> {
                    // A stale or post-close result returns early without clearing busy, because
                    // the newer request's own callback will clear it.
                    if (closed || ticket != generation) return;
                    busy = false;
                    snapshot = result;
                    refresh.setEnabled(true);
                    LoadingIndicator.setBusy(notice, false);
                    notice.setText("");
                    render();
                    renderRecovery();
                },
                error -> {
                    if (closed || ticket != generation) return;
                    busy = false;
                    refresh.setEnabled(true);
                    LoadingIndicator.setBusy(notice, false);
                    // For example, an error "Timeout" with sessions already shown reads "Timeout
                    // Showing the last loaded sessions."; with no snapshot it ends in "Use Refresh
                    // to retry."
                    notice.setText(message(error) + (snapshot == null ? " Use Refresh to retry." : " Showing the last loaded sessions."));
                    if (snapshot == null) {
                        summary.setText("Sessions not loaded");
                        empty(rows, "Sessions could not be loaded.");
                    }
                    expired.apply(error);
                }
        );
    }

    /**
     * The summary always covers every session in the snapshot, while the cards below it are
     * narrowed by the search text and the filter.
     */
    private void render() {
        if (snapshot == null) return;
        long active = snapshot.sessions().stream().filter(DiningSessionRecord::active).count();
        Map<String, BigDecimal> outstanding = new TreeMap<>();
        int unavailable = 0;
        for (DiningSessionRecord row : snapshot.sessions()) {
            if (!row.active()) continue;
            // An active row counts as unavailable when its balance is null, or when it is non-zero
            // with a blank currency; a zero balance with no currency is simply skipped.
            if (row.balance() == null || (row.currency().isBlank() && row.balance().signum() != 0)) {
                unavailable++;
                continue;
            }
            // TreeMap keeps currencies sorted by code, so the joined totals appear in a stable
            // order; zero balances add nothing.
            if (row.balance().signum() != 0) outstanding.merge(row.currency(), row.balance(), BigDecimal::add);
        }
        List<String> amounts = new ArrayList<>();
        outstanding.forEach((currency, total) -> amounts.add(money(total, currency)));
        // With 2 of 5 sessions running, a non-zero total in one currency and one unavailable
        // balance, this reads "2 running · 5 sessions · Outstanding: <amount> · 1 balance(s)
        // unavailable". With no totals it shows "0", or "unavailable" if any balance was
        // unavailable.
        summary.setText(active + " running \u00b7 " + snapshot.sessions().size() + " sessions \u00b7 Outstanding: "
                + (amounts.isEmpty() ? unavailable == 0 ? "0" : "unavailable" : String.join(" / ", amounts))
                + (unavailable > 0 && !amounts.isEmpty() ? " \u00b7 " + unavailable + " balance(s) unavailable" : ""));
        rows.removeAll();
        // An empty query matches every row, because contains("") is always true.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        String chosen = String.valueOf(filter.getSelectedItem());
        for (DiningSessionRecord row : snapshot.sessions()) {
            if (!row.searchable().contains(query)) continue;
            // A row is dropped unless the filter is "All", or it is "Running" and the row is
            // active, or the filter text equals the row status ignoring case.
            if (!chosen.equals("All") && !(chosen.equals("Running") && row.active()) && !chosen.equalsIgnoreCase(row.status())) continue;
            JPanel card = RecordUi.card(12);
            JPanel words = Theme.column();
            JPanel identity = Theme.panel(new BorderLayout(8, 0));
            identity.add(RecordUi.copy(row.table() + " \u00b7 " + row.tableNumber(), 15, Theme.INK));
            identity.add(RecordUi.badge(row.active() ? "Running" : OrderRecord.title(row.status()), row.active() ? Theme.GREEN : Theme.MUTED), BorderLayout.EAST);
            Theme.add(words, identity);
            Theme.gap(words, 5);
            Theme.add(words, RecordUi.copy("#" + row.id() + " \u00b7 " + row.server() + " \u00b7 " + date(row.started()), 12, Theme.MUTED));
            Theme.gap(words, 4);
            Theme.add(words, RecordUi.copy("Outstanding \u00b7 " + money(row.balance(), row.currency()), 13, Theme.INK));
            card.add(words);
            // Details fetches the current state of this one session instead of using the list row.
            card.add(rowAction(WorkspaceUi.action("Details", "openMerchantDiningSession-" + row.id(), false, () -> open(row.id()))), BorderLayout.EAST);
            Theme.add(rows, card);
            Theme.gap(rows, 7);
        }
        // The rows panel was cleared above, so no components means no row passed; the message
        // depends on whether search and filter are still at their defaults.
        if (rows.getComponentCount() == 0) {
            empty(rows, query.isBlank() && chosen.equals("All") ? "No dining sessions yet." : "No sessions match these filters.");
        }
        rows.revalidate();
        rows.repaint();
    }

    /**
     * Rebuilds the banner from snapshot.pending(): green when the saved closure is complete, the
     * warning colour otherwise, and both states offer a button that runs recover.
     */
    private void renderRecovery() {
        recovery.removeAll();
        RecoveryRecord saved = snapshot == null ? null : snapshot.pending();
        recovery.setVisible(saved != null);
        if (saved == null) return;
        recovery.add(RecordUi.copy(
                "Session #" + saved.payload().path("session_id").asText() + (saved.complete()
                        ? " closure confirmed. Review the saved result."
                        : " has a saved settlement. Check its result before collecting again."),
                12,
                saved.complete() ? Theme.GREEN : Theme.color(ColorToken.WARNING)
        ));
        recovery.add(WorkspaceUi.action(saved.complete() ? "Review result" : "Check request", "recoverMerchantDiningSettlement", false, this::recover), BorderLayout.EAST);
        recovery.setBorder(Theme.pad(8, 0));
        recovery.revalidate();
    }

    /**
     * Asks operations to resume the saved settlement and shows the confirmed-closure dialog with
     * the record it returns.
     */
    private void recover() {
        run(operations::resume, this::confirmed, "Checking the saved settlement\u2026");
    }

    private void open(String id) {
        run(() -> operations.detail(id), this::detail, "Loading current session\u2026");
    }

    /**
     * Generic counterpart of load: the same gates, ticket and notice handling, but the value goes
     * to the given consumer. Notice is cleared and busy reset before the consumer runs, so the
     * consumer may start another request itself. On failure the current view and snapshot are left
     * as they were.
     */
    private <T> void run(Work<T> work, Consumer<T> success, String text) {
        if (closed || busy || dialogOpen) return;
        busy = true;
        refresh.setEnabled(false);
        notice.setText(text);
        LoadingIndicator.setBusy(notice, true);
        int ticket = ++generation;
        WorkspaceUi.background(
                work::run,
                value -> {
                    // Same stale-result check as in load: only the latest ticket may update the
                    // panel.
                    if (closed || ticket != generation) return;
                    busy = false;
                    refresh.setEnabled(true);
                    LoadingIndicator.setBusy(notice, false);
                    notice.setText("");
                    success.accept(value);
                },
                error -> {
                    if (closed || ticket != generation) return;
                    busy = false;
                    refresh.setEnabled(true);
                    LoadingIndicator.setBusy(notice, false);
                    notice.setText(message(error));
                    expired.apply(error);
                }
        );
    }

    /**
     * Removes every card except the directory before adding the new one, so repeated navigation
     * does not pile up detail cards.
     */
    private void replaceDetail(JPanel content) {
        for (Component c : centre.getComponents()) if (c != directory) centre.remove(c);
        centre.add(content, "detail");
        view("detail");
        centre.revalidate();
        centre.repaint();
    }

    /**
     * Builds the detail card for one session. When a snapshot exists, the row with the same id is
     * first replaced by this fresher bill and the list is re-rendered, so the list agrees when the
     * user goes back.
     */
    private void detail(DiningSessionRecord bill) {
        if (snapshot != null) {
            Point position = listScroll.getViewport().getViewPosition();
            snapshot = new DiningSessionsOperations.Snapshot(
                    snapshot.store(),
                    snapshot.sessions().stream()
                            .map(row -> row.id().equals(bill.id()) ? bill : row)
                            .toList(),
                    snapshot.pending()
            );
            render();
            // Deferred so the old scroll position is applied after the revalidation that render
            // queued, which would otherwise leave the list at a different offset.
            SwingUtilities.invokeLater(() -> listScroll.getViewport().setViewPosition(position));
        }
        JPanel root = Theme.panel(new BorderLayout(0, 10));
        JPanel nav = Theme.panel(new BorderLayout(10, 0));
        nav.add(rowAction(WorkspaceUi.action("\u2190 Sessions", "backToMerchantSessions", false, () -> {
            // Ignored while a request runs, so its result does not land on a view the user has
            // already left.
            if (!busy) {
                view("list");
                notice.setText("");
            }
        })), BorderLayout.WEST);
        nav.add(PosIdentity.heading(RecordUi.copy(bill.table() + " \u00b7 " + bill.tableNumber() + " \u00b7 #" + bill.id(), 19, Theme.INK), true));
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        tools.add(RecordUi.badge(bill.active() ? "Running" : OrderRecord.title(bill.status()), bill.active() ? Theme.GREEN : Theme.MUTED));
        // Refresh here re-fetches only this session through open.
        tools.add(WorkspaceUi.action("Refresh", "refreshDiningSessionDetail", false, () -> open(bill.id())));
        nav.add(tools, BorderLayout.EAST);
        root.add(nav, BorderLayout.NORTH);
        JPanel body = Theme.column();
        JPanel metrics = Theme.panel(new GridLayout(1, 3, 12, 0));
        metrics.add(RecordUi.pair("Total", money(bill.total(), bill.currency())));
        metrics.add(RecordUi.pair("Paid", money(bill.paid(), bill.currency())));
        metrics.add(RecordUi.pair("Outstanding", money(bill.balance(), bill.currency())));
        Theme.add(body, metrics);
        Theme.gap(body, 12);
        Theme.add(body, RecordUi.copy("Server \u00b7 " + bill.server() + "\nCustomer \u00b7 " + bill.customer() + "\nStarted \u00b7 " + date(bill.started()) + (bill.ended().isBlank() ? "" : "\nEnded \u00b7 " + date(bill.ended())), 13, Theme.MUTED));
        if (!bill.note().isBlank()) {
            Theme.gap(body, 8);
            Theme.add(body, RecordUi.pair("Note", bill.note()));
        }
        Theme.gap(body, 12);
        // itemCount is a string; for example 2 orders with "1" item reads "2 orders · 1 item".
        Theme.add(body, Theme.label(bill.orders().size() + (bill.orders().size() == 1 ? " order \u00b7 " : " orders \u00b7 ") + bill.itemCount() + (bill.itemCount().equals("1") ? " item" : " items"), 14, Theme.INK, true));
        Theme.gap(body, 8);
        for (JsonNode order : bill.orders()) {
            OrderRecord record = new OrderRecord(order);
            JPanel card = RecordUi.card(10);
            JPanel words = Theme.column();
            Theme.add(words, RecordUi.copy(record.reference() + " \u00b7 " + record.status(), 14, Theme.INK));
            Theme.gap(words, 4);
            Theme.add(words, RecordUi.copy("Total \u00b7 " + record.amount("total") + " \u00b7 Outstanding \u00b7 " + record.amount("balance"), 12, Theme.MUTED));
            card.add(words);
            // Fetches the full order through run and then replaces the detail card with the order
            // view.
            card.add(rowAction(WorkspaceUi.action("View order", "openDiningOrder-" + record.id(), false,
                    () -> run(() -> operations.order(bill.id(), record.id()), saved -> order(bill, saved), "Loading session order\u2026"))), BorderLayout.EAST);
            Theme.add(body, card);
            Theme.gap(body, 6);
        }
        if (bill.orders().isEmpty()) Theme.add(body, RecordUi.copy("No orders in this session.", 13, Theme.MUTED));
        root.add(scroller(body));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton receipt = WorkspaceUi.action("Combined receipt", "prepareDiningSessionReceipt", false, () -> receipt(bill));
        // A combined receipt needs at least one order, so the button is disabled for an empty
        // session.
        receipt.setEnabled(!bill.orders().isEmpty());
        actions.add(receipt);
        if (bill.active()) {
            actions.add(WorkspaceUi.action(
                    bill.balance() != null && bill.balance().signum() == 0 ? "Close session" : "Take payment & close",
                    "prepareDiningSettlement",
                    true,
                    () -> run(() -> operations.prepare(bill.id()), prepared -> {
                        // Single-element array so the dialog callback can record that the closure
                        // was confirmed.
                        boolean[] confirmed = {false};
                        // Held true while the settlement dialog is up, and reset in finally even
                        // if show throws, so no reload starts behind it.
                        dialogOpen = true;
                        DiningSettlementDialog form = new DiningSettlementDialog(this, operations, prepared, expired, saved -> {
                            confirmed[0] = true;
                            confirmed(saved);
                        });
                        try { form.show(this); } finally { dialogOpen = false; }
                        // If the dialog ended without confirmation but says a request may have
                        // gone through, the banner for this session is shown at once, without
                        // waiting for the reload.
                        if (!confirmed[0] && form.needsRecovery()) {
                            recovery.removeAll();
                            recovery.add(RecordUi.copy("Session #" + bill.id() + " settlement needs checking before collecting again.", 12, Theme.color(ColorToken.WARNING)));
                            recovery.add(WorkspaceUi.action("Check request", "recoverMerchantDiningSettlement", false, this::recover), BorderLayout.EAST);
                            recovery.setVisible(true);
                            recovery.revalidate();
                        }
                        // confirmed() runs while dialogOpen is still true, so it skips its own
                        // load; this load performs the refresh.
                        if (confirmed[0]) {
                            load();
                        } else {
                            // Without confirmation, the list, the banner and this session's detail
                            // are refreshed in sequence; open can start because busy is cleared
                            // before this consumer runs.
                            run(operations::load, loaded -> {
                                snapshot = loaded;
                                render();
                                renderRecovery();
                                open(bill.id());
                            }, "Refreshing the session and saved request\u2026");
                        }
                    }, "Preparing the current bill\u2026")));
        }
        root.add(actions, BorderLayout.SOUTH);
        replaceDetail(root);
    }

    /**
     * Shows one order of a session. Back rebuilds the session view from the bill held since the
     * order was opened, without a new request.
     */
    private void order(DiningSessionRecord bill, OrderRecord order) {
        JPanel root = Theme.panel(new BorderLayout(0, 10));
        JPanel heading = Theme.panel(new BorderLayout(8, 0));
        JPanel body = Theme.column();
        heading.add(WorkspaceUi.action("\u2190 Session #" + bill.id(), "backFromDiningOrder", false, () -> {
            if (!busy) detail(bill);
        }), BorderLayout.WEST);
        heading.add(PosIdentity.heading(RecordUi.copy(order.reference(), 18, Theme.INK), true));
        root.add(heading, BorderLayout.NORTH);
        Theme.add(body, RecordUi.copy(order.status() + " \u00b7 " + order.date() + "\nCustomer \u00b7 " + order.customer() + "\n" + Money.unit(order.currency()), 13, Theme.MUTED));
        Theme.gap(body, 10);
        for (JsonNode item : order.data.path("items")) {
            JPanel card = RecordUi.card(10);
            // The name comes from product_name, then product.name, then name, and falls back to
            // "Item".
            String name = Json.text(item, "product_name", Json.text(item.path("product"), "name", Json.text(item, "name", "Item")));
            String variant = OrderRecord.variant(item);
            card.add(RecordUi.copy(name + (variant.isBlank() ? "" : "\n" + variant) + "\n" + OrderRecord.quantity(item) + " \u00d7 " + OrderRecord.money(item.path("price"), order.currency()) + " \u00b7 " + money(OrderRecord.lineTotal(item), order.currency()), 13, Theme.INK));
            Theme.add(body, card);
            Theme.gap(body, 6);
        }
        // Zero rows lets GridLayout add rows as fields are added; the column count is adjusted on
        // resize below.
        JPanel amounts = Theme.panel(new GridLayout(0, 3, 12, 10));
        amounts.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                GridLayout layout = (GridLayout) amounts.getLayout();
                // One column per 180 pixels, clamped to 1–3; for example a width of 400 gives 2
                // columns and 100 gives 1.
                int columns = Math.max(1, Math.min(3, amounts.getWidth() / 180));
                if (layout.getColumns() != columns) {
                    layout.setColumns(columns);
                    amounts.revalidate();
                }
            }
        });
        // Only fields that exist and are non-null are shown, in this fixed order.
        for (String field : List.of("sub_total", "discount", "vat", "delivery_charge", "total", "total_paid", "balance")) {
            if (order.data.hasNonNull(field)) amounts.add(RecordUi.pair(OrderRecord.title(field), order.amount(field)));
        }
        Theme.add(body, amounts);
        Theme.gap(body, 10);
        JsonNode payments = order.data.path("payments");
        // A missing payments field is not an array, so the heading and the list are left out.
        if (payments.isArray()) {
            Theme.add(body, Theme.label("Payment history", 14, Theme.INK, true));
            for (JsonNode payment : payments) {
                Theme.add(body, RecordUi.copy(
                        payment.path("mode").asText("Payment") + " \u00b7 " + OrderRecord.money(payment.path("amount"), order.currency()) + " \u00b7 " + payment.path("payment_date").asText(""),
                        12,
                        Theme.MUTED
                ));
                Theme.gap(body, 4);
            }
        }
        root.add(scroller(body));
        replaceDetail(root);
    }

    /**
     * Shows the confirmed-closure dialog for a saved settlement. Done acknowledges the result in
     * the background and closes the dialog only on success; on failure the dialog stays open with
     * the error and Done is enabled again. The Close button shuts the dialog without
     * acknowledging.
     */
    private void confirmed(RecoveryRecord saved) {
        RecordUi.Dialog result = new RecordUi.Dialog(
                this,
                "Session closed",
                "Session #" + saved.payload().path("session_id").asText() + " is confirmed closed. Its payment result has been saved; do not collect it again.",
                "diningSettlementResult"
        );
        RecordUi.buttonText(result.cancel, "Close");
        JButton done = WorkspaceUi.action("Done", "acknowledgeDiningSettlement", true, () -> {});
        result.footer.add(done);
        done.addActionListener(e -> {
            // Stops a second acknowledge while the first is still running.
            if (result.busy()) return;
            result.busy(true);
            done.setEnabled(false);
            WorkspaceUi.background(
                    () -> {
                        operations.acknowledge();
                        return true;
                    },
                    ok -> {
                        result.busy(false);
                        result.dispose();
                    },
                    error -> {
                        result.busy(false);
                        done.setEnabled(true);
                        result.message.setText(message(error));
                        expired.apply(error);
                    }
            );
        });
        // The previous value is restored instead of false, because this can run inside the
        // settlement dialog, which still owns the flag.
        boolean previous = dialogOpen;
        dialogOpen = true;
        try { DiningSessionDialogs.confirmation(result, this); } finally { dialogOpen = previous; }
        view("list");
        // Reloads only when no outer dialog is open; inside the settlement flow the caller reloads
        // after its dialog returns.
        if (!dialogOpen) load();
    }

    /**
     * Lets the user pick orders of a session, all ticked at first, and builds a combined receipt
     * from the picked ones.
     */
    private void receipt(DiningSessionRecord bill) {
        if (busy || dialogOpen) return;
        dialogOpen = true;
        RecordUi.Dialog selection = new RecordUi.Dialog(this, "Combined receipt", "Choose the orders to include for " + bill.table() + ".", "diningReceiptSelection");
        List<JCheckBox> choices = new ArrayList<>();
        for (JsonNode order : bill.orders()) {
            OrderRecord record = new OrderRecord(order);
            JCheckBox choice = new JCheckBox(record.reference() + " \u00b7 " + record.amount("total"), true);
            choice.setName("diningReceiptOrder-" + record.id());
            choice.setOpaque(false);
            choice.setFont(Theme.font(13, false));
            choice.setPreferredSize(new Dimension(300, 44));
            choices.add(choice);
            Theme.add(selection.body, choice);
        }
        JButton preview = WorkspaceUi.action("Preview", "previewDiningReceipt", true, () -> {});
        selection.footer.add(preview);
        // Preview is enabled only while at least one box is ticked.
        for (JCheckBox c : choices) c.addActionListener(e -> preview.setEnabled(choices.stream().anyMatch(JCheckBox::isSelected)));
        preview.addActionListener(e -> {
            if (selection.busy()) return;
            // putArray replaces the node's orders field with a new array holding the ticked orders
            // in list order; checkbox i was built from order i of bill.orders() above.
            ObjectNode selected = (ObjectNode) bill.data();
            ArrayNode orders = selected.putArray("orders");
            for (int i = 0; i < choices.size(); i++) if (choices.get(i).isSelected()) orders.add(bill.orders().get(i));
            // Nothing is sent if no order is ticked.
            if (orders.isEmpty()) return;
            selection.busy(true);
            preview.setEnabled(false);
            selection.message.setText("Preparing combined receipt\u2026");
            WorkspaceUi.background(
                    () -> receipts.prepareDining(selected),
                    ready -> {
                        selection.busy(false);
                        preview.setEnabled(true);
                        selection.message.setText("");
                        preview(selection, ready);
                    },
                    error -> {
                        selection.busy(false);
                        preview.setEnabled(true);
                        selection.message.setText(message(error));
                        expired.apply(error);
                    }
            );
        });
        DiningSessionDialogs.compact(selection, this);
        // The finally resets dialogOpen once setVisible returns, even if sizing or showing throws.
        try {
            DiningSessionDialogs.fitContent(selection, this);
            selection.setVisible(true);
        } finally {
            dialogOpen = false;
        }
    }

    /**
     * Each page is first scaled to at most 400 pixels wide with its aspect ratio kept; for example
     * a 576×1200 page becomes 400×833. On resize it is rescaled to the smaller of its own width
     * and the label width, so it is never enlarged.
     */
    private void preview(RecordUi.Dialog parent, ReceiptOutput.Prepared ready) {
        RecordUi.Dialog preview = new RecordUi.Dialog(parent.body, "Receipt preview", ready.description(), "diningReceiptPreview");
        DiningSessionDialogs.compact(preview, parent.body);
        for (BufferedImage page : ready.pages()) {
            JLabel image = new JLabel();
            image.setName("diningReceiptPage");
            image.setHorizontalAlignment(SwingConstants.CENTER);
            image.addComponentListener(new ComponentAdapter() {
                private int renderedWidth;

                @Override
                public void componentResized(ComponentEvent e) {
                    int width = Math.min(page.getWidth(), image.getWidth());
                    // Skips zero widths and widths already rendered, so repeated resize events do
                    // not rescale the same image.
                    if (width < 1 || width == renderedWidth) return;
                    renderedWidth = width;
                    int height = Math.max(1, (int) Math.round((double) page.getHeight() * width / page.getWidth()));
                    image.setIcon(new ImageIcon(page.getScaledInstance(width, height, Image.SCALE_SMOOTH)));
                    image.setPreferredSize(new Dimension(width, height));
                    image.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
                    image.revalidate();
                }
            });
            int width = Math.min(400, page.getWidth());
            int height = Math.max(1, (int) Math.round((double) page.getHeight() * width / page.getWidth()));
            image.setIcon(new ImageIcon(page.getScaledInstance(width, height, Image.SCALE_SMOOTH)));
            Theme.add(preview.body, image);
            Theme.gap(preview.body, 8);
        }
        JButton print = WorkspaceUi.action("Print", "printDiningReceipt", true, () -> {});
        // Print is offered only when the prepared receipt says it can be printed; the message
        // returned by print is shown as the result.
        print.setEnabled(ready.printable());
        preview.footer.add(print);
        print.addActionListener(e -> {
            if (preview.busy()) return;
            preview.busy(true);
            print.setEnabled(false);
            preview.message.setText("Sending to the selected printer\u2026");
            WorkspaceUi.background(
                    ready::print,
                    message -> {
                        preview.busy(false);
                        print.setEnabled(true);
                        preview.message.setText(message);
                    },
                    error -> {
                        preview.busy(false);
                        print.setEnabled(true);
                        preview.message.setText(message(error));
                        expired.apply(error);
                    }
            );
        });
        DiningSessionDialogs.fitContent(preview, parent.body);
        preview.setVisible(true);
    }

    /**
     * GridBagLayout with default constraints centres the button at its preferred size instead of
     * stretching it to the card height.
     */
    private static JPanel rowAction(JButton button) {
        JPanel holder = Theme.panel(new GridBagLayout());
        holder.add(button);
        return holder;
    }

    /**
     * Null gives "Unavailable", a blank currency gives the plain amount with a note, otherwise the
     * formatted amount is followed by the currency code.
     */
    private static String money(BigDecimal value, String currency) {
        return value == null ? "Unavailable" : currency.isBlank() ? Money.input(value) + " \u00b7 currency unavailable" : Money.format(value, currency) + " " + currency;
    }

    /**
     * Null or blank dates show "Unavailable" instead of being passed to the formatter.
     */
    private static String date(String value) {
        return value == null || value.isBlank() ? "Unavailable" : DisplayDates.dateTime(value);
    }

    /**
     * Exceptions without a message get a generic retry prompt.
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? "The current information could not be loaded. Retry." : e.getMessage();
    }

    /**
     * Replaces everything in the panel with a single muted placeholder line.
     */
    private static void empty(JPanel body, String text) {
        body.removeAll();
        Theme.add(body, RecordUi.copy(text, 14, Theme.MUTED));
        body.revalidate();
        body.repaint();
    }

    /**
     * False while a request runs or a dialog from this panel is open.
     */
    public boolean canLeave() {
        return !busy && !dialogOpen;
    }

    @Override
    public void close() {
        closed = true;
        generation++;
    }

    /**
     * Like a supplier but allowed to throw checked exceptions, which reach run's error callback.
     */
    private interface Work<T> { T run() throws Exception; }
}
