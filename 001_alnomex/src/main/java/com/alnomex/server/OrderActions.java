/*
 * Handles order status changes and the cancellation and deletion request workflow, working on
 * order documents stored as JSON in business.orders, records in business.order_return_records and
 * manual payments. order() loads an order and checks its stored JSON against the row's columns
 * before any other step uses it. status() moves an order along FLOW. preview() works out the
 * refund figures, the stock effects and any reasons the order is blocked. create() and decide()
 * build on preview(): management approves at once, and other staff leave a PENDING record that
 * decide() later approves or declines. saveOrder, saveRecord and correctPayments each follow their
 * SQL updates with events.write, using the document's new revision.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Updates order status and reverses orders through the request and approval sequence. */
final class OrderActions {
    /**
     * Floats are read as BigDecimal, so amounts such as 19.99 keep their exact decimal value and
     * can be compared with compareTo against the SQL decimal columns.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * The order of this list matters: status() uses the index of each entry to decide which *_at
     * timestamps to set and which to clear. NEW sits at index 0 and has no timestamp field.
     */
    private static final List<String> FLOW = List.of("NEW", "PROCESSING", "PACKAGED", "SHIPPED", "DELIVERED");
    /**
     * Only orders in these statuses pass preview() without the ORDER_NOT_REVERSIBLE blocker.
     */
    private static final Set<String> REVERSIBLE = Set.of("NEW", "CONFIRMED", "PROCESSING");
    /**
     * These are the field names create() passes to ProductCatalog.fields. The keys from payments
     * through refund_intent_reason are used by fullRequest() and outcome().
     */
    private static final Set<String> INPUT = Set.of("reason", "notes", "refund_method", "bank_account_id",
            "payments", "inventory_resolutions", "refund_intent", "refund_intent_reason", "payment_outcome",
            "expected_order_status", "send_email", "send_sms");
    private final Clock clock;
    private final ObjectNode profile;
    private final OrderReturns returns;
    private final ProductCatalog catalogue;
    private final LocalAuth auth;
    private final CustomerDirectory.Events events;

    OrderActions(Clock clock, ObjectNode profile, OrderReturns returns, ProductCatalog catalogue, LocalAuth auth,
                 CustomerDirectory.Events events) {
        this.clock = clock;
        this.profile = profile;
        this.returns = returns;
        this.catalogue = catalogue;
        this.auth = auth;
        this.events = events;
    }

    private static ObjectNode object() {
        return JSON.createObjectNode();
    }

    /**
     * Returns the exact decimal for a numeric field and zero for anything else: missing, null, or
     * text such as "12". Callers that must tell an absent amount from zero check isNumber() first,
     * as order() does.
     */
    private static BigDecimal n(JsonNode value, String name) {
        return value.path(name).isNumber() ? value.path(name).decimalValue() : BigDecimal.ZERO;
    }

    /**
     * Delegates to OrderReads.senior. Its result governs access to other staff's orders, whether
     * create() approves at once, and who may call decide() and correctPayments().
     */
    private static boolean management(LocalAuth.Actor actor) {
        return OrderReads.senior(actor);
    }

    /**
     * An absent, null or false switch passes. A non-boolean value gets 400. A true value gets 501,
     * because outgoing messages are not offered here. send_email is checked before send_sms.
     */
    private static void notifications(ObjectNode input) throws ApiFailure {
        for (String key : List.of("send_email", "send_sms")) {
            if (input.hasNonNull(key)) {
                if (!input.path(key).isBoolean()) throw new ApiFailure(400, "Review the notification switches.");
                if (input.path(key).asBoolean()) {
                    throw new ApiFailure(501, "Outgoing email and SMS are not available in Standalone.");
                }
            }
        }
    }

    /**
     * Every path that reads an order for a change comes through here. OrderReads.requireSales runs
     * before the query. Staff outside management may only reach orders whose actor_id is their own
     * id; others get 403.
     */
    ObjectNode order(Connection c, LocalAuth.Actor actor, long id) throws Exception {
        OrderReads.requireSales(actor);
        try (PreparedStatement q = Sql.query(c, """
                SELECT actor_id,register_id,revision,total,total_paid,document FROM business.orders
                 WHERE id=?""", id);
             ResultSet rows = q.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(404, "This order is no longer available.");
            if (!management(actor) && rows.getLong("actor_id") != actor.id()) {
                throw new ApiFailure(403, "This order is outside your access.");
            }
            // The cast expects the stored document to be a JSON object.
            ObjectNode order = (ObjectNode) JSON.readTree(rows.getString("document"));
            // The document's id, revision, register_id, total and total_paid must all match the
            // row's columns, and none may be missing or non-numeric. Any mismatch ends in 409
            // before anything is written. Decimals are compared with compareTo, so a document
            // total of 10.0 matches a column value of 10.00.
            if (!order.path("id").isIntegralNumber() || !order.path("id").canConvertToLong()
                    || order.path("id").asLong() != id || !order.path("revision").isIntegralNumber()
                    || !order.path("revision").canConvertToLong()
                    || order.path("revision").asLong() != rows.getLong("revision")
                    || !order.path("register_id").isIntegralNumber()
                    || !order.path("register_id").canConvertToLong()
                    || order.path("register_id").asLong() != rows.getLong("register_id")
                    || !order.path("total").isNumber()
                    || n(order, "total").compareTo(rows.getBigDecimal("total")) != 0
                    || !order.path("total_paid").isNumber()
                    || n(order, "total_paid").compareTo(rows.getBigDecimal("total_paid")) != 0) {
                throw new ApiFailure(409, "The saved order needs financial review.");
            }
            // The caller gets the order after returns.enrich has run on it.
            return returns.enrich(c, order);
        }
    }

    /**
     * Notification switches are rejected before the order is loaded, so an invalid request never
     * reaches the database.
     */
    ObjectNode status(Connection c, LocalAuth.Actor actor, long id, ObjectNode input) throws Exception {
        ProductCatalog.fields(input, Set.of("status", "send_email", "send_sms", "expected_revision"));
        notifications(input);
        ObjectNode order = order(c, actor, id);
        String current = order.path("status").asText();
        // Cancelled and deleted orders are final, and no status change may leave them.
        if (Set.of("CANCELLED", "DELETED").contains(current)) {
            throw new ApiFailure(409, "This order can no longer be changed.");
        }
        // Only statuses in FLOW can be set here. Any other value, such as CANCELLED, gets 409 and
        // must go through create()/decide().
        if (!input.path("status").isTextual() || !FLOW.contains(input.path("status").asText())) {
            throw new ApiFailure(409, "Use the dedicated order workflow for this status.");
        }
        String target = input.path("status").asText();
        if (current.equals(target)) {
            throw new ApiFailure(409, "This order already has the selected status.");
        }
        // expected_revision is an optional optimistic check. When given, it must equal the order's
        // current revision, or the caller must reload first.
        if (input.hasNonNull("expected_revision")
                && DiscountCatalog.positive(input.path("expected_revision")) != order.path("revision").asLong()) {
            throw new ApiFailure(409, "This order changed. Refresh it before updating.");
        }
        // Timestamp fields before the target keep their values, the target's field gets now, and
        // later fields are cleared. For example, moving to PACKAGED (index 2) leaves processing_at
        // alone, sets packaged_at, and nulls shipped_at and delivered_at. Moving back to NEW
        // (index 0) clears all four.
        int next = FLOW.indexOf(target);
        for (int i = 1; i < FLOW.size(); i++) {
            String field = FLOW.get(i).toLowerCase(java.util.Locale.ROOT) + "_at";
            if (i == next) {
                order.put(field, clock.millis());
            } else if (i > next) {
                order.putNull(field);
            }
        }
        // transition() increments the revision before saveOrder writes it, so the next order()
        // check sees a matching column.
        transition(order, target);
        saveOrder(c, actor, order);
        return (ObjectNode) object().set("order", order);
    }

    /**
     * Appends a log entry with the time since the previous entry in whole minutes. For example,
     * 150000 ms after the last entry gives 2. With an empty log, or a last entry lacking datetime,
     * the duration is 0. Math.max keeps a clock that went backwards from producing a negative
     * duration.
     */
    private void transition(ObjectNode order, String target) {
        ArrayNode log = order.withArray("log_entries");
        long now = clock.millis();
        long previous = log.isEmpty() ? now : log.path(log.size() - 1).path("datetime").asLong(now);
        log.addObject().put("status", target).put("datetime", now)
                .put("duration", Math.max(0, (now - previous) / 60_000)).put("acceptable", true);
        // incrementExact throws ArithmeticException on overflow instead of wrapping the revision.
        order.put("status", target).put("updated_at", now)
                .put("revision", Math.incrementExact(order.path("revision").asLong()));
    }

    /**
     * Writes total, total_paid and revision into their columns along with the document, so the
     * cross-check in order() keeps passing. The event needs origin_id to parse as a UUID, or
     * UUID.fromString throws.
     */
    private void saveOrder(Connection c, LocalAuth.Actor actor, ObjectNode order) throws Exception {
        Sql.execute(c, "UPDATE business.orders SET document=?,total=?,total_paid=?,revision=? WHERE id=?",
                order.toString(), n(order, "total"), n(order, "total_paid"),
                order.path("revision").asLong(), order.path("id").asLong());
        events.write(c, actor, "order", order.path("id").asLong(),
                UUID.fromString(order.path("origin_id").asText()), order.path("revision").asLong(), order);
    }

    /**
     * When orderId is given, order() runs first only for its 404 and 403 checks. The query then
     * reads every non-deleted record across all orders, newest id first, and filters by access,
     * record_type and order in memory.
     */
    private ArrayNode records(Connection c, LocalAuth.Actor actor, Long orderId, String type)
            throws Exception {
        OrderReads.requireSales(actor);
        ArrayNode result = JSON.createArrayNode();
        if (orderId != null) order(c, actor, orderId);
        try (PreparedStatement q = Sql.query(c, """
                SELECT r.document,o.actor_id FROM business.order_return_records r
                  JOIN business.orders o ON o.id=r.order_id
                 WHERE r.is_deleted=FALSE ORDER BY r.id DESC"""); ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                JsonNode record = JSON.readTree(rows.getString(1));
                // Staff outside management see only records on orders whose actor_id matches their
                // own id, the same rule that order() applies.
                if ((!management(actor) && rows.getLong(2) != actor.id())
                        || !type.equals(record.path("record_type").asText())
                        || (orderId != null && record.path("order_id").asLong() != orderId)) continue;
                // Each record goes out without its local payment snapshot.
                result.add(publicRecord((ObjectNode) record));
            }
        }
        return result;
    }

    /**
     * Because records() sorts by id descending, this returns the newest matching record for the
     * order, or 404 when there is none.
     */
    ObjectNode detail(Connection c, LocalAuth.Actor actor, long orderId, String type) throws Exception {
        ArrayNode records = records(c, actor, orderId, type);
        if (records.isEmpty()) throw new ApiFailure(404, "This order request is no longer available.");
        return (ObjectNode) records.path(0);
    }

    /**
     * The status filter must be a marketplace.ReturnStatus value, or empty for all. Page numbers
     * start at zero, and size must be 1 to 100. Non-numeric values get 400.
     */
    ObjectNode list(Connection c, LocalAuth.Actor actor, String type, Map<String, String> query)
            throws Exception {
        String status = query.getOrDefault("status", "");
        if (!status.isEmpty() && !CloudContractEnums.contains("marketplace.ReturnStatus", status)) {
            throw new ApiFailure(400, "Choose a valid approval status.");
        }
        int page;
        int size;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "0"));
            size = Integer.parseInt(query.getOrDefault("size", "20"));
        } catch (NumberFormatException e) {
            throw new ApiFailure(400, "Choose a valid page.");
        }
        if (page < 0 || size < 1 || size > 100) throw new ApiFailure(400, "Choose a valid page.");
        ArrayNode selected = JSON.createArrayNode();
        for (JsonNode record : records(c, actor, null, type)) {
            if (status.isEmpty() || status.equals(record.path("status").asText())) selected.add(record);
        }
        // start is computed as a long, so a large page times a size does not overflow int.
        long start = (long) page * size;
        ArrayNode content = JSON.createArrayNode();
        // Slices the filtered list. For example, with 45 records and size 20, page 2 holds indices
        // 40 to 44, totalPages is 3, and last is true. A page past the end returns empty content
        // but still reports the totals.
        for (long i = start; i < Math.min(start + size, selected.size()); i++) content.add(selected.path((int) i));
        int pages = (selected.size() + size - 1) / size;
        ObjectNode result = object().put("totalElements", selected.size()).put("totalPages", pages)
                .put("size", size).put("number", page).put("numberOfElements", content.size())
                .put("first", page == 0).put("last", page + 1L >= pages).put("empty", content.isEmpty());
        // The sort flags are fixed values in the response. The same object is deep-copied into
        // pageable, so the two nodes stay separate.
        ObjectNode sort = object().put("sorted", true).put("unsorted", false).put("empty", false);
        result.set("sort", sort);
        result.putObject("pageable").put("pageNumber", page).put("pageSize", size)
                .put("offset", start).put("paged", true).put("unpaged", false).set("sort", sort.deepCopy());
        result.set("content", content);
        return result;
    }

    /**
     * ignoredRecord lets decide() leave the record it is approving out of the in-progress check.
     * Without it, a PENDING record would block its own approval.
     */
    ObjectNode preview(Connection c, LocalAuth.Actor actor, long id, String type, Long ignoredRecord)
            throws Exception {
        ObjectNode order = order(c, actor, id);
        // refund_entitlement is min(total_paid, max(total - balance, 0)), floored at zero. For
        // example, total 100, paid 70 and balance 40 give min(70, 60) = 60. The delivery refund
        // amounts are the charge minus what was already refunded, floored at zero.
        ObjectNode result = object().put("order_id", id)
                .put("order_reference", order.path("reference").asText())
                .put("current_status", order.path("status").asText())
                .put("currency", order.path("currency_code").asText())
                .put("order_total", n(order, "total")).put("amount_paid", n(order, "total_paid"))
                .put("outstanding_order_debt", n(order, "balance"))
                .put("refund_entitlement", n(order, "total_paid").min(
                        n(order, "total").subtract(n(order, "balance")).max(BigDecimal.ZERO))
                        .max(BigDecimal.ZERO))
                .put("delivery_refund_amount", n(order, "delivery_charge")
                        .subtract(n(order, "delivery_refunded_amount")).max(BigDecimal.ZERO))
                .put("delivery_vat_refund_amount", n(order, "delivery_vat")
                        .subtract(n(order, "delivery_vat_refunded_amount")).max(BigDecimal.ZERO));
        // Blockers build up, and several can share a key; for example, each PENDING or APPROVED
        // record adds one. eligible is true only when the list stays empty.
        ArrayNode blockers = result.putArray("blockers");
        if (!REVERSIBLE.contains(order.path("status").asText())) {
            block(blockers, "ORDER_NOT_REVERSIBLE", "Only new, confirmed or processing orders can use this workflow.");
        }
        // An order without pos_type counts as retail. The order's currency must equal the store
        // profile's currency.
        if (!profile.path("currency_code").asText().equals(order.path("currency_code").asText())
                || !"retail".equals(order.path("pos_type").asText("retail"))) {
            block(blockers, "LOCAL_ORDER_UNSUPPORTED", "This order currency or type is not supported locally.");
        }
        try (PreparedStatement q = Sql.query(c, """
                SELECT id,document FROM business.order_return_records
                 WHERE order_id=? AND is_deleted=FALSE""", id); ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                if (ignoredRecord != null && ignoredRecord == rows.getLong(1)) continue;
                JsonNode record = JSON.readTree(rows.getString(2));
                if (Set.of("PENDING", "APPROVED").contains(record.path("status").asText())) {
                    block(blockers, "ORDER_CHANGE_IN_PROGRESS", "Resolve the existing order adjustment before proceeding.");
                }
            }
        }
        // size() on a missing field returns 0, so orders without these arrays pass.
        if (order.path("online_payments").size() > 0) {
            block(blockers, "ONLINE_PAYMENT", "Online-payment order reversals are not available.");
        }
        for (String dependency : List.of("subscriptions", "installment_payments", "payment_links")) {
            if (order.path(dependency).size() > 0) {
                block(blockers, "LOCAL_DEPENDENCY_UNSUPPORTED", "This order has online dependencies that are not supported locally.");
            }
        }
        if (order.hasNonNull("installment_plan_id")) {
            block(blockers, "LOCAL_DEPENDENCY_UNSUPPORTED", "Installment orders are not supported locally.");
        }
        BigDecimal paid = BigDecimal.ZERO;
        ArrayNode payments = result.putArray("payments");
        try (PreparedStatement q = Sql.query(c, """
                SELECT id,signed_amount,document,revision FROM business.manual_payments
                 WHERE order_id=? ORDER BY id""", id); ResultSet rows = q.executeQuery()) {
            // Maps the payments embedded in the order by id. A non-integral id, an id below 1, or
            // a duplicate id (put returns the earlier entry) adds a blocker.
            HashMap<Long, JsonNode> embedded = new HashMap<>();
            for (JsonNode p : order.path("manual_payments")) {
                if (!p.path("id").isIntegralNumber() || !p.path("id").canConvertToLong()
                        || p.path("id").asLong() < 1L
                        || embedded.put(p.path("id").asLong(), p) != null) {
                    block(blockers, "PAYMENT_HISTORY_MISMATCH", "The saved payment identities need review.");
                }
            }
            int count = 0;
            while (rows.next()) {
                count++;
                JsonNode p = JSON.readTree(rows.getString(3));
                // Each payment row's document must equal the embedded copy exactly. A row with no
                // embedded copy compares against null and fails. Its id, revision and amount must
                // also match the row's columns.
                if (!p.equals(embedded.get(rows.getLong(1)))
                        || !p.path("id").isIntegralNumber() || !p.path("id").canConvertToLong()
                        || p.path("id").asLong() != rows.getLong(1)
                        || !p.path("revision").isIntegralNumber()
                        || !p.path("revision").canConvertToLong()
                        || p.path("revision").asLong() != rows.getLong(4)
                        || !p.path("amount").isNumber()
                        || n(p, "amount").compareTo(rows.getBigDecimal(2)) != 0) {
                    block(blockers, "PAYMENT_HISTORY_MISMATCH", "The saved payment history needs review.");
                }
                // Only confirmed SUCCESS or SUCCESSFUL SALE payments with a positive amount in the
                // order's currency count toward paid. Each is listed with its whole amount as its
                // refund allocation.
                if (Set.of("SUCCESS", "SUCCESSFUL").contains(p.path("status").asText())
                        && "SALE".equals(p.path("entry_type").asText())
                        && p.path("confirmed").asBoolean() && n(p, "amount").signum() > 0
                        && order.path("currency_code").equals(p.path("currency_code"))) {
                    BigDecimal amount = n(p, "amount");
                    paid = paid.add(amount);
                    payments.addObject().put("payment_type", "MANUAL").put("payment_id", rows.getLong(1))
                            .put("reference", p.path("reference").asText())
                            .put("status", p.path("status").asText()).put("paid_amount", amount)
                            .put("refund_allocation", amount).put("requires_external_action", false);
                }
            }
            // A count mismatch finds embedded payments that have no row. A manual_payments field
            // that is not an array is also flagged.
            if (count != embedded.size() || !order.path("manual_payments").isArray()) {
                block(blockers, "PAYMENT_HISTORY_MISMATCH", "The saved payment history needs review.");
            }
        }
        // The confirmed payments must equal total_paid, must not exceed total, and must leave
        // total - paid equal to balance. For example, total 100, paid 60 and balance 40 pass.
        if (paid.compareTo(n(order, "total_paid")) != 0) {
            block(blockers, "PAYMENT_HISTORY_MISMATCH", "The amount paid does not match the confirmed manual payment history.");
        }
        if (paid.compareTo(n(order, "total")) > 0
                || n(order, "total").subtract(paid).compareTo(n(order, "balance")) != 0) {
            block(blockers, "PAYMENT_REVIEW_REQUIRED", "The order totals need review.");
        }
        ArrayNode inventory = result.putArray("inventory");
        // Only SALE lines not yet tied to a return record are listed. If no line remains, the
        // ORDER_ITEMS_NOT_FOUND blocker follows.
        for (JsonNode line : order.path("items")) {
            if (!"SALE".equals(line.path("entry_type").asText()) || line.hasNonNull("return_record_id")) continue;
            ObjectNode row = object();
            for (String field : List.of("product_id", "product_name", "combination_id", "combination_name")) {
                row.set(field, line.hasNonNull(field) ? line.path(field) : JSON.nullNode());
            }
            row.put("order_item_id", line.path("id").asLong())
                    .put("quantity", line.path("qty").asInt());
            ObjectNode stock = null;
            boolean blocked = false;
            try {
                // A deleted product, or any ApiFailure from the catalogue, marks the line BLOCKED
                // instead of failing the preview. A BLOCKED line adds no blocker by itself.
                ObjectNode product = catalogue.read(c, line.path("product_id").asLong());
                if (product.path("deleted").asBoolean()
                        || "DELETED".equals(product.path("status").asText())) {
                    throw new ApiFailure(409, "The stock product was deleted.");
                }
                stock = catalogue.returnStock(c, actor, line, line.path("qty").asInt(), true, false);
                // With no stock result, a variant line is blocked when its combination_id is no
                // longer among the product's combinations. A line without a combination is blocked
                // when the product now has variants.
                if (stock == null) {
                    if (line.hasNonNull("combination_id")) {
                        boolean found = false;
                        for (JsonNode child : product.path("variant_combinations")) {
                            if (child.path("id").asLong() == line.path("combination_id").asLong()) found = true;
                        }
                        blocked = !found;
                    } else blocked = product.path("has_variants").asBoolean();
                }
            } catch (ApiFailure e) {
                blocked = true;
            }
            // BLOCKED takes precedence, then NO_STOCK_CHANGE when returnStock gave nothing,
            // otherwise RESTORE. Only RESTORE recommends restoring the full quantity and reports
            // stock_before_qty as the current stock.
            String effect = blocked ? "BLOCKED" : stock == null?"NO_STOCK_CHANGE":"RESTORE";
            row.put("effect", effect)
                    .put("recommended_restore_qty", stock == null ? 0 : line.path("qty").asInt())
                    .put("message", blocked ? "Review stock or choose no stock change."
                            : stock == null ? "Stock will not change." : "Stock will be restored.");
            if (stock == null) row.putNull("current_stock_qty");
            else row.set("current_stock_qty", stock.path("stock_before_qty"));
            inventory.add(row);
        }
        if (inventory.isEmpty()) {
            block(blockers, "ORDER_ITEMS_NOT_FOUND", "The original sale items are missing.");
        }
        // These counts are always zero, because orders with subscriptions, installments or payment
        // links are already blocked above.
        result.putObject("dependency_effects").put("subscriptions_to_cancel", 0)
                .put("installments_to_cancel", 0).put("payment_links_to_close", 0);
        return result.put("eligible", blockers.isEmpty());
    }

    private static void block(ArrayNode blockers, String key, String message) {
        blockers.addObject().put("key", key).put("message", message);
    }

    /**
     * Only the first blocker's message reaches the caller, and it is sent as 409.
     */
    private void requireEligible(ObjectNode preview) throws ApiFailure {
        if (!preview.path("eligible").asBoolean()) {
            throw new ApiFailure(409, preview.path("blockers").path(0).path("message").asText());
        }
    }

    /**
     * The order of steps matters. Fields and switches are checked first, then the order is loaded
     * and the reason and expected status are checked. Next come the preview and its eligibility,
     * then the request and the payment outcome, and then stock restoration is validated. Only
     * after all of that is anything inserted.
     */
    ObjectNode create(Connection c, LocalAuth.Actor actor, long id, String type,
                      ObjectNode input) throws Exception {
        ProductCatalog.fields(input, INPUT);
        notifications(input);
        ObjectNode order = order(c, actor, id);
        String reason = DiscountCatalog.text(input, "reason", 10_000, true);
        // A reason shorter than three characters gets 412.
        if (reason.length() < 3) throw new ApiFailure(412, "Enter a reason with at least three characters.");
        // An expected status that is not a marketplace.OrderStatus value gets 412. A valid value
        // that differs from the order's current status gets 409.
        if (input.hasNonNull("expected_order_status")
                && (!input.path("expected_order_status").isTextual()
                || !CloudContractEnums.contains("marketplace.OrderStatus", input.path("expected_order_status").asText()))) {
            throw new ApiFailure(412, "Choose a valid expected order status.");
        }
        if (input.hasNonNull("expected_order_status")
                && !input.path("expected_order_status").equals(order.path("status"))) {
            throw new ApiFailure(409, "This order changed. Refresh it before proceeding.");
        }
        ObjectNode preview = preview(c, actor, id, type, null);
        requireEligible(preview);
        ObjectNode request = fullRequest(order, input, preview);
        String outcome = outcome(input, n(preview, "refund_entitlement"));
        validateRestoration(c, actor, order, request);
        // Management requests are approved at once. Other staff create a PENDING record for
        // decide().
        boolean approved = management(actor);
        long now = clock.millis();
        UUID origin = UUID.randomUUID();
        // Only CANCELLATION stores the text as cancellation_reason. Any other type stores it as
        // deletion_reason.
        ObjectNode record = object().put("origin_id", origin.toString()).put("revision", 1)
                .put("order_id", id).put("store_id", profile.path("id").asLong())
                .put("order_reference", order.path("reference").asText())
                .put("currency_code", order.path("currency_code").asText())
                .put("record_type", type).put("status", approved ? "APPROVED" : "PENDING")
                .put("is_deleted", false).put("created_at", now).put("updated_at", now)
                .put("created_by_user_id", actor.id()).put("creator_staff_role", actor.role())
                .put(type.equals("CANCELLATION") ? "cancellation_reason" : "deletion_reason", reason)
                .put("original_order_status", order.path("status").asText()).put("send_email", false)
                .put("send_sms", false);
        record.set("creator_staff", auth.account(actor));
        record.set("payment_outcome", outcome == null ? JSON.nullNode() : JSON.getNodeFactory().textNode(outcome));
        record.putArray("manual_payment_corrections");
        for (String field : List.of("notes", "refund_method", "bank_account_id", "refund_intent",
                "refund_intent_reason")) {
            record.set(field, input.hasNonNull(field) ? input.path(field) : JSON.nullNode());
        }
        // The order's payments are saved here so decide() can refuse approval if they changed
        // later. publicRecord() removes this field from every response and event.
        record.set("local_payment_snapshot", order.path("manual_payments").deepCopy());
        // correctPayments() later requires the voided total to equal this figure.
        record.put("total_corrected_payment_amount",
                "CORRECT_RECORDED_PAYMENT".equals(outcome) ? n(order, "total_paid") : BigDecimal.ZERO);
        // The row is inserted with empty JSON objects to get the generated id, because approve()
        // and prepareReversal use record.id. The real request snapshot and document are written
        // afterwards.
        long recordId = Sql.insert(c, """
                INSERT INTO business.order_return_records(
                    origin_id,order_id,status,request_snapshot,document)
                VALUES(?,?,?,?,?)""", origin, id, record.path("status").asText(), "{}", "{}");
        record.put("id", recordId);
        if (approved) approve(c, actor, order, record, request);
        else returns.prepareReversal(c, actor, order, record, request, false);
        // Fills refund_method and bank_account_id from the normalised request payments, replacing
        // the raw input values copied above.
        refundSummary(record, request);
        Sql.execute(c, "UPDATE business.order_return_records SET request_snapshot=? WHERE id=?",
                request.toString(), recordId);
        saveRecord(c, actor, record);
        return publicRecord(record);
    }

    /**
     * Builds the request stored as request_snapshot. Without explicit decisions, each inventory
     * line restores its full quantity unless preview marked it NO_STOCK_CHANGE, and BLOCKED lines
     * also default to full restoration.
     */
    private ObjectNode fullRequest(ObjectNode order, ObjectNode input, ObjectNode preview) throws Exception {
        ObjectNode request = object();
        for (String field : List.of("payments", "notes", "refund_method", "bank_account_id",
                "refund_intent", "refund_intent_reason")) {
            if (input.has(field)) request.set(field, input.path(field).deepCopy());
        }
        HashMap<Long, JsonNode> choices = new HashMap<>();
        // When inventory_resolutions is given, it must be an array of objects. Each object needs a
        // positive order_item_id, and no item may appear twice.
        boolean explicit = input.hasNonNull("inventory_resolutions");
        if (explicit) {
            if (!input.path("inventory_resolutions").isArray()) {
                throw new ApiFailure(412, "Review the inventory decisions.");
            }
            for (JsonNode row : input.path("inventory_resolutions")) {
                if (!row.isObject()) throw new ApiFailure(412, "Review the inventory decisions.");
                ProductCatalog.fields((ObjectNode) row,
                        Set.of("order_item_id", "restore_qty", "reason"));
                long line = DiscountCatalog.positive(row.path("order_item_id"));
                if (choices.put(line, row) != null) {
                    throw new ApiFailure(412, "Choose one inventory decision per item.");
                }
            }
        }
        ArrayNode items = request.putArray("items");
        for (JsonNode line : preview.path("inventory")) {
            long lineId = line.path("order_item_id").asLong();
            JsonNode choice = choices.remove(lineId);
            int quantity = line.path("quantity").asInt();
            int restore = "NO_STOCK_CHANGE".equals(line.path("effect").asText()) ? 0 : quantity;
            // With explicit decisions, every inventory line needs an integral restore_qty between
            // 0 and its quantity. A partial restore needs a reason. For example, quantity 5 with
            // restore_qty 3 gives restock true and restock_qty 3, and the reason is required.
            if (explicit) {
                if (choice == null || !choice.path("restore_qty").isIntegralNumber()
                        || !choice.path("restore_qty").canConvertToInt()) {
                    throw new ApiFailure(412, "Choose stock restoration for every item.");
                }
                restore = choice.path("restore_qty").asInt();
                if (restore < 0 || restore > quantity) {
                    throw new ApiFailure(412, "Review the stock restoration quantity.");
                }
                if (restore < quantity) DiscountCatalog.text((ObjectNode) choice, "reason", 10_000, true);
            }
            ObjectNode item = items.addObject()
                    .put("order_item_id", lineId).put("qty", quantity)
                    .put("restock", restore > 0).put("restock_qty", restore)
                    .put("reason", "OTHER").put("condition", "NEW_UNOPENED");
            // Without an explicit choice, the line's notes carry the order-level reason.
            item.put("notes", choice == null ? input.path("reason").asText() : choice.path("reason").asText(""));
        }
        // Any decision left unmatched refers to an item outside this order's inventory.
        if (!choices.isEmpty()) throw new ApiFailure(412, "An inventory decision references another order item.");
        normalizePayments(request);
        // Writes refund_method and bank_account_id onto the request itself.
        refundSummary(request, request);
        // refund_delivery_fee is true when any delivery charge or delivery VAT is still
        // unrefunded.
        request.put("inventory_resolution_explicit", explicit)
                .put("refund_delivery_fee", n(preview, "delivery_refund_amount")
                        .add(n(preview, "delivery_vat_refund_amount")).signum() > 0);
        return request;
    }

    /**
     * Works on the request's deep copy of the payments, so the input that outcome() reads is
     * unchanged.
     */
    private void normalizePayments(ObjectNode request) throws ApiFailure {
        if (!request.hasNonNull("payments")) return;
        if (!request.path("payments").isArray()) throw new ApiFailure(400, "Review the refund payments.");
        for (JsonNode raw : request.path("payments")) {
            if (!raw.isObject()) throw new ApiFailure(400, "Review the refund payments.");
            ObjectNode payment = (ObjectNode) raw;
            if (payment.path("mode").isTextual()) {
                // Modes match without regard to case, after trimming and turning underscores into
                // spaces. For example, "bank_transfer" becomes "Bank Transfer". Unknown modes are
                // left as given.
                String mode = payment.path("mode").asText().trim().replace('_', ' ');
                for (String allowed : List.of("Cash", "ATM Card (POS Machine)", "Bank Transfer",
                        "USSD", "Cheque", "Mobile Money", "Others")) {
                    if (allowed.equalsIgnoreCase(mode)) payment.put("mode", allowed);
                }
            }
            JsonNode date = payment.path("payment_date");
            // A numeric payment_date must be integral epoch milliseconds that convert to a day in
            // the store's zone, with Africa/Lagos used when the profile has no zone. The
            // conversion only checks the value: a failure gets 400, and the date is stored
            // unchanged.
            if (date.isNumber()) {
                if (!date.isIntegralNumber() || !date.canConvertToLong()) throw new ApiFailure(400, "Review the payment date.");
                try {
                    ZoneId zone = ZoneId.of(profile.path("timezone").asText("Africa/Lagos"));
                    LocalDate day = Instant.ofEpochMilli(date.longValue()).atZone(zone).toLocalDate();
                    day.atStartOfDay(zone).toInstant().toEpochMilli();
                } catch (DateTimeException | ArithmeticException e) {
                    throw new ApiFailure(400, "Review the payment date.");
                }
            }
        }
    }

    /**
     * Adds up the requested payment amounts. For example, payments of 30 and 20 give a refund of
     * 50.
     */
    private String outcome(ObjectNode input, BigDecimal entitlement) throws Exception {
        String outcome = null;
        BigDecimal refund = BigDecimal.ZERO;
        JsonNode payments = input.path("payments");
        if (!payments.isMissingNode() && !payments.isNull() && !payments.isArray()) {
            throw new ApiFailure(400, "Review the refund payments.");
        }
        for (JsonNode p : payments) {
            if (!p.isObject() || !p.path("amount").isNumber()) {
                throw new ApiFailure(412, "Review the refund payments.");
            }
            refund = refund.add(n(p, "amount"));
        }
        // An explicit outcome must be one of the three names. Without one, an order with a
        // positive entitlement gets REFUND_CUSTOMER when the refund total is positive,
        // RETAIN_FUNDS when refund_intent is given, and otherwise no outcome.
        if (input.hasNonNull("payment_outcome")) {
            if (!input.path("payment_outcome").isTextual()
                    || !Set.of("REFUND_CUSTOMER", "RETAIN_FUNDS", "CORRECT_RECORDED_PAYMENT")
                    .contains(input.path("payment_outcome").asText())) {
                throw new ApiFailure(400, "Choose a valid payment outcome.");
            }
            outcome = input.path("payment_outcome").asText();
        } else if (entitlement.signum() > 0) {
            outcome = refund.signum() > 0 ? "REFUND_CUSTOMER"
                    : input.hasNonNull("refund_intent") ? "RETAIN_FUNDS" : null;
        }
        // Any outcome on an order with zero entitlement gets 412.
        if (outcome != null && entitlement.signum() <= 0) {
            throw new ApiFailure(412, "No payment outcome is needed for an unpaid order.");
        }
        // CORRECT_RECORDED_PAYMENT must come without refund amounts or retention details.
        // RETAIN_FUNDS needs refund_intent, a zero refund and a valid refund_intent_reason.
        // REFUND_CUSTOMER needs a positive refund.
        if ("CORRECT_RECORDED_PAYMENT".equals(outcome)
                && (refund.signum() != 0 || input.hasNonNull("refund_intent")
                || input.hasNonNull("refund_intent_reason"))) {
            throw new ApiFailure(412, "Remove refund and retention details when correcting a payment.");
        }
        if ("RETAIN_FUNDS".equals(outcome)) {
            if (refund.signum() != 0 || !input.hasNonNull("refund_intent")) {
                throw new ApiFailure(412, "Choose the retained-funds reason without a refund.");
            }
            DiscountCatalog.text(input, "refund_intent_reason", 10_000, true);
        }
        if ("REFUND_CUSTOMER".equals(outcome) && refund.signum() <= 0) {
            throw new ApiFailure(412, "Enter the recorded customer refund.");
        }
        return outcome;
    }

    /**
     * Only management may decide. The record must belong to this order, must not be deleted, and
     * must match the workflow type; otherwise the result is 404. A record that is no longer
     * PENDING gets 409.
     */
    ObjectNode decide(Connection c, LocalAuth.Actor actor, long orderId, long recordId, String type,
                      ObjectNode input) throws Exception {
        if (!management(actor)) throw new ApiFailure(403, "Only management can decide this order request.");
        ProductCatalog.fields(input, Set.of("approved", "reason"));
        if (!input.path("approved").isBoolean()) throw new ApiFailure(412, "Choose whether to approve or decline.");
        ObjectNode order = order(c, actor, orderId);
        ObjectNode record;
        ObjectNode request;
        try (PreparedStatement q = Sql.query(c, """
                SELECT document,request_snapshot FROM business.order_return_records
                 WHERE id=? AND order_id=? AND is_deleted=FALSE""", recordId, orderId);
             ResultSet rows = q.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(404, "This order request is no longer available.");
            record = (ObjectNode) JSON.readTree(rows.getString(1));
            request = (ObjectNode) JSON.readTree(rows.getString(2));
        }
        if (!type.equals(record.path("record_type").asText())) {
            throw new ApiFailure(404, "This request belongs to another workflow.");
        }
        if (!"PENDING".equals(record.path("status").asText())) {
            throw new ApiFailure(409, "This request has already been decided.");
        }
        if (input.path("approved").asBoolean()) {
            // Approval requires the order's status and embedded payments to equal what the record
            // saved at creation. The preview is then run again, leaving this record out, and the
            // stored request's stock restoration is validated again.
            if (!record.path("original_order_status").equals(order.path("status"))
                    || !record.path("local_payment_snapshot").equals(order.path("manual_payments"))) {
                throw new ApiFailure(409, "The order or payment history changed. Decline this request and submit a fresh one.");
            }
            ObjectNode currentPreview = preview(c, actor, orderId, type, recordId);
            requireEligible(currentPreview);
            validateRestoration(c, actor, order, request);
            record.put("status", "APPROVED");
            approve(c, actor, order, record, request);
        } else {
            // Declining needs a reason and changes neither the order nor stock.
            record.put("status", "DISAPPROVED")
                    .put("disapproval_reason", DiscountCatalog.text(input, "reason", 10_000, true));
        }
        // These fields are set on both paths. After an approval they replace the ones approve()
        // wrote, with a fresh timestamp.
        record.put("approved_by_user_id", actor.id()).put("approved_at", clock.millis())
                .set("approver_staff", auth.account(actor));
        record.put("revision", Math.incrementExact(record.path("revision").asLong()))
                .put("updated_at", clock.millis());
        saveRecord(c, actor, record);
        return publicRecord(record);
    }

    /**
     * For each item that restores stock, it finds the sale line with the same id; if several
     * match, the last one wins. The product must still exist and not be deleted, and returnStock
     * must give a result. Otherwise the request is refused with 409.
     */
    private void validateRestoration(Connection c, LocalAuth.Actor actor, ObjectNode order,
                                     ObjectNode request) throws Exception {
        for (JsonNode item : request.path("items")) {
            if (item.path("restock_qty").asInt() > 0) {
                JsonNode sale = null;
                for (JsonNode candidate : order.path("items")) {
                    if (candidate.path("id").asLong() == item.path("order_item_id").asLong()) sale = candidate;
                }
                if (sale == null) throw new ApiFailure(409, "The requested stock item is no longer available.");
                ObjectNode product;
                try {
                    product = catalogue.read(c, sale.path("product_id").asLong());
                } catch (ApiFailure e) {
                    // A missing product is reported as 409 so the caller reviews the request.
                    // Other catalogue failures pass through unchanged.
                    if (e.status == 404) {
                        throw new ApiFailure(409, "The requested stock product is no longer available. Review this request.");
                    }
                    throw e;
                }
                if (!product.path("deleted").asBoolean()
                        && !"DELETED".equals(product.path("status").asText())
                        && catalogue.returnStock(c, actor, sale,
                        item.path("restock_qty").asInt(), true, false) != null) continue;
                throw new ApiFailure(409, "The requested stock restoration is no longer available. Review this request.");
            }
        }
    }

    /**
     * Payment correction runs first, then returns.prepareReversal, so the closing check sees the
     * order's totals as those two steps left them. The order closes only when total equals
     * total_paid and balance is zero; otherwise the result is 409.
     */
    private void approve(Connection c, LocalAuth.Actor actor, ObjectNode order, ObjectNode record,
                         ObjectNode request) throws Exception {
        if ("CORRECT_RECORDED_PAYMENT".equals(record.path("payment_outcome").asText())) {
            correctPayments(c, actor, order, record);
        }
        returns.prepareReversal(c, actor, order, record, request, true);
        refundSummary(record, request);
        if (n(order, "total").compareTo(n(order, "total_paid")) == 0 && n(order, "balance").signum() == 0) {
            // CANCELLATION closes the order as CANCELLED, and any other type closes it as DELETED.
            // The totals are then set to zero.
            String target = "CANCELLATION".equals(record.path("record_type").asText()) ? "CANCELLED" : "DELETED";
            transition(order, target);
            order.put("total", BigDecimal.ZERO).put("total_paid", BigDecimal.ZERO)
                    .put("balance", BigDecimal.ZERO);
            if (target.equals("CANCELLED")) {
                order.put("cancel_reason", record.path("cancellation_reason").asText())
                        .put("cancelled_at", clock.millis())
                        .put("cancellation_record_id", record.path("id").asLong())
                        .put("cacel_staff_id", actor.id()).set("cancel_staff", auth.account(actor));
            } else order.put("deleted_at", clock.millis())
                    .put("deletion_record_id", record.path("id").asLong())
                    .set("deleted_by", auth.account(actor));
            record.put("approved_by_user_id", actor.id()).put("approved_at", clock.millis())
                    .put("subscriptions_cancelled", 0).put("installments_cancelled", 0)
                    .put("payment_links_closed", 0).set("approver_staff", auth.account(actor));
            // The order is saved before returns.refreshRegister runs.
            saveOrder(c, actor, order);
            returns.refreshRegister(c, actor, order);
            return;
        }
        throw new ApiFailure(409, "The order totals could not be closed safely.");
    }

    /**
     * Distinct payment modes are kept in first-seen order. One mode is stored as is, several
     * become "Multiple methods", and none gives null. bank_account_id is set only when exactly one
     * distinct bank_id appears. For example, two payments at bank 7 give 7, and banks 7 and 9 give
     * null.
     */
    private void refundSummary(ObjectNode record, ObjectNode request) {
        LinkedHashSet<String> methods = new LinkedHashSet<>();
        LinkedHashSet<Long> banks = new LinkedHashSet<>();
        for (JsonNode p : request.path("payments")) {
            if (p.path("mode").isTextual()) methods.add(p.path("mode").asText());
            if (p.hasNonNull("bank_id")) banks.add(p.path("bank_id").asLong());
        }
        if (methods.isEmpty()) record.putNull("refund_method");
        else record.put("refund_method", methods.size() == 1 ? methods.iterator().next() : "Multiple methods");
        if (banks.size() == 1) record.put("bank_account_id", banks.iterator().next());
        else record.putNull("bank_account_id");
    }

    private void correctPayments(Connection c, LocalAuth.Actor actor, ObjectNode order,
                                 ObjectNode record) throws Exception {
        // Voids every SUCCESS or SUCCESSFUL SALE payment in the order's embedded list. Because p
        // is the node inside the order, the VOIDED status and new revision also reach the order
        // document that approve() later saves.
        if (!management(actor)) throw new ApiFailure(403, "Only management can correct a recorded payment.");
        BigDecimal corrected = BigDecimal.ZERO;
        for (JsonNode raw : order.path("manual_payments")) {
            // The cast expects each embedded payment to be a JSON object.
            ObjectNode p = (ObjectNode) raw;
            if (!Set.of("SUCCESS", "SUCCESSFUL").contains(p.path("status").asText())
                    || !"SALE".equals(p.path("entry_type").asText())) continue;
            BigDecimal amount = n(p, "amount");
            corrected = corrected.add(amount);
            UUID origin = UUID.randomUUID();
            ObjectNode correction = object().put("origin_id", origin.toString()).put("revision", 1)
                    .put("payment_id", p.path("id").asLong())
                    .put("payment_reference", p.path("reference").asText())
                    .put("order_id", order.path("id").asLong())
                    .put("cancellation_record_id", record.path("id").asLong()).put("action", "VOID")
                    .put("amount", amount).put("currency", order.path("currency_code").asText())
                    .put("payment_mode", p.path("payment_mode").asText())
                    .put("reason", "No money was received. Payment corrected during order "
                            + record.path("record_type").asText().toLowerCase(java.util.Locale.ROOT)
                            + ": " + record.path("cancellation_reason").asText(
                                    record.path("deletion_reason").asText()))
                    .put("corrected_at", clock.millis()).put("corrected_by_user_id", actor.id());
            correction.set("local_original_payment", p.deepCopy());
            correction.put("corrected_by_name", (actor.firstName() + " " + actor.lastName()).trim())
                    .put("corrected_by_email", actor.email())
                    .put("corrected_by_role", actor.role());
            correction.set("bank_account", p.hasNonNull("bank_account_str")
                    ? p.path("bank_account_str") : JSON.nullNode());
            for (String field : List.of("related_order_id", "original_journal_entry_id",
                    "correction_journal_entry_id")) correction.putNull(field);
            // As with records, the row is inserted first to get its id, and the full document is
            // written next.
            long id = Sql.insert(c, """
                    INSERT INTO business.manual_payment_corrections(
                        origin_id,order_id,manual_payment_id,workflow_record_id,document)
                    VALUES(?,?,?,?,?)""", origin, order.path("id").asLong(),
                    p.path("id").asLong(), record.path("id").asLong(), "{}");
            correction.put("id", id);
            Sql.execute(c, "UPDATE business.manual_payment_corrections SET document=? WHERE id=?",
                    correction.toString(), id);
            // The record keeps a copy of each correction without the original payment document.
            ObjectNode publicCorrection = correction.deepCopy();
            publicCorrection.remove("local_original_payment");
            record.withArray("manual_payment_corrections").add(publicCorrection);
            p.put("status", "VOIDED").put("last_updated", clock.millis())
                    .put("revision", Math.incrementExact(p.path("revision").asLong()));
            Sql.execute(c, "UPDATE business.manual_payments SET document=?,revision=? WHERE id=?",
                    p.toString(), p.path("revision").asLong(), p.path("id").asLong());
            // Two events are written: the payment's new revision, and the correction at revision
            // 1.
            events.write(c, actor, "manual_payment", p.path("id").asLong(),
                    UUID.fromString(p.path("origin_id").asText()), p.path("revision").asLong(), p);
            events.write(c, actor, "manual_payment_correction", id, origin, 1L, correction);
        }
        // The voided total must be positive and must equal both the order's total_paid and the
        // amount stored at creation. Otherwise the result is 409. For example, a 60 voided against
        // a total_paid of 50 fails.
        if (corrected.signum() <= 0 || corrected.compareTo(n(order, "total_paid")) != 0
                || corrected.compareTo(n(record, "total_corrected_payment_amount")) != 0) {
            throw new ApiFailure(409, "The recorded payments no longer match the correction.");
        }
        // With nothing paid, the whole total becomes the balance.
        order.put("total_paid", BigDecimal.ZERO).put("balance", n(order, "total"));
    }

    /**
     * Only the returned copy loses local_payment_snapshot. The stored document keeps it for
     * decide().
     */
    private ObjectNode publicRecord(ObjectNode record) {
        ObjectNode result = record.deepCopy();
        result.remove("local_payment_snapshot");
        return result;
    }

    private void saveRecord(Connection c, LocalAuth.Actor actor, ObjectNode record) throws Exception {
        // status and revision are written into their columns along with the document. The event
        // carries the public copy.
        Sql.execute(c, """
                UPDATE business.order_return_records
                   SET status=?,revision=?,document=? WHERE id=?""",
                record.path("status").asText(), record.path("revision").asLong(), record.toString(),
                record.path("id").asLong());
        events.write(c, actor, "order_return", record.path("id").asLong(),
                UUID.fromString(record.path("origin_id").asText()), record.path("revision").asLong(),
                publicRecord(record));
    }
}
