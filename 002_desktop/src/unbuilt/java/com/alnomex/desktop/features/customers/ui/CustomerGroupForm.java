/*
 * Creates a group or edits its name and description, saving the trimmed text on a background task.
 * After a successful save the workspace goes back. A new group then has its detail screen opened
 * using the id returned by the service. When a failure leaves the outcome unknown, the save button
 * is disabled for the rest of this form's life, so a second group cannot be created by retrying.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import javax.swing.JTextField;

/** Creates or edits only a group’s name and description; members are edited separately. */
final class CustomerGroupForm extends CustomerEditor {
    /**
     * Null means create mode. The value is passed to saveGroup as is.
     */
    private final JsonNode original;
    private final JTextField name, description;

    CustomerGroupForm(CustomersWorkspace workspace, JsonNode original) {
        super(workspace, original == null ? "New customer group" : "Edit group",
                original == null ? "Give this group a clear purpose. Choose its customers after saving." : Json.text(original, "group_name"), "customerGroupForm");
        this.original = original;
        name = CustomerUi.field("customerGroupName", original == null ? "" : Json.text(original, "group_name"));
        description = CustomerUi.field("customerGroupDescription", original == null ? "" : Json.text(original, "description"));
        RecordUi.field(form, "Group name *", name); RecordUi.field(form, "Description *", description);
        baseline(); save.setText(original == null ? "Create group" : "Save changes");
    }

    /**
     * Compares raw, untrimmed text, so adding spaces alone counts as a change.
     */
    @Override String snapshot() { return name.getText() + "\n" + description.getText(); }
    @Override void save() {
        // Trimmed values go straight to the service. Any rejection comes back through the error
        // handler below.
        ObjectNode body = Json.MAPPER.createObjectNode().put("group_name", name.getText().trim()).put("description", description.getText().trim());
        busy(true); message.setText("Saving group…");
        WorkspaceUi.background(message, () -> service.saveGroup(operationId, original, body), saved -> {
            if (closed) return; busy(false); baseline(); workspace.changedBack();
            // Only a new group needs its id from the response to open its detail screen.
            if (original == null) workspace.group(Json.text(saved, "id"));
        }, e -> {
            if (closed) return; busy(false); workspace.changed(); error(e);
            // IllegalArgumentException and a definitive OperationException mean nothing was saved,
            // so only other failures disable saving.
            if (!(e instanceof IllegalArgumentException) && !(e instanceof OperationException op && op.definitive())) {
                save.setEnabled(false); message.append(" This save may have completed. Return to Groups and refresh before creating another group.");
            }
        });
    }
}
