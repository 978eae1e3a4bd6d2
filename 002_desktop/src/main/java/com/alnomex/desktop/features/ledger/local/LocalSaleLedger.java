/*
 * Turns a locally recorded order sale or manual payment into a balanced double-entry journal entry
 * and writes it through the shared change set. Both public methods first run `eligible` to check
 * that the order belongs to the scoped store, that ledger setup and cutover are complete, and that
 * the currency matches the store. They then build account-coded lines and hand them to `post`.
 * `post` resolves each code to an account id, checks that the entry balances and guards replays by
 * idempotency key and fingerprint. Only then does it check the locked-period gate and write the
 * header followed by its lines.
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

/** Posts journal entries for locally recorded order sales and manual payments. */
public final class LocalSaleLedger {
  /**
   * Supplies the database connection for every lookup, the `create` calls that persist rows, and
   * the `now` timestamp stamped on `posted_at` and each line's `created_at`.
   */
  private final LocalChanges changes;
  private final LocalAccountScope scope;
  private final AccessPolicy access;
  private final JsonNode staff;

  public LocalSaleLedger(LocalChanges changes, LocalAccountScope scope, AccessPolicy access, JsonNode staffSnapshot) {
    this.changes = changes;
    this.scope = scope;
    this.access = access;
    // A deep copy is kept so later edits to the caller's staff node do not change what is stored
    // in `creator_staff_json`.
    this.staff = staffSnapshot.deepCopy();
  }

  /**
   * Example: total 110, delivery 10 and VAT 5 give revenue 95. Receivable is debited 110, and
   * sales, delivery and tax are credited 95, 10 and 5. If fee plus VAT exceeds the total, revenue
   * clamps to zero and the receivable becomes fee plus VAT.
   */
  public void sale(JsonNode order, List<? extends JsonNode> items) throws Exception {
    if (!eligible(order)) return;
    BigDecimal total = money(order, "total");
    BigDecimal fee = money(order, "delivery_charge");
    BigDecimal vat = money(order, "vat");
    BigDecimal revenue = total.subtract(fee).subtract(vat).max(BigDecimal.ZERO);
    List<ObjectNode> lines = new ArrayList<>();
    BigDecimal debit = revenue.add(fee).add(vat);
    if (debit.signum() > 0) {
      lines.add(orderDimensions(line("ACCOUNTS_RECEIVABLE", debit, true), order));
      if (revenue.signum() > 0) lines.add(orderDimensions(line("REVENUE_SALES", revenue, false), order));
      if (fee.signum() > 0) lines.add(orderDimensions(line("REVENUE_DELIVERY", fee, false), order));
      if (vat.signum() > 0) lines.add(orderDimensions(line("SALES_TAX_PAYABLE", vat, false), order));
    }
    // Only plain SALE items that are not linked to a return and are neither digital nor
    // subscriptions get cost lines. Each one adds an equal debit and credit, so the entry stays
    // balanced.
    for (JsonNode item : items) {
      if (!"SALE".equals(Json.text(item, "entry_type")) || item.hasNonNull("return_record_id")
          || item.path("is_digital_product").asBoolean() || item.path("is_subscription").asBoolean()) continue;
      // Quantity is read as a long, so a fractional qty is truncated and a missing qty gives zero,
      // which skips the item. Example: price 2.5 and qty 4 give 10.0000.
      BigDecimal cogs = money(item, "supplier_price").multiply(BigDecimal.valueOf(item.path("qty").asLong()));
      if (cogs.signum() <= 0) continue;
      for (ObjectNode entry : List.of(line("COST_OF_GOODS_SOLD", cogs, true), line("INVENTORY", cogs, false))) {
        copy(entry, order, "id", "order_id");
        copy(entry, order, "outlet_id", "outlet_id");
        copy(entry, item, "product_id", "product_id");
        lines.add(entry);
      }
    }
    // The key ties the entry to the order, so posting the same sale again is caught in `post` by
    // the idempotency lookup.
    post(order, "ORDER_SALE", order.path("id").asLong(), "order:" + order.path("id").asText() + ":sale",
        date(order, "order_date", "created_at"), lines, metadata(order, null, "ORDER_SALE", "SALE_RECORDED", total, "SALE_TOTAL"));
  }

  /**
   * Refunds, non-positive amounts and payments in a currency other than the store's are ignored
   * without error, as are orders that `eligible` rejects quietly.
   */
  public void payment(JsonNode order, JsonNode payment) throws Exception {
    if (!eligible(order) || "REFUND".equals(Json.text(payment, "entry_type"))
        || money(payment, "amount").signum() <= 0) return;
    if (!Json.text(payment, "currency_code").equalsIgnoreCase(
        LocalStoreProfile.read(changes.connection, Long.toString(scope.storeId())).currency())) return;
    String mode = Json.text(payment, "payment_mode");
    // Any mode containing "cheque", in any case, debits the cheque clearing account instead of
    // cash.
    boolean clearing = mode.toLowerCase(Locale.ROOT).contains("cheque");
    BigDecimal amount = money(payment, "amount");
    ObjectNode cash = line(clearing ? "CASH_CHEQUE_CLEARING" : "CASH", amount, true);
    copy(cash, payment, "id", "payment_id");
    copy(cash, payment, "payment_mode", "payment_mode");
    copy(cash, payment, "bank_account_id", "bank_account_id");
    copy(cash, payment, "register_id", "register_id");
    // The payment's own customer is preferred, and the order's customer is used only when the
    // payment has none.
    copy(cash, payment.hasNonNull("customer_id") ? payment : order, "customer_id", "customer_id");
    copy(cash, order, "id", "order_id");
    copy(cash, order, "outlet_id", "outlet_id");
    ObjectNode receivable = line("ACCOUNTS_RECEIVABLE", amount, false);
    copy(receivable, payment, "id", "payment_id");
    copy(receivable, order, "id", "order_id");
    copy(receivable, order, "customer_id", "customer_id");
    post(order, "ORDER_PAYMENT", payment.path("id").asLong(), "payment:manual:" + payment.path("id").asText(),
        date(payment, "payment_date", "date_logged"), List.of(cash, receivable),
        metadata(order, payment, "ORDER_PAYMENT", paymentActivity(mode), amount, "PAYMENT_RECEIVED"));
  }

  /**
   * Returns false, so nothing is posted, when the store has no system accounts, opening balances
   * are still PENDING, the order predates cutover or its currency differs. Throws a conflict for a
   * foreign store, missing settings, any other balance state or a missing cutover time.
   */
  private boolean eligible(JsonNode order) throws Exception {
    if (order.path("store_id").asLong() != scope.storeId()) throw rejected("The order does not belong to this store.");
    ObjectNode active = LocalRows.one(changes.connection,
        "SELECT COUNT(*) AS total FROM marketplace.ledger_accounts WHERE store_id=? AND is_system=TRUE", scope.storeId());
    if (active.path("total").asLong() == 0) return false;
    ObjectNode settings = LocalRows.one(changes.connection,
        "SELECT * FROM marketplace.ledger_store_settings WHERE store_id=?", scope.storeId());
    if (settings == null) throw rejected("The store's accounting configuration is missing. Finish Offline preparation before selling.");
    String state = Json.text(settings, "opening_balances_state");
    if ("PENDING".equals(state)) return false;
    if (!("COMPLETED".equals(state) || "WAIVED".equals(state)) || !settings.hasNonNull("cutover_at")) {
      throw rejected("The store's accounting cutover needs review.");
    }
    // `Instant.parse` throws if `cutover_at` or the order date is not an ISO-8601 instant.
    if (date(order, "order_date", "created_at").isBefore(Instant.parse(Json.text(settings, "cutover_at")))) return false;
    return Json.text(order, "currency_code").equalsIgnoreCase(
        LocalStoreProfile.read(changes.connection, Long.toString(scope.storeId())).currency());
  }

  private void post(JsonNode order, String sourceType, long sourceId, String key, Instant occurredAt,
      List<ObjectNode> rawLines, String metadata) throws Exception {
    // With fewer than two lines, such as a sale with zero total and no costed items, nothing is
    // written.
    if (rawLines.size() < 2) return;
    BigDecimal debit = BigDecimal.ZERO;
    BigDecimal credit = BigDecimal.ZERO;
    List<ObjectNode> lines = new ArrayList<>();
    for (ObjectNode source : rawLines) {
      // Lines are copied so that the account id set below does not alter the caller's nodes.
      ObjectNode value = source.deepCopy();
      BigDecimal d = money(value, "debit");
      BigDecimal c = money(value, "credit");
      // Exactly one side must be positive. A line with both sides zero is rejected as well as one
      // with both sides set.
      if (d.signum() < 0 || c.signum() < 0 || ((d.signum() > 0) == (c.signum() > 0))) {
        throw rejected("Each accounting line must have either a debit or a credit.");
      }
      ObjectNode account = LocalRows.one(changes.connection,
          "SELECT id,is_active FROM marketplace.ledger_accounts WHERE store_id=? AND code=?",
          scope.storeId(), Json.text(value, "ledger_account_code"));
      // A null `is_active` counts as active, and only an explicit false rejects the account.
      if (account == null || (account.hasNonNull("is_active") && !account.path("is_active").asBoolean())) {
        throw rejected("A required accounting account is missing or inactive. Review the store's accounting setup.");
      }
      value.set("ledger_account_id", account.path("id"));
      lines.add(value);
      debit = debit.add(d);
      credit = credit.add(c);
    }
    // `compareTo` ignores scale, although `money` already gives every amount four places.
    if (debit.compareTo(credit) != 0) throw rejected("The accounting entry does not balance. The sale has not been saved.");
    ObjectNode entry = Json.MAPPER.createObjectNode().put("store_id", scope.storeId())
        .put("occurred_at", occurredAt.toString()).put("posted_at", changes.now)
        .put("currency", Json.text(order, "currency_code").toUpperCase(Locale.ROOT))
        .put("exchange_rate_to_base", new BigDecimal("1.0000000000"))
        .put("source_type", sourceType).put("source_id", sourceId).put("source_ref_json", metadata)
        .put("description", Json.text(order, "order_desc").isBlank()
            ? ("ORDER_SALE".equals(sourceType) ? "Sale" : "Payment received") : Json.text(order, "order_desc"))
        .put("created_by_user_id", Long.parseLong(access.snapshot().actorId()))
        .put("creator_staff_role", access.role()).put("creator_staff_json", staff.toString())
        .put("idempotency_key", key);
    // The fingerprint is taken before `request_fingerprint` is added to the entry and while lines
    // still carry their account code.
    String fingerprint = LocalLedgerFingerprint.compute(entry, lines);
    ObjectNode existing = LocalRows.one(changes.connection,
        "SELECT id,request_fingerprint FROM marketplace.journal_entries WHERE store_id=? AND idempotency_key=?",
        scope.storeId(), key);
    // A replay with a matching fingerprint returns silently without writing, while a different
    // request under the same key is refused.
    if (existing != null) {
      if (!fingerprint.equals(Json.text(existing, "request_fingerprint"))) {
        throw rejected("The saved accounting request differs from this sale. Review the original sale.");
      }
      return;
    }
    // The lock check runs after the replay check, so repeating an already-posted entry succeeds
    // even if its period has since been locked.
    ObjectNode gate = LocalRows.one(changes.connection,
        "SELECT earliest_postable_at FROM marketplace.ledger_store_settings WHERE store_id=?", scope.storeId());
    if (gate.hasNonNull("earliest_postable_at") && occurredAt.isBefore(Instant.parse(Json.text(gate, "earliest_postable_at")))) {
      throw rejected("This payment or sale falls in a locked accounting period.");
    }
    entry.put("request_fingerprint", fingerprint);
    // The returned id links every line to this header, so the header must be written first.
    long journalId = changes.create(LocalRecordWriter.Table.JOURNAL_ENTRY, entry);
    for (ObjectNode value : lines) {
      // The code was only needed for lookup and the fingerprint, and the resolved account id stays
      // on the line.
      value.remove("ledger_account_code");
      value.put("debit", money(value, "debit")).put("credit", money(value, "credit"))
          .put("journal_entry_id", journalId).put("store_id", scope.storeId()).put("created_at", changes.now);
      changes.create(LocalRecordWriter.Table.JOURNAL_LINE, value);
    }
  }

  /**
   * Amounts are rounded HALF_UP to four places, for example 2.34565 becomes 2.3457.
   */
  private static ObjectNode line(String code, BigDecimal amount, boolean debit) {
    return Json.MAPPER.createObjectNode().put("ledger_account_code", code)
        .put(debit ? "debit" : "credit", amount.setScale(4, RoundingMode.HALF_UP));
  }

  /**
   * Check order decides overlaps: "BANK CHEQUE" maps to cheque, and "POS CASH" maps to card
   * because card and POS are tested before cash.
   */
  private static String paymentActivity(String mode) {
    String code = mode.toUpperCase(Locale.ROOT);
    if (code.contains("CHEQUE")) return "CHEQUE_PAYMENT_RECEIVED";
    if (code.contains("TRANSFER") || code.contains("BANK")) return "BANK_TRANSFER_RECEIVED";
    if (code.contains("CARD") || code.contains("POS")) return "CARD_PAYMENT_RECEIVED";
    if (code.contains("CASH")) return "CASH_PAYMENT_RECEIVED";
    return "MANUAL_PAYMENT_RECEIVED";
  }

  /**
   * Null or absent order fields are left off the line, and `channel_id` is stored as
   * `sales_channel_id`.
   */
  private static ObjectNode orderDimensions(ObjectNode line, JsonNode order) {
    copy(line, order, "id", "order_id");
    copy(line, order, "channel_id", "sales_channel_id");
    for (String field : List.of("customer_id", "staff_id", "register_id", "outlet_id")) copy(line, order, field, field);
    return line;
  }

  private static void copy(ObjectNode target, JsonNode source, String sourceField, String targetField) {
    if (source.hasNonNull(sourceField)) target.set(targetField, source.path(sourceField).deepCopy());
  }

  /**
   * A missing or null field yields 0.0000, so absent charges drop out of the sums.
   */
  private static BigDecimal money(JsonNode value, String field) {
    BigDecimal number = Json.number(value.path(field));
    return (number == null ? BigDecimal.ZERO : number).setScale(4, RoundingMode.HALF_UP);
  }

  /**
   * The second field is used only when the first is blank. If both are blank, `Instant.parse`
   * throws.
   */
  private static Instant date(JsonNode value, String first, String second) {
    String text = Json.text(value, first);
    return Instant.parse(text.isBlank() ? Json.text(value, second) : text);
  }

  /**
   * Returns serialized JSON for `source_ref_json`. The related payment reference and the MANUAL
   * channel are added only when a payment is passed.
   */
  private static String metadata(JsonNode order, JsonNode payment, String sourceType, String activityCode,
      BigDecimal amount, String semantic) {
    ObjectNode metadata = Json.MAPPER.createObjectNode().put("schema_version", 1).put("source_type", sourceType)
        .put("activity_code", activityCode).put("narration_origin",
            Json.text(order, "order_desc").isBlank() ? "SYSTEM_FALLBACK" : "ORDER_DESCRIPTION");
    metadata.putObject("primary_reference").put("type", "ORDER").set("id", order.path("id"));
    ((ObjectNode) metadata.path("primary_reference")).put("reference", Json.text(order, "reference"));
    if (payment != null) {
      metadata.putArray("related_references").addObject().put("type", "MANUAL_PAYMENT")
          .put("id", payment.path("id").asLong()).put("reference", Json.text(payment, "reference"));
    }
    metadata.putObject("display_amount").put("value", amount.setScale(4, RoundingMode.HALF_UP).toPlainString())
        .put("currency", Json.text(order, "currency_code")).put("semantic", semantic);
    if (payment != null) metadata.putObject("channel").put("type", "MANUAL").put("name", Json.text(payment, "payment_mode"));
    return metadata.toString();
  }

  /**
   * Every rejection in this class uses the CONFLICT reason.
   */
  private static OperationException rejected(String message) {
    return new OperationException(OperationException.Reason.CONFLICT, message);
  }
}
