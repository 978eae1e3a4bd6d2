/*
 * Shows one saved sales order in a Swing panel. It fetches the order's detail in the background
 * through SalesOperations, then fills a header (title, status badges, command buttons, notices)
 * and a body of tabs (items and payments, activity, summary). A generation counter drops results
 * from superseded or closed requests. A busy flag keeps commands disabled and blocks reloads while
 * a load or default print runs. Header and body each rebuild on resize when the panel's width
 * crosses a threshold (1160 and 1040 pixels). Update, share, resend and both print paths pass
 * through open or printWithDefaults, which act only once a detail is loaded.
 */
package com.alnomex.desktop.features.sales.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The owner must call close when the screen is discarded; after that every pending callback and
 * command returns early.
 */
final class OrderDetailsScreen extends JPanel implements AutoCloseable {
    private final SalesOperations service;
    private final String id;
    private final Runnable back;
    private final Runnable changed;
    /**
     * Receives the loaded detail when the print button passes the open guard.
     */
    private final Consumer<SalesOperations.Detail> print;
    /**
     * Every load or default-print failure is passed here; the returned Boolean is ignored by this
     * class.
     */
    private final Function<Exception, Boolean> expired;
    private final ProductImages images;
    private final JLabel title = Theme.label("", 23, Theme.INK, true);
    private final JLabel meta = Theme.label("", 11, RecordUi.SECONDARY, false);
    private final JTextArea notices = RecordUi.copy("", 12, Theme.color(ColorToken.URGENCY_WARNING));
    private final JPanel body = Theme.panel(new BorderLayout(12, 0));
    private final JPanel header = Theme.column();
    private final JPanel heading = Theme.panel(new BorderLayout(12, 0));
    private final JPanel identity = Theme.panel(new BorderLayout(10, 0));
    private final JPanel titleBlock = Theme.column();
    private final JPanel titleLine = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    private final JPanel commands = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final JPanel wideActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    private final JButton backButton;
    private final JButton update;
    private final JButton printButton;
    private final JButton share;
    private final JButton resend;
    private final JButton refresh;
    /**
     * Handles update, share and resend, and reports its own busy and showing state, which busy()
     * and open consult.
     */
    private final OrderActions actions;
    /**
     * Null while loading, after a failed load and after close; every command and button-enabling
     * step checks it first.
     */
    private SalesOperations.Detail detail;
    // Bumped for each request so results of superseded background work are ignored.
    private int generation;
    /**
     * Set only by close; load, open, printWithDefaults and the deferred scroll reset all return
     * early once it is true.
     */
    private boolean closed;
    /**
     * True from the start of a load or default print until its result arrives; blocks back,
     * Escape, refresh and open.
     */
    private boolean busy;
    /**
     * Boxed so null means no header layout has been chosen yet; layoutHeader compares it with
     * Objects.equals.
     */
    private Boolean wideHeader;
    private static final String PREFIX = "sales.orderDetailsScreen.";
    /**
     * Null until remotePrinting supplies an action, and while null the remote printer button stays
     * hidden.
     */
    private Consumer<SalesOperations.Detail> remotePrint;
    /**
     * Updated only when a detail is present, so during a reload it keeps the value from the
     * previous order.
     */
    private boolean remoteReceiptEligible;
    /**
     * This and the next two fields are read by the LocalizedText bindings, so reassigning them
     * changes what later language refreshes render.
     */
    private UiText titleText = ui("orderDetails");
    private UiText metaText = ui("loadingSavedOrder");
    private Supplier<String> noticeText = () -> "";
    /**
     * Built in a field initializer, before the constructor body runs, and starts hidden.
     */
    private final JButton remotePrinter = LocalizedText.action(
            ui("remotePrinter"),
            "orderRemotePrint",
            false,
            () -> {
                // The null check covers clicks that happen before remotePrinting has set an
                // action.
                if (remotePrint != null) open(remotePrint);
            });

    /**
     * Uses the sales-history label for the back button.
     */
    OrderDetailsScreen(
            SalesOperations service,
            String id,
            Runnable back,
            Runnable changed,
            Consumer<SalesOperations.Detail> print,
            Function<Exception, Boolean> expired,
            AssetSource assets) {
        this(
                service,
                id,
                back,
                changed,
                print,
                expired,
                ui("salesHistory"),
                assets);
    }

    /**
     * Builds and wires every component, then starts the first load. Constructing the screen
     * therefore immediately sends a background request for the order.
     */
    OrderDetailsScreen(
            SalesOperations service,
            String id,
            Runnable back,
            Runnable changed,
            Consumer<SalesOperations.Detail> print,
            Function<Exception, Boolean> expired,
            UiText backText,
            AssetSource assets) {
        super(new BorderLayout(0, 8));
        this.service = service;
        this.id = id;
        this.back = back;
        this.changed = changed;
        this.print = print;
        this.expired = expired;
        images = new ProductImages(assets);
        actions = new OrderActions(this, service);
        setName("orderDetailsScreen");
        setOpaque(false);
        setBorder(Theme.pad(10, 16));
        // Checks only this screen's own busy field, so leaving is blocked during a load or default
        // print.
        backButton =
                LocalizedText.action(
                        backText,
                        "orderBack",
                        false,
                        () -> {
                            if (!busy) back.run();
                        });
        update =
                LocalizedText.action(
                        ui("updateStatus"),
                        "orderUpdateStatus",
                        false,
                        () -> open(actions::update));
        printButton =
                LocalizedText.action(ui("print"), "orderPrint", true, () -> open(print));
        share =
                LocalizedText.action(
                        ui("share"), "orderShare", false, () -> open(actions::share));
        resend =
                LocalizedText.action(
                        ui("resendReceipt"), "orderResend", false, () -> open(actions::resend));
        // Refresh calls load directly; load itself ignores the call while busy or closed.
        refresh =
                LocalizedText.action(ui("refresh"), "refreshOrder", false, this::load);
        update.setIcon(new Theme.Glyph("check", 15, RecordUi.SECONDARY));
        printButton.setIcon(new Theme.Glyph("printer", 15, ColorToken.ACTION_ON_PRIMARY));
        share.setIcon(new Theme.Glyph("arrow", 15, RecordUi.SECONDARY));
        resend.setIcon(new Theme.Glyph("receipt", 15, RecordUi.SECONDARY));
        refresh.setIcon(new Theme.Glyph("refresh", 15, RecordUi.SECONDARY));
        // Each button keeps its natural width but gets a fixed height of 40.
        for (JButton button : new JButton[] {backButton, update, printButton, share, resend, refresh}) compact(button);
        commands.add(update);
        commands.add(printButton);
        commands.add(remotePrinter);
        // Stays hidden until remotePrinterState finds both a remote action and a receipt document.
        remotePrinter.setVisible(false);
        commands.add(share);
        commands.add(resend);
        // Caps the row height at 40 so it does not stretch vertically; remotePrinterState raises
        // the cap to 44 while the remote button shows.
        commands.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        titleLine.add(title);
        Theme.add(titleBlock, titleLine);
        Theme.gap(titleBlock, 2);
        Theme.add(titleBlock, meta);
        identity.add(backButton, BorderLayout.WEST);
        identity.add(titleBlock);
        // These bindings re-run their suppliers, so title, meta and notices follow the current
        // field values whenever text is refreshed.
        LocalizedText.text(title, () -> titleText.render());
        LocalizedText.text(meta, () -> metaText.render());
        LocalizedText.bind(meta, "tooltip", () -> meta.setToolTipText(metaText.render()));
        LocalizedText.text(notices, () -> noticeText.get());
        LocalizedText.bind(notices, "tooltip", () -> notices.setToolTipText(noticeText.get()));
        LocalizedText.bind(remotePrinter, "tooltip", this::remotePrinterTooltip);
        LocalizedText.bind(update, "tooltip", this::actionTooltips);
        LocalizedText.bind(share, "tooltip", this::actionTooltips);
        LocalizedText.bind(resend, "tooltip", this::actionTooltips);
        // Notices stay hidden until setNotice receives non-blank text.
        notices.setVisible(false);
        // At this point the width is still 0, so the narrow layout is built first; the resize
        // listener switches to wide later if needed.
        layoutHeader();
        add(header, BorderLayout.NORTH);
        add(body);
        addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        layoutHeader();
                    }
                });
        // Escape applies the same busy guard as the back button.
        WorkspaceUi.shortcut(
                this,
                "ESCAPE",
                "backToHistory",
                () -> {
                    if (!busy) back.run();
                });
        // Runs last because load calls setBusy, identity and state, and those touch the components
        // built above.
        load();
    }

    /**
     * Only the height is changed, so longer localized labels still get their full width.
     */
    private static void compact(JButton button) {
        Dimension preferred = button.getPreferredSize();
        button.setPreferredSize(new Dimension(preferred.width, 40));
    }

    /**
     * Chooses the header layout from the panel's width. At 1200 pixels the commands and refresh
     * sit to the right of the title in one row. At 900 pixels refresh sits beside the title and
     * the commands drop to a row below. Notices always come last.
     */
    private void layoutHeader() {
        boolean next = getWidth() >= 1160;
        // Skips the rebuild when the mode is unchanged and the header already has content.
        if (Objects.equals(wideHeader, next) && header.getComponentCount() > 0) return;
        wideHeader = next;
        // All three containers are cleared because commands and refresh move between them, and a
        // Swing component can have only one parent.
        header.removeAll();
        heading.removeAll();
        wideActions.removeAll();
        heading.add(identity);
        if (next) {
            wideActions.add(commands);
            wideActions.add(refresh);
            heading.add(wideActions, BorderLayout.EAST);
        } else {
            heading.add(refresh, BorderLayout.EAST);
        }
        Theme.add(header, heading);
        // In narrow mode the commands get their own row below the heading.
        if (!next) {
            Theme.gap(header, 5);
            Theme.add(header, commands);
        }
        Theme.gap(header, 4);
        Theme.add(header, notices);
        header.revalidate();
        header.repaint();
    }

    /**
     * Stores the texts in the fields used by the language bindings, renders them now, and rebuilds
     * the badge row. A null order shows the title alone, which is how loading and failure states
     * appear.
     */
    private void identity(UiText headingText, UiText detailText, OrderRecord order) {
        titleText = headingText;
        metaText = detailText;
        title.setText(titleText.render());
        meta.setText(metaText.render());
        // Repeats the meta text as a tooltip so a truncated line can still be read.
        meta.setToolTipText(meta.getText());
        // Clears the badges left from a previous render before adding new ones.
        titleLine.removeAll();
        titleLine.add(title);
        if (order != null) {
            // Badge colour is chosen from the raw status and payment label, while the badge text
            // is the localized value upper-cased in the app locale.
            JLabel status = RecordUi.badge("", RecordUi.statusColor(order.text("status")));
            JLabel payment = RecordUi.badge("", RecordUi.statusColor(order.paymentLabel()));
            LocalizedText.text(
                    status, () -> order.statusText().render().toUpperCase(AppLocale.locale()));
            LocalizedText.text(
                    payment, () -> order.paymentText().render().toUpperCase(AppLocale.locale()));
            titleLine.add(status);
            titleLine.add(payment);
        }
        titleLine.revalidate();
        titleLine.repaint();
    }

    /**
     * True if either this screen or its OrderActions helper has work in progress.
     */
    boolean busy() {
        return busy || actions.busy();
    }

    /**
     * Can be called before or after the detail loads; remotePrinterState works out the button's
     * state from whatever is present.
     */
    void remotePrinting(Consumer<SalesOperations.Detail> action) {
        remotePrint = action;
        remotePrinterState();
    }

    /**
     * The remote button is visible only with both an action and a receipt-type document, and
     * enabled only when idle with a detail loaded. The height cap follows visibility, and
     * layoutHeader is then asked to rebuild, which it does only if the width mode changed.
     */
    private void remotePrinterState() {
        if (detail != null) {
            remoteReceiptEligible = detail.order().documentType().equals("RECEIPT");
        }
        remotePrinter.setVisible(remotePrint != null && remoteReceiptEligible);
        remotePrinter.setEnabled(!busy && detail != null);
        remotePrinterTooltip();
        commands.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, remotePrinter.isVisible() ? 44 : 40));
        layoutHeader();
    }

    /**
     * Chooses the tooltip by whether a detail is loaded.
     */
    private void remotePrinterTooltip() {
        remotePrinter.setToolTipText(
                ui(detail == null ? "refreshingThisReceipt" : "printThisReceiptThroughAPairedPrintStation").render());
    }

    /**
     * With no detail, all three tooltips keep their previous text. The update tooltip prefers the
     * server's status issue; otherwise it explains that the order is terminal or that permission
     * is needed. Share shows the link's reason when unavailable. Resend shows the service's
     * notification issue when there is one.
     */
    private void actionTooltips() {
        if (detail == null) return;
        OrderRecord order = detail.order();
        SalesOperations.ShareLink link = detail.shareLink();
        update.setToolTipText(
                !detail.statusIssue().isBlank()
                        ? detail.statusIssue()
                        : ui(order.terminal()
                                        ? "thisOrderCanNoLongerBeUpdatedHere"
                                        : "requiresPermissionToUpdateOrders")
                                .render());
        share.setToolTipText(
                link.available()
                        ? ui("shareThePublicOrderDocument").render()
                        : link.reason());
        resend.setToolTipText(
                service.notificationIssue().isBlank()
                        ? ui("sendTheSavedReceipt").render()
                        : service.notificationIssue());
    }

    /**
     * Forwards to the owner's change callback for code that holds this screen.
     */
    void changed() {
        changed.run();
    }

    /**
     * Forwards to the expired handler and discards its result.
     */
    void error(Exception error) {
        expired.apply(error);
    }

    /**
     * The flag is stored first so remotePrinterState reads the new value. Every command is first
     * enabled only when idle with a detail; then, when idle and loaded, each is refined. For
     * example, with the update permission and a terminal order, update stays disabled.
     */
    private void setBusy(boolean value) {
        busy = value;
        refresh.setEnabled(!value);
        remotePrinterState();
        for (JButton b : new JButton[] {update, printButton, share, resend}) {
            b.setEnabled(!value && detail != null);
        }
        if (detail != null && !value) {
            OrderRecord order = detail.order();
            update.setEnabled(
                    detail.context().access().updateOrders()
                            && !order.terminal()
                            && detail.statusIssue().isBlank());
            SalesOperations.ShareLink link = detail.shareLink();
            share.setEnabled(link.available());
            // Resend visibility changes only here, so while busy it keeps whatever the previous
            // detail set.
            resend.setVisible(
                    detail.context().access().resendReceipts()
                            && !order.text("status").equals("DELETED"));
            // Enabling depends only on the service's notification issue, not on the order.
            resend.setEnabled(service.notificationIssue().isBlank());
            actionTooltips();
            // The resend label is rebuilt to include the order's document name.
            LocalizedText.text(
                    resend,
                    ui("resend", Map.of("value1", order.documentNameText())));
        }
    }

    /**
     * Takes a new generation, clears the detail and images, marks busy, and shows a placeholder
     * title and loading card. It then fetches the detail off the event thread. On success it
     * stores the detail, renders it, and clears busy. On failure it shows an unavailable message
     * that includes the exception text, and passes the error to expired.
     */
    void load() {
        if (closed || busy) return;
        // Example: this request captures 3; if close or a later request moves generation to 4
        // first, both callbacks below see the mismatch and do nothing.
        int request = ++generation;
        detail = null;
        setBusy(true);
        images.clear();
        identity(ui("order", Map.of("value1", id)), ui("loadingSavedOrder"), null);
        state(ui("loadingOrder", Map.of("value1", id)));
        WorkspaceUi.background(
                meta,
                () -> service.detail(id),
                loaded -> {
                    if (closed || generation != request) return;
                    detail = loaded;
                    render();
                    // Runs after detail is assigned, so the per-action enabling in setBusy sees
                    // the new order.
                    setBusy(false);
                },
                ex -> {
                    if (closed || generation != request) return;
                    detail = null;
                    // With detail null this re-enables refresh but leaves every order command
                    // disabled.
                    setBusy(false);
                    identity(ui("order", Map.of("value1", id)), ui("orderUnavailable"), null);
                    // Hides notices left over from a previous order.
                    notices.setVisible(false);
                    // An exception with no message contributes an empty string.
                    state(ui("refreshToTryAgainOrReturnToSalesHistory",
                            Map.of("value1", Objects.toString(ex.getMessage(), ""))));
                    expired.apply(ex);
                });
    }

    /**
     * Also refuses while the actions helper already has something showing, so two action flows
     * cannot overlap.
     */
    private void open(Consumer<SalesOperations.Detail> action) {
        if (closed || busy || detail == null || actions.showing()) return;
        action.accept(detail);
    }

    /**
     * Marks busy and shows a progress notice while the order prints through the default route. A
     * non-empty result is appended to the notices that existed before printing started. An empty
     * result hands control to selectPrinter. A failure replaces the notice with the error message
     * and passes the error to expired.
     */
    void printWithDefaults(DocumentPrintView.Factory printing, Runnable selectPrinter) {
        if (closed || busy || detail == null) return;
        OrderRecord order = detail.order();
        int request = ++generation;
        // Keeps the pre-print notice supplier so the result can be appended after it rather than
        // after the progress text.
        Supplier<String> priorNotice = noticeText;
        setBusy(true);
        notices.setVisible(true);
        notices.setName("orderPrintProgress");
        setNotice(() -> ui("preparingYourSavedDocumentAndReceiptPrinter").render());
        WorkspaceUi.background(
                printButton,
                () -> printing.printDefault(order),
                outcome -> {
                    if (closed || request != generation) return;
                    setBusy(false);
                    // Example: prior "Low stock" plus result "Sent" gives "Low stock\nSent"; if
                    // either is blank there is no newline.
                    String result = outcome.orElse("");
                    setNotice(
                            () -> {
                                String prior = priorNotice.get();
                                return prior
                                        + (prior.isBlank() || result.isBlank() ? "" : "\n")
                                        + result;
                            });
                    // An empty Optional means no default print happened, so the caller is asked to
                    // choose a printer.
                    if (outcome.isEmpty()) selectPrinter.run();
                },
                error -> {
                    if (closed || request != generation) return;
                    setBusy(false);
                    setNotice(() -> Objects.toString(error.getMessage(), ""));
                    expired.apply(error);
                });
    }

    /**
     * Stores the supplier so language refreshes rebuild the text, and shows the area only when the
     * current value is non-blank.
     */
    private void setNotice(Supplier<String> text) {
        noticeText = text;
        String value = noticeText.get();
        notices.setText(value);
        notices.setToolTipText(value);
        notices.setVisible(!value.isBlank());
    }

    /**
     * Replaces the body with a single message card; callers use it for the loading and failure
     * states.
     */
    private void state(UiText text) {
        // The last render's resize listener is removed, so a resize cannot rebuild its old tabs
        // over this message.
        for (ComponentListener listener : body.getComponentListeners()) {
            body.removeComponentListener(listener);
        }
        body.removeAll();
        JPanel state = RecordUi.card(24);
        state.add(LocalizedText.copy(text, 14, RecordUi.SECONDARY, false), BorderLayout.NORTH);
        body.add(state);
        body.revalidate();
        body.repaint();
    }

    /**
     * Fills the header from the loaded order, then builds the tabs. The summary is a third tab
     * when narrow and a fixed east column when the panel is at least 1040 pixels wide. A body
     * resize listener re-runs that choice.
     */
    private void render() {
        OrderRecord order = detail.order();
        body.removeAll();
        identity(
                ui("order", Map.of("value1", order.id())),
                UiText.literal(
                        order.date()
                                + "  ·  "
                                + order.reference()
                                + "  ·  "
                                + Money.unit(order.currency())),
                order);
        setNotice(
                () -> {
                    String local = order.localizedNotices();
                    // The supplier may run again after a reload or close has cleared detail, hence
                    // the null check.
                    String provider = detail == null ? "" : detail.notice();
                    return local
                            + (local.isBlank() || provider.isBlank() ? "" : " · ")
                            + provider;
                });
        JTabbedPane tabs = new JTabbedPane();
        tabs.setName("orderTabs");
        tabs.setFont(Theme.font(13, true));
        JScrollPane itemsView = scrolled(itemsAndPayments(order));
        itemsView.setName("orderItems");
        JScrollPane activityView = scrolled(activity(order));
        // Titles start empty and are filled by tabTitles, which the language binding also re-runs.
        tabs.addTab("", itemsView);
        tabs.addTab("", activityView);
        JScrollPane summary = scrolled(summary(order));
        summary.setName("orderSummary");
        // Sets the summary's width when it is shown as the east column.
        summary.setPreferredSize(new Dimension(316, 100));
        // Looks tabs up by component because the summary tab's presence, and so the indexes,
        // change with the layout.
        Runnable tabTitles =
                () -> {
                    int itemsAt = tabs.indexOfComponent(itemsView);
                    int activityAt = tabs.indexOfComponent(activityView);
                    int summaryAt = tabs.indexOfComponent(summary);
                    if (itemsAt >= 0) tabs.setTitleAt(itemsAt, ui("itemsPayments").render());
                    if (activityAt >= 0) tabs.setTitleAt(activityAt, ui("activity").render());
                    if (summaryAt >= 0) tabs.setTitleAt(summaryAt, ui("summaryCustomer").render());
                };
        LocalizedText.bind(tabs, "titles", tabTitles);
        // A one-element array gives the lambda mutable state; the empty body forces the first run
        // to lay out either way.
        boolean[] wide = {false};
        Runnable layout =
                () -> {
                    // Uses the whole screen's width, although it is triggered by resizes of the
                    // body.
                    boolean next = getWidth() >= 1040;
                    if (next == wide[0] && body.getComponentCount() > 0) return;
                    wide[0] = next;
                    body.removeAll();
                    int summaryAt = tabs.indexOfComponent(summary);
                    if (next) {
                        // The summary must leave the tab pane before it can be added to the body.
                        if (summaryAt >= 0) tabs.removeTabAt(summaryAt);
                        body.add(tabs);
                        body.add(summary, BorderLayout.EAST);
                    } else {
                        if (summaryAt < 0) tabs.addTab("", summary);
                        body.add(tabs);
                    }
                    tabTitles.run();
                    body.revalidate();
                    body.repaint();
                    // Deferred so all three views scroll back to the top after the new layout has
                    // settled; skipped if the screen closed meanwhile.
                    SwingUtilities.invokeLater(
                            () -> {
                                if (closed) return;
                                for (JScrollPane pane : new JScrollPane[] {summary, itemsView, activityView}) {
                                    pane.getViewport().setViewPosition(new Point());
                                }
                            });
                };
        // Drops the listener from any earlier render so only this render's layout reacts to
        // resizes.
        for (ComponentListener listener : body.getComponentListeners()) {
            body.removeComponentListener(listener);
        }
        body.addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        layout.run();
                    }
                });
        layout.run();
        body.revalidate();
        body.repaint();
    }

    /**
     * Builds two cards. Items shows one row per entry, with image, name, variant, quantity times
     * price, optional VAT and entry-type lines, and a line total. Payment records lists manual
     * payments before online ones, followed by any corrections.
     */
    private JPanel itemsAndPayments(OrderRecord order) {
        JPanel rows = Theme.column();
        JPanel items =
                section(
                        ui("itemsSold"),
                        ui("lineItems", Map.of("value1", order.data.path("items").size())));
        JPanel content = Theme.column();
        if (order.data.path("items").isEmpty()) {
            Theme.add(
                    content,
                    LocalizedText.copy(
                            ui("noItemDetailsWereReturnedForThisOrder"),
                            13,
                            Theme.MUTED,
                            false));
        }
        for (JsonNode item : order.data.path("items")) {
            JPanel row = Theme.panel(new BorderLayout(12, 0));
            row.setBorder(Theme.pad(10, 0));
            String savedName = Json.text(item, "product_name");
            UiText nameTextValue =
                    savedName.isBlank() ? ui("unnamedProduct") : UiText.literal(savedName);
            String name = nameTextValue.render();
            ProductImages.Thumbnail thumbnail = new ProductImages.Thumbnail(name);
            thumbnail.setPreferredSize(new Dimension(40, 40));
            JPanel picture = Theme.panel(new GridBagLayout());
            picture.add(thumbnail);
            row.add(picture, BorderLayout.WEST);
            // Passes the image field as the fallback argument when product_image is not used.
            images.load(Json.text(item, "product_image", Json.text(item, "image")), thumbnail);
            JPanel text = Theme.column();
            JTextArea nameText = LocalizedText.copy(nameTextValue, 14, Theme.INK, true);
            // Names longer than 70 characters get two rows.
            nameText.setRows(name.length() > 70 ? 2 : 1);
            Theme.add(text, nameText);
            Theme.gap(text, 3);
            String variant = OrderRecord.variant(item);
            // Example: variant "Large" and quantity 2 give "Large  ·  2 × " followed by the
            // formatted price; with no variant the prefix is dropped.
            Theme.add(
                    text,
                    Theme.label(
                            (variant.isBlank() ? "" : variant + "  ·  ")
                                    + OrderRecord.quantity(item)
                                    + " × "
                                    + OrderRecord.money(item.path("price"), order.currency()),
                            12,
                            RecordUi.SECONDARY,
                            false));
            // The VAT line appears only when vat is present; the exempt label is added only when
            // vat_exempted is true.
            if (item.hasNonNull("vat")) {
                Theme.add(
                        text,
                        LocalizedText.text(
                                Theme.label("", 11, Theme.MUTED, false),
                                ui(
                                        "vat",
                                        Map.of(
                                                "value1",
                                                OrderRecord.money(item.path("vat"), order.currency()),
                                                "value2",
                                                item.path("vat_exempted").asBoolean()
                                                        ? ui("exempt")
                                                        : ""))));
            }
            // Entries whose type is missing or SALE get no label; any other type is shown in the
            // danger colour.
            if (item.hasNonNull("entry_type") && !Json.text(item, "entry_type").equals("SALE")) {
                Theme.add(
                        text,
                        LocalizedText.text(
                                Theme.label(
                                        "",
                                        11,
                                        Theme.color(ColorToken.ORDER_DANGER),
                                        true),
                                OrderRecord.titleText(Json.text(item, "entry_type"))));
            }
            row.add(text);
            BigDecimal total = OrderRecord.lineTotal(item);
            // A null line total is shown as an em dash.
            row.add(
                    Theme.label(
                            total == null ? "—" : Money.format(total, order.currency()),
                            14,
                            Theme.INK,
                            true),
                    BorderLayout.EAST);
            Theme.add(content, row);
            JSeparator separator = new JSeparator();
            separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
            Theme.add(content, separator);
        }
        items.add(content);
        block(rows, items);
        Theme.gap(rows, 10);
        JPanel payments =
                section(
                        ui("paymentRecords"),
                        ui("recordedPaymentsAndTheirStatus"));
        JPanel paymentRows = Theme.column();
        // Counts rows across both arrays so the placeholder appears only when neither array has
        // entries.
        int count = 0;
        for (String field : List.of("manual_payments", "online_payments")) {
            for (JsonNode payment : order.data.path(field)) {
                count++;
                JPanel row = Theme.panel(new BorderLayout(12, 0));
                row.setBorder(Theme.pad(8, 0));
                JPanel text = Theme.column();
                String mode = Json.text(payment, "payment_mode");
                // A blank mode falls back to a generic label that depends on which array the
                // payment came from.
                UiText modeText =
                        mode.isBlank()
                                ? ui(field.equals("online_payments") ? "onlinePayment" : "payment")
                                : OrderRecord.paymentMethodText(mode);
                Theme.add(
                        text,
                        LocalizedText.text(Theme.label("", 14, Theme.INK, true), modeText));
                Theme.gap(text, 3);
                // Uses customer_reference when reference is missing.
                String reference =
                        Json.text(payment, "reference", Json.text(payment, "customer_reference"));
                Theme.add(
                        text,
                        LocalizedText.text(
                                Theme.label("", 12, RecordUi.SECONDARY, false),
                                reference.isBlank()
                                        ? ui("referenceNotRecorded")
                                        : UiText.literal(reference)));
                Theme.add(
                        text,
                        Theme.label(
                                DisplayDates.dateTime(
                                        DisplayDates.paymentDate(payment, field.equals("online_payments"))),
                                11,
                                Theme.MUTED,
                                false));
                row.add(text);
                JPanel amount = Theme.column();
                Theme.add(
                        amount,
                        Theme.label(
                                OrderRecord.money(
                                        payment.path("amount"),
                                        Money.paymentCurrency(payment, order.currency())),
                                14,
                                Theme.INK,
                                true));
                Theme.gap(amount, 3);
                String status = Json.text(payment, "status");
                JLabel statusBadge = RecordUi.badge("", RecordUi.statusColor(status));
                LocalizedText.text(statusBadge, OrderRecord.titleText(status));
                Theme.add(
                        amount,
                        statusBadge);
                row.add(amount, BorderLayout.EAST);
                Theme.add(paymentRows, row);
            }
        }
        if (count == 0) {
            Theme.add(
                    paymentRows,
                    LocalizedText.copy(
                            ui("noSeparatePaymentRecordsWereReturnedReferToTheSaved"),
                            13,
                            Theme.MUTED,
                            false));
        }
        // Each correction adds its own spaced line; a blank reason shows a localized placeholder.
        for (JsonNode correction : order.data.path("manual_payment_corrections")) {
            Theme.gap(paymentRows, 8);
            String reason = Json.text(correction, "reason");
            Theme.add(
                    paymentRows,
                    LocalizedText.copy(
                            ui(
                                    "paymentCorrected",
                                    Map.of(
                                            "value1",
                                            Json.text(correction, "payment_reference"),
                                            "value2",
                                            reason.isBlank()
                                                    ? ui("noReasonRecorded")
                                                    : reason,
                                            "value3",
                                            OrderRecord.date(correction.path("corrected_at")))),
                            13,
                            Theme.color(ColorToken.ORDER_DANGER),
                            false));
        }
        payments.add(paymentRows);
        block(rows, payments);
        return rows;
    }

    /**
     * Builds the summary, customer and sale-context cards. Every info line goes through addInfo,
     * so blank values simply leave their line out.
     */
    private JPanel summary(OrderRecord order) {
        JPanel rows = Theme.column();
        JPanel summary = section(ui("orderSummary"), order.documentNameText());
        JPanel amounts = Theme.column();
        Theme.add(amounts, Theme.label(order.amount("total"), 25, Theme.BLUE, true));
        Theme.gap(amounts, 10);
        String[][] fields = {
            {"total_paid", "paid"},
            {"balance", "balance"},
            {"subtotal", "subtotal"},
            {"total_discount", "discount"},
            {"loyalty_discount", "rewards"},
            {"vat", "vat.ddfd2d9e"},
            {"delivery_charge", "delivery"},
            {"delivery_vat", "deliveryVat"},
            {"delivery_refunded_amount", "deliveryRefunded"}
        };
        for (String[] field : fields) {
            // Paid and balance always get a line even when missing from the data; other amounts
            // appear only when present and non-null, so an order without loyalty_discount has no
            // rewards line.
            if (!order.data.hasNonNull(field[0]) && !Set.of("total_paid", "balance").contains(field[0])) {
                continue;
            }
            // The VAT heading takes the applied rate as a " · " suffix when a rate is present, and
            // an empty value otherwise.
            UiText heading =
                    field[0].equals("vat")
                            ? ui(
                                    field[1],
                                    Map.of(
                                            "value1",
                                            order.data.hasNonNull("applied_vat_rate")
                                                    ? " · "
                                                            + Money.percent(
                                                                    Json.number(
                                                                            order.data.path(
                                                                                    "applied_vat_rate")))
                                                    : ""))
                            : ui(field[1]);
            JPanel line = Theme.panel(new BorderLayout(14, 0));
            line.add(
                    LocalizedText.text(Theme.label("", 12, RecordUi.SECONDARY, false), heading));
            line.add(
                    Theme.label(order.amount(field[0]), 13, Theme.INK, true),
                    BorderLayout.EAST);
            Theme.add(amounts, line);
            Theme.gap(amounts, 8);
        }
        summary.add(amounts);
        block(rows, summary);
        Theme.gap(rows, 10);
        JPanel customer = section(ui("customer"), order.customerText());
        JPanel info = Theme.column();
        OrderRecord.Contact contact = order.contact();
        // Email is shown only when non-blank and not flagged by internalEmail.
        if (!OrderRecord.internalEmail(contact.email()) && !contact.email().isBlank()) addInfo(info, ui("email"), contact.email());
        addInfo(info, ui("phone"), contact.phone());
        addInfo(info, ui("customerNote"), order.text("customer_message"));
        JsonNode address = order.data.path("delivery_address");
        if (address.isObject()) {
            List<String> parts = new ArrayList<>();
            // Non-blank parts are kept in this order and joined with commas; if every part is
            // blank the joined text is empty and addInfo skips the line.
            for (String key : List.of("address", "city", "state", "country", "post_code", "landmark")) {
                if (!Json.text(address, key).isBlank()) parts.add(Json.text(address, key));
            }
            addInfo(info, ui("deliveryAddress"), String.join(", ", parts));
        }
        JsonNode pickup = order.data.path("pickup_address");
        if (pickup.isObject()) {
            addInfo(
                    info,
                    ui("pickupLocation"),
                    Stream.of(
                                    Json.text(pickup, "name"),
                                    Json.text(pickup, "address"),
                                    Json.text(pickup, "city"))
                            .filter(value -> !value.isBlank())
                            .collect(Collectors.joining(", ")));
        }
        // Relies on addInfo skipping blanks: when nothing was added, a placeholder is shown
        // instead.
        if (info.getComponentCount() == 0) {
            Theme.add(
                    info,
                    LocalizedText.text(
                            Theme.label("", 12, Theme.MUTED, false),
                            ui("noCustomerContactSaved")));
        }
        customer.add(info);
        block(rows, customer);
        Theme.gap(rows, 10);
        JPanel context = section(ui("saleContext"), ui("recordedWithThisOrder"));
        JPanel facts = Theme.column();
        addInfo(facts, ui("channel"), Json.text(order.data.path("channel"), "channel_name"));
        String cashier = OrderRecord.name(order.data.path("staff"), "");
        // Cashier always shows a line, using the not-recorded text when no name is found.
        addInfo(facts, ui("cashier"), cashier.isBlank() ? ui("notRecorded") : UiText.literal(cashier));
        addInfo(facts, ui("platform"), order.text("platform"));
        addInfo(facts, ui("register"), order.text("register_id"));
        // Uses the outlet's name, with outlet_id as the fallback; the station line below follows
        // the same pattern.
        addInfo(facts, ui("outlet"), Json.text(order.data.path("outlet"), "name", order.text("outlet_id")));
        addInfo(facts, ui("station"), Json.text(order.data.path("station"), "station_name", order.text("station_id")));
        // Only pickup and doorstep map to labels; any other value gives an empty literal, and the
        // line is omitted.
        addInfo(
                facts,
                ui("fulfilment"),
                switch (order.text("delivery_option")) {
                    case "pickup" -> ui("pickup");
                    case "doorstep" -> ui("delivery");
                    default -> UiText.literal("");
                });
        addInfo(facts, ui("deliveryService"), Json.text(order.data.path("delivery_service"), "name"));
        addInfo(facts, ui("diningSession"), order.text("dining_session_id"));
        addInfo(facts, ui("diningTable"), order.text("table_no"));
        context.add(facts);
        block(rows, context);
        return rows;
    }

    /**
     * Lists when the order was placed, then each logged status with its time, then the
     * cancellation reason and related return when present, and finally what receipts were
     * requested at checkout.
     */
    private JPanel activity(OrderRecord order) {
        JPanel rows = Theme.column();
        JPanel card =
                section(
                        ui("orderActivity"),
                        ui("savedEventsAndAuditInformation"));
        JPanel entries = Theme.column();
        addInfo(entries, ui("orderPlaced"), order.date());
        for (JsonNode event : order.data.path("log_entries")) {
            addInfo(
                    entries, OrderRecord.titleText(Json.text(event, "status")), OrderRecord.date(event.path("datetime")));
        }
        addInfo(entries, ui("cancellationReason"), order.text("cancel_reason"));
        addInfo(entries, ui("relatedReturnedOrder"), order.text("returned_order_id"));
        // Stays not-recorded unless the email flag exists. For example, email true with no SMS
        // flag gives requested and not recorded.
        UiText receipt = ui("notRecorded");
        if (order.data.hasNonNull("send_customer_email_receipt")) {
            receipt =
                    ui(
                            "emailSms",
                            Map.of(
                                    "value1",
                                    ui(order.data.path("send_customer_email_receipt").asBoolean()
                                            ? "requested"
                                            : "notRequested"),
                                    "value2",
                                    order.data.hasNonNull("send_customer_sms_receipt")
                                            ? ui(order.data.path("send_customer_sms_receipt").asBoolean()
                                                    ? "requested"
                                                    : "notRequested")
                                            : ui("notRecorded")));
        }
        addInfo(entries, ui("receiptRequestedAtCheckout"), receipt);
        card.add(entries);
        block(rows, card);
        return rows;
    }

    /**
     * Builds a card with the title on the left and the subtitle on the right; callers' plain add
     * calls put their content in the card's center.
     */
    private static JPanel section(UiText title, UiText subtitle) {
        JPanel card = RecordUi.card(16);
        ((BorderLayout) card.getLayout()).setVgap(8);
        JPanel heading = Theme.panel(new BorderLayout(10, 0));
        heading.add(
                LocalizedText.text(Theme.label("", 16, Theme.INK, true), title));
        JLabel context =
                LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false), subtitle);
        LocalizedText.bind(context, "tooltip", () -> context.setToolTipText(subtitle.render()));
        heading.add(
                context,
                BorderLayout.EAST);
        card.add(heading, BorderLayout.NORTH);
        return card;
    }

    /**
     * Left alignment keeps the stacked cards flush within the column.
     */
    private static void block(JPanel parent, JPanel card) {
        card.setAlignmentX(LEFT_ALIGNMENT);
        parent.add(card);
    }

    /**
     * Null values become an empty literal and are therefore skipped.
     */
    private static void addInfo(JPanel panel, UiText name, String value) {
        addInfo(panel, name, UiText.literal(Objects.toString(value, "")));
    }

    /**
     * Renders the value once, in the current language, to decide whether to show the line at all.
     * A blank value omits both the label and the value, so a later language change never adds or
     * removes lines.
     */
    private static void addInfo(JPanel panel, UiText name, UiText value) {
        String rendered = value.render();
        if (rendered.isBlank()) {
            return;
        }
        JPanel pair = Theme.column();
        Theme.add(pair, LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false), name));
        Theme.gap(pair, 5);
        Theme.add(pair, LocalizedText.copy(value, 14, Theme.INK, false));
        Theme.add(panel, pair);
        Theme.gap(panel, 10);
    }

    /**
     * Puts the panel at the top of a holder so short content keeps its natural height inside the
     * scroll pane.
     */
    private static JScrollPane scrolled(JPanel panel) {
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(panel, BorderLayout.NORTH);
        return Theme.scroll(holder);
    }

    /**
     * Every text key in this screen shares the same prefix.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * Marks the screen closed and moves generation on, so any pending load or print callback drops
     * its result. It then releases images and actions and removes the body's resize listeners so
     * nothing rebuilds the emptied body.
     */
    @Override
    public void close() {
        closed = true;
        generation++;
        detail = null;
        images.close();
        actions.close();
        for (ComponentListener listener : body.getComponentListeners()) {
            body.removeComponentListener(listener);
        }
        body.removeAll();
    }
}
