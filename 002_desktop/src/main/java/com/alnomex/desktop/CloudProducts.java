/*
 * Adapts `ProductService` to the product and media operations the screens use. Each read first
 * gets a session context through `catalogueAccess`, `readAccess` or `access`, calls the service
 * with that context's store, and wraps the result with the store profile and access. Saves,
 * deletes and resumes delegate to the service and map its results to this interface's `Saved`,
 * translating the review-required case. A pending product setup is read from the service's
 * recovery journal.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.media.application.ImageUpload;
import com.alnomex.desktop.features.media.application.MediaQueries;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.products.application.ProductQueries;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class CloudProducts implements ProductOperations {
    private final ProductService service;

    CloudProducts(ProductService service) {
        this.service = service;
    }

    /**
     * Pairs the store profile with the access from the same session context, so both describe one
     * store.
     */
    private static ProductQueries.Context context(SessionAccess.Context access) {
        return new ProductQueries.Context(access.store().profile(), access.access());
    }

    @Override
    public ProductQueries.Catalogue catalogue(
            int page,
            String filter,
            Map<String, String> filters) throws Exception {
        SessionAccess.Context access = service.catalogueAccess();
        return new ProductQueries.Catalogue(context(access),
                service.list(access.store(), page, filter, filters));
    }

    @Override
    public ProductQueries.Detail detail(String id, boolean refresh) throws Exception {
        SessionAccess.Context access = service.readAccess(refresh, false);
        JsonNode product = service.detail(access.store(), id);
        List<JsonNode> images = List.of();
        boolean gallery = true;
        if (!"0".equals(id)) {
            try {
                images = service.gallery(access.store(), id);
            } catch (IOException optional) {
                ProductService.requireOptionalImageFailure(optional);
                gallery = false;
            }
        }
        return new ProductQueries.Detail(context(access),
                new ProductDocument(product, images, "0".equals(id), gallery));
    }

    @Override
    public Map<String, String> images(List<ProductCard> products) throws Exception {
        SessionAccess.Context access = service.catalogueAccess();
        return service.api.images(access.store(), products);
    }

    /**
     * Extras are read from the detail of the new-product id "0", so they come without loading any
     * real product.
     */
    @Override
    public JsonNode extras() throws Exception {
        SessionAccess.Context access = service.readAccess(false, false);
        return service.detail(access.store(), "0").path("extras");
    }

    @Override
    public MediaQueries.Media media(
            int page,
            String filter,
            boolean refresh) throws Exception {
        // `readAccess` receives `refresh` and its negation, so exactly one of its two flags is set
        // on every call.
        SessionAccess.Context access = service.readAccess(refresh, !refresh);
        return new MediaQueries.Media(access.store().profile(),
                service.library(access.store(), page, filter));
    }

    @Override
    public JsonNode relatedProducts(int page, String filter) throws Exception {
        // Related-product lookups always pass true as the first `readAccess` flag and sort by
        // title ascending, whatever the caller's filter.
        SessionAccess.Context access = service.readAccess(true, false);
        return service.list(access.store(), page, filter,
                Map.of("sortField", "title", "sortDir", "asc"));
    }

    @Override
    public JsonNode upload(
            ImageUpload image,
            boolean gallery,
            Consumer<String> progress) throws Exception {
        return service.upload(new ProductService.Upload(image.file(), image.ext(), image.contentType(),
                image.width(), image.height(), image.size()), gallery, progress);
    }

    /**
     * The media id must parse as a positive long; for example "abc" and "0" both fail with the
     * same message before any session access, and "17" is sent as the one-element JSON array [17].
     */
    @Override
    public void deleteLibraryImage(String mediaId) throws Exception {
        long id;
        try {
            id = Long.parseLong(mediaId);
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Choose a valid library image.");
        }
        if (id <= 0) {
            throw new IllegalArgumentException("Choose a valid library image.");
        }
        SessionAccess.Context access = service.access(false, true);
        service.request(access.store(), "DELETE", service.media() + "/delete",
                Json.MAPPER.createArrayNode().add(id), null);
    }

    @Override
    public Saved save(ProductDocument product) throws Exception {
        return saved(service.save(product));
    }

    @Override
    public Saved delete(String id, JsonNode contentRevision) throws Exception {
        return saved(service.delete(id, contentRevision));
    }

    /**
     * The service's `ReviewRequired` is rethrown as this interface's exception, with the same id
     * and message.
     */
    @Override
    public Saved resume() throws Exception {
        try {
            return saved(service.resume());
        } catch (ProductService.ReviewRequired reviewRequired) {
            throw new ReviewRequired(reviewRequired.id, reviewRequired.getMessage());
        }
    }

    /**
     * Returns null when the journal holds no product setup record; otherwise it exposes the
     * record's payload, result and completion flag.
     */
    @Override
    public Recovery pending() throws Exception {
        RecoveryRecord record = service.journal.load(RecoveryRecord.Kind.PRODUCT_SETUP);
        return record == null
                ? null
                : new Recovery(record.payload(), record.result(), record.complete());
    }

    @Override
    public void clearReviewed() throws Exception {
        service.clearReviewed();
    }

    private static Saved saved(ProductService.Saved value) {
        return new Saved(value.id(), value.notice());
    }
}
