/*
 * Turns a named reporting period into a half-open range of zone-local midnights, with from
 * inclusive and until exclusive; "all" yields null, meaning no bound.
 */
package com.alnomex.desktop.infrastructure.local;

import java.time.Clock;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;

public record LocalDates(OffsetDateTime from, OffsetDateTime until) {
    public static LocalDates past(String period, String start, String end, Clock clock, ZoneId zone) {
        if ("all".equals(period)) return null;
        LocalDate today = clock.instant().atZone(zone).toLocalDate();
        LocalDate from; LocalDate until = today;
        switch (period) {
            case "today": from = today; break;
            case "yesterday": from = today.minusDays(1); until = from; break;
            case "custom": from = LocalDate.parse(start); until = LocalDate.parse(end); break;
            default: {
                // A numeric period counts back from today and still includes today, so "7" spans
                // eight calendar days; non-numeric text throws NumberFormatException.
                int days = Integer.parseInt(period);
                if (days < 1 || days > 3660) throw new IllegalArgumentException("Choose a valid date range.");
                from = today.minusDays(days);
            }
        }
        if (from.isAfter(until)) throw new IllegalArgumentException("The start date must be on or before the end date.");
        // Until becomes the next day's midnight, so the whole last day falls inside the range.
        return new LocalDates(from.atStartOfDay(zone).toOffsetDateTime(), until.plusDays(1).atStartOfDay(zone).toOffsetDateTime());
    }
}
