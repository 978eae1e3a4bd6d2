/*
 * Builds RegisterSlipOutput handlers that print a register slip on the saved receipt printer,
 * using either cloud settings or an offline session. Each handler rejects a register from another
 * store, checks that the printer is idle and can be found, and gathers currency, branding and
 * invoice values. send then renders the slip and submits it as one order document.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.registers.application.RegisterSlipOutput;
import com.alnomex.desktop.identity.AccessPolicy;

import java.awt.print.PrinterException;
import java.util.List;

final class RegisterSlipPrinting {
    private RegisterSlipPrinting() {}

    static RegisterSlipOutput cloud(AlnoMexApi api, CloudStore store, LocalStore local, LabelPrinting labels) {
        return register -> {
            // The store check and printer lookup run before the API fetch, so a wrong store or a
            // busy printer fails without a network call.
            checkStore(register, store.id());
            SavedReceiptPrinter printer = saved(local, labels);
            // Values are fetched on every print, so each slip uses the store's configuration at
            // that moment.
            var values = api.invoiceConfigValues(store);
            ReceiptBranding branding = new ReceiptBranding(CloudReceiptConfig.defaults(store), null);
            return send(register, store.currency(), branding, values, printer, labels);
        };
    }

    static RegisterSlipOutput offline(OfflineSession session, LocalStore local, LabelPrinting labels) {
        // The data source is built once per handler, and each print loads a fresh snapshot from
        // the local database.
        var source = new LocalReceiptData(session.database, session.authority, AccessPolicy::history);
        return register -> {
            checkStore(register, session.store.id());
            SavedReceiptPrinter printer = saved(local, labels);
            var snapshot = source.load();
            ReceiptBranding branding = new ReceiptBranding(snapshot.defaults(), null);
            return send(register, snapshot.store().currency(), branding, snapshot.values(), printer, labels);
        };
    }

    private static void checkStore(JsonNode register, String storeId) {
        // A missing or blank store_id is accepted; only a different non-blank id is rejected.
        var account = register.path("store_id").asText("");
        if (!account.isBlank() && !account.equals(storeId)) throw new IllegalArgumentException("This register belongs to a different store.");
    }

    private static SavedReceiptPrinter saved(LocalStore local, LabelPrinting labels) throws PrinterException {
        // Busy is checked before the lookup, so a second slip is refused while another job is
        // being sent.
        if (labels.busy()) throw new PrinterException("Another print job is being sent. Try again when it finishes.");
        return SavedReceiptPrinter.find(local, labels).orElseThrow(() -> new PrinterException("Receipt printer unavailable. Connect your saved receipt printer, or choose and save one in Printers from Home."));
    }

    private static String send(JsonNode register, String currency, ReceiptBranding branding, com.fasterxml.jackson.databind.JsonNode values, SavedReceiptPrinter printer, LabelPrinting labels) throws PrinterException {
        var slip = RegisterSlip.render(register, currency, branding, values, printer.settings());
        // Paper is sized from the first page, so render must return at least one page.
        var paper = OrderDocument.Paper.roll(printer.settings(), printer.settings().widthMm()).forImage(slip.pages().get(0));
        var document = new OrderDocument.Document(slip.pages(), paper, slip.reference(), List.of());
        try {
            // Prints one copy; a cancelled job returns a message instead of throwing.
            var outcome = labels.printOrder(printer.device(), document, 1);
            return outcome.cancelled()
                    ? "Register slip printing cancelled. Check the queue before printing again."
                    : "Register slip sent to " + printer.device().name() + ". Check the printer for output.";
        } catch (PrinterException failure) {
            // The printer's message is kept, with a note added that the register is unchanged.
            throw new PrinterException(failure.getMessage() + " The register has not been changed.");
        }
    }
}
