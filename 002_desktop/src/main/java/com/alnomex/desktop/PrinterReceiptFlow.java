package com.alnomex.desktop;

import com.alnomex.desktop.features.retail.ui.RetailTools;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;

import java.awt.CardLayout;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JPanel;

/**
 * The receipt printer setup of a POS tool. With receipt settings access, the setup's receipt
 * button opens the receipt settings editor in its place, wired to test on the printer being set up;
 * the editor's back action returns to the setup once the editor agrees to leave.
 */
final class PrinterReceiptFlow {
    private PrinterReceiptFlow() {}

    static RetailTools.View view(PrinterSetupScreen setup, BooleanSupplier idle,
                                 Supplier<ReceiptSettingsScreen> settings) {
        CardLayout cards = new CardLayout();
        JPanel root = new JPanel(cards);
        root.setOpaque(false);
        root.add(setup, "setup");
        ReceiptSettingsScreen[] editor = {null};
        Runnable closeEditor = () -> {
            if (editor[0] == null) return;
            editor[0].close();
            root.remove(editor[0]);
            editor[0] = null;
            cards.show(root, "setup");
        };
        if (settings != null) setup.receiptSettings(() -> {
            if (!idle.getAsBoolean()) return;
            closeEditor.run();
            ReceiptSettingsScreen opened = settings.get();
            editor[0] = opened;
            opened.testPrinter(setup.receiptTestPrinter());
            opened.previewPaper(setup.receiptPaper());
            opened.backToHome(() -> { if (opened.canLeave()) closeEditor.run(); });
            root.add(opened, "settings");
            cards.show(root, "settings");
        });
        return new RetailTools.View(root,
                () -> idle.getAsBoolean() && (editor[0] == null || editor[0].canLeave()), closeEditor);
    }
}
