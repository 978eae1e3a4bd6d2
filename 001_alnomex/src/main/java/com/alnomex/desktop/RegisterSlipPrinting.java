/*
 * Builds RegisterSlipOutput lambdas for printing register slips, one fed by the cloud API and one
 * by the local offline database. Each lambda first checks the register's store, then finds the
 * saved receipt printer, then loads branding and invoice config. send renders the slip through
 * RegisterSlip, sizes a roll paper to the first page image, and submits one copy through
 * LabelPrinting. The returned string is a status message for the user.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.registers.application.RegisterSlipOutput;
import com.alnomex.desktop.identity.AccessPolicy;

import java.awt.print.PrinterException;
import java.util.List;

/** Prints register slips on the saved receipt printer. */
final class RegisterSlipPrinting {

    private RegisterSlipPrinting() {
    }

    /**
     * The store check and printer lookup run before the invoice config is fetched, so a wrong
     * store or a missing printer fails first.
     */
    static RegisterSlipOutput cloud(AlnoMexApi api, CloudStore store, LocalStore preferences,
                                    LabelPrinting printing) {
        return register -> {
            checkStore(register, store.id());
            SavedReceiptPrinter saved = saved(preferences, printing);
            JsonNode config = api.invoiceConfigValues(store);
            ReceiptBranding branding = new ReceiptBranding(CloudReceiptConfig.defaults(store), null);
            return send(register, store.currency(), branding, config, saved, printing);
        };
    }

    /**
     * The local receipt data is read on every print, so each slip uses the current snapshot.
     */
    static RegisterSlipOutput offline(OfflineSession session, LocalStore preferences,
                                      LabelPrinting printing) {
        // One LocalReceiptData is created per output and reused across prints. Only load() runs on
        // each print.
        LocalReceiptData source = new LocalReceiptData(session.database, session.authority, AccessPolicy::history);
        return register -> {
            checkStore(register, session.store.id());
            SavedReceiptPrinter saved = saved(preferences, printing);
            LocalReceiptData.Snapshot snapshot = source.load();
            ReceiptBranding branding = new ReceiptBranding(snapshot.defaults(), null);
            return send(register, snapshot.store().currency(), branding, snapshot.values(), saved, printing);
        };
    }

    /**
     * A missing or blank store_id is accepted. Only a non-blank id that differs from storeId is
     * rejected; for example, "s2" against "s1" throws.
     */
    static void checkStore(JsonNode register, String storeId) {
        String actual = register.path("store_id").asText("");
        if (!actual.isBlank() && !actual.equals(storeId))
            throw new IllegalArgumentException("This register belongs to a different store.");
    }

    private static SavedReceiptPrinter saved(LocalStore preferences,
                                             LabelPrinting printing) throws PrinterException {
        // A busy printer is refused before the saved device is looked up, so only one job is sent
        // at a time.
        if (printing.busy())
            throw new PrinterException(
                    "Another print job is being sent. Try again when it finishes.");
        return SavedReceiptPrinter.find(preferences, printing).orElseThrow(() -> new PrinterException(
                "Receipt printer unavailable. Connect your saved receipt printer, or choose "
                        + "and save one in Printers from Home."));
    }

    static String send(JsonNode register, String currency, ReceiptBranding branding, JsonNode config,
                       SavedReceiptPrinter saved,
                       LabelPrinting printing) throws PrinterException {
        SaleReceipt.Document slip = RegisterSlip.render(
                register, currency, branding, config, saved.settings());
        // Paper is sized to the first rendered page image, so this relies on the slip having at
        // least one page.
        OrderDocument.Paper paper = OrderDocument.Paper.roll(saved.settings(),
                saved.settings().widthMm()).forImage(slip.pages().get(0));
        OrderDocument.Document document = new OrderDocument.Document(
                slip.pages(), paper, slip.reference(), List.of(), slip.locale());
        try {
            // Prints exactly one copy. A cancelled outcome returns a message and does not throw.
            LabelPrinting.Outcome result = printing.printOrder(saved.device(), document, 1);
            return result.cancelled()
                    ? "Register slip printing cancelled. Check the queue before printing again."
                    : "Register slip sent to " + saved.device().name() + ". Check the printer for output.";
        } catch (PrinterException error) {
            // Rethrows with the text saying the register is unchanged. The original exception is
            // not attached as the cause.
            throw new PrinterException(error.getMessage()
                    + " The register has not been changed.");
        }
    }
}
