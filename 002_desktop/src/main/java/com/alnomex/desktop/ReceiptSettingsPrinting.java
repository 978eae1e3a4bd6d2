/*
 * Prints a receipt-settings preview on the saved receipt printer. The first print finds the
 * preferred receipt printer by name among the discovered devices and loads its saved settings,
 * throwing a PrinterException if either is absent. It then hands off to the second print. That one
 * checks the paper width against the saved template and sends the preview pages as a one-copy
 * order document.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.shared.i18n.AppLocale;

import java.awt.print.PrinterException;
import java.util.List;

final class ReceiptSettingsPrinting {
    static String print(LabelPrinting printing, LocalStore local, ReceiptSettingsOperations.Preview preview,
                         String paper) throws Exception {
        var name = local.preferredPrinter(PrinterPurpose.RECEIPTS);
        var device = printing.discover().stream()
                .filter(value -> value.name().equals(name))
                .findFirst()
                .orElseThrow(() -> new PrinterException("Choose and save a receipt printer in Printers first."));
        var saved = local.savedPrinterSettings(PrinterPurpose.RECEIPTS, name, device.dpi())
                .orElseThrow(() -> new PrinterException("Save your receipt template in Printers first."));
        return print(printing, device, saved, preview, paper);
    }
    static String print(LabelPrinting printing, LabelPrinting.Device device, PrinterSettings saved,
                         ReceiptSettingsOperations.Preview preview, String paper) throws Exception {
        if (device == null) throw new PrinterException("Choose a receipt printer first.");
        // Maps the paper label to millimetres: "A4" is 210, "58 mm" is 58, and any other label
        // falls back to 80, so an unknown label is treated as an 80 mm roll.
        var width = paper.equals("A4") ? 210 : paper.equals("58 mm") ? 58 : 80;
        if (width != saved.widthMm()) throw new PrinterException("The preview width differs from your saved receipt template. Choose "
                + saved.widthMm() + " mm or change the paper in printer setup.");
        // Height is 297 mm for A4 and 150 otherwise, with a fixed 203 as the third argument. The
        // saved offsets and upside-down flag carry over, and forImage fits the size to the first
        // preview page, so pages must not be empty.
        var size = new OrderDocument.Paper(width, paper.equals("A4") ? 297 : 150, 203,
                saved.upsideDown(), saved.rightMm(), saved.downMm()).forImage(preview.pages().get(0));
        return printing.printOrder(device, new OrderDocument.Document(preview.pages(),
                size, "SETTINGS-SAMPLE", List.of(), AppLocale.locale()), 1).message();
    }
}
