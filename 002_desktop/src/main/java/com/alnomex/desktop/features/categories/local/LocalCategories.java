/*
 * Runs category reads and writes for one store against the local database. The read methods (list,
 * choices, images, detail) each run in a single transaction after a read permission check, and
 * every query is limited to this store's id. Saves and deletes follow a different path. Each one
 * builds a request, records it as an intent through LocalIntents under a fresh operation id, and
 * hands it to execute. execute passes apply to LocalCommands.once, then acknowledges the intent.
 * pending, resume and clearReviewed let a caller inspect, rerun or drop an intent that was never
 * acknowledged. The shared Context is swapped whole when the store changes.
 */
package com.alnomex.desktop.features.categories.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.model.CategoryDocument;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.media.application.ImageUpload;
import com.alnomex.desktop.features.media.application.MediaQueries;
import com.alnomex.desktop.features.products.local.LocalProductQueries;
import com.alnomex.desktop.features.products.local.LocalProducts;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalIntents;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter.Table;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class LocalCategories implements CategoryOperations {
    /**
     * Kind label given to both LocalIntents and LocalCommands.once, so category intents and
     * commands are recorded under one name.
     */
    private static final String KIND = "CATEGORY_SETUP";
    /**
     * Rows per list page, and also the most identifiers images() accepts in one call.
     */
    private static final int PAGE_SIZE = 24;
    private final StoreDatabase database;
    private final LocalAuthority authority;
    private final LocalIntents intents;
    private final LocalMedia media;
    private final Clock clock;
    private final long storeId;
    /**
     * Volatile so a Context replaced by storeChanged is seen by threads that later call context().
     */
    private volatile Context context;

    public LocalCategories(StoreDatabase database, LocalAuthority authority, StoreProfile store,
                           AccessPolicy access, Clock clock) {
        this.database = database;
        this.authority = authority;
        this.clock = clock;
        // Parsed once from the workspace and used to scope every query and write. A non-numeric id
        // makes construction fail with NumberFormatException.
        this.storeId = Long.parseLong(authority.workspace().storeId());
        this.context = new Context(store, access);
        this.media = new LocalMedia(database);
        this.intents = new LocalIntents(database, authority, KIND, AccessPolicy::categories);
    }

    @Override public Context context() { return context; }
    /**
     * Only the store profile is replaced. The existing access policy is carried over unchanged.
     */
    public void storeChanged(StoreProfile store) { context = new Context(store, context.access()); }

    /**
     * Pages are zero-based. The count and the page query share the same where clause and
     * parameters, so the total matches the rows being paged. Example: a total of 49 gives (49 +
     * 23) / 24 = 3 pages, page 2 starts at offset 48, and a total of 0 gives 0 pages.
     */
    @Override public Page list(int page, String search, boolean descending) throws Exception {
        if (page < 0) throw new IllegalArgumentException("Choose a valid category page.");
        return database.transaction(c -> {
            authority.require(c, AccessPolicy::categories, false);
            // A null search is treated as empty. The trimmed, lower-cased text is matched against
            // LOWER(name), which makes the search case-insensitive.
            String query = LocalRows.contains(search == null ? "" : search.trim().toLowerCase(Locale.ROOT));
            String where = "store_id=? AND LOWER(name) LIKE ? ESCAPE '!'";
            long total = LocalRows.one(c, "SELECT COUNT(*) AS total FROM marketplace.product_categories WHERE " + where,
                    storeId, query).path("total").asLong();
            // Ties on the lower-cased name are broken by id, so rows do not move between pages
            // when names repeat. The offset is computed in long with multiplyExact, so a huge page
            // number throws ArithmeticException instead of wrapping.
            ArrayNode rows = LocalRows.query(c, "SELECT * FROM marketplace.product_categories WHERE " + where +
                    " ORDER BY LOWER(name) " + (descending ? "DESC" : "ASC") + ",id LIMIT ? OFFSET ?",
                    storeId, query, PAGE_SIZE, Math.multiplyExact((long) page, PAGE_SIZE));
            List<CategoryRecord> categories = new ArrayList<>();
            // Preview URLs are left empty here; callers fetch them separately through images().
            rows.forEach(category -> categories.add(new CategoryRecord(category, "")));
            return new Page(List.copyOf(categories), total, page,
                    (int) ((total + PAGE_SIZE - 1L) / PAGE_SIZE));
        });
    }

    /**
     * Returns every category of the store without paging. It is guarded by the categoryChoices
     * permission rather than categories.
     */
    @Override public java.util.List<CategoryRecord> choices() throws Exception {
        return database.transaction(c -> {
            authority.require(c, AccessPolicy::categoryChoices, false);
            java.util.List<CategoryRecord> choices = new ArrayList<>();
            LocalRows.query(c, "SELECT * FROM marketplace.product_categories WHERE store_id=? ORDER BY LOWER(name),id",
                    storeId).forEach(category -> choices.add(new CategoryRecord(category, "")));
            return List.copyOf(choices);
        });
    }

    /**
     * The call is capped at one page of identifiers. An identifier that is not a category of this
     * store is skipped, and a non-numeric one throws NumberFormatException. A category gets an
     * entry only when it has at least one image, and the entry is the URL of its oldest image.
     */
    @Override public Map<String, String> images(List<String> identifiers) throws Exception {
        if (identifiers.size() > PAGE_SIZE) throw new IllegalArgumentException("Load one category page at a time.");
        return database.transaction(c -> {
            authority.require(c, AccessPolicy::categories, false);
            Map<String, String> previews = new LinkedHashMap<>();
            for (String identifier : identifiers) {
                if (LocalRows.one(c, "SELECT id FROM marketplace.product_categories WHERE store_id=? AND id=?",
                        storeId, Long.parseLong(identifier)) == null) continue;
                java.util.List<JsonNode> images = gallery(c, identifier);
                if (!images.isEmpty()) previews.put(identifier, images.get(0).path("url").asText(""));
            }
            return Map.copyOf(previews);
        });
    }

    /**
     * The identifier "0" stands for a new category: it gets an empty record and no gallery lookup.
     * If the gallery fails to load, the detail is still returned with imageAvailable set to false.
     * Reference data falls back to an empty array when it fails to load or is not an array.
     */
    @Override public Detail detail(String identifier) throws Exception {
        return database.transaction(c -> {
            authority.require(c, AccessPolicy::categories, false);
            ObjectNode category = "0".equals(identifier) ? Json.MAPPER.createObjectNode() : category(c, identifier);
            java.util.List<JsonNode> images = List.of();
            boolean imageAvailable = true;
            if (!"0".equals(identifier)) {
                try {
                    images = gallery(c, identifier);
                } catch (SQLException | IOException ex) {
                    imageAvailable = false;
                }
            }
            JsonNode platform;
            try {
                platform = CategoryReferenceData.read(c);
            } catch (SQLException | IOException ex) {
                platform = Json.MAPPER.createArrayNode();
            }
            if (platform == null || !platform.isArray()) platform = Json.MAPPER.createArrayNode();
            return new Detail(new CategoryRecord(category, images.isEmpty() ? "" :
                    images.get(0).path("url").asText("")), images, platform, imageAvailable);
        });
    }

    /**
     * Throws IllegalArgumentException when the row is missing from this store. detail, save and
     * apply all rely on that message reaching the user.
     */
    private ObjectNode category(Connection c, String identifier) throws Exception {
        ObjectNode category = LocalRows.one(c, "SELECT * FROM marketplace.product_categories WHERE store_id=? AND id=?",
                storeId, Long.parseLong(identifier));
        if (category == null) throw new IllegalArgumentException("This category is no longer available in this store.");
        return category;
    }

    /**
     * Collects the active raw-size media rows for this category, oldest first, so index 0 is the
     * preview image. business_code holds the store id as text. Each copy gets media_id, plus a url
     * that is set only when the media is available and is otherwise empty. base_url and bucket are
     * dropped from the copy.
     */
    private java.util.List<JsonNode> gallery(Connection c, String categoryId) throws Exception {
        java.util.List<JsonNode> images = new ArrayList<>();
        for (JsonNode source : LocalRows.query(c, "SELECT * FROM marketplace.media_library WHERE business_code=? " +
                "AND entity='category' AND entity_id=? AND size='raw' AND status='ACTIVE' ORDER BY created_at,id",
                Long.toString(storeId), categoryId)) {
            ObjectNode image = (ObjectNode) source.deepCopy();
            String mediaId = image.path("id").asText();
            image.put("media_id", mediaId).put("url", media.available(c, "marketplace", mediaId) ?
                    media.reference("marketplace", mediaId) : "");
            image.remove(List.of("base_url", "bucket"));
            images.add(image);
        }
        return List.copyOf(images);
    }

    /**
     * Delegates to the product media listing, but with the categories permission. The picker flag
     * is not used.
     */
    @Override public MediaQueries.Media media(int page, String query, boolean picker) throws Exception {
        return new LocalProductQueries(database, authority).media(page, query, AccessPolicy::categories);
    }

    /**
     * Delegates to the product upload, but with the categories permission. The library flag is not
     * used.
     */
    @Override public JsonNode upload(ImageUpload file, boolean library, Consumer<String> progress) throws Exception {
        return new LocalProducts(database, authority, clock).upload(file, AccessPolicy::categories, progress);
    }

    /**
     * For an update, the current row is reloaded under a write permission check and passed to
     * document.request. apply later compares the request's baseline with the row again. The intent
     * is prepared and executed after this transaction has ended.
     */
    @Override public Saved save(CategoryDocument document) throws Exception {
        ObjectNode request = database.transaction(c -> {
            authority.require(c, AccessPolicy::categories, true);
            return document.request(document.creating() ? document.original.data() : category(c, document.original.id()));
        });
        return execute(intents.prepare(UUID.randomUUID().toString(), request));
    }

    /**
     * The baseline comes from the caller's copy of the record. apply rejects the delete if the
     * stored row has changed since then.
     */
    @Override public Saved delete(CategoryRecord category) throws Exception {
        ObjectNode request = Json.MAPPER.createObjectNode().put("mode", "delete").put("id", category.id());
        request.set("baseline", CategoryDocument.fields(category.data()));
        return execute(intents.prepare(UUID.randomUUID().toString(), request));
    }

    /**
     * For a completed intent, the id is taken from the category in its result. Otherwise it comes
     * from the request, which is empty for a create.
     */
    @Override public Recovery pending() throws Exception {
        LocalIntents.Intent intent = intents.pending();
        return intent == null ? null : new Recovery(intent.request(), false, intent.complete(),
                intent.complete() ? intent.result().path("category").path("id").asText("") : intent.request().path("id").asText(""));
    }

    /**
     * Acknowledges the pending intent, if one exists, so it is no longer offered for recovery.
     */
    @Override public void clearReviewed() throws Exception {
        LocalIntents.Intent intent = intents.pending();
        if (intent != null) intents.acknowledge(intent.operationId());
    }

    @Override public Saved resume() throws Exception {
        LocalIntents.Intent intent = intents.pending();
        if (intent == null) throw new IllegalArgumentException("No category save needs checking.");
        return execute(intent);
    }

    /**
     * An IllegalArgumentException means the request was rejected. The intent is then acknowledged
     * so it is not offered again, any cleanup failure is attached as suppressed, and the original
     * exception is rethrown. Other exceptions leave the intent pending for resume. If
     * acknowledging after success fails, the save still counts: acknowledged becomes false and the
     * notice asks the user to check the saved request.
     */
    private Saved execute(LocalIntents.Intent intent) throws Exception {
        JsonNode result;
        boolean acknowledged;
        try {
            result = new LocalCommands(database).once(authority, AccessPolicy::categories, KIND,
                    intent.operationId(), intent.request(), c -> apply(c, intent));
            acknowledged = true;
        } catch (IllegalArgumentException ex) {
            try {
                intents.acknowledge(intent.operationId());
            } catch (Exception cleanup) {
                ex.addSuppressed(cleanup);
            }
            throw ex;
        }
        try {
            intents.acknowledge(intent.operationId());
        } catch (Exception ex) {
            acknowledged = false;
        }
        return new Saved(new CategoryRecord(result.path("category"), ""),
                result.path("notice").asText() +
                        (acknowledged ? "" : " Check the saved request to acknowledge its result."),
                acknowledged, result.path("deleted").asBoolean());
    }

    /**
     * Permission is checked again inside the command because resume may run an old request. Only
     * create, update and delete are accepted.
     */
    private JsonNode apply(Connection c, LocalIntents.Intent intent) throws Exception {
        authority.require(c, AccessPolicy::categories, true);
        JsonNode request = intent.request();
        String mode = request.path("mode").asText();
        String identifier = request.path("id").asText();
        if (!Set.of("create", "update", "delete").contains(mode)) {
            throw new IllegalArgumentException("The saved category action is invalid.");
        }
        boolean creating = "create".equals(mode);
        ObjectNode current = creating ? Json.MAPPER.createObjectNode() : category(c, identifier);
        // Refuse to overwrite a category that changed since the request was prepared.
        if (!creating && !CategoryDocument.fields(current).equals(request.path("baseline"))) {
            throw new IllegalArgumentException("This category changed after you opened it. Refresh before saving.");
        }
        LocalRecordWriter writer = new LocalRecordWriter(c);
        // A discount that references the category blocks the delete. Otherwise the category's
        // products are detached and kept.
        if ("delete".equals(mode)) {
            if (!LocalRows.query(c, "SELECT id FROM marketplace.store_discounts WHERE store_id=? AND category_id=?",
                    storeId, Long.parseLong(identifier)).isEmpty()) {
                throw new IllegalArgumentException("A discount uses this category. Reassign or remove that discount before deleting the category.");
            }
            // Product ids are read before the UPDATE, because after it they no longer match
            // category_id. Each detached product is then recorded as an UPDATE change.
            ArrayNode products = LocalRows.query(c,
                    "SELECT id FROM marketplace.products WHERE store_id=? AND category_id=?",
                    storeId, Long.parseLong(identifier));
            LocalRows.execute(c, "UPDATE marketplace.products SET category_id=NULL WHERE store_id=? AND category_id=?",
                    storeId, Long.parseLong(identifier));
            for (JsonNode product : products) changed(c, LocalRecordWriter.Table.PRODUCT, product.path("id").asLong(), "UPDATE", intent);
            LocalRows.execute(c, "DELETE FROM marketplace.product_categories WHERE store_id=? AND id=?",
                    storeId, Long.parseLong(identifier));
            changed(c, LocalRecordWriter.Table.CATEGORY, Long.parseLong(identifier), "DELETE", intent);
            return result(current, "Category deleted. Its products have been kept.").put("deleted", true);
        }
        // Fields from the request body are validated before the duplicate check. The name must
        // match exactly to count as a duplicate. An update may keep its own name, but any other
        // category with that name rejects the save.
        ObjectNode fields = CategoryDocument.fields(request.path("body"));
        CategoryDocument.validate(fields);
        ArrayNode duplicates = LocalRows.query(c, "SELECT id FROM marketplace.product_categories WHERE store_id=? AND name=?",
                storeId, fields.path("name").asText());
        for (JsonNode duplicate : duplicates) {
            if (creating || !identifier.equals(duplicate.path("id").asText())) {
                throw new IllegalArgumentException("A category with this name already exists.");
            }
        }
        // The media key is stored under image_key.
        fields.set("image_key", fields.remove("media_key"));
        // The slug is lower-cased first, then every non-ASCII-alphanumeric character except
        // whitespace is dropped, then whitespace runs become single hyphens. Example: "Fresh Fruit
        // & Veg" becomes "fresh fruit  veg", then "fresh-fruit-veg".
        fields.put("slug", fields.path("name").asText().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-zA-Z0-9\\s]", "").replaceAll("\\s+", "-"));
        // One millisecond-precision ISO-8601 timestamp is shared by the category row and every
        // media row written in this command.
        String nodified = clock.instant().truncatedTo(ChronoUnit.MILLIS).toString();
        long categoryId;
        if (creating) {
            categoryId = LocalCommands.nextId(c, Table.CATEGORY.entity());
            // hq_uuid is built from the parent store (or this store, when there is no parent), the
            // store and the category. Example: parent 7, store 12 and category 40 give "7-12-40";
            // with no parent it would be "12-12-40".
            ObjectNode store = LocalRows.one(c, "SELECT parent_store_id FROM marketplace.stores WHERE id=?", storeId);
            String parent = store != null && store.hasNonNull("parent_store_id") ?
                    store.path("parent_store_id").asText() : Long.toString(storeId);
            fields.put("store_id", storeId).put("created_at", nodified).put("hq_uuid",
                    parent + "-" + storeId + "-" + categoryId);
            writer.insert(Table.CATEGORY, categoryId, fields);
        } else {
            categoryId = Long.parseLong(identifier);
            writer.update(Table.CATEGORY, categoryId, fields);
        }
        changed(c, Table.CATEGORY, categoryId, creating ? "CREATE" : "UPDATE", intent);
        // Images are handled after the category change is recorded, in the same command, so an
        // image error rejects the whole save.
        saveImages(c, writer, categoryId, request, intent, nodified);
        // The category is re-read so the result reflects the stored row.
        return result(category(c, Long.toString(categoryId)), "Category saved on this computer.");
    }

    /**
     * Nothing happens unless the request has additions or removals. Every removal must be an image
     * currently on the category. After the changes, the category may hold at most one image.
     * Example: one current image plus one addition gives 2 and is rejected, while removing it and
     * adding one gives 1. Removals are collected in a set, so repeated ids count once; additions
     * are counted as given.
     */
    private void saveImages(Connection c, LocalRecordWriter writer, long categoryId, JsonNode request,
                            LocalIntents.Intent intent, String nodified) throws Exception {
        if (request.path("additions").isEmpty() && request.path("removals").isEmpty()) return;
        java.util.List<JsonNode> current = gallery(c, Long.toString(categoryId));
        Set<String> currentIds = new java.util.HashSet<>();
        current.forEach(image -> currentIds.add(image.path("media_id").asText()));
        Set<String> removed = new java.util.HashSet<>();
        request.path("removals").forEach(identifier -> removed.add(identifier.asText()));
        if (!currentIds.containsAll(removed)) {
            throw new IllegalArgumentException("The category image changed. Reopen the category before removing it.");
        }
        if (currentIds.size() - removed.size() + request.path("additions").size() > 1) {
            throw new IllegalArgumentException("Choose one category image.");
        }
        // Each removed image is soft-deleted: its media row is marked DELETED with the actor and
        // time, its manifest entry is marked DELETED, and a DELETE change is recorded.
        for (String identifier : removed) {
            writer.update(Table.MEDIA, Long.parseLong(identifier), Json.MAPPER.createObjectNode()
                    .put("status", "DELETED").put("last_nodified", nodified)
                    .put("deleted_by_id", authority.workspace().actorId()));
            LocalRows.execute(c, "UPDATE desktop.media_manifest SET state='DELETED' " +
                    "WHERE source_service='marketplace' AND media_id=?", identifier);
            changed(c, Table.MEDIA, Long.parseLong(identifier), "DELETE", intent);
        }
        // Each added library image is copied into a new media row owned by this category.
        for (JsonNode selected : request.path("additions")) {
            String mediaId = selected.asText();
            // The source must be an active raw item in this store's media library. The listed
            // fields are copied into a new media row owned by this category, and the library row
            // itself is left untouched.
            ObjectNode source = LocalRows.one(c, "SELECT * FROM marketplace.media_library WHERE id=? " +
                    "AND business_code=? AND entity='media library' AND size='raw' AND status='ACTIVE'",
                    Long.parseLong(mediaId), Long.toString(storeId));
            if (source == null) throw new IllegalArgumentException("The selected image is no longer in this store's library.");
            LocalMedia.Blob blob = media.find(c, "marketplace", mediaId);
            ObjectNode fields = ProductDocument.copy(source, ProductDocument.keys("app_id public_file size purpose tags file_name file_size " +
                    "raw_file_size raw_file_dimension duration media_key base_url bucket ext"));
            fields.put("entity", "category").put("entity_id", Long.toString(categoryId))
                    .put("business_code", Long.toString(storeId)).put("uploaded_by_id", authority.workspace().actorId())
                    .put("created_at", nodified).put("last_nodified", nodified).put("status", "ACTIVE")
                    .put("purpose", "gallery");
            long attachmentId = LocalCommands.nextId(c, Table.MEDIA.entity());
            writer.insert(Table.MEDIA, attachmentId, fields);
            // The stored file found for the library item is attached under the new media id.
            media.attach(c, "marketplace", Long.toString(attachmentId), blob);
            changed(c, Table.MEDIA, attachmentId, "CREATE", intent);
        }
    }

    /**
     * Records a change for an entity under the intent's operation id.
     */
    private static void changed(Connection c, Table table, long id, String action, LocalIntents.Intent intent)
            throws Exception {
        LocalCommands.changed(c, table.entity(), Long.toString(id), action, intent.operationId(), null);
    }

    /**
     * Builds the command result with a notice and the category. The delete path also adds a
     * deleted flag to it.
     */
    private static ObjectNode result(JsonNode category, String notice) {
        ObjectNode result = Json.MAPPER.createObjectNode().put("notice", notice);
        result.set("category", category);
        return result;
    }
}
