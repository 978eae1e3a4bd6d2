/*
 * Keeps the physical-product catalogue in business.products and its child rows in
 * business.product_children. The child rows are variant groups, options, combinations, related
 * products and specifications, each stored as a JSON document beside price, quantity and revision
 * columns. save validates an incoming product object field by field, merges it over the stored
 * document, and writes the product row. It then upserts and retires child rows, logs stock changes
 * in business.product_stock_history and emits a product event through the shared events sink. read
 * rebuilds the full product from those rows and is reused by detail, list, stock history, delete
 * and the checkout paths. sell, exchangeSnapshot and returnStock move point-of-sale stock on
 * either the product's base quantity or a non-bulk combination's own quantity, named by a stock
 * pool key.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Instances carry the clock used for every timestamp, the zone used to read plain dates, a private
 * copy of the business profile and the event sink. The static helpers validate request JSON and
 * throw ApiFailure with an HTTP-style status: 400 for bad input, 404 for missing rows, 409 for
 * stale or conflicting state and 501 for features this catalogue refuses.
 */
final class ProductCatalog {
    /**
     * Floating numbers read by this mapper become BigDecimal nodes, so a stored price such as
     * 19.99 keeps its exact decimal digits when documents are parsed back, compared or summed.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * Keys that pricing() reads from a product or combination. retail_price is accepted as input
     * but always stored under current_price. The combination loop in save skips these keys when
     * copying because pricing() has already merged them.
     */
    private static final List<String> PRICES = List.of(
            "retail_price", "supplier_price", "sales_price", "min_purchase", "max_purchase"
    );
    /**
     * Free-text product fields. save checks each one present as a string under a per-field length
     * limit and stores the body's node as sent; title is handled separately.
     */
    private static final List<String> TEXT = List.of(
            "title", "tags", "code", "description", "checkout_message",
            "shipping_duration_metric", "billing_cycle_code", "weight_unit", "gender",
            "age_group", "global_category", "global_sub_category", "demo_link",
            "demo_link_type", "demo_json", "seo_title", "seo_desc", "seo_tags",
            "session_duration_unit", "event_location", "event_link", "event_timezone",
            "event_address"
    );
    /**
     * Boolean fields, each accepted only as true, false or null.
     */
    private static final List<String> FLAGS = List.of(
            "free_delivery", "exempt_vat", "shipping_required", "has_expiry",
            "free_session", "event_all_day", "generate_barcode"
    );
    /**
     * Whole-number fields, limited by integer() to 0 through the 32-bit signed maximum.
     */
    private static final List<String> INTEGERS = List.of(
            "shipping_duration_min", "shipping_duration_max", "max_billing_count",
            "duration_hour", "duration_min", "session_duration"
    );
    /**
     * Date fields that date() turns into epoch milliseconds or null.
     */
    private static final List<String> DATES = List.of(
            "manufacturing_date", "expiry_date", "event_start_date", "event_end_date"
    );
    /**
     * Every key a saved product body may carry. fields() rejects any other top-level key with 400,
     * so a new product field must be added here or to one of the lists above before save accepts
     * it.
     */
    private static final Set<String> FIELDS;
    static {
        HashSet<String> fields = new HashSet<>();
        fields.addAll(TEXT); fields.addAll(FLAGS); fields.addAll(INTEGERS);
        fields.addAll(DATES); fields.addAll(PRICES);
        fields.addAll(List.of("id", "revision", "current_price", "markup", "weight",
                "status", "product_type_code", "product_type_id", "has_variants",
                "inventory", "on_sales", "dynamic_pricing", "brand_id", "category_id",
                "warehouse_id", "supplier_id", "collections", "sales_channels",
                "related_products", "variants", "variant_combinations",
                "adjustment_reason", "availability", "checkout_form",
                "specifications", "downloadables", "required_products", "images"));
        // Set.copyOf yields an unmodifiable set, so the whitelist cannot change after class
        // initialisation.
        FIELDS = Set.copyOf(fields);
    }
    /**
     * Keys allowed inside the inventory object of a saved product.
     */
    private static final Set<String> STOCK_FIELDS = Set.of(
            "quantity", "reorder_point", "track_quantity", "barcode", "sku"
    );
    /**
     * Keys allowed on each entry of variant_combinations; an unknown key fails the whole save with
     * 400.
     */
    private static final Set<String> COMB_FIELDS = Set.of(
            "id", "revision", "name", "code", "supplier_price", "retail_price",
            "current_price", "sales_price", "on_sales", "dynamic_pricing",
            "min_purchase", "max_purchase", "markup", "reorder_point", "has_expiry",
            "expiry_date", "manufacturing_date", "is_subscription",
            "billing_cycle_code", "max_billing_count", "qty", "sku", "sku_quantity",
            "barcode", "track_quantity", "active", "duration_hour", "duration_min",
            "free_session", "session_duration", "session_duration_unit",
            "adjustment_reason", "generate_barcode"
    );
    /**
     * Standard tag vocabulary. save drops any tag not listed here, and extras publishes the same
     * list to the editor.
     */
    private static final List<String> TAGS = List.of(
            "featured", "bestseller", "trending", "on_sale", "new_arrival",
            "clearance", "limited_edition", "exclusive", "popular", "recommended"
    );
    private final Clock clock; private final ZoneId zone;
    private final ObjectNode profile; private final CustomerDirectory.Events events;
    /**
     * The profile is deep-copied so later edits to the caller's node do not change the permission
     * checks sell makes through it. The zone falls back to a fixed default when the profile has no
     * timezone, and an unknown zone id makes ZoneId.of throw here.
     */
    ProductCatalog(Clock clock, ObjectNode profile, CustomerDirectory.Events events) {
        this.clock = clock; this.profile = profile.deepCopy(); this.events = events;
        zone = ZoneId.of(profile.path("timezone").asText("Africa/Lagos"));
    }
    private static ObjectNode object() {
        return JSON.createObjectNode();
    }
    /**
     * Seeds business.product_types from a bundled JSON array, inserting only codes not yet
     * present, so calling it again leaves existing rows and their documents untouched. New rows
     * get a random origin_id. A missing resource throws IllegalStateException instead of leaving
     * the table empty.
     */
    static void initializeReferences(Connection c) throws Exception {
        try (InputStream stream = ProductCatalog.class.getResourceAsStream(
                "/reference/marketplace-product-types.json")) {
            if (stream == null) throw new IllegalStateException("Missing product type reference.");
            for (JsonNode type : JSON.readTree(stream)) {
                try (PreparedStatement q = Sql.query(c,
                        "SELECT id FROM business.product_types WHERE code=?",
                        type.path("code").asText());
                     ResultSet rows = q.executeQuery()) {
                    if (!rows.next()) Sql.insert(c,
                            "INSERT INTO business.product_types(origin_id,code,document) VALUES(?,?,?)",
                            UUID.randomUUID(), type.path("code").asText(), type.toString());
                }
            }
        }
    }
    /**
     * Gate for catalogue writes. save and delete call it first, so a disallowed role fails before
     * any row is read or written.
     */
    static void requireWrite(LocalAuth.Actor actor) throws ApiFailure {
        if (!Set.of("super_admin", "admin", "manager", "inventory_officer")
                .contains(actor.role()))
            throw new ApiFailure(403, "Your role does not allow product setup.");
    }
    /**
     * Narrower than requireWrite: inventory_officer may save products, but save refuses it any
     * change to pricing or stock quantity, and any product with variants.
     */
    private static boolean manages(LocalAuth.Actor actor) {
        return Set.of("super_admin", "admin", "manager").contains(actor.role());
    }
    /**
     * Only key names are checked, not values. An empty object passes, and a non-object such as an
     * array fails with 400.
     */
    static void fields(JsonNode body, Set<String> allowed) throws ApiFailure {
        if (!body.isObject()) throw new ApiFailure(400, "Use a product object.");
        for (Iterator<String> names = body.fieldNames(); names.hasNext(); ) {
            if (!allowed.contains(names.next()))
                throw new ApiFailure(400, "The product contains an unsupported field.");
        }
    }
    /**
     * Missing and null both read as the empty string; any other non-text node, such as the number
     * 5, is rejected. The length check runs after trimming, so with max 2 the input "  ab  "
     * passes and returns "ab". A required field holding only spaces fails.
     */
    private static String text(JsonNode body, String field, int max,
                               boolean required) throws ApiFailure {
        JsonNode value = body.path(field);
        if (!value.isMissingNode() && !value.isNull() && !value.isTextual())
            throw new ApiFailure(400, "Review " + field + ".");
        String result = value.asText("").trim();
        if (result.length() > max || required && result.isEmpty())
            throw new ApiFailure(400, "Review " + field + ".");
        return result;
    }
    /**
     * Same as text() but also measures the untrimmed input, so with max 2 "  ab  " now fails. The
     * trimmed value is still what is returned.
     */
    private static String storedText(JsonNode body, String field, int max,
                                     boolean required) throws ApiFailure {
        String normalized = text(body, field, max, required);
        if (body.path(field).asText("").length() > max)
            throw new ApiFailure(400, "Review " + field + ".");
        return normalized;
    }
    /**
     * Only JSON booleans count, so the string "true" is rejected. Missing or null gives the
     * fallback.
     */
    private static boolean flag(JsonNode body, String field,
                                boolean fallback) throws ApiFailure {
        JsonNode node = body.path(field);
        if (node.isMissingNode() || node.isNull()) return fallback;
        if (!node.isBoolean()) throw new ApiFailure(400, "Review " + field + ".");
        return node.booleanValue();
    }
    /**
     * Converts through OperationalStore.positiveOrZero and treats a result of 0 as no selection,
     * so any input that helper maps to 0 fails with 400.
     */
    private static long id(JsonNode value) throws ApiFailure {
        long number = OperationalStore.positiveOrZero(value);
        if (number == 0) throw new ApiFailure(400, "Choose an existing record.");
        return number;
    }
    /**
     * The upper bound is the 32-bit signed maximum: 2147483647 passes and 2147483648 fails.
     * Missing or null yields the fallback without any range check.
     */
    private static long integer(JsonNode value, long fallback) throws ApiFailure {
        if (value.isMissingNode() || value.isNull()) return fallback;
        long number = OperationalStore.positiveOrZero(value);
        if (number > 2_147_483_647L)
            throw new ApiFailure(400, "The quantity exceeds Marketplace's Integer range.");
        return number;
    }
    /**
     * Lets a stored quantity be sent back unchanged even when it lies above the limit integer()
     * enforces. If the node equals the stored node and is a non-negative integral long, it is
     * returned as is; any changed value goes through integer().
     */
    private static long quantity(JsonNode value, long fallback,
                                 JsonNode old) throws ApiFailure {
        if (value.equals(old) && value.isIntegralNumber()
                && value.canConvertToLong() && value.longValue() >= 0)
            return value.longValue();
        return integer(value, fallback);
    }
    /**
     * Optimistic locking. The check runs only when the body carries a revision, so a body without
     * one overwrites whatever is stored. A body at revision 3 against a stored 4 fails with 409.
     */
    private static void revision(ObjectNode body, ObjectNode old) throws ApiFailure {
        if (body.hasNonNull("revision")
                && id(body.path("revision")) != old.path("revision").asLong())
            throw new ApiFailure(409, "This product changed. Reopen it before saving.");
    }
    /**
     * Only a changed value is checked against the enum domain, so a stored value the domain no
     * longer lists can still be resubmitted unchanged.
     */
    private static void enumField(ObjectNode body, ObjectNode old,
                                  String field, String domain) throws ApiFailure {
        if (!body.path(field).equals(old.path(field)))
            CloudContractEnums.optional(body, field, domain);
    }
    /**
     * Writes into target, which may differ from body, as in the combination loop. An absent key
     * leaves target alone, and null or blank text stores null. An integral number is taken as
     * epoch milliseconds, ten-character text as an ISO local date at midnight in the catalogue
     * zone, and other text as an ISO-8601 instant. Anything else, including a parse error, becomes
     * 400.
     */
    private void date(ObjectNode body, ObjectNode target,
                      String field) throws ApiFailure {
        if (!body.has(field)) return;
        JsonNode value = body.path(field);
        if (value.isNull() || value.isTextual() && value.asText().isBlank()) {
            target.putNull(field);
            return;
        }
        try {
            long millis;
            if (value.isIntegralNumber() && value.canConvertToLong())
                millis = value.longValue();
            else if (value.isTextual()) {
                String input = value.textValue();
                millis = input.length() == 10
                        ? java.time.LocalDate.parse(input).atStartOfDay(zone).toInstant().toEpochMilli()
                        : Instant.parse(input).toEpochMilli();
            } else throw new IllegalArgumentException();
            target.put(field, millis);
        } catch (RuntimeException invalid) {
            throw new ApiFailure(400, "Review " + field + ".");
        }
    }
    /**
     * A productId of 0 returns the blank new-product template instead of reading a row, together
     * with the lookup lists the editor needs.
     */
    ObjectNode detail(Connection c, long productId) throws Exception {
        ObjectNode result = object();
        result.set("product", productId == 0 ? defaults(c) : read(c, productId));
        result.set("extras", extras(c)); return result;
    }
    /**
     * Template for a new product only. save does not read these defaults, so a product created
     * without inventory gets quantity 0, not the 1 shown here.
     */
    private ObjectNode defaults(Connection c) throws Exception {
        ObjectNode value = object().put("has_variants", false).put("variant_type", "standard")
                .put("status", "ACTIVE").put("product_type_code", "physical_item")
                .put("exempt_vat", false).put("free_delivery", false).put("weight", 1)
                .put("weight_unit", "kg").put("session_duration", 30)
                .put("session_duration_unit", "mins");
        value.set("product_type", type(c, "physical_item"));
        // pricing() over two empty objects fills every price key with 0, and markup comes out 0
        // because cost is not below price.
        value.set("pricing", pricing(object(), object(), false));
        value.putObject("inventory").put("quantity", 1).put("track_quantity", true)
                .put("reorder_point", 0).putNull("sku").putNull("barcode");
        for (String key : List.of("variants", "variant_combinations", "collections",
                "sales_channels", "related_products", "specifications", "downloadables"))
            value.putArray(key);
        return value;
    }
    /**
     * Builds the full product document: row columns through OperationalStore.product, timestamps,
     * the product type document, child rows and resolved references. Deleted rows count as missing
     * and give 404. Each child kind and each reference costs its own query.
     */
    ObjectNode read(Connection c, long productId) throws Exception {
        ObjectNode value;
        try (PreparedStatement q = Sql.query(c,
                "SELECT * FROM business.products WHERE id=? AND deleted=FALSE", productId);
             ResultSet rows = q.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(404, "This product is no longer available.");
            value = OperationalStore.product(rows);
            if (rows.getObject("created_at") != null)
                value.put("created_at", rows.getLong("created_at"));
            if (rows.getObject("updated_at") != null)
                value.put("updated_at", rows.getLong("updated_at"));
        }
        value.set("product_type", type(c, value.path("product_type_code").asText("physical_item")));
        ArrayNode groups = children(c, productId, "variant");
        // Child rows replace the variant keys when the product has stored groups or was written by
        // save, which always stamps catalogue_version 1; otherwise these keys are left as the row
        // gave them.
        if (!groups.isEmpty() || value.path("catalogue_version").asInt() == 1) {
            for (JsonNode group : groups) {
                ArrayNode options = JSON.createArrayNode();
                // Options are reloaded for every group and matched by parent_id, so each group
                // lists only the options stored under its own id, in id order.
                for (JsonNode option : children(c, productId, "option"))
                    if (option.path("parent_id").asLong() == group.path("id").asLong())
                        options.add(option.path("name").asText());
                ((ObjectNode) group).set("options", options);
            }
            value.set("variants", groups);
            ArrayNode combinations = children(c, productId, "combination");
            value.set("variant_combinations", combinations);
            // For non-bulk variant products, qty becomes the sum of combination quantities, e.g. 4
            // + 6 = 10. It is not recomputed for bulk or plain products, and Math.addExact throws
            // instead of wrapping on overflow.
            if (value.path("has_variants").asBoolean()
                    && !"bulk".equals(value.path("variant_type").asText())) {
                long total = 0;
                for (JsonNode child : combinations)
                    total = Math.addExact(total, child.path("quantity").asLong());
                value.put("qty", total);
            }
            for (String field : List.of("related_products", "specifications"))
                value.set(field, children(c, productId, field));
        }
        // A reference deleted since the save resolves to null instead of failing the read. Any
        // other failure, including a 400 from id() on a zero id, still propagates.
        for (String kind : List.of("brand", "category", "warehouse", "supplier")) {
            JsonNode selected = value.path(kind + "_id");
            if (!selected.isMissingNode() && !selected.isNull()) {
                try { value.set(kind, reference(c, kind, id(selected))); }
                catch (ApiFailure missing) {
                    if (missing.status != 404) throw missing;
                    value.putNull(kind);
                }
            }
        }
        // Stored entries that are already objects are kept as they are. Numeric ids are resolved
        // to their current documents, and ids whose rows are gone are dropped from the list.
        for (String kind : List.of("collections", "sales_channels")) {
            if (!value.path(kind).isArray()) continue;
            ArrayNode choices = JSON.createArrayNode();
            for (JsonNode selected : value.path(kind)) {
                if (selected.isObject()) {
                    choices.add(selected);
                    continue;
                }
                try { choices.add(reference(c, kind, id(selected))); }
                catch (ApiFailure missing) {
                    if (missing.status != 404) throw missing;
                }
            }
            value.set(kind, choices);
        }
        return value;
    }
    /**
     * The stored document is overlaid with the row's id and origin_id, so those two keys always
     * reflect the table. An unknown code gives 400, not 404.
     */
    private static ObjectNode type(Connection c, String code) throws Exception {
        try (PreparedStatement q = Sql.query(c,
                "SELECT * FROM business.product_types WHERE code=?", code);
             ResultSet rows = q.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(400, "Choose an available product type.");
            return ((ObjectNode) JSON.readTree(rows.getString("document")))
                    .put("id", rows.getLong("id"))
                    .put("origin_id", Sql.uuid(rows, "origin_id").toString());
        }
    }
    /**
     * Maps a singular kind to its table. brand and supplier share product_references filtered by
     * kind, categories hide deleted rows, and warehouses apply no deleted filter. Any other kind,
     * such as collections or sales_channels, falls to product_references with the kind text as the
     * filter. The table name comes only from this switch, never from input.
     */
    private static ObjectNode reference(Connection c, String kind,
                                        long value) throws Exception {
        String table = switch (kind) {
            case "brand", "supplier" -> "product_references";
            case "category" -> "categories";
            case "warehouse" -> "warehouses";
            default -> "product_references";
        };
        String predicate = table.equals("product_references")
                ? " AND kind=? AND deleted=FALSE"
                : table.equals("categories") ? " AND deleted=FALSE" : "";
        Object[] params = table.equals("product_references")
                ? new Object[]{value, kind} : new Object[]{value};
        try (PreparedStatement q = Sql.query(c,
                "SELECT id,document FROM business." + table + " WHERE id=?" + predicate, params);
             ResultSet rows = q.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(404, "The selected " + kind + " is no longer available.");
            return ((ObjectNode) JSON.readTree(rows.getString("document")))
                    .put("id", rows.getLong("id"));
        }
    }
    /**
     * Plural counterpart of reference() for the editor lists. brands and suppliers become the kind
     * values brand and supplier, while collections and sales_channels are passed unchanged as the
     * kind, matching what reference() filters on. Rows come in id order.
     */
    private static ArrayNode references(Connection c, String kind) throws Exception {
        ArrayNode values = JSON.createArrayNode();
        String table = switch (kind) {
            case "brands", "suppliers" -> "product_references";
            case "categories" -> "categories";
            case "warehouses" -> "warehouses";
            default -> "product_references";
        };
        String where = table.equals("product_references") ? " WHERE kind=? AND deleted=FALSE"
                : table.equals("categories") ? " WHERE deleted=FALSE" : "";
        Object[] args = table.equals("product_references")
                ? new Object[]{switch (kind) { case "brands" -> "brand"; case "suppliers" -> "supplier"; default -> kind; }}
                : new Object[0];
        try (PreparedStatement q = Sql.query(c,
                "SELECT id,document FROM business." + table + where + " ORDER BY id", args);
             ResultSet rows = q.executeQuery()) {
            while (rows.next()) values.add(((ObjectNode) JSON.readTree(rows.getString("document")))
                    .put("id", rows.getLong("id")));
        }
        return values;
    }
    /**
     * Each code is reloaded through type(), one extra query per row, and only types whose document
     * status is ACTIVE are listed.
     */
    private static ArrayNode productTypes(Connection c) throws Exception {
        ArrayNode types = JSON.createArrayNode();
        try (PreparedStatement q = Sql.query(c,
                "SELECT code FROM business.product_types ORDER BY id"); ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                ObjectNode value = type(c, rows.getString(1));
                if ("ACTIVE".equals(value.path("status").asText()))
                    types.add(value);
            }
        }
        return types;
    }
    /**
     * Collects every lookup list the product editor uses; billing_cycles is always an empty array
     * here.
     */
    private ObjectNode extras(Connection c) throws Exception {
        ObjectNode value = object();
        value.set("product_types", productTypes(c));
        for (String key : List.of("categories", "brands", "collections",
                "sales_channels", "warehouses", "suppliers"))
            value.set(key, references(c, key));
        for (var pair : Map.of("age_groups", "AgeGroup", "genders", "Gender",
                "weight_units", "WeightUnit").entrySet()) {
            ArrayNode array = value.putArray(pair.getKey());
            CloudContractEnums.values("marketplace." + pair.getValue()).forEach(array::add);
        }
        ArrayNode shipping = value.putArray("shipping_duration_metrics");
        // Labels pair with the domain's values by position, so the domain must yield at most five
        // values, in this order.
        String[] labels = {"Hours", "Days", "Working days", "Weeks", "Months"};
        int index = 0;
        for (String key : CloudContractEnums.values("marketplace.ShippingDurationMetric"))
            shipping.addObject().put("value", key).put("label", labels[index++]);
        ArrayNode demos = value.putArray("demo_link_types");
        String[] demoLabels = {"None", "Upload Video or Audio", "Video or YouTube URL", "External Link or Web Page"};
        index = 0;
        for (String key : CloudContractEnums.values("marketplace.DemoLinkType"))
            demos.addObject().put("value", key).put("label", demoLabels[index++]);
        value.set("stock_levels", stockLevels());
        ArrayNode tags = value.putArray("standard_tags"); TAGS.forEach(tags::add);
        value.putArray("billing_cycles");
        // The checkout form template is read from the classpath on every call; a missing resource
        // throws IllegalStateException.
        try (InputStream source = ProductCatalog.class.getResourceAsStream(
                "/reference/marketplace-product-checkout-form.json")) {
            if (source == null) throw new IllegalStateException("Missing product form reference.");
            value.set("checkout_form", JSON.readTree(source));
        }
        return value;
    }
    /**
     * The first two entries are filters and use their own title as label. Entries 2 and 3 are
     * labelled Qty and entries 4 and 5 Price; for example, i = 3 gives "Qty". list() accepts
     * exactly these codes.
     */
    private static ArrayNode stockLevels() {
        ArrayNode result = JSON.createArrayNode();
        String[] codes = {"zero","low","qtyAsc","qtyDesc","priceAsc","priceDesc"};
        String[] names = {"Out of Stock","Low Stock","Quantity: Low to High","Quantity: High to Low","Price: Lowest First","Price: Highest First"};
        for (int i=0;i<codes.length;i++) result.addObject().put("code",codes[i]).put("title",names[i]).put("label",i<2?names[i]:i<4?"Qty":"Price");
        return result;
    }
    /**
     * Creates (update false) or updates one product and all its child rows; quick only raises the
     * title limit. Most validation runs before the first write, but child-row checks run inside
     * the loops, so a later combination can fail after earlier rows were written on the same
     * connection.
     */
    ObjectNode save(Connection c, LocalAuth.Actor actor, ObjectNode body,
                    boolean update, boolean quick) throws Exception {
        requireWrite(actor); fields(body, FIELDS);
        // An update must name a non-zero id. A create may send id only as null or as a value that
        // positiveOrZero maps to 0.
        long productId = update ? id(body.path("id")) : 0;
        if (!update && body.hasNonNull("id")
                && OperationalStore.positiveOrZero(body.path("id")) != 0)
            throw new ApiFailure(400, "A new product cannot reuse an ID.");
        // The stored product, as read() rebuilds it, is both the revision reference and the
        // starting point. value begins as its copy, so keys the body omits keep their stored
        // values.
        ObjectNode old = update ? read(c, productId) : object();
        if (update) revision(body, old);
        ObjectNode value = old.deepCopy();
        // The title limit is 255 for a quick save and 250 otherwise. On update an unchanged title
        // may keep its stored length: a stored 300-character title resent as is gets limit 300.
        int titleLimit = quick ? 255
                : update && body.path("title").equals(old.path("title"))
                ? Math.max(250, old.path("title").asText().length()) : 250;
        String title = text(body, "title", titleLimit, true);
        value.put("title", title);
        // The code must be a known product type, and among those only physical_item is saved here;
        // another valid code gets 501 instead of 400.
        String type = text(body, "product_type_code", 100, false);
        if (type.isEmpty()) type = old.path("product_type_code").asText("physical_item");
        if (!CloudContractEnums.contains("marketplace.ProductTypeCode", type))
            throw new ApiFailure(400, "Choose a valid product type.");
        if (!type.equals("physical_item"))
            throw new ApiFailure(501, "This product type is not supported by local physical-product setup.");
        // product_type_id must be text and may hold either the type code itself or the product
        // type row's id as text; any other value contradicts the chosen type.
        if (body.hasNonNull("product_type_id")) {
            String selected = text(body, "product_type_id", 100, false);
            ObjectNode physical = type(c, type);
            if (!selected.equals(type) && !selected.equals(physical.path("id").asText()))
                throw new ApiFailure(400, "The product type selections disagree.");
        }
        enumField(body, old, "age_group", "marketplace.AgeGroup");
        enumField(body, old, "gender", "marketplace.Gender");
        enumField(body, old, "weight_unit", "marketplace.WeightUnit");
        enumField(body, old, "session_duration_unit", "marketplace.SessionDurationUnit");
        enumField(body, old, "event_location", "marketplace.EventLocation");
        // Limits per field: description 4950, code 245, demo_json 65536, the five listed fields
        // 255 and the rest 950. Those five go through storedText, so surrounding spaces count
        // toward the limit. The body's node is stored as sent, untrimmed, not the normalised
        // string.
        for (String field : TEXT) if (body.has(field) && !field.equals("title")) {
            int limit = field.equals("description") ? 4_950
                    : field.equals("code") ? 245
                    : field.equals("demo_json") ? 65_536
                    : Set.of("global_category", "global_sub_category", "seo_title",
                    "event_timezone", "event_link").contains(field) ? 255 : 950;
            if (Set.of("global_category", "global_sub_category", "seo_title",
                    "event_timezone", "event_link").contains(field))
                storedText(body, field, limit, false);
            else text(body, field, limit, false);
            value.set(field, body.path(field).deepCopy());
        }
        // flag() is called only to reject non-boolean input; the raw node, possibly null, is what
        // gets stored.
        for (String field : FLAGS) if (body.has(field)) {
            flag(body, field, false);
            value.set(field, body.path(field));
        }
        // integer() only checks the range; the raw node is stored, and null passes through as
        // null.
        for (String field : INTEGERS) if (body.has(field)) {
            integer(body.path(field), 0);
            value.set(field, body.path(field));
        }
        // Unlike the other fields, dates are stored in normalised form, as epoch milliseconds or
        // null.
        for (String field : DATES) date(body, value, field);
        if (body.has("weight")) {
            OperationalStore.amount(body.path("weight"));
            value.set("weight", body.path("weight"));
        }
        // Status is case-insensitive and stored upper case, so "disabled" becomes DISABLED. An
        // empty status keeps the stored one on update and becomes ACTIVE on create.
        String status = text(body, "status", 30, false);
        if (status.isEmpty())
            status = update ? old.path("status").asText("ACTIVE") : "ACTIVE";
        if (!Set.of("ACTIVE", "DISABLED").contains(status.toUpperCase(Locale.ROOT)))
            throw new ApiFailure(400, "Choose Active or Disabled product status.");
        value.put("status", status.toUpperCase(Locale.ROOT)).put("product_type_code", type)
                .put("catalogue_version", 1);
        // shipping_required is always stored as true, overriding any value the flags loop copied.
        value.put("shipping_required", true);
        value.set("product_type", type(c, type));
        // An unknown or missing metric falls back to days, and an unknown demo link type to
        // webPage. A case-only mismatch is corrected to the domain's spelling.
        value.put("shipping_duration_metric", fallbackEnum(value,
                "shipping_duration_metric", "ShippingDurationMetric", "days"));
        value.put("demo_link_type", fallbackEnum(value, "demo_link_type",
                "DemoLinkType", "webPage"));
        // Tags are split on commas, trimmed, lower-cased, filtered to the standard list and
        // de-duplicated in first-seen order. For example, "Featured, foo,featured,Trending"
        // becomes "featured,trending".
        if (body.has("tags")) {
            LinkedHashSet<String> kept = new LinkedHashSet<>();
            for (String tag : text(body, "tags", 950, false).split(","))
                if (TAGS.contains(tag.trim().toLowerCase(Locale.ROOT)))
                    kept.add(tag.trim().toLowerCase(Locale.ROOT));
            value.put("tags", String.join(",", kept));
        }
        // Prices are merged over the stored pricing object, so price keys the body omits keep
        // their stored amounts.
        ObjectNode prices = pricing(body, old.path("pricing"), update);
        value.set("pricing", prices);
        // Without an inventory object, an update reuses the stored one and a create starts empty.
        // A supplied object may use only STOCK_FIELDS keys, and each stock field it omits falls
        // back to the stored value.
        JsonNode stock = body.path("inventory");
        if (stock.isMissingNode() || stock.isNull()) stock = update ? old.path("inventory") : object();
        else fields(stock, STOCK_FIELDS);
        ObjectNode inventory = old.path("inventory").isObject()
                ? ((ObjectNode) old.path("inventory")).deepCopy() : object();
        long qty = quantity(stock.path("quantity"), inventory.path("quantity").asLong(0),
                old.path("inventory").path("quantity"));
        inventory.put("quantity", qty);
        // A missing reorder_point or track_quantity keeps the stored value, or 0 and false on
        // create.
        inventory.put("reorder_point", integer(stock.path("reorder_point"),
                        inventory.path("reorder_point").asLong(0)))
                .put("track_quantity", flag(stock, "track_quantity",
                        inventory.path("track_quantity").asBoolean(false)));
        // Barcode may change freely. On update the SKU is compared as a raw node against the
        // stored one, so resending the same SKU passes and any other value, including null, gives
        // 409. Creates accept any SKU.
        for (String field : List.of("barcode", "sku")) if (stock.has(field)) {
            text(stock, field, 255, false);
            if (field.equals("sku") && update
                    && !stock.path(field).equals(old.path("inventory").path(field)))
                throw new ApiFailure(409, "An existing product SKU cannot be changed.");
            inventory.set(field, stock.path(field));
        }
        // inventory is attached by reference, so the barcode and SKU filled in further down still
        // land in value.
        value.set("inventory", inventory);
        // An explicit null clears both the id and the embedded reference. An id is resolved now,
        // so a missing reference fails the save with 404, and the resolved document is stored
        // beside the raw id.
        for (String kind : List.of("brand", "category", "warehouse", "supplier")) {
            if (body.has(kind + "_id")) {
                JsonNode selected = body.path(kind + "_id");
                if (selected.isNull()) { value.putNull(kind + "_id"); value.putNull(kind); continue; }
                long refId = id(selected);
                ObjectNode ref = reference(c, kind, refId);
                value.set(kind + "_id", selected); value.set(kind, ref);
            }
        }
        // Each supplied list, at most 1000 ids, is replaced by the resolved reference documents;
        // repeating an id fails with 400.
        for (String kind : List.of("collections", "sales_channels")) if (body.has(kind)) {
            ArrayNode selected = array(body, kind, 1_000);
            ArrayNode choices = JSON.createArrayNode(); HashSet<Long> seen = new HashSet<>();
            for (JsonNode selection : selected) {
                long refId = id(selection);
                if (!seen.add(refId)) throw new ApiFailure(400, "Select each reference once.");
                choices.add(reference(c, kind, refId));
            }
            value.set(kind, choices);
        }
        // A create without sales_channels still stores the key as an empty list.
        if (!update && !body.has("sales_channels"))
            value.putArray("sales_channels");
        // availability and checkout_form must be objects or null and are stored as deep copies.
        for (String field : List.of("availability", "checkout_form")) if (body.has(field)) {
            if (!body.path(field).isNull() && !body.path(field).isObject())
                throw new ApiFailure(400, "Review " + field + ".");
            value.set(field, body.path(field).deepCopy());
        }
        // These lists are not edited here. Only an empty array or the exact stored array is
        // accepted; anything else gives 501.
        for (String field : List.of("downloadables", "required_products", "images"))
            if (body.hasNonNull(field)) {
                ArrayNode selected = array(body, field, 1_000);
                if (!selected.isEmpty() && !selected.equals(old.path(field)))
                    throw new ApiFailure(501, "Use the local media or related business API for " + field + ".");
                value.set(field, selected.deepCopy());
            }
        // has_variants defaults to true when a non-empty variants array is sent. Groups are capped
        // at 3 and combinations at 150 before validateVariants checks that the names match.
        boolean has = flag(body, "has_variants", body.path("variants").isArray()
                && !body.path("variants").isEmpty());
        ArrayNode groups = has ? array(body, "variants", 3) : JSON.createArrayNode();
        ArrayNode combinations = has ? array(body, "variant_combinations", 150)
                : JSON.createArrayNode();
        String variantType = validateVariants(groups, combinations, has);
        value.put("has_variants", has).put("variant_type", variantType);
        // prices is compared as the whole merged object, including the derived markup and
        // regular_price. A non-manager therefore cannot change any price input or pricing flag,
        // change the base quantity, or save a product with variants at all.
        if (!manages(actor) && (!prices.equals(old.path("pricing"))
                || qty != old.path("inventory").path("quantity").asLong() || has))
            throw new ApiFailure(403, "Your role cannot change pricing or stock.");
        // An update that changes the base quantity needs a reason, which becomes the stock history
        // entry's reason.
        String reason = text(body, "adjustment_reason", 1_000, false);
        if (update && qty != old.path("inventory").path("quantity").asLong() && reason.isEmpty())
            throw new ApiFailure(400, "Supply a stock adjustment reason.");
        // origin_id stays fixed for the product's life; on update the revision is the stored one
        // plus one.
        UUID origin = update ? UUID.fromString(old.path("origin_id").asText()) : UUID.randomUUID();
        long nextRevision = update ? old.path("revision").asLong() + 1 : 1;
        BigDecimal effective = effective(prices); long now = clock.millis();
        // A create inserts a placeholder document only to obtain the id, which the generated SKU,
        // barcode and child rows need. The full document is written by the final UPDATE.
        if (!update) productId = Sql.insert(c,
                "INSERT INTO business.products(origin_id,document,price,quantity,track_quantity,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                origin, "{}", effective, qty, inventory.path("track_quantity").asBoolean(), now, now);
        value.put("id", productId).put("origin_id", origin.toString())
                .put("revision", nextRevision).put("updated_at", now);
        if (!update) value.put("created_at", now);
        // hq_uuid defaults to origin_id when the document has none.
        if (!value.hasNonNull("hq_uuid")) value.put("hq_uuid", origin.toString());
        // Generated codes use the product id, so id 57 gives "LS-57". A barcode is generated only
        // when requested and blank, and a SKU only on create when blank.
        if (flag(body, "generate_barcode", false)
                && inventory.path("barcode").asText("").isBlank())
            inventory.put("barcode", "LS-" + productId);
        if (!update && inventory.path("sku").asText("").isBlank())
            inventory.put("sku", "LS-" + productId);
        // Base stock history is written for products whose quantity lives on the product row,
        // plain or bulk. On create it is always written, with before 0 and reason Initial stock;
        // on update only when the quantity changed.
        if ((!has || variantType.equals("bulk"))
                && (!update || qty != old.path("inventory").path("quantity").asLong()))
            history(c, actor, productId, null, update
                    ? old.path("inventory").path("quantity").asLong() : 0, qty,
                    update ? reason : "Initial stock");
        // The group and option ids collected here decide which stored rows survive. All options of
        // the product share one id set, so retire removes only options that no group sent.
        HashSet<Long> groupIds = new HashSet<>(), optionIds = new HashSet<>();
        for (JsonNode source : groups) {
            ObjectNode group = ((ObjectNode) source).deepCopy();
            String name = text(group, "name", 255, true);
            group.put("name", name).put("active", flag(group, "active", true))
                    .put("variant_type", variantType);
            // A group without a code gets one from its name: "Shoe Size" becomes code "shoe-size"
            // and slug "Shoe-Size".
            if (!group.hasNonNull("code"))
                group.put("code", name.replaceAll("\\s+", "-").toLowerCase(Locale.ROOT));
            group.put("slug", name.replaceAll("\\s+", "-"));
            // Groups are matched by supplied id, or else by lower-cased name with no parent; two
            // groups resolving to the same stored row fail with 409.
            long groupId = upsert(c, productId, null, "variant",
                    name.toLowerCase(Locale.ROOT), group, 0,
                    java.math.BigDecimal.ZERO, false);
            if (!groupIds.add(groupId))
                throw new ApiFailure(409, "Each variant group needs a distinct identity.");
            // Option entries are rebuilt with only a name and active true, and matched by
            // lower-cased text under their group's id, so an option's stored document is replaced
            // on each save.
            for (JsonNode option : source.path("options")) {
                ObjectNode entry = object().put("name", option.asText().trim()).put("active", true);
                optionIds.add(upsert(c, productId, groupId, "option",
                        option.asText().trim().toLowerCase(Locale.ROOT), entry, 0,
                        java.math.BigDecimal.ZERO, false));
            }
        }
        // Retiring after all upserts soft-deletes the groups and options dropped from the request
        // and bumps their revisions.
        retire(c, productId, "variant", groupIds); retire(c, productId, "option", optionIds);
        HashSet<Long> combinationIds = new HashSet<>();
        // minimum tracks the lowest selling price across combinations, and totalQuantity their
        // summed stock.
        java.math.BigDecimal minimum = null; long totalQuantity = 0;
        for (JsonNode source : combinations) {
            ObjectNode combination = ((ObjectNode) source).deepCopy();
            fields(combination, COMB_FIELDS);
            String name = storedText(combination, "name", 255, true);
            String key = name.toLowerCase(Locale.ROOT);
            // The prior row is found by supplied id, with 409 if that id is unknown, or else by
            // lower-cased name. Its stored revision must match any revision the combination
            // carries.
            ObjectNode prior = findChild(c, productId, null, "combination", key,
                    combination.path("id"));
            if (prior != null) revision(combination, prior);
            // Combination prices merge over the prior child's document, and entry starts as a copy
            // of that document, so fields not sent are kept.
            ObjectNode p = pricing(combination, prior == null ? object() : prior, update);
            ObjectNode entry = prior == null ? object() : prior.deepCopy();
            entry.setAll(p); entry.put("name", name);
            // Non-price keys are copied as sent. Identity, revision, qty, reason and the pricing
            // flags are excluded because pricing(), the row columns or the steps below set them.
            for (String field : COMB_FIELDS) {
                if (combination.has(field) && !PRICES.contains(field)
                        && !List.of("markup", "on_sales", "dynamic_pricing", "current_price",
                        "qty", "revision", "id", "adjustment_reason").contains(field))
                    entry.set(field, combination.path(field));
            }
            long previous = prior == null ? 0 : prior.path("quantity").asLong();
            // Bulk combinations hold no stock of their own, so their quantity is 0. Their
            // sku_quantity is the number of base units one sale consumes, default 1, and must be
            // at least 1. Non-bulk combinations take their quantity from qty and always have
            // sku_quantity 1.
            long childQty = variantType.equals("bulk") ? 0
                    : quantity(combination.path("qty"), 0,
                    prior == null ? JSON.nullNode() : prior.path("quantity"));
            totalQuantity = Math.addExact(totalQuantity, childQty);
            entry.put("quantity", childQty).put("sku_quantity", variantType.equals("bulk")
                    ? integer(combination.path("sku_quantity"), 1) : 1);
            if (entry.path("sku_quantity").asLong() < 1)
                throw new ApiFailure(400, "A bulk SKU must contain at least one unit.");
            // These values come from the combination alone, not from the prior row: a missing
            // track_quantity becomes false and a missing active becomes true.
            entry.put("reorder_point", integer(combination.path("reorder_point"), 0))
                    .put("track_quantity", flag(combination, "track_quantity", false))
                    .put("active", flag(combination, "active", true));
            // These calls only validate the raw values already copied into entry; their results
            // are discarded.
            for (String field : List.of("code", "sku", "barcode", "billing_cycle_code",
                    "session_duration_unit")) text(combination, field, 255, false);
            for (String field : List.of("has_expiry", "is_subscription",
                    "free_session", "generate_barcode")) flag(combination, field, false);
            for (String field : List.of("max_billing_count", "duration_hour",
                    "duration_min", "session_duration")) integer(combination.path(field), 0);
            // Dates overwrite the raw copies in entry with epoch milliseconds or null.
            for (String field : List.of("expiry_date", "manufacturing_date")) date(combination, entry, field);
            enumField(combination, prior == null ? object() : prior, "session_duration_unit",
                    "marketplace.SessionDurationUnit");
            // A stored combination's SKU may be resent only unchanged, and a stock change on it
            // needs its own adjustment reason.
            if (prior != null && combination.has("sku")
                    && !combination.path("sku").equals(prior.path("sku")))
                throw new ApiFailure(409, "An existing variant SKU cannot be changed.");
            String adjustment = text(combination, "adjustment_reason", 1_000, false);
            if (prior != null && childQty != previous && adjustment.isEmpty())
                throw new ApiFailure(400, "Supply a variant stock adjustment reason.");
            java.math.BigDecimal selling = effective(p);
            // upsert writes the row's quantity, price and track columns. The document is rewritten
            // afterwards because a generated SKU or barcode needs childId; product 57 and child
            // 310 give "LS-57-310".
            long childId = upsert(c, productId, null, "combination", key, entry,
                    childQty, selling, entry.path("track_quantity").asBoolean());
            if (!combinationIds.add(childId))
                throw new ApiFailure(409, "Each combination needs a distinct identity.");
            if (prior == null && entry.path("sku").asText("").isBlank())
                entry.put("sku", "LS-" + productId + "-" + childId);
            if ((flag(body, "generate_barcode", false)
                    || flag(combination, "generate_barcode", false))
                    && entry.path("barcode").asText("").isBlank())
                entry.put("barcode", "LS-" + productId + "-" + childId);
            Sql.execute(c, "UPDATE business.product_children SET document=? WHERE id=?",
                    entry.toString(), childId);
            // New combinations log their starting stock and changed ones the difference. Bulk
            // combinations have quantity 0 both times, so they log only on creation.
            if (prior == null || childQty != previous)
                history(c, actor, productId, childId, previous, childQty,
                        prior == null ? "Initial stock" : adjustment);
            minimum = minimum == null ? selling : minimum.min(selling);
        }
        // The summed variant stock may exceed the 32-bit limit only when an update leaves it equal
        // to the stored total.
        if (totalQuantity > 2_147_483_647L && (!update
                || totalQuantity != old.path("qty").asLong()))
            throw new ApiFailure(400, "The combined variant quantity exceeds Marketplace's Integer range.");
        retire(c, productId, "combination", combinationIds);
        // Metadata children are replaced only when the body has the key; otherwise the stored rows
        // stay.
        for (String kind : List.of("related_products", "specifications"))
            if (body.has(kind)) saveMetadataChildren(c, productId, kind, array(body, kind, 1_000));
        // The price column holds the lowest combination selling price when combinations exist
        // (12.00 and 9.50 give 9.50), otherwise the product's own effective price. The quantity
        // column always holds the base inventory quantity.
        effective = minimum == null ? effective : minimum;
        Sql.execute(c, "UPDATE business.products SET document=?,price=?,quantity=?,track_quantity=?,revision=?,updated_at=? WHERE id=?",
                value.toString(), effective, qty, inventory.path("track_quantity").asBoolean(),
                nextRevision, now, productId);
        // The product is re-read so the response and the event carry the stored form, with child
        // rows and resolved references.
        ObjectNode saved = read(c, productId);
        events.write(c, actor, "product", productId, origin, nextRevision, saved);
        return (ObjectNode) object().set("product", saved);
    }
    /**
     * Matches case-insensitively and returns the domain's own spelling; an empty or unknown value
     * gives the fallback.
     */
    private static String fallbackEnum(JsonNode value, String field,
                                       String domain, String fallback) {
        String selected = value.path(field).asText("");
        for (String candidate : CloudContractEnums.values("marketplace." + domain))
            if (candidate.equalsIgnoreCase(selected)) return candidate;
        return fallback;
    }
    /**
     * Each price key takes the body's value when present, keeps the old value otherwise, and
     * defaults to 0 if neither exists. retail_price wins over current_price as input, and both
     * store into current_price.
     */
    private static ObjectNode pricing(ObjectNode body, JsonNode old,
                                      boolean update) throws ApiFailure {
        ObjectNode result = old.isObject() ? ((ObjectNode) old).deepCopy() : object();
        for (String name : PRICES) {
            JsonNode input = body.path(name);
            if (name.equals("retail_price") && input.isMissingNode())
                input = body.path("current_price");
            String key = name.equals("retail_price") ? "current_price" : name;
            if (!input.isMissingNode()) result.put(key, OperationalStore.amount(input));
            else if (!result.hasNonNull(key)) result.put(key, java.math.BigDecimal.ZERO);
        }
        // When both aliases are sent they must be equal: 10 and 10.00 pass, 10 and 12 fail.
        if (body.hasNonNull("retail_price") && body.hasNonNull("current_price")
                && OperationalStore.amount(body.path("retail_price"))
                .compareTo(OperationalStore.amount(body.path("current_price"))) != 0)
            throw new ApiFailure(400, "The retail price aliases disagree.");
        // Omitted flags keep their old values. With dynamic_pricing the current price is replaced
        // by min_purchase, and regular_price always mirrors the final current price.
        for (String field : List.of("on_sales", "dynamic_pricing"))
            result.put(field, flag(body, field, result.path(field).asBoolean(false)));
        if (result.path("dynamic_pricing").asBoolean())
            result.set("current_price", result.path("min_purchase"));
        result.set("regular_price", result.path("current_price"));
        JsonNode suppliedMarkup = body.path("markup");
        // A supplied markup must be a non-negative finite number but is never stored; markup is
        // always recomputed from supplier and current price.
        if (!suppliedMarkup.isMissingNode() && !suppliedMarkup.isNull()
                && (!suppliedMarkup.isNumber() || suppliedMarkup.decimalValue().signum() < 0
                || !Double.isFinite(suppliedMarkup.doubleValue())))
            throw new ApiFailure(400, "Review markup."); java.math.BigDecimal cost = result.path("supplier_price").decimalValue();
        java.math.BigDecimal retail = result.path("current_price").decimalValue();
        result.put("markup", java.math.BigDecimal.ZERO);
        // Markup is the percentage added to cost to reach the current price: cost 80 and price 100
        // give (100 − 80) / 80 × 100 = 25. A zero cost with a positive price gives 100, and a
        // price at or below cost gives 0. The result is rounded half-up to 12 places with trailing
        // zeros stripped.
        if (cost.compareTo(retail) < 0) result.put("markup", cost.signum() == 0
                ? new java.math.BigDecimal("100")
                : retail.subtract(cost).divide(cost, java.math.MathContext.DECIMAL128)
                .multiply(new java.math.BigDecimal("100"))
                .setScale(12, RoundingMode.HALF_UP).stripTrailingZeros());
        return result;
    }
    /**
     * Selling price for the price columns and checkout. It is sales_price while on_sales is true,
     * even if that sale price is 0, and current_price otherwise.
     */
    static java.math.BigDecimal effective(JsonNode pricing) {
        return pricing.path(pricing.path("on_sales").asBoolean(false)
                ? "sales_price" : "current_price").decimalValue();
    }
    /**
     * Returns the body's own array node, not a copy, so callers deep-copy it before storing;
     * missing or null gives a new empty array.
     */
    private static ArrayNode array(JsonNode body, String field,
                                   int limit) throws ApiFailure {
        JsonNode value = body.path(field);
        if (value.isNull() || value.isMissingNode()) return JSON.createArrayNode();
        if (!value.isArray() || value.size() > limit)
            throw new ApiFailure(400, "Review " + field + ".");
        return (ArrayNode) value;
    }
    /**
     * Builds every option path as the cartesian product of the groups, and requires the
     * combination names to match exactly that set. For example, Size [S, M] and Colour [Red, Blue]
     * give four paths. Names are compared through variantKey, so order, case and spaces around
     * slashes do not matter. Returns bulk if any group declares bulk, else standard.
     */
    private static String validateVariants(ArrayNode groups, ArrayNode combinations,
                                           boolean has) throws ApiFailure {
        if (!has) return "standard";
        if (groups.isEmpty() || combinations.isEmpty())
            throw new ApiFailure(400, "Supply variant groups and combinations.");
        HashSet<String> names = new HashSet<>();
        java.util.ArrayList<List<String>> choices = new java.util.ArrayList<>();
        choices.add(List.of());
        String kind = "standard";
        for (JsonNode source : groups) {
            fields(source, Set.of("id", "revision", "name", "code", "active",
                    "variant_type", "options", "entries"));
            // A group carrying non-empty entries is refused with 501.
            if (source.hasNonNull("entries") && !array(source, "entries", 1_000).isEmpty())
                throw new ApiFailure(501, "Variant entries are not supported by the current physical-product editor.");
            if (!names.add(text(source, "name", 255, true).toLowerCase(Locale.ROOT)))
                throw new ApiFailure(400, "Variant group names must differ.");
            String selected = CloudContractEnums.optional(
                    source, "variant_type", "marketplace.VariantType");
            if (selected.equals("bulk")) kind = "bulk";
            text(source, "code", 255, false); flag(source, "active", true);
            ArrayNode options = array(source, "options", 150);
            if (options.isEmpty()) throw new ApiFailure(400, "Supply variant options.");
            HashSet<String> unique = new HashSet<>();
            // Extend every combination built so far with each option of this group.
            java.util.ArrayList<List<String>> next = new java.util.ArrayList<>();
            for (JsonNode option : options) {
                // Option names may not contain a slash because combination names use it as the
                // separator. Options must also be unique within their group, ignoring case and
                // surrounding spaces.
                if (!option.isTextual() || option.asText().isBlank()
                        || option.asText().contains("/") || option.asText().length() > 255
                        || !unique.add(option.asText().trim().toLowerCase(Locale.ROOT)))
                    throw new ApiFailure(400, "Review the variant option names.");
                for (List<String> prefix : choices) {
                    java.util.ArrayList<String> path = new java.util.ArrayList<>(prefix);
                    path.add(option.asText().trim()); next.add(path);
                }
            }
            // The cap is checked after each group, so the product of option counts may not pass
            // 150; 10 × 10 × 2 = 200 fails.
            if (next.size() > 150) throw new ApiFailure(400, "Use at most 150 combinations.");
            choices = next;
        }
        // Bulk stock is defined only for a single group.
        if (kind.equals("bulk") && groups.size() != 1)
            throw new ApiFailure(400, "Bulk stock supports one variant group.");
        HashSet<String> expected = new HashSet<>();
        for (List<String> choice : choices) expected.add(variantKey(choice));
        HashSet<String> actual = new HashSet<>();
        // Combination names must differ by key, so "Red/S" and "s / red" collide.
        for (JsonNode combination : combinations)
            if (!actual.add(variantKey(text(combination, "name", 950, true))))
                throw new ApiFailure(400, "Combination names must differ.");
        if (!actual.equals(expected))
            throw new ApiFailure(400, "Variant combinations do not match the selected options.");
        return kind;
    }
    /**
     * Soft-deleted rows are skipped, and rows come in id order.
     */
    private static ArrayNode children(Connection c, long productId,
                                      String kind) throws Exception {
        ArrayNode result = JSON.createArrayNode();
        try (PreparedStatement q = Sql.query(c,
                "SELECT * FROM business.product_children WHERE product_id=? AND kind=? AND deleted=FALSE ORDER BY id",
                productId, kind);
             ResultSet rows = q.executeQuery()) {
            while (rows.next()) result.add(child(rows));
        }
        return result;
    }
    /**
     * For combinations, the quantity, price and track_quantity columns override the document
     * values. Stock that sell or returnStock change through those columns is therefore what
     * callers see.
     */
    private static ObjectNode child(ResultSet rows) throws Exception {
        ObjectNode value = ((ObjectNode) JSON.readTree(rows.getString("document")))
                .put("id", rows.getLong("id"))
                .put("origin_id", Sql.uuid(rows, "origin_id").toString())
                .put("revision", rows.getLong("revision"));
        if (!value.hasNonNull("hq_uuid"))
            value.put("hq_uuid", value.path("origin_id").asText());
        if (rows.getObject("parent_id") != null)
            value.put("parent_id", rows.getLong("parent_id"));
        if (rows.getString("kind").equals("combination"))
            value.put("quantity", rows.getLong("quantity"))
                    .put("price", rows.getBigDecimal("price"))
                    .put("track_quantity", rows.getBoolean("track_quantity"));
        return value;
    }
    /**
     * With a usable supplied id, the row is looked up by id alone, so an id from another product
     * or kind gives 409. Otherwise it is looked up by lower-cased name key under the given parent,
     * returning null when none exists. Either way, a row found under a different parent is
     * refused.
     */
    private static ObjectNode findChild(Connection c, long productId, Long parent,
                                        String kind, String key,
                                        JsonNode suppliedId) throws Exception {
        boolean supplied = !suppliedId.isMissingNode() && !suppliedId.isNull()
                && OperationalStore.positiveOrZero(suppliedId) != 0;
        String predicate = supplied ? "id=?"
                : "name_key=? AND " + (parent == null ? "parent_id IS NULL" : "parent_id=?");
        Object[] values = supplied ? new Object[]{productId, kind, id(suppliedId)}
                : parent == null ? new Object[]{productId, kind, key}
                : new Object[]{productId, kind, key, parent};
        try (PreparedStatement q = Sql.query(c,
                "SELECT * FROM business.product_children WHERE product_id=? AND kind=? AND deleted=FALSE AND " + predicate,
                values); ResultSet rows = q.executeQuery()) {
            if (!rows.next()) {
                if (supplied) throw new ApiFailure(409, "The variant identity is no longer valid for this product.");
                return null;
            }
            if (!java.util.Objects.equals(parent, rows.getObject("parent_id", Long.class)))
                throw new ApiFailure(409, "The child belongs to a different option group.");
            return child(rows);
        }
    }
    /**
     * Inserts a new child with a random origin_id, or updates the matched row after its revision
     * check. The update refreshes name_key, so a renamed child found by id is re-keyed, and
     * increments the revision.
     */
    private static long upsert(Connection c, long productId, Long parent,
                               String kind, String key, ObjectNode value, long qty,
                               java.math.BigDecimal price,
                               boolean tracked) throws Exception {
        ObjectNode prior = findChild(c, productId, parent, kind, key, value.path("id"));
        if (prior == null) return Sql.insert(c,
                "INSERT INTO business.product_children(product_id,parent_id,kind,name_key,origin_id,document,quantity,price,track_quantity) VALUES(?,?,?,?,?,?,?,?,?)",
                productId, parent, kind, key, UUID.randomUUID(), value.toString(), qty, price, tracked);
        revision(value, prior);
        long identity = prior.path("id").asLong();
        Sql.execute(c, "UPDATE business.product_children SET name_key=?,document=?,quantity=?,price=?,track_quantity=?,revision=revision+1 WHERE id=?",
                key, value.toString(), qty, price, tracked, identity);
        return identity;
    }
    /**
     * Soft-deletes every live child of the kind whose id is not in kept, one update per row; an
     * empty kept set removes them all.
     */
    private static void retire(Connection c, long productId, String kind,
                               Set<Long> kept) throws Exception {
        for (JsonNode child : children(c, productId, kind))
            if (!kept.contains(child.path("id").asLong()))
                Sql.execute(c, "UPDATE business.product_children SET deleted=TRUE,revision=revision+1 WHERE id=?",
                        child.path("id").asLong());
    }
    /**
     * related_products entries are keyed by the target product id, which must exist and differ
     * from this product. specifications entries are keyed by their lower-cased name, which is
     * required. A repeated key fails with 400, rows left out are retired, and each entry is stored
     * as sent.
     */
    private void saveMetadataChildren(Connection c, long productId, String kind,
                                      ArrayNode values) throws Exception {
        HashSet<Long> kept = new HashSet<>(); HashSet<String> names = new HashSet<>();
        for (JsonNode source : values) {
            if (!source.isObject()) throw new ApiFailure(400, "Review " + kind + ".");
            ObjectNode value = ((ObjectNode) source).deepCopy(); String key;
            if (kind.equals("related_products")) {
                fields(value, Set.of("id", "product_id", "is_extra", "revision", "origin_id", "hq_uuid"));
                long related = id(value.path("product_id"));
                if (related == productId) throw new ApiFailure(400, "A product cannot relate to itself.");
                read(c, related); flag(value, "is_extra", false); key = Long.toString(related);
            } else {
                fields(value, Set.of("id", "revision", "origin_id", "hq_uuid",
                        "name", "label", "val", "option_label", "data_type", "input_type"));
                for (String field : List.of("name", "label", "val", "option_label", "data_type", "input_type")) {
                    // val may hold up to 1500 characters, counting surrounding spaces; the other
                    // text fields allow 255.
                    if (field.equals("val")) storedText(value, field, 1_500, false);
                    else text(value, field, 255, field.equals("name"));
                }
                key = value.path("name").asText().trim().toLowerCase(Locale.ROOT);
            }
            if (!names.add(key)) throw new ApiFailure(400, "Use each product metadata entry once.");
            if (!kept.add(upsert(c, productId, null, kind, key, value, 0, java.math.BigDecimal.ZERO, false)))
                throw new ApiFailure(409, "Each metadata entry needs a distinct identity.");
        }
        retire(c, productId, kind, kept);
    }
    /**
     * Snapshots the acting staff member and, for a combination, its stored name at the time of the
     * change, so later renames do not alter past entries.
     */
    private void history(Connection c, LocalAuth.Actor actor, long productId,
                         Long combination, long before, long after,
                         String reason) throws Exception {
        ObjectNode snapshot = object().put("staff_role", actor.role());
        snapshot.putObject("staff").put("id", actor.id()).put("email", actor.email())
                .put("first_name", actor.firstName()).put("last_name", actor.lastName())
                .put("phone", actor.phone());
        if (combination != null) try (PreparedStatement q = Sql.query(c,
                "SELECT document FROM business.product_children WHERE id=?", combination);
                                      ResultSet rows = q.executeQuery()) {
            if (rows.next()) snapshot.set("combination_name",
                    JSON.readTree(rows.getString(1)).path("name"));
        }
        Sql.insert(c, "INSERT INTO business.product_stock_history(origin_id,product_id,combination_id,actor_id,previous_quantity,quantity,reason,snapshot,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                UUID.randomUUID(), productId, combination, actor.id(), before, after,
                reason, snapshot.toString(), clock.millis());
    }
    /**
     * Merges manual stock adjustments with sale, return and exchange lines from orders into one
     * newest-first list, with totals computed from the order lines. page must be at least 0 and
     * size between 1 and 100.
     */
    ObjectNode stockHistory(Connection c, long productId,
                            Map<String, String> query) throws Exception {
        ObjectNode product = read(c, productId);
        int page=pageNumber(query.getOrDefault("page","0")),size=pageNumber(query.getOrDefault("size","40"));
        if(page<0||size<1||size>100)throw new ApiFailure(400,"Choose a valid stock history page.");
        ArrayList<ObjectNode>entries=new ArrayList<>();long sold=0,transactions=0,returned=0,returns=0;
        java.math.BigDecimal revenue=java.math.BigDecimal.ZERO,returnedValue=java.math.BigDecimal.ZERO;
        try(PreparedStatement q=Sql.query(c,"SELECT * FROM business.product_stock_history WHERE product_id=? ORDER BY created_at DESC,id DESC",productId);ResultSet rows=q.executeQuery()){
            while(rows.next()){
                // History rows with reason Sale are skipped because the order items already
                // represent those sales.
                if(rows.getString("reason").equals("Sale"))continue;
                long before=rows.getLong("previous_quantity"),after=rows.getLong("quantity");
                ObjectNode entry=(ObjectNode)JSON.readTree(rows.getString("snapshot"));
                entry.put("id",rows.getLong("id")).put("origin_id",Sql.uuid(rows,"origin_id").toString())
                        .put("source","ADJUSTMENT").put("date",rows.getLong("created_at"))
                        .put("adjustment_type",after>=before?"INCREASE":"DECREASE")
                        .put("quantity",Math.abs(after-before)).put("before_quantity",before)
                        .put("after_quantity",after).put("reason",rows.getString("reason"))
                        .put("reference","ADJ-"+rows.getLong("id"));entries.add(entry);
            }
        }
        // Approved return records by id, used to tell exchange lines from plain returns.
        HashMap<Long,String>returnTypes=new HashMap<>();
        try(PreparedStatement q=Sql.query(c,"SELECT id,document FROM business.order_return_records WHERE status='APPROVED'");ResultSet rows=q.executeQuery()){
            while(rows.next())returnTypes.put(rows.getLong("id"),JSON.readTree(rows.getString("document")).path("record_type").asText());
        }
        // Every order is scanned and parsed. Staged orders are ignored entirely, and lines for
        // other products are skipped.
        try(PreparedStatement q=Sql.query(c,"SELECT id,order_date,document FROM business.orders ORDER BY order_date DESC,id DESC");ResultSet rows=q.executeQuery()){
            while(rows.next()){JsonNode order=JSON.readTree(rows.getString("document"));
                if(order.path("status").asText().equals("STAGED"))continue;
                for(JsonNode item:order.path("items")){
                    if(item.path("product_id").asLong()!=productId)continue;
                    long count=item.path("qty").asLong();
                    boolean isReturn=item.path("entry_type").asText().equals("RETURN");
                    // Line revenue uses the stored subtotal when present, else price × qty; 2.50 ×
                    // 4 gives 10.00.
                    java.math.BigDecimal lineRevenue=item.hasNonNull("line_subtotal")
                            ?item.path("line_subtotal").decimalValue()
                            :item.path("price").decimalValue().multiply(java.math.BigDecimal.valueOf(count));
                    // Cancelled and deleted orders still appear in the list but are left out of
                    // the totals. Return lines add their count to sold and their absolute values
                    // to the return totals.
                    if(!Set.of("CANCELLED","DELETED").contains(order.path("status").asText())){
                        sold+=count;
                        revenue=revenue.add(lineRevenue);
                        if(isReturn){returned+=Math.abs(count);returns++;returnedValue=returnedValue.add(lineRevenue.abs());}
                        else transactions++;
                    }String effect=isReturn?item.path("restocked").isBoolean()
                            ?item.path("restocked").booleanValue()?"INCREASE":"NO_STOCK_CHANGE":"UNKNOWN":"DECREASE";
                    // A sale decreases stock. A return increases stock or not according to a
                    // boolean restocked, and is UNKNOWN without one. An exchange replacement line
                    // with stock_changed false shows NO_STOCK_CHANGE.
                    boolean exchangeRecord="EXCHANGE".equals(returnTypes.get(item.path("return_record_id").asLong()));
                    boolean exchange=!isReturn&&exchangeRecord;
                    if(exchange&&item.has("stock_changed")&&!item.path("stock_changed").asBoolean())effect="NO_STOCK_CHANGE";
                    // Lines tied to an exchange record get EXCHANGE_RETURN or EXCHANGE_REPLACEMENT
                    // as source and reason. Others get RETURN or SALE, with reason SOLD for plain
                    // sales.
                    String source=exchangeRecord?isReturn?"EXCHANGE_RETURN":"EXCHANGE_REPLACEMENT":isReturn?"RETURN":"SALE";
                    // The item id and event date fall back to the order's id and order date when
                    // the line lacks them.
                    ObjectNode entry=object().put("id",item.path("id").asLong(rows.getLong("id")))
                            .put("source",source).put("date",item.path("event_date").asLong(rows.getLong("order_date")))
                            .put("adjustment_type",effect).put("quantity",Math.abs(count))
                            .put("reference",order.path("reference").asText()).put("reason",exchangeRecord?source:isReturn?"RETURN":"SOLD");
                    entry.set("before_quantity",item.hasNonNull("stock_before_qty")?item.path("stock_before_qty"):JSON.nullNode());
                    entry.set("after_quantity",item.hasNonNull("stock_after_qty")?item.path("stock_after_qty"):JSON.nullNode());
                    entry.set("staff",item.hasNonNull("event_staff")?item.path("event_staff"):order.path("staff"));
                    entry.set("combination_name",item.path("combination_name").isMissingNode()?JSON.nullNode():item.path("combination_name"));
                    entries.add(entry);
                }
            }
        }
        // reversed() applies to the whole chain, so both date and id sort descending.
        entries.sort(Comparator.comparingLong((ObjectNode e)->e.path("date").asLong()).thenComparingLong(e->e.path("id").asLong()).reversed());
        // Pages are counted with ceiling division, and a page past the end is clamped to the last
        // one: 45 entries at size 40 give 2 pages, and page 5 becomes page 1 with 5 items. With no
        // entries the page stays as asked and the slice is empty.
        int pages=(entries.size()+size-1)/size;
        if(pages>0&&page>=pages)page=pages-1;
        int start=(int)Math.min((long)page*size,entries.size()),end=Math.min(start+size,entries.size());
        // current_stock is the product's qty as read() reports it.
        ObjectNode result=object().put("total_sold",sold).put("transaction_count",transactions)
                .put("total_revenue",revenue).put("total_returned",returned)
                .put("total_returned_value",returnedValue)
                .put("return_count",returns)
                .put("current_stock",product.path("qty").asLong()).put("current_page",page)
                .put("total_pages",pages).put("total_adjustments",entries.size());
        result.set("product",product);
        ArrayNode items=result.putArray("items");entries.subList(start,end).forEach(items::add);
        return result;
    }
    /**
     * Soft-deletes the product and all its live children, then removes this product from other
     * products' related lists. Its own child rows are deleted before the scan, so the scan finds
     * only other owners.
     */
    ObjectNode delete(Connection c, LocalAuth.Actor actor, long productId) throws Exception {
        requireWrite(actor); ObjectNode value = read(c, productId);
        long revision = value.path("revision").asLong() + 1;
        Sql.execute(c, "UPDATE business.products SET deleted=TRUE,revision=?,updated_at=? WHERE id=?",
                revision, clock.millis(), productId);
        Sql.execute(c, "UPDATE business.product_children SET deleted=TRUE,revision=revision+1 WHERE product_id=? AND deleted=FALSE",
                productId);
        LinkedHashSet<Long> relatedOwners=new LinkedHashSet<>();
                // related_products rows are parsed one by one because the target id lives only in
                // the document.
                try(PreparedStatement q=Sql.query(c, "SELECT id,product_id,document FROM business.product_children WHERE kind='related_products' AND deleted=FALSE");ResultSet rows=q.executeQuery()){while(rows.next()){
                        if(JSON.readTree(rows.getString("document")).path("product_id").asLong()==productId){Sql.execute(c, "UPDATE business.product_children SET deleted=TRUE,revision=revision+1 WHERE id=?",rows.getLong("id"));relatedOwners.add(rows.getLong("product_id"));}
                 }
            }
        // Each affected owner gets a revision bump and an event carrying its re-read document.
        for(Long ownerId:relatedOwners){long relatedOwner=ownerId;Sql.execute(c,"UPDATE business.products SET revision=revision+1,updated_at=? WHERE id=?",clock.millis(),relatedOwner);ObjectNode updated=read(c,relatedOwner);events.write(c,actor,"product",relatedOwner,UUID.fromString(updated.path("origin_id").asText()),updated.path("revision").asLong(),updated);}
        // The returned and published document is the pre-delete read, marked deleted with the new
        // revision. It is not re-read because read() no longer finds deleted rows.
        value.put("deleted", true).put("status", "DELETED").put("revision", revision)
                .put("updated_at", clock.millis());
        events.write(c, actor, "product", productId, UUID.fromString(value.path("origin_id").asText()), revision, value);
        return (ObjectNode) object().set("product", value);
    }
    /**
     * Reads every live product in full and filters in memory, so the cost grows with catalogue
     * size. pos hides non-active products and sets the default page size to 48.
     */
    ObjectNode list(Connection c, Map<String, String> query,
                    boolean pos) throws Exception {
        int page = pageNumber(query.getOrDefault("page", "0"));
        int size = pageNumber(query.getOrDefault("size", pos ? "48" : "40"));
        String term = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String sort = query.getOrDefault("sortField", "title");
        String direction = query.getOrDefault("sortDir", "asc");
        String stock = query.getOrDefault("stockLevel", "").trim();
        String type = query.getOrDefault("type", "").trim();
        String status = query.getOrDefault("status", "").toUpperCase(Locale.ROOT);
        // All query parameters are checked together before any row is read; sortField quantity is
        // an alias for qty.
        if (page < 0 || size < 1 || size > 100 || term.length() > 200
                || !Set.of("id", "title", "price", "qty", "quantity", "created_at", "updated_at")
                .contains(sort) || !Set.of("asc", "desc").contains(direction)
                || !(stock.isEmpty() || Set.of("zero", "low", "qtyAsc", "qtyDesc", "priceAsc", "priceDesc")
                .contains(stock)) || !(type.isEmpty()
                || CloudContractEnums.contains("marketplace.ProductTypeCode", type))
                || !(status.isEmpty() || Set.of("ACTIVE", "DISABLED").contains(status)))
            throw new ApiFailure(400, "Choose a valid product query.");
        Long category = queryId(query, "categoryId");
        Long brand = queryId(query, "brandId");
        ArrayList<ObjectNode> found = new ArrayList<>();
        try (PreparedStatement q = Sql.query(c,
                "SELECT id FROM business.products WHERE deleted=FALSE ORDER BY id");
             ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                ObjectNode value = read(c, rows.getLong(1));
                if (pos && !posVisible(value)) continue;
                // A stock level filter replaces the type, status, reference and search filters.
                if (!stock.isEmpty()) {
                    // zero and low keep only active products whose stock matches; the qty and
                    // price stock levels only change the sort.
                    if ((stock.equals("zero") || stock.equals("low"))
                            && (!"ACTIVE".equals(value.path("status").asText())
                            || !stockMatches(value, stock)))
                        continue;
                } else if (!type.isEmpty()) {
                    if (!type.equals(value.path("product_type_code").asText())
                            || !status.isEmpty() && !status.equals(value.path("status").asText()))
                        continue;
                } else if (!status.isEmpty() && !status.equals(value.path("status").asText())) {
                    continue;
                } else if (status.isEmpty()) {
                    // Category, brand and search term apply only when no type, status or stock
                    // level filter is given. category_id or brand_id is used, falling back to the
                    // embedded reference's id. An empty term matches everything.
                    if (category != null && category != value.path("category_id")
                            .asLong(value.path("category").path("id").asLong())
                            || brand != null && brand != value.path("brand_id")
                            .asLong(value.path("brand").path("id").asLong())
                            || !searchable(value).contains(term))
                        continue;
                }
                found.add(value);
            }
        }
        // The qty and price stock levels override sortField and sortDir; priceDesc sorts by price
        // descending.
        if (stock.startsWith("qty")) { sort = "qty"; direction = stock.endsWith("Desc") ? "desc" : "asc"; }
        if (stock.startsWith("price")) { sort = "price"; direction = stock.endsWith("Desc") ? "desc" : "asc"; }
        String selectedSort = sort; boolean descending = direction.equals("desc");
        // The qty and price stock sorts use the variant-aware helpers. The plain sorts read the
        // top-level title, price or chosen numeric field, with quantity mapped to qty.
        Comparator<ObjectNode> comparator = stock.startsWith("qty")
                ? Comparator.comparingLong(ProductCatalog::stockSortQuantity)
                : stock.startsWith("price")
                ? Comparator.comparing(p -> stockSortPrice(p, descending))
                : sort.equals("title")
                ? Comparator.comparing(p -> p.path("title").asText(), String.CASE_INSENSITIVE_ORDER)
                : sort.equals("price") ? Comparator.comparing(p -> p.path("price").decimalValue())
                : Comparator.comparingLong(p -> p.path(selectedSort.equals("quantity")
                ? "qty" : selectedSort).asLong());
        if (direction.equals("desc")) comparator = comparator.reversed();
        // After the direction is applied, ties fall back to ascending id, so pages stay stable
        // between calls.
        found.sort(comparator.thenComparingLong(p -> p.path("id").asLong()));
        // A page past the end yields empty content with is_last_page true.
        int start = (int) Math.min((long) page * size, found.size());
        int end = Math.min(start + size, found.size());
        ObjectNode result = object().put("current_page", page).put("page_size", size)
                .put("total_elements", found.size()).put("total_pages", (found.size() + size - 1) / size)
                .put("is_first_page", page == 0).put("is_last_page", end == found.size());
        ArrayNode content = result.putArray("content");
        found.subList(start, end).forEach(content::add);
        // When the page is empty and the term is a whole number, the term is tried as a product
        // id: q=42 returns product 42 if it exists and is visible. A missing id is ignored.
        if (content.isEmpty() && !term.isEmpty()) {
            try { ObjectNode exact = read(c, Long.parseLong(term));
                if (!pos || posVisible(exact)) content.add(exact); }
            catch (NumberFormatException ignored) {}
            catch (ApiFailure missing) { if (missing.status != 404) throw missing; }
        }
        result.set("stock_levels", stockLevels()); result.set("product_types", productTypes(c));
        return result;
    }
    /**
     * Variant products sum the quantities of their active combinations.
     */
    private static long stockSortQuantity(JsonNode product) {
        if (!product.path("has_variants").asBoolean()) return product.path("inventory").path("quantity").asLong();
        long total = 0;
        for (JsonNode child : product.path("variant_combinations"))
            if (child.path("active").asBoolean()) total = Math.addExact(total, child.path("quantity").asLong());
        return total;
    }
    /**
     * Ascending picks the cheapest active combination and descending the dearest, so each
     * direction ranks by its extreme. With no active combinations the price is 0.
     */
    private static java.math.BigDecimal stockSortPrice(JsonNode product, boolean descending) {
        if (!product.path("has_variants").asBoolean()) return stockSortRowPrice(product.path("pricing"));
        java.math.BigDecimal selected = null;
        for (JsonNode child : product.path("variant_combinations")) {
            if (!child.path("active").asBoolean()) continue;
            java.math.BigDecimal price = stockSortRowPrice(child);
            selected = selected == null ? price : descending ? selected.max(price) : selected.min(price);
        }
        return selected == null ? java.math.BigDecimal.ZERO : selected;
    }
    /**
     * Unlike effective(), a sale price counts only when positive, so an item on sale at 0 sorts by
     * current_price.
     */
    private static java.math.BigDecimal stockSortRowPrice(JsonNode pricing) {
        java.math.BigDecimal sale = pricing.path("sales_price").decimalValue();
        return pricing.path("on_sales").asBoolean() && sale.signum() > 0
                ? sale : pricing.path("current_price").decimalValue();
    }
    /**
     * Lower-cased text searched by the q filter: title plus the base and combination barcodes and
     * SKUs.
     */
    private static String searchable(JsonNode value) {
        StringBuilder text = new StringBuilder(value.path("title").asText());
        text.append(' ').append(value.path("inventory").path("barcode").asText())
                .append(' ').append(value.path("inventory").path("sku").asText());
        for (JsonNode combination : value.path("variant_combinations"))
            text.append(' ').append(combination.path("barcode").asText())
                    .append(' ').append(combination.path("sku").asText());
        return text.toString().toLowerCase(Locale.ROOT);
    }
    /**
     * A variant product matches when any of its combinations does.
     */
    private static boolean stockMatches(JsonNode product, String stock) {
        if (product.path("has_variants").asBoolean()) {
            for (JsonNode child : product.path("variant_combinations"))
                if (stockMatchesRow(child, stock)) return true;
            return false;
        }
        return stockMatchesRow(product.path("inventory"), stock);
    }
    /**
     * zero means quantity exactly 0; low means above 0 and at most the reorder point. A quantity
     * of 3 with reorder point 5 is low, while 0 is only zero.
     */
    private static boolean stockMatchesRow(JsonNode row, String stock) {
        return stock.equals("zero") ? row.path("quantity").asLong() == 0
                : row.path("quantity").asLong() > 0
                && row.path("quantity").asLong() <= row.path("reorder_point").asLong();
    }
    /**
     * A product without a status counts as active.
     */
    static boolean posVisible(JsonNode product) {
        return "ACTIVE".equals(product.path("status").asText("ACTIVE"));
    }
    private static int pageNumber(String value) throws ApiFailure {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException invalid) { throw new ApiFailure(400, "Choose a valid page."); }
    }
    /**
     * An absent or empty parameter means no filter; 0, negatives and non-numbers give 400.
     */
    private static Long queryId(Map<String, String> query,
                                String field) throws ApiFailure {
        if (!query.containsKey(field) || query.get(field).isEmpty()) return null;
        try {
            long id = Long.parseLong(query.get(field));
            if (id <= 0) throw new NumberFormatException();
            return id;
        } catch (NumberFormatException invalid) {
            throw new ApiFailure(400, "Choose a valid reference.");
        }
    }
    /**
     * Validates one checkout line against the current product, decrements tracked stock and
     * returns the order item. seen is shared across the lines of one sale, so each product, or
     * product and combination, appears once.
     */
    ObjectNode sell(Connection c, LocalAuth.Actor actor, JsonNode line,
                    Set<String> seen) throws Exception {
        long productId = id(line.path("product_id"));
        long qty = integer(line.path("quantity"), 0);
        // quantity counts sale units and must be from 1 to 99999.
        if (qty < 1 || qty > 99_999) throw new ApiFailure(400, "Review the item quantity.");
        ObjectNode product = read(c, productId);
        if (!posVisible(product))
            throw new ApiFailure(409, "This product is disabled. Review the sale.");
        if (!"physical_item".equals(product.path("product_type_code").asText()))
            throw new ApiFailure(501, "This product type is not supported in local Retail checkout.");
        // At most one variants entry is accepted, and it must be present exactly when the product
        // has variants.
        ArrayNode variants = array(line, "variants", 1);
        boolean has = product.path("has_variants").asBoolean();
        if (has != !variants.isEmpty())
            throw new ApiFailure(409, "The product options changed. Review the sale.");
        JsonNode priceSource = product.path("pricing"); JsonNode stock = product.path("inventory");
        long units = 1; Long combinationId = null; ObjectNode combination = null;
        if (has) {
            JsonNode request = variants.path(0); combinationId = id(request.path("combination_id"));
            for (JsonNode child : product.path("variant_combinations"))
                if (child.path("id").asLong() == combinationId) combination = (ObjectNode) child;
            if (combination == null || !combination.path("active").asBoolean(true))
                throw new ApiFailure(409, "This variant is no longer available.");
            // The variant entry's quantity and price must repeat the line's.
            if (integer(request.path("quantity"), 0) != qty
                    || OperationalStore.amount(request.path("price"))
                    .compareTo(OperationalStore.amount(line.path("price"))) != 0)
                throw new ApiFailure(400, "The variant quantity or price disagrees with its item.");
            validateSaleOptions(product, combination, request.path("options"));
            priceSource = combination;
            // For bulk, one sale unit consumes sku_quantity base units from the product's own
            // stock; for non-bulk, stock comes from the combination.
            if (product.path("variant_type").asText().equals("bulk"))
                units = integer(combination.path("sku_quantity"), 1);
            else stock = combination;
        }
        if (priceSource.path("dynamic_pricing").asBoolean())
            throw new ApiFailure(501, "Dynamic-price checkout is not supported by this workstation.");
        java.math.BigDecimal cataloguePrice = effective(priceSource);
        java.math.BigDecimal price = OperationalStore.amount(line.path("price"));
        // An edited price may have at most two decimals, so 9.999 fails. A price different from
        // the catalogue price needs the update_product_price permission.
        if (price.scale() > 2) throw new ApiFailure(400, "Review the edited selling price.");
        if (cataloguePrice.compareTo(price) != 0)
            SettingsAccess.require(profile, actor, "update_product_price");
        // The key is productId:combinationId, or productId: for plain products.
        if (!seen.add(productId + ":" + (combinationId == null ? "" : combinationId)))
            throw new ApiFailure(400, "Use each sale item once.");
        // used is in base units: 3 packs of 12 give 36.
        long used = Math.multiplyExact(qty, units);
        // Tracking follows the combination's flag for any variant product, bulk included, while
        // bulk stock itself is read from the product.
        boolean tracked = has ? combination.path("track_quantity").asBoolean()
                : stock.path("track_quantity").asBoolean();
        if (used > 2_147_483_647L)
            throw new ApiFailure(400, "The sold base-unit quantity exceeds Marketplace's Integer range.");
        Long stockBefore = tracked ? stock.path("quantity").asLong() : null;
        if (tracked) {
            long previous = stock.path("quantity").asLong();
            // Stock is checked against the quantity just read, and the decrement is applied in SQL
            // as quantity minus used.
            if (previous < used)
                throw new ApiFailure(409, "There is not enough stock. Review the sale again.");
            // A non-bulk combination loses stock on its child row, and the product only gets a
            // revision bump; otherwise the product's quantity column is decremented.
            if (has && !product.path("variant_type").asText().equals("bulk")) {
                Sql.execute(c,
                        "UPDATE business.product_children SET quantity=quantity-?,revision=revision+1 WHERE id=?",
                        used, combinationId);
                Sql.execute(c,
                        "UPDATE business.products SET revision=revision+1,updated_at=? WHERE id=?",
                        clock.millis(), productId);
            } else Sql.execute(c,
                    "UPDATE business.products SET quantity=quantity-?,revision=revision+1,updated_at=? WHERE id=?",
                    used, clock.millis(), productId);
            // Logged with reason Sale, which stockHistory skips in favour of the order line.
            history(c, actor, productId, combinationId, previous, previous - used, "Sale");
            ObjectNode updated = read(c, productId);
            events.write(c, actor, "product", productId, UUID.fromString(updated.path("origin_id").asText()),
                    updated.path("revision").asLong(), updated);
        }
        // qty records base units and sold_quantity records sale units. line_subtotal is price ×
        // sale units, so 2 × 5.00 gives 10.00.
        ObjectNode item = object().put("product_id", productId)
                .put("product_name", product.path("title").asText()).put("price", price)
                .put("qty", used).put("sold_quantity", qty).put("entry_type", "SALE").put("units_per_sale", units)
                .put("line_subtotal", price.multiply(java.math.BigDecimal.valueOf(qty)))
                .put("exempt_vat", product.path("exempt_vat").asBoolean());
        // stock_pool names the counter the line drew from, productId:combinationId or
        // productId:base; returnStock refuses an item whose pool no longer matches.
        item.put("stock_pool", productId+":"+(has&&!product.path("variant_type").asText().equals("bulk")?combinationId:"base"));
        if(tracked)item.put("stock_before_qty", stockBefore).put("stock_after_qty", stockBefore - used);
        if (combination != null) item.put("combination_id", combinationId)
                .put("combination_name", combination.path("name").asText())
                .set("options", variants.path(0).path("options").deepCopy());
        return item;
    }
    /**
     * Prices a replacement item for an exchange without touching stock; returnStock moves the
     * stock.
     */
    ObjectNode exchangeSnapshot(Connection c, JsonNode request,
                                ObjectNode profile) throws Exception {
        ObjectNode product = read(c, id(request.path("product_id")));
        if (!posVisible(product))
            throw new ApiFailure(409, "The exchange product is disabled.");
        if (!"physical_item".equals(product.path("product_type_code").asText()))
            throw new ApiFailure(501, "This exchange product type is not supported locally.");
        JsonNode pricing = product.path("pricing"); JsonNode combination = null;
        if (product.path("has_variants").asBoolean()) {
            long selected = id(request.path("combination_id"));
            for (JsonNode candidate : product.path("variant_combinations"))
                if (candidate.path("id").asLong() == selected) combination = candidate;
            if (combination == null || !combination.path("active").asBoolean(true))
                throw new ApiFailure(409, "The exchange variant is unavailable.");
            pricing = combination;
        } else if (request.hasNonNull("combination_id"))
            throw new ApiFailure(409, "The exchange product has no such variant.");
        // An explicit unit_price overrides the catalogue price. Either is a price per sale unit,
        // later divided by units to give the price per base unit.
        java.math.BigDecimal price = request.hasNonNull("unit_price")
                ? OperationalStore.amount(request.path("unit_price")) : effective(pricing);
        long sold = integer(request.path("qty"), 0);
        long units = combination != null && product.path("variant_type").asText().equals("bulk")
                ? integer(combination.path("sku_quantity"), 1) : 1;
        long used = Math.multiplyExact(sold, units);
        // A quantity of 0 gives used 0 and fails with 412.
        if (used < 1 || used > 2_147_483_647L) throw new ApiFailure(412, "Review the exchange base-unit quantity.");
        // price is per base unit, so 120.00 for a pack of 12 gives 10.00, while sale_unit_price
        // keeps 120.00.
        ObjectNode item = object().put("product_id", product.path("id").asLong())
                .put("product_name", product.path("title").asText()).put("price", price.divide(java.math.BigDecimal.valueOf(units), java.math.MathContext.DECIMAL128)).put("qty", used)
                .put("sold_quantity", sold).put("units_per_sale", units).put("sale_unit_price", price).put("entry_type", "SALE")
                .put("product_type_code", "physical_item").put("exempt_vat", product.path("exempt_vat").asBoolean())
                .put("vat_exempted", product.path("exempt_vat").asBoolean());
        item.put("stock_pool", product.path("id").asLong()+":"+(combination!=null&&!product.path("variant_type").asText().equals("bulk")
                ?combination.path("id").asText():"base"));
        if (combination != null) item.put("combination_id", combination.path("id").asLong())
                .put("combination_name", combination.path("name").asText());
        // The VAT percent comes from the profile passed in and is 0 when apply_vat is off.
        ObjectNode snapshot = item.putObject("pricing_snapshot").put("unit_price", price)
                .put("supplier_price", pricing.path("supplier_price").decimalValue())
                .put("on_sales", pricing.path("on_sales").asBoolean())
                .put("vat_exempted", product.path("exempt_vat").asBoolean())
                .put("vat_percent", profile.path("apply_vat").asBoolean()
                        ? OperationalStore.amount(profile.path("vat_percent")) : java.math.BigDecimal.ZERO);
        // VAT is gross × percent / 100, rounded half-up to cents: 250.00 at 7.5 gives 18.75.
        // Exempt products get 0.
        java.math.BigDecimal gross = price.multiply(java.math.BigDecimal.valueOf(sold));
        item.put("line_subtotal", gross)
                .put("vat", snapshot.path("vat_exempted").asBoolean() ? java.math.BigDecimal.ZERO
                        : gross.multiply(snapshot.path("vat_percent").decimalValue()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP));
        return item;
    }
    /**
     * Applies, or with apply false only previews, a return restock (increase true) or the stock an
     * exchange replacement takes (increase false). Returns the before and after quantities, or
     * null when no stock moves.
     */
    ObjectNode returnStock(Connection c, LocalAuth.Actor actor, JsonNode item,
                           int quantity, boolean increase,
                           boolean apply) throws Exception {
        long productId = id(item.path("product_id"));
        ObjectNode product;
        // A return whose product has since been deleted skips restocking. An exchange instead
        // requires the product to exist and be active.
        try { product = read(c, productId); }
        catch (ApiFailure missing) { if (increase && missing.status == 404) return null; throw missing; }
        if (!increase && !posVisible(product)) throw new ApiFailure(409, "The exchange product is disabled.");
        JsonNode stock = product.path("inventory");
        Long combination = item.hasNonNull("combination_id") ? id(item.path("combination_id")) : null;
        JsonNode selected = null;
        if (combination != null) {
            for (JsonNode candidate : product.path("variant_combinations"))
                if (candidate.path("id").asLong() == combination) selected = candidate;
            // For a return, a vanished variant, or a product that gained variants since the sale,
            // also skips restocking.
            if (selected == null) {
                if (increase) return null;
                throw new ApiFailure(409, "The exchange variant is unavailable.");
            }
            if (!increase && !selected.path("active").asBoolean(true))
                throw new ApiFailure(409, "The exchange variant is disabled.");
            // Bulk variants draw on the product's stock, so only non-bulk combinations switch
            // stock to the child row.
            if (!product.path("variant_type").asText().equals("bulk")) stock = selected;
        } else if (product.path("has_variants").asBoolean()) {
            if (increase) return null;
            throw new ApiFailure(409, "The product options changed.");
        }
        boolean tracked = selected != null ? selected.path("track_quantity").asBoolean()
                : stock.path("track_quantity").asBoolean();
        // The pool is rebuilt the way sell builds it and must equal the pool saved on the item, so
        // an item whose product changed its variant layout is refused.
        String pool=productId+":"+(selected!=null&&!product.path("variant_type").asText().equals("bulk")?combination:"base");
        if(item.hasNonNull("stock_pool")&&!pool.equals(item.path("stock_pool").asText()))
            throw new ApiFailure(409,"The saved stock allocation changed. Review the product before returning or exchanging it.");
        // Untracked stock is neither checked nor changed.
        if (!tracked) return null;
        // Removing 7 from 5 gives −2 and fails with 409; adding is overflow-checked.
        long before = stock.path("quantity").asLong(); long after = increase
                ? Math.addExact(before, quantity) : before - quantity;
        if (after < 0 || after > 2_147_483_647L) throw new ApiFailure(409,
                "The return/exchange exceeds available stock or the supported quantity range.");
        // With apply false nothing is written, so a return or exchange can be checked before it is
        // committed.
        if (apply) {
            if (selected != null && !product.path("variant_type").asText().equals("bulk")) Sql.execute(c,
                    "UPDATE business.product_children SET quantity=?,revision=revision+1 WHERE id=?",
                    after, combination);
            else Sql.execute(c, "UPDATE business.products SET quantity=? WHERE id=?", after, productId);
            // The product revision is bumped in every case, so the event carries a new version
            // even when only a child row changed.
            Sql.execute(c, "UPDATE business.products SET revision=revision+1,updated_at=? WHERE id=?",
                    clock.millis(), productId);
            ObjectNode updated = read(c, productId);
            events.write(c, actor, "product", productId, UUID.fromString(updated.path("origin_id").asText()),
                    updated.path("revision").asLong(), updated);
        }
        return object().put("stock_before_qty", before).put("stock_after_qty", after);
    }
    /**
     * Each requested option names a group and an option. Every product group must be given an
     * option it lists, matched exactly and case-sensitively, and must be active. The chosen
     * options, in group order, must form the combination's name key.
     */
    private static void validateSaleOptions(JsonNode product, JsonNode combination,
                                            JsonNode requested) throws ApiFailure {
        if (!requested.isArray() || requested.size() != product.path("variants").size())
            throw new ApiFailure(400, "Review the selected options.");
        LinkedHashMap<String, String> selected = new LinkedHashMap<>();
        for (JsonNode option : requested)
            if (selected.put(text(option, "variant", 255, true),
                    text(option, "option", 255, true)) != null)
                throw new ApiFailure(400, "Select each option group once.");
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (JsonNode group : product.path("variants")) {
            String chosen = selected.get(group.path("name").asText());
            boolean found = false;
            for (JsonNode value : group.path("options"))
                if (value.asText().equals(chosen)) found = true;
            if (!found || !group.path("active").asBoolean(true))
                throw new ApiFailure(409, "The product options changed. Review the sale.");
            names.add(chosen);
        }
        if (!variantKey(combination.path("name").asText()).equals(variantKey(names)))
            throw new ApiFailure(409, "The options do not match this combination.");
    }
    /**
     * The -1 limit keeps trailing empty parts, which the list form then drops.
     */
    private static String variantKey(String value) {
        return variantKey(Arrays.asList(value.split("/", -1)));
    }
    /**
     * Order- and case-insensitive key: parts are trimmed, empty parts dropped, and the rest
     * lower-cased and sorted, so "Red / Large" gives "large/red".
     */
    private static String variantKey(List<String> values) {
        return values.stream().map(String::trim).filter(v -> !v.isEmpty())
                .map(v -> v.toLowerCase(Locale.ROOT)).sorted().collect(Collectors.joining("/"));
    }
}
