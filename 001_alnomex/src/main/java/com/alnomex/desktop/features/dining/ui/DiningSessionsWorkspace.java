/*
 * A Swing workspace that lists dining sessions and lets staff open a session, view its orders,
 * settle and close it, and print a combined receipt for chosen orders. load fetches a snapshot in
 * the background, render draws the summary and the filtered session cards from it, and detail and
 * order swap a single "detail" card into the centre CardLayout next to the "list" card. All
 * background work goes through load or run, which share the busy flag, the dialogOpen flag and a
 * generation counter. Each job keeps its generation ticket, and a result whose ticket is no longer
 * current, or that arrives after close, is dropped. A pending settlement saved in the snapshot
 * shows as a recovery banner above the list.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.dining.application.DiningSessionsOperations;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.ui.CombinedDiningPrintPanel;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public final class DiningSessionsWorkspace extends JPanel implements AutoCloseable {
    /**
     * Lets run accept background jobs that throw checked exceptions, which a plain Supplier
     * cannot.
     */
    private interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Every localization key this class builds through ui starts with this prefix.
     */
    private static final String PREFIX = "dining.diningSessionsWorkspace.";
    private final DiningSessionsOperations operations;
    private final ReceiptOutput receipts;
    /**
     * Receives every error from background work, from the settlement dialog and from the print
     * panel; its Boolean result is never read here.
     */
    private final Function<Exception, Boolean> expired;
    /**
     * Null when the three-argument constructor is used; it is only handed on to the receipt print
     * panel.
     */
    private final Runnable printers;
    /**
     * Non-null while a combined receipt preview is built; printersChanged reloads it, close closes
     * it, and its back action sets it to null.
     */
    private CombinedDiningPrintPanel receiptPreview;
    /**
     * centre holds the "list" card (directory) plus at most one "detail" card; recovery is the
     * settlement banner docked at the top.
     */
    private final JPanel directory = Theme.panel(new BorderLayout(0, 8)), rows = Theme.column(),
            centre = Theme.panel(new CardLayout()), recovery = Theme.panel(new BorderLayout(8, 0));
    private final JTextField search = new JTextField();
    /**
     * These English values are what render compares against, so they must stay as they are;
     * filterText supplies the localized labels that are shown.
     */
    private final JComboBox<String> filter = new JComboBox<>(new String[] { "All", "Running", "Closed", "Cancelled" });
    private final JTextArea notice = RecordUi.copy("", 12, Theme.MUTED), summary = RecordUi.copy("", 12, Theme.MUTED);
    private final JButton refresh;
    private final JScrollPane listScroll;
    /**
     * The UiText values are kept, not just the rendered strings, so the LocalizedText bindings can
     * render them again when the language changes.
     */
    private UiText noticeText = UiText.literal("");
    private UiText summaryText = UiText.literal("");
    /**
     * Null until the first successful load; render and renderRecovery do nothing useful without
     * it.
     */
    private DiningSessionsOperations.Snapshot snapshot;
    /**
     * busy marks background work in flight and dialogOpen a modal dialog on screen; either one
     * makes load, run and receipt ignore new requests.
     */
    private boolean closed, busy, dialogOpen;
    /**
     * Bumped by each load, each run and close; a callback whose ticket differs from it belongs to
     * superseded work and returns without touching the UI.
     */
    private int generation;

    public DiningSessionsWorkspace(
            DiningSessionsOperations operations, ReceiptOutput receipts, Function<Exception, Boolean> expired) {
        // Same as the full constructor with no printers callback.
        this(operations, receipts, expired, null);
    }

    public DiningSessionsWorkspace(
            DiningSessionsOperations operations,
            ReceiptOutput receipts,
            Function<Exception, Boolean> expired,
            Runnable printers) {
        super(new BorderLayout(0, 8));
        this.operations = operations;
        this.receipts = receipts;
        this.expired = expired;
        this.printers = printers;
        setName("merchantDiningSessions");
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(12, 18));
        PosIdentity.context(this, true);
        // The suppliers read the current field values, so later notice and summary calls also
        // reach a language change.
        LocalizedText.text(notice, () -> noticeText.render());
        LocalizedText.text(summary, () -> summaryText.render());
        Theme.labels(filter, value -> filterText(String.valueOf(value)).render());
        LocalizedText.bind(filter, "items", filter::repaint);
        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        heading.add(PosIdentity.heading(
                LocalizedText.label(PREFIX + "diningSessions", 22, Theme.INK, true), true));
        // The refresh button starts a full load and is disabled whenever background work is
        // running.
        refresh = LocalizedText.action(ui("refresh"), "refreshMerchantDiningSessions", false, this::load);
        heading.add(refresh, BorderLayout.EAST);
        Theme.add(top, heading);
        Theme.gap(top, 6);
        Theme.add(top, summary);
        Theme.gap(top, 8);
        JPanel tools = Theme.panel(new BorderLayout(10, 0));
        search.setName("searchMerchantDiningSessions");
        LocalizedText.placeholder(search, PREFIX + "searchSessionTableOrServer");
        search.setPreferredSize(new Dimension(240, 44));
        tools.add(search);
        filter.setName("filterMerchantDiningSessions");
        LocalizedText.bind(
                filter,
                "accessible",
                () -> filter.getAccessibleContext().setAccessibleName(ui("sessionStatus").render()));
        tools.add(filter, BorderLayout.EAST);
        Theme.add(top, tools);
        // Hidden until renderRecovery finds a pending record or a settlement dialog reports that
        // it needs recovery.
        recovery.setVisible(false);
        add(recovery, BorderLayout.NORTH);
        directory.add(top, BorderLayout.NORTH);
        listScroll = scroller(rows);
        directory.add(listScroll, BorderLayout.CENTER);
        centre.add(directory, "list");
        add(centre, BorderLayout.CENTER);
        notice.setName("merchantDiningSessionsNotice");
        // The feedback row appears only while the notice holds non-blank text, which the document
        // listener below enforces.
        JPanel feedback = LoadingIndicator.beside(notice);
        feedback.setVisible(false);
        add(feedback, BorderLayout.SOUTH);
        notice.getDocument().addDocumentListener(WorkspaceUi.listener(() -> feedback.setVisible(!notice.getText().isBlank())));
        // Typing and changing the filter only redraw from the current snapshot; neither one
        // fetches data again.
        search.getDocument().addDocumentListener(WorkspaceUi.listener(this::render));
        filter.addActionListener(e -> render());
        // The first fetch starts as soon as the panel is built.
        load();
    }

    /**
     * Puts the body in the north slot of a WidthPanel and scrolls that holder; the list, the
     * detail body and the order body all use it.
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
     * Fetches a fresh snapshot. Success replaces it and redraws the list and the recovery banner.
     * Failure keeps the last snapshot, and only when there is none yet does it show a not-loaded
     * summary and an empty list.
     */
    private void load() {
        if (closed || busy || dialogOpen) return;
        busy = true;
        refresh.setEnabled(false);
        notice(ui("refreshingDiningSessions"));
        LoadingIndicator.setBusy(notice, true);
        // The ticket ties this request to the current generation; any later load, run or close
        // makes its callbacks stale.
        int ticket = ++generation;
        WorkspaceUi.background(operations::load, result -> {
            if (closed || ticket != generation) return;
            busy = false;
            snapshot = result;
            refresh.setEnabled(true);
            LoadingIndicator.setBusy(notice, false);
            notice(UiText.literal(""));
            render();
            renderRecovery();
        }, error -> {
            if (closed || ticket != generation) return;
            busy = false;
            refresh.setEnabled(true);
            LoadingIndicator.setBusy(notice, false);
            // With a previous snapshot the message says the old sessions are still shown;
            // otherwise it asks the user to retry with refresh.
            notice(ui(snapshot == null ? "errorUseRefreshToRetry" : "errorShowingLastLoadedSessions",
                    Map.of("value1", messageText(error))));
            if (snapshot == null) {
                summary(ui("sessionsNotLoaded"));
                empty(rows, ui("sessionsCouldNotBeLoaded"));
            }
            expired.apply(error);
        });
    }

    /**
     * Builds the summary line and then the session cards. Only active rows count toward
     * outstanding money. A row counts as unavailable when its balance is null, or when its
     * currency is blank and its balance is non-zero. Other non-zero balances are summed per
     * currency.
     */
    private void render() {
        if (snapshot == null) return;
        long active = snapshot.sessions().stream().filter(DiningSessionRecord::active).count();
        // TreeMap keeps currencies in sorted order. For example, active balances 10 USD, 5 USD, 3
        // EUR and one null give {EUR=3, USD=15} and unavailable=1, shown as the EUR amount, " / ",
        // then the USD amount, plus the balance-unavailable note.
        Map<String, BigDecimal> outstanding = new TreeMap<>();
        int unavailable = 0;
        for (DiningSessionRecord row : snapshot.sessions()) {
            if (!row.active()) continue;
            // && binds tighter than ||, so a blank currency only counts as unavailable when the
            // balance is non-zero; a zero balance with a blank currency is skipped by the else
            // branch.
            if (row.balance() == null || row.currency().isBlank() && row.balance().signum() != 0) unavailable++;
            else if (row.balance().signum() != 0) outstanding.merge(row.currency(), row.balance(), BigDecimal::add);
        }
        List<String> amounts = new ArrayList<>();
        outstanding.forEach((currency, total) -> amounts.add(money(total, currency)));
        // No summed amounts gives "0" when every active balance was zero, or the unavailable text
        // when some could not be read; otherwise the per-currency totals are joined.
        UiText total = amounts.isEmpty() ? unavailable == 0
                ? UiText.literal("0") : ui("unavailable.ba691ba0")
                : UiText.literal(String.join(" / ", amounts));
        // value4 adds the "n balances unavailable" note only when some totals were also shown;
        // when none were, the total itself already says unavailable.
        summary(ui("runningSessionsOutstanding", Map.of("value1", active,
                "value2", snapshot.sessions().size(), "value3", total,
                "value4", unavailable > 0 && !amounts.isEmpty()
                        ? ui("balanceSUnavailable", Map.of("value1", unavailable))
                        : UiText.literal(""))));
        rows.removeAll();
        // The query is trimmed and lower-cased with Locale.ROOT, then matched as a substring of
        // searchable(), so a blank query matches every row.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        String chosen = String.valueOf(filter.getSelectedItem());
        for (DiningSessionRecord row : snapshot.sessions()) {
            // "All" keeps every row, "Running" keeps active rows, and the other choices are
            // compared with the row status ignoring case.
            if (!row.searchable().contains(query)
                    || !(chosen.equals("All")
                            || chosen.equals("Running") && row.active()
                            || chosen.equalsIgnoreCase(row.status()))) {
                continue;
            }
            JPanel card = RecordUi.card(12);
            JPanel words = Theme.column();
            JPanel identity = Theme.panel(new BorderLayout(8, 0));
            identity.add(RecordUi.copy(row.table() + " · " + row.tableNumber(), 15, Theme.INK));
            identity.add(
                    badge(statusText(row.status(), row.active()), row.active() ? Theme.GREEN : Theme.MUTED),
                    BorderLayout.EAST);
            Theme.add(words, identity);
            Theme.gap(words, 5);
            Theme.add(words,
                    RecordUi.copy("#" + row.id() + " · " + row.server() + " · " + date(row.started()), 12, Theme.MUTED));
            Theme.gap(words, 4);
            Theme.add(words, LocalizedText.copy(
                    ui("outstanding.5cc0d2d5", Map.of("value1", moneyText(row.balance(), row.currency()))),
                    13, Theme.INK, false));
            card.add(words);
            // Each card's details button loads that session afresh through open rather than
            // reusing the row.
            card.add(rowAction(LocalizedText.action(ui("details"),
                    "openMerchantDiningSession-" + row.id(), false, () -> open(row.id()))), BorderLayout.EAST);
            Theme.add(rows, card);
            Theme.gap(rows, 7);
        }
        // A blank query with "All" means there are no sessions at all; anything else means the
        // filters excluded them.
        if (rows.getComponentCount() == 0) empty(rows, ui(query.isBlank() && chosen.equals("All")
                ? "noDiningSessionsYet" : "noSessionsMatchTheseFilters"));
        rows.revalidate();
        rows.repaint();
    }

    /**
     * Rebuilds the banner from snapshot.pending(): green with a review action when the saved
     * settlement is complete, otherwise a warning with a check action. It hides the banner when
     * nothing is pending.
     */
    private void renderRecovery() {
        recovery.removeAll();
        RecoveryRecord saved = snapshot == null ? null : snapshot.pending();
        recovery.setVisible(saved != null);
        if (saved == null) return;
        recovery.add(LocalizedText.copy(
                ui("session", Map.of("value1", saved.payload().path("session_id").asText(), "value2",
                        ui(saved.complete() ? "closureConfirmedReviewTheSavedResult"
                                : "hasASavedSettlementCheckItsResultBeforeCollectingAgain"))),
                12, saved.complete() ? Theme.GREEN : Theme.color(ColorToken.WARNING), false),
                BorderLayout.CENTER);
        recovery.add(LocalizedText.action(
                ui(saved.complete() ? "reviewResult" : "checkRequest"),
                "recoverMerchantDiningSettlement", false, this::recover), BorderLayout.EAST);
        recovery.setBorder(Theme.pad(8, 0));
        recovery.revalidate();
    }

    private void recover() {
        // Resumes the saved settlement in the background and shows the confirmation result for the
        // record that comes back.
        run(operations::resume, this::confirmed, ui("checkingTheSavedSettlement"));
    }

    private void open(String id) {
        // Fetches the current version of one session and rebuilds the detail view from it.
        run(() -> operations.detail(id), this::detail, ui("loadingCurrentSession"));
    }

    /**
     * Same guarding and ticket pattern as load, but a failure only writes the error into the
     * notice and leaves the snapshot and view alone. busy is cleared before success runs, so a
     * success handler may start another run.
     */
    private <T> void run(Work<T> work, java.util.function.Consumer<T> success, UiText text) {
        if (closed || busy || dialogOpen) return;
        busy = true;
        refresh.setEnabled(false);
        notice(text);
        LoadingIndicator.setBusy(notice, true);
        int ticket = ++generation;
        WorkspaceUi.background(work::run, value -> {
            if (closed || ticket != generation) return;
            busy = false;
            refresh.setEnabled(true);
            LoadingIndicator.setBusy(notice, false);
            notice(UiText.literal(""));
            success.accept(value);
        }, error -> {
            if (closed || ticket != generation) return;
            busy = false;
            refresh.setEnabled(true);
            LoadingIndicator.setBusy(notice, false);
            notice(messageText(error));
            expired.apply(error);
        });
    }

    private void replaceDetail(JPanel content) {
        // Removes every card except the list, so centre never holds more than one detail card
        // under the same name.
        for (java.awt.Component c : centre.getComponents()) if (c != directory) centre.remove(c);
        centre.add(content, "detail");
        view("detail");
        centre.revalidate();
        centre.repaint();
    }

    /**
     * Shows one session. If a snapshot exists, the fetched bill first replaces the row with the
     * same id and the list is redrawn. Redrawing rebuilds every card, so the saved scroll position
     * is restored later on the event queue, after layout has run.
     */
    private void detail(DiningSessionRecord bill) {
        if (snapshot != null) {
            java.awt.Point position = listScroll.getViewport().getViewPosition();
            snapshot = new DiningSessionsOperations.Snapshot(snapshot.store(), snapshot.sessions().stream()
                    .map(row -> row.id().equals(bill.id()) ? bill : row).toList(), snapshot.pending());
            render();
            javax.swing.SwingUtilities.invokeLater(() -> listScroll.getViewport().setViewPosition(position));
        }
        JPanel root = Theme.panel(new BorderLayout(0, 10)), nav = Theme.panel(new BorderLayout(10, 0));
        // Going back is ignored while work is running, so a late callback cannot replace the view
        // the user just returned to.
        nav.add(rowAction(LocalizedText.action(ui("sessions"), "backToMerchantSessions", false, () -> {
            if (!busy) {
                view("list");
                notice(UiText.literal(""));
            }
        })), BorderLayout.WEST);
        nav.add(PosIdentity.heading(RecordUi.copy(bill.table() + " · " + bill.tableNumber() + " · #" + bill.id(), 19, Theme.INK), true),
                BorderLayout.CENTER);
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        tools.add(badge(statusText(bill.status(), bill.active()), bill.active() ? Theme.GREEN : Theme.MUTED));
        tools.add(LocalizedText.action(ui("refresh"), "refreshDiningSessionDetail", false, () -> open(bill.id())));
        nav.add(tools, BorderLayout.EAST);
        root.add(nav, BorderLayout.NORTH);
        JPanel body = Theme.column();
        JPanel metrics = Theme.panel(new GridLayout(1, 3, 12, 0));
        metrics.add(pair(ui("total"), moneyText(bill.total(), bill.currency())));
        metrics.add(pair(ui("paid"), moneyText(bill.paid(), bill.currency())));
        metrics.add(pair(ui("outstanding"), moneyText(bill.balance(), bill.currency())));
        Theme.add(body, metrics);
        Theme.gap(body, 12);
        Theme.add(body, LocalizedText.copy(ui("serverCustomerStarted",
                        Map.of("value1", bill.server(), "value2", bill.customer(),
                                "value3", date(bill.started()), "value4", bill.ended().isBlank()
                                        ? UiText.literal("") : ui("ended", Map.of("value1", date(bill.ended()))))),
                13, Theme.MUTED, false));
        if (!bill.note().isBlank()) {
            Theme.gap(body, 8);
            Theme.add(body, pair(ui("note"), UiText.literal(bill.note())));
        }
        Theme.gap(body, 12);
        // itemCount is a string, so the singular label is chosen only when it is exactly "1".
        Theme.add(body, LocalizedText.text(Theme.label("", 14, Theme.INK, true),
                () -> bill.orders().size() + ui(bill.orders().size() == 1 ? "order" : "orders").render()
                        + bill.itemCount() + ui(bill.itemCount().equals("1") ? "item" : "items").render()));
        Theme.gap(body, 8);
        for (JsonNode order : bill.orders()) {
            OrderRecord record = new OrderRecord(order);
            JPanel line = RecordUi.card(10);
            JPanel text = Theme.column();
            Theme.add(text, LocalizedText.text(RecordUi.copy("", 14, Theme.INK),
                    () -> record.reference() + " · " + statusText(record.status(), false).render()));
            Theme.gap(text, 4);
            Theme.add(text, LocalizedText.copy(
                    ui("totalOutstanding", Map.of("value1", record.amount("total"), "value2", record.amount("balance"))),
                    12, Theme.MUTED, false));
            line.add(text);
            // Each order button loads that order through run and shows it with order, which keeps
            // the bill for the way back.
            line.add(rowAction(LocalizedText.action(ui("viewOrder"),
                    "openDiningOrder-" + record.id(), false,
                    () -> run(() -> operations.order(bill.id(), record.id()), value -> order(bill, value),
                            ui("loadingSessionOrder")))), BorderLayout.EAST);
            Theme.add(body, line);
            Theme.gap(body, 6);
        }
        if (bill.orders().isEmpty()) {
            Theme.add(body, LocalizedText.copy(ui("noOrdersInThisSession"), 13, Theme.MUTED, false));
        }
        root.add(scroller(body), BorderLayout.CENTER);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton receipt = LocalizedText.action(
                ui("combinedReceipt"), "prepareDiningSessionReceipt", false, () -> receipt(bill));
        // A combined receipt needs at least one order.
        receipt.setEnabled(!bill.orders().isEmpty());
        actions.add(receipt);
        // Active sessions get a settle action. A zero balance reads "close session"; a null or
        // non-zero balance reads "take payment and close". The current bill is prepared in the
        // background first.
        if (bill.active()) actions.add(LocalizedText.action(
                ui(bill.balance() != null && bill.balance().signum() == 0 ? "closeSession" : "takePaymentClose"),
                "prepareDiningSettlement", true, () -> run(() -> operations.prepare(bill.id()), prepared -> {
                    // A one-element array so the dialog's confirm callback can record the outcome
                    // for the code after show.
                    boolean[] confirmed = { false };
                    dialogOpen = true;
                    DiningSettlementDialog form = new DiningSettlementDialog(
                            this, operations, prepared, expired, value -> {
                                confirmed[0] = true;
                                confirmed(value);
                            });
                    // dialogOpen is reset in finally, so an exception from the dialog cannot leave
                    // load and run blocked for good.
                    try { form.show(this); }
                    finally { dialogOpen = false; }
                    // The dialog closed without a confirmation but reports an unfinished
                    // settlement, so the warning banner is shown at once, before any reload.
                    if (!confirmed[0] && form.needsRecovery()) {
                        recovery.removeAll();
                        recovery.add(LocalizedText.copy(
                                ui("sessionSettlementNeedsCheckingBeforeCollectingAgain", Map.of("value1", bill.id())),
                                12, Theme.color(ColorToken.WARNING), false), BorderLayout.CENTER);
                        recovery.add(LocalizedText.action(ui("checkRequest"),
                                "recoverMerchantDiningSettlement", false, this::recover), BorderLayout.EAST);
                        recovery.setVisible(true);
                        recovery.revalidate();
                    }
                    // After a confirmation the list is reloaded. Otherwise the snapshot is fetched
                    // again, the banner is rebuilt from it, and this session is reopened with
                    // fresh data.
                    if (confirmed[0]) load();
                    else run(operations::load, value -> {
                        snapshot = value;
                        render();
                        renderRecovery();
                        open(bill.id());
                    }, ui("refreshingTheSessionAndSavedRequest"));
                }, ui("preparingTheCurrentBill"))));
        root.add(actions, BorderLayout.SOUTH);
        replaceDetail(root);
    }

    /**
     * Shows one order of a session: the item lines, whichever amount fields are present, and the
     * payment history if there is one. Back rebuilds the detail view from the captured bill
     * without fetching again.
     */
    private void order(DiningSessionRecord bill, OrderRecord order) {
        JPanel root = Theme.panel(new BorderLayout(0, 10));
        JPanel heading = Theme.panel(new BorderLayout(8, 0));
        JPanel body = Theme.column();
        heading.add(LocalizedText.action(
                ui("session.6e372d11", Map.of("value1", bill.id())), "backFromDiningOrder", false, () -> {
                    if (!busy) detail(bill);
                }),
                BorderLayout.WEST);
        heading.add(PosIdentity.heading(RecordUi.copy(order.reference(), 18, Theme.INK), true),
                BorderLayout.CENTER);
        root.add(heading, BorderLayout.NORTH);
        Theme.add(body, LocalizedText.copy(
                ui("customer", Map.of("value1", statusText(order.status(), false), "value2", order.date(),
                        "value3", order.customer(), "value4", Money.unit(order.currency()))), 13, Theme.MUTED, false));
        Theme.gap(body, 10);
        for (JsonNode item : order.data.path("items")) {
            JPanel line = RecordUi.card(10);
            // The item name falls back from product_name to product.name to name, and finally to a
            // localized generic item label.
            String name = Json.text(
                    item, "product_name", Json.text(item.path("product"), "name", Json.text(item, "name", ui("item.652bcc3a").render())));
            String variant = OrderRecord.variant(item);
            line.add(RecordUi.copy(
                    name + (variant.isBlank() ? "" : "\n" + variant)
                            + "\n" + OrderRecord.quantity(item) + " × "
                            + OrderRecord.money(item.path("price"), order.currency())
                            + " · " + money(OrderRecord.lineTotal(item), order.currency()), 13, Theme.INK));
            Theme.add(body, line);
            Theme.gap(body, 6);
        }
        JPanel amounts = Theme.panel(new GridLayout(0, 3, 12, 10));
        amounts.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                GridLayout layout = (GridLayout) amounts.getLayout();
                // Fits one to three columns at about 180 pixels each: a width of 400 gives 2, 100
                // gives 1, and 900 is capped at 3.
                int columns = Math.max(1, Math.min(3, amounts.getWidth() / 180));
                if (layout.getColumns() != columns) {
                    layout.setColumns(columns);
                    amounts.revalidate();
                }
            }
        });
        for (String field : List.of("sub_total", "discount", "vat", "delivery_charge", "total", "total_paid", "balance")) {
            // Only fields present and non-null are shown, always in this fixed order.
            if (order.data.hasNonNull(field)) amounts.add(pair(amountLabel(field), UiText.literal(order.amount(field))));
        }
        Theme.add(body, amounts);
        Theme.gap(body, 10);
        JsonNode payments = order.data.path("payments");
        // The payment history heading and rows appear only when payments is a JSON array.
        if (payments.isArray()) {
            Theme.add(body, LocalizedText.label(PREFIX + "paymentHistory", 14, Theme.INK, true));
            for (JsonNode payment : payments) {
                Theme.add(body, LocalizedText.text(RecordUi.copy("", 12, Theme.MUTED),
                        () -> paymentModeText(payment.path("mode").asText("")).render()
                                + " · " + OrderRecord.money(payment.path("amount"), order.currency())
                                + " · " + payment.path("payment_date").asText("")));
                Theme.gap(body, 4);
            }
        }
        root.add(scroller(body), BorderLayout.CENTER);
        replaceDetail(root);
    }

    /**
     * Shows the settled-session result. Done acknowledges the saved result in the background and
     * closes the dialog on success; on failure it shows the error and enables Done again.
     * Afterwards the list card is shown.
     */
    private void confirmed(RecoveryRecord saved) {
        RecordUi.Dialog result = new RecordUi.Dialog(this, ui("sessionClosed"),
                ui("sessionIsConfirmedClosedItsPaymentResultHasBeenSaved",
                        Map.of("value1", saved.payload().path("session_id").asText())),
                "diningSettlementResult");
        LocalizedText.text(result.cancel, ui("close"));
        JButton done = LocalizedText.action(ui("done"), "acknowledgeDiningSettlement", true, () -> {});
        result.footer.add(done);
        done.addActionListener(e -> {
            // The dialog's busy flag stops a second acknowledge while one is in flight.
            if (result.busy()) return;
            result.busy(true);
            done.setEnabled(false);
            WorkspaceUi.background(() -> {
                operations.acknowledge();
                return true;
            }, ok -> {
                result.busy(false);
                result.dispose();
            }, error -> {
                result.busy(false);
                done.setEnabled(true);
                LocalizedText.text(result.message, messageText(error));
                expired.apply(error);
            });
        });
        // The previous flag is restored, not cleared, so when this runs inside the settlement
        // dialog, the outer dialog still counts as open.
        boolean previous = dialogOpen;
        dialogOpen = true;
        try { DiningSessionDialogs.confirmation(result, this); }
        finally { dialogOpen = previous; }
        view("list");
        // Only reloads when no outer dialog is open; inside the settlement flow, the caller
        // reloads after that dialog closes.
        if (!dialogOpen) load();
    }

    private void receipt(DiningSessionRecord bill) {
        receipt(bill, null);
    }

    /**
     * Lets the user tick which orders go on a combined receipt. A null included set ticks every
     * order; otherwise only orders whose id is in the set are ticked, which is how the preview's
     * back action keeps the earlier choice.
     */
    private void receipt(DiningSessionRecord bill, java.util.Set<String> included) {
        if (busy || dialogOpen) return;
        dialogOpen = true;
        RecordUi.Dialog selection = new RecordUi.Dialog(
                this, ui("combinedReceipt"), ui("chooseTheOrdersToIncludeFor", Map.of("value1", bill.table())),
                "diningReceiptSelection");
        List<JCheckBox> choices = new ArrayList<>();
        for (JsonNode order : bill.orders()) {
            OrderRecord record = new OrderRecord(order);
            JCheckBox choice = new JCheckBox(
                    record.reference() + " · " + record.amount("total"), included == null
                            || included.contains(record.id()));
            choice.setName("diningReceiptOrder-" + record.id());
            choice.setOpaque(false);
            choice.setFont(Theme.font(13, false));
            choice.setPreferredSize(new Dimension(300, 44));
            choices.add(choice);
            Theme.add(selection.body, choice);
        }
        JButton preview = LocalizedText.action(ui("preview"), "previewDiningReceipt", true, () -> {});
        selection.footer.add(preview);
        // Preview is enabled again only while at least one box is ticked, re-checked on every box
        // click.
        for (JCheckBox c : choices) c.addActionListener(e -> preview.setEnabled(choices.stream().anyMatch(AbstractButton::isSelected)));
        preview.addActionListener(e -> {
            if (selection.busy()) return;
            // The orders field of the node from bill.data() is replaced with the ticked orders.
            // Index i of choices matches bill.orders() because the boxes were built in that order.
            ObjectNode selected = (ObjectNode) bill.data();
            ArrayNode orders = selected.putArray("orders");
            for (int i = 0; i < choices.size(); i++) if (choices.get(i).isSelected()) orders.add(bill.orders().get(i));
            // With nothing ticked the click does nothing.
            if (orders.isEmpty()) return;
            selection.busy(true);
            preview.setEnabled(false);
            LocalizedText.text(selection.message, ui("preparingCombinedReceipt"));
            // On success the selection dialog closes and the flag clears before the preview opens;
            // on failure the dialog stays open with the error and the button enabled.
            WorkspaceUi.background(() -> receipts.prepareDining(selected), ready -> {
                selection.busy(false);
                selection.dispose();
                dialogOpen = false;
                preview(bill, selected, ready);
            }, error -> {
                selection.busy(false);
                preview.setEnabled(true);
                LocalizedText.text(selection.message, messageText(error));
                expired.apply(error);
            });
        });
        // dialogOpen is cleared in finally once setVisible returns, even if showing the dialog
        // throws.
        DiningSessionDialogs.compact(selection, this);
        try {
            DiningSessionDialogs.fitContent(selection, this);
            selection.setVisible(true);
        } finally {
            dialogOpen = false;
        }
    }

    /**
     * Opens the print preview for the chosen orders. The ids of those orders are kept so that
     * going back can refetch the session and reopen the selection with the same boxes ticked. The
     * panel's busy callback drives busy and the refresh button, so printing blocks other work
     * here.
     */
    private void preview(DiningSessionRecord bill, JsonNode selected, ReceiptOutput.Prepared ready) {
        java.util.Set<String> ids = new HashSet<>();
        for (JsonNode order : selected.path("orders")) ids.add(order.path("id").asText());
        receiptPreview = new CombinedDiningPrintPanel(
                ui("sessionTitle", Map.of("value1", bill.id())), ready,
                () -> receipts.prepareDining(selected), () -> {
                    receiptPreview = null;
                    run(() -> operations.detail(bill.id()), value -> {
                        detail(value);
                        receipt(value, ids);
                    }, ui("refreshingSelectedOrders"));
                }, printers, value -> {
                    busy = value;
                    refresh.setEnabled(!value);
                }, expired::apply);
        replaceDetail(receiptPreview);
    }

    /**
     * Only an open preview needs to pick up the new printer setup.
     */
    public void printersChanged() {
        if (receiptPreview != null) receiptPreview.reload();
    }

    private static JPanel rowAction(JButton button) {
        // A GridBagLayout holder with one component centres the button instead of stretching it to
        // the row height.
        JPanel holder = Theme.panel(new java.awt.GridBagLayout());
        holder.add(button);
        return holder;
    }

    private static String money(BigDecimal value, String currency) {
        return moneyText(value, currency).render();
    }

    /**
     * A null value shows "unavailable"; a blank currency shows the bare amount inside a
     * currency-unavailable message; otherwise the formatted amount is followed by a space and the
     * currency code.
     */
    private static UiText moneyText(BigDecimal value, String currency) {
        return value == null ? ui("unavailable")
                : currency.isBlank()
                        ? ui("currencyUnavailable", Map.of("value1", Money.input(value)))
                        : UiText.literal(Money.format(value, currency) + " " + currency);
    }

    private static String date(String value) {
        // Null or blank timestamps show the localized "unavailable" text instead of being parsed.
        return value != null && !value.isBlank() ? DisplayDates.dateTime(value) : ui("unavailable").render();
    }

    private static UiText messageText(Exception e) {
        // Exceptions without a message fall back to a generic retry text.
        return e.getMessage() == null ? ui("theCurrentInformationCouldNotBeLoadedRetry")
                : UiText.literal(e.getMessage());
    }

    private static void empty(JPanel body, UiText text) {
        // Replaces everything in the panel with one muted message line.
        body.removeAll();
        Theme.add(body, LocalizedText.copy(text, 14, Theme.MUTED, false));
        body.revalidate();
        body.repaint();
    }

    private static JLabel badge(UiText text, Color color) {
        return LocalizedText.text(RecordUi.badge("", color), text);
    }

    private static JPanel pair(UiText heading, UiText value) {
        JPanel panel = Theme.column();
        Theme.add(panel, LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false), heading));
        Theme.gap(panel, 5);
        Theme.add(panel, LocalizedText.copy(value, 14, Theme.INK, false));
        return panel;
    }

    private static UiText statusText(String value, boolean active) {
        // An active session always reads "running", whatever its stored status says.
        if (active) return ui("running");
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "CLOSED" -> ui("closed");
            case "CANCELLED" -> ui("cancelled");
            default -> OrderRecord.titleText(value);
        };
    }

    private static UiText amountLabel(String field) {
        // "total" and any field not listed fall to the default branch and get the total label.
        return ui(switch (field) {
            case "sub_total" -> "subtotal";
            case "discount" -> "discount";
            case "vat" -> "tax";
            case "delivery_charge" -> "delivery";
            case "total_paid" -> "totalPaid";
            case "balance" -> "balance";
            default -> "total";
        });
    }

    private static UiText paymentModeText(String value) {
        // A blank payment mode gets a generic label.
        return value.isBlank() ? ui("payment") : OrderRecord.paymentMethodText(value);
    }

    private static UiText filterText(String value) {
        // Turns the fixed filter values into localized labels; any other value is shown as it is.
        return switch (value) {
            case "All" -> ui("all");
            case "Running" -> ui("running");
            case "Closed" -> ui("closed");
            case "Cancelled" -> ui("cancelled");
            default -> UiText.literal(value);
        };
    }

    private void notice(UiText text) {
        // The field is updated first because the language binding on notice renders from it.
        noticeText = text;
        notice.setText(noticeText.render());
    }

    private void summary(UiText text) {
        summaryText = text;
        summary.setText(summaryText.render());
    }

    private static UiText ui(String suffix) {
        // All keys share PREFIX, so callers pass only the suffix.
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /** True when no background work is running and no dialog is open. */
    public boolean canLeave() {
        // The print preview's busy callback also sets busy, so printing in progress blocks leaving
        // as well.
        return !busy && !dialogOpen;
    }

    /**
     * Marks the panel closed and bumps the generation so callbacks from work still running return
     * early, then closes any open preview; the running work itself is not cancelled.
     */
    @Override public void close() {
        closed = true;
        generation++;
        if (receiptPreview != null) receiptPreview.close();
    }
}
