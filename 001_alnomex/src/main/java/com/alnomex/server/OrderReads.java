/*
 * Reads orders, sales totals and the staff list from the business schema, applying role rules in
 * Java. Query.parse validates request parameters into a Query, with any date range stored as UTC
 * epoch milliseconds. page scans order rows in SQL sort order and keeps those that Query.matches
 * accepts. It slices out one page while totalling every match. summary sums totals per UTC
 * calendar window for one currency, and staff lists active operators. Float values are parsed as
 * BigDecimal.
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class OrderReads {
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * An order with a status outside ACTIVE shows only through an exact status search or an id
     * search.
     */
    private static final Set<String> ACTIVE = Set.of("NEW", "CONFIRMED", "PROCESSING",
            "PACKAGED", "SHIPPED", "DELIVERED", "CANCELLED");
    private static final Set<String> ONGOING = Set.of("NEW", "CONFIRMED",
            "PROCESSING", "PACKAGED", "SHIPPED");

    private OrderReads() {
    }

    /**
     * Senior roles see every operator's orders. Other roles are limited to rows whose actor_id is
     * their own id.
     */
    static boolean senior(LocalAuth.Actor actor) {
        return Set.of("super_admin", "admin", "manager").contains(actor.role());
    }

    /**
     * Sales reads also admit the associate and server roles; any other role gets 403.
     */
    static void requireSales(LocalAuth.Actor actor) throws ApiFailure {
        if (!senior(actor) && !Set.of("associate", "server").contains(actor.role())) {
            throw new ApiFailure(403, "Your current role does not allow this sales operation.");
        }
    }

    record Query(int page, int size, String sort, String direction, String search,
                 Long id, String status, String filter, String value, String currency,
                 String limit, Long from, Long to) {
        /**
         * Missing parameters fall back to page 0, size 20, sort by id descending, no filters and
         * all dates. Each invalid value becomes a 400 naming the group that failed.
         */
        static Query parse(Map<String, String> request, Clock clock, boolean allowDate,
                           boolean monitored) throws ApiFailure {
            int page = integer(request.getOrDefault("page", "0"));
            int size = integer(request.getOrDefault("size", "20"));
            if (page < 0 || size < 1 || size > 100) {
                throw new ApiFailure(400, "Choose a valid order page.");
            }
            String sort = request.getOrDefault("sortField", "id");
            String direction = request.getOrDefault("sortDir", "desc");
            if (!Set.of("id", "date", "total").contains(sort)
                    || !Set.of("asc", "desc").contains(direction)) {
                throw new ApiFailure(400, "Choose a valid order sort.");
            }
            String search = request.getOrDefault("q", "").trim();
            if (search.length() > 200) {
                throw new ApiFailure(400, "The order search is too long.");
            }
            Long id = null;
            // A purely numeric search becomes an order id only when dates are allowed; otherwise
            // digits stay plain text. A number too large for a long gives 400.
            if (allowDate && search.matches("-?[0-9]+")) {
                try { id = Long.parseLong(search); }
                catch (NumberFormatException invalid) {
                    throw new ApiFailure(400, "Choose a valid order number.");
                }
            }
            String status = request.getOrDefault("status", "");
            String filter = request.getOrDefault("filterBy", "none");
            String value = request.getOrDefault("filterVal", "");
            String currency = request.getOrDefault("currencyCode", "all");
            // && binds tighter than ||, so the status enum check runs only when a status is given.
            // filterVal is required, and capped at 100 characters, only for a real filter.
            if (!status.isEmpty()
                    && !CloudContractEnums.contains("marketplace.OrderStatus", status)
                    || !Set.of("none", "staff", "channel", "platform").contains(filter)
                    || !filter.equals("none") && (value.isBlank() || value.length() > 100)
                    || !currency.equals("all") && !currency.matches("[A-Z]{3}")) {
                throw new ApiFailure(400, "Review the order filters.");
            }
            if (Set.of("staff", "channel").contains(filter)) {
                // The staff and channel filters need a positive long, so a value of 0 or abc gives
                // 400.
                try { if (Long.parseLong(value) < 1) throw new NumberFormatException(); }
                catch (NumberFormatException invalid) {
                    throw new ApiFailure(400, "Choose a valid filter identity.");
                }
            }
            String limit = request.getOrDefault("limit", "all");
            if (!Set.of("all", "today", "yesterday", "5", "7", "15", "30", "custom").contains(limit)) {
                throw new ApiFailure(400, "Choose a valid date range.");
            }
            LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
            LocalDate start = null;
            LocalDate end = today;
            boolean endOfDay = false;
            try {
                // A numeric limit N starts N days back and ends today. So 7 covers eight calendar
                // days, counting today.
                switch (limit) {
                    case "today" -> { start = today; endOfDay = true; }
                    case "yesterday" -> { start = today.minusDays(1); end = start; endOfDay = true; }
                    case "custom" -> {
                        start = LocalDate.parse(request.getOrDefault("from", ""));
                        end = LocalDate.parse(request.getOrDefault("to", ""));
                        if (start.isAfter(end)) throw new IllegalArgumentException();
                        endOfDay = true;
                    }
                    case "all" -> {
                    }
                    default -> start = today.minusDays(Integer.parseInt(limit));
                }
            } catch (RuntimeException invalid) {
                throw new ApiFailure(400, "Choose valid start and end dates.");
            }
            Long from;
            Long to;
            try {
                // from is UTC midnight of the start day. to is the next UTC midnight after the end
                // day, minus 1000 ms for named days and custom ranges, or minus 1 ms for numeric
                // limits. So the former end at 23:59:59.000 and the latter at 23:59:59.999. Epoch
                // overflow for far-off dates is also caught. With all, both stay null.
                from = start == null ? null : start.atStartOfDay(ZoneOffset.UTC)
                        .toInstant().toEpochMilli();
                to = start == null ? null : end.plusDays(1).atStartOfDay(ZoneOffset.UTC)
                        .toInstant().toEpochMilli() - (endOfDay ? 1000 : 1);
            } catch (RuntimeException invalid) {
                throw new ApiFailure(400, "Choose valid start and end dates.");
            }
            // An id search always reads page 0. A monitored view forces date ascending, whatever
            // sort was sent.
            return new Query(id == null ? page : 0, size,
                    monitored ? "date" : sort, monitored ? "asc" : direction, search,
                    id, status, filter, value, currency, limit, from, to);
        }

        private static int integer(String value) throws ApiFailure {
            try { return Integer.parseInt(value); }
            catch (NumberFormatException invalid) {
                throw new ApiFailure(400, "Choose a valid order page.");
            }
        }

        /**
         * page passes allowDate as the search flag. When it is false, only ownership, currency,
         * status and monitoring rules apply; the date, text and filter checks are skipped.
         */
        boolean matches(JsonNode order, long operator, long revision,
                        LocalAuth.Actor actor, boolean search, boolean monitored) {
            if (!senior(actor) && actor.id() != operator) return false;
            // An id search ignores currency, status, date and filters, and rejects only other ids
            // and DELETED orders.
            if (id != null) {
                return order.path("id").asLong() == id
                        && !"DELETED".equals(order.path("status").asText());
            }
            if (!currency.equals("all")
                    && !currency.equals(order.path("currency_code").asText())) return false;
            String state = order.path("status").asText();
            if ((search && !status.isEmpty()) ? !status.equals(state) : !ACTIVE.contains(state)) return false;
            // A monitored row must be ongoing, flagged track_turnaround, and not yet delivered.
            if (monitored && (!ONGOING.contains(state)
                    || !order.path("track_turnaround").asBoolean()
                    || order.hasNonNull("delivered_at"))) return false;
            if (!search) return true;
            // revision is the row's order_date in epoch ms, and both bounds are inclusive.
            if (from != null && (revision < from || revision > to)) return false;
            // The text test is a case-insensitive substring match over the serialized customer
            // object, so it can also match field names.
            if (!this.search.isBlank() && !order.path("customer").toString()
                    .toLowerCase(Locale.ROOT).contains(this.search.toLowerCase(Locale.ROOT))) return false;
            // Non-senior actors have their filter parsed but never applied.
            if (!senior(actor)) return true;
            return switch (filter) {
                case "staff" -> Long.toString(operator).equals(value);
                case "channel" -> order.path("channel_id").asText().equals(value);
                case "platform" -> order.path("platform").asText().equals(value);
                default -> true;
            };
        }
    }

    static ObjectNode page(Connection connection, LocalAuth.Actor actor, Query query,
                           boolean allowDate, boolean monitored) throws Exception {
        requireSales(actor);
        // The switch lets only three column names into the SQL. direction is concatenated as
        // given, and parse accepts only asc or desc for it. The trailing id gives equal keys a
        // stable order across pages.
        String column = switch (query.sort()) { case "date" -> "order_date";
            case "total" -> "total"; default -> "id"; };
        String sql = "SELECT id,actor_id,order_date,document FROM business.orders"
                + (query.id() != null ? " WHERE id=?" : "")
                + " ORDER BY " + column + " " + query.direction() + ",id " + query.direction();
        ArrayNode content = JSON.createArrayNode();
        long total = 0;
        long units = 0;
        BigDecimal revenue = BigDecimal.ZERO;
        HashSet<String> customers = new HashSet<>();
        // remaining is the number of matches to skip. For example, page 2 with size 20 gives 40.
        long remaining = Math.multiplyExact((long) query.page(), query.size());
        try (PreparedStatement statement = Sql.query(connection, sql, query.id() == null
                ? new Object[0] : new Object[]{query.id()});
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                ObjectNode order = (ObjectNode) JSON.readTree(rows.getString("document"));
                long operator = rows.getLong("actor_id");
                long revision = rows.getLong("order_date");
                if (!query.matches(order, operator, revision, actor, allowDate, monitored)) continue;
                // A match is kept when its index among all matches falls in [remaining, remaining
                // + size). With remaining 40 and size 20, that is matches 40 to 59.
                if (total >= remaining && total - remaining < query.size()) {
                    content.add(monitored ? monitored(order, revision) : order);
                }
                total++;
                // Totals cover every match, not just the page slice. A non-numeric total aborts
                // the whole read with 503.
                revenue = revenue.add(decimal(order, "total"));
                for (JsonNode item : order.path("items")) {
                    // sold_quantity is preferred, with qty as the fallback; an item missing both
                    // adds 0. addExact throws on overflow instead of wrapping.
                    units = Math.addExact(units, item.path("sold_quantity").asLong(item.path("qty").asLong()));
                }
                if (order.path("customer").hasNonNull("id")) customers.add(order.path("customer").path("id").asText());
            }
        }
        // This is ceiling division: 41 matches at size 20 give 3 pages. 0 matches give 0 pages,
        // and that case is also reported as the last page.
        long pages = (total + query.size() - 1) / query.size();
        ObjectNode data = JSON.createObjectNode().put("total_elements", total)
                .put("current_page", query.page()).put("total_pages", pages)
                .put("page_size", query.id() == null ? query.size() : content.size())
                .put("is_first_page", query.page() == 0)
                .put("is_last_page", pages == 0 || query.page() >= pages - 1);
        data.set("content", content);
        // The aggregate is added only in search mode, outside an id search, when the limit is not
        // all.
        if (allowDate && query.id() == null && query.from() != null) {
            String label = switch (query.limit()) {
                case "today" -> "Today";
                case "yesterday" -> "Yesterday";
                case "custom" -> "Custom range";
                default -> "Last " + query.limit() + " days";
            };
            data.putObject("aggregate").put("total_orders", total)
                    .put("total_revenue", revenue).put("total_items_sold", units)
                    .put("unique_customers", customers.size())
                    .put("from", query.from()).put("to", query.to())
                    .put("limit_label", label);
        }
        return data;
    }

    /**
     * Copies only those listed fields that exist, then adds created_at from order_date and
     * channel_type from sales_channel, which defaults to unknown. Set.of fixes no iteration order,
     * so key order in the result is not fixed.
     */
    private static ObjectNode monitored(ObjectNode order, long revision) {
        ObjectNode result = JSON.createObjectNode();
        for (String field : Set.of("id", "order_desc", "total", "total_paid", "balance",
                "expected_turnaround", "channel_id", "log_entries")) {
            if (order.has(field)) result.set(field, order.get(field));
        }
        return result.put("created_at", revision).put("channel_type",
                order.path("sales_channel").asText("unknown"));
    }

    /**
     * Reads every row, summing non-cancelled ACTIVE totals in one currency. Non-senior actors see
     * only their own orders and receive only today_sum.
     */
    static ObjectNode summary(Connection connection, LocalAuth.Actor actor,
                              String currency, Clock clock) throws Exception {
        requireSales(actor);
        if (!currency.matches("[A-Z]{3}")) {
            throw new ApiFailure(400, "Choose a valid summary currency.");
        }
        LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
        long startToday = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        long startTomorrow = today.plusDays(1).atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli();
        long startMonth = today.withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli();
        long startYear = today.withDayOfYear(1).atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli();
        BigDecimal day = BigDecimal.ZERO;
        BigDecimal month = BigDecimal.ZERO;
        BigDecimal year = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        try (PreparedStatement statement = Sql.query(connection,
                "SELECT actor_id,order_date,document FROM business.orders");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                JsonNode order = JSON.readTree(rows.getString("document"));
                // A row is skipped before any sum is touched if it is in another currency, outside
                // ACTIVE, cancelled, or owned by someone else when the actor is not senior.
                if (!currency.equals(order.path("currency_code").asText())
                        || !ACTIVE.contains(order.path("status").asText())
                        || "CANCELLED".equals(order.path("status").asText())
                        || !senior(actor) && actor.id() != rows.getLong("actor_id")) continue;
                BigDecimal amount = decimal(order, "total");
                long revision = rows.getLong("order_date");
                total = total.add(amount);
                // Each window ends at the start of tomorrow. A future-dated order therefore counts
                // toward total_sum only, while an order from today adds to all four sums.
                if (revision >= startYear && revision < startTomorrow) year = year.add(amount);
                if (revision >= startMonth && revision < startTomorrow) month = month.add(amount);
                if (revision >= startToday && revision < startTomorrow) day = day.add(amount);
            }
        }
        ObjectNode result = JSON.createObjectNode().put("currency_code", currency)
                .put("today_sum", day);
        if (senior(actor)) result.put("month_sum", month).put("year_sum", year)
                .put("total_sum", total);
        return result;
    }

    /**
     * Senior roles only. Lists active operators, excluding the server role, ordered by id.
     */
    static ObjectNode staff(Connection connection, LocalAuth.Actor actor) throws Exception {
        if (!senior(actor)) {
            throw new ApiFailure(403, "Your current role does not allow staff directory reads.");
        }
        ObjectNode response = JSON.createObjectNode();
        ArrayNode staffs = response.putArray("staffs");
        try (PreparedStatement statement = Sql.query(connection,
                "SELECT id,email,first_name,last_name,role FROM business.operators"
                        + " WHERE active=TRUE AND role<>'server' ORDER BY id");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                staffs.addObject().put("id", rows.getLong("id"))
                        .put("email", rows.getString("email"))
                        .put("first_name", rows.getString("first_name"))
                        .put("last_name", rows.getString("last_name"))
                        .put("role", rows.getString("role"));
            }
        }
        return response;
    }

    /**
     * A missing or non-numeric field gives 503 rather than counting as zero. Because floats are
     * read as BigDecimal, decimalValue keeps the stored digits.
     */
    private static BigDecimal decimal(JsonNode document, String field) throws ApiFailure {
        if (!document.path(field).isNumber()) {
            throw new ApiFailure(503, "The saved order totals need recovery.");
        }
        return document.path(field).decimalValue();
    }
}
