/*
 * Turns raw product JSON into display text and label entries. from keeps only active variant
 * combinations and uses them for the price range, the stock text and one label per combination. A
 * product with no variants falls back to product-level pricing, inventory and a single standard
 * label. soldOut is a separate check over every combination, active or not.
 */
package com.alnomex.desktop.features.products.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Display summary of a product and its label candidates. */
public record ProductCard(String id, String mediaId, String title, String sku, String image,
		String price, String stock, int variants, List<LabelItem> labels) {
	/**
	 * With combinations, the product is sold out only when each one tracks quantity and has
	 * quantity at or below zero. Without them, tracked inventory must hold a numeric quantity of
	 * exactly zero, so a negative count is not sold out here.
	 */
	public static boolean soldOut(JsonNode p) {
		var combinations = p.path("variant_combinations");
		if (combinations.isArray() && !combinations.isEmpty()) {
			for (JsonNode c : combinations)
				if (!c.path("track_quantity").asBoolean(false)
						|| c.path("quantity").asDouble(0) > 0) return false;
			return true;
		}
		var inventory = p.path("inventory");
		return inventory.path("track_quantity").asBoolean(false)
				&& inventory.path("quantity").isNumber()
				&& inventory.path("quantity").decimalValue().signum() == 0;
	}

	public static ProductCard from(JsonNode p, String currency) {
		JsonNode inventory = p.path("inventory");
		List<JsonNode> combinations = new ArrayList<>();
		p.path("variant_combinations").forEach(c -> {
			// A combination that has no active field counts as active.
			if (c.path("active").asBoolean(true)) combinations.add(c);
		});
		List<BigDecimal> prices = new ArrayList<>();
		if (combinations.isEmpty()) {
			// With no active combinations, the pricing block is tried first, then the top-level
			// price field.
			BigDecimal effective = ProductPrice.effectivePrice(p.path("pricing"));
			if (effective == null) effective = Json.number(p.get("price"));
			if (effective != null) prices.add(effective);
		} else combinations.forEach(c -> {
			BigDecimal price = ProductPrice.effectivePrice(c);
			if (price != null) prices.add(price);
		});
		String price;
		if (prices.isEmpty()) price = "Price unavailable";
		else {
			BigDecimal min = prices.stream().min(BigDecimal::compareTo).orElseThrow();
			BigDecimal max = prices.stream().max(BigDecimal::compareTo).orElseThrow();
			// Prices of 10 and 15 give "10 – 15" in the currency's format; equal prices give a
			// single value.
			price = Money.format(min, currency) + (min.compareTo(max) == 0 ? ""
					: " – " + Money.format(max, currency));
		}
		String stock;
		// Bulk products show product-level inventory even when they have combinations.
		if (combinations.isEmpty() || "bulk".equals(Json.text(p, "variant_type"))) {
			stock = inventory.path("track_quantity").asBoolean(false)
					? inventory.path("quantity").asLong() + " in stock" : "Stock untracked";
		} else if (combinations.stream().anyMatch(c ->
				!c.path("track_quantity").asBoolean(false)))
			stock = combinations.size() + " variants";
		else stock = combinations.stream().mapToLong(c -> c.path("quantity").asLong())
				.sum() + " in stock";

		// The SKU falls back from inventory sku to product sku, then hq_uuid, then id.
		String sku = Json.text(inventory, "sku",
				Json.text(p, "sku", Json.text(p, "hq_uuid", Json.text(p, "id"))));
		List<LabelItem> labels = new ArrayList<>();
		String code = Json.text(p, "hq_uuid", Json.text(p, "id"));
		// The standard label needs no combinations at all and has_variants false; if every
		// combination is inactive, the loop below runs over nothing and the card gets no labels.
		if (combinations.isEmpty() && p.path("variant_combinations").isEmpty()
				&& !p.path("has_variants").asBoolean(false))
			labels.add(new LabelItem("Standard product", code, sku,
					prices.isEmpty() ? "" : Money.format(prices.get(0), currency)));
		else for (JsonNode combination : combinations) {
			BigDecimal itemPrice = ProductPrice.effectivePrice(combination);
			labels.add(new LabelItem(
					Json.text(combination, "name",
							"Variant " + Json.text(combination, "id")),
					Json.text(combination, "hq_uuid",
							Json.text(combination, "id", code)),
					Json.text(combination, "sku", sku),
					itemPrice == null ? "" : Money.format(itemPrice, currency)));
		}
		return new ProductCard(
				Json.text(p, "id"), Json.text(p, "product_id", Json.text(p, "id")),
				Json.text(p, "title", "Untitled product"), sku,
				Json.text(p, "image"), price, stock,
				combinations.size(), List.copyOf(labels));
	}
}
