/*
 * Lists sales orders page by page from SalesOperations, driven by one SalesQuery that every
 * control replaces through apply, which then calls load. load increments a generation counter,
 * shows the loading card and runs service.list through WorkspaceUi.background. Its callbacks drop
 * any response whose captured generation no longer matches, so only the newest request fills the
 * list model, paging label, summary bar and selection. The adjusting flag mutes the date and
 * status combo listeners while code sets their selection. Opening a row hands its id to the
 * openOrder callback, and close stops the debounce timer and invalidates pending responses.
 */
package com.alnomex.desktop.features.sales.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Locale;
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SalesHistoryScreen extends JPanel implements AutoCloseable {
    private final SalesOperations service;
    private final Consumer<String> openOrder;
    /**
     * Called with each load failure; its Boolean result is not used here.
     */
    private final Function<Exception, Boolean> expired;
    private final DefaultListModel<OrderRecord> model = new DefaultListModel<>();
    /**
     * Tracking the viewport width makes rows as wide as the scroll pane, so the list never scrolls
     * sideways.
     */
    private final JList<OrderRecord> list = new JList<>(model) {
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
    };
    private final JTextField search = new JTextField();
    /**
     * Placeholder until the first successful load replaces it with the store name.
     */
    private final JLabel scope = Theme.label("Checking your access…", 12, RecordUi.SECONDARY, false);
    private final JLabel filterSummary = Theme.label("All dates", 12, RecordUi.SECONDARY, false);
    private final JLabel totals = Theme.label("", 12, Theme.INK, true);
    private final JLabel pageLabel = Theme.label("", 12, Theme.INK, false);
    /**
     * Text of the "state" card, reused for the loading, empty and error states.
     */
    private final JTextArea message = RecordUi.copy("Loading sales…", 13, RecordUi.SECONDARY);
    /**
     * Switches between the "list" card, holding the table, and the "state" card, holding the
     * message.
     */
    private final JPanel content = Theme.panel(new CardLayout());
    private final JPanel summaryBar = Theme.panel(new BorderLayout(12, 0));
    private final JScrollPane listScroll = Theme.scroll(list);
    private final JButton previous, next, refresh, filters, reveal, clear;
    /**
     * Null until backToHome supplies an action; the back button does nothing and stays hidden
     * while it is null.
     */
    private Runnable home;
    private final JButton back = WorkspaceUi.action("← Back", "salesHistoryBack", false,
            () -> {
                if (home != null) {
                    home.run();
                }
            });
    /**
     * Starts on "all" and the empty status id, the values updateSummaryVisibility treats as
     * unfiltered.
     */
    private final JComboBox<SalesOperations.Choice> dates = SalesFilterDialog.combo(SalesFilterDialog.DATES, "all");
    private final JComboBox<SalesOperations.Choice> statuses = SalesFilterDialog.combo(SalesFilterDialog.STATUSES, "");
    private SalesQuery query = SalesQuery.initial();
    /**
     * Non-repeating (set in the constructor) and restarted on every edit, so it applies the search
     * text only after 400 ms without typing.
     */
    private final Timer debounce = new Timer(400, event -> apply(query.search(search.getText())));
    private SalesOperations.Page result;
    /**
     * Incremented by each load and by close; a response is used only if the number captured for
     * its request still equals this.
     */
    private int generation;
    /**
     * closed blocks further loads, adjusting mutes the combo listeners during code-driven
     * selection, and revealed unmasks the aggregate counts.
     */
    private boolean closed, adjusting, revealed;

    /**
     * Passing null hides the back button again.
     */
    void backToHome(Runnable action) {
        home = action;
        back.setVisible(action != null);
    }

    SalesHistoryScreen(SalesOperations service, Consumer<String> openOrder,
            Function<Exception, Boolean> expired) {
        super(new BorderLayout(0, 8));
        this.service = service;
        this.openOrder = openOrder;
        this.expired = expired;
        setOpaque(false);
        setBorder(Theme.pad(10, 16));
        setName("salesHistoryScreen");

        JPanel header = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(16, 0));
        JPanel identity = Theme.panel(new BorderLayout(12, 0));
        back.setVisible(false);
        identity.add(back, BorderLayout.WEST);
        identity.add(Theme.label("Sales History", 23, Theme.INK, true));
        heading.add(identity);
        heading.add(scope, BorderLayout.EAST);
        heading.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
        Theme.add(header, heading);
        Theme.gap(header, 6);

        search.setName("salesSearch");
        search.putClientProperty("JTextField.placeholderText", "Search order ID or customer…");
        search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED));
        dates.setName("salesDate");
        statuses.setName("salesStatus");
        // Refresh reloads with the scroll position kept, unlike query changes, which return to the
        // top.
        refresh = WorkspaceUi.action("Refresh", "refreshSales", false, () -> load(true));
        filters = WorkspaceUi.action("Filters", "salesFiltersOpen", false, this::filters);
        JPanel toolbar = Theme.panel(new BorderLayout(10, 0));
        JPanel choices = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        dates.setPreferredSize(new java.awt.Dimension(154, 44));
        statuses.setPreferredSize(new java.awt.Dimension(144, 44));
        choices.add(dates);
        choices.add(statuses);
        choices.add(filters);
        choices.add(refresh);
        toolbar.add(search);
        toolbar.add(choices, BorderLayout.EAST);
        toolbar.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
        Theme.add(header, toolbar);
        Theme.gap(header, 5);

        // Stopping the timer matters because setText("") fires a document event that would
        // otherwise trigger a second load. Only the page size survives the reset.
        clear = WorkspaceUi.action("Clear", "clearSalesFilters", false, () -> {
            search.setText("");
            debounce.stop();
            apply(SalesQuery.initial().size(query.size()));
        });
        clear.setPreferredSize(new java.awt.Dimension(82, 44));
        // Toggles between masked and visible aggregate counts.
        reveal = WorkspaceUi.action("Show summary", "salesReveal", false, () -> {
            revealed = !revealed;
            updateSummary();
        });
        reveal.setPreferredSize(new java.awt.Dimension(136, 44));
        summaryBar.add(filterSummary, BorderLayout.WEST);
        summaryBar.add(totals);
        JPanel summaryActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        summaryActions.add(reveal);
        summaryActions.add(clear);
        summaryBar.add(summaryActions, BorderLayout.EAST);
        summaryBar.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
        // Stays hidden until updateSummaryVisibility finds an active filter or a shown aggregate.
        summaryBar.setVisible(false);
        Theme.add(header, summaryBar);
        add(header, BorderLayout.NORTH);

        JPanel table = RecordUi.card(0);
        table.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
        JPanel columns = Theme.panel(new BorderLayout(18, 0));
        columns.setBorder(Theme.pad(0, 16));
        columns.add(Theme.label("SALE / CUSTOMER", 10, RecordUi.SECONDARY, true));
        JPanel columnNames = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 18, 0));
        // These widths (180, 132, 118) match the preferred widths of the date, amount and status
        // blocks in RowRenderer, so the headings line up with the cells.
        for (Object[] item : new Object[][] {{"DATE / CHANNEL", 180}, {"AMOUNT", 132}, {"STATUS", 118}}) {
            JLabel columnName = Theme.label((String) item[0], 10, RecordUi.SECONDARY, true);
            columnName.setPreferredSize(new java.awt.Dimension((int) item[1], 32));
            columnNames.add(columnName);
        }
        columns.add(columnNames, BorderLayout.EAST);
        columns.setPreferredSize(new java.awt.Dimension(600, 32));
        table.add(columns, BorderLayout.NORTH);
        list.setName("salesList");
        list.setBackground(Theme.color(ColorToken.CARD));
        // A fixed height spares the list from calling the renderer to measure every row.
        list.setFixedCellHeight(60);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        table.add(listScroll);
        content.add(table, "list");

        message.setName("salesState");
        JPanel state = RecordUi.card(24);
        state.add(LoadingIndicator.beside(message), BorderLayout.NORTH);
        content.add(state, "state");
        add(content);

        JPanel footer = Theme.panel(new BorderLayout(12, 0));
        footer.add(pageLabel);
        JPanel paging = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JComboBox<Integer> size = Theme.comboBox(new Integer[] {5, 10, 15, 20, 50, 100});
        // Set before the action listener is added, so this initial choice starts no load.
        size.setSelectedItem(20);
        size.setName("salesPageSize");
        size.setPreferredSize(new java.awt.Dimension(72, 42));
        paging.add(Theme.label("Per page", 11, RecordUi.SECONDARY, false));
        paging.add(size);
        previous = WorkspaceUi.action("←", "salesPrevious", false,
                () -> apply(query.page(Math.max(0, query.page() - 1))));
        next = WorkspaceUi.action("→", "salesNext", false, () -> apply(query.page(query.page() + 1)));
        paging.add(previous);
        paging.add(next);
        footer.add(paging, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        size.addActionListener(event -> apply(query.size((Integer) size.getSelectedItem())));
        // Choosing "custom" opens the filter dialog instead of applying. Any other choice replaces
        // only the date limit and resets to page 0.
        dates.addActionListener(event -> {
            if (adjusting) return;
            if (SalesFilterDialog.id(dates).equals("custom")) {
                filters();
            } else {
                apply(new SalesQuery(query.search(), SalesFilterDialog.id(dates), query.from(), query.to(),
                        query.status(), query.filterBy(), query.filterValue(), query.filterLabel(),
                        0, query.size(), query.sortField(), query.sortDirection()));
            }
        });
        // A status change keeps every other field and resets to page 0.
        statuses.addActionListener(event -> {
            if (!adjusting) apply(new SalesQuery(query.search(), query.limit(), query.from(), query.to(),
                    SalesFilterDialog.id(statuses), query.filterBy(), query.filterValue(),
                    query.filterLabel(), 0, query.size(), query.sortField(), query.sortDirection()));
        });
        debounce.setRepeats(false);
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { debounce.restart(); }
            @Override public void removeUpdate(DocumentEvent event) { debounce.restart(); }
            @Override public void changedUpdate(DocumentEvent event) { debounce.restart(); }
        });
        // Enter applies at once, and stopping the timer keeps the same text from being loaded
        // again 400 ms later.
        search.addActionListener(event -> {
            debounce.stop();
            apply(query.search(search.getText()));
        });
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                // locationToIndex returns the nearest row even for a click below the last one; the
                // bounds check opens a row only when the click is inside it.
                int at = list.locationToIndex(event.getPoint());
                if (SwingUtilities.isLeftMouseButton(event) && at >= 0
                        && list.getCellBounds(at, at).contains(event.getPoint())) {
                    openSelected();
                }
            }
        });
        WorkspaceUi.shortcut(list, "ENTER", "openOrder", this::openSelected);
        WorkspaceUi.shortcut(this, "ctrl F", "searchSales", () -> search.requestFocusInWindow());
        // On macOS, Cmd-F is bound to the same action key as Ctrl-F.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("meta F"),
                    "searchSales");
        }
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // Below 1020 px the date and status combos hide; below 950 px the column headings
                // hide, and RowRenderer drops the date block at the same width. The repaint
                // re-renders rows for the new width.
                boolean wide = getWidth() >= 1020;
                dates.setVisible(wide);
                statuses.setVisible(wide);
                columns.setVisible(getWidth() >= 950);
                updateSummaryVisibility();
                list.repaint();
                header.revalidate();
            }
        });
        // The first load starts from the constructor, before the screen is shown.
        load(false);
    }

    /**
     * Does nothing before any page has loaded (the dialog needs its context) or during an id
     * lookup. The dialog reports its result through apply.
     */
    private void filters() {
        if (result == null || query.idLookup()) return;
        SalesFilterDialog.open(this, service, result.context(), query, this::apply);
        // Re-selects the date combo from the current query with its listener muted, so it does not
        // stay on "custom" and does not reopen the dialog.
        adjusting = true;
        SalesFilterDialog.select(dates, query.limit());
        adjusting = false;
    }

    /**
     * Every query change goes through here, so it always reloads from the top of the list.
     */
    private void apply(SalesQuery next) {
        query = next;
        load(false);
    }

    void refreshAfterChange() { load(true); }

    private void load(boolean preservePosition) {
        if (closed) return;
        // Responses from superseded requests are ignored by comparing against this generation.
        int request = ++generation;
        revealed = false;
        // Only Refresh and refreshAfterChange keep the viewport position; other loads start at the
        // origin.
        Point position = preservePosition ? listScroll.getViewport().getViewPosition() : new Point();
        // The selection is captured by order id before the model is cleared, then matched again
        // after the new page arrives.
        String selected = list.getSelectedValue() == null ? "" : list.getSelectedValue().id();
        adjusting = true;
        SalesFilterDialog.select(dates, query.limit());
        SalesFilterDialog.select(statuses, query.status());
        adjusting = false;
        filterSummary.setText(query.summary());
        filterSummary.setToolTipText(query.summary());
        // Disabling these controls during a request stops paging and refresh clicks from stacking
        // loads; the callbacks re-enable them.
        filters.setEnabled(false);
        dates.setEnabled(!query.idLookup());
        statuses.setEnabled(!query.idLookup());
        previous.setEnabled(false);
        next.setEnabled(false);
        refresh.setEnabled(false);
        reveal.setEnabled(false);
        totals.setText("");
        message.setText("Loading matching sales…");
        ((CardLayout) content.getLayout()).show(content, "state");
        // Captured so the background call and the page check below use the query actually sent,
        // even if query changes meanwhile.
        SalesQuery requested = query;
        WorkspaceUi.background(message, () -> service.list(requested), page -> {
            if (closed || request != generation) return;
            result = page;
            model.clear();
            page.orders().forEach(model::addElement);
            // Requesting a page past the end jumps to the last page. For example, if page 3 was
            // asked for but only 2 pages remain, page 1 is applied and a new load starts. An empty
            // result with 0 pages is shown as empty instead.
            if (page.orders().isEmpty() && requested.page() > 0 && page.pages() > 0) {
                apply(query.page(page.pages() - 1));
                return;
            }
            // Senior sales users see just the store name; others see it prefixed with "Your sales
            // · ".
            scope.setText(page.context().access().seniorSales()
                    ? page.context().store().name()
                    : "Your sales · " + page.context().store().name());
            filters.setEnabled(!query.idLookup());
            refresh.setEnabled(true);
            previous.setEnabled(page.page() > 0);
            next.setEnabled(page.page() + 1 < page.pages());
            // Builds a 1-based range. For example, page 2 with size 20 and 15 orders gives start
            // 2*20+1 = 41 and end 41+15-1 = 55, shown as "41–55 of" the UK-grouped total. An empty
            // page gives "0–0".
            long start = page.orders().isEmpty()
                    ? 0 : (long) page.page() * query.size() + 1;
            pageLabel.setText(start + "–" + (start == 0 ? 0 : start + page.orders().size() - 1)
                    + " of " + java.text.NumberFormat.getIntegerInstance(Locale.UK).format(page.total()) + " sales");
            updateSummary();
            if (model.isEmpty()) {
                message.setText("No sales match this view. Try another search or clear the filters.");
                ((CardLayout) content.getLayout()).show(content, "state");
                return;
            }
            ((CardLayout) content.getLayout()).show(content, "list");
            // Restores the earlier selection only if that id is still on the new page.
            for (int i = 0; i < model.size(); i++) {
                if (model.get(i).id().equals(selected)) list.setSelectedIndex(i);
            }
            // Deferred until the list has laid out its new rows, so the viewport can reach the
            // saved point. The generation is checked again because a newer load may have started
            // meanwhile.
            SwingUtilities.invokeLater(() -> {
                if (!closed && request == generation) {
                    listScroll.getViewport().setViewPosition(position);
                }
            });
        }, ex -> {
            // On failure the list and result are cleared, so Filters and Show summary stay
            // disabled. The state card, already shown when loading began, now carries the error
            // text.
            if (closed || request != generation) return;
            model.clear();
            result = null;
            updateSummary();
            refresh.setEnabled(true);
            filters.setEnabled(false);
            pageLabel.setText("Sales unavailable");
            message.setText(ex.getMessage() + "\n\nUse Refresh to try again, or return Home.");
            expired.apply(ex);
        });
    }

    /**
     * Counts are shown only when the page's aggregate is a JSON object; they are masked with
     * asterisks until revealed, and a missing key shows a dash.
     */
    private void updateSummary() {
        boolean available = result != null && result.aggregate().isObject();
        updateSummaryVisibility();
        reveal.setEnabled(available);
        if (!available) {
            totals.setText("");
            return;
        }
        JsonNode aggregate = result.aggregate();
        StringBuilder value = new StringBuilder();
        for (String key : new String[] {"total_orders", "total_items_sold", "unique_customers"}) {
            // Labels follow the fixed key order: Orders, Items, Customers.
            String name = key.equals("total_orders") ? "Orders"
                    : key.equals("total_items_sold") ? "Items" : "Customers";
            value.append(name).append("  ")
                    .append(!revealed ? "*****"
                            : aggregate.hasNonNull(key) ? aggregate.path(key).asText() : "—")
                    .append("      ");
        }
        totals.setText(value.toString());
        totals.setToolTipText("Revenue is unavailable: the report does not identify the currency of its aggregate.");
        reveal.setText(revealed ? "Hide summary" : "Show summary");
    }

    private void updateSummaryVisibility() {
        // The view counts as filtered when the search text is non-blank, the date limit is not
        // "all", a status is set, or filterBy is not "none".
        boolean filtered = !query.search().isBlank() || !"all".equals(query.limit())
                || !query.status().isBlank() || !"none".equals(query.filterBy());
        // Aggregate totals need a result object and at least 500 px of height; otherwise only the
        // filter summary and Clear can show.
        boolean aggregate = result != null && result.aggregate().isObject() && getHeight() >= 500;
        totals.setVisible(aggregate);
        reveal.setVisible(aggregate);
        clear.setVisible(filtered);
        summaryBar.setVisible(filtered || aggregate);
        summaryBar.revalidate();
    }

    /**
     * Stopping the timer keeps a pending search from reloading the list behind the opened order,
     * and the counts are masked again.
     */
    private void openSelected() {
        if (list.getSelectedValue() == null || result == null) return;
        debounce.stop();
        revealed = false;
        updateSummary();
        openOrder.accept(list.getSelectedValue().id());
    }

    void restoreFocus() { list.requestFocusInWindow(); }

    /**
     * Masks the counts whenever the screen leaves the component tree, such as when SalesWorkspace
     * swaps in another screen.
     */
    @Override public void removeNotify() {
        revealed = false;
        updateSummary();
        super.removeNotify();
    }

    @Override public void close() {
        closed = true;
        // Bumping the generation makes any in-flight response fail its check, and closed stops new
        // loads.
        generation++;
        debounce.stop();
        model.clear();
        result = null;
    }

    /**
     * Builds a fresh row panel on each call; nothing is reused between rows.
     */
    private final class RowRenderer implements ListCellRenderer<OrderRecord> {
        @Override public Component getListCellRendererComponent(JList<? extends OrderRecord> source,
                OrderRecord order, int index, boolean selected, boolean focus) {
            JPanel row = new JPanel(new BorderLayout(18, 0));
            // Selected rows are pale; others alternate colours by even or odd index.
            row.setBackground(selected ? Theme.PALE
                    : index % 2 == 0 ? Theme.color(ColorToken.CARD) : Theme.color(ColorToken.SALES_ALTERNATE));
            row.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(8, 16)));
            JPanel identity = Theme.column();
            Theme.add(identity, Theme.label("#" + order.id() + "   " + order.customer(), 14, Theme.INK, true));
            Theme.gap(identity, 4);
            String description = order.text("order_desc");
            // Falls back to the order reference when order_desc is blank.
            Theme.add(identity, Theme.label(description.isBlank() ? order.reference() : description,
                    11, RecordUi.SECONDARY, false));
            row.add(identity);

            JPanel trailing = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 18, 0));
            // getWidth here is the enclosing screen's width, using the same 950 px threshold as
            // the column headings.
            if (getWidth() >= 950) {
                JPanel date = Theme.column();
                date.setPreferredSize(new java.awt.Dimension(180, 44));
                Theme.add(date, Theme.label(order.date(), 12, Theme.INK, false));
                Theme.gap(date, 5);
                Theme.add(date, Theme.label(Json.text(order.data.path("channel"), "channel_name",
                        order.text("platform")), 11, RecordUi.SECONDARY, false));
                trailing.add(date);
            }
            JPanel amount = Theme.column();
            amount.setPreferredSize(new java.awt.Dimension(132, 44));
            Theme.add(amount, Theme.label(order.amount("total"), 14, Theme.INK, true));
            Theme.gap(amount, 4);
            Theme.add(amount, Theme.label(order.paymentLabel()
                            + (order.currency().isBlank() ? "" : " · " + order.currency()),
                    11, RecordUi.statusColor(order.paymentLabel()), true));
            trailing.add(amount);
            JPanel status = Theme.column();
            status.setPreferredSize(new java.awt.Dimension(118, 44));
            Theme.add(status, RecordUi.badge(order.status(), RecordUi.statusColor(order.text("status"))));
            // The "Review activity" hint appears only for orders with notices that are not in a
            // terminal state.
            if (!order.notices().isBlank() && !order.terminal()) {
                Theme.add(status, Theme.label("Review activity", 10, Theme.MUTED, false));
            }
            trailing.add(status);
            row.add(trailing, BorderLayout.EAST);
            return row;
        }
    }
}
