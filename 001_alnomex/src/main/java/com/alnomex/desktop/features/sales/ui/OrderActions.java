/*
 * Builds and runs three dialogs for an order details screen: changing the order status, resending
 * the saved document, and sharing a public link to it. Each entry point reads a
 * SalesOperations.Detail, creates a RecordUi.Dialog through dialog(), which records it as the
 * active dialog, and runs the SalesOperations call through WorkspaceUi.background, updating
 * controls in the success and failure callbacks. Feedback and changing button labels are kept in
 * one-element UiText arrays, and suppliers registered with LocalizedText render the current entry.
 * After a success or failure the owner screen is reloaded or notified through changed, load and
 * error.
 */
package com.alnomex.desktop.features.sales.ui;

import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.net.UrlEncoding;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Tracks one dialog at a time in active; opening another dialog replaces the reference without
 * disposing the earlier one.
 */
final class OrderActions implements AutoCloseable {
    private static final String PREFIX = "sales.orderActions.";
    private final OrderDetailsScreen owner;
    private final SalesOperations service;
    /**
     * The newest dialog; busy, showing and close read it, and share's callbacks compare against it
     * to drop results meant for a dialog that has since been replaced.
     */
    private RecordUi.Dialog active;

    OrderActions(OrderDetailsScreen owner, SalesOperations service) {
        this.owner = owner;
        this.service = service;
    }

    /**
     * True only while a dialog exists and has been marked busy, which the submit handlers do
     * around their background work.
     */
    boolean busy() {
        return active != null && active.busy();
    }

    boolean showing() {
        return active != null && active.isShowing();
    }

    /**
     * Every dialog is created here so that active always points to the newest one.
     */
    private RecordUi.Dialog dialog(UiText titleTx, UiText descriptionTx, String name) {
        active = new RecordUi.Dialog(owner, titleTx, descriptionTx, name);
        return active;
    }

    void update(SalesOperations.Detail detail) {
        OrderRecord order = detail.order();
        // Shows nothing unless the user may update orders, the order is not terminal and there is
        // no status issue text.
        if (!detail.context().access().updateOrders() || order.terminal()
                || !detail.statusIssue().isBlank()) return;
        RecordUi.Dialog dialog = dialog(ui("updateOrderStatus"), 
                ui("orderCurrently", Map.of("value1", order.id(), "value2", statusText(order.text("status")))),
                "statusDialog");
        UiText[] message = feedback(dialog);
        // Offers the STATUSES entries at indexes 1 to 5, with the order's current status passed in
        // for preselection.
        JComboBox<SalesOperations.Choice> statuses = SalesFilterDialog.combo(SalesFilterDialog.STATUSES.subList(1, 6), order.text("status"));
        // If the combo did not land on the current status, the selection is cleared so no status
        // is preselected.
        if (!SalesFilterDialog.id(statuses).equals(order.text("status"))) statuses.setSelectedIndex(-1);
        statuses.setName("newOrderStatus");
        RecordUi.field(dialog.body, ui("newStatus"), statuses);
        // When a notification issue exists, the heading and info show that issue and both channels
        // become detached checkboxes that are never added to the dialog and stay unselected, so
        // the update sends false for both.
        boolean reachable = service.notificationIssue().isBlank();
        JLabel notificationHeading = LocalizedText.text(Theme.label("", 14, Theme.INK, true),
                reachable ? ui("notifyTheCustomer") : ui("customerNotifications"));
        notificationHeading.setName("statusNotificationHeading");
        Theme.add(dialog.body, notificationHeading);
        Theme.gap(dialog.body, 8);
        JTextArea notificationInfo = LocalizedText.copy(reachable 
                ? ui("optionalNotificationsAboutThisStatusChange") 
                : UiText.literal(service.notificationIssue()), 12, Theme.MUTED, false);
        notificationInfo.setName("statusNotificationInfo");
        Theme.add(dialog.body, notificationInfo);
        Theme.gap(dialog.body, 12);
        OrderRecord.Contact contact = order.contact();
        // Neither channel is preselected here; each is enabled only when the contact allows that
        // channel.
        JCheckBox email = reachable ? channel(dialog, ui("email"), contact.email(), contact.emailAllowed(),
                false, "statusEmail") : new JCheckBox();
        JCheckBox sms = reachable ? channel(dialog, ui("sms"), contact.phone(), contact.smsAllowed(false),
                false, "statusSms") : new JCheckBox();
        JButton submit = LocalizedText.action(ui("updateStatus"), "saveOrderStatus", true, () -> {});
        // Enables submit only for a chosen status that differs from the current one; reselecting
        // the current status disables it again.
        Runnable valid = () -> submit.setEnabled(!SalesFilterDialog.id(statuses).isBlank()
                && !SalesFilterDialog.id(statuses).equals(order.text("status")));
        statuses.addActionListener(event -> valid.run());
        valid.run();
        submit.addActionListener(event -> {
            String status = SalesFilterDialog.id(statuses);
            boolean mail = email.isSelected(), text = sms.isSelected();
            // Locks every input before the request starts, so the values captured above match what
            // the user sees.
            dialog.busy(true); submit.setEnabled(false); statuses.setEnabled(false);
            email.setEnabled(false); sms.setEnabled(false);
            set(message, dialog, ui("savingTheStatusChange"));
            // On success the dialog is disposed before the owner is marked changed and reloaded;
            // on failure the inputs stay locked and only closing the dialog, which then reloads
            // the order, moves on.
            WorkspaceUi.background(() -> service.update(order, status, mail, text), updated -> {
                dialog.busy(false); dialog.dispose(); owner.changed(); owner.load();
            }, ex -> {
                dialog.busy(false);
                set(message, dialog, ex instanceof IOException
                        ? ui("failureRefresh", Map.of("value1", ex.getMessage(), "value2", ui("closeThisDialogAndRefreshTheOrderBeforeTryingAgain")))
                        : UiText.literal(ex.getMessage()));
                refreshWhenClosed(dialog);
                owner.error(ex);
            });
        });
        dialog.footer.add(submit); dialog.getRootPane().setDefaultButton(submit);
        // Default height; it is replaced below only when notification channels are unavailable.
        int height = 560;
        // Without notification channels the dialog is shrunk to fit its content.
        if (!reachable) {
            // Packing and sizing to 500 by 560 lays the dialog out so the viewport has a real
            // height; the new height is the dialog's chrome plus the body's preferred height plus
            // 4, e.g. 560 minus a 400 viewport plus a 250 body plus 4 gives 414.
            dialog.pack();
            dialog.setSize(500, height);
            dialog.validate();
            // Requires dialog.body to sit inside a JViewport.
            var viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, dialog.body);
            height = dialog.getHeight() - viewport.getHeight() + dialog.body.getPreferredSize().height + 4;
        }
        dialog.show(owner, height);
    }

    void resend(SalesOperations.Detail detail) {
        // Returns without a dialog unless the user may resend receipts and notifications are
        // reachable.
        if (!detail.context().access().resendReceipts() || !service.notificationIssue().isBlank()) return;
        OrderRecord order = detail.order(); OrderRecord.Contact contact = order.contact();
        RecordUi.Dialog dialog = dialog(ui("resend", Map.of("value1", documentName(order.documentType()))), 
                ui("orderSendTheSavedDocumentToTheCustomer", Map.of("value1", order.id())),
                "resendDialog");
        UiText[] message = feedback(dialog);
        Theme.add(dialog.body, LocalizedText.copy(ui("onlyContactDetailsSavedOnThisOrderCanBeUsed"),
                13, RecordUi.SECONDARY, false));
        Theme.gap(dialog.body, 20);
        // Email is preselected whenever it is allowed; SMS is preselected only when email is not
        // allowed but SMS is, so by default at most one channel is checked.
        JCheckBox email = channel(dialog, ui("email"), contact.email(), contact.emailAllowed(), contact.emailAllowed(), "resendEmail");
        JCheckBox sms = channel(dialog, ui("sms"), contact.phone(), contact.smsAllowed(true),
                !contact.emailAllowed() && contact.smsAllowed(true), "resendSms");
        Theme.gap(dialog.body, 12);
        Theme.add(dialog.body, LocalizedText.copy(ui("queuedMeansAlnomexComAcceptedTheRequestDeliveryToThe"),
                12, Theme.MUTED, false));
        // One key per dialog, so retries from this dialog reuse it.
        String key = "order-receipt:" + order.id() + ":" + UUID.randomUUID();
        // Held in an array so the supplier registered below renders whichever label the callbacks
        // store last.
        UiText[] submitText = {ui("resend", Map.of("value1", documentName(order.documentType())))};
        JButton submit = WorkspaceUi.action("", "sendOrderReceipt", true, () -> {});
        LocalizedText.text(submit, () -> submitText[0].render());
        // Submit is enabled only while at least one channel is checked.
        Runnable valid = () -> submit.setEnabled(email.isSelected() || sms.isSelected());
        email.addActionListener(event -> valid.run()); sms.addActionListener(event -> valid.run());
        valid.run();
        submit.addActionListener(event -> {
            boolean mail = email.isSelected(), text = sms.isSelected();
            email.setEnabled(false); sms.setEnabled(false); submit.setEnabled(false);
            dialog.busy(true); set(message, dialog, ui("queuingTheDocument"));
            // The same key goes with every attempt from this dialog, including retries after a
            // failure.
            WorkspaceUi.background(() -> service.resend(order, mail, text, key), queued -> {
                dialog.busy(false);
                // After queuing, cancel reads done, the message turns green and submit shows
                // queued while staying disabled, so the request cannot be sent again from this
                // dialog.
                LocalizedText.text(dialog.cancel, ui("done"));
                dialog.message.setForeground(Theme.GREEN);
                set(message, dialog, ui("queuedFor", Map.of("value1", documentName(order.documentType()), "value2",
                        (mail && text ? ui("emailAndSms") : mail ? ui("emailPeriod") : ui("sms.f4889df8")))));
                submitText[0] = ui("queued"); submit.setText(submitText[0].render());
            }, ex -> {
                dialog.busy(false); set(message, dialog, UiText.literal(ex.getMessage()));
                // An IllegalArgumentException or a definitive OperationException ends the dialog
                // with a refresh on close; any other failure re-enables submit as a retry, with
                // the channel checkboxes still locked to the first choice.
                if (ex instanceof IllegalArgumentException 
                        || ex instanceof OperationException failure && failure.definitive()) refreshWhenClosed(dialog);
                else {
                    submit.setEnabled(true);
                    submitText[0] = ui("retryThisRequest"); submit.setText(submitText[0].render());
                }
                owner.error(ex);
            });
        });
        dialog.footer.add(submit); dialog.show(owner, 540);
    }

    /**
     * Relabels cancel and reloads the owner once the window is closed, which happens after
     * dispose.
     */
    private void refreshWhenClosed(RecordUi.Dialog dialog) {
        LocalizedText.text(dialog.cancel, ui("closeRefresh"));
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) { owner.load(); }
        });
    }

    void share(SalesOperations.Detail detail) {
        SalesOperations.ShareLink resolution = detail.shareLink();
        RecordUi.Dialog dialog = dialog(ui("share", Map.of("value1", documentName(detail.order().documentType()))), 
                ui("orderAPublicLinkForYourCustomer", Map.of("value1", detail.order().id())), "shareDialog");
        UiText[] message = feedback(dialog);
        // Without an available link the dialog only shows the stored reason at a short height.
        if (!resolution.available()) {
            set(message, dialog, UiText.literal(resolution.reason()));
            dialog.show(owner, 310);
            return;
        }
        // Starts with a checking placeholder until the background check below replaces it.
        UiText[] urlText = {ui("checkingYourSavedDocument")};
        JTextArea url = RecordUi.copy("", 14, Theme.INK);
        LocalizedText.text(url, () -> urlText[0].render());
        url.setRows(3); url.setFocusable(false); url.setName("orderShareUrl");
        JPanel link = RecordUi.card(16);
        link.add(url);
        Theme.add(dialog.body, link); Theme.gap(dialog.body, 20);
        Theme.add(dialog.body, LocalizedText.copy(ui("copyTheLinkOrOpenWhatsappAndChooseARecipient"),
                13, RecordUi.SECONDARY, false));
        // On success the URL goes to the system clipboard; if that throws, the text is selected
        // and focused so it can be copied by hand.
        JButton copy = LocalizedText.action(ui("copyLink"), "copyOrderLink", true, () -> {
            try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url.getText()), null);
                set(message, dialog, ui("linkCopied"));
            } catch (RuntimeException ex) {
                url.selectAll(); url.requestFocusInWindow(); set(message, dialog, ui("selectAndCopyTheLinkAbove"));
            }
        });
        JButton whatsapp = LocalizedText.action(ui("openWhatsapp"), "shareOrderWhatsapp", false,
                () -> RecordUi.browse("https://wa.me/?text=" + UrlEncoding.query(url.getText()), value -> set(message, dialog, value)));
        // Appends a focused background to the button's existing FlatLaf style rather than
        // replacing it.
        copy.putClientProperty("FlatLaf.style", copy.getClientProperty("FlatLaf.style")
                + "; focusedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY_HOVER));
        dialog.footer.add(whatsapp); dialog.footer.add(copy); LocalizedText.text(dialog.cancel, ui("close"));
        // Both actions wait for the fresh detail to confirm the link is still available.
        copy.setEnabled(false); whatsapp.setEnabled(false);
        // Fetches the order again so the shown link reflects the current saved document, not the
        // detail that opened the dialog.
        WorkspaceUi.background(dialog.message, () -> service.detail(detail.order().id()), fresh -> {
            // Ignores the result if another dialog has replaced this one or this one has been
            // disposed.
            if (active != dialog || !dialog.isDisplayable()) return;
            SalesOperations.ShareLink current = fresh.shareLink();
            urlText[0] = UiText.literal(current.available() ? current.url() : current.reason()); url.setText(urlText[0].render());
            url.setFocusable(current.available());
            copy.setEnabled(current.available()); whatsapp.setEnabled(current.available());
            if (current.available()) copy.requestFocusInWindow();
        }, ex -> {
            // Same guard as the success path, so a late failure never touches a closed or replaced
            // dialog.
            if (active != dialog || !dialog.isDisplayable()) return;
            urlText[0] = ui("theDocumentLinkCouldNotBeChecked"); url.setText(urlText[0].render());
            set(message, dialog, WorkspaceUi.errorText(ex));
            owner.error(ex);
        });
        dialog.show(owner, 390);
    }

    /**
     * Adds a card with the checkbox and its destination text to the dialog body and returns the
     * checkbox; it is enabled only when the channel is allowed.
     */
    private static JCheckBox channel(RecordUi.Dialog dialog, UiText label, String value,
            boolean allowed, boolean selected, String name) {
        JCheckBox checkbox = LocalizedText.text(new JCheckBox("", selected), label);
        checkbox.setName(name); checkbox.setOpaque(false); checkbox.setFont(Theme.font(14, true)); checkbox.setEnabled(allowed);
        JPanel row = RecordUi.card(14);
        row.add(checkbox, java.awt.BorderLayout.NORTH);
        // The internal-address check applies only to labels whose key ends in .email.
        boolean internal = label.key() != null && label.key().endsWith(".email") && OrderRecord.internalEmail(value);
        UiText destination = internal ? ui("internalGuestAddressesCannotReceiveMessages")
                : value.isBlank() ? ui("noSavedDestination", Map.of("value1", label)) : UiText.literal(value);
        // A disallowed, non-blank, non-internal destination is shown wrapped in an
        // invalid-destination notice.
        if (!allowed && !value.isBlank() && !internal) destination = ui("invalidDestination", Map.of("value1", destination, "value2", ui("thisDestinationIsNotValidForDelivery")));
        row.add(LocalizedText.copy(destination, 12, allowed ? RecordUi.SECONDARY : Theme.MUTED, false));
        Theme.add(dialog.body, row); Theme.gap(dialog.body, 12);
        return checkbox;
    }

    /**
     * Returns the holder whose entry the message label renders; set updates both the holder and
     * the label.
     */
    private static UiText[] feedback(RecordUi.Dialog dialog) {
        UiText[] text = {UiText.literal("")};
        LocalizedText.text(dialog.message, () -> text[0].render());
        return text;
    }

    private static void set(UiText[] retained, RecordUi.Dialog dialog, UiText text) {
        retained[0] = text; dialog.message.setText(text.render());
    }

    /**
     * Unknown document types fall back to the receipt key.
     */
    private static UiText documentName(String type) {
        return UiText.key("sales.orderRecord." + switch (type) {
            case "RECEIPT" -> "receipt.dad5a969";
            case "INVOICE" -> "invoice.b832002d";
            case "QUOTATION" -> "quotation";
            case "BOOKING_CONFIRMATION" -> "bookingConfirmation";
            default -> "receipt.dad5a969";
        });
    }

    /**
     * Unknown statuses fall back to the allStatuses key.
     */
    private static UiText statusText(String status) {
        return UiText.key("sales.salesFilterDialog." + switch (status) {
            case "NEW" -> "new";
            case "PROCESSING" -> "processing";
            case "PACKAGED" -> "packaged";
            case "SHIPPED" -> "shipped";
            case "DELIVERED" -> "delivered";
            case "CANCELLED" -> "cancelled.d353a99e";
            default -> "allStatuses";
        });
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * Disposes only the active dialog; earlier dialogs it replaced are not tracked here.
     */
    @Override public void close() {
        if (active != null) active.dispose();
    }
}
