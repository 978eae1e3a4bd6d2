/*
 * Shows a searchable, tabbed list of dining tables and dining areas, and lets the user add, edit
 * and delete them and settle save requests whose result is unknown. Each refresh hands
 * operations.load to WorkspaceUi.background and stores the returned snapshot, and render rebuilds
 * both tabs from that snapshot and the search text. Every write opens a RecordUi.Dialog, runs the
 * request in the background, and then reloads through load(confirmed), which prefixes a
 * "Saved"/"Deleted" note to the notice. The fields snapshot, busy, loading, verified and
 * generation are shared by all of these paths: writable() combines them to gate editing, and each
 * background result is dropped if generation has moved on since its request was issued.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.dining.application.DiningSetupOperations;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;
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
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.BorderFactory;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public final class DiningTablesWorkspace extends JPanel implements AutoCloseable {
    /**
     * Source of all reads and writes: the snapshot load, record detail, save, delete,
     * pending-request lookup, request check and clearing of reviewed requests.
     */
    private final DiningSetupOperations operations;
    /**
     * Given every exception from a background call; its Boolean result is ignored here.
     */
    private final Function<Exception, Boolean> expired;
    private final JTextField search = new JTextField();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPanel tables = Theme.column();
    private final JPanel areas = Theme.column();
    /**
     * Banner slot filled by renderRecovery when the snapshot reports a pending request, and
     * emptied otherwise.
     */
    private final JPanel recovery = Theme.panel(new BorderLayout(8, 0));
    private final JLabel summary = Theme.label("Loading tables & areas…", 12, Theme.MUTED, false);
    private final JTextArea notice = RecordUi.copy("", 12, Theme.MUTED);
    private final JButton add;
    private final JButton refresh;
    /**
     * Stays null until the first successful load; after a failed refresh it keeps the last good
     * data so the lists remain visible.
     */
    private DiningSetupOperations.Snapshot snapshot;
    private boolean closed;
    private boolean busy;
    /**
     * loading covers a refresh in progress; busy covers a write, a detail fetch or a check. load
     * refuses to start while either is set.
     */
    private boolean loading;
    /**
     * Set false when a refresh starts and true only when one succeeds, so a failed refresh leaves
     * editing disabled even though an older snapshot is still shown.
     */
    private boolean verified;
    /**
     * Request counter: each load or edit takes ++generation as its ticket, and a callback whose
     * ticket no longer matches is ignored. close() also bumps it so that in-flight results are
     * dropped.
     */
    private int generation;
    /**
     * The dialog currently open, if any; canLeave and close consult it, and each flow resets it to
     * null once its dialog has closed.
     */
    private RecordUi.Dialog dialog;

    public DiningTablesWorkspace(DiningSetupOperations operations, Function<Exception, Boolean> expired) {
        this(operations, expired, true);
    }

    public DiningTablesWorkspace(
            DiningSetupOperations operations,
            Function<Exception, Boolean> expired,
            boolean showIdentity) {
        // Shows the identity heading unless showIdentity is false, then builds the header, search
        // row, notice and recovery banner in the north, and the two tabs in the center. The
        // constructor ends by starting the first load.
        super(new BorderLayout(0, 10));
        this.operations = operations;
        this.expired = expired;
        setName("diningTablesWorkspace");
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(12, 18));
        PosIdentity.context(this, true);

        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(10, 0));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        heading.add(showIdentity
                ? PosIdentity.heading(Theme.label("Tables & areas", 22, Theme.INK, true), true)
                : Theme.label("Tables & areas", 22, Theme.INK, true));
        refresh = WorkspaceUi.action("Refresh", "refreshDiningSetup", false, this::load);
        add = WorkspaceUi.action("Add table", "addDiningSetup", true, () -> edit(null));
        // Kept hidden until controls() sees a snapshot that allows writes.
        add.setVisible(false);
        actions.add(refresh);
        actions.add(add);
        heading.add(actions, BorderLayout.EAST);
        Theme.add(top, heading);
        Theme.gap(top, 8);

        JPanel tools = Theme.panel(new BorderLayout(12, 0));
        search.setName("searchDiningSetup");
        search.putClientProperty("JTextField.placeholderText", "Search tables or areas");
        search.setPreferredSize(new Dimension(260, 42));
        tools.add(search);
        tools.add(summary, BorderLayout.EAST);
        Theme.add(top, tools);
        Theme.gap(top, 6);
        notice.setName("diningSetupNotice");
        JPanel noticeRow = LoadingIndicator.beside(notice);
        noticeRow.setVisible(false);
        // The notice row is hidden whenever the notice text is blank, so clearing the text is
        // enough to collapse it.
        notice.getDocument().addDocumentListener(WorkspaceUi.listener(() ->
                noticeRow.setVisible(!notice.getText().isBlank())));
        Theme.add(top, noticeRow);
        Theme.add(top, recovery);
        add(top, BorderLayout.NORTH);

        tabs.setName("diningSetupTabs");
        tabs.addTab("Tables", scroller(tables));
        tabs.addTab("Dining areas", scroller(areas));
        add(tabs, BorderLayout.CENTER);
        // Tab 0 is Tables and tab 1 is Dining areas. The add button's label and the kind of record
        // edit(null) creates both follow the selected index.
        tabs.addChangeListener(event -> {
            RecordUi.buttonText(add, tabs.getSelectedIndex() == 0 ? "Add table" : "Add area");
            render();
        });
        // Every keystroke in the search box rebuilds both lists from the current snapshot; no new
        // request is made.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) { render(); }
            public void removeUpdate(DocumentEvent event) { render(); }
            public void changedUpdate(DocumentEvent event) { render(); }
        });
        load();
    }

    private static JScrollPane scroller(JPanel body) {
        // The body sits in the NORTH slot, so a short list stays at the top of the viewport
        // instead of being stretched.
        JPanel width = new WorkspaceUi.WidthPanel();
        width.add(body, BorderLayout.NORTH);
        return Theme.scroll(width);
    }

    /**
     * Editing requires all of: a verified load, no write or refresh in flight, a loaded snapshot
     * that reports itself writable, and no pending recovery request.
     */
    private boolean writable() {
        return verified && !busy && !loading && snapshot != null
                && snapshot.writable() && snapshot.recovery() == null;
    }

    /**
     * Called after every state change. render() runs last because the per-row Edit and Delete
     * buttons read writable() while they are being built.
     */
    private void controls() {
        refresh.setEnabled(!busy && !loading);
        add.setVisible(snapshot != null && snapshot.writable());
        add.setEnabled(writable());
        render();
    }

    private void load() {
        load("");
    }

    /**
     * confirmed is a prefix such as "Saved “T4”. ", kept in front of the progress text and the
     * error text, and left alone (stripped) once the load succeeds.
     */
    private void load(String confirmed) {
        if (closed || busy || loading) {
            return;
        }
        // The ticket is taken before the call, so a later load, edit or close makes this result
        // stale.
        int ticket = ++generation;
        loading = true;
        verified = false;
        controls();
        notice.setForeground(Theme.MUTED);
        notice.setText(confirmed + "Refreshing tables & areas…");
        LoadingIndicator.setBusy(notice, true);
        // On success the snapshot is replaced and verified is set. On failure the old snapshot is
        // kept and verified stays false, which keeps writable() false.
        WorkspaceUi.background(operations::load, loaded -> {
            if (closed || ticket != generation) return;
            snapshot = loaded;
            loading = false;
            verified = true;
            LoadingIndicator.setBusy(notice, false);
            notice.setText(confirmed.strip());
            controls();
            renderRecovery();
        }, error -> {
            if (closed || ticket != generation) return;
            loading = false;
            LoadingIndicator.setBusy(notice, false);
            controls();
            notice.setForeground(Theme.color(ColorToken.WARNING));
            // Example: with an older writable snapshot the text reads "<reason> Showing the last
            // loaded records. Editing is paused until Refresh succeeds."; with no snapshot it ends
            // "Use Refresh to retry."
            notice.setText(confirmed + readMessage(error)
                    + (snapshot == null ? " Use Refresh to retry."
                    : " Showing the last loaded records."
                    + (snapshot.writable() ? " Editing is paused until Refresh succeeds."
                    : " Use Refresh to retry.")));
            // The empty-state messages replace the lists only when nothing was ever loaded,
            // because render() returns early while the snapshot is null.
            if (snapshot == null) {
                summary.setText("Not loaded");
                empty(tables, "Tables could not be loaded.");
                empty(areas, "Dining areas could not be loaded.");
            }
            expired.apply(error);
        });
    }

    private void render() {
        if (snapshot == null) return;
        // A table matches when its name, number, resolved area name and status, joined by spaces,
        // contain the lowercased query. Example: "patio" matches every table in an area named
        // Patio. Areas are matched on name alone.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        // The summary and tab titles count every record, not just those that match the search.
        summary.setText(count(snapshot.tables().size(), "table") + " · "
                + count(snapshot.areas().size(), "area"));
        tabs.setTitleAt(0, "Tables (" + snapshot.tables().size() + ")");
        tabs.setTitleAt(1, "Dining areas (" + snapshot.areas().size() + ")");
        tables.removeAll();
        areas.removeAll();
        for (DiningSetupRecord row : snapshot.tables()) {
            if ((row.name() + " " + row.number() + " " + areaName(row) + " "
                    + row.status()).toLowerCase(Locale.ROOT).contains(query)) {
                Theme.add(tables, row(row));
            }
        }
        for (DiningSetupRecord row : snapshot.areas()) {
            if (row.name().toLowerCase(Locale.ROOT).contains(query)) {
                Theme.add(areas, row(row));
            }
        }
        // The message distinguishes a list that has no records at all from one where the search
        // filtered everything out.
        if (tables.getComponentCount() == 0) {
            empty(tables, query.isBlank() ? "No dining tables yet." : "No tables match your search.");
        }
        if (areas.getComponentCount() == 0) {
            empty(areas, query.isBlank() ? "No dining areas yet." : "No areas match your search.");
        }
        tables.revalidate(); tables.repaint();
        areas.revalidate(); areas.repaint();
    }

    /**
     * Prefers the area's current name from the snapshot's area list, matched by id. It then falls
     * back to the name carried on the row, and finally to "No area" when that is blank.
     */
    private String areaName(DiningSetupRecord row) {
        return snapshot.areas().stream()
                .filter(area -> area.id().equals(row.areaId()))
                .map(DiningSetupRecord::name).findFirst()
                .orElse(row.areaName().isBlank() ? "No area" : row.areaName());
    }

    /**
     * Counts the tables in the snapshot that point at this area. This drives both the area card's
     * detail line and whether the area may be deleted.
     */
    private long tableCount(DiningSetupRecord area) {
        return snapshot.tables().stream()
                .filter(table -> area.id().equals(table.areaId())).count();
    }

    private JPanel row(DiningSetupRecord row) {
        JPanel card = RecordUi.card(12);
        JPanel words = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        // An occupied record gets the warning colour. Otherwise ACTIVE or AVAILABLE is green and
        // any other status is muted.
        Color statusColor = row.occupied() ? Theme.color(ColorToken.WARNING)
                : List.of("ACTIVE", "AVAILABLE").contains(row.status()) ? Theme.GREEN : Theme.MUTED;
        heading.add(RecordUi.copy(row.title(), 15, Theme.INK));
        heading.add(RecordUi.badge(row.status().replace('_', ' '), statusColor), BorderLayout.EAST);
        Theme.add(words, heading);
        Theme.gap(words, 5);
        // Example: a table with number 7, 4 seats, 2 extra seats and no area reads "Table 7 · 4
        // seats + 2 extra · No area". An area card shows its table count instead, such as "1
        // table".
        String detail = row.kind() == DiningSetupRecord.Kind.TABLE
                ? "Table " + row.number() + " · " + count(row.seats(), "seat")
                + (row.extraSeats() > 0 ? " + " + row.extraSeats() + " extra" : "")
                + " · " + areaName(row)
                : count(tableCount(row), "table");
        Theme.add(words, RecordUi.copy(detail, 12, Theme.MUTED));
        card.add(words);

        // Edit and Delete buttons are built only for a writable snapshot. Their enabled state is
        // fixed here, which is why controls() re-renders after every state change.
        if (snapshot.writable()) {
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            JButton edit = WorkspaceUi.action("Edit", "editDining" + row.kind() + "-" + row.id(),
                    false, () -> edit(row));
            JButton delete = WorkspaceUi.action("Delete", "deleteDining" + row.kind() + "-"
                    + row.id(), false, () -> delete(row));
            edit.setEnabled(writable());
            // Delete is blocked for an occupied record, and for an area that still has tables. The
            // tooltips below say which rule applies.
            delete.setEnabled(writable() && !row.occupied()
                    && (row.kind() != DiningSetupRecord.Kind.AREA || tableCount(row) == 0));
            if (row.occupied()) {
                delete.setToolTipText("Close the running session before deleting this table.");
            } else if (row.kind() == DiningSetupRecord.Kind.AREA && tableCount(row) > 0) {
                delete.setToolTipText("Move or remove the area's tables first.");
            }
            actions.add(edit);
            actions.add(delete);
            card.add(actions, BorderLayout.EAST);

            // Moves the action buttons below the text when the card gets too narrow.
            card.addComponentListener(new ComponentAdapter() {
                private boolean stacked;

                @Override
                public void componentResized(ComponentEvent event) {
                    // Example: actions 150 wide, badge 80, and insets of 12 on each side give 150
                    // + 80 + 220 + 24 + 24 = 498, so a 480-wide card moves the buttons to SOUTH.
                    // The stacked flag skips re-layout when the side has not changed.
                    int needed = actions.getPreferredSize().width
                            + heading.getComponent(1).getPreferredSize().width + 220
                            + card.getInsets().left + card.getInsets().right + 24;
                    boolean next = card.getWidth() < needed;
                    if (next == stacked) return;
                    stacked = next;
                    card.remove(actions);
                    card.add(actions, stacked ? BorderLayout.SOUTH : BorderLayout.EAST);
                    card.revalidate();
                }
            });
        }
        JPanel wrapper = Theme.panel(new BorderLayout());
        wrapper.setBorder(Theme.pad(0, 0));
        wrapper.add(card);
        // This empty border replaces the one set above and leaves an 8-pixel gap below each card.
        wrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        return wrapper;
    }

    private static void empty(JPanel target, String text) {
        // Clears the target and shows a single padded message in its place, then revalidates so
        // the change appears straight away.
        target.removeAll();
        JPanel state = Theme.panel(new BorderLayout());
        state.setBorder(Theme.pad(24, 16));
        state.add(RecordUi.copy(text, 14, Theme.MUTED));
        Theme.add(target, state);
        target.revalidate(); target.repaint();
    }

    private void renderRecovery() {
        recovery.removeAll();
        // Reads the recovery from the latest snapshot. A null snapshot or no recovery clears the
        // banner and its border.
        DiningSetupOperations.Recovery pending = snapshot == null
                ? null : snapshot.recovery();
        if (pending != null) {
            recovery.setBorder(Theme.pad(8, 0));
            recovery.add(RecordUi.copy("A saved " + pending.action()
                    + " request needs review: " + pending.description(), 12,
                    Theme.color(ColorToken.WARNING)));
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            // "Check request" with no form reports progress and errors through the workspace
            // notice instead of a dialog.
            actions.add(WorkspaceUi.action("Check request", "checkDiningSetup", false, () -> check(null)));
            actions.add(WorkspaceUi.action("Review", "reviewDiningSetup", false, this::review));
            recovery.add(actions, BorderLayout.EAST);
        } else {
            recovery.setBorder(null);
        }
        recovery.revalidate();
        recovery.repaint();
    }

    private void edit(DiningSetupRecord original) {
        if (closed || !writable()) return;
        // A new record needs no fetch: its kind follows the selected tab, and the form opens
        // directly.
        if (original == null) {
            form(DiningSetupRecord.empty(tabs.getSelectedIndex() == 0
                    ? DiningSetupRecord.Kind.TABLE : DiningSetupRecord.Kind.AREA));
            return;
        }
        // For an existing record the form is filled from operations.detail instead of the list
        // row, so it shows the record's current state.
        busy = true;
        controls();
        notice.setText("Loading current details…");
        int ticket = ++generation;
        WorkspaceUi.background(() -> operations.detail(original.kind(), original.id()), fresh -> {
            // busy is cleared before the staleness check, so a discarded result still releases the
            // workspace.
            busy = false;
            if (closed || ticket != generation) return;
            controls();
            notice.setText("");
            form(fresh);
        }, error -> {
            busy = false;
            if (closed || ticket != generation) return;
            controls();
            notice.setText(readMessage(error));
            expired.apply(error);
        });
    }

    private record AreaChoice(String id, String name) {
        /**
         * The combo box shows an area by name while keeping its id for the request body.
         */
        @Override public String toString() { return name; }
    }

    private void form(DiningSetupRecord original) {
        boolean table = original.kind() == DiningSetupRecord.Kind.TABLE;
        String noun = table ? "table" : "area";
        RecordUi.Dialog form = new RecordUi.Dialog(this,
                (original.creating() ? "Add dining " : "Edit dining ") + noun,
                table ? "Use a clear number your team can find quickly."
                        : "Group tables by Main floor, Patio or Upstairs.",
                "diningSetupForm");
        // Recorded so that canLeave blocks leaving and close can dispose the form while it is
        // open.
        dialog = form;
        JTextField name = new JTextField(original.name());
        JTextField number = new JTextField(original.number());
        // A new record starts with an empty seat count, so the user has to enter one.
        JTextField seats = new JTextField(original.creating() ? ""
                : Integer.toString(original.seats()));
        JTextField extra = new JTextField(Integer.toString(original.extraSeats()));
        name.setName("diningSetupName");
        number.setName("diningTableNumber");
        seats.setName("diningTableSeats");
        extra.setName("diningTableExtraSeats");
        // Each input clears its own error highlight once its content becomes valid, using the same
        // rules that save enforces.
        clearCorrectedValidation(name, form, () -> !name.getText().isBlank());
        clearCorrectedValidation(number, form, () -> !number.getText().isBlank());
        clearCorrectedValidation(seats, form, () -> validWholeNumber(seats, false));
        clearCorrectedValidation(extra, form, () -> validWholeNumber(extra, true));

        JComboBox<AreaChoice> area = new JComboBox<>();
        area.setName("diningTableArea");
        // The first choice has an empty id and stands for "no area". Saving it sends a null
        // location_id.
        area.addItem(new AreaChoice("", "No area"));
        for (DiningSetupRecord choice : snapshot.areas()) {
            area.addItem(new AreaChoice(choice.id(), choice.name()));
        }
        // found starts true for a blank areaId. An id that is not in the snapshot, for example an
        // area missing from the last load, is added as an extra choice so saving does not silently
        // drop it.
        boolean found = original.areaId().isBlank();
        for (int i = 0; i < area.getItemCount(); i++) {
            if (area.getItemAt(i).id().equals(original.areaId())) {
                area.setSelectedIndex(i);
                found = true;
            }
        }
        if (!found) {
            AreaChoice retained = new AreaChoice(original.areaId(),
                    original.areaName().isBlank() ? "Current area (" + original.areaId() + ")"
                            : original.areaName());
            area.addItem(retained);
            area.setSelectedItem(retained);
        }
        JComboBox<String> status = new JComboBox<>();
        status.setName("diningTableStatus");
        status.addItem("ACTIVE");
        status.addItem("INACTIVE");
        // Any current status other than ACTIVE or INACTIVE is appended, so saving keeps it
        // unchanged unless the user picks another.
        if (!List.of("ACTIVE", "INACTIVE").contains(original.status())) {
            status.addItem(original.status());
        }
        status.setSelectedItem(original.status());
        // The status of an occupied record cannot be changed. The status field appears only when
        // editing an existing table.
        status.setEnabled(!original.occupied());

        if (table) {
            JPanel identity = Theme.panel(new GridLayout(1, 2, 12, 0));
            JPanel capacity = Theme.panel(new GridLayout(1, 2, 12, 0));
            identity.add(field("Table name (optional)", name));
            identity.add(field("Table number", number));
            capacity.add(field("Seats", seats));
            capacity.add(field("Extra seats", extra));
            Theme.add(form.body, identity); Theme.add(form.body, capacity);
            RecordUi.field(form.body, "Dining area (optional)", area);
            if (!original.creating()) RecordUi.field(form.body, "Status", status);
        } else {
            RecordUi.field(form.body, "Area name", name);
        }
        JButton check = WorkspaceUi.action("Check request", "checkDiningFormRequest", false,
                () -> check(form));
        // Shown only after a failed save that left a pending request to check.
        check.setVisible(false);
        form.footer.add(check);
        JButton save = WorkspaceUi.action(original.creating() ? "Add " + noun : "Save " + noun,
                "saveDiningSetup", true, () -> {});
        form.footer.add(save);
        save.addActionListener(event -> {
            // Ignores repeated clicks while this form or any other workspace request is running.
            if (busy || form.busy()) return;
            try {
                // Clears earlier error outlines so that only the field failing this attempt is
                // marked.
                for (JTextField input : List.of(name, number, seats, extra)) {
                    input.putClientProperty("JComponent.outline", null);
                }
                if (table && number.getText().isBlank()) {
                    throw invalid(number, "Enter a table number.");
                }
                if (!table && name.getText().isBlank()) {
                    throw invalid(name, "Enter an area name.");
                }
                // The body starts from the record's existing fields and overrides only the values
                // edited here. wholeNumber may throw and abort the save before any request is
                // sent.
                ObjectNode body = original.fields();
                body.put("name", name.getText());
                if (table) {
                    body.put("table_no", number.getText())
                            .put("seat_capacity", wholeNumber(seats, false))
                            .put("max_additional_seats", wholeNumber(extra, true))
                            .put("status", String.valueOf(status.getSelectedItem()));
                    AreaChoice selected = (AreaChoice) area.getSelectedItem();
                    if (selected != null && !selected.id().isBlank()) {
                        body.put("location_id", DiningSetupRecord.positiveId(selected.id()));
                    } else {
                        body.putNull("location_id");
                    }
                }
                ObjectNode payload = original.request(body);
                busy = true;
                formBusy(form, true);
                form.message.setText("Saving " + noun + "…");
                controls();
                // attempt() turns a failure into a SaveAttempt carrying the error and any pending
                // request, so the success callback handles most failures.
                WorkspaceUi.background(() -> attempt(() -> operations.save(original, payload)),
                        attempt -> {
                    busy = false;
                    formBusy(form, false);
                    if (attempt.error() == null) {
                        form.dispose();
                        dialog = null;
                        saved(attempt.saved());
                        return;
                    }
                    boolean pending = attempt.pending() != null;
                    // With a pending request the outcome is unknown. Save stays disabled and Check
                    // request is offered instead, so the change is not sent twice.
                    save.setEnabled(!pending);
                    check.setEnabled(pending);
                    check.setVisible(pending);
                    form.message.setText(message(attempt.error()));
                    controls();
                    expired.apply(attempt.error());
                }, error -> {
                    busy = false; formBusy(form, false);
                    form.message.setText(message(error)); controls();
                    expired.apply(error);
                });
            } catch (IllegalArgumentException error) {
                form.message.setText(error.getMessage());
            }
        });
        form.getRootPane().setDefaultButton(save);
        // Deferred so the name field gets focus only after the dialog is showing.
        SwingUtilities.invokeLater(name::requestFocusInWindow);
        if (table) {
            form.show(this, 520);
        } else {
            DiningSessionDialogs.compact(form, this);
            DiningSessionDialogs.fitContent(form, this);
            form.setVisible(true);
        }
        // Runs after show returns. The lists are always reloaded afterwards, whether the form was
        // saved or cancelled.
        dialog = null;
        if (!closed) load();
    }

    private static JPanel field(String label, JComponent input) {
        JPanel result = Theme.column();
        RecordUi.field(result, label, input);
        return result;
    }

    private static String count(long total, String noun) {
        // Example: count(1, "table") gives "1 table", and count(0, "seat") gives "0 seats".
        return total + " " + noun + (total == 1 ? "" : "s");
    }

    /**
     * Marks the field in error, remembers the message for clearCorrectedValidation, and focuses
     * the field. The returned exception is thrown by the caller and shown by the save handler.
     */
    private static IllegalArgumentException invalid(JTextField input, String message) {
        input.putClientProperty("JComponent.outline", "error");
        input.putClientProperty("dining.validationMessage", message);
        input.requestFocusInWindow();
        return new IllegalArgumentException(message);
    }

    private static void clearCorrectedValidation(
            JTextField input, RecordUi.Dialog form, BooleanSupplier valid) {
        input.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            // Acts only when this field is currently flagged and its content now passes the check.
            if (!"error".equals(input.getClientProperty("JComponent.outline"))
                    || !valid.getAsBoolean()) {
                return;
            }
            input.putClientProperty("JComponent.outline", null);
            // The form message is cleared only if it is still this field's own message, so an
            // error raised by another field stays visible.
            if (form.message.getText().equals(input.getClientProperty(
                    "dining.validationMessage"))) {
                form.message.setText("");
            }
            input.putClientProperty("dining.validationMessage", null);
        }));
    }

    private static boolean validWholeNumber(JTextField input, boolean extra) {
        // Example: a blank extra-seats field is valid and counts as 0. Seats must parse to 1 or
        // more, so "0" is rejected, while "0" is fine for extra seats. Non-numeric text is always
        // invalid.
        if (extra && input.getText().isBlank()) return true;
        try {
            return Integer.parseInt(input.getText().trim()) >= (extra ? 0 : 1);
        } catch (NumberFormatException error) {
            return false;
        }
    }

    private static int wholeNumber(JTextField input, boolean extra) {
        if (extra && input.getText().isBlank()) return 0;
        try {
            int value = Integer.parseInt(input.getText().trim());
            if (value >= (extra ? 0 : 1)) return value;
        } catch (NumberFormatException ignored) {
            // The field-specific validation below provides the precise message.
        }
        // Reached for text that does not parse or falls below the minimum. Either way the field is
        // flagged and the save is aborted.
        throw invalid(input, extra ? "Extra seats must be a whole number of zero or more."
                : "Enter at least one seat as a whole number.");
    }

    /**
     * Either saved is set and error is null, or error is set and pending holds any recovery
     * request found after the failure.
     */
    private record SaveAttempt(DiningSetupOperations.Saved saved, Exception error,
                                DiningSetupOperations.Recovery pending) {}

    private SaveAttempt attempt(Callable<DiningSetupOperations.Saved> action) {
        try {
            return new SaveAttempt(action.call(), null, null);
        } catch (Exception error) {
            // After a failed call the pending request is looked up so the UI can tell an unknown
            // outcome from a plain failure. If that lookup also fails, its exception is attached
            // to the original one as suppressed.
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
     * Locks every text and combo input in the body, and every footer control except Cancel, so the
     * dialog can still be closed during a request.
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

    private static void holdInputs(Container parent, boolean busy) {
        for (Component child : parent.getComponents()) {
            if (child instanceof JTextComponent
                    || child instanceof JComboBox<?>) {
                holdControl((JComponent) child, busy);
            } else if (child instanceof Container nested) {
                holdInputs(nested, busy);
            }
        }
    }

    /**
     * The enabled state from before the request is stored only once, so a second lock does not
     * overwrite it. Unlocking restores that stored state, which keeps a control that was already
     * disabled, such as a locked status box, disabled afterwards.
     */
    private static void holdControl(JComponent control, boolean busy) {
        if (busy) {
            if (control.getClientProperty("dining.enabledBeforeRequest") == null) {
                control.putClientProperty("dining.enabledBeforeRequest", control.isEnabled());
            }
            control.setEnabled(false);
        } else if (control.getClientProperty("dining.enabledBeforeRequest")
                instanceof Boolean enabled) {
            control.setEnabled(enabled);
            control.putClientProperty("dining.enabledBeforeRequest", null);
        }
    }

    private void delete(DiningSetupRecord row) {
        // Explains why the server may refuse: protected history for a table, remaining tables for
        // an area.
        if (closed || !writable()) return;
        String explanation = row.kind() == DiningSetupRecord.Kind.TABLE
                ? "Only tables without protected dining history can be deleted."
                : "Move or remove its tables before deleting a dining area.";
        RecordUi.Dialog confirm = new RecordUi.Dialog(this,
                "Delete " + (row.kind() == DiningSetupRecord.Kind.TABLE ? "table" : "area") + "?",
                "“" + row.title() + "”\n" + explanation, "deleteDiningSetupDialog");
        dialog = confirm;
        JButton remove = WorkspaceUi.action("Delete", "confirmDeleteDiningSetup", true, () -> {});
        confirm.footer.add(remove);
        remove.addActionListener(event -> {
            if (busy || confirm.busy()) return;
            busy = true;
            confirm.busy(true);
            remove.setEnabled(false);
            controls();
            confirm.message.setText("Deleting…");
            WorkspaceUi.background(() -> attempt(() -> operations.delete(row)), attempt -> {
                busy = false; confirm.busy(false);
                if (attempt.error() == null) {
                    confirm.dispose(); dialog = null; saved(attempt.saved()); return;
                }
                boolean pending = attempt.pending() != null;
                // With an unknown outcome Delete stays disabled, and the message tells the user to
                // use Check request instead.
                remove.setEnabled(!pending);
                confirm.message.setText(message(attempt.error())
                        + (pending ? " The result is unknown. Close this dialog and use Check request before deleting again." : ""));
                controls();
                expired.apply(attempt.error());
            }, error -> {
                busy = false; confirm.busy(false); remove.setEnabled(true);
                confirm.message.setText(message(error)); controls(); expired.apply(error);
            });
        });
        showConfirmation(confirm);
        dialog = null;
        // Like the form, confirmation is followed by a reload whether or not anything was deleted.
        if (!closed) load();
    }

    private void saved(DiningSetupOperations.Saved saved) {
        if (closed) return;
        // Example: a deleted record titled T4 reloads with the prefix "Deleted “T4”. ", which
        // stays in the notice after the refresh.
        load((saved.deleted() ? "Deleted" : "Saved") + " “"
                + saved.record().title() + "”. ");
    }

    private void check(RecordUi.Dialog form) {
        if (closed || busy) return;
        busy = true;
        controls();
        // Called from the form, it locks that form; called from the banner, progress goes to the
        // workspace notice.
        if (form != null) formBusy(form, true); else notice.setText("Checking the saved request…");
        WorkspaceUi.background(operations::checkRequest, saved -> {
            busy = false;
            if (form != null) {
                formBusy(form, false); form.dispose(); dialog = null;
            }
            // A confirmed check closes the form and reloads; saved() does nothing if the workspace
            // has closed.
            saved(saved);
        }, error -> {
            busy = false;
            if (closed) return;
            controls();
            if (form != null) {
                formBusy(form, false);
                form.message.setText(message(error));
            } else {
                notice.setText(message(error));
            }
            expired.apply(error);
        });
    }

    private void review() {
        if (closed || busy || snapshot == null
                || snapshot.recovery() == null) return;
        // Uses the recovery from the current snapshot; the dialog offers searching for its
        // description or marking it reviewed.
        DiningSetupOperations.Recovery pending = snapshot.recovery();
        RecordUi.Dialog review = new RecordUi.Dialog(this, "Review saved request",
                "Search Tables & areas for “" + pending.description()
                        + "” and check the current details before clearing this request. Clearing keeps any record already saved; it does not repeat or undo the change.",
                "reviewDiningSetupDialog");
        dialog = review;
        review.footer.add(WorkspaceUi.action("Search", "searchDiningSetupRequest", false,
                () -> { search.setText(pending.description()); review.dispose(); }));
        JButton clear = WorkspaceUi.action("I've reviewed it", "clearDiningSetupRequest",
                true, () -> {});
        review.footer.add(clear);
        clear.addActionListener(event -> {
            if (busy) return;
            busy = true; review.busy(true); clear.setEnabled(false);
            // Clearing succeeds, then reloads so the banner disappears if the refreshed snapshot
            // has no recovery.
            WorkspaceUi.background(() -> { operations.clearReviewed(); return true; }, ok -> {
                busy = false; review.busy(false); review.dispose(); dialog = null; load();
            }, error -> {
                busy = false; review.busy(false); clear.setEnabled(true);
                review.message.setText(message(error)); expired.apply(error);
            });
        });
        showConfirmation(review);
        dialog = null;
    }

    private void showConfirmation(RecordUi.Dialog form) {
        // Turns a standard dialog into a compact confirmation: the CENTER body is removed, and the
        // feedback row above the footer appears only while there is a message.
        Container root = form.getContentPane();
        BorderLayout layout = (BorderLayout) root.getLayout();
        root.remove(layout.getLayoutComponent(BorderLayout.CENTER));
        Container bottom = (Container) layout
                .getLayoutComponent(BorderLayout.SOUTH);
        Component feedback = ((BorderLayout) bottom.getLayout())
                .getLayoutComponent(BorderLayout.NORTH);
        feedback.setVisible(!form.message.getText().isBlank());
        form.pack();
        RecordUi.fit(form, this, 500, 300);
        form.validate();
        // Whenever the message changes, the feedback row is toggled and the height recomputed on a
        // later event, so the dialog grows or shrinks to fit the text.
        form.message.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            feedback.setVisible(!form.message.getText().isBlank());
            SwingUtilities.invokeLater(() -> {
                if (!form.isShowing()) return;
                form.validate();
                form.setSize(form.getWidth(), confirmationHeight(form));
                form.validate();
            });
        }));
        form.show(this, confirmationHeight(form));
    }

    private int confirmationHeight(RecordUi.Dialog form) {
        Insets insets = form.getInsets();
        Window parent = SwingUtilities.getWindowAncestor(this);
        int content = form.getContentPane().getPreferredSize().height
                + insets.top + insets.bottom;
        // Uses the content's preferred height plus the frame insets, capped 24 pixels below the
        // parent window's height when there is a parent.
        return Math.min(content, parent == null ? content : parent.getHeight() - 24);
    }

    private static String message(Exception error) {
        // An interrupted connection gets a message warning that the change may already have
        // happened. An exception without a message gets a generic retry text.
        return WorkspaceUi.connectionInterrupted(error)
                ? "Connection interrupted. The result may be unknown; check the saved request before repeating a change."
                : error.getMessage() == null ? "This action could not be confirmed. Try again."
                : error.getMessage();
    }

    private static String readMessage(Exception error) {
        return WorkspaceUi.connectionInterrupted(error)
                ? "The latest records could not be loaded because the connection was interrupted."
                : error.getMessage() == null ? "The latest records could not be loaded."
                : error.getMessage();
    }

    /**
     * Leaving is allowed only when no request is running and no dialog from this workspace is
     * showing.
     */
    public boolean canLeave() { return !busy && (dialog == null || !dialog.isShowing()); }

    @Override public void close() {
        // Bumping generation makes load and edit callbacks still in flight discard their results.
        // A busy dialog is left open until its request finishes.
        closed = true; generation++;
        if (dialog != null && !dialog.busy()) dialog.dispose();
    }
}
