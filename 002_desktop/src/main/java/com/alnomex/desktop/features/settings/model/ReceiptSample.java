/*
 * Builds a fixed demonstration order for receipt previews by wrapping a hand-built JSON object in
 * an OrderRecord with the caller's currency code. The figures agree: subtotal 5000 (2×1500 +
 * 1×2000), minus a discount of 250, plus VAT of 7.5% of 4750 = 356.25, plus a service charge of
 * 100, gives a total of 5206.25, paid in full with a balance of 0.
 */
package com.alnomex.desktop.features.settings.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;

public final class ReceiptSample {
    private ReceiptSample() {}

    public static OrderRecord order(String currency) {
        ObjectNode value = Json.MAPPER.createObjectNode()
                .put("id", "SAMPLE").put("reference", "SAMPLE-001")
                .put("currency_code", currency).put("createdAt", "2026-09-13T10:35:00Z")
                .put("status", "DELIVERED").put("payment_status", "PAID")
                .put("subtotal", 5000).put("total_discount", 250)
                .put("vat", new BigDecimal("356.25")).put("applied_vat_rate", new BigDecimal("7.5"))
                .put("service_charge", 100).put("total", new BigDecimal("5206.25"))
                .put("total_paid", new BigDecimal("5206.25")).put("balance", 0);
        value.putObject("customer").put("first_name", "Sample").put("last_name", "Customer");
        ArrayNode items = value.putArray("items");
        items.addObject().put("product_name", "Everyday essentials")
                .put("description", "A sample product description").put("sku", "SB-101")
                .put("qty", 2).put("price", 1500);
        // Unlike the first item, this one has no description, so the sample covers items both with
        // and without one.
        items.addObject().put("product_name", "Signature collection")
                .put("sku", "SB-102").put("qty", 1).put("price", 2000);
        return new OrderRecord(value);
    }
}
