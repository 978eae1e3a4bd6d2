/*
 * Hosts the register screens in one panel and shows one page at a time: the history list, the
 * detail screen for a chosen register, or a print preview of its report. History opens a detail
 * only when the service reports that details are available. Leaving a detail returns to history
 * and refreshes it. The detail's preview callback swaps in a DocumentPrintPanel whose back action
 * returns to the detail. canLeave and close cover every live page, and after close further opens
 * are ignored.
 */
package com.alnomex.desktop.features.registers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.registers.application.RegisterSlipOutput;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.ui.DocumentPrintPanel;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JPanel;

/** Coordinates the register history list, a detail view, and one explicit report preview. */
public final class RegisterWorkspace extends JPanel implements AutoCloseable {
    private static final String PREFIX = "registers.registerWorkspace.";
    private final RegisterOperations service;
    private final Function<Exception, Boolean> errors;
    private final RegisterHistoryScreen history;
    private RegisterDetailsScreen detail;
    /**
     * A no-op default lets changed.run() be called without a null check.
     */
    private Runnable changed = () -> {};
    private final RegisterSlipOutput printer;
    private Runnable printers;
    private DocumentPrintPanel printPreview;
    private boolean disposed;

    public RegisterWorkspace(RegisterOperations service, Function<Exception, Boolean> errors) {
        this(service, errors, null);
    }

    public RegisterWorkspace(
            RegisterOperations service,
            Function<Exception, Boolean> errors,
            RegisterSlipOutput printer) {
        super(new BorderLayout());
        setBackground(RecordUi.CANVAS);
        this.service = service;
        this.errors = errors;
        this.printer = printer;
        history = new RegisterHistoryScreen(
                service, errors, service.detailsAvailable() ? this::open : null);
        display(history);
    }

    public void backToHome(Runnable back) { history.backToHome(back); }
    public void onChanged(Runnable action) {
        // Passing null restores the no-op.
        changed = action == null ? () -> {} : action;
    }

    public void printerSetup(Runnable action) {
        // Captured by each preview created afterwards; a preview that is already open keeps the
        // earlier action.
        printers = action;
    }

    /** Reloads a live report preview after the printer setup has changed. */
    public void printersChanged() {
        if (printPreview != null) printPreview.reload();
    }

    private void display(JPanel page) {
        // The container must be revalidated and repainted after removeAll and add for the new page
        // to show.
        removeAll(); Theme.ensureCurrent(page); add(page); revalidate(); repaint();
    }

    private void open(String id) {
        // Ignores opens after close and while a detail is already shown, so at most one detail
        // exists.
        if (disposed || detail != null) return;
        detail = new RegisterDetailsScreen(service, id, () -> {
            // Leaving is refused while a preview is busy or the detail objects. Otherwise the
            // detail is closed and cleared before history is shown and reloaded.
            if (!canLeave()) return;
            detail.close(); detail = null; display(history); history.refresh();
        }, errors, () -> changed.run(), printer, this::preview);
        display(detail);
    }

    private void preview(JsonNode saved, ReceiptOutput.Prepared prepared) {
        DocumentPrintPanel.Presentation copy = new DocumentPrintPanel.Presentation(
                ui("registerReport"), ui("shiftDetails"),
                ui("printReport"), ui("reportPreview"), ui("refreshingThePrinterAndPreview"),
                ui("sendingTheRegisterReport"), "registerReport", "printRegisterReport",
                false);
        // The title carries the saved register's id. Reload prepares the report again from the
        // saved record, and back clears printPreview so canLeave stops consulting it.
        printPreview = new DocumentPrintPanel(copy, ui("register", Map.of("value1", saved.path("id").asText())),
                prepared, () -> printer.prepare(saved), () -> { printPreview = null; display(detail); },
                printers, ignored -> { }, errors::apply);
        display(printPreview);
    }

    /** False while the report preview is busy or the detail view refuses to be left. */
    public boolean canLeave() {
        return (printPreview == null || !printPreview.busy())
                && (detail == null || detail.canLeave());
    }

    @Override public void close() {
        // Marking disposed first makes later open callbacks return early.
        disposed = true; history.close();
        if (printPreview != null) printPreview.close();
        if (detail != null) detail.close(); removeAll();
    }

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    /**
     * Fills placeholders such as value1 in the keyed text.
     */
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
