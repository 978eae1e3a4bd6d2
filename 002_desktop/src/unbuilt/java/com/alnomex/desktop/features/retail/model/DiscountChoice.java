/*
 * Represents a discount, either typed in by the cashier or built from a configured offer node, and
 * turns it into a validated amount for a sale; the target decides which minimum, volume or
 * quantity, must be met.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.Locale;

public record DiscountChoice(String id, String title, String type, BigDecimal value,
    String target, BigDecimal minimumVolume, int minimumQuantity) {
  /**
   * Manual discounts have no id and target NONE, so they skip every minimum.
   */
  public static DiscountChoice manual(boolean percentage, BigDecimal value) {
    return new DiscountChoice(
        "",
        percentage ? "Manual percentage" : "Manual amount",
        percentage ? "percent" : "amount",
        value,
        "NONE",
        BigDecimal.ZERO,
        0);
  }

  public static DiscountChoice configured(JsonNode node) {
    if (!node.path("is_running").asBoolean(false)) throw new IllegalArgumentException("This offer is no longer running.");
    // Types are lowercased and percentage becomes percent, matching the two types amount accepts.
    var type = Json.text(node, "type").trim().toLowerCase(java.util.Locale.ROOT);
    if (type.equals("percentage")) type = "percent";
    return new DiscountChoice(Json.text(node, "id"), Json.text(node, "name"), type,
        Json.number(node.path("value")), Json.text(node, "target").toUpperCase(java.util.Locale.ROOT),
        Json.number(node.path("minimum_purchase_vol")), node.path("minimum_purchase_qty").asInt());
  }

  /** Computes and validates the discount amount for the given sale. */
  public BigDecimal amount(Sale sale) {
    if (value == null || value.signum() < 0 || !(type.equals("percent") || type.equals("amount"))) {
      throw new IllegalArgumentException("Enter a valid discount.");
    }
    var eligible = switch (target) {
      case "NONE" -> true;
      case "VOL" -> minimumVolume != null && sale.subtotal().compareTo(minimumVolume) >= 0;
      case "QTY" -> sale.quantity() >= minimumQuantity;
      // Any other target, including a blank one, is ineligible.
      default -> false;
    };
    if (!eligible) throw new IllegalArgumentException("This sale does not meet the offer's minimum purchase.");
    // Percent values are whole percentages: subtotal 80 with value 15 gives 1200 shifted two
    // places, which is 12.00.
    var amount = type.equals("percent")
        ? sale.subtotal().multiply(value).movePointLeft(2) : value;
    // A percent above 100, or an amount larger than the subtotal, fails here.
    if (amount.compareTo(sale.subtotal()) > 0) {
      throw new IllegalArgumentException("Discount cannot exceed the subtotal.");
    }
    return amount;
  }

  public String caption() {
    // Only percent discounts show their value, for example " · 15%".
    return title + (type.equals("percent") ? " · " + value.stripTrailingZeros().toPlainString() + "%" : "");
  }
}
