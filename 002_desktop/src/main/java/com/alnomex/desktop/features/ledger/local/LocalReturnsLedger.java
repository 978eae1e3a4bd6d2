/*
 * Records a return against an order as double-entry journal entries in the local store, and
 * records any replacement items as a second, separate entry. The public post first checks that the
 * store's ledger is ready and that the order qualifies. It then builds return lines and closes any
 * imbalance against ACCOUNTS_RECEIVABLE before writing them. Exchange lines follow only when
 * exchange items exist. The private post resolves account codes to ids, checks that debits equal
 * credits and builds the entry header. It uses an idempotency key plus fingerprint so that
 * replaying the same return writes nothing, while a differing replay is rejected. Every refusal is
 * raised as a CONFLICT OperationException.
 */
package com.alnomex.desktop.features.ledger.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LocalReturnsLedger {
    private final LocalChanges changes;
    private final LocalAccountScope scope;
    private final AccessPolicy access;
    /**
     * Copied at construction; written into each entry as creator_staff_json.
     */
    private final JsonNode staff;

    public LocalReturnsLedger(
            LocalChanges changes, LocalAccountScope scope, AccessPolicy access, JsonNode staff) {
        this.changes = changes;
        this.scope = scope;
        this.access = access;
        this.staff = staff.deepCopy();
    }

    /**
     * Returns without writing anything when eligible says the order is out of scope for the
     * ledger. items are the returned order items, and bindings tie each item to its restock flag
     * and quantity.
     */
    public void post(JsonNode order, JsonNode record, List<? extends JsonNode> items,
            List<? extends JsonNode> bindings, List<? extends JsonNode> exchangeItems,
            List<? extends JsonNode> payments) throws Exception {
        if (!eligible(order)) return;
        var returnLines = new ArrayList<ObjectNode>();
        // The return reverses the sale: returned goods, refunded delivery and both taxes are
        // debited.
        add(returnLines, "REVENUE_SALES_RETURNS", amount(record, "total_return_amount"), true);
        add(returnLines, "REVENUE_DELIVERY", amount(record, "delivery_refund_amount"), true);
        add(returnLines, "SALES_TAX_PAYABLE", amount(record, "total_return_tax_amount")
                .add(amount(record, "delivery_refund_tax_amount")), true);
        // Restocked cost is supplier_price times restock_qty, summed over bindings marked
        // restocked. For example, a price of 2.5 and a quantity of 4 gives 10.0000, which is
        // debited to INVENTORY and credited to COST_OF_GOODS_SOLD.
        BigDecimal restock = BigDecimal.ZERO;
        for (JsonNode binding : bindings) {
            if (!binding.path("restocked").asBoolean()) continue;
            for (JsonNode item : items) {
                if (item.path("id").asLong() == binding.path("return_order_item_id").asLong()) {
                    restock = restock.add(amount(item, "supplier_price")
                            .multiply(BigDecimal.valueOf(binding.path("restock_qty").asInt())));
                }
            }
        }
        add(returnLines, "INVENTORY", restock, true);
        add(returnLines, "COST_OF_GOODS_SOLD", restock, false);
        // Each REFUND payment is credited to cash or cheque clearing. abs() turns a negatively
        // stored refund into a positive credit.
        for (JsonNode refund : payments) if ("REFUND".equals(Json.text(refund, "entry_type")))
            returnLines.add(payment(line(cash(refund), amount(refund, "amount").abs(), false), refund));
        add(returnLines, "REVENUE_OTHER", amount(record, "total_retained_amount"), false);
        // residual is total debits minus total credits. If it is non-zero, one ACCOUNTS_RECEIVABLE
        // line absorbs it, on the side that balances the entry. For example, debits of 100 against
        // a refund credit of 60 give a residual of 40, which becomes a credit of 40.
        var residual = returnLines.stream().map(row -> amount(row, "debit").subtract(amount(row, "credit")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (residual.signum() != 0) returnLines.add(line("ACCOUNTS_RECEIVABLE", residual.abs(), residual.signum() < 0));
        post(order, record, "RETURN", "commit", returnLines);

        // The exchange entry is posted separately, with its own idempotency suffix, and only when
        // replacement items exist.
        if (exchangeItems.isEmpty()) return;
        var exchangeLines = new ArrayList<ObjectNode>();
        BigDecimal goods = amount(record, "total_exchange_amount");
        BigDecimal tax = amount(record, "total_exchange_tax_amount");
        // The replacement is booked as a new sale on receivables: goods plus tax are debited, and
        // revenue and tax are credited separately.
        add(exchangeLines, "ACCOUNTS_RECEIVABLE", goods.add(tax), true);
        add(exchangeLines, "REVENUE_SALES", goods, false);
        add(exchangeLines, "SALES_TAX_PAYABLE", tax, false);
        BigDecimal replacementCost = BigDecimal.ZERO;
        // Replacement cost is supplier_price times qty for each exchange item, moved from
        // INVENTORY into COST_OF_GOODS_SOLD.
        for (JsonNode item : exchangeItems) replacementCost = replacementCost.add(amount(item, "supplier_price")
                .multiply(BigDecimal.valueOf(item.path("qty").asInt())));
        add(exchangeLines, "COST_OF_GOODS_SOLD", replacementCost, true);
        add(exchangeLines, "INVENTORY", replacementCost, false);
        // Each SALE payment collected during the exchange is debited to cash and clears the same
        // amount from receivables.
        for (JsonNode receipt : payments) if ("SALE".equals(Json.text(receipt, "entry_type"))) {
            exchangeLines.add(payment(line(cash(receipt), amount(receipt, "amount"), true), receipt));
            exchangeLines.add(line("ACCOUNTS_RECEIVABLE", amount(receipt, "amount"), false));
        }
        post(order, record, "EXCHANGE", "exchange", exchangeLines);
    }

    /**
     * An order from another store, missing settings, or an opening-balance state other than
     * PENDING, COMPLETED or WAIVED (or one with no cutover time) is rejected with an exception.
     * Other cases only skip posting: no system accounts yet, a PENDING state, an order dated
     * before cutover, or an order currency that differs from the store's.
     */
    private boolean eligible(JsonNode order) throws Exception {
        if (order.path("store_id").asLong() != scope.storeId()) throw rejected(
                "This order does not belong to the selected store.");
        var provisioned = LocalRows.one(changes.connection,
                "SELECT COUNT(*) AS n FROM marketplace.ledger_accounts WHERE store_id=? AND is_system=TRUE",
                scope.storeId());
        if (provisioned.path("n").asInt() == 0) return false;
        var setup = LocalRows.one(changes.connection,
                "SELECT * FROM marketplace.ledger_store_settings WHERE store_id=?", scope.storeId());
        if (setup == null) throw rejected("The store's accounting configuration is missing.");
        String state = Json.text(setup, "opening_balances_state");
        if ("PENDING".equals(state)) return false;
        if (!Set.of("COMPLETED", "WAIVED").contains(state) || !setup.hasNonNull("cutover_at"))
            throw rejected("The store's accounting cutover needs review.");
        // order_date is used when present, otherwise created_at. If both are blank, the cutover
        // check is skipped.
        String occurredAt = Json.text(order, "order_date", Json.text(order, "created_at"));
        if (!occurredAt.isBlank() && Instant.parse(occurredAt)
                .isBefore(Instant.parse(Json.text(setup, "cutover_at")))) return false;
        return Json.text(order, "currency_code").equalsIgnoreCase(
                LocalStoreProfile.read(changes.connection, Long.toString(scope.storeId())).currency());
    }

    /**
     * With fewer than two lines no entry is written, because one line cannot balance.
     */
    private void post(JsonNode order, JsonNode record, String eventType, String suffix, List<ObjectNode> lines)
            throws Exception {
        if (lines.size() < 2) return;
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        // Every account code is resolved before anything is written. A missing account, or one
        // with is_active set to false, aborts the whole posting. A null is_active counts as
        // active.
        for (ObjectNode line : lines) {
            var account = LocalRows.one(changes.connection,
                    "SELECT id,is_active FROM marketplace.ledger_accounts WHERE store_id=? AND code=?",
                    scope.storeId(), Json.text(line, "ledger_account_code"));
            if (account == null || (account.hasNonNull("is_active") && !account.path("is_active").asBoolean()))
                throw rejected("A required accounting account is missing or inactive. "
                        + "Review accounting setup before saving this return.");
            line.set("ledger_account_id", account.path("id"));
            line.set("order_id", order.path("id"));
            line.set("return_record_id", record.path("id"));
            copy(line, order, "customer_id", "outlet_id");
            line.put("event_type", eventType);
            // Refund intent is copied only onto RETURN lines, never onto exchange lines.
            if ("RETURN".equals(eventType))
                copy(line, record, "refund_intent", "refund_intent_reason");
            debit = debit.add(amount(line, "debit"));
            credit = credit.add(amount(line, "credit"));
        }
        // compareTo ignores scale, so equal totals compare equal even if their scales differ.
        if (debit.compareTo(credit) != 0) throw rejected(
                "The return accounting does not balance. No return effects were saved.");
        // The key depends only on the record id and the suffix, so reposting the same return
        // produces the same key.
        String key = "return:" + record.path("id").asText() + ":" + suffix;
        var entry = Json.MAPPER.createObjectNode()
                .put("store_id", scope.storeId())
                .put("occurred_at", Json.text(record, "return_date"))
                .put("posted_at", changes.now)
                .put("currency", Json.text(order, "currency_code").toUpperCase(Locale.ROOT))
                .put("exchange_rate_to_base", new BigDecimal("1.0000000000"))
                .put("source_type", eventType).put("source_id", record.path("id").asLong())
                .put("source_ref_json", metadata(order, record, eventType))
                .put("description", Json.text(order, "order_desc", "RETURN".equals(eventType) ? "Return" : "Replacement sale"))
                .put("created_by_user_id", Long.parseLong(access.snapshot().actorId()))
                .put("creator_staff_role", access.role())
                .put("creator_staff_json", staff.toString()).put("idempotency_key", key);
        // The fingerprint covers the lines while they still carry ledger_account_code, and it is
        // computed before request_fingerprint is added to the entry.
        String fingerprint = LocalLedgerFingerprint.compute(entry, lines);
        var duplicate = LocalRows.one(changes.connection,
                "SELECT request_fingerprint FROM marketplace.journal_entries WHERE store_id=? AND idempotency_key=?",
                scope.storeId(), key);
        // A replay whose key is already stored is accepted silently if the fingerprints match and
        // rejected if they differ.
        if (duplicate != null) {
            if (!fingerprint.equals(Json.text(duplicate, "request_fingerprint"))) throw rejected(
                    "The recorded accounting request differs from this return.");
            return;
        }
        // The locked-period check runs after the duplicate check, so replaying a return that was
        // already posted still succeeds after its period locks. The setup row is expected to exist
        // because eligible already required it.
        var setup = LocalRows.one(changes.connection,
                "SELECT earliest_postable_at FROM marketplace.ledger_store_settings WHERE store_id=?", scope.storeId());
        if (setup.hasNonNull("earliest_postable_at")
                && Instant.parse(Json.text(record, "return_date")).isBefore(Instant.parse(Json.text(setup, "earliest_postable_at"))))
            throw rejected("This return falls in a locked accounting period.");
        // The entry is written first because every line needs its generated id.
        long entryId = changes.create(LocalRecordWriter.Table.JOURNAL_ENTRY, entry.put("request_fingerprint", fingerprint));
        for (ObjectNode line : lines) {
            // The code is dropped once the id is resolved. Rewriting debit and credit fills the
            // missing side with 0.0000, so each stored line carries both columns.
            line.remove("ledger_account_code");
            line.put("debit", amount(line, "debit"))
                    .put("credit", amount(line, "credit"))
                    .put("journal_entry_id", entryId).put("store_id", scope.storeId()).put("created_at", changes.now);
            changes.create(LocalRecordWriter.Table.JOURNAL_LINE, line);
        }
    }

    /**
     * Zero and negative amounts are skipped, so empty accounts produce no line.
     */
    private static void add(List<ObjectNode> lines, String code, BigDecimal amount, boolean debit) {
        if (amount.signum() > 0) lines.add(line(code, amount, debit));
    }
    private static ObjectNode line(String code, BigDecimal amount, boolean debit) {
        return Json.MAPPER.createObjectNode().put("ledger_account_code", code)
                .put(debit ? "debit" : "credit", amount);
    }
    private static ObjectNode payment(ObjectNode line, JsonNode payment) {
        line.set("payment_id", payment.path("id"));
        return copy(line, payment, "payment_mode", "bank_account_id", "register_id", "customer_id");
    }
    /**
     * A payment mode containing "cheque", in any case, goes to CASH_CHEQUE_CLEARING; every other
     * mode goes to CASH.
     */
    private static String cash(JsonNode payment) {
        return Json.text(payment, "payment_mode").toLowerCase(Locale.ROOT).contains("cheque")
                ? "CASH_CHEQUE_CLEARING" : "CASH";
    }
    /**
     * A null becomes zero and every value is rounded half-up to four places, so 1.23456 becomes
     * 1.2346.
     */
    private static BigDecimal amount(JsonNode source, String field) {
        BigDecimal value = Json.number(source.path(field));
        return (value == null ? BigDecimal.ZERO : value).setScale(4, RoundingMode.HALF_UP);
    }
    /**
     * Only non-null fields are copied, so an absent source value never overwrites the target.
     */
    private static ObjectNode copy(ObjectNode target, JsonNode source, String... fields) {
        for (String field : fields) if (source.hasNonNull(field)) target.set(field, source.path(field).deepCopy());
        return target;
    }
    /**
     * Builds the entry's source_ref_json: the order is the primary reference and the return record
     * is a related one. The related type falls back to the event type when record_type is absent.
     */
    private static String metadata(JsonNode order, JsonNode record, String eventType) {
        var metadata = Json.MAPPER.createObjectNode().put("schema_version", 1)
                .put("source_type", eventType)
                .put("activity_code", "RETURN".equals(eventType) ? "ITEMS_RETURNED" : "REPLACEMENT_SALE")
                .put("narration_origin", Json.text(order, "order_desc").isBlank()
                        ? "SYSTEM_FALLBACK" : "ORDER_DESCRIPTION");
        metadata.putObject("primary_reference").put("type", "ORDER")
                .put("id", order.path("id").asLong()).put("reference", Json.text(order, "reference"));
        metadata.putArray("related_references").addObject()
                .put("type", Json.text(record, "record_type", eventType))
                .put("id", record.path("id").asLong()).put("reference", record.path("id").asText());
        return metadata.toString();
    }
    private static OperationException rejected(String message) {
        return new OperationException(OperationException.Reason.CONFLICT, message);
    }
}
