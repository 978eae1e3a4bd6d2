/*
 * Runs the lifecycle of dining table sessions: it lists and validates service-staff profiles,
 * opens a session on a free table, checks who may act on a session, builds a server's working
 * context and closes a session by settling its unpaid orders. Opening stores snapshots of the
 * server, the customer and the acting staff, marks the table OCCUPIED and records a session event.
 * Closing checks each linked order against its ledger columns, spreads the tenders across the
 * unpaid balances through the collections service, then marks the session CLOSED and the table
 * ACTIVE again. Both paths end with table and touch, which bump or reload a row and write an event
 * keyed by its origin id and revision. Every method works on the caller's Connection, so all
 * writes share the caller's transaction.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Service-staff and table-session lifecycle for Dining. A table is cleared only
 * by paying each unpaid order of the session through the collection path.
 */
final class DiningCommands {
    /**
     * Floating-point JSON numbers are read as BigDecimal, so order totals parsed from documents
     * keep their exact digits when compared with the stored ledger columns.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * Only orders in one of these statuses count toward a session's balance. Orders with any other
     * status are skipped both when a round is checked and when a session is closed.
     */
    private static final Set<String> ORDER_STATUSES = Set.of("NEW", "CONFIRMED",
            "PROCESSING", "PACKAGED", "SHIPPED", "DELIVERED", "CANCELLED");
    /**
     * Snapshot fields, in the order they are written: identity emits every one of them and stores
     * null when the authoritative record lacks it.
     */
    private static final List<String> IDENTITY = List.of("id", "first_name",
            "last_name", "email", "phone", "media_key", "base_url", "type",
            "businessCode", "groups");
    private final Clock clock;
    private final CustomerDirectory customers;
    private final CheckoutPayments payments;
    private final PaymentCollections collections;
    private final CustomerDirectory.Events events;
    DiningCommands(Clock clock, CustomerDirectory customers,
                   CheckoutPayments payments, PaymentCollections collections,
                   CustomerDirectory.Events events) {
        this.clock = clock;
        this.customers = customers;
        this.payments = payments;
        this.collections = collections;
        this.events = events;
    }

    private static ObjectNode object() { return JSON.createObjectNode(); }

    static boolean serviceEmail(String email) {
        String normalized = email.toLowerCase(Locale.ROOT);
        return normalized.startsWith("server")
                && normalized.endsWith(".store@retail.example");
    }

    /**
     * Loads a profile and requires a service email, a non-guest record and an active status. A
     * profile of the wrong kind gets 412, an inactive one gets 409; start, roundCustomer and
     * context all rely on this check.
     */
    ObjectNode server(Connection connection, long id) throws Exception {
        ObjectNode row = customers.detail(connection, id);
        if (!serviceEmail(row.path("email").asText())
                || row.path("is_guest").asBoolean()) {
            throw new ApiFailure(412, "Choose an existing service-staff profile.");
        }
        if (!"active".equals(row.path("status").asText())) {
            throw new ApiFailure(409, "This service-staff profile is not active.");
        }
        return row;
    }

    /**
     * Every non-deleted customer is loaded one by one and filtered in memory, so the cost grows
     * with the size of the customer table rather than the size of the page returned.
     */
    ObjectNode servers(Connection connection, Map<String, String> query)
            throws Exception {
        int page = DiningSetup.integer(query.getOrDefault("page", "0"));
        int size = DiningSetup.integer(query.getOrDefault("size", "20"));
        String sort = query.getOrDefault("sortField", "name");
        String direction = query.getOrDefault("sortDir", "asc");
        String needle = query.getOrDefault("q", "").trim()
                .toLowerCase(Locale.ROOT);
        // Allowed values: page at least 0, size from 1 to 100, search text up to 200 characters, a
        // known sort field and direction, and a limit that is either absent or exactly "all".
        if (page < 0 || size < 1 || size > 100 || needle.length() > 200
                || !Set.of("asc", "desc").contains(direction)
                || !Set.of("name", "first_name", "date", "created_at")
                .contains(sort)
                || !"all".equals(query.getOrDefault("limit", "all"))) {
            throw new ApiFailure(400, "Choose valid service-staff filters.");
        }
        ArrayList<ObjectNode> rows = new ArrayList<>();
        try (var statement = Sql.query(connection,
                "SELECT id FROM business.customers WHERE deleted=FALSE "
                        + "ORDER BY id");
             var result = statement.executeQuery()) {
            while (result.next()) {
                ObjectNode row = customers.detail(connection, result.getLong(1));
                if (!serviceEmail(row.path("email").asText())
                        || !"active".equals(row.path("status").asText())
                        || row.path("is_guest").asBoolean()) {
                    continue;
                }
                // The search text joins names, email and phone with spaces. An empty needle
                // matches every row, because contains("") is always true.
                String searchable = row.path("first_name").asText() + ' '
                        + row.path("last_name").asText() + ' '
                        + row.path("email").asText() + ' '
                        + row.path("phone").asText();
                if (searchable.toLowerCase(Locale.ROOT).contains(needle)) {
                    rows.add(row);
                }
            }
        }
        // "name" and "first_name" sort by first name as text; "date" and "created_at" sort
        // numerically by creation time. The id tiebreak keeps page boundaries stable, and
        // reversed() flips that tiebreak along with the main key.
        Comparator<ObjectNode> comparator = sort.equals("date")
                || sort.equals("created_at")
                ? Comparator.comparingLong(r -> r.path("created_at").asLong())
                : Comparator.comparing(r -> r.path("first_name").asText());
        comparator = comparator.thenComparingLong(r -> r.path("id").asLong());
        if (direction.equals("desc")) comparator = comparator.reversed();
        rows.sort(comparator);
        ObjectNode page_ = DiningSetup.page(rows, page, size);
        // The count is returned under total_element, so the key that DiningSetup.page produces is
        // moved to that name.
        page_.set("total_element", page_.remove("total_elements"));
        return page_;
    }

    /**
     * Checks only the shape of the caller's snapshot: it must be an object with a positive id,
     * each text field must be text or null, and groups must be an array of objects. The returned
     * snapshot takes every value from the authoritative record instead.
     */
    private ObjectNode identity(JsonNode supplied, ObjectNode authoritative)
            throws ApiFailure {
        if (!supplied.isObject()) {
            throw new ApiFailure(400, "Review the Dining identity snapshot.");
        }
        DiningSetup.positive(supplied.path("id"));
        for (String field : IDENTITY) {
            JsonNode value = supplied.path(field);
            if (value.isNull() || value.isMissingNode()) continue;
            if (field.equals("id")) {
                // The identifier was validated above.
            } else if (field.equals("groups")) {
                if (!value.isArray()) {
                    throw new ApiFailure(400, "Review the Dining groups snapshot.");
                }
                for (JsonNode group : value) {
                    if (!group.isObject()) {
                        throw new ApiFailure(400, "Review the Dining groups snapshot.");
                    }
                }
            } else if (!value.isTextual()) {
                throw new ApiFailure(400, "Review the Dining identity fields.");
            }
        }
        // The stored snapshot is rebuilt from the authoritative record rather
        // than from the caller's values.
        ObjectNode value = object();
        for (String field : IDENTITY) {
            value.set(field, authoritative.has(field)
                    ? authoritative.path(field).deepCopy() : JSON.nullNode());
        }
        return value;
    }

    /**
     * Snapshot of the acting user, stored as staff_json on start and as closed_staff_json on
     * close. It uses the keys firstname and lastname, not the first_name and last_name used by
     * identity snapshots.
     */
    private static ObjectNode staff(LocalAuth.Actor actor) {
        return object()
                .put("id", actor.id())
                .put("email", actor.email())
                .put("phone", actor.phone())
                .put("firstname", actor.firstName())
                .put("lastname", actor.lastName());
    }

    ObjectNode start(Connection connection, LocalAuth.Actor actor,
                     ObjectNode body) throws Exception {
        // Any top-level field outside the four allowed names rejects the whole body before
        // anything is read from the database.
        Iterator<String> names = body.fieldNames();
        while (names.hasNext()) {
            if (!Set.of("table_id", "note", "server", "customer")
                    .contains(names.next())) {
                throw new ApiFailure(400, "Review the session fields.");
            }
        }
        long tableId = DiningSetup.positive(body.path("table_id"));
        ObjectNode table = DiningSetup.detail(connection, false, tableId, false);
        if (!"ACTIVE".equals(table.path("status").asText())) {
            throw new ApiFailure(409, "This table is not available.");
        }
        // A table may have at most one ACTIVE session, so a second start on the same table fails
        // with 409.
        try (var used = Sql.query(connection,
                "SELECT id FROM business.dining_sessions "
                        + "WHERE table_id=? AND status='ACTIVE'", tableId);
             var result = used.executeQuery()) {
            if (result.next()) throw new ApiFailure(409,
                    "This table already has an active session.");
        }
        // The server id comes from the body, passes the staff checks in server(), and that record
        // supplies the stored server snapshot.
        ObjectNode server = identity(body.path("server"),
                server(connection, DiningSetup.positive(body.path("server").path("id"))));
        ObjectNode customer = identity(body.path("customer"),
                payments.customer(connection, body.path("customer").path("id")));
        JsonNode note = body.path("note");
        // The note is optional. When present it must be text of at most 4000 characters; a missing
        // or JSON-null note is stored as SQL NULL.
        if (!note.isMissingNode() && !note.isNull() && (!note.isTextual()
                || note.asText().length() > 4000)) {
            throw new ApiFailure(400, "Review the session note.");
        }
        // This origin id ties together every event for the session, and touch reads it back from
        // the snapshot.
        UUID origin = UUID.randomUUID();
        long id = Sql.insert(connection,
                "INSERT INTO business.dining_sessions(origin_id,table_id,note,"
                        + "start_time,status,customer_id,customer_json,server_id,"
                        + "server_json,staff_id,staff_json) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                origin, tableId, note.isMissingNode() || note.isNull() ? null : note.asText(),
                Timestamp.from(clock.instant()), "ACTIVE",
                customer.path("id").asLong(), customer.toString(),
                server.path("id").asLong(), server.toString(),
                actor.id(), staff(actor).toString());
        // The table is marked OCCUPIED before touch, so the session snapshot in the event already
        // shows the occupied table.
        table(connection, actor, tableId, "OCCUPIED");
        // No bump here: the new row keeps the revision it was inserted with, and the first event
        // carries that revision.
        return touch(connection, actor, id, false);
    }

    /**
     * Senior actors pass without checks. Any other actor must be the session's staff_id and the
     * user_id of every linked order; a missing session gives 404. The order scan can also fail
     * with 409 when an order's linkage is inconsistent.
     */
    void access(Connection connection, LocalAuth.Actor actor, long sessionId)
            throws Exception {
        long owner;
        try (var statement = Sql.query(connection,
                "SELECT staff_id FROM business.dining_sessions WHERE id=?",
                sessionId);
             var result = statement.executeQuery()) {
            if (!result.next()) {
                throw new ApiFailure(404, "This Dining session is not available.");
            }
            owner = result.getLong(1);
        }
        if (!OrderReads.senior(actor) && owner != actor.id()) {
            throw new ApiFailure(403, "This Dining session is outside your access.");
        }
        for (ObjectNode order : orders(connection, sessionId)) {
            if (!OrderReads.senior(actor)
                    && order.path("user_id").asLong() != actor.id()) {
                throw new ApiFailure(403,
                        "This Dining bill contains orders outside your access.");
            }
        }
    }

    /**
     * Validates adding a round to a session. The session must be ACTIVE, its table OCCUPIED, and
     * the body's customer id must equal the session's server id, because dining orders are placed
     * against the server's profile, as close also requires.
     */
    ObjectNode roundCustomer(Connection connection, LocalAuth.Actor actor,
                             ObjectNode body) throws Exception {
        long sessionId = DiningSetup.positive(body.path("dining_session_id"));
        access(connection, actor, sessionId);
        ObjectNode session = DiningReads.snapshot(connection, sessionId);
        if (!"ACTIVE".equals(session.path("status").asText())
                || !"OCCUPIED".equals(session.path("table").path("status").asText())) {
            throw new ApiFailure(409, "This Dining session is no longer active.");
        }
        long server = session.path("server").path("id").asLong();
        if (DiningSetup.positive(body.path("customer").path("id")) != server) {
            throw new ApiFailure(409, "Choose the server assigned to this Dining session.");
        }
        // table_no is optional. When sent, it must be text exactly equal to the snapshot's current
        // table_no, so a stale client view is rejected.
        if (body.hasNonNull("table_no") && (!body.path("table_no").isTextual()
                || !body.path("table_no").equals(session.path("table").path("table_no")))) {
            throw new ApiFailure(409, "This Dining table changed. Refresh the session.");
        }
        // Reloading the server re-runs the active and service-staff checks, so a profile
        // deactivated since the session opened now fails.
        return server(connection, server);
    }

    ObjectNode context(Connection connection, LocalAuth.Actor actor,
                       long serverId) throws Exception {
        // The server is validated first, so an unknown or inactive server fails before any stats
        // are read.
        server(connection, serverId);
        ObjectNode value = object();
        value.set("stats", payments.serviceStats(connection, serverId));
        ArrayNode sessions =
                value.putArray("running_sessions");
        ArrayNode tables =
                value.putArray("available_tables");
        try (var statement = Sql.query(connection,
                "SELECT id,staff_id FROM business.dining_sessions "
                        + "WHERE server_id=? AND status='ACTIVE' ORDER BY start_time,id",
                serverId); var result = statement.executeQuery()) {
            while (result.next()) {
                // Running sessions are filtered by ownership unless the actor is senior. Available
                // tables are not filtered by server or actor.
                if (OrderReads.senior(actor)
                        || result.getLong("staff_id") == actor.id()) {
                    sessions.add(DiningReads.snapshot(connection, result.getLong("id")));
                }
            }
        }
        try (var statement = Sql.query(connection,
                "SELECT * FROM business.restaurant_tables t WHERE deleted=FALSE "
                        + "AND status='ACTIVE' AND NOT EXISTS(SELECT 1 FROM "
                        + "business.dining_sessions s WHERE s.table_id=t.id "
                        + "AND s.status='ACTIVE') ORDER BY table_no,id");
             var result = statement.executeQuery()) {
            while (result.next()) tables.add(DiningSetup.row(connection, false, result));
        }
        return value;
    }

    /**
     * Rejects a new round whose amount, added to the session's outstanding
     * balances, would exceed the supported settlement range.
     */
    void requireSettleableRound(Connection connection, long sessionId,
                                BigDecimal addedAmount) throws Exception {
        // The new amount is added to the balances of the session's live orders. The total is
        // rejected when it has more than 18 significant digits or more than 16 integer digits. For
        // example, 12345678901234567.00 has 17 integer digits and fails, while 1234.50 passes.
        BigDecimal total = addedAmount;
        // Ledger verification is on, so any order whose document disagrees with its row aborts the
        // check with 409.
        for (ObjectNode order : orders(connection, sessionId, true)) {
            if (ORDER_STATUSES.contains(order.path("status").asText())) {
                total = total.add(OperationalStore.amount(order.path("balance")));
            }
        }
        if (total.stripTrailingZeros().precision() > 18
                || total.precision() - total.scale() > 16) {
            throw new ApiFailure(400,
                    "The Dining bill exceeds the supported settlement range.");
        }
    }

    private ArrayList<ObjectNode> orders(Connection connection, long sessionId)
            throws Exception {
        return orders(connection, sessionId, false);
    }

    /**
     * Scans every order row, parses its JSON document, and treats it as linked when either the
     * indexed column or the document field names the session. For example, column 7 with document
     * 8 for session 7 is linked through the column but then fails the agreement check; column NULL
     * with document 7 is accepted.
     */
    private ArrayList<ObjectNode> orders(Connection connection, long sessionId,
                                         boolean verifyLedger) throws Exception {
        ArrayList<ObjectNode> orders = new ArrayList<>();
        try (var statement = Sql.query(connection,
                "SELECT id,actor_id,register_id,total,total_paid,revision,"
                        + "dining_session_id,document FROM business.orders ORDER BY id");
             var result = statement.executeQuery()) {
            while (result.next()) {
                ObjectNode order = (ObjectNode) JSON.readTree(
                        result.getString("document"));
                JsonNode stored = order.path("dining_session_id");
                Long indexed = result.getObject("dining_session_id", Long.class);
                boolean linked = (indexed != null && indexed == sessionId)
                        || (stored.isIntegralNumber() && stored.canConvertToLong()
                        && stored.asLong() == sessionId);
                if (!linked) continue;
                // Once an order is linked, both sources must agree, and the document's id and
                // user_id must match the row's id and actor_id. Otherwise the bill is refused.
                if (!stored.isIntegralNumber() || stored.asLong() != sessionId
                        || (indexed != null && indexed != sessionId)
                        || order.path("id").asLong() != result.getLong("id")
                        || order.path("user_id").asLong() != result.getLong("actor_id")) {
                    throw new ApiFailure(409, "The Dining order linkage needs review.");
                }
                // Amounts are compared with compareTo, so 10.0 and 10.00 match. Revision and
                // register_id must also be equal.
                if (verifyLedger && (!order.path("total").isNumber()
                        || !order.path("total_paid").isNumber()
                        || order.path("total").decimalValue()
                                .compareTo(result.getBigDecimal("total")) != 0
                        || order.path("total_paid").decimalValue()
                                .compareTo(result.getBigDecimal("total_paid")) != 0
                        || order.path("revision").asLong() != result.getLong("revision")
                        || order.path("register_id").asLong()
                                != result.getLong("register_id"))) {
                    throw new ApiFailure(409, "The Dining order needs financial review.");
                }
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * Access is checked before the session is read, so a caller without access gets 403 even for a
     * closed session.
     */
    ObjectNode close(Connection connection, LocalAuth.Actor actor, long sessionId,
                     JsonNode body) throws Exception {
        access(connection, actor, sessionId);
        ObjectNode session = DiningReads.snapshot(connection, sessionId);
        if (!"ACTIVE".equals(session.path("status").asText())) {
            throw new ApiFailure(409, "This Dining session is no longer active.");
        }
        ArrayList<ObjectNode> unpaid = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (ObjectNode order : orders(connection, sessionId, true)) {
            if (!ORDER_STATUSES.contains(order.path("status").asText())) continue;
            // Every live order must be a dining order in NGN placed against the session's server.
            // A single mismatch blocks the whole close.
            if (!"dining".equals(order.path("pos_type").asText())
                    || !"NGN".equals(order.path("currency_code").asText())
                    || order.path("customer_id").asLong()
                    != session.path("server").path("id").asLong()) {
                throw new ApiFailure(409, "The Dining bill contains an incompatible order.");
            }
            BigDecimal orderTotal = OperationalStore.amount(order.path("total"));
            BigDecimal orderPaid = OperationalStore.amount(order.path("total_paid"));
            BigDecimal balance = OperationalStore.amount(order.path("balance"));
            // The balance must equal total minus paid exactly and have at most two decimal places.
            // For example, 50.00 − 20.00 against a balance of 30.00 passes, while 30.001 fails on
            // scale.
            if (orderTotal.subtract(orderPaid).compareTo(balance) != 0
                    || balance.scale() > 2) {
                throw new ApiFailure(409, "The Dining balance needs review.");
            }
            collections.validateDiningHistory(connection, order);
            // Orders with a zero or negative balance are validated but are neither collected nor
            // added to the total.
            if (balance.signum() > 0) {
                unpaid.add(order);
                total = total.add(balance);
            }
        }
        if (total.stripTrailingZeros().precision() > 18
                || total.precision() - total.scale() > 16) {
            throw new ApiFailure(409, "The Dining bill exceeds the supported settlement range.");
        }
        // The tender list is derived from the request body and the computed bill total.
        ArrayNode tenders =
                collections.diningPayments(connection, body, total);
        // Tenders are consumed in order and may be split across orders. For example, balances 30
        // and 50 with tenders 60 and 20 give three collections: 30 and 30 from the first tender,
        // then 20 from the second.
        int tenderIndex = 0;
        BigDecimal tenderRemaining = tenders.isEmpty()
                ? BigDecimal.ZERO : tenders.path(0).path("amount").decimalValue();
        for (ObjectNode order : unpaid) {
            BigDecimal owed = order.path("balance").decimalValue();
            while (owed.signum() > 0) {
                BigDecimal applied = owed.min(tenderRemaining);
                // Each collection receives its own copy of the current tender with the amount
                // replaced by the slice applied, so the tender list itself is not changed.
                ObjectNode single = ((ObjectNode) tenders.path(tenderIndex))
                        .deepCopy().put("amount", applied);
                collections.collectDining(connection, actor,
                        order.path("id").asLong(), single);
                owed = owed.subtract(applied);
                tenderRemaining = tenderRemaining.subtract(applied);
                // The next tender is loaded only after the current one is fully used. When no
                // tenders remain, the remaining amount stays zero.
                if (tenderRemaining.signum() == 0) {
                    tenderIndex++;
                    if (tenderIndex < tenders.size()) {
                        tenderRemaining = tenders.path(tenderIndex)
                                .path("amount").decimalValue();
                    }
                }
            }
        }
        // The session is closed only after every collection call has returned, and the closing
        // staff snapshot is recorded with it.
        Sql.execute(connection, "UPDATE business.dining_sessions SET status='CLOSED',"
                        + "end_time=?,closed_staff_id=?,closed_staff_json=? WHERE id=?",
                Timestamp.from(clock.instant()), actor.id(),
                staff(actor).toString(), sessionId);
        // The table goes back to ACTIVE, and touch bumps the session revision, so the closing
        // event carries a revision above the one recorded at start.
        table(connection, actor, session.path("table").path("id").asLong(), "ACTIVE");
        return touch(connection, actor, sessionId, true);
    }

    /**
     * Optionally bumps the revision, reloads the snapshot and writes an event keyed by origin id
     * and revision. origin_id must be a UUID string, or UUID.fromString throws.
     */
    ObjectNode touch(Connection connection, LocalAuth.Actor actor, long id,
                     boolean bump) throws Exception {
        if (bump) {
            Sql.execute(connection, "UPDATE business.dining_sessions "
                    + "SET revision=revision+1 WHERE id=?", id);
        }
        ObjectNode value = DiningReads.snapshot(connection, id);
        events.write(connection, actor, "dining_session", id,
                UUID.fromString(value.path("origin_id").asText()),
                value.path("revision").asLong(), value);
        return value;
    }

    /**
     * Every table status change bumps the table's revision before reloading the row, so each table
     * event carries a distinct revision.
     */
    private void table(Connection connection, LocalAuth.Actor actor, long id,
                       String status) throws Exception {
        Sql.execute(connection, "UPDATE business.restaurant_tables "
                + "SET status=?,revision=revision+1 WHERE id=?", status, id);
        ObjectNode value = DiningSetup.detail(connection, false, id, true);
        events.write(connection, actor, "restaurant_table", id,
                UUID.fromString(value.path("origin_id").asText()),
                value.path("revision").asLong(), value);
    }
}
