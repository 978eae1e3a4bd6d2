/*
 * Shows a dashboard card listing either tracked pending orders with live countdowns or the latest
 * sales, loaded from `HomeOperations` on a background task. Becoming visible starts a 30-second
 * reload poll, plus a one-second repaint tick for pending countdowns, and triggers `load`; hiding
 * or removal stops both timers and bumps `generation`, so late results are dropped. `load` routes
 * each result into `showPending`, or into `replace` and `showList`, and routes errors into
 * `failed`, which shows a retry panel unless the `expired` callback claims the exception. The full
 * variant adds paging, a channel filter and a refresh button; the compact variant offers a
 * currency filter for recent sales.
 */
package com.alnomex.desktop.features.home.ui;

import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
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
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

final class HomeActivity extends JPanel {

    private static final Color EDGE = Theme.color(ColorToken.ACTIVITY_EDGE);
    private static final Color SECONDARY = Theme.color(ColorToken.ACTIVITY_SECONDARY);
    /**
     * `pending` picks the data source and row layout. `full` picks the full-page variant with
     * paging, the channel filter, the refresh button and the tracking dialog on activation.
     */
    private final boolean pending, full;
    private final HomeOperations service;
    private final Consumer<String> openOrder;
    /**
     * Returns true when it has dealt with a load failure itself; `failed` then shows no error of
     * its own.
     */
    private final Function<Exception, Boolean> expired;
    private final DefaultListModel<Object> model = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(model) {
        @Override public boolean getScrollableTracksViewportWidth() {
            // Rows always span the full viewport width.
            return true;
        }
    };
    private final JScrollPane listing = Theme.scroll(list);
    private final JPanel header = Theme.panel(new BorderLayout(10, 6)), footer = Theme.panel(new BorderLayout(12, 0));
    private final JPanel headerActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    private final JLabel title;
    private final JPanel body = Theme.panel(new BorderLayout());
    private final JLabel detail = Theme.label("", 12, SECONDARY, false), pageLabel = Theme.label("", 12, SECONDARY, false);
    /**
     * The current detail text is kept as a `UiText` so a language change can re-render it (see the
     * `bind` block).
     */
    private UiText detailText = HomeText.key("loading");
    private UiText failureText;
    /**
     * Channel items are English values compared directly against `order.channel()`, and index 0
     * means no filter. Display labels are translated separately by the renderer set in the
     * constructor.
     */
    private final JComboBox<String> channel = Theme.comboBox(new String[] {"All channels on this page",
            "Website", "POS", "Mobile", "API", "B2B", "Other channel"}),
            currency;
    private final JButton previous, next;
    /**
     * `tick` only repaints, which makes each row recompute its countdown against `Instant.now()`;
     * `poll` triggers a full reload every 30 seconds.
     */
    private final Timer tick = new Timer(1_000, e -> list.repaint()), poll = new Timer(30_000, e -> load());
    private HomeOperations.Pending result;
    /**
     * `busy` blocks overlapping loads. `shortWindow` records the compact-height mode used for
     * padding and detail visibility.
     */
    private boolean busy, shortWindow;
    /**
     * `generation` increments for every request and every cancellation; a callback whose captured
     * number no longer matches is ignored.
     */
    private int page, generation;

    HomeActivity(HomeOperations service, boolean pending, boolean full, Consumer<String> openOrder, Runnable viewAll,
            Function<Exception, Boolean> expired) {
        super(new BorderLayout(0, 0));
        this.service = service;
        this.pending = pending;
        this.full = full;
        this.openOrder = openOrder;
        this.expired = expired;
        // Currency choices come from the service; `load` treats index 0 as "all", and the item
        // "All currencies" is shown through its localized label.
        currency = Theme.comboBox(service.currencies().toArray(String[]::new));
        setBackground(Theme.color(ColorToken.CARD));
        setBorder(BorderFactory.createLineBorder(EDGE));
        setName(pending ? "pendingActivity" : "recentActivity");
        listing.setBorder(BorderFactory.createEmptyBorder());
        listing.setName(pending ? "pendingActivityScroll" : "recentActivityScroll");

        header.setBorder(Theme.pad(7, 14));
        JPanel words = Theme.panel(new BorderLayout(10, 0));
        title = LocalizedText.label(pending ? "home.homeActivity.pendingOrders"
                : "home.homeActivity.recentSales", 16, Theme.INK, true);
        words.add(title, BorderLayout.WEST);
        words.add(detail);
        header.add(words);
        // Re-check whether the detail text fits whenever the header is resized.
        header.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                updateDetailVisibility();
            }
        });
        // In the full variant the button reloads. Otherwise it opens `viewAll`, and it is disabled
        // as a no-op when no such action was given.
        JButton all = LocalizedText.action(HomeText.key(full ? "refresh" : "viewAll"),
                pending ? "viewPendingOrders" : "viewAllSales", false, full ? this::load
                        : (viewAll == null ? () -> {} : viewAll));
        all.setPreferredSize(new Dimension(120, 44));
        all.setEnabled(full || viewAll != null);
        Theme.labels(currency, value -> "All currencies".equals(value)
                ? Messages.text("desktop.homeOrdersService.allCurrencies") : String.valueOf(value));
        if (!pending) {
            currency.setName("recentCurrency");
            currency.setPreferredSize(new Dimension(146, 44));
            // Changing currency invalidates any in-flight request and clears `busy`, so a new load
            // starts at once and the old result is discarded when it arrives.
            currency.addActionListener(event -> {
                generation++;
                busy = false;
                load();
            });
            headerActions.add(currency);
        }
        headerActions.add(all);
        header.add(headerActions, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        PointerFeedback.actionRows(list, full || openOrder != null);
        list.setName(pending ? "pendingOrdersList" : "recentSalesList");
        list.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        int recentRow = Math.max(getFontMetrics(Theme.font(13, true)).getHeight()
                + 2 * getFontMetrics(Theme.font(11, false)).getHeight() + 10,
                getFontMetrics(Theme.font(14, true)).getHeight()
                + 2 * getFontMetrics(Theme.font(10, false)).getHeight() + 12)
                + 17;
        // Row heights follow the font metrics of the lines each row shows.
        int pendingRow = getFontMetrics(Theme.font(14, true)).getHeight()
                + getFontMetrics(Theme.font(12, false)).getHeight()
                + getFontMetrics(Theme.font(full ? 21 : 19, true)).getHeight()
                + getFontMetrics(Theme.font(11, false)).getHeight() + 42;
        list.setFixedCellHeight(pending ? Math.max(full ? 116 : 128, pendingRow) : Math.max(72, recentRow));
        list.setBackground(Theme.color(ColorToken.CARD));
        list.setCellRenderer(this::row);
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                int index = list.locationToIndex(event.getPoint());
                // `locationToIndex` returns the nearest cell even for clicks below the last row,
                // so the bounds check keeps empty space from opening an order.
                if (index >= 0 && list.getCellBounds(index, index).contains(event.getPoint())) activate(index);
            }
        });
        WorkspaceUi.shortcut(list, "ENTER", "openActivityOrder", () -> activate(list.getSelectedIndex()));
        body.add(listing);
        add(body);

        footer.setBorder(Theme.pad(6, 14));
        // The page counter changes before the reload, and `load` then adopts the page number
        // returned by the service. `next` is enabled only while page + 1 < pages.
        previous = WorkspaceUi.action("\u2190", "pendingPrevious", false, () -> { if (page > 0) { page--; load(); } });
        next = WorkspaceUi.action("\u2192", "pendingNext", false, () -> { page++; load(); });
        previous.setMargin(new Insets(4, 4, 4, 4));
        next.setMargin(new Insets(4, 4, 4, 4));
        previous.setPreferredSize(new Dimension(46, 44));
        next.setPreferredSize(new Dimension(46, 44));
        if (full) {
            JPanel controls = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            controls.add(previous);
            controls.add(next);
            // Each specific channel label gets a count of matching orders on the current page, for
            // example "POS · 3"; the "all" entry gets no count.
            Theme.labels(channel, value -> {
                String name = String.valueOf(value), label = HomeText.channel(name);
                if (result != null && !name.equals("All channels on this page")) {
                    long count = result.orders().stream().filter(order -> order.channel().equals(name)).count();
                    label += " · " + count;
                }
                return label;
            });
            channel.setName("pendingChannel");
            channel.setPreferredSize(new Dimension(245, 44));
            channel.addActionListener(event -> showPending());
            footer.add(channel, BorderLayout.WEST);
            footer.add(pageLabel);
            footer.add(controls, BorderLayout.EAST);
        } else {
            footer.add(LocalizedText.wrappedLabel(HomeText.key(pending ? "oldestTrackedOrdersUpdatesEvery30s"
                    : "latest10EachSaleUsesItsOwnCurrency"), 11, SECONDARY, false));
        }
        add(footer, BorderLayout.SOUTH);
        detail.setName(pending ? "pendingDetail" : "recentDetail");
        pageLabel.setName("pendingPageCaption");
        // Runs on each language change: re-renders stored texts, renames controls for
        // accessibility and widens the combos to fit the translated "all" label before re-laying
        // out.
        LocalizedText.bind(this, "activityPresentation", () -> {
            detail.setText(detailText.render());
            detail.setToolTipText(failureText == null ? null : failureText.render());
            pageLabel.setText(result == null ? "" : UiText.key("home.homeActivity.pageOf", Map.of("value1",
                    result.page() + 1, "value2",
                    Math.max(1, result.pages()))).render());
            previous.getAccessibleContext().setAccessibleName(HomeText.text("previousPage"));
            next.getAccessibleContext().setAccessibleName(HomeText.text("nextPage"));
            currency.getAccessibleContext().setAccessibleName(HomeText.text("currencyFilter"));
            channel.getAccessibleContext().setAccessibleName(HomeText.text("channelFilter"));
            currency.setPreferredSize(new Dimension(comboWidth(currency,
                    Messages.text("desktop.homeOrdersService.allCurrencies"), 146), 44));
            channel.setPreferredSize(new Dimension(
                    comboWidth(channel, HomeText.text("allChannelsOnThisPage"), 245), 44));
            updateDetailVisibility();
            channel.repaint();
            currency.repaint();
            list.repaint();
            revalidate();
            repaint();
        });
        // Only showing and hiding changes matter; they start or stop polling through
        // `visibilityChanged`.
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) visibilityChanged();
        });
    }

    /**
     * Ignored in the full variant. Compact height tightens the header, hides the footer and
     * shrinks the empty-state padding if an empty message is currently shown.
     */
    void compactHeight(boolean enabled) {
        if (full) return;
        shortWindow = enabled;
        header.setBorder(Theme.pad(enabled ? 5 : 7, 14));
        updateDetailVisibility();
        footer.setVisible(!enabled);
        if (body.getComponentCount() == 1 && body.getComponent(0) instanceof JTextArea message) {
            // Match the empty-state padding to the window height.
            message.setBorder(Theme.pad(enabled ? 8 : 28, 20));
        }
        revalidate();
    }

    /**
     * Width is the text width plus the combo insets, the text padding (16 if the look and feel
     * gives none), the widest arrow button (at least 44) and 4. For example, 100 + 4 + 16 + 44 + 4
     * = 168, which beats a minimum of 146.
     */
    private static int comboWidth(JComboBox<?> combo, String current, int minimum) {
        Insets insets = combo.getInsets();
        Insets textPadding = UIManager.getInsets("ComboBox.padding");
        // Reserve room for the arrow button, at least 44 pixels wide.
        int button = 44;
        for (Component item : combo.getComponents()) if (item instanceof AbstractButton) {
            button = Math.max(button, item.getPreferredSize().width);
        }
        return Math.max(minimum, combo.getFontMetrics(combo.getFont()).stringWidth(current)
                + insets.left + insets.right
                + (textPadding == null ? 16 : textPadding.left + textPadding.right)
                + button + 4);
    }

    /**
     * Space left for the detail is the header width minus insets, the action buttons, the title
     * and a 20-pixel gap. The detail always shows in the full variant and shows in the compact one
     * only if it fits, and it is hidden in short-window mode.
     */
    private void updateDetailVisibility() {
        Insets bounds = header.getInsets();
        int available = header.getWidth() - bounds.left - bounds.right
                - headerActions.getPreferredSize().width
                - title.getPreferredSize().width - 20;
        detail.setVisible(!shortWindow && (full
                || available >= detail.getPreferredSize().width));
    }

    /**
     * The visibility check is deferred until after attachment completes. If the hierarchy listener
     * also fires, the `busy` guard in `load` stops a second request.
     */
    @Override public void addNotify() {
        super.addNotify();
        SwingUtilities.invokeLater(this::visibilityChanged);
    }

    /**
     * Visible: start the timers (the tick only for pending) and load. Hidden: cancel by bumping
     * `generation` and stop both timers.
     */
    private void visibilityChanged() {
        if (isShowing()) {
            if (pending) tick.start();
            poll.start();
            load();
        } else {
            generation++;
            busy = false;
            tick.stop();
            poll.stop();
        }
    }

    /**
     * Same cancellation as hiding, so no callback updates a detached panel.
     */
    @Override public void removeNotify() {
        generation++;
        busy = false;
        tick.stop();
        poll.stop();
        super.removeNotify();
    }

    /**
     * Skips when a load is running or the panel is hidden. Paging is disabled until the result
     * arrives, and the page and request number are captured for the background call.
     */
    private void load() {
        if (busy || !isShowing()) return;
        busy = true;
        previous.setEnabled(false);
        next.setEnabled(false);
        int requestedPage = page, request = ++generation;
        // The first load says "loading"; later polls say "updating" while the old rows stay
        // visible.
        setDetail(HomeText.key(model.isEmpty() ? "loading" : "updating"));
        if (pending) {
            // Pending orders are fetched 20 per page in the full variant and 6 in the compact one.
            WorkspaceUi.background(detail, () -> service.pending(requestedPage, full ? 20 : 6), value -> {
                if (request != generation) return;
                result = value;
                // The page comes from the response rather than the request, so the counter follows
                // whatever page the service returned.
                page = value.page();
                busy = false;
                showPending();
            }, ex -> failed(request, ex));
        } else {
            String selected = currency.getSelectedIndex() == 0
                    ? "all" : String.valueOf(currency.getSelectedItem());
            WorkspaceUi.background(detail, () -> service.recent(selected), values -> {
                if (request != generation) return;
                busy = false;
                replace(values);
                setDetail(HomeText.key("latestSalesAvailableToYourRole"));
                showList(HomeText.key("yourSalesWillAppearHere"));
            }, ex -> failed(request, ex));
        }
    }

    private void showPending() {
        if (result == null) return;
        String filter = (String) channel.getSelectedItem();
        // Filtering happens locally on the fetched page only, so counts and matches never cover
        // other pages.
        replace(result.orders().stream().filter(order -> channel.getSelectedIndex() == 0
                || order.channel().equals(filter)).toList());
        channel.repaint();
        setDetail(UiText.key(result.total() == 1 ? "home.homeActivity.oneTrackedOrder"
                : "home.homeActivity.trackedOrders", Map.of("value1", result.total())));
        pageLabel.setText(UiText.key("home.homeActivity.pageOf", Map.of("value1", result.page()
                + 1, "value2", Math.max(1, result.pages()))).render());
        // Paging re-enables from the result, for example page 2 of 3 gives previous enabled and
        // next disabled.
        previous.setEnabled(!busy && page > 0);
        next.setEnabled(!busy && page + 1 < result.pages());
        // The empty message depends on whether a channel filter is active.
        showList(HomeText.key(channel.getSelectedIndex() == 0
                ? "noPendingOrdersTrackedOrdersAppearHereAutomatically"
                : "noOrdersFromThisChannelOnThisPage"));
    }

    // The list holds either sales or tracked orders. Selection is kept by order id rather than by
    // cell index or object instance, so polling does not select a different order, and the scroll
    // position is restored after the model is replaced.
    private void replace(List<?> values) {
        Object selected = list.getSelectedValue();
        String identity = selected == null ? "" : identity(selected);
        // The view position is captured before `clear`, which would otherwise reset scrolling.
        Point viewport = listing.getViewport().getViewPosition();
        model.clear();
        values.forEach(model::addElement);
        for (int index = 0; index < model.size(); index++) if (identity(model.get(index)).equals(identity)) {
            list.setSelectedIndex(index);
            break;
        }
        // Restored after the new rows are laid out; setting it immediately could be clamped
        // against the emptied list.
        SwingUtilities.invokeLater(() -> {
            if (isShowing()) listing.getViewport().setViewPosition(viewport);
        });
    }

    private static String identity(Object value) {
        // Anything other than an `OrderRecord` is cast to `MonitoredOrder`, so the model must
        // contain only these two types.
        return value instanceof OrderRecord record ? record.id() : ((MonitoredOrder) value).id();
    }

    /**
     * A new detail clears any failure tooltip and re-checks whether the text fits the header.
     */
    private void setDetail(UiText value) {
        detail.setText((detailText = value).render());
        detail.setToolTipText(null);
        failureText = null;
        updateDetailVisibility();
    }

    /**
     * The body holds either the scrolling list or a single empty-state message; `compactHeight`
     * relies on that single-child shape to find the message.
     */
    private void showList(UiText empty) {
        body.removeAll();
        if (model.isEmpty()) {
            JTextArea message = HomeText.copy(empty, 14, SECONDARY);
            message.setName(pending ? "pendingEmpty" : "recentEmpty");
            message.setBorder(Theme.pad(shortWindow ? 8 : 28, 20));
            body.add(message);
        } else body.add(listing);
        body.revalidate();
        body.repaint();
    }

    /**
     * Stale failures are ignored. Otherwise `busy` is cleared first, so both the retry button and
     * the next poll can start a new load.
     */
    private void failed(int request, Exception exception) {
        if (request != generation) return;
        busy = false;
        if (expired.apply(exception)) return;
        setDetail(HomeText.key("couldNotUpdateRetry"));
        failureText = HomeText.error(exception);
        detail.setToolTipText(failureText.render());
        // The list is replaced by the error text and a retry button, while the header keeps the
        // short "could not update" detail with the full error as its tooltip.
        body.removeAll();
        JPanel message = Theme.panel(new BorderLayout(0, 14));
        message.setBorder(Theme.pad(24, 20));
        message.add(HomeText.copy(
                failureText, 13, SECONDARY));
        message.add(LocalizedText.action(HomeText.key("tryAgain"), pending ? "retryPending" : "retryRecent",
                false, this::load), BorderLayout.SOUTH);
        body.add(message);
        body.revalidate();
        body.repaint();
    }

    /**
     * In the full variant tracked orders open the tracking dialog; otherwise the order id goes to
     * `openOrder`, if one was supplied.
     */
    private void activate(int index) {
        if (index < 0 || index >= model.size()) return;
        Object value = model.get(index);
        if (full && value instanceof MonitoredOrder tracked) {
            OrderTrackingDialog.show(this, tracked, openOrder);
            return;
        }
        if (openOrder == null) return;
        openOrder.accept(value instanceof OrderRecord sale ? sale.id() : ((MonitoredOrder) value).id());
    }

    /**
     * The renderer builds a fresh panel per call, with alternating backgrounds by index and a
     * highlight for selection.
     */
    private Component row(JList<?> owner, Object value, int index, boolean selected, boolean focused) {
        JPanel row = new JPanel(new BorderLayout(12, 5));
        row.setBackground(selected ? Theme.color(ColorToken.ACTIVITY_SELECTED)
                : (index % 2 == 0 ? Theme.color(ColorToken.CARD) : Theme.color(ColorToken.ACTIVITY_ALTERNATE)));
        row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                Theme.color(ColorToken.ACTIVITY_DIVIDER)), Theme.pad(pending ? 11 : 8, 16)));
        if (value instanceof OrderRecord sale) {
            JPanel text = Theme.column();
            Theme.add(text, Theme.label("#" + sale.id() + "   " + HomeText.customer(sale), 13, Theme.INK, true));
            Theme.gap(text, 5);
            Theme.add(text, Theme.label(sale.text("order_desc"), 11, SECONDARY, false));
            Theme.gap(text, 5);
            Theme.add(text, Theme.label(HomeText.date(DisplayDates.first(sale.data, "createdAt",
                    "order_date")) + " · " + HomeText.recentChannel(sale), 11, SECONDARY, false));
            row.add(text);
            JPanel amount = Theme.column();
            Theme.add(amount, Theme.label(sale.amount("total"), 14, Theme.INK, true));
            Theme.gap(amount, 7);
            Theme.add(amount, Theme.label(HomeText.payment(sale.paymentLabel()) + " · " + sale.currency(), 10,
                    RecordUi.statusColor(sale.paymentLabel()), true));
            Theme.gap(amount, 5);
            Theme.add(amount, Theme.label(HomeText.status(sale.status()) + (sale.notices().isBlank() ? ""
                    : HomeText.text("reviewActivity")), 10, SECONDARY, false));
            row.add(amount, BorderLayout.EAST);
        } else {
            MonitoredOrder order = (MonitoredOrder) value;
            // The countdown is computed at paint time, which is why the one-second tick repaint
            // keeps it current.
            MonitoredOrder.Countdown clock = HomeText.countdown(order, Instant.now());
            JPanel content = Theme.column();
            JPanel heading = Theme.panel(new BorderLayout(8, 0));
            heading.add(Theme.label("#" + order.id(), 14, Theme.INK, true));
            heading.add(Theme.label(HomeText.channel(order.channel()) + " · "
                    + HomeText.payment(order.paymentStatus()), 11, SECONDARY, true), BorderLayout.EAST);
            Theme.add(content, heading);
            Theme.gap(content, 5);
            Theme.add(content, Theme.label(HomeText.description(order), 12, SECONDARY, false));
            Theme.gap(content, 9);
            // Color escalates from success to warning when the countdown reports `soon` and to
            // danger when it reports `overdue`.
            Color urgency = Theme.color(clock.overdue() ? ColorToken.URGENCY_DANGER
                    : (clock.soon() ? ColorToken.URGENCY_WARNING
                            : ColorToken.URGENCY_SUCCESS));
            Theme.add(content, Theme.label(clock.text(), full ? 21 : 19, urgency, true));
            Theme.gap(content, 5);
            // Only the full variant appends the due date, and only when the order has a deadline.
            Theme.add(content, Theme.label(
                    HomeText.status(order.status()) + (full && order.deadline() != null
                    ? HomeText.format(
                    "home.homeActivity.due", HomeText.date(order.deadline())) : ""),
                    11, SECONDARY, false));
            row.add(content);
        }
        return row;
    }

}
