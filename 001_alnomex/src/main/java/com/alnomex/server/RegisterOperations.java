/*
 * Builds the JSON view of a store's cash registers (shifts) and runs their close and
 * reconciliation steps. project is the central read path: base loads the register row with its
 * operator, totals recomputes sales and per-payment-mode groups from the register's orders, and
 * for closed registers the saved close snapshot, the saved summary rows and the remaining variance
 * from reconciliation history adjust each group. close writes one summary row per live payment
 * group and marks the register CLOSED. reconcile appends a history record whose lines shrink those
 * variances. Both bump the register's revision and send the re-projected register to events.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class RegisterOperations {
    /**
     * Floats are read as BigDecimal, so money parsed from stored order and summary documents keeps
     * its exact decimal digits instead of passing through double.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * Only orders in these statuses add to the sales count, total and paid sums. Orders in any
     * other status still add their successful manual payments to the payment groups in totals.
     */
    private static final Set<String> SALES = Set.of(
            "NEW", "CONFIRMED", "PROCESSING", "PACKAGED", "SHIPPED", "DELIVERED");
    /**
     * Source of every timestamp written here and of the "today" used for daily-register expiry and
     * list date windows.
     */
    private final Clock clock;
    /**
     * Store profile JSON, read for id, currency_code, channels and timezone.
     */
    private final ObjectNode profile;
    /**
     * Receives the change records for registers and reconciliations (see emit and reconcile).
     */
    private final CustomerDirectory.Events events;

    RegisterOperations(
            Clock clock, ObjectNode profile, CustomerDirectory.Events events) {
        this.clock = clock;
        this.profile = profile;
        this.events = events;
    }

    private static ObjectNode object() {
        return JSON.createObjectNode();
    }

    /**
     * Rounds to two decimals with HALF_UP. For example, 10.005 becomes 10.01 and 3 becomes 3.00.
     */
    private static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Missing, null or non-numeric nodes count as zero, so an absent amount adds nothing to a sum
     * rather than failing.
     */
    private static BigDecimal decimal(JsonNode value) {
        return value.isNumber() ? value.decimalValue() : BigDecimal.ZERO;
    }

    /**
     * Matching key for payment groups across live totals, saved summaries and close declarations.
     * It is the trimmed, lowercased payment_mode, so " Cash " and "cash" match, and a missing mode
     * gives an empty key.
     */
    private static String mode(JsonNode value) {
        return value.path("payment_mode").asText("").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches only the bare word cash, ignoring case and surrounding spaces. A grouped mode with
     * an account suffix, such as "Cash (x)", does not match.
     */
    private static boolean cash(String value) {
        return value.trim().equalsIgnoreCase("cash");
    }

    /**
     * Read access is given to senior actors, as OrderReads.senior decides, and to the associate
     * and server roles. Every other role gets 403.
     */
    static void requireRead(LocalAuth.Actor actor) throws ApiFailure {
        if (!OrderReads.senior(actor) && !Set.of("associate", "server").contains(actor.role()))
            throw new ApiFailure(403, "Your role does not allow register history.");
    }

    /**
     * A non-senior actor may only read a register whose user_id, which is the register's actor_id,
     * equals their own id.
     */
    private static void own(LocalAuth.Actor actor, JsonNode register) throws ApiFailure {
        requireRead(actor);
        if (!OrderReads.senior(actor)
                && register.path("user_id").asLong() != actor.id())
            throw new ApiFailure(403, "This register is outside your access.");
    }

    /**
     * Loads one register row joined to its operator and fails with 404 when it is absent. The
     * revision is exposed as both revision and version, and actor_id as both user_id and staff_id.
     * A null currency_code falls back to the store profile. Status is lowercased, so callers
     * compare against "open" and "closed". close_snapshot is parsed into JSON here, and project
     * removes it from the final view.
     */
    private ObjectNode base(Connection connection, long id) throws Exception {
        try (PreparedStatement select = Sql.query(connection, """
                SELECT r.*,o.first_name,o.last_name,o.email,o.role
                FROM business.registers r JOIN business.operators o
                  ON o.id=r.actor_id WHERE r.id=?
                """, id); ResultSet rows = select.executeQuery()) {
            if (!rows.next())
                throw new ApiFailure(404, "This register is no longer available.");
            ObjectNode value = object().put("id", id)
                    .put("origin_id", Sql.uuid(rows, "origin_id").toString())
                    .put("revision", rows.getLong("revision"))
                    .put("version", rows.getLong("revision"))
                    .put("user_id", rows.getLong("actor_id"))
                    .put("staff_id", rows.getLong("actor_id"))
                    .put("staff_name", (rows.getString("first_name") + " "
                            + rows.getString("last_name")).trim())
                    .put("staff_email", rows.getString("email"))
                    .put("staff_role", rows.getString("role"))
                    .put("store_id", profile.path("id").asLong())
                    .put("currency_code", rows.getString("currency_code") == null
                            ? profile.path("currency_code").asText()
                            : rows.getString("currency_code"))
                    .put("status", rows.getString("status").toLowerCase(Locale.ROOT))
                    .put("opening_date", rows.getLong("opening_date"))
                    .put("opening_float", rows.getBigDecimal("opening_float"))
                    .put("opening_note", rows.getString("opening_note"))
                    .put("closing_note", rows.getString("closing_note"))
                    .put("platform", "desktop")
                    .put("online", false)
                    .put("reconciliation_status", rows.getString("reconciliation_status"));
            // getObject is checked first because getLong returns 0 for SQL NULL, which would make
            // an unset closing date look like epoch 0.
            for (String name : List.of("closing_date",
                    "outlet_id", "station_id", "last_reconciled_at")) {
                if (rows.getObject(name) == null) value.putNull(name);
                else value.put(name, rows.getLong(name));
            }
            // These four fields are always emitted as null or empty for clients that expect them.
            value.putNull("outlet");
            value.putNull("station");
            value.putNull("closed_by");
            value.putArray("servers");
            if (rows.getString("close_snapshot") != null)
                value.set("close_snapshot",
                        JSON.readTree(rows.getString("close_snapshot")));
            return value;
        }
    }

    /**
     * The register is projected before the ownership check, so an unknown id gives 404 even to an
     * actor who could not read it.
     */
    ObjectNode detail(Connection connection,
            LocalAuth.Actor actor, long id) throws Exception {
        ObjectNode register = project(connection, id);
        own(actor, register);
        return (ObjectNode) object().set("register", register);
    }

    /**
     * Reports the actor's newest open register and whether they may sell now.
     */
    ObjectNode current(Connection connection, LocalAuth.Actor actor) throws Exception {
        requireRead(actor);
        ObjectNode data = object();
        ObjectNode register = active(connection, actor.id());
        data.set("register", register);
        boolean required = false;
        boolean daily = false;
        // When several channels have type pos, the last one wins, because each match overwrites
        // both flags.
        for (JsonNode channel : profile.path("channels")) {
            if (channel.path("type").asText().equals("pos")) {
                required = channel.path("enforce_register").asBoolean();
                daily = channel.path("daily_register").asBoolean();
            }
        }
        // The register expires only when enforce_register and daily_register are both set and its
        // opening day, in UTC, is before today's UTC date. For example, a register opened at 23:30
        // UTC yesterday is expired at 00:10 UTC today.
        boolean expired = required && daily && register != null && Instant.ofEpochMilli(
                register.path("opening_date").asLong()).atOffset(ZoneOffset.UTC).toLocalDate()
                .isBefore(LocalDate.now(clock.withZone(ZoneOffset.UTC)));
        // register_required is always true, whatever the channel settings say. Only daily_register
        // reflects them.
        data.put("register_required", true)
                .put("daily_register", required && daily)
                .put("can_sell", register != null && !expired);
        // reason is register_required when no register is open, daily_register_expired when the
        // open one is stale, and null otherwise.
        if (register == null) data.put("reason", "register_required");
        else if (expired) data.put("reason", "daily_register_expired");
        else data.putNull("reason");
        return data;
    }

    /**
     * A null id means the actor's active register. When none exists, active_register is null and
     * no ownership check runs.
     */
    ObjectNode summary(Connection connection,
            LocalAuth.Actor actor, Long id) throws Exception {
        requireRead(actor);
        ObjectNode register = id == null ? active(connection, actor.id())
                : project(connection, id);
        if (register != null) own(actor, register);
        return (ObjectNode) object().set("active_register", register);
    }

    /**
     * Returns the projection of the actor's open register with the highest id, or null when the
     * actor has none.
     */
    ObjectNode active(Connection connection, long actor) throws Exception {
        try (PreparedStatement select = Sql.query(connection, """
                SELECT id FROM business.registers WHERE actor_id=?
                  AND status='OPEN' ORDER BY id DESC
                """, actor); ResultSet rows = select.executeQuery()) {
            return rows.next() ? project(connection, rows.getLong(1)) : null;
        }
    }

    /**
     * Live totals are recomputed from orders on every call. For a closed register, the original_*
     * values come from the snapshot stored at close and the original summaries from the
     * register_summaries table. For an open register, both come from the live totals.
     */
    ObjectNode project(Connection connection, long id) throws Exception {
        ObjectNode register = base(connection, id);
        ObjectNode live = totals(connection, register);
        boolean closed = register.path("status").asText().equals("closed");
        ObjectNode snapshot = closed && register.path("close_snapshot").isObject()
                ? (ObjectNode) register.path("close_snapshot") : live;
        ArrayNode original = closed ? summaries(connection, id)
                : (ArrayNode) live.path("sales_summaries");
        register.remove("close_snapshot");
        // Top-level sales figures are always live. A closed register also carries the original and
        // current pair, so later order changes are visible.
        for (String name : List.of("sales_count", "sales_total", "outstanding")) {
            register.set(name, live.path(name));
            if (closed) {
                register.set("original_" + name, snapshot.path(name));
                register.set("current_" + name, live.path(name));
            }
        }
        register.put("order_count", live.path("sales_count").asInt())
                .set("total_sales", live.path("sales_total"));
        register.set("total_paid", live.path("total_paid"));
        ArrayNode history = history(connection, id);
        register.set("reconciliations", history);
        // History counts as available for open registers, and for closed ones only when a
        // reconciliation status was stored at close.
        register.put("reconciliation_history_available",
                !closed || register.hasNonNull("reconciliation_status"));
        if (closed) {
            register.put("close_strategy", "manual");
            register.set("closed_by", snapshot.path("closed_by"));
            register.set("original_sales_summaries", original.deepCopy());
            register.set("current_sales_summaries", live.path("sales_summaries").deepCopy());
            register.put("original_total_shortage", shortage(original, false))
                    .put("original_total_overage", shortage(original, true));
        }
        // Maps each saved summary id to the variance that is still unresolved after all
        // reconciliation lines.
        Map<Long, BigDecimal> remaining = remaining(original, history);
        ArrayNode summaries = JSON.createArrayNode();
        HashSet<String> seen = new HashSet<>();
        // Each live group is matched to its saved summary by mode. For closed registers, received
        // starts as the declared amount and is then shifted by the part already resolved (variance
        // minus remaining). For example: expected 100, declared 90, variance -10, remaining -4.
        // Then -10 - (-4) = -6, so received = 90 + 6 = 96 and shortage = 4.
        for (JsonNode source : live.path("sales_summaries")) {
            ObjectNode summary = (ObjectNode) source.deepCopy();
            JsonNode before = null;
            for (JsonNode candidate : original)
                if (mode(candidate).equals(mode(source))) { before = candidate; break; }
            if (closed) {
                BigDecimal expected = decimal(source.path("expected_amount"));
                BigDecimal received = before == null
                        ? BigDecimal.ZERO : decimal(before.path("amount_received"));
                if (before != null) {
                    for (String name : List.of("id", "verification_method",
                            "declared_at", "variance_amount")) summary.set(name, before.path(name));
                }
                if (before != null && remaining.containsKey(before.path("id").asLong())) {
                    BigDecimal variance = decimal(before.path("variance_amount"))
                            .subtract(remaining.get(before.path("id").asLong()));
                    received = received.subtract(variance);
                }
                summary.put("amount_received", money(received))
                        .put("shortage", money(expected.subtract(received)));
            }
            // Records which modes were emitted, so saved summaries with no live group can be
            // appended below.
            seen.add(mode(summary));
            summaries.add(summary);
        }
        // A saved group that no longer appears in live totals is kept. Its received amount is
        // expected plus remaining variance, and its shortage is the negated remaining. For
        // example, expected 50 with remaining -5 gives received 45 and shortage 5.
        if (closed) for (JsonNode row : original) if (!seen.contains(mode(row))) {
            ObjectNode summary = (ObjectNode) row.deepCopy();
            BigDecimal variance = remaining.get(summary.path("id").asLong());
            summary.put("amount_received", decimal(summary.path("expected_amount")).add(variance))
                    .put("shortage", variance.negate());
            summaries.add(summary);
        }
        register.set("sales_summaries", summaries);
        // Totals are recomputed from the adjusted summaries, so reconciliation lowers the
        // displayed shortage and overage.
        register.put("total_shortage", shortage(summaries, false))
                .put("total_overage", shortage(summaries, true));
        return register;
    }

    /**
     * Reads every order document for the register in id order and skips any order whose
     * currency_code differs from the register's.
     */
    private ObjectNode totals(Connection connection, ObjectNode register) throws Exception {
        BigDecimal sales = BigDecimal.ZERO;
        BigDecimal paid = BigDecimal.ZERO;
        int count = 0;
        // A TreeMap keyed by the lowercased mode keeps the summary output in alphabetical key
        // order.
        TreeMap<String, ObjectNode> groups = new TreeMap<>();
        try (PreparedStatement select = Sql.query(connection,
                "SELECT document FROM business.orders WHERE register_id=? ORDER BY id",
                register.path("id").asLong()); ResultSet rows = select.executeQuery()) {
            while (rows.next()) {
                JsonNode order = JSON.readTree(rows.getString(1));
                if (!register.path("currency_code").asText().equals(
                        order.path("currency_code").asText())) continue;
                if (SALES.contains(order.path("status").asText())) {
                    // incrementExact throws rather than wrapping if the count passes
                    // Integer.MAX_VALUE.
                    count = Math.incrementExact(count);
                    sales = sales.add(decimal(order.path("total")));
                    paid = paid.add(decimal(order.path("total_paid")));
                }
                // Only payments whose status is SUCCESS or SUCCESSFUL are grouped. Other statuses
                // are skipped.
                for (JsonNode payment : order.path("manual_payments")) {
                    if (!Set.of("SUCCESS", "SUCCESSFUL")
                            .contains(payment.path("status").asText()))
                        continue;
                    String method = payment.path("payment_mode").asText("").trim();
                    // Negative amounts are only accepted for refunds tied to a return record.
                    if (method.isBlank() || !payment.path("amount").isNumber()
                            || payment.path("amount").decimalValue().signum() < 0
                            && (!"REFUND".equals(payment.path("entry_type").asText())
                            || !payment.hasNonNull("return_record_id")))
                        throw new ApiFailure(409,
                                "A saved payment cannot be attributed safely. Review its source before closing.");
                    // bank_account_str is preferred to bank_account. A non-blank account is
                    // appended to the mode, so "Transfer" with account "01" becomes group
                    // "Transfer (01)", keyed as "transfer (01)".
                    String account = payment.hasNonNull("bank_account_str")
                            ? payment.path("bank_account_str").asText("").trim()
                            : payment.path("bank_account").asText("").trim();
                    if (!account.isBlank()) method += " (" + account + ")";
                    String key = method.toLowerCase(Locale.ROOT);
                    ObjectNode group = groups.get(key);
                    // The first spelling seen for a key becomes the group's display payment_mode.
                    // Later payments only add to its amount and count.
                    if (group == null) {
                        group = object().put("payment_mode", method)
                                .put("payment_amount", BigDecimal.ZERO)
                                .put("payment_count", 0);
                        groups.put(key, group);
                    }
                    group.put("payment_amount", group.path("payment_amount")
                            .decimalValue().add(payment.path("amount").decimalValue()))
                            .put("payment_count", Math.incrementExact(
                                    group.path("payment_count").asInt()));
                }
            }
        }
        // Outstanding is taken from the unrounded sums and then rounded. For example, sales 150.00
        // and paid 120.50 give outstanding 29.50.
        ObjectNode result = object().put("sales_count", count)
                .put("sales_total", money(sales))
                .put("total_paid", money(paid))
                .put("outstanding", money(sales.subtract(paid)));
        ArrayNode summaries = result.putArray("sales_summaries");
        for (ObjectNode group : groups.values()) {
            BigDecimal amount = money(decimal(group.path("payment_amount")));
            // Expected is what the shift's payments collected, without the opening float: cash
            // is counted from sales only. Until close, amount_received is 0.00 and shortage
            // equals expected.
            group.put("payment_amount", amount)
                    .put("expected_amount", amount)
                    .put("amount_received", BigDecimal.ZERO.setScale(2))
                    .put("shortage", amount);
            summaries.add(group);
        }
        return result;
    }

    /**
     * Sums the positive shortages, or the absolute values of the negative shortages when overage
     * is true. For example, shortages 5, -3 and 2 give shortage 7.00 and overage 3.00.
     */
    private static BigDecimal shortage(JsonNode rows, boolean overage) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode row : rows) {
            BigDecimal amount = decimal(row.path("shortage"));
            if (overage ? amount.signum() < 0 : amount.signum() > 0)
                total = total.add(amount.abs());
        }
        return money(total);
    }

    /**
     * Loads the close declarations saved for the register. The table's id and origin_id overwrite
     * those keys in each stored document.
     */
    private static ArrayNode summaries(Connection connection, long id) throws Exception {
        ArrayNode rows = JSON.createArrayNode();
        try (PreparedStatement select = Sql.query(connection, """
                SELECT id,origin_id,document FROM business.register_summaries
                WHERE register_id=? ORDER BY id
                """, id); ResultSet value = select.executeQuery()) {
            while (value.next()) rows.add(((ObjectNode) JSON.readTree(value.getString("document")))
                    .put("id", value.getLong("id"))
                    .put("origin_id", Sql.uuid(value, "origin_id").toString()));
        }
        return rows;
    }

    /**
     * Loads the reconciliation records in id order, with the table's id and origin_id placed onto
     * each document.
     */
    private static ArrayNode history(Connection connection, long id) throws Exception {
        ArrayNode rows = JSON.createArrayNode();
        try (PreparedStatement select = Sql.query(connection, """
                SELECT id,origin_id,document FROM business.register_reconciliations
                WHERE register_id=? ORDER BY id
                """, id); ResultSet value = select.executeQuery()) {
            while (value.next()) rows.add(((ObjectNode) JSON.readTree(value.getString("document")))
                    .put("id", value.getLong("id"))
                    .put("origin_id", Sql.uuid(value, "origin_id").toString()));
        }
        return rows;
    }

    /**
     * Requires write access. base is called only so an unknown register gives 404 before history
     * is read.
     */
    ObjectNode history(Connection connection, LocalAuth.Actor actor, long id) throws Exception {
        DiscountCatalog.requireWrite(actor);
        base(connection, id);
        return (ObjectNode) object().set("reconciliations", history(connection, id));
    }

    /**
     * Each summary starts at its declared variance_amount. Every reconciliation line then
     * overwrites its summary's entry with variance_after, in history order, so the latest line
     * wins. Summaries without an id are not tracked.
     */
    private static Map<Long, BigDecimal> remaining(JsonNode summaries, JsonNode history) {
        LinkedHashMap<Long, BigDecimal> result = new LinkedHashMap<>();
        for (JsonNode summary : summaries)
            if (summary.hasNonNull("id"))
                result.put(summary.path("id").asLong(),
                        decimal(summary.path("variance_amount")));
        for (JsonNode action : history)
            for (JsonNode line : action.path("lines"))
                result.put(line.path("sales_summary_id").asLong(),
                        decimal(line.path("variance_after")));
        return result;
    }

    /**
     * The register must still be open. The version check runs only when the client sends
     * expected_register_version.
     */
    ObjectNode close(Connection connection,
            LocalAuth.Actor actor, ObjectNode body) throws Exception {
        DiscountCatalog.requireWrite(actor);
        long id = id(body.path("register_id"));
        ObjectNode register = base(connection, id);
        if (!"open".equals(register.path("status").asText()))
            throw new ApiFailure(409, "This register has already been closed. Read its saved result.");
        if (body.hasNonNull("expected_register_version")
                && DiscountCatalog.positive(body.path("expected_register_version"))
                != register.path("version").asLong())
            throw new ApiFailure(409, "This register changed. Reload before closing.");
        String note = DiscountCatalog.text(body, "closing_note", 255, false);
        // Both the misspelled and the correct key are accepted, but not together.
        JsonNode declarations = body.has("sales_sumarries")
                ? body.path("sales_sumarries") : body.path("sales_summaries");
        if (!declarations.isArray() || declarations.size() > 1000
                || body.has("sales_sumarries") && body.has("sales_summaries"))
            throw new ApiFailure(400, "Review the closing declarations.");
        HashMap<String, JsonNode> counted = new HashMap<>();
        for (JsonNode row : declarations)
            if (!row.isObject() || mode(row).isBlank()
                    || counted.put(mode(row), row) != null)
                throw new ApiFailure(400, "Declare each payment group exactly once.");
        // Every live payment group must have exactly one declaration. Groups missing a declaration
        // fail inside the loop, and leftover declarations fail after it, both with 409.
        ObjectNode live = totals(connection, register);
        boolean variance = false;
        for (JsonNode source : live.path("sales_summaries")) {
            JsonNode declaration = counted.remove(mode(source));
            if (declaration == null)
                throw new ApiFailure(409, "Payment groups changed or a count is missing. Reload before closing.");
            BigDecimal expected = decimal(source.path("expected_amount"));
            // A supplied expected_amount must equal the live one numerically, so 100 and 100.00
            // match. Otherwise the client is told to reload.
            if (declaration.has("expected_amount")
                    && (!declaration.path("expected_amount").isNumber()
                    || expected.compareTo(decimal(declaration.path("expected_amount"))) != 0))
                throw new ApiFailure(409, "Expected collections changed. Reload before closing.");
            String method = CloudContractEnums.optional(
                    declaration, "verification_method", "marketplace.RegisterVerificationMethod");
            // MANUAL_TOTAL is the default when no verification method is given.
            if (method.isEmpty()) method = "MANUAL_TOTAL";
            JsonNode declaredNode = declaration.has("amount_received")
                    ? declaration.path("amount_received") : declaration.path("declared_amount");
            BigDecimal received;
            // MATCHED_EXPECTED takes the expected amount as received and is refused for cash. A
            // declared amount, if present, must equal expected and have at most two decimals.
            if (method.equals("MATCHED_EXPECTED")) {
                if (cash(source.path("payment_mode").asText()))
                    throw new ApiFailure(400, "Physical cash must be counted manually.");
                received = expected;
                if (!declaredNode.isMissingNode() && !declaredNode.isNull()
                        && (!declaredNode.isNumber()
                        || declaredNode.decimalValue().scale() > 2
                        || declaredNode.decimalValue().compareTo(expected) != 0))
                    throw new ApiFailure(400, "Matched collections must equal expected.");
            } else {
                // Manual counts must be numeric with at most two decimals. money then only fixes
                // the scale, so 95.5 is stored as 95.50.
                if (!declaredNode.isNumber())
                    throw new ApiFailure(400, "Enter each counted amount.");
                BigDecimal raw = OperationalStore.amount(declaredNode);
                if (raw.scale() > 2)
                    throw new ApiFailure(400, "Counted amounts support at most two decimals.");
                received = money(raw);
            }
            ObjectNode saved = (ObjectNode) source.deepCopy();
            // The variance is received minus expected, and the shortage is its negation. For
            // example, expected 100 and received 95 give variance -5 and shortage 5.
            BigDecimal delta = received.subtract(expected);
            saved.put("amount_received", received)
                    .put("shortage", delta.negate())
                    .put("variance_amount", delta)
                    .put("verification_method", method)
                    .put("declared_at", clock.millis());
            Sql.insert(connection, """
                    INSERT INTO business.register_summaries(origin_id,register_id,payment_mode,document)
                    VALUES(?,?,?,?)
                    """, UUID.randomUUID(), id, mode(saved), saved.toString());
            // Any non-zero variance makes the register's reconciliation status PENDING. Otherwise
            // it is NOT_REQUIRED.
            variance |= delta.signum() != 0;
        }
        if (!counted.isEmpty()) throw new ApiFailure(409,
                "Payment groups changed. Reload before closing.");
        // The live totals, stamped with the closing actor, become close_snapshot. Later
        // projections take their original_* figures from this snapshot.
        live.set("closed_by", person(actor));
        // The status='OPEN' guard keeps this update from touching a register that is already
        // closed. The revision bump makes the emitted projection carry the new revision.
        Sql.execute(connection, """
                UPDATE business.registers SET status='CLOSED',closing_date=?,
                closing_note=?,close_snapshot=?,currency_code=?,
                reconciliation_status=?,revision=revision+1
                WHERE id=? AND status='OPEN'
                """, clock.millis(), note, live.toString(),
                register.path("currency_code").asText(),
                variance ? "PENDING" : "NOT_REQUIRED", id);
        ObjectNode projection = project(connection, id);
        emit(connection, actor, projection);
        return (ObjectNode) object().set("register", projection);
    }

    /**
     * Requires a closed register and returns a freshly computed projection without writing
     * anything.
     */
    ObjectNode refresh(Connection connection,
            LocalAuth.Actor actor, long id) throws Exception {
        DiscountCatalog.requireWrite(actor);
        closed(connection, id);
        ObjectNode projection = project(connection, id);
        return (ObjectNode) object().set("register", projection);
    }

    /**
     * The legacy path confirms every non-zero remaining variance in full and needs no version or
     * note from the body. The other path requires a matching expected_register_version and
     * explicit lines.
     */
    ObjectNode reconcile(Connection connection, LocalAuth.Actor actor,
            long id, ObjectNode body, boolean legacy) throws Exception {
        DiscountCatalog.requireWrite(actor);
        ObjectNode register = closed(connection, id);
        ArrayNode original = summaries(connection, id);
        ArrayNode history = history(connection, id);
        Map<Long, BigDecimal> remaining = remaining(original, history);
        if (!register.hasNonNull("reconciliation_status"))
            throw new ApiFailure(409, "This old register has no verifiable close declaration.");
        String note = legacy
                ? "Confirmed through the legacy reconciliation endpoint; recovery method was not captured."
                : DiscountCatalog.text(body, "note", 2000, true);
        if (!legacy && (!body.hasNonNull("expected_register_version")
                || DiscountCatalog.positive(body.path("expected_register_version"))
                != register.path("version").asLong()))
            throw new ApiFailure(409, "This register changed. Reload before reconciling.");
        ArrayNode requestedLines = JSON.createArrayNode();
        if (legacy) {
            for (Map.Entry<Long, BigDecimal> line : remaining.entrySet())
                if (line.getValue().signum() != 0)
                    requestedLines.addObject().put("sales_summary_id", line.getKey())
                            .put("resolution_type", "LEGACY_CONFIRMATION")
                            .put("resolved_amount", line.getValue().abs());
            // When nothing remains to confirm, the legacy path returns the current projection
            // without writing a record.
            if (requestedLines.isEmpty())
                return (ObjectNode) object().set("register", project(connection, id));
        } else {
            if (!body.path("lines").isArray() || body.path("lines").isEmpty()
                    || body.path("lines").size() > 1000)
                throw new ApiFailure(400, "Add reconciliation lines.");
            requestedLines.addAll((ArrayNode) body.path("lines"));
        }
        ObjectNode record = object()
                .put("store_id", profile.path("id").asLong())
                .put("register_id", id)
                .put("created_at", clock.millis())
                .put("note", note)
                .put("source", legacy ? "LEGACY_ENDPOINT" : "API")
                .put("status_before", register.path("reconciliation_status").asText())
                .put("reconciled_by_user_id", actor.id())
                .put("reconciled_by_staff_id", actor.id())
                .put("reconciled_by_name", actor.firstName() + " " + actor.lastName())
                .put("reconciled_by_email", actor.email());
        ArrayNode lines = record.putArray("lines");
        HashSet<Long> seen = new HashSet<>();
        boolean accepted = false;
        // Accepted variance from earlier records carries forward, so the final status can still be
        // ACCEPTED_VARIANCE after later lines.
        for (JsonNode prior : history)
            for (JsonNode line : prior.path("lines"))
                accepted |= "ACCEPTED_VARIANCE".equals(line.path("resolution_type").asText());
        // Each summary may appear once per request and must belong to this register. Its remaining
        // variance must be non-zero.
        for (JsonNode requested : requestedLines) {
            long summaryId = DiscountCatalog.positive(requested.path("sales_summary_id"));
            BigDecimal current = remaining.get(summaryId);
            if (!seen.add(summaryId) || current == null)
                throw new ApiFailure(400, "Choose unique summaries belonging to this register.");
            if (current.signum() == 0)
                throw new ApiFailure(409, "This payment group has no remaining difference.");
            String type = CloudContractEnums.optional(requested, "resolution_type",
                    "marketplace.ReconciliationResolutionType");
            // LEGACY_CONFIRMATION is allowed only on the legacy path.
            if (type.isEmpty() || !legacy && type.equals("LEGACY_CONFIRMATION"))
                throw new ApiFailure(400, "Choose a supported resolution type.");
            BigDecimal resolved = OperationalStore.amount(requested.path("resolved_amount"));
            // The resolved amount must be non-zero, have at most two decimals and not exceed the
            // remaining amount. ACCEPTED_VARIANCE must resolve all of it. MONEY_RECOVERED applies
            // only to a shortage, where the remaining variance is negative.
            if (resolved.scale() > 2 || resolved.signum() == 0
                    || resolved.compareTo(current.abs()) > 0
                    || type.equals("ACCEPTED_VARIANCE")
                    && resolved.compareTo(current.abs()) != 0
                    || type.equals("MONEY_RECOVERED") && current.signum() >= 0)
                throw new ApiFailure(400, "Review the resolution amount and type.");
            // The variance moves toward zero. For example, -10 with 4 resolved becomes -6, and +3
            // with 3 resolved becomes 0. The map is updated so the pending check below sees the
            // new value.
            BigDecimal after = current.signum() < 0
                    ? current.add(resolved) : current.subtract(resolved);
            remaining.put(summaryId, after);
            accepted |= type.equals("ACCEPTED_VARIANCE");
            JsonNode originalLine = null;
            for (JsonNode candidate : original)
                if (candidate.path("id").asLong() == summaryId) originalLine = candidate;
            lines.addObject()
                    .put("sales_summary_id", summaryId)
                    .put("payment_mode", originalLine.path("payment_mode").asText())
                    .put("expected_amount", decimal(originalLine.path("expected_amount")))
                    .put("declared_amount", decimal(originalLine.path("amount_received")))
                    .put("variance_before", current)
                    .put("variance_after", after)
                    .put("resolved_amount", resolved)
                    .put("resolution_type", type)
                    .put("note", DiscountCatalog.text(requested, "note", 1000, false));
        }
        // Every summary of the register is checked, including ones not named in this request. Any
        // non-zero remainder gives PARTIALLY_RESOLVED. Otherwise the status is ACCEPTED_VARIANCE
        // if any line ever accepted a variance, and RESOLVED if not.
        boolean pending = remaining.values().stream()
                .anyMatch(value -> value.signum() != 0);
        String after = pending ? "PARTIALLY_RESOLVED"
                : accepted ? "ACCEPTED_VARIANCE" : "RESOLVED";
        record.put("status_after", after);
        UUID originId = UUID.randomUUID();
        long historyId = Sql.insert(connection, """
                INSERT INTO business.register_reconciliations(
                origin_id,register_id,actor_id,created_at,document)
                VALUES(?,?,?,?,?)
                """, originId, id, actor.id(), clock.millis(), record.toString());
        // The stored id and origin_id are added to the record after the insert, so the emitted
        // record and the response carry them.
        record.put("id", historyId).put("origin_id", originId.toString());
        Sql.execute(connection, """
                UPDATE business.registers SET reconciliation_status=?,
                last_reconciled_at=?,revision=revision+1 WHERE id=?
                """, after, clock.millis(), id);
        // The reconciliation record is written with revision 1. The re-projected register follows
        // through emit with its bumped revision.
        events.write(connection, actor, "register_reconciliation", historyId,
                originId, 1L, record);
        ObjectNode projection = project(connection, id);
        emit(connection, actor, projection);
        ObjectNode data = (ObjectNode) object().set("register", projection);
        data.set("reconciliation", record);
        return data;
    }

    /**
     * Loads the register and fails with 409 unless its status is closed.
     */
    private ObjectNode closed(Connection connection, long id) throws Exception {
        ObjectNode register = base(connection, id);
        if (!"closed".equals(register.path("status").asText()))
            throw new ApiFailure(409, "This action requires a closed register.");
        return register;
    }

    /**
     * The register event is keyed by the register's id, origin_id and revision, with the full
     * projection as its body.
     */
    private void emit(Connection connection,
            LocalAuth.Actor actor, JsonNode register) throws Exception {
        events.write(connection, actor, "register", register.path("id").asLong(),
                UUID.fromString(register.path("origin_id").asText()),
                register.path("revision").asLong(), register);
    }

    private static ObjectNode person(LocalAuth.Actor actor) {
        return object().put("id", actor.id())
                .put("first_name", actor.firstName())
                .put("last_name", actor.lastName())
                .put("email", actor.email());
    }

    /**
     * Accepts a string of 1 to 19 digits with no leading zero. A string beyond Long.MAX_VALUE,
     * such as nineteen 9s, fails parsing and falls through to DiscountCatalog.positive, as do
     * non-text nodes.
     */
    static long id(JsonNode value) throws ApiFailure {
        if (value.isTextual() && value.asText().matches("[1-9][0-9]{0,18}"))
            try { return Long.parseLong(value.asText()); }
            catch (NumberFormatException ignored) { }
        return DiscountCatalog.positive(value);
    }

    ObjectNode list(Connection connection, LocalAuth.Actor actor, Map<String, String> query,
            boolean activeOnly, boolean historyRoute) throws Exception {
        requireRead(actor);
        int page = DiscountCatalog.integer(query.getOrDefault("page", "0"));
        int size = DiscountCatalog.integer(query.getOrDefault("size", "20"));
        String sort = query.getOrDefault("sortField", "closingDate");
        String direction = query.getOrDefault("sortDir", "desc");
        // A page must be 0 or more. A size must be between 1 and 100. Sort fields and directions
        // must come from the fixed sets.
        if (page < 0 || size < 1 || size > 100
                || !Set.of("id", "openingDate", "closingDate", "salesTotal", "salesCount").contains(sort)
                || !Set.of("asc", "desc").contains(direction))
            throw new ApiFailure(400, "Choose a valid register query.");
        Long fromEpoch = null;
        Long toEpoch = null;
        String window = query.getOrDefault("limit", "all");
        if (!Set.of("all", "custom", "today", "yesterday",
                "5", "7", "15", "30", "45", "60", "90").contains(window))
            throw new ApiFailure(400, "Choose a valid register date window.");
        if (!window.equals("all")) {
            try {
                // Windows use the store's timezone, with Africa/Lagos when the profile has none.
                ZoneId zone = ZoneId.of(profile.path("timezone").asText("Africa/Lagos"));
                LocalDate businessToday = LocalDate.now(clock.withZone(zone));
                // A numeric window N runs from N days before today through today. For example, "7"
                // on the 10th covers the 3rd to the 10th.
                LocalDate from = window.equals("custom")
                        ? LocalDate.parse(query.getOrDefault("from", ""))
                        : window.equals("yesterday") ? businessToday.minusDays(1)
                        : window.equals("today") ? businessToday
                        : businessToday.minusDays(Integer.parseInt(window));
                LocalDate to = window.equals("custom")
                        ? LocalDate.parse(query.getOrDefault("to", "")) : window.equals("yesterday")
                        ? businessToday.minusDays(1) : businessToday;
                // Any RuntimeException in this block becomes a 400: bad dates, an unknown zone, or
                // from after to.
                if (from.isAfter(to)) throw new IllegalArgumentException();
                fromEpoch = from.atStartOfDay(zone).toInstant().toEpochMilli();
                // Named windows end one second before the next day; day counts end one millisecond before.
                boolean inclusive = Set.of("today", "yesterday", "custom").contains(window);
                toEpoch = to.plusDays(1).atStartOfDay(zone).toInstant()
                        .toEpochMilli() - (inclusive ? 1_000 : 1);
            } catch (RuntimeException invalid) {
                throw new ApiFailure(400, "Choose valid register dates.");
            }
        }
        Long staffId = filterId(query, "staffId");
        Long outletId = filterId(query, "outletId");
        Long stationId = filterId(query, "stationId");
        ArrayList<ObjectNode> closed = new ArrayList<>();
        ArrayList<ObjectNode> active = new ArrayList<>();
        // Every register is read and fully projected, and filtering happens in memory. Non-senior
        // actors see only their own registers.
        try (PreparedStatement select = Sql.query(connection,
                "SELECT id,actor_id FROM business.registers ORDER BY id");
                ResultSet rows = select.executeQuery()) {
            while (rows.next()) {
                if (!OrderReads.senior(actor) && actor.id() != rows.getLong("actor_id"))
                    continue;
                ObjectNode register = project(connection, rows.getLong("id"));
                boolean open = register.path("status").asText().equals("open");
                // Off the history route, open registers go to active and closed ones go to closed
                // without any filters. On the history route, open registers are skipped and closed
                // ones must pass the date and id filters.
                if (!historyRoute && open) active.add(register);
                // The date window is tested against opening_date. A null outlet_id or station_id
                // reads as 0, so such registers never match those filters.
                if (historyRoute && (fromEpoch != null
                        && (register.path("opening_date").asLong() < fromEpoch
                        || register.path("opening_date").asLong() > toEpoch)
                        || staffId != null && staffId != register.path("staff_id").asLong()
                        || outletId != null && outletId != register.path("outlet_id").asLong()
                        || stationId != null && stationId != register.path("station_id").asLong())
                        || open) continue;
                closed.add(register);
            }
        }
        String field = switch (sort) {
            case "openingDate" -> "opening_date";
            case "closingDate" -> "closing_date";
            case "salesTotal" -> "sales_total";
            case "salesCount" -> "sales_count";
            default -> "id";
        };
        // Values are compared as decimals. A null closing_date counts as 0. Ties fall back to id,
        // and desc reverses both keys.
        Comparator<ObjectNode> order = Comparator.comparing(row -> decimal(row.path(field)));
        order = order.thenComparingLong(row -> row.path("id").asLong());
        if (direction.equals("desc")) order = order.reversed();
        closed.sort(order); active.sort(order);
        ObjectNode data = object();
        ArrayNode activeRows = data.putArray("active_registers");
        active.forEach(activeRows::add);
        if (activeOnly) return data;
        // The long product avoids int overflow. A page past the end yields empty content with
        // is_last_page true.
        int from = (int) Math.min((long) page * size, closed.size());
        int to = Math.min(from + size, closed.size());
        // total_pages is rounded up, so 45 rows at size 20 give 3 pages.
        data.put("current_page", page).put("page_size", size)
                .put("total_elements", closed.size())
                .put("total_pages", (closed.size() + size - 1L) / size)
                .put("is_first_page", page == 0).put("is_last_page", to == closed.size());
        ArrayNode content = data.putArray("content");
        closed.subList(from, to).forEach(content::add);
        return data;
    }

    /**
     * Returns null when the filter is absent. A non-numeric value or one of zero or below gives
     * 400.
     */
    private static Long filterId(
            Map<String, String> query, String name) throws ApiFailure {
        if (!query.containsKey(name)) return null;
        try {
            long value = Long.parseLong(query.get(name));
            if (value <= 0) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException invalid) {
            throw new ApiFailure(400, "Choose a valid register filter.");
        }
    }
}
