/*
 * Wraps one dining session's JSON and reads its fields, accepting snake_case or camelCase keys for
 * the same value; snake_case wins when it is present and non-null. The JSON is deep-copied on the
 * way in and on every read of data(), so the record cannot change after it is built. Derived
 * readers supply display text such as table labels, names and a search string. currency() and the
 * amount readers feed the settlement checks, and fingerprint() gives a string that can be compared
 * to detect changes.
 */
package com.alnomex.desktop.features.dining.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record DiningSessionRecord(JsonNode data) {
    public DiningSessionRecord {
        data = data.deepCopy();
    }

    @Override
    public JsonNode data() {
        return data.deepCopy();
    }

    public String id() {
        return data.path("id").asText("");
    }

    public String status() {
        // The status is upper-cased, so "active" and "ACTIVE" both make active() true.
        return data.path("status").asText("").toUpperCase(Locale.ROOT);
    }

    public boolean active() {
        return "ACTIVE".equals(status());
    }

    public String note() {
        return data.path("note").asText("");
    }

    public String started() {
        return value("start_time", "startTime").asText("");
    }

    public String ended() {
        return value("end_time", "endTime").asText("");
    }

    public String server() {
        return person(data.path("server"));
    }

    public String customer() {
        return person(data.path("customer"));
    }

    public String tableNumber() {
        JsonNode t = data.path("table");
        // table_no is preferred. tableNumber is used only when table_no is missing, and an empty
        // string when neither exists.
        return t.path("table_no").asText(t.path("tableNumber").asText(""));
    }

    public String table() {
        String name = data.path("table").path("name").asText("");
        // When the table has no name, a label is built from its number, for example "Table 12", or
        // just "Table " when the number is missing as well.
        return name.isBlank() ? "Table " + tableNumber() : name;
    }

    /**
     * Returns a code only when the session code and every non-blank order code agree on a single
     * value. For example, session "NGN" with orders "NGN" and "NGN" gives "NGN". Adding an order
     * in "USD" gives two codes and an empty result. No codes at all also gives an empty result.
     */
    public String currency() {
        var code = value("currency_code", "currencyCode").asText("");
        Set<String> currencies = new HashSet<>();
        if (!code.isBlank()) currencies.add(code);
        for (var order : data.path("orders")) {
            var value = order.path("currency_code").asText("");
            if (!value.isBlank()) currencies.add(value);
        }
        return currencies.size() == 1 ? currencies.iterator().next() : "";
    }

    public BigDecimal total() {
        // The amount readers delegate parsing to Json.number. The settlement checks treat a null
        // result as an unavailable amount.
        return Json.number(value("total_amount", "totalAmount"));
    }

    public BigDecimal paid() {
        return Json.number(value("total_paid", "totalPaid"));
    }

    public BigDecimal balance() {
        return Json.number(value("total_balance", "totalBalance"));
    }

    public String itemCount() {
        // The raw text of the count is returned, or "Unavailable" when neither key is present.
        return value("total_items", "totalItems").asText("Unavailable");
    }

    public List<JsonNode> orders() {
        var result = new ArrayList<JsonNode>();
        // Each order is deep-copied into an unmodifiable list. When "orders" is missing or is not
        // a container, the loop adds nothing and the list is empty.
        for (var order : data.path("orders")) result.add(order.deepCopy());
        return List.copyOf(result);
    }

    public String searchable() {
        // The text is lower-cased for case-insensitive matching. Running sessions also match the
        // word "running".
        return (id() + " " + table() + " " + tableNumber() + " " + server() + " " + status() + " "
                + (active() ? "Running" : "")).toLowerCase(Locale.ROOT);
    }

    public String fingerprint() {
        // Only the listed keys go in, each under its own name with both spellings kept, so changes
        // to any other field do not change the fingerprint.
        ObjectNode result = Json.MAPPER.createObjectNode();
        for (var key : List.of("id", "status", "table", "server", "customer", "orders",
                "total_balance", "totalBalance", "total_amount", "totalAmount",
                "total_paid", "totalPaid", "currency_code", "currencyCode")) {
            result.set(key, data.path(key));
        }
        return result.toString();
    }

    private JsonNode value(String snake, String camel) {
        // hasNonNull makes an explicit JSON null under the snake_case key fall back to the
        // camelCase key.
        return data.hasNonNull(snake) ? data.path(snake) : data.path(camel);
    }

    public static String person(JsonNode node) {
        // The first and last names are joined and trimmed, so a node with only one name part still
        // yields that part. A missing node gives "Unavailable".
        var name = (node.path("first_name").asText("") + " " + node.path("last_name").asText(""))
                .trim();
        return name.isBlank() ? "Unavailable" : name;
    }
}
