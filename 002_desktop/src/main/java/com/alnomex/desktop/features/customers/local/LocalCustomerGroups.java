/*
 * Manages customer groups and their membership rows in the local database, limited to one business
 * code and app id. group loads a group together with the ids of its in-scope members, and it is
 * also the existence check for save, membership and delete. Edits and deletes pass the loaded
 * copy, so LocalCustomerQueries.unchanged can reject a group whose name or description changed in
 * the meantime. Membership changes write the join table directly and record each row through
 * LocalChanges.mark under a customer:group key.
 */
package com.alnomex.desktop.features.customers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

final class LocalCustomerGroups {
    /**
     * Lists groups ordered case-insensitively by name, then by id. Each group's customer_count
     * counts only members whose customer row shares the group's business code and app id.
     */
    static ArrayNode all(Connection c, LocalAccountScope scope) throws Exception {
        return LocalRows.query(c, """
                SELECT g.*,(SELECT COUNT(*) FROM account.customer_customer_group m
                JOIN account.customers c ON c.id=m.customer_id AND c.business_code=g.business_code AND c.app_id=g.app_id
                WHERE m.customer_group_id=g.id) AS customer_count
                FROM account.customer_groups g WHERE g.business_code=? AND g.app_id=?
                ORDER BY LOWER(g.group_name),g.id""", scope.businessCode(), scope.appId());
    }

    static ObjectNode group(Connection c, LocalAccountScope scope, String groupId) throws Exception {
        ObjectNode group = LocalRows.one(c, "SELECT * FROM account.customer_groups WHERE id=? AND business_code=? AND app_id=?",
                LocalCustomerQueries.id(groupId), scope.businessCode(), scope.appId());
        if (group == null) throw LocalCustomerQueries.missing("This group is no longer available in this store.");
        ArrayNode members = LocalRows.query(c, """
                SELECT m.customer_id FROM account.customer_customer_group m
                JOIN account.customers c ON c.id=m.customer_id
                WHERE m.customer_group_id=? AND c.business_code=? AND c.app_id=? ORDER BY m.customer_id""",
                LocalCustomerQueries.id(groupId), scope.businessCode(), scope.appId());
        // Adds the member ids as a customers array and sets customer_count to that array's length.
        ArrayNode ids = group.putArray("customers");
        members.forEach(row -> ids.add(row.path("customer_id")));
        group.put("customer_count", members.size());
        return group;
    }

    static JsonNode save(LocalChanges c, LocalAccountScope scope, JsonNode supplied, ObjectNode body) throws Exception {
        // Both fields are trimmed before the 1 to 250 character check, so a name made only of
        // spaces is rejected as empty.
        String name = Json.text(body, "group_name").trim(), description = Json.text(body, "description").trim();
        if (name.isEmpty() || name.length() > 250 || description.isEmpty() || description.length() > 250)
            throw new IllegalArgumentException("Add a name and description, each up to 250 characters.");
        Long id = supplied == null ? null : LocalCustomerQueries.id(Json.text(supplied, "id"));
        if (id != null) LocalCustomerQueries.unchanged(group(c.connection, scope, id.toString()), supplied,
                List.of("group_name", "description"), "This group changed. Reopen it before saving.");
        // Names are unique per store, ignoring case. With group 4 named VIP, creating vip fails,
        // while renaming group 4 itself to Vip passes because its own id is skipped.
        for (JsonNode row : LocalRows.query(c.connection,
                "SELECT id FROM account.customer_groups WHERE business_code=? AND app_id=? AND LOWER(group_name)=LOWER(?)",
                scope.businessCode(), scope.appId(), name))
            if (id == null || row.path("id").asLong() != id)
                throw new IllegalArgumentException("A group with this name already exists.");
        // updated_at is set on every save; created_at and the scope columns are added only when
        // creating.
        ObjectNode values = Json.MAPPER.createObjectNode().put("group_name", name).put("description", description)
                .put("updated_at", c.now);
        if (id == null) {
            values.put("created_at", c.now).put("business_code", scope.businessCode()).put("app_id", scope.appId());
            id = c.create(LocalRecordWriter.Table.CUSTOMER_GROUP, values);
        } else c.update(LocalRecordWriter.Table.CUSTOMER_GROUP, id, values);
        // Re-reads the group so the result carries the member list and count.
        return group(c.connection, scope, id.toString());
    }

    static void membership(LocalChanges c, LocalAccountScope scope, String groupId, Collection<String> ids, boolean assign) throws Exception {
        // Resolves the group first, so a missing group fails before any customer is checked.
        group(c.connection, scope, groupId);
        // The 1 to 10,000 limit applies to the list as given, before duplicates are removed.
        if (ids.isEmpty() || ids.size() > 10_000) throw new IllegalArgumentException("Select between 1 and 10,000 customers.");
        LinkedHashSet<String> unique = new LinkedHashSet<>(ids);
        // All customers are looked up in a separate pass, ahead of any insert or delete.
        for (String customerId : unique) LocalCustomerQueries.customer(c.connection, scope, customerId);
        for (String customerId : unique) {
            ObjectNode existing = LocalRows.one(c.connection, "SELECT customer_id FROM account.customer_customer_group WHERE customer_id=? AND customer_group_id=?",
                    LocalCustomerQueries.id(customerId), LocalCustomerQueries.id(groupId));
            // Adding an existing member or removing a non-member does nothing, so repeating a call
            // neither writes nor marks anything.
            if (assign && existing == null) {
                LocalRows.execute(c.connection, "INSERT INTO account.customer_customer_group(customer_id,customer_group_id) VALUES (?,?)",
                        LocalCustomerQueries.id(customerId), LocalCustomerQueries.id(groupId));
                c.mark("account.customer_customer_group", customerId + ":" + groupId, "CREATE");
            } else if (!assign && existing != null) {
                LocalRows.execute(c.connection, "DELETE FROM account.customer_customer_group WHERE customer_id=? AND customer_group_id=?",
                        LocalCustomerQueries.id(customerId), LocalCustomerQueries.id(groupId));
                c.mark("account.customer_customer_group", customerId + ":" + groupId, "DELETE");
            }
        }
    }

    static void delete(LocalChanges c, LocalAccountScope scope, JsonNode supplied) throws Exception {
        String id = Json.text(supplied, "id");
        ObjectNode fresh = group(c.connection, scope, id);
        // Refuses to delete if the group's name or description differs from the loaded copy.
        LocalCustomerQueries.unchanged(fresh, supplied, List.of("group_name", "description"), "This group changed. Refresh before deleting.");
        // This count covers every join row for the group, without the scope join used by the
        // listings.
        if (LocalRows.one(c.connection, "SELECT COUNT(*) AS total FROM account.customer_customer_group WHERE customer_group_id=?", LocalCustomerQueries.id(id)).path("total").asLong() > 0)
            throw new IllegalArgumentException("This group still has customers. Remove its members before deleting the group.");
        c.delete(LocalRecordWriter.Table.CUSTOMER_GROUP, LocalCustomerQueries.id(id));
    }
}
