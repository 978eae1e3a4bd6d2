/*
 * Adapts the cloud store-settings service to the settings screen's operations and remembers the
 * last session context that the service returned. `load`, `reload` and `save` each replace that
 * context and turn it into a `Snapshot` of the store profile, access, readable settings document
 * and storefront link. The logo and media-library calls depend on that remembered context. `logos`
 * loads it on demand, while `mediaLibrary` needs an earlier successful load. `runtimeContext` lets
 * an outside refresh update the context, but only after this object has loaded one itself.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;
import com.alnomex.desktop.features.settings.model.StoreSettingsDocument;

import java.io.IOException;
import java.util.List;

final class CloudStoreSettings implements StoreSettingsOperations {
    private final StoreSettingsService service; private final LocalStore local;
    /**
     * Stays null until the first successful load, reload or save. It is volatile so that a context
     * set by a runtime refresh on another thread is seen by the screen's calls.
     */
    private volatile SessionAccess.Context current;
    CloudStoreSettings(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore local) {
        service = new StoreSettingsService(api, session, store); this.local = local;
    }
    SessionAccess.Context cloudContext() { return current; }
    /**
     * Ignored before the first load, so a refresh arriving early cannot stand in for the state
     * that `load` reads from the service.
     */
    void runtimeContext(SessionAccess.Context context) {
        if (current != null) current = context;
    }
    /**
     * The settings document comes from the store's context JSON, and the website link carries
     * either a URL or the reason there is none.
     */
    static Snapshot snapshot(SessionAccess.Context context) {
        var website = StorefrontLinks.website(context.store());
        return new Snapshot(context.store().profile(), context.access(),
                StoreSettingsDocument.readable(context.store().context()),
                new StoreSettingsOperations.Website(website.url(), website.reason()));
    }
    /**
     * Both load and reload replace `current` only when the service call returns; a thrown
     * exception leaves the previous context in place.
     */
    @Override public Snapshot load() throws Exception { current = service.readAccess(false); return snapshot(current); }
    @Override public Snapshot reload() throws Exception { current = service.refreshAccess(false); return snapshot(current); }
    /**
     * The expected node travels with the draft so the service can compare against what the user
     * started from. The returned context becomes the new current one.
     */
    @Override public Snapshot save(StoreSettingsDocument.Group group, ObjectNode expected, ObjectNode draft) throws Exception {
        current = service.save(group, expected, draft); return snapshot(current);
    }
    @Override public List<JsonNode> logos() throws Exception {
        SessionAccess.Context context = current;
        // Loads on first use, so the logo list always has a store to read from.
        if (context == null) { load(); context = current; }
        return service.logos(context.store());
    }
    /**
     * Does not touch `current`, so a logo change appears in the snapshot only after the next load
     * or reload.
     */
    @Override public List<JsonNode> saveLogo(List<JsonNode> expected, String libraryId) throws Exception {
        return service.saveLogo(expected, libraryId);
    }
    /**
     * Each call builds a new product service for the current store, reusing the settings service's
     * API and session.
     */
    @Override public ProductOperations mediaLibrary() throws IOException {
        SessionAccess.Context context = current;
        if (context == null) throw new IOException("Open the store settings before choosing a logo.");
        return new CloudProducts(new ProductService(service.api, service.session, context.store(), local));
    }
}
