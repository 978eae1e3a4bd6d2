package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Reads dining session payloads and prepares their labels for display.
final class DiningSessionPresentation {
    private static final String PREFIX = "retail.diningSessionPresentation.";

    /// Utility type; constructing instances would have no state or behavior.
    private DiningSessionPresentation() {
    }

    /// Returns the first non-null value among tolerated API aliases.
    static JsonNode value(final JsonNode row, final String... keys) {
        // Keys are tried in order, and the first present, non-null one wins. For example, with
        // "balance" null and "total_balance" 5, value(row, "balance", "total_balance") gives 5. If
        // no key matches, a NullNode is returned.
        for (String key : keys) {
            if (row.hasNonNull(key)) {
                return row.path(key);
            }
        }
        return Json.MAPPER.nullNode();
    }

    /// Literal text from the first available alias.
    static String text(final JsonNode row, final String... keys) {
        // A NullNode yields "", and numeric values come back as their text.
        return value(row, keys).asText("");
    }

    /// Builds a localized table label, preserving either part when only one is present.
    static UiText tableText(final JsonNode session) {
        // The nested table object is tried first, then the top-level table_name or table_no. Name
        // only gives the bare name, number only gives the numbered label, both give the named
        // label, and neither gives "not recorded".
        String name = text(session.path("table"), "name");
        String number = text(session.path("table"), "table_no", "tableNumber");
        if (name.isBlank()) {
            name = text(session, "table_name");
        }
        if (number.isBlank()) {
            number = text(session, "table_no");
        }
        return name.isBlank() ? number.isBlank()
                ? ui("tableNotRecorded")
                : ui("table.42dfbb83", Map.of("value1", number))
                : number.isBlank() ? UiText.literal(name)
                : ui("namedTable", Map.of("value1", name, "value2", number));
    }

    /// Builds a localized table label at the UI presentation boundary.
    static String table(final JsonNode session) {
        return tableText(session).render();
    }

    /// Person name, or a not-recorded placeholder when missing.
    static UiText personText(final JsonNode person) {
        String name = OrderRecord.name(person, "");
        return name.isBlank()
                ? ui("notRecorded")
                : UiText.literal(name);
    }

    /// Person name at the rendering boundary.
    static String person(final JsonNode person) {
        return personText(person).render();
    }

    /// Title-cased session status, with ACTIVE shown as running.
    static UiText statusText(final JsonNode row) {
        // ACTIVE is matched case-insensitively. A missing status passes "" to titleText.
        return "ACTIVE".equalsIgnoreCase(text(row, "status")) ? ui("running") : OrderRecord.titleText(text(row, "status"));
    }

    /// Status presentation at the rendering boundary.
    static String status(final JsonNode row) {
        return statusText(row).render();
    }

    /// Readable timestamp.
    static String date(final JsonNode row, final String... fields) {
        return DisplayDates.dateTime(value(row, fields));
    }

    /// Currency used by amounts in one session or one dependent order.
    static String currency(final JsonNode row, final String fallback) {
        String code = Money.currency(row);
        return code.isBlank()
                ? fallback
                : code;
    }

    /// True when the session's orders use more than one currency.
    static boolean mixed(final JsonNode session, final String fallback) {
        // Orders without a currency count as the session's currency, or the fallback. An empty
        // order list is never mixed.
        Set<String> currencies = new HashSet<>();
        String base = currency(session, fallback);
        for (JsonNode order : session.path("orders")) {
            currencies.add(currency(order, base));
        }
        return currencies.size() > 1;
    }

    /// Best known currency for session-level totals.
    static String sessionCurrency(final JsonNode session, final String fallback) {
        // Unlike mixed, this takes the session's own code, then the first order that has one, and
        // only then the fallback.
        String explicit = Money.currency(session);
        if (!explicit.isBlank()) {
            return explicit;
        }
        for (JsonNode order : session.path("orders")) {
            String code = Money.currency(order);
            if (!code.isBlank()) {
                return code;
            }
        }
        return fallback;
    }

    /// Formatted amount, or a not-recorded placeholder when missing.
    static UiText amountText(final JsonNode row, final String currency, final String... fields) {
        // Only a missing or non-numeric amount shows "not recorded". Zero is formatted normally.
        BigDecimal n = Json.number(value(row, fields));
        return n == null
                ? ui("notRecorded")
                : UiText.literal(Money.format(n, currency));
    }

    /// Formatted amount at the rendering boundary.
    static String amount(final JsonNode row, final String currency, final String... fields) {
        return amountText(row, currency, fields).render();
    }

    /// Explicit order count when available, then the size of the loaded orders.
    static UiText orderCountText(final JsonNode session) {
        // An explicit numeric count wins even when orders are loaded. asInt truncates, and 1 is
        // the only singular, so 0 uses the plural key.
        JsonNode count = value(session, "orders_count", "order_count", "total_orders");
        if (count.isNumber()) {
            return ui(
                    count.asInt() == 1 ? "orderCount" : "orderCounts",
                    Map.of("value1", count.asInt())
            );
        }
        if (session.path("orders").isArray()) {
            int size = session.path("orders").size();
            return ui(
                    size == 1 ? "orderCount" : "orderCounts",
                    Map.of("value1", size)
            );
        }
        return ui("openToViewOrders");
    }

    /// Order-count presentation at the rendering boundary.
    static String orderCount(final JsonNode session) {
        return orderCountText(session).render();
    }

    /// Payment state label for one dining order.
    static UiText paymentText(final JsonNode order) {
        String state = text(order, "status").toUpperCase(Locale.ROOT);
        // Cancelled, deleted and returned orders show their status whatever the balance. The
        // status is uppercased with ROOT, so "cancelled" matches too.
        if (Set.of("CANCELLED", "DELETED", "RETURNED").contains(state)) {
            return OrderRecord.titleText(state);
        }
        BigDecimal balance = Json.number(value(order, "balance", "total_balance"));
        if (balance == null) {
            return ui("paymentNotRecorded");
        }
        // A negative balance is credit and zero means nothing due. A positive balance is part-paid
        // if the paid amount is above zero, otherwise outstanding. For example, balance 20 with
        // paid 5 is part-paid.
        if (balance.signum() < 0) {
            return ui("creditBalance");
        }
        if (balance.signum() == 0) {
            return ui("noBalanceDue");
        }
        BigDecimal paid = Json.number(value(order, "total_paid", "paid"));
        return ui(paid != null && paid.signum() > 0 ? "partPaid" : "outstanding");
    }

    /// Payment label at the rendering boundary.
    static String payment(final JsonNode order) {
        return paymentText(order).render();
    }

    /// Human reference for one dependent order.
    static UiText referenceText(final JsonNode order) {
        String ref = text(order, "reference");
        return ref.isBlank()
                ? ui("order", Map.of("value1", text(order, "id")))
                : UiText.literal(ref);
    }

    /// Human reference at the rendering boundary.
    static String reference(final JsonNode order) {
        return referenceText(order).render();
    }

    /// Product and variant text for one order line.
    static UiText itemNameText(final JsonNode item) {
        String name = text(item, "product_name", "name");
        if (name.isBlank()) {
            name = text(item.path("product"), "name");
        }
        String variant = OrderRecord.variant(item);
        UiText base = name.isBlank()
                ? ui("itemNameNotRecorded")
                : UiText.literal(name);
        return variant.isBlank() ? base : ui(
                "itemVariant",
                Map.of("value1", base, "value2", variant)
        );
    }

    /// Product and variant at the rendering boundary.
    static String itemName(final JsonNode item) {
        return itemNameText(item).render();
    }

    /// Quantity, or "?" when missing.
    static String quantity(final JsonNode item) {
        // The quantity is shown as supplied, with no number formatting.
        String qty = text(item, "sold_quantity", "qty", "quantity");
        return qty.isBlank()
                ? "?"
                : qty;
    }

    /// Preview of at most two item lines plus a count of the remaining items.
    static UiText itemPreviewText(final JsonNode order) {
        // A missing or non-array items field is told apart from an empty list.
        if (!order.path("items").isArray()) {
            return ui("itemDetailsNotSupplied");
        }
        if (order.path("items").isEmpty()) {
            return ui("noItemsRecorded");
        }
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode item : order.path("items")) {
            if (items.size() == 2) {
                break;
            }
            items.add(item);
        }
        // For example, 5 items show the first two with a count of 3 more. Exactly 2 items use the
        // plain two-line key.
        int rest = order.path("items").size() - items.size();
        if (items.size() == 1) {
            return ui(
                    rest > 0 ? "itemPreviewOneMore" : "itemPreviewOne",
                    Map.of("value1", quantity(items.get(0)), "value2", itemNameText(items.get(0)), "value3", rest)
            );
        }
        return ui(
                rest > 0 ? "itemPreviewTwoMore" : "itemPreviewTwo",
                Map.of("value1", quantity(items.get(0)), "value2", itemNameText(items.get(0)), "value3", quantity(items.get(1)), "value4", itemNameText(items.get(1)), "value5", rest)
        );
    }

    /// Item preview at the rendering boundary.
    static String itemPreview(final JsonNode order) {
        return itemPreviewText(order).render();
    }

    /// Lowercase search text from the session id, table label, server and customer names.
    static String searchable(final JsonNode session) {
        // The table and person parts are rendered in the current UI language, so the search text
        // follows the language. Lowercasing uses ROOT.
        return (text(session, "id") + " " + table(session)
                + " " + person(session.path("server")) + " " + person(session.path("customer"))).toLowerCase(Locale.ROOT);
    }

    private static UiText ui(final String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(final String suffix, final Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
