package com.alnomex.desktop;

import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.sales.local.LocalSales;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;

import java.util.List;
import java.util.function.Predicate;

/**
 * Builds print snapshots for orders of an offline store from its own database. Offline stores
 * keep no bank accounts and have no web document.
 */
final class LocalOrderPrintSource implements OrderPrintSource {
    private final LocalSales sales;
    private final LocalReceiptData receipts;

    LocalOrderPrintSource(LocalSales sales, StoreDatabase database, LocalAuthority authority) {
        this(sales, database, authority, AccessPolicy::salesHistory);
    }

    LocalOrderPrintSource(LocalSales sales, StoreDatabase database, LocalAuthority authority,
            Predicate<AccessPolicy> permission) {
        this.sales = sales;
        this.receipts = new LocalReceiptData(database, authority, permission);
    }

    @Override
    public Snapshot load(String orderId) throws Exception {
        OrderRecord order = current(orderId);
        LocalReceiptData.Snapshot settings = receipts.load();
        return new Snapshot(order, receipts.branding(settings), settings.values(), List.of(), "");
    }

    @Override
    public OrderRecord current(String orderId) throws Exception {
        return sales.detail(orderId).order();
    }

    @Override
    public boolean webDocumentAvailable() {
        return false;
    }
}
