/*
 * Decides whether an offline order may have its status changed and, if so, records the change.
 * issue returns a message explaining why the order cannot be updated locally, or an empty string
 * when it can. change is meant to run afterwards against a freshly read copy of the order. It
 * writes the new order fields and a status log row through the same LocalChanges. Only the five
 * statuses of the linear FLOW are accepted as targets.
 */
package com.alnomex.desktop.features.sales.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.util.List;

final class LocalOrderStatus
{
    /**
     * Statuses in their forward order; a status's index picks its timestamp column at the same
     * position in DATES.
     */
    private static final List<String> FLOW = List.of("NEW", "PROCESSING",
        "PACKAGED", "SHIPPED", "DELIVERED");
    /**
     * NEW has no timestamp column, so the empty first entry is never written because index 0 is
     * skipped.
     */
    private static final List<String> DATES = List.of("", "processing_at",
        "packaged_at", "shipped_at", "delivered_at");

    static String issue(Connection c, long store,
                        OrderRecord order) throws Exception
    {
        if (order.terminal()) return "This order can no longer be updated here.";
        ObjectNode flags = LocalRows.one(c, "SELECT "
            + "automatic_production_enabled FROM marketplace.stores "
            + "WHERE id=?", store);
        if (flags.path("automatic_production_enabled").asBoolean())
            return "This store uses automatic production. Its order status "
                + "workflow requires Cloud access.";
        // Every item must be a physical item; an order with no items passes this check.
        for (JsonNode item : order.data.path("items")) if (!"physical_item"
            .equals(item.path("product_type_code").asText()))
            return "This order includes a service or product workflow that "
                + "requires Cloud access.";
        // An empty string means the status may be changed locally.
        return "";
    }

    static void change(LocalChanges changes, long store, long actor,
                       OrderRecord expected, OrderRecord fresh,
                       String target) throws Exception
    {
        // The status the caller saw must still match the stored one, otherwise CONFLICT is raised
        // before any write.
        String before = fresh.text("status");
        if (!before.equals(expected.text("status")))
            throw new OperationException(OperationException.Reason.CONFLICT,
                "The order status changed. Refresh before updating it.");
        // A target outside FLOW, such as CANCELLED, or a target equal to the current status is
        // rejected.
        if (fresh.terminal() || !FLOW.contains(target)
            || target.equals(before)) throw new IllegalArgumentException(
            "Choose a different supported order status.");
        ObjectNode fields = Json.MAPPER.createObjectNode().put("status",
            target).put("updated_at", changes.now);
        int after = FLOW.indexOf(target);
        // Moving to any status after NEW stamps its date column: a move to SHIPPED sets
        // shipped_at.
        if (after > 0) fields.put(DATES.get(after), changes.now);
        // Moving backward clears every later date column: going from SHIPPED (3) to PROCESSING (1)
        // stamps processing_at and nulls packaged_at, shipped_at and delivered_at. A current
        // status outside FLOW gives index -1, so nothing is cleared.
        if (after < FLOW.indexOf(before)) for (int i = after + 1;
            i < DATES.size(); i++) fields.putNull(DATES.get(i));
        // Both writes use the same changes.now, so the order row and its log entry carry one
        // timestamp.
        changes.update(LocalRecordWriter.Table.ORDER, Long.parseLong(fresh.id()),
            fields);
        changes.create(LocalRecordWriter.Table.STATUS_LOG,
            Json.MAPPER.createObjectNode().put("store_id", store)
                .put("entity_id", Long.parseLong(fresh.id()))
                .put("entity_type", "ORDER").put("old_status", before)
                .put("new_status", target).put("changed_by", actor)
                .put("changed_at", changes.now));
    }
}
