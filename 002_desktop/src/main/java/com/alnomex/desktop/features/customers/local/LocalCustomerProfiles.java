/*
 * Creates and updates customer rows in the local store database as part of a caller's change set.
 * `createForCheckout` copies four contact fields from the request and hands them to `save` with no
 * original row. `save` trims and validates the editable fields, checks that the stored row still
 * matches what the user opened, and rejects an email or phone already used by another customer in
 * the same business and app. It then inserts a row with default counters or updates the existing
 * one. It returns the row reloaded with its groups.
 */
package com.alnomex.desktop.features.customers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.util.List;

public final class LocalCustomerProfiles {
    private LocalCustomerProfiles() {}

    public static JsonNode createForCheckout(LocalChanges change, LocalAccountScope scope,
                                             AccessPolicy access, ObjectNode fields, long channelId) throws Exception {
        // The role check runs before anything is read or built.
        if (!access.retail()) {
            throw new IllegalArgumentException("Your current role cannot create a checkout customer.");
        }
        ObjectNode values = Json.MAPPER.createObjectNode();
        // Only these four keys are taken from the request; any other keys are left behind.
        for (String key : List.of("first_name", "last_name", "email", "phone")) {
            values.put(key, Json.text(fields, key));
        }
        // A null original tells `save` to insert a new row.
        return save(change, scope, access, null, values, channelId);
    }

    static JsonNode save(LocalChanges change, LocalAccountScope scope, AccessPolicy access,
                         JsonNode original, JsonNode fields, Long channelId) throws Exception {
        ObjectNode values = Json.MAPPER.createObjectNode();
        for (String field : CustomerRecord.EDITABLE) values.put(field, Json.text(fields, field).trim());
        CustomerRecord.validate(values);
        JsonNode source = original == null ? Json.MAPPER.nullNode() : original;
        // A null or JSON-null original means create; otherwise its id goes through
        // `LocalCustomerQueries.id`, which rejects non-numeric and zero ids.
        Long customerId = source.isNull() ? null : Long.valueOf(LocalCustomerQueries.id(Json.text(source, "id")));
        if (customerId != null) {
            CustomerRecord current = new CustomerRecord(LocalCustomerQueries.customer(change.connection, scope, customerId.toString()));
            if (current.system()) throw new IllegalArgumentException("This system customer cannot be edited here.");
            // This is an optimistic concurrency check: every editable field of the row as the user
            // opened it must equal the stored value, or the save fails with a conflict.
            LocalCustomerQueries.unchanged(current.editable(), new CustomerRecord(source).editable(),
                    CustomerRecord.EDITABLE, "This profile changed. Reopen it before saving.");
        }
        // Email and phone must be unique among the store's customers.
        for (String contact : List.of("email", "phone")) {
            if (Json.text(values, contact).isBlank()) continue;
            // Email is matched case-insensitively against the trimmed stored value; phone is
            // matched exactly after trimming the stored value only.
            String expression = contact.equals("email") ? "LOWER(TRIM(email))=LOWER(?)" : "TRIM(phone)=?";
            ArrayNode duplicates = LocalRows.query(change.connection,
                    "SELECT id FROM account.customers WHERE business_code=? AND app_id=? AND " + expression,
                    scope.businessCode(), scope.appId(), Json.text(values, contact));
            for (JsonNode found : duplicates) {
                // On update, the customer's own row is skipped, so saving an unchanged email or
                // phone passes.
                if (customerId != null && found.path("id").asLong() == customerId) continue;
                throw new IllegalArgumentException("Another customer with this " + contact + " already exists. Search the directory first.");
            }
        }
        values.put("updated_at", change.now);
        if (customerId == null) {
            // New rows start active, registered from the desktop by the current actor, unverified,
            // with all counters at zero; a non-numeric actor id makes `parseLong` throw.
            values.put("business_code", scope.businessCode()).put("app_id", scope.appId())
                    .put("app_role", "customer").put("status", "active").put("created_at", change.now)
                    .put("reg_channel", "desktop").put("registered_by", Long.parseLong(access.snapshot().actorId()))
                    .put("registered_by_role", access.role()).put("email_verified", false)
                    .put("phone_verified", false).put("active_purchase_count", 0)
                    .put("current_reward_points", 0).put("total_purchase_count", 0L)
                    .put("total_reward_points", 0L);
            if (channelId != null) values.put("channel_id", channelId);
            // `create` returns the new id, which the reload below needs.
            customerId = change.create(LocalRecordWriter.Table.CUSTOMER, values);
        } else {
            change.update(LocalRecordWriter.Table.CUSTOMER, customerId, values);
        }
        // The reload returns stored columns that this method did not set, along with the
        // customer's groups.
        return LocalCustomerQueries.customer(change.connection, scope, customerId.toString());
    }
}
