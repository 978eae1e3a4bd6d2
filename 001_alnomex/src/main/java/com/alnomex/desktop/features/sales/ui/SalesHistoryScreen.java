/*
 * Shows a paged, filterable list of sales orders that it fetches through SalesOperations, with a
 * summary bar, a paging footer and a loading or message card. Every control that changes the view
 * (search box, date and status combos, page size, paging arrows, clear, filter dialog) builds a
 * new SalesQuery and passes it to apply, which stores it and calls load. load raises a generation
 * counter, disables the controls, shows the state card and runs service.list in the background. A
 * result or failure is applied only if the screen is open and no newer load has started. A click
 * or Enter on a row sends the order id to the openOrder callback, and close stops any further
 * loading.
 */
package com.alnomex.desktop.features.sales.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
import java.util.Locale;
import java.util.Map;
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

/**
 * Implements AutoCloseable so the owner can call close, which sets closed and advances the
 * generation so background results still in flight are dropped.
 */
final class SalesHistoryScreen extends JPanel implements AutoCloseable {
    /**
     * The ui helpers put this prefix before each key suffix, so ui("back") becomes the key
     * "sales.salesHistoryScreen.back".
     */
    private static final String PREFIX = "sales.salesHistoryScreen.";
    private final SalesOperations service;
    private final Consumer<String> openOrder;
    /**
     * Receives the exception from any failed load; the Boolean it returns is not read here.
     */
    private final Function<Exception, Boolean> expired;
    private final DefaultListModel<OrderRecord> model = new DefaultListModel<>();
    /**
     * Tracking the viewport width makes the list as wide as the scroll pane, so each rendered row
     * fills the visible width.
     */
    private final JList<OrderRecord> list = new JList<>(model) {
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
    };
    private final JTextField search = new JTextField();
    /**
     * These UiText fields hold the current text so the LocalizedText suppliers bound below can
     * render it again on a locale change; the scope, page and message helpers set the field and
     * the label together.
     */
    private UiText scopeText = ui("checkingYourAccess");
    private UiText pageText = UiText.literal("");
    private UiText messageText = ui("loadingSales");
    private UiText revealText = ui("showSummary");
    private final JLabel scope = Theme.label("", 12, RecordUi.SECONDARY, false);
    private final JLabel filterSummary = Theme.label("", 12, RecordUi.SECONDARY, false);
    private final JLabel totals = Theme.label("", 12, Theme.INK, true);
    private final JLabel pageLabel = Theme.label("", 12, Theme.INK, false);
    private final JTextArea message = RecordUi.copy("", 13, RecordUi.SECONDARY);
    private final JPanel content = Theme.panel(new CardLayout());
    private final JPanel summaryBar = Theme.panel(new BorderLayout(12, 0));
    private final JScrollPane listScroll = Theme.scroll(list);
    private final JButton previous;
    private final JButton next;
    private final JButton refresh;
    private final JButton filters;
    private final JButton reveal;
    private final JButton clear;
    private Runnable home;
    private final JButton back = LocalizedText.action(ui("back"), "salesHistoryBack", false, () -> {
        if (home != null) {
            home.run();
        }
    });
    private final JComboBox<SalesOperations.Choice> dates = SalesFilterDialog.combo(SalesFilterDialog.DATES, "all");
    private final JComboBox<SalesOperations.Choice> statuses = SalesFilterDialog.combo(SalesFilterDialog.STATUSES, "");
    private SalesQuery query = SalesQuery.initial();
    /**
     * Fires once, 400 ms after the last edit, because every document change restarts it and
     * setRepeats(false) is set later. It applies the query with the box's current text.
     */
    private final Timer debounce = new Timer(400, e -> apply(query.search(search.getText())));
    private SalesOperations.Page result;
    /**
     * Raised by each load and by close; callbacks compare it with the value they captured to
     * detect a superseded request.
     */
    private int generation;
    private boolean closed;
    /**
     * Set while code changes combo selections, so the combos' action listeners do not treat the
     * change as a user choice and start another load.
     */
    private boolean adjusting;
    /**
     * When false, the aggregate numbers show as asterisks. It is reset by every load, by opening
     * an order and by removeNotify.
     */
    private boolean revealed;

    /**
     * Passing null hides the back button, and the back action does nothing while home is null.
     */
    void backToHome(Runnable action) {
        home = action;
        back.setVisible(action != null);
    }

    /**
     * Builds the header, the carded content and the footer, wires the listeners, and calls load
     * last because load enables and disables buttons that are only assigned earlier in this
     * constructor.
     */
    SalesHistoryScreen(SalesOperations service, Consumer<String> openOrder, Function<Exception, Boolean> expired) {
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
        identity.add(LocalizedText.text(Theme.label("", 23, Theme.INK, true), ui("salesHistory")));
        heading.add(identity);
        heading.add(scope, BorderLayout.EAST);
        heading.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(header, heading);
        Theme.gap(header, 6);
        search.setName("salesSearch");
        LocalizedText.placeholder(search, "sales.salesHistoryScreen.searchOrderIdOrCustomer");
        search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED));
        dates.setName("salesDate");
        statuses.setName("salesStatus");
        // Refresh reloads the same query and keeps the current scroll offset.
        refresh = LocalizedText.action(ui("refresh"), "refreshSales", false, () -> load(true));
        filters = LocalizedText.action(ui("filters"), "salesFiltersOpen", false, this::filters);
        JPanel toolbar = Theme.panel(new BorderLayout(10, 0));
        JPanel choices = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        dates.setPreferredSize(new Dimension(154, 44));
        statuses.setPreferredSize(new Dimension(144, 44));
        choices.add(dates);
        choices.add(statuses);
        choices.add(filters);
        choices.add(refresh);
        toolbar.add(search);
        toolbar.add(choices, BorderLayout.EAST);
        toolbar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(header, toolbar);
        Theme.gap(header, 5);
        // Clearing resets every filter to the initial query but keeps the current page size.
        // setText("") fires a document event that restarts the debounce timer, so the timer is
        // stopped here to avoid a second load 400 ms later.
        clear = LocalizedText.action(ui("clear"), "clearSalesFilters", false, () -> {
            search.setText("");
            debounce.stop();
            apply(SalesQuery.initial().size(query.size()));
        });
        clear.setPreferredSize(new Dimension(82, 44));
        reveal = WorkspaceUi.action("", "salesReveal", false, () -> {
            revealed = !revealed;
            updateSummary();
        });
        LocalizedText.text(reveal, () -> revealText.render());
        reveal.setPreferredSize(new Dimension(136, 44));
        summaryBar.add(filterSummary, BorderLayout.WEST);
        summaryBar.add(totals);
        JPanel summaryActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        summaryActions.add(reveal);
        summaryActions.add(clear);
        summaryBar.add(summaryActions, BorderLayout.EAST);
        summaryBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        summaryBar.setVisible(false);
        Theme.add(header, summaryBar);
        // Rebuilds the totals text when the locale changes, because updateSummary renders the
        // labels directly into a string.
        LocalizedText.bind(summaryBar, "locale", this::updateSummary);
        add(header, BorderLayout.NORTH);
        JPanel table = RecordUi.card(0);
        table.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
        JPanel columns = Theme.panel(new BorderLayout(18, 0));
        columns.setBorder(Theme.pad(0, 16));
        columns.add(LocalizedText.text(Theme.label("", 10, RecordUi.SECONDARY, true), ui("saleCustomer")));
        JPanel columnNames = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 18, 0));
        // The header widths of 180, 132 and 118 match the preferred widths of the date, amount and
        // status blocks in RowRenderer, so the headers line up with the row cells.
        for (Object[] item : new Object[][]{{ui("dateChannel"), 180}, {ui("amount"), 132}, {ui("status"), 118}}) {
            JLabel columnName = LocalizedText.text(Theme.label("", 10, RecordUi.SECONDARY, true),
                    (UiText) item[0]);
            columnName.setPreferredSize(new Dimension((Integer) item[1], 32));
            columnNames.add(columnName);
        }
        columns.add(columnNames, BorderLayout.EAST);
        columns.setPreferredSize(new Dimension(600, 32));
        table.add(columns, BorderLayout.NORTH);
        list.setName("salesList");
        list.setBackground(Theme.color(ColorToken.CARD));
        // A fixed height lets the list skip asking the renderer for each row's size; the rows are
        // 44 px blocks inside 8 px padding.
        list.setFixedCellHeight(60);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        table.add(listScroll);
        // The content area switches between the "list" card and the "state" card. load shows
        // "state" while loading, when the result is empty and after a failure.
        content.add(table, "list");
        message.setName("salesState");
        LocalizedText.text(scope, () -> scopeText.render());
        LocalizedText.text(filterSummary, () -> querySummary().render());
        LocalizedText.bind(filterSummary, "tooltip", () -> filterSummary.setToolTipText(querySummary().render()));
        LocalizedText.text(pageLabel, () -> pageText.render());
        LocalizedText.text(message, () -> messageText.render());
        LocalizedText.bind(list, "items", list::repaint);
        JPanel state = RecordUi.card(24);
        state.add(LoadingIndicator.beside(message), BorderLayout.NORTH);
        content.add(state, "state");
        add(content);
        JPanel footer = Theme.panel(new BorderLayout(12, 0));
        footer.add(pageLabel);
        JPanel paging = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // The default of 20 is selected before the action listener is added, so setting it starts
        // no load.
        JComboBox<Integer> size = Theme.comboBox(new Integer[]{5, 10, 15, 20, 50, 100});
        size.setSelectedItem(20);
        size.setName("salesPageSize");
        size.setPreferredSize(new Dimension(72, 42));
        paging.add(LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false), ui("perPage")));
        paging.add(size);
        // Clamped at page 0. The button is also disabled on the first page once a load succeeds.
        previous = WorkspaceUi.action("←", "salesPrevious", false,
                () -> apply(query.page(Math.max(0, query.page() - 1))));
        // Not clamped here; the button is enabled only while page + 1 < pages.
        next = WorkspaceUi.action("→", "salesNext", false, () -> apply(query.page(query.page() + 1)));
        paging.add(previous);
        paging.add(next);
        footer.add(paging, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        size.addActionListener(e -> apply(query.size((Integer) size.getSelectedItem())));
        dates.addActionListener(e -> {
            if (adjusting) {
                return;
            }
            // Choosing "custom" opens the filter dialog instead of applying. filters() then sets
            // the combo back to the query's current limit under the adjusting guard.
            if (SalesFilterDialog.id(dates).equals("custom")) {
                filters();
                return;
            }
            // Resets the page index to 0 because a new date range changes how many pages there
            // are. Every other field is copied from the current query.
            apply(new SalesQuery(query.search(), SalesFilterDialog.id(dates), query.from(), query.to(),
                query.status(), query.filterBy(), query.filterValue(), query.filterLabel(), 0,
                query.size(), query.sortField(), query.sortDirection()));
        });
        statuses.addActionListener(e -> {
            if (!adjusting) {
                apply(new SalesQuery(query.search(), query.limit(), query.from(), query.to(), SalesFilterDialog.id(statuses),
                    query.filterBy(), query.filterValue(), query.filterLabel(), 0, query.size(), query.sortField(),
                    query.sortDirection()));
            }
        });
        debounce.setRepeats(false);
        // All three document callbacks restart the timer, so fast typing produces one search after
        // the pause.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                debounce.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                debounce.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                debounce.restart();
            }
        });
        // Enter searches at once and stops the timer, so the pending debounce does not repeat the
        // same load.
        search.addActionListener(e -> {
            debounce.stop();
            apply(query.search(search.getText()));
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int at = list.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row even for a click in the empty space
                // below the last row. The cell-bounds check makes a row open only when the click
                // is inside it.
                if (SwingUtilities.isLeftMouseButton(e) && at >= 0 && list.getCellBounds(at, at).contains(e.getPoint())) {
                    openSelected();
                }
            }
        });
        WorkspaceUi.shortcut(list, "ENTER", "openOrder", this::openSelected);
        WorkspaceUi.shortcut(this, "ctrl F", "searchSales", () -> search.requestFocusInWindow());
        // On macOS, Cmd+F is bound to the same action name as Ctrl+F, so both focus the search
        // box.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke("meta F"), "searchSales");
        }
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Below 1020 px the date and status combos are hidden and those filters stay
                // reachable through the Filters dialog. Below 950 px the column headers are
                // hidden, and RowRenderer drops the date block at the same width.
                boolean wide = getWidth() >= 1020;
                dates.setVisible(wide);
                statuses.setVisible(wide);
                columns.setVisible(getWidth() >= 950);
                updateSummaryVisibility();
                list.repaint();
                header.revalidate();
            }
        });
        load(false);
    }

    /**
     * Does nothing until a successful load has supplied result.context(), and does nothing while
     * the query is an id lookup.
     */
    private void filters() {
        if (result == null || query.idLookup()) {
            return;
        }
        SalesFilterDialog.open(this, service, result.context(), query, this::apply);
        // Brings the date combo back in line with the query without triggering its listener.
        adjusting = true;
        SalesFilterDialog.select(dates, query.limit());
        adjusting = false;
    }

    /**
     * Every query change goes through here, and load(false) always returns the list to the top.
     */
    private void apply(SalesQuery next) {
        query = next;
        load(false);
    }

    void refreshAfterChange() {
        load(true);
    }

    private void load(boolean preservePosition) {
        if (closed) {
            return;
        }
        // Captures this load's generation. The success, failure and deferred scroll callbacks all
        // compare against it.
        int request = ++generation;
        revealed = false;
        // A refresh keeps the scroll offset; any other load restores the origin.
        Point position = preservePosition ? listScroll.getViewport().getViewPosition() : new Point();
        // Remembers the selected order id so the same order can be selected again after the
        // reload.
        String selected = list.getSelectedValue() == null ? "" : list.getSelectedValue().id();
        adjusting = true;
        SalesFilterDialog.select(dates, query.limit());
        SalesFilterDialog.select(statuses, query.status());
        adjusting = false;
        filterSummary.setText(querySummary().render());
        filterSummary.setToolTipText(querySummary().render());
        // The controls stay disabled until the success or failure callback enables the ones that
        // are valid.
        filters.setEnabled(false);
        dates.setEnabled(!query.idLookup());
        statuses.setEnabled(!query.idLookup());
        previous.setEnabled(false);
        next.setEnabled(false);
        refresh.setEnabled(false);
        reveal.setEnabled(false);
        totals.setText("");
        message(ui("loadingMatchingSales"));
        ((CardLayout) content.getLayout()).show(content, "state");
        // Captured in a local so the background call and the page check use the query that was
        // requested, even if query changes before the call returns.
        SalesQuery requested = query;
        WorkspaceUi.background(message,
            () -> service.list(requested),
            page -> {
                // Ignore results of requests superseded by a newer load or by close()
                if (closed || request != generation) {
                    return;
                }
                result = page;
                model.clear();
                page.orders().forEach(model::addElement);
                // Handles a requested page past the end, for example page index 3 when only 3
                // pages now exist: it reloads page index 2. The pages() > 0 test stops this when
                // nothing matches at all, which avoids a loop.
                if (page.orders().isEmpty()
                    && requested.page() > 0
                    && page.pages() > 0) {
                    apply(query.page(page.pages() - 1));
                    return;
                }
                // Senior sales access shows just the store name; other users see the "your sales"
                // text with the store name filled in.
                scope(page.context().access().seniorSales()
                    ? UiText.literal(page.context().store().name())
                    : ui("yourSales", Map.of("value1", page.context().store().name())));
                filters.setEnabled(!query.idLookup());
                refresh.setEnabled(true);
                previous.setEnabled(page.page() > 0);
                next.setEnabled(page.page() + 1 < page.pages());
                // The range is 1-based. For page 2 with size 20, 15 orders and a total of 55,
                // start is 41 and the end is 41 + 15 - 1 = 55. The long cast keeps page × size
                // from overflowing int.
                long start = page.orders().isEmpty() ? 0 : (long) page.page() * query.size() + 1;
                page(ui("ofSales", Map.of("value1", start,
                    "value2", start == 0 ? 0 : start + page.orders().size() - 1,
                    "value3", page.total())));
                updateSummary();
                if (model.isEmpty()) {
                    message(ui("noSalesMatchThisViewTryAnotherSearchOrClear"));
                    ((CardLayout) content.getLayout()).show(content, "state");
                    return;
                }
                ((CardLayout) content.getLayout()).show(content, "list");
                // Selects the row whose id matches the one saved before the load; the loop does
                // not break, so the last match wins.
                for (int i = 0; i < model.size(); i++) {
                    if (model.get(i).id().equals(selected)) {
                        list.setSelectedIndex(i);
                    }
                }
                // Deferred so the scroll position is set after the list has taken in the new rows.
                // It checks the generation again in case another load started in between.
                SwingUtilities.invokeLater(() -> {
                    if (!closed && request == generation) {
                        listScroll.getViewport().setViewPosition(position);
                    }
                });
            },
            ex -> {
                if (closed || request != generation) {
                    return;
                }
                model.clear();
                result = null;
                updateSummary();
                refresh.setEnabled(true);
                filters.setEnabled(false);
                page(ui("salesUnavailable"));
                message(ui("useRefreshToTryAgainOrReturnHome"));
                expired.apply(ex);
            });
    }

    /**
     * The totals count as available only when the aggregate is a JSON object. Each value shows as
     * "*****" until it is revealed, and a missing or null key shows a dash.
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
        // The three aggregate keys appear in this fixed order, each with its own localized label.
        for (String key : new String[]{"total_orders", "total_items_sold", "unique_customers"}) {
            String name = ui(key.equals("total_orders")
                    ? "orders"
                    : key.equals("total_items_sold") ? "items" : "customers").render();
            value.append(name)
                .append("  ")
                .append(!revealed ? "*****" : aggregate.hasNonNull(key)
                    ? aggregate.path(key).asText() : "—")
                .append("      ");
        }
        totals.setText(value.toString());
        totals.setToolTipText(ui("revenueIsUnavailableTheReportDoesNotIdentifyTheCurrency").render());
        // The button label follows the state: "hide" while the values are revealed, "show" while
        // they are masked.
        revealText = ui(revealed ? "hideSummary" : "showSummary");
        reveal.setText(revealText.render());
    }

    /**
     * The view counts as filtered when any part of the query differs from its default: a search, a
     * date limit other than "all", a status, or a filterBy other than "none". Totals need an
     * aggregate and a screen at least 500 px tall, and the bar is hidden only when neither
     * condition holds.
     */
    private void updateSummaryVisibility() {
        boolean filtered = !query.search().isBlank()
            || !"all".equals(query.limit()) || !query.status().isBlank()
            || !"none".equals(query.filterBy());
        boolean aggregate = result != null && result.aggregate().isObject()
            && getHeight() >= 500;
        totals.setVisible(aggregate);
        reveal.setVisible(aggregate);
        clear.setVisible(filtered);
        summaryBar.setVisible(filtered || aggregate);
        summaryBar.revalidate();
    }

    /**
     * Needs a selected row and a loaded result. Stops a pending search so the list does not reload
     * while the order is opened, and masks the totals again.
     */
    private void openSelected() {
        if (list.getSelectedValue() == null || result == null) {
            return;
        }
        debounce.stop();
        revealed = false;
        updateSummary();
        openOrder.accept(list.getSelectedValue().id());
    }

    void restoreFocus() {
        list.requestFocusInWindow();
    }

    /**
     * Masks the revealed totals whenever the screen leaves the component hierarchy.
     */
    @Override
    public void removeNotify() {
        revealed = false;
        updateSummary();
        super.removeNotify();
    }

    @Override
    public void close() {
        closed = true;
        generation++;
        debounce.stop();
        model.clear();
        result = null;
    }

    /**
     * An id lookup replaces the whole summary. Otherwise the date text comes first, followed by
     * the status and the extra filter, each joined with " · ". The extra filter is written as its
     * name, a colon and its label.
     */
    private UiText querySummary() {
        if (query.idLookup()) {
            return UiText.key("sales.salesQuery.orderLookupDateAndOtherFiltersPaused",
                Map.of("value1", query.search()));
        }
        UiText date = switch (query.limit()) {
            case "all" -> UiText.key("sales.salesQuery.allDates");
            case "today" -> UiText.key("sales.salesQuery.today");
            case "yesterday" -> UiText.key("sales.salesQuery.yesterday");
            case "custom" -> UiText.literal(DisplayDates.date(query.from())
                + " – " + DisplayDates.date(query.to()));
            // Any limit not listed above is passed unchanged as value1 of the lastDays key.
            default -> UiText.key("sales.salesQuery.lastDays", Map.of("value1", query.limit()));
        };
        String value = date.render();
        if (!query.status().isBlank()) {
            value += " · " + filterChoice(query.status()).render();
        }
        if (!query.filterBy().equals("none")) {
            value += " · " + filterChoice(query.filterBy()).render() + ": " + query.filterLabel();
        }
        return UiText.literal(value);
    }

    /**
     * Maps status codes and filterBy names to filter dialog keys; any value not listed falls back
     * to the allStatuses key.
     */
    private static UiText filterChoice(String value) {
        return UiText.key("sales.salesFilterDialog." + switch (value) {
            case "NEW" -> "new";
            case "PROCESSING" -> "processing";
            case "PACKAGED" -> "packaged";
            case "SHIPPED" -> "shipped";
            case "DELIVERED" -> "delivered";
            case "CANCELLED" -> "cancelled.d353a99e";
            case "staff" -> "staff";
            case "channel" -> "salesChannel";
            case "platform" -> "platform";
            default -> "allStatuses";
        });
    }

    /**
     * The header, page and message helpers store the UiText before setting the label, so the bound
     * suppliers render the current text again on a locale change.
     */
    private void scope(UiText text) {
        scopeText = text;
        scope.setText(text.render());
    }

    private void page(UiText text) {
        pageText = text;
        pageLabel.setText(text.render());
    }

    private void message(UiText text) {
        messageText = text;
        message.setText(text.render());
    }

    /**
     * Both overloads build keys under PREFIX; the second also passes placeholder values such as
     * value1.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * Builds a new row panel on every call. A selected row is tinted, and other rows alternate
     * colours by even or odd index. The getWidth() call below reads the screen's width, because
     * this inner class is not itself a component.
     */
    private final class RowRenderer implements ListCellRenderer<OrderRecord> {
        @Override
        public Component getListCellRendererComponent(JList<? extends OrderRecord> source, OrderRecord order,
                                                      int index, boolean selected, boolean focus) {
            JPanel row = new JPanel(new BorderLayout(18, 0));
            row.setBackground(selected ? Theme.PALE : index % 2 == 0
                ? Theme.color(ColorToken.CARD) : Theme.color(ColorToken.SALES_ALTERNATE));
            row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(8, 16)));
            JPanel identity = Theme.column();
            Theme.add(identity, Theme.label("#" + order.id() + "   " + order.customerText().render(),
                14, Theme.INK, true));
            Theme.gap(identity, 4);
            // Falls back to the order reference when the description is blank.
            String description = order.text("order_desc");
            Theme.add(identity, Theme.label(description.isBlank() ? order.reference() : description,
                11, RecordUi.SECONDARY, false));
            row.add(identity);
            JPanel trailing = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 18, 0));
            if (getWidth() >= 950) {
                JPanel date = Theme.column();
                date.setPreferredSize(new Dimension(180, 44));
                Theme.add(date, Theme.label(order.date(), 12, Theme.INK, false));
                Theme.gap(date, 5);
                // Json.text reads channel_name from the order's channel object, with the platform
                // text passed as its third argument.
                Theme.add(date, Theme.label(Json.text(order.data.path("channel"), "channel_name",
                    order.text("platform")), 11, RecordUi.SECONDARY, false));
                trailing.add(date);
            }
            JPanel amount = Theme.column();
            amount.setPreferredSize(new Dimension(132, 44));
            Theme.add(amount, Theme.label(order.amount("total"), 14, Theme.INK, true));
            Theme.gap(amount, 4);
            // Appends the currency only when it is present, and colours the payment line by the
            // order's payment label.
            Theme.add(amount, Theme.label(order.paymentText().render()
                + (order.currency().isBlank() ? "" : " · " + order.currency()), 11,
                RecordUi.statusColor(order.paymentLabel()), true));
            trailing.add(amount);
            JPanel status = Theme.column();
            status.setPreferredSize(new Dimension(118, 44));
            Theme.add(status, RecordUi.badge(order.statusText().render(), RecordUi.statusColor(order.text("status"))));
            // Adds the review hint only for orders with notices that are not in a terminal state.
            if (!order.localizedNotices().isBlank() && !order.terminal()) {
                Theme.add(status, Theme.label(ui("reviewActivity").render(), 10, Theme.MUTED, false));
            }
            trailing.add(status);
            row.add(trailing, BorderLayout.EAST);
            return row;
        }
    }
}
