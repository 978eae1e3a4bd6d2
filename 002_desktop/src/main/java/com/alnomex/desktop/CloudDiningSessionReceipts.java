/*
 * Renders receipt previews for dining sessions and sends them to the saved receipt printer.
 * Receipts for single sales go to a new CloudRetailReceipts built for the store that the session
 * access check returns. Combined dining receipts are rendered here from a copy of the selected
 * session. The returned Prepared keeps the rendered pages and their settings. Its print() looks up
 * the saved printer again and reuses those pages only while the printer settings are still equal;
 * otherwise it renders the same snapshot again.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Combined receipts for Cloud dining sessions, laid out with the store's current receipt settings
 * on the saved receipt printer. Access to Dining sessions is checked again on every use.
 */
final class CloudDiningSessionReceipts implements ReceiptOutput {
    private final AlnoMexApi api;
    private final SessionAccess session;
    private final LocalStore preferences;
    private final LabelPrinting printing;
    private final CloudDiningSessions sessions;

    CloudDiningSessionReceipts(AlnoMexApi api, SessionAccess session, LocalStore preferences,
            LabelPrinting printing, CloudDiningSessions sessions) {
        this.api = api;
        this.session = session;
        this.preferences = preferences;
        this.printing = printing;
        this.sessions = sessions;
    }

    /** Receipts of single orders in a session print like any other Cloud sale receipt. */
    @Override
    public Prepared prepare(JsonNode sale) throws Exception {
        CloudStore store = sessions.access().store();
        return new CloudRetailReceipts(api, session, store.id(), preferences, printing).prepare(sale);
    }

    @Override
    public Prepared prepareDining(JsonNode selected) throws Exception {
        CloudStore store = sessions.access().store();
        JsonNode values = api.invoiceConfigValues(store);
        var branding = CloudReceiptConfig.branding(store);
        Optional<SavedReceiptPrinter> saved = SavedReceiptPrinter.find(preferences, printing);
        LabelPrinting.Device device = saved.map(SavedReceiptPrinter::device).orElse(null);
        // Without a saved printer a default roll still renders the preview; printable() is false.
        PrinterSettings settings = saved.map(SavedReceiptPrinter::settings)
                .orElse(new PrinterSettings(80, 100, 203, false, 0.0, 0.0));
        // The deep copy fixes the session contents at preparation time, so later changes to the
        // caller's node cannot alter what print() renders again.
        JsonNode snapshot = selected.deepCopy();
        SaleReceipt.Document document = SaleReceipt.renderDining(snapshot, branding, values, settings,
                store.currency());
        return new Prepared() {
            @Override public List<BufferedImage> pages() { return document.pages(); }
            // This reflects the printer found at preparation only; print() searches again and can
            // fail or succeed on its own.
            @Override public boolean printable() { return device != null; }
            @Override public String description() {
                return device == null
                        ? "Receipt printer unavailable. Open Receipt printers from More."
                        : "Combined receipt · " + device.name() + " · " + settings.widthMm() + " mm";
            }
            @Override public String print() throws Exception {
                // The store is fetched again through the access check at print time, so lost
                // access stops printing here. Its invoice values and currency are used only if the
                // receipt has to be rendered again.
                CloudStore current = sessions.access().store();
                SavedReceiptPrinter selectedPrinter = SavedReceiptPrinter.find(preferences, printing)
                        .orElseThrow(() -> new IOException(
                                "Receipt printer unavailable. Open Receipt printers from More."));
                // Equal settings reuse the preview pages. If a different roll is saved since the
                // preview, for example 58 mm instead of the 80 mm default, the snapshot is
                // rendered again for it. Branding is still the one taken at preparation.
                SaleReceipt.Document output = selectedPrinter.settings().equals(document.settings())
                        ? document
                        : SaleReceipt.renderDining(snapshot, branding, api.invoiceConfigValues(current),
                        selectedPrinter.settings(), current.currency());
                // The caller receives only the message of the print result.
                return printing.printReceipt(selectedPrinter.device(), output).message();
            }
        };
    }
}
