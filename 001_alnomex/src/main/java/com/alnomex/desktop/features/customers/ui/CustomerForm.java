/*
 * Edits one customer through a text field for each key in CustomerRecord.EDITABLE. It validates
 * the trimmed values and saves them in the background through the service. Some failures leave the
 * outcome unknown: those that are neither an IllegalArgumentException nor a definitive
 * OperationException. In that case the submitted values are kept in `uncertain`, the fields turn
 * read-only and save becomes a check action. checkSaved then accepts the save only if the stored
 * editable values equal the submitted ones exactly.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

/** Creates and edits one customer. */
final class CustomerForm extends CustomerEditor {
    private static final String PREFIX = "customers.customerForm.";
    /**
     * Null means the form creates a customer. Otherwise it prefills the fields, selects the edit
     * titles and is passed to the service save.
     */
    private final CustomerRecord original;
    /**
     * Insertion order follows EDITABLE, so values() and every snapshot list the keys in the same
     * order and compare reliably as strings.
     */
    private final LinkedHashMap<String, JTextField> fields = new LinkedHashMap<>();
    /**
     * Non-null only after a save with an unknown outcome. It holds the exact values sent and
     * switches save into checking mode.
     */
    private ObjectNode uncertain;

    CustomerForm(CustomersWorkspace workspace, CustomerRecord original) {
        super(workspace,
                ui(original == null ? "newCustomer" : "editCustomer"),
                original == null ? ui("aNameAndOneContactAreAllYouNeedTo") : original.nameText(),
                "customerForm");
        this.original = original;
        Theme.add(form, LocalizedText.label(PREFIX + "customerInformation", 18, Theme.INK, true));
        Theme.gap(form, 8);
        Theme.add(form, LocalizedText.copy(ui("useTheContactDetailsYourCustomerSharesWith"
                + "YouEmail"), 13, RecordUi.SECONDARY, false));
        Theme.gap(form, 22);
        // Read by the same index as EDITABLE, so it needs at least as many entries, in the same
        // order.
        String[] labels = {"firstName", "lastName", "emailAddress", "phoneNumber", "instagram", "twitterX"};
        WorkspaceUi.Grid grid = new WorkspaceUi.Grid(320, 86, 16);
        for (int i = 0; i < CustomerRecord.EDITABLE.size(); i++) {
            String k = CustomerRecord.EDITABLE.get(i);
            JTextField t = CustomerUi.field("customerField-" + k,
                    original == null ? "" : original.text(k));
            fields.put(k, t);
            CustomerUi.gridField(grid, ui(labels[i]), t);
        }
        Theme.add(form, grid);
        baseline();
        // The label is computed from state: "check saved customer" while uncertain, "create" for a
        // new customer, "save changes" otherwise.
        LocalizedText.text(save, () -> ui(uncertain != null ? "checkSavedCustomer"
                : original == null ? "createCustomer" : "saveChanges").render());
    }

    private ObjectNode values() {
        ObjectNode n = Json.MAPPER.createObjectNode();
        fields.forEach((k, t) -> n.put(k, t.getText().trim()));
        return n;
    }

    /**
     * Returns empty while `fields` is still null, which happens if this is called before this
     * subclass's field initializers have run.
     */
    @Override String snapshot() { return fields == null ? "" : values().toString(); }

    @Override void save() {
        if (uncertain != null) {
            checkSaved();
            return;
        }
        ObjectNode n = values();
        try {
            // Validation failures surface as exception messages, which validation() turns into
            // localized keys; nothing is sent to the service.
            CustomerRecord.validate(n);
        } catch (Exception ex) {
            message(validation(ex.getMessage()));
            return;
        }
        busy(true);
        message(ui("savingCustomer"));
        // On success the baseline is reset before handing the record to the workspace, so leaving
        // the form does not ask about unsaved changes.
        WorkspaceUi.background(message, () -> service.save(operationId, original, n), saved -> {
            if (closed) return;
            busy(false);
            baseline();
            workspace.savedCustomer(saved);
        }, ex -> {
            if (closed) return;
            // Validation errors and definitive operation failures mean nothing was stored. Any
            // other error, such as a lost connection, might have saved the record.
            if (!(ex instanceof IllegalArgumentException)
                    && !(ex instanceof OperationException operation && operation.definitive()))
                uncertain = n.deepCopy();
            busy(false);
            workspace.changed();
            // This must run before the uncertain message below, which reads the error text back
            // from `message` and appends the explanation.
            error(ex);
            if (uncertain != null) {
                save.setText(ui("checkSavedCustomer").render());
                message(ui("failureUncertain", Map.of("value1", message.getText(),
                        "value2", ui("theSaveMayHaveCompletedTheseSubmittedDetailsAreKept"))));
            }
        });
    }

    @Override void busy(boolean value) {
        super.busy(value);
        // Fields stay read-only while an unknown outcome is pending, even when not busy, so the
        // kept submission cannot drift from what was sent.
        fields.values().forEach(t -> t.setEditable(!value && uncertain == null));
    }

    private void checkSaved() {
        ObjectNode intended = uncertain.deepCopy();
        busy(true);
        message(ui("checkingSavedCustomer"));
        WorkspaceUi.background(message, () -> {
            // An existing customer is re-read by id. Only new customers need the search below.
            if (original != null) return service.detail(original.id());
            // The search uses the email, falling back to the phone. With an empty email and phone
            // "+44…", the needle becomes the phone.
            String needle = Json.text(intended, "email", Json.text(intended, "phone"));
            if (needle.isBlank()) needle = Json.text(intended, "phone");
            var page = service.list(new CustomerQuery(needle, 0, 30), false);
            List<CustomerRecord> found = page.rows().stream().filter(c -> c.editable().equals(intended)).toList();
            // Zero or several exact matches count as unconfirmed. The error handler maps this
            // exception to the "could not be confirmed" message instead of the generic error.
            if (found.size() != 1) throw new IllegalStateException();
            return service.detail(found.get(0).id());
        }, fresh -> {
            if (closed) return;
            busy(false);
            // Even a record found by id counts as saved only if its editable values equal the
            // submitted ones.
            if (fresh.editable().equals(intended)) {
                baseline();
                workspace.savedCustomer(fresh);
            } else message(ui("theSavedProfileDiffersFromThisDraftReturnToThe"));
        }, ex -> {
            if (closed) return;
            busy(false);
            if (ex instanceof IllegalStateException) message(ui("aMatchingSaveCouldNotBeConfirmedReturnToCustomers"));
            else error(ex);
        });
    }

    /**
     * Maps the known English validator messages to translation keys. Any other message falls
     * through to the field-length key.
     */
    private static UiText validation(String value) {
        return UiText.key("customers.customerRecord." + switch (value) {
            case "Enter the customer's first name." -> "enterTheCustomerSFirstName";
            case "Add an email address or phone number so this customer can be found again." ->
                    "addAnEmailAddressOrPhoneNumberSoThisCustomer";
            case "Enter a valid email address." -> "enterAValidEmailAddress";
            case "Enter a valid phone number, including the country code when available." ->
                    "enterAValidPhoneNumberIncludingTheCountryCodeWhen";
            default -> "keepEachFieldUnder251Characters";
        });
    }

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> arguments) { return UiText.key(PREFIX + suffix, arguments); }
}
