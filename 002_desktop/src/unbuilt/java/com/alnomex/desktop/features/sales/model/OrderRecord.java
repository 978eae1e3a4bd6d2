/*
 * Wraps one order's JSON in a view that derives display text for sales screens: reference,
 * customer, payment state, document type, notices and contact details. The constructor deep-copies
 * the node so later edits to the caller's tree do not show here. Instance methods read fields
 * through the shared Json helpers. Static helpers format names, labels, money, dates and line
 * items for any node. Contact cleans placeholder values and decides whether email or SMS may be
 * sent.
 */
package com.alnomex.desktop.features.sales.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class OrderRecord {
    public final JsonNode data;
    public OrderRecord(JsonNode data) { this.data = data.deepCopy(); }
    public String id() { return text("id"); }
    public String text(String key) { return Json.text(data, key); }
    /**
     * A blank reference falls back to "#" plus the id.
     */
    public String reference() { return text("reference").isBlank() ? "#" + id() : text("reference"); }
    public String currency() { return Money.currency(data); }
    public String amount(String key) { return money(data.path(key), currency()); }
    public boolean terminal() { return Set.of("CANCELLED", "DELETED").contains(text("status")); }
    public String status() { return title(text("status")); }
    public String customer() {
        // An address that internalEmail recognises, or a customer with no name, is shown as
        // "Guest".
        return internalEmail(Json.text(data.path("customer"), "email")) ? "Guest"
                : name(data.path("customer"), "Guest");
    }
    public String ownerId() {
        // Uses staff user_id, with staff id passed as the fallback argument.
        return Json.text(data.path("staff"), "user_id", Json.text(data.path("staff"), "id"));
    }
    public String date() { return date(DisplayDates.first(data, "createdAt", "order_date")); }

    /**
     * The order of checks matters: terminal status wins, then a returned status, then the balance.
     * Within half a cent either way counts as settled: 0.004 is Paid, or No payment due for a
     * booking confirmation; 0.005 is Outstanding and -0.005 is Credit balance.
     */
    public String paymentLabel() {
        if (terminal()) return status();
        if (text("status").equals("RETURNED")) return "Returned";
        BigDecimal balance = Json.number(data.path("balance"));
        if (balance == null) return "Payment unavailable";
        if (balance.compareTo(new BigDecimal("0.005")) >= 0) return "Outstanding";
        if (balance.compareTo(new BigDecimal("-0.005")) <= 0) return "Credit balance";
        return documentType().equals("BOOKING_CONFIRMATION") ? "No payment due" : "Paid";
    }

    public String documentType() {
        String explicit = text("document_type").toUpperCase(Locale.ROOT);
        // A recognised explicit type wins in any letter case; an unrecognised one falls through to
        // the balance rule.
        if (Set.of("RECEIPT", "INVOICE", "BOOKING_CONFIRMATION", "QUOTATION").contains(explicit)) return explicit;
        BigDecimal balance = Json.number(data.path("balance"));
        BigDecimal total = Json.number(data.path("total"));
        // An order counts as a booking if it has a non-empty appointments array or any item whose
        // product type code is appointment, in any letter case.
        boolean booking = data.path("appointments").isArray() && !data.path("appointments").isEmpty();
        for (JsonNode item : data.path("items"))
            booking |= "appointment".equalsIgnoreCase(Json.text(item, "product_type_code"));
        // Only an order with a blank document_type can become a booking confirmation, and only
        // when both total and balance are below 0.005 in absolute value. An unrecognised explicit
        // type with zero amounts ends as RECEIPT.
        if (explicit.isBlank() && booking && total != null && balance != null
                && total.abs().compareTo(new BigDecimal("0.005")) < 0
                && balance.abs().compareTo(new BigDecimal("0.005")) < 0) return "BOOKING_CONFIRMATION";
        // A missing balance, or one below 0.005, gives RECEIPT.
        return balance != null && balance.compareTo(new BigDecimal("0.005")) >= 0 ? "INVOICE" : "RECEIPT";
    }

    public String documentName() { return title(documentType()); }

    /**
     * Notices are joined with " · " and give an empty string when none apply.
     */
    public String notices() {
        List<String> notices = new ArrayList<>();
        if (terminal()) notices.add(status() + " order · retained for your records");
        if (data.path("has_returns").asBoolean() || text("status").equals("RETURNED")) notices.add("Includes returns");
        if (data.path("has_pending_returns").asBoolean()) notices.add("Return awaiting review");
        if (data.path("has_pending_cancellation").asBoolean()) notices.add("Cancellation awaiting review");
        if (data.path("has_pending_deletion").asBoolean()) notices.add("Deletion awaiting review");
        return String.join(" · ", notices);
    }

    public Contact contact() {
        return new Contact(Json.text(data.path("customer"), "email"), Json.text(data.path("customer"), "phone"));
    }

    /**
     * Tries the snake_case key, passing the joined key as the fallback argument; a lone first name
     * comes out without a trailing space because the join is trimmed.
     */
    public static String name(JsonNode person, String fallback) {
        String first = Json.text(person, "first_name", Json.text(person, "firstname"));
        String last = Json.text(person, "last_name", Json.text(person, "lastname"));
        String value = (first + " " + last).trim();
        return value.isBlank() ? fallback : value;
    }

    /**
     * Underscores become spaces, the text is lowercased and each word is capitalised:
     * "BOOKING_CONFIRMATION" becomes "Booking Confirmation". Null or blank gives "Not recorded".
     */
    public static String title(String value) {
        if (value == null || value.isBlank()) return "Not recorded";
        return Arrays.stream(value.replace('_', ' ').toLowerCase(Locale.ROOT).split("\\s+"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    public static String money(JsonNode value, String currency) {
        BigDecimal number = Json.number(value);
        return Money.format(number, currency);
    }

    public static String date(JsonNode value) { return DisplayDates.dateTime(value); }

    /**
     * combination_name wins when present; otherwise each variant tries entry_value, then value,
     * then name. Blank options are skipped and the rest are joined with " / ", giving "" when none
     * remain.
     */
    public static String variant(JsonNode item) {
        String value = Json.text(item, "combination_name");
        if (!value.isBlank()) return value;
        List<String> parts = new ArrayList<>();
        for (JsonNode v : item.path("item_variants")) {
            String option = Json.text(v, "entry_value",
                    Json.text(v, "value", Json.text(v, "name")));
            if (!option.isBlank()) parts.add(option);
        }
        return String.join(" / ", parts);
    }

    /**
     * The order of precedence is saved line_subtotal, then total, then price times quantity.
     * Quantity comes from sold_quantity when that key is present and not null, else from qty. For
     * example, price 2.50 and qty 3 give 7.50, and a missing price or quantity gives null.
     */
    public static BigDecimal lineTotal(JsonNode item) {
        BigDecimal savedSubtotal = Json.number(item.path("line_subtotal"));
        if (savedSubtotal != null) return savedSubtotal;
        BigDecimal total = Json.number(item.path("total"));
        if (total != null) return total;
        BigDecimal price = Json.number(item.path("price"));
        BigDecimal qty = Json.number(item.path(item.hasNonNull("sold_quantity") ? "sold_quantity" : "qty"));
        return price != null && qty != null ? price.multiply(qty) : null;
    }

    public static String quantity(JsonNode item) { return Json.text(item, "sold_quantity", Json.text(item, "qty", "—")); }

    /**
     * Trimmed and case-insensitive; an address must both start with guest or server and end with
     * the fixed store suffix.
     */
    public static boolean internalEmail(String email) {
        String value = email.trim().toLowerCase(Locale.ROOT);
        return (value.startsWith("guest") || value.startsWith("server"))
                && value.endsWith(".store@vendorapp.example");
    }

    public record Contact(String email, String phone) {
        public Contact {
            email = normalize(email);
            phone = normalize(phone);
        }

        /**
         * Null becomes "", and placeholders such as "N/A", "null" or "--" become "" in any letter
         * case.
         */
        private static String normalize(String text) {
            String value = text == null ? "" : text.trim();
            return Set.of("-", "--", "n/a", "na", "null", "undefined")
                    .contains(value.toLowerCase(Locale.ROOT)) ? "" : value;
        }

        public boolean emailAllowed() {
            if (email.length() > 254 || internalEmail(email)) return false;
            String[] parts = email.split("@", -1);
            if (parts.length != 2 || parts[0].isEmpty() || parts[0].length() > 64
                    || parts[0].startsWith(".") || parts[0].endsWith(".")
                    || parts[0].contains("..")
                    || !parts[0].matches("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+")) return false;
            String[] domains = parts[1].split("\\.", -1);
            return domains.length >= 2 && Arrays.stream(domains)
                    .allMatch(d -> d.length() <= 63
                            && d.matches("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"));
        }

        /**
         * Allows only digits, spaces, parentheses, dots, hyphens and an optional leading plus
         * sign. The digit count must be 7 to 15 on a first send and 10 to 15 on a resend, so
         * "555-1234" is allowed the first time but refused for a resend.
         */
        public boolean smsAllowed(boolean resend) {
            int digits = phone.replaceAll("\\D", "").length();
            return phone.matches("\\+?[0-9\\s().-]+")
                    && digits >= (resend ? 10 : 7) && digits <= 15;
        }
    }
}
