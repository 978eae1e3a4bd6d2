/*
 * Prepares a return or exchange against an order on the client. The constructor copies the order
 * and, for each SALE item, subtracts the quantities in APPROVED return records to get what is
 * still returnable. The caller then sets each line's quantity, reason, condition, restock flag and
 * exchanges, plus the refund fields. totals derives refunds, tax, replacement cost, delivery
 * refund and the net delta from that state, and payload reruns totals, validates the selections
 * and payments and builds the request body.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;

/** Client-side allocation of an order's currently returnable quantities and exchanges. */
public final class ReturnDraft {
  public final JsonNode order;
  public final java.util.List<Line> lines = new java.util.ArrayList<>();
  public boolean refundDelivery; public String refundIntent = ""; public String intentReason = "";
  public String notes = "";

  public static final class Line {
    /**
     * remaining is the most that may be returned; quantity is the cashier's selection, and payload
     * rejects anything above remaining.
     */
    public final JsonNode original; public final int remaining; public int quantity;
    public String reason = ""; public String condition = ""; public String note = "";
    public boolean restock; public final java.util.List<Sale.Line> exchanges = new java.util.ArrayList<>();

    Line(JsonNode original, int remaining) {
      this.original = original.deepCopy();
      this.remaining = remaining;
    }
    public String id() { return original.path("id").asText(); }
  }

  public ReturnDraft(JsonNode order, JsonNode records, BigDecimal vatRate) {
    this.order = order.deepCopy(); this.rate = vatRate;
    for (var item : order.path("items")) {
      if (!"SALE".equals(item.path("entry_type").asText())) continue;
      var id = item.path("id").asText(); var remaining = item.path("qty").asInt();
      for (var record : records) {
        if (!"APPROVED".equals(record.path("status").asText())) continue;
        // Quantities from every APPROVED record that match this item's id are subtracted; records
        // with any other status are ignored.
        for (var returned : record.path("items")) if (id.equals(returned.path("order_item_id").asText())) remaining -= returned.path("qty").asInt();
      }
      // Clamped at zero so that over-recorded returns never give a negative remaining.
      lines.add(new Line(item, Math.max(0, remaining)));
    }
  }

  public record Totals(BigDecimal returnedGoods, BigDecimal returnedTax, BigDecimal exchangeGoods,
                       BigDecimal exchangeTax, BigDecimal delivery, BigDecimal delta,
                       BigDecimal debtOffset, BigDecimal refundable,
                       boolean deliveryEligible) {
    /**
     * When the customer owes money, the limit is the positive delta; otherwise it is the
     * refundable cash left after the debt offset.
     */
    public BigDecimal paymentLimit() { return delta.signum() > 0 ? delta : refundable; }
  }

  private final BigDecimal rate;

  public Totals totals() {
    var grossBeforeAdjustments = BigDecimal.ZERO;
    for (var line : lines) {
      // Gross counts each item without a return_record_id at its price times ordered quantity, so
      // order-wide discounts can be spread proportionally.
      if (line.original.path("return_record_id").isNull() || line.original.path("return_record_id").isMissingNode()) {
        grossBeforeAdjustments = grossBeforeAdjustments.add(number(line.original, "price")
            .multiply(java.math.BigDecimal.valueOf(line.original.path("qty").asInt())));
      }
    }
    var adjustments = number(order, "total_discount").add(number(order, "loyalty_discount"));
    // The factor scales refunded prices by the share kept after order discounts: gross 100 with 20
    // of discounts gives 0.8. It is clamped to the range 0 to 1, and is 1 when gross is zero.
    var factor = grossBeforeAdjustments.signum() == 0 ? BigDecimal.ONE
        : grossBeforeAdjustments.subtract(adjustments).max(BigDecimal.ZERO)
          .divide(grossBeforeAdjustments, java.math.MathContext.DECIMAL128).min(BigDecimal.ONE);
    var refunds = BigDecimal.ZERO; var refundTax = BigDecimal.ZERO;
    var replacements = BigDecimal.ZERO; var replacementTax = BigDecimal.ZERO;
    // full starts true only if something is returnable and stays true only if every line returns
    // all of its remaining quantity; it gates the delivery refund.
    var full = lines.stream().anyMatch(l -> l.remaining > 0); var hasReplacement = false;
    for (var line : lines) {
      full &= line.quantity == line.remaining;
      if (line.quantity == 0) continue;
      refunds = refunds.add(number(line.original, "price").multiply(java.math.BigDecimal.valueOf(line.quantity)).multiply(factor));
      // Tax is the line's stored VAT prorated by quantity: vat 3.00 on qty 2, returning 1, gives
      // 1.50. Lines whose qty is zero or less add no tax.
      if (line.original.path("qty").asInt() > 0) refundTax = refundTax.add(number(line.original, "vat")
          .multiply(java.math.BigDecimal.valueOf(line.quantity))
          .divide(java.math.BigDecimal.valueOf(line.original.path("qty").asInt()), 2, java.math.RoundingMode.HALF_UP));
      for (var replacement : line.exchanges) {
        hasReplacement = true;
        replacements = replacements.add(replacement.total());
        if (!replacement.item().exemptVat()) {
          // Exchange items are taxed at the draft's percent rate unless they are VAT-exempt,
          // rounded per item.
          replacementTax = replacementTax.add(money(replacement.total().multiply(this.rate).movePointLeft(2)));
        }
      }
    }
    // Unrefunded delivery charge plus unrefunded delivery VAT, each floored at zero and rounded.
    var eligibleDelivery = money(number(order, "delivery_charge").subtract(number(order, "delivery_refunded_amount")).max(BigDecimal.ZERO))
        .add(money(number(order, "delivery_vat").subtract(number(order, "delivery_vat_refunded_amount")).max(BigDecimal.ZERO)));
    var deliveryEligible = full && !hasReplacement && eligibleDelivery.signum() > 0;
    var delivery = refundDelivery && deliveryEligible ? eligibleDelivery : BigDecimal.ZERO;
    // A positive delta means the customer pays; a negative delta means money goes back.
    var delta = money(replacements.add(replacementTax).subtract(refunds).subtract(refundTax).subtract(delivery));
    // A refund first offsets the order's outstanding balance: delta -50 with balance 30 gives an
    // offset of 30 and 20 refundable.
    var debtOffset = delta.signum() < 0 ? delta.negate().min(number(order, "balance").max(BigDecimal.ZERO)) : BigDecimal.ZERO;
    var refundable = delta.signum() < 0 ? delta.negate().subtract(debtOffset) : BigDecimal.ZERO;
    return new Totals(money(refunds), refundTax, replacements, replacementTax,
        delivery, delta, debtOffset, refundable, deliveryEligible);
  }

  /** Builds the return/exchange request body. */
  public ObjectNode payload(java.util.List<ObjectNode> payments, boolean managerReview) {
    var totals = totals(); var body = Json.MAPPER.createObjectNode().put("notes", notes)
        .put("refund_delivery_fee", refundDelivery);
    // A delivery refund needs manager review and the totals' eligibility; this is checked before
    // any item.
    if (refundDelivery && (!managerReview || !totals.deliveryEligible())) {
      throw new IllegalArgumentException("Delivery refunds require a manager, all remaining items and no exchange.");
    }
    ArrayNode items = body.putArray("items");
    for (var line : lines) {
      if (line.quantity <= 0) continue;
      // Each selected line must stay within remaining and carry a reason and condition, or the
      // whole payload fails.
      if (line.quantity > line.remaining || line.reason.isBlank() || line.condition.isBlank()) {
        throw new IllegalArgumentException("Choose a reason and condition for every selected item.");
      }
      var item = items.addObject().put("order_item_id", Long.parseLong(line.id()))
          .put("qty", line.quantity).put("reason", line.reason)
          .put("condition", line.condition).put("restock", line.restock)
          .put("restock_qty", line.restock ? line.quantity : 0).put("notes", line.note);
      var replacements = item.putArray("exchanges");
      for (var replacement : line.exchanges) {
        var child = replacements.addObject()
            .put("product_id", Long.parseLong(replacement.item().productId()))
            .put("qty", replacement.quantity()).put("unit_price", replacement.item().price());
        if (!replacement.item().variantId().isBlank()) child.put("combination_id",
            Long.parseLong(replacement.item().variantId()));
      }
    }
    if (items.isEmpty()) throw new IllegalArgumentException("Select at least one item to return.");
    var tendered = payments.stream().map(p -> number(p, "amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    // Tendered is the sum of the payment amounts and may not exceed the payment limit.
    if (tendered.compareTo(totals.paymentLimit()) > 0) throw new IllegalArgumentException(
        "The payment exceeds the amount available for this return or exchange.");
    // Paying back less than the refundable amount requires a retention intent of RESTOCKING_FEE or
    // NON_REFUNDABLE.
    if (totals.delta().signum() < 0 && tendered.compareTo(totals.refundable()) < 0
        && !java.util.Set.of("RESTOCKING_FEE", "NON_REFUNDABLE").contains(refundIntent)) {
      throw new IllegalArgumentException("Choose why part or all of the refund is being retained.");
    }
    if (!refundIntent.isBlank()) body.put("refund_intent", refundIntent)
        .put("refund_intent_reason", intentReason);
    // The first payment's mode names the refund method, and cash is used when there are no
    // payments.
    body.put("refund_method", payments.isEmpty() ? "cash" : payments.get(0).path("mode").asText());
    if (!payments.isEmpty() && payments.get(0).hasNonNull("bank_id")) body.set("bank_account_id",
        payments.get(0).path("bank_id"));
    var outgoing = body.putArray("payments"); payments.forEach(outgoing::add);
    return body;
  }

  public static BigDecimal number(JsonNode object, String field) {
    var value = Json.number(object.path(field));
    // A null from Json.number becomes zero, so sums never see null.
    return value == null ? BigDecimal.ZERO : value;
  }
  public static BigDecimal money(BigDecimal value) {
    return value.setScale(2, java.math.RoundingMode.HALF_UP); }
}
