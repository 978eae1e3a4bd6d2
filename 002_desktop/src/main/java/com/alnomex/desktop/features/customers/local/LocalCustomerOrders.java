/*
 * Computes a customer's order totals, credit terms and purchase history from local marketplace
 * tables for one store. stats sums orders with the statuses in ACTIVE for the store currency, then
 * adds the credit qualification row or defaults, and adds USD totals when the store currency
 * differs. purchases pages filtered orders into OrderRecord objects. credit validates and upserts
 * the qualification row, using stats both to detect a stale dialog and to build its return value.
 */
package com.alnomex.desktop.features.customers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalDates;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

final class LocalCustomerOrders {
    /**
     * SQL IN list of the order statuses included in both totals and purchase history; it is
     * spliced into the query text rather than bound.
     */
    static final String ACTIVE = "('NEW','CONFIRMED','PROCESSING','SHIPPED','PACKAGED','DELIVERED','CANCELLED')";

    static ObjectNode stats(Connection c, LocalAccountScope scope, String customerId) throws Exception {
        LocalCustomerQueries.customer(c, scope, customerId);
        // Totals are limited to the store's currency, so orders in other currencies are left out
        // of order_total, order_count and outstanding.
        String currency = LocalStoreProfile.read(c, Long.toString(scope.storeId())).currency();
        ObjectNode result = totals(c, scope, customerId, currency);
        // These are the defaults when the customer has no credit qualification row: credit
        // allowed, zero limit and period, and reminders off.
        result.put("has_credit_record", false).put("max_credit", 0).put("credit_period", 0)
                .put("allow_credit", true).put("store_reminder", false).put("customer_reminder", false);
        ObjectNode credit = LocalRows.one(c, """
                SELECT * FROM marketplace.customer_credit_qualifications
                WHERE store_id=? AND customer_id=?""", scope.storeId(), LocalCustomerQueries.id(customerId));
        if (credit != null) {
            // allow_credit mirrors the row's active flag; the limit and period are copied as
            // stored, and the reminders as booleans.
            result.put("has_credit_record", true).put("allow_credit", credit.path("active").asBoolean());
            for (String key : List.of("max_credit", "credit_period")) result.set(key, credit.path(key));
            for (String key : List.of("store_reminder", "customer_reminder"))
                result.put(key, credit.path(key).asBoolean());
        }
        // For a non-USD store, USD-only totals are added under suffixed keys: order_total_usd,
        // order_count_usd and outstanding_usd.
        if (!"USD".equalsIgnoreCase(currency))
            totals(c, scope, customerId, "USD").fields().forEachRemaining(entry ->
                    result.set(entry.getKey() + "_usd", entry.getValue()));
        return result;
    }

    private static ObjectNode totals(Connection c, LocalAccountScope scope, String customerId, String currency) throws Exception {
        // COALESCE makes the sums 0 rather than null for a customer with no matching orders; COUNT
        // is already 0 in that case.
        return LocalRows.one(c, """
                SELECT COALESCE(SUM(total),0) AS order_total,COUNT(*) AS order_count,
                COALESCE(SUM(balance),0) AS outstanding FROM marketplace.orders
                WHERE store_id=? AND customer_id=? AND currency_code=? AND status IN %s""".formatted(ACTIVE),
                scope.storeId(), LocalCustomerQueries.id(customerId), currency);
    }

    static CustomerOperations.Purchases purchases(Connection c, LocalAccountScope scope, String customerId,
                                                  CustomerQuery.Purchases query, Clock clock) throws Exception {
        LocalCustomerQueries.customer(c, scope, customerId);
        // Bind values are appended in the same order as the placeholders added to filter. The
        // count query reuses them before the limit and offset are appended.
        ArrayList<Object> args = new ArrayList<>();
        args.add(scope.storeId());
        args.add(LocalCustomerQueries.id(customerId));
        String filter = " WHERE store_id=? AND customer_id=? AND status IN " + ACTIVE;
        // paid keeps fully settled orders and outstanding keeps those with a positive balance; any
        // other payment value adds no clause.
        if (query.payment().equals("paid")) filter += " AND balance=0";
        if (query.payment().equals("outstanding")) filter += " AND balance>0";
        // A null result from LocalDates.past means no date clause; otherwise created_at must fall
        // in the half-open range from from() up to until().
        LocalDates dates = LocalDates.past(query.period(), query.from(), query.to(), clock, scope.zone());
        if (dates != null) {
            filter += " AND created_at>=? AND created_at<?";
            args.add(dates.from());
            args.add(dates.until());
        }
        long total = LocalRows.one(c, "SELECT COUNT(*) AS total FROM marketplace.orders" + filter, args.toArray())
                .path("total").asLong();
        args.add(query.size());
        // The offset treats page as zero-based, so page 2 with size 25 skips 50 rows; the
        // multiplication is done in long.
        args.add((long) query.page() * query.size());
        ArrayNode rows = LocalRows.query(c,
                "SELECT * FROM marketplace.orders" + filter + " ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?",
                args.toArray());
        ArrayList<OrderRecord> result = new ArrayList<>();
        for (JsonNode row : rows) {
            ObjectNode order = (ObjectNode) row;
            // Copies created_at under createdAt, then decodes each non-blank customer_json,
            // delivery_json and staff_json into an object field, failing on any value that is not
            // a JSON object.
            order.set("createdAt", order.path("created_at"));
            for (String field : List.of("customer", "delivery", "staff")) {
                String raw = Json.text(order, field + "_json");
                if (raw.isBlank()) continue;
                JsonNode decoded = LocalJson.read(raw);
                if (!decoded.isObject())
                    throw new IllegalStateException("A saved order's " + field + " details are invalid.");
                order.set(field, decoded);
            }
            result.add(new OrderRecord(order));
        }
        return new CustomerOperations.Purchases(List.copyOf(result), total, query.page(),
                LocalCustomerQueries.pages(total, query.size()));
    }

    static JsonNode credit(LocalChanges c, LocalAccountScope scope, CustomerRecord supplied, JsonNode loadedStats, ObjectNode body)
            throws Exception {
        // Works from a freshly loaded customer rather than the supplied record.
        CustomerRecord fresh = new CustomerRecord(LocalCustomerQueries.customer(c.connection, scope, supplied.id()));
        if (fresh.system()) throw new IllegalArgumentException("Credit terms cannot be changed for a system customer.");
        LocalCustomerQueries.unchanged(fresh.data, supplied.data, List.of("email", "phone"),
                "The customer's contacts changed. Reopen Credit settings.");
        // Recomputes stats and compares its credit fields with those the dialog loaded, so any
        // change made since the dialog opened is rejected.
        LocalCustomerQueries.unchanged(stats(c.connection, scope, supplied.id()), loadedStats, List.of(
                "has_credit_record", "max_credit", "credit_period", "allow_credit", "store_reminder",
                "customer_reminder"), "Credit settings changed. Reopen this dialog to review them.");
        BigDecimal max = Json.number(body.path("max_credit"));
        // max_credit must parse as a non-negative number, and credit_period must be an integral
        // value that fits in an int.
        if (max == null || max.signum() < 0 || !body.path("credit_period").isIntegralNumber()
                || !body.path("credit_period").canConvertToInt())
            throw new IllegalArgumentException("Enter a valid credit limit and whole number of days.");
        // Active credit with limit 0 or period 0 fails, while inactive credit with 0 and 0 is
        // accepted; a negative period fails either way.
        if (body.path("credit_period").intValue() < 0
                || (body.path("active").asBoolean() && (max.signum() == 0 || body.path("credit_period").intValue() < 1)))
            throw new IllegalArgumentException("Active credit needs a positive limit and at least one day.");
        if (fresh.text("email").isBlank() && fresh.text("phone").isBlank())
            throw new IllegalArgumentException("Save an email address or phone number first.");
        ObjectNode values = Json.MAPPER.createObjectNode().put("max_credit", max)
                .put("credit_period", body.path("credit_period").intValue()).put("updated_at", c.now);
        // Each flag must be a JSON boolean; a string such as "true" is rejected.
        for (String key : List.of("active", "store_reminder", "customer_reminder")) {
            if (!body.path(key).isBoolean()) throw new IllegalArgumentException("Choose the credit and reminder settings.");
            values.put(key, body.path(key).asBoolean());
        }
        // Copies the customer's current contacts into customer_email and customer_phone, trimmed,
        // or null when blank.
        for (String key : List.of("email", "phone"))
            if (fresh.text(key).isBlank()) values.putNull("customer_" + key);
            else values.put("customer_" + key, fresh.text(key).trim());
        // Upserts by store and customer: it creates the row with created_at when none exists, and
        // otherwise updates the existing row by its id.
        ObjectNode row = LocalRows.one(c.connection,
                "SELECT id FROM marketplace.customer_credit_qualifications WHERE store_id=? AND customer_id=?",
                scope.storeId(), LocalCustomerQueries.id(supplied.id()));
        if (row == null) {
            values.put("store_id", scope.storeId()).put("customer_id", LocalCustomerQueries.id(supplied.id()))
                    .put("created_at", c.now);
            c.create(LocalRecordWriter.Table.CUSTOMER_CREDIT, values);
        } else c.update(LocalRecordWriter.Table.CUSTOMER_CREDIT, row.path("id").asLong(), values);
        // Returns recomputed stats so the caller sees the saved terms.
        return stats(c.connection, scope, supplied.id());
    }
}
