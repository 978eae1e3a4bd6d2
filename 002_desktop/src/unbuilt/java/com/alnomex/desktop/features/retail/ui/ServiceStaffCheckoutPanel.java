/*
 * Runs a staged checkout step for picking a service staff member. Activation checks the dining
 * module, loads staff (or takes the locked staff member in service staff mode), shows them as
 * cards, and after a pick loads that person's stats, or the full dining context in dining stores.
 * In dining stores the selected view offers tabs of running sessions and available tables. Using a
 * session, starting one at a table, or continuing outside dining hands a Selection to the choose
 * callback. Each background request takes a new generation number, and its handlers do nothing
 * unless that number is still the latest and the POS still shows this panel.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/// Checkout step that picks a service staff member and, in dining stores, a running session or a table to
/// start one from.
final class ServiceStaffCheckoutPanel extends JPanel {
    /**
     * Source of the commands, the mode flags, money formatting and error handling used by every
     * stage.
     */
    private final PosScreen pos;
    /**
     * Receives the finished Selection from three places: "Continue with this server", "Use
     * session", or a successful session start.
     */
    private final Consumer<Selection> choose;
    /**
     * The area each stage clears and redraws; it sits at the top of a width panel inside a scroll
     * pane.
     */
    private final JPanel content = Theme.column();
    private final JTextArea status = WorkspaceUi.copy("Checking Dining POS…", 12, Theme.MUTED);
    private final JTextField search = new JTextField();
    private final JPanel searchBar = Theme.panel(new BorderLayout(10, 0));
    /**
     * Reused across renders of the selected view, so renderSelected empties it before adding tabs
     * again.
     */
    private final JTabbedPane diningChoices = new JTabbedPane();
    /**
     * Starts as an empty array so that renderStaff's empty check holds before any reply arrives.
     */
    private JsonNode staff = Json.MAPPER.createArrayNode();
    /**
     * The chosen staff node, held as a detached copy; every later request and Selection uses it.
     */
    private JsonNode selected;
    /**
     * Server reply for the selected person; renderSelected reads stats, running_sessions and
     * available_tables from it, and a created table is inserted into its available_tables array in
     * place.
     */
    private JsonNode context;
    /**
     * Request counter; each new request or redraw raises it, so a reply whose number no longer
     * matches is ignored.
     */
    private int generation;
    /**
     * Makes activate run its load only once, on the first call.
     */
    private boolean activated;
    /**
     * True while a table create request is in flight; it blocks a second save, reopening the add
     * flow, and clearing the dialog's validation message.
     */
    private boolean creatingTable;

    /**
     * Only builds the layout; nothing is requested until activate is called.
     */
    ServiceStaffCheckoutPanel(PosScreen pos, Consumer<Selection> choose) {
        super(new BorderLayout(0, 8));
        this.pos = pos;
        this.choose = choose;
        setOpaque(false);
        setName("serviceStaffCheckout");
        setBorder(Theme.pad(8, 10));
        search.setName("serviceStaffSearch");
        search.putClientProperty("JTextField.placeholderText", "Search servers by name");
        // Pressing Enter in the field runs the same load as the Search button.
        search.addActionListener(e -> loadStaff());
        searchBar.add(search);
        searchBar.add(WorkspaceUi.action("Search", "searchServiceStaff", true, this::loadStaff), BorderLayout.EAST);
        add(searchBar, BorderLayout.NORTH);
        // Hidden in service staff mode, where loadStaff skips the list and selects the locked
        // staff member.
        searchBar.setVisible(!pos.serviceStaffMode());
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(content, BorderLayout.NORTH);
        add(scroll(holder));
        add(LoadingIndicator.beside(status), BorderLayout.SOUTH);
        // Re-fits the dining tabs to the panel's new height whenever the panel is resized.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                resizeDiningChoices();
            }
        });
    }

    void activate() {
        if (activated) return;
        activated = true;
        loadModule();
    }

    private void loadModule() {
        // Taking a new number here makes any older staff or detail reply stale.
        int request = ++generation;
        status.setText("Checking Dining POS…");
        content.removeAll();
        WorkspaceUi.background(status, pos.commands::diningModule, module -> {
            if (!current(request)) return;
            // A missing or non-boolean "active" reads as false, so it also leads to the module-off
            // screen.
            if (!module.path("active").asBoolean()) {
                moduleOff(module.path("reason").asText());
                return;
            }
            loadStaff();
        }, ex -> {
            if (!current(request)) return;
            failure("Dining POS status could not be loaded.", this::loadModule, ex);
        });
    }

    private void loadStaff() {
        // Service staff mode never lists staff; select takes its own request number, so no number
        // is taken here.
        if (pos.serviceStaffMode()) {
            select(pos.lockedStaff());
            return;
        }
        int request = ++generation;
        status.setText("Loading service staff…");
        // The trimmed search text is passed to the staff command on each load.
        WorkspaceUi.background(status, () -> pos.commands.serviceStaff(search.getText().trim()), data -> {
            if (!current(request)) return;
            staff = data;
            // The old pick is dropped because the list it came from has been replaced.
            selected = null;
            renderStaff();
        }, ex -> {
            if (!current(request)) return;
            failure("Service staff could not be loaded.", this::loadStaff, ex);
        });
    }

    private void renderStaff() {
        // The bar is shown again because select hides it. The "Change" button comes back here and
        // redraws the cached list without reloading. It takes a new request number so that older
        // replies no longer apply.
        ++generation;
        searchBar.setVisible(true);
        content.removeAll();
        // A reply that is not an array is treated the same as an empty list.
        if (!staff.isArray() || staff.isEmpty()) {
            empty("No service staff yet", "Add service staff from Dining POS, then retry this checkout.", "Retry", this::loadStaff);
            status.setText("No service staff is configured for this store.");
            return;
        }
        Theme.add(content, Theme.label("Choose service staff", 17, Theme.INK, true));
        Theme.gap(content, 7);
        // Zero rows with two columns lets rows grow as needed; for example, five staff fill three
        // rows, and the last row has one card.
        JPanel cards = Theme.panel(new java.awt.GridLayout(0, 2, 8, 8));
        cards.setName("serviceStaffCards");
        for (JsonNode person : staff) cards.add(staffCard(person));
        Theme.add(content, cards);
        status.setText(staff.size() + " service staff available.");
        refresh();
    }

    private JComponent staffCard(JsonNode person) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD_ELEVATED, ColorToken.BORDER_CARD, 14);
        card.setName("serviceStaffCard-" + person.path("id").asText());
        card.setLayout(new BorderLayout(10, 0));
        card.setBorder(Theme.pad(9, 10));
        Theme.Rounded avatar = new Theme.Rounded(ColorToken.SELECTION, ColorToken.BORDER_SELECTED, 999);
        avatar.setLayout(new java.awt.GridBagLayout());
        avatar.add(Theme.label(initials(person), 14, Theme.INK, true));
        avatar.setPreferredSize(new java.awt.Dimension(42, 42));
        card.add(avatar, BorderLayout.WEST);
        JPanel identity = Theme.column();
        Theme.add(identity, Theme.label(name(person), 14, Theme.INK, true));
        Theme.gap(identity, 3);
        // The role falls back to "Server" only when position is missing; a phone, when not blank,
        // is appended after a middle dot, as in "Waiter · " plus the number.
        String role = person.path("position").asText("Server");
        String phone = person.path("phone").asText();
        Theme.add(identity, Theme.label(role + (phone.isBlank() ? "" : " · " + phone), 11, Theme.MUTED, false));
        card.add(identity);
        JButton select = WorkspaceUi.action("Select", "serviceStaff-" + person.path("id").asText(), true, () -> select(person));
        select.setPreferredSize(new java.awt.Dimension(82, 40));
        card.add(select, BorderLayout.EAST);
        card.setPreferredSize(new java.awt.Dimension(260, 64));
        return card;
    }

    private void select(JsonNode person) {
        // renderStaff shows the search bar again when the user chooses Change.
        searchBar.setVisible(false);
        selected = person.deepCopy();
        int request = ++generation;
        content.removeAll();
        Theme.add(content, Theme.label("Selected server", 18, Theme.INK, true));
        Theme.gap(content, 8);
        Theme.add(content, Theme.label(name(selected), 16, Theme.INK, true));
        Theme.gap(content, 8);
        // The placeholder text mentions sessions and tables only in dining stores, where the
        // larger context is fetched.
        Theme.add(content, WorkspaceUi.copy(pos.diningPos() ? "Loading orders, outstanding balance, sessions and tables…" : "Loading orders and outstanding balance…", 12, Theme.MUTED));
        refresh();
        status.setText("Loading server details…");
        // Dining stores fetch the full context and other stores only the stats; both replies are
        // stored in context, where renderSelected looks for a stats object.
        WorkspaceUi.background(status, () -> pos.diningPos()
                ? pos.commands.serviceStaffContext(selected.path("id").asText())
                : pos.commands.serviceStaffStats(selected.path("id").asText()), data -> {
            if (!current(request)) return;
            context = data;
            renderSelected();
        }, ex -> {
            if (!current(request)) return;
            // Retry reruns select on the saved copy, so a failure does not lose the pick.
            failure("This server's checkout details could not be loaded.", () -> select(selected), ex);
        });
    }

    private void renderSelected() {
        content.removeAll();
        JPanel title = Theme.panel(new BorderLayout(10, 0));
        JPanel identity = Theme.column();
        Theme.add(identity, Theme.label("Selected server", 11, Theme.MUTED, true));
        Theme.gap(identity, 2);
        Theme.add(identity, Theme.label(name(selected), 17, Theme.INK, true));
        Theme.gap(identity, 2);
        // Shows "No phone number" when the phone field is missing.
        Theme.add(identity, Theme.label(selected.path("phone").asText("No phone number"), 11, Theme.MUTED, false));
        title.add(identity);
        // Change appears only outside service staff mode; it redraws the cached list without a
        // reload.
        if (!pos.serviceStaffMode()) title.add(WorkspaceUi.action("Change", "changeServiceStaff", false, this::renderStaff), BorderLayout.EAST);
        Theme.add(content, title);
        Theme.gap(content, 8);

        // A missing stats object gives a missing node, so the three metrics fall back to 0 and
        // zero money.
        JsonNode stats = context.path("stats");
        JPanel metrics = Theme.panel(new java.awt.GridLayout(1, 3, 8, 0));
        metrics.add(metric("Orders", number(stats, "order_count")));
        metrics.add(metric("Total", money(stats, "order_total")));
        metrics.add(metric("Outstanding", money(stats, "outstanding")));
        Theme.add(content, metrics);
        Theme.gap(content, 8);

        if (pos.diningPos()) {
            // Tabs are added in a fixed order, sessions at index 0 and tables at index 1; addTable
            // and the save handler rely on index 1.
            diningChoices.removeAll();
            diningChoices.setName("serviceStaffDiningChoices");
            diningChoices.putClientProperty("JTabbedPane.tabHeight", 38);
            diningChoices.addTab("Running sessions · " + size(context.path("running_sessions")), sessionList());
            diningChoices.addTab("Available tables · " + size(context.path("available_tables")), tableList());
            // Sized before it is re-added: content.removeAll detached it, so resizeDiningChoices
            // also counts the gap that follows it.
            resizeDiningChoices();
            Theme.add(content, diningChoices);
            Theme.gap(content, 8);
            status.setText("Choose a running session, or start one from an available table.");
        } else {
            JButton use = WorkspaceUi.action("Continue with this server", "useServiceStaff", true,
                    () -> choose.accept(new Selection(selected, null, null)));
            use.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 42));
            Theme.add(content, use);
            status.setText("This service staff member can now be attached to the Retail sale.");
        }
        refresh();
    }

    private JComponent sessionList() {
        // One column in service staff mode and two otherwise; tableList uses the same rule.
        JPanel cards = Theme.panel(new java.awt.GridLayout(0, pos.serviceStaffMode() ? 1 : 2, 8, 8));
        cards.setBorder(Theme.pad(8, 8));
        JsonNode sessions = context.path("running_sessions");
        if (!sessions.isArray() || sessions.isEmpty()) {
            JPanel empty = Theme.column();
            empty.setBorder(Theme.pad(12, 8));
            Theme.add(empty, Theme.label("No active sessions", 15, Theme.INK, true));
            Theme.gap(empty, 5);
            Theme.add(empty, WorkspaceUi.copy("Open Available tables and start a session before Dining checkout.", 12, Theme.MUTED));
            JPanel holder = new WorkspaceUi.WidthPanel();
            holder.add(empty, BorderLayout.NORTH);
            return scroll(holder);
        }
        for (JsonNode session : sessions) {
            // Each session yields a table node, whether the reply nests one or only has flat table
            // fields.
            JsonNode table = tableOf(session);
            Theme.Rounded card = new Theme.Rounded(ColorToken.CARD_ELEVATED, ColorToken.BORDER_CARD, 14);
            card.setName("diningSessionCard-" + session.path("id").asText());
            card.setLayout(new BorderLayout(8, 0));
            card.setBorder(Theme.pad(9, 10));
            JPanel text = Theme.column();
            Theme.add(text, Theme.label(tableName(table), 14, Theme.INK, true));
            Theme.gap(text, 3);
            // In service staff mode the start time is formatted by DisplayDates; otherwise the raw
            // text is shown, with its 'T' separator turned into a space.
            String started = pos.serviceStaffMode() ? com.alnomex.desktop.shared.format.DisplayDates
                    .dateTime(session.path("start_time"))
                    : session.path("start_time").asText("Start time unavailable").replace('T', ' ');
            Theme.add(text, Theme.label("Running · " + started, 11, Theme.MUTED, false));
            card.add(text);
            JButton use = WorkspaceUi.action("Use session", "diningSession-" + session.path("id").asText(), true,
                    () -> choose.accept(new Selection(selected, session, table)));
            if (!pos.serviceStaffMode()) use.setPreferredSize(new java.awt.Dimension(108, 40));
            card.add(use, BorderLayout.EAST);
            cards.add(card);
        }
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(cards, BorderLayout.NORTH);
        return scroll(holder);
    }

    private JComponent tableList() {
        JPanel page = Theme.panel(new BorderLayout(0, 6));
        JPanel heading = Theme.panel(new BorderLayout());
        heading.setBorder(Theme.pad(6, 8));
        JPanel copy = Theme.column();
        Theme.add(copy, Theme.label("Choose a table", 14, Theme.INK, true));
        Theme.gap(copy, 2);
        Theme.add(copy, Theme.label("Start a session for the selected server", 11, Theme.MUTED, false));
        heading.add(copy);
        // Opens the add-table flow, which loads locations first and then shows a modal dialog.
        heading.add(WorkspaceUi.action("+ Add table", "addDiningTable", false, this::addTable), BorderLayout.EAST);
        page.add(heading, BorderLayout.NORTH);
        JPanel cards = Theme.panel(new java.awt.GridLayout(0, pos.serviceStaffMode() ? 1 : 2, 8, 8));
        cards.setBorder(Theme.pad(2, 8));
        JsonNode tables = context.path("available_tables");
        if (!tables.isArray() || tables.isEmpty()) {
            JPanel empty = Theme.column();
            empty.setBorder(Theme.pad(12, 8));
            Theme.add(empty, Theme.label("No available tables", 15, Theme.INK, true));
            Theme.gap(empty, 5);
            Theme.add(empty, WorkspaceUi.copy("Every table may be occupied. Add a table here if this floor has not been prepared.", 12, Theme.MUTED));
            JPanel holder = new WorkspaceUi.WidthPanel();
            holder.add(empty, BorderLayout.NORTH);
            page.add(scroll(holder));
            return page;
        }
        for (JsonNode table : tables) {
            Theme.Rounded card = new Theme.Rounded(ColorToken.CARD_ELEVATED, ColorToken.BORDER_CARD, 14);
            card.setName("diningTableCard-" + table.path("id").asText());
            card.setLayout(new BorderLayout(8, 0));
            card.setBorder(Theme.pad(9, 10));
            JPanel text = Theme.column();
            Theme.add(text, Theme.label(tableName(table), 14, Theme.INK, true));
            Theme.gap(text, 3);
            // Capacity shows a dash when missing; a location name, when not blank, is appended
            // after a middle dot.
            Theme.add(text, Theme.label("Seats " + table.path("seat_capacity").asText("—")
                    + (table.path("location_name").asText("").isBlank() ? "" : " · " + table.path("location_name").asText("")), 11, Theme.MUTED, false));
            card.add(text);
            JButton start = WorkspaceUi.action("Start session", "startDiningSession-" + table.path("id").asText(), true,
                    () -> start(table));
            start.setPreferredSize(new java.awt.Dimension(118, 40));
            card.add(start, BorderLayout.EAST);
            cards.add(card);
        }
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(cards, BorderLayout.NORTH);
        page.add(scroll(holder));
        return page;
    }

    private void addTable() {
        // A create already in flight blocks reopening the dialog.
        if (creatingTable) return;
        status.setText("Loading table locations…");
        int request = ++generation;
        WorkspaceUi.background(status, pos.commands::diningTableLocations, locations -> {
            if (!current(request)) return;
            // Rebuilds the selected view and switches to the tables tab before the dialog opens
            // over it.
            renderSelected();
            diningChoices.setSelectedIndex(1);
            showAddTable(locations);
        }, ex -> {
            if (!current(request)) return;
            failure("Table locations could not be loaded.", this::addTable, ex);
        });
    }

    private void showAddTable(JsonNode locations) {
        // Application modal, so the rest of the application is blocked until the dialog is
        // disposed.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Add Dining table",
                java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("addDiningTableDialog");
        JPanel root = Theme.panel(new BorderLayout(0, 8));
        root.setBorder(Theme.pad(12, 14));
        JPanel form = Theme.column();
        root.add(PosIdentity.heading(Theme.label("Add table", 18, Theme.INK, true), true), BorderLayout.NORTH);
        JTextField number = new JTextField();
        JTextField name = new JTextField();
        JTextField capacity = new JTextField();
        number.setName("newDiningTableNumber");
        name.setName("newDiningTableName");
        capacity.setName("newDiningTableCapacity");
        field(form, "Table number", number);
        field(form, "Name (optional)", name);
        field(form, "Seat capacity", capacity);
        JComboBox<TableLocation> location = Theme.comboBox();
        location.setName("newDiningTableLocation");
        // The first entry has a blank id, meaning no location; the save handler leaves location
        // fields out of the payload for it.
        location.addItem(new TableLocation("", "No location"));
        if (locations.isArray()) for (JsonNode row : locations) {
            location.addItem(new TableLocation(row.path("id").asText(), row.path("name").asText("Location")));
        }
        field(form, "Location (optional)", location);
        JTextArea issue = WorkspaceUi.copy("Use a unique number staff can recognise quickly.", 12, Theme.MUTED);
        issue.setName("newDiningTableIssue");
        issue.setRows(1);
        Theme.Rounded issueCard = new Theme.Rounded(ColorToken.DANGER_BACKGROUND, ColorToken.DANGER_BORDER, 10);
        issueCard.setLayout(new BorderLayout());
        issueCard.setBorder(BorderFactory.createEmptyBorder(4, 9, 2, 9));
        issueCard.add(issue);
        issueCard.setVisible(false);
        // Any edit hides the error card and field outlines, except during a create, so the "Adding
        // table…" message stays visible.
        Runnable clearValidation = () -> {
            if (creatingTable) return;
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
        JPanel actions = Theme.panel(new java.awt.GridLayout(1, 2, 8, 0));
        JButton cancel = WorkspaceUi.action("Cancel", "cancelAddDiningTable", false, dialog::dispose);
        // The real save logic is attached by the listener below; the dialog's default button also
        // makes Enter trigger it.
        JButton save = WorkspaceUi.action("Add table", "saveDiningTable", true, () -> {});
        save.addActionListener(event -> {
            if (creatingTable) return;
            number.putClientProperty("JComponent.outline", null);
            capacity.putClientProperty("JComponent.outline", null);
            String tableNo = number.getText().trim();
            int seats;
            // Text that cannot be parsed becomes 0, which fails the positive check; for example,
            // "four" gives 0 and the message "Seat capacity must be a positive number."
            try { seats = Integer.parseInt(capacity.getText().trim()); }
            catch (NumberFormatException ex) { seats = 0; }
            if (tableNo.isBlank() || seats <= 0) {
                issue.setForeground(Theme.color(ColorToken.DANGER));
                // The table number is checked first, so when both fields are invalid only the
                // number field is outlined and focused.
                issue.setText(tableNo.isBlank() ? "Table number is required." : "Seat capacity must be a positive number.");
                issueCard.setVisible(true);
                JTextField invalid = tableNo.isBlank() ? number : capacity;
                invalid.putClientProperty("JComponent.outline", "error");
                invalid.requestFocusInWindow();
                return;
            }
            var payload = Json.MAPPER.createObjectNode()
                    .put("table_no", tableNo)
                    .put("name", name.getText().trim())
                    .put("seat_capacity", seats);
            TableLocation place = (TableLocation) location.getSelectedItem();
            // Location id and name are sent only for a real location, never for the blank "No
            // location" entry.
            if (place != null && !place.id().isBlank()) payload.put("location_id", place.id()).put("location_name", place.title());
            // The flag and the disabled buttons keep the dialog locked until a reply arrives.
            creatingTable = true;
            save.setEnabled(false);
            cancel.setEnabled(false);
            issueCard.setVisible(true);
            issue.setForeground(Theme.MUTED);
            issue.setText("Adding table…");
            int request = ++generation;
            WorkspaceUi.background(status, () -> pos.commands.createDiningTable(payload), created -> {
                // Cleared before the staleness check, so a stale reply still unlocks future
                // creates.
                creatingTable = false;
                // If a newer request has taken over, the dialog closes and the cached context is
                // left unchanged.
                if (!current(request)) {
                    dialog.dispose();
                    return;
                }
                JsonNode tables = context.path("available_tables");
                // Put first in the cached list so it appears at the top of the tables tab without
                // a reload; if that list is not an array, nothing is inserted.
                if (tables instanceof ArrayNode array) array.insert(0, created.deepCopy());
                dialog.dispose();
                renderSelected();
                diningChoices.setSelectedIndex(1);
                status.setText(tableName(created) + " was added. Start its session when ready.");
            }, ex -> {
                creatingTable = false;
                if (!current(request)) {
                    dialog.dispose();
                    return;
                }
                save.setEnabled(true);
                cancel.setEnabled(true);
                issue.setForeground(Theme.color(ColorToken.DANGER));
                // Shows the exception's own message when it has one, otherwise a generic hint.
                issue.setText(ex.getMessage() == null ? "The table could not be added. Check the table list before retrying." : ex.getMessage());
                issueCard.setVisible(true);
                pos.handleExpired(ex);
            });
        });
        actions.add(cancel);
        actions.add(save);
        root.add(actions, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        dialog.getRootPane().setDefaultButton(save);
        // Packs with a two-row error card showing, so the dialog reserves room for a message, then
        // hides the card; the width is at least 500.
        issue.setRows(2);
        issueCard.setVisible(true);
        dialog.pack();
        dialog.setSize(Math.max(500, dialog.getWidth()), dialog.getHeight());
        issueCard.setVisible(false);
        com.alnomex.desktop.shared.ui.DialogPlacement.center(dialog, this);
        // Deferred so that construction finishes first; making a modal dialog visible blocks until
        // it closes.
        SwingUtilities.invokeLater(() -> {
            number.requestFocusInWindow();
            dialog.setVisible(true);
        });
    }

    private void start(JsonNode table) {
        JTextField note = new JTextField();
        note.setName("diningSessionNote");
        JPanel form = Theme.column();
        Theme.add(form, Theme.label("Start " + tableName(table), 16, Theme.INK, true));
        Theme.gap(form, 8);
        Theme.add(form, Theme.label("Note (optional)", 12, Theme.MUTED, true));
        Theme.gap(form, 4);
        Theme.add(form, note);
        // Cancel or closing the prompt returns before any request is made.
        int answer = javax.swing.JOptionPane.showConfirmDialog(this, form, "Start dining session",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE);
        if (answer != javax.swing.JOptionPane.OK_OPTION) return;
        int request = ++generation;
        status.setText("Starting dining session…");
        // The note is sent as typed, without trimming.
        WorkspaceUi.background(status, () -> pos.commands.startDiningSession(selected, table, note.getText()), session -> {
            if (!current(request)) return;
            // The new session from the reply is paired with the table card that was clicked.
            choose.accept(new Selection(selected, session, table));
        }, ex -> {
            if (!current(request)) return;
            failure("The dining session could not be started.", () -> start(table), ex);
        });
    }

    private JPanel metric(String title, String value) {
        // A small fixed-size card showing a title above a bold value, used for the three stats.
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 12);
        card.setLayout(new BorderLayout());
        card.setBorder(Theme.pad(6, 8));
        JPanel body = Theme.column();
        Theme.add(body, Theme.label(title, 10, Theme.MUTED, false));
        Theme.gap(body, 2);
        Theme.add(body, Theme.label(value, 13, Theme.INK, true));
        card.add(body);
        card.setPreferredSize(new java.awt.Dimension(120, 48));
        return card;
    }

    private void moduleOff(String reason) {
        searchBar.setVisible(false);
        content.removeAll();
        // A blank reason from the server falls back to setup guidance.
        empty("Dining POS Module Required", reason.isBlank()
                ? "Activate Dining POS in Settings > Modules, add service staff, then return to checkout." : reason,
                "Check again", this::loadModule);
        status.setText("Dining POS is unavailable for this checkout.");
    }

    private void empty(String title, String detail, String action, Runnable retry) {
        Theme.add(content, Theme.label(title, 17, Theme.INK, true));
        Theme.gap(content, 5);
        Theme.add(content, WorkspaceUi.copy(detail, 12, Theme.MUTED));
        Theme.gap(content, 10);
        JButton button = WorkspaceUi.action(action, "retryServiceStaff", false, retry);
        // Capped at its preferred size so the column layout does not stretch it.
        button.setMaximumSize(button.getPreferredSize());
        Theme.add(content, button);
        refresh();
    }

    private void failure(String title, Runnable retry, Exception ex) {
        content.removeAll();
        // requestError supplies the text shown; a null result falls back to "Try again."
        String message = pos.requestError(ex, "Connection interrupted. Your current order has been kept.");
        empty(title, message == null ? "Try again." : message, "Retry", retry);
        status.setText(title);
        pos.handleExpired(ex);
    }

    private boolean current(int request) {
        // Both conditions must hold: no newer request has started, and the POS still reports this
        // panel as current.
        return request == generation && pos.isCurrent(this);
    }

    /**
     * Needed after each removeAll and add on content so the new children are laid out and painted.
     */
    private void refresh() {
        content.revalidate();
        content.repaint();
    }

    /// Gives the dining tabs the height left over after the other content and the status line.
    private void resizeDiningChoices() {
        // Starts from the panel insets, the status row's height and the 8-pixel gap of this
        // panel's BorderLayout.
        int used = getInsets().top + getInsets().bottom + status.getParent().getPreferredSize().height + 8;
        for (Component child : content.getComponents()) {
            if (child != diningChoices && child.isVisible()) used += child.getPreferredSize().height;
        }
        // When the tabs are not yet in content, the gap added after them still has to be counted.
        if (diningChoices.getParent() != content) used += 8;
        // Before the first layout the height is 0, so 220 is used; otherwise the rest is given,
        // with a floor of 160. For example, a 600-pixel panel using 320 gives 280, and using 500
        // gives 160.
        int height = getHeight() > 0 ? Math.max(160, getHeight() - used) : 220;
        diningChoices.setPreferredSize(new java.awt.Dimension(400, height));
        diningChoices.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, height));
        content.revalidate();
    }

    private static String name(JsonNode person) {
        // Trimming removes the joining space when one name part is empty, so a first name alone
        // has no trailing space.
        String name = (person.path("first_name").asText() + " " + person.path("last_name").asText()).trim();
        return name.isBlank() ? "Service staff" : name;
    }

    private static String initials(JsonNode person) {
        String first = person.path("first_name").asText();
        String last = person.path("last_name").asText();
        // Takes the first letter of each non-blank part and uppercases it; with both parts blank
        // it returns "SS".
        String value = (first.isBlank() ? "" : first.substring(0, 1))
                + (last.isBlank() ? "" : last.substring(0, 1));
        return value.isBlank() ? "SS" : value.toUpperCase();
    }

    /**
     * Non-array nodes, including missing ones, count as 0 for the tab titles.
     */
    private static int size(JsonNode values) { return values.isArray() ? values.size() : 0; }

    private static String number(JsonNode row, String key) {
        // A field that is missing or holds a string shows "0".
        return row.path(key).isNumber() ? row.path(key).asText() : "0";
    }

    private String money(JsonNode row, String key) {
        // A null from Json.number is shown as zero money.
        BigDecimal value = Json.number(row.path(key));
        return pos.money(value == null ? BigDecimal.ZERO : value);
    }

    /**
     * Uses a nested table object when the session has one; otherwise builds one from the flat
     * fields, renaming table_name to name so tableName reads it, and leaves absent fields out.
     */
    private static JsonNode tableOf(JsonNode session) {
        if (session.path("table").isObject()) return session.path("table");
        var table = Json.MAPPER.createObjectNode();
        if (session.hasNonNull("table_id")) table.set("id", session.path("table_id"));
        if (session.hasNonNull("table_no")) table.set("table_no", session.path("table_no"));
        if (session.hasNonNull("table_name")) table.set("name", session.path("table_name"));
        if (session.hasNonNull("seat_capacity")) table.set("seat_capacity", session.path("seat_capacity"));
        return table;
    }

    private static String tableName(JsonNode table) {
        String name = table.path("name").asText("");
        // With no name it shows "Table " plus table_no, or the id when table_no is missing; with a
        // name it shows something like "Patio · Table 4".
        return name.isBlank() ? "Table " + table.path("table_no").asText(table.path("id").asText())
                : name + " · Table " + table.path("table_no").asText();
    }

    private static JScrollPane scroll(java.awt.Component view) {
        JScrollPane pane = Theme.scroll(view);
        pane.setBorder(BorderFactory.createEmptyBorder());
        return pane;
    }

    private static void field(JPanel parent, String title, JComponent field) {
        Theme.add(parent, Theme.label(title, 12, Theme.MUTED, true));
        Theme.gap(parent, 4);
        // The field height is at least 40, with a preferred width of 420 and no width limit, so
        // column layouts can stretch it sideways.
        int height = Math.max(40, field.getPreferredSize().height);
        field.setPreferredSize(new java.awt.Dimension(420, height));
        field.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, height));
        Theme.add(parent, field);
        Theme.gap(parent, 8);
    }

    /**
     * The result of this step; session and table are null outside dining.
     */
    record Selection(JsonNode staff, JsonNode session, JsonNode table) {}

    /**
     * Combo box entry; toString gives the text the combo box shows for it.
     */
    private record TableLocation(String id, String title) {
        @Override public String toString() { return title; }
    }
}
