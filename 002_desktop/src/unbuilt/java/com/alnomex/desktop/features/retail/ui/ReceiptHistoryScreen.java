/*
 * Shows a back action, a heading and a list filled from pos.commands.receipts through
 * WorkspaceUi.background, with one button per saved record showing its reference, its formatted
 * total and a view link. Every way off the screen sets the left flag, whether that is the back
 * button, Escape or opening a receipt. A result or error that arrives after that point then
 * neither rebuilds the rows nor reports anything.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** Lists the recent receipts saved on this computer. */
final class ReceiptHistoryScreen extends JPanel {
    /**
     * Set once the user navigates away; never reset.
     */
    private boolean left;
    ReceiptHistoryScreen(PosScreen pos, Runnable back) {
        super(new BorderLayout(0, 24)); setOpaque(false); setName("recentReceiptsScreen");
        setBorder(Theme.pad(28, 32));
        JPanel top = Theme.column();
        Theme.add(top, WorkspaceUi.action("← Back to sale", "backFromReceipts", false, () -> { left = true; back.run(); }));
        Theme.gap(top, 24);
        Theme.add(top, Theme.label("Recent receipts", 30, Theme.INK, true)); Theme.gap(top, 12);
        Theme.add(top, WorkspaceUi.copy("The latest 20 receipts saved on this computer for your account and this store. Your current sale stays open.", 14, Theme.MUTED));
        add(top, BorderLayout.NORTH);
        JPanel rows = Theme.column(); JTextArea status = WorkspaceUi.copy("Reading saved receipts…", 13, Theme.MUTED);
        Theme.add(rows, status); JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH);
        add(Theme.scroll(holder));
        // The status text is removed along with the other rows, and an empty list shows a hint
        // instead.
        WorkspaceUi.background(pos.commands::receipts, receipts -> {
            if (left) return; rows.removeAll();
            if (receipts.isEmpty()) Theme.add(rows, WorkspaceUi.copy("Receipts appear here after you finish a sale and start the next one.", 14, Theme.MUTED));
            for (RecoveryRecord receipt : receipts) {
                JsonNode order = receipt.result();
                BigDecimal total = Json.number(order.path("total"));
                // A missing total leaves the amount blank instead of failing the whole list.
                String amount = total == null ? "" : Money.format(total, Money.currency(order));
                JButton row = WorkspaceUi.action(order.path("reference").asText() + "   ·   " + amount + "   ·   View receipt",
                    "savedReceipt-" + order.path("id").asText(), false, () -> { left = true; pos.showSavedReceipt(receipt); });
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60)); Theme.add(rows, row); Theme.gap(rows, 12);
            }
            // Rows change after the panel is already shown, so layout and painting must be
            // requested again.
            rows.revalidate(); rows.repaint();
        }, ex -> { if (!left) { status.setText(ex.getMessage()); pos.handleExpired(ex); } });
        WorkspaceUi.shortcut(this, "ESCAPE", "back", () -> { left = true; back.run(); });
    }
}
