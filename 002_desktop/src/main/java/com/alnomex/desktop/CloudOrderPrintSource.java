/*
 * Builds print snapshots for orders from the cloud sales history. Each snapshot combines the
 * order, receipt branding for its store, the invoice configuration and, for invoices only, the
 * store's bank accounts. Lookup by id reads the stored order detail, while lookup by record uses
 * the preview order and context; receipts never load bank accounts.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.infrastructure.http.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class CloudOrderPrintSource implements OrderPrintSource {
    private final SalesHistoryService sales;

    CloudOrderPrintSource(SalesHistoryService sales) {
        this.sales = sales;
    }

    @Override
    public Snapshot load(String orderId) throws Exception {
        SalesHistoryService.Detail detail = sales.readDetail(orderId);
        return snapshot(detail.order(), detail.context().store());
    }

    @Override
    public Snapshot load(OrderRecord order) throws Exception {
        SessionAccess.Context cloud = sales.previewContext(order);
        return snapshot(sales.previewOrder(order), cloud.store());
    }

    @Override
    public Snapshot loadReceipt(OrderRecord order) throws Exception {
        SessionAccess.Context cloud = sales.previewContext(order);
        return snapshot(sales.previewOrder(order), cloud.store(), false);
    }

    private Snapshot snapshot(OrderRecord order, CloudStore store) throws Exception {
        return snapshot(order, store, true);
    }

    private Snapshot snapshot(
            OrderRecord order,
            CloudStore store,
            boolean includeBanks) throws Exception {
        JsonNode configurationValue = sales.api.invoiceConfig(store);
        ArrayList<JsonNode> bankValues = new ArrayList<>();
        String bankIssue = "";
        // Banks are fetched only when allowed and the document type is INVOICE. A 401 is rethrown
        // so an expired session still surfaces, while any other API or I/O failure keeps the
        // snapshot and records a retry message; an empty `bankIssue` means no problem.
        if (includeBanks && order.documentType().equals("INVOICE")) {
            try {
                sales.api.banks(store).forEach(bankValues::add);
            } catch (ApiException error) {
                if (error.status == 401) {
                    throw error;
                }
                bankIssue = "Bank accounts could not be loaded. Reopen Print to retry.";
            } catch (IOException error) {
                bankIssue = "Bank accounts could not be loaded. Reopen Print to retry.";
            }
        }
        // `List.copyOf` hands the snapshot an unmodifiable list of the bank accounts collected.
        return new Snapshot(
                order,
                CloudReceiptConfig.branding(store),
                configurationValue,
                List.copyOf(bankValues),
                bankIssue);
    }

    /**
     * `current` uses `sales.detail` and `currentReceipt` uses `sales.readDetail`, so the two can
     * differ in how the order is fetched.
     */
    @Override
    public OrderRecord current(String orderId) throws Exception {
        return sales.detail(orderId).order();
    }

    @Override
    public OrderRecord currentReceipt(String orderId) throws Exception {
        return sales.readDetail(orderId).order();
    }

    /**
     * Always true for the cloud source.
     */
    @Override
    public boolean webDocumentAvailable() {
        return true;
    }
}
