/*
 * Holds one mutable point-of-sale cart: item lines with quantities, a fixed or rule-based
 * discount, price overrides keyed by item key, and checkout, dining and payment state. Adding an
 * item or changing a quantity checks the 1–99,999 range and pooled stock before changing the list,
 * so a rejected change leaves the cart as it was. Each such change then recomputes the discount
 * through clampDiscount. totals() derives subtotal, reward, proportional VAT and delivery from the
 * current lines. The static items() turns a product JSON node into sellable Items, and exact()
 * tests a scanned code against one of them.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.products.model.ProductPrice;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Sale {
    public record Option(String variant, String option) {}

    public record Item(String productId, String mediaId, String title, String variantId, String variantName, String code,
                       String sku, BigDecimal price, boolean exemptVat, boolean tracked, int available, int stockUnits, String stockPool,
                       List<Option> options, String image) {
        /**
         * For an item without a variant, variantId is empty, so the key ends in ":".
         */
        public String key() { return productId + ":" + variantId; }
        public String caption() { return variantName.isBlank() ? title : title + " · " + variantName; }
        /**
         * Copies every other field unchanged, so key and stock pool stay the same.
         */
        public Item withPrice(BigDecimal value) {
            return new Item(productId, mediaId, title, variantId, variantName, code, sku, value, exemptVat, tracked,
                    available, stockUnits, stockPool, options, image);
        }
    }
    public record Line(Item item, int quantity) {
        /**
         * Rejecting zero means no empty line can exist; quantity(index, 0) removes the line
         * instead.
         */
        public Line {
            if (quantity < 1 || quantity > 99_999) throw new IllegalArgumentException("Quantity must be between 1 and 99,999.");
        }
        /**
         * The result is not rounded, for example 2.50 × 4 = 10.00.
         */
        public BigDecimal total() { return item.price().multiply(BigDecimal.valueOf(quantity)); }
    }
    public record Totals(BigDecimal subtotal, BigDecimal discount, BigDecimal vat, BigDecimal total, BigDecimal reward, BigDecimal delivery) {
        /**
         * Sets reward and delivery to zero.
         */
        public Totals(BigDecimal subtotal, BigDecimal discount, BigDecimal vat, BigDecimal total) {
            this(subtotal, discount, vat, total, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    public final List<Line> lines = new ArrayList<>();
    public BigDecimal discount = BigDecimal.ZERO;
    public DiscountChoice discountChoice;
    /**
     * Keyed by Item.key(); an entry is dropped when quantity(index, 0) removes its line, and
     * clear() empties the map.
     */
    public final Map<String, BigDecimal> priceOverrides = new LinkedHashMap<>();
    public CheckoutDetails checkoutDetails = CheckoutDetails.EMPTY;
    public String note = "", pauseIdentifier = "", customerId = "";
    public PosType posType = PosType.RETAIL;
    public JsonNode serviceStaff, diningSession, diningTable;
    public String paymentOption = "instant";
    public boolean paymentStatusChosen;
    /**
     * The line list is new but holds the same Line records. The JSON nodes are deep-copied, with
     * null or missing nodes stored as null, and a null posType becomes RETAIL. checkoutDetails and
     * discountChoice are shared by reference.
     */
    public Sale copy() {
        Sale copy = new Sale();
        copy.lines.addAll(lines);
        copy.discount = discount;
        copy.discountChoice = discountChoice;
        copy.priceOverrides.putAll(priceOverrides);
        copy.checkoutDetails = checkoutDetails;
        copy.note = note;
        copy.pauseIdentifier = pauseIdentifier;
        copy.customerId = customerId;
        copy.posType = posType == null ? PosType.RETAIL : posType;
        copy.serviceStaff = copy(serviceStaff);
        copy.diningSession = copy(diningSession);
        copy.diningTable = copy(diningTable);
        copy.paymentOption = paymentOption;
        copy.paymentStatusChosen = paymentStatusChosen;
        return copy;
    }
    private static JsonNode copy(JsonNode value) { return value == null || value.isNull() || value.isMissingNode() ? null : value.deepCopy(); }
    public boolean serviceStaffCheckout() { return serviceStaff != null && serviceStaff.isObject(); }
    public int quantity() { return lines.stream().mapToInt(Line::quantity).sum(); }
    public void add(Item item) { add(item, 1); }
    public void add(Item item, int count) {
        if (count < 1 || count > 99_999) throw new IllegalArgumentException("Quantity must be between 1 and 99,999.");
        // Finds the line with the same key, keeping the last match if there are several, so
        // repeated adds merge into one line.
        int existing = -1; for (int i=0;i<lines.size();i++) if (lines.get(i).item().key().equals(item.key())) existing = i;
        // The merged quantity is what gets validated; for example, a line of 3 plus 2 more checks
        // 5 against stock.
        int value = count + (existing < 0 ? 0 : lines.get(existing).quantity());
        validateStock(item, value, existing);
        Line line = new Line(item, value); if (existing < 0) lines.add(line); else lines.set(existing, line); clampDiscount();
    }
    public void quantity(int index, int value) {
        if (value < 0) throw new IllegalArgumentException("Quantity cannot be negative.");
        // Indexes outside the list fail in the List call itself.
        if (value == 0) { priceOverrides.remove(lines.get(index).item().key()); lines.remove(index); clampDiscount(); return; }
        Item item = lines.get(index).item(); validateStock(item, value, index); lines.set(index, new Line(item, value)); clampDiscount();
    }
    // Lines sharing a stock pool draw from the same available quantity; the line at "replacing" is excluded.
    private void validateStock(Item item, int quantity, int replacing) {
        if (quantity > 99_999) throw new IllegalArgumentException("Maximum quantity is 99,999.");
        if (!item.tracked()) return;
        // The long arithmetic keeps large quantity × units products from overflowing int.
        long used = (long) quantity * item.stockUnits();
        for (int i=0;i<lines.size();i++) if (i != replacing && item.stockPool().equals(lines.get(i).item().stockPool())) used += (long) lines.get(i).quantity() * lines.get(i).item().stockUnits();
        if (used > item.available()) throw new IllegalArgumentException("There is not enough stock for " + item.caption() + ".");
    }
    /**
     * Restores every field to its default except posType, which is kept.
     */
    public void clear() { checkoutDetails = CheckoutDetails.EMPTY; lines.clear(); priceOverrides.clear(); discountChoice = null; discount = BigDecimal.ZERO; note = ""; pauseIdentifier = ""; customerId = ""; serviceStaff = null; diningSession = null; diningTable = null; paymentOption = "instant"; paymentStatusChosen = false; }
    /**
     * With a discount choice, the amount is recomputed from the current cart, and a choice that
     * throws is dropped with the discount set to zero. A fixed discount is capped at the subtotal,
     * so 15 on a subtotal of 10 becomes 10.
     */
    public void clampDiscount() { if (discountChoice != null) { try { discount = discountChoice.amount(this); } catch (IllegalArgumentException ignored) { discountChoice = null; discount = BigDecimal.ZERO; } } else discount = discount.min(subtotal()); }
    public BigDecimal subtotal() { return lines.stream().map(Line::total).reduce(BigDecimal.ZERO, BigDecimal::add); }
    /**
     * rate is a percentage, moved two places left. Example: one taxable line of 100 at rate 15
     * gives VAT 15; a discount of 10 and no reward scales VAT by 1 - 10/100 to 13.5. The total is
     * 100 - 10 + 13.5 + delivery, and delivery is added after VAT.
     */
    public Totals totals(boolean applyVat, BigDecimal rate) {
        BigDecimal sub = subtotal(); if (discount.signum() < 0 || discount.compareTo(sub) > 0) throw new IllegalArgumentException("Discount must be between zero and the subtotal.");
        BigDecimal reward = checkoutDetails.rewardAmount(sub); BigDecimal combinedDiscount = discount.add(reward);
        if (combinedDiscount.compareTo(sub) > 0) throw new IllegalArgumentException("The discount and reward exceed the item subtotal.");
        BigDecimal vat = BigDecimal.ZERO; if (applyVat) for (Line line : lines) if (!line.item().exemptVat()) vat = vat.add(line.total().multiply(rate).movePointLeft(2));
        // VAT is reduced in proportion to the discount and reward share of the subtotal.
        if (sub.signum() > 0 && combinedDiscount.signum() > 0) vat = vat.multiply(BigDecimal.ONE.subtract(combinedDiscount.divide(sub, MathContext.DECIMAL128)));
        return new Totals(sub, discount, vat, sub.subtract(combinedDiscount).add(vat).add(checkoutDetails.deliveryCharge()), reward, checkoutDetails.deliveryCharge());
    }
    public static List<Item> items(JsonNode product) {
        // Only physical_item and food_menu products without dynamic pricing give items; others
        // return an empty list.
        String type = Json.text(product, "product_type_code"); if (!List.of("physical_item", "food_menu").contains(type) || product.path("pricing").path("dynamic_pricing").asBoolean(false)) return List.of();
        // A product with no variant flag and no combinations gives one item. Its price comes from
        // pricing, falling back to the plain price field, and it is skipped when null or negative.
        List<Item> result = new ArrayList<>(); if (!product.path("has_variants").asBoolean(false) && product.path("variant_combinations").isEmpty()) {
            BigDecimal price = ProductPrice.effectivePrice(product.path("pricing")); if (price == null) price = Json.number(product.path("price"));
            if (price != null && price.signum() >= 0) result.add(item(product, null, price, product.path("inventory"), 1, List.of(), true));
        } else for (JsonNode variant : product.path("variant_combinations")) {
            // Inactive, dynamically priced, negatively priced or unmatched combinations are
            // skipped; with the variant flag set but no combinations, the list stays empty.
            if (!variant.path("active").asBoolean(true) || variant.path("dynamic_pricing").asBoolean(false)) continue;
            BigDecimal price = ProductPrice.effectivePrice(variant); if (price == null || price.signum() < 0) continue;
            List<Option> options = options(product, variant); if (options == null) continue;
            // Bulk variants draw on the product's inventory, each sale using sku_quantity units
            // (at least 1), and share the product id as stock pool. Other variants use their own
            // stock under the pool "id:variantId".
            boolean bulk = "bulk".equals(Json.text(product, "variant_type")); JsonNode stock = bulk ? product.path("inventory") : variant;
            result.add(item(product, variant, price, stock, bulk ? Math.max(1, variant.path("sku_quantity").asInt(1)) : 1, options, bulk));
        }
        return List.copyOf(result);
    }
    private static Item item(JsonNode p, JsonNode v, BigDecimal price, JsonNode stock, int units, List<Option> options, boolean shared) {
        String id = Json.text(p, "id");
        String variant = v == null ? "" : Json.text(v, "id");
        // code is the hq_uuid, falling back to an id. For a variant, tracking comes from the
        // variant node, and the available count is clamped to zero or more.
        return new Item(id, Json.text(p, "product_id", id), Json.text(p, "title", "Untitled product"), variant,
                v == null ? "" : Json.text(v, "name"), v == null ? Json.text(p, "hq_uuid", id) : Json.text(v, "hq_uuid", variant),
                Json.text(v == null ? p.path("inventory") : v, "sku"), price, p.path("exempt_vat").asBoolean(false),
                (v == null ? stock : v).path("track_quantity").asBoolean(false), Math.max(0, stock.path("quantity").asInt()),
                        units, id + (shared ? "" : ":" + variant), List.copyOf(options), Json.text(p, "image"));
    }
    // Builds every option combination of the product's variant groups and returns the one whose sorted
    // option values match the combination name; null when the data is malformed or the match is not unique.
    private static List<Option> options(JsonNode product, JsonNode combination) {
        List<List<Option>> choices = new ArrayList<>(); choices.add(List.of());
        for (JsonNode group : product.path("variants")) {
            if (!group.path("options").isArray() || group.path("options").isEmpty()) return null;
            // Caps the product of option counts at 4,096, so three groups of 20 options (8,000)
            // give null.
            if ((long) choices.size() * group.path("options").size() > 4_096) return null; List<List<Option>> next = new ArrayList<>();
            for (List<Option> prefix : choices) for (JsonNode value : group.path("options")) {
                if (!value.isTextual() || Json.text(group, "name").isBlank()) return null;
                List<Option> option = new ArrayList<>(prefix); option.add(new Option(Json.text(group, "name"), value.asText())); next.add(option);
            } choices = next;}
        // A product with no variant groups matches with an empty option list.
        if (product.path("variants").isEmpty()) return List.of();
        // Option values are sorted as strings and joined by "/", so Red and Large must match the
        // name "Large/Red" exactly.
        List<List<Option>> matches = choices.stream().filter(options -> options.stream().map(Option::option).sorted().collect(Collectors.joining("/")).equals(combination.path("name").asText())).toList();
        return matches.size() == 1 ? List.copyOf(matches.get(0)) : null;
    }
    public static boolean exact(JsonNode product, Item item, String query) {
        // A code or SKU match wins; otherwise the barcode of the inventory or of the item's own
        // combination decides, and an unknown variant id gives false.
        if (query.equals(item.code()) || query.equals(item.sku())) return true;
        if (item.variantId().isBlank()) return query.equals(Json.text(product.path("inventory"), "barcode"));
        for (JsonNode v : product.path("variant_combinations")) if (item.variantId().equals(Json.text(v, "id"))) return query.equals(Json.text(v, "barcode"));
        return false;
    }
}
