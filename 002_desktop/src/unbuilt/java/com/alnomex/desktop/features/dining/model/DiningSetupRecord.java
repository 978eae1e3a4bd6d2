/*
 * Wraps the JSON for one dining table or area, keeping a deep copy and returning a fresh copy from
 * data(). The readers accept snake_case or camelCase keys and fill in defaults. request()
 * validates the values proposed by a form against the rules for the record's kind and current
 * state, then builds a new record from them. It reuses fields() on that record so the payload is
 * always shaped the same way, and adds the id only when an existing record is being edited.
 */
package com.alnomex.desktop.features.dining.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.util.Locale;
import java.util.Set;

public record DiningSetupRecord(Kind kind, JsonNode data) {
    public enum Kind { TABLE, AREA }

    public DiningSetupRecord {
        data = data.deepCopy();
    }

    @Override
    public JsonNode data() {
        return data.deepCopy();
    }

    public String id() {
        return data.path("id").asText("");
    }

    public String name() {
        return data.path("name").asText("");
    }

    public String number() {
        return value(data, "table_no", "tableNumber").asText("");
    }

    public String status() {
        // A missing status counts as ACTIVE, and any status is upper-cased.
        return data.path("status").asText("ACTIVE").toUpperCase(Locale.ROOT);
    }

    public int seats() {
        // asInt gives 0 when the field is missing or not numeric.
        return value(data, "seat_capacity", "seatCapacity").asInt();
    }

    public int extraSeats() {
        return value(data, "max_additional_seats", "maxAdditionalSeats").asInt();
    }

    public String areaId() {
        String id = value(data, "location_id", "locationId").asText("");
        // A location id of "0" is treated the same as having no area.
        return "0".equals(id) ? "" : id;
    }

    public String areaName() {
        return value(data, "location_name", "locationName").asText("");
    }

    public boolean creating() {
        // A blank id marks a record that has not been saved yet.
        return id().isBlank();
    }

    public boolean occupied() {
        return "OCCUPIED".equals(status());
    }

    public String title() {
        // A name is preferred. Unnamed tables fall back to "Table " plus their number, and unnamed
        // areas to "Unnamed area".
        return !name().isBlank() ? name() : kind == Kind.TABLE ? "Table " + number() : "Unnamed area";
    }

    public static DiningSetupRecord empty(Kind kind) {
        // A new record starts with only an ACTIVE status, so creating() is true for it.
        return new DiningSetupRecord(kind, Json.MAPPER.createObjectNode().put("status", "ACTIVE"));
    }

    private static JsonNode value(JsonNode node, String snake, String camel) {
        // The snake_case key wins when present and non-null.
        return node.hasNonNull(snake) ? node.path(snake) : node.path(camel);
    }

    public ObjectNode fields() {
        // Area payloads carry only the name and status. Tables also carry the number, seat counts
        // and area.
        ObjectNode fields = Json.MAPPER.createObjectNode()
                .put("name", name().trim())
                .put("status", status());
        if (kind == Kind.TABLE) {
            fields.put("table_no", number().trim())
                    .put("seat_capacity", seats())
                    .put("max_additional_seats", extraSeats());
            // No area is sent as an explicit null. Otherwise the id must parse as a positive long,
            // or an exception is thrown.
            if (areaId().isBlank()) fields.putNull("location_id");
            else fields.put("location_id", positiveId(areaId()));
        }
        return fields;
    }

    /** Validates the proposed form values and builds the request payload from them. */
    public ObjectNode request(ObjectNode proposed) {
        // The proposed node is copied, so trimming and status changes do not touch the caller's
        // object.
        ObjectNode result = proposed.deepCopy();
        result.put("name", result.path("name").asText("").trim());
        if (kind == Kind.AREA) {
            if (result.path("name").asText().isBlank()) throw new IllegalArgumentException("Enter an area name.");
            // New areas are always created ACTIVE. An existing area keeps its current status,
            // whatever status was proposed.
            result.put("status", creating() ? "ACTIVE" : status());
        } else {
            result.put("table_no", result.path("table_no").asText("").trim());
            if (result.path("table_no").asText().isBlank()) throw new IllegalArgumentException("Enter a table number.");
            // Seat capacity must be a JSON integer that fits in an int and is at least 1. A string
            // "4" or 2.5 is rejected.
            if (!result.path("seat_capacity").isIntegralNumber()
                    || !result.path("seat_capacity").canConvertToInt()
                    || result.path("seat_capacity").intValue() < 1) {
                throw new IllegalArgumentException("Enter at least one seat as a whole number.");
            }
            if (!result.path("max_additional_seats").isIntegralNumber()
                    || !result.path("max_additional_seats").canConvertToInt()
                    || result.path("max_additional_seats").intValue() < 0) {
                throw new IllegalArgumentException("Extra seats must be a whole number of zero or more.");
            }
            // An explicit JSON null means no area. A missing location_id is not null and is not an
            // integral number, so it is rejected.
            if (!result.path("location_id").isNull()
                    && (!result.path("location_id").isIntegralNumber()
                    || !result.path("location_id").canConvertToLong()
                    || result.path("location_id").longValue() < 1)) {
                throw new IllegalArgumentException("Choose a valid dining area, or No area.");
            }
            var requested = result.path("status").asText("");
            // New tables are always ACTIVE. An occupied table must keep OCCUPIED. Other tables may
            // move to ACTIVE or INACTIVE or keep their current status. The requested value is
            // compared as given, without upper-casing.
            if (creating()) result.put("status", "ACTIVE");
            else if (occupied()) {
                if (!"OCCUPIED".equals(requested)) {
                    throw new IllegalArgumentException("An occupied table's status cannot be changed here.");
                }
            } else if (!Set.of("ACTIVE", "INACTIVE").contains(requested)
                    && !status().equals(requested)) {
                throw new IllegalArgumentException("Choose a valid table status.");
            }
        }
        // Building a temporary record with the proposed values and calling fields() re-applies
        // trimming, status upper-casing and the area-id conversion.
        ObjectNode payload = new DiningSetupRecord(kind, result).fields();
        // Existing records must hold a positive numeric id. Otherwise the save stops with an
        // exception rather than being sent as a new record.
        if (!creating()) payload.put("id", positiveId(id()));
        return payload;
    }

    public static long positiveId(String id) {
        try {
            // "7" gives 7. "0", "-3", "abc" and values beyond the long range all fall through to
            // the exception.
            long parsed = Long.parseLong(id); if (parsed > 0) return parsed;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("The dining record identity could not be verified. Refresh and try again.");
    }
}
