/*
 * Answers the desktop point-of-sale screens from the local store database, and re-validates a sale
 * before checkout. The screens covered are products, images, categories, customers, banks,
 * discounts, delivery and pickup options, and dining tables and sessions. Most queries go through
 * read, which opens one transaction, requires retail access, resolves the account scope and retail
 * context, and rejects basic-plan stores before running the supplied query. Starting a dining
 * session and creating a table open their own transactions and call require with true instead of
 * false. prepare rebuilds a submitted Sale from current product rows, re-checks prices, discounts,
 * VAT, service staff and payment terms, and reports whether any amount moved.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.DiscountChoice;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.infrastructure.local.StoreDatabaseKey;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no per-sale state, so one instance can serve every screen. Each public or package method
 * opens its own transaction, so results from separate calls may come from different database
 * states.
 */
public final class LocalRetailQueries {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    /**
     * Supplies "now" for discount windows, rewards, checkout validation and dining session start
     * times, so tests can pin it.
     */
    private final Clock clock;

    public LocalRetailQueries(StoreDatabase database, LocalAuthority authority, Clock clock) {
        this.database = database;
        this.authority = authority;
        this.clock = clock;
    }

    /**
     * Runs the access check, scope lookup, context load and plan check in that order, then the
     * caller's query, all inside one database transaction on the same connection. Any exception
     * from the checks stops the query from running.
     */
    private <T> T read(Read<T> action) throws Exception {
        return database.transaction(c -> {
            var access = authority.require(c, AccessPolicy::retail, false);
            var scope = LocalAccountScope.read(c, authority.workspace());
            var context = LocalRetailRows.context(c, scope, access, clock);
            checkPlan(context);
            return action.apply(c, scope, context);
        });
    }

    /**
     * Rejects a store whose contract type is "basic" unless the current role snapshot contains
     * super_admin. For example, a basic store with a cashier role fails here, while the same store
     * with super_admin passes. It is static so prepare can apply the same rule when it is handed a
     * context directly.
     */
    static void checkPlan(RetailContext context) throws Exception {
        if ("basic".equals(context.store().contractType())
                && !context.access().snapshot().roles().contains("super_admin")) {
            throw LocalRetailRows.invalid("Team checkout requires a Pro store. Review the store's licensed features before selling.");
        }
    }

    /**
     * Returns the context only after read has accepted access and the store plan, so callers can
     * use it as a gate before selling.
     */
    public RetailContext context() throws Exception { return read((c, s, ctx) -> ctx); }

    @FunctionalInterface
    private interface Read<T> { T apply(Connection connection, LocalAccountScope scope, RetailContext context) throws Exception; }

    /**
     * Bundle of what the checkout screen needs in one round trip. All nodes are read in the same
     * transaction.
     */
    record CheckoutSnapshot(RetailContext context, com.fasterxml.jackson.databind.JsonNode guest, com.fasterxml.jackson.databind.JsonNode banks,
        com.fasterxml.jackson.databind.JsonNode discounts, com.fasterxml.jackson.databind.JsonNode shipping,
        com.fasterxml.jackson.databind.JsonNode evidence) {}

    /**
     * Loads the guest customer by passing an empty id. Discounts are listed only when the role may
     * discount, otherwise an empty array is returned. Shipping is always an empty array here.
     */
    CheckoutSnapshot checkoutSnapshot() throws Exception {
        return read((c, s, ctx) -> new CheckoutSnapshot(ctx, LocalRetailRows.customer(c, s, ""),
                LocalRetailRows.banks(c, s),
                ctx.access().discount() ? discounts(c, s, ctx, clock) : Json.MAPPER.createArrayNode(),
                Json.MAPPER.createArrayNode(), LocalSaleReview.evidence(c, s, ctx)));
    }

    /**
     * Long.parseLong throws NumberFormatException for a blank or non-numeric id before any row is
     * read. The default address sorts first, then the rest by id.
     */
    JsonNode customerAddresses(String id) throws Exception { return read((c, s, ctx) -> LocalRows.query(c, "SELECT * FROM account.customer_addresses WHERE customer_id=? AND business_code=? AND app_id=? ORDER BY is_default DESC,id", Long.parseLong(id), s.businessCode(), s.appId())); }

    JsonNode deliveryOptions() throws Exception { return read((c, s, ctx) -> LocalCheckoutExtras.shippingOptions(c, s)); }

    /**
     * Lists only active warehouses that allow pickup, with the main warehouse first. Charge
     * columns are filled with false and zeros, and the address joins the non-empty street lines
     * with a comma.
     */
    JsonNode pickupOptions() throws Exception { return read((c, s, ctx) -> LocalRows.query(c, "SELECT id,name,CONCAT_WS(', ',NULLIF(street_1,''),NULLIF(street_2,'')) AS address,city,status,FALSE AS has_charges,0 AS base_cost,0 AS cost_per_metric,0 AS handling_cost FROM marketplace.store_warehouses WHERE store_id=? AND allows_pickup=TRUE AND status='ACTIVE' ORDER BY is_main DESC,LOWER(name),id", s.storeId())); }

    /**
     * Reports whether dining sessions are enabled and why not, without throwing, so the screen can
     * show the reason.
     */
    JsonNode diningModule() throws Exception {
        return read((c, s, ctx) -> Json.MAPPER.createObjectNode()
                .put("active", ctx.access().diningSessions())
                .put("reason", ctx.access().diningUnavailableReason()));
    }

    /**
     * Staff are customers whose app_role contains "server" or whose email matches the server
     * address pattern. A null search is treated as empty. The same lowered pattern is bound to
     * both the name and phone checks, with '!' as the LIKE escape character, and results are
     * capped at 100.
     */
    JsonNode serviceStaff(String search) throws Exception {
        return read((c, s, ctx) -> {
            if (!ctx.access().diningSessions()) throw LocalRetailRows.invalid(ctx.access().diningUnavailableReason());
            var q = LocalRows.contains(search == null ? "" : search.trim().toLowerCase(Locale.ROOT));
            return LocalRows.query(c, "SELECT * FROM account.customers WHERE business_code=? AND app_id=? AND (LOWER(app_role) LIKE '%server%' OR LOWER(COALESCE(email,'')) LIKE 'server%.store@retail.example') AND (LOWER(CONCAT(COALESCE(first_name,''),' ',COALESCE(last_name,''))) LIKE ? ESCAPE '!' OR COALESCE(phone,'') LIKE ? ESCAPE '!') ORDER BY LOWER(first_name),id LIMIT 100",
                    s.businessCode(), s.appId(), q, q);
        });
    }

    /**
     * Parses the id first, so a non-numeric id fails before the dining check. The staff member
     * must then pass the same server test used by serviceStaff.
     */
    JsonNode serviceStaffContext(String id) throws Exception {
        return read((c, s, ctx) -> {
            long staff = Long.parseLong(id);
            var result = Json.MAPPER.createObjectNode();
            if (!ctx.access().diningSessions()) throw LocalRetailRows.invalid(ctx.access().diningUnavailableReason());
            if (LocalRows.one(c, "SELECT id FROM account.customers WHERE id=? AND business_code=? AND app_id=? AND (LOWER(app_role) LIKE '%server%' OR LOWER(COALESCE(email,'')) LIKE 'server%.store@retail.example')",
                    staff, s.businessCode(), s.appId()) == null) throw LocalRetailRows.invalid("Choose a prepared service staff member.");
            // Orders count toward the staff member when they appear as either staff_id or
            // customer_id, and missing sums fall back to 0.
            var totals = LocalRows.one(c, "SELECT COUNT(*) AS order_count,COALESCE(SUM(total),0) AS order_total,COALESCE(SUM(balance),0) AS outstanding FROM marketplace.orders WHERE store_id=? AND (staff_id=? OR customer_id=?)", s.storeId(), staff, staff);
            result.set("stats", totals == null ? Json.MAPPER.createObjectNode() : totals);
            // Lists only this staff member's OPEN sessions, newest first, joined to their table on
            // both id and store.
            result.set("running_sessions", LocalRows.query(c, "SELECT d.id,d.start_time,d.note,t.id AS table_id,t.table_no,t.name AS table_name,t.seat_capacity FROM desktop.dining_sessions d JOIN desktop.dining_tables t ON t.id=d.table_id AND t.store_id=d.store_id WHERE d.store_id=? AND d.staff_id=? AND d.status='OPEN' ORDER BY d.start_time DESC", s.storeId(), staff));
            // A table counts as free when it is ACTIVE and has no OPEN session in this store.
            result.set("available_tables", LocalRows.query(c, "SELECT t.id,t.table_no,t.name,t.seat_capacity,t.location_name,t.status FROM desktop.dining_tables t WHERE t.store_id=? AND t.status='ACTIVE' AND NOT EXISTS(SELECT 1 FROM desktop.dining_sessions d WHERE d.store_id=t.store_id AND d.table_id=t.id AND d.status='OPEN') ORDER BY t.table_no,t.id", s.storeId()));
            return result;
        });
    }

    /**
     * Same checks as serviceStaffContext, but returns only the order statistics, without sessions
     * or tables.
     */
    JsonNode serviceStaffStats(String id) throws Exception {
        return read((c, s, ctx) -> {
            long staff = Long.parseLong(id);
            var result = Json.MAPPER.createObjectNode();
            if (!ctx.access().diningSessions()) throw LocalRetailRows.invalid(ctx.access().diningUnavailableReason());
            if (LocalRows.one(c, "SELECT id FROM account.customers WHERE id=? AND business_code=? AND app_id=? AND (LOWER(app_role) LIKE '%server%' OR LOWER(COALESCE(email,'')) LIKE 'server%.store@retail.example')",
                    staff, s.businessCode(), s.appId()) == null) throw LocalRetailRows.invalid("Choose a prepared service staff member.");
            var totals = LocalRows.one(c, "SELECT COUNT(*) AS order_count,COALESCE(SUM(total),0) AS order_total,COALESCE(SUM(balance),0) AS outstanding FROM marketplace.orders WHERE store_id=? AND (staff_id=? OR customer_id=?)", s.storeId(), staff, staff);
            result.set("stats", totals == null ? Json.MAPPER.createObjectNode() : totals);
            return result;
        });
    }

    /**
     * Checks run in this order: access, dining module enabled, note length, staff is a server,
     * table is ACTIVE, and table has no OPEN session. The insert happens only after all of them
     * pass, inside one transaction.
     */
    JsonNode startDiningSession(JsonNode staff, JsonNode table, String note) throws Exception {
        return database.transaction(c -> {
            var access = authority.require(c, AccessPolicy::retail, true);
            var scope = LocalAccountScope.read(c, authority.workspace());
            if (!access.diningSessions()) throw LocalRetailRows.invalid(access.diningUnavailableReason());
            long staffId = staff.path("id").asLong();
            long tableId = table.path("id").asLong();
            // Length is measured after trimming, so surrounding spaces do not count toward the
            // 1,000-character limit.
            if (note != null && note.trim().length() > 1000) throw new IllegalArgumentException("Keep the session note within 1,000 characters.");
            if (LocalRows.one(c, "SELECT id FROM account.customers WHERE id=? AND business_code=? AND app_id=? AND (LOWER(app_role) LIKE '%server%' OR LOWER(COALESCE(email,'')) LIKE 'server%.store@retail.example')",
                    staffId, scope.businessCode(), scope.appId()) == null) throw LocalRetailRows.invalid("Choose a prepared service staff member.");
            if (LocalRows.one(c, "SELECT id FROM desktop.dining_tables WHERE id=? AND store_id=? AND status='ACTIVE'", tableId, scope.storeId()) == null)
                throw LocalRetailRows.invalid("This dining table is not available Offline.");
            // This occupancy check and the insert below share the transaction, and together they
            // keep at most one OPEN session per table as seen by this code.
            if (LocalRows.one(c, "SELECT id FROM desktop.dining_sessions WHERE table_id=? AND store_id=? AND status='OPEN'", tableId, scope.storeId()) != null)
                throw LocalRetailRows.invalid("This table is already occupied. Refresh the available tables.");
            // Session ids are random UUID strings, unlike table ids, which are numbered per store.
            String id = java.util.UUID.randomUUID().toString();
            LocalRows.execute(c, "INSERT INTO desktop.dining_sessions(id,store_id,table_id,staff_id,status,start_time,note) VALUES (?,?,?,?,'OPEN',?,?)",
                    id, scope.storeId(), tableId, staffId, clock.instant(), note == null ? "" : note.trim());
            // Reads the inserted row back joined to its table, so the response carries the stored
            // start time and note.
            var session = LocalRows.one(c, "SELECT d.id,d.start_time,d.note,t.id AS table_id,t.table_no,t.name AS table_name,t.seat_capacity FROM desktop.dining_sessions d JOIN desktop.dining_tables t ON t.id=d.table_id AND t.store_id=d.store_id WHERE d.id=?", id);
            // The nested table object is built from the caller's table node rather than the
            // database row, apart from the id.
            var tableValue = session.putObject("table");
            tableValue.put("id", tableId)
                    .put("table_no", table.path("table_no").asText())
                    .put("name", table.path("name").asText())
                    .put("seat_capacity", table.path("seat_capacity").asInt());
            // Deep-copied so later edits to the caller's staff node do not change the returned
            // session.
            session.set("server", staff.deepCopy());
            return session;
        });
    }

    JsonNode diningTableLocations() throws Exception {
        return read((c, s, ctx) -> LocalRows.query(c, "SELECT DISTINCT location_name AS id,location_name AS name FROM desktop.dining_tables WHERE store_id=? AND location_name IS NOT NULL AND TRIM(location_name)<>'' ORDER BY location_name", s.storeId()));
    }

    /**
     * Input is validated before any transaction opens, so a blank number or a capacity of zero or
     * less is rejected without touching the database.
     */
    JsonNode createDiningTable(ObjectNode table) throws Exception {
        var number = table.path("table_no").asText().trim();
        var name = table.path("name").asText().trim();
        // Uses location_name when present, otherwise the text of location_id. An absent value of
        // either gives an empty string.
        var location = table.path("location_name").asText(table.path("location_id").asText()).trim();
        int capacity = table.path("seat_capacity").asInt();
        if (number.isBlank()) throw new IllegalArgumentException("Table number is required.");
        if (capacity <= 0) throw new IllegalArgumentException("Seat capacity must be a positive number.");
        return database.transaction(c -> {
            var access = authority.require(c, AccessPolicy::retail, true);
            var scope = LocalAccountScope.read(c, authority.workspace());
            if (!access.diningSessions()) throw LocalRetailRows.invalid(access.diningUnavailableReason());
            // Table numbers are unique per store regardless of case, so "A1" blocks "a1".
            if (LocalRows.one(c, "SELECT id FROM desktop.dining_tables WHERE store_id=? AND LOWER(table_no)=LOWER(?)", scope.storeId(), number) != null)
                throw LocalRetailRows.invalid("That table number already exists.");
            // Ids are numbered per store as the current maximum plus one. For example, existing
            // ids 1, 2 and 5 give 6, and a store with no tables gives 1.
            var next = LocalRows.one(c, "SELECT COALESCE(MAX(id),0)+1 AS id FROM desktop.dining_tables WHERE store_id=?", scope.storeId());
            long id = next.path("id").asLong(1L);
            LocalRows.execute(c, "INSERT INTO desktop.dining_tables(id,store_id,table_no,name,seat_capacity,location_name,status) VALUES (?,?,?,?,?,?,'ACTIVE')",
                    id, scope.storeId(), number, name, capacity, location);
            return LocalRows.one(c, "SELECT id,table_no,name,seat_capacity,location_name,status FROM desktop.dining_tables WHERE id=? AND store_id=?", id, scope.storeId());
        });
    }

    /**
     * Returns sessions of every status, newest first.
     */
    JsonNode diningSessions() throws Exception {
        return read((c, s, ctx) -> LocalRows.query(c, "SELECT d.id,d.status,d.start_time,d.note,t.id AS table_id,t.table_no,t.name AS table_name,t.seat_capacity FROM desktop.dining_sessions d JOIN desktop.dining_tables t ON t.id=d.table_id AND t.store_id=d.store_id WHERE d.store_id=? ORDER BY d.start_time DESC", s.storeId()));
    }

    JsonNode diningSession(String id) throws Exception {
        return read((c, s, ctx) -> {
            // Scoped by store as well as id, so a session from another store reads as unavailable.
            var row = LocalRows.one(c, "SELECT d.id,d.status,d.start_time,d.note,t.id AS table_id,t.table_no,t.name AS table_name,t.seat_capacity FROM desktop.dining_sessions d JOIN desktop.dining_tables t ON t.id=d.table_id AND t.store_id=d.store_id WHERE d.id=? AND d.store_id=?", id, s.storeId());
            if (row == null) throw LocalRetailRows.invalid("This Dining session is not available Offline.");
            // Orders are always returned as an empty array.
            row.set("orders", Json.MAPPER.createArrayNode());
            return row;
        });
    }

    /**
     * The reward is attached both inside the customer node and at the top level of the result.
     */
    JsonNode customerInfo(String id) throws Exception {
        return read((c, s, ctx) -> {
            var customer = LocalRetailRows.customer(c, s, id);
            var reward = LocalCheckoutExtras.customerReward(c, s, id, clock);
            customer.set("reward", reward);
            var info = Json.MAPPER.createObjectNode();
            info.set("customer", customer);
            info.set("reward", reward);
            info.put("reward_issue", LocalCheckoutExtras.customerRewardIssue(c, s));
            var terms = LocalRows.one(c, "SELECT * FROM marketplace.customer_credit_qualifications WHERE store_id=? AND customer_id=?", s.storeId(), customer.path("id").asLong());
            // Sums balances in the store currency over the listed statuses, CANCELLED included.
            // This is the same filter terms uses when checking a credit limit.
            var owed = LocalRows.one(c, "SELECT COALESCE(SUM(balance),0) AS outstanding FROM marketplace.orders WHERE store_id=? AND customer_id=? AND currency_code=? AND status IN ('NEW','CONFIRMED','PROCESSING','SHIPPED','PACKAGED','DELIVERED','CANCELLED')",
                    s.storeId(), customer.path("id").asLong(), ctx.store().currency());
            var stats = info.putObject("stats");
            stats.put("has_credit_record", terms != null);
            stats.set("outstanding", owed.path("outstanding"));
            // allow_credit, max_credit and credit_period are added only when a credit
            // qualification row exists. has_credit_record tells the screen which case applies.
            if (terms != null) {
                stats.put("allow_credit", terms.path("active").asBoolean());
                stats.set("max_credit", terms.path("max_credit"));
                stats.set("credit_period", terms.path("credit_period"));
            }
            return info;
        });
    }

    public com.fasterxml.jackson.databind.JsonNode product(String id) throws Exception { return read((c, s, ctx) -> LocalRetailRows.product(c, s, id)); }

    public List<CategoryRecord> categories() throws Exception {
        // Categories are sorted by lower-cased name then id, and returned as an unmodifiable list.
        return read((c, s, ctx) -> { var result = new ArrayList<CategoryRecord>(); for (var row : LocalRows.query(c, "SELECT * FROM marketplace.product_categories WHERE store_id=? ORDER BY LOWER(name),id", s.storeId())) result.add(new CategoryRecord(row, "")); return List.copyOf(result); });
    }

    public List<OutletChoice> outlets() throws Exception { return read((c, s, ctx) -> LocalRetailRows.outlets(c, s)); }

    public com.fasterxml.jackson.databind.JsonNode products(int page, String search) throws Exception { return products(page, search, ""); }

    /**
     * Pages start at 0 and hold 48 products each. Only ACTIVE physical items listed on the
     * context's sales channel are counted and returned.
     */
    public com.fasterxml.jackson.databind.JsonNode products(int page, String search, String categoryId) throws Exception {
        if (page < 0) throw new IllegalArgumentException("Choose a valid product page.");
        String text = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        return read((c, scope, ctx) -> {
            String where = "p.store_id=? AND p.status='ACTIVE' AND p.product_type_code='physical_item' AND EXISTS(SELECT 1 FROM marketplace.product_channels pc WHERE pc.product_id=p.id AND pc.channel_id=?)";
            var args = new ArrayList<Object>();
            args.add(scope.storeId());
            args.add(ctx.channel().path("id").asLong());
            // A blank or null category leaves the filter off, while a non-numeric category id
            // throws NumberFormatException.
            if (categoryId != null && !categoryId.isBlank()) {
                where += " AND p.category_id=?";
                args.add(Long.parseLong(categoryId));
            }
            if (!text.isBlank()) {
                where += " AND (LOWER(p.title) LIKE ? ESCAPE '!' OR LOWER(p.hq_uuid) LIKE ? ESCAPE '!' OR CAST(p.id AS VARCHAR)=? OR EXISTS (SELECT 1 FROM marketplace.product_inventories i WHERE i.product_id=p.id AND (LOWER(i.sku) LIKE ? ESCAPE '!' OR LOWER(i.barcode) LIKE ? ESCAPE '!')) OR EXISTS (SELECT 1 FROM marketplace.variant_combinations v WHERE v.product_id=p.id AND v.active=TRUE AND (LOWER(v.hq_uuid) LIKE ? ESCAPE '!' OR LOWER(v.sku) LIKE ? ESCAPE '!' OR LOWER(v.barcode) LIKE ? ESCAPE '!')))";
                // Arguments must follow placeholder order: two substring patterns, the exact text
                // for the id match, then five more substring patterns.
                args.add(LocalRows.contains(text));
                args.add(LocalRows.contains(text));
                args.add(text);
                for (int i = 0; i < 5; i++) {
                    args.add(LocalRows.contains(text));
                }
            }
            // The count runs before LIMIT and OFFSET are appended to args, so it uses only the
            // filter arguments.
            long total = LocalRows.one(c,
                    "SELECT COUNT(*) AS total FROM marketplace.products p WHERE " + where,
                    args.toArray()).path("total").asLong();
            args.add(48);
            // The offset is the page number times 48. For example, page 2 skips 96 rows.
            args.add(Math.multiplyExact((long) page, 48L));
            var rows = LocalRows.query(c,
                    "SELECT p.id FROM marketplace.products p WHERE " + where
                            + " ORDER BY LOWER(p.title),p.id LIMIT ? OFFSET ?", args.toArray());
            var result = Json.MAPPER.createObjectNode()
                    .put("total_elements", total).put("total_pages", (total + 47) / 48)
                    .put("current_page", page);
            var content = result.putArray("content");
            // Each id is loaded in full through LocalRetailRows.product, which means one extra
            // lookup per row on the page.
            for (var row : rows) content.add(LocalRetailRows.product(c, scope, row.path("id").asText()));
            return result;
        });
    }

    /**
     * Used for an exact product id. It applies the same active, physical-item and channel filters
     * as products, and reports one page holding one product or none.
     */
    com.fasterxml.jackson.databind.JsonNode exactProductPage(String id, int page) throws Exception {
        return read((c, s, ctx) -> {
            var row = LocalRows.one(c,
                    "SELECT p.id FROM marketplace.products p WHERE p.store_id=? AND p.id=? AND p.status='ACTIVE' AND p.product_type_code='physical_item' AND EXISTS(SELECT 1 FROM marketplace.product_channels pc WHERE pc.product_id=p.id AND pc.channel_id=?)",
                    s.storeId(), Long.parseLong(id), ctx.channel().path("id").asLong());
            // The requested page number is echoed unchanged, even when no product is found.
            var result = Json.MAPPER.createObjectNode().put("current_page", page)
                    .put("total_elements", row == null ? 0 : 1)
                    .put("total_pages", row == null ? 0 : 1);
            var content = result.putArray("content");
            if (row != null) {
                content.add(LocalRetailRows.product(c, s, id));
            }
            return result;
        });
    }

    /**
     * The 48 limit matches the product page size. Products no longer ACTIVE in this store are
     * skipped, and products without a ready raw image are simply left out of the map.
     */
    public Map<String, String> images(List<ProductCard> products) throws Exception {
        if (products.size() > 48) {
            throw new IllegalArgumentException("Load one selling page at a time.");
        }
        return read((c, s, ctx) -> {
            var result = new LinkedHashMap<String, String>();
            for (var product : products) {
                if (LocalRows.one(c,
                        "SELECT id FROM marketplace.products WHERE store_id=? AND id=? AND status='ACTIVE'",
                        s.storeId(), Long.parseLong(product.id())) == null) {
                    continue;
                }
                // Picks the oldest active raw image whose media manifest entry is READY. The store
                // id is compared as text against business_code.
                var media = LocalRows.query(c,
                        "SELECT m.id FROM marketplace.media_library m JOIN desktop.media_manifest f ON f.source_service='marketplace' AND f.media_id=CAST(m.id AS VARCHAR) AND f.state='READY' WHERE m.business_code=? AND m.entity='product' AND m.entity_id=? AND m.size='raw' AND m.status='ACTIVE' ORDER BY m.created_at,m.id LIMIT 1",
                        Long.toString(s.storeId()), product.id());
                if (!media.isEmpty()) {
                    result.put(product.id(), LocalMedia.reference(
                            StoreDatabaseKey.from(authority.workspace()), "marketplace",
                            media.get(0).path("id").asText()));
                }
            }
            // The returned map is unmodifiable.
            return Map.copyOf(result);
        });
    }

    /**
     * Excludes accounts whose email contains the store-account suffix. It matches the search
     * against full name, email or phone, returns at most 30 rows, and wraps them in a content
     * field.
     */
    public com.fasterxml.jackson.databind.JsonNode customers(String search) throws Exception {
        return read((c, s, ctx) -> {
            var q = LocalRows.contains(search == null ? "" : search.trim().toLowerCase(Locale.ROOT));
            var rows = LocalRows.query(c, "SELECT * FROM account.customers WHERE business_code=? AND app_id=? AND LOWER(COALESCE(email,'')) NOT LIKE '%.store@retail.example%' AND (LOWER(CONCAT(COALESCE(first_name,''),' ',COALESCE(last_name,''))) LIKE ? ESCAPE '!' OR LOWER(COALESCE(email,'')) LIKE ? ESCAPE '!' OR COALESCE(phone,'') LIKE ? ESCAPE '!') ORDER BY LOWER(first_name),id LIMIT 30", s.businessCode(), s.appId(), q, q, q);
            var result = Json.MAPPER.createObjectNode();
            result.set("content", rows);
            return result;
        });
    }

    public com.fasterxml.jackson.databind.JsonNode banks() throws Exception { return read((c, s, ctx) -> LocalRetailRows.banks(c, s)); }

    /**
     * The role check happens here. The static helper below assumes its caller has already checked
     * it.
     */
    public com.fasterxml.jackson.databind.JsonNode discounts() throws Exception { return read((c, s, ctx) -> { if (!ctx.access().discount()) throw LocalRetailRows.invalid("Your current role cannot apply discounts."); return discounts(c, s, ctx, clock); }); }
    /**
     * Lists every non-deleted discount on the current channel, newest first, and flags each as
     * running or not.
     */
    private static com.fasterxml.jackson.databind.node.ArrayNode discounts(Connection c, LocalAccountScope scope, RetailContext context, Clock clock) throws Exception {
        var rows = LocalRows.query(c, "SELECT * FROM marketplace.store_discounts WHERE store_id=? AND channel_id=? AND status<>'DELETED' ORDER BY created_at DESC,id", scope.storeId(), context.channel().path("id").asLong());
        // Running means status ACTIVE, now strictly after start, no end or now before end, and
        // either no usage limit (0) or a usage count below it. For example, a limit of 5 with 5
        // uses is not running. A start_date that Instant.parse cannot read fails the whole call.
        for (var row : rows) { var start=Instant.parse(Json.text(row,"start_date")); var end=Json.text(row,"end_date"); boolean running="ACTIVE".equals(Json.text(row,"status"))&&clock.instant().isAfter(start)&&(end.isBlank()||clock.instant().isBefore(Instant.parse(end)))&&(row.path("usage_limit").asInt()==0||(row.hasNonNull("usage_count")&&row.path("usage_count").asInt()<row.path("usage_limit").asInt())); ((com.fasterxml.jackson.databind.node.ObjectNode)row).put("is_running",running);} return rows;
    }

    /**
     * Takes source.copy() before entering the transaction and validates that copy rather than the
     * caller's sale.
     */
    public RetailOperations.Prepared prepare(Sale source) throws Exception { var snapshot=source.copy(); return read((c,s,ctx)->prepare(c,s,ctx,snapshot,clock)); }
    /**
     * Returns a freshly built Sale and never edits source. changed becomes true when any line
     * price, VAT exemption or the discount differs from what the caller sent.
     */
    static RetailOperations.Prepared prepare(Connection c, LocalAccountScope scope, RetailContext context, Sale source, Clock clock) throws Exception {
        checkPlan(context);
        // Only stores whose currency is NGN can check out here.
        if (!"NGN".equals(context.store().currency())) throw LocalRetailRows.invalid("Desktop checkout currently supports NGN stores.");
        var sale=new Sale();
        // Header fields are copied across, and the JSON nodes are deep-copied so the new sale
        // shares no mutable node with source.
        sale.posType=source.posType;sale.customerId=source.customerId;sale.serviceStaff=source.serviceStaff==null?null:source.serviceStaff.deepCopy();sale.diningSession=source.diningSession==null?null:source.diningSession.deepCopy();sale.diningTable=source.diningTable==null?null:source.diningTable.deepCopy();sale.paymentOption=source.paymentOption;sale.note=source.note;sale.pauseIdentifier=source.pauseIdentifier;sale.paymentStatusChosen=source.paymentStatusChosen;sale.checkoutDetails=source.checkoutDetails;
        // Caches product rows by id, so several lines for one product cost one lookup.
        var loaded=new HashMap<String,JsonNode>(); boolean changed=false;
        for(var line:source.lines){
            var product=loaded.get(line.item().productId());
            if(product==null){product=LocalRetailRows.product(c,scope,line.item().productId());loaded.put(line.item().productId(),product);}
            // Matches the line's item by key against the product's current items. A missing item
            // fails with that item's caption.
            var current=Sale.items(product).stream().filter(item->item.key().equals(line.item().key())).findFirst().orElseThrow(()->LocalRetailRows.invalid(line.item().caption()+" is no longer available for this checkout."));
            var override=source.priceOverrides.get(current.key());
            // An override needs the update_product_price permission and must be non-negative and
            // unchanged by LocalCheckoutAmounts.money. Only accepted overrides are carried into
            // the new sale.
            if(override!=null){if(!context.access().permits("update_product_price"))throw LocalRetailRows.invalid("Your current role cannot change selling prices.");if(override.signum()<0||override.compareTo(LocalCheckoutAmounts.money(override))!=0)throw LocalRetailRows.invalid("Use a valid selling price with at most two decimal places.");current=current.withPrice(override);sale.priceOverrides.put(current.key(),override);}
            sale.add(current,line.quantity());changed|=current.price().compareTo(line.item().price())!=0||current.exemptVat()!=line.item().exemptVat();
        }
        // A manual non-zero discount is rejected when the role cannot discount. The source
        // discount and choice are then taken over as a starting point.
        if(source.discount.signum()!=0&&!context.access().discount())throw LocalRetailRows.invalid("Your current role cannot apply this discount.");sale.discount=source.discount;sale.discountChoice=source.discountChoice;
        // A configured offer is looked up again by id among the channel's current discounts, and
        // the last row with that id wins. A choice with a blank id is kept as sent. The amount is
        // then recomputed from the rebuilt sale.
        if(source.discountChoice!=null){if(!source.discountChoice.id().isBlank()){JsonNode match=null;for(var offer:discounts(c,scope,context,clock))if(source.discountChoice.id().equals(offer.path("id").asText()))match=offer;if(match==null)throw LocalRetailRows.invalid("This offer is no longer available. Review the discount.");sale.discountChoice=DiscountChoice.configured(match);}sale.discount=LocalCheckoutAmounts.money(sale.discountChoice.amount(sale));changed|=sale.discount.compareTo(source.discount)!=0;}
        // Checked again because a configured choice may have produced a non-zero discount.
        if(sale.discount.signum()!=0&&!context.access().discount())throw LocalRetailRows.invalid("Your current role cannot apply this discount.");
        if(context.applyVat()&&!context.validVatRate())throw LocalRetailRows.invalid("Review this store's VAT settings before checkout.");
        // For a service staff checkout, customerId must be a server account. Any chosen dining
        // session must still be OPEN, in this store, and owned by that server.
        if(sale.serviceStaffCheckout()){
            var staff=LocalRows.one(c,"SELECT id FROM account.customers WHERE id=? AND business_code=? AND app_id=? AND (LOWER(app_role) LIKE '%server%' OR LOWER(COALESCE(email,'')) LIKE 'server%.store@retail.example')",
                    Long.parseLong(sale.customerId),scope.businessCode(),scope.appId());
            if(staff==null)throw LocalRetailRows.invalid("The selected service staff member is no longer available Offline.");
            if(sale.diningSession!=null&&LocalRows.one(c,"SELECT id FROM desktop.dining_sessions WHERE id=? AND store_id=? AND staff_id=? AND status='OPEN'",
                    sale.diningSession.path("id").asText(),scope.storeId(),Long.parseLong(sale.customerId))==null)
                throw LocalRetailRows.invalid("This dining session is no longer running. Choose it again.");
        }
        // Replaces the caller's checkout details with the validated result before totals are
        // calculated.
        sale.checkoutDetails=LocalCheckoutExtras.validate(c,scope,context,sale,clock);
        // The discount is taken back from the calculated totals and compared with the source
        // again. Totals of zero or less are rejected.
        var amounts=LocalCheckoutAmounts.calculate(sale,context.applyVat(),context.vatRate());sale.discount=amounts.totals().discount();changed|=sale.discount.compareTo(source.discount)!=0;if(amounts.totals().total().signum()<=0)throw LocalRetailRows.invalid("Zero-value sales are not yet supported in desktop checkout.");
        // Payment terms are checked against the final total. The customer, banks and sale evidence
        // are read in the same transaction as the rest of the checks.
        var customer=LocalRetailRows.customer(c,scope,sale.customerId);customer.set("reward",LocalCheckoutExtras.customerReward(c,scope,sale.customerId,clock));terms(c,scope,context,sale,amounts.totals().total(),customer);return new RetailOperations.Prepared(context,sale,amounts.totals(),customer,LocalRetailRows.banks(c,scope),changed,LocalSaleReview.evidence(c,scope,context));
    }
    /**
     * Service staff sales must be credit and skip the remaining checks. Guests, meaning a blank id
     * or a system customer, must pay in full. Any option other than instant needs allows_pod on
     * the channel, and credit also needs allows_credit_purchase. With a credit record, the record
     * must be active and the due amount plus outstanding balance must not exceed max_credit: owing
     * 30,000 with 25,000 due against a 50,000 limit fails. Without a record, no limit is applied.
     */
    private static void terms(Connection c, LocalAccountScope scope, RetailContext context, Sale sale, BigDecimal due, JsonNode customer) throws Exception { if(!java.util.Set.of("instant","part_instant","pod","credit").contains(sale.paymentOption))throw LocalRetailRows.invalid("Choose a valid payment status.");if(sale.serviceStaffCheckout()){if(!"credit".equals(sale.paymentOption))throw LocalRetailRows.invalid("Service Staff sales are billed as Credit purchase.");return;} boolean guest=!sale.serviceStaffCheckout()&&(sale.customerId.isBlank()||new CustomerRecord(customer).system());if(guest&&!sale.paymentOption.equals("instant"))throw LocalRetailRows.invalid("Guest sales must be fully paid.");if(!sale.paymentOption.equals("instant")&&!context.channel().path("allows_pod").asBoolean())throw LocalRetailRows.invalid("This POS channel requires full payment.");if(sale.paymentOption.equals("credit")){if(!context.channel().path("allows_credit_purchase").asBoolean())throw LocalRetailRows.invalid("Credit purchase is not enabled for this POS channel.");var terms=LocalRows.one(c,"SELECT * FROM marketplace.customer_credit_qualifications WHERE store_id=? AND customer_id=?",scope.storeId(),customer.path("id").asLong());if(terms!=null){if(!terms.path("active").asBoolean())throw LocalRetailRows.invalid("Credit is not enabled for this customer.");var owed=LocalRows.one(c,"SELECT COALESCE(SUM(balance),0) AS outstanding FROM marketplace.orders WHERE store_id=? AND customer_id=? AND currency_code=? AND status IN ('NEW','CONFIRMED','PROCESSING','SHIPPED','PACKAGED','DELIVERED','CANCELLED')",scope.storeId(),customer.path("id").asLong(),context.store().currency());if(due.add(owed.path("outstanding").decimalValue()).compareTo(terms.path("max_credit").decimalValue())>0)throw LocalRetailRows.invalid("This sale exceeds the customer's available credit.");}}}
}
