/*
 * Loads an order and its return records as JSON for return handling. order finds a store order by
 * numeric id or reference, adds its summary and attaches its items, each normalized to sale units
 * as LocalReturnsPlan.prepare expects. records lists the order's non-deleted return records and
 * passes each through enrich. For approved records, enrich builds items from stored return rows
 * and their replacement sale rows; for other records, it rebuilds them from the saved request
 * payload. Both paths add payments and parsed staff JSON.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.local.LocalOrderRows;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

final class LocalReturnsRows
{
    private LocalReturnsRows()
    {
    }

    static ObjectNode order(Connection c, LocalAccountScope scope, String input) throws Exception
    {
        if (input == null || input.isBlank())
        {
            throw new IllegalArgumentException("Enter an order ID or reference.");
        }
        // id stays null when the input is not a whole number, so then only the reference can
        // match.
        Long id = null;
        try
        {
            id = Long.valueOf(input.trim());
        }
        catch (NumberFormatException ignored)
        {
        }
        ObjectNode order = LocalRows.one(c,
                "SELECT * FROM marketplace.orders WHERE store_id=? AND (id=? OR reference=?)",
                scope.storeId(), id, input.trim());
        if (order == null)
        {
            throw new IllegalArgumentException("No order matches that ID or reference in this store.");
        }
        LocalOrderRows.summary(c, scope.storeId(), order);
        // Rows with non-negative ids come first in ascending order, followed by negative ids by
        // magnitude.
        ArrayNode items = LocalRows.query(c, """
                SELECT i.*,d.sold_quantity,d.units_per_sale,d.sale_unit_price,d.line_subtotal
                FROM marketplace.order_items i
                LEFT JOIN desktop.order_line_display d ON d.order_item_id=i.id
                WHERE i.order_id=? ORDER BY CASE WHEN i.id<0 THEN 1 ELSE 0 END,ABS(i.id)""",
                order.path("id").asLong());
        items.forEach(item -> normalize((ObjectNode) item));
        order.set("items", items);
        return order;
    }

    static void normalize(ObjectNode item)
    {
        // physical_qty keeps the raw quantity before qty is replaced. With a display row, qty
        // becomes the sold quantity with the raw sign and price becomes the sale unit price (raw
        // -12 with sold 2 gives -2). Without one, units_per_sale is set to 1, so pack quantity
        // equals qty.
        item.set("physical_qty", item.path("qty"));
        if (item.hasNonNull("sold_quantity"))
        {
            int sold = item.path("sold_quantity").asInt();
            item.put("qty", item.path("qty").asInt() < 0 ? -sold : sold);
            item.set("price", item.path("sale_unit_price"));
        }
        else
            item.put("units_per_sale", 1);
    }

    static ArrayNode records(Connection c, LocalAccountScope scope, long orderId) throws Exception
    {
        // Records come in creation order, with ties broken by the same id rule as order items.
        ArrayNode records = LocalRows.query(c,
                "SELECT * FROM marketplace.order_return_records WHERE store_id=? AND order_id=? AND is_deleted=FALSE ORDER BY created_at,CASE WHEN id<0 THEN 1 ELSE 0 END,ABS(id)",
                scope.storeId(), orderId);
        for (JsonNode value : records)
        {
            enrich(c, (ObjectNode) value);
        }
        return records;
    }

    static ObjectNode enrich(Connection c, ObjectNode record) throws Exception
    {
        if ("APPROVED".equals(Json.text(record, "status")))
        {
            ArrayNode items = LocalRows.query(c, """
                    SELECT s.*,s.item_condition AS condition,r.product_id,r.product_name,r.product_image,
                           r.combination_name,r.qty,r.price,d.sold_quantity,d.units_per_sale,
                           d.sale_unit_price,d.line_subtotal
                    FROM marketplace.order_return_record_items s
                    JOIN marketplace.order_items r ON r.id=s.return_order_item_id
                    LEFT JOIN desktop.order_line_display d ON d.order_item_id=r.id
                    WHERE s.order_return_record_id=? ORDER BY s.id""", record.path("id").asLong());
            for (JsonNode value : items)
            {
                ObjectNode item = (ObjectNode) value;
                normalize(item);
                // normalize keeps the sign of return rows, so qty is made positive here before
                // return_amount = price × qty.
                item.put("qty", Math.abs(item.path("qty").asInt()));
                item.put("return_amount", LocalReturnsPlan.number(item, "price")
                        .multiply(BigDecimal.valueOf(item.path("qty").asInt())));
                // Replacements are SALE rows created by this record for this returned line.
                // unit_price mirrors price so they have the same shape as exchanges in a saved
                // request.
                ArrayNode exchanges = LocalRows.query(c,
                        "SELECT i.*,d.sold_quantity,d.units_per_sale,d.sale_unit_price,d.line_subtotal FROM marketplace.order_items i LEFT JOIN desktop.order_line_display d ON d.order_item_id=i.id WHERE i.entry_type='SALE' AND i.return_record_id=? AND i.refunds_order_item_id=?",
                        record.path("id").asLong(), item.path("return_order_item_id").asLong());
                for (JsonNode exchange : exchanges)
                {
                    normalize((ObjectNode) exchange);
                    ((ObjectNode) exchange).set("unit_price", exchange.path("price"));
                }
                item.set("exchanges", exchanges);
            }
            record.set("items", items);
        }
        else
        {
            // Records that are not approved have no stored rows yet, so items come from the saved
            // request; a blank payload yields no items.
            String payload = Json.text(record, "request_payload_json");
            JsonNode request = payload.isBlank() ? Json.MAPPER.createObjectNode()
                    : LocalJson.read(payload);
            ArrayNode items = record.putArray("items");
            for (JsonNode input : request.path("items"))
            {
                JsonNode item = input.deepCopy();
                if (item instanceof ObjectNode object)
                {
                    object.put("restocked", input.path("restock").asBoolean(true));
                    object.put("return_amount", LocalReturnsPlan.number(input, "price")
                            .multiply(BigDecimal.valueOf(input.path("qty").asInt())));
                    object.path("exchanges").forEach(exchange -> {
                        if (exchange instanceof ObjectNode mutable)
                        {
                            mutable.remove("pricing_snapshot");
                        }
                    });
                    items.add(object);
                }
            }
        }
        // Payments are read by the record's own store_id rather than a scope.
        record.set("payments", LocalRows.query(c,
                "SELECT * FROM marketplace.manual_payments WHERE store_id=? AND return_record_id=? ORDER BY id",
                record.path("store_id").asLong(), record.path("id").asLong()));
        // Staff columns hold JSON text and are parsed into nodes. The raw request payload is
        // removed before the record is returned.
        for (String field : List.of("creator_staff", "approver_staff"))
        {
            String raw = Json.text(record, field + "_json");
            if (!raw.isBlank()) record.set(field, LocalJson.read(raw));
        }
        record.remove("request_payload_json");
        return record;
    }
}
