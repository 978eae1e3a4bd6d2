/*
 * Holds an editable return for one order, with public mutable fields that the caller fills in
 * before asking for figures. The constructor builds one Line for each SALE item and caps what can
 * still be returned by subtracting quantities from approved earlier returns. totals() turns the
 * selected quantities, exchange items and delivery flag into returned value, tax, exchange cost,
 * the net difference and the refund. payload() runs totals() again, validates the selections and
 * the payments against it, and builds the request body.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ReturnDraft {
  private static final String PREFIX = "retail.returnDraft.";
//────────── FIELDS ──────────//
  public final JsonNode order;
  public final List<Line> lines = new ArrayList<>();
  public boolean refundDelivery;
  public String refundIntent = "", intentReason = "", notes = "";
  private final BigDecimal rate;

//────────── CONSTRUCTORS ──────────//
  public ReturnDraft(JsonNode order, JsonNode returns, BigDecimal vatRate) {
    // The order is deep-copied, and each line holds its own copy, so later edits to the caller's
    // JSON do not change the figures.
    this.order = order.deepCopy();
    rate = vatRate;
    for (JsonNode line : order.path("items")) {
      // Only SALE entries can be returned; other entry types get no Line.
      if (!"SALE".equals(line.path("entry_type").asText()))
        continue;
      // Previous returns are subtracted only when APPROVED and only for matching order_item_id. A
      // line sold ×5 with approved returns of 2 and 1 has 3 left; the result never goes below 0.
      int available = line.path("qty").asInt();
      for (JsonNode previous : returns)
        if ("APPROVED".equals(previous.path("status").asText()))
          for (JsonNode item : previous.path("items"))
            if (line.path("id").asText().equals(item.path("order_item_id").asText()))
              available -= item.path("qty").asInt();
      lines.add(new Line(line, Math.max(0, available)));
    }
  }

//────────── NESTED TYPES ──────────//
  public static final class Line {
    public final JsonNode original;
    /**
     * remaining is fixed when the draft is built. payload() rejects a quantity above it.
     */
    public final int remaining;
    public int quantity;
    public String reason = "", condition = "", note = "";
    public boolean restock;
    /**
     * These replacement sale lines add to the exchange cost and tax in totals().
     */
    public final List<Sale.Line> exchanges = new ArrayList<>();

    Line(JsonNode original, int remaining) {
      this.original = original.deepCopy();
      this.remaining = remaining;
    }

    public String id() {
      return original.path("id").asText();
    }
  }

  public record Totals(
      BigDecimal returnedGoods,
      BigDecimal returnedTax,
      BigDecimal exchangeGoods,
      BigDecimal exchangeTax,
      BigDecimal delivery,
      BigDecimal delta,
      BigDecimal debtOffset,
      BigDecimal refundable,
      boolean deliveryEligible
  ) {
    /**
     * A positive delta means the exchange items cost more than the returned items, and that
     * difference is the limit; otherwise the refundable amount is.
     */
    public BigDecimal paymentLimit() {
      return delta.signum() > 0 ? delta : refundable;
    }
  }

  private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
    private final UiText text;
    private Validation(String code) {
      this(UiText.key(PREFIX + code));
    }
    private Validation(UiText value) {
      // Unlike DiscountChoice, the message uses render() with no locale argument.
      super(value.render());
      text = value;
    }
    @Override public UiText uiText() { return text; }
  }

//────────── PUBLIC API ──────────//
  public Totals totals() {
    // Gross sums price × original qty over lines that have no return_record_id, whether null or
    // missing, without regard to the selected quantity.
    BigDecimal gross = BigDecimal.ZERO;
    for (Line line : lines)
      if (line.original.path("return_record_id").isNull()
          || line.original.path("return_record_id").isMissingNode())
        gross = gross.add(number(line.original, "price")
            .multiply(BigDecimal.valueOf(line.original.path("qty").asInt())));
    BigDecimal adjustments = number(order, "total_discount")
        .add(number(order, "loyalty_discount"));
    // This is the share of gross left after order-level discounts, clamped between 0 and 1. For
    // example, gross 200 with 20 of discounts gives 0.9, and zero gross gives 1.
    BigDecimal basketRatio = gross.signum() == 0
        ? BigDecimal.ONE
        : gross.subtract(adjustments).max(BigDecimal.ZERO).divide(gross, MathContext.DECIMAL128)
            .min(BigDecimal.ONE);
    BigDecimal goods = BigDecimal.ZERO;
    BigDecimal tax = BigDecimal.ZERO;
    BigDecimal replacement = BigDecimal.ZERO;
    BigDecimal replacementTax = BigDecimal.ZERO;
    // Starts true only if some line has quantity left, and stays true only if every line selects
    // exactly its remaining quantity.
    boolean fullReturn = lines.stream().anyMatch(l -> l.remaining > 0);
    boolean exchangePresent = false;
    for (Line line : lines) {
      fullReturn &= line.quantity == line.remaining;
      if (line.quantity == 0)
        continue;
      goods = goods.add(number(line.original, "price")
          .multiply(BigDecimal.valueOf(line.quantity)).multiply(basketRatio));
      // Line VAT is prorated by the returned share and rounded to two places: VAT 15.00 on qty 4,
      // with 1 returned, gives 3.75.
      if (line.original.path("qty").asInt() > 0)
        tax = tax.add(number(line.original, "vat")
            .multiply(BigDecimal.valueOf(line.quantity))
            .divide(BigDecimal.valueOf(line.original.path("qty").asInt()), 2, RoundingMode.HALF_UP));
      for (Sale.Line added : line.exchanges) {
        exchangePresent = true;
        replacement = replacement.add(added.total());
        // VAT on each replacement is the configured rate as a percentage, rounded per item: 50.00
        // at rate 15 gives 7.50. VAT-exempt items add none.
        if (!added.item().exemptVat())
          replacementTax = replacementTax.add(money(added.total().multiply(rate).movePointLeft(2)));
      }
    }
    // The unrefunded delivery charge and the unrefunded delivery VAT are each floored at 0 and
    // rounded, then added together.
    BigDecimal deliveryAvailable = money(number(order, "delivery_charge")
        .subtract(number(order, "delivery_refunded_amount")).max(BigDecimal.ZERO))
        .add(money(number(order, "delivery_vat").subtract(number(order, "delivery_vat_refunded_amount"))
            .max(BigDecimal.ZERO)));
    // The refundDelivery flag alone adds nothing. Delivery counts only for a full return with no
    // exchanges and some delivery left to refund.
    boolean deliveryRefundable = fullReturn && !exchangePresent && deliveryAvailable.signum() > 0;
    BigDecimal deliveryAmount = refundDelivery && deliveryRefundable ? deliveryAvailable : BigDecimal.ZERO;
    // A negative delta means money is owed back on the return.
    BigDecimal delta = money(replacement.add(replacementTax).subtract(goods).subtract(tax).subtract(deliveryAmount));
    // An owed amount first reduces the order's positive balance. For example, a delta of −30 with
    // a balance of 10 gives a debt offset of 10 and a refund of 20.
    BigDecimal debt = delta.signum() < 0 ? delta.negate().min(number(order, "balance").max(BigDecimal.ZERO)) : BigDecimal.ZERO;
    BigDecimal refund = delta.signum() < 0 ? delta.negate().subtract(debt) : BigDecimal.ZERO;
    // Goods are rounded here, while tax is already a sum of two-place amounts.
    return new Totals(money(goods), tax, replacement, replacementTax, deliveryAmount, delta, debt, refund,
        deliveryRefundable);
  }

  public ObjectNode payload(List<ObjectNode> payments, boolean manager) {
    // totals() runs again here, so validation uses the current field values.
    Totals totals = totals();
    ObjectNode body = Json.MAPPER.createObjectNode().put("notes", notes).put("refund_delivery_fee", refundDelivery);
    // A delivery refund needs both a manager and delivery eligibility from totals().
    if (refundDelivery && (!manager || !totals.deliveryEligible()))
      throw new Validation("deliveryRefundsRequireAManagerAllRemainingItemsAndNo");
    ArrayNode items = body.putArray("items");
    for (Line line : lines) {
      if (line.quantity <= 0)
        continue;
      // Lines with zero quantity were skipped above, and every selected line needs a reason and a
      // condition.
      if (line.quantity > line.remaining || line.reason.isBlank() || line.condition.isBlank())
        throw new Validation("chooseAReasonAndConditionForEverySelectedItem");
      // Line.id() goes through Long.parseLong, so a non-numeric id throws NumberFormatException.
      // restock_qty is the full quantity when restocking and 0 otherwise.
      ObjectNode returned = items.addObject().put("order_item_id", Long.parseLong(line.id()))
          .put("qty", line.quantity).put("reason", line.reason).put("condition", line.condition)
          .put("restock", line.restock).put("restock_qty", line.restock ? line.quantity : 0)
          .put("notes", line.note);
      ArrayNode exchanges = returned.putArray("exchanges");
      for (Sale.Line added : line.exchanges) {
        ObjectNode exchange = exchanges.addObject().put("product_id", Long.parseLong(added.item().productId()))
            .put("qty", added.quantity()).put("unit_price", added.item().price());
        // combination_id is sent only when the item has a variant.
        if (!added.item().variantId().isBlank())
          exchange.put("combination_id", Long.parseLong(added.item().variantId()));
      }
    }
    if (items.isEmpty())
      throw new Validation("selectAtLeastOneItemToReturn");
    // A payment with no amount counts as zero.
    BigDecimal entered = payments.stream().map(p -> number(p, "amount"))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    if (entered.compareTo(totals.paymentLimit()) > 0)
      throw new Validation("thePaymentExceedsTheAmountAvailableForThisReturnOr");
    // Paying out less than the refundable amount needs a RESTOCKING_FEE or NON_REFUNDABLE intent.
    // For example, a refundable 50 with 40 entered is rejected unless one of those intents is set.
    if (totals.delta().signum() < 0 && entered.compareTo(totals.refundable()) < 0
        && !Set.of("RESTOCKING_FEE", "NON_REFUNDABLE").contains(refundIntent))
      throw new Validation("chooseWhyPartOrAllOfTheRefundIsBeing");
    if (!refundIntent.isBlank())
      body.put("refund_intent", refundIntent).put("refund_intent_reason", intentReason);
    // Only the first payment decides the refund method and bank; with no payments the method is
    // "cash".
    body.put("refund_method", payments.isEmpty() ? "cash" : payments.get(0).path("mode").asText());
    if (!payments.isEmpty() && payments.get(0).hasNonNull("bank_id"))
      body.set("bank_account_id", payments.get(0).path("bank_id"));
    ArrayNode paymentArray = body.putArray("payments");
    // The payment nodes are added as the same objects, so later edits to them show up in the body.
    payments.forEach(paymentArray::add);
    return body;
  }

//────────── HELPERS ──────────//
  public static BigDecimal number(JsonNode value, String key) {
    // Returns zero wherever Json.number gives null.
    BigDecimal number = Json.number(value.path(key));
    return number == null ? BigDecimal.ZERO : number;
  }

  public static BigDecimal money(BigDecimal value) {
    // Rounds half-up to two places, so 2.345 becomes 2.35.
    return value.setScale(2, RoundingMode.HALF_UP);
  }
}
