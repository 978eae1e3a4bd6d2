/*
 * Manages the Service Staff profiles of one cloud store together with the sign-in access tied to
 * each profile's login email. Save, delete and resend each build an operation object with an
 * ordered "steps" array. run sends those steps one at a time and saves the whole operation to the
 * journal before and after each step: "sent" marks a step whose outcome is unknown, and "done"
 * counts the confirmed steps. Any journal entry blocks new changes until it is checked, matched
 * with useCreatedProfile, stopped, or acknowledged. Most public calls first re-read the session
 * context through access(); load and detail also pass the workspace version read at their start to
 * requireCommandCurrent after their reads.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.SessionAccess.Context;
import com.alnomex.desktop.features.dining.application.DiningStaffOperations;
import com.alnomex.desktop.features.dining.model.DiningStaffAccess;
import com.alnomex.desktop.features.dining.model.DiningStaffProfile;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Cloud Service Staff: ordering profiles and the sign-in access linked to their login email. A
 * change runs as a list of steps (revoke old access, write the profile, send the invite) that is
 * saved on this computer before each step is sent, so an interrupted change is checked and
 * finished, or stopped, instead of being repeated blindly.
 */
final class CloudDiningStaff implements DiningStaffOperations {
    private final AlnoMexApi api;
    private final SessionAccess session;
    private final String storeId;
    private final DiningStaffJournal journal;

    CloudDiningStaff(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore local)
            throws IOException {
        this.api = api;
        this.session = session;
        storeId = store.id();
        // The journal is built from the recovery directory, the API environment, the session actor
        // and this store id, and every recovery method below reads and writes only this journal.
        journal = new DiningStaffJournal(local.recoveryDirectory(), api.environment(), session.actor(), storeId);
    }

    private Context access() throws Exception {
        // The context is refreshed on each call rather than cached, so a permission change takes
        // effect on the next operation; a refusal surfaces as a 403 ApiException.
        Context current = session.refresh(storeId);
        if (!new MerchantDiningAccess(current.access(), UsageMode.CLOUD)
                .allows(MerchantDiningAccess.Destination.STAFF)) {
            throw new ApiException(403, "Your current access does not include Service staff.");
        }
        return current;
    }

    private String business() {
        return "/accounts/api/v1/business/" + ProductService.q(storeId);
    }

    /** The staff directory lists accounts and sent invites; null when it cannot be read. */
    private DiningStaffAccess directory(Context current) throws Exception {
        // Failures propagate from here; load and detail each catch ApiException and
        // IllegalArgumentException themselves and degrade instead of failing.
        return new DiningStaffAccess(api.staffAccessRequest("GET", business() + "/staffs",
                current.store().token(), null).path("data"));
    }

    @Override
    public synchronized Snapshot load() throws Exception {
        // The version is read before any request so that requireCommandCurrent below sees the
        // workspace as it was when this load began.
        long version = session.workspaceVersion();
        Context current = access();
        List<DiningStaffProfile> profiles = new ArrayList<>();
        for (JsonNode value : api.serviceStaff(current.store())) profiles.add(new DiningStaffProfile(value));
        DiningStaffAccess directory = null;
        String accessIssue = "";
        // Only an unreadable directory is tolerated: profiles are still returned, with a null
        // directory and an accessIssue text, while other failures abort the load.
        try {
            directory = directory(current);
        } catch (ApiException | IllegalArgumentException error) {
            accessIssue = "Sign-in access could not be read: " + error.getMessage();
        }
        // An empty string means no issue; the same convention holds for accessIssue.
        String moduleIssue = current.access().module("module_food_menu")
                ? "" : "Service staff needs the food menu module in this store.";
        session.requireCommandCurrent(current, version);
        // recovery returns null when the journal holds no entry, so the snapshot carries recovery
        // state only when a request is saved.
        return new Snapshot(current.store().profile(), current.access().management(), moduleIssue,
                profiles, directory, accessIssue, recovery(journal.load()));
    }

    @Override
    public Detail detail(String id, boolean active) throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        // The id is checked before it is appended unescaped to the request path.
        DiningStaffProfile.positiveId(id);
        JsonNode data = api.request("GET", business() + "/customers/" + id, current.store().token(), null)
                .path("data").path("customer");
        DiningStaffProfile profile = new DiningStaffProfile(data);
        // The profile read back must carry exactly the requested id as text; any other value is
        // treated as an unverifiable response.
        if (!id.equals(profile.id())) throw new IOException("The Service Staff profile could not be verified.");
        DiningStaffAccess.Link link;
        try {
            link = directory(current).resolve(profile.loginEmail());
        } catch (ApiException | IllegalArgumentException error) {
            // A directory failure does not fail the detail; the link is reported as unavailable or
            // disabled for the profile's login email instead.
            link = DiningStaffAccess.unavailableOrDisabled(profile.loginEmail());
        }
        JsonNode stats = null;
        String statsIssue = "";
        // The editor needs only the profile and its access; figures are read for details.
        if (!active) {
            try {
                stats = api.request("GET", "/marketplace/v1/stores/" + ProductService.q(storeId) + "/orders/"
                        + id + "/stats?server=true", current.store().token(), null).path("data").path("stats");
            } catch (IOException error) {
                statsIssue = "Order figures are unavailable: " + error.getMessage();
            }
        }
        session.requireCommandCurrent(current, version);
        return new Detail(profile, link, stats, statsIssue);
    }

    @Override
    public synchronized Saved save(DiningStaffProfile current, String first, String last, String phone,
            boolean enabled, String email) throws Exception {
        Context context = access();
        // The journal check follows the permission check, so a saved request blocks any new change
        // until it is reviewed.
        requireNoPending();
        ObjectNode body = current.request(first, last, phone, enabled, email);
        // A disabled profile has an empty login, so an existing locked link with a non-empty email
        // gets a revoke step and no invite is considered.
        String login = enabled ? DiningStaffProfile.normalize(email) : "";
        DiningStaffAccess directory = directory(context);
        // A new profile has no previous link; for an update the link is resolved from the login
        // email currently stored on the profile.
        DiningStaffAccess.Link previous = current.creating() ? null : directory.resolve(current.loginEmail());
        ObjectNode operation = operation(current.creating() ? "CREATE" : "UPDATE",
                new DiningStaffProfile(body).name(), current.id());
        operation.set("body", body);
        ArrayNode steps = operation.putArray("steps");
        // Access is revoked before the profile is written. For example, a profile locked to a@x
        // saved with b@x yields REVOKE(a@x), PROFILE, then INVITE(b@x) if b@x resolves READY,
        // while saving with the same locked email yields only PROFILE.
        if (previous != null && previous.locked() && !previous.email().equals(login)) {
            steps.add(revoke(previous));
        }
        steps.addObject().put("step", "PROFILE");
        if (!login.isBlank() && (previous == null || !previous.email().equals(login) || !previous.locked())) {
            DiningStaffAccess.Link next = directory.resolve(login);
            // This check throws before run, so nothing is written to the journal and no step is
            // sent.
            if (next.status() == DiningStaffAccess.Status.CONFLICT) {
                throw new IOException("This email already has staff access as " + next.role()
                        + ". Choose a different email.");
            }
            // Only a READY address gets an invite; other statuses add no step.
            if (next.status() == DiningStaffAccess.Status.READY) steps.addObject().put("step", "INVITE").put("email", login);
        }
        return run(context, operation);
    }

    @Override
    public synchronized Saved delete(DiningStaffProfile profile) throws Exception {
        Context context = access();
        requireNoPending();
        DiningStaffProfile.positiveId(profile.id());
        DiningStaffAccess.Link link = directory(context).resolve(profile.loginEmail());
        ObjectNode operation = operation("DELETE", profile.name(), profile.id());
        ArrayNode steps = operation.putArray("steps");
        // A locked link is revoked before the profile is deleted, so access does not outlive the
        // profile it belonged to.
        if (link.locked()) steps.add(revoke(link));
        steps.addObject().put("step", "PROFILE");
        return run(context, operation);
    }

    @Override
    public synchronized Saved resend(DiningStaffProfile profile) throws Exception {
        Context context = access();
        requireNoPending();
        DiningStaffAccess.Link link = directory(context).resolve(profile.loginEmail());
        // Only a PENDING link has an invite id to resend; the status is re-read here rather than
        // trusted from the caller's copy.
        if (link.status() != DiningStaffAccess.Status.PENDING) {
            throw new IOException("There is no pending invitation to send again. Refresh the profile.");
        }
        ObjectNode operation = operation("RESEND", profile.name(), profile.id());
        operation.putArray("steps").addObject().put("step", "RESEND").put("invite", link.inviteId());
        return run(context, operation);
    }

    @Override
    public synchronized Saved checkRequest() throws Exception {
        Context context = access();
        ObjectNode operation = journal.load();
        // The saved operation is replayed as stored; if its "sent" flag is true, run treats the
        // first step as a repeat, and a refusal keeps the request for review instead of dropping
        // it.
        if (operation == null) throw new IOException("There is no saved Service Staff request to check.");
        return run(context, operation);
    }

    /** The person confirmed that this profile is the one an unconfirmed create made. */
    @Override
    public synchronized Saved useCreatedProfile(String id) throws Exception {
        Context context = access();
        ObjectNode operation = journal.load();
        // The id must be one of the candidates saved by candidates() for this request, so a
        // profile chosen from a stale list is refused.
        if (operation == null || !candidateIds(operation).contains(id)) {
            throw new IOException("This profile is not a match for the saved request. Refresh and review it again.");
        }
        // The chosen profile is taken as the result of the PROFILE step at index 0. That step is
        // removed and counted as done, "sent" is reset so the next step is sent fresh, and the
        // candidate list is emptied before the rest runs.
        operation.put("profile_id", Long.toString(DiningStaffProfile.positiveId(id)));
        ((ArrayNode) operation.path("steps")).remove(0);
        operation.put("sent", false).put("done", operation.path("done").asInt() + 1).putArray("candidates");
        journal.save(operation);
        return run(context, operation);
    }

    /** Steps already confirmed stay applied; the ones not yet sent are dropped. */
    @Override
    public synchronized Saved stopRemaining() throws Exception {
        // Called only for its permission check; the context is not used.
        access();
        ObjectNode operation = journal.load();
        if (operation == null || !recovery(operation).canStop()) {
            throw new IOException("This saved request cannot be stopped. Check it first.");
        }
        // Emptying the steps and marking COMPLETE lets acknowledge clear the entry; steps already
        // counted in "done" are not undone.
        operation.putArray("steps");
        operation.put("stage", "COMPLETE").put("sent", false)
                .put("message", "The remaining steps were stopped. Confirmed changes remain.");
        journal.save(operation);
        // profile() returns the server's saved body when a PROFILE step confirmed one, or the body
        // built for the request otherwise.
        return new Saved(profile(operation), operation.path("message").asText(), false);
    }

    @Override
    public synchronized Recovery pending() throws Exception {
        return recovery(journal.load());
    }

    /** Only a finished or rejected request may be cleared; a rejected one is kept for reference. */
    @Override
    public synchronized void acknowledge() throws Exception {
        ObjectNode operation = journal.load();
        if (operation == null) return;
        if (!reviewable(operation)) {
            throw new IOException("The saved Service Staff request is still unconfirmed. Check it first.");
        }
        // A rejected request is archived before the journal is cleared; a completed one is just
        // cleared.
        if ("REJECTED".equals(operation.path("stage").asText())) journal.archive(operation);
        journal.clear();
    }

    private void requireNoPending() throws IOException {
        // Any saved entry blocks new changes, even a COMPLETE one, until acknowledge clears it.
        if (journal.load() != null) {
            throw new IOException("A saved Service Staff request needs review. Review it before making other changes.");
        }
    }

    private static ObjectNode operation(String action, String name, String profileId) {
        // The random id, joined with the done count in send, forms the request key for PROFILE
        // steps, so each step of each operation gets its own key.
        return Json.MAPPER.createObjectNode().put("id", UUID.randomUUID().toString()).put("action", action)
                .put("name", name).put("profile_id", profileId).put("stage", "").put("sent", false)
                .put("done", 0).put("message", "");
    }

    private static ObjectNode revoke(DiningStaffAccess.Link link) {
        // An active account is revoked by account id; any other locked link is removed by deleting
        // its invite.
        return link.status() == DiningStaffAccess.Status.ACTIVE
                ? Json.MAPPER.createObjectNode().put("step", "REVOKE").put("account", link.accountId())
                : Json.MAPPER.createObjectNode().put("step", "REVOKE").put("invite", link.inviteId());
    }

    /**
     * Sends the remaining steps in order. Each is marked sent in the journal first; a step the
     * server refuses before anything was applied drops the whole request, a later refusal leaves it
     * for review, and any other failure leaves it to be checked with the same request keys.
     */
    private Saved run(Context context, ObjectNode operation) throws Exception {
        ArrayNode steps = (ArrayNode) operation.path("steps");
        while (!steps.isEmpty()) {
            ObjectNode step = (ObjectNode) steps.get(0);
            // True when this step was already marked sent by an earlier attempt whose outcome was
            // never confirmed, as after an interrupted run resumed by checkRequest.
            boolean resent = operation.path("sent").asBoolean();
            operation.put("stage", step.path("step").asText()).put("sent", true);
            // Saving before the request means a crash mid-send leaves "sent" true, which recovery
            // reports as uncertain.
            journal.save(operation);
            JsonNode result;
            try {
                result = send(context, operation, step);
            } catch (ApiException error) {
                // A first-time 4xx other than 401, 408 or 429 counts as a definite refusal. With
                // nothing confirmed yet (done 0) the entry is deleted; otherwise it is kept as
                // REJECTED. For example, a 422 on the PROFILE step of a new create clears the
                // journal, while the same 422 on INVITE after PROFILE succeeded (done 1) leaves
                // REJECTED. Repeated sends and other statuses keep "sent" true and list
                // candidates.
                if (!resent && error.status >= 400 && error.status < 500 && error.status != 401
                        && error.status != 408 && error.status != 429) {
                    if (operation.path("done").asInt() == 0) journal.clear();
                    else journal.save(operation.put("stage", "REJECTED").put("sent", false)
                            .put("message", error.getMessage()));
                } else {
                    candidates(context, operation);
                }
                throw error;
            } catch (IOException error) {
                candidates(context, operation);
                throw error;
            }
            // A create or update is confirmed only when the response holds a customer object with
            // a non-blank id. Otherwise the step stays marked sent in the journal, and
            // checkRequest resends it with the same key.
            if ("PROFILE".equals(step.path("step").asText()) && !"DELETE".equals(operation.path("action").asText())) {
                JsonNode saved = result.path("customer");
                if (!saved.isObject() || saved.path("id").asText().isBlank()) {
                    throw new IOException("The saved profile is not confirmed. Check the request again.");
                }
                operation.put("profile_id", DiningStaffProfile.text(saved, "id"));
                // The server's version replaces the request body, so the returned profile reflects
                // what was actually stored.
                operation.set("body", saved);
            }
            steps.remove(0);
            // Incrementing done before the save gives the next step a new request key and moves
            // the confirmed count forward together.
            operation.put("sent", false).put("done", operation.path("done").asInt() + 1);
            journal.save(operation);
        }
        String message = switch (operation.path("action").asText()) {
            case "DELETE" -> "Service staff profile deleted.";
            case "RESEND" -> "Invitation sent again.";
            default -> "Service staff profile saved.";
        };
        // The entry is kept as COMPLETE rather than removed, so requireNoPending still blocks
        // changes until acknowledge clears it.
        operation.put("stage", "COMPLETE").put("message", message).putArray("candidates");
        journal.save(operation);
        return new Saved(profile(operation), message, "DELETE".equals(operation.path("action").asText()));
    }

    private JsonNode send(Context context, ObjectNode operation, ObjectNode step) throws Exception {
        String token = context.store().token();
        // For example, "<id>-0" for the first step and "<id>-1" for the second; a repeat of an
        // unconfirmed step reuses its key because done changes only after success. Only the
        // PROFILE requests below pass this key.
        String key = operation.path("id").asText() + "-" + operation.path("done").asInt();
        return switch (step.path("step").asText()) {
            case "REVOKE" -> step.hasNonNull("account")
                    ? api.staffAccessRequest("POST", business() + "/staffs/" + step.path("account").asText()
                    + "/revoke", token, null)
                    : api.staffAccessRequest("POST", business() + "/invites/" + step.path("invite").asText()
                    + "/delete", token, null);
            case "INVITE" -> api.staffAccessRequest("POST", business() + "/invites/send", token,
                    Json.MAPPER.writeValueAsBytes(Json.MAPPER.createObjectNode()
                            .put("email", step.path("email").asText()).put("role", "server")));
            case "RESEND" -> api.staffAccessRequest("POST", business() + "/invites/"
                    + step.path("invite").asText() + "/resend", token, null);
            case "PROFILE" -> switch (operation.path("action").asText()) {
                case "CREATE" -> api.request("POST", business() + "/customers/servers", token,
                        Json.MAPPER.writeValueAsBytes(operation.path("body")), key).path("data");
                case "UPDATE" -> api.request("PUT", business() + "/customers/servers", token,
                        Json.MAPPER.writeValueAsBytes(operation.path("body")), key).path("data");
                // Only DELETE reaches this branch, since save builds CREATE or UPDATE and resend
                // never adds a PROFILE step.
                default -> api.request("DELETE", business() + "/customers/"
                        + operation.path("profile_id").asText(), token, null, key).path("data");
            };
            default -> throw new IOException("The saved Service Staff request is unreadable. Its file has been kept.");
        };
    }

    /**
     * After an unconfirmed create, profiles with the same name may be the one it made; they are
     * offered for review. A failed lookup offers none.
     */
    private void candidates(Context context, ObjectNode operation) throws IOException {
        ArrayNode found = operation.putArray("candidates");
        // Candidates are looked for only when a create's PROFILE step is unconfirmed; in every
        // other case the list is left empty but still saved.
        if ("CREATE".equals(operation.path("action").asText()) && "PROFILE".equals(operation.path("stage").asText())) {
            try {
                for (JsonNode value : api.serviceStaff(context.store())) {
                    DiningStaffProfile profile = new DiningStaffProfile(value);
                    // Profiles match by normalized name only, so several profiles with the same
                    // name may all be offered; each is deep-copied into the journal.
                    if (DiningStaffProfile.normalize(profile.name())
                            .equals(DiningStaffProfile.normalize(operation.path("name").asText()))) {
                        found.add(value.deepCopy());
                    }
                }
            } catch (Exception ignored) {
                // A failed lookup leaves an empty list rather than a partial one; the operation is
                // still saved below.
                found.removeAll();
            }
        }
        journal.save(operation);
    }

    private static List<String> candidateIds(JsonNode operation) {
        List<String> ids = new ArrayList<>();
        for (JsonNode value : operation.path("candidates")) ids.add(DiningStaffProfile.text(value, "id"));
        return ids;
    }

    private static DiningStaffProfile profile(JsonNode operation) {
        JsonNode body = operation.path("body");
        // Delete and resend operations never set a body, so they return an empty profile.
        return body.isObject() ? new DiningStaffProfile(body) : DiningStaffProfile.empty();
    }

    private static boolean reviewable(JsonNode operation) {
        String stage = operation.path("stage").asText();
        return "COMPLETE".equals(stage) || "REJECTED".equals(stage);
    }

    private static Recovery recovery(ObjectNode operation) {
        if (operation == null) return null;
        boolean reviewable = reviewable(operation);
        // Uncertain means a step was sent but its outcome was never confirmed and the request is
        // not finished.
        boolean uncertain = !reviewable && operation.path("sent").asBoolean();
        List<DiningStaffProfile> candidates = new ArrayList<>();
        for (JsonNode value : operation.path("candidates")) candidates.add(new DiningStaffProfile(value));
        // The last flag is true only for an unfinished request with at least one confirmed step.
        return new Recovery(operation.path("action").asText(), operation.path("stage").asText(),
                operation.path("name").asText(), operation.path("message").asText(), uncertain, reviewable,
                !reviewable && operation.path("done").asInt() > 0, candidates);
    }
}
