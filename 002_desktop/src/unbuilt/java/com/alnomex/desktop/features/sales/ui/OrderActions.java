/*
 * Builds and runs the status-update, receipt-resend and share-link dialogs for an order details
 * screen. Each dialog replaces the tracked active one, so busy(), showing() and close() only see
 * the most recent dialog. Network work goes through WorkspaceUi.background with separate success
 * and error callbacks. Results are reported back to the owner screen through changed(), load() and
 * error(). After failures treated as final, closing the dialog reloads the owner so it shows the
 * server's current state.
 */
package com.alnomex.desktop.features.sales.ui;

import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.net.UrlEncoding;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.RecordUi.Dialog;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class OrderActions implements AutoCloseable {
    private final OrderDetailsScreen owner;
    private final SalesOperations service;
    /**
     * Last dialog created by dialog(); earlier ones stop being tracked, so close() disposes only
     * this one.
     */
    private Dialog active;

    OrderActions(OrderDetailsScreen owner, SalesOperations service) {
        this.owner = owner;
        this.service = service;
    }

    /**
     * True only while the latest dialog reports busy, which the submit handlers set between
     * sending a request and its callback.
     */
    boolean busy() {
        return active != null && active.busy();
    }

    boolean showing() {
        return active != null && active.isShowing();
    }

    /**
     * Each call replaces active; share() compares active with its own dialog to drop late results
     * once a newer dialog exists.
     */
    private Dialog dialog(String title, String description, String name) {
        active = new Dialog(owner, title, description, name);
        return active;
    }

    void update(SalesOperations.Detail detail) {
        OrderRecord order = detail.order();
        // Does nothing without updateOrders access, for a terminal order, or when the detail
        // carries a status issue.
        if (!detail.context().access().updateOrders() || order.terminal() || !detail.statusIssue().isBlank()) return;
        Dialog dialog = dialog("Update order status",
            "Order #" + order.id() + " · Currently " + order.status(), "statusDialog");
        // subList(1, 6) drops "All statuses" at index 0 and "Cancelled" at index 6, leaving New
        // through Delivered.
        JComboBox<SalesOperations.Choice> statuses = SalesFilterDialog.combo(
            SalesFilterDialog.STATUSES.subList(1, 6), order.text("status"));
        // When the current status is not among these choices, select() leaves the default
        // selection in place; clearing it makes the user pick a status explicitly.
        if (!SalesFilterDialog.id(statuses).equals(order.text("status"))) statuses.setSelectedIndex(-1);
        statuses.setName("newOrderStatus");
        RecordUi.field(dialog.body, "New status", statuses);

        // A blank notificationIssue means notifications can be offered; otherwise the issue text
        // is shown and the channels below become detached, unselected checkboxes, so nothing is
        // sent.
        boolean notify = service.notificationIssue().isBlank();
        Theme.add(dialog.body, Theme.label(notify ? "Notify the customer" : "Saved on this computer",
            14, Theme.INK, true));
        Theme.gap(dialog.body, 8);
        Theme.add(dialog.body, RecordUi.copy(notify ? "Optional notifications about this status change."
            : service.notificationIssue(), 12, Theme.MUTED));
        Theme.gap(dialog.body, 12);
        OrderRecord.Contact contact = order.contact();
        // Neither channel starts checked here; email is enabled only when emailAllowed() and SMS
        // only when smsAllowed(false).
        JCheckBox email = notify ? channel(dialog, "Email", contact.email(), contact.emailAllowed(), false,
            "statusEmail") : new JCheckBox();
        JCheckBox sms = notify ? channel(dialog, "SMS", contact.phone(), contact.smsAllowed(false),
            false, "statusSms") : new JCheckBox();

        JButton submit = WorkspaceUi.action("Update status", "saveOrderStatus", true, () -> {});
        // Submit stays off until a different status is chosen, e.g. with the order at NEW, picking
        // New keeps it disabled and picking Shipped enables it.
        Runnable valid = () -> submit.setEnabled(!SalesFilterDialog.id(statuses).isBlank()
            && !SalesFilterDialog.id(statuses).equals(order.text("status")));
        statuses.addActionListener(event -> valid.run());
        valid.run();
        submit.addActionListener(event -> {
            // Selections are read on the event thread before the background task starts, so the
            // task never reads Swing components.
            String target = SalesFilterDialog.id(statuses);
            boolean sendEmail = email.isSelected();
            boolean sendSms = sms.isSelected();
            // Every input is disabled while saving and none is re-enabled on error, so a failed
            // update can only be retried after closing and refreshing.
            dialog.busy(true); submit.setEnabled(false); statuses.setEnabled(false);
            email.setEnabled(false); sms.setEnabled(false);
            dialog.message.setText("Saving the status change…");
            WorkspaceUi.background(() -> service.update(order, target, sendEmail, sendSms), updated -> {
                dialog.busy(false);
                dialog.dispose();
                owner.changed();
                owner.load();
            }, error -> {
                dialog.busy(false);
                // An IOException adds advice to refresh; any error makes closing the dialog reload
                // the order.
                dialog.message.setText(error.getMessage() + (error instanceof IOException
                    ? "\nClose this dialog and refresh the order before trying again." : ""));
                refreshWhenClosed(dialog);
                owner.error(error);
            });
        });
        // Setting the default button lets Enter submit the dialog.
        dialog.footer.add(submit); dialog.getRootPane().setDefaultButton(submit);
        dialog.show(owner, 560);
    }

    void resend(SalesOperations.Detail detail) {
        // Shown only with resendReceipts access and when the notification service reports no
        // issue.
        if (!detail.context().access().resendReceipts() || !service.notificationIssue().isBlank()) return;
        OrderRecord order = detail.order();
        OrderRecord.Contact contact = order.contact();
        Dialog dialog = dialog("Resend " + order.documentName().toLowerCase(Locale.ROOT),
            "Order #" + order.id() + " · Send the saved document to the customer.", "resendDialog");
        Theme.add(dialog.body, RecordUi.copy(
            "Only contact details saved on this order can be used.", 13, RecordUi.SECONDARY));
        Theme.gap(dialog.body, 20);
        // Email is preselected when allowed; SMS is preselected only when email is not allowed but
        // SMS is, so at most one channel starts checked.
        JCheckBox email = channel(dialog, "Email", contact.email(), contact.emailAllowed(), contact.emailAllowed(), "resendEmail");
        JCheckBox sms = channel(dialog, "SMS", contact.phone(), contact.smsAllowed(true),
            !contact.emailAllowed() && contact.smsAllowed(true), "resendSms");
        Theme.gap(dialog.body, 12);
        Theme.add(dialog.body, RecordUi.copy("Queued means retailhub.example accepted the request. "
            + "Delivery to the inbox or phone is not yet confirmed.", 12, Theme.MUTED));
        // Built once per dialog and passed unchanged to every retry from it; a new dialog gets a
        // new random suffix.
        String key = "order-receipt:" + order.id() + ":" + UUID.randomUUID();

        JButton submit = WorkspaceUi.action("Resend " + order.documentName().toLowerCase(Locale.ROOT),
            "sendOrderReceipt", true, () -> {});
        // At least one channel must be checked before submitting.
        Runnable valid = () -> submit.setEnabled(email.isSelected() || sms.isSelected());
        email.addActionListener(event -> valid.run()); sms.addActionListener(event -> valid.run());
        valid.run();
        submit.addActionListener(event -> {
            boolean sendEmail = email.isSelected();
            boolean sendSms = sms.isSelected();
            email.setEnabled(false); sms.setEnabled(false); submit.setEnabled(false);
            dialog.busy(true); dialog.message.setText("Queuing the document…");
            WorkspaceUi.background(() -> service.resend(order, sendEmail, sendSms, key), queued -> {
                dialog.busy(false);
                dialog.cancel.setText("Done");
                dialog.message.setForeground(Theme.GREEN);
                dialog.message.setText(order.documentName() + " queued for "
                    + (sendEmail && sendSms ? "email and SMS." : sendEmail ? "email." : "SMS."));
                submit.setText("Queued");
            }, error -> {
                dialog.busy(false);
                dialog.message.setText(error.getMessage());
                // IllegalArgumentException or a definitive OperationException is treated as final
                // and closing reloads the order; any other failure re-enables only submit as a
                // retry that reuses the same key and the same, now locked, channel choices.
                if (error instanceof IllegalArgumentException || error instanceof OperationException failure && failure.definitive()) {
                    refreshWhenClosed(dialog);
                } else {
                    submit.setEnabled(true);
                    RecordUi.buttonText(submit, "Retry this request");
                }
                owner.error(error);
            });
        });
        dialog.footer.add(submit);
        dialog.show(owner, 540);
    }

    /**
     * windowClosed fires once the dialog is disposed, so the owner reloads whether the user closes
     * via the relabelled button or the window frame.
     */
    private void refreshWhenClosed(Dialog dialog) {
        RecordUi.buttonText(dialog.cancel, "Close & refresh");
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                owner.load();
            }
        });
    }

    /**
     * Opens with the link from the already loaded detail; if that is unavailable only its reason
     * is shown. Otherwise a placeholder is shown while the order detail is fetched again, and the
     * fresh link decides what the buttons may do.
     */
    void share(SalesOperations.Detail detail) {
        SalesOperations.ShareLink resolution = detail.shareLink();
        Dialog dialog = dialog("Share " + detail.order().documentName().toLowerCase(Locale.ROOT),
            "Order #" + detail.order().id() + " · A public link for your customer.", "shareDialog");
        if (!resolution.available()) {
            dialog.message.setText(resolution.reason());
            dialog.show(owner, 310); return;
        }
        JTextArea url = RecordUi.copy("Checking your saved document…", 14, Theme.INK);
        url.setRows(3); url.setFocusable(false); url.setName("orderShareUrl");
        JPanel link = RecordUi.card(16); link.add(url);
        Theme.add(dialog.body, link); Theme.gap(dialog.body, 20);
        Theme.add(dialog.body, RecordUi.copy("Copy the link, or open WhatsApp and choose a recipient.",
            13, RecordUi.SECONDARY));
        JButton copy = WorkspaceUi.action("Copy link", "copyOrderLink", true, () -> {
            // If clipboard access throws, the text is selected and focused so the user can copy it
            // by hand.
            try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url.getText()), null);
                dialog.message.setText("Link copied."); }
            catch (RuntimeException e) { url.selectAll(); url.requestFocusInWindow();
                dialog.message.setText("Select and copy the link above."); }
        });
        JButton whatsapp = WorkspaceUi.action("Open WhatsApp", "shareOrderWhatsapp", false,
            () -> RecordUi.browse("https://wa.me/?text=" + UrlEncoding.query(url.getText()),
                dialog.message::setText));
        // Appends a focused background to whatever FlatLaf style the action already carries.
        copy.putClientProperty("FlatLaf.style",
            copy.getClientProperty("FlatLaf.style") + "; focusedBackground: "
                + Theme.style(ColorToken.ACTION_PRIMARY_HOVER));
        dialog.footer.add(whatsapp); dialog.footer.add(copy);
        // Both buttons start disabled so the placeholder text can never be copied or shared.
        dialog.cancel.setText("Close"); copy.setEnabled(false); whatsapp.setEnabled(false);
        WorkspaceUi.background(dialog.message, () -> service.detail(detail.order().id()),
            fresh -> { if (active != dialog || !dialog.isDisplayable()) return;
                SalesOperations.ShareLink current = fresh.shareLink();
                // The fresh link can differ from the one first loaded; if it is now unavailable,
                // its reason replaces the text and the buttons stay disabled.
                url.setText(current.available() ? current.url() : current.reason());
                url.setFocusable(current.available()); copy.setEnabled(current.available());
                whatsapp.setEnabled(current.available());
                if (current.available()) { copy.requestFocusInWindow(); } },
            e -> { if (active != dialog || !dialog.isDisplayable()) return;
                url.setText("The document link could not be checked.");
                dialog.message.setText(WorkspaceUi.error(e));
                owner.error(e); });
        dialog.show(owner, 390);
    }

    /**
     * Adds a card with the checkbox and a description of the saved destination to the dialog body,
     * and returns the checkbox for the caller to read.
     */
    private static JCheckBox channel(Dialog dialog, String name, String value, boolean allowed,
                                     boolean selected, String componentName) {
        JCheckBox checkbox = new JCheckBox(name, selected);
        checkbox.setName(componentName);
        checkbox.setOpaque(false); checkbox.setFont(Theme.font(14, true));
        checkbox.setEnabled(allowed);
        JPanel row = RecordUi.card(14); row.add(checkbox, BorderLayout.NORTH);
        // Only email values are checked against the internal-address rule.
        boolean internal = name.equals("Email") && OrderRecord.internalEmail(value);
        String description = internal ? "Internal guest addresses cannot receive messages."
            : value.isBlank() ? "No saved " + name.toLowerCase(Locale.ROOT) + " destination." : value;
        // The invalid-destination note is added only for a non-blank, non-internal value whose
        // channel is not allowed.
        if (!allowed && !value.isBlank() && !internal) description += "\nThis destination is not valid for delivery.";
        row.add(RecordUi.copy(description, 12, allowed ? RecordUi.SECONDARY : Theme.MUTED));
        Theme.add(dialog.body, row); Theme.gap(dialog.body, 12); return checkbox;
    }

    @Override
    public void close() {
        // Only the most recent dialog is disposed; earlier ones are no longer referenced.
        if (active != null) active.dispose();
    }
}
