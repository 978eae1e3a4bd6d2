/*
 * Records retail returns for a store through the cloud API, guarding each refund submission with a
 * local command journal of kind RETURN. submit writes the command to the journal before the POST
 * and completes it with the server result; if the outcome is unknown, the entry stays pending.
 * canMatch and confirmRecorded then reconcile that pending entry against return records reloaded
 * from the server, and acknowledge clears it once resolved. Only one return can be in flight per
 * journal, since submit refuses while any entry exists.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.retail.application.ReturnOperations;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.time.Instant;
import java.util.Set;

final class PosReturnsService implements ReturnOperations {
    private final AlnoMexApi api;
    private final SessionAccess session;
    private final CloudStore store;
    private final LocalStore local;

    PosReturnsService(AlnoMexApi api, SessionAccess session,
                      CloudStore store, LocalStore local) {
        this.api = api;
        this.session = session;
        this.store = store;
        this.local = local;
    }

    /**
     * Base path for the store's marketplace endpoints, with the store id passed through
     * ProductService.q.
     */
    private String root() {
        return "/marketplace/v1/stores/" + ProductService.q(store.id());
    }

    /**
     * A new journal is opened on each call, scoped by recovery directory, API recovery scope,
     * session actor and store id, so the state lives on disk rather than in this object.
     */
    private CommandJournal journal() throws IOException {
        return new CommandJournal(local.recoveryDirectory(), api.recoveryScope(),
                session.actor(), store.id());
    }

    @Override
    public RecoveryRecord pending() throws IOException {
        return journal().load(RecoveryRecord.Kind.RETURN);
    }

    @Override
    public Loaded load(String identifier) throws Exception {
        return load(identifier, false);
    }

    /**
     * Recovery reloads refresh the session before reading, while normal loads use the current
     * context. Either path requires Retail POS access, resolves the identifier to an order id, and
     * then fetches that order's returns, failing if they are not an array.
     */
    private Loaded load(String identifier, boolean recovery) throws Exception {
        SessionAccess.Context context = recovery
                ? session.refresh(store.id()) : session.read(store.id());
        if (!context.access().retail()) throw new ApiException(403,
                "Your role does not allow Retail POS.");
        JsonNode order = api.request("GET", root() + "/orders/"
                        + ProductService.q(identifier), context.store().token(), null, null)
                .path("data").path("order");
        if (order.path("id").asText().isBlank())
            throw new IOException("No order matches that ID or reference.");
        JsonNode records = api.request("GET", root() + "/orders/"
                        + order.path("id").asText() + "/returns", context.store().token(),
                null, null).path("data");
        if (!records.isArray()) throw new IOException(
                "Prior returns could not be read. Refresh before choosing quantities.");
        return new Loaded(CloudRetail.context(context), order, records);
    }

    @Override
    public JsonNode submit(String orderId, ObjectNode payload) throws Exception {
        CommandJournal journal = journal();
        // Any existing entry, complete or not, blocks a new refund until it is reviewed and
        // acknowledged.
        RecoveryRecord prior = journal.load(RecoveryRecord.Kind.RETURN);
        if (prior != null) {
            if (prior.complete()) throw new IOException("Return #"
                    + prior.result().path("id").asText()
                    + " was already saved. Reopen Returns and finish reviewing that result first.");
            throw new IOException("An earlier return has an unconfirmed result. "
                    + "Check its return records before recording another refund.");
        }
        SessionAccess.Context context = session.refresh(store.id());
        if (!context.access().retail()) throw new ApiException(403,
                "Your role does not allow Retail POS.");
        // Stores the order id, the creation time and a deep copy of the payload, so canMatch later
        // compares against exactly what was sent.
        ObjectNode saved = Json.MAPPER.createObjectNode()
                .put("order_id", orderId).put("created_at", Instant.now().toString());
        saved.set("body", payload.deepCopy());
        // prepare and then sending mark the command as in flight before the request, so a crash or
        // lost response leaves a pending entry.
        RecoveryRecord command = journal.prepare(RecoveryRecord.Kind.RETURN, saved);
        journal.sending(RecoveryRecord.Kind.RETURN, command);
        try {
            JsonNode result = api.request("POST", root() + "/orders/"
                            + ProductService.q(orderId) + "/returns", context.store().token(),
                    Json.MAPPER.writeValueAsBytes(payload), null).path("data");
            // A success response without an object carrying an id is treated as unconfirmed and
            // thrown as IOException, which leaves the entry pending.
            if (!result.isObject() || result.path("id").asText().isBlank())
                throw new IOException("The return result could not be confirmed. "
                        + "Check the original order's returns.");
            journal.complete(RecoveryRecord.Kind.RETURN, command, result);
            return result;
        } catch (ApiException ex) {
            // Definite rejections mean nothing was recorded, so the pending command can be cleared
            if (Set.of(400, 403, 404, 409, 412, 422).contains(ex.status))
                journal.acknowledge(RecoveryRecord.Kind.RETURN);
            // Other API statuses, and IOExceptions that this catch does not handle, keep the
            // pending entry so the result can be checked later.
            throw ex;
        }
    }

    @Override
    public void acknowledge() throws IOException {
        // Refuses to clear an entry whose result is still unconfirmed; a completed entry, or an
        // empty journal, is cleared.
        CommandJournal journal = journal();
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.RETURN);
        if (pending != null && !pending.complete()) {
            throw new IOException("Check the original return result before "
                    + "dismissing this request.");
        }
        journal.acknowledge(RecoveryRecord.Kind.RETURN);
    }

    @Override
    public boolean canMatch(String orderId, JsonNode record) throws IOException {
        // Matches only an incomplete pending entry for the same order. Notes must be equal, item
        // counts must be equal, and every sent item must appear in the record with the same
        // order_item_id, qty, reason and condition.
        RecoveryRecord pending = pending();
        if (pending == null || pending.complete()
                || !orderId.equals(pending.payload().path("order_id").asText()))
            return false;
        JsonNode body = pending.payload().path("body");
        if (!body.path("notes").asText("").equals(record.path("notes").asText(""))
                || body.path("items").size() != record.path("items").size())
            return false;
        for (JsonNode wanted : body.path("items")) {
            boolean found = false;
            for (JsonNode item : record.path("items"))
                if (wanted.path("order_item_id").asText().equals(
                        item.path("order_item_id").asText())
                        && wanted.path("qty").asInt() == item.path("qty").asInt()
                        && wanted.path("reason").asText().equals(item.path("reason").asText())
                        && wanted.path("condition").asText().equals(item.path("condition").asText()))
                    found = true;
            if (!found) return false;
        }
        return true;
    }

    @Override
    public JsonNode confirmRecorded(String orderId, String recordId) throws Exception {
        // Reloads with a refreshed session and picks the record with the given id, taking the last
        // one if ids repeat. Only if canMatch accepts it is the pending entry marked complete with
        // that server record.
        Loaded latest = load(orderId, true);
        JsonNode record = null;
        for (JsonNode candidate : latest.records())
            if (recordId.equals(candidate.path("id").asText())) record = candidate;
        if (record == null || !canMatch(orderId, record))
            throw new IOException("This record does not match the pending "
                    + "return. Review the original order before continuing.");
        CommandJournal journal = journal();
        journal.complete(RecoveryRecord.Kind.RETURN, journal.load(RecoveryRecord.Kind.RETURN), record);
        return record;
    }
}
