/*
 * Brings a product's saved variant groups, their options and their combinations in line with a
 * submitted body through a ProductChanges unit. Submitted rows are matched to saved ones; matches
 * are updated, the rest are created, and saved rows that nothing matched are deleted. save runs
 * groups first, which also handles the options of each group, then the combinations, and records a
 * stock movement through change.stock for every written or removed combination. When has_variants
 * is false both submitted lists are treated as empty, so every saved group and combination is up
 * for removal. Checks throw partway through, so writes already issued through change precede the
 * exception.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LocalProductVariants {
    private LocalProductVariants() {
    }

    /**
     * Returns the written fields of each submitted combination, including its id and hq_uuid, in
     * submission order.
     */
    static List<ObjectNode> save(ProductChanges change, long productId, JsonNode body, boolean creating)
            throws Exception {
        boolean enabled = body.path("has_variants").asBoolean();
        JsonNode groups = enabled ? body.path("variants") : Json.MAPPER.createArrayNode();
        JsonNode combinations = enabled ? body.path("variant_combinations") : Json.MAPPER.createArrayNode();
        // Bulk mode is read from the first group only, and a bulk product must have exactly one
        // group.
        boolean bulk = enabled && "bulk".equals(groups.path(0).path("variant_type").asText());
        if (bulk && groups.size() != 1) {
            throw new IllegalArgumentException("Bulk products support one variant group.");
        }
        groups(change, productId, groups);
        // Saved combinations are keyed by id in id order. retained collects the ids matched so
        // far, and whatever is left unmatched is deleted after the loop.
        Map<Long, JsonNode> old = rowsById(change, LocalRecordWriter.Table.COMBINATION, productId);
        HashSet<Long> retained = new HashSet<>();
        ArrayList<ObjectNode> result = new ArrayList<>();
        for (JsonNode row : combinations) {
            String name = row.path("name").asText().trim();
            JsonNode before = match(old, row, retained);
            boolean fresh = before == null;
            // New rows always get freshly computed pricing. A matched row on edit keeps its stored
            // prices unless a price field changed.
            ObjectNode fields = LocalProductValues.pricingFor(row, before, creating || fresh);
            // code defaults to the name's slug. Bulk rows store quantity 0 and use sku_quantity as
            // the pack size, defaulting to 1, while standard rows always use a pack of 1. version
            // starts at 0 and goes up by 1 on each update; addExact throws instead of wrapping on
            // overflow.
            fields.put("product_id", productId).put("name", name)
                    .put("code", row.path("code").asText(LocalProductValues.slug(name)))
                    .put("active", row.path("active").asBoolean(true))
                    .put("track_quantity", row.path("track_quantity").asBoolean())
                    .put("quantity", bulk ? 0 : row.path("qty").asInt())
                    .put("reorder_point", row.path("reorder_point").asInt())
                    .put("sku_quantity", bulk ? row.path("sku_quantity").asInt(1) : 1)
                    .put("version", fresh ? 0L : Math.addExact(before.path("version").asLong(), 1L));
            if (fields.path("quantity").asInt() < 0 || fields.path("reorder_point").asInt() < 0
                    || fields.path("sku_quantity").asInt() < 1) {
                throw new IllegalArgumentException("Use non-negative stock and a pack quantity of at least one.");
            }
            // Stock held for orders sets a floor on the quantity. For example, with held_quantity
            // 3, a new quantity of 2 is rejected.
            if (!fresh && fields.path("quantity").asInt() < before.path("held_quantity").asInt()) {
                throw new IllegalArgumentException(
                        "The stock for " + name + " is reserved by an order. Resolve its reservation before reducing the quantity.");
            }
            // setAll overwrites any of these keys already present with the row's values.
            fields.setAll(ProductDocument.copy(row,
                    ProductDocument.keys("sku barcode free_session session_duration session_duration_unit is_subscription max_billing_count billing_cycle_code")));
            // A blank or absent billing cycle is allowed, but a non-blank code must exist in
            // marketplace.billing_cycles.
            if (fields.hasNonNull("billing_cycle_code") && !fields.path("billing_cycle_code").asText().isBlank()
                    && LocalRows.one(change.connection, "SELECT id FROM marketplace.billing_cycles WHERE code=?",
                            fields.path("billing_cycle_code").asText()) == null) {
                throw new IllegalArgumentException("Choose a valid billing cycle for " + name + ".");
            }
            long id;
            if (fresh) {
                // A new row gets an identifier from LocalProductIdentifiers keyed by the store id,
                // and a blank sku falls back to that identifier.
                fields.put("hq_uuid", LocalProductIdentifiers.next(change.connection, Long.toString(change.storeId)));
                if (fields.path("sku").asText("").isBlank()) {
                    fields.put("sku", fields.path("hq_uuid").asText());
                }
                id = change.create(LocalRecordWriter.Table.COMBINATION, fields);
            } else {
                id = before.path("id").asLong();
                change.update(LocalRecordWriter.Table.COMBINATION, id, fields);
                // hq_uuid is added after the update so the returned node carries it without it
                // being among the written fields.
                fields.set("hq_uuid", before.path("hq_uuid"));
            }
            // Logs a movement from the old quantity (0 for a new row) to the new one. The reason
            // is INITIAL_STOCK on create; otherwise it is the row's reason, then the body's, then
            // QUANTITY_UPDATE.
            change.stock(productId, name, fresh ? 0 : before.path("quantity").asInt(),
                    fields.path("quantity").asInt(), creating ? "INITIAL_STOCK"
                            : row.path("adjustment_reason").asText(body.path("adjustment_reason").asText("QUANTITY_UPDATE")));
            fields.put("id", id);
            result.add(fields);
        }
        // Any stock_holdings record blocks removing an unmatched combination. Otherwise its stock
        // is moved down to zero before the row is deleted.
        for (Map.Entry<Long, JsonNode> entry : old.entrySet()) {
            if (!retained.contains(entry.getKey())) {
                long id = entry.getKey();
                if (!LocalRows.query(change.connection,
                        "SELECT id FROM marketplace.stock_holdings WHERE combination_id=? LIMIT 1", id).isEmpty()) {
                    throw new IllegalArgumentException(
                            "A removed variant still has a stock-reservation record. Keep that variant or resolve the reservation before removing it.");
                }
                change.stock(productId, entry.getValue().path("name").asText(),
                        entry.getValue().path("quantity").asInt(), 0, "QUANTITY_UPDATE");
                change.delete(LocalRecordWriter.Table.COMBINATION, id);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Each submitted group is matched, created or updated and then has its options synced. Saved
     * groups left unmatched are removed afterwards.
     */
    private static void groups(ProductChanges change, long productId, JsonNode desired) throws Exception {
        Map<Long, JsonNode> old = rowsById(change, LocalRecordWriter.Table.VARIANT, productId);
        HashSet<Long> retained = new HashSet<>();
        for (JsonNode row : desired) {
            String name = row.path("name").asText().trim();
            String type = row.path("variant_type").asText("standard");
            // A missing type defaults to standard.
            if (!Set.of("standard", "bulk").contains(type)) {
                throw new IllegalArgumentException("Choose standard or bulk variants.");
            }
            JsonNode before = match(old, row, retained);
            ObjectNode fields = Json.MAPPER.createObjectNode().put("product_id", productId).put("name", name)
                    .put("code", row.path("code").asText(LocalProductValues.slug(name)))
                    .put("slug", LocalProductValues.slug(name)).put("variant_type", type)
                    .put("active", row.path("active").asBoolean(true));
            long id;
            if (before == null) {
                id = change.create(LocalRecordWriter.Table.VARIANT, fields);
            } else {
                id = before.path("id").asLong();
                change.update(LocalRecordWriter.Table.VARIANT, id, fields);
            }
            options(change, productId, id, row.path("options"));
        }
        for (long id : old.keySet()) {
            if (!retained.contains(id)) {
                // The options and entries tied to a removed group are deleted before the group row
                // itself.
                for (LocalRecordWriter.Table child : List.of(LocalRecordWriter.Table.VARIANT_OPTION,
                        LocalRecordWriter.Table.VARIANT_ENTRY)) {
                    for (JsonNode row : LocalRows.query(change.connection,
                            "SELECT id FROM " + child.entity() + " WHERE product_id=? AND variant_id=?", productId, id)) {
                        change.delete(child, row.path("id").asLong());
                    }
                }
                change.delete(LocalRecordWriter.Table.VARIANT, id);
            }
        }
    }

    /**
     * Options are matched by trimmed, lower-cased name instead of by id.
     */
    private static void options(ProductChanges change, long productId, long variantId, JsonNode desired)
            throws Exception {
        LinkedHashMap<String, JsonNode> old = new LinkedHashMap<>();
        for (JsonNode row : LocalRows.query(change.connection,
                "SELECT * FROM marketplace.product_variant_options WHERE product_id=? AND variant_id=? ORDER BY id",
                productId, variantId)) {
            String name = row.path("name").asText().trim().toLowerCase(Locale.ROOT);
            // Two saved options with the same key make the match ambiguous, so the edit is
            // refused.
            if (old.putIfAbsent(name, row) != null) {
                throw new IllegalArgumentException(
                        "Duplicate saved variant options need review before editing this product.");
            }
        }
        HashSet<String> retained = new HashSet<>();
        for (JsonNode option : desired) {
            String name = option.asText().trim();
            String key = name.toLowerCase(Locale.ROOT);
            // For example, "Red" followed by "red " is rejected as a repeat, and so is an empty
            // option.
            if (name.isBlank() || !retained.add(key)) {
                throw new IllegalArgumentException("Choose different non-empty variant options.");
            }
            ObjectNode fields = Json.MAPPER.createObjectNode().put("product_id", productId)
                    .put("variant_id", variantId).put("name", name).put("active", true);
            if (old.containsKey(key)) {
                // The update keeps the saved row's id but takes the submitted name's casing.
                change.update(LocalRecordWriter.Table.VARIANT_OPTION, old.get(key).path("id").asLong(), fields);
            } else {
                change.create(LocalRecordWriter.Table.VARIANT_OPTION, fields);
            }
        }
        for (Map.Entry<String, JsonNode> entry : old.entrySet()) {
            if (!retained.contains(entry.getKey())) {
                change.delete(LocalRecordWriter.Table.VARIANT_OPTION, entry.getValue().path("id").asLong());
            }
        }
    }

    private static Map<Long, JsonNode> rowsById(ProductChanges change, LocalRecordWriter.Table table, long productId)
            throws Exception {
        LinkedHashMap<Long, JsonNode> rows = new LinkedHashMap<>();
        // table.entity() names the table, and rows come back keyed by id in id order.
        for (JsonNode row : LocalRows.query(change.connection,
                "SELECT * FROM " + table.entity() + " WHERE product_id=? ORDER BY id", productId)) {
            rows.put(row.path("id").asLong(), row);
        }
        return rows;
    }

    // Finds the saved row by supplied id, or else by case-insensitive name; each row may be matched once.
    private static JsonNode match(Map<Long, JsonNode> existing, JsonNode proposed, Set<Long> retained) {
        // A missing id or an id of 0 means match by name. A non-zero id must belong to this
        // product.
        long supplied = proposed.path("id").asLong();
        JsonNode before = supplied == 0 ? null : existing.get(supplied);
        if (supplied != 0 && before == null) {
            throw new IllegalArgumentException("This variant's identity does not belong to the product.");
        }
        if (before == null) {
            String name = proposed.path("name").asText().trim();
            // The loop scans every saved row so that two saved rows with the same name are caught
            // instead of silently taking the first.
            for (JsonNode candidate : existing.values()) {
                if (name.equalsIgnoreCase(candidate.path("name").asText().trim())) {
                    if (before != null) {
                        throw new IllegalArgumentException(
                                "Duplicate saved variants need review before this product can be edited.");
                    }
                    before = candidate;
                }
            }
        }
        // This rejects two submitted rows resolving to one saved row, such as one matched by id
        // and another by the same row's name.
        if (before != null && !retained.add(before.path("id").asLong())) {
            throw new IllegalArgumentException("A variant cannot be used twice.");
        }
        return before;
    }
}
