/*
 * Turns Java time values, epoch-millisecond numbers and several textual date forms into English
 * display text. The JsonNode entry points all feed one private format method, which tries epoch
 * milliseconds, a bare calendar date, ISO offset or local date-times and finally RFC 1123,
 * converting the result to the requested zone. instant runs the same parsing chain but returns an
 * Instant. paymentDate and first pick which record field to show.
 */
package com.alnomex.desktop.shared.format;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/** Formats system date/date-time values using the device's local timezone by default. */
public final class DisplayDates {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM uuuu", Locale.ENGLISH);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("d MMM uuuu, h:mm a", Locale.ENGLISH);
    /**
     * MISSING is shown when nothing was recorded, and INVALID when something was recorded but
     * could not be read.
     */
    private static final String MISSING = "Date not recorded";
    private static final String INVALID = "Date unavailable";
    private DisplayDates() {}

    public static String date(LocalDate value) { return value == null ? MISSING : DATE.format(value); }
    /** Calendar-date node values must never shift by parsing them as machine-local instants. */
    public static String date(JsonNode value) { return format(value, ZoneId.systemDefault(), true); }
    public static String dateTime(Instant value) { return value == null ? MISSING : DATE_TIME.format(value.atZone(ZoneId.systemDefault())); }
    /**
     * The string is wrapped as a JSON text node so that it goes through the same parsing chain as
     * JSON input.
     */
    public static String dateTime(String value) { return dateTime(Json.MAPPER.getNodeFactory().textNode(value)); }
    public static String dateTime(JsonNode value) { return format(value, ZoneId.systemDefault(), false); }
    /** Formats in the given zone instead of the system default. */
    public static String dateTime(JsonNode value, ZoneId zone) { return format(value, zone, false); }

    /** Converts a nullable or unrecorded JSON value to an instant; malformed data is absent rather than guessed. */
    public static Instant instant(JsonNode value) {
        if (value == null || value.isNull() || value.isMissingNode()) return null;
        try {
            if (value.isIntegralNumber()) return Instant.ofEpochMilli(value.longValue());
            if (!value.isTextual()) return null;
            String text = value.asText().trim();
            if (text.matches("-?\\d+")) return Instant.ofEpochMilli(Long.parseLong(text));
            // Normalizes a space-separated date-time and an offset without a colon to ISO form, so
            // "2024-03-05 14:30:00+0530" becomes "2024-03-05T14:30:00+05:30".
            String iso = text.replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T").replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
            // Tries an offset date-time first, then a local date-time in the system zone, then RFC
            // 1123. A bare "2024-03-05" fails all three, and the final parse error becomes null.
            try { return OffsetDateTime.parse(iso).toInstant(); }
            catch (DateTimeParseException ignored) { try { return LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant(); }
            catch (DateTimeParseException ignored2) { return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant(); } }
        } catch (RuntimeException ignored) { return null; }
    }

    private static String format(JsonNode value, ZoneId zone, boolean dateOnly) {
        // Whitespace-only text counts as not recorded rather than invalid.
        if (value == null || value.isNull() || value.isMissingNode() || value.isTextual() && value.asText().isBlank()) return MISSING;
        try {
            if (value.isIntegralNumber()) return format(Instant.ofEpochMilli(value.longValue()).atZone(zone), dateOnly);
            if (!value.isTextual()) return INVALID;
            String text = value.asText().trim();
            if (text.matches("-?\\d+")) return format(Instant.ofEpochMilli(Long.parseLong(text)).atZone(zone), dateOnly);
            // A bare yyyy-MM-dd value is formatted as a LocalDate with no zone conversion, so it
            // never shifts by a day. It uses the date-only pattern even when reached through
            // dateTime.
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) return date(LocalDate.parse(text));
            String iso = text.replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T").replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
            // Offset and RFC 1123 values are moved to the same instant in the target zone. Local
            // date-times have no offset, so they are taken as already in that zone.
            try { return format(OffsetDateTime.parse(iso).atZoneSameInstant(zone), dateOnly); }
            catch (DateTimeParseException ignored) { try { return format(LocalDateTime.parse(iso).atZone(zone), dateOnly); }
            catch (DateTimeParseException ignored2) { return format(ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(zone), dateOnly); } }
        } catch (RuntimeException ignored) { return INVALID; }
    }
    private static String format(ZonedDateTime value, boolean dateOnly) { return (dateOnly ? DATE : DATE_TIME).format(value); }

    /**
     * Online payments prefer the completion time and offline ones the logged date. Each list then
     * falls back through the other fields in the order shown.
     */
    public static JsonNode paymentDate(JsonNode payment, boolean online) {
        return first(payment, online ? new String[] { "completed", "date_logged", "createdAt", "payment_date" }
                : new String[] { "date_logged", "payment_date", "createdAt", "completed" });
    }
    /** Returns the first field holding a non-null, non-blank value, or a missing node. */
    public static JsonNode first(JsonNode record, String... fields) {
        for (String field : fields) {
            // path returns a missing node for an absent field, which is skipped like null or blank
            // text. A numeric 0 counts as present.
            JsonNode value = record.path(field);
            if (!value.isNull() && !value.isMissingNode() && !(value.isTextual() && value.asText().isBlank())) return value;
        }
        return Json.MAPPER.getNodeFactory().missingNode();
    }
}
