/*
 * Builds a JSON record of what a sale was reviewed against and compares a saved record with a
 * freshly built one. evidence gathers context-level data: currency, VAT settings, selected channel
 * fields and, where the channel enforces one, the register row. snapshot copies that evidence and
 * adds the customer, any checkout details, the banks used by the payments and each line's item
 * data. requireUnchanged rebuilds the snapshot from a fresh preparation and throws ReviewChanged
 * when the preparation reports a change or the two snapshots differ under same.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

/** Resolves and compares durable review data so completion cannot drift after Payment. */
final class LocalSaleReview {
    static ObjectNode evidence(Connection c, LocalAccountScope scope,
                               RetailContext context) throws Exception {
        ObjectNode result = Json.MAPPER.createObjectNode()
                .put("currency", context.store().currency())
                .put("apply_vat", context.applyVat())
                .put("vat_rate", context.vatRate());
        result.set("channel", fields(context.channel(), "id", "allows_pod", "allows_credit_purchase",
                "enforce_register", "daily_register"));
        // The register is looked up only when the channel enforces one. Otherwise it is stored as
        // JSON null, so a register appearing later makes the comparison fail.
        ObjectNode register = context.channel().path("enforce_register").asBoolean()
                ? LocalRetailRows.register(c, scope, context.access()) : null;
        result.set("register", register == null ? Json.MAPPER.nullNode() : fields(register,
                "id", "opening_date", "currency_code", "outlet_id", "station_id"));
        return result;
    }

    static ObjectNode snapshot(RetailOperations.Prepared prepared,
                               List<RetailOperations.Payment> payments) {
        if (prepared.reviewEvidence() == null) {
            throw new IllegalArgumentException("Reopen Payment to review this local sale.");
        }
        // Deep copy, so that adding fields does not alter the prepared sale's own evidence.
        JsonNode result = prepared.reviewEvidence().deepCopy();
        ((ObjectNode) result).set("customer", fields(prepared.customer(), "id", "first_name",
                "last_name", "phone", "email"));
        // Empty checkout details are left out, so empty details and no details produce the same
        // snapshot.
        if (!prepared.sale().checkoutDetails.empty()) {
            ((ObjectNode) result).set("checkout_details", LocalCheckoutExtras.save(prepared.sale().checkoutDetails));
        }
        ArrayNode banks = ((ObjectNode) result).putArray("banks");
        // Bank ids are blank-filtered, de-duplicated and sorted, so payment order does not affect
        // the snapshot. An id that matches no known bank adds nothing.
        payments.stream().map(RetailOperations.Payment::bankId)
                .filter(id -> id != null && !id.isBlank()).distinct().sorted()
                .forEach(id -> {
                    for (JsonNode bank : prepared.banks()) {
                        if (id.equals(bank.path("id").asText())) {
                            banks.add(fields(bank, "id", "bank_code", "account_no", "account_name"));
                        }
                    }
                });
        ArrayNode items = ((ObjectNode) result).putArray("items");
        // Items follow line order and record item data only. Quantities are not part of this
        // snapshot.
        for (Sale.Line line : prepared.sale().lines) {
            Sale.Item item = line.item();
            ObjectNode value = items.addObject()
                    .put("key", item.key())
                    .put("title", item.title())
                    .put("variant_name", item.variantName())
                    .put("price", item.price())
                    .put("exempt_vat", item.exemptVat())
                    .put("stock_units", item.stockUnits())
                    .put("stock_pool", item.stockPool());
            ArrayNode options = value.putArray("options");
            for (Sale.Option option : item.options()) {
                options.addObject().put("variant", option.variant()).put("option", option.option());
            }
        }
        return (ObjectNode) result;
    }

    static void requireUnchanged(JsonNode saved, RetailOperations.Prepared fresh,
                                 List<RetailOperations.Payment> payments)
            throws RetailOperations.ReviewChanged {
        // A fresh preparation that already reports a change fails even when the snapshots match.
        if (fresh.changed() || !same(saved, snapshot(fresh, payments))) {
            throw new RetailOperations.ReviewChanged(fresh,
                    "The sale details changed. Review Payment before completing this sale.");
        }
    }

    /**
     * Copies only the named fields that are present and non-null, so an absent field and a null
     * field give the same result.
     */
    static ObjectNode fields(JsonNode source, String... names) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        for (String name : names) {
            if (source.hasNonNull(name)) result.set(name, source.get(name).deepCopy());
        }
        return result;
    }

    /**
     * Numbers are compared by value, so 10 and 10.00 are equal. Object field order is ignored but
     * array order matters, and any other node falls back to equals.
     */
    static boolean same(JsonNode a, JsonNode b) {
        if (a == null || b == null) return a == b;
        if (a.isNumber() && b.isNumber()) return a.decimalValue().compareTo(b.decimalValue()) == 0;
        if (a.isObject() && b.isObject()) {
            if (a.size() != b.size()) return false;
            Iterator<String> names = a.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                if (!same(a.get(name), b.get(name))) return false;
            }
            return true;
        }
        if (a.isArray() && b.isArray()) {
            if (a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) {
                if (!same(a.get(i), b.get(i))) return false;
            }
            return true;
        }
        return a.equals(b);
    }
}
