/*
 * Adjusts a product's tracked stock when a returned line is put back on the shelf or an exchange
 * line is taken from stock, inside one batch of local changes. move skips digital and subscription
 * lines and picks either the variant-combination row or the inventory row. It checks held stock
 * against on-hand stock, writes the new quantity with a bumped version, then re-sums that table so
 * the product row's qty and held_qty match its stock rows. The returned Movement tells the caller
 * whether stock moved, and the quantities before and after.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

final class LocalReturnsStock {
    /**
     * applied is false with both quantities null when nothing moved, as for a digital,
     * subscription or untracked line; otherwise before and after are the stored quantity on either
     * side of the change.
     */
    record Movement(boolean applied, Integer before, Integer after) {
    }

    private LocalReturnsStock() {
    }

    /**
     * physicalQuantity is in stock units; increase adds it back and false subtracts it. Missing
     * rows or inconsistent held stock throw IllegalArgumentException, and int overflow in the
     * exact arithmetic throws ArithmeticException.
     */
    static Movement move(
            LocalChanges changes, LocalAccountScope scope, JsonNode line, int physicalQuantity, boolean increase
    ) throws Exception {
        if (line.path("is_digital_product").asBoolean() || line.path("is_subscription").asBoolean()) {
            return new Movement(false, null, null);
        }
        long productId = line.path("product_id").asLong();
        ObjectNode product = LocalRows.one(
                changes.connection, "SELECT * FROM marketplace.products WHERE store_id=? AND id=?",
                scope.storeId(), productId);
        if (product == null) {
            throw new IllegalArgumentException("The returned product is no longer available for a stock change.");
        }
        // Variant products other than bulk keep stock per combination; the rest use the inventory row.
        boolean standard = product.path("has_variants").asBoolean() && !"bulk".equals(Json.text(product, "variant_type"));
        // Example: has_variants true with variant_type "bulk" gives standard false, so the
        // inventory row is used, not a combination.
        LocalRecordWriter.Table table = standard
                ? LocalRecordWriter.Table.COMBINATION : LocalRecordWriter.Table.INVENTORY;
        ObjectNode stock = standard
                ? LocalRows.one(changes.connection,
                        "SELECT * FROM marketplace.variant_combinations WHERE product_id=? AND id=?",
                        productId, line.path("combination_id").asLong())
                : LocalRows.one(changes.connection,
                        "SELECT * FROM marketplace.product_inventories WHERE product_id=?", productId);
        // Fall back to the combination name when the stored combination id no longer matches.
        if (stock == null && standard && !Json.text(line, "combination_name").isBlank()) {
            stock = LocalRows.one(changes.connection,
                    "SELECT * FROM marketplace.variant_combinations WHERE product_id=? AND name=?",
                    productId, Json.text(line, "combination_name"));
        }
        if (stock == null) {
            throw new IllegalArgumentException("The product's stock record is missing. Review its setup.");
        }
        int before = stock.path("quantity").asInt();
        int held = stock.path("held_quantity").asInt();
        // This comes after the missing-row check, so a missing stock row still throws even when
        // the product does not track quantity.
        if (!stock.path("track_quantity").asBoolean()) {
            return new Movement(false, null, null);
        }
        if (before < 0 || held < 0 || held > before) {
            throw new IllegalArgumentException("The product's reserved stock needs review.");
        }
        // Only decreases are limited by available stock, which is before minus held. With before
        // 10 and held 4, a request for 7 throws, while 6 passes and leaves 4.
        if (!increase && physicalQuantity > before - held) {
            throw new IllegalArgumentException("There is not enough available stock for this exchange.");
        }
        int after = increase ? Math.addExact(before, physicalQuantity) : Math.subtractExact(before, physicalQuantity);
        changes.update(table, stock.path("id").asLong(),
                Json.MAPPER.createObjectNode().put("quantity", after)
                        .put("version", Math.addExact(stock.path("version").asLong(), 1L)));
        String stockTable = standard
                ? "marketplace.variant_combinations" : "marketplace.product_inventories";
        // The sums cover every row of the table for the product, so qty counts all combinations
        // and not only the one just changed. COALESCE gives 0 when there are no rows, and
        // toIntExact throws if a sum exceeds int range.
        ObjectNode total = LocalRows.one(changes.connection,
                "SELECT COALESCE(SUM(quantity),0) AS qty,COALESCE(SUM(held_quantity),0) AS held FROM "
                        + stockTable + " WHERE product_id=?", productId);
        changes.update(LocalRecordWriter.Table.PRODUCT, productId,
                Json.MAPPER.createObjectNode()
                        .put("qty", Math.toIntExact(total.path("qty").asLong()))
                        .put("held_qty", Math.toIntExact(total.path("held").asLong()))
                        .put("updated_at", changes.now));
        return new Movement(true, before, after);
    }
}
