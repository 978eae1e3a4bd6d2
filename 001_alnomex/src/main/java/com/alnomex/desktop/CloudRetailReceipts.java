/*
 * Produces sale receipts and, when a service-staff context is given, unpaid order slips. A receipt
 * is either rendered here and printed on a native device, or sent as a JSON payload to a remote
 * print station. Each prepare call checks session access and takes the receipt destination
 * selected at that moment. It renders preview pages and returns a Prepared whose print methods
 * re-check the session and the selected destination before anything is printed. When remote
 * stations are configured, the Prepared is wrapped so that a pending remote job blocks printing
 * until it is checked or resolved. Dining-session receipts are handed to DiningReceiptOutput with
 * callbacks that re-read the session under a workspace-version check.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

final class CloudRetailReceipts implements ReceiptOutput {
    /**
     * ui() prepends this to the short key suffixes used in this class; printState and the
     * pending-job text build their keys without it.
     */
    private static final String PREFIX = "desktop.cloudRetailReceipts.";

    private final AlnoMexApi api;
    private final SessionAccess session;
    private final String storeId;
    private final LocalStore local;
    private final LabelPrinting printing;
    /** Present only when a server prints order slips; null for regular receipts. */
    private final ServiceStaffWorkspaceContext staff;
    /**
     * May be null, because the two shorter constructors pass null. Then no destination is ever
     * chosen, requireSameChoice does nothing, recovery returns the Prepared unwrapped, and
     * prepareDining builds its own WorkstationPrinters.
     */
    private final WorkstationPrinters destinations;

    /**
     * Both shorter constructors delegate down the chain, leaving staff and destinations null.
     */
    CloudRetailReceipts(AlnoMexApi api, SessionAccess session, String storeId,
            LocalStore local, LabelPrinting printing) {
        this(api, session, storeId, local, printing, null);
    }

    CloudRetailReceipts(AlnoMexApi api, SessionAccess session, String storeId,
            LocalStore local, LabelPrinting printing, ServiceStaffWorkspaceContext staff) {
        this(api, session, storeId, local, printing, staff, null);
    }

    CloudRetailReceipts(AlnoMexApi api, SessionAccess session, String storeId,
            LocalStore local, LabelPrinting printing, ServiceStaffWorkspaceContext staff,
            WorkstationPrinters destinations) {
        this.api = api;
        this.session = session;
        this.storeId = storeId;
        this.local = local;
        this.printing = printing;
        this.staff = staff;
        this.destinations = destinations;
    }

    /**
     * Checks access as for a dining order, which is the widest case requireReceiptAccess allows,
     * then fetches the invoice config without keeping it.
     */
    @Override public void warm() throws Exception {
        var context = session.read(storeId);
        if (staff != null) context = staff.restrict(session, context);
        requireReceiptAccess(context, true);
        api.invoiceConfig(context.store());
    }

    /**
     * Nothing here is cached between calls: runtime re-reads config and the saved printer every
     * time.
     */
    @Override public void invalidate() {}

    /**
     * Retail access always passes. Without it, only a non-staff dining order whose access allows
     * dining checkout passes. For example, staff null, diningOrder false and no retail access
     * throws an IOException carrying the localized text.
     */
    private void requireReceiptAccess(SessionAccess.Context context, boolean diningOrder)
            throws IOException {
        if (context.access().retail()) return;
        if (staff != null || !diningOrder || !MerchantDiningAccess.checkout(context.access()))
            throw new IOException(ui("yourCurrentAccessDoesNotAllowThisReceipt").render());
    }

    private Runtime runtime(boolean diningOrder) throws Exception {
        return runtime(diningOrder, null);
    }

    /**
     * Re-authorizes, fetches fresh invoice config and the saved receipt printer. With no saved
     * printer, device is null and paper falls back to the fixed default settings. The config is
     * deep-copied, so the equality checks in printText compare against a private snapshot.
     */
    private Runtime runtime(boolean diningOrder, PrintDestination choice) throws Exception {
        var context = authorized(diningOrder);
        JsonNode config = api.invoiceConfig(context.store());
        var saved = SavedReceiptPrinter.find(local, printing);
        var device = saved.map(SavedReceiptPrinter::device).orElse(null);
        var settings = saved.map(SavedReceiptPrinter::settings).orElse(new PrinterSettings(80, 100, 203, false, 0, 0));
        // A NATIVE choice overrides the saved printer even when no workstation output matches it.
        // In that case device becomes null and the paper becomes the default. choice is only
        // non-null when destinations is non-null, so the lookup here cannot hit a null field.
        if (choice != null && choice.kind() == PrintDestination.Kind.NATIVE) {
            var selected = destinations.outputs(PrinterPurpose.RECEIPTS, "").stream()
                    .filter(p -> p.destination().sameOutput(choice)).findFirst().orElse(null);
            device = selected == null || !selected.available() ? null : selected.nativeDevice();
            settings = selected == null || !selected.suitable()
                    ? new PrinterSettings(80, 100, 203, false, 0, 0) : selected.paper();
        }
        return new Runtime(CloudReceiptConfig.branding(context.store()),
                context.store().currency(), config.deepCopy(), device, settings);
    }

    /**
     * Re-reads the session on every call, so access revoked between preview and print is caught
     * when printing.
     */
    private SessionAccess.Context authorized(boolean diningOrder) throws Exception {
        var context = session.read(storeId);
        if (staff != null) context = staff.restrict(session, context);
        requireReceiptAccess(context, diningOrder);
        return context;
    }

    /**
     * The deep copy fixes the order as it was at prepare time, so later edits to the caller's node
     * do not change what prints. Access is checked before a destination is read. A render or
     * inspect failure becomes an unavailable Prepared only while a remote job is pending, so the
     * user can still reach that job; otherwise the failure is rethrown.
     */
    @Override public Prepared prepare(JsonNode order) throws Exception {
        JsonNode savedOrder = order.deepCopy();
        // True only when pos_type equals dining in any case; a missing field reads as empty text
        // and gives false.
        boolean diningOrder = "dining".equalsIgnoreCase(savedOrder.path("pos_type").asText());
        authorized(diningOrder);
        PrintDestination choice = destinations == null ? null
                : destinations.selected(PrinterPurpose.RECEIPTS).orElse(null);
        try {
            return prepareReady(savedOrder, choice, diningOrder);
        } catch (IOException | IllegalArgumentException failure) {
            if (destinations != null && destinations.remote != null
                    && destinations.remote.pendingReceipt(storeId) != null) {
                return recovery(unavailable(ui("receiptPreviewUnavailable",
                        Map.of("value1", LocalizedProblem.text(failure)))), diningOrder, choice);
            }
            throw failure;
        }
    }

    /**
     * A REMOTE choice goes to the station path. Every other case, including no choice, renders
     * locally with the device resolved now.
     */
    private Prepared prepareReady(JsonNode savedOrder, PrintDestination choice, boolean diningOrder)
            throws Exception {
        if (choice != null && choice.kind() == PrintDestination.Kind.REMOTE)
            return remoteReceipt(savedOrder, choice, diningOrder);
        Runtime ready = runtime(diningOrder, choice);
        SaleReceipt.Document document = render(savedOrder, ready);
        return recovery(new Prepared() {
            @Override public List<BufferedImage> pages() { return document.pages(); }
            // Reflects the device found at prepare time; printText resolves the device again and
            // may still fail.
            @Override public boolean printable() { return ready.device() != null; }
            @Override public UiText descriptionText() {
                return ready.device() == null
                        ? ui(staff == null
                        ? "receiptPrinterUnavailableCheckPrintersFromHomeAfterThisSale"
                        : "orderSlipPrinterUnavailableCheckPrintStationFromHome")
                        : ui("readyForMm", Map.of(
                                "value1", ready.device().name(),
                                "value2", ready.settings().widthMm(),
                                "value3", staff == null ? ui("continuousReceipt")
                                        : ui("unpaidOrderSlip")));
            }
            @Override public String description() { return descriptionText().render(); }
            // Confirms the selected destination is unchanged, then rebuilds the runtime, which
            // re-authorizes and re-reads config and printer. Staff slips are always re-rendered
            // from a fresh read of the order, in the preview's locale. Receipts reuse the preview
            // document unless the runtime differs.
            @Override public UiText printText() throws Exception {
                requireSameChoice(choice);
                Runtime selected = runtime(diningOrder, choice);
                if (selected.device() == null)
                    throw new java.io.IOException("Receipt printer unavailable. Check Printers from Home after this sale.");
                if (staff != null) {
                    JsonNode currentOrder = new ServiceStaffWorkspaceReads(api, session, staff)
                            .order(savedOrder.path("id").asText());
                    var slip = AppLocale.withLocale(document.locale(), () ->
                            render(currentOrder, selected));
                    try {
                        var outcome = printing.printReceipt(selected.device(), slip);
                        return outcome.cancelled()
                                ? ui("orderSlipPrintingCancelledCheckThePrinterQueueBeforePrinting")
                                : ui("orderSlipSentToCheckThePrinterForOutput",
                                Map.of("value1", selected.device().name()));
                    } catch (PrinterException failure) {
                        String message = failure.getMessage();
                        if (message == null || message.isBlank())
                            message = ui("couldNotConfirmOrderSlipPrintingCheckThePrinterQueue").render();
                        // Rewrites receipt wording in the printer's message to order-slip wording
                        // and keeps the original exception as the cause.
                        var explained = new PrinterException(message
                                .replace("Receipt", "Order-slip")
                                .replace("receipt", "order slip")
                                .replace("Your sale is already saved.",
                                        "Your order is already saved."));
                        explained.initCause(failure);
                        throw explained;
                    }
                }
                // The preview is reused only if paper settings, config and branding all match the
                // prepare-time runtime. If, for example, the saved printer's settings were edited
                // after the preview, the saved order is rendered again with the new settings in
                // the original locale.
                SaleReceipt.Document currentDocument = selected.settings().equals(document.settings())
                        && selected.config().equals(ready.config())
                        && selected.branding().equals(ready.branding())
                        ? document
                        : AppLocale.withLocale(document.locale(), () ->
                        render(savedOrder, selected));
                return UiText.literal(printing.printReceipt(selected.device(),
                        currentDocument).message());
            }
            @Override public String print() throws Exception {
                return printText().render();
            }
        }, diningOrder, choice);
    }

    /**
     * With no choice at prepare time, any selection made since then fails; otherwise the current
     * selection must be the same output. For example, preparing with printer A selected and then
     * switching to B throws.
     */
    private void requireSameChoice(PrintDestination choice) throws IOException {
        if (destinations == null) return;
        PrintDestination current = destinations.selected(PrinterPurpose.RECEIPTS).orElse(null);
        if (choice == null ? current != null : !choice.sameOutput(current))
            throw new IOException("The default printer changed. Refresh the "
                    + (staff == null ? "receipt" : "order slip") + " before printing.");
    }

    /**
     * The station must accept RECEIPT, or REQUISITION for staff. Staff payloads come from a fresh,
     * ownership-checked read of the order. The preview uses the station's branding, config and
     * paper, with 20 and 8_000_000L where local rendering passes 40 and 24_000_000L. Any
     * IOException or IllegalArgumentException turns into an unavailable Prepared that names the
     * printer.
     */
    private Prepared remoteReceipt(JsonNode savedOrder, PrintDestination choice, boolean diningOrder)
            throws Exception {
        try {
            RemotePrintStations.ReceiptOutput output =
                    destinations.inspect(choice).receipt();
            String kind = staff == null ? "RECEIPT" : "REQUISITION";
            output.requireKind(kind);
            ObjectNode payload = remotePayload(staff == null ? savedOrder
                    : new ServiceStaffWorkspaceReads(api, session, staff)
                    .order(savedOrder.path("id").asText()));
            ObjectNode validated = RemoteReceiptDocument.validate(payload, kind);
            ReceiptBranding branding = RemoteReceiptBranding.restore(output.context().path("branding"));
            SaleReceipt.Document document = staff == null
                    ? SaleReceipt.render(validated, branding, output.context().path("config"),
                    output.paper(), 20, 8_000_000L)
                    : SaleReceipt.renderRequisition(validated, branding, output.context().path("config"),
                    output.paper(), 20, 8_000_000L);
            return recovery(new Prepared() {
                @Override public List<BufferedImage> pages() { return document.pages(); }
                // The station already accepted this document kind, though the recovery wrapper can
                // still block printing.
                @Override public boolean printable() { return true; }
                @Override public UiText descriptionText() {
                    return ui("readyForMm.e6323602",
                            Map.of("value1", choice.label(), "value2", output.paper().widthMm()));
                }
                @Override public String description() { return descriptionText().render(); }
                // Staff printing refuses if the freshly projected order differs from the
                // prepare-time payload. The payload sent is the one built at prepare time, with
                // the staff actor id, or an empty id for receipts. Only SENT_TO_PRINTER gives the
                // success text; other states are reported through printState with the station's
                // message.
                @Override public UiText printText() throws Exception {
                    authorized(diningOrder);
                    requireSameChoice(choice);
                    if (staff != null) {
                        JsonNode current = new ServiceStaffWorkspaceReads(api, session, staff)
                                .order(savedOrder.path("id").asText());
                        if (!remotePayload(current).equals(payload))
                            throw new IOException("This order changed. Refresh the order slip before printing.");
                    }
                    RemotePrintStations.TestResult result = destinations.remote.printReceipt(storeId, output,
                            payload, kind, staff == null ? "" : staff.actorId(), 1, document.locale());
                    return result.state().equals("SENT_TO_PRINTER")
                            ? ui("sentToCheckThePrinterForOutput", Map.of("value1",
                            staff == null ? ui("receipt")
                                    : ui("orderSlip.3628c635"), "value2", choice.label()))
                            : ui("printStatus", Map.of("value1", printState(result.state()),
                            "value2", result.messageText()));
                }
                @Override public String print() throws Exception {
                    return printText().render();
                }
            }, diningOrder, choice);
        } catch (IOException | IllegalArgumentException failure) {
            return recovery(unavailable(ui("selectedPrinterProblem",
                    Map.of("value1", choice.label(), "value2", LocalizedProblem.text(failure)))),
                    diningOrder, choice);
        }
    }

    /**
     * Receipts are projected from the order record. Slips first require the order to belong to the
     * staff actor, otherwise an IOException is thrown.
     */
    private ObjectNode remotePayload(JsonNode order) throws IOException {
        if (staff == null) return RemoteReceiptDocument.project(new OrderRecord(order));
        if (!ServiceStaffWorkspaceReads.ownedOrder(order, staff.actorId()))
            throw new IOException("This order does not belong to your server account.");
        return RemoteReceiptDocument.projectRequisition(order);
    }

    /**
     * Has no pages, is never printable, and print throws with the same reason.
     */
    private static Prepared unavailable(UiText reason) {
        return new Prepared() {
            @Override public List<BufferedImage> pages() { return List.of(); }
            @Override public boolean printable() { return false; }
            @Override public UiText descriptionText() { return reason; }
            @Override public String description() { return reason.render(); }
            @Override public String print() throws Exception { throw new IOException(reason.render()); }
        };
    }

    /**
     * current() treats no choice and no selection as a match. While any remote job is pending,
     * printing is blocked. A job owned by another sign-in gets a generic message, and the user's
     * own job gets its reference and destination.
     */
    private Prepared recovery(Prepared prepared, boolean diningOrder, PrintDestination choice) {
        if (destinations == null || destinations.remote == null) return prepared;
        return new Prepared() {
            @Override public List<BufferedImage> pages() { return prepared.pages(); }
            @Override public boolean current() throws Exception {
                PrintDestination selected = destinations.selected(PrinterPurpose.RECEIPTS).orElse(null);
                return choice == null ? selected == null : choice.sameOutput(selected);
            }
            @Override public boolean printable() { return pending() == null && prepared.printable(); }
            @Override public UiText descriptionText() {
                var pending = pending();
                return pending == null ? prepared.descriptionText() : !pendingAccessible()
                        ? ui(staff == null ? "anotherDocumentOrSignInHasAPendingPrintJob"
                        : "aPrintJobFromAnotherSignInNeedsAttentionAsk")
                        : ui("checkThisJobBeforePrintingAnotherDocument",
                        Map.of("value1", pendingDescriptionText()));
            }
            @Override public String description() { return descriptionText().render(); }
            @Override public UiText printText() throws Exception {
                if (pending() != null) throw new IOException(description());
                return prepared.printText();
            }
            @Override public String print() throws Exception { return printText().render(); }
            // Queries the remote service on every call, so each method sees the live state.
            // Another sign-in's job is reported with blank jobId and reference, which
            // pendingDescriptionText checks for.
            @Override public Pending pending() {
                ObjectNode pending = destinations.remote.pendingReceipt(storeId);
                if (pending == null) return null;
                if (!ownPending(pending)) return new Pending("", "", "Another sign-in");
                return new Pending(pending.path("document").path("jobId").asText(),
                        pending.path("document").path("order").path("reference").asText(),
                        pending.path("stationName").asText("Previous station") + " / "
                                + pending.path("outputName").asText("Previous printer"));
            }
            @Override public UiText pendingDescriptionText() {
                var pending = pending();
                if (pending == null) return UiText.literal("");
                if (pending.jobId().isBlank()) return ui("anotherSignIn");
                // The fallback station and printer names that pending() inserts are swapped here
                // for localized text.
                String destination = pending.destination()
                        .replace("Previous station", ui("previousStation").render())
                        .replace("Previous printer", ui("previousPrinter").render());
                return UiText.key("retail.receiptOutput.pendingPrintJob",
                        Map.of("value1", pending.reference(), "value2", destination));
            }
            // ownPending treats null as owned, so having no pending job counts as accessible.
            @Override public boolean pendingAccessible() {
                return ownPending(destinations.remote.pendingReceipt(storeId));
            }
            // Needs the user's own pending job and, for staff, an order that still matches the
            // submitted one.
            @Override public UiText checkPendingText() throws Exception {
                authorized(diningOrder);
                authorizePending(true);
                RemotePrintStations.TestResult result = destinations.remote.checkReceipt(storeId);
                return ui("printStatus", Map.of("value1", printState(result.state()),
                        "value2", result.messageText()));
            }
            @Override public String checkPending() throws Exception {
                return checkPendingText().render();
            }
            // Passes maySubmit false, so resolving skips the order comparison, though staff still
            // trigger a fresh order read.
            @Override public void resolvePending(String jobId) throws Exception {
                authorized(diningOrder);
                authorizePending(false);
                destinations.remote.resolveReceipt(storeId, jobId);
            }
        };
    }

    /**
     * A null job is treated as owned. Without staff, a job is owned when its document kind is
     * RECEIPT, and a missing kind defaults to RECEIPT. Staff own only REQUISITION jobs whose
     * requestingActorId equals their actor id; a missing kind reads as empty and is not owned.
     */
    private boolean ownPending(JsonNode pending) {
        if (pending == null) return true;
        if (staff == null) return pending.path("document").path("documentKind").asText("RECEIPT")
                .equals("RECEIPT");
        return staff.actorId().equals(pending.path("requestingActorId").asText())
                && pending.path("document").path("documentKind").asText().equals("REQUISITION");
    }

    /**
     * Rejects the call when there is no pending job or it belongs to someone else. For staff, the
     * order stored in the job is read again.
     */
    private void authorizePending(boolean maySubmit) throws Exception {
        ObjectNode pending = destinations.remote.pendingReceipt(storeId);
        if (pending == null || !ownPending(pending))
            throw new IOException("Open the original document and sign-in to check this pending print job.");
        if (staff == null) return;
        JsonNode saved = pending.path("document").path("order");
        JsonNode current = new ServiceStaffWorkspaceReads(api, session, staff)
                .order(saved.path("id").asText());
        if (!maySubmit) return;
        // Compares a fresh projection of the order with the order saved in the pending job, so a
        // slip is not re-checked against data that has since changed.
        if (!remotePayload(current).equals(saved))
            throw new IOException("This order changed. Check the job at the Print Station, then resolve its pending status and refresh the order slip.");
    }

    /**
     * Staff slips require ownership and become requisitions; everything else renders as a sale
     * receipt with the local limits 40 and 24_000_000L.
     */
    private SaleReceipt.Document render(JsonNode order, Runtime runtime) throws IOException {
        if (staff != null) {
            if (!ServiceStaffWorkspaceReads.ownedOrder(order, staff.actorId()))
                throw new IOException("This order does not belong to your server account.");
            return SaleReceipt.renderRequisition(order, runtime.branding(), runtime.config(),
                    runtime.settings(), 40, 24_000_000L);
        }
        return SaleReceipt.render(order, runtime.branding(), runtime.config(), runtime.settings(),
                40, 24_000_000L);
    }

    /**
     * The parameter named session hides the field, so the field is reached through this.session.
     * Each callback records the workspace version before authorizing and rechecks it afterwards.
     * The snapshot callback checks again after its network reads, so a workspace change in between
     * aborts the operation. The currency comes from the first order in the selected dining
     * session.
     */
    @Override public Prepared prepareDining(JsonNode session) throws Exception {
        if (staff != null)
            throw new ServiceStaffAccessException(
                    "Server printing supports unpaid order slips only.");
        WorkstationPrinters choices = destinations == null
                ? new WorkstationPrinters(local, printing, null, api.environment(), storeId)
                : destinations;
        return new DiningReceiptOutput(choices, this.session.actor(),
                (expected, unchanged) -> {
                    long version = this.session.workspaceVersion();
                    var context = authorized(true);
                    this.session.requireCommandCurrent(context, version);
                    JsonNode selected = DiningReceiptOutput.selection(expected,
                            api.diningSession(context.store(), expected.path("id").asText()),
                            unchanged);
                    JsonNode config = api.invoiceConfig(context.store());
                    this.session.requireCommandCurrent(context, version);
                    return new DiningReceiptOutput.Snapshot(selected,
                            CloudReceiptConfig.branding(context.store()), config,
                            selected.path("orders").get(0).path("currency_code").asText());
                },
                () -> {
                    long version = this.session.workspaceVersion();
                    var context = authorized(true);
                    this.session.requireCommandCurrent(context, version);
                }).prepare(session);
    }

    /**
     * Uppercases the state with the ROOT locale before matching, so queued maps to the key ending
     * in queued. Unknown states are shown as literal text through OrderRecord.title.
     */
    private static UiText printState(String state) {
        String suffix = switch (state.toUpperCase(java.util.Locale.ROOT)) {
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

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * device is null when no usable printer was found. config is a private copy that printText
     * compares by value.
     */
    private record Runtime(ReceiptBranding branding,
            String currency, JsonNode config, LabelPrinting.Device device,
            PrinterSettings settings) {}
}
