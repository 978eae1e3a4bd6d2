/*
 * Records returns and exchanges against orders whose documents are JSON stored in SQL, and keeps a
 * per-line ledger that order reads put in place of the stored items. captureSale seeds that ledger
 * from an order's items with VAT split per line, and enrich swaps the ledger lines back onto the
 * order. A return flows from create (or from decide for a pending record) through the order and
 * eligibility checks, then resolve, which validates and prices the request. settlement then writes
 * totals onto the record, and commit appends RETURN and exchange lines, records tender, rewrites
 * the order totals and publishes events. resolve rewrites the request it is given, and create
 * stores that rewritten copy so approval can resolve it again with frozen exchange snapshots.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class OrderReturns {
    /**
     * Floats parse as BigDecimal, so amounts such as 0.1 keep their exact decimal digits when read
     * through decimalValue in n.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(
            DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * Top-level keys a create request may carry; create passes this set with the input to
     * ProductCatalog.fields before loading the order.
     */
    private static final Set<String> FIELDS = Set.of("items", "payments", "notes", "refund_method",
            "bank_account_id", "refund_intent", "refund_intent_reason", "refund_delivery_fee",
            "inventory_resolution_explicit", "expected_revision");
    private final Clock clock;
    /**
     * Store profile supplying channels, currency_code, timezone and the store id; channels are
     * deep-copied before being attached to an order.
     */
    private final ObjectNode profile;
    private final ProductCatalog catalogue;
    private final CheckoutPayments payments;
    private final RegisterOperations registers;
    private final LocalAuth auth;
    /**
     * Written to by save, commit and refreshRegister with the entity kind, id, origin UUID,
     * revision and document.
     */
    private final CustomerDirectory.Events events;

    OrderReturns(Clock clock, ObjectNode profile, ProductCatalog catalogue, CheckoutPayments payments,
                 RegisterOperations registers, LocalAuth auth, CustomerDirectory.Events events) {
        this.clock = clock;
        this.profile = profile;
        this.catalogue = catalogue;
        this.payments = payments;
        this.registers = registers;
        this.auth = auth;
        this.events = events;
    }

    private static ObjectNode object() { return JSON.createObjectNode(); }
    /**
     * Reads a numeric field exactly, treating missing, null or non-numeric values as zero; a
     * string "5" therefore reads as 0, and absent amounts such as delivery_refunded_amount start
     * from 0.
     */
    private static BigDecimal n(JsonNode value, String field) {
        return value.path(field).isNumber() ? value.path(field).decimalValue() : BigDecimal.ZERO;
    }

    /**
     * Rounds to cents half-up: 2.345 becomes 2.35 and 2.344 becomes 2.34.
     */
    private static BigDecimal money(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP); }

    /**
     * Accepts only JSON integers that fit an int and are at least 1; 2.0, 0, -1 and the string "3"
     * all fail with 412.
     */
    private static int qty(JsonNode value) throws ApiFailure {
        if (!value.isIntegralNumber() || !value.canConvertToInt() || value.asInt() < 1)
            throw new ApiFailure(412, "Review the positive whole return/exchange quantities.");
        return value.asInt();
    }

    /**
     * Missing or null gives the fallback; a present value must be a JSON boolean, so the string
     * "true" fails with 400.
     */
    private static boolean flag(JsonNode value, String field, boolean fallback) throws ApiFailure {
        if (!value.hasNonNull(field)) return fallback;
        if (!value.path(field).isBoolean()) throw new ApiFailure(400, "Review the return switches.");
        return value.path(field).asBoolean();
    }

    /**
     * Runs captureSale over each stored order by ascending id; because captureSale skips ordinals
     * already in the ledger, running it again adds only lines that are still missing.
     */
    void initializeLines(Connection c) throws Exception {
        try (PreparedStatement q = Sql.query(c, "SELECT document FROM business.orders ORDER BY id");
             ResultSet rows = q.executeQuery())
        { while (rows.next()) captureSale(c, (ObjectNode) JSON.readTree(rows.getString(1))); }
    }

    /**
     * Seeds the ledger from an order's items, one row per ordinal matching the item's array index.
     * Goods VAT V is spread over non-exempt lines by cumulative rounding: each line gets
     * money(V×after/T) − money(V×before/T), so the rounded shares add up to money(V). With V=10
     * and three taxable lines of 1 each (T=3), the cumulative values are 3.33, 6.67 and 10.00, and
     * the lines get 3.33, 3.34 and 3.33. Items are changed in place with the ledger id and
     * allocated vat.
     */
    void captureSale(Connection c, ObjectNode order) throws Exception {
        int ordinal = 0;
        BigDecimal taxableGross = BigDecimal.ZERO;
        BigDecimal cumulativeGross = BigDecimal.ZERO;
        // Delivery VAT is taken out so only goods carry the allocation; a negative difference is
        // floored at zero.
        BigDecimal goodsVat = n(order, "vat").subtract(n(order, "delivery_vat")).max(BigDecimal.ZERO);
        // First pass finds T, the gross of all non-exempt lines, preferring line_subtotal over
        // price × qty exactly as the second pass does, so the last taxable line's cumulative share
        // reaches T.
        for (JsonNode line : order.path("items"))
            if (!line.path("exempt_vat").asBoolean()) taxableGross = taxableGross.add(line.hasNonNull("line_subtotal")
                    ? n(line, "line_subtotal") : n(line, "price").multiply(n(line, "qty")));
        for (JsonNode raw : order.path("items")) {
            ObjectNode item = (ObjectNode) raw;
            BigDecimal gross = item.hasNonNull("line_subtotal") ? n(item, "line_subtotal")
                    : n(item, "price").multiply(n(item, "qty"));
            // before is read ahead of the add; exempt lines leave the running total unchanged, so
            // their share is zero and the next taxable line's bounds are unaffected.
            BigDecimal beforeGross = cumulativeGross;
            if (!item.path("exempt_vat").asBoolean()) cumulativeGross = cumulativeGross.add(gross);
            // An existing ledger row at this ordinal means the line was captured earlier; the
            // ordinal still advances and the running gross was already updated above, so later
            // lines keep the allocation they would have had.
            try (PreparedStatement q = Sql.query(c,
                    "SELECT document FROM business.order_line_ledger WHERE order_id=? AND ordinal=?",
                    order.path("id").asLong(), ordinal)) {
                try (ResultSet rows = q.executeQuery()) { if (rows.next()) { ordinal++; continue; } }
            }
            // Items already carrying an id are ledger lines rather than raw order items and are
            // left as they are.
            if (item.hasNonNull("id")) { ordinal++; continue; }
            // For multi-unit lines the listed price is kept as sale_unit_price and price becomes
            // gross per sold unit; line_subtotal 60 with qty 4 gives a price of 15. The qty check
            // keeps the divisor positive.
            if (n(item, "units_per_sale").compareTo(BigDecimal.ONE) > 0 && n(item, "qty").signum() > 0)
                item.put("sale_unit_price", n(item, "price"))
                        .put("price", gross.divide(n(item, "qty"), java.math.MathContext.DECIMAL128));
            item.put("vat_exempted", item.path("exempt_vat").asBoolean());
            // Zero when the line is exempt or there is no taxable gross, which also avoids
            // dividing by a zero T.
            BigDecimal tax = item.path("exempt_vat").asBoolean() || taxableGross.signum() == 0 ? BigDecimal.ZERO
                    : money(goodsVat.multiply(cumulativeGross).divide(taxableGross, java.math.MathContext.DECIMAL128))
                    .subtract(money(goodsVat.multiply(beforeGross).divide(taxableGross, java.math.MathContext.DECIMAL128)));
            item.put("vat", money(tax));
            // appendLine adds id, origin_id, revision and order_id to this same item node.
            appendLine(c, order.path("id").asLong(), ordinal, item);
            ordinal++;
        }
    }

    /**
     * The row is inserted with a placeholder document to obtain its generated id, then the
     * document is rewritten with that id, a fresh origin_id and revision 1. The caller's node is
     * changed in place, which commit relies on when it reads the new line's id right after this
     * call.
     */
    private void appendLine(Connection c, long order, int ordinal, ObjectNode item) throws Exception {
        UUID origin = UUID.randomUUID();
        long id = Sql.insert(c, "INSERT INTO business.order_line_ledger(origin_id,order_id,ordinal,document)"
                + " VALUES(?,?,?,?)", origin, order, ordinal, "{}");
        item.put("id", id).put("origin_id", origin.toString()).put("revision", 1).put("order_id", order);
        Sql.execute(c, "UPDATE business.order_line_ledger SET document=? WHERE id=?", item.toString(), id);
    }

    /**
     * Loads one order for an actor who passes requireSales; non-senior actors may load only orders
     * whose actor_id is their own. A DELETED order gets the same 404 as a missing row. The result
     * goes through enrich, so its items are the ledger lines whenever any exist.
     */
    ObjectNode order(Connection c, LocalAuth.Actor actor, long id) throws Exception {
        OrderReads.requireSales(actor);
        try (PreparedStatement q = Sql.query(c, "SELECT actor_id,document FROM business.orders WHERE id=?", id);
             ResultSet rows = q.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(404, "This order is no longer available.");
            if (!OrderReads.senior(actor) && rows.getLong(1) != actor.id())
                throw new ApiFailure(403, "This order is outside your access.");
            ObjectNode order = (ObjectNode) JSON.readTree(rows.getString(2));
            if ("DELETED".equals(order.path("status").asText())) throw new ApiFailure(404, "This order is no longer available.");
            return enrich(c, order);
        }
    }

    /**
     * The ledger lines, in ordinal order, replace the stored items; when the ledger has none, the
     * order keeps its own items. Adds the pending cancellation and deletion flags, and the manual
     * payment corrections with local_original_payment removed, and the order's channel: the last
     * profile channel of its sales_channel type.
     */
    ObjectNode enrich(Connection c, ObjectNode order) throws Exception {
        for (JsonNode channel : profile.path("channels"))
            if (channel.path("type").asText().equals(order.path("sales_channel").asText()))
                order.set("channel", channel.deepCopy());
        ArrayNode items = JSON.createArrayNode();
        try (PreparedStatement q = Sql.query(c,
                "SELECT document FROM business.order_line_ledger WHERE order_id=? ORDER BY ordinal",
                order.path("id").asLong());
             ResultSet rows = q.executeQuery()) { while (rows.next()) items.add(JSON.readTree(rows.getString(1))); }
        if (!items.isEmpty()) order.set("items", items);
        boolean cancellation = false, deletion = false;
        // Only PENDING, undeleted records count; an approved or deleted cancellation leaves both
        // flags false.
        try (PreparedStatement q = Sql.query(c, "SELECT document FROM business.order_return_records"
                        + " WHERE order_id=? AND status='PENDING' AND is_deleted=FALSE",
                order.path("id").asLong());
             ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                String type = JSON.readTree(rows.getString(1)).path("record_type").asText();
                cancellation |= type.equals("CANCELLATION");
                deletion |= type.equals("DELETION");
            }
        }
        order.put("has_pending_cancellation", cancellation).put("has_pending_deletion", deletion);
        // putArray replaces any corrections array already in the stored document with the rows
        // read here, ordered by id.
        ArrayNode corrections = order.putArray("manual_payment_corrections");
        try (PreparedStatement q = Sql.query(c,
                "SELECT document FROM business.manual_payment_corrections WHERE order_id=? ORDER BY id",
                order.path("id").asLong());
             ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                ObjectNode correction = (ObjectNode) JSON.readTree(rows.getString(1));
                correction.remove("local_original_payment");
                corrections.add(correction);
            }
        }
        return order;
    }

    /**
     * Returns the stored return document, not an enriched view. The order call is made for its
     * access and DELETED checks, so an actor who cannot read the order cannot read its returns.
     * Cancellation and deletion records share this table but are refused with 409, and a record
     * whose order_id differs from the given order gets 404.
     */
    ObjectNode detail(Connection c, LocalAuth.Actor actor, long id, Long orderId) throws Exception {
        try (PreparedStatement q = Sql.query(c,
                "SELECT order_id,document,is_deleted FROM business.order_return_records WHERE id=?", id);
             ResultSet rows = q.executeQuery()) {
            if (!rows.next() || rows.getBoolean(3)) throw new ApiFailure(404, "This return is no longer available.");
            String type = JSON.readTree(rows.getString(2)).path("record_type").asText();
            if (Set.of("CANCELLATION", "DELETION").contains(type))
                throw new ApiFailure(409, "Use the cancellation or deletion workflow for this request.");
            if (orderId != null && rows.getLong(1) != orderId)
                throw new ApiFailure(404, "This return does not belong to the selected order.");
            order(c, actor, rows.getLong(1));
            return (ObjectNode) JSON.readTree(rows.getString(2));
        }
    }

    /**
     * With an order id, every matching record comes back unpaged; without one, records across all
     * orders are filtered in memory and then paged. Filtering drops cancellation and deletion
     * records, records on other actors' orders for non-senior actors, and records whose status
     * differs from a non-empty status query, which must be a known ReturnStatus value.
     */
    ObjectNode list(Connection c, LocalAuth.Actor actor, Long orderId, Map<String, String> query) throws Exception {
        OrderReads.requireSales(actor);
        if (orderId != null) order(c, actor, orderId);
        ArrayNode records = JSON.createArrayNode();
        String status = query.getOrDefault("status", "");
        if (!status.isEmpty() && !CloudContractEnums.contains("marketplace.ReturnStatus", status))
            throw new ApiFailure(400, "Choose a valid return status.");
        try (PreparedStatement q = orderId == null ? Sql.query(c,
                "SELECT r.document,o.actor_id FROM business.order_return_records r"
                        + " JOIN business.orders o ON o.id=r.order_id WHERE r.is_deleted=FALSE ORDER BY r.id DESC")
                : Sql.query(c, "SELECT r.document,o.actor_id FROM business.order_return_records r"
                        + " JOIN business.orders o ON o.id=r.order_id"
                        + " WHERE r.order_id=? AND r.is_deleted=FALSE ORDER BY r.id DESC", orderId);
             ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                JsonNode record = JSON.readTree(rows.getString(1));
                if (Set.of("CANCELLATION", "DELETION").contains(record.path("record_type").asText())
                        || (!OrderReads.senior(actor) && actor.id() != rows.getLong(2))
                        || (!status.isEmpty() && !status.equals(record.path("status").asText()))) continue;
                records.add(record);
            }
        }
        // Paging parameters are read only for the cross-order listing, so bad page or size values
        // cause no error when an order id is given.
        if (orderId != null) return (ObjectNode) object().set("records", records);
        final int page, size;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "0"));
            size = Integer.parseInt(query.getOrDefault("size", "20"));
        } catch (NumberFormatException invalid) {
            throw new ApiFailure(400, "Choose a valid return page.");
        }
        // size stays between 1 and 100; page has no upper bound, and a page past the end yields
        // empty content.
        if (page < 0 || size < 1 || size > 100)
            throw new ApiFailure(400, "Choose a valid return page.");
        // Ceiling division: 45 records at size 20 give 3 pages, and page 2 starts at 40 with 5
        // records. Zero records give 0 pages, and page 0 then reports is_last_page because 1 ≥ 0.
        int pages = (records.size() + size - 1) / size;
        // Computed in long so a very large page times size cannot overflow int before the loop
        // bound is applied.
        long start = (long) page * size;
        ArrayNode content = JSON.createArrayNode();
        for (long i = start; i < Math.min(start + size, records.size()); i++) content.add(records.get((int) i));
        return object().put("total_elements", records.size()).put("total_pages", pages).put("page_size", size)
                .put("current_page", page).put("is_first_page", page == 0).put("is_last_page", page + 1L >= pages)
                .set("content", content);
    }

    /**
     * Rejects orders that are cancelled, staged, deleted or tied to a cancellation record (409),
     * and orders in a currency other than the profile's or with a pos_type other than retail
     * (501); a missing pos_type counts as retail. A supplied expected_revision must equal the
     * order's revision.
     */
    private void eligible(ObjectNode order, ObjectNode input) throws ApiFailure {
        if (Set.of("CANCELLED", "STAGED", "DELETED").contains(order.path("status").asText())
                || order.hasNonNull("cancellation_record_id"))
            throw new ApiFailure(409, "This order cannot be returned.");
        if (!profile.path("currency_code").asText().equals(order.path("currency_code").asText())
                || !"retail".equals(order.path("pos_type").asText("retail")))
            throw new ApiFailure(501, "This order currency or type is not supported in local returns.");
        if (input.hasNonNull("expected_revision")
                && DiscountCatalog.positive(input.path("expected_revision")) != order.path("revision").asLong())
            throw new ApiFailure(409, "The order changed. Refresh before recording a return.");
    }

    /**
     * Creates a return or exchange record. Any pending, undeleted record on the order blocks a new
     * one with 412. Senior actors get an APPROVED record committed in the same call; others get a
     * PENDING record whose rewritten request is kept as request_snapshot for decide. The row is
     * inserted with a placeholder document, and save writes the full record and its event.
     */
    ObjectNode create(Connection c, LocalAuth.Actor actor, long orderId, ObjectNode input) throws Exception {
        ProductCatalog.fields(input, FIELDS);
        ObjectNode order = order(c, actor, orderId);
        eligible(order, input);
        try (PreparedStatement q = Sql.query(c,
                "SELECT id FROM business.order_return_records WHERE order_id=? AND status='PENDING' AND is_deleted=FALSE",
                orderId); ResultSet rows = q.executeQuery()) {
            if (rows.next()) throw new ApiFailure(412, "Resolve the pending return before creating another.");
        }
        // Working on a copy keeps the caller's input intact; resolve rewrites this copy's items
        // and payments, and that rewritten form is what the insert below stores as
        // request_snapshot.
        ObjectNode request = input.deepCopy();
        request.remove("expected_revision");
        // Not frozen: exchange replacements are priced now through catalogue.exchangeSnapshot.
        Resolution resolved = resolve(c, actor, order, request, false);
        UUID origin = UUID.randomUUID();
        // One clock reading serves both created_at and updated_at, so a new record shows them
        // equal.
        long now = clock.millis();
        boolean approved = OrderReads.senior(actor);
        ObjectNode record = object().put("order_id", orderId).put("store_id", profile.path("id").asLong())
                .put("order_reference", order.path("reference").asText())
                .put("currency_code", order.path("currency_code").asText())
                .put("status", approved ? "APPROVED" : "PENDING")
                .put("record_type", resolved.exchange ? "EXCHANGE" : "RETURN").put("is_deleted", false)
                .put("created_at", now).put("updated_at", now).put("created_by_user_id", actor.id())
                .put("creator_staff_role", actor.role());
        record.set("creator_staff", auth.account(actor));
        for (String field : List.of("notes", "refund_method", "refund_intent",
                "refund_intent_reason", "bank_account_id"))
            record.set(field, request.hasNonNull(field) ? request.path(field) : JSON.nullNode());
        long id = Sql.insert(c, "INSERT INTO business.order_return_records(origin_id,order_id,status,"
                        + "request_snapshot,document) VALUES(?,?,?,?,?)",
                origin, orderId, record.path("status").asText(), request.toString(), "{}");
        record.put("id", id).put("origin_id", origin.toString()).put("revision", 1);
        record.set("items", resolved.items.deepCopy());
        // The record's items are a deep copy, so these display changes do not reach
        // resolved.items: each exchange shows unit_price (sale_unit_price when set, else price),
        // drops pricing_snapshot and shows sold_quantity as qty when present.
        for (JsonNode item : record.path("items"))
            for (JsonNode exchange : item.path("exchanges")) {
                ObjectNode view = (ObjectNode) exchange;
                view.put("unit_price", view.hasNonNull("sale_unit_price") ? n(view, "sale_unit_price") : n(view, "price"))
                        .remove("pricing_snapshot");
                if (view.hasNonNull("sold_quantity")) view.set("qty", view.path("sold_quantity"));
            }
        // Status is already set above, so refund payments are marked proposed for a pending record
        // and not for an approved one.
        settlement(record, resolved);
        if (approved) {
            approveStamp(record, actor);
            commit(c, actor, order, record, resolved);
        } else if (resolved.exchange) for (String field : List.of("total_retained_amount",
                "total_exchange_amount", "total_exchange_tax_amount", "debt_offset_amount"))
            record.putNull(field);
        save(c, actor, record);
        return record;
    }

    /**
     * Approves, disapproves or soft-deletes a return record. Deletion is limited to super_admin
     * and admin and is allowed only while the record is not APPROVED; deciding needs a senior
     * actor and a PENDING record. Each path bumps the record revision with incrementExact and
     * saves it with an event.
     */
    ObjectNode decide(Connection c, LocalAuth.Actor actor, long orderId, long id, ObjectNode input,
                      boolean delete) throws Exception {
        if (delete ? !Set.of("super_admin", "admin").contains(actor.role()) : !OrderReads.senior(actor))
            throw new ApiFailure(403, "Your role does not allow this return decision.");
        ProductCatalog.fields(input, delete ? Set.of("expected_revision")
                : Set.of("approved", "reason", "expected_revision"));
        // detail performs the read-access and type checks; the order is then loaded enriched, so
        // approval sees the current ledger lines.
        ObjectNode record = detail(c, actor, id, orderId);
        ObjectNode order = order(c, actor, orderId);
        // Here expected_revision is compared with the return record's revision, not the order's as
        // in create.
        if (input.hasNonNull("expected_revision")
                && DiscountCatalog.positive(input.path("expected_revision")) != record.path("revision").asLong())
            throw new ApiFailure(409, "The return changed. Refresh before deciding.");
        if (delete) {
            if ("APPROVED".equals(record.path("status").asText()))
                throw new ApiFailure(412, "Approved returns cannot be deleted.");
            // Deletion is soft: the row stays with is_deleted true and the deleter's details, and
            // the reads in this class skip it.
            record.put("is_deleted", true).put("deleted_by_user_id", actor.id())
                    .put("deleted_at", clock.millis()).set("deleter_staff", auth.account(actor));
        } else {
            if (!input.path("approved").isBoolean())
                throw new ApiFailure(412, "Field approved must be a boolean.");
            if (!"PENDING".equals(record.path("status").asText()))
                throw new ApiFailure(412, "Only pending returns can be decided.");
            if (input.path("approved").asBoolean()) {
                // Eligibility is checked again with an empty input, so the order's revision is not
                // compared at approval time.
                eligible(order, object());
                ObjectNode request;
                // request_snapshot holds the request as resolve rewrote it at creation, including
                // exchange snapshots and normalized payments.
                try (PreparedStatement q = Sql.query(c,
                        "SELECT request_snapshot FROM business.order_return_records WHERE id=?", id);
                     ResultSet rows = q.executeQuery()) { rows.next(); request = (ObjectNode) JSON.readTree(rows.getString(1)); }
                // Frozen: stored exchange snapshots are reused rather than rebuilt, so replacement
                // prices stay as they were at request time, while quantities and amounts are still
                // checked against the current order.
                Resolution resolved = resolve(c, actor, order, request, true);
                record.put("status", "APPROVED");
                approveStamp(record, actor);
                commit(c, actor, order, record, resolved);
            } else {
                record.put("status", "DISAPPROVED")
                        .put("disapproval_reason", DiscountCatalog.text(input, "reason", 10000, true));
                // Disapproval also stamps the approver fields, so approved_by_user_id names
                // whoever made the decision either way.
                approveStamp(record, actor);
            }
        }
        // incrementExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE.
        record.put("revision", Math.incrementExact(record.path("revision").asLong())).put("updated_at", clock.millis());
        save(c, actor, record);
        return record;
    }

    private void approveStamp(ObjectNode record, LocalAuth.Actor actor) {
        record.put("approved_by_user_id", actor.id()).put("approved_at", clock.millis())
                .set("approver_staff", auth.account(actor));
    }

    /**
     * status, is_deleted and revision are copied into their own columns because the queries above
     * filter on status and is_deleted in SQL; the event then carries the record's origin UUID and
     * revision.
     */
    private void save(Connection c, LocalAuth.Actor actor, ObjectNode record) throws Exception {
        Sql.execute(c, "UPDATE business.order_return_records SET status=?,is_deleted=?,revision=?,document=? WHERE id=?",
                record.path("status").asText(), record.path("is_deleted").asBoolean(),
                record.path("revision").asLong(), record.toString(), record.path("id").asLong());
        events.write(c, actor, "order_return", record.path("id").asLong(),
                UUID.fromString(record.path("origin_id").asText()), record.path("revision").asLong(), record);
    }

    /**
     * Priced outcome of one request. delta is exchange cost minus returned goods, tax and
     * delivery: positive means the customer owes, negative means the store owes. refund is the
     * amount paid out (zero unless delta is negative), debt is the part of the entitlement
     * absorbed by the order's outstanding balance, and retained is the refundable part not paid
     * out.
     */
    private record Resolution(ArrayNode items, ArrayNode tender, BigDecimal goods, BigDecimal tax,
                              BigDecimal exchangeGoods, BigDecimal exchangeTax, BigDecimal delivery,
                              BigDecimal deliveryTax, BigDecimal delta,
                              BigDecimal refund, BigDecimal retained, BigDecimal debt, boolean exchange,
                              boolean deliveryRequested) {}

    /**
     * Prices a full reversal onto the given record and, when apply is true, commits it without
     * publishing the register. A preview for a record whose payment_outcome is
     * CORRECT_RECORDED_PAYMENT is priced against a copy with total_paid 0 and balance equal to
     * total, so the debt offset treats the order as unpaid: with total 80 and an entitlement of
     * 50, debt is 50 and refundable 0.
     */
    void prepareReversal(Connection c, LocalAuth.Actor actor, ObjectNode order, ObjectNode record,
                         ObjectNode request, boolean apply) throws Exception {
        ObjectNode financial = order;
        if (!apply && "CORRECT_RECORDED_PAYMENT".equals(record.path("payment_outcome").asText()))
            financial = order.deepCopy().put("total_paid", BigDecimal.ZERO).put("balance", n(order, "total"));
        Resolution resolution = resolve(c, actor, financial, request, false, true);
        record.set("items", resolution.items.deepCopy());
        settlement(record, resolution);
        if (apply) commit(c, actor, order, record, resolution, false);
    }

    private Resolution resolve(Connection c, LocalAuth.Actor actor, ObjectNode order, ObjectNode request,
                               boolean frozen) throws Exception {
        return resolve(c, actor, order, request, frozen, false);
    }

    /**
     * Validates a return request against the order and prices it. Returns are valued at each
     * sale's discounted net and stored VAT, sliced per unit so repeated partial returns add up to
     * the whole line. fullReversal enables per-line restock_qty, lets non-senior actors refund
     * delivery, converts numeric payment dates and changes the retained-amount rules. Only after
     * every check passes are the request's items and payments replaced with the resolved forms.
     */
    private Resolution resolve(Connection c, LocalAuth.Actor actor, ObjectNode order, ObjectNode request,
                               boolean frozen, boolean fullReversal) throws Exception {
        JsonNode raw = request.path("items");
        // Between 1 and 1000 items; anything else, including a non-array, fails with 412.
        if (!raw.isArray() || raw.isEmpty() || raw.size() > 1000)
            throw new ApiFailure(412, "At least one return item is required.");
        DiscountCatalog.text(request, "notes", 60000, false);
        DiscountCatalog.text(request, "refund_method", 255, false);
        DiscountCatalog.text(request, "refund_intent_reason", 10000, false);
        // Checked only through payments.receivingAccount; the id stays in the request as sent.
        if (request.hasNonNull("bank_account_id"))
            payments.receivingAccount(c, DiscountCatalog.positive(request.path("bank_account_id")));
        String intent = request.path("refund_intent").asText("");
        if (request.hasNonNull("refund_intent") && (!request.path("refund_intent").isTextual()
                || !CloudContractEnums.contains("marketplace.RefundIntent", intent)))
            throw new ApiFailure(400, "Choose a valid refund intent.");
        flag(request, "inventory_resolution_explicit", false);
        // sales keeps SALE lines in order-item order, which the net allocation below depends on;
        // remaining starts at each sale's sold qty.
        LinkedHashMap<Long, JsonNode> sales = new LinkedHashMap<>();
        HashMap<Long, Integer> remaining = new HashMap<>();
        BigDecimal gross = BigDecimal.ZERO;
        for (JsonNode row : order.path("items"))
            if ("SALE".equals(row.path("entry_type").asText())) {
                long id = row.path("id").asLong();
                sales.put(id, row); remaining.put(id, row.path("qty").asInt());
                // Only sales without a return_record_id, that is not lines added by an exchange,
                // form the gross base the order discount applies to.
                if (!row.hasNonNull("return_record_id"))
                    gross = gross.add(n(row, "price").multiply(n(row, "qty")));
            }
        // Each RETURN line lowers the remaining qty of the sale it refunds by its absolute qty;
        // returns pointing at an id not in sales are ignored.
        for (JsonNode row : order.path("items"))
            if ("RETURN".equals(row.path("entry_type").asText()))
                remaining.computeIfPresent(row.path("refunds_order_item_id").asLong(),
                        (key, value) -> value - Math.abs(row.path("qty").asInt()));
        // factor is the share of base gross kept after order and loyalty discounts, clamped to
        // 0..1: gross 200 with a 50 discount gives 0.75. With no base gross it is 1.
        BigDecimal discount = n(order, "total_discount").add(n(order, "loyalty_discount"));
        BigDecimal factor = gross.signum() == 0 ? BigDecimal.ONE : gross.subtract(discount)
                .max(BigDecimal.ZERO).divide(gross, java.math.MathContext.DECIMAL128).min(BigDecimal.ONE);
        HashMap<Long, BigDecimal> fullNet = new HashMap<>();
        BigDecimal runningGross = BigDecimal.ZERO;
        // Net value per sale after discount, using the same cumulative rounding as captureSale so
        // base lines sum to money(gross × factor); two lines of 10.01 at factor 0.5 get 5.01 and
        // 5.00. Exchange-added lines are rounded on their own and do not move the running total.
        for (Map.Entry<Long, JsonNode> entry : sales.entrySet()) {
            JsonNode sale = entry.getValue();
            BigDecimal rowGross = n(sale, "price").multiply(n(sale, "qty"));
            if (sale.hasNonNull("return_record_id")) { fullNet.put(entry.getKey(), money(rowGross.multiply(factor))); continue; }
            BigDecimal prior = money(runningGross.multiply(factor));
            runningGross = runningGross.add(rowGross);
            fullNet.put(entry.getKey(), money(runningGross.multiply(factor)).subtract(prior));
        }
        HashMap<Long, Integer> requested = new HashMap<>();
        HashMap<String, Integer> exchangeQty = new HashMap<>();
        ArrayNode items = JSON.createArrayNode();
        BigDecimal goods = BigDecimal.ZERO, tax = BigDecimal.ZERO, exchangeGoods = BigDecimal.ZERO, exchangeTax = BigDecimal.ZERO;
        boolean exchange = false;
        for (JsonNode line : raw) {
            if (!line.isObject()) throw new ApiFailure(400, "Review the return items.");
            long saleId = DiscountCatalog.positive(line.path("order_item_id"));
            JsonNode sale = sales.get(saleId);
            if (sale == null) throw new ApiFailure(412, "This item is not a sale on the selected order.");
            // Quantities for one sale add up across lines of the request, summed in long before
            // the check. With 5 sold and 2 already returned, lines of 2 and 2 fail on the second
            // because 4 exceeds 3.
            int count = qty(line.path("qty"));
            int earlier = requested.getOrDefault(saleId, 0);
            long aggregate = (long) earlier + count;
            if (aggregate > remaining.get(saleId))
                throw new ApiFailure(412, "The requested quantity exceeds the remaining returnable quantity.");
            requested.put(saleId, (int) aggregate);
            for (String[] field : List.of(new String[]{"reason", "marketplace.ReturnReason"},
                    new String[]{"condition", "marketplace.ReturnItemCondition"}))
                if (line.hasNonNull(field[0]) && !CloudContractEnums.contains(field[1], line.path(field[0]).asText()))
                    throw new ApiFailure(400, "Choose a valid return reason and condition.");
            if (line.hasNonNull("restock_qty") && (!line.path("restock_qty").isIntegralNumber()
                    || !line.path("restock_qty").canConvertToInt() || line.path("restock_qty").asInt() < 0))
                throw new ApiFailure(412, "Review the restock quantity.");
            // restock defaults to true and restores the full count; restock_qty is honoured only
            // in a full reversal, where it may not exceed count and must be 0 when restock is
            // false.
            boolean restock = flag(line, "restock", true);
            int restore = restock ? count : 0;
            if (fullReversal && line.hasNonNull("restock_qty")) {
                restore = line.path("restock_qty").asInt();
                if (restore > count || (!restock && restore != 0))
                    throw new ApiFailure(412, "Review the restock quantity.");
            }
            ObjectNode item = object().put("order_item_id", saleId).put("qty", count).put("restock", restock)
                    .put("restock_qty", restore)
                    .put("notes", DiscountCatalog.text(line, "notes", 10000, false));
            for (String field : List.of("reason", "condition"))
                item.set(field, line.hasNonNull(field) ? line.path(field) : JSON.nullNode());
            for (String field : List.of("product_id", "product_name", "product_image",
                    "combination_name", "price")) item.set(field, sale.hasNonNull(field) ? sale.path(field) : JSON.nullNode());
            // priorCount is units of this sale already returned plus units asked for by earlier
            // lines here. Each line takes portion(total, prior+count) − portion(total, prior), so
            // a net of 10.00 over qty 3 returned one unit at a time gives 3.33, 3.34 and 3.33.
            int priorCount = sale.path("qty").asInt() - remaining.get(saleId) + earlier;
            BigDecimal lineGoods = portion(fullNet.get(saleId), priorCount + count, sale.path("qty").asInt())
                    .subtract(portion(fullNet.get(saleId), priorCount, sale.path("qty").asInt()));
            // Tax is sliced the same way from the sale's stored vat, which for captured lines is
            // captureSale's allocation.
            BigDecimal lineTax = portion(n(sale, "vat"), priorCount + count, sale.path("qty").asInt())
                    .subtract(portion(n(sale, "vat"), priorCount, sale.path("qty").asInt()));
            goods = goods.add(lineGoods); tax = tax.add(lineTax);
            // return_amount is list price times count before discount, while goods accumulates the
            // discounted net.
            item.put("return_amount", n(sale, "price").multiply(BigDecimal.valueOf(count)))
                    .put("returned_tax", lineTax);
            ArrayNode replacements = item.putArray("exchanges");
            JsonNode incoming = line.path("exchanges");
            // exchanges may be absent or null; otherwise it must be an array of at most 1000
            // entries.
            if (!incoming.isMissingNode() && !incoming.isNull()
                    && (!incoming.isArray() || incoming.size() > 1000))
                throw new ApiFailure(400, "Review the exchange items.");
            for (JsonNode replacement : incoming) {
                // The request's qty is validated before a snapshot is built; the snapshot's own
                // qty is the one used afterwards.
                exchange = true; qty(replacement.path("qty"));
                ObjectNode snap = frozen ? (ObjectNode) replacement.deepCopy()
                        : catalogue.exchangeSnapshot(c, replacement, profile);
                int replacementQty = qty(snap.path("qty"));
                // Quantities are totalled per stock_pool, falling back to
                // product_id:combination_id, and returnStock receives the running total for that
                // key, so two replacements drawing on the same stock are presented together.
                String key = snap.path("stock_pool").asText(snap.path("product_id").asText() + ":"
                        + snap.path("combination_id").asText());
                long cumulativeLong = (long) exchangeQty.getOrDefault(key, 0) + replacementQty;
                if (cumulativeLong > Integer.MAX_VALUE)
                    throw new ApiFailure(412, "The exchange quantity exceeds the supported range.");
                int cumulative = (int) cumulativeLong;
                exchangeQty.put(key, cumulative);
                catalogue.returnStock(c, actor, snap, cumulative, false, false);
                // Exchange goods are price times qty, but the snapshot's vat is added as given, as
                // a line amount.
                exchangeGoods = exchangeGoods.add(n(snap, "price").multiply(BigDecimal.valueOf(replacementQty)));
                exchangeTax = exchangeTax.add(n(snap, "vat"));
                replacements.add(snap);
            }
            items.add(item);
        }
        // A delivery refund needs a senior actor unless this is a full reversal, cannot be
        // combined with an exchange, and requires every sale with units left to be returned in
        // full by this request.
        boolean deliveryRequested = flag(request, "refund_delivery_fee", false);
        BigDecimal delivery = BigDecimal.ZERO, deliveryTax = BigDecimal.ZERO;
        if (deliveryRequested) {
            if (!fullReversal && !OrderReads.senior(actor))
                throw new ApiFailure(412, "Only management can refund delivery fees.");
            if (exchange) throw new ApiFailure(412, "Delivery fees cannot be refunded on an exchange.");
            for (Map.Entry<Long, Integer> entry : remaining.entrySet())
                if (entry.getValue() > 0 && !entry.getValue().equals(requested.get(entry.getKey())))
                    throw new ApiFailure(412, "Return all remaining items to refund delivery fees.");
            // Only what was not refunded before is offered; a negative leftover or nothing left at
            // all fails with 412.
            delivery = money(n(order, "delivery_charge").subtract(n(order, "delivery_refunded_amount")));
            deliveryTax = money(n(order, "delivery_vat").subtract(n(order, "delivery_vat_refunded_amount")));
            if (delivery.signum() < 0 || deliveryTax.signum() < 0 || delivery.add(deliveryTax).signum() == 0)
                throw new ApiFailure(412, "There is no consistent remaining delivery fee to refund.");
        }
        goods = money(goods); tax = money(tax); exchangeGoods = money(exchangeGoods); exchangeTax = money(exchangeTax);
        // Returning goods 30.00 with tax 2.25 for an exchange of 20.00 plus 1.50 tax gives 21.50 −
        // 32.25 = −10.75, so the store owes 10.75.
        BigDecimal delta = money(exchangeGoods.add(exchangeTax).subtract(goods).subtract(tax).subtract(delivery).subtract(deliveryTax));
        BigDecimal entitlement = delta.negate().max(BigDecimal.ZERO);
        // The order's outstanding balance absorbs the entitlement first: with 10.75 owed and a
        // balance of 4.00, debt is 4.00 and refundable 6.75.
        BigDecimal debt = entitlement.min(n(order, "balance").max(BigDecimal.ZERO));
        BigDecimal refundable = entitlement.subtract(debt);
        // A copy is normalized, so the request's own payments node is replaced only at the end,
        // after every check has passed.
        JsonNode wireTender = request.path("payments").deepCopy();
        if (wireTender.isMissingNode() || wireTender.isNull()) wireTender = JSON.createArrayNode();
        if (!wireTender.isArray()) throw new ApiFailure(400, "Review the return payments.");
        for (JsonNode row : wireTender) {
            if (!row.isObject()) throw new ApiFailure(400, "Review the return payments.");
            ObjectNode payment = (ObjectNode) row;
            // Modes are read as refunds read them (OrderActions): ignoring case, with underscores
            // as spaces, so the desktop's "bank_transfer" is "Bank Transfer"; its "card" is the
            // card payments' "ATM Card (POS Machine)".
            String mode = payment.path("mode").asText();
            if (payment.path("mode").isTextual())
                payment.put("mode", PaymentCollections.mode(mode.trim().equalsIgnoreCase("card") ? "ATM Card (POS Machine)" : mode));
            // An unset confirmed defaults to true, and an unset payment_date to today's ISO date
            // in the profile's timezone.
            if (!payment.hasNonNull("confirmed")) payment.put("confirmed", true);
            if (!payment.hasNonNull("payment_date")) payment.put("payment_date", LocalDate.now(
                    clock.withZone(ZoneId.of(profile.path("timezone").asText("Africa/Lagos")))).toString());
        }
        // In a full reversal, epoch-millisecond dates become local dates for validation; the
        // original millis are remembered by index and written back afterwards on both the wire
        // rows and the validated tender. The atStartOfDay conversion only tests that the day
        // converts back, so out-of-range values end in 400.
        HashMap<Integer, Long> originalDates = new HashMap<>();
        if (fullReversal) for (int index = 0; index < wireTender.size(); index++) {
            ObjectNode row = (ObjectNode) wireTender.path(index);
            JsonNode date = row.path("payment_date");
            if (date.isNumber()) {
                if (!date.isIntegralNumber() || !date.canConvertToLong())
                    throw new ApiFailure(400, "Review the payment date.");
                try {
                    ZoneId zone = ZoneId.of(profile.path("timezone").asText("Africa/Lagos"));
                    LocalDate day = Instant.ofEpochMilli(date.longValue()).atZone(zone).toLocalDate();
                    day.atStartOfDay(zone).toInstant().toEpochMilli();
                    originalDates.put(index, date.longValue());
                    row.put("payment_date", day.toString());
                } catch (DateTimeException | ArithmeticException e) {
                    throw new ApiFailure(400, "Review the payment date.");
                }
            }
        }
        ArrayNode tender = payments.validate(c, wireTender, "return", BigDecimal.ZERO);
        BigDecimal paid = BigDecimal.ZERO;
        for (Map.Entry<Integer, Long> date : originalDates.entrySet()) {
            ((ObjectNode) wireTender.path(date.getKey())).put("payment_date", date.getValue());
            ((ObjectNode) tender.path(date.getKey())).put("payment_date", date.getValue());
        }
        for (JsonNode row : tender) paid = paid.add(n(row, "amount"));
        // When the customer owes, a payment may not exceed delta; otherwise it may not exceed the
        // refundable amount, so with nothing refundable any positive payment fails.
        BigDecimal cap = delta.signum() > 0 ? delta : refundable;
        if (paid.compareTo(cap) > 0) throw new ApiFailure(412, "The recorded payment exceeds the return/exchange settlement amount.");
        // What the store keeps: refundable 6.75 with 5.00 paid out leaves 1.75 retained. Nothing
        // is retained when the customer owes.
        BigDecimal retained = delta.signum() < 0 ? refundable.subtract(paid) : BigDecimal.ZERO;
        // A full reversal with a retained amount needs a refund intent and a reason, and without
        // one both must be blank; other returns accept a retained amount only with intent
        // RESTOCKING_FEE or NON_REFUNDABLE.
        if (fullReversal) {
            if (retained.signum() > 0) {
                if (intent.isEmpty()) throw new ApiFailure(412, "Choose why the store retained the refundable amount.");
                DiscountCatalog.text(request, "refund_intent_reason", 10000, true);
            } else if (!intent.isEmpty() || (request.hasNonNull("refund_intent_reason")
                    && !request.path("refund_intent_reason").asText().isBlank()))
                throw new ApiFailure(412, "Remove retained-amount details when no amount is retained.");
        } else if (retained.signum() > 0 && !Set.of("RESTOCKING_FEE", "NON_REFUNDABLE").contains(intent))
            throw new ApiFailure(412, "Choose Restocking fee or Non-refundable for the retained refund.");
        // The request now holds the resolved items with their exchange snapshots and the
        // normalized payments; create stores this form, so a frozen resolve in decide reuses those
        // snapshots.
        request.set("items", items.deepCopy());
        request.set("payments", wireTender);
        return new Resolution(items, tender, goods, tax, exchangeGoods, exchangeTax, delivery,
                deliveryTax, delta, delta.signum() < 0 ? paid : BigDecimal.ZERO,
                retained, debt, exchange, deliveryRequested);
    }

    /**
     * Share of whole for numerator out of denominator units, rounded to cents half-up.
     */
    private static BigDecimal portion(BigDecimal whole, int numerator, int denominator) {
        return whole.multiply(BigDecimal.valueOf(numerator)).divide(BigDecimal.valueOf(denominator),
                2, RoundingMode.HALF_UP);
    }

    /**
     * Copies the totals onto the record and rebuilds refund_payments from tender only when the
     * store pays out (negative delta). Amounts are taken as absolute values, so a call after
     * commit has negated them still shows positive refunds; entries are proposed unless the record
     * is APPROVED.
     */
    private void settlement(ObjectNode record, Resolution r) {
        record.put("total_return_amount", r.goods).put("total_return_tax_amount", r.tax)
                .put("total_exchange_amount", r.exchangeGoods)
                .put("total_exchange_tax_amount", r.exchangeTax)
                .put("total_refund_amount", r.refund)
                .put("total_retained_amount", r.retained).put("debt_offset_amount", r.debt)
                .put("refund_delivery_fee", r.deliveryRequested)
                .put("delivery_refund_amount", r.delivery)
                .put("delivery_refund_tax_amount", r.deliveryTax);
        ArrayNode evidence = record.putArray("refund_payments");
        if (r.delta.signum() < 0) for (JsonNode row : r.tender) {
            ObjectNode payment = object().put("amount", n(row, "amount").abs())
                    .put("mode", row.path("payment_mode").asText())
                    .put("payment_date", row.path("payment_date").asLong()).put("confirmed", true)
                    .put("proposed", !record.path("status").asText().equals("APPROVED"));
            for (String field : List.of("id", "reference", "customer_reference"))
                payment.set(field, row.hasNonNull(field) ? row.path(field) : JSON.nullNode());
            payment.set("bank_account", row.hasNonNull("bank_account_str")
                    ? row.path("bank_account_str") : JSON.nullNode());
            evidence.add(payment);
        }
    }

    private void commit(Connection c, LocalAuth.Actor actor, ObjectNode order, ObjectNode record, Resolution r)
            throws Exception {
        commit(c, actor, order, record, r, true);
    }

    /**
     * Applies a resolved return to the order. Each item gets a RETURN ledger line with negative
     * qty linked to its sale, an order_return_items row and, for each replacement, a stock
     * movement and a new ledger line linked to that RETURN line. Tender is signed and recorded,
     * then the order totals are recomputed, saved and published. Ledger ordinals continue from the
     * current item count, which grows as lines are added here.
     */
    private void commit(Connection c, LocalAuth.Actor actor, ObjectNode order, ObjectNode record, Resolution r,
                        boolean publishRegister) throws Exception {
        long orderId = order.path("id").asLong(), returnId = record.path("id").asLong();
        ArrayNode orderItems = (ArrayNode) order.path("items");
        ArrayNode rich = JSON.createArrayNode();
        for (JsonNode raw : r.items) {
            ObjectNode item = (ObjectNode) raw.deepCopy();
            JsonNode sale = null;
            for (JsonNode candidate : orderItems)
                if (candidate.path("id").asLong() == item.path("order_item_id").asLong()) { sale = candidate; break; }
            ObjectNode returned = (ObjectNode) sale.deepCopy();
            // Identity and stock-snapshot fields are dropped so the copied sale becomes a new
            // line; appendLine gives it a fresh id and origin_id.
            returned.remove(List.of("id", "origin_id", "stock_before_qty", "stock_after_qty"));
            int count = item.path("qty").asInt();
            returned.put("qty", -count).put("sold_quantity", -count).put("entry_type", "RETURN")
                    .put("refunds_order_item_id", sale.path("id").asLong()).put("return_record_id", returnId)
                    .put("line_subtotal", n(sale, "price").multiply(BigDecimal.valueOf(-count)))
                    .set("vat", item.path("returned_tax"));
            int restore = item.path("restock_qty").asInt();
            // Stock goes back only when restock is set and restock_qty is positive; restocked and
            // restock_qty then reflect what actually moved, with 0 otherwise.
            ObjectNode mutation = item.path("restock").asBoolean() && restore > 0
                    ? catalogue.returnStock(c, actor, sale, restore, true, true) : null;
            item.put("restocked", mutation != null).put("restock_qty", mutation != null ? restore : 0);
            returned.put("restocked", mutation != null).put("event_date", clock.millis())
                    .set("event_staff", auth.account(actor));
            // Fields returned by the stock movement are merged onto both the ledger line and the
            // return item.
            if (mutation != null) { returned.setAll(mutation); item.setAll(mutation); }
            appendLine(c, orderId, orderItems.size(), returned);
            // Adding the line to the order's items before the next append makes the next ordinal
            // one higher.
            orderItems.add(returned); item.put("return_order_item_id", returned.path("id").asLong());
            UUID origin = UUID.randomUUID();
            // Placeholder document again; the full item is written at the end of this loop once
            // its exchanges are linked.
            long id = Sql.insert(c, "INSERT INTO business.order_return_items(origin_id,return_id,document)"
                    + " VALUES(?,?,?)", origin, returnId, "{}");
            item.put("id", id).put("origin_id", origin.toString()).put("revision", 1)
                    .put("order_return_record_id", returnId).put("created_at", clock.millis());
            for (JsonNode replacement : item.path("exchanges")) {
                ObjectNode exchange = (ObjectNode) replacement;
                // Each replacement moves stock by its own qty, whereas resolve passed the running
                // total per stock key.
                ObjectNode movement = catalogue.returnStock(c, actor, exchange,
                        exchange.path("qty").asInt(), false, true);
                if (movement != null) exchange.setAll(movement);
                exchange.put("stock_changed", movement != null);
                exchange.put("return_record_id", returnId)
                        .put("refunds_order_item_id", returned.path("id").asLong());
                exchange.put("event_date", clock.millis()).set("event_staff", auth.account(actor));
                exchange.remove("pricing_snapshot");
                appendLine(c, orderId, orderItems.size(), exchange);
                // The order gets a copy taken before the display fields unit_price and qty are
                // applied to the return item's view.
                orderItems.add(exchange.deepCopy());
                exchange.put("unit_price", exchange.hasNonNull("sale_unit_price")
                        ? n(exchange, "sale_unit_price") : n(exchange, "price"));
                if (exchange.hasNonNull("sold_quantity")) exchange.set("qty", exchange.path("sold_quantity"));
            }
            // restock and returned_tax are working fields; restocked and the RETURN line's vat
            // carry their values forward.
            item.remove(List.of("restock", "returned_tax"));
            rich.add(item);
            Sql.execute(c, "UPDATE business.order_return_items SET document=? WHERE id=?", item.toString(), id);
        }
        BigDecimal signed = BigDecimal.ZERO;
        // Refund tender is stored negative with entry_type REFUND; a payment toward an exchange
        // the customer owes stays positive as SALE. signed is their sum.
        for (JsonNode raw : r.tender) {
            ObjectNode payment = (ObjectNode) raw;
            BigDecimal amount = n(payment, "amount");
            if (r.delta.signum() < 0) amount = amount.negate();
            payment.put("amount", amount).put("entry_type", r.delta.signum() < 0 ? "REFUND" : "SALE")
                    .put("return_record_id", returnId);
            signed = signed.add(amount);
        }
        payments.record(c, actor, orderId, order.path("register_id").asLong(),
                (ObjectNode) order.path("customer"), r.tender);
        order.withArray("manual_payments").addAll(r.tender);
        BigDecimal goodsDelta = r.exchangeGoods.subtract(r.goods);
        BigDecimal taxDelta = r.exchangeTax.subtract(r.tax).subtract(r.deliveryTax);
        // Total 100.00, returning goods 30.00 and tax 2.25 with 1.75 retained gives 100 − 30 −
        // 2.25 + 1.75 = 69.50; with a 5.00 refund, total_paid drops by 5.00 and balance is total
        // minus paid. Delivery is taken off here, and its tax through taxDelta.
        BigDecimal total = money(n(order, "total").add(goodsDelta).add(taxDelta).subtract(r.delivery).add(r.retained));
        BigDecimal paid = money(n(order, "total_paid").add(signed));
        // A negative total or total_paid stops the commit with 409 before the order row is
        // updated.
        if (total.signum() < 0 || paid.signum() < 0)
            throw new ApiFailure(409, "The saved order cannot settle this refund safely. Review its financial history.");
        // retained is added to subtotal as well as total, so money kept by the store stays in the
        // order's goods figure.
        order.put("subtotal", money(money(n(order, "subtotal")).add(goodsDelta).add(r.retained)))
                .put("vat", money(money(n(order, "vat")).add(taxDelta)))
                .put("total", total).put("total_paid", paid).put("balance", total.subtract(paid))
                .put("revision", Math.incrementExact(order.path("revision").asLong()))
                .put("updated_at", clock.millis())
                .put("delivery_refunded_amount", n(order, "delivery_refunded_amount").add(r.delivery))
                .put("delivery_vat_refunded_amount", n(order, "delivery_vat_refunded_amount").add(r.deliveryTax));
        // Numeric columns are written beside the document so they match its new values.
        Sql.execute(c, "UPDATE business.orders SET document=?,subtotal=?,vat=?,total=?,total_paid=?,revision=?"
                        + " WHERE id=?", order.toString(), n(order, "subtotal"), n(order, "vat"), total, paid,
                order.path("revision").asLong(), orderId);
        // The record takes the enriched items, and its totals are written again from the same
        // resolution.
        record.set("items", rich); settlement(record, r);
        events.write(c, actor, "order", orderId, UUID.fromString(order.path("origin_id").asText()),
                order.path("revision").asLong(), order);
        if (publishRegister) refreshRegister(c, actor, order);
    }

    /**
     * Bumps the register revision in SQL first, so the projection read next and the event built
     * from it carry the new revision.
     */
    void refreshRegister(Connection c, LocalAuth.Actor actor, JsonNode order) throws Exception {
        long registerId = order.path("register_id").asLong();
        Sql.execute(c, "UPDATE business.registers SET revision=revision+1 WHERE id=?", registerId);
        ObjectNode register = registers.project(c, registerId);
        events.write(c, actor, "register", registerId, UUID.fromString(register.path("origin_id").asText()),
                register.path("revision").asLong(), register);
    }
}
