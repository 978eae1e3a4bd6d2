/*
 * Supplies what printing needs for an order: a snapshot of the order with branding, receipt
 * config, bank accounts and a bank issue text, plus a fresh copy of the order. The receipt
 * variants and the order-based load default to the id-based methods, and actor defaults to empty.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;

import java.util.List;

interface OrderPrintSource {
    record Snapshot(OrderRecord order, ReceiptBranding branding, JsonNode config,
                    List<JsonNode> banks, String bankIssue) {
    }

    Snapshot load(String orderId) throws Exception;

    default Snapshot load(OrderRecord order) throws Exception {
        return load(order.id());
    }

    default Snapshot loadReceipt(OrderRecord order) throws Exception {
        return load(order);
    }

    OrderRecord current(String orderId) throws Exception;

    default OrderRecord currentReceipt(String orderId) throws Exception {
        return current(orderId);
    }

    boolean webDocumentAvailable();

    default String actor() {
        return "";
    }
}
