/*
 * Produces a SHA-256 hex digest of a journal entry and its lines, so that two requests describing
 * the same posting get the same fingerprint. compute writes the entry's header fields in a fixed
 * order, separated by pipes. Each line is turned into one comma-joined string by line(). Those
 * strings are sorted so that line order does not matter, then the whole text is hashed as UTF-8.
 * The number, upper and lower helpers normalise values, so differences in trailing zeros, letter
 * case or surrounding whitespace do not change the digest.
 */
package com.alnomex.desktop.features.ledger.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

final class LocalLedgerFingerprint {
    private LocalLedgerFingerprint() {}

    /**
     * occurred_at must be an ISO instant, because Instant.parse throws otherwise and the exception
     * reaches the caller. Reducing it to epoch milliseconds makes different spellings of the same
     * moment hash alike.
     */
    static String compute(JsonNode entry, List<? extends JsonNode> lines) throws Exception {
        var payload = new StringBuilder()
                .append("currency=").append(upper(entry, "currency"))
                .append("|rate=").append(number(entry, "exchange_rate_to_base"))
                .append("|occurredAt=").append(Instant.parse(Json.text(entry, "occurred_at")).toEpochMilli())
                .append("|sourceType=").append(upper(entry, "source_type"))
                .append("|sourceId=").append(Json.text(entry, "source_id"))
                .append("|sourceRefJson=").append(Json.text(entry, "source_ref_json"))
                .append("|correctsEntryId=").append(Json.text(entry, "corrects_entry_id")).append("|lines=[");
        var serialized = new ArrayList<String>();
        for (JsonNode line : lines) serialized.add(line(line));
        // Sorting makes the digest independent of line order: lines serialised as "A" and "B" give
        // the same payload whichever comes first.
        Collections.sort(serialized);
        payload.append(String.join(";", serialized)).append(']');
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(payload.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every line contributes the same fields in the same order, so a missing value still takes a
     * slot between commas. Adding, removing or reordering fields changes every fingerprint, and
     * stored fingerprints would then stop matching.
     */
    private static String line(JsonNode row) {
        var fields = new ArrayList<String>();
        fields.add(Json.text(row, "ledger_account_id"));
        fields.add(upper(row, "ledger_account_code"));
        fields.add(number(row, "debit"));
        fields.add(number(row, "credit"));
        for (String field : List.of(
                "order_id", "product_id", "combination_id", "customer_id", "staff_id",
                "return_record_id", "outlet_id", "sales_channel_id", "store_supplier_id",
                "tax_code_id", "material_id", "dining_session_id", "payment_id", "settlement_id",
                "stock_adjustment_id", "supply_id", "material_purchase_id", "production_run_id",
                "bank_account_id", "register_id")) fields.add(Json.text(row, field));
        fields.add(lower(row, "gateway_name"));
        fields.add(upper(row, "payment_mode"));
        fields.add(upper(row, "refund_intent"));
        fields.add(Json.text(row, "refund_intent_reason"));
        fields.add(upper(row, "event_type"));
        fields.add(Json.text(row, "cost_unknown"));
        fields.add(lower(row, "adjustment_reason"));
        fields.add(upper(row, "cost_status"));
        fields.add(Json.text(row, "metadata_json"));
        return String.join(",", fields);
    }

    /**
     * A null number becomes an empty string, and any zero becomes "0" whatever its scale. Other
     * values lose trailing zeros and are printed without exponent, so 5.5000 gives "5.5" and
     * 100.00 gives "100".
     */
    private static String number(JsonNode source, String field) {
        BigDecimal value = Json.number(source.path(field));
        return value == null ? "" : value.signum() == 0
                ? "0"
                : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Locale.ROOT keeps case folding independent of the machine's default locale.
     */
    private static String upper(JsonNode source, String field) {
        return Json.text(source, field).trim().toUpperCase(Locale.ROOT);
    }

    private static String lower(JsonNode source, String field) {
        return Json.text(source, field).trim().toLowerCase(Locale.ROOT);
    }
}
