/*
 * Lists one customer's orders for an authorised sales actor, filtered, paged and with the balance
 * added. Query.parse turns request parameters into a page, payment filter, sort direction and an
 * inclusive epoch-millisecond window, mapping any parse failure to a 400. list() scans the actor's
 * visible rows in id order and reads each JSON document. It checks the document against its
 * columns, then filters in memory and slices the requested page while counting all matches.
 * Documents that disagree with their columns stop the request with a 409.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads active customer orders by closed epoch range.
 */
final class CustomerPurchases {
    /**
     * BigDecimal parsing keeps document totals exact, so they compare equal to the NUMERIC
     * columns.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * Orders whose status is outside this set are skipped; CANCELLED is included.
     */
    private static final Set<String> ACTIVE = Set.of("NEW", "CONFIRMED", "PROCESSING",
            "PACKAGED", "SHIPPED", "DELIVERED", "CANCELLED");

    private CustomerPurchases() {}

    /**
     * Accepts only positive integers that fit in a long, such as 42; 4.0, 0 or text cause a 409.
     */
    private static long identity(JsonNode value) throws ApiFailure {
        if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() < 1) {
            throw new ApiFailure(409, "The saved customer order needs review.");
        }
        return value.longValue();
    }

    /**
     * from and to are both null when no date limit applies, and both set otherwise.
     */
    record Query(int page, int size, String payment, String direction, Long from, Long to) {
        static Query parse(Map<String, String> values, Clock clock) throws ApiFailure {
            try {
                int page = Integer.parseInt(values.getOrDefault("page", "0"));
                int size = Integer.parseInt(values.getOrDefault("size", "20"));
                String payment = values.getOrDefault("paymentStatus", "all").toLowerCase(Locale.ROOT);
                String direction = values.getOrDefault("sortDir", "desc").toLowerCase(Locale.ROOT);
                // sortField is validated against id, date and total but is not kept in the Query.
                String sort = values.getOrDefault("sortField", "id").toLowerCase(Locale.ROOT);
                if (page < 0 || size < 1 || size > 100 || !Set.of("all", "paid", "outstanding")
                        .contains(payment) || !Set.of("asc", "desc").contains(direction)
                        || !Set.of("id", "date", "total").contains(sort)) {
                    throw new IllegalArgumentException();
                }
                String limit = values.getOrDefault("limit", "all").toLowerCase(Locale.ROOT);
                // Day boundaries are computed in UTC from the supplied clock.
                LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
                LocalDate start = null;
                LocalDate end = today;
                boolean secondPrecision = false;
                switch (limit) {
                    case "all", "none" -> { }
                    // Only today, yesterday and custom end one second before the next day; the
                    // other limits end one millisecond before it.
                    case "today" -> { start = today; secondPrecision = true; }
                    case "yesterday" -> {
                        start = today.minusDays(1);
                        end = start;
                        secondPrecision = true;
                    }
                    case "custom" -> {
                        start = LocalDate.parse(values.getOrDefault("from", ""));
                        end = LocalDate.parse(values.getOrDefault("to", ""));
                        secondPrecision = true;
                    }
                    case "currentmonth" -> start = today.withDayOfMonth(1);
                    default -> {
                        // A numeric limit n starts n days before today and runs through today, so
                        // "7" covers eight calendar days.
                        int days = Integer.parseInt(limit);
                        if (days < 1 || days > 36500) {
                            throw new IllegalArgumentException();
                        }
                        start = today.minusDays(days);
                    }
                }
                // Only a custom range can end before it starts; that case is rejected.
                if (start != null && start.isAfter(end)) {
                    throw new IllegalArgumentException();
                }
                Long from = start == null ? null : start.atStartOfDay(ZoneOffset.UTC)
                        .toInstant().toEpochMilli();
                // For an end day starting at epoch ms D, to is D + 86,400,000 − 1000 with second
                // precision, or D + 86,400,000 − 1 otherwise.
                Long to = start == null ? null : Math.subtractExact(end.plusDays(1)
                        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), secondPrecision ? 1000 : 1);
                return new Query(page, size, payment, direction, from, to);
            } catch (RuntimeException invalid) {
                throw new ApiFailure(400, "Review the customer purchase filters and dates.");
            }
        }

        boolean contains(long date, BigDecimal balance) {
            // Both bounds are inclusive. A negative balance matches only "all".
            return (from == null || date >= from && date <= to)
                    && (payment.equals("all")
                    || payment.equals("paid") && balance.signum() == 0
                    || payment.equals("outstanding") && balance.signum() > 0);
        }
    }

    static ObjectNode list(Connection connection, LocalAuth.Actor actor, long customer,
                           Query query) throws Exception {
        OrderReads.requireSales(actor);
        // Senior actors see every order, while others see only their own. direction is
        // concatenated into the SQL, which depends on parse limiting it to asc or desc.
        String sql = "SELECT id,actor_id,order_date,total,total_paid,document FROM business.orders"
                + (OrderReads.senior(actor) ? "" : " WHERE actor_id=?")
                + " ORDER BY id " + query.direction();
        ArrayNode content = JSON.createArrayNode();
        long count = 0;
        // The long cast keeps page × size from overflowing int.
        long offset = (long) query.page() * query.size();
        try (PreparedStatement statement = Sql.query(connection, sql, OrderReads.senior(actor)
                ? new Object[0] : new Object[] { actor.id() }); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                ObjectNode order = (ObjectNode) JSON.readTree(rows.getString("document"));
                // The customer id comes from customer_id when present, otherwise from customer.id.
                // It is validated before the customer filter, so a bad id on any visible row
                // causes a 409.
                long buyer = identity(order.hasNonNull("customer_id")
                        ? order.path("customer_id") : order.path("customer").path("id"));
                if (buyer != customer || !ACTIVE.contains(order.path("status").asText())) {
                    continue;
                }
                BigDecimal total = rows.getBigDecimal("total");
                BigDecimal paid = rows.getBigDecimal("total_paid");
                BigDecimal balance = total.subtract(paid);
                // The document's id, total, paid amount, optional balance and nested customer id
                // must all agree with the row's columns and the requested customer.
                if (identity(order.path("id")) != rows.getLong("id")
                        || !order.path("total").isNumber()
                        || !order.path("total_paid").isNumber()
                        || order.path("total").decimalValue().compareTo(total) != 0
                        || order.path("total_paid").decimalValue().compareTo(paid) != 0
                        || order.hasNonNull("balance") && (!order.path("balance").isNumber()
                        || order.path("balance").decimalValue().compareTo(balance) != 0)
                        || order.path("customer").hasNonNull("id") && identity(
                        order.path("customer").path("id")) != customer) {
                    throw new ApiFailure(409, "The saved customer order needs review.");
                }
                if (!query.contains(rows.getLong("order_date"), balance)) {
                    continue;
                }
                // Every match is counted, but only matches at positions offset through offset +
                // size − 1 are returned. With size 20, page 1 returns matches 20 to 39.
                if (count >= offset && count - offset < query.size()) {
                    if (!order.hasNonNull("balance")) {
                        // The balance is derived only when the document lacks one. A stored
                        // balance has already been checked against total minus paid.
                        order.put("balance", balance);
                    }
                    content.add(order);
                }
                count = Math.incrementExact(count);
            }
        }
        // Ceiling division, so 45 matches at size 20 give 3 pages.
        long pages = count / query.size() + (count % query.size() == 0 ? 0 : 1);
        ObjectNode result = JSON.createObjectNode()
                .put("total_elements", count).put("total_pages", pages)
                .put("page_size", query.size()).put("current_page", query.page())
                .put("is_first_page", query.page() == 0)
                .put("is_last_page", pages == 0 || query.page() >= pages - 1);
        result.set("content", content);
        return result;
    }
}
