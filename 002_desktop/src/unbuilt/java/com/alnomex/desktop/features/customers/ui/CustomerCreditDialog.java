/*
 * Builds the credit settings dialog for one customer from a stats JSON node and saves it through
 * the service. The node seeds an Allow credit box, limit and period fields and two reminder boxes.
 * On save the input is checked and turned into a JSON body, which the service sends on a
 * background task. Success closes the dialog and passes the service result to the caller's
 * callback. Failure keeps the dialog open, and the form unlocks again only when the failure is an
 * OperationException marked definitive.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.math.BigDecimal;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class CustomerCreditDialog {
    static void open(JComponent owner, CustomerOperations service, CustomerRecord customer,
            JsonNode stats, Consumer<JsonNode> saved) {
        // Without a has_credit_record key the node gives no basis for the fields, so nothing
        // opens; the details screen disables its Credit settings button in the same case.
        if (stats == null || !stats.has("has_credit_record")) return;
        RecordUi.Dialog dialog = new RecordUi.Dialog(owner, "Credit settings", customer.name() + " · "
                + Money.unit(service.context().store().currency()), "customerCreditDialog");
        boolean exists = stats.path("has_credit_record").asBoolean();
        // With no saved record the box starts checked, so the empty limit and period fields are
        // ready for entry; otherwise it mirrors the saved allow_credit flag.
        JCheckBox active = new JCheckBox("Allow credit", !exists || stats.path("allow_credit").asBoolean());
        active.setName("customerCreditActive");
        Theme.add(dialog.body, active); Theme.gap(dialog.body, 12);
        Theme.add(dialog.body, RecordUi.copy(exists
                ? "Pause credit without losing the saved limit, period or reminder preferences."
                : "No customer limit is currently set. Save a limit, or turn Allow credit off to pause credit for this customer.", 13, RecordUi.SECONDARY));
        Theme.gap(dialog.body, 18);
        // A customer without a record gets empty fields, which the save handler reads as zero.
        JTextField amount = CustomerUi.field("customerCreditAmount", exists ? Json.text(stats, "max_credit") : "");
        JTextField days = CustomerUi.field("customerCreditDays", exists ? Json.text(stats, "credit_period") : "");
        RecordUi.field(dialog.body, "Credit limit (" + Money.symbol(service.context().store().currency()) + ")", amount);
        RecordUi.field(dialog.body, "Credit period (days)", days);
        JCheckBox storeReminder = new JCheckBox("Remind the store", stats.path("store_reminder").asBoolean());
        JCheckBox customerReminder = new JCheckBox("Remind the customer", stats.path("customer_reminder").asBoolean());
        storeReminder.setName("customerCreditStoreReminder"); customerReminder.setName("customerCreditCustomerReminder");
        Theme.add(dialog.body, storeReminder); Theme.gap(dialog.body, 8); Theme.add(dialog.body, customerReminder); Theme.gap(dialog.body, 8);
        Theme.add(dialog.body, RecordUi.copy("These are saved reminder preferences. Saving does not send a message.", 12, RecordUi.SECONDARY));
        // The limit and period fields follow the Allow credit box; the runnable runs once now for
        // the initial state and again after a definitive failure, because unfreezing the body
        // could otherwise leave them enabled while credit is off.
        Runnable enabled = () -> { amount.setEnabled(active.isSelected()); days.setEnabled(active.isSelected()); };
        active.addActionListener(event -> enabled.run()); enabled.run();
        // The action given here does nothing; saving is wired by the listener added below.
        JButton save = WorkspaceUi.action("Save credit settings", "customerCreditSave", true, () -> {});
        dialog.footer.add(save);
        save.addActionListener(event -> {
            ObjectNode body = Json.MAPPER.createObjectNode();
            try {
                // Blank fields become zero instead of errors, so turning credit off with empty
                // fields still saves; non-numeric text throws and lands in the catch.
                BigDecimal max = amount.getText().trim().isBlank() ? BigDecimal.ZERO : new BigDecimal(amount.getText().trim());
                int period = days.getText().trim().isBlank() ? 0 : Integer.parseInt(days.getText().trim());
                // Negative values are always rejected, and a zero limit or a period under one day
                // is accepted only while credit is off; for example, active with limit 500 and
                // period 0 fails, but inactive with 0 and 0 passes.
                if (max.signum() < 0 || period < 0 || active.isSelected() && (max.signum() == 0 || period < 1))
                    throw new IllegalArgumentException("Enter a positive credit limit and at least one day.");
                body.put("active", active.isSelected()).put("max_credit", max).put("credit_period", period)
                    .put("store_reminder", storeReminder.isSelected()).put("customer_reminder", customerReminder.isSelected());
            } catch (Exception invalid) {
                // Every parse or rule error shows the same message and returns before anything is
                // locked or sent.
                dialog.message.setText("Enter a valid positive limit and whole number of days when credit is allowed."); return;
            }
            // The body, fields and Save are locked before the request starts, so a second click
            // cannot send the settings twice.
            dialog.busy(true); CustomerUi.freeze(dialog.body, true); save.setEnabled(false); dialog.message.setText("Saving credit settings…");
            WorkspaceUi.background(dialog.message, () -> service.credit(customer, stats, body), result -> {
                // The details screen stores this result as its new stats.
                dialog.busy(false); dialog.dispose(); saved.accept(result);
            }, failure -> {
                dialog.busy(false); dialog.message.setText(failure.getMessage());
                // Only a definitive failure lets the user retry; otherwise the save may have gone through.
                if (failure instanceof OperationException operation && operation.definitive()) {
                    CustomerUi.freeze(dialog.body, false); enabled.run(); save.setEnabled(true);
                } else dialog.message.append(" Close and refresh the summary before trying again.");
            });
        });
        dialog.show(owner, 650);
    }
}
