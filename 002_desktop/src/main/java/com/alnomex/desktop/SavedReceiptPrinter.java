/*
 * Resolves the saved receipt printer through a chain of checks, and any failed check gives an
 * empty result: a preferred receipt printer name must be set and still listed as a receipt output,
 * discovery must report an accepting device with that exact name, and its saved settings must be
 * at least 58 mm wide and 80 mm tall.
 */
package com.alnomex.desktop;

import java.io.IOException;
import java.util.Optional;

/** Finds only a discovered, accepting, dimensionally compatible receipt printer that is saved and assigned. */
record SavedReceiptPrinter(LabelPrinting.Device device, PrinterSettings settings) {
    static Optional<SavedReceiptPrinter> find(LocalStore preferences, LabelPrinting printing) {
        String name = preferences.preferredPrinter(PrinterPurpose.RECEIPTS);
        if (name.isBlank()) return Optional.empty();
        try {
            // The preferred printer must still be assigned as a receipt output.
            if (preferences.printerOutputs().stream()
                    .noneMatch(output -> output.purpose() == PrinterPurpose.RECEIPTS
                            && output.printer().equals(name))) return Optional.empty();
        } catch (IOException | RuntimeException ex) {
            // A failure while reading the saved outputs is treated as having no usable printer
            // instead of being passed on.
            return Optional.empty();
        }
        Optional<LabelPrinting.Device> device = printing.discover().stream()
                .filter(d -> d.name().equals(name) && d.accepting())
                .findFirst();
        if (device.isEmpty()) return Optional.empty();
        // Saved settings are looked up at the discovered device's dpi.
        return preferences.savedPrinterSettings(PrinterPurpose.RECEIPTS, name, device.get().dpi())
                .filter(settings -> settings.widthMm() >= 58 && settings.heightMm() >= 80)
                .map(settings -> new SavedReceiptPrinter(device.get(), settings));
    }
}
