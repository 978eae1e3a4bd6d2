/*
 * Runs Offline Retail checkout against the local store database. Reads go to LocalRetailQueries,
 * and sale submission and recovery go to LocalRetailSales. Product, customer and register writes
 * run here through saved intents, so an interrupted write can be resumed. A checkout snapshot
 * feeds banks, discounts and preview; it is published by initialize and refreshContext and
 * reloaded when submit reports a review change, and until it exists preview refuses to run.
 * Customers and service staff chosen during checkout are cached by id so preview can resolve them,
 * products seen through lookups are cached for delivery estimates, and address, delivery and
 * pickup results stay cached until the next initialize.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.customers.local.LocalCustomerProfiles;
import com.alnomex.desktop.features.products.local.LocalQuickAdd;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.registers.local.LocalRegisters;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalIntents;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class LocalRetail implements RetailOperations {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    private final Clock clock;
    private final LocalRetailQueries queries;
    private final LocalRetailSales sales;
    /**
     * Null means checkout is still loading: preview rejects it, while banks and discounts fall
     * back to a live query.
     */
    private volatile LocalRetailQueries.CheckoutSnapshot checkout;
    /**
     * Keyed by customer or service staff id, each value holds the record under "customer", the
     * field preview reads; ids never selected resolve to an empty object.
     */
    private final Map<String, JsonNode> selectedCustomers = new ConcurrentHashMap<>();
    /**
     * Holds products returned by product lookups, keyed by id; deliveryEstimate reads only this
     * map, so products never loaded here are unknown to it.
     */
    private final Map<String, JsonNode> catalogue = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> addressCache = new ConcurrentHashMap<>();
    /**
     * These two caches are guarded by this object's monitor, unlike the concurrent maps; they stay
     * null until their first load or after initialize.
     */
    private JsonNode deliveryCache;
    private JsonNode pickupCache;

    public LocalRetail(StoreDatabase database, LocalAuthority authority, Clock clock) {
        this.database = database; this.authority = authority; this.clock = clock;
        queries = new LocalRetailQueries(database, authority, clock);
        sales = new LocalRetailSales(database, authority, clock);
    }

    public RetailContext context() throws Exception { return queries.context(); }
    @Override public List<CategoryRecord> categories() throws Exception { return queries.categories(); }
    @Override public JsonNode products(int page, String query) throws Exception { return products(page, query, ""); }
    @Override public JsonNode products(int page, String query, String categoryId) throws Exception {
        var result = queries.products(page, query, categoryId);
        // Integer-looking text such as "4005" or "-12" that finds nothing inside a category is
        // retried as an exact product lookup without the category filter, so a code search is not
        // hidden by that filter.
        if (!categoryId.isBlank() && result.path("content").isEmpty()
                && query.trim().matches("-?[0-9]+")) result = queries.exactProductPage(query.trim(), page);
        // Deep copies keep later edits to the returned page out of the catalogue.
        for (JsonNode product : result.path("content")) catalogue.put(product.path("id").asText(), product.deepCopy());
        return result;
    }
    @Override public Map<String, String> images(List<ProductCard> products) throws Exception { return queries.images(products); }
    @Override public JsonNode product(String id) throws Exception { var product = queries.product(id); catalogue.put(id, product.deepCopy()); return product; }
    @Override public JsonNode customers(String query) throws Exception { return queries.customers(query); }
    @Override public JsonNode banks() throws Exception {
        // Reading the volatile field once keeps the null check and the use on the same snapshot.
        var snapshot = checkout; return snapshot == null ? queries.banks() : snapshot.banks().deepCopy();
    }
    @Override public JsonNode discounts() throws Exception {
        var snapshot = checkout;
        return snapshot == null ? queries.discounts() : snapshot.discounts().deepCopy();
    }

    @Override
    public void initialize(RetailContext context, Sale restored) throws Exception {
        // Clearing under the same lock the load methods hold makes it wait for any load in
        // progress instead of racing it.
        synchronized (this) {
            addressCache.clear();
            deliveryCache = null;
            pickupCache = null;
        }
        var snapshot = queries.checkoutSnapshot();
        for (var line : restored.lines) product(line.item().productId());
        if (!restored.customerId.isBlank()) selectCustomer(restored.customerId);
        // Publishing last keeps preview rejecting until the restored products and customer are
        // cached; a failure above leaves the previous snapshot in place.
        checkout = snapshot;
    }

    @Override
    public RetailContext refreshContext(RetailContext current) throws Exception {
        // The current argument is not consulted: the whole checkout snapshot is reloaded and its
        // context returned.
        var snapshot = queries.checkoutSnapshot();
        checkout = snapshot;
        return snapshot.context();
    }

    @Override
    public void selectCustomer(String id) throws Exception {
        // Blank ids are ignored, which leaves a guest checkout to the snapshot's guest record.
        if (!id.isBlank()) selectedCustomers.put(id, queries.customerInfo(id));
    }

    @Override
    public JsonNode customerInfo(String id) {
        // Unknown ids yield an empty object rather than null.
        return selectedCustomers.getOrDefault(id, Json.MAPPER.createObjectNode()).deepCopy();
    }

    @Override
    public synchronized JsonNode loadCustomerAddresses(String id) throws Exception {
        // Being synchronized, concurrent calls for one id query once; the cache and each caller
        // get separate copies.
        var cached = addressCache.get(id);
        if (cached == null) {
            cached = queries.customerAddresses(id);
            addressCache.put(id, cached.deepCopy());
        }
        return cached.deepCopy();
    }

    @Override
    public synchronized JsonNode loadDeliveryOptions() throws Exception {
        if (deliveryCache == null) deliveryCache = queries.deliveryOptions();
        return deliveryCache.deepCopy();
    }

    @Override
    public synchronized JsonNode loadPickupOptions() throws Exception {
        if (pickupCache == null) pickupCache = queries.pickupOptions();
        return pickupCache.deepCopy();
    }

    @Override
    public JsonNode diningModule() throws Exception { return queries.diningModule(); }

    @Override
    public JsonNode serviceStaff(String query) throws Exception {
        JsonNode values = queries.serviceStaff(query);
        for (JsonNode staff : values) {
            String id = staff.path("id").asText();
            // Each listed staff member is wrapped as {"customer": staff}, so preview can resolve a
            // sale whose customerId is that staff id.
            selectedCustomers.put(id, Json.MAPPER.createObjectNode().set("customer", staff.deepCopy()));
        }
        return values;
    }

    @Override
    public JsonNode serviceStaffContext(String staffId) throws Exception {
        return queries.serviceStaffContext(staffId);
    }

    @Override
    public JsonNode serviceStaffStats(String staffId) throws Exception {
        return queries.serviceStaffStats(staffId);
    }

    @Override
    public JsonNode startDiningSession(JsonNode staff, JsonNode table, String notes) throws Exception {
        return queries.startDiningSession(staff, table, notes);
    }

    @Override
    public JsonNode diningTableLocations() throws Exception { return queries.diningTableLocations(); }

    @Override
    public JsonNode createDiningTable(ObjectNode table) throws Exception { return queries.createDiningTable(table); }

    @Override
    public JsonNode diningSessions() throws Exception { return queries.diningSessions(); }

    @Override
    public JsonNode diningSession(String id) throws Exception { return queries.diningSession(id); }

    /**
     * Offline checkout offers no shipping options.
     */
    @Override public JsonNode shippingOptions() { return Json.MAPPER.createArrayNode(); }

    @Override
    public BigDecimal deliveryEstimate(Sale sale, JsonNode provider) {
        return LocalCheckoutExtras.deliveryEstimate(sale, provider, catalogue);
    }

    @Override public Prepared preview(Sale requested) throws Exception {
        var snapshot = checkout;
        if (snapshot == null) {
            throw new IllegalStateException(
                    "Checkout details are still loading. Please try again shortly.");
        }
        Sale sale = requested.copy();
        // Service staff checkout uses the staff record carried on the sale, and a blank customer
        // id uses the snapshot guest. Any other id must first have been cached by selectCustomer,
        // serviceStaff, createCustomer or a review change; otherwise the lookup yields a missing
        // node and the check below asks for the customer again.
        JsonNode customer = sale.serviceStaffCheckout() ? sale.serviceStaff : sale.customerId.isBlank() ? snapshot.guest()
                : selectedCustomers.getOrDefault(sale.customerId, Json.MAPPER.createObjectNode()).path("customer");
        if (!customer.isObject()) throw new IllegalArgumentException("Select this customer again before checking out.");
        // Totals come from the snapshot's VAT settings, not from a fresh read of the store.
        var totals = LocalCheckoutAmounts.calculate(sale, snapshot.context().applyVat(), snapshot.context().vatRate()).totals();
        return new Prepared(snapshot.context(), sale, totals, customer.deepCopy(),
                snapshot.banks().deepCopy(), false, snapshot.evidence());
    }
    @Override public Prepared prepare(Sale sale) throws Exception { return queries.prepare(sale); }
    @Override public RecoveryRecord submit(Prepared prepared, List<Payment> payments) throws Exception {
        // On ReviewChanged the snapshot is reloaded and the latest sale's customer is cached again
        // so the next preview can resolve it, then the exception is rethrown to the caller.
        try { return sales.submit(prepared, payments); }
        catch (ReviewChanged changed) {
            checkout = queries.checkoutSnapshot();
            if (!changed.latest().sale().customerId.isBlank()) selectCustomer(changed.latest().sale().customerId);
            throw changed;
        }
    }
    @Override public RecoveryRecord resumeOrder() throws Exception { return sales.resume(); }
    @Override public void archiveOrder(RecoveryRecord command) throws Exception { sales.archive(command); }
    @Override public List<RecoveryRecord> receipts() throws Exception { return sales.receipts(); }

    @Override public synchronized RecoveryRecord createProduct(JsonNode request) throws Exception {
        // The saved product is read back through LocalRetailRows.product, so a product that is
        // inactive, not a physical item or not on the POS channel fails the command; being
        // INVALID, that failure clears the saved intent.
        return command(RecoveryRecord.Kind.PRODUCT, request, (changes, scope, auth, value) -> {
            String id = LocalQuickAdd.save(changes.connection, scope.storeId(), auth, changes.operationId,
                    Instant.parse(changes.now), value);
            return LocalRetailRows.product(changes.connection, scope, id);
        });
    }

    @Override public synchronized JsonNode createCustomer(ObjectNode request) throws Exception {
        // The customer is created against the store's POS channel id, and channel throws INVALID
        // unless exactly one such channel exists.
        JsonNode customer = command(RecoveryRecord.Kind.CUSTOMER, request, (changes, scope, auth, value) ->
                        LocalCustomerProfiles.createForCheckout(
                                changes, scope, auth, (ObjectNode) value,
                                LocalRetailRows.channel(changes.connection, scope).path("id").asLong()))
                .result();
        // Caching the new customer lets preview resolve it straight away.
        selectCustomer(customer.path("id").asText());
        return customer;
    }

    @Override public synchronized RetailContext openRegister(BigDecimal opening) throws Exception {
        return openRegister(opening, null, null);
    }

    @Override public synchronized RetailContext openRegister(BigDecimal opening,
            String outletId, String stationId) throws Exception {
        // compareTo ignores scale, so 12.5 and 12.50 compare equal; any amount that
        // LocalCheckoutAmounts.money changes is rejected, as are null and negative values.
        if (opening == null || opening.signum() < 0 || opening.compareTo(
                LocalCheckoutAmounts.money(opening)) != 0) {
            throw new IllegalArgumentException("Enter a valid opening cash amount with at most two decimal places.");
        }
        RetailContext current = queries.context();
        // An already open register is not opened again; any leftover saved register intent is
        // acknowledged and the context refreshed instead.
        if (current.activeRegister()) {
            acknowledge(RecoveryRecord.Kind.REGISTER);
            return refreshContext(current);
        }
        ObjectNode payload = Json.MAPPER.createObjectNode()
                .put("opening_float", opening);
        // Blank outlet and station ids are left out of the payload, and the write turns a missing
        // field into null.
        if (outletId != null && !outletId.isBlank()) payload.put("outlet_id", outletId);
        if (stationId != null && !stationId.isBlank()) payload.put("station_id", stationId);
        command(RecoveryRecord.Kind.REGISTER, payload, (changes, scope, auth, value) ->
                LocalRegisters.open(changes, scope,
                        auth, Json.number(value.path("opening_float")),
                        value.path("outlet_id").isMissingNode() ? null : value.path("outlet_id").asText(),
                        value.path("station_id").isMissingNode() ? null : value.path("station_id").asText()));
        // Unlike createProduct and createCustomer, this path acknowledges its intent as soon as
        // the write succeeds.
        acknowledge(RecoveryRecord.Kind.REGISTER);
        return refreshContext(current);
    }

    @Override public List<OutletChoice> outlets() throws Exception { return queries.outlets(); }

    @Override public RecoveryRecord pending(RecoveryRecord.Kind kind) throws Exception {
        // Orders keep their own recovery in LocalRetailSales; other kinds go through permission,
        // which rejects anything but PRODUCT, REGISTER and CUSTOMER.
        if (kind == RecoveryRecord.Kind.ORDER) return sales.pending();
        return record(intents(kind).pending());
    }

    @Override public void acknowledge(RecoveryRecord.Kind kind) throws Exception {
        if (kind == RecoveryRecord.Kind.ORDER) { sales.acknowledge(); return; }
        var intents = intents(kind); var saved = intents.pending();
        // Nothing happens when no intent is saved for the kind.
        if (saved != null) intents.acknowledge(saved.operationId());
    }

    /**
     * One write step run inside LocalCommands.once, given the connection-bound changes, the
     * account scope, the checked access and the saved request.
     */
    @FunctionalInterface private interface Write {
        JsonNode apply(LocalChanges changes, LocalAccountScope scope, AccessPolicy access, JsonNode request) throws Exception;
    }

    private RecoveryRecord command(RecoveryRecord.Kind kind, JsonNode requested, Write write) throws Exception {
        if (requested == null || !requested.isObject()) throw new IllegalArgumentException("Review the saved request before continuing.");
        // A pending intent is reused with its own id and saved request, so a retry after an
        // interruption replays the original request, and a newly supplied one is ignored until
        // that intent is cleared.
        var intents = intents(kind); var saved = intents.pending();
        if (saved == null) saved = intents.prepare(UUID.randomUUID().toString(), requested.deepCopy());
        LocalIntents.Intent local = saved;
        try {
            // The intent's operation id is passed both to LocalCommands and to LocalChanges, tying
            // the stored result to that intent; permission and the plan check are evaluated again
            // on the same connection before the write.
            JsonNode response = new LocalCommands(database).once(authority, permission(kind), kind.name(), local.operationId(), local.request(), c -> {
                AccessPolicy auth = authority.require(c, permission(kind), true);
                LocalAccountScope scope = LocalAccountScope.read(c, authority.workspace());
                LocalRetailQueries.checkPlan(LocalRetailRows.context(c, scope, auth, clock));
                return write.apply(new LocalChanges(c, local.operationId(), clock.instant()), scope, auth, local.request());
            });
            return record(new LocalIntents.Intent(local.operationId(), local.request(), response));
        } catch (IllegalArgumentException exception) {
            clearRejected(intents, local.operationId(), exception);
            throw exception;
        } catch (OperationException exception) {
            if (exception.reason() == OperationException.Reason.INVALID) {
                clearRejected(intents, local.operationId(), exception);
            }
            throw exception;
        }
    }

    /**
     * Clears only when the pending intent is still this operation and not complete, and attaches
     * any cleanup failure to the original exception instead of replacing it.
     */
    private static void clearRejected(LocalIntents intents, String operationId, Exception exception) {
        try {
            LocalIntents.Intent saved = intents.pending();
            if (saved != null && !saved.complete() && operationId.equals(saved.operationId())) {
                intents.acknowledge(operationId);
            }
        } catch (Exception cleanup) {
            exception.addSuppressed(cleanup);
        }
    }
    private LocalIntents intents(RecoveryRecord.Kind kind) {
        // Creates a fresh LocalIntents on each call, scoped by the kind's name and its permission.
        return new LocalIntents(database, authority, kind.name(), permission(kind));
    }
    private static Predicate<AccessPolicy> permission(RecoveryRecord.Kind kind) {
        return switch (kind) {
            case PRODUCT -> access -> access.retail() && access.quickAdd();
            case REGISTER, CUSTOMER -> AccessPolicy::retail;
            // Kinds other than PRODUCT, REGISTER and CUSTOMER, ORDER among them, are rejected
            // here; pending and acknowledge route ORDER to LocalRetailSales before reaching this.
            default -> throw new IllegalArgumentException("This operation is not part of Retail checkout.");
        };
    }
    private static RecoveryRecord record(LocalIntents.Intent saved) {
        // Request and result are copied so callers cannot alter the intent's JSON; the last field
        // is always empty here.
        return saved == null ? null : new RecoveryRecord(saved.operationId(), saved.request().deepCopy(),
                saved.result() == null ? null : saved.result().deepCopy(), saved.complete(), "");
    }
}
