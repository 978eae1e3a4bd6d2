/*
 * Turns an order into a print view, or prints a receipt straight to the saved printer. A receipt
 * goes to the remote receipt screen when a remote receipt is pending for the store or the selected
 * receipt printer is remote. Other orders go to the local OrderPrintScreen. IOExceptions become an
 * Unavailable panel whose retry reopens the order through open(). printDefault renders and prints
 * without a screen, returning the printer's message or empty when it will not print. After
 * rendering, it rechecks the order data, printer choice and paper, and throws IOExceptions whose
 * fixed messages errorText maps to localized keys.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.ui.DocumentPrintView;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/// Chooses the remote or local print screen for an order.
final class SavedOrderPrinting implements DocumentPrintView.Factory {
    /**
     * The destinations field may be null. In that case only local screens are opened and
     * printDefault falls back to saved preferences.
     */
    private final OrderPrintSource source;
    private final LocalStore preferences;
    private final LabelPrinting printing;
    private final Runnable setup;
    private final Function<Exception, Boolean> expired;
    private final WorkstationPrinters destinations;

    SavedOrderPrinting(
            OrderPrintSource source,
            LocalStore preferences,
            LabelPrinting printing,
            Runnable setup,
            Function<Exception, Boolean> expired) {
        // Passes null destinations, which turns off remote routing and the selected-printer
        // lookup.
        this(source, preferences, printing, setup, expired, null);
    }

    SavedOrderPrinting(
            OrderPrintSource source,
            LocalStore preferences,
            LabelPrinting printing,
            Runnable setup,
            Function<Exception, Boolean> expired,
            WorkstationPrinters destinations) {
        this.source = source;
        this.preferences = preferences;
        this.printing = printing;
        this.setup = setup;
        this.expired = expired;
        this.destinations = destinations;
    }

    @Override
    public DocumentPrintView open(OrderRecord order, Runnable back) {
        try {
            if (remoteReceipt(order)) {
                // A missing remote link cannot be fixed by retrying, so this panel hides its retry
                // button.
                if (destinations.remote == null) {
                    // The text must match the first case in errorText exactly, or it is shown
                    // untranslated.
                    return new Unavailable(order, back, new IOException(
                            "Restart AlnoMex Workstation to restore remote printer connections. "
                                    + "This print request was not sent."), false);
                }
                return new RemoteReceiptPrintScreen(
                        destinations.remote,
                        destinations.storeId,
                        source,
                        order,
                        back,
                        expired,
                        destinations);
            }
            return new OrderPrintScreen(
                    source,
                    order,
                    preferences,
                    printing,
                    back,
                    setup,
                    expired,
                    destinations);
        } catch (IOException error) {
            // IOExceptions from routing or from building a screen yield a panel that can retry.
            return unavailable(order, back, error);
        }
    }

    /**
     * Only RECEIPT documents are routed remotely. A pending remote receipt for the store wins over
     * the selected printer's kind.
     */
    private boolean remoteReceipt(OrderRecord order) throws IOException {
        if (destinations == null || !order.documentType().equals("RECEIPT")) return false;
        if (destinations.remote != null && destinations.remote.pendingReceipt(
                destinations.storeId) != null) {
            return true;
        }
        return destinations.selected(PrinterPurpose.RECEIPTS)
                .map(printer -> printer.kind() == PrintDestination.Kind.REMOTE)
                .orElse(false);
    }

    @Override
    public Optional<String> printDefault(OrderRecord order) throws Exception {
        // For documents other than receipts, a pending remote receipt or a remote receipt-printer
        // choice also stops the direct print, returning empty.
        if (destinations != null
                && !order.documentType().equals("RECEIPT")
                && ((destinations.remote != null && destinations.remote.pendingReceipt(
                destinations.storeId) != null)
                || destinations.selected(PrinterPurpose.RECEIPTS).filter(
                printer -> printer.kind() == PrintDestination.Kind.REMOTE).isPresent())) {
            return Optional.empty();
        }
        // Receipts that open() would send to the remote screen are not printed here.
        if (remoteReceipt(order)) return Optional.empty();
        // Prefers the printer chosen for receipts on this workstation, otherwise the printer found
        // in saved preferences.
        var selected = destinations == null
                ? null
                : destinations.selected(PrinterPurpose.RECEIPTS).orElse(null);
        Optional<SavedReceiptPrinter> saved;
        if (selected != null) {
            try {
                // If the chosen printer cannot be inspected, nothing is printed and no error is
                // raised.
                var ready = destinations.inspect(selected);
                saved = Optional.of(new SavedReceiptPrinter(
                        ready.nativeDevice(),
                        ready.paper()));
            } catch (IOException unavailable) {
                return Optional.empty();
            }
        } else {
            saved = SavedReceiptPrinter.find(preferences, printing);
        }
        if (saved.isEmpty()) return Optional.empty();
        var printer = saved.get();
        var snapshot = source.loadReceipt(order);
        // Uses roll paper sized by the printer's own settings, for example an 80 mm width when its
        // settings say 80.
        var options = new OrderDocument.Options(
                OrderDocument.Paper.roll(
                        printer.settings(),
                        printer.settings().widthMm()),
                null,
                false,
                List.of());
        OrderDocument.Document document;
        try {
            document = OrderDocument.render(
                    snapshot.order(),
                    snapshot.branding(),
                    snapshot.config(),
                    options);
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
        // Rechecks the order after rendering; if its data differs from the snapshot, printing
        // stops so stale content is not printed.
        if (!source.currentReceipt(order.id()).data.equals(snapshot.order().data)) {
            throw new IOException("This order changed. Refresh its details before printing again.");
        }
        if (destinations != null) {
            // Because && binds tighter than ||, this fails when a remote receipt has become
            // pending or the chosen receipt printer is no longer the same one.
            if (destinations.remote != null
                    && destinations.remote.pendingReceipt(destinations.storeId) != null
                    || !Objects.equals(
                    selected,
                    destinations.selected(PrinterPurpose.RECEIPTS).orElse(null))) {
                throw new IOException("Your receipt printer changed. "
                        + "Click Print again to use the current choice.");
            }
            // Inspects the printer again and fails if its paper no longer matches the settings
            // used to render.
            if (selected != null
                    && !destinations.inspect(selected).paper().equals(printer.settings())) {
                throw new IOException("The printer's paper settings changed. "
                        + "Click Print again to prepare the receipt.");
            }
        }
        try {
            // Prints a single copy. A printer that needs setup yields empty rather than an error.
            return Optional.of(printing.printOrder(printer.device(), document, 1).message());
        } catch (LabelPrinting.SetupRequired ex) {
            return Optional.empty();
        }
    }

    private DocumentPrintView unavailable(OrderRecord order, Runnable back, IOException error) {
        return new Unavailable(order, back, error, true);
    }

    /**
     * Shows the error with an optional retry. After a retry succeeds, it hosts the new view as a
     * child and forwards busy, reload and close to it.
     */
    private final class Unavailable implements DocumentPrintView {
        private final JPanel panel = Theme.panel(new BorderLayout(12, 12));
        private final JTextArea message;
        private UiText messageText;
        private final JPanel retryActions;
        private final OrderRecord order;
        private final Runnable back;
        /**
         * Stays null until a retry opens a working view.
         */
        private DocumentPrintView child;

        Unavailable(OrderRecord order, Runnable back, IOException error, boolean retryAllowed) {
            this.order = order;
            this.back = back;
            panel.setName("savedPrintUnavailable");
            panel.setBorder(Theme.pad(12, 20));
            var header = Theme.panel(new BorderLayout(12, 0));
            header.add(
                    LocalizedText.action(
                            ui("orderDetails"),
                            "savedPrintBack",
                            false,
                            back),
                    BorderLayout.WEST);
            var identity = Theme.column();
            Theme.add(identity, LocalizedText.label("desktop.savedOrderPrinting.printReceipt", 20, Theme.INK, true));
            Theme.add(
                    identity,
                    Theme.label(order.reference(), 12,
                            Theme.MUTED, false));
            header.add(identity);
            panel.add(header, BorderLayout.NORTH);
            var notice = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 12);
            notice.setLayout(new BorderLayout(12, 8));
            notice.setBorder(Theme.pad(14, 14));
            JLabel heading = LocalizedText.label("desktop.savedOrderPrinting.printerUnavailable", 14, Theme.INK, true);
            heading.setIcon(new Theme.Glyph("printer", 18, ColorToken.TEXT_MUTED));
            notice.add(heading, BorderLayout.NORTH);
            messageText = errorText(error);
            message = LocalizedText.copy(
                    UiText.literal(""),
                    13,
                    Theme.MUTED,
                    false);
            // Reads the field on each render so a retry's new message is used.
            LocalizedText.text(message, () -> messageText.render());
            notice.add(message);
            retryActions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            retryActions.add(LocalizedText.action(
                    ui("tryAgain"),
                    "savedPrintRetry",
                    true,
                    this::reload));
            // When false, the panel only offers the way back.
            retryActions.setVisible(retryAllowed);
            notice.add(retryActions, BorderLayout.SOUTH);
            var body = Theme.panel(new BorderLayout());
            body.add(notice, BorderLayout.NORTH);
            panel.add(body);
        }

        @Override public JPanel component() {
            return panel;
        }

        @Override public boolean busy() {
            return child != null && child.busy();
        }

        /**
         * Does nothing while the child is busy and defers to the child once one exists. Otherwise
         * it calls open() again.
         */
        @Override public void reload() {
            if (busy()) return;
            if (child != null) {
                child.reload();
                return;
            }
            var next = SavedOrderPrinting.this.open(order, back);
            // A repeat failure keeps this panel and copies only the new message and retry
            // visibility from the fresh panel.
            if (next instanceof Unavailable failure) {
                messageText = failure.messageText;
                message.setText(messageText.render());
                retryActions.setVisible(failure.retryActions.isVisible());
                panel.revalidate();
                panel.repaint();
                return;
            }
            // On success, the child's component replaces the whole panel and the padding is
            // removed.
            child = next;
            panel.removeAll();
            panel.setBorder(Theme.pad(0, 0));
            panel.add(child.component());
            panel.revalidate();
            panel.repaint();
        }

        @Override public void close() {
            if (child != null) child.close();
        }
    }

    /**
     * Maps each of the four exact messages used in this class to its localized key. Any other
     * message is shown as literal text, and a null message is shown as empty text.
     */
    private static UiText errorText(IOException error) {
        var value = error.getMessage();
        return switch (value == null ? "" : value) {
            case "Restart AlnoMex Workstation to restore remote printer connections. "
                    + "This print request was not sent." ->
                    ui("restartAlnomexWorkstationToRestoreRemotePrinterConnectionsThisPrint");
            case "This order changed. Refresh its details before printing again." ->
                    ui("thisOrderChangedRefreshItsDetailsBeforePrintingAgain");
            case "Your receipt printer changed. Click Print again to use the current choice." ->
                    ui("yourReceiptPrinterChangedClickPrintAgainToUseThe");
            case "The printer's paper settings changed. "
                    + "Click Print again to prepare the receipt." ->
                    ui("thePrinterSPaperSettingsChangedClickPrintAgainTo");
            default -> UiText.literal(value);
        };
    }

    /**
     * Every key used here shares the "desktop.savedOrderPrinting." prefix.
     */
    private static UiText ui(String suffix) {
        return UiText.key("desktop.savedOrderPrinting." + suffix);
    }

}
