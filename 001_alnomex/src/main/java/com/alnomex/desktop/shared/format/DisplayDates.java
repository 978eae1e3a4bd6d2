/*
 * Converts JSON date values, strings, instants and local dates into localized display text for the
 * device zone or for a given zone. The public entry points lead into the private format(JsonNode,
 * ZoneId, boolean), which sorts the value by shape and parses it. The second format method then
 * picks date-only or date-time output through LocalizedFormats under AppLocale's current locale.
 * instant accepts the same input shapes but returns an Instant instead of text. An absent value
 * yields a "not recorded" message and an unusable one an "unavailable" message, instead of an
 * exception. paymentDate and first choose which JSON field of a payment supplies the date.
 */
package com.alnomex.desktop.shared.format;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedFormats;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.json.Json;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Formats recorded dates and instants for display in the device's time zone. */
public final class DisplayDates {
  private DisplayDates() {}

  public static String date(LocalDate date) {
    return date == null ? missing() : LocalizedFormats.date(date, AppLocale.locale());
  }

  public static String date(JsonNode value) {
    return format(value, ZoneId.systemDefault(), true);
  }

  public static String dateTime(Instant timestamp) {
    return timestamp == null
        ? missing()
        : LocalizedFormats.dateTime(
            timestamp.atZone(ZoneId.systemDefault()), AppLocale.locale());
  }

  public static String dateTime(String timestamp) {
    // Wraps the string in a JSON text node so it goes through exactly the same parsing as JSON
    // values.
    return dateTime(Json.MAPPER.getNodeFactory().textNode(timestamp));
  }

  public static String dateTime(JsonNode value) {
    return format(value, ZoneId.systemDefault(), false);
  }

  public static String dateTime(JsonNode value, ZoneId displayZone) {
    return format(value, displayZone, false);
  }

  /**
   * Returns null instead of throwing for absent, non-text non-integral or unparseable input.
   * Integral numbers and digit-only strings are epoch milliseconds, so 1000 becomes one second
   * after the epoch.
   */
  public static Instant instant(JsonNode value) {
    if (value == null || value.isNull() || value.isMissingNode()) return null;
    try {
      if (value.isIntegralNumber()) return Instant.ofEpochMilli(value.longValue());
      if (!value.isTextual()) return null;
      String trimmed = value.asText().trim();
      if (trimmed.matches("-?\\d+")) return Instant.ofEpochMilli(Long.parseLong(trimmed));
      // Rewrites two common variants into ISO form: a space between date and time becomes T, and a
      // trailing offset written as +hhmm gains a colon as +hh:mm.
      String normalized =
          trimmed
              .replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T")
              .replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
      try {
        return OffsetDateTime.parse(normalized).toInstant();
      } catch (DateTimeParseException ignored) {
        try {
          // Text without an offset is read as local time in the system default zone.
          return LocalDateTime.parse(normalized).atZone(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException ignoredAgain) {
          // The last attempt parses the trimmed text, not the normalized one, in the RFC 1123 form
          // used by HTTP headers.
          return ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        }
      }
    } catch (RuntimeException ignored) {
      // Catches the final parse failure, and also the NumberFormatException from a digit string
      // beyond the long range, such as twenty digits.
      return null;
    }
  }

  private static String format(JsonNode value, ZoneId displayZone, boolean dateOnly) {
    // Blank text counts as not recorded, which is kept apart from the unavailable text used for
    // values that are present but unusable.
    if (value == null
        || value.isNull()
        || value.isMissingNode()
        || (value.isTextual() && value.asText().isBlank())) return missing();
    try {
      if (value.isIntegralNumber())
        return format(
            Instant.ofEpochMilli(value.longValue()).atZone(displayZone), dateOnly);
      // Floating-point numbers, booleans, arrays and objects are reported as unavailable.
      if (!value.isTextual()) return invalid();
      String raw = value.asText().trim();
      if (raw.matches("-?\\d+"))
        return format(
            Instant.ofEpochMilli(Long.parseLong(raw)).atZone(displayZone), dateOnly);
      // A bare yyyy-MM-dd string is shown as a date even when a dateTime method was called, with
      // no zone conversion, since it has no time to shift.
      if (raw.matches("\\d{4}-\\d{2}-\\d{2}")) return date(LocalDate.parse(raw));

      String normalized =
          raw.replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T")
              .replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
      try {
        // An offset timestamp is moved into the display zone, so the day shown can differ from the
        // day written in the text.
        return format(OffsetDateTime.parse(normalized).atZoneSameInstant(displayZone), dateOnly);
      } catch (DateTimeParseException ignored) {
        try {
          // A timestamp without an offset is taken as already being in the display zone, unlike
          // instant, which uses the system default.
          return format(LocalDateTime.parse(normalized).atZone(displayZone), dateOnly);
        } catch (DateTimeParseException ignoredAgain) {
          return format(
              ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME)
                  .withZoneSameInstant(displayZone),
              dateOnly);
        }
      }
    } catch (RuntimeException ignored) {
      return invalid();
    }
  }

  private static String format(ZonedDateTime value, boolean dateOnly) {
    // Date-only output takes the calendar day in the zone the value was converted to.
    return dateOnly
        ? LocalizedFormats.date(value.toLocalDate(), AppLocale.locale())
        : LocalizedFormats.dateTime(value, AppLocale.locale());
  }

  private static String missing() {
    return Messages.text("shared.format.displayDates.dateNotRecorded");
  }

  private static String invalid() {
    return Messages.text("shared.format.displayDates.dateUnavailable");
  }

  /**
   * Field priority depends on the channel: online payments prefer the completion time and others
   * the logged date. createdAt is the third choice in both orders.
   */
  public static JsonNode paymentDate(JsonNode payment, boolean online) {
    return first(
        payment,
        online
            ? new String[] {"completed", "date_logged", "createdAt", "payment_date"}
            : new String[] {"date_logged", "payment_date", "createdAt", "completed"});
  }

  /**
   * Returns the first named field whose value is present, non-null and not blank text; numbers
   * qualify. If none qualifies, the result is a missing node, which the format methods show as not
   * recorded.
   */
  public static JsonNode first(JsonNode node, String... names) {
    for (String name : names) {
      JsonNode value = node.path(name);
      if (!value.isNull()
          && !value.isMissingNode()
          && (!value.isTextual() || !value.asText().isBlank())) return value;
    }
    return Json.MAPPER.getNodeFactory().missingNode();
  }
}
