/*
 * Configures the shared document print panel to print one bill covering several selected orders.
 * Both constructors end in the superclass constructor. The String form wraps the reference as
 * literal text and delegates to the UiText form. That form builds a Presentation from
 * combined-dining text keys, two fixed identifiers and a true flag, then passes the caller's
 * initial prepared receipt, refresh callable and callbacks through unchanged.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.shared.i18n.UiText;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/// Prepares and prints one bill for several selected orders.
public final class CombinedDiningPrintPanel extends DocumentPrintPanel {
    /// Creates a combined-bill panel.
    public CombinedDiningPrintPanel(
            final String reference,
            final ReceiptOutput.Prepared initial,
            final Callable<ReceiptOutput.Prepared> prepare,
            final Runnable returned,
            final Runnable printers,
            final Consumer<Boolean> working,
            final Consumer<Exception> failure
    ) {
        // Delegating keeps a single construction path, and the String reference is displayed
        // exactly as given rather than looked up as a translation key.
        this(
                UiText.literal(reference),
                initial,
                prepare,
                returned,
                printers,
                working,
                failure
        );
    }

    /// Creates a combined-bill panel with localized surrounding text.
    public CombinedDiningPrintPanel(
            final UiText reference,
            final ReceiptOutput.Prepared initial,
            final Callable<ReceiptOutput.Prepared> prepare,
            final Runnable returned,
            final Runnable printers,
            final Consumer<Boolean> working,
            final Consumer<Exception> failure
    ) {
        // Only the reference, initial receipt, prepare callable and callbacks vary per caller;
        // every Presentation value is fixed for this panel.
        super(
                new DocumentPrintPanel
                        .Presentation(
                                text("combinedBill"),
                                text("selectedOrders"),
                                text("printBill"),
                                text("billPreview"),
                                text("refreshingSelectedOrders"),
                                text("sendingTheBill"),
                                "combinedDining",
                                "printDiningReceipt",
                                true
                        ),
                reference,
                initial,
                prepare,
                returned,
                printers,
                working,
                failure
        );
    }

    /// Resolves one combined-dining workflow text key.
    private static UiText text(final String suffix) {
        // All labels share one key prefix, so text("printBill") resolves
        // retail.combinedDiningPrintPanel.printBill.
        return UiText.key("retail.combinedDiningPrintPanel." + suffix);
    }
}
