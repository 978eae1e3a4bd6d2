package com.alnomex.desktop.features.products.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;

/** The selling price rule shared by product cards, variants and the sale. */
public final class ProductPrice {
    private ProductPrice() {}

    /**
     * Reads a pricing object or a variant combination. While on_sales is set the sale price is
     * used, even when it is 0; without one the current price is used, read from current_price or
     * the request's retail_price. Returns null when no price can be read.
     */
    public static BigDecimal effectivePrice(JsonNode pricing) {
        if (pricing == null || !pricing.isObject()) return null;
        BigDecimal sale = Json.number(pricing.get("sales_price"));
        if (pricing.path("on_sales").asBoolean(false) && sale != null) return sale;
        BigDecimal current = Json.number(pricing.get("current_price"));
        return current != null ? current : Json.number(pricing.get("retail_price"));
    }
}
