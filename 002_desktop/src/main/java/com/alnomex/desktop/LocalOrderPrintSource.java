package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.retail.local.LocalRetailQueries;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Builds print snapshots for orders of an Offline store from its own database: the order, the
 * store's receipt branding and settings, and its bank accounts for invoices. Offline orders have no
 * public web page.
 */
final class LocalOrderPrintSource implements OrderPrintSource {
    private final SalesOperations sales;
    private final LocalReceiptData receipts;
    private final LocalRetailQueries banks;

    /** Printing from sales history needs sales history access. */
    LocalOrderPrintSource(SalesOperations sales, StoreDatabase database, LocalAuthority authority) {
        this(sales, database, authority, AccessPolicy::salesHistory);
    }

    LocalOrderPrintSource(SalesOperations sales, StoreDatabase database, LocalAuthority authority,
                          Predicate<AccessPolicy> permission) {
        this.sales = sales;
        this.receipts = new LocalReceiptData(database, authority, permission);
        this.banks = new LocalRetailQueries(database, authority, Clock.systemUTC());
    }

    @Override public Snapshot load(String orderId) throws Exception {
        OrderRecord order = current(orderId);
        LocalReceiptData.Snapshot receipt = receipts.load();
        List<JsonNode> accounts = new ArrayList<>();
        String bankIssue = "";
        // As in Cloud, only invoices list the bank accounts, and a failed read does not stop printing.
        if (order.documentType().equals("INVOICE")) {
            try {
                banks.banks().forEach(accounts::add);
            } catch (Exception unreadable) {
                bankIssue = "Bank accounts could not be loaded. Reopen Print to retry.";
            }
        }
        return new Snapshot(order, receipts.branding(receipt), receipt.values(), List.copyOf(accounts), bankIssue);
    }

    @Override public OrderRecord current(String orderId) throws Exception {
        return sales.detail(orderId).order();
    }

    @Override public boolean webDocumentAvailable() {
        return false;
    }
}
