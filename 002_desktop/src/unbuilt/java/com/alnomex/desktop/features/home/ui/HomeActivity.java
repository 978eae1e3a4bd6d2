/*
 * Shows one dashboard card that lists either pending tracked orders or recent sales, depending on
 * the pending flag. Full mode adds paging, a channel filter and a refresh button. load runs a
 * HomeOperations query in the background and hands the result to showPending or replace, and
 * showList then swaps the body between the list and an empty-state message. load, failed,
 * visibilityChanged and removeNotify share the generation counter and busy flag, so only the
 * latest request's result is applied and loads do not overlap. While the card is showing, one
 * timer reloads it every 30 seconds and, for pending lists, another repaints the countdowns each
 * second.
 */
package com.alnomex.desktop.features.home.ui;

import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.PointerFeedback;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class HomeActivity extends JPanel {

    private static final Color EDGE = Theme.color(ColorToken.ACTIVITY_EDGE);
    private static final Color SECONDARY = Theme.color(ColorToken.ACTIVITY_SECONDARY);
    private final boolean pending;
    private final boolean full;
    private final HomeOperations service;
    private final Consumer<String> openOrder;
    private final Function<Exception, Boolean> expired;
    private final DefaultListModel<Object> model = new DefaultListModel<>();
    /**
     * Tracking the viewport width makes rows follow the visible width instead of forcing
     * horizontal scrolling when labels are long.
     */
    private final JList<Object> list = new JList<>(model) {
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
    };
    private final JScrollPane listing = Theme.scroll(list);
    private final JPanel header = Theme.panel(new BorderLayout(10, 6));
    private final JPanel footer = Theme.panel(new BorderLayout(12, 0));
    private final JPanel body = Theme.panel(new BorderLayout());
    private final JLabel detail = Theme.label("Loading…", 12, SECONDARY, false);
    private final JLabel pageLabel = Theme.label("", 12, SECONDARY, false);
    private final JComboBox<String> channel = Theme.comboBox(new String[]{
            "All channels on this page", "Website", "POS", "Mobile", "API", "B2B",
            "Other channel"});
    private final JButton previous;
    private final JButton next;
    private final JComboBox<String> currency;
    /**
     * Started only for pending lists. Each repaint re-renders the rows, and row computes the
     * countdown from the current instant, so the clocks advance without reloading.
     */
    private final Timer tick = new Timer(1000, event -> list.repaint());
    /**
     * Reloads every 30 seconds while the card is showing; load itself skips the call if a request
     * is still in flight.
     */
    private final Timer poll = new Timer(30_000, event -> load());
    /**
     * Last pending page received. showPending and the channel label function both read it, and it
     * stays null in recent mode.
     */
    private HomeOperations.Pending result;
    /**
     * True while a request is outstanding, which makes load return early. It is cleared by the
     * success paths, by failed, and by every place that bumps generation to abandon a request.
     */
    private boolean busy;
    private boolean shortWindow;
    /**
     * Zero-based page index for pending requests; the arrow buttons change it and load sends it.
     */
    private int page;
    /**
     * Incremented for each request and whenever results should be dropped. A callback whose
     * captured number no longer matches returns without touching the view.
     */
    private int generation;

    HomeActivity(HomeOperations service, boolean pending, boolean full,
            Consumer<String> openOrder, Runnable viewAll, Function<Exception, Boolean> expired) {
        super(new BorderLayout());
        this.service = service;
        this.pending = pending;
        this.full = full;
        this.openOrder = openOrder;
        this.expired = expired;
        // Built from the service's currency list; load sends index 0 as all currencies and any
        // other entry by its text.
        this.currency = Theme.comboBox(service.currencies().toArray(String[]::new));
        setBackground(Theme.color(ColorToken.CARD));
        setBorder(BorderFactory.createLineBorder(EDGE));
        setName(pending ? "pendingActivity" : "recentActivity");
        header.setBorder(Theme.pad(7, 14));
        JPanel words = Theme.panel(new BorderLayout(10, 0));
        words.add(Theme.label(pending ? "Pending Orders" : "Recent Sales", 16, Theme.INK, true),
                "West");
        words.add(detail);
        header.add(words);
        // The detail text hides when the header is narrower than 500 pixels, so its visibility is
        // recomputed on every header resize.
        header.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                HomeActivity.this.updateDetailVisibility();
            }
        });
        // In full mode the button reloads in place. Otherwise it runs viewAll, or an empty action
        // when viewAll is null, and it is then disabled.
        JButton all = WorkspaceUi.action(full ? "Refresh" : "View all →", pending
                ? "viewPendingOrders" : "viewAllSales", false, full ? this::load
                : viewAll == null ? () -> {
                } : viewAll);
        all.setPreferredSize(new Dimension(120, 44));
        all.setEnabled(full || viewAll != null);
        JPanel headerActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        if (!pending) {
            currency.setName("recentCurrency");
            currency.setPreferredSize(new Dimension(146, 44));
            // Changing currency abandons any running request by bumping generation and clearing
            // busy, so the new selection loads at once; the older result is discarded when it
            // arrives.
            currency.addActionListener(event -> {
                generation++;
                busy = false;
                load();
            });
            headerActions.add(currency);
        }
        headerActions.add(all);
        header.add(headerActions, "East");
        add(header, "North");
        PointerFeedback.actionRows(list, full || openOrder != null);
        list.setName(pending ? "pendingOrdersList" : "recentSalesList");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Row heights come from font metrics so the fixed cell height fits the layouts row builds.
        // For recent rows, the left column is 13 bold plus two 11-point lines plus 10 of gaps, and
        // the right column is 14 bold plus two 10-point lines plus 12 of gaps. The taller column
        // wins, then 17 is added for the 8-pixel top and bottom padding and the 1-pixel divider.
        int recentHeight = Math.max(getFontMetrics(Theme.font(13, true)).getHeight()
                + 2 * getFontMetrics(Theme.font(11, false)).getHeight() + 10,
                getFontMetrics(Theme.font(14, true)).getHeight()
                + 2 * getFontMetrics(Theme.font(10, false)).getHeight() + 12) + 17;
        // Stacks the pending heading, description, countdown and status lines; the 42 covers 19 of
        // gaps, 22 of padding and the 1-pixel divider.
        int pendingHeight = getFontMetrics(Theme.font(14, true)).getHeight()
                + getFontMetrics(Theme.font(12, false)).getHeight()
                + getFontMetrics(Theme.font(full ? 21 : 19, true)).getHeight()
                + getFontMetrics(Theme.font(11, false)).getHeight() + 42;
        // The fixed height has a floor of 116 in full mode, 128 on the compact card, and 72 for
        // recent sales.
        list.setFixedCellHeight(pending ? Math.max(full ? 116 : 128, pendingHeight)
                : Math.max(72, recentHeight));
        list.setBackground(Theme.color(ColorToken.CARD));
        list.setCellRenderer(this::row);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // locationToIndex returns the nearest cell even for clicks below the last row, so
                // a click counts only when it falls inside that cell's bounds.
                int index = HomeActivity.this.list.locationToIndex(event.getPoint());
                if (index >= 0 && HomeActivity.this.list.getCellBounds(index, index)
                        .contains(event.getPoint())) {
                    HomeActivity.this.activate(index);
                }
            }
        });
        // With nothing selected the index is -1, and activate ignores it.
        WorkspaceUi.shortcut(list, "ENTER", "openActivityOrder",
                () -> activate(list.getSelectedIndex()));
        body.add(listing);
        add(body);
        footer.setBorder(Theme.pad(6, 14));
        // The arrows are placed on screen only in full mode. The lower bound is guarded here,
        // while the upper bound relies on showPending disabling next on the last page.
        previous = WorkspaceUi.action("←", "pendingPrevious", false, () -> {
            if (page > 0) {
                page--;
                load();
            }
        });
        next = WorkspaceUi.action("→", "pendingNext", false, () -> {
            page++;
            load();
        });
        previous.setMargin(new Insets(4, 4, 4, 4));
        next.setMargin(new Insets(4, 4, 4, 4));
        previous.setPreferredSize(new Dimension(46, 44));
        next.setPreferredSize(new Dimension(46, 44));
        if (full) {
            JPanel controls = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            controls.add(previous);
            controls.add(next);
            // Each channel entry other than All gets the count of matching orders on the current
            // page appended, e.g. "Website · 3". The count reads result, which is why showPending
            // repaints the combo after each load.
            Theme.labels(channel, value -> {
                String text = String.valueOf(value);
                if (result != null && !text.startsWith("All")) {
                    long count = result.orders().stream()
                            .filter(order -> order.channel().equals(String.valueOf(value))).count();
                    text += " · " + count;
                }
                return text;
            });
            channel.setName("pendingChannel");
            channel.setPreferredSize(new Dimension(245, 44));
            // Filtering is local: switching channel re-filters the stored page without a new
            // request.
            channel.addActionListener(event -> showPending());
            footer.add(channel, "West");
            footer.add(pageLabel);
            footer.add(controls, "East");
        } else {
            footer.add(Theme.label(pending ? "Oldest tracked orders · updates every 30s"
                    : "Latest 10 · each sale uses its own currency", 11, SECONDARY, false));
        }
        add(footer, "South");
        // SHOWING_CHANGED also fires when an ancestor is shown or hidden, so timers and loading
        // follow the card's real visibility.
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                visibilityChanged();
            }
        });
    }

    /**
     * Ignored in full mode. Otherwise a short window trims the header padding, hides the footer,
     * and may hide the detail text.
     */
    void compactHeight(boolean shortWindow) {
        if (full) {
            return;
        }
        this.shortWindow = shortWindow;
        header.setBorder(Theme.pad(shortWindow ? 5 : 7, 14));
        updateDetailVisibility();
        footer.setVisible(!shortWindow);
        revalidate();
    }

    private void updateDetailVisibility() {
        detail.setVisible(!shortWindow && (full || header.getWidth() >= 500));
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Deferred so that isShowing reflects the new hierarchy before visibilityChanged decides
        // whether to start the timers and load.
        SwingUtilities.invokeLater(this::visibilityChanged);
    }

    private void visibilityChanged() {
        if (isShowing()) {
            if (pending) {
                tick.start();
            }
            poll.start();
            load();
        } else {
            // Hiding invalidates any request in flight, so its result is not applied to a hidden
            // card.
            generation++;
            busy = false;
            tick.stop();
            poll.stop();
        }
    }

    @Override
    public void removeNotify() {
        // Performs the same cleanup as hiding before the component leaves the hierarchy, so no
        // timer keeps firing for a removed card.
        generation++;
        busy = false;
        tick.stop();
        poll.stop();
        super.removeNotify();
    }

    /**
     * Skips when a request is pending or the card is hidden. The arrows stay disabled until
     * showPending runs again.
     */
    private void load() {
        if (busy || !isShowing()) {
            return;
        }
        busy = true;
        previous.setEnabled(false);
        next.setEnabled(false);
        // The page and request number are captured before the background call, so the callbacks
        // compare against values fixed at this moment.
        int requestedPage = page;
        int request = ++generation;
        detail.setText(model.isEmpty() ? "Loading…" : "Updating…");
        if (pending) {
            // Full mode asks for 20 orders per page, the compact card for 6.
            WorkspaceUi.background(detail, () -> service.pending(requestedPage, full ? 20 : 6),
                    value -> {
                        if (request != generation) {
                            return;
                        }
                        result = value;
                        // The page is taken from the response rather than the requested value, so
                        // the page label and arrows follow what the service returned.
                        page = value.page();
                        busy = false;
                        showPending();
                    }, ex -> failed(request, ex));
        } else {
            String selected = currency.getSelectedIndex() == 0
                    ? "all" : String.valueOf(currency.getSelectedItem());
            WorkspaceUi.background(detail, () -> service.recent(selected), values -> {
                if (request != generation) {
                    return;
                }
                busy = false;
                replace(values);
                detail.setText("Latest sales available to your role");
                showList("Your sales will appear here.");
            }, ex -> failed(request, ex));
        }
    }

    /**
     * Rebuilds the list from the stored page, keeping orders whose channel equals the selected
     * entry unless index 0 (all channels) is selected. For the page label, page 0 with 0 pages
     * shows "Page 1 of 1" and disables next, because 0 + 1 < 0 is false.
     */
    private void showPending() {
        if (result == null) {
            return;
        }
        String filter = (String) channel.getSelectedItem();
        replace(result.orders().stream().filter(order -> channel.getSelectedIndex() == 0
                || order.channel().equals(filter)).toList());
        channel.repaint();
        detail.setText(result.total() + " tracked " + (result.total() == 1L ? "order" : "orders")
                + " · store-wide");
        pageLabel.setText("Page " + (page + 1) + " of " + Math.max(1, result.pages()));
        // Both arrows also respect busy, so a channel change during a reload cannot re-enable
        // them.
        previous.setEnabled(!busy && page > 0);
        next.setEnabled(!busy && page + 1 < result.pages());
        showList(channel.getSelectedIndex() == 0
                ? "No pending orders. Tracked orders appear here automatically."
                : "No orders from this channel on this page.");
    }

    /**
     * Swaps the model contents while keeping the user's place: the previous selection is
     * re-selected by order id if it is still present, and the scroll position is put back.
     */
    private void replace(List<?> values) {
        Object selected = list.getSelectedValue();
        String id = selected == null ? "" : identity(selected);
        Point position = listing.getViewport().getViewPosition();
        model.clear();
        values.forEach(model::addElement);
        for (int i = 0; i < model.size(); i++) {
            if (identity(model.get(i)).equals(id)) {
                list.setSelectedIndex(i);
                break;
            }
        }
        // Restored on a later event cycle, after the list has processed the model change, and only
        // while the card is still showing.
        SwingUtilities.invokeLater(() -> {
            if (isShowing()) {
                listing.getViewport().setViewPosition(position);
            }
        });
    }

    /**
     * Anything that is not an OrderRecord is cast to MonitoredOrder, so the model must hold only
     * these two types.
     */
    private static String identity(Object value) {
        return value instanceof OrderRecord order ? order.id()
                : ((MonitoredOrder) value).id();
    }

    /**
     * The body holds one child at a time: the empty message when there are no rows, otherwise the
     * scroll pane.
     */
    private void showList(String empty) {
        body.removeAll();
        if (model.isEmpty()) {
            JTextArea message = WorkspaceUi.copy(empty, 14, SECONDARY);
            message.setName(pending ? "pendingEmpty" : "recentEmpty");
            message.setBorder(Theme.pad(28, 20));
            body.add(message);
        } else {
            body.add(listing);
        }
        body.revalidate();
        body.repaint();
    }

    /**
     * Drops errors from abandoned requests. If expired returns true for the exception, nothing
     * more is shown; otherwise the body becomes the error text with a Try again button that calls
     * load.
     */
    private void failed(int request, Exception ex) {
        if (request != generation) {
            return;
        }
        busy = false;
        if (expired.apply(ex)) {
            return;
        }
        detail.setText("Could not update · Retry");
        detail.setToolTipText(WorkspaceUi.error(ex));
        body.removeAll();
        JPanel message = Theme.panel(new BorderLayout(0, 14));
        message.setBorder(Theme.pad(24, 20));
        message.add(WorkspaceUi.copy(WorkspaceUi.error(ex), 13, SECONDARY));
        message.add(WorkspaceUi.action("Try again", pending ? "retryPending" : "retryRecent", false,
                this::load), "South");
        body.add(message);
        body.revalidate();
        body.repaint();
    }

    /**
     * Out-of-range indexes, including -1 from an empty selection, are ignored. In full mode a
     * tracked order opens the tracking dialog; otherwise the order id goes to openOrder when one
     * was given.
     */
    private void activate(int index) {
        if (index < 0 || index >= model.size()) {
            return;
        }
        Object value = model.get(index);
        if (full && value instanceof MonitoredOrder tracked) {
            OrderTrackingDialog.show(this, tracked, openOrder);
        } else if (openOrder != null) {
            openOrder.accept(value instanceof OrderRecord order ? order.id()
                    : ((MonitoredOrder) value).id());
        }
    }

    /**
     * Renderer that builds a new panel on every call. Selected rows take the selected colour, and
     * the others alternate colour by index parity.
     */
    private Component row(JList<?> owner, Object value, int index, boolean selected,
            boolean focused) {
        JPanel row = new JPanel(new BorderLayout(12, 5));
        row.setBackground(selected ? Theme.color(ColorToken.ACTIVITY_SELECTED)
                : index % 2 == 0 ? Theme.color(ColorToken.CARD)
                : Theme.color(ColorToken.ACTIVITY_ALTERNATE));
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0,
                        Theme.color(ColorToken.ACTIVITY_DIVIDER)), Theme.pad(pending ? 11 : 8, 16)));
        if (value instanceof OrderRecord order) {
            JPanel text = Theme.column();
            Theme.add(text, Theme.label("#" + order.id() + "   " + order.customer(), 13, Theme.INK,
                    true));
            Theme.gap(text, 5);
            Theme.add(text, Theme.label(order.text("order_desc"), 11, SECONDARY, false));
            Theme.gap(text, 5);
            Theme.add(text, Theme.label(order.date() + " · " + OrderRecord.title(Json.text(
                    order.data.path("channel"), "type")), 11, SECONDARY, false));
            row.add(text);
            JPanel amount = Theme.column();
            Theme.add(amount, Theme.label(order.amount("total"), 14, Theme.INK, true));
            Theme.gap(amount, 7);
            Theme.add(amount, Theme.label(order.paymentLabel() + " · " + order.currency(), 10,
                    RecordUi.statusColor(order.paymentLabel()), true));
            Theme.gap(amount, 5);
            Theme.add(amount, Theme.label(order.status() + (!order.notices().isBlank()
                    ? " · Review activity" : ""), 10, SECONDARY, false));
            row.add(amount, "East");
        } else {
            MonitoredOrder monitored = (MonitoredOrder) value;
            // The countdown is computed at render time, which is why tick's repaints keep it
            // moving. It picks the danger colour when overdue, warning when soon, and success
            // otherwise.
            MonitoredOrder.Countdown clock = monitored.countdown(Instant.now());
            JPanel content = Theme.column();
            JPanel heading = Theme.panel(new BorderLayout(8, 0));
            heading.add(Theme.label("#" + monitored.id(), 14, Theme.INK, true));
            heading.add(Theme.label(monitored.channel() + " · " + monitored.paymentStatus(), 11,
                    SECONDARY, true), "East");
            Theme.add(content, heading);
            Theme.gap(content, 5);
            Theme.add(content, Theme.label(monitored.description(), 12, SECONDARY, false));
            Theme.gap(content, 9);
            Color urgency = Theme.color(clock.overdue() ? ColorToken.URGENCY_DANGER
                    : clock.soon() ? ColorToken.URGENCY_WARNING : ColorToken.URGENCY_SUCCESS);
            Theme.add(content, Theme.label(clock.text(), full ? 21 : 19, urgency, true));
            Theme.gap(content, 5);
            // The due time is appended only in full mode and only when a deadline exists.
            Theme.add(content, Theme.label(monitored.status() + (full && monitored.deadline()
                    != null ? " · Due " + DisplayDates.dateTime(monitored.deadline()) : ""), 11,
                    SECONDARY, false));
            row.add(content);
        }
        return row;
    }

}
