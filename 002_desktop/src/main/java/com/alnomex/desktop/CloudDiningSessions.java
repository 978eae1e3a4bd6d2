/*
 * Lists, inspects and closes the dining sessions of one store through the cloud API, checking the
 * shape of every response before using it. Each public operation reads the workspace version,
 * refreshes access (which must allow dining sessions) and checks that the version is still current
 * before and after remote calls, so results from a changed workspace are rejected. Closing a
 * session goes through a command journal: the close request is prepared and saved locally, marked
 * as sending, sent, and then marked complete with the confirmed result. An unfinished close can
 * then be inspected with pending, resent with resume and cleared with acknowledge. Loading and
 * every journal operation are synchronized on the instance.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.SessionAccess.Context;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.dining.application.DiningSessionsOperations;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.dining.model.DiningSettlement;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CloudDiningSessions implements DiningSessionsOperations {
    /**
     * CLOSE is the only journal kind used here, so every journal read and write below refers to
     * the same saved close request.
     */
    private static final RecoveryRecord.Kind CLOSE = RecoveryRecord.Kind.DINING_CLOSE;

    private final AlnoMexApi api;
    private final SessionAccess session;
    private final String storeId;
    private final CommandJournal journal;

    CloudDiningSessions(AlnoMexApi api, SessionAccess session, CloudStore store,
            LocalStore local) throws IOException {
        this.api = api;
        this.session = session;
        storeId = store.id();
        // The journal is built once from the recovery directory, environment, actor and store id
        // taken at construction; later changes to the session's actor do not rebuild it.
        journal = new CommandJournal(local.recoveryDirectory(), api.environment(),
                session.actor(), storeId);
    }

    /**
     * Refreshes the session context for this store and rejects it with a 403 ApiException when
     * cloud-mode access does not include the SESSIONS destination; every public operation calls
     * this first.
     */
    Context access() throws Exception {
        Context current = session.refresh(storeId);
        if (!new MerchantDiningAccess(current.access(), UsageMode.CLOUD)
                .allows(MerchantDiningAccess.Destination.SESSIONS)) {
            throw new ApiException(403,
                    "Your current access does not include Dining sessions.");
        }
        return current;
    }

    private String path() {
        // The store id is passed through ProductService.q before it goes into the path, and every
        // request in this class uses the store id captured at construction.
        return "/marketplace/v1/stores/" + ProductService.q(storeId) + "/dining/sessions";
    }

    /**
     * Parses one session and turns any IllegalArgumentException from the checks below into a
     * single IOException that asks for a refresh.
     */
    private static DiningSessionRecord record(JsonNode value, String expected,
            boolean detail) throws IOException {
        try {
            if (!value.isObject()) {
                throw new IllegalArgumentException();
            }
            DiningSessionRecord record = new DiningSessionRecord(value);
            DiningSetupRecord.positiveId(record.id());
            // Because && binds tighter than ||, these are three separate rejections: an id that
            // differs from a non-null expected id, a status outside the three listed, or a detail
            // response with no orders array.
            if (expected != null && !expected.equals(record.id())
                    || !Set.of("ACTIVE", "CLOSED", "CANCELLED").contains(record.status())
                    || detail && !value.path("orders").isArray()) {
                throw new IllegalArgumentException();
            }
            if (detail) {
                // Order ids must be positive and unique; for example, two orders both with id "5"
                // make the second add return false and the session is rejected.
                HashSet<String> ids = new HashSet<>();
                for (JsonNode order : record.orders()) {
                    String id = order.path("id").asText("");
                    DiningSetupRecord.positiveId(id);
                    if (!ids.add(id)) {
                        throw new IllegalArgumentException();
                    }
                }
            }
            return record;
        } catch (IllegalArgumentException error) {
            throw new IOException("The complete dining session could not be verified. Refresh and try again.",
                    error);
        }
    }

    /**
     * Checks the id before the request and passes it as the expected id, so a response describing
     * a different session is rejected.
     */
    DiningSessionRecord detail(CloudStore store, String id) throws Exception {
        DiningSetupRecord.positiveId(id);
        return record(api.diningSession(store, id), id, true);
    }

    @Override
    public synchronized Snapshot load() throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        ArrayList<DiningSessionRecord> rows = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        Long total = null;
        Integer pages = null;
        // The 10,000-page cap bounds the loop; reaching it ends in the final IOException instead
        // of returning a partial list.
        for (int page = 0; page < 10_000; page++) {
            JsonNode data = api.request("GET", path() + "?page=" + page + "&size=100&sortDir=desc",
                    current.store().token(), null).path("data");
            if (!data.path("content").isArray()) {
                throw new IOException("The complete session list could not be read. Retry.");
            }
            // current_page is optional, but when present it must equal the page that was
            // requested.
            if (data.has("current_page") && (!data.path("current_page").isIntegralNumber()
                    || data.path("current_page").asLong() != page)) {
                throw new IOException("Session pagination changed. Retry.");
            }
            if (data.has("total_elements")) {
                JsonNode count = data.path("total_elements");
                // total_elements must be a non-negative long that stays the same on every page
                // that reports it.
                if (!count.isIntegralNumber() || !count.canConvertToLong()
                        || count.longValue() < 0 || total != null && total != count.longValue()) {
                    throw new IOException("Session counts changed. Retry.");
                }
                total = count.longValue();
            }
            // lastFlag is true only when is_last_page is present and boolean; a present
            // non-boolean value is rejected just below.
            boolean lastFlag = data.path("is_last_page").isBoolean();
            if (data.has("is_last_page") && !lastFlag) {
                throw new IOException("Session pagination is malformed. Retry.");
            }
            if (data.has("total_pages")) {
                JsonNode count = data.path("total_pages");
                if (!count.isIntegralNumber() || !count.canConvertToInt()
                        || count.intValue() < 0
                        || pages != null && pages != count.intValue()) {
                    throw new IOException("Session pagination changed. Retry.");
                }
                pages = count.intValue();
            }
            // At least one of a boolean is_last_page or total_pages is needed to know where the
            // list ends.
            if (!lastFlag && pages == null) {
                throw new IOException("Session pagination is unavailable. Retry.");
            }
            // A total of zero pages is accepted only on page 0 with empty content.
            if (pages != null && pages == 0 && (!data.path("content").isEmpty() || page > 0)) {
                throw new IOException("Session pagination is inconsistent. Retry.");
            }
            for (JsonNode value : data.path("content")) {
                DiningSessionRecord row = record(value, null, false);
                // An id already seen on an earlier page means the list shifted between requests.
                if (!ids.add(row.id())) {
                    throw new IOException("Session records changed while loading. Retry.");
                }
                rows.add(row);
            }
            // Without the flag, the last page follows from total_pages: with 3 pages, page 2 gives
            // 2 + 1 >= 3. With both present they must agree, so is_last_page true on page 1 of 3
            // is rejected.
            boolean last = lastFlag ? data.path("is_last_page").asBoolean()
                    : page + 1 >= pages;
            if (lastFlag && pages != null && last != page + 1 >= pages) {
                throw new IOException("Session pagination is inconsistent. Retry.");
            }
            if (last) {
                // On the last page the row count must equal total_elements, and a page after the
                // first may not be empty.
                if (total != null && total != rows.size() || page > 0 && data.path("content").isEmpty()) {
                    throw new IOException("The session list is incomplete. Retry.");
                }
                // Checks the version again before returning; the snapshot also carries any saved
                // close request.
                session.requireCommandCurrent(current, version);
                return new Snapshot(current.store().profile(), rows, journal.load(CLOSE));
            }
            // An empty page that is not the last would only lead to more requests without new
            // rows, so it ends the load.
            if (data.path("content").isEmpty()) {
                throw new IOException("The session list is incomplete. Retry.");
            }
        }
        throw new IOException("The session list could not be completed. Retry.");
    }

    @Override
    public DiningSessionRecord detail(String id) throws Exception {
        // Checks the workspace version on both sides of the fetch, so a session read while the
        // workspace changed is discarded.
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        DiningSessionRecord result = detail(current.store(), id);
        session.requireCommandCurrent(current, version);
        return result;
    }

    @Override
    public OrderRecord order(String sessionId, String orderId) throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        DiningSessionRecord bill = detail(current.store(), sessionId);
        DiningSetupRecord.positiveId(orderId);
        // The order must be listed in the session's verified detail, compared by its id text.
        if (bill.orders().stream().noneMatch(item -> orderId.equals(item.path("id").asText()))) {
            throw new IOException("This order is not part of the current session. Refresh the session.");
        }
        JsonNode order = api.request("GET", "/marketplace/v1/stores/"
                + ProductService.q(storeId) + "/orders/" + orderId,
                current.store().token(), null).path("data").path("order");
        // The fetched order must be an object with the requested id.
        if (!order.isObject() || !orderId.equals(order.path("id").asText())) {
            throw new IOException("The selected order could not be verified.");
        }
        session.requireCommandCurrent(current, version);
        return new OrderRecord(order);
    }

    /**
     * Fetches and validates the bill; bank accounts are read only when the balance is positive,
     * each bank id must be positive, and each entry is deep-copied into the Bill.
     */
    private Bill prepare(CloudStore store, String id) throws Exception {
        DiningSessionRecord bill = detail(store, id);
        DiningSettlement.validateBill(bill);
        List<JsonNode> banks = new ArrayList<>();
        if (bill.balance().signum() > 0) {
            JsonNode data = api.banks(store);
            if (!data.isArray()) {
                throw new IOException("Receiving bank accounts could not be read. Retry.");
            }
            for (JsonNode bank : data) {
                DiningSetupRecord.positiveId(bank.path("id").asText());
                banks.add(bank.deepCopy());
            }
        }
        return new Bill(bill, banks);
    }

    @Override
    public Bill prepare(String id) throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        Bill bill = prepare(current.store(), id);
        session.requireCommandCurrent(current, version);
        return bill;
    }

    /**
     * Refuses while any close request is saved, complete or not, so acknowledge must clear it
     * first; otherwise it re-reads the bill and builds the close payload from the fresh data.
     */
    @Override
    public synchronized RecoveryRecord settle(Bill reviewed, List<DiningSettlement.Payment> payments,
            boolean received)
            throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        if (journal.load(CLOSE) != null) {
            throw new IOException("A previous settlement needs review. Check the saved request before collecting again.");
        }
        Bill fresh = prepare(current.store(), reviewed.session().id());
        // A changed fingerprint means the bill the user reviewed no longer matches the server, so
        // nothing is sent.
        if (!fresh.session().fingerprint().equals(reviewed.session().fingerprint())) {
            throw new IOException("The session bill changed. Keep these payment details and refresh the session before reviewing again.");
        }
        ObjectNode payload = Json.MAPPER.createObjectNode()
                .put("session_id", DiningSetupRecord.positiveId(fresh.session().id()));
        payload.set("payments", DiningSettlement.payments(fresh.session(), fresh.banks(),
                payments, received));
        session.requireCommandCurrent(current, version);
        // journal.prepare saves the request before send, so an interrupted close leaves a record
        // for pending and resume.
        return send(current, version, journal.prepare(CLOSE, payload));
    }

    @Override
    public synchronized RecoveryRecord pending() throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        return journal.load(CLOSE);
    }

    @Override
    public synchronized RecoveryRecord resume() throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        RecoveryRecord saved = journal.load(CLOSE);
        if (saved == null) {
            throw new IOException("There is no saved settlement to check.");
        }
        // A completed record is returned unchanged; an unfinished one is sent again.
        return saved.complete() ? saved : send(current, version, saved);
    }

    private RecoveryRecord send(Context current, long version, RecoveryRecord saved)
            throws Exception {
        session.requireCommandCurrent(current, version);
        // The session id is read again from the saved payload, so a resumed request targets the
        // session it was saved for.
        String id = Long.toString(DiningSetupRecord.positiveId(saved.payload().path("session_id").asText()));
        String wire = DiningService.wirePayments(saved);
        if (!saved.payload().path("payments").isArray()) {
            throw new IOException("The original settlement is unreadable. Its saved request is retained.");
        }
        // The record is marked as sending before the call, and its key is passed with the close
        // command.
        RecoveryRecord sending = journal.sending(CLOSE, saved);
        JsonNode result;
        try {
            result = api.diningCommand(current.store(), id + "/close", wire, sending.key());
        } catch (ApiException error) {
            // The saved request is cleared only for a 400, 412 or 422 on a record that was not
            // already marked sent when loaded; every other failure keeps it, and the error is
            // rethrown either way.
            if (!saved.sent() && (error.status == 400 || error.status == 412
                    || error.status == 422)) {
                journal.acknowledge(CLOSE);
            }
            throw error;
        }
        // Completion requires the response to name the same session with status CLOSED; anything
        // else leaves the request unconfirmed in the journal.
        if (!id.equals(result.path("id").asText()) || !"CLOSED".equals(result.path("status").asText())) {
            throw new IOException("Closure is not confirmed. Check the saved request before collecting again.");
        }
        // Only id, status, start_time and end_time from the response are stored in the completed
        // record.
        ObjectNode clean = Json.MAPPER.createObjectNode();
        for (String field : List.of("id", "status", "start_time", "end_time")) {
            if (result.has(field)) {
                clean.set(field, result.get(field));
            }
        }
        return journal.complete(CLOSE, sending, clean);
    }

    /**
     * Clears the saved close request when it is complete or absent, and refuses while it is still
     * unconfirmed.
     */
    @Override
    public synchronized void acknowledge() throws Exception {
        long version = session.workspaceVersion();
        Context current = access();
        session.requireCommandCurrent(current, version);
        RecoveryRecord saved = journal.load(CLOSE);
        if (saved != null && !saved.complete()) {
            throw new IOException("The settlement is still unconfirmed. Its original request has been kept.");
        }
        journal.acknowledge(CLOSE);
    }
}
