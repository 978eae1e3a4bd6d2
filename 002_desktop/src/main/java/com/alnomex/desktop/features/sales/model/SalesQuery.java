/*
 * Holds the sales list's filter, paging and sort choices as an immutable value that is checked on
 * construction, and turns it into a display summary or a URL query string. The page, size and
 * search methods each build a new instance through the same constructor, so every copy is checked
 * again. A purely numeric search turns the query into an order-id lookup. In that mode encoded
 * drops the date, status and extra filters and forces page 0, and summary says those filters are
 * paused.
 */
package com.alnomex.desktop.features.sales.model;

import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.net.UrlEncoding;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public record SalesQuery(String search, String limit, LocalDate from, LocalDate to, String status,
        String filterBy, String filterValue, String filterLabel, int page, int size, String sortField,
        String sortDirection) {
    /**
     * A null search becomes an empty string and is trimmed before any check. Each invalid field
     * throws IllegalArgumentException with a user-facing message rather than being corrected.
     */
    public SalesQuery {
        search = search == null ? "" : search.trim();
        if (!Set.of("all", "today", "yesterday", "5", "7", "15", "30", "custom").contains(limit)) {
            throw new IllegalArgumentException("Choose a date range.");
        }
        // The from and to dates are checked only for a custom range, and isAfter is strict: a
        // one-day range with equal dates passes, but a start one day after the end is rejected.
        if (limit.equals("custom") && (from == null || to == null || from.isAfter(to))) {
            throw new IllegalArgumentException("Choose a valid start and end date.");
        }
        if (!Set.of("", "NEW", "PROCESSING", "PACKAGED", "SHIPPED", "DELIVERED", "CANCELLED")
                .contains(status)) throw new IllegalArgumentException("Choose an order status.");
        // && binds tighter than ||, so this rejects an unknown filterBy, or any filter other than
        // none whose value is blank.
        if (!Set.of("none", "staff", "channel", "platform").contains(filterBy)
                || !filterBy.equals("none") && filterValue.isBlank()) {
            throw new IllegalArgumentException("Choose a value for the additional filter.");
        }
        // The size must be one of the listed page sizes, so 25 is rejected rather than rounded.
        if (page < 0 || !Set.of(5, 10, 15, 20, 50, 100).contains(size)
                || !Set.of("id", "date", "total").contains(sortField)
                || !Set.of("asc", "desc").contains(sortDirection)) {
            throw new IllegalArgumentException("Invalid page or sort selection.");
        }
    }

    /**
     * Both dates are set to today but are ignored while the limit is all; the list starts
     * newest-first by id, 20 rows per page.
     */
    public static SalesQuery initial() {
        return new SalesQuery("", "all", LocalDate.now(), LocalDate.now(), "", "none", "", "",
                0, 20, "id", "desc");
    }

    /**
     * An optional minus sign followed by at least one digit: "-12" and "42" match, while "12a" and
     * "" do not.
     */
    public boolean idLookup() { return search.matches("-?[0-9]+"); }

    /**
     * Changing the page keeps the size, while size and search go back to page 0 so a new result
     * set starts at its first page.
     */
    public SalesQuery page(int value) { return copy(search, value, size); }

    public SalesQuery size(int value) { return copy(search, 0, value); }

    public SalesQuery search(String value) { return copy(value, 0, size); }

    private SalesQuery copy(String value, int at, int count) {
        return new SalesQuery(value, limit, from, to, status, filterBy, filterValue, filterLabel,
                at, count, sortField, sortDirection);
    }

    public String dateLabel() {
        return switch (limit) {
            case "all" -> "All dates";
            case "today" -> "Today";
            case "yesterday" -> "Yesterday";
            case "custom" -> DisplayDates.date(from) + " – " + DisplayDates.date(to);
            // Covers the numeric limits, so "7" gives "Last 7 days".
            default -> "Last " + limit + " days";
        };
    }

    public String summary() {
        if (idLookup()) return "Order #" + search + " lookup · date and other filters paused";
        // For example, limit 7, status SHIPPED and a staff filter labelled North give "Last 7 days
        // · Shipped · Staff: North".
        return dateLabel() + (status.isBlank() ? "" : " · " + OrderRecord.title(status))
                + (filterBy.equals("none") ? "" : " · " + OrderRecord.title(filterBy) + ": " + filterLabel);
    }

    public String encoded() {
        // LinkedHashMap keeps insertion order, so the string always starts page, size, sortField,
        // sortDir and then adds only the optional keys that apply.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("page", Integer.toString(idLookup() ? 0 : page));
        values.put("size", Integer.toString(size));
        values.put("sortField", sortField);
        values.put("sortDir", sortDirection);
        if (!search.isBlank()) values.put("q", search);
        if (!idLookup()) {
            values.put("limit", limit);
            if (limit.equals("custom")) {
                values.put("from", from.toString());
                values.put("to", to.toString());
            }
            if (!status.isBlank()) values.put("status", status);
            if (!filterBy.equals("none")) {
                values.put("filterBy", filterBy);
                values.put("filterVal", filterValue);
            }
        }
        // Keys and values are each encoded, then joined with &. For initial() the pairs are
        // page=0, size=20, sortField=id, sortDir=desc, limit=all.
        return values.entrySet().stream()
                .map(e -> UrlEncoding.query(e.getKey()) + "=" + UrlEncoding.query(e.getValue()))
                .collect(Collectors.joining("&"));
    }
}
