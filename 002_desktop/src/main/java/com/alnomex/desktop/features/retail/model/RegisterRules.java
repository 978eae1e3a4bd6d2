/*
 * Decides whether a channel's register policy blocks selling, returning a message or an empty
 * string; openingInstant turns the ledger's opening date, in any of several formats, into an
 * instant for the daily check.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Pure register policy checks. */
public final class RegisterRules {
  public static final String REQUIRED_MESSAGE =
      "Your administrator requires an open register before selling. Open a register to continue.";
  public static final String DAILY_MESSAGE =
      "Your administrator requires a new register each day. Management needs to finish the previous shift before "
          + "today's register can be opened.";

  private RegisterRules() {}

  public static String cloudIssue(JsonNode channel, JsonNode ledger, Instant now) {
    // Order matters: without enforcement there is no issue, a non-object ledger means no open
    // register, and the daily rule applies last.
    if (!channel.path("enforce_register").asBoolean(false)) return "";
    if (!ledger.isObject()) return REQUIRED_MESSAGE;
    if (!channel.path("daily_register").asBoolean(false)) return "";
    var opened = openingInstant(ledger.path("opening_date"));
    // Dates are compared as UTC calendar days, and an unparseable opening date is never stale.
    var stale = opened != null
        && opened.atOffset(ZoneOffset.UTC).toLocalDate().isBefore(now.atOffset(ZoneOffset.UTC).toLocalDate());
    return stale ? DAILY_MESSAGE : "";
  }

  public static Instant openingInstant(JsonNode value) {
    if (value == null || value.isNull() || value.isMissingNode()) return null;
    try {
      if (value.isIntegralNumber()) return Instant.ofEpochMilli(value.longValue());
      if (!value.isTextual()) return null;
      var text = value.asText().trim();
      if (text.matches("-?\\d+")) return Instant.ofEpochMilli(Long.parseLong(text));
      if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
        return LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC);
      }
      // A space separator becomes T and a trailing +hhmm becomes +hh:mm for the ISO parsers. They
      // are tried as an offset time, then as a local time read as UTC, then as RFC 1123 on the
      // original text.
      var javaText = text.replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T")
          .replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
      try { return OffsetDateTime.parse(javaText).toInstant(); } catch (DateTimeParseException ignored) {
        try { return LocalDateTime.parse(javaText).toInstant(ZoneOffset.UTC); }
        catch (DateTimeParseException naive) {
          return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        }
      }
    } catch (RuntimeException invalidDate) {
      // Any runtime failure, such as digits overflowing a long, yields null.
      return null;
    }
  }
}
