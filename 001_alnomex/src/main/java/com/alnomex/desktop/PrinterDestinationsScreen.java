/*
 * Swing page that lets the user pick, for one printing purpose, a location (this computer or a
 * paired print station) and a printer there, then saves that choice as the workstation default
 * through WorkstationPrinters. Selecting a purpose runs loadLocations, which reads the saved
 * destination and rebuilds the location list, then calls loadOutputs, which fetches printers in
 * the background; describe then updates the status texts, and controls sets which buttons are
 * enabled. The flags loading, saving, adjusting and closed, together with the generation counter,
 * are shared by these steps. They stop combo listeners from firing while lists are rebuilt and
 * discard background results that arrive too late. Shown texts are kept as UiText so they can be
 * rendered again when the locale changes.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.HierarchyEvent;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Page for choosing this workstation's default printer destination for each printing purpose,
 * either on this computer or on a paired print station.
 */
final class PrinterDestinationsScreen extends JPanel {
    /**
     * Every key built by the ui helpers starts with this prefix.
     */
    private static final String PREFIX = "desktop.printerDestinationsScreen.";

    /**
     * An empty id stands for this computer, and describe tests for that with isBlank; any other id
     * is a print station ID.
     */
    private record Location(String id, UiText name) {}

    private final WorkstationPrinters service;
    private final JComboBox<PrinterPurpose> purpose = Theme.comboBox(PrinterPurpose.values());
    private final JComboBox<Location> location = Theme.comboBox();
    private final JComboBox<WorkstationPrinters.Ready> printer = Theme.comboBox();
    private final JTextArea current = WorkspaceUi.copy("", 13, Theme.INK);
    private final JLabel state = Theme.label("", 16, Theme.INK, true);
    private final JLabel paper = Theme.label("", 12, Theme.MUTED, false);
    private final JTextArea detail = WorkspaceUi.copy("", 12, Theme.MUTED);
    private final JTextArea feedback = WorkspaceUi.copy("", 12, Theme.MUTED);
    /**
     * These UiText fields keep the source of each shown text, so the LocalizedText suppliers set
     * in the constructor can render it again.
     */
    private UiText currentText = UiText.literal("");
    private UiText stateText = ui("chooseAPrinter");
    private UiText paperText = UiText.literal("");
    private UiText detailText = UiText.literal("");
    private UiText feedbackText = UiText.literal("");
    private final JButton save;
    private final JButton refresh;
    private final JButton back;
    private final JButton setup;
    private final Runnable returned;
    private final Consumer<PrinterPurpose> saved;
    /**
     * True while a printer lookup is running; it disables refresh, the printer combo and save.
     */
    private boolean loading;
    /**
     * True while a background save is running; loads return early and every control is disabled.
     */
    private boolean saving;
    /**
     * Set while items are added or removed in code, so the combo action listeners skip their
     * reloads.
     */
    private boolean adjusting;
    /**
     * Set by close; after that no load starts and pending callbacks are dropped.
     */
    private boolean closed;
    /**
     * Incremented for each printer lookup and on close; a callback applies its result only if its
     * ticket still equals this value.
     */
    private int generation;
    /**
     * Saved destination for the selected purpose, or null when none is saved or it could not be
     * read. It is used to preselect the location and printer.
     */
    private PrintDestination previous;
    /**
     * A non-blank value means the saved choice could not be read, and controls keeps save
     * disabled.
     */
    private String preferenceFailure = "";
    /**
     * Set by receiptDocuments: the purpose is fixed to receipts, and outputs must list
     * requiredKind.
     */
    private boolean receiptsOnly;
    private String requiredKind = "REQUISITION";
    private UiText documentCaption = ui("orderSlips");

    PrinterDestinationsScreen(WorkstationPrinters service, String storeName, PrinterPurpose initial, Runnable returned,
            Consumer<PrinterPurpose> setupLocal, Consumer<PrinterPurpose> saved) {
        this(service, UiText.literal(storeName), initial, returned, setupLocal, saved);
    }

    /**
     * The layout is built first, then the listeners are attached, then one initial load runs.
     */
    PrinterDestinationsScreen(WorkstationPrinters service, UiText storeName, PrinterPurpose initial, Runnable returned,
            Consumer<PrinterPurpose> setupLocal, Consumer<PrinterPurpose> saved) {
        super(new BorderLayout(0, 14));
        this.service = service;
        this.returned = returned;
        this.saved = saved;
        setName("printerDestinations");
        setOpaque(false);
        setBorder(Theme.pad(14, 20));

        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        back = LocalizedText.action(ui("printers"), "printerDefaultsBack", false, this::back);
        heading.add(back, BorderLayout.WEST);
        JPanel title = Theme.column();
        Theme.add(title, LocalizedText.text(Theme.label("", 20, Theme.INK, true), ui("printDestinations")));
        Theme.add(title, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), ui("thisWorkstation", Map.of("value1", storeName))));
        heading.add(title);
        add(heading, BorderLayout.NORTH);

        JPanel content = Theme.column();
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
        card.setLayout(new BorderLayout());
        card.setBorder(Theme.pad(16, 18));
        JPanel form = Theme.column();
        purpose.setName("printerDefaultPurpose");
        location.setName("printerDefaultLocation");
        printer.setName("printerDefaultOutput");
        // Every purpose other than RECEIPTS is labelled as barcode labels.
        Theme.labels(purpose, p -> ui(p == PrinterPurpose.RECEIPTS ? "receipts" : "barcodeLabels").render());
        // A null item, for example when nothing is selected, shows the placeholder prompt.
        Theme.labels(location, p -> p instanceof Location l ? l.name().render() : ui("selectALocation").render());
        // A printer that is not available gets the unavailable suffix after its name.
        Theme.labels(printer, p -> p instanceof WorkstationPrinters.Ready r
                ? r.destination().printerName() + (r.available() ? "" : ui("unavailable").render())
                : ui("selectAPrinter").render());
        for (JComboBox<?> combo : new JComboBox[]{purpose, location, printer}) {
            // Each combo registers its repaint with LocalizedText under "renderer", so the label
            // functions above are drawn again when that binding fires.
            LocalizedText.bind(combo, "renderer", combo::repaint);
        }
        JPanel purposeField = Theme.column();
        JPanel locationField = Theme.column();
        RecordUi.field(purposeField, ui("useFor"), purpose);
        RecordUi.field(locationField, ui("location"), location);
        JPanel selection = Theme.panel(new GridLayout(1, 2, 12, 0));
        selection.add(purposeField);
        selection.add(locationField);
        Theme.add(form, selection);
        RecordUi.field(form, ui("printer"), printer);
        card.add(form, BorderLayout.NORTH);

        JPanel summary = Theme.column();
        JPanel readiness = Theme.panel(new BorderLayout(10, 0));
        readiness.add(state);
        readiness.add(paper, BorderLayout.EAST);
        LocalizedText.text(state, () -> stateText.render());
        LocalizedText.text(paper, () -> paperText.render());
        LocalizedText.text(detail, () -> detailText.render());
        LocalizedText.text(feedback, () -> feedbackText.render());
        LocalizedText.text(current, () -> currentText.render());
        Theme.add(summary, readiness);
        Theme.gap(summary, 6);
        Theme.add(summary, detail);
        Theme.gap(summary, 12);
        Theme.add(summary, LocalizedText.text(Theme.label("", 10, Theme.MUTED, true), ui("currentDefault")));
        Theme.gap(summary, 4);
        Theme.add(summary, current);
        card.add(summary);
        Theme.add(content, card);
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(content, BorderLayout.NORTH);
        add(Theme.scroll(holder));

        save = LocalizedText.action(ui("saveDefault"), "printerDefaultSave", true, this::save);
        refresh = LocalizedText.action(ui("refresh"), "printerDefaultRefresh", false, this::loadOutputs);
        // The saving check also covers calls that arrive while controls has not yet disabled the
        // button.
        setup = LocalizedText.action(ui("setUpLocalPrinter"), "printerDefaultSetup", false, () -> {
            if (!saving) setupLocal.accept(selectedPurpose());
        });
        JPanel footer = Theme.panel(new BorderLayout(10, 6));
        footer.add(setup, BorderLayout.WEST);
        footer.add(LoadingIndicator.beside(feedback), BorderLayout.NORTH);
        JPanel actions = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
        actions.add(refresh);
        actions.add(save);
        footer.add(actions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        // The initial purpose is selected before its listener is attached, so this does not start
        // a load; the explicit loadLocations call below does.
        purpose.setSelectedItem(initial);
        purpose.addActionListener(e -> {
            if (!adjusting) loadLocations();
        });
        location.addActionListener(e -> {
            if (!adjusting) loadOutputs();
        });
        printer.addActionListener(e -> {
            if (!adjusting) describe();
        });
        WorkspaceUi.shortcut(this, "ESCAPE", "printerDefaultsReturn", this::back);
        loadLocations();
        // Reload whenever the page is shown again while still open.
        addHierarchyListener(e -> {
            // The loadLocations call rereads the saved choice, which may have been changed
            // elsewhere, for example after local setup returns.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && !closed) loadLocations();
        });
    }

    /** True when no background save is running. */
    boolean canClose() {
        return !saving;
    }

    /**
     * Sets the return button label. Callers keep their original English label as a compatibility key;
     * this method owns the visible translation.
     */
    void returnLabel(String text) {
        // Known English labels are mapped to catalog keys by returnText; any other label is shown
        // as given.
        returnLabel(returnText(text));
    }

    /** Localized form preserves return navigation state without flattening it into English. */
    void returnLabel(UiText text) {
        LocalizedText.text(back, text);
    }

    /** Limits the page to receipt destinations that can print order slips. */
    void receiptsOnly() {
        receiptDocuments("REQUISITION", "Order slips");
    }

    /**
     * Limits the page to receipt destinations and only allows saving outputs that support the given
     * document kind.
     */
    void receiptDocuments(String kind, String caption) {
        // Existing callers keep their English document names as keys; translate at this screen's
        // boundary so document routing stays stable without leaking source text into the UI.
        receiptDocuments(kind, documentText(caption));
    }

    /**
     * Calling this sets receipts-only mode, so controls then keeps the purpose combo disabled.
     */
    void receiptDocuments(String kind, UiText caption) {
        requiredKind = kind;
        documentCaption = caption;
        receiptsOnly = true;
        // Keep the purpose listener from reloading while the items are replaced; one load follows below.
        adjusting = true;
        // After this only RECEIPTS remains, and the new label function shows it under the document
        // caption instead of "receipts".
        purpose.removeAllItems();
        purpose.addItem(PrinterPurpose.RECEIPTS);
        Theme.labels(purpose, p -> documentCaption.render());
        adjusting = false;
        // One reload for the new required kind, because supportsPurpose now filters on it.
        loadLocations();
    }

    /** Shows or hides the local printer setup button. */
    void localSetupAvailable(boolean available) {
        setup.setVisible(available);
    }

    /**
     * Increasing generation makes the ticket of any running lookup stale, so its result or error
     * is ignored.
     */
    void close() {
        closed = true;
        generation++;
    }

    /**
     * Leaving is blocked during a save, so the save callbacks never run on a page that was already
     * returned from.
     */
    private void back() {
        if (!saving) {
            close();
            returned.run();
        }
    }

    private PrinterPurpose selectedPurpose() {
        return (PrinterPurpose) purpose.getSelectedItem();
    }

    /**
     * Called after every change of state, so that button and combo enablement always follows
     * saving, loading, the printer list and the selected output.
     */
    private void controls() {
        back.setEnabled(!saving);
        purpose.setEnabled(!saving && !receiptsOnly);
        location.setEnabled(!saving);
        // With an empty list the printer combo stays disabled, for example after a failed lookup.
        printer.setEnabled(!saving && !loading && printer.getItemCount() > 0);
        refresh.setEnabled(!saving && !loading);
        setup.setEnabled(!saving);
        WorkstationPrinters.Ready output = (WorkstationPrinters.Ready) printer.getSelectedItem();
        // Saving needs a readable preference and an available output that supports the required document.
        save.setEnabled(!saving && !loading && preferenceFailure.isBlank()
                && output != null && output.available() && supportsPurpose(output));
    }

    /** Outside receipts-only mode every output qualifies; otherwise a receipt output must list the required kind. */
    private boolean supportsPurpose(WorkstationPrinters.Ready output) {
        // Example: in receipts-only mode with requiredKind REQUISITION, an output whose
        // documentKinds holds only RECEIPT_SAMPLE fails. Save stays disabled, and describe shows
        // "printStationUpdateNeeded". An output with a null receipt passes.
        return !receiptsOnly || output.receipt() == null || output.receipt().documentKinds().contains(requiredKind);
    }

    /**
     * The saved choice is read on the calling thread. A failure is recorded rather than thrown, so
     * the locations still load and only saving is blocked.
     */
    private void loadLocations() {
        if (closed || saving) return;
        preferenceFailure = "";
        try {
            previous = service.selected(selectedPurpose()).orElse(null);
        } catch (Exception ex) {
            previous = null;
            preferenceFailure = explanation(ex);
        }
        // Order: a read failure takes precedence over "no default", which takes precedence over
        // the saved label.
        current(!preferenceFailure.isBlank() ? ui("savedChoiceCouldNotBeRead")
                : (previous == null ? ui("noDefaultSelected") : UiText.literal(previous.label())));
        // Without adjusting, each removal or addition could trigger the location listener and
        // start a printer lookup; a single loadOutputs runs at the end.
        adjusting = true;
        location.removeAllItems();
        location.addItem(new Location("", ui("thisComputer")));
        // Print stations are listed only when a remote service is configured; otherwise only this
        // computer is offered.
        if (service.remote != null) {
            for (RemotePrintStations.Destination station : service.remote.list(service.storeId)) {
                location.addItem(new Location(station.stationId(), UiText.literal(station.stationName())));
            }
        }
        // Keep a saved remote station selectable even when it is no longer listed.
        if (previous != null && previous.kind() == PrintDestination.Kind.REMOTE) {
            // Match by station ID only.
            boolean found = false;
            // The first location whose id equals the saved station ID is selected; names are not
            // compared.
            for (int i = 0; i < location.getItemCount(); i++) {
                if (location.getItemAt(i).id().equals(previous.stationId())) {
                    location.setSelectedIndex(i);
                    found = true;
                    break;
                }
            } if (!found) {
                // Show the saved station as disconnected instead of falling back to This Computer.
                Location missing = new Location(previous.stationId(), ui("disconnected", Map.of("value1", previous.stationName())));
                // The placeholder keeps the saved station ID, so its printer lookup still asks
                // that station.
                location.addItem(missing);
                location.setSelectedItem(missing);
            }
        }
        adjusting = false;
        loadOutputs();
    }

    private void loadOutputs() {
        // No new lookup once the page is closed or a save is running.
        if (closed || saving) return;
        Location selected = (Location) location.getSelectedItem();
        // A null selection means the location list is empty, and no lookup starts.
        if (selected == null) return;
        PrinterPurpose requested = selectedPurpose();
        // This lookup's ticket; any later lookup or close makes it stale.
        int ticket = ++generation;
        loading = true;
        // The list is cleared under adjusting, so describe does not run for the empty combo before
        // the lookup finishes.
        adjusting = true;
        printer.removeAllItems();
        adjusting = false;
        state(ui("checkingPrinters"));
        paper(UiText.literal(""));
        detail(selected.name());
        // A preference read failure stays visible in the feedback area during and after the
        // lookup.
        feedback(preferenceFailure.isBlank() ? UiText.literal("") : UiText.literal(preferenceFailure));
        controls();
        // The purpose and location are captured before the task starts, so later combo changes do
        // not affect this request.
        WorkspaceUi.background(feedback, () -> service.outputs(requested, selected.id()), outputs -> {
            // Example: switching location twice quickly starts tickets 3 and 4. When ticket 3's
            // result arrives, generation is 4, so it is dropped and does not overwrite the newer
            // list.
            if (closed || ticket != generation) return;
            loading = false;
            adjusting = true;
            outputs.forEach(printer::addItem);
            // The output matching the saved destination by sameOutput is selected, if one exists;
            // otherwise the combo keeps whatever selection adding the items left.
            if (previous != null) {
                for (int i = 0; i < printer.getItemCount(); i++) {
                    if (printer.getItemAt(i).destination().sameOutput(previous)) {
                        printer.setSelectedIndex(i);
                        break;
                    }
                }
            }
            adjusting = false;
            // describe runs once after the list is complete, because the printer listener was
            // suppressed while items were added.
            describe();
        }, error -> {
            // On failure the printer list stays empty, so controls disables the printer combo and
            // save, and the saved default is untouched.
            if (closed || ticket != generation) return;
            loading = false;
            state(ui("printerConnectionNeedsAttention"));
            detail(UiText.literal(explanation(error)));
            feedback(ui("yourSavedDefaultHasNotChanged"));
            controls();
        });
    }

    /**
     * Sets the state, paper and detail texts from the selected output, then updates the controls.
     */
    private void describe() {
        WorkstationPrinters.Ready output = (WorkstationPrinters.Ready) printer.getSelectedItem();
        if (output == null) {
            state(ui("noPrintersAvailableHere"));
            paper(UiText.literal(""));
            // With no output, the hint depends on whether the location is this computer (blank id)
            // or a print station.
            detail(((Location) location.getSelectedItem()).id().isBlank()
                    ? ui("setUpALocalPrinterOrSelectAPairedPrint")
                    : ui("askThePrintStationToShareAPrinterForThis"));
        } else {
            // A missing document kind is checked before availability, so an unsupported output
            // shows the update message even when it is online.
            state(ui(!supportsPurpose(output) ? "printStationUpdateNeeded" : output.available() ? "readyToUse" : "printerUnavailable"));
            // The paper text is blank when the output reports no paper. Otherwise it shows width
            // and dpi, for example values 80 and 203.
            paper(output.paper() == null ? UiText.literal("")
                    : ui("mmDpi", Map.of("value1", output.paper().widthMm(), "value2", output.paper().dpi())));
            // Order of hints: unsupported document kind, then unsuitable paper, then a note on
            // whose paper settings apply at this location.
            detail(!supportsPurpose(output)
                    ? ui("updateAlnomexWorkstationOnThePrintStationToPrintHere", Map.of("value1", documentCaption.render().toLowerCase(Locale.ROOT)))
                    : !output.suitable() ? ui("setUpSuitablePaperForThisPrintTypeToContinue")
                    : (output.destination().kind() == PrintDestination.Kind.REMOTE
                    ? (receiptsOnly && "RECEIPT_SAMPLE".equals(requiredKind)
                        ? ui("usesYourReceiptDesignWithThePrintStationSPaper")
                        : ui("usesThePrintStationSPaperAlignmentAndReceiptStyle"))
                    : ui("usesThisComputerSSavedPaperAndAlignment")));
        }
        controls();
    }

    private void save() {
        // Shortcut paths may call this while the button is disabled.
        if (!save.isEnabled()) return;
        WorkstationPrinters.Ready selected = (WorkstationPrinters.Ready) printer.getSelectedItem();
        // Setting saving before the task starts disables every control and makes loadLocations and
        // loadOutputs return early until a callback clears it.
        saving = true;
        controls();
        feedback(ui("savingPrinterChoice"));
        WorkspaceUi.background(feedback, () -> {
            // The required kind is sent only in receipts-only mode; otherwise null is passed.
            service.save(selected.destination(), receiptsOnly ? requiredKind : null);
            return selected.destination();
        }, result -> {
            saving = false;
            // The new destination becomes previous, so later reloads preselect it.
            previous = result;
            current(UiText.literal(result.label()));
            // The confirmation names the document caption in receipts-only mode, otherwise the
            // receipt or barcode purpose of the saved destination.
            UiText kind = receiptsOnly ? documentCaption : ui(result.purpose() == PrinterPurpose.RECEIPTS ? "receipt" : "barcode");
            feedback(ui("defaultSavedForThisWorkstationAndStore", Map.of("value1", kind)));
            controls();
            // The caller is told only after a successful save, with the purpose of the saved
            // destination.
            saved.accept(result.purpose());
        }, error -> {
            // A failed save leaves previous and the current-default text unchanged and shows only
            // the error.
            saving = false;
            feedback(UiText.literal(explanation(error)));
            controls();
        });
    }

    /** The error's message, or a generic connection hint when it has none. */
    private String explanation(Exception error) {
        // A null or blank message is replaced by the generic connection hint, so the error area
        // never stays empty.
        return error.getMessage() == null || error.getMessage().isBlank()
                ? ui("thePrinterCouldNotBeCheckedCheckItsConnectionThen").render() : error.getMessage();
    }

    /** Keeps the source text so the label can be rendered again in another locale. */
    private void state(UiText value) {
        // The field is set as well as the label, so a later locale change renders the same key
        // again.
        stateText = value;
        state.setText(value.render());
    }

    private void paper(UiText value) {
        paperText = value;
        paper.setText(value.render());
    }

    private void detail(UiText value) {
        detailText = value;
        detail.setText(value.render());
    }

    private void feedback(UiText value) {
        feedbackText = value;
        feedback.setText(value.render());
    }

    private void current(UiText value) {
        currentText = value;
        current.setText(value.render());
    }

    /** Existing callers keep English keys, while translated callers can pass catalog-owned text. */
    private static UiText returnText(String text) {
        // Only these exact strings, including the arrow, are mapped to catalog keys; other text is
        // shown literally, untranslated.
        return switch (text) {
            case "← Back" -> UiText.key("desktop.cloudPosTools.back");
            case "← Sample receipt" -> UiText.key("desktop.appFrame.sampleReceipt");
            case "← Print options" -> UiText.key("desktop.orderPrintScreen.printOptions");
            default -> UiText.literal(text);
        };
    }

    /** Maps known English document captions to catalog text. */
    private static UiText documentText(String text) {
        // Unknown captions are used as given, both in the purpose label and in the save
        // confirmation.
        return switch (text) {
            case "Order slips" -> ui("orderSlips");
            case "Receipt samples" -> UiText.key("desktop.appFrame.receiptSamples");
            case "Documents" -> UiText.key("desktop.orderPrintScreen.documents");
            default -> UiText.literal(text);
        };
    }

    /**
     * Builds a catalog key under PREFIX; the overload below adds named placeholder values such as
     * value1.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, java.util.Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
