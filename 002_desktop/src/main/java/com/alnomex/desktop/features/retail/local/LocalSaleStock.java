/*
 * Takes a sale off stock and refreshes the product totals, in three passes. The first pass merges
 * the cart lines into one movement per stock row, either a product's shared inventory row or a
 * variant combination row, keeping first-seen order. The second pass checks each row's quantities,
 * writes the reduced quantity with a bumped version, and adds a SALE audit row when the quantity
 * changed. The third pass runs once per distinct product after every stock row is written, and
 * re-sums that product's stock rows into its qty and held_qty.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/** Decrements stock quantities for a sale and records an audit row for each changed stock record. */
final class LocalSaleStock {

    static void apply(LocalChanges changes, LocalAccountScope scope, AccessPolicy access, JsonNode staff, long orderId,
                      Sale sale) throws Exception {
        LinkedHashMap<String, Movement> movements = new LinkedHashMap<>();
        LinkedHashSet<Long> products = new LinkedHashSet<>();
        for (Sale.Line line : sale.lines) {
            Sale.Item item = line.item();
            long productId = Long.parseLong(item.productId());
            // A line draws on the product-level inventory row when its stock pool is the product
            // id itself, and on the row for its variant combination otherwise.
            boolean shared = item.stockPool().equals(item.productId());
            LocalRecordWriter.Table table = shared ? LocalRecordWriter.Table.INVENTORY
                    : LocalRecordWriter.Table.COMBINATION;
            ObjectNode stock = shared
                    ? LocalRows.one(changes.connection,
                    "SELECT * FROM marketplace.product_inventories WHERE product_id=?", productId)
                    : LocalRows.one(changes.connection,
                    "SELECT * FROM marketplace.variant_combinations WHERE product_id=? AND id=?", productId,
                    Long.parseLong(item.variantId()));
            if (stock == null) {
                throw new IllegalArgumentException("The product's stock record is missing. Review its setup.");
            }
            // Lines that hit the same stock row share this key, so their units add up and are
            // checked against the stock once rather than line by line.
            String key = table.entity() + ":" + stock.path("id").asText();
            // Stock units are the sale quantity times the units per sale, so 3 packs of 6 use 18
            // units. The exact arithmetic throws rather than wrapping on overflow.
            long used = Math.multiplyExact((long) line.quantity(), item.stockUnits());
            Movement prior = movements.get(key);
            movements.put(key, new Movement(table, stock, productId, shared ? null : item.variantName(),
                    Math.addExact(prior == null ? 0 : prior.units(), used),
                    item.tracked() || prior != null && prior.tracked()));
            products.add(productId);
        }
        for (Movement movement : movements.values()) {
            ObjectNode stock = movement.stock();
            int before = stock.path("quantity").asInt();
            int held = stock.path("held_quantity").asInt();
            // The shortfall check applies only when a tracked line draws on the row, and it
            // compares against the quantity not held. With quantity 10 and 2 held, up to 8 units
            // may be sold.
            if (before < 0 || held < 0 || held > before || movement.tracked() && movement.units() > before - held) {
                throw new IllegalArgumentException("There is not enough available stock. Review the cart before selling.");
            }
            // The quantity never drops below the held amount. Untracked stock with quantity 10 and
            // 2 held, selling 12, ends at 2, while selling 5 ends at 5.
            int after = Math.toIntExact(Math.max(held, before - movement.units()));
            ObjectNode update = Json.MAPPER.createObjectNode()
                    .put("quantity", after)
                    .put("version", Math.addExact(stock.path("version").asLong(), 1));
            changes.update(movement.table(), stock.path("id").asLong(), update);
            if (before != after) {
                ObjectNode audit = Json.MAPPER.createObjectNode()
                        .put("product_id", movement.productId())
                        .put("adjustment_type", "DECREASE")
                        .put("before_qty", before)
                        .put("after_qty", after)
                        .put("reason", "SALE")
                        .put("status", "ACTIVE")
                        .put("order_id", orderId)
                        .put("created_at", changes.now)
                        .put("updated_at", changes.now)
                        .put("user_id", Long.parseLong(access.snapshot().actorId()))
                        .put("staff_role", access.role())
                        .put("staff_json", staff.toString());
                if (movement.combination() != null) {
                    audit.put("combination_name", movement.combination());
                }
                changes.create(LocalRecordWriter.Table.STOCK_ADJUSTMENT, audit);
            }
        }
        for (long productId : products) {
            ObjectNode product = LocalRows.one(changes.connection,
                    "SELECT variant_type,has_variants FROM marketplace.products WHERE store_id=? AND id=?",
                    scope.storeId(), productId);
            // A product counts its variant combinations only when it has variants whose type is
            // not "bulk". Every other product counts its inventory rows.
            boolean individual = product.path("has_variants").asBoolean()
                    && !"bulk".equals(Json.text(product, "variant_type"));
            String stockTable = individual ? "marketplace.variant_combinations" : "marketplace.product_inventories";
            // Recompute the product's totals from its stock rows.
            ObjectNode quantity = LocalRows.one(changes.connection,
                    "SELECT COALESCE(SUM(quantity),0) AS quantity,COALESCE(SUM(held_quantity),0) AS held FROM "
                            + stockTable + " WHERE product_id=?", productId);
            changes.update(LocalRecordWriter.Table.PRODUCT, productId, Json.MAPPER.createObjectNode()
                    .put("qty", Math.toIntExact(quantity.path("quantity").asLong()))
                    .put("held_qty", Math.toIntExact(quantity.path("held").asLong()))
                    .put("updated_at", changes.now));
        }
    }

    /**
     * Holds one merged change to a stock row. combination holds the variant name, and is null for
     * the shared pool. units is the total used by every merged line, and tracked is true if any of
     * those lines is tracked.
     */
    private record Movement(LocalRecordWriter.Table table, ObjectNode stock, long productId, String combination,
                            long units, boolean tracked) {
    }
}
