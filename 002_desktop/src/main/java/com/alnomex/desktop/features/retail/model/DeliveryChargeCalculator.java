/*
 * Prices fulfilment from a flattened provider selection and the sale's lines. The weight of each
 * line is looked up through the supplied product function, summed, and priced as base cost plus
 * per-unit cost above the first unit, plus handling chosen by handlingCostMetric. Free shipping
 * short-circuits before any product lookup, and the result is always rounded to two decimals with
 * HALF_UP.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

/// Computes the fulfilment charge for a sale: base cost, cost per unit of weight beyond the first,
/// and a handling cost charged per item line, per weight unit or as a fixed amount.
public final class DeliveryChargeCalculator {
    private DeliveryChargeCalculator() {}

    public static BigDecimal estimate(Sale sale, JsonNode selection,
                                      Function<String, JsonNode> productById) {
        if (selection == null || !selection.isObject()) {
            throw new IllegalArgumentException("Choose a delivery or pickup option.");
        }
        // Returns 0.00 before the weight loop, so a free option never needs the products in the
        // catalogue.
        if (selection.path("free_shipping").asBoolean(false)) return money(BigDecimal.ZERO);
        var baseCost = amount(selection, "cost");
        var costPerMetric = amount(selection, "costPerMetric");
        var handlingCost = amount(selection, "handlingCost");
        var totalWeight = BigDecimal.ZERO;
        for (var line : sale.lines) {
            var product = productById.apply(line.item().productId());
            if (product == null) throw new IllegalArgumentException(
                    "Refresh the catalogue before calculating this fulfilment charge.");
            // A missing weight counts as zero; line weight is weight times quantity, for example
            // 0.5 × 4 = 2.0.
            totalWeight = totalWeight.add(amount(product, "weight")
                    .multiply(BigDecimal.valueOf(line.quantity())));
        }
        // The first unit of weight is covered by the base cost: a weight of 3.5 with base 1000 and
        // 200 per unit gives 1000 + 2.5 × 200 = 1500.
        var shipping = baseCost.add(totalWeight.subtract(BigDecimal.ONE).max(BigDecimal.ZERO)
                .multiply(costPerMetric));
        var handling = switch (Json.text(selection, "handlingCostMetric")) {
            case "kg" -> handlingCost.multiply(totalWeight);
            // The "item" metric counts sale lines, not quantities, so one line of ten units is
            // charged once.
            case "item" -> handlingCost.multiply(BigDecimal.valueOf(sale.lines.size()));
            case "fixed" -> handlingCost;
            // Any other metric, including none, adds no handling.
            default -> BigDecimal.ZERO;
        };
        return money(shipping.add(handling));
    }

    /**
     * Missing or non-numeric fields read as zero; negatives are rejected rather than lowering the
     * charge.
     */
    private static BigDecimal amount(JsonNode row, String field) {
        var value = Json.number(row.path(field));
        if (value == null) return BigDecimal.ZERO;
        if (value.signum() < 0) throw new IllegalArgumentException(
                "Fulfilment pricing and product weights must not be negative.");
        return value;
    }

    private static BigDecimal money(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP); }
}
