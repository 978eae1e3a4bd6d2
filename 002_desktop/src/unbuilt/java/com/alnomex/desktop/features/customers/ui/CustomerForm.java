/*
 * Builds an add or edit form for a customer, with one text field per key in
 * CustomerRecord.EDITABLE, and saves the trimmed values on a background task. A save that fails
 * without a definitive outcome keeps a copy of what was sent. The next press of the save button
 * then looks up what the server stored, by id or by a contact search, instead of submitting again.
 * baseline is called once the fields exist and again after each confirmed save.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JTextField;

/** Add/edit form for a customer's editable contact fields. */
final class CustomerForm extends CustomerEditor {
    /**
     * Null means create mode. It picks the titles, the empty starting text, the button label and
     * how checkSaved finds the stored record.
     */
    private final CustomerRecord original;
    /**
     * Insertion order follows CustomerRecord.EDITABLE, so values() writes keys in that order.
     */
    private final LinkedHashMap<String, JTextField> fields = new LinkedHashMap<>();
    /**
     * Set only after a save whose outcome is unknown. While it is set, save runs checkSaved and
     * busy keeps every field read-only.
     */
    private ObjectNode uncertain;

    CustomerForm(CustomersWorkspace workspace, CustomerRecord original) {
        super(workspace, original == null ? "New customer" : "Edit customer",
                original == null ? "A name and one contact are all you need to get started." : original.name(), "customerForm");
        this.original = original;
        Theme.add(form, Theme.label("Customer information", 18, Theme.INK, true));
        Theme.gap(form, 8);
        Theme.add(form, RecordUi.copy("Use the contact details your customer shares with you. Email or phone is required; both are welcome.",
                13, RecordUi.SECONDARY));
        Theme.gap(form, 22);
        // Labels are matched to EDITABLE by index, so EDITABLE must hold at most six keys, in this
        // order.
        String[] labels = {"First name *", "Last name", "Email address", "Phone number", "Instagram", "Twitter / X"};
        WorkspaceUi.Grid grid = new WorkspaceUi.Grid(320, 86, 16);
        for (int i = 0; i < CustomerRecord.EDITABLE.size(); i++) {
            String key = CustomerRecord.EDITABLE.get(i);
            JTextField field = CustomerUi.field("customerField-" + key, original == null ? "" : original.text(key));
            fields.put(key, field);
            CustomerUi.gridField(grid, labels[i], field);
        }
        Theme.add(form, grid);
        // Runs after the fields are filled, so the loaded values count as the unchanged state.
        baseline();
        save.setText(original == null ? "Create customer" : "Save changes");
    }

    private ObjectNode values() {
        ObjectNode out = Json.MAPPER.createObjectNode();
        // Every field is written, even when blank. An untouched optional field is sent as "".
        fields.forEach((key, field) -> out.put(key, field.getText().trim()));
        return out;
    }

    /**
     * Field initializers run after the superclass constructor, so fields is still null if snapshot
     * is called during that constructor. It returns "" in that case.
     */
    @Override String snapshot() { return fields == null ? "" : values().toString(); }

    @Override void save() {
        // A second press after an uncertain failure only checks the result, so a record that may
        // already exist is not created twice.
        if (uncertain != null) { checkSaved(); return; }
        ObjectNode body = values();
        // A validation failure is shown at once and no request is sent.
        try { CustomerRecord.validate(body); }
        catch (Exception e) { error(e); return; }
        busy(true);
        message.setText("Saving customer…");
        WorkspaceUi.background(message, () -> service.save(operationId, original, body), saved -> {
            // The form may have closed while the request ran. In that case nothing on it is
            // touched.
            if (closed) return;
            busy(false); baseline(); workspace.savedCustomer(saved);
        }, e -> {
            if (closed) return;
            // Keep the submitted details when the outcome of the save is unknown.
            if (!(e instanceof IllegalArgumentException) && !(e instanceof OperationException op && op.definitive())) {
                // A deep copy, so the kept body is separate from the node that was sent.
                uncertain = body.deepCopy();
            }
            // busy(false) runs after uncertain is set, so the fields stay read-only.
            busy(false); workspace.changed(); error(e);
            if (uncertain != null) {
                save.setText("Check saved customer");
                message.append(" The save may have completed. These submitted details are kept for checking its result before creating or updating again.");
            }
        });
    }

    /**
     * Fields are editable only when no work is running and no uncertain save is pending.
     */
    @Override void busy(boolean value) { super.busy(value); fields.values().forEach(f -> f.setEditable(!value && uncertain == null)); }

    private void checkSaved() {
        ObjectNode submitted = uncertain.deepCopy();
        busy(true); message.setText("Checking saved customer…");
        WorkspaceUi.background(message, () -> {
            // In edit mode the record is re-read by its known id.
            if (original != null) return service.detail(original.id());
            String search = Json.text(submitted, "email", Json.text(submitted, "phone"));
            if (search.isBlank()) search = Json.text(submitted, "phone");
            // Only the first 30 results are checked. A match needs an exact equality between the
            // record's editable values and the submitted ones, and exactly one match counts as
            // confirmed.
            List<CustomerRecord> duplicates = service.list(new CustomerQuery(search, 0, 30), false).rows().stream()
                    .filter(c -> c.editable().equals(submitted)).toList();
            if (duplicates.size() != 1) throw new IllegalStateException(
                    "A matching save could not be confirmed. Return to Customers and search the contact details before adding another record.");
            return service.detail(duplicates.get(0).id());
        }, saved -> {
            if (closed) return;
            busy(false);
            // Even a found record is accepted only when its stored values equal the kept
            // submission. Otherwise the draft is left unsaved and the user is told to review.
            if (saved.editable().equals(submitted)) { baseline(); workspace.savedCustomer(saved); }
            else message.setText("The saved profile differs from this draft. Return to the customer and review it before making another change.");
        }, e -> { if (!closed) { busy(false); error(e); } });
    }
}
