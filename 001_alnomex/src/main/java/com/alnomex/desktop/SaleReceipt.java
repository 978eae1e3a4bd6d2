/*
 * Turns a saved order, or a dining session's rounds, into a printable roll receipt made of page
 * images plus a flat list of text rows. Each entry point resolves a supported locale and runs the
 * rendering inside AppLocale.withLocale, so every ui() lookup uses that one locale. The shorter
 * overloads fill in store branding, the default limits and the current locale. renderLocalized
 * validates the paper and the order, hands layout to OrderDocument.receipt and flattens its lines
 * into Row records. A dining session is first merged into one synthetic order JSON and then takes
 * the same path.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SaleReceipt {
    private static final String PREFIX = "desktop.saleReceipt.";

    /**
     * One printed text line; the left and right parts of a layout line are joined into the single
     * text field.
     */
    record Row(String text, boolean bold, boolean center) {}

    /**
     * The locale stored here is the one the text was actually rendered in, after narrowing to a
     * supported locale.
     */
    record Document(List<BufferedImage> pages, PrinterSettings settings, String reference,
            List<Row> rows, Locale locale) {}

    /**
     * Default limits of 40 pages and 24,000,000 pixels are passed through unchanged to
     * OrderDocument.receipt.
     */
    static Document render(JsonNode order, CloudStore store, JsonNode config, PrinterSettings settings) {
        return render(order, store, config, settings, 40, 24_000_000L);
    }
    static Document render(JsonNode order, CloudStore store, JsonNode config, PrinterSettings settings,
            int maxPages, long maxPixels) {
        return render(order, CloudReceiptConfig.branding(store), config, settings, maxPages, maxPixels);
    }
    static Document render(JsonNode order, ReceiptBranding branding, JsonNode config,
            PrinterSettings settings, int maxPages, long maxPixels) {
        return render(order, branding, config, settings, maxPages, maxPixels, AppLocale.locale());
    }
    static Document render(JsonNode order, ReceiptBranding branding, JsonNode config,
            PrinterSettings settings, int maxPages, long maxPixels, Locale locale) {
        // The locale is narrowed once and reused for both the text lookups and the returned
        // Document, so the two always agree.
        Locale frozen = AppLocale.supported(locale);
        return AppLocale.withLocale(frozen, () -> renderLocalized(
                order, branding, config, settings, maxPages, maxPixels, null, frozen));
    }

    static Document renderRequisition(JsonNode order, ReceiptBranding branding, JsonNode config,
            PrinterSettings settings, int maxPages, long maxPixels) {
        Locale frozen = AppLocale.supported(AppLocale.locale());
        return AppLocale.withLocale(frozen, () -> {
            // Called inside withLocale so the rejection messages come out in the same frozen
            // locale as the slip.
            requireUnpaid(order);
            return renderLocalized(order, branding, config, settings, maxPages, maxPixels,
                    "ORDER REQUISITION — NOT PAID — NOT A RECEIPT", frozen);
        });
    }

    /**
     * Passes only when total_paid is a number equal to zero and every manual and online payment
     * amount is zero; signum ignores scale, so 0.00 passes, while a null from Json.number counts
     * as paid and is rejected.
     */
    static void requireUnpaid(JsonNode order) {
        BigDecimal paid = Json.number(order.path("total_paid"));
        if (paid == null || paid.signum() != 0) {
            throw new IllegalArgumentException(ui("anUnpaidOrderSlipIsUnavailableBecausePaymentStatusIs"));
        }
        for (String field : List.of("manual_payments", "online_payments")) {
            for (JsonNode payment : order.path(field)) {
                BigDecimal amount = Json.number(payment.path("amount"));
                if (amount == null || amount.signum() != 0) {
                    throw new IllegalArgumentException(ui("thisOrderHasPaymentEntriesRefreshItBeforeRequestingAn"));
                }
            }
        }
    }

    private static Document renderLocalized(JsonNode order, ReceiptBranding branding, JsonNode config,
            PrinterSettings settings, int maxPages, long maxPixels, String title, Locale locale) {
        // Rolls narrower than 58 mm or shorter than 80 mm are refused before any rendering work
        // starts.
        if (settings.widthMm() < 58 || settings.heightMm() < 80) {
            throw new IllegalArgumentException(ui("chooseA58Or80MmReceiptProfileWithA"));
        }
        // A receipt needs a non-empty items array and a numeric total; anything less is rejected
        // here rather than rendered partially.
        if (!order.path("items").isArray() || order.path("items").isEmpty()
                || !order.path("total").isNumber()) {
            throw new IllegalArgumentException(ui("thisSavedOrderDoesNotContainCompleteReceiptDetailsUse"));
        }
        // The paper is a roll as wide as the printer profile; the remaining Options fields are
        // left null, false and empty.
        OrderDocument.Options options = new OrderDocument.Options(
                OrderDocument.Paper.roll(settings, settings.widthMm()), null, false, List.of());
        OrderDocument.Document document = OrderDocument.receipt(
                new OrderRecord(order), branding, config, options, maxPages, maxPixels, title);
        // A line with left "Total" and right "12.00" becomes "Total   12.00"; a blank right part
        // leaves just the left text.
        return new Document(document.pages(), settings, document.reference(),
                document.lines().stream().map(line -> new Row(
                        line.left() + (line.right().isBlank() ? "" : "   " + line.right()),
                        line.bold(), line.center())).toList(), locale);
    }

    static Document renderDining(JsonNode session, CloudStore store, JsonNode config,
            PrinterSettings settings) {
        return renderDining(session, CloudReceiptConfig.branding(store), config, settings,
                store.currency());
    }
    static Document renderDining(JsonNode session, ReceiptBranding branding, JsonNode config,
            PrinterSettings settings, String currency) {
        return renderDining(session, branding, config, settings, currency, 40, 24_000_000L);
    }
    static Document renderDining(JsonNode session, ReceiptBranding branding, JsonNode config,
            PrinterSettings settings, String currency, int maxPages, long maxPixels) {
        Locale frozen = AppLocale.supported(AppLocale.locale());
        return AppLocale.withLocale(frozen, () -> renderDiningLocalized(
                session, branding, config, settings, currency, maxPages, maxPixels, frozen));
    }

    private static Document renderDiningLocalized(JsonNode session, ReceiptBranding branding,
            JsonNode config, PrinterSettings settings, String currency, int maxPages,
            long maxPixels, Locale locale) {
        ObjectNode order = Json.MAPPER.createObjectNode()
                .put("reference", ui("dining", Map.of(
                        "value1", session.path("id").asText(),
                        "value2", DiningService.table(session.path("table")))))
                .put("currency_code", currency);
        // A finished session is dated by end_time; while end_time is null the start_time is used
        // instead.
        order.set("order_date", session.hasNonNull("end_time")
                ? session.path("end_time") : session.path("start_time"));
        order.set("customer", session.path("customer"));
        order.set("staff", session.path("server"));
        ArrayNode items = order.putArray("items");
        BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO, balance = BigDecimal.ZERO;
        BigDecimal vat = BigDecimal.ZERO, discount = BigDecimal.ZERO, delivery = BigDecimal.ZERO;
        // Items from every round are appended in round order and the money fields are summed; a
        // field missing from a round adds zero.
        for (JsonNode round : session.path("orders")) {
            for (JsonNode item : round.path("items")) items.add(item);
            total = total.add(first(round, "total", "total_amount"));
            paid = paid.add(first(round, "total_paid", "paid"));
            balance = balance.add(first(round, "balance", "total_balance"));
            vat = vat.add(number(round, "vat"));
            discount = discount.add(number(round, "total_discount"));
            delivery = delivery.add(number(round, "delivery_charge"));
        }
        // Subtotal is derived backwards from the totals: total 110, vat 10, discount 5, delivery
        // 15 gives 110 − 10 + 5 − 15 = 90.
        order.put("total", total).put("total_paid", paid).put("balance", balance)
                .put("vat", vat).put("total_discount", discount).put("delivery_charge", delivery)
                .put("subtotal", total.subtract(vat).add(discount).subtract(delivery));
        // The layout config is deep-copied so setting the custom header title does not change the
        // caller's config; a non-object config becomes an empty object.
        ObjectNode layout = config.isObject() ? ((ObjectNode) config).deepCopy() : Json.MAPPER.createObjectNode();
        // An ACTIVE session also gets its bill title passed as the document title; a closed one
        // passes null and only shows the dining receipt header.
        boolean active = "ACTIVE".equals(session.path("status").asText());
        String title = ui(active ? "tableBillNotAPaymentReceipt" : "diningReceipt");
        layout.put("header_show_custom_title", true).put("header_custom_title", title);
        return renderLocalized(order, branding, layout, settings, maxPages, maxPixels,
                active ? title : null, locale);
    }

    /**
     * Reads the first field, falls back to the second, and returns zero when neither yields a
     * number.
     */
    private static BigDecimal first(JsonNode node, String one, String two) {
        BigDecimal value = Json.number(node.path(one));
        if (value == null) value = Json.number(node.path(two));
        return value == null ? BigDecimal.ZERO : value;
    }
    private static BigDecimal number(JsonNode node, String field) {
        BigDecimal value = Json.number(node.path(field)); return value == null ? BigDecimal.ZERO : value;
    }
    private static String ui(String suffix) {
        return UiText.key(PREFIX + suffix).render();
    }
    private static String ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values).render();
    }
}
