/*
 * Serves the home screen's order data for a cloud store through the API client's marketplace order
 * endpoints. The store and access policy sit in one volatile snapshot that runtimeContext
 * replaces, and each method reads it once, so a swap affects only later calls. Order lists must
 * come back with an array under "content"; otherwise the call fails with an IOException. The sales
 * overview needs a verified access policy and is delegated to the API client.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.home.model.SalesOverview;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class HomeOrdersService implements HomeOperations {
    private final AlnoMexApi api;
    /** Store and access policy, replaced together as one snapshot. */
    private volatile SessionAccess.Context context;

    HomeOrdersService(AlnoMexApi api, CloudStore store) {
        // Builds with no access policy, so overview always fails until runtimeContext supplies
        // one.
        this(api, store, null);
    }

    HomeOrdersService(AlnoMexApi api, CloudStore store, AccessPolicy access) {
        this.api = api;
        this.context = new SessionAccess.Context(store, access);
    }

    void runtimeContext(SessionAccess.Context next) {
        // One volatile write replaces store and policy together; there is no null check.
        this.context = next;
    }

    @Override
    public List<String> currencies() {
        CloudStore current = context.store();
        // USD is offered as a third choice only when the store context flags it as activated and
        // the store currency is not already USD; for example, a EUR store with the flag gets ["All
        // currencies", "EUR", "USD"].
        return current.context().path("usd_activated").asBoolean()
                && !current.currency().equals("USD")
                        ? List.of("All currencies", current.currency(), "USD")
                        : List.of("All currencies", current.currency());
    }

    @Override
    public List<OrderRecord> recent() throws Exception {
        // Uses "all" as the currency code, meaning no currency filter.
        return recent("all");
    }

    @Override
    public List<OrderRecord> recent(String currencyCode) throws Exception {
        // Always asks for the first page of ten orders; the currency code is escaped with
        // ProductService.q.
        JsonNode data = read("?currencyCode=" + ProductService.q(currencyCode)
                + "&page=0&size=10");
        var values = new ArrayList<OrderRecord>();
        for (JsonNode value : data.path("content")) {
            values.add(new OrderRecord(value));
        }
        return List.copyOf(values);
    }

    @Override
    public HomeOperations.Pending pending(int requestedPage, int requestedSize) throws Exception {
        // Clamps the request: a negative page becomes 0 and the size is kept within 1 to 100, so
        // 500 becomes 100 and 0 becomes 1.
        int page = Math.max(0, requestedPage);
        int size = Math.max(1, Math.min(100, requestedSize));
        var data = read("/monitored?page=" + page + "&size=" + size);
        var values = new ArrayList<MonitoredOrder>();
        for (var value : data.path("content")) {
            // Entries with a blank id are skipped and not counted in the fallback total.
            if (!Json.text(value, "id").isBlank()) {
                values.add(MonitoredOrder.from(value));
            }
        }
        // Fallbacks when a field is missing: the total becomes the number of orders kept, the page
        // becomes the requested value before clamping, and total pages becomes 1.
        return new HomeOperations.Pending(
                List.copyOf(values),
                data.path("total_elements").asLong(values.size()),
                data.path("current_page").asInt(requestedPage),
                data.path("total_pages").asInt(1));
    }

    @Override
    public SalesOverview overview() throws Exception {
        // Taken once so the store and access policy come from the same snapshot.
        var current = context;
        if (current.access() == null) {
            throw new IOException("Your store role could not be verified.");
        }
        return api.salesOverview(current.store(), current.access());
    }

    /**
     * Appends the given suffix to the store's orders path, sends a GET with the store token, and
     * returns the "data" node.
     */
    private JsonNode read(String pathAndQuery) throws Exception {
        CloudStore current = context.store();
        JsonNode data = api.request("GET",
                "/marketplace/v1/stores/" + ProductService.q(current.id())
                        + "/orders" + pathAndQuery,
                current.token(), null, null).path("data");
        if (!data.path("content").isArray()) {
            throw new IOException("The order list could not be read. Please refresh.");
        }
        return data;
    }
}
