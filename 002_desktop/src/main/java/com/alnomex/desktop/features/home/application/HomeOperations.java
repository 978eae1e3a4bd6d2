/*
 * Declares the home-screen contract: a currency filter list, recent orders, a paged list of
 * turnaround-tracked orders and a sales summary, with Context pairing a store with its access
 * policy.
 */
package com.alnomex.desktop.features.home.application;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.home.model.SalesOverview;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;

import java.util.List;

/** Fetches and assembles the store home view. */
public interface HomeOperations {
    record Context(StoreProfile store, AccessPolicy access) {}
    record Pending(List<MonitoredOrder> orders, long total, int page, int pages) {
        public Pending { orders = List.copyOf(orders); }
    }

    List<String> currencies();

    /**
     * Passes the literal "all", which LocalHome treats as no currency filter.
     */
    default List<OrderRecord> recent() throws Exception {
        return recent("all");
    }

    List<OrderRecord> recent(String currency) throws Exception;

    Pending pending(int page, int size) throws Exception;

    SalesOverview overview() throws Exception;
}
