/*
 * Loads and saves a store's receipt configuration through a store settings service and returns
 * snapshots of the access context, record ID and values. A read accepts object, null or missing
 * data and rejects any other shape. Saving rereads the current record and merges the caller's
 * original values and draft into it. It then creates or updates the record and writes the
 * confirmed result to the receipt cache under the generation taken before the reread.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;

final class ReceiptSettingsService {
    record Snapshot(SessionAccess.Context context, String id, ObjectNode values) {}
    private final StoreSettingsService store;

    ReceiptSettingsService(AlnoMexApi api, SessionAccess session, CloudStore selected) {
        store = new StoreSettingsService(api, session, selected);
    }
    /**
     * load reads with refresh off; reload refreshes access and forces refresh on the config read.
     */
    Snapshot load() throws Exception { var context = store.readAccess(true); return read(context, false); }
    Snapshot reload() throws Exception { return read(store.refreshAccess(true), true); }

    private Snapshot read(SessionAccess.Context context) throws Exception {
        return read(context, true);
    }

    private Snapshot read(SessionAccess.Context context, boolean refresh) throws Exception {
        var envelope = store.api.receiptConfigEnvelope(context.store(), refresh);
        var raw = envelope.path("data");
        if (!(raw.isObject() || raw.isNull() || raw.isMissingNode())) {
            throw new IOException("Receipt settings could not be read. Reload before saving.");
        }
        var id = Json.text(envelope, "id", Json.text(raw, "id"));
        // A non-empty record without an ID is refused, since save treats a blank ID as "no record
        // yet" and would create a duplicate.
        if (raw.isObject() && !raw.isEmpty() && id.isBlank()) {
            throw new IOException("The saved receipt settings have no record ID. Reload or open the web settings.");
        }
        return new Snapshot(context, id, CloudReceiptConfig.values(raw, context.store()));
    }

    Snapshot save(Snapshot expected, ObjectNode draft) throws Exception {
        var cacheGeneration = store.api.receiptCache().generation();
        // The one-argument read always forces a refresh, so the merge works against the latest
        // server values.
        var fresh = read(store.access(true));
        var values = ReceiptConfig.merge(expected.values(), draft, fresh.values());
        // When the merge changes nothing and a record exists, the fresh snapshot is returned
        // without any request.
        if (values.equals(fresh.values()) && !fresh.id().isBlank()) return fresh;
        var payload = Json.MAPPER.createObjectNode()
                .put("parent_entity_type", "store")
                .put("parent_entity_id", store.storeId)
                .put("entity_type", "invoiceConfig");
        payload.putNull("entity_group");
        payload.set("data_map", values);
        // A blank ID means POST to save. Otherwise it is a PUT to update, with the ID parsed as a
        // long, so a non-numeric ID throws NumberFormatException.
        var create = fresh.id().isBlank();
        if (!create) payload.put("entity_id", Long.parseLong(fresh.id()));
        var response = store.request(fresh.context().store(), create ? "POST" : "PUT",
                store.base() + "/dynamic/invoiceConfig/data/" + (create ? "save" : "update"), payload);
        var id = Json.text(response, "id", Json.text(response.path("data"), "id"));
        // A response without an ID counts as unconfirmed, and nothing is cached.
        if (id.isBlank()) throw new IOException("The receipt settings save is unconfirmed. Reload before trying again.");
        var saved = response.path("data");
        // Values echoed back by the server are preferred; if the response has no data object, the
        // merged values are cached and returned.
        var savedValues = saved.isObject() ? CloudReceiptConfig.values(saved, fresh.context().store()) : values;
        store.api.receiptCache().saved(store.storeId,
                Json.MAPPER.createObjectNode().put("id", id).set("data", savedValues), cacheGeneration);
        return new Snapshot(fresh.context(), id, savedValues);
    }
}
