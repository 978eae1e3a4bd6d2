/*
 * Loads one product row of a store and attaches its related rows to it as nested JSON fields.
 * product rejects missing or deleted products with NOT_FOUND and then calls hydrate. hydrate
 * always adds pricing, inventory, variant combinations and product type. With full set, it also
 * adds the category, brand, warehouse and supplier records, variant groups with their options,
 * collections, sales channels, specifications and related product ids. All queries run on the
 * caller's connection.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.error.OperationException;

import java.sql.Connection;
import java.util.List;

public final class LocalProductRows {
    private LocalProductRows() {}

    public static ObjectNode product(Connection connection, long storeId, String id, boolean full) throws Exception {
        // The id must parse as a long; otherwise NumberFormatException is thrown before any
        // lookup.
        ObjectNode product = LocalRows.one(connection, "SELECT * FROM marketplace.products WHERE store_id=? AND id=? AND status<>'DELETED'", storeId, Long.parseLong(id));
        if (product == null) throw new OperationException(OperationException.Reason.NOT_FOUND, "This product is no longer in the local catalogue.");
        hydrate(connection, storeId, product, full); return product;
    }

    public static void hydrate(Connection connection, long storeId, ObjectNode product, boolean full) throws Exception {
        long id = product.path("id").asLong();
        product.set("pricing", LocalRows.one(connection, "SELECT * FROM marketplace.product_pricings WHERE product_id=?", id));
        product.set("inventory", LocalRows.one(connection, "SELECT * FROM marketplace.product_inventories WHERE product_id=?", id));
        product.set("variant_combinations", LocalRows.query(connection, "SELECT * FROM marketplace.variant_combinations WHERE product_id=? ORDER BY id", id));
        product.set("product_type", LocalRows.one(connection, "SELECT * FROM marketplace.product_types WHERE code=?", product.path("product_type_code").asText()));
        // Catalogue list rows stop here; only full detail loads the remaining relations.
        if (!full) return;
        for (String relation : List.of("category", "brand", "warehouse", "supplier")) {
            String table = switch (relation) {case "category" -> "product_categories"; case "brand" -> "product_brands"; case "warehouse" -> "store_warehouses"; default -> "store_suppliers";};
            // A missing or null foreign key sets the relation to null without querying; suppliers
            // are matched on owner_store_id, so a key from another store finds no row.
            JsonNode key = product.get(relation + "_id");
            product.set(relation, key == null || key.isNull() ? null : LocalRows.one(connection, "SELECT * FROM marketplace." + table + " WHERE id=? AND " + ("supplier".equals(relation) ? "owner_store_id" : "store_id") + "=?", key.asLong(), storeId));
        }
        ArrayNode groups = LocalRows.query(connection, "SELECT * FROM marketplace.product_variants WHERE product_id=? ORDER BY id", id);
        // Each variant group gets its own options array, queried by product id and group id.
        for (JsonNode group : groups) ((ObjectNode) group).set("options", LocalRows.query(connection,
                "SELECT * FROM marketplace.product_variant_options WHERE product_id=? AND variant_id=? ORDER BY id", id, group.path("id").asLong()));
        product.set("variants", groups);
        product.set("collections", LocalRows.query(connection,
                "SELECT c.* FROM marketplace.store_collections c JOIN marketplace.product_collections pc ON pc.collection_id=c.id WHERE pc.product_id=? AND c.store_id=? ORDER BY c.id", id, storeId));
        product.set("sales_channels", LocalRows.query(connection,
                "SELECT c.* FROM marketplace.sales_channels c JOIN marketplace.product_channels pc ON pc.channel_id=c.id WHERE pc.product_id=? AND c.store_id=? ORDER BY c.id", id, storeId));
        product.set("specifications", LocalRows.query(connection, "SELECT * FROM marketplace.product_specs WHERE product_id=? ORDER BY id", id));
        // Only the related ids and their is_extra flags are returned, ordered by position.
        product.set("related_products", LocalRows.query(connection, "SELECT related_product_id AS product_id,is_extra FROM marketplace.related_products WHERE product_id=? ORDER BY position,related_product_id", id));
    }
}
