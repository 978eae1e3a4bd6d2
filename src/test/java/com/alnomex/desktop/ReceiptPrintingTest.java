/*
 * Lays out an order's JSON as receipt rows and page images on a given roll with SaleReceipt, then
 * prints the pages through LabelPrinting into a PostScript spool. It also checks that an unpaid
 * requisition slip is refused once any money was taken, and that receipts refuse label-sized
 * stock.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Test;

class ReceiptPrintingTest {
    private static final CloudStore STORE = new CloudStore("42", "Corner Shop", "NGN", "corner", "retail", "", "token");

    /**
     * Builds a 1,700 order from 2 × 600 plus 1 × 500, with balance 1,700 minus paid: order(0) is
     * unpaid, order(500) partly paid and order(1_700) fully paid.
     */
    private static ObjectNode order(int paid) {
        ObjectNode order = Json.MAPPER.createObjectNode().put("id", "1001").put("reference", "A-1001")
                .put("order_date", "2026-12-01T10:15:00Z").put("currency_code", "NGN")
                .put("subtotal", 1_700).put("total", 1_700).put("total_paid", paid).put("balance", 1_700 - paid);
        order.putArray("items").add(Json.MAPPER.createObjectNode().put("product_name", "Green tea")
                .put("qty", 2).put("price", 600)).add(Json.MAPPER.createObjectNode()
                .put("product_name", "Honey jar").put("qty", 1).put("price", 500));
        return order;
    }

    @Test
    void savedSaleIsLaidOutOnTheReceiptRollAndPrintedPageByPage() throws Exception {
        PrinterSettings roll = new PrinterSettings(80, 100, 203, false, 0, 0);
        // Locale.ENGLISH fixes the number format that the checks below rely on, such as
        // "1,200.00".
        SaleReceipt.Document receipt = SaleReceipt.render(order(1_700), CloudReceiptConfig.branding(STORE),
                Json.MAPPER.createObjectNode(), roll, 40, 24_000_000L, Locale.ENGLISH);
        List<String> rows = receipt.rows().stream().map(SaleReceipt.Row::text).toList();
        assertEquals("Corner Shop", rows.get(0));
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("Green tea")));
        // 2 × 600 gives the 1,200.00 line total; the row list is the failure message.
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("2 × ") && row.endsWith("1,200.00")), rows.toString());
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("Total") && row.endsWith("1,700.00")), rows.toString());
        assertEquals("A-1001", receipt.reference());
        // The first page's width follows from the roll settings and changes if they change.
        assertEquals(639, receipt.pages().get(0).getWidth());

        ByteArrayOutputStream spool = new ByteArrayOutputStream();
        PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(spool);
        LabelPrinting printing = new LabelPrinting(() -> new PrintService[]{printer}, PrinterJob::getPrinterJob);
        // The receipt goes to the first discovered printer, which is the spool-backed service.
        LabelPrinting.Outcome outcome = printing.printReceipt(printing.discover().get(0), receipt);
        assertFalse(outcome.cancelled(), outcome.message());
        String postscript = spool.toString(StandardCharsets.ISO_8859_1);
        // Each rendered page adds one "%%Page:" marker, so the counts must be equal.
        assertEquals(receipt.pages().size(), postscript.split("%%Page:", -1).length - 1);
    }

    @Test
    void unpaidSlipIsRefusedOnceMoneyWasTakenAndReceiptsNeedARoll() {
        PrinterSettings roll = new PrinterSettings(80, 100, 203, false, 0, 0);
        var branding = CloudReceiptConfig.branding(STORE);
        // renderRequisition takes no locale, so it runs inside AppLocale.withLocale, and
        // lowercasing the rows makes the heading check ignore case.
        assertTrue(AppLocale.withLocale(Locale.ENGLISH, () -> SaleReceipt.renderRequisition(order(0), branding,
                Json.MAPPER.createObjectNode(), roll, 40, 24_000_000L)).rows().stream()
                .anyMatch(row -> row.text().toLowerCase(Locale.ROOT).startsWith("order requisition")));
        // Taking 500 of the 1,700 is enough for the requisition to be refused.
        assertThrows(IllegalArgumentException.class, () -> SaleReceipt.renderRequisition(order(500), branding,
                Json.MAPPER.createObjectNode(), roll, 40, 24_000_000L));
        // Label-sized stock is refused for receipts, checked here through the shorter render
        // overload.
        assertThrows(IllegalArgumentException.class, () -> SaleReceipt.render(order(1_700), STORE,
                Json.MAPPER.createObjectNode(), new PrinterSettings(50, 30, 203, false, 0, 0)));
    }
}
