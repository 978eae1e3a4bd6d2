/*
 * Shows and edits a restaurant's dining setup: a tab of tables and a tab of dining areas, both
 * built from one loaded snapshot and filtered by a search box, plus add, edit and delete dialogs
 * and a banner for a saved request that needs review. Each load and each detail fetch bumps the
 * generation counter and keeps the new value as a ticket, so callbacks from a superseded request
 * or a closed workspace return without touching state. The busy, loading and verified flags,
 * together with the snapshot, decide through writable() whether editing is allowed, and controls()
 * reapplies that to the buttons and rebuilds the rows. Save and delete calls go through attempt(),
 * which also reads any pending recovery request when the call fails. Once the show call of an edit
 * or delete dialog returns, the workspace reloads.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.dining.application.DiningSetupOperations;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A Swing panel that can be closed as an AutoCloseable; close() marks it closed so that later
 * callbacks and actions drop their work.
 */
public final class DiningTablesWorkspace extends JPanel implements AutoCloseable {
    /**
     * Key prefix for every UiText built by ui(); for example ui("refresh") yields the key
     * "dining.diningTablesWorkspace.refresh".
     */
    private static final String PREFIX =
            "dining."
                    + "diningTablesWorkspace.";
    private final DiningSetupOperations operations;
    /**
     * Called with every load, detail, save, delete, check and clear failure; its Boolean result is
     * not used here.
     */
    private final Function<Exception, Boolean> expired;
    private final JTextField search = new JTextField();
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Bodies of tab 0 (tables) and tab 1 (areas); render() and empty() clear and refill them.
     */
    private final JPanel tables = Theme.column(), areas = Theme.column();
    /**
     * Holds the saved-request banner; renderRecovery() leaves it empty with no border when the
     * snapshot has no recovery.
     */
    private final JPanel recovery =
            Theme.panel(new BorderLayout(8, 0));
    private final JLabel summary = Theme.label("", 12, Theme.MUTED, false);
    private final JTextArea notice = RecordUi.copy("", 12, Theme.MUTED);
    private final JButton add;
    private final JButton refresh;
    /**
     * Last successfully loaded data; a failed reload leaves it unchanged, so the lists keep
     * showing the older records.
     */
    private DiningSetupOperations.Snapshot snapshot;
    /**
     * closed is set by close() and never cleared; busy covers detail, save, delete, check and
     * clear requests; loading covers a load; verified is true only after the latest load
     * succeeded, so a failed refresh keeps editing off even while an older snapshot is shown.
     */
    private boolean closed, busy, loading, verified;
    /**
     * Incremented by each load, by each detail fetch in edit() and by close(); callbacks compare
     * it with the ticket they captured.
     */
    private int generation;
    /**
     * Dialog currently opened by form(), delete() or review(), cleared once its show call returns;
     * canLeave() and close() read it.
     */
    private RecordUi.Dialog dialog;
    /**
     * The suppliers bound in the constructor read these two fields, so the bindings render
     * whatever summary() and notice() stored last.
     */
    private UiText summaryText =
            ui("loadingTablesAreas");
    private UiText noticeText =
            UiText.literal("");

    public DiningTablesWorkspace(
            DiningSetupOperations operations,
            Function<Exception, Boolean> expired) {
        // Defaults showIdentity to true.
        this(operations, expired, true);
    }

    public DiningTablesWorkspace(
            DiningSetupOperations operations,
            Function<Exception, Boolean> expired,
            boolean showIdentity) {
        // Builds the header, search row, notice row, recovery row and tabs, then wires the
        // listeners; the first load comes last because controls() needs refresh and add to be
        // assigned.
        super(new BorderLayout(0, 10));
        this.operations = operations;
        this.expired = expired;
        setName("diningTablesWorkspace");
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(12, 18));
        PosIdentity.context(this, true);
        LocalizedText.text(summary, () -> summaryText.render());
        LocalizedText.text(notice, () -> noticeText.render());
        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(10, 0));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JLabel title = LocalizedText.label(
                PREFIX + "tablesAreas", 22, Theme.INK, true);
        // showIdentity picks between the title wrapped by PosIdentity.heading and the bare title.
        heading.add(showIdentity ? PosIdentity.heading(title, true) : title);
        refresh =
                LocalizedText.action(
                        ui("refresh"),
                        "refreshDiningSetup",
                        false,
                        this::load);
        // Passing null to edit() opens an empty form whose kind follows the selected tab.
        add =
                LocalizedText.action(
                        ui("addTable"),
                        "addDiningSetup",
                        true,
                        () -> edit(null));
        // Stays hidden until controls() sees a snapshot that reports writable.
        add.setVisible(false);
        actions.add(refresh);
        actions.add(add);
        heading.add(actions, BorderLayout.EAST);
        Theme.add(top, heading);
        Theme.gap(top, 8);
        JPanel tools = Theme.panel(new BorderLayout(12, 0));
        search.setName("searchDiningSetup");
        LocalizedText.placeholder(
                search, PREFIX + "searchTablesOrAreas");
        search.setPreferredSize(new Dimension(260, 42));
        tools.add(search);
        tools.add(summary, BorderLayout.EAST);
        Theme.add(top, tools);
        Theme.gap(top, 6);
        notice.setName("diningSetupNotice");
        // The notice row is shown only while the notice has non-blank text; the document listener
        // below re-evaluates that on every text change.
        JPanel noticeRow = LoadingIndicator.beside(notice);
        noticeRow.setVisible(false);
        notice.getDocument()
                .addDocumentListener(
                        WorkspaceUi.listener(
                                () ->
                                        noticeRow.setVisible(
                                                !notice.getText().isBlank())));
        Theme.add(top, noticeRow);
        Theme.add(top, recovery);
        add(top, BorderLayout.NORTH);
        tabs.setName("diningSetupTabs");
        // Titles start empty; render() fills them with counts, so they stay blank until the first
        // load succeeds.
        tabs.addTab("", scroller(tables));
        tabs.addTab("", scroller(areas));
        add(tabs);
        // Tab 0 relabels the add button as "addTable", any other tab as "addArea"; the rows are
        // then rebuilt.
        tabs.addChangeListener(
                e -> {
                    LocalizedText.text(
                            add,
                            ui(
                                    tabs.getSelectedIndex() == 0
                                            ? "addTable"
                                            : "addArea"));
                    render();
                });
        // Every insert, removal or change in the search text rebuilds both lists.
        search.getDocument()
                .addDocumentListener(
                        new javax.swing.event.DocumentListener() {
                            public void insertUpdate(
                                    javax.swing.event.DocumentEvent e) {
                                render();
                            }
                            public void removeUpdate(
                                    javax.swing.event.DocumentEvent e) {
                                render();
                            }
                            public void changedUpdate(
                                    javax.swing.event.DocumentEvent e) {
                                render();
                            }
                        });
        // Re-renders on a presentation change only after a snapshot exists, since render() has
        // nothing to show before that.
        LocalizedText.bind(
                this,
                "presentation",
                () -> {
                    if (snapshot != null) {
                        render();
                    }
                });
        // Runs last, after every component is built, because load() calls controls(), which
        // touches refresh and add.
        load();
    }

    /**
     * Places the body at the north of a WidthPanel, so rows keep their preferred height instead of
     * being stretched to fill the viewport.
     */
    private static JScrollPane scroller(JPanel body) {
        JPanel width = new WorkspaceUi.WidthPanel();
        width.add(body, BorderLayout.NORTH);
        return Theme.scroll(width);
    }

    /**
     * Editing requires all six conditions; for example, after a failed reload verified is false,
     * so this returns false even though the old snapshot is writable, and a pending recovery also
     * blocks editing.
     */
    private boolean writable() {
        return verified
                && !busy
                && !loading
                && snapshot != null
                && snapshot.writable()
                && snapshot.recovery() == null;
    }

    /**
     * Refresh is usable when neither busy nor loading; add is visible for a writable snapshot but
     * enabled only when writable() holds; render() rebuilds the rows so their edit and delete
     * buttons pick up the new state.
     */
    private void controls() {
        refresh.setEnabled(!busy && !loading);
        add.setVisible(snapshot != null && snapshot.writable());
        add.setEnabled(writable());
        render();
    }

    private void load() {
        // A plain refresh carries an empty confirmation, so a successful load clears the notice.
        load(UiText.literal(""));
    }

    /**
     * confirmed is a message, such as the result of a save, shown inside the refreshing notice and
     * again after success; the call does nothing while closed, busy or already loading.
     */
    private void load(UiText confirmed) {
        if (closed || busy || loading) {
            return;
        }
        // Any later load, detail fetch or close() changes generation, and this load's callbacks
        // then see a different ticket and return.
        int ticket = ++generation;
        loading = true;
        // Cleared before the request, so editing stays off until this load succeeds.
        verified = false;
        controls();
        notice.setForeground(Theme.MUTED);
        notice(
                ui(
                        "refreshingTablesAreas",
                        java.util.Map.of("value1", confirmed)));
        LoadingIndicator.setBusy(notice, true);
        WorkspaceUi.background(
                operations::load,
                loaded -> {
                    // Drops the result of a load that was superseded or that finished after
                    // close().
                    if (closed || ticket != generation) {
                        return;
                    }
                    // verified is set only here, which is the only place writable() can become
                    // true again.
                    snapshot = loaded;
                    loading = false;
                    verified = true;
                    LoadingIndicator.setBusy(notice, false);
                    notice(confirmed);
                    controls();
                    // The banner is rebuilt only after a successful load, because it mirrors
                    // snapshot.recovery().
                    renderRecovery();
                },
                error -> {
                    // On failure the previous snapshot is kept and verified stays false, so older
                    // rows remain visible but read-only.
                    if (closed || ticket != generation) {
                        return;
                    }
                    loading = false;
                    LoadingIndicator.setBusy(notice, false);
                    controls();
                    notice.setForeground(Theme.color(ColorToken.WARNING));
                    // Without a snapshot the advice is "useRefreshToRetry"; with one it wraps
                    // either "editingIsPausedUntilRefreshSucceeds" (writable snapshot) or
                    // "useRefreshToRetry" inside "showingTheLastLoadedRecords".
                    UiText advice =
                            snapshot == null
                                    ? ui("useRefreshToRetry")
                                    : ui(
                                            "showingTheLastLoadedRecords",
                                            java.util.Map.of(
                                                    "value1",
                                                    snapshot.writable()
                                                            ? ui(
                                                                    "editingIsPausedUntilRefreshSucceeds")
                                                            : ui("useRefreshToRetry")));
                    notice(
                            ui(
                                    "loadFailure",
                                    java.util.Map.of(
                                            "value1",
                                            confirmed,
                                            "value2",
                                            readMessageText(error),
                                            "value3",
                                            advice)));
                    // render() returns early without a snapshot, so placeholder messages are put
                    // into both tabs and the summary directly.
                    if (snapshot == null) {
                        summary(ui("notLoaded"));
                        empty(tables, ui("tablesCouldNotBeLoaded"));
                        empty(areas, ui("diningAreasCouldNotBeLoaded"));
                    }
                    expired.apply(error);
                });
    }

    /**
     * Does nothing until a snapshot exists. The summary and tab titles use the full totals, not
     * the filtered counts, and both lists are emptied and refilled from the snapshot on every
     * call.
     */
    private void render() {
        if (snapshot == null) {
            return;
        }
        // Trimmed and lower-cased in the root locale; an empty query matches every row, because
        // contains("") is always true.
        String query =
                search.getText().trim().toLowerCase(java.util.Locale.ROOT);
        summary(
                ui(
                        "tableAreaCounts",
                        java.util.Map.of(
                                "value1",
                                countText(
                                        snapshot.tables().size(),
                                        "table"),
                                "value2",
                                countText(
                                        snapshot.areas().size(), "area"))));
        tabs.setTitleAt(
                0,
                ui(
                                "tables.e2d5fe4b",
                                java.util.Map.of(
                                        "value1",
                                        snapshot.tables().size()))
                        .render());
        tabs.setTitleAt(
                1,
                ui(
                                "diningAreas.80ec1981",
                                java.util.Map.of(
                                        "value1",
                                        snapshot.areas().size()))
                        .render());
        tables.removeAll();
        areas.removeAll();
        for (DiningSetupRecord row : snapshot.tables()) {
            // A table matches on its name, number, resolved area name and status joined by spaces;
            // for example, name "Window", number "12", area "Patio" and status "ACTIVE" give
            // "window 12 patio active", which matches the query "12 patio".
            if ((row.name()
                            + " "
                            + row.number()
                            + " "
                            + areaName(row)
                            + " "
                            + row.status())
                    .toLowerCase(java.util.Locale.ROOT)
                    .contains(query)) {
                Theme.add(tables, row(row));
            }
        }
        for (DiningSetupRecord row : snapshot.areas()) {
            // Areas match on their name only.
            if (row.name()
                    .toLowerCase(java.util.Locale.ROOT)
                    .contains(query)) {
                Theme.add(areas, row(row));
            }
        }
        // When no row was added, the placeholder depends on whether a search is active.
        if (tables.getComponentCount() == 0) {
            empty(
                    tables,
                    ui(query.isBlank() ? "noDiningTablesYet" : "noTablesMatchYourSearch"));
        }
        if (areas.getComponentCount() == 0) {
            empty(
                    areas,
                    ui(query.isBlank() ? "noDiningAreasYet" : "noAreasMatchYourSearch"));
        }
        // Revalidate and repaint are needed because rows were removed and added after the panels
        // were laid out.
        tables.revalidate();
        tables.repaint();
        areas.revalidate();
        areas.repaint();
    }

    /**
     * Resolves the area name through the snapshot by areaId; when no area matches, it falls back
     * to the row's own areaName, and when that is blank, to the localized "noArea" text.
     */
    private String areaName(DiningSetupRecord row) {
        return snapshot.areas().stream()
                .filter(area -> area.id().equals(row.areaId()))
                .map(DiningSetupRecord::name)
                .findFirst()
                .orElse(
                        row.areaName().isBlank()
                                ? ui("noArea").render()
                                : row.areaName());
    }

    /**
     * Counts the tables whose areaId equals this area's id; used for an area's detail line and to
     * block deleting an area that still has tables.
     */
    private long tableCount(DiningSetupRecord area) {
        return snapshot.tables().stream()
                .filter(table -> area.id().equals(table.areaId()))
                .count();
    }

    /**
     * Builds one card: title, status badge and detail line, plus edit and delete buttons when the
     * snapshot is writable, wrapped with spacing below.
     */
    private JPanel row(DiningSetupRecord row) {
        JPanel card = RecordUi.card(12);
        JPanel words = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        // An occupied record always gets the warning colour; otherwise exactly "ACTIVE" or
        // "AVAILABLE" give green and every other status gets muted.
        Color statusColor =
                row.occupied()
                        ? Theme.color(ColorToken.WARNING)
                        : List.of("ACTIVE", "AVAILABLE").contains(row.status())
                                ? Theme.GREEN
                                : Theme.MUTED;
        heading.add(RecordUi.copy(row.title(), 15, Theme.INK));
        heading.add(
                RecordUi.badge(statusText(row.status()).render(), statusColor),
                BorderLayout.EAST);
        Theme.add(words, heading);
        Theme.gap(words, 5);
        // A table shows its number, seat count, extra seats (only when above zero) and area name;
        // for example 4 seats and 2 extra fill value2 with "seatCount" 4 and value3 with "extra"
        // 2. An area shows the number of tables assigned to it.
        String detail =
                row.kind() == DiningSetupRecord.Kind.TABLE
                        ? ui(
                                        "table",
                                        java.util.Map.of(
                                                "value1",
                                                row.number(),
                                                "value2",
                                                countText(row.seats(), "seat"),
                                                "value3",
                                                row.extraSeats() > 0
                                                        ? ui(
                                                                "extra",
                                                                java.util.Map.of(
                                                                        "value1",
                                                                        row.extraSeats()))
                                                        : UiText.literal(""),
                                                "value4",
                                                areaName(row)))
                                .render()
                        : countText(tableCount(row), "table").render();
        Theme.add(words, RecordUi.copy(detail, 12, Theme.MUTED));
        card.add(words);
        // Buttons exist only for a writable snapshot, but they are enabled only while writable()
        // holds.
        if (snapshot.writable()) {
            JPanel actions =
                    Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            // Component names combine kind and id, e.g. "editDiningTABLE-7" for a table with id
            // "7".
            JButton edit =
                    LocalizedText.action(
                            ui("edit"),
                            "editDining" + row.kind() + "-" + row.id(),
                            false,
                            () -> edit(row));
            JButton delete =
                    LocalizedText.action(
                            ui("delete"),
                            "deleteDining" + row.kind() + "-" + row.id(),
                            false,
                            () -> delete(row));
            edit.setEnabled(writable());
            // Delete needs a writable state, a record that is not occupied, and, for an area, zero
            // assigned tables.
            delete.setEnabled(
                    writable()
                            && !row.occupied()
                            && (row.kind() != DiningSetupRecord.Kind.AREA
                                    || tableCount(row) == 0));
            // The tooltip gives the reason delete is disabled for an occupied record or an area
            // that still has tables.
            if (row.occupied()) {
                LocalizedText.tooltip(
                        delete,
                        PREFIX
                                + "closeTheRunningSessionBeforeDeletingThisTable");
            } else if (row.kind() == DiningSetupRecord.Kind.AREA && tableCount(row) > 0) {
                LocalizedText.tooltip(
                        delete,
                        PREFIX
                                + "moveOrRemoveTheAreaSTablesFirst");
            }
            actions.add(edit);
            actions.add(delete);
            card.add(actions, BorderLayout.EAST);
            // Moves the actions below the text once the card gets too narrow for them.
            card.addComponentListener(
                    new ComponentAdapter() {
                        // Remembers the current placement so the card is only re-laid out when the
                        // placement actually changes.
                        private boolean stacked;

                        @Override
                        public void componentResized(ComponentEvent e) {
                            // Space needed beside the text: action buttons plus the status badge
                            // (component 1 of heading, added at EAST) plus 220 for the title, the
                            // card's insets and 24; with actions 150, badge 80 and insets 12 on
                            // each side that is 498, so a card 480 wide stacks and one 500 wide
                            // does not.
                            int needed =
                                    actions.getPreferredSize().width
                                            + heading.getComponent(1).getPreferredSize().width
                                            + 220
                                            + card.getInsets().left
                                            + card.getInsets().right
                                            + 24;
                            boolean next = card.getWidth() < needed;
                            if (next != stacked) {
                                stacked = next;
                                card.remove(actions);
                                card.add(
                                        actions,
                                        stacked
                                                ? BorderLayout.SOUTH
                                                : BorderLayout.EAST);
                                card.revalidate();
                            }
                        }
                    });
        }
        // The wrapper ends with an empty 8-pixel bottom border, which spaces consecutive cards.
        JPanel wrapper = Theme.panel(new BorderLayout());
        wrapper.setBorder(Theme.pad(0, 0));
        wrapper.add(card, BorderLayout.CENTER);
        wrapper.setBorder(
                javax.swing.BorderFactory.createEmptyBorder(
                        0, 0, 8, 0));
        return wrapper;
    }

    /**
     * Replaces everything in target with a single padded message.
     */
    private static void empty(JPanel target, UiText text) {
        target.removeAll();
        JPanel state = Theme.panel(new BorderLayout());
        state.setBorder(Theme.pad(24, 16));
        state.add(LocalizedText.copy(text, 14, Theme.MUTED, false));
        Theme.add(target, state);
        target.revalidate();
        target.repaint();
    }

    /**
     * Rebuilds the saved-request banner from snapshot.recovery(); with no recovery the row is
     * emptied and its border removed, so it takes no space.
     */
    private void renderRecovery() {
        recovery.removeAll();
        DiningSetupOperations.Recovery pending =
                snapshot == null ? null : snapshot.recovery();
        if (pending != null) {
            recovery.setBorder(Theme.pad(8, 0));
            recovery.add(
                    LocalizedText.copy(
                            ui(
                                    "aSavedRequestNeedsReview",
                                    java.util.Map.of(
                                            "value1",
                                            pending.action(),
                                            "value2",
                                            pending.description())),
                            12,
                            Theme.color(ColorToken.WARNING),
                            false),
                    BorderLayout.CENTER);
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            // Passing null makes check() report through the workspace notice instead of a form.
            actions.add(
                    LocalizedText.action(
                            ui("checkRequest"),
                            "checkDiningSetup",
                            false,
                            () -> check(null)));
            actions.add(
                    LocalizedText.action(
                            ui("review"),
                            "reviewDiningSetup",
                            false,
                            this::review));
            recovery.add(actions, BorderLayout.EAST);
        } else {
            recovery.setBorder(null);
        }
        recovery.revalidate();
        recovery.repaint();
    }

    /**
     * A new record opens the form at once with an empty record of the selected tab's kind; an
     * existing record first fetches current details, so the form edits fresh data rather than the
     * snapshot row.
     */
    private void edit(DiningSetupRecord original) {
        if (closed || !writable()) {
            return;
        }
        if (original == null) {
            form(
                    DiningSetupRecord.empty(
                            tabs.getSelectedIndex() == 0
                                    ? DiningSetupRecord.Kind.TABLE
                                    : DiningSetupRecord.Kind.AREA));
            return;
        }
        // busy blocks other actions and refresh while the detail fetch runs.
        busy = true;
        controls();
        notice(ui("loadingCurrentDetails"));
        // Taking a new ticket means a load started earlier cannot apply its result over this edit.
        int ticket = ++generation;
        WorkspaceUi.background(
                () -> operations.detail(original.kind(), original.id()),
                fresh -> {
                    // busy is cleared before the stale check, so a superseded fetch does not leave
                    // the workspace stuck in the busy state.
                    busy = false;
                    if (closed || ticket != generation) {
                        return;
                    }
                    controls();
                    notice(UiText.literal(""));
                    form(fresh);
                },
                error -> {
                    busy = false;
                    if (closed || ticket != generation) {
                        return;
                    }
                    controls();
                    notice(readMessageText(error));
                    expired.apply(error);
                });
    }

    /**
     * Combo item for the area selector; toString() renders the name so the combo shows localized
     * text, and an empty id stands for no area.
     */
    private record AreaChoice(String id, UiText name) {
        @Override
        public String toString() {
            return name.render();
        }
    }

    /**
     * Opens the add or edit dialog for a table or area. Fields are prefilled from the record, the
     * save handler validates them and writes them into the record's field node, and the request
     * runs through attempt(). After the dialog's show call returns, the dialog field is cleared
     * and the workspace reloads.
     */
    private void form(DiningSetupRecord original) {
        boolean table = original.kind() == DiningSetupRecord.Kind.TABLE;
        UiText noun = ui(table ? "table.0d4fc4a7" : "area");
        RecordUi.Dialog form =
                new RecordUi.Dialog(
                        this,
                        ui(
                                original.creating()
                                        ? (table ? "addTable" : "addArea")
                                        : (table ? "editTable" : "editArea")),
                        ui(
                                table
                                        ? "useAClearNumberYourTeamCanFindQuickly"
                                        : "groupTablesByMainFloorPatioOrUpstairs"),
                        "diningSetupForm");
        dialog = form;
        JTextField name = new JTextField(original.name());
        JTextField number = new JTextField(original.number());
        // Seats start blank for a new record so a count has to be typed; extra seats always start
        // with the record's value.
        JTextField seats =
                new JTextField(original.creating() ? "" : Integer.toString(original.seats()));
        JTextField extra = new JTextField(Integer.toString(original.extraSeats()));
        name.setName("diningSetupName");
        number.setName("diningTableNumber");
        seats.setName("diningTableSeats");
        extra.setName("diningTableExtraSeats");
        // Each listener removes a field's error outline as soon as its text becomes valid.
        clearCorrectedValidation(name, form, () -> !name.getText().isBlank());
        clearCorrectedValidation(number, form, () -> !number.getText().isBlank());
        clearCorrectedValidation(seats, form, () -> validWholeNumber(seats, false));
        clearCorrectedValidation(extra, form, () -> validWholeNumber(extra, true));
        JComboBox<AreaChoice> area = new JComboBox<>();
        area.setName("diningTableArea");
        // The first entry has an empty id; the save handler turns that into a null location_id.
        area.addItem(new AreaChoice("", ui("noArea")));
        LocalizedText.bind(area, "items", area::repaint);
        for (DiningSetupRecord choice : snapshot.areas()) {
            area.addItem(new AreaChoice(choice.id(), UiText.literal(choice.name())));
        }
        // found starts true for a record with no area; the loop selects the entry whose id
        // matches.
        boolean found = original.areaId().isBlank();
        for (int i = 0; i < area.getItemCount(); i++) {
            if (area.getItemAt(i).id().equals(original.areaId())) {
                area.setSelectedIndex(i);
                found = true;
            }
        }
        // An area id that is not among the loaded areas is kept as an extra entry, so saving does
        // not drop the assignment; with a blank areaName it shows the "currentArea" text with the
        // id, e.g. "9".
        if (!found) {
            AreaChoice retained =
                    new AreaChoice(
                            original.areaId(),
                            original.areaName().isBlank()
                                    ? ui(
                                            "currentArea",
                                            java.util.Map.of(
                                                    "value1", original.areaId()))
                                    : UiText.literal(original.areaName()));
            area.addItem(retained);
            area.setSelectedItem(retained);
        }
        // Offers ACTIVE and DISABLED, plus the record's own status when it is neither (for example
        // OCCUPIED), so the current value can be selected.
        JComboBox<String> status = new JComboBox<>();
        status.setName("diningTableStatus");
        status.addItem("ACTIVE");
        status.addItem("DISABLED");
        if (!List.of("ACTIVE", "DISABLED").contains(original.status())) {
            status.addItem(original.status());
        }
        status.setSelectedItem(original.status());
        // An occupied record's status cannot be changed here.
        status.setEnabled(!original.occupied());
        // Items are shown through statusText(), so known statuses appear localized.
        Theme.labels(
                status,
                value -> statusText(String.valueOf(value)).render());
        LocalizedText.bind(status, "items", status::repaint);
        if (table) {
            JPanel identity = Theme.panel(new GridLayout(1, 2, 12, 0));
            JPanel capacity = Theme.panel(new GridLayout(1, 2, 12, 0));
            identity.add(field(ui("tableNameOptional"), name));
            identity.add(field(ui("tableNumber"), number));
            capacity.add(field(ui("seats"), seats));
            capacity.add(field(ui("extraSeats"), extra));
            Theme.add(form.body, identity);
            Theme.add(form.body, capacity);
            field(form.body, ui("diningAreaOptional"), area);
            // The status field is shown only when editing; for a new table the combo stays hidden,
            // but its selected item is still written to the body.
            if (!original.creating()) {
                field(form.body, ui("status"), status);
            }
        } else {
            field(form.body, ui("areaName"), name);
        }
        // Hidden until a save fails while a pending recovery exists.
        JButton check =
                LocalizedText.action(
                        ui("checkRequest"),
                        "checkDiningFormRequest",
                        false,
                        () -> check(form));
        check.setVisible(false);
        form.footer.add(check);
        // Given a no-op action; the real handler is added below so it can refer to save and check.
        JButton save =
                LocalizedText.action(
                        ui(
                                original.creating()
                                        ? (table ? "addTable" : "addArea")
                                        : (table ? "saveTable" : "saveArea")),
                        "saveDiningSetup",
                        true,
                        () -> {});
        form.footer.add(save);
        save.addActionListener(
                e -> {
                    // Ignores clicks while any request runs or the dialog itself is marked busy.
                    if (busy || form.busy()) {
                        return;
                    }
                    try {
                        // Clears earlier error outlines so only fields that fail this validation
                        // are marked.
                        for (JTextField input :
                                List.of(
                                        name,
                                        number,
                                        seats,
                                        extra)) {
                            input.putClientProperty("JComponent.outline", null);
                        }
                        // A table needs a number and an area needs a name; a table's name is
                        // optional.
                        if (table && number.getText().isBlank()) {
                            throw invalid(number, ui("enterATableNumber"));
                        }
                        if (!table && name.getText().isBlank()) {
                            throw invalid(name, ui("enterAnAreaName"));
                        }
                        // Starts from the record's own field node and overwrites the edited keys;
                        // wholeNumber() throws a ValidationException for bad seat values, which
                        // the catch below displays.
                        ObjectNode body = original.fields();
                        body.put("name", name.getText());
                        if (table) {
                            body.put("table_no", number.getText())
                                    .put("seat_capacity", wholeNumber(seats, false))
                                    .put("max_additional_seats", wholeNumber(extra, true))
                                    .put("status", String.valueOf(status.getSelectedItem()));
                            AreaChoice selected = (AreaChoice) area.getSelectedItem();
                            // A missing or empty selection writes null, unassigning the table;
                            // otherwise the id goes through DiningSetupRecord.positiveId.
                            if (selected == null || selected.id().isBlank()) {
                                body.putNull("location_id");
                            } else {
                                body.put(
                                        "location_id",
                                        DiningSetupRecord.positiveId(selected.id()));
                            }
                        }
                        ObjectNode payload = original.request(body);
                        // busy and formBusy are set only after validation succeeded, so a
                        // validation error leaves the form editable.
                        busy = true;
                        formBusy(form, true);
                        LocalizedText.text(
                                form.message,
                                ui("saving", java.util.Map.of("value1", noun)));
                        controls();
                        // attempt() turns a failed save into a SaveAttempt that also carries any
                        // pending recovery.
                        WorkspaceUi.background(
                                () ->
                                        attempt(
                                                () ->
                                                        operations.save(original, payload)),
                                attempt -> {
                                    // busy is cleared before saved(), because load() does nothing
                                    // while busy.
                                    busy = false;
                                    formBusy(form, false);
                                    if (attempt.error() == null) {
                                        form.dispose();
                                        dialog = null;
                                        saved(attempt.saved());
                                        return;
                                    }
                                    // With a pending recovery, save stays disabled and the check
                                    // button appears, so the request is checked instead of sent
                                    // again; without one, save is enabled again for a retry.
                                    boolean pending = attempt.pending() != null;
                                    save.setEnabled(!pending);
                                    check.setEnabled(pending);
                                    check.setVisible(pending);
                                    LocalizedText.text(
                                            form.message,
                                            messageText(attempt.error()));
                                    controls();
                                    expired.apply(attempt.error());
                                },
                                error -> {
                                    busy = false;
                                    formBusy(form, false);
                                    LocalizedText.text(
                                            form.message,
                                            messageText(error));
                                    controls();
                                    expired.apply(error);
                                });
                    } catch (IllegalArgumentException error) {
                        LocalizedText.text(
                                form.message,
                                error
                                        instanceof
                                        ValidationException validation
                                                ? validation.text
                                                : UiText.literal(error.getMessage()));
                    }
                });
        // Enter in the dialog triggers save.
        form.getRootPane().setDefaultButton(save);
        // Deferred so the focus request runs after the current event has been handled.
        SwingUtilities.invokeLater(name::requestFocusInWindow);
        // Tables open at a width of 520; areas use the compact sizing from DiningSessionDialogs
        // and are shown directly.
        if (table) {
            form.show(this, 520);
        } else {
            DiningSessionDialogs.compact(form, this);
            DiningSessionDialogs.fitContent(form, this);
            form.setVisible(true);
        }
        // Reached once the show call returns; the reload also restores the editing state.
        dialog = null;
        if (!closed) {
            load();
        }
    }

    /**
     * Wraps a labelled input in its own column, used for the side-by-side grid cells.
     */
    private static JPanel field(UiText label, JComponent input) {
        JPanel result = Theme.column();
        field(result, label, input);
        return result;
    }

    /**
     * Adds a bold label, a 7-pixel gap, the input at 44 pixels high and as wide as the column
     * allows, then a 15-pixel gap.
     */
    private static void field(JPanel form, UiText title, JComponent input) {
        Theme.add(form, LocalizedText.text(Theme.label("", 12, Theme.INK, true), title));
        Theme.gap(form, 7);
        input.setPreferredSize(new Dimension(360, 44));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(form, input);
        Theme.gap(form, 15);
    }

    /**
     * Chooses the singular key when total is 1 and the plural key otherwise; any noun other than
     * "seat" or "area" is counted as tables. For example countText(1, "seat") gives "oneSeat",
     * countText(0, "area") gives "areaCount" with 0.
     */
    private static UiText countText(long total, String noun) {
        String s =
                switch (noun) {
                    case "seat" -> total == 1 ? "oneSeat" : "seatCount";
                    case "area" -> total == 1 ? "oneArea" : "areaCount";
                    default -> total == 1 ? "oneTable" : "tableCount";
                };
        return ui(s, java.util.Map.of("value1", total));
    }

    /**
     * Carries the UiText so the save handler can show the localized message; the superclass
     * message is the rendered text.
     */
    private static final class ValidationException
            extends IllegalArgumentException {
        final UiText text;
        ValidationException(UiText text) {
            super(text.render());
            this.text = text;
        }
    }

    /**
     * Marks the field with an error outline, stores the message for clearCorrectedValidation,
     * focuses the field and returns the exception for the caller to throw.
     */
    private static IllegalArgumentException invalid(JTextField input, UiText message) {
        input.putClientProperty("JComponent.outline", "error");
        input.putClientProperty("dining.validationText", message);
        input.requestFocusInWindow();
        return new ValidationException(message);
    }

    /**
     * On each text change, once a field marked with an error becomes valid, removes the outline
     * and clears the form message only if it still shows this field's message, so another field's
     * error stays visible.
     */
    private static void clearCorrectedValidation(
            JTextField input,
            RecordUi.Dialog form,
            BooleanSupplier valid) {
        input.getDocument()
                .addDocumentListener(
                        WorkspaceUi.listener(
                                () -> {
                                    if (!"error".equals(input.getClientProperty("JComponent.outline"))
                                            || !valid.getAsBoolean()) {
                                        return;
                                    }
                                    input.putClientProperty("JComponent.outline", null);
                                    Object validationText =
                                            input.getClientProperty("dining.validationText");
                                    if (validationText instanceof UiText text
                                            && form.message.getText().equals(text.render())) {
                                        LocalizedText.text(form.message, UiText.literal(""));
                                    }
                                    input.putClientProperty("dining.validationText", null);
                                }));
    }

    /**
     * Seats must parse to at least 1; extra seats may be blank or at least 0. For example "0"
     * fails for seats but passes for extra, "2.5" fails both, and " 3 " passes because of trim().
     */
    private static boolean validWholeNumber(JTextField input, boolean extra) {
        if (extra && input.getText().isBlank()) {
            return true;
        }
        try {
            return Integer.parseInt(input.getText().trim()) >= (extra ? 0 : 1);
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * Applies the same rules as validWholeNumber() but returns the value, with blank extra seats
     * read as 0; both a parse failure and a value below the minimum fall through to the thrown
     * validation error.
     */
    private static int wholeNumber(JTextField input, boolean extra) {
        if (extra && input.getText().isBlank()) {
            return 0;
        }
        try {
            int value = Integer.parseInt(input.getText().trim());
            if (value >= (extra ? 0 : 1)) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw invalid(
                input,
                ui(extra
                        ? "extraSeatsMustBeAWholeNumberOfZeroOr"
                        : "enterAtLeastOneSeatAsAWholeNumber"));
    }

    /**
     * Either saved is set and error is null, or error is set and pending holds the recovery read
     * after the failure, possibly null.
     */
    private record SaveAttempt(
            DiningSetupOperations.Saved saved,
            Exception error,
            DiningSetupOperations.Recovery pending) {}

    /**
     * On failure, reads the pending recovery so the caller can tell whether a request was left for
     * checking; if that read fails too, its exception is added as suppressed so the original error
     * is still the one reported.
     */
    private SaveAttempt attempt(Callable<DiningSetupOperations.Saved> action) {
        try {
            return new SaveAttempt(action.call(), null, null);
        } catch (Exception error) {
            DiningSetupOperations.Recovery pending = null;
            try {
                pending = operations.pending();
            } catch (Exception read) {
                error.addSuppressed(read);
            }
            return new SaveAttempt(null, error, pending);
        }
    }

    /**
     * Holds every text field and combo in the body and every footer component except cancel, so
     * the dialog can still be cancelled while a request runs.
     */
    private static void formBusy(RecordUi.Dialog form, boolean busy) {
        holdInputs(form.body, busy);
        for (Component child : form.footer.getComponents()) {
            if (child != form.cancel && child instanceof JComponent component) {
                holdControl(component, busy);
            }
        }
        form.busy(busy);
    }

    /**
     * Recurses through nested containers, holding only text components and combos.
     */
    private static void holdInputs(Container parent, boolean busy) {
        for (Component child : parent.getComponents()) {
            if (child instanceof javax.swing.text.JTextComponent
                    || child instanceof JComboBox<?>) {
                holdControl((JComponent) child, busy);
            } else if (child instanceof Container nested) {
                holdInputs(nested, busy);
            }
        }
    }

    // Disables a control while a request runs and restores its earlier enabled state afterwards.
    private static void holdControl(JComponent control, boolean busy) {
        if (busy) {
            // Only the first hold records the earlier state, so a second hold does not overwrite
            // it with false; for example, the status combo disabled for an occupied table stays
            // disabled after the request finishes.
            if (control.getClientProperty("dining.enabledBeforeRequest") == null) {
                control.putClientProperty("dining.enabledBeforeRequest", control.isEnabled());
            }
            control.setEnabled(false);
        } else if (control.getClientProperty("dining.enabledBeforeRequest") instanceof Boolean enabled) {
            control.setEnabled(enabled);
            control.putClientProperty("dining.enabledBeforeRequest", null);
        }
    }

    /**
     * Asks for confirmation before deleting a table or area, with an explanation that depends on
     * the kind, and reloads once the dialog's show call returns.
     */
    private void delete(DiningSetupRecord row) {
        if (closed || !writable()) {
            return;
        }
        UiText explanation =
                row.kind() == DiningSetupRecord.Kind.TABLE
                        ? ui("onlyTablesWithoutProtectedDiningHistoryCanBeDeleted")
                        : ui("moveOrRemoveItsTablesBeforeDeletingADiningArea");
        RecordUi.Dialog confirm =
                new RecordUi.Dialog(
                        this,
                        ui(
                                row.kind()
                                                == DiningSetupRecord.Kind.TABLE
                                        ? "deleteTable"
                                        : "deleteArea"),
                        ui(
                                "deleteDescription",
                                java.util.Map.of(
                                        "value1", row.title(), "value2", explanation)),
                        "deleteDiningSetupDialog");
        dialog = confirm;
        // Given a no-op action; the handler is added below so it can refer to remove.
        JButton remove =
                LocalizedText.action(ui("delete"), "confirmDeleteDiningSetup", true, () -> {});
        confirm.footer.add(remove);
        remove.addActionListener(
                e -> {
                    if (busy || confirm.busy()) {
                        return;
                    }
                    busy = true;
                    confirm.busy(true);
                    remove.setEnabled(false);
                    controls();
                    LocalizedText.text(confirm.message, ui("deleting"));
                    WorkspaceUi.background(
                            () -> attempt(() -> operations.delete(row)),
                            attempt -> {
                                // busy is cleared before saved(), because load() does nothing
                                // while busy.
                                busy = false;
                                confirm.busy(false);
                                if (attempt.error() == null) {
                                    confirm.dispose();
                                    dialog = null;
                                    saved(attempt.saved());
                                    return;
                                }
                                // With a pending recovery, remove stays disabled and the message
                                // wraps the error in "deleteFailureUnknown"; otherwise remove is
                                // enabled again for a retry.
                                boolean pending = attempt.pending() != null;
                                remove.setEnabled(!pending);
                                LocalizedText.text(
                                        confirm.message,
                                        pending
                                                ? ui(
                                                        "deleteFailureUnknown",
                                                        java.util.Map.of(
                                                                "value1",
                                                                messageText(attempt.error())))
                                                : messageText(attempt.error()));
                                controls();
                                expired.apply(attempt.error());
                            },
                            error -> {
                                busy = false;
                                confirm.busy(false);
                                remove.setEnabled(true);
                                LocalizedText.text(
                                        confirm.message,
                                        messageText(error));
                                controls();
                                expired.apply(error);
                            });
                });
        // Shown through showConfirmation(), which drops the dialog's body and sizes it to its
        // description and message.
        showConfirmation(confirm);
        dialog = null;
        if (!closed) {
            load();
        }
    }

    /**
     * Reloads with a confirmation that names the action ("deleted" or "saved") and the record's
     * title; does nothing after close().
     */
    private void saved(DiningSetupOperations.Saved saved) {
        if (closed) {
            return;
        }
        load(
                ui(
                        "savedRecord",
                        java.util.Map.of(
                                "value1",
                                ui(saved.deleted() ? "deleted" : "saved"),
                                "value2",
                                saved.record().title())));
    }

    /**
     * form is the edit dialog when called from its check button and null when called from the
     * banner; the result of operations.checkRequest is handled like a normal save result.
     */
    private void check(RecordUi.Dialog form) {
        if (closed || busy) {
            return;
        }
        busy = true;
        controls();
        if (form != null) {
            formBusy(form, true);
        } else {
            notice(ui("checkingTheSavedRequest"));
        }
        WorkspaceUi.background(
                operations::checkRequest,
                saved -> {
                    // busy is cleared before saved(), because load() does nothing while busy.
                    busy = false;
                    if (form != null) {
                        formBusy(form, false);
                        form.dispose();
                        dialog = null;
                    }
                    saved(saved);
                },
                error -> {
                    busy = false;
                    if (closed) {
                        return;
                    }
                    controls();
                    if (form != null) {
                        formBusy(form, false);
                        LocalizedText.text(form.message, messageText(error));
                    } else {
                        notice(messageText(error));
                    }
                    expired.apply(error);
                });
    }

    /**
     * Opens a dialog for the pending recovery: one button copies its description into the search
     * box, the other marks the request as reviewed and reloads.
     */
    private void review() {
        if (closed || busy || snapshot == null || snapshot.recovery() == null) {
            return;
        }
        DiningSetupOperations.Recovery pending = snapshot.recovery();
        RecordUi.Dialog review =
                new RecordUi.Dialog(
                        this,
                        ui("reviewSavedRequest"),
                        ui(
                                "searchTablesAreasForAndCheckTheCurrentDetailsBefore",
                                java.util.Map.of("value1", pending.description())),
                        "reviewDiningSetupDialog");
        dialog = review;
        review.footer.add(
                LocalizedText.action(
                        ui("search"),
                        "searchDiningSetupRequest",
                        false,
                        () -> {
                            // Setting the search text triggers the search listener, which filters
                            // the lists by the description.
                            search.setText(pending.description());
                            review.dispose();
                        }));
        JButton clear =
                LocalizedText.action(ui("iVeReviewedIt"), "clearDiningSetupRequest", true, () -> {});
        review.footer.add(clear);
        // busy is cleared before load() in the success callback, because load() does nothing while
        // busy.
        clear.addActionListener(
                e -> {
                    if (busy) {
                        return;
                    }
                    busy = true;
                    review.busy(true);
                    clear.setEnabled(false);
                    WorkspaceUi.background(
                            () -> {
                                operations.clearReviewed();
                                return true;
                            },
                            ok -> {
                                busy = false;
                                review.busy(false);
                                review.dispose();
                                dialog = null;
                                load();
                            },
                            error -> {
                                busy = false;
                                review.busy(false);
                                clear.setEnabled(true);
                                LocalizedText.text(
                                        review.message,
                                        messageText(error));
                                expired.apply(error);
                            });
                });
        showConfirmation(review);
        dialog = null;
    }

    /**
     * Expects a BorderLayout content pane whose south container also uses BorderLayout with the
     * feedback area at NORTH. It removes the dialog's CENTER body, hides the feedback area while
     * the message is blank, and resizes the height whenever the message changes or a "locale-fit"
     * update arrives.
     */
    private void showConfirmation(RecordUi.Dialog form) {
        java.awt.Container root = form.getContentPane();
        java.awt.BorderLayout layout =
                (java.awt.BorderLayout) root.getLayout();
        root.remove(layout.getLayoutComponent(java.awt.BorderLayout.CENTER));
        java.awt.Container bottom =
                (java.awt.Container) layout.getLayoutComponent(java.awt.BorderLayout.SOUTH);
        java.awt.Component feedback =
                ((java.awt.BorderLayout) bottom.getLayout()).getLayoutComponent(java.awt.BorderLayout.NORTH);
        feedback.setVisible(!form.message.getText().isBlank());
        form.pack();
        RecordUi.fit(form, this, 500, 300);
        form.validate();
        form.message
                .getDocument()
                .addDocumentListener(
                        WorkspaceUi.listener(
                                () -> {
                                    feedback.setVisible(!form.message.getText().isBlank());
                                    // Deferred so the new height is measured after the visibility
                                    // change; skipped once the dialog is no longer showing.
                                    SwingUtilities.invokeLater(
                                            () -> {
                                                if (!form.isShowing()) {
                                                    return;
                                                }
                                                form.validate();
                                                form.setSize(
                                                        form.getWidth(),
                                                        confirmationHeight(form));
                                                form.validate();
                                            });
                                }));
        LocalizedText.bind(
                (JPanel) form.getContentPane(),
                "locale-fit",
                () ->
                        SwingUtilities.invokeLater(
                                () -> {
                                    if (!form.isShowing()) {
                                        return;
                                    }
                                    form.validate();
                                    form.setSize(
                                            form.getWidth(),
                                            confirmationHeight(form));
                                    form.validate();
                                }));
        // The initial height comes from confirmationHeight(), after pack() and the fit to this
        // workspace.
        form.show(this, confirmationHeight(form));
    }

    /**
     * Content preferred height plus the dialog's top and bottom insets, capped at the parent
     * window's height minus 24; for example 280 plus insets 30 and 8 gives 318, which a 300-pixel
     * window caps at 276. Without a parent window the content height is used.
     */
    private int confirmationHeight(RecordUi.Dialog form) {
        java.awt.Insets insets = form.getInsets();
        java.awt.Window parent = SwingUtilities.getWindowAncestor(this);
        int content =
                form.getContentPane().getPreferredSize().height
                        + insets.top
                        + insets.bottom;
        return Math.min(
                content, parent == null ? content : parent.getHeight() - 24);
    }

    /**
     * An interrupted connection gets a message saying the result may be unknown; an error without
     * a message gets a generic retry text; otherwise the error's message is shown as is.
     */
    private static UiText messageText(Exception error) {
        return WorkspaceUi.connectionInterrupted(error)
                ? ui("connectionInterruptedTheResultMayBeUnknownCheckTheSaved")
                : error.getMessage() == null
                        ? ui("thisActionCouldNotBeConfirmedTryAgain")
                        : UiText.literal(error.getMessage());
    }

    /**
     * Same choice as messageText() but with wording about loading the latest records.
     */
    private static UiText readMessageText(Exception error) {
        return WorkspaceUi.connectionInterrupted(error)
                ? ui("theLatestRecordsCouldNotBeLoadedBecauseTheConnection")
                : error.getMessage() == null
                        ? ui("theLatestRecordsCouldNotBeLoaded")
                        : UiText.literal(error.getMessage());
    }

    /**
     * Matches known statuses case-insensitively to localized text; any other status is shown
     * literally with underscores turned into spaces, e.g. "OUT_OF_SERVICE" becomes "OUT OF
     * SERVICE".
     */
    private static UiText statusText(String status) {
        return switch (status.toUpperCase(java.util.Locale.ROOT)) {
            case "ACTIVE" -> ui("active");
            case "AVAILABLE" -> ui("available");
            case "DISABLED" -> ui("disabled");
            case "OCCUPIED" -> ui("occupied");
            default -> UiText.literal(status.replace('_', ' '));
        };
    }

    /**
     * Stores the UiText for the binding and sets the text now; setting the text also fires the
     * listener that shows or hides the notice row.
     */
    private void notice(UiText text) {
        noticeText = text;
        notice.setText(text.render());
    }

    private void summary(UiText text) {
        summaryText = text;
        summary.setText(text.render());
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, java.util.Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * False while any request flagged busy runs or a tracked dialog is showing; a load in progress
     * alone does not block leaving.
     */
    public boolean canLeave() {
        return !busy && (dialog == null || !dialog.isShowing());
    }

    @Override
    public void close() {
        // Blocks new loads and actions and, together with the generation bump, makes pending load
        // and detail callbacks return.
        closed = true;
        generation++;
        // A dialog whose own request is in flight is not disposed here.
        if (dialog != null && !dialog.busy()) {
            dialog.dispose();
        }
    }
}
