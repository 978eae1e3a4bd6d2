/*
 * Turns a raw order row from the local database into the richer JSON shape that sales screens
 * expect, and edits the row in place. summary turns the stored JSON text columns into nested
 * objects, copies staff_id into staff.user_id and attaches the matching sales channel row. detail
 * runs summary first, then adds the order's items with their variants, the referral code, manual
 * payments and the status timeline. timeline can also be called alone to read an order's status
 * history in time order.
 */
package com.alnomex.desktop.features.sales.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.util.List;

/**
 * Converts local database order rows into the JSON model used by sales.
 */
public final class LocalOrderRows
{
    private LocalOrderRows() {}

    public static ObjectNode summary(Connection c, long storeId,
                                     ObjectNode order) throws Exception
    {
        // Copies the snake_case creation time to a camelCase key; created_at stays on the node as
        // well.
        order.set("createdAt", order.path("created_at"));
        // Each of these columns is stored as JSON text under name_json, so customer_json becomes a
        // parsed customer object, and so on.
        for (String field : List.of("customer", "staff", "delivery_service",
            "reward")) decode(order, field + "_json", field);
        decode(order, "delivery_json", "delivery_address");
        // Source and target share one name here, so the pickup_address text is replaced by its
        // parsed form.
        decode(order, "pickup_address", "pickup_address");
        if (order.hasNonNull("staff_id"))
        {
            // If staff_json was blank or did not hold an object, an empty staff object is made so
            // the id can still be attached.
            if (!order.path("staff").isObject()) order.putObject("staff");
            ((ObjectNode) order.path("staff")).set("user_id",
                order.path("staff_id"));
        }
        order.set("channel", LocalRows.one(c,
            "SELECT * FROM marketplace.sales_channels "
                + "WHERE store_id=? AND id=?", storeId,
            order.path("channel_id").asLong()));
        return order;
    }

    static ObjectNode detail(Connection c, long storeId,
                             ObjectNode order) throws Exception
    {
        summary(c, storeId, order);
        long id = order.path("id").asLong();
        // Items come with non-negative ids first by size, then negative ids by size: ids 3, 7, -1,
        // -5 come out in that order. The LEFT JOIN keeps items that have no display row and leaves
        // those columns null.
        var items = LocalRows.query(c,
            "SELECT i.*,d.sold_quantity,d.units_per_sale,d.line_subtotal "
                + "FROM marketplace.order_items i "
                + "LEFT JOIN desktop.order_line_display d ON "
                + "d.order_item_id=i.id WHERE i.order_id=? ORDER BY "
                + "CASE WHEN i.id<0 THEN 1 ELSE 0 END,ABS(i.id)", id);
        // One extra query per item attaches its variants in id order.
        for (var item : items) ((ObjectNode) item).set("item_variants",
            LocalRows.query(c, "SELECT * FROM marketplace."
                + "order_item_variants WHERE order_item_id=? ORDER BY id",
                item.path("id").asLong()));
        order.set("items", items);
        var extras = LocalRows.one(c, "SELECT referral_code FROM "
            + "desktop.order_checkout_extras WHERE order_id=?", id);
        // referral_code is set only when a checkout extras row exists for the order.
        if (extras != null) order.set("referral_code",
            extras.path("referral_code"));
        order.set("manual_payments", LocalRows.query(c, "SELECT * FROM "
            + "marketplace.manual_payments WHERE store_id=? AND order_id=? "
            + "ORDER BY date_logged,id", storeId, id));
        order.set("log_entries", timeline(c, storeId, id));
        return order;
    }

    public static ArrayNode timeline(Connection c, long storeId,
                                     long id) throws Exception
    {
        // The aliases give each row the status and datetime keys of a log entry. Rows with the
        // same changed_at fall back to the same non-negative-then-negative id order used for
        // items.
        return LocalRows.query(c, "SELECT new_status AS status,changed_at "
            + "AS datetime,old_status,changed_by FROM "
            + "marketplace.status_change_log WHERE store_id=? AND "
            + "entity_id=? AND entity_type='ORDER' ORDER BY changed_at,"
            + "CASE WHEN id<0 THEN 1 ELSE 0 END,ABS(id)", storeId, id);
    }

    private static void decode(ObjectNode order, String source,
                               String target) throws Exception
    {
        String raw = Json.text(order, source);
        // A blank source leaves the target key as it was, so a missing column never overwrites an
        // existing value.
        if (!raw.isBlank()) order.set(target, LocalJson.read(raw));
    }
}
