/*
 * Parses receipt settings JSON from the server into this record, rejecting any unexpected shape
 * with the same IOException. `read` checks id, configured and version, then hands the object to
 * `values`. `values` rebuilds a new node holding only layout "standard" and each ReceiptConfig
 * field. `payload` runs ReceiptConfig's validation, passes the result through `values` to drop
 * extra keys, and adds the version for a save.
 */
package com.alnomex.desktop.features.settings.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;

/** Receipt settings as read from the server; an absent id reads as empty and an absent version as zero. */
public record ReceiptSettingsDocument(
        String id,
        boolean configured,
        long version,
        ObjectNode values) {
    public static ReceiptSettingsDocument read(JsonNode data) throws IOException {
        // A missing or non-boolean "configured" fails, because path() gives a missing node that is
        // not boolean.
        if (data == null || !data.isObject() || !data.path("configured").isBoolean()) {
            throw invalid();
        }
        var id = data.path("id");
        var version = data.path("version");
        var configured = data.path("configured").asBoolean();
        // A present id must be a positive integer that fits a long: 42 passes, while 0, 1.5 or the
        // text "42" are rejected.
        if (data.hasNonNull("id")
                && (!id.isIntegralNumber()
                        || !id.canConvertToLong()
                        || id.asLong() <= 0)) {
            throw invalid();
        }
        // A configured record must carry an id.
        if (configured && !data.hasNonNull("id")) {
            throw invalid();
        }
        // Version may be zero but not negative; a missing or null version becomes 0 below.
        if (data.hasNonNull("version")
                && (!version.isIntegralNumber()
                        || !version.canConvertToLong()
                        || version.asLong() < 0)) {
            throw invalid();
        }
        return new ReceiptSettingsDocument(
                data.hasNonNull("id") ? id.asText() : "",
                configured,
                data.hasNonNull("version") ? version.asLong() : 0,
                values(data));
    }

    public static ObjectNode values(JsonNode data) throws IOException {
        // Only the "standard" layout is accepted, and it must be a text value.
        if (data == null
                || !data.isObject()
                || !data.path("layout").isTextual()
                || !data.path("layout").asText().equals("standard")) {
            throw invalid();
        }
        // Starting from a new node means keys outside ReceiptConfig.FIELDS are dropped from the
        // result.
        var result = Json.MAPPER.createObjectNode().put("layout", "standard");
        for (var field : ReceiptConfig.FIELDS) {
            var value = data.path(field.key());
            // FLAG fields need a boolean and every other kind needs text, so a missing field also
            // fails.
            if (field.kind() == ReceiptConfig.Kind.FLAG ? !value.isBoolean() : !value.isTextual()) {
                throw invalid();
            }
            // A CHOICE value must be one of its listed choices, compared exactly.
            if (field.kind() == ReceiptConfig.Kind.CHOICE && !field.choices().contains(value.asText())) {
                throw invalid();
            }
            // deepCopy keeps the result from sharing nodes with the input.
            result.set(field.key(), value.deepCopy());
        }
        return result;
    }

    public static ObjectNode payload(ObjectNode values, long version) throws IOException {
        ReceiptConfig.validate(values);
        // values() returns a new node, so adding the version does not change the caller's
        // `values`.
        return values(values).put("version", version);
    }

    /**
     * Returns rather than throws, so callers write `throw invalid()`.
     */
    private static IOException invalid() {
        return new IOException("Receipt settings could not be read. Reload before saving.");
    }
}
