/*
 * Two immutable query records normalise list parameters in their compact constructors and turn
 * them into URL query strings. The customer search trims, clamps and defaults its values. The
 * nested purchases query also rejects unknown payment and period choices and checks custom date
 * ranges before encoding.
 */
package com.alnomex.desktop.features.customers.model;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Set;

public record CustomerQuery(String search, int page, int size) {
    public CustomerQuery {
        search = search == null ? "" : search.trim();
        page = Math.max(0, page);
        // Any size outside the offered page sizes, for example 25, silently becomes 20 instead of
        // failing.
        if (!Set.of(5, 10, 15, 20, 30).contains(size)) {
            size = 20;
        }
    }

    public String encoded() {
        return "q=" + URLEncoder.encode(search, StandardCharsets.UTF_8)
                + "&page=" + page + "&size=" + size
                + "&sortField=name&sortDir=asc&limit=all";
    }

    public record Purchases(int page, int size, String payment, String period, String from, String to) {
        public Purchases {
            page = Math.max(0, page);
            // Purchases allow fewer page sizes than the customer list, so a size of 30 becomes 20
            // here.
            if (!Set.of(5, 10, 15, 20).contains(size)) {
                size = 20;
            }
            // Unlike page size, an unknown payment or period choice throws with a user-facing
            // message.
            if (!Set.of("all", "paid", "outstanding").contains(payment)) {
                throw new IllegalArgumentException("Choose a payment status.");
            }
            if (!Set.of("all", "today", "yesterday", "5", "7", "15", "30", "custom").contains(period)) {
                throw new IllegalArgumentException("Choose a date range.");
            }
            if (period.equals("custom")) {
                try {
                    // An unparsable date raises DateTimeParseException, which the catch turns into
                    // the format message. The ordering error thrown inside the try is an
                    // IllegalArgumentException, so it passes through unchanged.
                    if (LocalDate.parse(from).isAfter(LocalDate.parse(to))) {
                        throw new IllegalArgumentException("The start date must be on or before the end date.");
                    }
                } catch (DateTimeParseException ex) {
                    throw new IllegalArgumentException("Use YYYY-MM-DD for both dates.");
                }
            }
        }

        public String encoded() {
            return "page=" + page + "&size=" + size
                    + "&paymentStatus=" + payment
                    + "&sortDir=desc&limit=" + period
                    + (period.equals("custom") ? "&from=" + from + "&to=" + to : "");
        }
    }
}
