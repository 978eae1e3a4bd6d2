/*
 * Shows recent sales as a paged list of cards, and swaps this panel's content between that list, a
 * Detail view for one sale and a returns screen. Page loads and receipt work are handed to
 * WorkspaceUi.background with success and failure callbacks. Each callback first checks a captured
 * counter, so it does nothing once a newer page load or close() has moved on. Two maps, cleared on
 * each page load, share fetched orders and printable receipts between the cards and the detail
 * view. The closed, listBusy and loadingPage flags gate every action, and listControls mirrors
 * them onto the buttons.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.Money;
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
     * Returns a body whose "content" array supplies one order per card and whose "total_pages"
     * bounds the Next button; pages are zero-based.
     */
    @FunctionalInterface interface PageLoader { JsonNode load(int page) throws Exception; }
    @FunctionalInterface interface DetailLoader { OrderRecord load(String orderId) throws Exception; }

    private final PageLoader pageLoader;
    private final DetailLoader detailLoader;
    private final Function<Runnable, PosReturnsScreen> returnScreens;
    private final ReceiptOutput receipts;
    /**
     * Given every failure from a page load, order fetch or receipt preparation; its Boolean result
     * is not read here.
     */
    private final Function<Exception, Boolean> expired;
    private final JPanel list = Theme.panel(new BorderLayout(0, 14));
    private final JPanel rows = Theme.column();
    private final JLabel status = Theme.label("Loading recent sales…", 13, Theme.MUTED, false);
    private final JButton previous, next, refresh;
    private final List<SaleCard> cards = new ArrayList<>();
    /**
     * Order id to a Loaded whose receipt is printable; only remember adds entries, so orders with
     * failed or non-printable receipts are prepared again each time.
     */
    private final Map<String, Loaded> prepared = new ConcurrentHashMap<>();
    /**
     * Order id to the full order fetched by detailLoader. Cards consult it so a status learned
     * after listing, such as CANCELLED, hides Return.
     */
    private final Map<String, OrderRecord> confirmedOrders = new ConcurrentHashMap<>();
    private Detail detail;
    private PosReturnsScreen returns;
    /**
     * generation is bumped by load and close; print captures it without bumping, so a later page
     * load or close discards print callbacks. totalPages starts at 1 so Next stays disabled until
     * a page reports more.
     */
    private int page, totalPages = 1, generation;
    private boolean closed, listBusy, loadingPage;

    PosRecentSales(PageLoader pageLoader, DetailLoader detailLoader, Function<Runnable, PosReturnsScreen> returnScreens,
            ReceiptOutput receipts, Function<Exception, Boolean> expired) {
        super(new BorderLayout());
        this.pageLoader = pageLoader;
        this.detailLoader = detailLoader;
        this.returnScreens = returnScreens;
        this.receipts = receipts;
        this.expired = expired;
        setOpaque(false);
        setName("posRecentSales");
        JPanel header = Theme.panel(new BorderLayout());
        refresh = WorkspaceUi.action("Refresh", "refreshRecentSales", false, () -> load(page));
        header.add(LoadingIndicator.beside(status));
        header.add(refresh, BorderLayout.EAST);
        list.add(header, BorderLayout.NORTH);
        JPanel host = new WorkspaceUi.WidthPanel();
        host.add(rows, BorderLayout.NORTH);
        list.add(Theme.scroll(host));
        JPanel pager = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        previous = WorkspaceUi.action("← Previous", "recentPrevious", false, () -> load(page - 1));
        next = WorkspaceUi.action("Next →", "recentNext", false, () -> load(page + 1));
        pager.add(previous);
        pager.add(next);
        list.add(pager, BorderLayout.SOUTH);
        add(list);
        // Page 0 is shown to the user as "Page 1".
        load(0);
    }

    /**
     * Only one page load or card print runs at a time. Because of that, the generation check
     * mainly guards against callbacks arriving after close().
     */
    private void load(int requested) {
        if (closed || listBusy || loadingPage) return;
        int operation = ++generation; loadingPage = true; listControls();
        status.setText("Loading recent sales…");
        WorkspaceUi.background(status, () -> pageLoader.load(requested), body -> {
            // page changes only on success, so a failed Next leaves the old page and its buttons
            // in place. The caches are cleared because they belong to the cards being replaced.
            if (closed || operation != generation) return; page = requested; rows.removeAll(); cards.clear(); prepared.clear(); confirmedOrders.clear();
            for (JsonNode raw : body.path("content")) { OrderRecord record = new OrderRecord(raw); SaleCard card = new SaleCard(record); cards.add(card); Theme.add(rows, card); Theme.gap(rows, 12); }
            if (rows.getComponentCount() == 0) Theme.add(rows, WorkspaceUi.copy("No sales to show yet.", 14, Theme.MUTED));
            // A missing total_pages counts as one page. For example, page 0 with total_pages 3
            // enables Next, since 0 + 1 < 3, and disables Previous.
            loadingPage = false; totalPages = body.path("total_pages").asInt(1); status.setText("Recent sales · Page " + (page + 1)); listControls(); rows.revalidate(); rows.repaint();
        }, failure -> { if (closed || operation != generation) return; loadingPage = false; status.setText(WorkspaceUi.error(failure)); listControls(); expired.apply(failure); });
    }

    /**
     * Refuses while a busy detail or returns screen could not be closed, so in-flight work is not
     * discarded.
     */
    private void open(OrderRecord record) {
        if (closed || listBusy || loadingPage || !canClose()) return;
        if (detail != null) detail.close(); detail = new Detail(record); removeAll(); add(detail); revalidate(); repaint();
    }

    /**
     * Used as the Back action and as the returns screen's exit callback; it does nothing while
     * canClose is false.
     */
    private void listing() {
        if (!canClose()) return;
        if (detail != null) { detail.close(); detail = null; }
        if (returns != null) { returns.close(); returns = null; }
        listControls();
        removeAll(); add(list); revalidate(); repaint();
    }

    /**
     * The cached order and receipt are dropped, so a later receipt or detail request fetches the
     * order again through detailLoader.
     */
    private void openReturns(String orderId) {
        if (closed || !canClose()) return;
        prepared.remove(orderId);
        confirmedOrders.remove(orderId);
        returns = returnScreens.apply(this::listing); returns.lookup(orderId);
        removeAll(); add(returns); revalidate(); repaint();
    }

    boolean canClose() { return !listBusy && (detail == null || detail.canClose()) && (returns == null || returns.canClose()); }

    /**
     * Bumping generation makes pending list and print callbacks return early; detail.close does
     * the same for the detail's own counter.
     */
    void close() { closed = true; generation++; if (detail != null) detail.close(); if (returns != null) returns.close(); }

    /**
     * A cache hit skips the network entirely. A failure to fetch the order propagates to the
     * caller's failure callback, while a failure in receipts.prepare is kept in the Loaded, so the
     * order can still be shown.
     */
    private Loaded loadPrepared(String orderId) throws Exception {
        Loaded existing = prepared.get(orderId);
        if (existing != null) return existing;
        OrderRecord order = confirmedOrders.get(orderId);
        if (order == null) order = detailLoader.load(orderId);
        try { return new Loaded(order, receipts.prepare(order.data), null); }
        catch (Exception e) { return new Loaded(order, null, e); }
    }

    /**
     * The order is always recorded, but the receipt is cached only when printable.
     */
    private void remember(Loaded loaded) {
        confirmedOrders.put(loaded.order().id(), loaded.order());
        if (loaded.receipt() != null && loaded.receipt().printable()) prepared.put(loaded.order().id(), loaded);
    }

    /**
     * Exact match on the raw status text; any other value, including an empty one, allows a
     * return.
     */
    private static boolean returnAllowed(OrderRecord order) {
        return !Set.of("STAGED", "CANCELLED", "DELETED").contains(order.text("status"));
    }

    /**
     * ready needs the panel open and no page load or print running. Previous also needs page > 0,
     * and Next needs another page after this one.
     */
    private void listControls() { boolean ready = !closed && !listBusy && !loadingPage; refresh.setEnabled(ready); previous.setEnabled(ready && page > 0); next.setEnabled(ready && page + 1 < totalPages); for (SaleCard card : cards) card.controls(ready); }

    /**
     * Two stages, preparing the receipt and then printing it; listBusy stays set across both and
     * locks every card until the last callback clears it.
     */
    private void print(SaleCard card) {
        if (closed || listBusy || loadingPage || !canClose()) return;
        listBusy = true; listControls(); card.message.setText("Preparing receipt…"); card.feedback.setVisible(true); card.revalidate(); int operation = generation;
        WorkspaceUi.background(card.message, () -> loadPrepared(card.order.id()), loaded -> {
            if (closed || operation != generation) return; remember(loaded);
            // A null receipt means receipts.prepare threw, and receiptIssue holds that exception.
            if (loaded.receipt() == null) { listBusy = false; card.message.setText("Receipt unavailable: " + WorkspaceUi.error(loaded.receiptIssue())); listControls(); expired.apply(loaded.receiptIssue()); return; }
            // A non-printable receipt shows its description and is not sent to the printer.
            if (!loaded.receipt().printable()) { listBusy = false; card.message.setText(loaded.receipt().description()); listControls(); return; }
            card.message.setText("Sending receipt to the saved printer…");
            WorkspaceUi.background(card.message, loaded.receipt()::print, outcome -> { if (closed || operation != generation) return; listBusy = false; card.message.setText(outcome); listControls(); }, failure -> { if (closed || operation != generation) return; listBusy = false; card.message.setText(WorkspaceUi.error(failure)); listControls(); });
        }, failure -> { if (closed || operation != generation) return; listBusy = false; card.message.setText(WorkspaceUi.error(failure)); listControls(); expired.apply(failure); });
    }

    /**
     * receiptIssue is set only when receipts.prepare threw; entries read from the prepared map
     * always carry a printable receipt.
     */
    private record Loaded(OrderRecord order, ReceiptOutput.Prepared receipt, Exception receiptIssue) {}

    /**
     * Detail view of one sale. It keeps its own busy flag and request counter, separate from the
     * list's flags.
     */
    private final class Detail extends JPanel {
        private final String orderId;
        private final JLabel heading = Theme.label("Sale", 27, Theme.INK, true);
        private final JTextArea message = WorkspaceUi.copy("Loading receipt details…", 13, Theme.MUTED);
        private final JPanel content = Theme.column();
        private final JButton back, print, returnItems;
        private ReceiptOutput.Prepared receipt;
        private OrderRecord loadedOrder;
        private boolean busy, closedDetail;
        /**
         * Raised by each load, print and close, so only the newest operation's callbacks apply.
         */
        private int request;
        Detail(OrderRecord initial) {
            super(new BorderLayout(0, 16)); setOpaque(false); setName("posRecentSaleDetail"); orderId = initial.id();
            JPanel header = Theme.panel(new BorderLayout(12, 0)); back = WorkspaceUi.action("← Recent sales", "recentSaleBack", false, PosRecentSales.this::listing); header.add(back, BorderLayout.WEST); header.add(heading); add(header, BorderLayout.NORTH);
            JPanel host = new WorkspaceUi.WidthPanel(); host.add(content, BorderLayout.NORTH); add(Theme.scroll(host));
            JPanel footer = Theme.panel(new BorderLayout(12,0)); footer.add(LoadingIndicator.beside(message));
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); returnItems = WorkspaceUi.action("Return / exchange", "recentReturn", false, () -> openReturns(orderId)); returnItems.setEnabled(false); actions.add(returnItems); print = WorkspaceUi.action("Print receipt", "recentPrintReceipt", true, this::print); print.setEnabled(false); actions.add(print); footer.add(actions, BorderLayout.EAST); add(footer, BorderLayout.SOUTH);
            // Renders the summary fields from the list record at once, then load fetches the full
            // order with its items and receipt.
            render(initial, false); load();
        }
        private void load() {
            if (busy || closedDetail) return; busy = true; controls(); int operation = ++request;
            WorkspaceUi.background(message, () -> loadPrepared(orderId), loaded -> {
                // The order is re-rendered complete. A receipt failure with a null or blank
                // message reads "Receipt unavailable."; otherwise the message is appended after a
                // colon.
                if (closedDetail || operation != request) return; remember(loaded); busy = false; loadedOrder = loaded.order(); receipt = loaded.receipt(); render(loadedOrder, true); if (receipt != null) message.setText(receipt.description()); else { String detail = loaded.receiptIssue().getMessage(); message.setText("Receipt unavailable" + (detail == null || detail.isBlank() ? "." : ": " + detail)); expired.apply(loaded.receiptIssue()); } controls();
            }, failure -> { if (closedDetail || operation != request) return; busy = false; message.setText(failure.getMessage()); controls(); expired.apply(failure); });
        }
        /**
         * With complete false, or with no items array, the list record's fields are shown above a
         * loading placeholder instead of item rows.
         */
        private void render(OrderRecord order, boolean complete) {
            heading.setText("Sale #" + order.id()); content.removeAll(); Theme.add(content, Theme.label(OrderRecord.money(order.data.path("total"), order.currency()), 30, Theme.INK, true)); Theme.gap(content, 8);
            Theme.add(content, Theme.label(order.reference() + " · " + order.date() + " · " + order.status(), 13, Theme.MUTED, false)); Theme.gap(content, 6);
            Theme.add(content, Theme.label(order.customer() + " · " + order.paymentLabel(), 13, Theme.INK, true)); Theme.gap(content, 20);
            if (!complete || !order.data.path("items").isArray()) { Theme.add(content, WorkspaceUi.copy("Loading items and the printable receipt…", 13, Theme.MUTED)); content.revalidate(); content.repaint(); return; }
            Theme.add(content, Theme.label("Items", 15, Theme.INK, true)); Theme.gap(content, 8);
            // Each item row shows its product, an optional variant line and its quantity. A line
            // whose total cannot be derived shows a dash instead of an amount, and a blank variant
            // adds no second line.
            for (JsonNode item : order.data.path("items")) { JPanel row = Theme.panel(new BorderLayout(12, 0)); row.setBorder(Theme.pad(10, 0)); String product = Json.text(item, "product_name", "Product"); String detail = OrderRecord.variant(item); JPanel text = Theme.column(); Theme.add(text, Theme.label(product, 14, Theme.INK, true)); if (!detail.isBlank()) { Theme.gap(text, 4); Theme.add(text, Theme.label(detail, 12, Theme.MUTED, false)); } row.add(text); BigDecimal total = OrderRecord.lineTotal(item); row.add(Theme.label(OrderRecord.quantity(item) + " item(s)   " + (total == null ? "—" : Money.format(total, order.currency())), 13, Theme.INK, true), BorderLayout.EAST); Theme.add(content, row); JSeparator separator = new JSeparator(); separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1)); Theme.add(content, separator); }
            content.revalidate(); content.repaint();
        }
        /**
         * Ignored while busy or before a receipt exists; a non-printable receipt only shows its
         * description.
         */
        private void print() {
            if (busy || receipt == null) return;
            if (!receipt.printable()) { message.setText(receipt.description()); return; }
            busy = true; controls(); message.setText("Sending receipt to the saved printer…"); int operation = ++request;
            // On success the button text changes to "Print receipt again"; a failure leaves the
            // label unchanged.
            WorkspaceUi.background(message, receipt::print, outcome -> { if (closedDetail || operation != request) return; busy = false; message.setText(outcome); print.setText("Print receipt again"); controls(); }, failure -> { if (closedDetail || operation != request) return; busy = false; message.setText(failure.getMessage()); controls(); });
        }
        /**
         * Applies the same excluded statuses as returnAllowed, but only to the fetched order.
         * Return therefore stays disabled until load succeeds, and Back is disabled during any
         * load or print.
         */
        private void controls() { back.setEnabled(!busy); boolean returnable = loadedOrder != null && !Set.of("STAGED", "CANCELLED", "DELETED").contains(loadedOrder.text("status")); returnItems.setEnabled(!busy && returnable); print.setEnabled(!busy && receipt != null && receipt.printable()); }
        boolean canClose() { return !busy; }
        void close() { closedDetail = true; request++; }
    }

    /**
     * One sale in the list, showing its status, date, id, total, payment, optional note, customer
     * and reference. Its action buttons all route back to the outer panel.
     */
    private final class SaleCard extends Theme.Rounded {
        final OrderRecord order; final JButton receipt, details, returnItems; final JTextArea message = RecordUi.copy("", 12, RecordUi.SECONDARY); final JPanel feedback;
        SaleCard(OrderRecord record) {
            super(ColorToken.CARD, ColorToken.BORDER_NORMAL, 18); order = record; setName("recentSaleCard-" + record.id());
            setLayout(new BorderLayout(0, 10)); setBorder(Theme.pad(13, 14));
            JPanel content = Theme.column();
            Theme.add(content, flow(6, RecordUi.badge(record.status(), RecordUi.statusColor(record.text("status"))), Theme.label(record.date(), 12, RecordUi.SECONDARY, false), Theme.label("ID #" + record.id(), 12, RecordUi.SECONDARY, false)));
            Theme.gap(content, 5); Theme.add(content, flow(8, Theme.label(record.amount("total"), 21, Theme.INK, true), RecordUi.badge(record.paymentLabel(), RecordUi.statusColor(record.paymentLabel()))));
            // The minimum width of 0 lets a long note shrink with the column, and the tooltip
            // keeps the full text reachable. The maximum height is pinned to the label's preferred
            // height.
            String note = record.text("order_desc"); if (!note.isBlank()) { Theme.gap(content, 8); JLabel label = Theme.label(note, 14, Theme.INK, true); label.setToolTipText(note); label.setMinimumSize(new Dimension(0, label.getPreferredSize().height)); label.setMaximumSize(new Dimension(Integer.MAX_VALUE, label.getPreferredSize().height)); Theme.add(content, label); }
            // Quantities are trimmed, so 2.000 reads "2 items" and exactly 1 reads "1 item"; a
            // zero, negative or missing total_qty adds nothing.
            Theme.gap(content, 7); String line = record.customer(); BigDecimal quantity = Json.number(record.data.path("total_qty")); if (quantity != null && quantity.signum() > 0) line += " · " + quantity.stripTrailingZeros().toPlainString() + (quantity.compareTo(BigDecimal.ONE) == 0 ? " item" : " items"); JLabel customer = Theme.label(line, 13, RecordUi.SECONDARY, false); customer.setToolTipText(line); customer.setMinimumSize(new Dimension(0, customer.getPreferredSize().height)); customer.setMaximumSize(new Dimension(Integer.MAX_VALUE, customer.getPreferredSize().height)); Theme.add(content, customer);
            if (!record.text("reference").isBlank()) { Theme.gap(content, 4); String text = "Ref " + record.reference(); JLabel reference = Theme.label(text, 12, RecordUi.SECONDARY, false); reference.setMinimumSize(new Dimension(0, reference.getPreferredSize().height)); reference.setToolTipText(text); reference.setMaximumSize(new Dimension(Integer.MAX_VALUE, reference.getPreferredSize().height)); Theme.add(content, reference); }
            add(content, BorderLayout.NORTH);
            receipt = WorkspaceUi.action("Receipt", "recentReceipt-" + record.id(), true, () -> PosRecentSales.this.print(this)); details = WorkspaceUi.action("Details", "recentOrder-" + record.id(), false, () -> open(record));
            // The click re-checks the status against the fetched order when one is cached, since
            // the button's visibility may have been set from the list record alone.
            returnItems = WorkspaceUi.action("Return", "recentReturn-" + record.id(), false, () -> { if (returnAllowed(confirmedOrders.getOrDefault(record.id(), record))) openReturns(record.id()); }); returnItems.setVisible(returnAllowed(record));
            JPanel footer = Theme.column(); Theme.add(footer, flow(8, receipt, details, returnItems)); message.setName("recentReceiptStatus-" + record.id()); feedback = LoadingIndicator.beside(message); feedback.setVisible(false); Theme.add(footer, feedback); add(footer, BorderLayout.SOUTH);
        }
        /**
         * Visibility is recomputed each time, so fetching an order with an excluded status hides
         * Return on the next refresh of the controls.
         */
        void controls(boolean enabled) { receipt.setEnabled(enabled); details.setEnabled(enabled); boolean visible = returnAllowed(confirmedOrders.getOrDefault(order.id(), order)); returnItems.setVisible(visible); returnItems.setEnabled(enabled && visible); }
        /**
         * Lets the card stretch across the column while keeping its own height.
         */
        @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }
    }

    /**
     * The resize listener revalidates the row and its parent, so the wrapped height is recomputed
     * whenever the available width changes.
     */
    private static JPanel flow(int gap, Component... components) {
        JPanel row = Theme.panel(new WrapLayout(gap)); for (Component component : components) row.add(component);
        row.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { row.revalidate(); if (row.getParent() != null) row.getParent().revalidate(); }
        });
        return row;
    }

    /**
     * A left-aligned FlowLayout whose preferred and minimum sizes account for wrapping onto
     * several rows.
     */
    private static final class WrapLayout extends FlowLayout {
        WrapLayout(int gap) { super(FlowLayout.LEFT, gap, 2); }
        @Override public Dimension preferredLayoutSize(Container target) { return size(target); }
        @Override public Dimension minimumLayoutSize(Container target) { return size(target); }
        private Dimension size(Container target) {
            synchronized (target.getTreeLock()) {
                int available = target.getWidth();
                // Not laid out yet: borrow the width of the nearest sized ancestor.
                for (Container parent = target; available <= 0 && parent.getParent() != null; available = (parent = parent.getParent()).getWidth()) { }
                // Fallback width when no ancestor has been sized yet.
                if (available <= 0) available = 600;
                Insets insets = target.getInsets();
                // The usable width excludes the insets and the horizontal gap on each side, and is
                // never less than 1.
                int maxWidth = Math.max(1, available - insets.left - insets.right - 2 * getHgap());
                int width = 0, height = 0, rows = 0, widest = 0;
                // Invisible children take no space. For example, with maxWidth 200, hgap 8 and
                // children 120 and 100 wide, the first row holds 120; 120 + 8 + 100 = 228 exceeds
                // 200, so the second child starts a new row.
                for (Component child : target.getComponents()) { if (!child.isVisible()) continue; Dimension size = child.getPreferredSize(); if (width > 0 && width + getHgap() + size.width > maxWidth) { rows += height + getVgap(); widest = Math.max(widest, width); width = height = 0; } width += (width == 0 ? 0 : getHgap()) + size.width; height = Math.max(height, size.height); }
                // rows holds the heights of completed rows plus a vertical gap each; the final
                // row's height and the outer gaps and insets are added here.
                return new Dimension(Math.max(widest, width) + insets.left + insets.right + 2 * getHgap(), rows + height + insets.top + insets.bottom + 2 * getVgap());
            }
        }
    }
}
