/*
 * Turns a prepared sale and its payments into a "local-sale/v1" JSON body, and turns such a body
 * back into a Sale, its payments, the reviewed totals and the review snapshot. save records each
 * line's reviewed price, the amount due and the VAT, together with a review snapshot built by
 * LocalSaleReview. load rebuilds the sale from that data alone, using minimal item records. Both
 * directions hold the same caps: 1000 items, 100 payments, a 60-character pause identifier and a
 * 250-character note. Both signal bad input with IllegalArgumentException.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.DiscountChoice;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Converts prepared local sales to saved request bodies and back, rejecting invalid input. */
final class LocalSaleRequests {
    /**
     * reviewedTotal and reviewedVat are the due amount and VAT captured when the body was saved.
     * review is a copied snapshot held for comparison with a freshly built one.
     */
    record Request(Sale sale, List<RetailOperations.Payment> payments, BigDecimal reviewedTotal,
                   BigDecimal reviewedVat, JsonNode review) {}

    static ObjectNode save(RetailOperations.Prepared prepared,
                           List<RetailOperations.Payment> payments) {
        // Null payments are rejected here, before the loop that reads them.
        if (prepared.sale().lines.size() > 1000 || payments == null || payments.size() > 100) {
            throw new IllegalArgumentException("This sale has too many items or payment entries.");
        }
        // reviewed_total is taken from prepared.due(), not from the totals record, while
        // reviewed_vat comes from the totals.
        ObjectNode body = Json.MAPPER.createObjectNode()
                .put("format", "local-sale/v1")
                .put("customer_id", prepared.sale().customerId)
                .put("payment_option", prepared.sale().paymentOption)
                .put("pos_type", prepared.sale().posType.wire())
                .put("note", prepared.sale().note)
                .put("discount", prepared.sale().discount)
                .put("payment_status_chosen", prepared.sale().paymentStatusChosen)
                .put("pause_identifier", prepared.sale().pauseIdentifier)
                .put("reviewed_total", prepared.due())
                .put("reviewed_vat", prepared.totals().vat());
        body.set("checkout_details", LocalCheckoutExtras.save(prepared.sale().checkoutDetails));
        if (prepared.sale().serviceStaff != null) body.set("service_staff", prepared.sale().serviceStaff.deepCopy());
        if (prepared.sale().diningSession != null) body.set("dining_session", prepared.sale().diningSession.deepCopy());
        if (prepared.sale().diningTable != null) body.set("dining_table", prepared.sale().diningTable.deepCopy());
        // These length checks run after the body has been filled in, but on failure the body is
        // discarded with the exception.
        if (prepared.sale().pauseIdentifier.length() > 60) {
            throw new IllegalArgumentException("Keep the paused sale identifier within 60 characters.");
        }
        if (prepared.sale().note.length() > 250) {
            throw new IllegalArgumentException("Keep the sale note within 250 characters.");
        }
        ArrayNode items = body.putArray("items");
        for (Sale.Line line : prepared.sale().lines) {
            ObjectNode value = items.addObject()
                    .put("product_id", line.item().productId())
                    .put("variant_id", line.item().variantId())
                    .put("quantity", line.quantity())
                    .put("reviewed_price", line.item().price())
                    .put("reviewed_exempt_vat", line.item().exemptVat());
            // An override is written only for lines whose item key has an entry in priceOverrides,
            // and load restores it under the same key.
            if (prepared.sale().priceOverrides.containsKey(line.item().key())) {
                value.put("override", prepared.sale().priceOverrides.get(line.item().key()));
            }
        }
        if (prepared.sale().discountChoice != null) {
            DiscountChoice discount = prepared.sale().discountChoice;
            body.putObject("discount_choice")
                    .put("id", discount.id())
                    .put("title", discount.title())
                    .put("type", discount.type())
                    .put("value", discount.value())
                    .put("target", discount.target())
                    .put("minimum_volume", discount.minimumVolume())
                    .put("minimum_quantity", discount.minimumQuantity());
        }
        ArrayNode entries = body.putArray("payments");
        for (RetailOperations.Payment p : payments) {
            // A null payment or a null date is rejected. The date is stored as an ISO yyyy-mm-dd
            // string, which load reads back with LocalDate.parse.
            if (p == null || p.date() == null) {
                throw new IllegalArgumentException("Review the payment entries and dates.");
            }
            entries.addObject()
                    .put("mode", p.mode())
                    .put("applied", p.applied())
                    .put("tendered", p.tendered())
                    .put("bank_id", p.bankId())
                    .put("reference", p.reference())
                    .put("date", p.date().toString());
        }
        // The review snapshot throws IllegalArgumentException when the prepared sale carries no
        // review evidence.
        body.set("review", LocalSaleReview.snapshot(prepared, payments));
        return body;
    }

    /**
     * Besides the format tag, load requires at least one item, no more than 1000 items, a payments
     * array and no more than 100 payments.
     */
    static Request load(JsonNode body) {
        if (!"local-sale/v1".equals(Json.text(body, "format"))
                || !body.path("items").isArray() || body.path("items").isEmpty()
                || body.path("items").size() > 1000 || !body.path("payments").isArray()
                || body.path("payments").size() > 100) {
            throw new IllegalArgumentException("The saved sale request needs review.");
        }
        Sale sale = new Sale();
        sale.customerId = Json.text(body, "customer_id");
        sale.paymentOption = Json.text(body, "payment_option");
        sale.posType = PosType.fromWire(Json.text(body, "pos_type"));
        sale.note = Json.text(body, "note");
        sale.discount = amount(body, "discount");
        // When the field is absent, the default is true exactly when a payment option is set. For
        // example, payment option "cash" gives true and a blank option gives false.
        sale.paymentStatusChosen = body.path("payment_status_chosen").asBoolean(!sale.paymentOption.isBlank());
        sale.pauseIdentifier = Json.text(body, "pause_identifier");
        sale.checkoutDetails = LocalCheckoutExtras.load(body.path("checkout_details"));
        sale.serviceStaff = body.path("service_staff").isObject() ? body.path("service_staff").deepCopy() : null;
        sale.diningSession = body.path("dining_session").isObject() ? body.path("dining_session").deepCopy() : null;
        sale.diningTable = body.path("dining_table").isObject() ? body.path("dining_table").deepCopy() : null;
        if (sale.pauseIdentifier.length() > 60) {
            throw new IllegalArgumentException("The paused sale identifier is too long.");
        }
        if (sale.note.length() > 250) {
            throw new IllegalArgumentException("The saved sale note is too long.");
        }
        HashSet<String> keys = new HashSet<>();
        for (JsonNode row : body.path("items")) {
            String product = Json.text(row, "product_id");
            String variant = Json.text(row, "variant_id");
            // The product id must parse as a non-zero long. A blank variant is allowed, but a
            // non-blank one must also be a non-zero long. Non-numeric text throws
            // NumberFormatException, which is itself an IllegalArgumentException.
            if (Long.parseLong(product) == 0 || !variant.isBlank() && Long.parseLong(variant) == 0) {
                throw new IllegalArgumentException("The saved sale has an invalid product.");
            }
            // Only the reviewed price and the VAT-exempt flag come from the row. The remaining
            // item fields are filled with the product id, empty strings or fixed defaults.
            Sale.Item item = new Sale.Item(product, "", product, variant, "", "", "",
                    amount(row, "reviewed_price"), row.path("reviewed_exempt_vat").asBoolean(),
                    false, 0, 1, product, List.of(), "");
            // Duplicate item keys are rejected, and the quantity must be an integral JSON number
            // that fits in an int. For example, 2.5 and 3000000000 both fail.
            if (!keys.add(item.key())
                    || !row.path("quantity").isIntegralNumber() || !row.path("quantity").canConvertToInt()) {
                throw new IllegalArgumentException("The saved sale has invalid item quantities.");
            }
            sale.lines.add(new Sale.Line(item, row.path("quantity").asInt()));
            // Present and non-null overrides only, keyed the same way save wrote them.
            if (row.hasNonNull("override")) sale.priceOverrides.put(item.key(), amount(row, "override"));
        }
        if (body.hasNonNull("discount_choice")) {
            JsonNode d = body.path("discount_choice");
            // minimum_volume stays null when it is absent, while an absent minimum_quantity reads
            // as 0.
            sale.discountChoice = new DiscountChoice(Json.text(d, "id"), Json.text(d, "title"),
                    Json.text(d, "type"), amount(d, "value"), Json.text(d, "target"),
                    d.hasNonNull("minimum_volume") ? amount(d, "minimum_volume") : null,
                    d.path("minimum_quantity").asInt());
        }
        ArrayList<RetailOperations.Payment> payments = new ArrayList<>();
        for (JsonNode p : body.path("payments")) {
            // A malformed date makes LocalDate.parse throw DateTimeParseException.
            payments.add(new RetailOperations.Payment(Json.text(p, "mode"), amount(p, "applied"),
                    amount(p, "tendered"), Json.text(p, "bank_id"), Json.text(p, "reference"),
                    LocalDate.parse(Json.text(p, "date"))));
        }
        // The review must be a JSON object, and it is deep-copied into the Request.
        if (!body.path("review").isObject()) {
            throw new IllegalArgumentException("The saved sale review is missing.");
        }
        return new Request(sale, List.copyOf(payments), amount(body, "reviewed_total"),
                amount(body, "reviewed_vat"), body.path("review").deepCopy());
    }

    /**
     * Rejects a null result from Json.number and any amount with more than 65 significant digits.
     */
    private static BigDecimal amount(JsonNode value, String key) {
        BigDecimal amount = Json.number(value.path(key));
        if (amount == null || amount.precision() > 65) {
            throw new IllegalArgumentException("A saved sale amount is invalid.");
        }
        return amount;
    }
}
