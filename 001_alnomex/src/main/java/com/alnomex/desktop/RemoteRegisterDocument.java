/*
 * Builds, checks and renders the remote print payload for a register report. project copies an
 * allowlisted subset of a saved register into a fresh object. It forces the requested store and a
 * lowercase status, resolves a currency, and cuts nested outlet, station, payment and server rows
 * down to fixed keys. It then wraps the result in an envelope and runs validate on it. validate
 * applies the same key lists plus type, identity, size, length and number rules, and returns a
 * deep copy that render hands to RegisterSlip.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;

/** Typed remote payload for the register report. */
final class RemoteRegisterDocument {
    /**
     * Written as document_type by project; validate rejects any other value.
     */
    static final String KIND = "REGISTER_REPORT";
    /**
     * Allowlist of register keys: copy keeps only these, and validate passes the same list to
     * SharedPrintDocument.only for the register object.
     */
    private static final String[] FIELDS = {"id", "store_id", "status", "currency_code", "staff_name", "outlet_name",
        "station_name", "outlet", "station", "outlet_station", "opening_date", "closing_date", "sales_count",
        "sales_total", "outstanding", "opening_float", "sales_summaries", "servers", "closing_note"};
    /**
     * Keys kept for each sales_summaries row.
     */
    private static final String[] PAYMENT = {"payment_mode", "expected_amount", "amount_received", "shortage"};
    /**
     * Keys kept for each servers row; staff is later replaced by an object holding only first_name
     * and last_name.
     */
    private static final String[] SERVER = {"staff_name", "name", "staff", "total_sales", "order_count"};

    /** Rebuild a clean register document for the requested store only. */
    static ObjectNode project(JsonNode saved, String storeId, String fallbackCurrency, Instant generated)
            throws IOException {
        // Because && binds tighter than ||, a non-object always fails. An object fails only when
        // it has a non-null store_id that differs from storeId; a missing or null store_id passes
        // and is then set to storeId.
        if (!saved.isObject() || saved.hasNonNull("store_id") && !storeId.equals(saved.path("store_id").asText()))
            throw new IOException("This register belongs to a different store.");
        ObjectNode register = copy(saved, FIELDS);
        register.put("store_id", storeId);
        // Normalises status, so " Closed " becomes "closed" and passes validate's open/closed
        // check; a missing status becomes "" and fails there.
        register.put("status", saved.path("status").asText().strip().toLowerCase(Locale.ROOT));
        String currency = Money.currency(saved);
        // When the currency read from the saved register is blank, the caller's fallback, passed
        // through Money.code, is used instead.
        if (currency.isBlank()) currency = Money.code(fallbackCurrency);
        register.put("currency_code", currency);
        // Each related entry present is reduced to its name; a non-object value becomes an empty
        // object because hasNonNull is false for it.
        for (String related : new String[] {"outlet", "station", "outlet_station"})
            if (register.has(related)) register.set(related, copy(saved.path(related), "name"));
        // Arrays are rebuilt row by row to strip unlisted keys; a non-array value stays as copied
        // from FIELDS and is rejected by validate.
        if (saved.path("sales_summaries").isArray()) {
            ArrayNode payments = register.putArray("sales_summaries");
            for (JsonNode payment : saved.path("sales_summaries")) payments.add(copy(payment, PAYMENT));
        }
        if (saved.path("servers").isArray()) {
            ArrayNode servers = register.putArray("servers");
            for (JsonNode server : saved.path("servers")) {
                ObjectNode row = copy(server, SERVER);
                JsonNode staff = server.path("staff");
                // staff may arrive as JSON text; it is parsed here, and unparseable text becomes
                // an empty object instead of failing the report.
                if (staff.isTextual()) try {
                    staff = Json.MAPPER.readTree(staff.asText());
                } catch (IOException ignored) {
                    staff = Json.MAPPER.createObjectNode();
                }
                // Every row always gets a staff object; copy of a missing or non-object node
                // yields {}.
                row.set("staff", copy(staff, "first_name", "last_name"));
                servers.add(row);
            }
        }
        // id and reference both come from the register id, e.g. id 42 gives reference "Register
        // 42"; validate later requires register.id to match this id.
        ObjectNode document = Json.MAPPER.createObjectNode()
            .put("id", saved.path("id").asText())
            .put("reference", "Register " + saved.path("id").asText())
            .put("document_type", KIND)
            .put("currency_code", currency)
            .put("generated_at", generated.toString());
        document.set("register", register);
        // Validating the projection right away makes a bad saved register fail here rather than at
        // print time.
        return validate(document);
    }

    /** Validate a decoded REGISTER_REPORT before printing. */
    static ObjectNode validate(JsonNode source) throws IOException {
        SharedPrintDocument.only(source, "id", "reference", "document_type", "currency_code", "generated_at", "register");
        if (!KIND.equals(source.path("document_type").asText())) throw new IOException("The register document type does not match this request.");
        String id = SharedPrintDocument.text(source, "id", 40, true);
        // The id must be a positive decimal of 1 to 19 digits with no leading zero: "42" passes,
        // "042" and "0" fail.
        if (!id.matches("[1-9][0-9]{0,18}")) throw new IOException("The register identity is invalid.");
        SharedPrintDocument.text(source, "reference", 100, true);
        String currency = SharedPrintDocument.text(source, "currency_code", 3, true);
        // Exactly three uppercase ASCII letters.
        if (!currency.matches("[A-Z]{3}")) throw new IOException("The register currency is missing.");
        try {
            // Instant.parse throws a RuntimeException subtype on bad input, which is turned into
            // an IOException here.
            Instant.parse(SharedPrintDocument.text(source, "generated_at", 40, true));
        } catch (RuntimeException invalid) {
            throw new IOException("The report time is invalid.", invalid);
        }
        // The size cap covers the whole serialised document and is checked before the per-field
        // checks.
        if (Json.MAPPER.writeValueAsBytes(source).length > 90_000) throw new IOException("This register report is too large for remote printing.");
        JsonNode register = source.path("register");
        SharedPrintDocument.only(register, FIELDS);
        // The register must repeat the envelope id and currency, and its status must be exactly
        // "open" or "closed".
        if (!id.equals(register.path("id").asText()) || !currency.equals(register.path("currency_code").asText())
            || !Set.of("open", "closed").contains(register.path("status").asText())) throw new IOException("The saved shift identity or status is incomplete.");
        SharedPrintDocument.text(register, "store_id", 80, true);
        // Every non-nested field goes through scalar: closing_note may have up to 2000 characters
        // and the rest up to 200. Missing or null fields pass.
        for (String field : FIELDS) {
            JsonNode value = register.path(field);
            if (!Set.of("sales_summaries", "servers", "outlet", "station", "outlet_station").contains(field))
                scalar(value, field.equals("closing_note") ? 2000 : 200);
        }
        for (String related : new String[] {"outlet", "station", "outlet_station"})
            if (register.has(related)) {
                SharedPrintDocument.only(register.path(related), "name");
                scalar(register.path(related).path("name"), 200);
            }
        if (register.has("sales_summaries")) {
            JsonNode payments = register.path("sales_summaries");
            // At most 100 payment rows, each field up to 100 characters.
            if (!payments.isArray() || payments.size() > 100) throw new IOException("The payment breakdown is invalid.");
            for (JsonNode row : payments) {
                SharedPrintDocument.only(row, PAYMENT);
                for (String field : PAYMENT) scalar(row.path(field), 100);
            }
        }
        if (register.has("servers")) {
            JsonNode servers = register.path("servers");
            // At most 500 server rows.
            if (!servers.isArray() || servers.size() > 500) throw new IOException("The server performance list is invalid.");
            for (JsonNode row : servers) {
                SharedPrintDocument.only(row, SERVER);
                // staff is skipped because it is an object, which scalar rejects; the next lines
                // check its two name fields instead.
                for (String field : SERVER) if (!field.equals("staff")) scalar(row.path(field), 200);
                SharedPrintDocument.only(row.path("staff"), "first_name", "last_name");
                scalar(row.path("staff").path("first_name"), 100);
                scalar(row.path("staff").path("last_name"), 100);
            }
        }
        // The returned tree shares no nodes with the input.
        return source.deepCopy();
    }

    /** Render the already-validated register. */
    static SaleReceipt.Document render(JsonNode payload, ReceiptBranding branding, JsonNode config, PrinterSettings paper) {
        // Currency and time are read from the envelope, not from the register.
        return RegisterSlip.render(payload.path("register"), payload.path("currency_code").asText(), branding, config, paper,
            Instant.parse(payload.path("generated_at").asText()), 20, 8000000L);
    }

    /**
     * Deep-copies only the listed fields that are present and non-null. A null or non-object
     * source gives an empty object.
     */
    private static ObjectNode copy(JsonNode source, String... fields) {
        ObjectNode out = Json.MAPPER.createObjectNode();
        if (source != null) for (String field : fields) if (source.hasNonNull(field)) out.set(field, source.path(field).deepCopy());
        return out;
    }

    /**
     * Missing or null values pass. Any other value must be a string, number or boolean within the
     * length limit. Its text may not contain control characters other than \n and \r, so a tab
     * fails.
     */
    private static void scalar(JsonNode value, int length) throws IOException {
        if (value.isMissingNode() || value.isNull()) return;
        if (!value.isValueNode() || value.asText().length() > length || value.asText().chars().anyMatch(c -> Character.isISOControl(c) && c != '\n' && c != '\r'))
            throw new IOException("A register report field is invalid.");
        if (value.isNumber()) {
            // A number too large for a double gives an infinite doubleValue and is rejected here.
            if (!Double.isFinite(value.doubleValue())) throw new IOException("A register report number is invalid.");
            BigDecimal number = value.decimalValue();
            // Limits numbers to 28 significant digits and an absolute value of at most 10^15:
            // 1000000000000000 passes, 1000000000000001 fails.
            if (number.precision() > 28 || number.scale() < -15 || number.scale() > 324
                || number.abs().compareTo(new BigDecimal("1000000000000000")) > 0)
                throw new IOException("A register report number is outside the supported range.");
        }
    }
}
