/*
 * Builds and runs a modal dialog that edits a customer's credit terms: whether credit is allowed,
 * the limit, the repayment period in days, and two reminder flags. It is prefilled from the
 * summary stats that the details screen already loaded. On save the input is validated and sent to
 * the service's credit call on a background task. Success closes the dialog and passes the
 * returned stats to the caller's callback. On failure the error is shown, and the form is unlocked
 * only when the exception reports a definitive failure.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Modal workflow for saving customer credit limit, repayment term, and reminders.
 */
final class CustomerCreditDialog {
private static final String PREFIX = "customers.customerCreditDialog.";
private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }

    /**
     * Returns without showing anything when stats is null or lacks has_credit_record, because
     * every default below depends on that flag.
     */
    static void open(JComponent owner, CustomerOperations service, CustomerRecord customer, JsonNode stats, Consumer<JsonNode> saved) {
        if (stats == null || !stats.has("has_credit_record")) return;
        RecordUi.Dialog dialog = new RecordUi.Dialog(owner, ui("creditSettings"), ui("customerCurrency", Map.of("value1", customer.nameText(),"value2", Money.unit(service.context().store().currency()))), "customerCreditDialog");
        boolean exists = stats.path("has_credit_record").asBoolean();
        // With no saved record the box starts checked, so a first limit is active by default;
        // otherwise it mirrors the saved allow_credit.
        JCheckBox active = new JCheckBox("", !exists || stats.path("allow_credit").asBoolean());
        LocalizedText.text(active, ui("allowCredit"));
        active.setName("customerCreditActive"); Theme.add(dialog.body, active);
        Theme.gap(dialog.body, 12);
        Theme.add(dialog.body, LocalizedText.copy(ui(exists ? "pauseCreditWithoutLosingTheSavedLimitPeriodOrReminder" : "noCustomerLimitIsCurrentlySetSaveALimitOr"), 13, RecordUi.SECONDARY, false));
        Theme.gap(dialog.body, 18);
        // Limit and period start empty for a customer without a saved record, instead of echoing
        // whatever the stats hold.
        JTextField amount = CustomerUi.field("customerCreditAmount", exists ? Json.text(stats, "max_credit") : "");
        JTextField days = CustomerUi.field("customerCreditDays", exists ? Json.text(stats, "credit_period") : "");
        RecordUi.field(dialog.body, ui("creditLimit", Map.of("value1", Money.symbol(service.context().store().currency()))), amount);
        RecordUi.field(dialog.body, ui("creditPeriodDays"), days);
        JCheckBox storeReminder = new JCheckBox("", stats.path("store_reminder").asBoolean());
        JCheckBox customerReminder = new JCheckBox("", stats.path("customer_reminder").asBoolean());
        LocalizedText.text(storeReminder, ui("remindTheStore")); LocalizedText.text(customerReminder, ui("remindTheCustomer"));
        storeReminder.setName("customerCreditStoreReminder"); customerReminder.setName("customerCreditCustomerReminder");
        Theme.add(dialog.body, storeReminder); Theme.gap(dialog.body, 8); Theme.add(dialog.body, customerReminder); Theme.gap(dialog.body, 8);
        Theme.add(dialog.body, LocalizedText.copy(ui("theseAreSavedReminderPreferencesSavingDoesNotSendA"), 12, RecordUi.SECONDARY, false));
        // Limit and period are editable only while credit is allowed; it runs once now so the
        // initial state matches the checkbox, and again after a definitive failure re-enables the
        // form.
        Runnable enabled = () -> { amount.setEnabled(active.isSelected()); days.setEnabled(active.isSelected()); };
        active.addActionListener(e -> enabled.run()); enabled.run();
        // The action given here does nothing; the save logic is attached as a separate listener
        // below.
        JButton save = LocalizedText.action(ui("saveCreditSettings"), "customerCreditSave", true, () -> {}); dialog.footer.add(save);
        // A one-element array lets the lambdas replace the current message, and the message label
        // renders whichever entry is current through the supplier.
        UiText[] feedback = {UiText.literal("")};
        LocalizedText.text(dialog.message, () -> feedback[0].render());
        save.addActionListener(e -> {
            var body = Json.MAPPER.createObjectNode();
            try {
                // Blank fields count as zero, so unchecked credit with both fields empty saves a
                // limit of 0 and a period of 0.
                BigDecimal max = amount.getText().trim().isBlank() ? BigDecimal.ZERO : new BigDecimal(amount.getText().trim());
                int period = days.getText().trim().isBlank() ? 0 : Integer.parseInt(days.getText().trim());
                // Negative values are always rejected; active credit also needs a positive limit
                // and at least one day, e.g. limit 500 with period 0 fails. Parse errors such as
                // "2.5" days land in the same catch.
                if (max.signum() < 0 || period < 0 || (active.isSelected() && (max.signum() == 0 || period < 1))) throw new IllegalArgumentException();
                body.put("active", active.isSelected()).put("max_credit", max).put("credit_period", period)
                    .put("store_reminder", storeReminder.isSelected()).put("customer_reminder", customerReminder.isSelected());
            } catch (Exception ex) { feedback[0] = ui("enterAValidPositiveLimitAndWholeNumberOfDays"); dialog.message.setText(feedback[0].render()); return; }
            // The form and button are locked before the request starts, so a second save cannot be
            // sent while one is pending.
            dialog.busy(true); CustomerUi.freeze(dialog.body, true); save.setEnabled(false); feedback[0] = ui("savingCreditSettings"); dialog.message.setText(feedback[0].render());
            // A definitive OperationException restores the form and the enable rule; any other
            // error keeps it frozen and appends advice to close and refresh, because the saved
            // state is then uncertain.
            WorkspaceUi.background(dialog.message, () -> service.credit(customer, stats, body), result -> { dialog.busy(false); dialog.dispose(); saved.accept(result); }, ex -> { dialog.busy(false); feedback[0] = UiText.literal(ex.getMessage()); dialog.message.setText(feedback[0].render()); if (ex instanceof OperationException failure && failure.definitive()) { CustomerUi.freeze(dialog.body, false); enabled.run(); save.setEnabled(true); } else { feedback[0] = ui("failureRefresh", Map.of("value1", feedback[0], "value2", ui("closeAndRefreshTheSummaryBeforeTryingAgain"))); dialog.message.setText(feedback[0].render()); } });
        });
        dialog.show(owner, 650);
    }
}
