/*
 * Talks to the cloud API for one store's product catalogue, product setup and media library. Reads
 * check the role with readAccess. Changes call access, which always refreshes the role from the
 * server. A product save or delete refuses while a PRODUCT_SETUP record exists. It is then
 * prepared, marked sending, sent, and completed with the confirmed id; finish attaches and removes
 * images and acknowledges the record. An upload uses its own PRODUCT_MEDIA record around three
 * steps: reserve an address, put the bytes, confirm. The request helper returns the whole
 * response, so each caller reads the data path itself.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Cloud product catalogue, product setup and media library of one store. A product save or delete
 * is journalled before it is sent, so an answer lost on the way is checked from Products instead
 * of being sent twice.
 */
final class ProductService {
    /**
     * Page size for both product search and the image library.
     */
    private static final int PAGE_SIZE = 24;

    /**
     * The product id and the message shown to the user after a save or delete.
     */
    record Saved(String id, String notice) {}

    /** An inspected image file to add to the library. */
    record Upload(Path file, String ext, String contentType, int width, int height, long size) {}

    /** A sent request whose result is unknown; id is the product it concerns. */
    static final class ReviewRequired extends IOException {
        /**
         * Lets the caller open the product whose earlier request needs review.
         */
        final String id;

        ReviewRequired(String id, String message) {
            super(message);
            this.id = id;
        }
    }

    /**
     * These fields are package-visible, so other classes in the package can use the same API
     * client, session and journal.
     */
    final AlnoMexApi api;
    final SessionAccess session;
    final CommandJournal journal;
    private final String storeId;

    ProductService(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore local) throws IOException {
        this.api = api;
        this.session = session;
        this.storeId = store.id();
        // The journal key is the recovery directory, environment, actor and store, so pending
        // records are looked up under that combination.
        journal = new CommandJournal(local.recoveryDirectory(), api.environment(), session.actor(), store.id());
    }

    /** Encodes one path or query value. */
    static String q(String value) {
        // URLEncoder uses form encoding; for example, "a b/c" becomes "a+b%2Fc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private String base() { return "/marketplace/v1/stores/" + q(storeId); }

    String media() { return "/marketplace/v1/storage/" + q(storeId) + "/media"; }

    /**
     * A catalogue read uses the cached role and needs the Products permission.
     */
    SessionAccess.Context catalogueAccess() throws Exception {
        return readAccess(false, false);
    }

    /** refresh re-reads the role from the server; library asks for Media Library instead of Products. */
    SessionAccess.Context readAccess(boolean refresh, boolean library) throws Exception {
        SessionAccess.Context context = refresh ? session.refresh(storeId) : session.read(storeId);
        // With library true only mediaLibrary is checked, otherwise only products.
        if (library ? !context.access().mediaLibrary() : !context.access().products())
            throw new ApiException(403, library ? "Your role does not include Media Library."
                    : "Your role does not include Products.");
        return context;
    }

    /**
     * Access for a change: products for product setup, library for the Media Library, neither for
     * adding product images.
     */
    SessionAccess.Context access(boolean products, boolean library) throws Exception {
        // Every change re-reads the role from the server first.
        SessionAccess.Context context = session.refresh(storeId);
        // The cases: products alone needs editProducts; library alone needs mediaLibrary; both
        // need both; neither needs productImages.
        if (products && !context.access().editProducts())
            throw new ApiException(403, "Your role does not permit product changes.");
        if (library && !context.access().mediaLibrary())
            throw new ApiException(403, "Your role does not include Media Library.");
        if (!products && !library && !context.access().productImages())
            throw new ApiException(403, "Your role does not permit product changes.");
        return context;
    }

    JsonNode request(CloudStore store, String method, String path, JsonNode body, String key) throws Exception {
        return api.request(method, path, store.token(), body == null ? null : Json.MAPPER.writeValueAsBytes(body), key);
    }

    JsonNode list(CloudStore store, int page, String filter, Map<String, String> filters) throws Exception {
        // For example, page 1, filter " tea " and filters {status: active} build
        // products/search?page=1&size=24&q=tea&status=active&sortField=title&sortDir=asc.
        StringBuilder path = new StringBuilder(base()).append("/products/search?page=").append(page)
                .append("&size=").append(PAGE_SIZE).append("&q=").append(q(filter == null ? "" : filter.trim()));
        // Null filters count as none, and a filter with a null or blank value is not sent.
        Map<String, String> chosen = filters == null ? Map.of() : filters;
        chosen.forEach((key, value) -> {
            if (value != null && !value.isBlank()) path.append('&').append(q(key)).append('=').append(q(value));
        });
        // The default sort by title is added only when the caller has no sortField key.
        if (!chosen.containsKey("sortField")) path.append("&sortField=title&sortDir=asc");
        JsonNode data = request(store, "GET", path.toString(), null, null).path("data");
        if (!data.path("content").isArray()) throw new IOException("The catalogue could not be read.");
        return data;
    }

    /** The detail response: the product and the editor's choices. Id "0" reads only the choices. */
    JsonNode detail(CloudStore store, String id) throws Exception {
        JsonNode data = request(store, "GET", base() + "/products/" + q(id), null, null).path("data");
        // The data must be an object; apart from id "0", it must also hold a product object.
        if (!data.isObject() || !"0".equals(id) && !data.path("product").isObject())
            throw new IOException("The full product could not be read.");
        return data;
    }

    List<JsonNode> gallery(CloudStore store, String id) throws Exception {
        // Unlike the other reads here, the content sits under data.
        JsonNode content = request(store, "GET", "/marketplace/v1/public/" + q(storeId) + "/media/fetch/" + q(id)
                + "?entity=product&size=raw&all=true", null, null).path("data").path("content");
        // Null content means the product has no images; any other non-array is an error, so a
        // partial gallery is never edited.
        if (content.isNull()) return List.of();
        if (!content.isArray()) throw new IOException("The product images could not be read. Refresh before editing images.");
        List<JsonNode> images = new ArrayList<>();
        content.forEach(images::add);
        return List.copyOf(images);
    }

    /**
     * A product opens without its images only when the image read failed on its own; a refused
     * sign-in or role stops the whole read.
     */
    static void requireOptionalImageFailure(IOException failure) throws IOException {
        Throwable cause = failure;
        // Returns normally for any other failure, so the caller can open the product without
        // images; a 401 or 403 is rethrown.
        if (cause instanceof ApiException api && Set.of(401, 403).contains(api.status)) throw failure;
    }

    JsonNode library(CloudStore store, int page, String filter) throws Exception {
        // Library pages list images only, newest first, 24 per page.
        JsonNode data = request(store, "GET", media() + "/library?mediaType=image&size=" + PAGE_SIZE
                + "&sortField=created_at&sortDir=desc&page=" + page + "&q=" + q(filter == null ? "" : filter.trim()),
                null, null).path("data");
        if (!data.path("content").isArray()) throw new IOException("The image library could not be read.");
        return data;
    }

    /**
     * Adds an image to the Media Library: reserve an upload address, send the bytes there, then
     * confirm the upload. library is false when the image is added for a product's gallery.
     */
    JsonNode upload(Upload image, boolean library, Consumer<String> progress) throws Exception {
        // With library false the role needs productImages, for an image added to a product's
        // gallery.
        SessionAccess.Context context = access(false, library);
        RecoveryRecord previous = journal.load(RecoveryRecord.Kind.PRODUCT_MEDIA);
        // A leftover media record means an earlier upload was never confirmed. It is cleared and
        // this call fails once, so the user checks the library; the next call proceeds.
        if (previous != null) {
            journal.acknowledge(RecoveryRecord.Kind.PRODUCT_MEDIA);
            throw new IOException("We couldn't confirm this upload. Check the library before uploading this image again.");
        }
        progress.accept("Preparing upload…");
        // Only the file name is sent, not its full path.
        String name = image.file().getFileName().toString();
        JsonNode reserved = request(context.store(), "GET", media() + "/library/get-upload-signed-url?filename=" + q(name)
                + "&contentType=" + q(image.contentType()) + "&ext=" + q(image.ext()) + "&size=" + image.size()
                + "&width=" + image.width() + "&height=" + image.height(), null, null).path("data");
        // The media id is read from mediaId, falling back to media_id.
        String mediaId = Json.text(reserved, "mediaId", Json.text(reserved, "media_id"));
        URI target;
        try {
            target = URI.create(Json.text(reserved, "url"));
        } catch (IllegalArgumentException invalid) {
            target = null;
        }
        // A blank id, an unreadable address, or a scheme other than http or https stops the upload
        // before any bytes are sent.
        if (mediaId.isBlank() || target == null || target.getScheme() == null
                || !Set.of("http", "https").contains(target.getScheme()))
            throw new IOException("The upload address could not be verified.");
        // The upload is journalled and marked sending before the bytes go out, so a crash leaves a
        // record the next upload reports.
        RecoveryRecord command = journal.prepare(RecoveryRecord.Kind.PRODUCT_MEDIA,
                Json.MAPPER.createObjectNode().put("media_id", mediaId).put("file_name", name));
        command = journal.sending(RecoveryRecord.Kind.PRODUCT_MEDIA, command);
        progress.accept("Uploading image…");
        // The bytes are PUT straight to the reserved address with the file's content type,
        // streamed from the file.
        int status = api.sendUpload(HttpRequest.newBuilder(target).header("Content-Type", image.contentType())
                .PUT(HttpRequest.BodyPublishers.ofFile(image.file())).build());
        // A non-2xx status means the file was not stored, so the record is dropped.
        if (status < 200 || status > 299) {
            journal.acknowledge(RecoveryRecord.Kind.PRODUCT_MEDIA);
            throw new IOException("Upload failed. The image was not added to the library (" + status + ").");
        }
        progress.accept("Confirming upload…");
        JsonNode confirmed;
        try {
            // If confirmation fails after a successful upload, the record stays in the journal, so
            // the next upload asks the user to check the library.
            confirmed = request(context.store(), "PUT", media() + "/update-upload-status?mediaId=" + q(mediaId)
                    + "&status=success", null, null).path("data").path("media");
        } catch (IOException | InterruptedException unconfirmed) {
            throw new IOException("The image uploaded, but we couldn't confirm it in your library. "
                    + "Refresh the library before uploading it again.", unconfirmed);
        }
        // Completed and acknowledged at once, since an upload has no further steps.
        journal.complete(RecoveryRecord.Kind.PRODUCT_MEDIA, command, confirmed);
        journal.acknowledge(RecoveryRecord.Kind.PRODUCT_MEDIA);
        return confirmed;
    }

    /**
     * Saves the draft against the product as it is now. The request is journalled first with the
     * image changes it carries; a refused request is dropped from the journal, while a request
     * that may have arrived stays there for review.
     */
    Saved save(ProductDocument document) throws Exception {
        // The image changes are checked before any role check or request.
        document.requireSafeImageChanges();
        SessionAccess.Context context = access(true, false);
        if (journal.load(RecoveryRecord.Kind.PRODUCT_SETUP) != null)
            throw new IOException("A previous product save needs review. Return to Products and check the saved request first.");
        // On the basic contract the image count after the save is gallery minus removals plus
        // additions. For example, 1 − 1 + 1 = 1 passes, while 1 − 0 + 1 = 2 is refused.
        boolean basic = "basic".equals(context.store().profile().contractType());
        if (basic && document.gallery.size() - document.removals.size() + document.additions.size() > 1)
            throw new IllegalArgumentException("Your current plan supports one product image. Select one image to continue.");
        // A new product merges over its source; an existing one is read again, so edits apply to
        // the server's current copy.
        JsonNode current = document.creating ? document.source : detail(context.store(), document.id()).path("product");
        // Every image to remove must still be attached, read fresh from the server; otherwise the
        // save stops before anything is journalled.
        if (!document.removals.isEmpty()) {
            Set<String> attached = new java.util.HashSet<>();
            gallery(context.store(), document.id()).forEach(image -> attached.add(Json.text(image, "media_id")));
            if (!attached.containsAll(document.removals))
                throw new IllegalArgumentException("The gallery changed elsewhere. Reopen the product before removing images.");
        }
        // The merge receives the role's access and the basic flag.
        ObjectNode body = document.merge(current, context.access(), basic);
        if (!document.creating) body.put("id", Long.parseLong(document.id()));
        // The journalled payload holds everything resume and finish need: mode, id, body and the
        // image changes.
        ObjectNode payload = Json.MAPPER.createObjectNode().put("mode", document.creating ? "create" : "update")
                .put("id", document.id());
        payload.set("body", body);
        // Only the media ids of the additions are recorded.
        payload.set("additions", strings(document.additions.keySet()));
        payload.set("removals", strings(document.removals));
        return send(context, journal.prepare(RecoveryRecord.Kind.PRODUCT_SETUP, payload));
    }

    /** Deletes a product only while it is still the one the user looked at. */
    Saved delete(String id, JsonNode contentRevision) throws Exception {
        SessionAccess.Context context = access(true, false);
        if (journal.load(RecoveryRecord.Kind.PRODUCT_SETUP) != null)
            throw new IOException("Check the previous product request before deleting another product.");
        JsonNode current = detail(context.store(), id).path("product");
        // Both the current product and the revision the user opened go through
        // ProductDocument.payload before comparison, so only what that payload keeps can block the
        // delete.
        if (!ProductDocument.same(ProductDocument.payload(current, true), ProductDocument.payload(contentRevision, true)))
            throw new IllegalArgumentException("This product changed after you opened it. Refresh and review it before deleting.");
        ObjectNode payload = Json.MAPPER.createObjectNode().put("mode", "delete").put("id", id);
        return send(context, journal.prepare(RecoveryRecord.Kind.PRODUCT_SETUP, payload));
    }

    /**
     * Finishes the journalled request: a confirmed one completes its images, one never sent is
     * sent now, and one that was sent without an answer is left for the user to review.
     */
    Saved resume() throws Exception {
        // The journal is read before the role, so a missing record fails without a server call.
        RecoveryRecord record = journal.load(RecoveryRecord.Kind.PRODUCT_SETUP);
        if (record == null) throw new IOException("No saved product request needs checking.");
        SessionAccess.Context context = access(true, false);
        // A completed record only needs its images applied.
        if (record.complete()) return finish(context, record);
        // A record that was sent but not confirmed is never replayed. ReviewRequired carries the
        // product id so the caller can open it; clearReviewed drops the record afterwards.
        if (record.sent()) {
            String mode = Json.text(record.payload(), "mode");
            throw new ReviewRequired(Json.text(record.payload(), "id"), "The previous " + mode + " may have completed. "
                    + "Review the current product before starting another change; it will not be sent again automatically.");
        }
        // A record prepared but never sent is sent now with its stored key.
        return send(context, record);
    }

    void clearReviewed() throws Exception {
        journal.acknowledge(RecoveryRecord.Kind.PRODUCT_SETUP);
    }

    private Saved send(SessionAccess.Context context, RecoveryRecord record) throws Exception {
        JsonNode payload = record.payload();
        String mode = Json.text(payload, "mode");
        // The record is marked sending before the request, so a lost answer leaves it for review.
        RecoveryRecord sending = journal.sending(RecoveryRecord.Kind.PRODUCT_SETUP, record);
        JsonNode response;
        try {
            response = "delete".equals(mode)
                    ? request(context.store(), "DELETE", base() + "/products/" + q(Json.text(payload, "id")), null, null)
                    : request(context.store(), "create".equals(mode) ? "POST" : "PUT", base() + "/products",
                    payload.path("body"), record.key());
        } catch (ApiException refused) {
            // A refused request changed nothing, so it is not kept for review.
            if (refused.definitive()) journal.acknowledge(RecoveryRecord.Kind.PRODUCT_SETUP);
            throw refused;
        }
        // For a delete the id comes from the payload; otherwise it must come back in data.product.
        String id = "delete".equals(mode) ? Json.text(payload, "id")
                : Json.text(response.path("data").path("product"), "id");
        // Without a confirmed id the record stays in sending, so resume later throws
        // ReviewRequired instead of resending.
        if (id.isBlank()) throw new IOException("The product result is not confirmed. Check the saved request from Products.");
        // The confirmed id is written to the journal before images are touched, so a failure in
        // finish can be resumed without repeating the save.
        return finish(context, journal.complete(RecoveryRecord.Kind.PRODUCT_SETUP, sending,
                Json.MAPPER.createObjectNode().put("id", id)));
    }

    /** Applies the image changes of a confirmed save, then clears the journal. */
    private Saved finish(SessionAccess.Context context, RecoveryRecord record) throws Exception {
        String id = Json.text(record.result(), "id");
        JsonNode payload = record.payload();
        String notice = "delete".equals(Json.text(payload, "mode")) ? "Product removed from the catalogue." : "Product saved.";
        try {
            // Additions are attached to the confirmed id, which for a create is the new product's
            // id.
            if (!payload.path("additions").isEmpty()) {
                ObjectNode attach = Json.MAPPER.createObjectNode().put("entity", "product").put("entity_id", id);
                ArrayNode ids = attach.putArray("media_ids");
                payload.path("additions").forEach(media -> ids.add(Long.parseLong(media.asText())));
                request(context.store(), "PUT", media() + "/attach", attach, null);
            }
            // Removals go to the media delete endpoint as a JSON array of numeric ids.
            if (!payload.path("removals").isEmpty()) {
                ArrayNode ids = Json.MAPPER.createArrayNode();
                payload.path("removals").forEach(media -> ids.add(Long.parseLong(media.asText())));
                request(context.store(), "DELETE", media() + "/delete", ids, null);
            }
        } catch (Exception images) {
            // An image failure leaves the confirmed save in place and only changes the notice.
            notice = "Product saved. Images need review: " + images.getMessage();
        }
        // Acknowledging clears the record so another product change can start.
        journal.acknowledge(RecoveryRecord.Kind.PRODUCT_SETUP);
        return new Saved(id, notice);
    }

    /**
     * Copies the strings into a JSON array in iteration order.
     */
    private static ArrayNode strings(Iterable<String> values) {
        ArrayNode result = Json.MAPPER.createArrayNode();
        values.forEach(result::add);
        return result;
    }
}
