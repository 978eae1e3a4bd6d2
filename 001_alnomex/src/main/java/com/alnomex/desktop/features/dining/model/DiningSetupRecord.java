/*
 * Holds a dining table or area as a JSON object that is deep-copied when the record is built and
 * each time data() is read, so outside edits never reach the stored tree. Accessors read fields
 * under either snake_case or camelCase keys and fall back to defaults such as an empty string or
 * an ACTIVE status. request checks edited form values against this record's current state,
 * rebuilds a record from them and calls fields to produce the snake_case write payload, adding the
 * id only when the record already exists.
 */
package com.alnomex.desktop.features.dining.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.util.Locale;
import java.util.Set;

public record DiningSetupRecord(DiningSetupRecord.Kind kind, JsonNode data) {
    public enum Kind {TABLE, AREA}

    public DiningSetupRecord { data = data.deepCopy(); }

    @Override public JsonNode data() { return data.deepCopy(); }
    public String id() { return data.path("id").asText(""); }
    public String name() { return data.path("name").asText(""); }
    public String number() { return value(data, "table_no", "tableNumber").asText(""); }
    public String status() { return data.path("status").asText("ACTIVE").toUpperCase(Locale.ROOT); }
    public int seats() { return value(data, "seat_capacity", "seatCapacity").asInt(); }
    public int extraSeats() { return value(data, "max_additional_seats", "maxAdditionalSeats").asInt(); }
    public String areaId() {
        var value = value(data, "location_id", "locationId").asText("");
        // A location id of "0" counts as no area, so fields writes a JSON null for it instead of
        // passing it to positiveId.
        return "0".equals(value) ? "" : value;
    }
    public String areaName() { return value(data, "location_name", "locationName").asText(""); }
    public boolean creating() { return id().isBlank(); }
    public boolean occupied() { return "OCCUPIED".equals(status()); }
    public String title() {
        // For example, an unnamed table with number "4" gives "Table 4", and an unnamed area gives
        // "Unnamed area".
        return !name().isBlank() ? name() : kind == Kind.TABLE ? "Table " + number() : "Unnamed area";
    }

    public static DiningSetupRecord empty(Kind kind) {
        return new DiningSetupRecord(kind, Json.MAPPER.createObjectNode().put("status", "ACTIVE"));
    }
    /**
     * Prefers the snake_case key when it is present and not null; otherwise reads the camelCase
     * key, which is a missing node when neither key exists, so asText("") gives "" and asInt gives
     * 0.
     */
    private static JsonNode value(JsonNode data, String underscored, String camelCased) {
        return data.hasNonNull(underscored) ? data.path(underscored) : data.path(camelCased);
    }

    /** The writable fields of this record, in their snake_case form. */
    public ObjectNode fields() {
        var result = Json.MAPPER.createObjectNode()
                .put("name", name().trim())
                .put("status", status());
        if (kind == Kind.TABLE) {
            result.put("table_no", number().trim())
                    .put("seat_capacity", seats())
                    .put("max_additional_seats", extraSeats());
            // No area is sent as an explicit null; otherwise the id must parse to a positive long,
            // so a non-numeric area id throws here.
            if (areaId().isBlank()) result.putNull("location_id");
            else result.put("location_id", positiveId(areaId()));
        }
        return result;
    }

    /** Validates the supplied values and builds the write payload for this record. */
    public ObjectNode request(ObjectNode suppliedValues) {
        // Works on a copy so the caller's node stays unchanged while trimmed values are written
        // back.
        var values = suppliedValues.deepCopy();
        values.put("name", values.path("name").asText("").trim());
        if (kind == Kind.AREA) {
            if (values.path("name").asText().isBlank()) throw new IllegalArgumentException("Enter an area name.");
            // New areas always start ACTIVE, and existing areas keep their current status whatever
            // value was supplied.
            values.put("status", creating() ? "ACTIVE" : status());
        } else {
            values.put("table_no", values.path("table_no").asText("").trim());
            if (values.path("table_no").asText().isBlank()) throw new IllegalArgumentException("Enter a table number.");
            // The value must be a JSON integer that fits an int, so the string "4" and the number
            // 4.5 are both rejected, and it must be at least 1.
            if (!values.path("seat_capacity").isIntegralNumber()
                    || !values.path("seat_capacity").canConvertToInt()
                    || values.path("seat_capacity").intValue() < 1)
                throw new IllegalArgumentException("Enter at least one seat as a whole number.");
            if (!values.path("max_additional_seats").isIntegralNumber()
                    || !values.path("max_additional_seats").canConvertToInt()
                    || values.path("max_additional_seats").intValue() < 0)
                throw new IllegalArgumentException("Extra seats must be a whole number of zero or more.");
            // A missing location_id is not a null node, so it fails the integral check and is
            // rejected; only an explicit null or a positive integer passes.
            if (!values.path("location_id").isNull()
                    && (!values.path("location_id").isIntegralNumber()
                    || !values.path("location_id").canConvertToLong()
                    || values.path("location_id").longValue() < 1))
                throw new IllegalArgumentException("Choose a valid dining area, or No area.");
            var requestedStatus = values.path("status").asText("");
            // New tables are forced to ACTIVE, occupied tables must keep OCCUPIED, and other
            // tables may choose ACTIVE or DISABLED or keep their current status.
            if (creating()) values.put("status", "ACTIVE");
            else if (occupied()) {
                if (!"OCCUPIED".equals(requestedStatus))
                    throw new IllegalArgumentException("An occupied table's status cannot be changed here.");
            } else if (!Set.of("ACTIVE", "DISABLED").contains(requestedStatus) && !status().equals(requestedStatus))
                throw new IllegalArgumentException("Choose a valid table status.");
        }
        // Rebuilding through the constructor and fields keeps only the writable keys and
        // upper-cases the status.
        var result = new DiningSetupRecord(kind, values).fields();
        // The id comes from this record, not from the supplied values, so the caller cannot
        // redirect the write to another record.
        if (!creating()) result.put("id", positiveId(id()));
        return result;
    }

    /**
     * Only strings that parse to a long above zero pass; "0", "-3", "" and values that overflow a
     * long all end in the same exception.
     */
    public static long positiveId(String value) {
        try {
            var result = Long.parseLong(value);
            if (result > 0) return result;
        } catch (NumberFormatException ignored) { }
        throw new IllegalArgumentException("The dining record identity could not be verified. Refresh and try again.");
    }
}
