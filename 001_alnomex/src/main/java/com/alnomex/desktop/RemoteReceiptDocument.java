/*
 * Turns a sale order into a compact JSON print document for remote printing, and checks such
 * documents before they are accepted. The project methods pick the document kind, copy only
 * whitelisted fields from the order, and rewrite floating-point numbers as plain decimal text.
 * They then pass the result through validate, so the same rules guard both outgoing and incoming
 * documents. validate hands dining, register, order-option and sample kinds to their own
 * validators, and otherwise enforces size, depth, text, currency, amount and item limits. context
 * separately packages printer config and branding with a hash identity under a 150,000-byte cap.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;

// Prices, quantities, and totals cross the print boundary as exact decimal text.
final class RemoteReceiptDocument {
    /**
     * Top-level fields kept in a receipt document; validate passes this list to
     * SharedPrintDocument.only for the root object.
     */
    private static final String[] ROOT = {"id","reference","createdAt","order_date","currency_code","document_type","status","table_no","has_returns","has_pending_returns","has_pending_cancellation","has_pending_deletion","subtotal","total_discount","loyalty_discount","vat","applied_vat_rate","delivery_vat","service_charge","delivery_charge","total","total_paid","balance","customer","staff","items","manual_payments","online_payments","payment_corrections_recorded"};
    /**
     * Root money fields that validate re-parses with amount and writes back into its result as
     * BigDecimal numbers.
     */
    private static final String[] MONEY = {"subtotal","total_discount","loyalty_discount","vat","applied_vat_rate","delivery_vat","service_charge","delivery_charge","total","total_paid","balance"};
    private static final String[] ITEM = {"product_name","combination_name","sku","product_code","description","entry_type","price","qty","sold_quantity","line_subtotal","total"};
    private static final String[] PERSON = {"first_name","last_name","firstname","lastname","email"};
    private static final String[] PAYMENT = {"payment_mode","status","amount","currency_code"};

    static ObjectNode project(OrderRecord order) throws IOException {
        // Only receipts may use this entry; requisitions, invoices and quotations go through their
        // own methods.
        if (!order.documentType().equals("RECEIPT"))
            throw new IOException("Remote printing here is available for receipts. Use the existing print options for this document.");
        return project(order, "RECEIPT");
    }
    /**
     * requireUnpaid runs here on the raw order, and again in validate on the validated result.
     */
    static ObjectNode projectRequisition(JsonNode order) throws IOException { SaleReceipt.requireUnpaid(order); return project(new OrderRecord(order), "REQUISITION"); }
    static ObjectNode projectOptions(OrderRecord order) throws IOException {
        if (!java.util.List.of("INVOICE","QUOTATION").contains(order.documentType()))
            throw new IOException("Choose an invoice or quotation.");
        return project(order, order.documentType());
    }
    private static ObjectNode project(OrderRecord order, String kind) throws IOException {
        ObjectNode result = copy(order.data, ROOT);
        result.put("document_type", kind);
        // A missing manual_payment_corrections node counts as empty, so the flag is false; only
        // this boolean crosses, and validate turns it back into a one-element array.
        result.put("payment_corrections_recorded", !order.data.path("manual_payment_corrections").isEmpty());
        ArrayNode items = result.putArray("items");
        for (JsonNode item : order.data.path("items")) {
            ObjectNode row = copy(item, ITEM);
            // combination_name is always replaced with OrderRecord.variant(item), whatever the
            // copied value was.
            row.put("combination_name", OrderRecord.variant(item));
            items.add(row);
        }
        for (String field : java.util.List.of("customer", "staff"))
            if (order.data.path(field).isObject()) result.set(field, copy(order.data.path(field), PERSON));
        // Both payment arrays are always present, and are left empty when the order has none.
        for (String field : java.util.List.of("manual_payments", "online_payments")) {
            ArrayNode payments = result.putArray(field);
            for (JsonNode payment : order.data.path(field)) payments.add(copy(payment, PAYMENT));
        }
        // Runs before validate because amount matches each node's text, and a double such as 1.0E7
        // prints in an exponent form that the amount pattern rejects.
        decimalText(result);
        validate(result, kind);
        return result;
    }
    private static ObjectNode copy(JsonNode source, String... fields) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        // Null and absent fields are skipped; deepCopy keeps the result from sharing nodes with
        // the order.
        for (String field : fields) if (source.hasNonNull(field)) result.set(field, source.path(field).deepCopy());
        return result;
    }
    private static void decimalText(JsonNode value) {
        if (value instanceof ObjectNode object) {
            // Names are gathered first because object.put replaces children while the loop walks
            // the object.
            java.util.ArrayList<String> names = new java.util.ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode child = object.path(name);
                // Only floating-point nodes become text, and integers stay numeric; for example
                // 12.5 becomes "12.5" and 1E+3 becomes "1000".
                if (child.isFloatingPointNumber()) object.put(name, child.decimalValue().toPlainString());
                else decimalText(child);
            }
        } else if (value.isArray()) value.forEach(RemoteReceiptDocument::decimalText);
    }

    static ObjectNode validate(JsonNode input) throws IOException { return validate(input, "RECEIPT"); }
    static ObjectNode validate(JsonNode input, String kind) throws IOException {
        if ("DINING_SESSION".equals(kind)) return RemoteDiningDocument.validate(input);
        if ("REGISTER_REPORT".equals(kind)) return RemoteRegisterDocument.validate(input);
        if ("ORDER_OPTIONS".equals(kind)) return RemoteOrderDocument.validate(input);
        if ("RECEIPT_SAMPLE".equals(kind)) return RemoteSampleDocument.validate(input);
        SharedPrintDocument.only(input, ROOT);
        // The cap applies to the serialized size of the whole incoming document and is checked
        // before any deeper walk.
        if (Json.MAPPER.writeValueAsBytes(input).length > 90_000) bad("This receipt is too large for remote printing. Use the existing print options.");
        safe(input, 0);
        if (!java.util.List.of("RECEIPT", "REQUISITION", "INVOICE", "QUOTATION").contains(kind)
                || !input.path("document_type").asText().equals(kind)) bad("The print document type does not match this request.");
        SharedPrintDocument.text(input, "reference", 100, true);
        if (!input.path("currency_code").asText().matches("[A-Z]{3}")) bad("The receipt currency is missing.");
        ObjectNode result = (ObjectNode) input.deepCopy();
        // total, total_paid and balance are required, because a missing node is neither text nor
        // number and amount rejects it; other money fields are checked only when present.
        for (String field : MONEY) if (input.has(field) || java.util.List.of("total", "total_paid", "balance").contains(field)) result.put(field, amount(input.path(field)));
        if (!input.path("items").isArray() || input.path("items").isEmpty() || input.path("items").size() > 100) bad("A receipt needs 1–100 items.");
        for (JsonNode item : input.path("items")) {
            SharedPrintDocument.only(item, ITEM);
            SharedPrintDocument.text(item, "product_name", 160, true);
            amount(item.path("price"));
            // When sold_quantity is present it is checked instead of qty, so every item needs one
            // of the two.
            amount(item.path(item.has("sold_quantity") ? "sold_quantity" : "qty"));
            for (String field : java.util.List.of("line_subtotal", "total")) if (item.has(field)) amount(item.path(field));
        }
        for (String field : java.util.List.of("customer", "staff")) if (input.has(field)) SharedPrintDocument.only(input.path(field), PERSON);
        for (String field : java.util.List.of("manual_payments", "online_payments")) if (input.has(field)) {
            JsonNode payments = input.path(field);
            if (!payments.isArray() || payments.size() > 50) bad("This receipt has too many payment entries.");
            for (JsonNode payment : payments) { SharedPrintDocument.only(payment, PAYMENT); amount(payment.path("amount")); }
        }
        // Restores a one-element manual_payment_corrections array, so later code that tests it for
        // emptiness sees that corrections exist without carrying their details.
        if (input.path("payment_corrections_recorded").asBoolean())
            result.putArray("manual_payment_corrections").addObject();
        result.remove("payment_corrections_recorded");
        if (kind.equals("REQUISITION")) SaleReceipt.requireUnpaid(result);
        return result;
    }
    private static BigDecimal amount(JsonNode value) throws IOException {
        // Accepts an optional minus sign, 1–12 integer digits and up to 8 fraction digits: "12.50"
        // and "-3" pass, while "1e3" and "0.123456789" fail. Numeric nodes are checked through
        // their text form.
        if (!(value.isTextual() || value.isNumber()) || !value.asText().matches("-?[0-9]{1,12}(?:\\.[0-9]{1,8})?"))
            bad("A receipt amount or quantity is incomplete.");
        return new BigDecimal(value.asText());
    }
    private static void safe(JsonNode value, int depth) throws IOException {
        // The root is depth 0, so a field inside an item (root, items array, item, field) sits at
        // depth 3; anything nested deeper than 4 fails.
        if (depth > 4) bad("The receipt contains unsupported details.");
        // Newline (code 10) is the only control character allowed.
        if (value.isTextual() && (value.asText().length() > 4000 || value.asText().chars().anyMatch(c -> Character.isISOControl(c) && c != 10)))
            bad("A receipt field is too long or invalid.");
        if (value.isContainerNode()) for (JsonNode child : value) safe(child, depth + 1);
    }

    static ObjectNode context(JsonNode config, ReceiptBranding branding) throws IOException {
        ObjectNode result = Json.MAPPER.createObjectNode().put("version", 2);
        result.set("config", config.deepCopy());
        result.set("branding", RemoteReceiptBranding.snapshot(branding));
        // The identity hash covers version, config and the full branding snapshot, and is not
        // recomputed if the logo is shrunk later.
        byte[] bytes = Json.MAPPER.writeValueAsBytes(result);
        result.put("identity", SharedPrintCrypto.hash(bytes));
        int size = Json.MAPPER.writeValueAsBytes(result).length;
        if (size > 150_000 && branding.logo() != null) {
            // The budget is the room left for the logo once the current logo text is removed; at
            // 160,000 bytes with a 50,000-character logo it is 40,000.
            int budget = 150_000 - size
                + result.path("branding").path("logo").asText().length();
            if (budget <= 0) throw previewLimit();
            try {
                result.set("branding", RemoteReceiptBranding.previewSnapshot(branding, budget));
            } catch (IOException ex) {
                throw previewLimit();
            }
        }
        // This final check covers documents without a logo, and cases where the reduced snapshot
        // still overflows.
        if (Json.MAPPER.writeValueAsBytes(result).length > 150_000) throw previewLimit();
        return result;
    }
    /**
     * Status 422 with code RECEIPT_PREVIEW_LIMIT, used for every size failure in context.
     */
    private static SharedPrintAgent.Problem previewLimit() {
        return new SharedPrintAgent.Problem(422, "RECEIPT_PREVIEW_LIMIT",
            "The receipt settings are too large to preview. Shorten the receipt text in Receipt settings on the Print Station, then refresh printers.");
    }
    private static void bad(String message) throws IOException { SharedPrintDocument.bad(message); }
}
