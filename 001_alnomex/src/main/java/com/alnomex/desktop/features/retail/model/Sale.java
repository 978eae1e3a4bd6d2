/*
 * Keeps one cashier sale's mutable state and computes its money totals, and turns a product JSON
 * payload into sellable items. add and quantity check the new quantity against tracked stock
 * pooled across lines, then call clampDiscount so the discount follows the subtotal. totals checks
 * discount and reward against the subtotal, taxes non-exempt lines and scales that VAT by the
 * share left after discount and reward. choices builds either flat items or variant groups plus a
 * combination index under an order-insensitive key, which resolve looks up; rejected input is
 * thrown as a localized IllegalArgumentException.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.products.model.ProductPrice;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** Cashier sale state and money totals. */
public final class Sale {
  /**
   * available is the inventory quantity floored at 0, stockUnits is how many stock units one sold
   * unit consumes, and items with equal stockPool draw from the same stock in validateStock.
   */
  public record Item(String productId, String mediaId, String title, String variantId, String variantName, String code, String sku,
      BigDecimal price, boolean exemptVat, boolean tracked, int available, int stockUnits, String stockPool, List<Option> options, String image) {
    /**
     * A simple product has an empty variantId, so its key ends in ":"; add merges lines by this
     * key and quantity(int, int) uses it to drop the line's price override.
     */
    public String key() { return productId + ":" + variantId; }
    /**
     * Used as the item name in the not-enough-stock message.
     */
    public String caption() { return variantName.isBlank() ? title : title + " · " + variantName; }
    /** Copy with a different unit price; identity and stock fields are kept. */
    public Item withPrice(BigDecimal value) {
      return new Item(productId, mediaId, title, variantId, variantName, code, sku, value, exemptVat, tracked, available, stockUnits, stockPool, options, image);
    }
  }
  /** One selected option within a named variant group. */
  public record Option(String variant, String option) {}
  /** A named variation group and its distinct options. */
  public record VariantGroup(String name, List<String> options) {
    /**
     * Copying means later changes to the caller's list do not reach the group; List.copyOf also
     * rejects null options.
     */
    public VariantGroup { options = List.copyOf(options); }
  }
  /** Flat SKUs and the variation groups, plus the index of unambiguous combinations. */
  public record ProductChoices(List<Item> items, List<VariantGroup> groups, Map<String, Item> combinations) {
    public ProductChoices { items = List.copyOf(items); groups = List.copyOf(groups); combinations = Map.copyOf(combinations); }
    public boolean grouped() { return !groups.isEmpty(); }
    /** Returns an item only for one known option from every group, otherwise null. */
    public Item resolve(List<String> selected) {
      // Values are positional: value i must be one of group i's options, so a Size/Color product
      // needs [size, color]; [M, Red] becomes key "M/Red", and null still comes back when that
      // combination was absent or dropped as a duplicate.
      if (!grouped() || selected == null || selected.size() != groups.size()) return null;
      for (int i = 0; i < selected.size(); i++) {
        var value = selected.get(i);
        if (value == null || !groups.get(i).options().contains(value)) return null;
      }
      return combinations.get(variantKey(selected));
    }
  }
  public record Line(Item item, int quantity) {
    public Line {
      // Same 1..99999 range that add enforces on the units added.
      if (quantity < 1 || quantity > 99_999) {
        throw new Validation("quantityMustBeBetween1And99999");
      }
    }
    /**
     * Unrounded: a price of 2.50 at quantity 3 gives 7.50.
     */
    public BigDecimal total() { return item.price().multiply(BigDecimal.valueOf(quantity)); }
  }
  public record Totals(BigDecimal subtotal, BigDecimal discount, BigDecimal vat, BigDecimal total,
      BigDecimal reward, BigDecimal delivery) {
    /**
     * For callers without reward or delivery; both are set to zero.
     */
    public Totals(BigDecimal subtotal, BigDecimal discount, BigDecimal vat, BigDecimal total) {
      this(subtotal, discount, vat, total, BigDecimal.ZERO, BigDecimal.ZERO);
    }
  }

  /**
   * Insertion order; add keeps at most one line per item key.
   */
  public final List<Line> lines = new ArrayList<>();
  /**
   * Absolute amount; without a discountChoice clampDiscount caps it at the subtotal.
   */
  public BigDecimal discount = BigDecimal.ZERO;
  /** The chosen discount rule, re-applied whenever the lines change. */
  public DiscountChoice discountChoice;
  /** Manual unit prices keyed by line key. */
  public final Map<String, BigDecimal> priceOverrides = new LinkedHashMap<>();
  /** Reward and delivery figures for the checkout. */
  public CheckoutDetails checkoutDetails = CheckoutDetails.EMPTY;
  public String note = "";
  /** Reference of the paused sale this one was resumed from, if any. */
  public String pauseIdentifier = "";
  /** Registered customer selected for this sale; empty when none is selected. */
  public String customerId = "";
  /** Register mode. */
  public PosType posType = PosType.RETAIL;
  /** Service-staff snapshot attached to this sale, if any. */
  public JsonNode serviceStaff;
  /** Restaurant dining session and table snapshots; null when not set. */
  public JsonNode diningSession, diningTable;
  /** Checkout payment option, and whether the cashier explicitly chose a payment status. */
  public String paymentOption = "instant";
  public boolean paymentStatusChosen;

  /** Copy of this sale; JSON snapshots are deep-copied. */
  public Sale copy() {
    // The lines list is new but holds the same Line records; discountChoice and checkoutDetails
    // are shared references, and a null posType becomes RETAIL.
    var out = new Sale();
    out.lines.addAll(lines); out.discount = discount;
    out.discountChoice = discountChoice;
    out.priceOverrides.putAll(priceOverrides);
    out.checkoutDetails = checkoutDetails; out.note = note; out.pauseIdentifier = pauseIdentifier;
    out.customerId = customerId; out.posType = posType == null ? PosType.RETAIL : posType;
    out.serviceStaff = copy(serviceStaff);
    out.diningSession = copy(diningSession); out.diningTable = copy(diningTable);
    out.paymentOption = paymentOption; out.paymentStatusChosen = paymentStatusChosen;
    return out;
  }
  private static JsonNode copy(JsonNode value) {
    // Null, JSON null and missing nodes all become null, so a copy never holds an empty
    // placeholder node.
    return value == null || value.isNull() || value.isMissingNode() ? null : value.deepCopy();
  }

  /** True when a service-staff snapshot object is attached. */
  public boolean serviceStaffCheckout() { return serviceStaff != null && serviceStaff.isObject(); }
  /**
   * Total units across all lines, not the number of lines.
   */
  public int quantity() { return lines.stream().mapToInt(Line::quantity).sum(); }

  public void add(Item item) { add(item, 1); }

  /** Adds the units to the line with the same key, or starts a new line, after checking stock. */
  public void add(Item item, int units) {
    if (units < 1 || units > 99_999) {
      throw new Validation("quantityMustBeBetween1And99999");
    }
    // Scans every line and keeps the last match; -1 means a new line is needed.
    int index = -1;
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).item().key().equals(item.key())) {
        index = i;
      }
    }
    // The merged quantity: 3 on the line plus 2 added checks 5, which may pass 99999 even though
    // units alone did not, and validateStock rejects that first.
    int next = units + (index < 0 ? 0 : lines.get(index).quantity());
    // Passing the index stops the line's old quantity from being counted again in the pool sum.
    validateStock(item, next, index);
    // The line is rebuilt with the passed item, so re-adding replaces the stored price and stock
    // fields with the new ones.
    var line = new Line(item, next);
    if (index < 0) {
      lines.add(line);
    } else {
      lines.set(index, line);
    }
    clampDiscount();
  }

  /**
   * Sets an absolute quantity; index must be a valid line position or List.get throws.
   */
  public void quantity(int index, int next) {
    if (next < 0) throw new Validation("quantityCannotBeNegative");
    // Zero removes the line together with its price override and re-clamps the discount.
    if (next == 0) { priceOverrides.remove(lines.get(index).item().key()); lines.remove(index); clampDiscount(); return; }
    var item = lines.get(index).item();
    validateStock(item, next, index);
    lines.set(index, new Line(item, next));
    clampDiscount();
  }

  /**
   * Sums requested stock units plus those of every other line in the same pool; with 20 available,
   * 2 packs of 6 already in the sale and 9 singles requested, 9 + 12 = 21 exceeds 20 and is
   * rejected.
   */
  private void validateStock(Item item, int requested, int replacingIndex) {
    if (requested > 99_999) {
      throw new Validation("maximumQuantityIs99999");
    }
    // Untracked items only get the range check.
    if (!item.tracked()) return;
    // Computed in long so quantity times stockUnits cannot overflow int.
    long requestedUnits = (long) requested * item.stockUnits();
    for (int i = 0; i < lines.size(); i++) {
      if (i != replacingIndex && item.stockPool().equals(lines.get(i).item().stockPool())) {
        requestedUnits += (long) lines.get(i).quantity() * lines.get(i).item().stockUnits();
      }
    }
    if (requestedUnits > item.available()) {
      throw new Validation(UiText.key("retail.sale.thereIsNotEnoughStockFor",
          Map.of("value1", UiText.literal(item.caption()))));
    }
  }

  public void clear() {
    // posType is not reset, so register mode survives a clear.
    checkoutDetails = CheckoutDetails.EMPTY; lines.clear(); priceOverrides.clear(); discountChoice = null; discount = BigDecimal.ZERO; note = "";
    pauseIdentifier = ""; customerId = ""; serviceStaff = null;
    diningSession = diningTable = null;
    paymentOption = "instant"; paymentStatusChosen = false;
  }

  /**
   * With a rule, the discount is recomputed from it, and any IllegalArgumentException drops the
   * rule and zeroes the discount; without one a discount of 10 on a subtotal of 8 becomes 8, while
   * a negative discount is left for totals to reject.
   */
  public void clampDiscount() {
    if (discountChoice != null) {
      try { discount = discountChoice.amount(this); } catch (IllegalArgumentException rejected) { discountChoice = null; discount = BigDecimal.ZERO; }
    } else discount = discount.min(subtotal());
  }
  public BigDecimal subtotal() {
    return lines.stream().map(Line::total).reduce(BigDecimal.ZERO, BigDecimal::add);
  }
  /**
   * rate is a percent: a 10.00 line at rate 15 adds 1.5000 VAT; with discount plus reward of 2 on
   * a subtotal of 10 it is scaled by 0.8 to 1.2, and the total is 10 − 2 + 1.2 plus the untaxed
   * delivery charge; nothing is rounded.
   */
  public Totals totals(boolean vatEnabled, BigDecimal rate) {
    var subtotal = subtotal();
    if (discount.signum() < 0 || discount.compareTo(subtotal) > 0) throw new Validation("discountMustBeBetweenZeroAndTheSubtotal");
    var reward = checkoutDetails.rewardAmount(subtotal);
    var discountPlusReward = discount.add(reward);
    // Each amount alone can fit while their sum still passes the subtotal.
    if (discountPlusReward.compareTo(subtotal) > 0) {
      throw new Validation("theDiscountAndRewardExceedTheItemSubtotal");
    }
    var vat = BigDecimal.ZERO;
    if (vatEnabled) for (var line : lines) {
      if (!line.item().exemptVat())
        vat = vat.add(line.total().multiply(rate).movePointLeft(2));
    }
    // Skipped for a zero subtotal, which also avoids dividing by zero.
    if (subtotal.signum() > 0 && discountPlusReward.signum() > 0) {
      vat = vat.multiply(BigDecimal.ONE.subtract(
          discountPlusReward.divide(subtotal, MathContext.DECIMAL128)));
    }
    return new Totals(subtotal, discount, vat,
        subtotal.subtract(discountPlusReward).add(vat).add(checkoutDetails.deliveryCharge()), reward,
        checkoutDetails.deliveryCharge());
  }

  public static List<Item> items(JsonNode product) {
    return choices(product).items();
  }

  /**
   * Only physical_item and food_menu products without product-level dynamic pricing give items; a
   * simple product uses the effective pricing price, falls back to "price", and gives nothing when
   * that is missing or negative.
   */
  public static ProductChoices choices(JsonNode product) {
    String type = Json.text(product, "product_type_code");
    if (!List.of("physical_item", "food_menu").contains(type)
        || product.path("pricing").path("dynamic_pricing").asBoolean(false)) {
      return emptyChoices();
    }
    var result = new ArrayList<Item>();
    if (!product.path("has_variants").asBoolean(false)
        && product.path("variant_combinations").isEmpty()) {
      var price = ProductPrice.effectivePrice(product.path("pricing"));
      if (price == null) price = Json.number(product.path("price"));
      if (price != null && price.signum() >= 0)
        result.add(item(product, null, price, product.path("inventory"), 1, List.of(), true));
      return new ProductChoices(result, List.of(), Map.of());
    }
    // Without declared groups each usable combination becomes a flat item with no options, and
    // grouped() stays false.
    boolean declared = !product.path("variants").isEmpty();
    var groups = variantGroups(product);
    // Ambiguous groups hide the whole product rather than expose a partial choice.
    if (groups == null) return emptyChoices();
    // May be empty past 4096 combinations, which makes every declared combination below skip.
    var axes = declared ? optionSets(groups) : Map.<String, List<Option>>of();
    var combinations = new LinkedHashMap<String, Item>();
    var duplicateKeys = new java.util.HashSet<String>();
    for (var combination : product.path("variant_combinations")) {
      // A combination without an "active" field counts as active.
      if (!combination.path("active").asBoolean(true)) continue;
      if (combination.path("dynamic_pricing").asBoolean(false)) continue;
      var price = ProductPrice.effectivePrice(combination);
      if (price == null || price.signum() < 0) continue;
      var label = combination.path("name").asText();
      // "Red / M" becomes "M/Red", the same key optionSets builds for Size M with Color Red.
      var key = variantKey(label);
      var options = declared ? axes.get(key) : List.<Option>of();
      if (options == null) continue;
      // Bulk combinations read stock from the product, consume sku_quantity units (at least 1)
      // each and share the product-wide pool; others keep their own stock and pool.
      boolean bulk = "bulk".equals(Json.text(product, "variant_type"));
      var inventory = bulk ? product.path("inventory") : combination;
      var value = item(product, combination, price, inventory,
          bulk ? Math.max(1, combination.path("sku_quantity").asInt(1)) : 1, options, bulk);
      // Flat combinations are kept even when their labels repeat.
      if (!declared) { result.add(value); continue; }
      // A key seen twice is dropped, and every later combination with that key is ignored too.
      if (duplicateKeys.contains(key)) continue;
      if (combinations.containsKey(key)) {
        combinations.remove(key);
        duplicateKeys.add(key);
        continue;
      }
      combinations.put(key, value);
    }
    // Items follow the order in which each kept key was first seen.
    if (declared) result.addAll(combinations.values());
    return new ProductChoices(result, groups, combinations);
  }

  private static ProductChoices emptyChoices() { return new ProductChoices(List.of(), List.of(), Map.of()); }

  /**
   * The code falls back from hq_uuid to the id, title defaults to "Untitled product", and tracked
   * comes from the combination when one is given even though a bulk item's available count comes
   * from the product inventory.
   */
  private static Item item(JsonNode p, JsonNode v, BigDecimal price, JsonNode inventory, int stockUnits,
      List<Option> options, boolean indivisibleSharedStock) {
    String productId = Json.text(p, "id"), variantId = v == null ? "" : Json.text(v, "id");
    return new Item(productId, Json.text(p, "product_id", productId),
        Json.text(p, "title", "Untitled product"), variantId, v == null ? "" : Json.text(v, "name"),
        v == null ? Json.text(p, "hq_uuid", productId) : Json.text(v, "hq_uuid", variantId),
        Json.text(v == null ? p.path("inventory") : v, "sku"), price, p.path("exempt_vat").asBoolean(false),
        (v == null ? inventory : v).path("track_quantity").asBoolean(false),
        Math.max(0, inventory.path("quantity").asInt()), stockUnits,
        productId + (indivisibleSharedStock ? "" : ":" + variantId), List.copyOf(options), Json.text(p, "image"));
  }

  /** All variation groups, or null when the payload is too ambiguous to expose to a cashier. */
  private static List<VariantGroup> variantGroups(JsonNode product) {
    // No declared groups is not an error: it yields an empty list.
    if (product.path("variants").isEmpty()) return List.of();
    var result = new ArrayList<VariantGroup>();
    var names = new java.util.HashSet<String>();
    for (var group : product.path("variants")) {
      var name = Json.text(group, "name").trim();
      // A blank or repeated group name, or a missing, non-array or empty options list, rejects the
      // whole product.
      if (name.isBlank() || !names.add(name) || !group.path("options").isArray() || group.path("options").isEmpty()) return null;
      var options = new ArrayList<String>(); var seen = new java.util.HashSet<String>();
      for (var option : group.path("options")) {
        // Non-text, blank or repeated options likewise reject the product.
        if (!option.isTextual()) return null;
        var value = option.asText().trim();
        if (value.isBlank() || !seen.add(value)) return null;
        options.add(value);
      }
      result.add(new VariantGroup(name, options));
    }
    return List.copyOf(result);
  }

  /** Every option combination keyed by variantKey; empty past 4096 combinations, ambiguous keys dropped. */
  private static Map<String, List<Option>> optionSets(List<VariantGroup> groups) {
    // Cartesian product built group by group from one empty prefix; the limit is checked before
    // expanding, so groups of 20, 20 and 20 stop at 400 × 20 = 8000.
    var partial = new ArrayList<List<Option>>(); partial.add(List.of());
    for (var group : groups) {
      if ((long) partial.size() * group.options().size() > 4096) return Map.of();
      var next = new ArrayList<List<Option>>();
      for (var prefix : partial) for (var option : group.options()) {
        var value = new ArrayList<Option>(prefix); value.add(new Option(group.name(), option)); next.add(value);
      }
      partial = next;
    }
    var out = new LinkedHashMap<String, List<Option>>(); var ambiguous = new java.util.HashSet<String>();
    for (var set : partial) {
      // The key ignores group names, so groups A[x, y] and B[x, y] give both [x, y] and [y, x] the
      // key "x/y" and both are dropped.
      var key = variantKey(set.stream().map(Option::option).toList());
      if (ambiguous.contains(key)) continue;
      if (out.containsKey(key)) { out.remove(key); ambiguous.add(key); continue; }
      out.put(key, List.copyOf(set));
    }
    return Map.copyOf(out);
  }

  /** Order-insensitive key of the trimmed, non-empty option values. */
  private static String variantKey(String label) { return variantKey(Arrays.asList(label.split("/", -1))); }
  private static String variantKey(List<String> parts) {
    return parts.stream().filter(Objects::nonNull).map(String::trim).filter(part -> !part.isEmpty()).sorted()
        .collect(Collectors.joining("/"));
  }

  /** Whether the code exactly matches the item's code, SKU or barcode. */
  public static boolean exact(JsonNode product, Item item, String code) {
    if (code.equals(item.code()) || code.equals(item.sku())) return true;
    if (item.variantId().isBlank()) return code.equals(Json.text(product.path("inventory"), "barcode"));
    for (var combination : product.path("variant_combinations")) {
      if (item.variantId().equals(Json.text(combination, "id"))) {
        return code.equals(Json.text(combination, "barcode"));
      }
    }
    return false;
  }

  /**
   * The exception message is rendered in English, while uiText keeps the key for localized
   * display; the suffix constructor prefixes "retail.sale.".
   */
  private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
    private static final String PREFIX = "retail.sale.";
    private final UiText text;
    Validation(String suffix) { this(UiText.key(PREFIX + suffix)); }
    Validation(UiText text) { super(text.render(Locale.ENGLISH)); this.text = text; }
    @Override public UiText uiText() { return text; }
  }
}
