/*
 * Represents a sale discount that comes either from a manual entry or from a configured offer in
 * JSON. amount(sale) checks the value, the type and the offer's minimum purchase, and then
 * computes how much comes off the subtotal. Failures are thrown as Validation errors whose keys
 * sit under retail.discountChoice.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.Locale;

public record DiscountChoice(
    String id,
    String title,
    String type,
    BigDecimal value,
    String target,
    BigDecimal minimumVolume,
    int minimumQuantity
) {
  private static final String PREFIX = "retail.discountChoice.";
  /**
   * The empty id marks the discount as manual, which caption() relies on. The target NONE means no
   * minimum purchase applies.
   */
  public static DiscountChoice manual(boolean percentage, BigDecimal value) {
    return new DiscountChoice(
        "",
        percentage ? "Manual percentage" : "Manual amount",
        percentage ? "percent" : "amount",
        value,
        "NONE",
        BigDecimal.ZERO,
        0
    );
  }

  public static DiscountChoice configured(JsonNode node) {
    // An offer whose is_running is missing or false is rejected.
    if (!node.path("is_running").asBoolean(false))
      throw new Validation("thisOfferIsNoLongerRunning");
    // The type is lower-cased, and "percentage" is mapped to "percent". Any other unknown type is
    // kept here and then fails in amount().
    String type = Json.text(node, "type").trim().toLowerCase(Locale.ROOT);
    if (type.equals("percentage"))
      type = "percent";
    // The target is upper-cased so it matches the switch in amount(). A missing
    // minimum_purchase_qty gives 0.
    return new DiscountChoice(
        Json.text(node, "id"),
        Json.text(node, "name"),
        type,
        Json.number(node.path("value")),
        Json.text(node, "target").toUpperCase(Locale.ROOT),
        Json.number(node.path("minimum_purchase_vol")),
        node.path("minimum_purchase_qty").asInt()
    );
  }

  public BigDecimal amount(Sale sale) {
    // Rejects a null or negative value and any type other than percent or amount.
    if (value == null || value.signum() < 0 || (!type.equals("percent") && !type.equals("amount")))
      throw new Validation("enterAValidDiscount");
    // VOL needs subtotal ≥ minimumVolume, and a null minimum makes the sale ineligible. QTY needs
    // quantity ≥ minimumQuantity. Unknown targets always fail.
    boolean eligible = switch (target) {
      case "NONE" -> true;
      case "VOL" -> minimumVolume != null && sale.subtotal().compareTo(minimumVolume) >= 0;
      case "QTY" -> sale.quantity() >= minimumQuantity;
      default -> false;
    };
    if (!eligible)
      throw new Validation("thisSaleDoesNotMeetTheOfferSMinimumPurchase");
    // A percentage is not rounded here: a subtotal of 80.00 at 12.5 gives 1000.000 and then
    // 10.00000.
    BigDecimal amount = type.equals("percent") ? sale.subtotal().multiply(value).movePointLeft(2) : value;
    // A discount equal to the subtotal is allowed; only a larger one is rejected.
    if (amount.compareTo(sale.subtotal()) > 0)
      throw new Validation("discountCannotExceedTheSubtotal");
    return amount;
  }

  public String caption() {
    // The percent suffix drops trailing zeros, so a value of 12.50 shows as "12.5%".
    String label = id.isBlank()
        ? UiText.key(PREFIX + (type.equals("percent") ? "manualPercentage" : "manualAmount")).render()
        : title;
    return label
        + (type.equals("percent") ? " · " + value.stripTrailingZeros().toPlainString() + "%" : "");
  }

  private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
    private final UiText text;
    private Validation(String code) {
      this(UiText.key(PREFIX + code));
    }
    private Validation(UiText value) {
      // The exception message is always the English rendering.
      super(value.render(Locale.ENGLISH));
      text = value;
    }
    @Override public UiText uiText() { return text; }
  }
}
