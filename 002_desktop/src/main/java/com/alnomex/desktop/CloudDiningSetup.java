/*
 * Reads, creates, updates and deletes dining tables and areas of one store through the marketplace
 * API, refreshing access before most calls. A write goes through three steps in order. command
 * builds the JSON payload. prepare refuses it while an earlier journal entry exists, then stores
 * the new one. send marks the entry as sending, issues the request with its key, and acknowledges
 * it only on a confirmed result. That journal entry is the state shared between calls:
 * checkRequest sends it again, pending reports it, and clearReviewed discards it. The instance
 * methods that touch the journal are synchronized, so two writes cannot both pass the single-entry
 * check.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.SessionAccess.Context;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.dining.application.DiningSetupOperations;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloud Tables & areas. Every write is saved in the command journal with its idempotency key
 * before it is sent, so a write whose outcome is unknown can be checked again with the same key
 * instead of being repeated.
 */
final class CloudDiningSetup implements DiningSetupOperations {
    /**
     * Every entry uses this one kind, so the journal holds at most one outstanding setup request
     * at a time.
     */
    private static final RecoveryRecord.Kind SETUP = RecoveryRecord.Kind.DINING_SETUP;

    private final AlnoMexApi api;
    private final SessionAccess session;
    private final String storeId;
    private final CommandJournal journal;

    CloudDiningSetup(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore local)
            throws IOException {
        this.api = api;
        this.session = session;
        storeId = store.id();
        // The journal is keyed by recovery directory, API environment, actor and store id.
        journal = new CommandJournal(local.recoveryDirectory(), api.environment(), session.actor(), storeId);
    }

    /** Access is refreshed on every call; a store without Tables & areas access gets 403. */
    private Context access() throws Exception {
        Context current = session.refresh(storeId);
        if (!new MerchantDiningAccess(current.access(), UsageMode.CLOUD)
                .allows(MerchantDiningAccess.Destination.TABLES)) {
            throw new ApiException(403, "Your current access does not include Tables & areas.");
        }
        return current;
    }

    /**
     * For a TABLE the path ends in /restaurant/tables; for an AREA it ends in
     * /restaurant/tables/locations.
     */
    private String path(DiningSetupRecord.Kind kind) {
        return "/marketplace/v1/stores/" + ProductService.q(storeId) + "/restaurant/tables"
                + (kind == DiningSetupRecord.Kind.AREA ? "/locations" : "");
    }

    @Override
    public synchronized Snapshot load() throws Exception {
        // The version is taken before fetching and checked after, so lists gathered while the
        // workspace changed are rejected instead of returned.
        long version = session.workspaceVersion();
        Context current = access();
        List<DiningSetupRecord> tables = new ArrayList<>(), areas = new ArrayList<>();
        for (JsonNode value : api.diningTables(current.store())) {
            tables.add(new DiningSetupRecord(DiningSetupRecord.Kind.TABLE, value));
        }
        for (JsonNode value : api.diningAreas(current.store())) {
            areas.add(new DiningSetupRecord(DiningSetupRecord.Kind.AREA, value));
        }
        session.requireCommandCurrent(current, version);
        // Tables and areas are changed by store managers only.
        return new Snapshot(current.store().profile(), current.access().management(), tables, areas,
                recovery(journal.load(SETUP)));
    }

    @Override
    public DiningSetupRecord detail(DiningSetupRecord.Kind kind, String id) throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        // Called only for its check, so a bad id fails before it is placed in a URL.
        DiningSetupRecord.positiveId(id);
        JsonNode data = api.request("GET", path(kind) + "/" + id, current.store().token(), null).path("data");
        // Rejects a response that is not an object or that carries a different id than the one
        // requested.
        if (!data.isObject() || !id.equals(data.path("id").asText())) {
            throw new IOException("The dining record could not be verified. Refresh and try again.");
        }
        session.requireCommandCurrent(current, version);
        return new DiningSetupRecord(kind, data);
    }

    @Override
    public synchronized Saved save(DiningSetupRecord record, ObjectNode fields) throws Exception {
        // Only create and update carry a body built from the edited fields; delete sends the
        // record alone.
        ObjectNode payload = command(record, record.creating() ? "create" : "update");
        payload.set("body", record.request(fields));
        return send(prepare(payload));
    }

    @Override
    public synchronized Saved delete(DiningSetupRecord record) throws Exception {
        // The id is checked before anything is journaled, so an invalid id never becomes a saved
        // request.
        DiningSetupRecord.positiveId(record.id());
        return send(prepare(command(record, "delete")));
    }

    @Override
    public synchronized Saved checkRequest() throws Exception {
        access();
        RecoveryRecord saved = journal.load(SETUP);
        if (saved == null) throw new IOException("There is no saved request to check.");
        // This skips prepare, so the blocking check does not stop the saved entry from being sent
        // itself.
        return send(saved);
    }

    @Override
    public synchronized Recovery pending() throws Exception {
        return recovery(journal.load(SETUP));
    }

    @Override
    public synchronized void clearReviewed() throws Exception {
        access();
        // Drops the entry without sending it; after this, new writes are allowed again.
        journal.acknowledge(SETUP);
    }

    private static ObjectNode command(DiningSetupRecord record, String action) {
        // Payload shape: kind, action, title and the unchanged record data, plus body for create
        // and update.
        ObjectNode payload = Json.MAPPER.createObjectNode()
                .put("kind", record.kind().name()).put("action", action).put("title", record.title());
        payload.set("record", record.data());
        return payload;
    }

    /** A saved request that is still unchecked blocks any other write. */
    private RecoveryRecord prepare(ObjectNode payload) throws Exception {
        access();
        if (journal.load(SETUP) != null) {
            throw new IOException("A saved Tables & areas request needs review. Check it before making other changes.");
        }
        // The entry is stored before any send, so a crash after this point leaves it available for
        // review.
        return journal.prepare(SETUP, payload);
    }

    private Saved send(RecoveryRecord saved) throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        JsonNode payload = saved.payload();
        // An unknown kind name makes valueOf throw, and that happens before the entry is marked as
        // sending.
        DiningSetupRecord.Kind kind = DiningSetupRecord.Kind.valueOf(payload.path("kind").asText());
        DiningSetupRecord original = new DiningSetupRecord(kind, payload.path("record"));
        String action = payload.path("action").asText();
        // A stale workspace aborts the write here, before the journal records a send attempt.
        session.requireCommandCurrent(current, version);
        // Marking the entry first means a timeout or crash during the request leaves a sign that
        // the server may have received it. The returned record supplies the idempotency key.
        RecoveryRecord sending = journal.sending(SETUP, saved);
        JsonNode result;
        try {
            result = switch (action) {
                // Create uses POST and update uses PUT, both on the collection path without an id.
                case "create", "update" -> api.request(action.equals("create") ? "POST" : "PUT", path(kind),
                        current.store().token(), Json.MAPPER.writeValueAsBytes(payload.path("body")),
                        sending.key()).path("data");
                case "delete" -> api.request("DELETE", path(kind) + "/" + original.id(),
                        current.store().token(), null, sending.key()).path("data");
                // This IOException is not an ApiException, so the entry is kept for review.
                default -> throw new IOException("The saved request is unreadable. Its original file has been kept.");
            };
        } catch (ApiException error) {
            // A request rejected before any earlier send reached the server cannot have changed
            // anything, so it is dropped; otherwise it stays for review.
            if (!saved.sent() && (error.status == 400 || error.status == 409 || error.status == 412
                    || error.status == 422)) {
                // Example: a first-time create rejected with 422 is removed here. The same 422 on
                // an entry that was already sent leaves the entry in place.
                journal.acknowledge(SETUP);
            }
            // The error reaches the caller in both cases.
            throw error;
        }
        boolean deleted = action.equals("delete");
        // Create and update must return an object with a non-blank id. Without one, the entry
        // stays unacknowledged. Delete needs no data back.
        if (!deleted && (!result.isObject() || result.path("id").asText().isBlank())) {
            throw new IOException("The saved change is not confirmed. Check the saved request again.");
        }
        // The entry is cleared only after a confirmed result.
        journal.acknowledge(SETUP);
        // For a delete, the record as it was before the delete is returned.
        return new Saved(deleted ? original : new DiningSetupRecord(kind, result), deleted);
    }

    private static Recovery recovery(RecoveryRecord saved) {
        if (saved == null) return null;
        String action = saved.payload().path("action").asText();
        // The action is capitalized for display, so "delete" becomes "Delete"; an empty action
        // stays empty.
        return new Recovery(action.isEmpty() ? action : Character.toUpperCase(action.charAt(0)) + action.substring(1),
                saved.payload().path("title").asText(), saved.sent());
    }
}
