/*
 * Manages business categories, stored as JSON documents in business.categories, alongside a
 * read-only global classification tree that the constructor loads once from a bundled resource.
 * Reads go through category and saved, which overlay row columns such as id, revision, origin_id
 * and timestamps onto the stored document. save checks the request, the revision, the
 * classification and name uniqueness, then writes the row and passes the re-read category to
 * events.write. delete first clears the category reference on every product that points at it,
 * emitting one event per product, and then soft-deletes the category. Each response that carries a
 * category also carries a deep copy of the shared global tree.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class CategoryCatalog {
    /**
     * Floating-point numbers in parsed documents are kept as BigDecimal, so decimals in stored
     * documents are not rounded through double when they are read and written back.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * save writes every one of these keys on each call, so a key missing from the request is
     * stored as null rather than left unchanged.
     */
    private static final List<String> TEXT = List.of(
            "name", "description", "tags", "gender", "age_group", "global_category",
            "global_sub_category", "base_url"
    );
    /**
     * Any top-level request key outside this set makes save fail with 400; media_key is accepted
     * here but persisted under image_key.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "revision", "name", "description", "tags", "gender", "age_group",
            "global_category", "global_sub_category", "media_key", "base_url"
    );
    private final Clock clock;
    private final CustomerDirectory.Events events;
    /**
     * Built once and never handed out directly; globalChoices and envelope return deep copies, so
     * callers cannot alter the shared tree.
     */
    private final ArrayNode globals;

    CategoryCatalog(Clock clock, CustomerDirectory.Events events) throws Exception {
        this.clock = clock;
        this.events = events;
        try (var source = CategoryCatalog.class.getResourceAsStream(
                "/reference/marketplace-global-product-categories.json")) {
            if (source == null) throw new IllegalStateException("The category classification reference is missing.");
            var tree = JSON.readTree(source).path("categories");
            // One code set is shared across the whole recursion, so a slug is accepted only the
            // first time it appears anywhere in the tree.
            globals = taxonomy(tree, null, new HashSet<>());
            if (globals.isEmpty()) throw new IllegalStateException("The category classification reference is empty.");
        }
    }

    private static ObjectNode object() { return JSON.createObjectNode(); }

    /**
     * Converts each source entry, read from slug, name, position and childes, into a node with
     * code, name, position, parent_code, a null image and children. Every entry must have a
     * childes array, even a leaf with an empty one, because a missing key reaches the isArray
     * check and fails.
     */
    private static ArrayNode taxonomy(JsonNode source, String parent, Set<String> codes) {
        if (!source.isArray()) throw new IllegalStateException("Invalid category classification reference.");
        var target = JSON.createArrayNode();
        var ordered = new ArrayList<JsonNode>();
        source.forEach(ordered::add);
        // List.sort is stable, so entries with equal positions keep their source order. A missing
        // position sorts as 0 but is then rejected by the isInt check.
        ordered.sort(Comparator.comparingInt(item -> item.path("position").asInt()));
        for (var item : ordered) {
            var code = item.path("slug").asText();
            // Codes already seen elsewhere in the tree are skipped.
            if (!codes.add(code)) continue;
            // This check runs after the duplicate test, so a repeated slug is dropped without its
            // name or position being checked.
            if (code.isBlank() || !item.path("name").isTextual() || !item.path("position").isInt()) {
                throw new IllegalStateException("Invalid category classification code.");
            }
            var node = object().put("code", code).put("name", item.path("name").asText())
                    .put("position", item.path("position").intValue());
            if (parent == null) node.putNull("parent_code");
            else node.put("parent_code", parent);
            node.putNull("image");
            node.set("children", taxonomy(item.path("childes"), code, codes));
            target.add(node);
        }
        return target;
    }

    ObjectNode globalChoices() { return (ObjectNode) object().set("categories", globals.deepCopy()); }

    private ObjectNode envelope(ObjectNode category) {
        var data = object();
        data.set("category", category);
        data.set("global_categories", globals.deepCopy());
        return data;
    }

    static void requireWrite(LocalAuth.Actor actor) throws ApiFailure {
        // Only these four roles may create, edit or delete categories; any other role gets 403.
        if (!Set.of("super_admin", "admin", "manager", "associate").contains(actor.role())) {
            throw new ApiFailure(403, "Your current role does not include category setup.");
        }
    }

    /**
     * Builds the API view of a row. For example, image_key "media/raw/a.png" yields thumbnail
     * "media/thumbnail/a.png", and an empty or absent image_key yields a null thumbnail. hq_uuid
     * falls back to origin_id when the document lacks it.
     */
    private static ObjectNode saved(java.sql.ResultSet row) throws Exception {
        var node = (ObjectNode) JSON.readTree(row.getString("document"));
        var origin = Sql.uuid(row, "origin_id").toString();
        node.put("id", row.getLong("id")).put("origin_id", origin).put("revision", row.getLong("revision"));
        if (!node.hasNonNull("hq_uuid")) node.put("hq_uuid", origin);
        // getObject is checked first because getLong returns 0 for SQL NULL; a null timestamp is
        // therefore omitted rather than reported as 0.
        if (row.getObject("created_at") != null) node.put("created_at", row.getLong("created_at"));
        if (row.getObject("updated_at") != null) node.put("updated_at", row.getLong("updated_at"));
        if (row.getBoolean("deleted")) node.put("deleted", true);
        node.putNull("share_link");
        var image = node.path("image_key").asText("");
        if (image.isEmpty()) node.putNull("thumbnail");
        else node.put("thumbnail", image.replace("/raw/", "/thumbnail/"));
        return node;
    }

    private static ObjectNode category(Connection c, long id) throws Exception {
        // Soft-deleted rows are filtered out, so they produce the same 404 as ids that never
        // existed.
        try (var current = Sql.query(c, "SELECT * FROM business.categories WHERE id=? AND deleted=FALSE", id);
                var row = current.executeQuery()) {
            if (row.next()) return saved(row);
        }
        throw new ApiFailure(404, "This category is no longer available.");
    }

    ObjectNode detail(Connection c, long id) throws Exception {
        // An id of 0 returns an empty category with the classification choices, for a form that
        // creates a new category.
        return envelope(id == 0 ? object() : category(c, id));
    }

    /**
     * Loads every non-deleted category, then filters, sorts and pages in memory. The search flag
     * only changes the default sort field, from id to name.
     */
    ObjectNode list(Connection c, Map<String, String> query, boolean search) throws Exception {
        var page = integer(query.getOrDefault("page", "0"));
        var size = integer(query.getOrDefault("size", "20"));
        var needle = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        var sort = query.getOrDefault("sortField", search ? "name" : "id");
        var direction = query.getOrDefault("sortDir", "asc");
        var products = query.getOrDefault("withProductCount", "false");
        if (page < 0 || size < 1 || size > 100 || needle.length() > 200
                || !Set.of("name", "id", "created_at", "updated_at").contains(sort)
                || !Set.of("asc", "desc").contains(direction)
                || !Set.of("true", "false").contains(products)) {
            throw new ApiFailure(400, "Choose a valid category query.");
        }
        var filtered = new ArrayList<ObjectNode>();
        try (var current = Sql.query(c, "SELECT * FROM business.categories WHERE deleted=FALSE ORDER BY id");
                var rows = current.executeQuery()) {
            while (rows.next()) {
                var category = saved(rows);
                // An empty q matches every category, since every string contains the empty string.
                if (category.path("name").asText().toLowerCase(Locale.ROOT).contains(needle)) filtered.add(category);
            }
        }
        Comparator<ObjectNode> comparator = sort.equals("name")
                ? Comparator.comparing(item -> item.path("name").asText(), String.CASE_INSENSITIVE_ORDER)
                : Comparator.comparingLong(item -> item.path(sort).asLong());
        // The id tie-break makes the order deterministic. Because reversed is applied afterwards,
        // the tie-break also runs descending for desc.
        comparator = comparator.thenComparingLong(item -> item.path("id").asLong());
        if (direction.equals("desc")) comparator = comparator.reversed();
        filtered.sort(comparator);
        // The long multiplication avoids int overflow. With 45 matches, page 2 and size 20 give
        // first=40, last=45, total_pages=(45+19)/20=3 and is_last_page true. A page past the end
        // yields empty content with is_last_page true.
        var first = (int) Math.min(page * (long) size, filtered.size());
        var last = (int) Math.min((long) first + size, filtered.size());
        var response = object().put("current_page", page).put("page_size", size)
                .put("total_elements", filtered.size())
                .put("total_pages", (filtered.size() + size - 1L) / size)
                .put("is_first_page", page == 0).put("is_last_page", last == filtered.size());
        var content = response.putArray("content");
        // Counts are computed once per request, by scanning all products, and only when
        // withProductCount is true.
        var counts = products.equals("true") ? productCounts(c) : Map.<Long, Long>of();
        for (var category : filtered.subList(first, last)) {
            if (products.equals("true")) {
                category.put("product_count", counts.getOrDefault(category.path("id").asLong(), 0L));
            } else category.putNull("product_count");
            content.add(category);
        }
        return response;
    }

    /**
     * When category_id is present at all, it decides the result and the nested category.id is
     * ignored. For example, {"category_id": null, "category": {"id": 5}} gives null. Only positive
     * integral values in long range count.
     */
    private static Long productCategory(JsonNode node) {
        var direct = node.path("category_id");
        if (!direct.isMissingNode()) return direct.isIntegralNumber() && direct.canConvertToLong()
                && direct.asLong() > 0 ? direct.asLong() : null;
        var nested = node.path("category").path("id");
        return nested.isIntegralNumber() && nested.canConvertToLong() && nested.asLong() > 0 ? nested.asLong() : null;
    }

    private static Map<Long, Long> productCounts(Connection c) throws Exception {
        var counts = new HashMap<Long, Long>();
        try (var current = Sql.query(c, "SELECT document FROM business.products WHERE deleted=FALSE");
                var rows = current.executeQuery()) {
            while (rows.next()) {
                var id = productCategory(JSON.readTree(rows.getString(1)));
                if (id != null) counts.merge(id, 1L, Long::sum);
            }
        }
        return counts;
    }

    /**
     * The steps run in a fixed order: role check, field whitelist, id rules, revision check, field
     * copy, classification, name uniqueness, slug, write, re-read, event. The first failure stops
     * the call before any row is written.
     */
    ObjectNode save(Connection c, LocalAuth.Actor actor, ObjectNode request, boolean edit) throws Exception {
        requireWrite(actor);
        var names = request.fieldNames();
        while (names.hasNext()) if (!FIELDS.contains(names.next())) {
            throw new ApiFailure(400, "The category request contains unsupported fields.");
        }
        // An edit needs a positive integral id. A create accepts an absent or null id, or an
        // integral 0.
        var id = edit ? positive(request.path("id")) : 0L;
        if (!edit && request.hasNonNull("id") && (!request.path("id").isIntegralNumber()
                || !request.path("id").canConvertToLong() || request.path("id").asLong(-1) != 0)) {
            throw new ApiFailure(400, "Use an empty identifier for a new category.");
        }
        var before = edit ? category(c, id) : object();
        // revision is optional. On a create, any revision key, even null, is a 409; on an edit, it
        // must equal the stored revision, and a non-positive value is a 400 from positive.
        if (request.has("revision") && (!edit || positive(request.path("revision")) != before.path("revision").asLong())) {
            throw new ApiFailure(409, "This category changed elsewhere. Reload it before saving.");
        }
        // Starting from a copy of the stored document keeps any document keys outside TEXT, such
        // as hq_uuid, across edits.
        var saved = before.deepCopy();
        for (var name : TEXT) {
            var value = text(request, name, switch (name) {
                case "name" -> 190; case "description" -> 250; case "tags" -> 950; case "global_category",
                        "global_sub_category" -> 100; default -> 255;
            }, name.equals("name"));
            if (value == null) saved.putNull(name); else saved.put(name, value);
        }
        // An absent or null media_key clears the stored image_key.
        var image = text(request, "media_key", 255, false);
        if (image == null) saved.putNull("image_key"); else saved.put("image_key", image);
        validateClassification(saved, before);
        var name = saved.path("name").asText();
        // Names are compared case-insensitively against all other non-deleted categories; on a
        // create, id is 0 here.
        try (var current = Sql.query(c, """
                SELECT id,document FROM business.categories WHERE deleted=FALSE AND id<>?
                """, id); var rows = current.executeQuery()) {
            while (rows.next()) {
                if (name.equalsIgnoreCase(JSON.readTree(rows.getString("document")).path("name").asText())) {
                    throw new ApiFailure(409, "Another category already uses this name.");
                }
            }
        }
        // For example, "Men's  Shoes & Bags" lowercases, loses the apostrophe and ampersand to
        // become "mens  shoes  bags", then has each whitespace run turned into a hyphen:
        // "mens-shoes-bags". Non-ASCII letters are removed too.
        saved.put("slug", name.toLowerCase(Locale.ROOT).replaceAll("[^a-zA-Z0-9\\s]", "")
                .replaceAll("\\s+", "-"));
        // These keys come from columns or are computed when a row is read, so they are stripped to
        // keep them out of the persisted document; saved adds them back on read.
        saved.remove(List.of("id", "origin_id", "revision", "deleted", "share_link", "thumbnail",
                "product_count", "media_key"));
        // An edit keeps the category's origin UUID; a create gets a new random one, which is also
        // stored as hq_uuid.
        var origin = edit ? UUID.fromString(before.path("origin_id").asText()) : UUID.randomUUID();
        var revision = edit ? before.path("revision").asLong() + 1 : 1L;
        if (edit) Sql.execute(c, """
                UPDATE business.categories SET document=?,revision=?,updated_at=? WHERE id=?
                """, saved.toString(), revision, clock.millis(), id);
        else {
            saved.put("hq_uuid", origin.toString());
            id = Sql.insert(c, """
                    INSERT INTO business.categories(origin_id,document,created_at,updated_at) VALUES(?,?,?,?)
                    """, origin, saved.toString(), clock.millis(), clock.millis());
        }
        // Re-reading means the response and the event both reflect the stored row, including the
        // generated id and timestamps.
        var current = category(c, id);
        events.write(c, actor, "category", id, origin, revision, current);
        return envelope(current);
    }

    /**
     * An unchanged pair is accepted without lookup, so values saved earlier still pass even if the
     * reference tree no longer contains them. Otherwise, the parent must match a top-level code,
     * and a non-empty child must be one of that parent's direct children. A child without a parent
     * always fails, because every code is non-blank.
     */
    private void validateClassification(ObjectNode saved, ObjectNode before) throws ApiFailure {
        var parent = saved.path("global_category").asText("");
        var child = saved.path("global_sub_category").asText("");
        if (parent.equals(before.path("global_category").asText(""))
                && child.equals(before.path("global_sub_category").asText(""))) return;
        if (parent.isEmpty() && child.isEmpty()) return;
        for (var category : globals) {
            if (!category.path("code").asText().equals(parent)) continue;
            if (child.isEmpty()) return;
            for (var subcategory : category.path("children")) {
                if (subcategory.path("code").asText().equals(child)) return;
            }
        }
        throw new ApiFailure(400, "Choose a category and subcategory from the classification choices.");
    }

    ObjectNode delete(Connection c, LocalAuth.Actor actor, long id) throws Exception {
        requireWrite(actor);
        var category = category(c, id);
        var linked = new ArrayList<ObjectNode>();
        // No deleted filter is applied here, so soft-deleted products that reference the category
        // are detached as well.
        try (var current = Sql.query(c, "SELECT * FROM business.products ORDER BY id");
                var rows = current.executeQuery()) {
            while (rows.next()) {
                var node = JSON.readTree(rows.getString("document"));
                if (Objects.equals(productCategory(node), id)) {
                    var product = OperationalStore.product(rows);
                    product.put("origin_id", Sql.uuid(rows, "origin_id").toString());
                    if (rows.getBoolean("deleted")) product.put("deleted", true);
                    // The event payload starts from OperationalStore.product's view of the row,
                    // with origin_id and, when set, the deleted flag added.
                    linked.add(product);
                }
            }
        }
        for (var product : linked) {
            var productId = product.path("id").asLong();
            var revision = product.path("revision").asLong() + 1;
            ObjectNode saved;
            try (var current = Sql.query(c, "SELECT document FROM business.products WHERE id=?", productId);
                    var row = current.executeQuery()) {
                // The raw document is read again so that the view-only keys built for the event
                // are not written back into the stored product.
                row.next();
                saved = (ObjectNode) JSON.readTree(row.getString(1));
            }
            saved.putNull("category_id");
            saved.putNull("category");
            Sql.execute(c, "UPDATE business.products SET document=?,revision=? WHERE id=?",
                    saved.toString(), revision, productId);
            // The event copy is brought in line with what was just written.
            product.putNull("category_id");
            product.putNull("category");
            product.put("revision", revision);
            events.write(c, actor, "product", productId, UUID.fromString(product.path("origin_id").asText()),
                    revision, product);
        }
        // The category is soft-deleted after its products are detached, with its revision bumped
        // and updated_at set.
        var revision = category.path("revision").asLong() + 1;
        Sql.execute(c, "UPDATE business.categories SET deleted=TRUE,revision=?,updated_at=? WHERE id=?",
                revision, clock.millis(), id);
        category.put("deleted", true).put("revision", revision).put("updated_at", clock.millis());
        events.write(c, actor, "category", id, UUID.fromString(category.path("origin_id").asText()), revision, category);
        return object();
    }

    /**
     * Absent or null returns null; any other non-text type is a 400. The length limit applies
     * after trimming. For name, description and tags, anything shaped like a tag is rejected:
     * "a<b>c" fails, while "a < b" passes because it has no closing bracket. A required field must
     * be non-blank.
     */
    private static String text(ObjectNode request, String name, int maximum, boolean required) throws ApiFailure {
        var node = request.path(name);
        if (!node.isMissingNode() && !node.isNull() && !node.isTextual()) {
            throw new ApiFailure(400, "Use text for " + name + ".");
        }
        var value = node.isMissingNode() || node.isNull() ? null : node.asText().trim();
        if (value != null && (value.length() > maximum
                || Set.of("name", "description", "tags").contains(name) && value.matches("(?s).*<[^>]+>.*"))
                || required && (value == null || value.isBlank())) {
            throw new ApiFailure(400, "Review the category " + name + ".");
        }
        return value;
    }

    /**
     * Accepts only integral JSON numbers of at least 1 within long range; 1.0 and "1" are both
     * rejected.
     */
    private static long positive(JsonNode node) throws ApiFailure {
        if (node.isIntegralNumber() && node.canConvertToLong() && node.asLong() >= 1) return node.asLong();
        throw new ApiFailure(400, "Choose a valid category identifier or revision.");
    }

    private static int integer(String value) throws ApiFailure {
        // Overflowing values and values with surrounding spaces also fail to parse, and produce
        // the same 400.
        try { return Integer.parseInt(value); } catch (NumberFormatException error) {
            throw new ApiFailure(400, "Choose a valid category page.");
        }
    }
}
