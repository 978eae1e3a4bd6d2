/*
 * Loads the selected store's receipt settings into snapshots and saves edits by merging them three
 * ways against a freshly fetched copy, then sending a PUT that carries the fresh version. A
 * volatile flag marks that the stored state is no longer known after a merge conflict, an
 * unconfirmed save or an unexpected failure. Save refuses to run while the flag is set, and reload
 * resets it. Saves are synchronized, so only one runs at a time on an instance.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.features.settings.model.ReceiptSettingsDocument;
import com.alnomex.desktop.infrastructure.http.ApiException;

import java.io.IOException;
import java.util.Set;

/** Loads and saves the receipt settings document of the selected store. */
final class ReceiptSettingsService {
    /**
     * The values of the snapshot passed to save as expected are the merge base, while the id and
     * version sent come from the fresh read.
     */
    record Snapshot(SessionAccess.Context context, String id, long version, ObjectNode values) {}

    private final StoreSettingsService store;
    /**
     * Volatile so callers on other threads see the flag without taking the lock that save holds.
     */
    private volatile boolean reloadRequired;

    ReceiptSettingsService(AlnoMexApi api, SessionAccess session, CloudStore selected) {
        store = new StoreSettingsService(api, session, selected);
    }

    boolean reloadRequired() { return reloadRequired; }

    /**
     * Load passes refresh false to the envelope call and leaves the reload flag untouched.
     */
    Snapshot load() throws Exception { return read(store.readAccess(true), false); }

    Snapshot reload() throws Exception {
        Snapshot loaded = read(store.refreshAccess(true), true);
        reloadRequired = false;
        return loaded;
    }

    private Snapshot read(SessionAccess.Context context, boolean refresh) throws Exception {
        return snapshot(context, ReceiptSettingsDocument.read(store.api.receiptConfigEnvelope(context.store(), refresh)));
    }
    private static Snapshot snapshot(SessionAccess.Context context, ReceiptSettingsDocument document) {
        return new Snapshot(context, document.id(), document.version(), document.values());
    }

    synchronized Snapshot save(Snapshot expected, ObjectNode draft) throws Exception {
        if (reloadRequired) throw new IOException("The receipt settings save is unconfirmed. Reload before trying again.");
        ReceiptConfig.validate(draft);
        // Taken before the fresh read and handed to saved() after the PUT, so it reflects the
        // cache as it was when this save began.
        long cacheGeneration = store.api.receiptCache().generation();
        Snapshot fresh = read(store.access(true), true);
        ObjectNode values;
        // A conflicting edit surfaces as IllegalArgumentException, and the flag makes the next
        // save fail until a reload.
        try { values = ReceiptConfig.merge(expected.values(), draft, fresh.values()); }
        catch (IllegalArgumentException conflict) { reloadRequired = true; throw conflict; }
        // No request is sent when the merge changes nothing and a document already exists; a blank
        // id still forces a PUT to create it.
        if (values.equals(fresh.values()) && !fresh.id().isBlank()) return fresh;
        ObjectNode payload = ReceiptSettingsDocument.payload(values, fresh.version());
        try {
            JsonNode response = store.request(fresh.context().store(), "PUT",
                    store.base() + "/receipt-settings", payload);
            ReceiptSettingsDocument saved = ReceiptSettingsDocument.read(response);
            // This IOException is caught below, and since it is not an ApiException it sets the
            // reload flag.
            if (!saved.configured()) {
                throw new IOException("The receipt settings save is unconfirmed. Reload before trying again.");
            }
            store.api.receiptCache().saved(store.storeId, response, cacheGeneration);
            return snapshot(fresh.context(), saved);
        } catch (Exception failure) {
            // Only a rejected request leaves the stored settings known; anything else needs a reload.
            reloadRequired = !(failure instanceof ApiException apiFailure) || !Set.of(400, 401, 403, 412).contains(apiFailure.status);
            throw failure;
        }
    }
}
