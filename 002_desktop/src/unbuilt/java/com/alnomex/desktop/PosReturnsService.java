/*
 * Records, sends and recovers refunds against store orders for the Retail POS. Each return is
 * written to a command journal before it is posted. The journal is built from the recovery
 * directory, API environment, signed-in actor and store. If the outcome of a send is unknown, that
 * record stays as a pending RETURN. While any record exists, submit refuses new returns. A
 * completed record is cleared with acknowledge. An unconfirmed one is first matched with canMatch
 * and then closed by confirmRecorded, using the returns the server lists for that order.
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
    private final AlnoMexApi api; private final SessionAccess session; private final CloudStore store; private final LocalStore local;
    PosReturnsService(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore local) { this.api = api; this.session = session; this.store = store; this.local = local; }
    private String root() { return "/marketplace/v1/stores/" + ProductService.q(store.id()); }
    private CommandJournal journal() throws IOException { return new CommandJournal(local.recoveryDirectory(), api.environment(), session.actor(), store.id()); }
    @Override public RecoveryRecord pending() throws IOException { return journal().load(RecoveryRecord.Kind.RETURN); }

    @Override public Loaded load(String identifier) throws Exception { return load(identifier, false); }
    /**
     * writeContext chooses session.refresh, which confirmRecorded uses, over session.read, which
     * the public load uses. The order is fetched by the caller's identifier, and its returns are
     * then fetched by the id the server reports. A typed reference therefore still reaches the
     * order's returns.
     */
    private Loaded load(String identifier, boolean writeContext) throws Exception {
        SessionAccess.Context current = writeContext ? session.refresh(store.id()) : session.read(store.id());
        if (!current.access().retail()) throw new ApiException(403, "Your role does not allow Retail POS.");
        JsonNode order = api.request("GET", root() + "/orders/" + ProductService.q(identifier), current.store().token(), null, null).path("data").path("order");
        // asText on a missing path yields an empty string, so a response without an order id
        // counts as no match.
        if (order.path("id").asText().isBlank()) throw new IOException("No order matches that ID or reference.");
        JsonNode returns = api.request("GET", root() + "/orders/" + order.path("id").asText() + "/returns", current.store().token(), null, null).path("data");
        // A data node that is not an array is rejected instead of being read as an empty list of
        // prior returns.
        if (!returns.isArray()) throw new IOException("Prior returns could not be read. Refresh before choosing quantities.");
        return new Loaded(CloudRetail.context(current), order, returns);
    }

    @Override public JsonNode submit(String orderId, ObjectNode body) throws Exception {
        CommandJournal journal = journal();
        RecoveryRecord prior = journal.load(RecoveryRecord.Kind.RETURN);
        // Any journalled return, finished or not, blocks a new one. A complete record must be
        // acknowledged first, and an incomplete one can only be closed through confirmRecorded.
        if (prior != null) throw prior.complete()
            ? new IOException("Return #" + prior.result().path("id").asText() + " was already saved. Reopen Returns and finish reviewing that result first.")
            : new IOException("An earlier return has an unconfirmed result. Check its return records before recording another refund.");
        SessionAccess.Context current = session.refresh(store.id());
        if (!current.access().retail()) throw new ApiException(403, "Your role does not allow Retail POS.");
        // The body is stored as a deep copy beside the order id, so later edits to the caller's
        // node cannot change what canMatch compares against.
        ObjectNode envelope = Json.MAPPER.createObjectNode().put("order_id", orderId).put("created_at", Instant.now().toString());
        envelope.set("body", body.deepCopy());
        // Both prepare and sending happen before the POST. An interruption during the request
        // therefore leaves an incomplete record that blocks the next submit.
        RecoveryRecord command = journal.prepare(RecoveryRecord.Kind.RETURN, envelope);
        journal.sending(RecoveryRecord.Kind.RETURN, command);
        try {
            JsonNode result = api.request("POST", root() + "/orders/" + ProductService.q(orderId) + "/returns", current.store().token(), Json.MAPPER.writeValueAsBytes(body), null).path("data");
            // A reply without an object carrying an id leaves the record in its sending state, so
            // the return is still treated as possibly saved.
            if (!result.isObject() || result.path("id").asText().isBlank()) throw new IOException("The return result could not be confirmed. Check the original order's returns.");
            journal.complete(RecoveryRecord.Kind.RETURN, command, result); return result;
        } catch (ApiException rejected) {
            // Only these status codes clear the record, as a definite refusal. Any other
            // ApiException, or an IOException from the request, leaves it pending for
            // confirmation.
            if (Set.of(400, 403, 404, 409, 412, 422).contains(rejected.status)) journal.acknowledge(RecoveryRecord.Kind.RETURN);
            throw rejected;
        }
    }

    /**
     * Dismissal is allowed when there is no record or the record is complete.
     */
    @Override public void acknowledge() throws IOException { CommandJournal journal = journal(); RecoveryRecord pending = journal.load(RecoveryRecord.Kind.RETURN); if (pending != null && !pending.complete()) throw new IOException("Check the original return result before dismissing this request."); journal.acknowledge(RecoveryRecord.Kind.RETURN); }
    @Override public boolean canMatch(String orderId, JsonNode returned) throws IOException {
        // A server record can match only when an incomplete journal entry exists for the same
        // order id.
        RecoveryRecord pending = pending(); if (pending == null || pending.complete() || !orderId.equals(pending.payload().path("order_id").asText())) return false;
        JsonNode body = pending.payload().path("body"); JsonNode items = body.path("items");
        // Missing notes compare as empty strings, and item counts must be equal. Each expected
        // item then needs some returned item with equal order_item_id, qty, reason and condition.
        // For example, expected A×2 and B×1 match a server record holding B×1 and A×2, in any
        // order.
        if (!body.path("notes").asText("").equals(returned.path("notes").asText("")) || items.size() != returned.path("items").size()) return false;
        for (JsonNode expected : items) {
            boolean found = false;
            for (JsonNode actual : returned.path("items")) found |= expected.path("order_item_id").asText().equals(actual.path("order_item_id").asText())
                && expected.path("qty").asInt() == actual.path("qty").asInt() && expected.path("reason").asText().equals(actual.path("reason").asText()) && expected.path("condition").asText().equals(actual.path("condition").asText());
            if (!found) return false;
        }
        return true;
    }

    @Override public JsonNode confirmRecorded(String orderId, String returnId) throws Exception {
        Loaded loaded = load(orderId, true);
        // records() holds the returns listed for the order by load. If several share the id, the
        // last one found is kept.
        JsonNode found = null; for (JsonNode value : loaded.records()) if (returnId.equals(value.path("id").asText())) found = value;
        if (found == null || !canMatch(orderId, found)) throw new IOException("This record does not match the pending return. Review the original order before continuing.");
        // Completing the journalled record with the server's copy lets a later acknowledge
        // succeed.
        CommandJournal journal = journal(); journal.complete(RecoveryRecord.Kind.RETURN, journal.load(RecoveryRecord.Kind.RETURN), found);
        return found;
    }
}
