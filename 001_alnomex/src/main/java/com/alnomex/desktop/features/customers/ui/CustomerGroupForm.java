/*
 * Creates a group when `original` is null, or edits that group's name and description. snapshot
 * joins the raw field texts with a newline for the unsaved-changes check. save sends the trimmed
 * values under group_name and description through service.saveGroup. After a successful create it
 * opens the new group by the id in the result; after an edit it only goes back. Failures that may
 * have saved the group disable the save button and tell the user to check the groups list.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.Map;

import javax.swing.JTextField;

final class CustomerGroupForm extends CustomerEditor {
    private static final String PREFIX = "customers.customerGroupForm.";
    private final JsonNode original; private final JTextField name; private final JTextField description;
    CustomerGroupForm(CustomersWorkspace workspace, JsonNode original) {
        super(workspace, ui(original == null ? "newCustomerGroup" : "editGroup"),
                original == null ? ui("giveThisGroupAClearPurposeChooseItsCustomersAfter")
                : UiText.literal(Json.text(original, "group_name")), "customerGroupForm");
        this.original = original; name = CustomerUi.field("customerGroupName",
                original == null ? "" : Json.text(original, "group_name"));
        description = CustomerUi.field("customerGroupDescription",
                original == null ? "" : Json.text(original, "description"));
        RecordUi.field(form, ui("groupName"), name); RecordUi.field(form, ui("description"),
                description); baseline(); LocalizedText.text(save, ui(original == null
                ? "createGroup" : "saveChanges")); }
    /**
     * Uses the untrimmed text, so adding only a trailing space still counts as a change even
     * though save would trim it.
     */
    @Override String snapshot() { return name.getText() + "\n" + description.getText(); }
    @Override void save() { ObjectNode n = Json.MAPPER.createObjectNode().put("group_name",
            name.getText().trim()).put("description", description.getText().trim());
        busy(true); message(ui("savingGroup")); WorkspaceUi.background(message,
                () -> service.saveGroup(operationId, original, n), result -> { if (closed) return;
                    // The baseline resets before navigating, so leaving does not prompt. Only a
                    // create opens the new group, using the id from the result.
                    busy(false); baseline(); workspace.changedBack(); if (original == null)
                        workspace.group(Json.text(result, "id")); }, ex -> {
                    // error(ex) must run before the uncertain message, which reads its text back
                    // from `message`.
                    if (closed) return; busy(false); workspace.changed(); error(ex);
                    if (!(ex instanceof IllegalArgumentException)
                            && !(ex instanceof OperationException operation && operation.definitive())) {
                        // Unlike the customer form, no check is offered: save stays disabled, so
                        // the same values cannot be sent again while the outcome is unknown.
                        save.setEnabled(false); message(ui("failureUncertain", Map.of("value1",
                                message.getText(), "value2",
                                ui("thisSaveMayHaveCompletedReturnToGroupsAndRefresh"))));
                    } }); }
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> arguments) { return UiText.key(PREFIX + suffix, arguments); }
}
