/*
 * Supplies what an order print needs: load returns a Snapshot of order, branding, config, bank
 * accounts and bank issue text. current re-reads the order for the pre-print check, and cloud
 * reports whether the source is cloud-backed.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;

import java.util.List;

interface OrderPrintSource {
    record Snapshot(OrderRecord order, ReceiptBranding branding, JsonNode config, List<JsonNode> banks,
            String bankIssue) { }

    Snapshot load(String orderId) throws Exception;

    /**
     * By default a supplied order is reloaded by its id, and its data is not used.
     */
    default Snapshot load(OrderRecord order) throws Exception { return load(order.id()); }

    default Snapshot loadReceipt(OrderRecord order) throws Exception { return load(order); }

    OrderRecord current(String orderId) throws Exception;

    default OrderRecord currentReceipt(String orderId) throws Exception { return current(orderId); }

    boolean cloud();
}
