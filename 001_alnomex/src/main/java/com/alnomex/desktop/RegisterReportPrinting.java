/*
 * Turns a saved register report into a print plan for the selected receipt printer. A remote
 * station gets pages rendered now, with access checked both when the plan is prepared and again at
 * print time. A local device gets no preview and renders while sending. Preparation errors of type
 * IOException or IllegalArgumentException become an unprintable plan that shows the message. Every
 * plan is wrapped so that a pending remote receipt job for the store blocks printing and is
 * exposed for checking or resolving, though only to the actor who requested a register report job.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.registers.application.RegisterSlipOutput;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Prints saved register reports to the selected receipt printer, local or remote.
 */
final class RegisterReportPrinting implements RegisterSlipOutput {
    /**
     * Prefix for every localized text key built by ui().
     */
    private static final String PREFIX = "desktop.registerReportPrinting.";

    private final AlnoMexApi api; private final SessionAccess session;
    private final CloudStore store; private final WorkstationPrinters printers;

    RegisterReportPrinting(AlnoMexApi api, SessionAccess session, CloudStore store,
                           WorkstationPrinters printers) {
        this.api = api; this.session = session; this.store = store; this.printers = printers;
    }

    /**
     * Goes through the same wrapped plan, so a pending job or an unavailable printer fails here
     * too.
     */
    @Override public String print(JsonNode snapshot) throws Exception { return prepare(snapshot).print(); }

    @Override
    public ReceiptOutput.Prepared prepare(JsonNode snapshot) throws Exception {
        // Printing can happen long after preparation, so it works on a copy that later edits to
        // the caller's node cannot reach.
        JsonNode saved = snapshot.deepCopy();
        // Runs outside the try, so any exception it throws reaches the caller instead of becoming
        // an unavailable plan.
        RegisterSlipPrinting.checkStore(saved, store.id());
        PrintDestination choice = printers.selected(PrinterPurpose.RECEIPTS).orElse(null);
        // Captured now so the local print renders in the locale from preparation time, even if the
        // app locale changes before printing.
        Locale documentLocale = AppLocale.locale();
        ReceiptOutput.Prepared ready;
        try {
            if (choice == null) throw new IOException("Choose a receipt printer for this register report.");
            WorkstationPrinters.Ready target = printers.inspect(choice);
            if (choice.kind() == PrintDestination.Kind.REMOTE) {
                authorize();
                RemotePrintStations.ReceiptOutput output = target.receipt();
                // The station output is checked for the REGISTER_REPORT kind before anything is
                // projected or rendered.
                output.requireKind("REGISTER_REPORT");
                // Projected once, so the pages previewed and the payload sent in printText are the
                // same document.
                ObjectNode payload = RemoteRegisterDocument.project(saved, store.id(), store.currency(), Instant.now());
                SaleReceipt.Document report = RemoteRegisterDocument.render(payload,
                        RemoteReceiptBranding.restore(output.context().path("branding")),
                        output.context().path("config"), output.paper());
                ready = new ReceiptOutput.Prepared() {
                    @Override public List<BufferedImage> pages() { return report.pages(); }
                    @Override public boolean printable() { return true; }
                    // The remote plan always asks for review; the local plan does not override
                    // this.
                    @Override public boolean reviewRequired() { return true; }
                    @Override public UiText descriptionText() { return ui("savedShiftSnapshotMmUnsavedCashCountsAreNotIncluded", Map.of("value1", choice.label(), "value2", output.paper().widthMm())); }
                    @Override public String description() { return descriptionText().render(); }
                    @Override public UiText printText() throws Exception {
                        // Access and the printer choice can change between preparation and
                        // printing, so both are checked again before sending one copy.
                        authorize(); sameChoice(choice);
                        return resultText(printers.remote.printReceipt(store.id(), output, payload,
                                "REGISTER_REPORT", session.actor(), 1, report.locale()));
                    }
                    @Override public String print() throws Exception { return printText().render(); }
                };
            } else ready = new ReceiptOutput.Prepared() {
                // No preview pages here, because the local path renders only inside send.
                @Override public List<BufferedImage> pages() { return List.of(); }
                @Override public boolean printable() { return true; }
                @Override public UiText descriptionText() { return ui("savedShiftSnapshot", Map.of("value1", choice.label())); }
                @Override public String description() { return descriptionText().render(); }
                @Override public UiText printText() throws Exception {
                    // Inspects the device again at print time rather than reusing the result from
                    // preparation.
                    sameChoice(choice); WorkstationPrinters.Ready current = printers.inspect(choice);
                    // Checked before the config fetch so that nothing is sent while another job is
                    // in flight.
                    if (printers.printing.busy()) throw new IOException("Another print job is being sent. Try again when it finishes.");
                    JsonNode config = api.invoiceConfigValues(store);
                    // Uses the default store branding rather than branding from a station.
                    ReceiptBranding branding = new ReceiptBranding(CloudReceiptConfig.defaults(store), null);
                    return UiText.literal(AppLocale.withLocale(documentLocale,
                            () -> RegisterSlipPrinting.send(saved, store.currency(), branding, config,
                                    new SavedReceiptPrinter(current.nativeDevice(), current.paper()),
                                    printers.printing)));
                }
                @Override public String print() throws Exception { return printText().render(); }
            };
        } catch (IOException | IllegalArgumentException error) { ready = unavailable(LocalizedProblem.text(error)); }
        return recovery(ready);
    }

    private void sameChoice(PrintDestination expected) throws IOException {
        // The current selection may be null if it was cleared, and then sameOutput decides whether
        // that counts as a change.
        if (!expected.sameOutput(printers.selected(PrinterPurpose.RECEIPTS).orElse(null))) {
            throw new IOException("The default printer changed. Refresh the report before printing.");
        }
    }

    private void authorize() throws Exception {
        // Read before the refresh and passed with the refreshed context to requireCommandCurrent,
        // so the check spans the refresh.
        long version = session.workspaceVersion();
        SessionAccess.Context current = session.refresh(store.id());
        // Register history access is required both to print and to check or resolve a pending job.
        if (!current.access().history()) throw new IOException("Your current access does not include register history.");
        session.requireCommandCurrent(current, version);
    }

    private ObjectNode pending() {
        // Without remote stations there is never a pending job, so local-only setups are never
        // blocked.
        return printers.remote == null ? null : printers.remote.pendingReceipt(store.id());
    }
    private boolean own(JsonNode pending) {
        // No job counts as owned; otherwise the job must be a register report requested by the
        // current actor.
        return pending == null || ("REGISTER_REPORT".equals(pending.path("document").path("documentKind").asText())
                && session.actor().equals(pending.path("requestingActorId").asText()));
    }
    private void authorizePending() throws Exception {
        ObjectNode job = pending();
        // Rejects both a missing job and a foreign one; this also guarantees printers.remote is
        // non-null for the calls that follow.
        if (job == null || !own(job)) throw new IOException("Open the original document and sign-in to check this pending print job.");
        authorize();
    }

    private ReceiptOutput.Prepared recovery(ReceiptOutput.Prepared ready) {
        return new ReceiptOutput.Prepared() {
            @Override public List<BufferedImage> pages() { return ready.pages(); }
            // Each call queries the pending job again, so the plan follows the live state rather
            // than the state at preparation.
            @Override public boolean printable() { return pending() == null && ready.printable(); }
            @Override public boolean reviewRequired() { return pending() != null || ready.reviewRequired(); }
            @Override public UiText descriptionText() {
                return pending() == null ? ready.descriptionText()
                        : pendingAccessible() ? ui("checkThisJobBeforePrintingAnotherDocument", Map.of("value1", pendingDescriptionText()))
                        : ui("anotherDocumentOrSignInHasAPendingPrintJob");
            }
            @Override public String description() { return descriptionText().render(); }
            @Override public UiText printText() throws Exception {
                // The message is the pending-job description, so the caller sees why printing was
                // refused.
                if (pending() != null) throw new IOException(description());
                return ready.printText();
            }
            @Override public String print() throws Exception { return printText().render(); }
            @Override public ReceiptOutput.Pending pending() {
                ObjectNode p = RegisterReportPrinting.this.pending();
                if (p == null) return null;
                // A foreign job is reduced to a placeholder with blank ids, hiding its job id and
                // order reference.
                if (!own(p)) return new ReceiptOutput.Pending("", "", "Previous document");
                return new ReceiptOutput.Pending(p.path("document").path("jobId").asText(), p.path("document").path("order").path("reference").asText(),
                        p.path("stationName").asText() + " / " + p.path("outputName").asText());
            }
            @Override public UiText pendingDescriptionText() {
                ReceiptOutput.Pending p = pending();
                return p == null ? UiText.literal("")
                        : p.jobId().isBlank() ? ui("previousDocument") : p.descriptionText();
            }
            // Also true when no job is pending, following own(null).
            @Override public boolean pendingAccessible() { return own(RegisterReportPrinting.this.pending()); }
            @Override public UiText checkPendingText() throws Exception {
                authorizePending(); return resultText(printers.remote.checkReceipt(store.id()));
            }
            @Override public String checkPending() throws Exception { return checkPendingText().render(); }
            @Override public void resolvePending(String id) throws Exception {
                authorizePending(); printers.remote.resolveReceipt(store.id(), id);
            }
        };
    }

    private static UiText resultText(RemotePrintStations.TestResult result) {
        return ui("printStatus", Map.of("value1", printState(result.state()), "value2", result.messageText()));
    }
    private static UiText printState(String state) {
        // Upper-cased with Locale.ROOT, so "queued" and "QUEUED" both map to the queued key; an
        // unknown state falls back to a literal title built from the raw state.
        String suffix = switch (state.toUpperCase(Locale.ROOT)) {
            case "SENT_TO_PRINTER" -> "sentToPrinter";
            case "QUEUED" -> "queued"; case "FAILED" -> "failed"; case "EXPIRED" -> "expired";
            case "CANCELLED" -> "cancelled"; case "NEEDS_REVIEW" -> "needsReview"; default -> null;
        };
        return suffix == null ? UiText.literal(OrderRecord.title(state))
                : UiText.key("desktop.remoteReceiptPrintScreen." + suffix);
    }

    /**
     * Shown in place of a real plan: never printable, always reviewed, and printText throws the
     * message.
     */
    private static ReceiptOutput.Prepared unavailable(UiText message) {
        return new ReceiptOutput.Prepared() {
            @Override public List<BufferedImage> pages() { return List.of(); }
            @Override public boolean printable() { return false; }
            @Override public boolean reviewRequired() { return true; }
            @Override public UiText descriptionText() { return message; }
            @Override public String description() { return message.render(); }
            @Override public UiText printText() throws Exception { throw new IOException(message.render()); }
            @Override public String print() throws Exception { return printText().render(); }
        };
    }

    /**
     * For example, ui("previousDocument") yields the key
     * desktop.registerReportPrinting.previousDocument.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
