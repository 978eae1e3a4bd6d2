/*
 * Holds one product being edited and turns the edits into a save request. The constructor reduces
 * the read product to its request form with payload; that form is kept as baseline and copied into
 * value, which the editor changes, while gallery, additions and removals track image edits. merge
 * takes the product as read at save time, reduces it the same way, starts the result from it and
 * overlays only the fields where value differs from baseline, checking each against the newer
 * data; inventory and variant combinations are merged field by field, and validate runs last on
 * the finished request. same decides every comparison, so missing, null and equal numbers count as
 * unchanged.
 */
package com.alnomex.desktop.features.products.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Editor draft of one product. source is the product as it was read, value is the same product in
 * the flat request form the editor writes into, and baseline is that request form as read. A save
 * merges the user's changes (value against baseline) into the product as it is now, so changes
 * made elsewhere meanwhile are kept or reported, never overwritten.
 */
public final class ProductDocument {
    /** Request price fields; retail_price is stored as current_price. */
    public static final List<String> PRICES = List.of("retail_price", "supplier_price", "sales_price",
            "on_sales", "dynamic_pricing", "min_purchase", "max_purchase");
    /** Fields the basic plan shows but does not let change. */
    public static final Set<String> ADVANCED = keys("code seo_title seo_desc seo_tags expiry_date manufacturing_date "
            + "has_expiry demo_link demo_link_type demo_json gender age_group specifications related_products");
    /**
     * Top-level request fields that payload copies unchanged; prices, references, inventory,
     * variants, selections, specifications and related products are built separately.
     */
    private static final Set<String> TOP = keys("title tags code description checkout_message free_delivery exempt_vat "
            + "status shipping_duration_min shipping_duration_max shipping_duration_metric shipping_required "
            + "billing_cycle_code max_billing_count weight weight_unit has_expiry expiry_date manufacturing_date gender "
            + "age_group global_category global_sub_category demo_link demo_link_type demo_json seo_title seo_desc "
            + "seo_tags free_session session_duration session_duration_unit generate_barcode product_type_code "
            + "availability checkout_form downloadables");
    /**
     * Each becomes a request field named with "_id", so "brand" is sent as "brand_id".
     */
    private static final List<String> REFERENCES = List.of("category", "brand", "warehouse", "supplier");
    /**
     * The fields copied into "inventory" and the only ones inventory() merges; any other field of
     * the current inventory is kept as the server has it.
     */
    private static final Set<String> STOCK = keys("quantity track_quantity reorder_point barcode sku");
    private static final Set<String> GROUP = keys("id name code variant_type active");
    /**
     * Combination fields copied as they are; prices are added by prices() and qty from "qty" or
     * "quantity".
     */
    private static final Set<String> COMBINATION = keys("id name code active track_quantity reorder_point sku_quantity "
            + "sku barcode supplier_price sales_price on_sales dynamic_pricing min_purchase max_purchase free_session "
            + "session_duration session_duration_unit is_subscription max_billing_count billing_cycle_code has_expiry "
            + "expiry_date manufacturing_date adjustment_reason");
    private static final Set<String> SPECIFICATION = keys("id name label option_label val data_type input_type");
    /**
     * Changing any of these on a combination needs price access.
     */
    private static final Set<String> VARIANT_PRICES = keys("retail_price supplier_price sales_price on_sales "
            + "dynamic_pricing min_purchase max_purchase");
    /**
     * Changing any of these on a combination needs stock access, as does adjustment_reason.
     */
    private static final Set<String> VARIANT_STOCK = keys("qty track_quantity reorder_point sku_quantity");
    /**
     * Top-level fields that must be whole numbers of at least 0 when the user changed them.
     */
    private static final Set<String> WHOLE = keys("shipping_duration_min shipping_duration_max max_billing_count session_duration");

    public final boolean creating;
    public final ObjectNode source;
    public final JsonNode extras;
    public final boolean extrasAvailable;
    public final ObjectNode baseline;
    public final ObjectNode value;
    public final List<JsonNode> gallery = new ArrayList<>();
    /** Library images to attach, by media id. */
    public final Map<String, JsonNode> additions = new LinkedHashMap<>();
    /** Gallery images to detach, by media id. */
    public final Set<String> removals = new LinkedHashSet<>();
    /** One id per editing session, so a repeated save of this draft is the same operation. */
    public final String operationId = UUID.randomUUID().toString();
    /**
     * Kept so editorCopy can rebuild a draft from the same read.
     */
    private final JsonNode data;
    /**
     * Becomes true once, either when given or through restoreGallery.
     */
    private boolean galleryAvailable;

    public ProductDocument(JsonNode data, List<JsonNode> gallery, boolean creating) {
        this(data, gallery, creating, true);
    }

    /**
     * data is the detail response: the product under "product", the editor choices under
     * "extras", and extras_unavailable when those choices could not be read.
     */
    public ProductDocument(JsonNode data, List<JsonNode> gallery, boolean creating, boolean galleryAvailable) {
        this.data = data;
        this.creating = creating;
        // A deep copy, so edits never reach data; a response without a product object still gives
        // a draft, built from an empty object.
        this.source = data.path("product").isObject() ? (ObjectNode) data.path("product").deepCopy()
                : Json.MAPPER.createObjectNode();
        // extras is the response's own node, not a copy.
        this.extras = data.path("extras").isObject() ? data.path("extras") : Json.MAPPER.createObjectNode();
        // False when extras is missing or the response flags it as unreadable, even if an extras
        // object is present.
        this.extrasAvailable = data.path("extras").isObject() && !data.path("extras_unavailable").asBoolean(false);
        // Revisions are kept, so the saved request carries the ones read.
        this.baseline = payload(source, true);
        // A new product starts active and, like any product, always has stock and variant nodes
        // for the editor to write into.
        if (creating && !baseline.hasNonNull("status")) baseline.put("status", "ACTIVE");
        // value starts equal to baseline; dirty() and merge both work from the difference between
        // the two.
        this.value = baseline.deepCopy();
        this.gallery.addAll(gallery);
        this.galleryAvailable = galleryAvailable;
    }

    /** A fresh draft of the same read, so edits to it leave this document as it was. */
    public ProductDocument editorCopy() {
        // The new draft gets the current gallery and its availability, but no image edits, and its
        // value is reset to the baseline as read.
        return new ProductDocument(data, gallery, creating, galleryAvailable);
    }

    public String id() { return Json.text(source, "id"); }

    public boolean galleryAvailable() { return galleryAvailable; }

    /** Only physical items are edited on the desktop; a new product is one. */
    public boolean physical() {
        // The type comes from product_type_code, else from product_type.code, else defaults to
        // physical_item, so a product that names no type counts as physical.
        return "physical_item".equals(Json.text(source, "product_type_code",
                Json.text(source.path("product_type"), "code", "physical_item")));
    }

    /** Bulk products share one stock across packs; the first option group decides. */
    public boolean bulk() {
        // The edited first group's variant_type is used; source's top-level variant_type is the
        // fallback only when value has no such field there.
        return "bulk".equals(value.path("variants").path(0).path("variant_type")
                .asText(Json.text(source, "variant_type")));
    }

    /**
     * Uses same(), so a price edited from 12 to 12.00 does not make the draft dirty.
     */
    public boolean dirty() { return !same(value, baseline) || !additions.isEmpty() || !removals.isEmpty(); }

    /** Fills in a gallery that could not be read when the product was opened. */
    public void restoreGallery(List<JsonNode> images) {
        // Refused once images are loaded or edited, so pending additions and removals never refer
        // to a gallery that is then replaced.
        if (galleryAvailable || !additions.isEmpty() || !removals.isEmpty())
            throw new IllegalArgumentException("Images have already been edited or loaded.");
        gallery.clear();
        gallery.addAll(images);
        galleryAvailable = true;
    }

    /** Image changes need the gallery they change. */
    public void requireSafeImageChanges() {
        if (!galleryAvailable && (!additions.isEmpty() || !removals.isEmpty()))
            throw new IllegalArgumentException("Load the existing product images before changing them. "
                    + "Other product details can still be saved.");
    }

    /**
     * Builds the request to save from the product as it is now. Fields the user did not change
     * take current's values; a changed field must still hold its baseline value in current, or
     * the save stops instead of overwriting the newer value. Access and plan limits apply only to
     * what the user changed.
     */
    public ObjectNode merge(JsonNode current, AccessPolicy access, boolean basic) {
        // These checks run before anything is compared, so a deleted product or a lost edit right
        // ends the save with nothing merged.
        if (current == null || !current.isObject()) throw new IllegalArgumentException("The full product could not be read.");
        if ("DELETED".equals(Json.text(current, "status")) || current.path("deleted").asBoolean(false))
            throw new IllegalArgumentException("This product has been deleted.");
        if (!access.editProducts()) throw new IllegalArgumentException("Your role no longer permits product changes.");
        if (!creating) {
            // An existing product must still be physical; a new one skips this and the next two
            // checks.
            if (!"physical_item".equals(Json.text(current, "product_type_code", Json.text(current.path("product_type"), "code", "physical_item"))))
                throw new IllegalArgumentException("This item's product type changed. Reopen it before editing.");
            // Without pricing, payload would fall back to top-level prices, and without inventory
            // it would yield an empty stock object, which could look like the values changed
            // elsewhere.
            if (!current.path("pricing").isObject())
                throw new IllegalArgumentException("The full pricing data is unavailable. This product cannot safely be updated.");
            if (!current.path("inventory").isObject())
                throw new IllegalArgumentException("The full inventory data is unavailable. Refresh product details.");
        }
        // now is reduced exactly as baseline was, so the two compare field for field.
        ObjectNode now = payload(current, true);
        // Mirrors the constructor's ACTIVE default, so a new product's status is not read as
        // changed elsewhere.
        if (creating && !now.hasNonNull("status")) now.put("status", "ACTIVE");
        // Starting from now means every field the user left alone takes its newest value.
        ObjectNode result = now.deepCopy();
        Set<String> changed = new LinkedHashSet<>();
        Set<String> fields = new LinkedHashSet<>();
        // The union also covers a field that is in baseline but was removed from value.
        value.fieldNames().forEachRemaining(fields::add);
        baseline.fieldNames().forEachRemaining(fields::add);
        for (String field : fields) {
            JsonNode mine = value.get(field), base = baseline.get(field), theirs = now.get(field);
            if (same(mine, base)) continue;
            changed.add(field);
            if (field.equals("inventory")) {
                // Inventory is merged field by field, so a stock edit keeps other newer stock
                // values.
                result.set(field, inventory(mine, base, theirs, access, basic));
                continue;
            }
            // Variant fields only count as changed here; variants() handles them after the loop.
            if (Set.of("has_variants", "variants", "variant_combinations").contains(field)) continue;
            if (PRICES.contains(field) && !access.productPrices())
                throw new IllegalArgumentException("Your role does not permit price changes.");
            if (field.equals("adjustment_reason") && !access.productStock())
                throw new IllegalArgumentException("Your role does not permit stock changes.");
            if (basic && ADVANCED.contains(field))
                throw new IllegalArgumentException("Your current plan does not include changes to " + field + ". Existing values are kept.");
            // Refused when the read page holds fewer related rows than total_elements, for example
            // 20 of 30, since the request would carry only the 20 read.
            if (field.equals("related_products") && source.path("related_products").path("total_elements").asInt(0)
                    > source.path("related_products").path("content").size())
                throw new IllegalArgumentException("This product has more related items than the detail response includes. "
                        + "Use its dashboard editor to preserve them.");
            // Three-way check: the edit applies if nobody else changed the field (theirs equals
            // base) or the same edit is already there. With base 10 and mine 12, theirs 11 is
            // refused and theirs 12 is accepted.
            if (!same(theirs, base) && !same(theirs, mine))
                throw new IllegalArgumentException("This product's " + field.replace('_', ' ')
                        + " changed elsewhere. Reopen the product to review the latest values before saving.");
            // A field the user removed is sent as an explicit null instead of keeping theirs.
            result.set(field, mine == null ? Json.MAPPER.nullNode() : mine.deepCopy());
        }
        // variants needs the full changed set, so it runs after the loop, and validate checks the
        // finished request.
        variants(result, now, access, changed);
        validate(result, changed);
        return result;
    }

    private JsonNode inventory(JsonNode mine, JsonNode base, JsonNode theirs, AccessPolicy access, boolean basic) {
        // Starts from the current stock, or from an empty object when current has none.
        ObjectNode result = theirs != null && theirs.isObject() ? ((ObjectNode) theirs).deepCopy() : Json.MAPPER.createObjectNode();
        for (String field : STOCK) {
            JsonNode edited = mine.get(field), before = base == null ? null : base.get(field);
            if (same(edited, before)) continue;
            // Only quantity, track_quantity and reorder_point need stock access; sku and barcode
            // need only edit access.
            if (Set.of("quantity", "track_quantity", "reorder_point").contains(field) && !access.productStock())
                throw new IllegalArgumentException("Your role does not permit stock changes.");
            if (field.equals("reorder_point") && basic)
                throw new IllegalArgumentException("Your current plan does not include low-stock alerts.");
            JsonNode latest = result.get(field);
            // The same three-way check as for top-level fields, applied to one stock field.
            if (!same(latest, before) && !same(latest, edited))
                throw new IllegalArgumentException("Stock details changed elsewhere. Reopen the product to review them before saving.");
            result.set(field, edited == null ? Json.MAPPER.nullNode() : edited.deepCopy());
        }
        return result;
    }

    /**
     * Variant groups and their combinations change together. Changing the options needs price
     * and stock access and a product whose options are still as read; a change to one
     * combination field needs the matching access and that field still as read.
     */
    private void variants(ObjectNode result, ObjectNode now, AccessPolicy access, Set<String> changed) {
        // Whether the edited product has variants; false when the flag is missing.
        boolean mine = value.path("has_variants").asBoolean(false);
        // A structure change is a change to has_variants or the groups, or a different set of
        // combination names, trimmed and lowercased; renaming "Red/S" to "Red/M" counts.
        boolean structure = changed.contains("has_variants") || changed.contains("variants")
                || !names(value.path("variant_combinations")).equals(names(baseline.path("variant_combinations")));
        // With no variant edits, result keeps now's variant fields untouched.
        if (!structure && !changed.contains("variant_combinations")) return;
        if (structure) {
            if (!access.productPrices() || !access.productStock())
                throw new IllegalArgumentException(changed.contains("variants") || changed.contains("has_variants")
                        ? "Changing variants requires both price and stock access."
                        : "Changing variant options requires both price and stock access.");
            // Groups and the variant flag must still be as read, since the edited groups replace
            // them whole.
            if (!same(now.get("variants"), baseline.get("variants"))
                    || !same(now.get("has_variants"), baseline.get("has_variants")))
                throw new IllegalArgumentException("Variants changed elsewhere. Reopen the product before changing its options.");
            result.put("has_variants", mine);
            // Turning variants off sends an empty group list.
            result.set("variants", mine ? value.path("variants").deepCopy() : Json.MAPPER.createArrayNode());
        }
        // Even a plain field edit on combinations needs the current set of combination names to
        // match the one read.
        if (!names(now.path("variant_combinations")).equals(names(baseline.path("variant_combinations"))))
            throw new IllegalArgumentException("Variant options changed elsewhere. Reopen the product to review them.");
        // Replaces now's combinations; with variants off the request carries an empty list.
        ArrayNode combinations = result.putArray("variant_combinations");
        if (!mine) return;
        // Each edited row is matched by name, ignoring case, to its row as read and as it is now;
        // rows removed from value are not sent.
        for (JsonNode edited : value.path("variant_combinations")) {
            String name = edited.path("name").asText();
            JsonNode before = find(baseline.path("variant_combinations"), name);
            JsonNode latest = find(now.path("variant_combinations"), name);
            // A row that is new, or missing now, is sent as edited.
            if (before == null || latest == null) {
                combinations.add(edited.deepCopy());
                continue;
            }
            // A current row without retail_price or qty would give an incomplete merged row, so
            // the save stops.
            if (!latest.has("retail_price"))
                throw new IllegalArgumentException("The full variant pricing is unavailable. Reopen this product before saving.");
            if (!latest.has("qty"))
                throw new IllegalArgumentException("The full variant stock is unavailable. Reopen this product before saving.");
            // The row starts from the current values; only fields the user changed overwrite it.
            ObjectNode row = ((ObjectNode) latest).deepCopy();
            Set<String> keys = new LinkedHashSet<>();
            edited.fieldNames().forEachRemaining(keys::add);
            before.fieldNames().forEachRemaining(keys::add);
            for (String field : keys) {
                if (same(edited.get(field), before.get(field))) continue;
                if (VARIANT_PRICES.contains(field) && !access.productPrices())
                    throw new IllegalArgumentException("Your role does not permit variant price changes.");
                if ((VARIANT_STOCK.contains(field) || field.equals("adjustment_reason")) && !access.productStock())
                    throw new IllegalArgumentException("Your role does not permit variant stock changes.");
                // Three-way check per combination field: the edit applies if the current value is
                // still as read or already equals the edit.
                if (!same(latest.get(field), before.get(field)) && !same(latest.get(field), edited.get(field)))
                    throw new IllegalArgumentException("The " + field.replace('_', ' ') + " for " + name
                            + " changed elsewhere. Reopen the product to review it.");
                row.set(field, edited.get(field) == null ? Json.MAPPER.nullNode() : edited.get(field).deepCopy());
            }
            // On an existing product a changed qty needs a reason, on the row or at the top level.
            if (!creating && !same(row.get("qty"), before.get("qty")) && Json.text(row, "adjustment_reason").isBlank()
                    && Json.text(value, "adjustment_reason").isBlank())
                throw new IllegalArgumentException("Add a stock adjustment reason in More settings for " + name + ".");
            combinations.add(row);
        }
    }

    /** Request rules for what the user changed, plus the ones every save must meet. */
    private void validate(ObjectNode result, Set<String> changed) {
        // A title is needed on every save, and it is stored trimmed.
        String title = result.path("title").asText("").trim();
        if (title.isBlank()) throw new IllegalArgumentException("Enter a product name.");
        // The length limit applies only when the title changed, so an untouched longer title still
        // saves.
        if (changed.contains("title") && title.length() > 250)
            throw new IllegalArgumentException("Keep the product name within 250 characters.");
        result.put("title", title);
        if (changed.contains("description") && result.path("description").asText("").length() > 4950)
            throw new IllegalArgumentException("Shorten the description to 4,950 characters, including formatting.");
        // Each changed price is parsed, refused when negative and stored as a number; the two
        // flags are skipped.
        for (String field : PRICES) if (changed.contains(field) && !Set.of("on_sales", "dynamic_pricing").contains(field))
            amount(result, field);
        // Checked when dynamic pricing is on and any price field changed; a maximum of 0 means no
        // upper limit. Minimum 5 with maximum 3 is refused, with maximum 0 accepted.
        if (result.path("dynamic_pricing").asBoolean(false) && changed.stream().anyMatch(PRICES::contains)) {
            BigDecimal minimum = amount(result, "min_purchase"), maximum = amount(result, "max_purchase");
            if (maximum.signum() > 0 && maximum.compareTo(minimum) < 0)
                throw new IllegalArgumentException("Maximum price must be at least the minimum price, or zero for no upper limit.");
        }
        for (String field : WHOLE) if (changed.contains(field)) whole(result, field, 0);
        if (changed.contains("weight")) amount(result, "weight");
        for (String field : List.of("expiry_date", "manufacturing_date")) if (changed.contains(field)) date(result, field);
        // Quantity and reorder point must be whole numbers of at least 0, and an existing product
        // whose quantity differs from the one read needs a reason.
        if (changed.contains("inventory")) {
            ObjectNode stock = (ObjectNode) result.path("inventory");
            whole(stock, "quantity", 0);
            whole(stock, "reorder_point", 0);
            if (!creating && !same(stock.get("quantity"), baseline.path("inventory").get("quantity"))
                    && Json.text(result, "adjustment_reason").isBlank())
                throw new IllegalArgumentException("Add a reason for the stock adjustment.");
        }
        // Each specification row needs a label and a value.
        if (changed.contains("specifications"))
            for (JsonNode row : result.path("specifications"))
                if (Json.text(row, "label").isBlank() || Json.text(row, "val").isBlank())
                    throw new IllegalArgumentException("Give each specification a name and value, or remove the empty row.");
        // Combination rules run only when variants are on and a variant field changed.
        if (result.path("has_variants").asBoolean(false) && (changed.contains("has_variants")
                || changed.contains("variants") || changed.contains("variant_combinations"))) combinations(result);
    }

    /**
     * Builds every expected name from the options joined by "/" in group order and requires the
     * rows to match that set. Groups Color [Red, Blue] and Size [S, M] expect Red/S, Red/M, Blue/S
     * and Blue/M.
     */
    private static void combinations(ObjectNode result) {
        JsonNode groups = result.path("variants"), rows = result.path("variant_combinations");
        // Both groups and rows must exist; at most three groups, and a bulk product exactly one.
        if (groups.isEmpty() || rows.isEmpty()) throw new IllegalArgumentException("Configure the product's variants before saving.");
        if (groups.size() > 3) throw new IllegalArgumentException("Use up to three option groups.");
        if ("bulk".equals(groups.path(0).path("variant_type").asText()) && groups.size() != 1)
            throw new IllegalArgumentException("Bulk products use one option group and shared stock.");
        // Starts with one empty prefix, so the first group's options become the names themselves.
        List<String> expected = new ArrayList<>(List.of(""));
        Set<String> groupNames = new HashSet<>();
        for (JsonNode group : groups) {
            // Group names must be non-blank and differ when trimmed and lowercased.
            if (Json.text(group, "name").isBlank() || !groupNames.add(group.path("name").asText().trim().toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("Each option group needs a different name.");
            List<String> next = new ArrayList<>();
            Set<String> options = new HashSet<>();
            for (JsonNode option : group.path("options")) {
                String name = option.asText().trim();
                // "/" is refused because it separates option names in combination names.
                if (name.isBlank() || name.contains("/") || !options.add(name.toLowerCase(Locale.ROOT)))
                    throw new IllegalArgumentException("Use different option names, without / characters.");
                for (String prefix : expected) next.add(prefix.isEmpty() ? name : prefix + "/" + name);
            }
            // The count is checked after each group: 10 options then 16 options gives 160 and is
            // refused.
            if (next.isEmpty() || next.size() > 150) throw new IllegalArgumentException("Use between 1 and 150 combinations.");
            expected = next;
        }
        Set<String> names = new HashSet<>();
        for (JsonNode row : rows) {
            if (!names.add(row.path("name").asText().trim().toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("Variant combination names must be unique.");
            // qty must be at least 0, sku_quantity at least 1, and the three prices not negative;
            // text values are stored back as numbers.
            whole(row, "qty", 0);
            whole(row, "sku_quantity", 1);
            for (String field : List.of("retail_price", "supplier_price", "sales_price")) amount(row, field);
        }
        Set<String> wanted = new HashSet<>();
        expected.forEach(name -> wanted.add(name.toLowerCase(Locale.ROOT)));
        // Names are compared lowercased, so only a different set of combinations is refused, not a
        // change in case.
        if (!wanted.equals(names))
            throw new IllegalArgumentException("Your options changed. Choose Build combinations in Variants, review the prices and stock, then save.");
    }

    /** A missing amount counts as zero; text that is no number, or a negative one, is refused. */
    private static BigDecimal amount(JsonNode node, String field) {
        // Missing or null counts as 0; a null from Json.number means the text is no number.
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) return BigDecimal.ZERO;
        BigDecimal number = value.isNumber() ? value.decimalValue() : Json.number(value);
        if (number == null) throw new IllegalArgumentException("Enter a valid " + field.replace('_', ' ') + ".");
        if (number.signum() < 0) throw new IllegalArgumentException(field + " cannot be negative.");
        // Text in an object is stored back as a number, so "12.50" becomes 12.50.
        if (!value.isNumber() && node instanceof ObjectNode object) object.put(field, number);
        return number;
    }

    /**
     * Missing or null is skipped. stripTrailingZeros lets 3.0 pass while 3.5 is refused; a number
     * below minimum is refused, and the rest is stored back as a long, so "3.0" becomes 3.
     */
    private static void whole(JsonNode node, String field, int minimum) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) return;
        BigDecimal number = value.isNumber() ? value.decimalValue() : Json.number(value);
        if (number == null || number.stripTrailingZeros().scale() > 0) {
            if (minimum > 0 || Set.of("qty", "quantity", "reorder_point").contains(field))
                throw new IllegalArgumentException(field + " must be a whole number of at least " + minimum + ".");
            throw new IllegalArgumentException("Enter a whole number for " + field.replace('_', ' ') + ".");
        }
        if (number.compareTo(BigDecimal.valueOf(minimum)) < 0)
            throw new IllegalArgumentException(field + " must be a whole number of at least " + minimum + ".");
        ((ObjectNode) node).put(field, number.longValueExact());
    }

    private static void date(ObjectNode node, String field) {
        String text = Json.text(node, field);
        if (text.isEmpty()) return;
        try {
            // The pattern needs exactly four year digits and two each for month and day;
            // LocalDate.parse then refuses a day that does not exist, such as day 30 of month 02.
            if (!text.matches("\\d{4}-\\d{2}-\\d{2}")) throw new DateTimeParseException(text, text, 0);
            LocalDate.parse(text);
        } catch (DateTimeParseException invalid) {
            throw new IllegalArgumentException("Enter " + field.replace('_', ' ') + " as YYYY-MM-DD.");
        }
    }

    private static JsonNode find(JsonNode rows, String name) {
        // Compares names ignoring case but untrimmed; the first match wins and null means none.
        for (JsonNode row : rows) if (row.path("name").asText().equalsIgnoreCase(name)) return row;
        return null;
    }

    /**
     * A set of trimmed, lowercased names, so order and repeats do not count.
     */
    private static Set<String> names(JsonNode rows) {
        Set<String> names = new HashSet<>();
        rows.forEach(row -> names.add(row.path("name").asText().trim().toLowerCase(Locale.ROOT)));
        return names;
    }

    /**
     * The request form of a product as the detail response gives it: top-level fields, prices
     * lifted from pricing, the stock fields, references as ids, variant groups with option names,
     * combinations, selections as ids, specifications and related products. With revision the
     * revisions the server checks on save are kept.
     */
    public static ObjectNode payload(JsonNode product, boolean revision) {
        // Fields missing from product stay missing, while every list field below is always
        // present, empty when product has none.
        ObjectNode result = copy(product, TOP);
        // With revision false the request form carries no revisions at any level.
        if (revision && product.has("revision")) result.set("revision", product.get("revision").deepCopy());
        for (String reference : REFERENCES) {
            // The id comes from "<reference>_id", else from the nested object's id; it is set when
            // found or when the reference key exists, so an explicit null reference gives a null
            // id. "brand": {"id": "42"} gives "brand_id": 42.
            JsonNode id = product.has(reference + "_id") ? product.get(reference + "_id") : product.path(reference).get("id");
            if (id != null || product.has(reference)) result.set(reference + "_id", identifier(id));
        }
        // Prices come from the pricing object when there is one, otherwise from the product's top
        // level.
        JsonNode pricing = product.path("pricing").isObject() ? product.path("pricing") : product;
        prices(pricing, result);
        result.put("has_variants", product.path("has_variants").asBoolean(false));
        // A product without inventory gets an empty stock object.
        result.set("inventory", copy(product.path("inventory"), STOCK));
        ArrayNode groups = result.putArray("variants");
        for (JsonNode source : product.path("variants")) {
            ObjectNode group = copy(source, GROUP);
            if (revision && source.has("revision")) group.set("revision", source.get("revision").deepCopy());
            ArrayNode options = group.putArray("options");
            // Options may be objects with a name or plain values; both become names.
            for (JsonNode option : source.path("options")) options.add(option.isObject() ? Json.text(option, "name") : option.asText());
            groups.add(group);
        }
        ArrayNode combinations = result.putArray("variant_combinations");
        for (JsonNode source : product.path("variant_combinations")) {
            ObjectNode combination = copy(source, COMBINATION);
            if (revision && source.has("revision")) combination.set("revision", source.get("revision").deepCopy());
            prices(source, combination);
            // qty is taken from "qty", else from "quantity".
            JsonNode quantity = source.has("qty") ? source.get("qty") : source.get("quantity");
            if (quantity != null) combination.set("qty", quantity.deepCopy());
            combinations.add(combination);
        }
        for (String selection : List.of("collections", "sales_channels")) {
            ArrayNode ids = result.putArray(selection);
            // Selections may be objects with an id or plain ids.
            for (JsonNode choice : product.path(selection)) ids.add(identifier(choice.isObject() ? choice.get("id") : choice));
        }
        ArrayNode specifications = result.putArray("specifications");
        for (JsonNode source : product.path("specifications")) {
            ObjectNode specification = copy(source, SPECIFICATION);
            if (revision && source.has("revision")) specification.set("revision", source.get("revision").deepCopy());
            specifications.add(specification);
        }
        ArrayNode related = result.putArray("related_products");
        JsonNode rows = product.path("related_products");
        // Related products may be a plain array or a page whose rows are under "content".
        for (JsonNode source : rows.isArray() ? rows : rows.path("content"))
            related.addObject().put("product_id", Json.text(source, "product_id", Json.text(source, "id")))
                    .put("is_extra", source.path("is_extra").asBoolean(false));
        // Each product_id, first put as text, is then turned into an id value by identifier.
        for (JsonNode item : related) ((ObjectNode) item).set("product_id", identifier(item.get("product_id")));
        return result;
    }

    private static void prices(JsonNode pricing, ObjectNode target) {
        // current_price is preferred and written as retail_price; the other price fields are
        // copied only when present.
        JsonNode retail = pricing.has("current_price") ? pricing.get("current_price") : pricing.get("retail_price");
        if (retail != null) target.set("retail_price", retail.deepCopy());
        for (String field : PRICES) if (!field.equals("retail_price") && pricing.has(field))
            target.set(field, pricing.get(field).deepCopy());
    }

    /** Ids travel as numbers; digits sent as text are read as one, anything else is kept. */
    private static JsonNode identifier(JsonNode id) {
        if (id == null || id.isNull()) return Json.MAPPER.nullNode();
        // Up to 18 digits always fit a long, so "123" becomes 123; text like "abc" or 19 digits is
        // kept as text.
        if (id.isTextual() && id.asText().matches("[0-9]{1,18}")) return Json.MAPPER.getNodeFactory().numberNode(Long.parseLong(id.asText()));
        return id.deepCopy();
    }

    /** Space-separated field names, as an unmodifiable set in the given order. */
    public static Set<String> keys(String names) {
        Set<String> result = new LinkedHashSet<>();
        // Runs of whitespace separate names, and repeats keep their first place.
        for (String name : names.trim().split("\\s+")) if (!name.isEmpty()) result.add(name);
        return Collections.unmodifiableSet(result);
    }

    /** Deep copies of the named fields that source holds, explicit nulls included. */
    public static ObjectNode copy(JsonNode source, Set<String> keys) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        if (source == null) return result;
        // has() is true for explicit nulls, so they are copied too.
        for (String key : keys) if (source.has(key)) result.set(key, source.get(key).deepCopy());
        return result;
    }

    /**
     * Value equality as stored data sees it: a missing field equals null, numbers compare by
     * value (12 equals 12.00), and objects and arrays compare field by field.
     */
    public static boolean same(JsonNode a, JsonNode b) {
        // Missing, null and Java null all count as no value, so they equal one another and nothing
        // else.
        boolean noA = a == null || a.isNull() || a.isMissingNode(), noB = b == null || b.isNull() || b.isMissingNode();
        if (noA || noB) return noA && noB;
        // compareTo ignores scale, so 12 equals 12.00.
        if (a.isNumber() && b.isNumber()) return a.decimalValue().compareTo(b.decimalValue()) == 0;
        // Checks every field of either side, so a field missing on one side equals null on the
        // other.
        if (a.isObject() && b.isObject()) {
            Set<String> fields = new HashSet<>();
            a.fieldNames().forEachRemaining(fields::add);
            b.fieldNames().forEachRemaining(fields::add);
            for (String field : fields) if (!same(a.get(field), b.get(field))) return false;
            return true;
        }
        if (a.isArray() && b.isArray()) {
            // Arrays must have the same length and equal elements in the same order.
            if (a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) if (!same(a.get(i), b.get(i))) return false;
            return true;
        }
        // Anything else uses Jackson equality, so the text "12" and the number 12 differ.
        return a.equals(b);
    }
}
