/*
 * Turns a submitted product body into the field sets stored locally and supplies the choice lists
 * the product form offers. top copies the top-level keys named in TOP, checks title and status,
 * forces the product type and shipping flag, and maps the shipping metric, demo link type and tags
 * onto known values. pricing and pricingFor build the price block, and on edits pricingFor reuses
 * the stored prices when no submitted price changed. amount, money and slug are helpers that the
 * variant code also calls, and every rejected input is raised as IllegalArgumentException.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LocalProductValues {
    /**
     * The only tag values top keeps; extras also publishes them as standard_tags.
     */
    static final List<String> TAGS = List.of("featured", "bestseller", "trending", "on_sale", "new_arrival",
            "clearance", "limited_edition", "exclusive", "popular", "recommended");
    /**
     * Keys handed to ProductDocument.copy in top; product_type_code, has_variants and slug are
     * added afterwards and are not in this set.
     */
    private static final Set<String> TOP = ProductDocument.keys("title tags code description checkout_message free_delivery exempt_vat status shipping_duration_min shipping_duration_max shipping_duration_metric shipping_required billing_cycle_code max_billing_count weight weight_unit has_expiry expiry_date manufacturing_date gender age_group global_category global_sub_category demo_link demo_link_type demo_json seo_title seo_desc seo_tags free_session session_duration session_duration_unit generate_barcode category_id brand_id supplier_id warehouse_id");

    private LocalProductValues() {
    }

    /**
     * The metric and demo link values here are the same ones top accepts, so a value picked from
     * these lists passes normalization unchanged. Map.of has no fixed iteration order, so the four
     * plain arrays may be written in any order, while the two value-and-label lists keep the order
     * shown.
     */
    static void extras(ObjectNode extras) {
        for (Map.Entry<String, List<String>> entry : Map.of("weight_units", List.of("kg", "gram", "milligram", "ounce"),
                "age_groups", List.of("everyone", "teen", "toddler", "baby", "adult", "elderly", "child", "senior"),
                "genders", List.of("everyone", "male", "female", "unisex"), "standard_tags", TAGS).entrySet()) {
            ArrayNode choices = extras.putArray(entry.getKey());
            entry.getValue().forEach(choices::add);
        }
        ArrayNode shipping = extras.putArray("shipping_duration_metrics");
        for (String[] value : List.of(new String[] { "hours", "Hours" }, new String[] { "days", "Days" },
                new String[] { "workingDays", "Working days" }, new String[] { "weeks", "Weeks" },
                new String[] { "months", "Months" })) {
            shipping.addObject().put("value", value[0]).put("label", value[1]);
        }
        ArrayNode links = extras.putArray("demo_link_types");
        for (String[] value : List.of(new String[] { "none", "None" },
                new String[] { "uploaded", "Upload Video or Audio" }, new String[] { "videoUrl", "Video or YouTube URL" },
                new String[] { "webPage", "External Link or Web Page" })) {
            links.addObject().put("value", value[0]).put("label", value[1]);
        }
    }

    static ObjectNode top(JsonNode body) {
        ObjectNode fields = ProductDocument.copy(body, TOP);
        // A missing has_variants reads as false through asBoolean.
        fields.put("product_type_code", "physical_item").put("has_variants", body.path("has_variants").asBoolean());
        String title = body.path("title").asText().trim();
        // The length is checked after trimming. For example, "  Mug  " is stored as title "Mug"
        // with slug "mug".
        if (title.isBlank() || title.length() > 245) {
            throw new IllegalArgumentException("Use a product name of 1 to 245 characters.");
        }
        fields.put("title", title).put("slug", slug(title));
        // The check is case-sensitive. A missing status reads as "" and is rejected.
        if (!Set.of("ACTIVE", "DISABLED").contains(body.path("status").asText())) {
            throw new IllegalArgumentException("Choose active or disabled availability.");
        }
        // This overrides any shipping_required value that copy took from the body.
        fields.put("shipping_required", true);
        String metric = body.path("shipping_duration_metric").asText("days");
        // An unknown metric falls back to days, and so does a missing one through the asText
        // default.
        if (!Set.of("hours", "days", "workingDays", "weeks", "months").contains(metric)) {
            metric = "days";
        }
        fields.put("shipping_duration_metric", metric);
        String demo = body.path("demo_link_type").asText("none");
        // An unrecognised type becomes webPage, while a missing one defaults to none.
        if (!Set.of("none", "uploaded", "videoUrl", "webPage").contains(demo)) {
            demo = "webPage";
        }
        fields.put("demo_link_type", demo);
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        // For example, " sale, featured,featured,trending" becomes "featured,trending". Unknown
        // tags are dropped, entries are trimmed, and duplicates collapse in first-seen order.
        for (String tag : body.path("tags").asText("").split(",")) {
            if (TAGS.contains(tag.trim())) {
                tags.add(tag.trim());
            }
        }
        fields.put("tags", String.join(",", tags));
        return fields;
    }

    static ObjectNode pricing(JsonNode body, boolean creating) {
        boolean dynamic = body.path("dynamic_pricing").asBoolean();
        boolean sale = body.path("on_sales").asBoolean();
        BigDecimal minimum = amount(body, "min_purchase");
        BigDecimal maximum = amount(body, "max_purchase");
        // With dynamic pricing, min_purchase stands in for the retail price.
        BigDecimal price = dynamic ? minimum : amount(body, "retail_price");
        BigDecimal supplier = amount(body, "supplier_price");
        BigDecimal salePrice = amount(body, "sales_price");
        BigDecimal markup = BigDecimal.ZERO;
        // The markup is a percentage over the supplier price and is set only when the supplier
        // price is below the price. For example, supplier 40 and price 50 give 10*100/40 = 25.00.
        // A zero supplier price with a positive price gives 100, and a supplier price at or above
        // the price leaves 0.
        if (supplier.compareTo(price) < 0) {
            markup = supplier.signum() == 0 ? new BigDecimal("100")
                    : price.subtract(supplier).multiply(new BigDecimal("100"))
                            .divide(supplier, 2, RoundingMode.HALF_UP);
        }
        // On create the three prices are rounded to 2 places HALF_UP, while on update they keep
        // the submitted scale. markup is always rounded, and min_purchase and max_purchase are
        // never rounded.
        ObjectNode result = Json.MAPPER.createObjectNode().put("current_price", creating ? money(price) : price)
                .put("supplier_price", creating ? money(supplier) : supplier)
                .put("sales_price", creating ? money(salePrice) : salePrice).put("markup", money(markup))
                .put("dynamic_pricing", dynamic).put("on_sales", sale).put("min_purchase", minimum)
                .put("max_purchase", maximum);
        return result;
    }

    // Keeps the stored pricing untouched when none of the submitted price fields changed.
    static ObjectNode pricingFor(JsonNode body, JsonNode before, boolean creating) {
        if (!creating) {
            boolean same = true;
            // Stored rows hold the retail price under current_price, so that key is compared
            // against the submitted retail_price.
            for (String key : ProductDocument.PRICES) {
                same &= ProductDocument.same(body.get(key),
                        before.get("retail_price".equals(key) ? "current_price" : key));
            }
            if (same) {
                return ProductDocument.copy(before,
                        ProductDocument.keys("current_price supplier_price sales_price markup dynamic_pricing on_sales min_purchase max_purchase"));
            }
        }
        return pricing(body, creating);
    }

    /**
     * Uses the sale price only while on_sales is true; a missing amount counts as zero.
     */
    static BigDecimal effective(JsonNode price) {
        return amount(price, price.path("on_sales").asBoolean() ? "sales_price" : "current_price");
    }

    /**
     * For example, a missing or null field gives 0, while a string such as "12" or the number -1
     * for min_purchase fails with "Enter a valid non-negative min purchase."
     */
    static BigDecimal amount(JsonNode body, String field) {
        JsonNode value = body.get(field);
        if (value == null || value.isNull()) {
            return BigDecimal.ZERO;
        }
        if (!value.isNumber() || value.decimalValue().signum() < 0) {
            throw new IllegalArgumentException("Enter a valid non-negative " + field.replace('_', ' ') + ".");
        }
        return value.decimalValue();
    }

    static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * For example, "  Café Mug 2!" becomes "café-mug-2": the text is trimmed and lower-cased in
     * the root locale, each run of non-letters and non-digits becomes one hyphen, and a leading or
     * trailing hyphen is removed.
     */
    static String slug(String value) {
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
    }
}
