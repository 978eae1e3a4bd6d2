/*
 * Reads, saves and deletes a customer's addresses in the local database, scoped by business code
 * and app id. Each operation first resolves the customer through LocalCustomerQueries. For edits
 * and deletes, the caller's loaded copy is compared with the stored row, so a stale copy fails
 * with a conflict. save validates the body, checks the location against saved tables, writes
 * through LocalChanges, keeps a single default address and returns the refreshed list under an
 * addresses key.
 */
package com.alnomex.desktop.features.customers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerAddressDocument;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

final class LocalCustomerAddresses {
    /**
     * Looks up the customer in scope, then returns its addresses with the default first and the
     * rest by id.
     */
    static ArrayNode all(Connection c, LocalAccountScope scope, String customerId) throws Exception {
        LocalCustomerQueries.customer(c, scope, customerId);
        return LocalRows.query(c, """
                SELECT * FROM account.customer_addresses
                WHERE customer_id=? AND business_code=? AND app_id=? ORDER BY is_default DESC,id""",
                LocalCustomerQueries.id(customerId), scope.businessCode(), scope.appId());
    }

    /**
     * Finds the stored row whose id text matches the supplied node. If LocalCustomerQueries.same
     * rejects that match, it raises CONFLICT. If no row matches, it raises the missing-address
     * error.
     */
    static ObjectNode existing(Connection c, LocalAccountScope scope, String customerId, JsonNode supplied) throws Exception {
        for (JsonNode row : all(c, scope, customerId)) {
            if (!Json.text(row, "id").equals(Json.text(supplied, "id"))) continue;
            if (!LocalCustomerQueries.same(row, supplied)) throw new OperationException(
                    OperationException.Reason.CONFLICT, "This address changed. Refresh and reopen it before saving.");
            return (ObjectNode) row;
        }
        throw LocalCustomerQueries.missing("This address is no longer available for the customer.");
    }

    static JsonNode save(LocalChanges c, LocalAccountScope scope, String customerId, JsonNode supplied, ObjectNode body) throws Exception {
        LocalCustomerQueries.customer(c.connection, scope, customerId);
        // For an edit, confirms that the supplied copy still matches storage before anything is
        // written.
        if (supplied != null) existing(c.connection, scope, customerId, supplied);
        ObjectNode values = CustomerAddressDocument.payload(body);
        // The id is dropped from the written values; for an edit, the target id is taken from
        // supplied instead.
        values.remove("id");
        for (String name : List.of("first_name", "phone", "address", "city", "country_code", "region_code"))
            if (Json.text(values, name).isBlank()) throw new IllegalArgumentException("Complete the recipient, phone, street, city, country and state / region.");
        var contact = new OrderRecord.Contact("", Json.text(values, "phone"));
        if (!contact.smsAllowed(false)) throw new IllegalArgumentException("Enter a valid recipient phone number.");
        // Each listed field is checked against its limit and its text form is written back, so an
        // address of 401 characters fails while one of 400 passes.
        for (var limit : List.of(Map.entry("first_name", 200), Map.entry("last_name", 200), Map.entry("phone", 200),
                Map.entry("alt_phone", 200), Map.entry("address", 400), Map.entry("city", 200),
                Map.entry("post_code", 200), Map.entry("landmark", 200))) {
            String value = Json.text(values, limit.getKey());
            if (value.length() > limit.getValue()) throw new IllegalArgumentException("Keep " + limit.getKey().replace('_', ' ')
                    + " within " + limit.getValue() + " characters.");
            values.put(limit.getKey(), value);
        }
        validateLocation(c.connection, values, supplied);
        // Stores is_default as a plain boolean, whatever form the body gave it in.
        values.put("is_default", values.path("is_default").asBoolean());
        long id;
        if (supplied == null) {
            values.put("customer_id", LocalCustomerQueries.id(customerId)).put("app_id", scope.appId())
                    .put("business_code", scope.businessCode());
            id = c.create(LocalRecordWriter.Table.CUSTOMER_ADDRESS, values);
        } else {
            id = LocalCustomerQueries.id(Json.text(supplied, "id"));
            c.update(LocalRecordWriter.Table.CUSTOMER_ADDRESS, id, values);
        }
        // Keeps a single default. For example, if address 3 is the default and address 7 is saved
        // as default, address 3 is updated to false. The list is re-read after the write, so a
        // newly created id is present and is skipped.
        if (values.path("is_default").asBoolean())
            for (JsonNode row : all(c.connection, scope, customerId))
                if (row.path("id").asLong() != id && row.path("is_default").asBoolean())
                    c.update(LocalRecordWriter.Table.CUSTOMER_ADDRESS, row.path("id").asLong(),
                            Json.MAPPER.createObjectNode().put("is_default", false));
        ObjectNode result = Json.MAPPER.createObjectNode();
        result.set("addresses", all(c.connection, scope, customerId));
        return result;
    }

    /**
     * If an edit leaves country, region and local area unchanged, the lookups are skipped.
     * Otherwise the region must belong to the country, and a non-blank local area must belong to
     * that region.
     */
    private static void validateLocation(Connection c, JsonNode values, JsonNode supplied) throws Exception {
        var keys = List.of("country_code", "region_code", "local_area_code");
        if (supplied != null && keys.stream().allMatch(key -> Json.text(supplied, key)
                .equals(Json.text(values, key)))) return;
        String country = Json.text(values, "country_code"), region = Json.text(values, "region_code"),
                area = Json.text(values, "local_area_code");
        if (LocalRows.one(c, "SELECT code FROM account.country_regions WHERE code=? AND country_code=?", region, country) == null)
            throw new IllegalArgumentException("Choose a saved region within this country.");
        if (!area.isBlank() && LocalRows.one(c, "SELECT code FROM account.region_local_areas WHERE code=? AND region_code=?", area, region) == null)
            throw new IllegalArgumentException("Choose a saved local area within this region.");
    }

    /**
     * Checks that the supplied copy is current before removing the row by its id.
     */
    static void delete(LocalChanges c, LocalAccountScope scope, String customerId, JsonNode supplied) throws Exception {
        existing(c.connection, scope, customerId, supplied);
        c.delete(LocalRecordWriter.Table.CUSTOMER_ADDRESS, LocalCustomerQueries.id(Json.text(supplied, "id")));
    }
}
