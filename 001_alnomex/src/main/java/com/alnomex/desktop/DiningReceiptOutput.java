/*
 * Turns a selected Dining session into a receipt that can be previewed and then printed, either on
 * a remote print station or on a local receipt printer. `selection` checks a supplied session
 * against the latest copy and builds the order subset to print. `prepare` reads a `Snapshot`
 * through the injected `Reader`, renders pages for the current default receipt printer and wraps
 * the result in a recovery layer. While the remote service reports a pending job for the store,
 * that layer blocks printing and offers the check and resolve actions instead. Every print
 * re-reads the session with `unchanged` set and refuses if the data or the default printer moved
 * since preparation.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The `Reader` and `Access` callbacks are supplied by the caller, so this class never loads
 * sessions or checks sign-in itself.
 */
final class DiningReceiptOutput {
    /**
     * Prefix shared by the localized message keys built through `ui`.
     */
    private static final String PREFIX = "desktop.diningReceiptOutput.";
    /**
     * One read of the session: the selected orders plus the branding, configuration and currency
     * used to render them locally.
     */
    record Snapshot(JsonNode selected, ReceiptBranding branding, JsonNode config, String currency) {}
    /**
     * Passing `unchanged` as true asks the reader to reject a session that no longer matches the
     * supplied one.
     */
    interface Reader { Snapshot read(JsonNode supplied, boolean unchanged) throws Exception; }
    /**
     * Throws when the current user may not act on print jobs; it is checked before any pending-job
     * recovery is offered.
     */
    interface Access { void check() throws Exception; }
    private final WorkstationPrinters printers;
    private final String actor;
    private final Reader reader; private final Access access;
    DiningReceiptOutput(WorkstationPrinters printers, String actor, Reader reader, Access access) {
        this.printers = printers; this.actor = actor; this.reader = reader; this.access = access;
    }
    /**
     * Validates the requested selection against the latest session and returns the latest session
     * data with its `orders` replaced by the requested subset, taken from the latest copies.
     */
    static JsonNode selection(JsonNode supplied, JsonNode latest, boolean unchanged) throws IOException {
        DiningSessionRecord requested = new DiningSessionRecord(supplied); DiningSessionRecord fresh = new DiningSessionRecord(latest);
        // A blank id is rejected even when both ids match, so two sessions with no id never pass
        // as the same one.
        if (!requested.id().equals(fresh.id()) || requested.id().isBlank()) throw new IOException("The Dining session could not be verified.");
        if (requested.orders().isEmpty()) throw new IOException("Select at least one order for the receipt.");
        // `putArray` replaces whatever `orders` array the latest session held, so only the orders
        // named in the request are kept.
        ObjectNode selected = (ObjectNode) fresh.data(); ArrayNode orders = selected.putArray("orders");
        Set<String> ids = new HashSet<>(); Set<String> currencies = new HashSet<>();
        for (JsonNode order : requested.orders()) {
            String id = order.path("id").asText();
            // The `ids` set catches duplicates. If the request lists order A twice, the second
            // `add` returns false and the whole selection fails.
            if (id.isBlank() || !ids.add(id)) throw new IOException("Select each order only once.");
            // Each order is copied from the latest session rather than the request, so the amounts
            // printed are the current ones.
            JsonNode current = fresh.orders().stream().filter(o -> id.equals(o.path("id").asText())).findFirst()
                    .orElseThrow(() -> new IOException("A selected order is no longer part of this session. Refresh its details."));
            String currency = current.path("currency_code").asText(); if (currency.isBlank() || !current.path("items").isArray()) throw new IOException("A selected order's currency or items are unavailable. Refresh before printing.");
            // All three amounts must parse as numbers. A missing or text `balance` stops the
            // receipt before rendering.
            for (String field : List.of("total", "total_paid", "balance")) if (Json.number(current.path(field)) == null) throw new IOException("A selected order's amounts are unavailable. Refresh before printing.");
            currencies.add(currency); orders.add(current);
        }
        // For orders in two currencies, the set holds 2 entries and a combined receipt is refused.
        // An empty set cannot occur here because the order list was checked as non-empty.
        if (currencies.size() != 1) throw new IOException("Select orders in one currency for a combined receipt.");
        // Only on a confirming read is the fingerprint of the rebuilt selection compared with the
        // request's, which detects edits made after review.
        if (unchanged && !new DiningSessionRecord(selected).fingerprint().equals(requested.fingerprint())) throw new IOException("This session changed. Refresh its details and review the receipt again.");
        return selected;
    }
    /**
     * Renders for the current default receipt printer and always returns a prepared output wrapped
     * by `recovery`, except when the first read fails with no pending job.
     */
    ReceiptOutput.Prepared prepare(JsonNode supplied) throws Exception {
        // The supplied node is deep-copied so that the reader cannot alter the caller's tree.
        Snapshot snapshot; try { snapshot = reader.read(supplied.deepCopy(), false); }
        catch (IOException failure) { if (pending() == null) throw failure; access.check(); return recovery(unavailable(LocalizedProblem.text(failure)), printers.selected(PrinterPurpose.RECEIPTS).orElse(null)); }
        // `expected` is kept apart from the snapshot so that the later confirming read compares
        // against the session exactly as it was previewed.
        JsonNode expected = snapshot.selected().deepCopy(); PrintDestination choice = printers.selected(PrinterPurpose.RECEIPTS).orElse(null); ReceiptOutput.Prepared prepared;
        try {
            // A remote destination renders with the station's own branding, configuration and
            // paper from `inspect`, not with the local snapshot values.
            if (choice != null && choice.kind() == PrintDestination.Kind.REMOTE) {
                // `requireKind` fails if the station's receipt output does not accept Dining
                // session documents.
                RemotePrintStations.ReceiptOutput output = printers.inspect(choice).receipt(); output.requireKind("DINING_SESSION");
                ObjectNode payload = RemoteDiningDocument.project(snapshot.selected());
                // The projected payload is validated before rendering. An invalid payload raises
                // an exception that the outer catch turns into an unavailable output.
                ObjectNode validated = RemoteDiningDocument.validate(payload); SaleReceipt.Document document = SaleReceipt.renderDining(validated.path("session"), RemoteReceiptBranding.restore(output.context().path("branding")), output.context().path("config"), output.paper(), snapshot.currency(), 20, 8_000_000L);
                // At print time the session is re-read and projected again. The job is sent only
                // when that projection equals the previewed `payload`, so the station prints what
                // was reviewed.
                prepared = new ReceiptOutput.Prepared() { public List<BufferedImage> pages() { return document.pages(); } public boolean printable() { return true; } public UiText descriptionText() { return ui("readyForMm", Map.of("value1", choice.label(), "value2", output.paper().widthMm())); } public String description() { return descriptionText().render(); } public UiText printText() throws Exception { sameChoice(choice); Snapshot current = reader.read(expected, true); if (!RemoteDiningDocument.project(current.selected()).equals(payload)) throw new IOException("This bill changed. Refresh and review it before printing."); return resultText(printers.remote.printReceipt(printers.storeId, output, payload, "DINING_SESSION", actor, 1, document.locale())); } public String print() throws Exception { return printText().render(); } };
            } else {
                // With no matching local printer, or one that is unsuitable, fixed fallback
                // settings still allow a preview. `printable` then stays false unless a printer
                // was found and is available.
                WorkstationPrinters.Ready selected = nativeOutput(choice); PrinterSettings settings = selected == null || !selected.suitable() ? new PrinterSettings(80, 100, 203, false, 0.0, 0.0) : selected.paper();
                SaleReceipt.Document document = SaleReceipt.renderDining(snapshot.selected(), snapshot.branding(), snapshot.config(), settings, snapshot.currency());
                // Printing looks up the printer again and re-renders from the confirmed read under
                // the preview's locale, so the text language matches the reviewed pages.
                prepared = new ReceiptOutput.Prepared() { public List<BufferedImage> pages() { return document.pages(); } public boolean printable() { return selected != null && selected.available(); } public UiText descriptionText() { return !printable() ? ui("chooseAReceiptPrinterToPrintThisBill") : ui("combinedReceiptMm", Map.of("value1", selected.nativeDevice().name(), "value2", settings.widthMm())); } public String description() { return descriptionText().render(); } public UiText printText() throws Exception { sameChoice(choice); Snapshot current = reader.read(expected, true); WorkstationPrinters.Ready output = nativeOutput(choice); if (output == null || !output.available()) throw new IOException("Receipt printer unavailable. Choose a printer and refresh."); SaleReceipt.Document currentDocument = AppLocale.withLocale(document.locale(), () -> SaleReceipt.renderDining(current.selected(), current.branding(), current.config(), output.paper(), current.currency())); return UiText.literal(printers.printing.printReceipt(output.nativeDevice(), currentDocument).message()); } public String print() throws Exception { return printText().render(); } };
            }
        } catch (IOException | IllegalArgumentException error) { prepared = unavailable(LocalizedProblem.text(error)); }
        // Both branches, and the failure case, go through `recovery` so that a pending remote job
        // always takes precedence.
        return recovery(prepared, choice);
    }
    /**
     * Matches the chosen destination against the current receipt outputs with `sameOutput`. It
     * returns null when nothing is chosen or the device is no longer listed.
     */
    private WorkstationPrinters.Ready nativeOutput(PrintDestination choice) throws IOException { return choice == null ? null : printers.outputs(PrinterPurpose.RECEIPTS, "").stream().filter(p -> p.destination().sameOutput(choice)).findFirst().orElse(null); }
    /**
     * Fails when the default receipt printer differs from the one used at preparation, including a
     * change from none to some printer or back.
     */
    private void sameChoice(PrintDestination choice) throws IOException { PrintDestination current = printers.selected(PrinterPurpose.RECEIPTS).orElse(null); if (choice == null ? current != null : !choice.sameOutput(current)) throw new IOException("The default printer changed. Refresh the bill before printing."); }
    /**
     * Queried anew on each call, so repeated calls inside `recovery` can see a job appear or
     * clear.
     */
    private ObjectNode pending() { return printers.remote == null ? null : printers.remote.pendingReceipt(printers.storeId); }
    /**
     * A missing job counts as owned. Otherwise the job must be a Dining session document requested
     * by this `actor`.
     */
    private boolean own(JsonNode pending) { return pending == null || "DINING_SESSION".equals(pending.path("document").path("documentKind").asText()) && actor.equals(pending.path("requestingActorId").asText()); }
    /**
     * Checking a job re-reads the session named in the stored payload and compares its projection,
     * so a job for a changed bill is not resubmitted. Resolving only needs ownership and the
     * access check.
     */
    private void authorizePending(boolean resubmit) throws Exception { ObjectNode pending = pending(); if (pending == null || !own(pending)) throw new IOException("Open the original document and sign-in to check this pending print job."); access.check(); if (!resubmit) return; JsonNode payload = pending.path("document").path("order"); Snapshot current = reader.read(payload.path("session"), false); if (resubmit && !RemoteDiningDocument.project(current.selected()).equals(payload)) throw new IOException("The session changed. Check the job at the Print Station, then resolve its pending status and refresh the bill."); }
    /**
     * Wraps a prepared output, and its pending view hides job details from other documents or
     * sign-ins behind blank ids. Review is required whenever a job is pending or the destination
     * is remote.
     */
    private ReceiptOutput.Prepared recovery(ReceiptOutput.Prepared ready, PrintDestination choice) { return new ReceiptOutput.Prepared() { public List<BufferedImage> pages() { return ready.pages(); } public boolean printable() { return DiningReceiptOutput.this.pending() == null && ready.printable(); } public boolean reviewRequired() { return pending() != null || choice != null && choice.kind() == PrintDestination.Kind.REMOTE; } public boolean current() throws Exception { sameChoice(choice); return true; } public UiText descriptionText() { return pending() == null ? ready.descriptionText() : pendingAccessible() ? ui("checkThisJobBeforePrintingAnotherDocument", Map.of("value1", pendingDescriptionText())) : ui("anotherDocumentOrSignInHasAPendingPrintJob"); } public String description() { return descriptionText().render(); } public UiText printText() throws Exception { if (pending() != null) throw new java.io.IOException(description()); return ready.printText(); } public String print() throws Exception { return printText().render(); } public ReceiptOutput.Pending pending() { ObjectNode p = DiningReceiptOutput.this.pending(); return p == null ? null : !own(p) ? new ReceiptOutput.Pending("", "", "Previous document") : new ReceiptOutput.Pending(p.path("document").path("jobId").asText(), p.path("document").path("order").path("reference").asText(), p.path("stationName").asText() + " / " + p.path("outputName").asText()); } public UiText pendingDescriptionText() { ReceiptOutput.Pending p = pending(); return p == null ? UiText.literal("") : p.jobId().isBlank() ? ui("previousDocument") : p.descriptionText(); } public boolean pendingAccessible() { return own(DiningReceiptOutput.this.pending()); } public UiText checkPendingText() throws Exception { authorizePending(true); return resultText(printers.remote.checkReceipt(printers.storeId)); } public String checkPending() throws Exception { return checkPendingText().render(); } public void resolvePending(String id) throws Exception { authorizePending(false); printers.remote.resolveReceipt(printers.storeId, id); } }; }
    /**
     * Combines the localized delivery state with the service's message into one status text.
     */
    private static UiText resultText(RemotePrintStations.TestResult result) {
        return ui("printStatus", Map.of("value1", printState(result.state()), "value2", result.messageText()));
    }

    /**
     * Known delivery states map to screen keys, compared case-insensitively. Any other state is
     * shown through `OrderRecord.title` as literal text.
     */
    private static UiText printState(String state) {
        String suffix = switch (state.toUpperCase(Locale.ROOT)) {
            case "SENT_TO_PRINTER" -> "sentToPrinter";
            case "QUEUED" -> "queued";
            case "FAILED" -> "failed";
            case "EXPIRED" -> "expired";
            case "CANCELLED" -> "cancelled";
            case "NEEDS_REVIEW" -> "needsReview";
            default -> null;
        };
        return suffix == null ? UiText.literal(OrderRecord.title(state))
                : UiText.key("desktop.remoteReceiptPrintScreen." + suffix);
    }
    /**
     * Placeholder output with no pages that is never printable. Printing it throws the same
     * message that it describes.
     */
    private static ReceiptOutput.Prepared unavailable(UiText message) { return new ReceiptOutput.Prepared() { public List<BufferedImage> pages() { return List.of(); } public boolean printable() { return false; } public UiText descriptionText() { return message; } public String description() { return message.render(); } public UiText printText() throws Exception { throw new java.io.IOException(message.render()); } public String print() throws Exception { return printText().render(); } }; }
    /**
     * Builds a localized key under `PREFIX`, for example `ui("previousDocument")` gives
     * `desktop.diningReceiptOutput.previousDocument`.
     */
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }
}
