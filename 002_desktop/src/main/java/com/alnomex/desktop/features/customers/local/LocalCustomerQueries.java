/*
 * Read-side SQL helpers for customers, all restricted to the scope's business code and app id
 * except the country lookup. `id` parses every customer or group id before it reaches SQL.
 * `customer` loads one row with its groups, `list` pages and searches rows, and `counts` reports
 * how many customers were created today, this month and this year. `same` and `unchanged` raise a
 * conflict when a stored row differs from the copy a user started from. `missing` builds the
 * not-found error used by the lookups.
 */
package com.alnomex.desktop.features.customers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class LocalCustomerQueries {
    /** Excludes the store's own system accounts from person listings. */
    static final String PERSON = " AND LOWER(COALESCE(c.email,'')) NOT LIKE '%.store@alnomex%'";

    /**
     * Negative values pass; "abc", an empty string or "0" all end in the same error.
     */
    static long id(String value) {
        try {
            long id = Long.parseLong(value);
            if (id != 0) return id;
        } catch (RuntimeException ignored) {
        }
        throw new IllegalArgumentException("Choose a valid customer or group.");
    }

    /**
     * The string id is parsed twice, once per query. A missing or out-of-scope row becomes a
     * NOT_FOUND error.
     */
    static ObjectNode customer(Connection c, LocalAccountScope scope, String id) throws Exception {
        ObjectNode row = LocalRows.one(c, """
                SELECT c.* FROM account.customers c
                WHERE c.id=? AND c.business_code=? AND c.app_id=?""",
                id(id), scope.businessCode(), scope.appId());
        if (row == null) throw missing("This customer is no longer available in this store.");
        // Groups are attached under "groups", sorted by name ignoring case, then by id.
        row.set("groups", LocalRows.query(c, """
                SELECT g.id,g.group_name FROM account.customer_groups g
                JOIN account.customer_customer_group m ON m.customer_group_id=g.id
                WHERE m.customer_id=? AND g.business_code=? AND g.app_id=?
                ORDER BY LOWER(g.group_name),g.id""", id(id), scope.businessCode(), scope.appId()));
        return row;
    }

    /**
     * The WHERE clause and its argument list are shared by the count query and the page query. The
     * system-account filter applies only to directory listings, so a group's member list can
     * include system accounts.
     */
    static CustomerOperations.Page list(Connection c, LocalAccountScope scope, CustomerQuery query, Long group) throws Exception {
        ArrayList<Object> args = new ArrayList<>();
        args.add(scope.businessCode());
        args.add(scope.appId());
        String filter = " WHERE c.business_code=? AND c.app_id=?" + (group == null ? PERSON : "");
        if (group != null) {
            filter += " AND EXISTS (SELECT 1 FROM account.customer_customer_group m WHERE m.customer_id=c.id AND m.customer_group_id=?)";
            args.add(group);
        }
        if (!query.search().isBlank()) {
            // One search pattern fills all three placeholders. The pattern is lowercased, which
            // leaves phone digits unaffected. `!` is the escape character in the pattern.
            filter += " AND (LOWER(CONCAT(COALESCE(c.first_name,''),' ',COALESCE(c.last_name,''))) LIKE ? ESCAPE '!'"
                    + " OR LOWER(COALESCE(c.email,'')) LIKE ? ESCAPE '!' OR COALESCE(c.phone,'') LIKE ? ESCAPE '!')";
            String search = LocalRows.contains(query.search().toLowerCase(Locale.ROOT));
            args.add(search);
            args.add(search);
            args.add(search);
        }
        // The count runs before LIMIT and OFFSET are appended to `args`, so both queries get the
        // right placeholders.
        long total = LocalRows.one(c, "SELECT COUNT(*) AS total FROM account.customers c" + filter, args.toArray()).path("total").asLong();
        args.add(query.size());
        // Pages are zero-based: page 2 with size 25 gives OFFSET 50. The product is computed as a
        // long to avoid int overflow.
        args.add((long) query.page() * query.size());
        ArrayNode rows = LocalRows.query(c, "SELECT c.* FROM account.customers c" + filter
                + " ORDER BY LOWER(COALESCE(c.first_name,'')),LOWER(COALESCE(c.last_name,'')),c.id LIMIT ? OFFSET ?", args.toArray());
        ArrayList<CustomerRecord> result = new ArrayList<>();
        for (JsonNode row : rows) result.add(new CustomerRecord(row));
        return new CustomerOperations.Page(List.copyOf(result), total, query.page(), pages(total, query.size()));
    }

    static int pages(long total, int size) {
        // Pages are rounded up: 51 rows at size 25 give (51+24)/25 = 3. Zero rows still give 1
        // page. A size of 0 throws `ArithmeticException`.
        return Math.max(1, Math.toIntExact((total + size - 1) / size));
    }

    static JsonNode counts(Connection c, LocalAccountScope scope, Clock clock) throws Exception {
        // Day, month and year boundaries use the store's time zone, not the machine's.
        LocalDate today = clock.instant().atZone(scope.zone()).toLocalDate();
        // The ranges are half-open and each ends at tomorrow's midnight, so month and year counts
        // run to date. The argument order must match the placeholders: three start and end pairs,
        // then the business code and app id.
        Object[] args = {
                today.atStartOfDay(scope.zone()).toOffsetDateTime(),
                today.plusDays(1).atStartOfDay(scope.zone()).toOffsetDateTime(),
                today.withDayOfMonth(1).atStartOfDay(scope.zone()).toOffsetDateTime(),
                today.plusDays(1).atStartOfDay(scope.zone()).toOffsetDateTime(),
                today.withDayOfYear(1).atStartOfDay(scope.zone()).toOffsetDateTime(),
                today.plusDays(1).atStartOfDay(scope.zone()).toOffsetDateTime(),
                scope.businessCode(), scope.appId()
        };
        return LocalRows.one(c, """
                SELECT COUNT(*) AS total_count,
                COUNT(CASE WHEN c.created_at>=? AND c.created_at<? THEN 1 END) AS today_count,
                COUNT(CASE WHEN c.created_at>=? AND c.created_at<? THEN 1 END) AS month_count,
                COUNT(CASE WHEN c.created_at>=? AND c.created_at<? THEN 1 END) AS year_count
                FROM account.customers c
                WHERE c.business_code=? AND c.app_id=?""" + PERSON, args);
    }

    static ArrayNode countries(Connection c, String codes) throws Exception {
        if (codes == null || codes.isBlank()) throw new IllegalArgumentException("Choose a country.");
        ArrayNode result = Json.MAPPER.createArrayNode();
        LinkedHashSet<String> requested = new LinkedHashSet<>();
        // Codes are trimmed and uppercased, and duplicates are dropped with first-seen order kept,
        // so "us, US,ca" asks for US then CA.
        for (String code : codes.split(",")) requested.add(code.trim().toUpperCase(Locale.ROOT));
        // The limit of 250 counts distinct codes only.
        if (requested.size() > 250) throw new IllegalArgumentException("Too many countries requested.");
        for (String code : requested) {
            ObjectNode country = LocalRows.one(c, "SELECT code,name FROM account.countries WHERE code=?", code);
            if (country == null) {
                // One unknown code fails the whole request, and no partial list is returned.
                throw missing("This country's location choices were not downloaded during Offline setup. Existing address codes have been kept.");
            }
            ArrayNode regions = LocalRows.query(c, "SELECT code,name FROM account.country_regions WHERE country_code=? ORDER BY name", country.path("code").asText());
            // Each region gets its local areas nested under "local_areas", and the regions are
            // nested under "regions".
            for (JsonNode region : regions) {
                ((ObjectNode) region).set("local_areas", LocalRows.query(c,
                        "SELECT code,name FROM account.region_local_areas WHERE region_code=? ORDER BY name", region.path("code").asText()));
            }
            country.set("regions", regions);
            result.add(country);
        }
        return result;
    }

    static OperationException missing(String message) {
        return new OperationException(OperationException.Reason.NOT_FOUND, message);
    }

    /** Compares JSON values, treating numbers as equal when their decimal values match. */
    static boolean same(JsonNode first, JsonNode second) {
        // Non-numeric nodes fall back to plain `equals`. The comparator returns 0 only when values
        // match, and `equals` with a comparator treats only 0 as equal.
        return first.equals((a, b) -> a.isNumber() && b.isNumber() ? a.decimalValue().compareTo(b.decimalValue()) : a.equals(b) ? 0 : 1, second);
    }

    /**
     * The check stops at the first differing field listed in `fields`. Fields that are not listed
     * are ignored.
     */
    static void unchanged(JsonNode current, JsonNode original, List<String> fields, String message) throws OperationException {
        for (String field : fields) {
            if (!same(current.path(field), original.path(field))) {
                throw new OperationException(OperationException.Reason.CONFLICT, message);
            }
        }
    }
}
