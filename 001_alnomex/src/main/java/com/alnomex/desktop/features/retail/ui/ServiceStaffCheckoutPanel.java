/*
 * A Swing panel walks checkout through picking a service staff member and, on a dining point of
 * sale, either using one of that person's running sessions or starting a new one at an available
 * table. Control runs activate → loadModule → loadStaff → renderStaff → select → renderSelected,
 * and each step clears and refills the shared content column. Every server call goes through
 * WorkspaceUi.background with a success and a failure callback. A shared generation counter is
 * bumped before each request and checked by current(), so only the latest reply can redraw the
 * screen. The outcome leaves through the choose consumer as a Selection.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Hospitality checkout step for choosing service staff and optionally opening a dine-in session. */
final class ServiceStaffCheckoutPanel extends JPanel {
    /**
     * Prefix for every localization key; the ui() helpers prepend it, so callers pass only the
     * suffix.
     */
    private static final String PREFIX = "retail.serviceStaffCheckoutPanel.";

    private final PosScreen pos;
    private final java.util.function.Consumer<Selection> choose;
    /**
     * Single column whose children are removed and rebuilt at each step: module check, staff list,
     * selected server, empty and error states.
     */
    private final JPanel content = Theme.column();
    /**
     * Its text is bound to statusText rather than set once, so it re-renders when the language
     * changes.
     */
    private final JTextArea status = WorkspaceUi.copy("", 12, Theme.MUTED);
    private final JTextField search = new JTextField();
    private final JPanel searchBar = Theme.panel(new BorderLayout(10, 0));
    /**
     * One tab pane is reused across renders: renderSelected clears it and adds sessions as tab 0
     * and tables as tab 1. addTable and the create-table callback rely on index 1 being the tables
     * tab.
     */
    private final JTabbedPane diningChoices = new JTabbedPane();
    /**
     * Starts as an empty array, so renderStaff shows the empty state if it runs before any list
     * has arrived.
     */
    private JsonNode staff = Json.MAPPER.createArrayNode();
    /**
     * Deep copy of the chosen person; reset to null whenever a new staff list arrives.
     */
    private JsonNode selected;
    /**
     * Server reply for the selected person, read through stats, running_sessions and
     * available_tables; creating a table inserts into its available_tables array in place.
     */
    private JsonNode context;
    /**
     * Request counter; each request and each redisplay of the list increments it, and callbacks
     * compare it with the value they captured. Example: select captures 5, the user presses Change
     * so renderStaff makes it 6, and the late reply carrying 5 is dropped.
     */
    private int generation;
    /**
     * Makes activate a one-time start.
     */
    private boolean activated;
    /**
     * True while a create-table request is in flight; it blocks addTable, repeated saves and
     * validation resets.
     */
    private boolean creatingTable;
    /**
     * Kept as a field because the status area's localized binding renders whatever UiText is
     * stored here.
     */
    private UiText statusText = ui("checkingDiningPos");

    /**
     * Lays out the search bar at the top, the scrolling content in the centre and the status line
     * with its loading indicator at the bottom. Nothing is loaded until activate is called.
     */
    ServiceStaffCheckoutPanel(PosScreen pos, java.util.function.Consumer<Selection> choose) {
        super(new BorderLayout(0, 8));
        this.pos = pos;
        this.choose = choose;
        setOpaque(false);
        setName("serviceStaffCheckout");
        setBorder(Theme.pad(8, 10));
        LocalizedText.text(status, () -> statusText.render());
        search.setName("serviceStaffSearch");
        LocalizedText.placeholder(search, PREFIX + "searchServersByName");
        // Enter in the field and the Search button both run loadStaff, which reads the trimmed
        // field text at that moment.
        search.addActionListener(e -> loadStaff());
        searchBar.add(search);
        searchBar.add(LocalizedText.action(ui("search"), "searchServiceStaff", true,
                this::loadStaff), BorderLayout.EAST);
        add(searchBar, BorderLayout.NORTH);
        // Hidden in service staff mode because loadStaff then selects the locked member and never
        // shows a list to search.
        searchBar.setVisible(!pos.serviceStaffMode());
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(content, BorderLayout.NORTH);
        add(scroll(holder));
        add(LoadingIndicator.beside(status), BorderLayout.SOUTH);
        // The dining tab pane takes the space left over in the panel, so its height must be
        // recomputed on every resize.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                resizeDiningChoices();
            }
        });
    }

    /**
     * Only the first call starts the module check; later calls leave the current screen as it is.
     */
    void activate() {
        if (activated) return;
        activated = true;
        loadModule();
    }

    private void loadModule() {
        // Captured before the call so a reply can tell whether a newer request or redraw has
        // happened since.
        int request = ++generation;
        status(ui("checkingDiningPos"));
        content.removeAll();
        WorkspaceUi.background(status, pos.commands::diningModule, module -> {
            if (!current(request)) return;
            // An inactive module shows its reason with a Check again button that reruns this
            // method instead of loading staff.
            if (!module.path("active").asBoolean()) {
                moduleOff(module.path("reason").asText());
                return;
            }
            // loadStaff bumps the generation again, so only its reply matters from here on.
            loadStaff();
        }, ex -> {
            if (!current(request)) return;
            failure(ui("diningPosStatusCouldNotBeLoaded"), this::loadModule, ex);
        });
    }

    private void loadStaff() {
        // Service staff mode skips the server query and the search text and goes straight to the
        // locked member's details.
        if (pos.serviceStaffMode()) {
            select(pos.lockedStaff());
            return;
        }
        int request = ++generation;
        status(ui("loadingServiceStaff"));
        // The search text is trimmed; a blank field sends an empty string.
        WorkspaceUi.background(status, () -> pos.commands.serviceStaff(search.getText().trim()), data -> {
            if (!current(request)) return;
            staff = data;
            // The old selection is dropped because it may not be in the new list.
            selected = null;
            renderStaff();
        }, ex -> {
            if (!current(request)) return;
            failure(ui("serviceStaffCouldNotBeLoaded"), this::loadStaff, ex);
        });
    }

    private void renderStaff() {
        // Replies for a previously selected server become stale once the list is shown again.
        ++generation;
        searchBar.setVisible(true);
        content.removeAll();
        // A reply that is not an array, or an empty one, gives an empty state with Retry instead
        // of cards.
        if (!staff.isArray() || staff.isEmpty()) {
            empty(ui("noServiceStaffYet"), ui("addServiceStaffFromDiningPosThenRetryThisCheckout"),
                    ui("retry"), this::loadStaff);
            status(ui("noServiceStaffIsConfiguredForThisStore"));
            return;
        }
        Theme.add(content, LocalizedText.label(PREFIX + "chooseServiceStaff", 17, Theme.INK, true));
        Theme.gap(content, 7);
        // Zero rows means unlimited rows across two columns; for example, five staff give three
        // rows with one card in the last.
        JPanel cards = Theme.panel(new GridLayout(0, 2, 8, 8));
        cards.setName("serviceStaffCards");
        for (JsonNode person : staff) {
            cards.add(staffCard(person));
        }
        Theme.add(content, cards);
        status(ui("serviceStaffAvailable", Map.of("value1", staff.size())));
        refresh();
    }

    /**
     * Builds one staff card: an initials avatar, the name, a role line and a Select button. A
     * blank position falls back to the localized "server" label, and the phone is appended after a
     * dot only when present. The card and button names carry the staff id so each one can be
     * addressed on its own.
     */
    private JComponent staffCard(JsonNode person) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD_ELEVATED, ColorToken.BORDER_CARD, 14);
        card.setName("serviceStaffCard-" + person.path("id").asText());
        card.setLayout(new BorderLayout(10, 0));
        card.setBorder(Theme.pad(9, 10));
        Theme.Rounded avatar = new Theme.Rounded(ColorToken.SELECTION, ColorToken.BORDER_SELECTED, 999);
        avatar.setLayout(new java.awt.GridBagLayout());
        avatar.add(Theme.label(initials(person), 14, Theme.INK, true));
        avatar.setPreferredSize(new Dimension(42, 42));
        card.add(avatar, BorderLayout.WEST);
        javax.swing.JPanel identity = Theme.column();
        Theme.add(identity, LocalizedText.text(Theme.label("", 14, Theme.INK, true), staffName(person)));
        Theme.gap(identity, 3);
        UiText role = person.path("position").asText().isBlank()
                ? ui("server")
                : UiText.literal(person.path("position").asText());
        String phone = person.path("phone").asText();
        Theme.add(identity, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false), () ->
                role.render() + (phone.isBlank() ? "" : " · " + phone)));
        card.add(identity);
        javax.swing.JButton select = LocalizedText.action(ui("select"),
                "serviceStaff-" + person.path("id").asText(), true, () -> select(person));
        card.add(select, BorderLayout.EAST);
        card.setPreferredSize(new Dimension(260, 64));
        return card;
    }

    private void select(JsonNode person) {
        searchBar.setVisible(false);
        // Deep copy, so the node handed out in a Selection is separate from the node inside the
        // staff list.
        selected = person.deepCopy();
        int request = ++generation;
        content.removeAll();
        Theme.add(content, LocalizedText.label(PREFIX + "selectedServer", 18, Theme.INK, true));
        Theme.gap(content, 8);
        Theme.add(content, LocalizedText.text(Theme.label("", 16, Theme.INK, true), staffName(selected)));
        Theme.gap(content, 8);
        // Placeholder text while loading; the dining wording also mentions sessions and tables
        // because those are fetched too.
        Theme.add(content, LocalizedText.copy(ui(pos.diningPos()
                ? "loadingOrdersOutstandingBalanceSessionsAndTables"
                : "loadingOrdersAndOutstandingBalance"), 12, Theme.MUTED, false));
        refresh();
        status(ui("loadingServerDetails"));
        // A dining POS fetches the full context with sessions and tables, otherwise only stats.
        // Both replies land in context, and renderSelected reads stats in either case.
        WorkspaceUi.background(status, () -> pos.diningPos()
                ? pos.commands.serviceStaffContext(selected.path("id").asText())
                : pos.commands.serviceStaffStats(selected.path("id").asText()), data -> {
            if (!current(request)) return;
            context = data;
            renderSelected();
        }, ex -> {
            if (!current(request)) return;
            // Retry reselects the same person, which starts a fresh request with a new generation.
            failure(ui("thisServerSCheckoutDetailsCouldNotBeLoaded"), () -> select(selected), ex);
        });
    }

    /**
     * Rebuilds the selected-server view from selected and context alone, without a request or a
     * generation bump. addTable and the create-table callback call it again to redraw with updated
     * data.
     */
    private void renderSelected() {
        content.removeAll();
        javax.swing.JPanel title = Theme.panel(new BorderLayout(10, 0));
        javax.swing.JPanel identity = Theme.column();
        Theme.add(identity, LocalizedText.label(PREFIX + "selectedServer", 11, Theme.MUTED, true));
        Theme.gap(identity, 2);
        Theme.add(identity, LocalizedText.text(Theme.label("", 17, Theme.INK, true), staffName(selected)));
        Theme.gap(identity, 2);
        Theme.add(identity, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false),
                selected.path("phone").asText().isBlank()
                        ? ui("noPhoneNumber")
                        : UiText.literal(selected.path("phone").asText())));
        title.add(identity);
        // Change is hidden in service staff mode because that mode is tied to one member. Change
        // redraws the cached list without fetching it again.
        if (!pos.serviceStaffMode()) {
            title.add(LocalizedText.action(ui("change"), "changeServiceStaff", false, this::renderStaff),
                    BorderLayout.EAST);
        }
        Theme.add(content, title);
        Theme.gap(content, 8);

        // A missing stats object yields a missing node, so the metrics fall back to 0 through
        // number and money.
        JsonNode stats = context.path("stats");
        javax.swing.JPanel metrics = Theme.panel(new GridLayout(1, 3, 8, 0));
        metrics.add(metric(ui("orders"), number(stats, "order_count")));
        metrics.add(metric(ui("total"), money(stats, "order_total")));
        metrics.add(metric(ui("outstanding"), money(stats, "outstanding")));
        Theme.add(content, metrics);
        Theme.gap(content, 8);

        if (pos.diningPos()) {
            // Rebuilt on each render. The tab titles are bound to the language so their counts
            // re-render: for example, two running sessions give the runningSessions text with
            // value1 = 2.
            diningChoices.removeAll();
            diningChoices.setName("serviceStaffDiningChoices");
            diningChoices.putClientProperty("JTabbedPane.tabHeight", 38);
            diningChoices.addTab("", sessionList());
            diningChoices.addTab("", tableList());
            LocalizedText.bind(diningChoices, "titles", () -> {
                diningChoices.setTitleAt(0, ui("runningSessions",
                        Map.of("value1", size(context.path("running_sessions")))).render());
                diningChoices.setTitleAt(1, ui("availableTables",
                        Map.of("value1", size(context.path("available_tables")))).render());
            });
            // Sized before being added: resizeDiningChoices adds the 8-pixel gap that follows the
            // pane when it is not yet a child of content.
            resizeDiningChoices();
            Theme.add(content, diningChoices);
            Theme.gap(content, 8);
            status(ui("chooseARunningSessionOrStartOneFromAnAvailable"));
        } else {
            // Outside dining there is no session or table, so the Selection carries nulls for
            // both.
            JButton use = LocalizedText.action(ui("continueWithThisServer"), "useServiceStaff", true,
                    () -> choose.accept(new Selection(selected, null, null)));
            use.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            Theme.add(content, use);
            status(ui("thisServiceStaffMemberCanNowBeAttachedToThe"));
        }
        refresh();
    }

    /**
     * Builds the running-sessions tab: one column in service staff mode, two otherwise, or an
     * explanatory empty state when the list is missing or empty. Use session hands over the staff
     * member, the session and its table.
     */
    private javax.swing.JComponent sessionList() {
        javax.swing.JPanel cards = Theme.panel(new GridLayout(0, pos.serviceStaffMode() ? 1 : 2, 8, 8));
        cards.setBorder(Theme.pad(8, 8));
        JsonNode sessions = context.path("running_sessions");
        if (!sessions.isArray() || sessions.isEmpty()) {
            javax.swing.JPanel empty = Theme.column();
            empty.setBorder(Theme.pad(12, 8));
            Theme.add(empty, LocalizedText.label(PREFIX + "noActiveSessions", 15, Theme.INK, true));
            Theme.gap(empty, 5);
            Theme.add(empty, LocalizedText.copy(ui("openAvailableTablesAndStartASessionBeforeDiningCheckout"), 12,
                    Theme.MUTED, false));
            javax.swing.JPanel holder = new WorkspaceUi.WidthPanel();
            holder.add(empty, BorderLayout.NORTH);
            return scroll(holder);
        }
        for (JsonNode session : sessions) {
            // The table comes from a nested object when present, or is assembled from flattened
            // session fields.
            JsonNode table = tableOf(session);
            Theme.Rounded card = new Theme.Rounded(ColorToken.CARD_ELEVATED, ColorToken.BORDER_CARD, 14);
            card.setName("diningSessionCard-" + session.path("id").asText());
            card.setLayout(new BorderLayout(8, 0));
            card.setBorder(Theme.pad(9, 10));
            javax.swing.JPanel text = Theme.column();
            Theme.add(text, LocalizedText.text(Theme.label("", 14, Theme.INK, true), tableName(table)));
            Theme.gap(text, 3);
            String raw = session.path("start_time").asText();
            // A blank start time shows a placeholder; otherwise the formatted date and time is
            // inserted as literal text.
            UiText started = raw.isBlank()
                    ? ui("startTimeUnavailable")
                    : UiText.literal(DisplayDates.dateTime(session.path("start_time")));
            Theme.add(text, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false),
                    ui("running", Map.of("value1", started))));
            card.add(text);
            javax.swing.JButton use = LocalizedText.action(ui("useSession"),
                    "diningSession-" + session.path("id").asText(), true,
                    () -> choose.accept(new Selection(selected, session, table)));
            card.add(use, BorderLayout.EAST);
            cards.add(card);
        }
        javax.swing.JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(cards, BorderLayout.NORTH);
        return scroll(holder);
    }

    /**
     * Builds the available-tables tab: a heading with an optional Add table button above one card
     * per table, each with a Start session button that runs start. It falls back to an empty
     * state.
     */
    private javax.swing.JComponent tableList() {
        javax.swing.JPanel page = Theme.panel(new BorderLayout(0, 6));
        javax.swing.JPanel heading = Theme.panel(new BorderLayout());
        heading.setBorder(Theme.pad(6, 8));
        javax.swing.JPanel copy = Theme.column();
        Theme.add(copy, LocalizedText.label(PREFIX + "chooseATable", 14, Theme.INK, true));
        Theme.gap(copy, 2);
        Theme.add(copy, LocalizedText.label(PREFIX + "startASessionForTheSelectedServer", 11, Theme.MUTED, false));
        heading.add(copy);
        // Tables are added by store managers; service staff have them read-only, as in their
        // Tables & areas.
        if (!pos.serviceStaffMode()) heading.add(LocalizedText.action(ui("addTable"), "addDiningTable", false,
                this::addTable), BorderLayout.EAST);
        page.add(heading, BorderLayout.NORTH);

        javax.swing.JPanel cards = Theme.panel(new GridLayout(0, pos.serviceStaffMode() ? 1 : 2, 8, 8));
        cards.setBorder(Theme.pad(2, 8));
        JsonNode tables = context.path("available_tables");
        if (!tables.isArray() || tables.isEmpty()) {
            javax.swing.JPanel empty = Theme.column();
            empty.setBorder(Theme.pad(12, 8));
            Theme.add(empty, LocalizedText.label(PREFIX + "noAvailableTables", 15, Theme.INK, true));
            Theme.gap(empty, 5);
            // The hint to add a table appears only where the Add table button is offered.
            if (!pos.serviceStaffMode()) Theme.add(empty, LocalizedText.copy(ui("everyTableMayBeOccupiedAddATableHereIf"), 12,
                    Theme.MUTED, false));
            javax.swing.JPanel holder = new WorkspaceUi.WidthPanel();
            holder.add(empty, BorderLayout.NORTH);
            page.add(scroll(holder));
            return page;
        }
        for (JsonNode table : tables) {
            Theme.Rounded card = new Theme.Rounded(ColorToken.CARD_ELEVATED, ColorToken.BORDER_CARD, 14);
            card.setName("diningTableCard-" + table.path("id").asText());
            card.setLayout(new BorderLayout(8, 0));
            card.setBorder(Theme.pad(9, 10));
            javax.swing.JPanel text = Theme.column();
            Theme.add(text, LocalizedText.text(Theme.label("", 14, Theme.INK, true), tableName(table)));
            Theme.gap(text, 3);
            // Location and capacity are optional. For a table with capacity 4 in "Patio", value1
            // is "4" and value2 is " · Patio"; with no capacity, value1 is a dash, and with no
            // location, value2 is empty.
            String location = table.path("location_name").asText("");
            Theme.add(text, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false),
                    ui("seats", Map.of("value1", table.path("seat_capacity").asText("—"),
                            "value2", location.isBlank() ? "" : " · " + location))));
            card.add(text);
            javax.swing.JButton start = LocalizedText.action(ui("startSession"),
                    "startDiningSession-" + table.path("id").asText(), true, () -> start(table));
            card.add(start, BorderLayout.EAST);
            cards.add(card);
        }
        javax.swing.JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(cards, BorderLayout.NORTH);
        page.add(scroll(holder));
        return page;
    }

    /**
     * Ignored while a table is being created. It loads the location list first, then redraws and
     * switches to the tables tab before opening the dialog, so the new card shows up under it.
     */
    private void addTable() {
        if (creatingTable) return;
        status(ui("loadingTableLocations"));
        int request = ++generation;
        WorkspaceUi.background(status,
                pos.commands::diningTableLocations, locations -> {
            if (!current(request)) return;
            renderSelected();
            diningChoices.setSelectedIndex(1);
            showAddTable(locations);
        }, ex -> {
            if (!current(request)) return;
            failure(ui("tableLocationsCouldNotBeLoaded"), this::addTable, ex);
        });
    }

    /**
     * Opens a modal form for a new table with number, optional name, capacity and optional
     * location. Save validates locally, posts in the background and, on success, inserts the
     * created table at the front of context's available tables and redraws, so no refetch is
     * needed.
     */
    private void showAddTable(JsonNode locations) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "",
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("addDiningTableDialog");
        JPanel root = Theme.panel(new BorderLayout(0, 8));
        // Keep the window title in step with the current language.
        LocalizedText.bind(root, "dialog-title", () -> dialog.setTitle(ui("addDiningTable").render()));
        root.setBorder(Theme.pad(12, 14));
        JPanel form = Theme.column();
        root.add(PosIdentity.heading(LocalizedText.label(PREFIX + "addTable.af5ddd15",
                18, Theme.INK, true), true), BorderLayout.NORTH);
        JTextField number = new JTextField();
        JTextField name = new JTextField();
        JTextField capacity = new JTextField();
        number.setName("newDiningTableNumber");
        name.setName("newDiningTableName");
        capacity.setName("newDiningTableCapacity");
        field(form, ui("tableNumber"), number);
        field(form, ui("nameOptional"), name);
        field(form, ui("seatCapacity"), capacity);
        JComboBox<TableLocation> location = Theme.comboBox();
        location.setName("newDiningTableLocation");
        // The first entry has an empty id and means no location; save sends no location fields for
        // it.
        location.addItem(new TableLocation("", ui("noLocation")));
        if (locations.isArray()) {
            for (JsonNode row : locations) {
                String title = row.path("name").asText();
                location.addItem(new TableLocation(row.path("id").asText(),
                        title.isBlank() ? ui("location") : UiText.literal(title)));
            }
        }
        // Repainting makes the combo call toString again, so item titles follow a language change.
        LocalizedText.bind(location, "items", location::repaint);
        field(form, ui("locationOptional"), location);
        // A one-element array lets the lambdas below swap the message while the bound text always
        // renders the current one.
        UiText[] issueText = { ui("useAUniqueNumberStaffCanRecogniseQuickly") };
        JTextArea issue = WorkspaceUi.copy("", 12, Theme.MUTED);
        LocalizedText.text(issue, () -> issueText[0].render());
        issue.setName("newDiningTableIssue");
        issue.setRows(1);
        Theme.Rounded issueCard = new Theme.Rounded(ColorToken.DANGER_BACKGROUND,
                ColorToken.DANGER_BORDER, 10);
        issueCard.setLayout(new BorderLayout());
        issueCard.setBorder(BorderFactory.createEmptyBorder(4, 9, 2, 9));
        issueCard.add(issue);
        issueCard.setVisible(false);
        // Any edit resets the hint text and clears the error outlines. It is skipped while
        // creating so the "adding" message stays visible.
        Runnable clearValidation = () -> {
            if (creatingTable) return;
            issueText[0] = ui("useAUniqueNumberStaffCanRecogniseQuickly");
            issue.setText(issueText[0].render());
            issueCard.setVisible(false);
            number.putClientProperty("JComponent.outline", null);
            capacity.putClientProperty("JComponent.outline", null);
        };
        number.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
        name.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
        capacity.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
        location.addActionListener(e -> clearValidation.run());
        Theme.add(form, issueCard);
        root.add(form);
        JPanel actions = Theme.panel(new GridLayout(1, 2, 8, 0));
        JButton cancel = LocalizedText.action(ui("cancel"), "cancelAddDiningTable", false,
                dialog::dispose);
        // Created with an empty action; the real handler is added below because it must disable
        // save itself, which it cannot refer to inside its own initializer.
        JButton save = LocalizedText.action(ui("addTable.af5ddd15"),
                "saveDiningTable", true, () -> {});
        save.addActionListener(event -> {
            if (creatingTable) return;
            number.putClientProperty("JComponent.outline", null);
            capacity.putClientProperty("JComponent.outline", null);
            String tableNo = number.getText().trim();
            int seats;
            // Capacity that does not parse becomes 0, so "", "abc" and "-2" all fail the same
            // positive check.
            try {
                seats = Integer.parseInt(capacity.getText().trim());
            } catch (NumberFormatException ex) {
                seats = 0;
            }
            // The table number is checked first; when both fields are invalid, only the number
            // error is shown and focused.
            if (tableNo.isBlank() || seats <= 0) {
                issue.setForeground(Theme.color(ColorToken.DANGER));
                issueText[0] = ui(tableNo.isBlank()
                        ? "tableNumberIsRequired" : "seatCapacityMustBeAPositiveNumber");
                issue.setText(issueText[0].render());
                issueCard.setVisible(true);
                JTextField invalid = tableNo.isBlank() ? number : capacity;
                invalid.putClientProperty("JComponent.outline", "error");
                invalid.requestFocusInWindow();
                return;
            }
            ObjectNode payload = Json.MAPPER.createObjectNode()
                    .put("table_no", tableNo)
                    .put("name", name.getText().trim())
                    .put("seat_capacity", seats);
            TableLocation place = (TableLocation) location.getSelectedItem();
            if (place != null && !place.id().isBlank()) {
                // The location name sent is the rendered title of the chosen item.
                payload.put("location_id", place.id()).put("location_name", place.title().render());
            }
            // Locks the form and both buttons until the reply, so Cancel cannot close the dialog
            // mid-request.
            creatingTable = true;
            save.setEnabled(false);
            cancel.setEnabled(false);
            issueCard.setVisible(true);
            issue.setForeground(Theme.MUTED);
            issueText[0] = ui("addingTable");
            issue.setText(issueText[0].render());
            int request = ++generation;
            WorkspaceUi.background(status, () -> pos.commands.createDiningTable(payload), created -> {
                // Reset before the staleness check so a stale reply does not block later adds. A
                // stale reply only closes the dialog.
                creatingTable = false;
                if (!current(request)) {
                    dialog.dispose();
                    return;
                }
                JsonNode tables = context.path("available_tables");
                // Inserted only when available_tables is an array; otherwise the redraw will not
                // list the new table.
                if (tables instanceof ArrayNode array) array.insert(0, created.deepCopy());
                dialog.dispose();
                renderSelected();
                diningChoices.setSelectedIndex(1);
                status(ui("wasAddedStartItsSessionWhenReady",
                        Map.of("value1", tableName(created))));
            }, ex -> {
                creatingTable = false;
                if (!current(request)) {
                    dialog.dispose();
                    return;
                }
                save.setEnabled(true);
                cancel.setEnabled(true);
                issue.setForeground(Theme.color(ColorToken.DANGER));
                // The server's message is shown as is when there is one, else a generic hint to
                // check the table list.
                issueText[0] = ex.getMessage() == null
                        ? ui("theTableCouldNotBeAddedCheckTheTableList")
                        : UiText.literal(ex.getMessage());
                issue.setText(issueText[0].render());
                issueCard.setVisible(true);
                pos.handleExpired(ex);
            });
        });
        actions.add(cancel);
        actions.add(save);
        root.add(actions, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        // Enter anywhere in the dialog triggers save, including its validation.
        dialog.getRootPane().setDefaultButton(save);
        // Reserve a stable error row before centring. Otherwise the first
        // validation message would change the dialog height and move it on screen.
        issue.setRows(2);
        issueCard.setVisible(true);
        dialog.pack();
        // Width is at least 500 px: a packed width of 430 becomes 500, while 540 stays. Height
        // keeps the two-row error space measured above.
        dialog.setSize(Math.max(500, dialog.getWidth()), dialog.getHeight());
        // Hidden again after measuring; the reserved height stays, so showing it later does not
        // resize the dialog.
        issueCard.setVisible(false);
        com.alnomex.desktop.shared.ui.DialogPlacement.center(dialog, this);
        // Showing is deferred to a later event so this method and its caller return before the
        // modal setVisible blocks until the dialog closes.
        SwingUtilities.invokeLater(() -> {
            number.requestFocusInWindow();
            dialog.setVisible(true);
        });
    }

    /**
     * Combo box item; toString renders the title so the combo displays localized text.
     */
    private record TableLocation(String id, UiText title) {
        @Override public String toString() { return title.render(); }
    }

    /**
     * Asks for an optional note in a confirm dialog; cancelling does nothing. On OK it starts a
     * session for the selected staff member and table, and success hands the new session on
     * through choose. Retry reopens the dialog.
     */
    private void start(JsonNode table) {
        JTextField note = new JTextField();
        note.setName("diningSessionNote");
        javax.swing.JPanel form = Theme.column();
        Theme.add(form, LocalizedText.text(Theme.label("", 16, Theme.INK, true),
                ui("start", Map.of("value1", tableName(table)))));
        Theme.gap(form, 8);
        Theme.add(form, LocalizedText.label(PREFIX + "noteOptional", 12, Theme.MUTED, true));
        Theme.gap(form, 4);
        Theme.add(form, note);
        int answer = JOptionPane.showConfirmDialog(this, form,
                ui("startDiningSession").render(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) return;
        int request = ++generation;
        status(ui("startingDiningSession"));
        WorkspaceUi.background(status,
                () -> pos.commands.startDiningSession(selected, table, note.getText()), session -> {
                    if (!current(request)) return;
                    choose.accept(new Selection(selected, session, table));
                }, ex -> {
                    if (!current(request)) return;
                    failure(ui("theDiningSessionCouldNotBeStarted"), () -> start(table), ex);
                });
    }

    /**
     * Only the title follows the language; the value is fixed text at render time.
     */
    private javax.swing.JPanel metric(UiText title, String value) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 12);
        card.setLayout(new BorderLayout());
        card.setBorder(Theme.pad(6, 8));
        javax.swing.JPanel body = Theme.column();
        Theme.add(body, LocalizedText.text(Theme.label("", 10, Theme.MUTED, false), title));
        Theme.gap(body, 2);
        Theme.add(body, Theme.label(value, 13, Theme.INK, true));
        card.add(body);
        card.setPreferredSize(new Dimension(120, 48));
        return card;
    }

    private void moduleOff(String reason) {
        searchBar.setVisible(false);
        content.removeAll();
        // A blank reason falls back to a localized instruction; otherwise the server's reason is
        // shown literally.
        empty(ui("diningPosModuleRequired"), reason.isBlank()
                ? ui("activateDiningPosInSettingsModulesAddServiceStaffThen")
                : UiText.literal(reason), ui("checkAgain"), this::loadModule);
        status(ui("diningPosIsUnavailableForThisCheckout"));
    }

    /**
     * Appends to content without clearing it, so callers clear first.
     */
    private void empty(UiText title, UiText detail, UiText action, Runnable retry) {
        Theme.add(content, LocalizedText.text(Theme.label("", 17, Theme.INK, true), title));
        Theme.gap(content, 5);
        Theme.add(content, LocalizedText.copy(detail, 12, Theme.MUTED, false));
        Theme.gap(content, 10);
        javax.swing.JButton button = LocalizedText.action(action, "retryServiceStaff", false, retry);
        // Keeps the button's maximum size equal to its preferred size, also after the text changes
        // language.
        LocalizedText.bind(button, "content-max", () -> button.setMaximumSize(button.getPreferredSize()));
        Theme.add(content, button);
        refresh();
    }

    /**
     * Replaces content with an error state whose Retry reruns the failed step; a blank request
     * error falls back to a plain "try again".
     */
    private void failure(UiText title, Runnable retry, Exception ex) {
        content.removeAll();
        UiText message = pos.requestError(ex,
                ui("connectionInterruptedYourCurrentOrderHasBeenKept"));
        empty(title, message.render().isBlank() ? ui("tryAgain") : message, ui("retry"), retry);
        status(title);
        // Also passes the exception to the POS screen's handleExpired.
        pos.handleExpired(ex);
    }

    /**
     * A reply is stale if any newer request or redraw changed the generation, or if the POS screen
     * no longer reports this panel as current.
     */
    private boolean current(int request) { return request == generation && pos.isCurrent(this); }

    private void refresh() {
        content.revalidate();
        content.repaint();
    }

    /**
     * Gives the tab pane the panel height left after insets, the status row plus 8, and every
     * other visible child of content. Example: height 600 with 254 used leaves 346. The result
     * never falls below 160, and before the first layout (height 0) it is 220.
     */
    private void resizeDiningChoices() {
        int used = getInsets().top + getInsets().bottom + status.getParent().getPreferredSize().height + 8;
        for (java.awt.Component child : content.getComponents()) {
            if (child != diningChoices && child.isVisible()) used += child.getPreferredSize().height;
        }
        if (diningChoices.getParent() != content) used += 8;
        int height = getHeight() > 0 ? Math.max(160, getHeight() - used) : 220;
        diningChoices.setPreferredSize(new Dimension(400, height));
        diningChoices.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        content.revalidate();
    }

    private static UiText staffName(JsonNode person) {
        // First and last names joined and trimmed: "Ana" and "" give "Ana"; both blank give the
        // generic label.
        String name = (person.path("first_name").asText() + " " + person.path("last_name").asText()).trim();
        return name.isBlank() ? ui("serviceStaff") : UiText.literal(name);
    }

    /**
     * First letter of each name part, uppercased: "ana" and "lee" give "AL", and a last name alone
     * gives one letter. When both are blank, a localized fallback is used.
     */
    private static String initials(JsonNode person) {
        String first = person.path("first_name").asText();
        String last = person.path("last_name").asText();
        String value = (first.isBlank() ? "" : first.substring(0, 1))
                + (last.isBlank() ? "" : last.substring(0, 1));
        return value.isBlank() ? ui("ss").render() : value.toUpperCase();
    }

    private static int size(JsonNode values) { return values.isArray() ? values.size() : 0; }

    /**
     * Only numeric nodes are shown; a missing value or a number sent as a string displays "0".
     */
    private static String number(JsonNode row, String key) {
        return row.path(key).isNumber() ? row.path(key).asText() : "0";
    }

    /**
     * Missing or unparsable amounts show as zero, formatted by the POS screen's money formatter.
     */
    private String money(JsonNode row, String key) {
        java.math.BigDecimal value = Json.number(row.path(key));
        return pos.money(value == null ? java.math.BigDecimal.ZERO : value);
    }

    /**
     * Uses the nested table object when there is one; otherwise copies only the non-null flattened
     * fields (table_id, table_no, table_name, seat_capacity) into a new object under table keys.
     */
    private static JsonNode tableOf(JsonNode session) {
        if (session.path("table").isObject()) return session.path("table");
        ObjectNode table = Json.MAPPER.createObjectNode();
        if (session.hasNonNull("table_id")) table.set("id", session.path("table_id"));
        if (session.hasNonNull("table_no")) table.set("table_no", session.path("table_no"));
        if (session.hasNonNull("table_name")) table.set("name", session.path("table_name"));
        if (session.hasNonNull("seat_capacity")) table.set("seat_capacity", session.path("seat_capacity"));
        return table;
    }

    private static UiText tableName(JsonNode table) {
        String name = table.path("name").asText("");
        // The table number falls back to the id. With an empty name and number 7, the plain table
        // key gets value1 = 7; with a name, the second key gets the name and the number.
        String number = table.path("table_no").asText(table.path("id").asText());
        return name.isBlank() ? ui("table", Map.of("value1", number))
                : ui("table.32092231", Map.of("value1", name, "value2", number));
    }

    private static JScrollPane scroll(Component view) {
        JScrollPane pane = Theme.scroll(view);
        pane.setBorder(BorderFactory.createEmptyBorder());
        return pane;
    }

    /**
     * Stores the text before setting it, so later language re-renders show the same message.
     */
    private void status(UiText text) { statusText = text; status.setText(statusText.render()); }

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    private static void field(JPanel parent, UiText title, JComponent field) {
        Theme.add(parent, LocalizedText.text(Theme.label("", 12, Theme.MUTED, true), title));
        Theme.gap(parent, 4);
        int height = Math.max(40, field.getPreferredSize().height);
        field.setPreferredSize(new Dimension(420, height));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        Theme.add(parent, field);
        Theme.gap(parent, 8);
    }

    /**
     * Outcome handed to choose; session and table are null when checkout is not dining.
     */
    record Selection(JsonNode staff, JsonNode session, JsonNode table) {}
}
