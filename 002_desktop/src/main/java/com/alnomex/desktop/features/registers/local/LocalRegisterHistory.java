/*
 * Reads and pages the current store's registers inside one database transaction each, checking
 * history access before anything else. Detail and close calls go to a LocalRegisterClosing built
 * from the same database, authority and clock. list(page, open) passes through list(Query) with
 * empty outlet and staff filters and no date range. Users without senior sales access see only
 * their own registers and get empty filter choices.
 */
package com.alnomex.desktop.features.registers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Map;

/* Lists, filters and closes registers stored in the local store database, 24 per page. */
public final class LocalRegisterHistory implements RegisterOperations {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    /**
     * Volatile because storeChanged can replace it after construction, and readers on other
     * threads then see the new store's currency.
     */
    private volatile String currency;
    private final LocalRegisterClosing closing;

    public LocalRegisterHistory(StoreDatabase database, LocalAuthority authority, String currency) {
        // Without an explicit clock, closing uses the system clock in UTC.
        this(database, authority, currency, Clock.systemUTC());
    }

    public LocalRegisterHistory(StoreDatabase database, LocalAuthority authority, String currency, Clock clock) {
        this.database = database;
        this.authority = authority;
        this.currency = currency;
        this.closing = new LocalRegisterClosing(database, authority, clock);
    }

    public void storeChanged(StoreProfile store) { currency = store.currency(); }

    @Override public String currency() { return currency; }

    @Override public boolean detailsAvailable() { return true; }

    @Override public JsonNode detail(String id) throws Exception {
        return closing.detail(id);
    }

    @Override public JsonNode close(JsonNode expected, Map<String, BigDecimal> received, String note)
            throws Exception { return closing.close(expected, received, note); }

    @Override public JsonNode list(int page, boolean open) throws Exception {
        return list(new Query(page, open, "", "", null, null));
    }

    @Override public boolean filteringAvailable() { return true; }

    @Override public JsonNode filterChoices() throws Exception {
        return database.transaction(connection -> {
            var access = authority.require(connection, AccessPolicy::history, false);
            var scope = LocalAccountScope.read(connection, authority.workspace());
            var node = Json.MAPPER.createObjectNode();
            var outlets = node.putArray("outlets");
            var staff = node.putArray("staff");
            // Only senior sales roles get outlet and staff choices; for everyone else both arrays
            // stay present but empty.
            if (access.seniorSales()) {
                outlets.addAll(LocalRows.query(connection, """
                        SELECT id,name FROM marketplace.store_warehouses
                        WHERE store_id=? ORDER BY name""", scope.storeId()));
                staff.addAll(LocalRows.query(connection, """
                        SELECT DISTINCT staff_id AS id,staff_name AS name
                        FROM marketplace.store_registers
                        WHERE store_id=? AND staff_id IS NOT NULL ORDER BY staff_name""", scope.storeId()));
            }
            return node;
        });
    }

    @Override public JsonNode list(Query query) throws Exception {
        int page = query.page();
        boolean open = query.onlyOpen();
        return database.transaction(connection -> {
            var access = authority.require(connection, AccessPolicy::history, false);
            var scope = LocalAccountScope.read(connection, authority.workspace());
            // The clause grows with each filter, and every placeholder gets its argument appended
            // in the same order, so the count and page queries can share one argument list.
            String where = "store_id=? AND status=?";
            var arguments = new ArrayList<Object>();
            arguments.add(scope.storeId());
            arguments.add(open ? "open" : "closed");
            // Restricts non-senior users to their own registers; the actor id must be numeric or
            // Long.parseLong throws.
            if (!access.seniorSales()) {
                where += " AND user_id=?";
                arguments.add(Long.parseLong(authority.workspace().actorId()));
            }
            if (!query.outletId().isEmpty()) {
                where += " AND outlet_id=?";
                arguments.add(Long.parseLong(query.outletId()));
            }
            if (!query.staffId().isEmpty()) {
                where += " AND staff_id=?";
                arguments.add(Long.parseLong(query.staffId()));
            }
            // Expects to() to be set whenever from() is set. Adding one day to the end and using a
            // strict less-than keeps registers opened at any time on the final day.
            if (query.from() != null) {
                where += " AND opening_date>=? AND opening_date<?";
                arguments.add(query.from().toString());
                arguments.add(query.to().plusDays(1).toString());
            }
            // Runs before the limit and offset are appended, because the count query has no
            // placeholders for them.
            long total = LocalRows.one(connection,
                    "SELECT COUNT(*) AS n FROM marketplace.store_registers WHERE " + where,
                    arguments.toArray()).path("n").asLong();
            // Pages are zero-based and hold 24 rows each, so page 2 skips 48 rows.
            arguments.add(Integer.valueOf(24));
            arguments.add(page * 24L);
            // Rounds up: 25 registers give (25+23)/24 = 2 pages, and 0 registers give 0 pages.
            var node = Json.MAPPER.createObjectNode()
                    .put("total_elements", total)
                    .put("total_pages", (total + 23) / 24)
                    .put("current_page", page);
            var rows = LocalRows.query(connection,
                    "SELECT * FROM marketplace.store_registers WHERE " + where
                    + " ORDER BY opening_date DESC,id DESC LIMIT ? OFFSET ?", arguments.toArray());
            // Each row is enriched in place, so the rows placed in the response already carry the
            // added fields.
            for (JsonNode row : rows) {
                var item = (ObjectNode) row;
                // Only open registers with a currency code get populated; closing context is added
                // to every row.
                if ("open".equals(row.path("status").asText())
                        && !Json.text(row, "currency_code").isBlank()) {
                    LocalRegisterClosing.populate(connection, scope.storeId(), item);
                }
                LocalRegisterClosing.context(connection, scope.storeId(), item);
            }
            // Open listings go under active_registers and closed ones under content.
            node.put("paginated", true).set(open ? "active_registers" : "content", rows);
            return node;
        });
    }
}
