/*
 * Answers the home-screen queries from the local store database, each inside one transaction that
 * first checks that the caller has a role and resolves the store id and time zone. overview sums
 * order totals in the store currency for each period, recent lists the ten newest orders the
 * caller may see, and pending pages through undelivered orders that have turnaround tracking on.
 * overview also refreshes the USD flag that currencies reads, so USD is offered only after an
 * overview has run. storeChanged replaces the currency that currencies lists.
 */
package com.alnomex.desktop.features.home.local;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.home.model.SalesOverview;
import com.alnomex.desktop.features.sales.local.LocalOrderRows;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

/** Local database read models for recent orders, sales cards, and overdue tracking. */
public final class LocalHome implements HomeOperations {
    /**
     * Status sets spliced into SQL IN clauses: REPORT counts delivered but not cancelled orders as
     * sales, ONGOING leaves out delivered orders, and ACTIVE adds cancelled orders for the recent
     * list.
     */
    private static final String REPORT = "('NEW','CONFIRMED','PROCESSING','PACKAGED','SHIPPED','DELIVERED')";
    private static final String ONGOING = "('NEW','CONFIRMED','PROCESSING','PACKAGED','SHIPPED')";
    private static final String ACTIVE = "('NEW','CONFIRMED','PROCESSING','SHIPPED','PACKAGED','DELIVERED','CANCELLED')";
    private final StoreDatabase database; private final LocalAuthority authority; private final Clock clock;
    /**
     * Volatile so that writes from storeChanged and overview are visible to a thread that later
     * calls currencies.
     */
    private volatile String currency; private volatile boolean usdActivated;
    public LocalHome(StoreDatabase database, LocalAuthority authority, Clock clock, String currency) {
        this.database = database; this.authority = authority; this.clock = clock; this.currency = currency;
    }
    public void storeChanged(StoreProfile store) { currency = store.currency(); }
    /**
     * USD is added as a third option only once overview has read usd_activated as true and the
     * store currency is not already USD; "All currencies" is a label that recent treats as no
     * filter.
     */
    @Override public List<String> currencies() { return usdActivated && !currency.equals("USD") ? List.of("All currencies", currency, "USD") : List.of("All currencies", currency); }
    /**
     * Throws through authority.require when the role is blank, then reads the account scope for
     * the current workspace.
     */
    private LocalAccountScope scope(Connection c) throws Exception { authority.require(c, access -> !access.role().isBlank(), false); return LocalAccountScope.read(c, authority.workspace()); }

    @Override public SalesOverview overview() throws Exception { return database.transaction(c -> {
        var access = authority.require(c, policy -> !policy.role().isBlank(), false); var scope = scope(c);
        var store = LocalStoreProfile.read(c, authority.workspace().storeId());
        var today = clock.instant().atZone(scope.zone()).toLocalDate();
        // Side effect: refreshes the flag that currencies depends on.
        usdActivated = LocalRows.one(c, "SELECT usd_activated FROM marketplace.stores WHERE id=?", scope.storeId()).path("usd_activated").asBoolean();
        // Without management access no sums are queried, and only a zero TODAY metric is returned.
        if (!access.management()) return new SalesOverview(store.currency(), List.of(new SalesOverview.Metric(SalesOverview.Period.TODAY, BigDecimal.ZERO)), true, clock.instant());
        // until is midnight at the start of tomorrow in the store zone, the exclusive upper bound
        // shared by every dated period.
        var until = today.plusDays(1).atStartOfDay(scope.zone()).toInstant(); List<SalesOverview.Metric> values = new ArrayList<>();
        for (var period : SalesOverview.Period.values()) if (period == SalesOverview.Period.TODAY || access.management()) {
            // For a day in mid-month, MONTH starts at midnight on the 1st in the store zone and
            // YEAR at midnight on the 1st of January; TOTAL has no lower bound.
            var from = switch (period) { case TODAY -> today.atStartOfDay(scope.zone()).toInstant(); case MONTH -> today.withDayOfMonth(1).atStartOfDay(scope.zone()).toInstant(); case YEAR -> today.withDayOfYear(1).atStartOfDay(scope.zone()).toInstant(); case TOTAL -> null; };
            // COALESCE makes a period with no orders yield 0 instead of null, and only orders in
            // the store currency are counted.
            var args = new ArrayList<Object>(); args.add(scope.storeId()); args.add(store.currency()); var sql = "SELECT COALESCE(SUM(total),0) AS amount FROM marketplace.orders WHERE store_id=? AND currency_code=? AND status IN " + REPORT;
            if (from != null) { sql += " AND created_at>=? AND created_at<?"; args.add(from); args.add(until); }
            values.add(new SalesOverview.Metric(period, LocalRows.one(c, sql, args.toArray()).path("amount").decimalValue())); }
        return new SalesOverview(store.currency(), values, !access.management(), clock.instant());
    }); }

    @Override public List<OrderRecord> recent(String currency) throws Exception { return database.transaction(c -> {
        var scope = scope(c); var access = authority.require(c, policy -> !policy.role().isBlank(), false);
        var args = new ArrayList<Object>(); args.add(scope.storeId());
        var sql = "SELECT o.*,ch.type AS channel_type FROM marketplace.orders o LEFT JOIN marketplace.sales_channels ch ON ch.id=o.channel_id AND ch.store_id=o.store_id WHERE o.store_id=? AND o.status IN " + ACTIVE;
        // Callers without senior sales rights see only orders whose staff_id is their own;
        // parseLong throws if actorId is not numeric.
        if (!access.seniorSales()) { sql += " AND o.staff_id=?"; args.add(Long.parseLong(authority.workspace().actorId())); }
        // "all" in any case and the "All currencies" label both skip the filter; any other value
        // must match currency_code exactly.
        if (!"all".equalsIgnoreCase(currency) && !"All currencies".equals(currency)) { sql += " AND o.currency_code=?"; args.add(currency); }
        // Newest first; on equal timestamps negative ids come before the others, then larger
        // absolute ids first, and at most ten rows are turned into summaries.
        List<OrderRecord> rows = new ArrayList<>(); for (var row : LocalRows.query(c, sql + " ORDER BY o.created_at DESC,CASE WHEN o.id<0 THEN 1 ELSE 0 END DESC,ABS(o.id) DESC LIMIT 10", args.toArray())) rows.add(new OrderRecord(LocalOrderRows.summary(c, scope.storeId(), (com.fasterxml.jackson.databind.node.ObjectNode) row))); return List.copyOf(rows);
    }); }

    /**
     * page is zero-based and size must be 1 to 100; bad values throw before any transaction opens.
     */
    @Override public Pending pending(int page, int size) throws Exception { if (page < 0 || size < 1 || size > 100) throw new IllegalArgumentException("Choose a valid order page."); return database.transaction(c -> {
        // One WHERE clause is shared so the count and the page query select the same rows.
        var scope = scope(c); var filter = "o.store_id=? AND o.status IN " + ONGOING + " AND o.track_turnaround=TRUE AND o.delivered_at IS NULL";
        var total = LocalRows.one(c, "SELECT COUNT(*) AS n FROM marketplace.orders o WHERE " + filter, scope.storeId()).path("n").asLong();
        List<MonitoredOrder> rows = new ArrayList<>();
        // Oldest first with id as tie-breaker so pages stay stable, and the offset is computed as
        // a long. An empty timeline is replaced by one entry holding the current status, stamped
        // with updated_at or created_at when that is null, so MonitoredOrder.status has an entry
        // to show.
        for (var row : LocalRows.query(c, "SELECT o.*,s.type AS channel_type FROM marketplace.orders o LEFT JOIN marketplace.sales_channels s ON s.id=o.channel_id AND s.store_id=o.store_id WHERE " + filter + " ORDER BY o.created_at,o.id LIMIT ? OFFSET ?", scope.storeId(), size, (long) page * size)) { var object = (com.fasterxml.jackson.databind.node.ObjectNode) row; object.set("log_entries", LocalOrderRows.timeline(c, scope.storeId(), object.path("id").asLong())); if (object.path("log_entries").isEmpty()) object.withArray("log_entries").addObject().put("status", object.path("status").asText()).set("datetime", object.hasNonNull("updated_at") ? object.path("updated_at") : object.path("created_at")); rows.add(MonitoredOrder.from(object)); }
        // Ceiling division: 101 rows at size 25 gives (101 + 24) / 25 = 5 pages, and zero rows
        // gives 0 pages.
        return new Pending(rows, total, page, (int) ((total + size - 1) / size));
    }); }
}
