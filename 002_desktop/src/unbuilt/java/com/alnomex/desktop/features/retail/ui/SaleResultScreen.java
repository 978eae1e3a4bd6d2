/*
 * Shows the result of a saved sale or order: a header with brand, POS identity and store controls,
 * the total and reference, a print button, a receipt preview, and a button to start the next sale
 * or go back. The constructor ends by calling load(), which prepares the receipt on a background
 * task through pos.receipts.prepare and keeps the result only if its generation still matches and
 * this screen is still current. print() sends the prepared document on another background task and
 * then relabels the button for reprinting. The fields busy, loading and document together decide
 * whether print and next are enabled, and setControls recomputes this after each state change.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class SaleResultScreen extends JPanel {
    private final PosScreen pos;
    private final RecoveryRecord command;
    private final JTextArea message = WorkspaceUi.copy("Loading your receipt…", 13, Theme.MUTED);
    private final JPanel preview = Theme.column();
    private final JButton print;
    private final JButton next;
    /**
     * Null until a load succeeds; each new load resets it to null so the old receipt cannot be
     * printed.
     */
    private ReceiptOutput.Prepared document;
    /**
     * True while printing or while nextSale runs; it blocks load, print and the next button.
     */
    private boolean busy;
    /**
     * True from the start of a load until the success or failure callback of the current request
     * runs.
     */
    private boolean loading;

    /**
     * Incremented by each load, and callbacks compare it with the number they captured. For
     * example, the first load gets 1 and printersChanged starts load 2; if load 1's result arrives
     * afterwards, 1 != 2 and it is dropped.
     */
    private int generation;
    /**
     * Passed in from checkout when present; otherwise the first load or print creates a
     * "receipt_print" trace.
     */
    private SentryTelemetry.Trace checkoutTrace;

    SaleResultScreen(PosScreen pos, RecoveryRecord command) { this(pos, command, false, null); }

    SaleResultScreen(PosScreen pos, RecoveryRecord command, boolean archived) { this(pos, command, archived, null); }

    SaleResultScreen(PosScreen pos, RecoveryRecord command, SentryTelemetry.Trace checkoutTrace) { this(pos, command, false, checkoutTrace); }

    /**
     * archived marks a record opened from history; it changes the next button into a back action
     * and can leave the POS identity unknown.
     */
    private SaleResultScreen(PosScreen pos, RecoveryRecord command, boolean archived, SentryTelemetry.Trace checkoutTrace) {
        super(new BorderLayout(12, 12));
        this.pos = pos; this.command = command;
        this.checkoutTrace = checkoutTrace;
        if (this.checkoutTrace != null) this.checkoutTrace.step("receipt:screen");
        setName("saleResult"); setOpaque(false); setBorder(Theme.pad(12, 16));

        /* Unknown (null) for an archived record without a POS type. */
        Boolean diningIdentity = command.payload().hasNonNull("pos_type") ? Boolean.valueOf(PosType.fromWire(command.payload().path("pos_type").asText()) == PosType.DINING)
                : archived ? null : pos.diningPos();
        // The badge and context are added only when the identity is known.
        JPanel identity = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        identity.add(new JLabel(Branding.logo(32, true)));
        if (diningIdentity != null) {
            identity.add(PosIdentity.badge(diningIdentity));
            PosIdentity.context(this, diningIdentity);
        }
        JPanel header = Theme.panel(new BorderLayout());
        header.setName("saleResultHeader");
        header.add(identity, BorderLayout.WEST);
        header.add(Theme.label(pos.store.name(), 13, Theme.MUTED, false), BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JPanel info = Theme.column(); info.setBorder(Theme.pad(10, 4));
        Theme.add(info, Theme.label(pos.serviceStaffMode() ? "ORDER SAVED" : "SALE CONFIRMED", 10, Theme.GREEN, true)); Theme.gap(info, 6);
        Theme.add(info, Theme.label("All done. Thank you.", 21, Theme.INK, true)); Theme.gap(info, 8);
        JsonNode order = command.result();
        // When total gives null, the headline reads "Order saved" instead of an amount.
        BigDecimal amount = Json.number(order.path("total"));
        Theme.add(info, Theme.label(amount == null ? "Order saved" : Money.format(amount, Money.currency(order)), 28, Theme.INK, true)); Theme.gap(info, 6);
        // Falls back to the id text when the result has no reference.
        Theme.add(info, Theme.label("Reference  " + order.path("reference").asText(order.path("id").asText()), 13, Theme.INK, true)); Theme.gap(info, 10);
        Theme.add(info, WorkspaceUi.copy(pos.serviceStaffMode() ? "Your unpaid order is saved in AlnoMex.com. You can print an order slip or continue serving."
                : pos.mode() == UsageMode.OFFLINE
                ? "Your order is saved on this computer. You can print its receipt now or continue serving."
                : "Your order is saved in AlnoMex.com. You can print its receipt now or continue serving.", 12, Theme.MUTED)); Theme.gap(info, 10);
        Theme.add(info, LoadingIndicator.beside(message)); Theme.gap(info, 10);
        print = WorkspaceUi.action(pos.serviceStaffMode() ? "Print order slip" : "Print receipt", "printSaleReceipt", true, this::print);
        // Print stays disabled until a printable document is loaded. In service-staff mode its
        // width is capped at its preferred size; otherwise it stretches to the full width with a
        // 44 px height.
        print.setEnabled(false); print.setMaximumSize(pos.serviceStaffMode() ? print.getPreferredSize() : new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(info, print); Theme.gap(info, 6);
        JPanel infoHolder = new WorkspaceUi.WidthPanel(); infoHolder.add(info, BorderLayout.NORTH);

        JPanel content = Theme.panel(new GridLayout(1, 2, 16, 0));
        JScrollPane infoScroll = Theme.scroll(infoHolder); content.add(infoScroll);
        JPanel previewHolder = new WorkspaceUi.WidthPanel(); previewHolder.add(preview, BorderLayout.NORTH);
        JScrollPane previewScroll = Theme.scroll(previewHolder); content.add(previewScroll);
        add(content, BorderLayout.CENTER);

        JButton toggle = WorkspaceUi.action(pos.serviceStaffMode() ? "View order slip" : "View receipt", "viewReceipt", false, () -> {});
        /* Below 1000 px only one of the two scroll panes is shown; the toggle switches between them. */
        JPanel headActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        headActions.add(toggle);
        headActions.add(pos.storeControl());
        header.add(headActions, BorderLayout.EAST);
        // A one-element array so the toggle listener and the layout lambda can share a mutable
        // flag.
        boolean[] showReceipt = {false};
        // At 800 px wide with showReceipt false, the grid becomes one column holding only
        // infoScroll and the toggle reads "View receipt". At 1200 px both panes sit side by side
        // and the toggle is hidden.
        Runnable layout = () -> {
            boolean small = getWidth() < 1000;
            toggle.setVisible(small);
            Theme.ensureCurrent(infoScroll);
            Theme.ensureCurrent(previewScroll);
            content.removeAll();
            content.setLayout(new GridLayout(1, small ? 1 : 2, 16, 0));
            if (!small || !showReceipt[0]) content.add(infoScroll);
            if (!small || showReceipt[0]) content.add(previewScroll);
            toggle.setText(showReceipt[0] ? pos.serviceStaffMode() ? "← Order saved" : "← Sale confirmed" : pos.serviceStaffMode() ? "View order slip" : "View receipt");
            content.revalidate(); content.repaint();
        };
        toggle.addActionListener(e -> { showReceipt[0] = !showReceipt[0]; layout.run(); });
        // Layout is only rebuilt on resize or toggle; until then content keeps the two-column grid
        // built above.
        addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent e) { layout.run(); }});
        /* An archived receipt must never create another sale from this screen. */
        next = WorkspaceUi.action(archived ? pos.serviceStaffMode() ? "← Back to current order" : "← Back to current sale" : pos.serviceStaffMode() ? "Start next order  →" : "Start next sale  →", "nextSale", true, () -> {
            // Archived records only go back and never call nextSale; clicks are ignored while
            // busy.
            if (archived) { if (!busy) pos.backFromOperation(); return; }
            // setControls(true) disables the controls without calling pos.operationBusy(true). The
            // error callback uses setBusy(false), which re-enables the controls and shows the
            // error message.
            if (!busy) { setControls(true); pos.nextSale(command, error -> { setBusy(false); message.setText(error); }); }
        });
        next.setPreferredSize(new Dimension(300, 44)); add(next, BorderLayout.SOUTH);
        if (pos.serviceStaffMode()) {
            JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            // Clearing the preferred size first lets the button take its natural width, and then
            // only the height is fixed at 46.
            next.setPreferredSize(null); next.setPreferredSize(new Dimension(next.getPreferredSize().width, 46));
            footer.add(next); add(footer, BorderLayout.SOUTH);
        }
        // Runs last so that print, next and message exist before the first callback touches them.
        load();
    }

    /**
     * Unlike setControls, this also tells the POS screen that an operation is running.
     */
    private void setBusy(boolean value) { pos.operationBusy(value); setControls(value); }

    /**
     * Clearing loading lets a new load start even while an earlier one is still running; the new
     * generation makes the older result stale.
     */
    void printersChanged() { if (!busy) { loading = false; load(); } }

    private void setControls(boolean value) {
        busy = value; next.setEnabled(!value);
        print.setEnabled(!value && !loading && document != null && document.printable());
    }

    private void load() {
        if (busy || loading) return;
        // print is disabled and document cleared before the background task starts, so a click
        // during preparation cannot print the previous receipt.
        loading = true; final int request = ++generation; document = null; print.setEnabled(false); message.setText(pos.serviceStaffMode() ? "Preparing your order slip…" : "Preparing your receipt…");
        if (checkoutTrace == null) checkoutTrace = SentryTelemetry.trace("receipt_print");
        checkoutTrace.step("receipt:prepare_requested");
        WorkspaceUi.background(message, () -> pos.receipts.prepare(command.result()), result -> {
            /* A newer load or a different screen supersedes this result. */
            if (request != generation || !pos.isCurrent(this)) return;
            document = result; preview.removeAll();
            // Each page is scaled to at most 340 px wide while keeping its aspect ratio; for
            // example, a 680×1200 page becomes 340×600, and a 300 px page keeps its size.
            for (BufferedImage page : document.pages()) {
                int width = Math.min(340, page.getWidth());
                JLabel image = new JLabel(new ImageIcon(page.getScaledInstance(width, (int) ((double) page.getHeight() * width / page.getWidth()), Image.SCALE_SMOOTH)));
                image.setBorder(BorderFactory.createLineBorder(Theme.LINE));
                Theme.add(preview, image); Theme.gap(preview, 14);
            }
            // setControls(busy) recomputes the print button's state now that loading is false,
            // without changing busy.
            preview.revalidate(); preview.repaint(); loading = false; setControls(busy);
            message.setText(document.description());
        }, ex -> {
            // Failures from stale requests or a replaced screen are ignored entirely.
            if (request == generation && pos.isCurrent(this)) {
                loading = false; setControls(busy);
                if (checkoutTrace != null) checkoutTrace.failure(ex, "receipt:prepare");
                message.setText((pos.serviceStaffMode() ? "Your order is saved. Order-slip preparation needs attention: " : "Your sale is saved. Receipt preparation needs attention: ") + ex.getMessage());
                pos.handleExpired(ex); }});
    }

    private void print() {
        if (busy || loading || document == null) return;
        // For a non-printable document, its description is shown instead of starting a print.
        if (!document.printable()) { message.setText(document.description()); return; }
        if (checkoutTrace == null) checkoutTrace = SentryTelemetry.trace("receipt_print");
        setBusy(true); message.setText(pos.serviceStaffMode() ? "Sending this saved order slip to your printer…" : "Sending this saved receipt to your printer…");
        checkoutTrace.step("receipt:print_requested");
        // Success and failure both clear busy and switch the button to its reprint label; only the
        // trace outcome and the message differ.
        WorkspaceUi.background(message, document::print, outcome -> {
            setBusy(false); checkoutTrace.success("receipt:spooled"); message.setText(outcome); showReprintAction(); },
                ex -> { setBusy(false); checkoutTrace.failure(ex, "receipt:print"); message.setText(ex.getMessage()); showReprintAction(); });
    }

    /* After any print attempt the button offers printing the same document again. */
    private void showReprintAction() {
        print.setText(pos.serviceStaffMode() ? "Print order slip again" : "Print receipt again");
        // The label changed, so in service-staff mode the maximum size is capped again to fit the
        // new text.
        if (pos.serviceStaffMode()) print.setMaximumSize(print.getPreferredSize());
        print.revalidate();
    }
}
