/*
 * Shows the result of a saved sale and lets the user print its receipt or order slip, then move on
 * to the next sale. The constructor builds a header, a confirmation column and a preview column,
 * then calls load. load prepares the receipt on a background task, drops results from superseded
 * requests and renders scaled page images. print sends the prepared document to the printer in the
 * background. The busy and loading flags and the current document all feed setControls, which
 * decides every button's state. The two columns collapse to one switchable column when the panel
 * is narrower than 1000 pixels.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Final confirmation screen showing saved receipt data and printing actions. */
final class SaleResultScreen extends JPanel {
    private static final String PREFIX = "retail.saleResultScreen.";
    private final PosScreen pos;
    private final RecoveryRecord command;
    /**
     * Status line that background tasks also use as their loading anchor; ReceiptRecoveryActions
     * writes into it too.
     */
    private final JTextArea message = LocalizedText.copy(ui("loadingYourReceipt"), 13, Theme.MUTED, false);
    private final JPanel preview = Theme.column();
    private final JButton print;
    private final JButton next;
    /**
     * setControls touches the recovery-dependent buttons only once this is assigned, so calls made
     * before that point leave them alone.
     */
    private ReceiptRecoveryActions recovery;
    private JButton choosePrinter;
    private JButton refreshReceipt;
    /**
     * Stays null while a load runs or after it fails, which keeps print disabled; each successful
     * load replaces it.
     */
    private ReceiptOutput.Prepared document;
    private boolean busy;
    private boolean loading;
    /**
     * Each load takes a new value, and its callbacks compare against it, so a result from an older
     * request is ignored.
     */
    private int generation;
    /**
     * May be inherited from checkout; otherwise it is created lazily on the first load or print.
     */
    private SentryTelemetry.Trace checkoutTrace;

    /** Shows result actions for a freshly completed sale. */
    SaleResultScreen(PosScreen pos, RecoveryRecord command) {
        this(pos, command, false, null);
    }

    /** Shows saved result data, optionally for an archived operation. */
    SaleResultScreen(PosScreen pos, RecoveryRecord command, boolean archived) {
        this(pos, command, archived, null);
    }

    /** Continues an existing checkout trace. */
    SaleResultScreen(PosScreen pos, RecoveryRecord command, SentryTelemetry.Trace trace) {
        this(pos, command, false, trace);
    }

    private SaleResultScreen(PosScreen pos, RecoveryRecord command, boolean archived, SentryTelemetry.Trace trace) {
        super(new BorderLayout(12, 12));
        this.pos = pos;
        this.command = command;
        this.checkoutTrace = trace;
        if (checkoutTrace != null) checkoutTrace.step("receipt:screen");
        setName("saleResult");
        setOpaque(false);
        setBorder(Theme.pad(12, 16));
        // A pos_type in the payload wins. Otherwise an archived result gets null and shows no
        // badge, while a fresh sale uses the terminal's current dining mode.
        Boolean diningIdentity = command.payload().hasNonNull("pos_type")
                ? Boolean.valueOf(PosType.fromWire(command.payload().path("pos_type").asText()) == PosType.DINING)
                : (archived ? null : pos.diningPos());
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

        JPanel info = Theme.column();
        info.setBorder(Theme.pad(10, 4));
        Theme.add(info, LocalizedText.label(PREFIX + (pos.serviceStaffMode() ? "orderSaved" : "saleConfirmed"), 10, Theme.GREEN, true));
        Theme.gap(info, 6);
        Theme.add(info, LocalizedText.label(PREFIX + "allDoneThankYou", 21, Theme.INK, true));
        Theme.gap(info, 8);
        JsonNode order = command.result();
        BigDecimal amount = Json.number(order.path("total"));
        // When Json.number yields null for total, a generic saved label takes the place of a
        // formatted amount.
        Theme.add(info, LocalizedText.text(Theme.label("", 28, Theme.INK, true),
                amount == null ? ui("orderSaved.23655db5") : UiText.literal(Money.format(amount, Money.currency(order)))));
        Theme.gap(info, 6);
        // Falls back to the order id text when the result has no reference.
        Theme.add(info, LocalizedText.text(Theme.label("", 13, Theme.INK, true),
                ui("reference", Map.of("value1", order.path("reference").asText(order.path("id").asText())))));
        Theme.gap(info, 10);
        Theme.add(info, LocalizedText.copy(ui(pos.serviceStaffMode()
                ? "yourUnpaidOrderIsSavedInAlnomexComYouCan"
                : "yourOrderIsSavedInAlnomexComYouCanPrint"), 12, Theme.MUTED, false));
        Theme.gap(info, 10);
        Theme.add(info, LoadingIndicator.beside(message));
        Theme.gap(info, 10);
        print = LocalizedText.action(ui(pos.serviceStaffMode() ? "printOrderSlip" : "printReceipt"), "printSaleReceipt", true, this::print);
        // Stays disabled until a printable document has loaded; setControls re-enables it.
        print.setEnabled(false);
        // Retail stretches the button across the column; service-staff mode keeps it at its text
        // width.
        print.setMaximumSize(pos.serviceStaffMode() ? print.getPreferredSize()
                : new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(info, print);
        Theme.gap(info, 6);
        // The supplier always returns the latest loaded document. Busy changes go through setBusy
        // so the terminal is marked too, and the other callback releases the controls.
        recovery = new ReceiptRecoveryActions(() -> document, message, this::setBusy, () -> setControls(false),
                pos::handleExpired);
        Theme.add(info, recovery);
        Theme.gap(info, 6);
        if (pos.serviceStaffMode()) recovery.setLayout(new java.awt.GridLayout(0, 1, 0, 6));
        JPanel printerActions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        // Ignored while busy; a changed printer selection comes back through printersChanged.
        choosePrinter = LocalizedText.action(ui("choosePrinter"), "saleReceiptChoosePrinter", false, () -> {
            if (!busy) pos.printerSetup.run();
        });
        // load returns at once while busy or loading, so repeated clicks do not start overlapping
        // preparations.
        refreshReceipt = LocalizedText.action(
                ui(pos.serviceStaffMode() ? "refreshSlip" : "refreshReceipt"),
                "saleReceiptRefresh",
                false,
                this::load
        );
        printerActions.add(choosePrinter);
        printerActions.add(refreshReceipt);
        Theme.add(info, printerActions);

        // The confirmation and the receipt preview scroll independently in two columns.
        JPanel infoHolder = new WorkspaceUi.WidthPanel();
        infoHolder.add(info, BorderLayout.NORTH);
        JPanel content = Theme.panel(new GridLayout(1, 2, 16, 0));
        JScrollPane infoScroll = Theme.scroll(infoHolder);
        content.add(infoScroll);
        JPanel previewHolder = new WorkspaceUi.WidthPanel();
        previewHolder.add(preview, BorderLayout.NORTH);
        JScrollPane previewScroll = Theme.scroll(previewHolder);
        content.add(previewScroll);
        add(content);
        // The toggle's own action does nothing; the column switching is attached as a listener
        // once layout exists.
        JButton toggle = LocalizedText.action(
                ui(pos.serviceStaffMode() ? "viewOrderSlip" : "viewReceipt"),
                "viewReceipt",
                false,
                () -> {}
        );
        JPanel headActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        headActions.add(toggle);
        headActions.add(pos.storeControl());
        header.add(headActions, BorderLayout.EAST);
        // One-element array so the lambdas below can flip the flag.
        boolean[] showReceipt = {false};
        // Narrow windows show one column at a time and switch with the toggle.
        Runnable layout = () -> {
            // Example: at width 900 the toggle appears and one column is shown. It is the
            // confirmation until the toggle is clicked, then the preview, and the toggle label
            // switches to the return text. At 1000 or more, both columns show and showReceipt has
            // no effect.
            boolean small = getWidth() < 1000;
            toggle.setVisible(small);
            Theme.ensureCurrent(infoScroll);
            Theme.ensureCurrent(previewScroll);
            // Rebuilt from scratch each time, so the column order stays confirmation first and
            // preview second.
            content.removeAll();
            content.setLayout(new GridLayout(1, small ? 1 : 2, 16, 0));
            if (!small || !showReceipt[0]) content.add(infoScroll);
            if (!small || showReceipt[0]) content.add(previewScroll);
            LocalizedText.text(toggle, ui(showReceipt[0]
                    ? (pos.serviceStaffMode() ? "orderSaved.f62aad3c" : "saleConfirmed.c68400fb")
                    : (pos.serviceStaffMode() ? "viewOrderSlip" : "viewReceipt")));
            content.revalidate();
            content.repaint();
        };
        toggle.addActionListener(e -> { showReceipt[0] = !showReceipt[0]; layout.run(); });
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { layout.run(); }
        });
        LocalizedText.bind(this, "sale-result-layout", layout);
        next = LocalizedText.action(ui(archived
                ? (pos.serviceStaffMode() ? "backToCurrentOrder" : "backToCurrentSale")
                : (pos.serviceStaffMode() ? "startNextOrder" : "startNextSale")),
                "nextSale", true, () -> {
            // An archived result only returns to the previous view and never starts a new sale.
            if (archived) {
                if (!busy) pos.backFromOperation();
                return;
            }
            if (!busy) {
                // Only the local controls are locked here. On failure setBusy(false) also clears
                // the terminal's busy mark before the error is shown.
                setControls(true);
                pos.nextSale(command, error -> {
                    setBusy(false);
                    setMessage(error);
                });
            }
        });
        next.setPreferredSize(new Dimension(300, 44));
        add(next, BorderLayout.SOUTH);
        if (pos.serviceStaffMode()) {
            // Service staff get a right-aligned footer button sized to its text.
            JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            // Clearing the size first lets getPreferredSize measure the text before the height is
            // fixed at 46. Adding next to footer takes it out of this panel's SOUTH slot, which
            // footer then fills.
            next.setPreferredSize(null);
            next.setPreferredSize(new Dimension(next.getPreferredSize().width, 46));
            footer.add(next);
            add(footer, BorderLayout.SOUTH);
        }
        // Runs last so every control setControls touches already exists.
        load();
    }

    /** Marks the terminal operation and the result controls busy. */
    private void setBusy(boolean value) {
        // Unlike setControls, this also marks the whole terminal operation busy.
        pos.operationBusy(value);
        setControls(value);
    }

    /** Refreshes the preview when terminal printer selection changes. */
    void printersChanged() {
        if (!busy) {
            // Clearing loading lets a fresh load start even if one is in flight; the new
            // generation makes that older result be ignored.
            loading = false;
            load();
        }
    }

    /** Synchronizes all result actions from one state source. */
    private void setControls(boolean value) {
        busy = value;
        next.setEnabled(!value);
        // Print needs all four: not busy, not loading, a document loaded, and that document
        // printable.
        print.setEnabled(!value && !loading && document != null && document.printable());
        if (recovery != null) {
            recovery.refresh(value || loading);
            // The print button is hidden whenever the loaded document reports a pending value.
            print.setVisible(document == null || document.pending() == null);
            choosePrinter.setEnabled(!value && !loading);
            refreshReceipt.setEnabled(!value && !loading);
        }
    }

    /** Prepares the saved receipt and renders a bounded preview of its pages. */
    private void load() {
        if (busy || loading) return;
        loading = true;
        int request = ++generation;
        document = null;
        preview.removeAll();
        preview.revalidate();
        preview.repaint();
        // Re-evaluates the controls with loading now true, which disables print, printer choice
        // and refresh without changing busy.
        setControls(busy);
        setMessage(ui(pos.serviceStaffMode() ? "preparingYourOrderSlip" : "preparingYourReceipt"));
        // Receipt preparation gets its own trace when none was inherited.
        if (checkoutTrace == null) checkoutTrace = SentryTelemetry.trace("receipt_print");
        checkoutTrace.step("receipt:prepare_requested");
        WorkspaceUi.background(message, () -> pos.receipts.prepare(command.result()), result -> {
            // Drops the result if a newer load started or the terminal is no longer showing this
            // screen.
            if (request != generation || !pos.isCurrent(this)) return;
            document = result;
            preview.removeAll();
            for (BufferedImage page : document.pages()) {
                // Example: a 576×1200 page scales to width 340 and height 1200*340/576 = 708 after
                // truncation. Narrower pages keep their width, and the cast to double keeps the
                // product from overflowing int.
                int width = Math.min(340, page.getWidth());
                JLabel image = new JLabel(new ImageIcon(page.getScaledInstance(
                        width,
                        (int) ((double) page.getHeight() * width / page.getWidth()),
                        java.awt.Image.SCALE_SMOOTH
                )));
                image.setBorder(BorderFactory.createLineBorder(Theme.LINE));
                Theme.add(preview, image);
                Theme.gap(preview, 14);
            }
            preview.revalidate();
            preview.repaint();
            loading = false;
            setControls(busy);
            setMessage(document.descriptionText());
        }, ex -> {
            // On failure document stays null, so print remains disabled until a refresh succeeds.
            if (request != generation || !pos.isCurrent(this)) return;
            loading = false;
            setControls(busy);
            if (checkoutTrace != null) checkoutTrace.failure(ex, "receipt:prepare");
            setMessage(ui(pos.serviceStaffMode()
                            ? "yourOrderIsSavedOrderSlipPreparationNeedsAttention"
                            : "yourSaleIsSavedReceiptPreparationNeedsAttention",
                    Map.of("value1", LocalizedProblem.text(ex))));
            // The failure is also handed to the terminal's expiry handling.
            pos.handleExpired(ex);
        });
    }

    /** Sends the prepared receipt to the printer. */
    private void print() {
        if (busy || loading || document == null) return;
        // A loaded but unprintable document only repeats its description instead of printing.
        if (!document.printable()) {
            setMessage(document.descriptionText());
            return;
        }
        if (checkoutTrace == null) checkoutTrace = SentryTelemetry.trace("receipt_print");
        setBusy(true);
        setMessage(ui(pos.serviceStaffMode()
                ? "sendingThisSavedOrderSlipToYourPrinter"
                : "sendingThisSavedReceiptToYourPrinter"));
        if (checkoutTrace != null) checkoutTrace.step("receipt:print_requested");
        // Both outcomes release busy and relabel the button as a reprint, so a failed attempt can
        // be retried.
        WorkspaceUi.background(message, document::printText,
                outcome -> {
                    setBusy(false);
                    if (checkoutTrace != null) checkoutTrace.success("receipt:spooled");
                    setMessage(outcome);
                    showReprintAction();
                },
                ex -> {
                    setBusy(false);
                    if (checkoutTrace != null) checkoutTrace.failure(ex, "receipt:print");
                    setMessage(LocalizedProblem.text(ex));
                    showReprintAction();
                });
    }

    /** Relabels the print action as a reprint action. */
    private void showReprintAction() {
        LocalizedText.text(print, ui(pos.serviceStaffMode() ? "printOrderSlipAgain" : "printReceiptAgain"));
        // The new label changes the width, so the service-staff cap is recomputed.
        if (pos.serviceStaffMode()) print.setMaximumSize(print.getPreferredSize());
        print.revalidate();
    }

    /** Replaces the user-facing result status. */
    private void setMessage(UiText text) {
        LocalizedText.text(message, text);
    }

    /**
     * Every message key is namespaced under this screen's prefix.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
