/*
 * Shows a paged list of recent sales as cards and lets the user print a sale's receipt, open a
 * detail view of one sale, or switch to a returns screen for it. Pages come from the injected
 * PageLoader as JSON with a "content" array and "total_pages". Full orders come from the
 * DetailLoader, and receipts from ReceiptOutput, all run through WorkspaceUi.background with
 * success and failure callbacks. The list, a Detail and a returns screen replace one another as
 * this panel's only child. They share the prepared and confirmedOrders maps, which are cleared on
 * each page load. Generation and request counters let callbacks that finish after a newer load, or
 * after close(), return without touching the UI.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.ui.ReceiptRecoveryActions;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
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
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

final class PosRecentSales extends JPanel {
    /**
     * Prepended by ui() to every message key; render() also uses it directly for the items
     * heading.
     */
    private static final String PREFIX = "desktop.posRecentSales.";

    @FunctionalInterface
    interface PageLoader {
        /**
         * Takes a zero-based page index; load(int) reads only the "content" array and
         * "total_pages" from the returned node.
         */
        JsonNode load(int page) throws Exception;
    }

    @FunctionalInterface
    interface DetailLoader {
        /**
         * Used by loadPrepared only when confirmedOrders has no full order for this id yet.
         */
        OrderRecord load(String orderId) throws Exception;
    }

    /**
     * Result of loadPrepared: receipt holds what ReceiptOutput.prepare returned, and receiptIssue
     * holds the exception if prepare threw, so the order can still be shown without a receipt.
     */
    private record Loaded(OrderRecord order, ReceiptOutput.Prepared receipt, Exception receiptIssue) {}

    private final PageLoader pageLoader;
    private final DetailLoader detailLoader;
    /**
     * Given the Runnable that switches back to the list, builds the returns screen that
     * openReturns shows.
     */
    private final Function<Runnable, PosReturnsScreen> returnScreens;
    private final ReceiptOutput receipts;
    /**
     * Every load, prepare and print failure is passed here; its Boolean result is ignored by this
     * class.
     */
    private final Function<Exception, Boolean> expired;
    /**
     * Optional; when null the detail view hides its choose printer button.
     */
    private final Runnable printerSetup;
    private final JPanel list = Theme.panel(new BorderLayout(0, 14));
    private final JPanel rows = Theme.column();
    private final JLabel status = Theme.label("", 13, Theme.MUTED, false);
    /**
     * Kept next to the label so the status can be rendered again from the same UiText, not from a
     * stale string.
     */
    private UiText statusText = ui("loadingRecentSales");
    private final JButton previous;
    private final JButton next;
    private final JButton refresh;
    /**
     * Cards of the page on screen, walked by listControls to enable or disable each card's
     * buttons.
     */
    private final List<SaleCard> cards = new ArrayList<>();
    /**
     * Cache of printable receipts by order id, read by loadPrepared. Entries are removed when a
     * print fails, when the detail's refresh receipt runs, when returns open for that order, and
     * when a new page loads.
     */
    private final Map<String, Loaded> prepared = new ConcurrentHashMap<>();
    /**
     * Full orders by id from earlier prepares. They take the place of the page summary when
     * loadPrepared runs again and when return eligibility is checked.
     */
    private final Map<String, OrderRecord> confirmedOrders = new ConcurrentHashMap<>();
    private Detail detail;
    private PosReturnsScreen returns;
    private int page;
    /**
     * Bumped by each page load and by close(). Page and card print callbacks capture it and return
     * early if it has changed.
     */
    private int generation;
    private boolean closed;
    /**
     * True while a card's print or recovery action runs; it blocks page loads, opening a detail,
     * and canClose().
     */
    private boolean listBusy;
    private boolean loadingPage;
    /**
     * Starts at 1 so next stays disabled until a page reports its real count.
     */
    private int totalPages = 1;

    PosRecentSales(
        PageLoader pageLoader,
        DetailLoader detailLoader,
        Function<Runnable, PosReturnsScreen> returnScreens,
        ReceiptOutput receipts,
        Function<Exception, Boolean> expired
    ) {
        // Same as the full constructor but with no printer setup action.
        this(pageLoader, detailLoader, returnScreens, receipts, expired, null);
    }

    PosRecentSales(
        PageLoader pageLoader,
        DetailLoader detailLoader,
        Function<Runnable, PosReturnsScreen> returnScreens,
        ReceiptOutput receipts,
        Function<Exception, Boolean> expired,
        Runnable printerSetup
    ) {
        super(new BorderLayout());
        this.pageLoader = pageLoader;
        this.detailLoader = detailLoader;
        this.returnScreens = returnScreens;
        this.receipts = receipts;
        this.expired = expired;
        this.printerSetup = printerSetup;
        setOpaque(false);
        setName("posRecentSales");
        // The label text is produced from statusText whenever LocalizedText renders it, so
        // status() only has to swap statusText.
        LocalizedText.text(status, () -> statusText.render());

        JPanel toolbar = Theme.panel(new BorderLayout());
        // Reloads the current page index; load() itself ignores the click while anything is busy.
        refresh = LocalizedText.action(ui("refresh"), "refreshRecentSales", false, () -> load(page));
        toolbar.add(LoadingIndicator.beside(status));
        toolbar.add(refresh, BorderLayout.EAST);
        list.add(toolbar, BorderLayout.NORTH);

        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(rows, BorderLayout.NORTH);
        list.add(Theme.scroll(holder));

        JPanel paging = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // load() does not bound-check the index. Only listControls' enabled states keep previous
        // at 0 or more and next below totalPages.
        previous = LocalizedText.action(ui("previous"), "recentPrevious", false, () -> load(page - 1));
        next = LocalizedText.action(ui("next"), "recentNext", false, () -> load(page + 1));
        paging.add(previous);
        paging.add(next);
        list.add(paging, BorderLayout.SOUTH);

        add(list);
        // The first page is requested as soon as the panel is built.
        load(0);
    }

    /**
     * Loads page requested and rebuilds the cards. page changes only on success, so after a failed
     * load previous and next still count from the last page shown.
     */
    private void load(int requested) {
        // A second load while one runs is dropped rather than queued.
        if (closed || listBusy || loadingPage) return;
        // The new version makes callbacks of any earlier load return early when they arrive.
        int version = ++generation;
        loadingPage = true;
        listControls();
        status(ui("loadingRecentSales"));
        WorkspaceUi.background(
            status,
            () -> pageLoader.load(requested),
            data -> {
                // A callback from an older load, or one arriving after close(), leaves the current
                // page untouched.
                if (closed || version != generation) return;
                page = requested;
                rows.removeAll();
                cards.clear();
                // Both caches are tied to the cards being replaced, so they are emptied with them.
                prepared.clear();
                confirmedOrders.clear();
                // A missing "content" field yields Jackson's missing node, which iterates as empty
                // and leads to the no sales message below.
                for (JsonNode value : data.path("content")) {
                    OrderRecord order = new OrderRecord(value);
                    SaleCard card = new SaleCard(order);
                    cards.add(card);
                    Theme.add(rows, card);
                    Theme.gap(rows, 12);
                }
                // Each card adds a card and a gap, so a count of zero means the page had no
                // orders.
                if (rows.getComponentCount() == 0) {
                    Theme.add(rows, LocalizedText.copy(ui("noSalesToShowYet"), 14, Theme.MUTED, false));
                }
                loadingPage = false;
                // Example: "total_pages" 3 while on page index 2 gives 2 + 1 < 3 false, so next is
                // disabled. A missing field counts as one page.
                totalPages = data.path("total_pages").asInt(1);
                // The status shows the page number one-based, so index 0 reads as page 1.
                status(ui("recentSalesPage", Map.of("value1", page + 1)));
                listControls();
                rows.revalidate();
                rows.repaint();
            },
            ex -> {
                if (closed || version != generation) return;
                // Clearing loadingPage before listControls re-enables the buttons; page keeps its
                // previous value.
                loadingPage = false;
                status(WorkspaceUi.errorText(ex));
                listControls();
                expired.apply(ex);
            }
        );
    }

    /**
     * Refused while the list, a page load, a detail or returns is busy, so an in-flight action is
     * never hidden.
     */
    private void open(OrderRecord summary) {
        if (closed || listBusy || loadingPage || !canClose()) return;
        // Closing the old Detail bumps its request counter so its pending callbacks do nothing.
        if (detail != null) detail.close();
        detail = new Detail(summary);
        removeAll();
        add(detail);
        revalidate();
        repaint();
    }

    /**
     * Returns to the list; used by the detail's back button and handed to the returns screen. It
     * refuses while canClose() is false.
     */
    private void listing() {
        if (!canClose()) return;
        if (detail != null) {
            detail.close();
            detail = null;
        }
        if (returns != null) {
            returns.close();
            returns = null;
        }
        // Runs before showing the list so cards pick up return eligibility and pending receipts
        // learned while another view was open.
        listControls();
        removeAll();
        add(list);
        revalidate();
        repaint();
    }

    /**
     * Shows the returns screen for one order, from a card or from the detail. A Detail that was
     * open stays referenced until listing() closes it.
     */
    private void openReturns(String orderId) {
        if (closed || !canClose()) return;
        // Dropping both entries makes the next receipt or detail request prepare from a freshly
        // loaded order.
        prepared.remove(orderId);
        confirmedOrders.remove(orderId);
        returns = returnScreens.apply(this::listing);
        returns.lookup(orderId);
        removeAll();
        add(returns);
        revalidate();
        repaint();
    }

    /**
     * False while any card action runs or while the open detail or returns screen reports itself
     * busy.
     */
    boolean canClose() {
        return !listBusy
            && (detail == null || detail.canClose())
            && (returns == null || returns.canClose());
    }

    /**
     * Bumping generation makes every pending list and card print callback return early; detail and
     * returns are closed for their own callbacks.
     */
    void close() {
        closed = true;
        generation++;
        if (detail != null) detail.close();
        if (returns != null) returns.close();
    }

    /**
     * Cached entries are reused only while their receipt reports current(). A known full order is
     * reused, otherwise it is fetched. A failure in prepare is kept in Loaded, while a failure in
     * detailLoader propagates to the caller's failure callback.
     */
    private Loaded loadPrepared(String orderId) throws Exception {
        Loaded cached = prepared.get(orderId);
        if (cached != null && cached.receipt().current()) return cached;
        OrderRecord order = confirmedOrders.get(orderId);
        if (order == null) order = detailLoader.load(orderId);
        try {
            return new Loaded(order, receipts.prepare(order.data), null);
        } catch (Exception issue) {
            return new Loaded(order, null, issue);
        }
    }

    /**
     * The full order is stored whatever the receipt outcome, but only printable receipts are
     * cached, so a missing or unprintable receipt is prepared again next time.
     */
    private void remember(Loaded loaded) {
        confirmedOrders.put(loaded.order().id(), loaded.order());
        if (loaded.receipt() != null && loaded.receipt().printable()) prepared.put(loaded.order().id(), loaded);
    }

    /**
     * Statuses STAGED, CANCELLED and DELETED rule out a return; any other status text, blank
     * included, allows it.
     */
    private static boolean returnAllowed(OrderRecord order) {
        return !Set.of("STAGED", "CANCELLED", "DELETED").contains(order.text("status"));
    }

    /**
     * Example: page 0 with totalPages 1 disables both previous and next even when nothing is busy.
     */
    private void listControls() {
        boolean enabled = !closed && !listBusy && !loadingPage;
        refresh.setEnabled(enabled);
        previous.setEnabled(enabled && page > 0);
        next.setEnabled(enabled && page + 1 < totalPages);
        for (SaleCard card : cards) card.controls(enabled);
    }

    /**
     * Prints a card's receipt in two background steps, prepare and then print, holding listBusy
     * across both so no other list action can start in between.
     */
    private void print(SaleCard card) {
        if (closed || listBusy || loadingPage || !canClose()) return;
        listBusy = true;
        listControls();
        message(card.message, ui("preparingReceipt"));
        // The card's feedback area stays visible after its first print attempt.
        card.feedback.setVisible(true);
        card.revalidate();
        // Read, not incremented, so a print does not invalidate the current page; only close() can
        // change it, since load is blocked while listBusy.
        int version = generation;
        WorkspaceUi.background(
            card.message,
            () -> loadPrepared(card.order.id()),
            loaded -> {
                if (closed || version != generation) return;
                // Stored even when the receipt is missing, so the full order's status drives the
                // card's return button.
                remember(loaded);
                // Set before the checks below so the card's recovery actions and controls() see
                // the latest receipt.
                card.document = loaded.receipt();
                if (loaded.receipt() == null) {
                    listBusy = false;
                    message(card.message, ui(
                        "receiptUnavailable",
                        Map.of("value1", WorkspaceUi.errorText(loaded.receiptIssue()))
                    ));
                    listControls();
                    expired.apply(loaded.receiptIssue());
                    return;
                }
                // An unprintable receipt shows its own description and the print step is skipped.
                if (!loaded.receipt().printable()) {
                    listBusy = false;
                    message(card.message, loaded.receipt().descriptionText());
                    listControls();
                    return;
                }
                message(card.message, ui("sendingReceiptToTheSavedPrinter"));
                WorkspaceUi.background(
                    card.message,
                    loaded.receipt()::print,
                    outcome -> {
                        if (closed || version != generation) return;
                        listBusy = false;
                        message(card.message, UiText.literal(outcome));
                        listControls();
                    },
                    ex -> {
                        if (closed || version != generation) return;
                        listBusy = false;
                        // The cached receipt is discarded so the next attempt prepares a new one
                        // rather than retrying the one that failed.
                        prepared.remove(card.order.id());
                        message(card.message, LocalizedProblem.text(ex));
                        listControls();
                        expired.apply(ex);
                    }
                );
            },
            ex -> {
                if (closed || version != generation) return;
                listBusy = false;
                message(card.message, WorkspaceUi.errorText(ex));
                listControls();
                expired.apply(ex);
            }
        );
    }

    /**
     * One card per order on the current page, built from the page summary; its buttons call back
     * into the enclosing panel.
     */
    private final class SaleCard extends Theme.Rounded {
        final OrderRecord order;
        final JButton receipt;
        final JButton details;
        final JButton returnItems;
        final JTextArea message = RecordUi.copy("", 12, RecordUi.SECONDARY);
        final JPanel feedback;
        /**
         * Last receipt prepared for this card, or null before any print attempt; read by the
         * recovery actions and by controls().
         */
        ReceiptOutput.Prepared document;
        final ReceiptRecoveryActions recovery;

        SaleCard(OrderRecord order) {
            super(ColorToken.CARD, ColorToken.BORDER_NORMAL, 18);
            this.order = order;
            setName("recentSaleCard-" + order.id());
            setLayout(new BorderLayout(0, 10));
            setBorder(Theme.pad(13, 14));

            JPanel evidence = Theme.column();
            JLabel state = RecordUi.badge("", RecordUi.statusColor(order.text("status")));
            LocalizedText.text(state, order.statusText());
            // Status badge, date and id sit on one wrapping row built by flow().
            Theme.add(evidence, flow(6,
                state,
                Theme.label(order.date(), 12, RecordUi.SECONDARY, false),
                LocalizedText.text(Theme.label("", 12, RecordUi.SECONDARY, false), ui("id", Map.of("value1", order.id())))
            ));
            Theme.gap(evidence, 5);
            JLabel payment = RecordUi.badge("", RecordUi.statusColor(order.paymentLabel()));
            LocalizedText.text(payment, order.paymentText());
            Theme.add(evidence, flow(8, Theme.label(order.amount("total"), 21, Theme.INK, true), payment));
            String description = order.text("order_desc");
            if (!description.isBlank()) {
                Theme.gap(evidence, 8);
                JLabel text = Theme.label(description, 14, Theme.INK, true);
                text.setToolTipText(description);
                // A zero minimum width and a maximum height equal to the preferred height let a
                // long description shrink sideways without growing taller.
                text.setMinimumSize(new Dimension(0, text.getPreferredSize().height));
                text.setMaximumSize(new Dimension(Integer.MAX_VALUE, text.getPreferredSize().height));
                Theme.add(evidence, text);
            }
            Theme.gap(evidence, 7);
            // Json.number may give null, and the checks below then leave out the quantity suffix.
            BigDecimal quantity = Json.number(order.data.path("total_qty"));
            JLabel customerText = Theme.label("", 13, RecordUi.SECONDARY, false);
            // Example: total_qty 2.50 becomes "2.5" with the "items" text, and 1.00 uses "item"
            // because compareTo ignores scale. Zero, negative or missing quantities show the
            // customer text alone.
            LocalizedText.text(customerText, () -> order.customerText().render()
                + (quantity != null && quantity.signum() > 0
                    ? " · " + quantity.stripTrailingZeros().toPlainString()
                    + ui(quantity.compareTo(BigDecimal.ONE) == 0 ? "item" : "items").render()
                    : ""));
            // The bound action copies the label's rendered text into its tooltip, so a clipped
            // customer line stays readable.
            LocalizedText.bind(customerText, "tooltip", () -> customerText.setToolTipText(customerText.getText()));
            customerText.setMinimumSize(new Dimension(0, customerText.getPreferredSize().height));
            customerText.setMaximumSize(new Dimension(Integer.MAX_VALUE, customerText.getPreferredSize().height));
            Theme.add(evidence, customerText);
            // Checks the raw "reference" field, while the shown text comes from order.reference().
            if (!order.text("reference").isBlank()) {
                Theme.gap(evidence, 4);
                JLabel text = LocalizedText.text(
                    Theme.label("", 12, RecordUi.SECONDARY, false),
                    ui("ref", Map.of("value1", order.reference()))
                );
                text.setMinimumSize(new Dimension(0, text.getPreferredSize().height));
                LocalizedText.bind(text, "tooltip", () -> text.setToolTipText(text.getText()));
                text.setMaximumSize(new Dimension(Integer.MAX_VALUE, text.getPreferredSize().height));
                Theme.add(evidence, text);
            }
            add(evidence, BorderLayout.NORTH);

            receipt = LocalizedText.action(
                ui("receipt"),
                "recentReceipt-" + order.id(),
                true,
                () -> PosRecentSales.this.print(this)
            );
            details = LocalizedText.action(
                ui("details"),
                "recentOrder-" + order.id(),
                false,
                () -> open(order)
            );
            returnItems = LocalizedText.action(
                ui("return"),
                "recentReturn-" + order.id(),
                false,
                () -> {
                    // Checked again at click time against the full order when one has been loaded,
                    // since its status may differ from the page summary.
                    if (returnAllowed(confirmedOrders.getOrDefault(order.id(), order))) openReturns(order.id());
                }
            );
            // Initial visibility uses the summary; controls() updates it later from
            // confirmedOrders.
            returnItems.setVisible(returnAllowed(order));

            JPanel bottom = Theme.column();
            Theme.add(bottom, flow(8, receipt, details, returnItems));
            message.setName("recentReceiptStatus-" + order.id());
            feedback = LoadingIndicator.beside(message);
            // Hidden until the card's first print attempt shows it.
            feedback.setVisible(false);
            Theme.add(bottom, feedback);
            // Card recovery actions reuse the list-wide listBusy flag, so while one runs every
            // card, refresh and paging button is disabled.
            recovery = new ReceiptRecoveryActions(
                () -> document,
                message,
                busy -> {
                    listBusy = busy;
                    listControls();
                },
                PosRecentSales.this::listControls,
                expired::apply
            );
            Theme.add(bottom, recovery);
            add(bottom, BorderLayout.SOUTH);
        }

        /**
         * Called by listControls for every card. The receipt button is hidden while the card's
         * document has a pending value, leaving the recovery actions in its place.
         */
        void controls(boolean enabled) {
            boolean pending = document != null && document.pending() != null;
            receipt.setVisible(!pending);
            receipt.setEnabled(enabled);
            details.setEnabled(enabled);
            recovery.refresh(!enabled);
            // Uses the full order when known, so a card can lose its return button after a print
            // loads a non-returnable status.
            boolean allowed = returnAllowed(confirmedOrders.getOrDefault(order.id(), order));
            returnItems.setVisible(allowed);
            returnItems.setEnabled(enabled && allowed);
        }

        /**
         * Caps height at the preferred height so the card does not stretch vertically to fill
         * spare space, while width can still grow.
         */
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /**
     * Puts the children on one WrapLayout panel, so they wrap onto more rows when the panel is
     * narrow.
     */
    private static JPanel flow(int gap, Component... children) {
        JPanel panel = Theme.panel(new WrapLayout(gap));
        for (Component child : children) {
            panel.add(child);
        }
        // Rows wrap with the width, so a resize also changes the parent's preferred height.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                panel.revalidate();
                if (panel.getParent() != null) panel.getParent().revalidate();
            }
        });
        return panel;
    }

    /**
     * A FlowLayout whose preferred and minimum sizes include the extra rows created by wrapping,
     * which plain FlowLayout does not report.
     */
    private static final class WrapLayout extends FlowLayout {
        WrapLayout(int gap) {
            super(LEFT, gap, 2);
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            return size(target);
        }

        @Override
        public Dimension minimumLayoutSize(Container target) {
            // Same as the preferred size, so containers never squeeze the wrapped rows below the
            // height they need.
            return size(target);
        }

        /**
         * Measures wrapped rows against the width available: the target's own width, else the
         * nearest ancestor with a width, else 600 before anything is laid out.
         */
        private Dimension size(Container target) {
            // Holds the AWT tree lock while reading child sizes, as Swing layout managers do.
            synchronized (target.getTreeLock()) {
                int width = target.getWidth();
                for (Container at = target; width <= 0 && at.getParent() != null; ) {
                    at = at.getParent();
                    width = at.getWidth();
                }
                if (width <= 0) width = 600;
                Insets insets = target.getInsets();
                // Example: width 300 with no insets and hgap 8 gives limit 284. Children 120, 120
                // and 60 wide: 120 + 8 + 120 = 248 fits, then 248 + 8 + 60 = 316 wraps the third.
                // The result is width 248 + 16 = 264 and height row1 + 2 + row2 + 4.
                int limit = Math.max(1, width - insets.left - insets.right - 2 * getHgap());
                int rowWidth = 0;
                int rowHeight = 0;
                int totalHeight = 0;
                int maxWidth = 0;
                for (Component child : target.getComponents()) {
                    // Hidden children, such as a card's hidden return button, take no room.
                    if (!child.isVisible()) continue;
                    Dimension d = child.getPreferredSize();
                    // The rowWidth > 0 check puts a child wider than the limit on a row of its own
                    // instead of wrapping before every child.
                    if (rowWidth > 0 && rowWidth + getHgap() + d.width > limit) {
                        totalHeight += rowHeight + getVgap();
                        maxWidth = Math.max(maxWidth, rowWidth);
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    rowWidth += (rowWidth == 0 ? 0 : getHgap()) + d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
                return new Dimension(
                    Math.max(maxWidth, rowWidth) + insets.left + insets.right + 2 * getHgap(),
                    totalHeight + rowHeight + insets.top + insets.bottom + 2 * getVgap()
                );
            }
        }
    }

    /**
     * Detail view for one sale, with its own busy flag and request counter, separate from the
     * list's listBusy and generation.
     */
    private final class Detail extends JPanel {
        private final String orderId;
        private final JLabel heading = LocalizedText.text(Theme.label("", 27, Theme.INK, true), ui("sale"));
        private final JTextArea message = LocalizedText.copy(
            ui("loadingReceiptDetails"),
            13,
            Theme.MUTED,
            false
        );
        private final JPanel content = Theme.column();
        private final JButton back;
        private final JButton print;
        private final JButton returnItems;
        private final JButton refreshReceipt;
        private final JButton choosePrinter;
        private final ReceiptRecoveryActions recovery;
        private ReceiptOutput.Prepared receipt;
        /**
         * Null until the full order arrives; controls() keeps the return button disabled until
         * then.
         */
        private OrderRecord loadedOrder;
        private boolean busy;
        private boolean closedDetail;
        /**
         * Bumped by each load, print and close(); callbacks drop their result when it no longer
         * matches their ticket.
         */
        private int request;

        Detail(OrderRecord summary) {
            super(new BorderLayout(0, 16));
            setOpaque(false);
            setName("posRecentSaleDetail");
            orderId = summary.id();
            JPanel top = Theme.panel(new BorderLayout(12, 0));
            // The button is disabled while busy, and listing() also checks canClose().
            back = LocalizedText.action(ui("recentSales"), "recentSaleBack", false, PosRecentSales.this::listing);
            top.add(back, BorderLayout.WEST);
            top.add(heading);
            add(top, BorderLayout.NORTH);
            JPanel holder = new WorkspaceUi.WidthPanel();
            holder.add(content, BorderLayout.NORTH);
            add(Theme.scroll(holder));
            JPanel footer = Theme.column();
            Theme.add(footer, LoadingIndicator.beside(message));
            // Recovery actions read the current receipt through the supplier and toggle this
            // view's busy flag, not the list's.
            recovery = new ReceiptRecoveryActions(
                () -> receipt,
                message,
                diagnosticsBusy -> {
                    busy = diagnosticsBusy;
                    controls();
                },
                this::controls,
                expired::apply
            );
            Theme.add(footer, recovery);
            // Starts empty; the action buttons are added in display order below.
            JPanel actions = flow(8);
            choosePrinter = LocalizedText.action(ui("choosePrinter"), "recentChoosePrinter", false, () -> {
                if (!busy && printerSetup != null) printerSetup.run();
            });
            choosePrinter.setVisible(printerSetup != null);
            actions.add(choosePrinter);
            // Removing only the cached receipt makes loadPrepared prepare again from the known
            // full order without fetching it.
            refreshReceipt = LocalizedText.action(ui("refreshReceipt"), "recentRefreshReceipt", false, () -> {
                if (busy) return;
                prepared.remove(orderId);
                load();
            });
            actions.add(refreshReceipt);
            returnItems = LocalizedText.action(
                ui("returnExchange"),
                "recentReturn",
                false,
                () -> openReturns(orderId)
            );
            // Both stay disabled until load() finishes and controls() applies the real state.
            returnItems.setEnabled(false);
            actions.add(returnItems);
            print = LocalizedText.action(ui("printReceipt"), "recentPrintReceipt", true, this::print);
            print.setEnabled(false);
            actions.add(print);
            Theme.add(footer, actions);
            add(footer, BorderLayout.SOUTH);
            // The summary is drawn first with complete false, showing a loading line until the
            // full order arrives.
            render(summary, false);
            load();
        }

        /**
         * Loads or reuses the full order and its receipt, then redraws. It is ignored while busy
         * or after close().
         */
        private void load() {
            if (busy || closedDetail) return;
            busy = true;
            controls();
            int ticket = ++request;
            WorkspaceUi.background(
                message,
                () -> loadPrepared(orderId),
                loaded -> {
                    if (closedDetail || ticket != request) return;
                    remember(loaded);
                    busy = false;
                    loadedOrder = loaded.order();
                    receipt = loaded.receipt();
                    render(loadedOrder, true);
                    if (receipt != null) {
                        message(message, receipt.descriptionText());
                    } else {
                        // A null or blank exception message gives ".", otherwise ": " plus the
                        // message is appended to the text.
                        String detail = loaded.receiptIssue().getMessage();
                        message(message, ui(
                            "receiptUnavailable.7e5fe66d",
                            Map.of("value1", detail == null || detail.isBlank() ? "." : ": " + detail)
                        ));
                        expired.apply(loaded.receiptIssue());
                    }
                    controls();
                },
                ex -> {
                    if (closedDetail || ticket != request) return;
                    busy = false;
                    message(message, LocalizedProblem.text(ex));
                    controls();
                    expired.apply(ex);
                }
            );
        }

        /**
         * Redraws heading, totals and item lines. Unless complete is true and "items" is a JSON
         * array, it stops after the loading line.
         */
        private void render(OrderRecord order, boolean complete) {
            LocalizedText.text(heading, ui("sale.a6cc2f1d", Map.of("value1", order.id())));
            content.removeAll();
            Theme.add(content, Theme.label(
                OrderRecord.money(order.data.path("total"), order.currency()),
                30,
                Theme.INK,
                true
            ));
            Theme.gap(content, 8);
            Theme.add(content, LocalizedText.text(
                Theme.label("", 13, Theme.MUTED, false),
                () -> order.reference() + " · " + order.date() + " · " + order.statusText().render()
            ));
            Theme.gap(content, 6);
            Theme.add(content, LocalizedText.text(
                Theme.label("", 13, Theme.INK, true),
                () -> order.customerText().render() + " · " + order.paymentText().render()
            ));
            Theme.gap(content, 20);
            if (!complete || !order.data.path("items").isArray()) {
                Theme.add(content, LocalizedText.copy(
                    ui("loadingItemsAndThePrintableReceipt"),
                    13,
                    Theme.MUTED,
                    false
                ));
                content.revalidate();
                content.repaint();
                return;
            }
            Theme.add(content, LocalizedText.label(PREFIX + "items.fb8e7a1a", 15, Theme.INK, true));
            Theme.gap(content, 8);
            for (JsonNode item : order.data.path("items")) {
                JPanel row = Theme.panel(new BorderLayout(12, 0));
                row.setBorder(Theme.pad(10, 0));
                String title = Json.text(item, "product_name", "");
                String variant = OrderRecord.variant(item);
                JPanel words = Theme.column();
                Theme.add(words, LocalizedText.text(
                    Theme.label("", 14, Theme.INK, true),
                    title.isBlank() ? ui("product") : UiText.literal(title)
                ));
                if (!variant.isBlank()) {
                    Theme.gap(words, 4);
                    Theme.add(words, Theme.label(variant, 12, Theme.MUTED, false));
                }
                row.add(words);
                // A null line total is shown as a dash instead of an amount.
                BigDecimal amount = OrderRecord.lineTotal(item);
                row.add(
                    LocalizedText.text(
                        Theme.label("", 13, Theme.INK, true),
                        ui("itemS", Map.of(
                            "value1",
                            OrderRecord.quantity(item),
                            "value2",
                            amount == null ? "—" : Money.format(amount, order.currency())
                        ))
                    ),
                    BorderLayout.EAST
                );
                Theme.add(content, row);
                JSeparator line = new JSeparator();
                line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
                Theme.add(content, line);
            }
            content.revalidate();
            content.repaint();
        }

        /**
         * For an unprintable receipt only its description is shown and busy is never set.
         */
        private void print() {
            if (busy || receipt == null) return;
            if (!receipt.printable()) {
                message(message, receipt.descriptionText());
                return;
            }
            busy = true;
            controls();
            message(message, ui("sendingReceiptToTheSavedPrinter"));
            // The new ticket also makes any older pending callback of this view return early.
            int ticket = ++request;
            WorkspaceUi.background(
                message,
                receipt::printText,
                outcome -> {
                    if (closedDetail || ticket != request) return;
                    busy = false;
                    message(message, outcome);
                    // After a successful print the button label changes to print again.
                    LocalizedText.text(print, ui("printReceiptAgain"));
                    controls();
                },
                ex -> {
                    if (closedDetail || ticket != request) return;
                    busy = false;
                    message(message, LocalizedProblem.text(ex));
                    controls();
                }
            );
        }

        private void controls() {
            back.setEnabled(!busy);
            // Uses the same status rule as returnAllowed, but only once the full order is loaded.
            boolean returnAllowed = loadedOrder != null && !Set.of("STAGED", "CANCELLED", "DELETED")
                .contains(loadedOrder.text("status"));
            returnItems.setEnabled(!busy && returnAllowed);
            print.setEnabled(!busy && receipt != null && receipt.printable());
            // The print button is hidden only while a prepared receipt has a pending value.
            print.setVisible(receipt == null || receipt.pending() == null);
            recovery.refresh(busy);
            refreshReceipt.setEnabled(!busy);
            choosePrinter.setEnabled(!busy);
        }

        boolean canClose() {
            return !busy;
        }

        /**
         * Marks the view closed and bumps request so every pending callback returns without
         * updating it.
         */
        void close() {
            closedDetail = true;
            request++;
        }
    }

    private void status(UiText text) {
        // Stores the text before rendering so later renders by the status label use it.
        statusText = text;
        status.setText(text.render());
    }

    private static void message(JTextArea component, UiText text) {
        LocalizedText.text(component, text);
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    /**
     * Same as ui(String) but with values for the key's placeholders, such as "value1".
     */
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
