/*
 * Serves the sales screens from the local store database. It lists orders with filters, paging and
 * optional totals, shows one order in detail, lists staff for filtering and changes order status.
 * Each read runs in a transaction and first builds a Context that checks the entry permission and
 * loads the store profile and its sales channels. Users without senior sales access see only
 * orders whose staff_id matches their own actor id. Status updates run as a LocalCommands
 * operation that re-reads and validates the order and then returns a freshly loaded detail.
 */
package com.alnomex.desktop.features.sales.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalDates;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Implements sales queries and order status updates over the local store
 * database.
 */
public final class LocalSales implements SalesOperations
{
    /**
     * Statuses listed when no status filter is chosen; the list is spliced into the SQL as literal
     * text rather than bound.
     */
    private static final String ACTIVE = "('NEW','CONFIRMED','PROCESSING',"
        + "'PACKAGED','SHIPPED','DELIVERED','CANCELLED')";
    private final StoreDatabase database;
    private final LocalAuthority authority;
    private final Clock clock;
    /**
     * Set once in the constructor: retail entry checks AccessPolicy::retail, and all other entry
     * checks salesHistory.
     */
    private final Predicate<AccessPolicy> entryPermission;

    public LocalSales(StoreDatabase database, LocalAuthority authority,
                      Clock clock)
    {
        // Defaults to the sales history permission.
        this(database, authority, clock, false);
    }

    public LocalSales(StoreDatabase database, LocalAuthority authority,
                      Clock clock, boolean retailEntry)
    {
        this.database = database;
        this.authority = authority;
        this.clock = clock;
        entryPermission = retailEntry ? AccessPolicy::retail
            : AccessPolicy::salesHistory;
    }

    /**
     * Runs at the start of each transaction, so the permission is checked on the same connection
     * that reads the data. Channels are read in id order and copied into an immutable list.
     */
    private Context context(Connection c) throws Exception
    {
        AccessPolicy access = authority.require(c, entryPermission, false);
        long store = Long.parseLong(authority.workspace().storeId());
        java.util.ArrayList<JsonNode> channels = new java.util.ArrayList<>();
        LocalRows.query(c, "SELECT * FROM marketplace.sales_channels WHERE "
            + "store_id=? ORDER BY id", store).forEach(channels::add);
        return new Context(LocalStoreProfile.read(c,
            Long.toString(store)), access, List.copyOf(channels));
    }

    @Override
    public Page list(SalesQuery query) throws Exception
    {
        return database.transaction(c ->
        {
            Context context = context(c);
            LocalAccountScope scope = LocalAccountScope
                .read(c, authority.workspace());
            ArrayList<Object> args = new ArrayList<>();
            args.add(scope.storeId());
            // where and args grow together: each ? added to where needs exactly one args entry in
            // the same order, because the same pair feeds the count, aggregate and page queries.
            String where = "o.store_id=?";
            if (!context.access().seniorSales())
            {
                where += " AND o.staff_id=?";
                // Non-senior users are limited to their own orders.
                args.add(Long.parseLong(authority.workspace().actorId()));
            }
            LocalDates dates = null;
            // An id lookup skips status, date, search and filter conditions.
            if (query.idLookup())
            {
                where += " AND o.id=?";
                args.add(identifier(query.search()));
            }
            else
            {
                // With no status chosen, only ACTIVE statuses are listed.
                if (query.status().isBlank())
                    where += " AND o.status IN " + ACTIVE;
                else
                {
                    where += " AND o.status=?";
                    args.add(query.status());
                }
                // A null result applies no date range and also skips the aggregate block below.
                dates = LocalDates.past(query.limit(),
                    String.valueOf(query.from()), String.valueOf(query.to()),
                    clock, scope.zone());
                if (dates != null)
                {
                    where += " AND o.created_at>=? AND o.created_at<?";
                    args.add(dates.from());
                    args.add(dates.until());
                }
                if (!query.search().isBlank())
                {
                    where += " AND LOCATE(LOWER(?),LOWER(o.customer_json))>0";
                    args.add(query.search());
                }
                if (context.access().seniorSales() && !query.filterBy()
                    .equals("none"))
                {
                    // Only senior users can filter. The column name comes from this fixed switch
                    // and never from input, and any value other than staff or channel maps to
                    // platform.
                    String column = switch (query.filterBy())
                    {
                        case "staff" -> "staff_id";
                        case "channel" -> "channel_id";
                        default -> "platform";
                    };
                    where += " AND o." + column + "=?";
                    // Platform values are bound as text, while staff and channel values must parse
                    // as nonzero ids.
                    args.add(query.filterBy().equals("platform")
                        ? query.filterValue()
                        : identifier(query.filterValue()));
                }
            }
            long total = LocalRows.one(c, "SELECT COUNT(*) AS n FROM "
                + "marketplace.orders o WHERE " + where, args.toArray())
                .path("n").asLong();
            JsonNode aggregate = Json.MAPPER.nullNode();
            if (dates != null)
            {
                // Both totals reuse the same where and args. The items query joins orders so the
                // o. conditions still apply, and COALESCE gives 0 when no item rows match.
                ObjectNode counts = LocalRows.one(c, "SELECT COUNT(*) AS "
                    + "total_orders,COUNT(DISTINCT o.customer_id) AS "
                    + "unique_customers FROM marketplace.orders o WHERE "
                    + where, args.toArray());
                counts.set("total_items_sold", LocalRows.one(c,
                    "SELECT COALESCE(SUM(i.qty),0) AS n FROM "
                        + "marketplace.order_items i JOIN marketplace.orders o "
                        + "ON i.order_id=o.id WHERE " + where,
                    args.toArray()).path("n"));
                aggregate = counts;
            }
            // Only a fixed keyword may reach the ORDER BY clause.
            String direction = "ASC".equals(query.sortDirection()
                .toUpperCase(Locale.ROOT)) ? "ASC" : "DESC";
            // Sorting by total only adds a leading key; created_at and the id tie-breakers always
            // follow in the same direction.
            String sort = query.sortField().equals("total")
                ? "o.total " + direction + ",": "";
            sort += "o.created_at " + direction + ",CASE WHEN o.id<0 THEN 1 "
                + "ELSE 0 END " + direction + ",ABS(o.id) " + direction;
            int page = query.idLookup() ? 0 : query.page();
            // LIMIT and OFFSET are appended only now, so the count queries above never see them.
            // Page 2 at size 20 skips 40 rows.
            args.add(query.size());
            args.add((long) page * query.size());
            ArrayList<OrderRecord> orders = new ArrayList<>();
            for (JsonNode row : LocalRows.query(c, "SELECT o.* FROM "
                + "marketplace.orders o WHERE " + where + " ORDER BY " + sort
                + " LIMIT ? OFFSET ?", args.toArray()))
                orders.add(new OrderRecord(LocalOrderRows
                    .summary(c, scope.storeId(), (ObjectNode) row)));
            // The page count rounds up: 41 orders at size 20 give (41 + 19) / 20 = 3 pages.
            // toIntExact throws if the result exceeds the int range.
            return new Page(context, List.copyOf(orders), total, page,
                Math.toIntExact((total + query.size() - 1) / query.size()),
                aggregate);
        });
    }

    @Override
    public Detail detail(String id) throws Exception
    {
        return database.transaction(c ->
        {
            Context context = context(c);
            return detail(c, context, identifier(id));
        });
    }

    private Detail detail(Connection c, Context context,
                          long id) throws Exception
    {
        // The store id comes from the loaded profile, not from the caller.
        long storeId = Long.parseLong(context.store().id());
        ObjectNode row = LocalRows.one(c, "SELECT * FROM "
            + "marketplace.orders WHERE store_id=? AND id=?", storeId, id);
        // A missing order and one owned by another staff member raise the same NOT_FOUND error for
        // non-senior users.
        if (row == null || (!context.access().seniorSales()
            && !authority.workspace().actorId().equals(
                row.path("staff_id").asText())))
            throw new OperationException(OperationException.Reason.NOT_FOUND,
                "This sale is unavailable in your store or outside your "
                    + "sales access.");
        OrderRecord order = new OrderRecord(LocalOrderRows
            .detail(c, storeId, row));
        // An empty issue means the status can be changed locally; otherwise the message travels
        // with the detail.
        String issue = LocalOrderStatus.issue(c, storeId, order);
        // Orders with positive ids get the imported-sale notice, and all others get an empty one.
        return new Detail(context, order, new ShareLink("",
            "Public receipt links require Cloud access."), issue,
            id > 0 ? "Imported sale · Saved totals are preserved. Online "
                + "payment and returns audit details are not available in "
                + "this Offline snapshot." : "");
    }

    @Override
    public List<Choice> staff() throws Exception
    {
        return database.transaction(c ->
        {
            Context context = context(c);
            // Users without senior access cannot filter by staff, so they get an empty list.
            if (!context.access().seniorSales()) return List.of();
            // Keyed by staff id, so several staff_json rows for one id collapse to the last one
            // read. The result is then sorted again by label.
            TreeMap<String, String> names = new TreeMap<>();
            for (JsonNode row : LocalRows.query(c, "SELECT DISTINCT "
                + "staff_id,staff_json FROM marketplace.orders WHERE "
                + "store_id=? AND staff_id IS NOT NULL", Long.parseLong(
                    context.store().id())))
            {
                String id = row.path("staff_id").asText();
                String raw = Json.text(row, "staff_json");
                // Staff #id is the label when no JSON is stored, and it is also passed to
                // OrderRecord.name as its fallback.
                names.put(id, raw.isBlank() ? "Staff #" + id
                    : OrderRecord.name(LocalJson.read(raw), "Staff #" + id));
            }
            return names.entrySet().stream()
                .map(e -> new Choice(e.getKey(), e.getValue()))
                .sorted(Comparator.comparing(Choice::label)).toList();
        });
    }

    @Override
    public Detail update(OrderRecord expected, String target, boolean email,
                         boolean sms) throws Exception
    {
        // Asking for email or SMS fails before any command runs or any write happens.
        if (email || sms) throw new IllegalArgumentException(
            notificationIssue());
        // A new operation id for each call. It names the command for LocalCommands.once and is
        // passed on to LocalChanges.
        String operation = UUID.randomUUID().toString();
        // Records the order id, the status the caller saw and the target; the command body returns
        // it.
        ObjectNode request = Json.MAPPER.createObjectNode()
            .put("id", expected.id())
            .put("previous", expected.text("status")).put("status", target);
        new LocalCommands(database).once(authority,
            AccessPolicy::updateOrders, "ORDER_STATUS", operation, request,
            c ->
            {
                Context context = context(c);
                // Re-reads the order inside the command's transaction, so the access, issue and
                // status checks use current data rather than the caller's copy.
                Detail fresh = detail(c, context, identifier(expected.id()));
                if (!fresh.statusIssue().isBlank())
                    throw new IllegalArgumentException(fresh.statusIssue());
                // expected carries the status the caller saw, and change throws CONFLICT if fresh
                // no longer matches it.
                LocalOrderStatus.change(new LocalChanges(c, operation,
                    clock.instant()), Long.parseLong(
                        context.store().id()), Long.parseLong(
                        authority.workspace().actorId()), expected,
                    fresh.order(), target);
                return request;
            });
        // Loads the detail again in a new transaction, so the caller gets the updated order.
        return detail(expected.id());
    }

    @Override
    public String notificationIssue()
    {
        return "Email and SMS delivery require Cloud access. You can print "
            + "the saved receipt here.";
    }

    @Override
    public List<Choice> platforms()
    {
        return List.of(new Choice("desktop", "Desktop"),
            new Choice("web", "Web"), new Choice("mobile", "Mobile"));
    }

    @Override
    public JsonNode resend(OrderRecord expected, boolean email, boolean sms,
                           String key) throws Exception
    {
        // Loads the detail first, so an unavailable or inaccessible order reports that error
        // instead of the notification message.
        detail(expected.id());
        throw new IllegalArgumentException(notificationIssue());
    }

    /**
     * Accepts any positive or negative id. Zero and non-numeric text such as "0" or "abc" end in
     * the same IllegalArgumentException.
     */
    private static long identifier(String value)
    {
        try
        {
            long id = Long.parseLong(value);
            if (id != 0) return id;
        }
        catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Enter a valid order or filter ID.");
    }
}
