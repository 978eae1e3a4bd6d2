/*
 * Validates a return or exchange request against a stored order and works out how money moves for
 * it. prepare first rejects orders in a closed state or with a blocking reversal. It copies only
 * named payload fields into a new request object and finds how much of each sale line is still
 * returnable after approved returns. It then prices each returned line with a discount factor and
 * each replacement with the store VAT, and checks payments against the net difference. The result
 * holds the rebuilt request, one Line per payload item and the Settlement totals. number, money
 * and copy are package-visible and also used by LocalReturnsRows.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.model.CheckoutDraft;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Return settlement arithmetic and validation.
 */
final class LocalReturnsPlan
{
    /**
     * One returned sale line. request is the saved JSON item, original is the order's sale row,
     * quantity is in sale units, physicalQuantity is that count times units_per_sale, and tax is
     * this line's prorated share of the original VAT.
     */
    record Line(
            ObjectNode request,
            JsonNode original,
            int quantity,
            int physicalQuantity,
            BigDecimal tax,
            List<Exchange> exchanges)
    {
    }

    /**
     * One replacement item: its saved JSON, the product row, the variant with its price set, the
     * pricing node (the product's own or the matching combination's), its quantity and its VAT at
     * the store rate.
     */
    record Exchange(
            ObjectNode request,
            JsonNode product,
            Sale.Item item,
            JsonNode pricing,
            int quantity,
            BigDecimal tax)
    {
    }

    /**
     * Totals at two decimals. delta is exchange goods and tax minus returned goods and tax minus
     * refunded delivery and its tax; positive means the customer owes, negative means a refund is
     * due. debt is the part of the refund that clears the order's unpaid balance, and retained is
     * what is left of the refund after debt and the amount paid out.
     */
    record Settlement(
            BigDecimal goods,
            BigDecimal tax,
            BigDecimal exchangeGoods,
            BigDecimal exchangeTax,
            BigDecimal delivery,
            BigDecimal deliveryTax,
            BigDecimal delta,
            BigDecimal paid,
            BigDecimal refund,
            BigDecimal retained,
            BigDecimal debt)
    {
    }

    final ObjectNode request;
    final List<Line> lines;
    final Settlement settlement;

    private LocalReturnsPlan(ObjectNode request, List<Line> lines, Settlement settlement)
    {
        this.request = request;
        this.lines = List.copyOf(lines);
        this.settlement = settlement;
    }

    /**
     * True as soon as any line carries at least one replacement item.
     */
    boolean exchange()
    {
        return lines.stream().anyMatch(line -> !line.exchanges.isEmpty());
    }

    /**
     * Validation failures are thrown as IllegalArgumentException with a message for the user; SQL
     * errors and ArithmeticException from the exact-math calls pass through unchanged. order must
     * already carry its items, normalized as LocalReturnsRows.order does.
     */
    static LocalReturnsPlan prepare(
            Connection connection,
            LocalAccountScope scope,
            AccessPolicy access,
            RetailContext context,
            JsonNode order,
            JsonNode payload,
            Clock clock)
            throws Exception
    {
        if (Set.of("CANCELLED", "DELETED", "STAGED").contains(Json.text(order, "status"))
                || order.hasNonNull("cancellation_record_id") || order.hasNonNull("deletion_record_id"))
            throw invalid("This order cannot be returned.");
        if (Json.text(order, "currency_code").isBlank())
        {
            throw invalid("The original order currency is missing.");
        }
        // A pending record of any type, or an approved cancellation or deletion, blocks a new
        // return. Approved returns do not block; they only lower the remaining quantities below.
        ObjectNode pending = LocalRows.one(connection, """
                SELECT id FROM marketplace.order_return_records
                WHERE store_id=? AND order_id=? AND is_deleted=FALSE AND
                      (status='PENDING' OR (status='APPROVED'
                       AND record_type IN ('CANCELLATION','DELETION')))""",
                scope.storeId(), order.path("id").asLong());
        if (pending != null)
        {
            throw invalid("This order already has an unresolved or completed reversal. Review its return records first.");
        }
        // The payload must have between 1 and 1000 items.
        if (payload == null || !payload.isObject()
                || !payload.path("items").isArray() || payload.path("items").isEmpty()
                || payload.path("items").size() > 1000)
        {
            throw invalid("Select at least one item to return.");
        }

        // Only the listed fields are copied, so other payload keys never reach the saved request.
        ObjectNode request = Json.MAPPER.createObjectNode();
        copy(request, payload, "notes", "refund_intent", "refund_intent_reason",
                "refund_method", "bank_account_id");
        if (Json.text(request, "refund_method").isBlank())
        {
            throw invalid("Choose a refund method.");
        }
        validateBank(connection, scope, request, "bank_account_id");
        String intent = Json.text(request, "refund_intent");
        if (!intent.isBlank() && !Set.of("RESTOCKING_FEE", "NON_REFUNDABLE").contains(intent))
        {
            throw invalid("Choose Restocking fee or Non-refundable for this return.");
        }

        // originals and remaining are keyed by sale line id and hold only SALE entries, so any
        // returned id outside them is rejected later.
        LinkedHashMap<Long, JsonNode> originals = new LinkedHashMap<>();
        LinkedHashMap<Long, Integer> remaining = new LinkedHashMap<>();
        BigDecimal sold = BigDecimal.ZERO;
        for (JsonNode item : order.path("items"))
        {
            if (!"SALE".equals(Json.text(item, "entry_type")))
            {
                continue;
            }
            int total = quantity(item, "qty", "The original sale quantity needs review.");
            long id = item.path("id").asLong();
            originals.put(id, item);
            // Sums earlier approved returns against this line, preferring the display
            // sold_quantity over the raw qty. ABS is used because return rows may hold negative
            // quantities.
            JsonNode prior = LocalRows.one(connection, """
                    SELECT COALESCE(SUM(ABS(COALESCE(d.sold_quantity,i.qty))),0) AS qty
                    FROM marketplace.order_items i
                    JOIN marketplace.order_return_records r ON r.id=i.return_record_id
                    LEFT JOIN desktop.order_line_display d ON d.order_item_id=i.id
                    WHERE i.order_id=? AND i.refunds_order_item_id=? AND
                          i.entry_type='RETURN' AND r.status='APPROVED' AND r.is_deleted=FALSE""",
                    order.path("id").asLong(), id);
            // Clamped at zero, so an over-returned line shows none remaining rather than a
            // negative count.
            remaining.put(id, Math.max(0, Math.subtractExact(total, prior.path("qty").asInt())));
            // Sale lines that carry return_record_id are replacements created by an earlier return
            // (enrich reads them the same way), so they stay out of the discount base.
            if (!item.hasNonNull("return_record_id"))
            {
                sold = sold.add(number(item, "price")
                        .multiply(java.math.BigDecimal.valueOf(total)));
            }
        }
        BigDecimal discount = number(order, "total_discount").add(number(order, "loyalty_discount"));
        // The share of gross sales left after order discounts, kept between 0 and 1. Example: sold
        // 200, discounts 50, factor 150/200 = 0.75, so returning one unit priced 40 credits 30 in
        // goods. If discounts reach or pass sold, the factor is 0.
        BigDecimal discountFactor = sold.signum() > 0 && discount.signum() > 0
                ? sold.subtract(discount).max(BigDecimal.ZERO).divide(sold, MathContext.DECIMAL128)
                        .min(BigDecimal.ONE)
                : BigDecimal.ONE;

        // seen adds up requests per sale line, so duplicate payload entries for the same line are
        // checked together. exchangeDemand adds stock units per stock pool across every line's
        // replacements.
        HashMap<Long, Integer> seen = new HashMap<>();
        HashMap<String, Long> exchangeDemand = new HashMap<>();
        ArrayList<Line> lines = new ArrayList<>();
        ArrayNode savedItems = request.putArray("items");
        BigDecimal returnGoods = BigDecimal.ZERO;
        BigDecimal returnTax = BigDecimal.ZERO;
        BigDecimal exchangeGoods = BigDecimal.ZERO;
        BigDecimal exchangeTax = BigDecimal.ZERO;
        boolean anyExchange = false;

        for (JsonNode line : payload.path("items"))
        {
            long id = identifier(line, "order_item_id");
            JsonNode item = originals.get(id);
            if (item == null)
            {
                throw invalid("One of these items is not a sale line on the original order.");
            }
            int requested = quantity(line, "qty", "Return quantity must be at least one.");
            // Example: remaining 3, with two payload entries of 2 for the same line. The second
            // entry makes already 4, which is more than 3, and it fails.
            int already = Math.addExact(seen.getOrDefault(id, 0), requested);
            if (already > remaining.get(id))
            {
                throw invalid("Only " + remaining.get(id) + " of '"
                        + Json.text(item, "product_name") + "' remain returnable.");
            }
            seen.put(id, already);
            String reason = Json.text(line, "reason");
            String condition = Json.text(line, "condition");
            if (!Set.of("DEFECTIVE", "WRONG_ITEM", "CHANGED_MIND", "NOT_AS_DESCRIBED",
                    "DAMAGED_IN_TRANSIT", "DUPLICATE_ORDER", "LATE_DELIVERY", "OTHER").contains(reason)
                    || !Set.of("NEW_UNOPENED", "OPENED", "USED", "DAMAGED",
                    "MISSING_PARTS").contains(condition))
            {
                throw invalid("Choose a reason and condition for every returned item.");
            }
            if (line.hasNonNull("restock_qty") && integer(line, "restock_qty") < 0)
            {
                throw invalid("Restock quantity cannot be negative.");
            }
            if (line.hasNonNull("restock") && !line.path("restock").isBoolean())
            {
                throw invalid("Choose whether to restock this item.");
            }
            // restock defaults to true when absent. The saved restock_qty is always the full
            // requested count or zero; a payload restock_qty is checked only for sign.
            boolean restock = line.path("restock").asBoolean(true);
            ObjectNode saved = savedItems.addObject()
                    .put("order_item_id", id)
                    .put("qty", requested)
                    .put("reason", reason)
                    .put("condition", condition)
                    .put("restock", restock)
                    .put("restock_qty", restock ? requested : 0);
            copy(saved, line, "notes");
            copy(saved, item, "product_id", "product_name", "product_image",
                    "combination_name", "price");
            // units_per_sale defaults to 1. A zero or negative value makes this below 1 and is
            // rejected.
            int packQuantity = Math.multiplyExact(requested,
                    item.path("units_per_sale").asInt(1));
            if (packQuantity < 1)
            {
                throw invalid("The saved pack quantity needs review.");
            }
            // The original VAT is prorated by requested over the sold quantity and rounded to
            // cents; qty is already known to be at least 1 from the first loop. Example: vat 15.00
            // on qty 4, returning 1, gives 3.75.
            BigDecimal tax = number(item, "vat").multiply(BigDecimal.valueOf(requested))
                    .divide(BigDecimal.valueOf(item.path("qty").asInt()), 2, RoundingMode.HALF_UP);
            // Goods are left unrounded here and rounded once in delta and in the Settlement.
            returnGoods = returnGoods.add(number(item, "price")
                    .multiply(BigDecimal.valueOf(requested)).multiply(discountFactor));
            returnTax = returnTax.add(tax);

            ArrayList<Exchange> exchanges = new ArrayList<>();
            ArrayNode savedExchanges = saved.putArray("exchanges");
            if (line.hasNonNull("exchanges") && !line.path("exchanges").isArray())
            {
                throw invalid("Review the replacement items.");
            }
            if (line.path("exchanges").size() > 1000)
            {
                throw invalid("There are too many replacement items.");
            }
            for (JsonNode entry : line.path("exchanges"))
            {
                anyExchange = true;
                // The variant is the product item whose variantId equals the combination id text,
                // or equals the empty string when no combination_id is given.
                String storeProductId = Long.toString(identifier(entry, "product_id"));
                ObjectNode product = LocalRetailRows.product(connection, scope, storeProductId);
                String combinationId = entry.hasNonNull("combination_id")
                        ? Long.toString(identifier(entry, "combination_id")) : "";
                Sale.Item variant = Sale.items(product).stream()
                        .filter(candidate -> candidate.variantId().equals(combinationId))
                        .findFirst()
                        .orElseThrow(() -> invalid("Choose an available option for this replacement item."));
                int exchangeQuantity = quantity(entry, "qty",
                        "Exchange quantity must be at least one.");
                // A payload unit_price overrides the variant's own price and is written back into
                // the variant.
                BigDecimal price = entry.hasNonNull("unit_price")
                        ? decimal(entry, "unit_price") : variant.price();
                if (price.signum() < 0)
                {
                    throw invalid("Exchange price cannot be negative.");
                }
                variant = variant.withPrice(price);
                // Demand builds up across all lines. Example: two lines each taking 3 units from a
                // pool with 5 available; the second makes 6 and fails. Only tracked variants are
                // checked, but demand is recorded for all of them.
                long units = Math.addExact(exchangeDemand.getOrDefault(variant.stockPool(), 0L),
                        Math.multiplyExact((long) exchangeQuantity, variant.stockUnits()));
                if (variant.tracked() && units > variant.available())
                {
                    throw invalid("There is not enough available stock for '"
                            + variant.caption() + "'.");
                }
                exchangeDemand.put(variant.stockPool(), units);
                JsonNode pricing = product.path("pricing");
                // pricing starts as the product's pricing and is replaced by the combination node
                // whose id matches; if several match, the last one wins.
                if (!combinationId.isBlank())
                {
                    for (JsonNode candidate : product.path("variant_combinations"))
                        if (candidate.path("id").asText().equals(combinationId))
                        {
                            pricing = candidate;
                        }
                }
                BigDecimal extended = price.multiply(BigDecimal.valueOf(exchangeQuantity));
                // The store rate is a percent. Example: 2 × 10.00 at rate 15 gives 20.00 × 15 /
                // 100 = 3.00. Exempt variants, or stores that don't apply VAT, get 0.00.
                BigDecimal replacementTax = context.applyVat() && !variant.exemptVat()
                        ? money(extended.multiply(context.vatRate()).movePointLeft(2))
                        : money(BigDecimal.ZERO);
                ObjectNode replacement = savedExchanges.addObject()
                        .put("product_id", Long.parseLong(storeProductId))
                        .put("qty", exchangeQuantity)
                        .put("unit_price", price)
                        .put("product_name", variant.title())
                        .put("combination_name", variant.variantName());
                if (!combinationId.isBlank())
                {
                    replacement.put("combination_id", Long.parseLong(combinationId));
                }
                // This snapshot is saved with the request; LocalReturnsRows.enrich strips it when
                // it shows requests that are not yet approved.
                replacement.putObject("pricing_snapshot")
                        .put("unit_price", price)
                        .put("supplier_price", number(pricing, "supplier_price"))
                        .put("on_sales", pricing.path("on_sales").asBoolean())
                        .put("vat_percent", context.applyVat()
                                ? context.vatRate() : BigDecimal.ZERO)
                        .put("vat_exempted", variant.exemptVat());
                exchanges.add(new Exchange(replacement, product, variant,
                        pricing, exchangeQuantity, replacementTax));
                exchangeGoods = exchangeGoods.add(extended);
                exchangeTax = exchangeTax.add(replacementTax);
            }
            lines.add(new Line(saved, item, requested, packQuantity, tax, List.copyOf(exchanges)));
        }

        boolean refundDelivery = payload.path("refund_delivery_fee").asBoolean();
        request.put("refund_delivery_fee", refundDelivery);
        BigDecimal refundedDelivery = BigDecimal.ZERO;
        BigDecimal refundedDeliveryTax = BigDecimal.ZERO;
        if (refundDelivery)
        {
            if (!access.management())
            {
                throw invalid("Only management can refund delivery fees.");
            }
            // A delivery refund needs every sale line returned in full. Each remaining value must
            // equal what this request returns, so lines with nothing left need no entry. It also
            // needs no replacements.
            if (anyExchange || remaining.entrySet().stream()
                    .anyMatch(entry -> !Objects.equals(entry.getValue(),
                            seen.getOrDefault(entry.getKey(), 0))))
            {
                throw invalid("Refunding delivery requires every remaining item and no exchange.");
            }
            // Only the unrefunded delivery charge and VAT are refunded, each floored at zero.
            refundedDelivery = money(number(order, "delivery_charge")
                    .subtract(number(order, "delivery_refunded_amount")).max(BigDecimal.ZERO));
            refundedDeliveryTax = money(number(order, "delivery_vat")
                    .subtract(number(order, "delivery_vat_refunded_amount")).max(BigDecimal.ZERO));
            if (refundedDelivery.add(refundedDeliveryTax).signum() <= 0)
            {
                throw invalid("This order has no delivery fee left to refund.");
            }
        }
        // Each part is rounded on its own before subtracting. Example: exchange 50.00 + 7.50,
        // return 40.00 + 6.00, delta 11.50 owed by the customer.
        BigDecimal delta = money(money(exchangeGoods).add(money(exchangeTax))
                .subtract(money(returnGoods)).subtract(money(returnTax))
                .subtract(refundedDelivery).subtract(refundedDeliveryTax));
        ArrayNode payments = request.putArray("payments");
        // payments is optional; without it nothing is paid and paid stays zero.
        if (payload.hasNonNull("payments") && !payload.path("payments").isArray())
        {
            throw invalid("Review the payment entries.");
        }
        if (payload.path("payments").size() > 100)
        {
            throw invalid("There are too many payment entries.");
        }
        BigDecimal paid = BigDecimal.ZERO;
        for (JsonNode input : payload.path("payments"))
        {
            BigDecimal amount = money(decimal(input, "amount"));
            if (amount.signum() <= 0)
            {
                throw invalid("Each payment amount must be greater than zero.");
            }
            if (Json.text(input, "mode").isBlank())
            {
                throw invalid("Choose a method for every payment.");
            }
            validateBank(connection, scope, input, "bank_id");
            // The return form's codes are saved as sales save their modes, as the store server
            // reads them: "cash" is "Cash", "bank_transfer" is "Bank Transfer" and "card" is
            // "ATM Card (POS Machine)".
            String mode = Json.text(input, "mode"), code = mode.trim().replace('_', ' ');
            // The mode is matched case-insensitively against each PaymentMethod wire value; if
            // nothing matches, the input string is saved as given.
            for (CheckoutDraft.PaymentMethod method : CheckoutDraft.PaymentMethod.values())
            {
                if (method.wire().equalsIgnoreCase(code.equalsIgnoreCase("card") ? "ATM Card (POS Machine)" : code))
                {
                    mode = method.wire();
                }
            }
            // Payments on a refund (negative delta) are always confirmed; otherwise the payload's
            // confirmed flag is used, defaulting to true.
            ObjectNode saved = payments.addObject()
                    .put("amount", amount)
                    .put("mode", mode)
                    .put("confirmed", delta.signum() < 0 || input.path("confirmed").asBoolean(true));
            copy(saved, input, "bank_id", "customer_reference");
            // Without a date, today in the store's zone from the injected clock is used. A
            // malformed date throws DateTimeParseException.
            LocalDate date = Json.text(input, "payment_date").isBlank()
                    ? clock.instant().atZone(scope.zone()).toLocalDate()
                    : LocalDate.parse(Json.text(input, "payment_date"));
            saved.put("payment_date", date.toString());
            paid = money(paid.add(amount));
        }

        // Example: delta -30.00, balance 10.00, so entitlement 30.00, debtReduction 10.00 and
        // maximumRefund 20.00. Paying 15.00 gives refund 15.00 and retained 5.00, which then needs
        // an intent. With a positive delta the cap is delta, and with a zero delta any payment
        // fails.
        BigDecimal refundEntitlement = delta.negate().max(BigDecimal.ZERO);
        BigDecimal debtReduction = refundEntitlement
                .min(money(number(order, "balance")).max(BigDecimal.ZERO));
        BigDecimal maximumRefund = refundEntitlement.subtract(debtReduction);
        BigDecimal maximum = delta.signum() > 0 ? delta : maximumRefund;
        if (paid.compareTo(maximum) > 0)
        {
            throw invalid("The payment exceeds the amount available after reducing the order's unpaid balance.");
        }
        BigDecimal refund = delta.signum() < 0 ? paid : BigDecimal.ZERO;
        BigDecimal retained = maximumRefund.subtract(refund);
        // A difference of one cent is tolerated without an intent.
        if (retained.compareTo(new BigDecimal("0.01")) > 0 && intent.isBlank())
        {
            throw invalid("Choose what happens to the retained refund amount.");
        }
        return new LocalReturnsPlan(request, lines, new Settlement(money(returnGoods),
                money(returnTax), money(exchangeGoods), money(exchangeTax),
                refundedDelivery, refundedDeliveryTax, delta, paid, refund,
                retained, debtReduction));
    }

    /**
     * Rejects missing or non-numeric JSON, including numbers sent as strings. The message names
     * the field with spaces instead of underscores.
     */
    private static BigDecimal decimal(JsonNode node, String name)
    {
        if (!node.path(name).isNumber())
        {
            throw invalid("Use a valid number for " + name.replace('_', ' ') + ".");
        }
        return node.path(name).decimalValue();
    }

    /**
     * intValueExact throws ArithmeticException for fractions or values outside the int range.
     */
    private static int integer(JsonNode node, String name)
    {
        return decimal(node, name).intValueExact();
    }

    private static int quantity(JsonNode node, String name, String message)
    {
        int value = integer(node, name);
        if (value < 1)
        {
            throw invalid(message);
        }
        return value;
    }

    /**
     * Only zero is rejected; negative ids are accepted, and LocalReturnsRows sorts rows with
     * negative ids after the others.
     */
    private static long identifier(JsonNode node, String name)
    {
        long value = decimal(node, name).longValueExact();
        if (value == 0)
        {
            throw invalid("Choose a valid item.");
        }
        return value;
    }

    private static void validateBank(Connection connection, LocalAccountScope scope,
                                     JsonNode request, String name)
            throws Exception
    {
        if (request.hasNonNull(name) && LocalRows.one(connection,
                "SELECT id FROM marketplace.store_bank_accounts WHERE store_id=? AND id=?",
                scope.storeId(), identifier(request, name)) == null)
        {
            throw invalid("The selected bank account is no longer available in this store.");
        }
    }

    /**
     * Falls back to zero whenever Json.number gives null for the field, including when it is
     * absent.
     */
    static BigDecimal number(JsonNode node, String name)
    {
        JsonNode value = node.path(name);
        BigDecimal decimal = Json.number(value);
        return decimal == null ? BigDecimal.ZERO : decimal;
    }

    static BigDecimal money(BigDecimal value)
    {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Deep copies keep later edits to the target from changing the source. Absent or null fields
     * are skipped.
     */
    static void copy(ObjectNode target, JsonNode source, String... names)
    {
        for (String name : names)
            if (source.hasNonNull(name))
            {
                target.set(name, source.path(name).deepCopy());
            }
    }

    private static IllegalArgumentException invalid(String message)
    {
        return new IllegalArgumentException(message);
    }
}
