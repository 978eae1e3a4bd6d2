/*
 * Turns saved orders and dining sessions into receipt documents and sends them to the locally
 * saved receipt printer. Each preparation and each print rereads the session context, checks
 * receipt access and fetches the store's invoice configuration into a `Runtime` snapshot. At print
 * time a cached document is reused only if settings, config and branding have not changed. When a
 * service-staff context is present, contexts are restricted, only the server's own orders render,
 * and they render as unpaid order slips. Dining-session receipts are refused in that mode.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.identity.MerchantDiningAccess;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Prepares receipts for saved orders using the store's invoice configuration and the locally
 * saved receipt printer and its settings.
 */
final class CloudRetailReceipts implements ReceiptOutput {

    private final AlnoMexApi api;
    private final SessionAccess session;
    private final String storeId;
    private final LocalStore local;
    private final LabelPrinting printing;
    /**
     * Null selects merchant receipts; non-null selects server order slips and adds ownership and
     * restriction checks.
     */
    private final ServiceStaffWorkspaceContext staff;

    /**
     * One resolved print setup. Comparing two of these decides whether a prepared document can be
     * printed as it is.
     */
    private record Runtime(ReceiptBranding branding, String currency, JsonNode config,
                           LabelPrinting.Device device, PrinterSettings settings) {}

    CloudRetailReceipts(AlnoMexApi api, SessionAccess session, String storeId,
                        LocalStore local, LabelPrinting printing) {
        this(api, session, storeId, local, printing, null);
    }

    CloudRetailReceipts(AlnoMexApi api, SessionAccess session, String storeId,
                        LocalStore local, LabelPrinting printing, ServiceStaffWorkspaceContext staff) {
        this.api = api;
        this.session = session;
        this.storeId = storeId;
        this.local = local;
        this.printing = printing;
        this.staff = staff;
    }

    @Override
    public void warm() throws Exception {
        var context = session.read(storeId);
        if (staff != null) {
            context = staff.restrict(session, context);
        }
        requireReceiptAccess(context, true);
        api.invoiceConfig(context.store());
    }

    /**
     * Nothing is held between calls, because `runtime` resolves everything again each time.
     */
    @Override
    public void invalidate() {}

    /**
     * Retail access always passes. Otherwise only a merchant (no staff) printing a dining order
     * with dining checkout access passes, so a server never gets through on dining access alone.
     */
    private void requireReceiptAccess(SessionAccess.Context context, boolean diningOrder)
            throws IOException {
        if (context.access().retail()) {
            return;
        }
        if (staff == null && diningOrder && MerchantDiningAccess.checkout(context.access())) {
            return;
        }
        throw new IOException("Your current access does not allow this receipt.");
    }

    /**
     * Rereads the session and config on every call, so prints pick up access or configuration
     * changes made since `prepare`.
     */
    private Runtime runtime(boolean diningOrder) throws Exception {
        var context = session.read(storeId);
        if (staff != null) {
            context = staff.restrict(session, context);
        }
        requireReceiptAccess(context, diningOrder);
        var config = api.invoiceConfig(context.store());
        Optional<SavedReceiptPrinter> saved = SavedReceiptPrinter.find(local, printing);
        // Without a saved printer the device is null, which makes the prepared output report
        // itself unprintable, and the fixed default settings are used for preview rendering.
        LabelPrinting.Device device = saved.map(SavedReceiptPrinter::device).orElse(null);
        PrinterSettings settings = saved.map(SavedReceiptPrinter::settings)
                .orElse(new PrinterSettings(80, 100, 203, false, 0.0, 0.0));
        // The config is deep-copied so later equality checks compare against an unchanged
        // snapshot.
        return new Runtime(CloudReceiptConfig.branding(context.store()), context.store().currency(),
                config.deepCopy(), device, settings);
    }

    @Override
    public ReceiptOutput.Prepared prepare(JsonNode order) throws Exception {
        // The copy freezes the order as it was when prepared, so later edits to the caller's node
        // do not change what is printed.
        JsonNode savedOrder = order.deepCopy();
        // Matched ignoring case, so a `pos_type` of "Dining" also counts; a missing field reads as
        // empty and gives false.
        boolean diningOrder = "dining".equalsIgnoreCase(savedOrder.path("pos_type").asText());
        Runtime ready = runtime(diningOrder);
        SaleReceipt.Document document = render(savedOrder, ready);
        return new ReceiptOutput.Prepared() {
            @Override public List<BufferedImage> pages() { return document.pages(); }
            @Override public boolean printable() { return ready.device() != null; }
            @Override public String description() {
                return ready.device() == null
                        ? (staff == null
                        ? "Receipt printer unavailable. Check Printers from Home after this sale."
                        : "Order-slip printer unavailable. Check Print station from Home.")
                        : "Ready for " + ready.device().name() + " · " + ready.settings().widthMm()
                        + " mm · " + (staff == null ? "Continuous receipt" : "Unpaid order slip");
            }
            @Override public String print() throws Exception {
                // Resolves the printer and settings again rather than trusting the preview's
                // runtime, which may be out of date.
                Runtime selected = runtime(diningOrder);
                if (selected.device() == null) {
                    throw new IOException("Receipt printer unavailable. Check Printers from Home after this sale.");
                }
                if (staff != null) {
                    // In server mode the order is read again from the server and rendered fresh,
                    // so the slip reflects the latest order instead of the preview.
                    var currentOrder = new ServiceStaffWorkspaceReads(api, session, staff)
                            .order(savedOrder.path("id").asText());
                    SaleReceipt.Document slip = render(currentOrder, selected);
                    try {
                        var outcome = printing.printReceipt(selected.device(), slip);
                        return outcome.cancelled()
                                ? "Order-slip printing cancelled. Check the printer queue before printing again."
                                : "Order slip sent to " + selected.device().name()
                                        + ". Check the printer for output.";
                    } catch (PrinterException failure) {
                        String message = failure.getMessage();
                        if (message == null || message.isBlank()) {
                            message = "Could not confirm order-slip printing. Check the printer queue before printing again.";
                        }
                        // Rewrites receipt wording for slips, e.g. "Receipt printer offline"
                        // becomes "Order-slip printer offline", and keeps the original exception
                        // as the cause.
                        PrinterException explained = new PrinterException(message
                                .replace("Receipt", "Order-slip").replace("receipt", "order slip")
                                .replace("Your sale is already saved.", "Your order is already saved."));
                        explained.initCause(failure);
                        throw explained;
                    }
                }
                // A changed device alone does not force a re-render; only different settings,
                // config or branding do.
                SaleReceipt.Document currentDocument = selected.settings().equals(document.settings())
                        && selected.config().equals(ready.config())
                        && selected.branding().equals(ready.branding())
                        ? document
                        : render(savedOrder, selected);
                return printing.printReceipt(selected.device(), currentDocument).message();
            }
        };
    }

    private SaleReceipt.Document render(JsonNode order, Runtime runtime)
            throws IOException {
        if (staff != null) {
            // A server can only print orders that their own actor id owns.
            if (!ServiceStaffWorkspaceReads.ownedOrder(order, staff.actorId())) {
                throw new IOException("This order does not belong to your server account.");
            }
            // Servers get requisition (unpaid slip) rendering; everyone else gets the normal sale
            // receipt with the same layout arguments.
            return SaleReceipt.renderRequisition(order, runtime.branding(), runtime.config(),
                    runtime.settings(), 40, 24000000L);
        }
        return SaleReceipt.render(order, runtime.branding(), runtime.config(), runtime.settings(), 40,
                24000000L);
    }

    @Override
    public ReceiptOutput.Prepared prepareDining(JsonNode session) throws Exception {
        // Combined dining receipts are refused outright in server mode.
        if (staff != null) {
            throw new ServiceStaffAccessException("Server printing supports unpaid order slips only.");
        }
        // Dining sessions always pass the dining flag, so merchants with dining checkout access
        // get through even without retail access.
        Runtime ready = runtime(true);
        // The session snapshot is frozen so a re-render at print time uses the same data as the
        // preview.
        JsonNode snapshot = session.deepCopy();
        SaleReceipt.Document document = SaleReceipt.renderDining(snapshot, ready.branding(),
                ready.config(), ready.settings(), ready.currency());
        return new ReceiptOutput.Prepared() {
            @Override public List<BufferedImage> pages() { return document.pages(); }
            @Override public boolean printable() { return ready.device() != null; }
            @Override public String description() {
                return ready.device() == null
                        ? "Receipt printer unavailable. Open Receipt printers from More."
                        : "Combined receipt · " + ready.device().name() + " · "
                        + ready.settings().widthMm() + " mm";
            }
            @Override public String print() throws Exception {
                Runtime selected = runtime(true);
                if (selected.device() == null) {
                    throw new IOException("Receipt printer unavailable. Open Receipt printers from More.");
                }
                // As in `prepare`, a re-render happens only when settings, config or branding
                // differ; it reuses the frozen snapshot with the newly selected currency.
                SaleReceipt.Document current = selected.settings().equals(document.settings())
                        && selected.config().equals(ready.config())
                        && selected.branding().equals(ready.branding())
                        ? document
                        : SaleReceipt.renderDining(snapshot, selected.branding(), selected.config(),
                        selected.settings(), selected.currency());
                return printing.printReceipt(selected.device(), current).message();
            }
        };
    }
}
