/*
 * Implements the category operations of one store against the cloud API. Reads such as list,
 * images, detail and choices check the role read for the session and send one request each. Saves
 * and deletes first refresh the role and refuse to start while a CATEGORY_SETUP record is still in
 * the journal. The record then moves through prepare, sending and complete in send. The last step
 * is finish, which attaches or deletes images and acknowledges the record. Media browsing and
 * uploads are handed to a CloudProducts wrapper around a ProductService built for the same store.
 * Every role read replaces context, so callers see the latest store profile and access.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.model.CategoryDocument;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.media.application.ImageUpload;
import com.alnomex.desktop.features.media.application.MediaQueries;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Categories of one store over the cloud. A save or delete is journalled before it is sent, so an
 * answer lost on the way is reviewed from Categories instead of being sent twice.
 */
final class CloudCategories implements CategoryOperations {
    /**
     * Sent as the search page size, and also the upper bound on the ids images() accepts, so one
     * image lookup matches one listing page.
     */
    private static final int PAGE_SIZE = 24;
    private final AlnoMexApi api;
    private final SessionAccess session;
    /**
     * The journal is opened with the recovery directory, environment, actor and store id, so a
     * pending record is looked up under that combination.
     */
    private final CommandJournal journal;
    private final CloudProducts media;
    private final String storeId;
    /**
     * Volatile, so a reader of context() on another thread sees the Context that runtimeContext
     * last stored.
     */
    private volatile Context context;

    CloudCategories(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore preferences,
            AccessPolicy access) throws IOException {
        this.api = api;
        this.session = session;
        this.storeId = store.id();
        this.context = new Context(store.profile(), access);
        journal = new CommandJournal(preferences.recoveryDirectory(), api.environment(), session.actor(), store.id());
        media = new CloudProducts(new ProductService(api, session, store, preferences));
    }

    void runtimeContext(SessionAccess.Context updated) {
        context = new Context(updated.store().profile(), updated.access());
    }

    @Override public Context context() { return context; }

    /**
     * The store id goes through ProductService.q, so characters such as a slash or a space are
     * percent-encoded instead of changing the path.
     */
    private String base() { return "/marketplace/v1/stores/" + ProductService.q(storeId) + "/categories"; }

    /** Reads the role, from the server for a change, and keeps the context it belongs to. */
    private CloudStore access(boolean change) throws Exception {
        // A change calls session.refresh so the role comes from the server; a plain read uses
        // session.read.
        SessionAccess.Context current = change ? session.refresh(storeId) : session.read(storeId);
        // The permission check comes before any request, so a role without category management
        // never reaches the server.
        if (!current.access().categories())
            throw new ApiException(403, "Your role does not include category management.");
        // Even reads store the fresh context, so the profile and access shown to callers follow
        // the last check.
        runtimeContext(current);
        return current.store();
    }

    /**
     * Unwraps the response envelope; path returns a missing node rather than null, so callers can
     * chain further path calls without null checks.
     */
    private JsonNode request(CloudStore store, String method, String path, JsonNode body, String key) throws Exception {
        return api.request(method, path, store.token(), body == null ? null : Json.MAPPER.writeValueAsBytes(body), key)
                .path("data");
    }

    @Override public Page list(int page, String search, boolean descending) throws Exception {
        if (page < 0) throw new IllegalArgumentException("Choose a valid category page.");
        CloudStore store = access(false);
        // For example, page 2, search "  Shoes " and descending build
        // search?page=2&size=24&q=Shoes&sortField=name&sortDir=desc; a null search is sent as an
        // empty q.
        JsonNode data = request(store, "GET", base() + "/search?page=" + page + "&size=" + PAGE_SIZE + "&q="
                + ProductService.q(search == null ? "" : search.trim()) + "&sortField=name&sortDir="
                + (descending ? "desc" : "asc"), null, null);
        // Only the content array is required; the other paging fields have defaults below.
        if (!data.path("content").isArray()) throw new IOException("The categories could not be read.");
        List<CategoryRecord> rows = new ArrayList<>();
        // Each row's thumbnail becomes the record's image.
        data.path("content").forEach(row -> rows.add(new CategoryRecord(row, Json.text(row, "thumbnail"))));
        // When the server omits them, the total falls back to the number of rows read, the current
        // page to the page asked for, and the page count to 0.
        return new Page(List.copyOf(rows), data.path("total_elements").asLong(rows.size()),
                data.path("current_page").asInt(page), data.path("total_pages").asInt(0));
    }

    @Override public Map<String, String> images(List<String> ids) throws Exception {
        if (ids.size() > PAGE_SIZE) throw new IllegalArgumentException("Load one category page at a time.");
        // An empty list returns at once, with no role check and no request.
        if (ids.isEmpty()) return Map.of();
        CloudStore store = access(false);
        // The ids are joined with commas and encoded as one value; for example, ["7","9"] is sent
        // as ids=7%2C9.
        JsonNode content = request(store, "GET", "/marketplace/v1/public/" + ProductService.q(storeId)
                + "/media/fetch?entity=category&ids=" + ProductService.q(String.join(",", ids))
                + "&size=medium&all=true", null, null).path("content");
        Map<String, String> result = new HashMap<>();
        content.fields().forEachRemaining(entry -> {
            // Only text values are kept, so a category whose entry is null or not a string is
            // absent from the map.
            if (entry.getValue().isTextual()) result.put(entry.getKey(), entry.getValue().asText());
        });
        return Map.copyOf(result);
    }

    @Override public List<CategoryRecord> choices() throws Exception {
        // This uses the cached role and the categoryChoices permission, not categories, so a role
        // may read the catalogue of choices without managing categories.
        SessionAccess.Context current = session.read(storeId);
        if (!current.access().categoryChoices()) throw new ApiException(403, "Your role does not include this catalogue.");
        return api.categoryChoices(current.store());
    }

    /** Id "0" is a new category: the classification choices without a record or gallery. */
    @Override public Detail detail(String id) throws Exception {
        CloudStore store = access(false);
        JsonNode data;
        try {
            data = request(store, "GET", base() + "/" + ProductService.q(id), null, null);
        } catch (ApiException missing) {
            if (missing.status == 404)
                throw new IOException("This category is no longer available. Return to Categories and refresh.");
            throw missing;
        }
        // For the new-category id "0" the record starts from an empty object, while the same
        // response still supplies global_categories.
        JsonNode category = "0".equals(id) ? Json.MAPPER.createObjectNode() : data.path("category");
        List<JsonNode> gallery = List.of();
        boolean available = true;
        if (!"0".equals(id)) {
            // A failed gallery read does not fail the detail: the category opens with available
            // false and no images. A 401 or 403 still stops the whole read.
            try {
                gallery = gallery(store, id);
            } catch (Exception unreadable) {
                if (unreadable instanceof ApiException denied && (denied.status == 401 || denied.status == 403)) throw unreadable;
                available = false;
            }
        }
        // The classification choices default to an empty array when the response has none.
        JsonNode globals = data.path("global_categories").isArray() ? data.path("global_categories")
                : Json.MAPPER.createArrayNode();
        // The image shown is the first gallery url when there is one, otherwise the category's own
        // thumbnail.
        return new Detail(new CategoryRecord(category, gallery.isEmpty() ? Json.text(category, "thumbnail")
                : Json.text(gallery.get(0), "url")), gallery, globals, available);
    }

    private List<JsonNode> gallery(CloudStore store, String id) throws Exception {
        JsonNode content = request(store, "GET", "/marketplace/v1/public/" + ProductService.q(storeId) + "/media/fetch/"
                + ProductService.q(id) + "?entity=category&size=raw&all=true", null, null).path("content");
        // Null or absent content means the category has no images; any other non-array value is an
        // error, so the editor is not shown a partial gallery.
        if (content.isNull() || content.isMissingNode()) return List.of();
        if (!content.isArray()) throw new IOException("The category image could not be read. Try again before editing it.");
        List<JsonNode> images = new ArrayList<>();
        content.forEach(images::add);
        return List.copyOf(images);
    }

    @Override public MediaQueries.Media media(int page, String query, boolean picker) throws Exception {
        return media.media(page, query, picker);
    }

    @Override public JsonNode upload(ImageUpload file, boolean library, Consumer<String> progress) throws Exception {
        return media.upload(file, library, progress);
    }

    /**
     * Sends the edited fields over the category as it is now, with its revision, then applies the
     * image choice.
     */
    @Override public Saved save(CategoryDocument document) throws Exception {
        // A change refreshes the role from the server before anything is journalled.
        CloudStore store = access(true);
        // Only one category request may be journalled at a time; a leftover must be resumed or
        // cleared before another save.
        if (journal.load(RecoveryRecord.Kind.CATEGORY_SETUP) != null)
            throw new IOException("A previous category request needs review. Check it in Categories first.");
        // A new category merges over its original data. An existing one is read again, so the
        // edits are laid over the server's current copy and not the copy first opened.
        JsonNode current = document.creating() ? document.original.data()
                : request(store, "GET", base() + "/" + ProductService.q(document.original.id()), null, null).path("category");
        ObjectNode request = document.request(current);
        // Validation runs before the journal, so an invalid body is never recorded or sent.
        CategoryDocument.validate(request.path("body"));
        if (!document.creating()) {
            ((ObjectNode) request.path("body")).put("id", Long.parseLong(document.original.id()));
            // The revision of the copy just read goes with the update, so the body names the
            // version it was built on.
            if (current.has("revision")) ((ObjectNode) request.path("body")).set("revision", current.get("revision"));
        }
        return send(store, journal.prepare(RecoveryRecord.Kind.CATEGORY_SETUP, request));
    }

    /** Deletes the category only while it is still as the user saw it. */
    @Override public Saved delete(CategoryRecord category) throws Exception {
        // Delete also refreshes the role and refuses while a journalled request is pending.
        CloudStore store = access(true);
        if (journal.load(RecoveryRecord.Kind.CATEGORY_SETUP) != null)
            throw new IOException("A previous category request needs review. Check it in Categories first.");
        JsonNode current;
        try {
            current = request(store, "GET", base() + "/" + ProductService.q(category.id()), null, null).path("category");
        } catch (ApiException missing) {
            if (missing.status == 404) throw new IOException("This category is no longer available. Refresh Categories.");
            throw missing;
        }
        // Both the editable fields and the revision must equal what the user opened. A rename
        // elsewhere, or only a new revision, refuses the delete.
        if (!CategoryDocument.fields(current).equals(CategoryDocument.fields(category.data()))
                || !current.path("revision").equals(category.data().path("revision")))
            throw new IOException("This category changed after it was opened. Refresh before deleting it.");
        // The payload carries the mode, the id, and as baseline the fields the check above
        // compared.
        ObjectNode request = Json.MAPPER.createObjectNode().put("mode", "delete").put("id", category.id());
        request.set("baseline", CategoryDocument.fields(current));
        return send(store, journal.prepare(RecoveryRecord.Kind.CATEGORY_SETUP, request));
    }

    @Override public Recovery pending() throws Exception {
        RecoveryRecord record = journal.load(RecoveryRecord.Kind.CATEGORY_SETUP);
        // Returns null when nothing is pending. A completed record reports the id from its result,
        // such as the server id of a new category; an unfinished one reports the id in its
        // payload.
        return record == null ? null : new Recovery(record.payload(), record.sent(), record.complete(),
                record.complete() ? Json.text(record.result(), "id") : Json.text(record.payload(), "id"));
    }

    @Override public Saved resume() throws Exception {
        // The journal is read before the role, so a missing record fails without a server call.
        RecoveryRecord record = journal.load(RecoveryRecord.Kind.CATEGORY_SETUP);
        if (record == null) throw new IOException("No saved category request needs checking.");
        CloudStore store = access(true);
        // Completed records only need finish to apply their images and clear the journal.
        if (record.complete()) return finish(store, record);
        // A record marked sent but not complete may have reached the server, so it is never
        // replayed here; the user reviews it and calls clearReviewed.
        if (record.sent())
            throw new IOException("The previous category request may have completed. Review the current category before "
                    + "clearing the saved request; it will not be repeated automatically.");
        // A record prepared but never sent is sent now.
        return send(store, record);
    }

    @Override public void clearReviewed() throws Exception {
        journal.acknowledge(RecoveryRecord.Kind.CATEGORY_SETUP);
    }

    private Saved send(CloudStore store, RecoveryRecord record) throws Exception {
        JsonNode request = record.payload();
        String mode = Json.text(request, "mode");
        // The mode is checked again because the payload may come from a journal file written
        // before.
        if (!List.of("create", "update", "delete").contains(mode)) throw new IOException("The saved category action is invalid.");
        // The record is moved to the sending state before the request goes out; a record left in
        // that state is the case resume refuses to replay.
        RecoveryRecord sending = journal.sending(RecoveryRecord.Kind.CATEGORY_SETUP, record);
        JsonNode response;
        try {
            // Delete sends no body and no key. Create is a POST and update a PUT, both carrying
            // the body and the record's key, so a resume of an unsent record uses the same key.
            response = "delete".equals(mode)
                    ? request(store, "DELETE", base() + "/" + ProductService.q(Json.text(request, "id")), null, null)
                    : request(store, "create".equals(mode) ? "POST" : "PUT", base(), request.path("body"), record.key());
        } catch (ApiException refused) {
            // A definitive refusal means nothing changed, so the record is dropped. Any other
            // failure leaves it in sending for review.
            if (refused.definitive()) journal.acknowledge(RecoveryRecord.Kind.CATEGORY_SETUP);
            throw refused;
        }
        ObjectNode result = Json.MAPPER.createObjectNode();
        if ("delete".equals(mode)) result.put("id", Json.text(request, "id")).put("deleted", true);
        else {
            JsonNode category = response.path("category");
            // Without an id in the answer the outcome is unknown and the record stays in sending.
            // For a create, the message names the category so the user can search for it.
            if (Json.text(category, "id").isBlank()) {
                if ("create".equals(mode))
                    throw new IOException("We couldn't confirm this category was created. Search Categories for \u201c"
                            + Json.text(request.path("body"), "name") + "\u201d.");
                throw new IOException("The category result was not confirmed. Check the saved request before trying again.");
            }
            result.put("id", Json.text(category, "id")).set("category", category);
        }
        // The confirmed result is stored in the journal before images are handled, so a failure in
        // finish can be resumed without sending the save again.
        return finish(store, journal.complete(RecoveryRecord.Kind.CATEGORY_SETUP, sending, result));
    }

    /** Applies the image choice of a confirmed save, then clears the journal. */
    private Saved finish(CloudStore store, RecoveryRecord record) throws Exception {
        JsonNode result = record.result(), request = record.payload();
        boolean deleted = result.path("deleted").asBoolean(false);
        // Deletes and saves get different notices; deleted comes from the result written in send.
        String notice = deleted ? "Category deleted. Its products have been kept." : "Category saved.";
        String media = "/marketplace/v1/storage/" + ProductService.q(storeId) + "/media";
        try {
            // New images are attached to the id the server returned, which for a create is the new
            // category's id; each media id is parsed to a number.
            if (!request.path("additions").isEmpty()) {
                ObjectNode attach = Json.MAPPER.createObjectNode().put("entity", "category")
                        .put("entity_id", Json.text(result, "id"));
                ArrayNode ids = attach.putArray("media_ids");
                request.path("additions").forEach(id -> ids.add(Long.parseLong(id.asText())));
                request(store, "PUT", media + "/attach", attach, null);
            }
            // Removals go to the media delete endpoint as a JSON array of numeric ids.
            if (!request.path("removals").isEmpty()) {
                ArrayNode ids = Json.MAPPER.createArrayNode();
                request.path("removals").forEach(id -> ids.add(Long.parseLong(id.asText())));
                request(store, "DELETE", media + "/delete", ids, null);
            }
        } catch (Exception image) {
            notice = "Category saved. Its image needs review: " + image.getMessage();
        }
        // Acknowledging removes the record, which lets the next save or delete start.
        journal.acknowledge(RecoveryRecord.Kind.CATEGORY_SETUP);
        // For a delete, the result has no category, so the record is built from a missing node;
        // the thumbnail is left empty.
        return new Saved(new CategoryRecord(result.path("category"), ""), notice, true, deleted);
    }
}
