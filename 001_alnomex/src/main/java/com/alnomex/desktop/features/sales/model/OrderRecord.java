/*
 * Wraps an order JSON payload in a private deep copy and turns its fields into display text:
 * reference, customer, status, payment state, document type, notices, money and dates. Most labels
 * come in two forms that share the same branching: a plain English String, and a UiText whose key
 * sits under the "sales.orderRecord." prefix. Both payment labels and both document names depend
 * on documentType, which reads balance, total, appointments and items. Static helpers format
 * people, line items and payment methods, and the nested Contact record cleans up email and phone
 * before deciding whether each channel may be used.
 */
package com.alnomex.desktop.features.sales.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Display invariants for order-shaped JSON; the source payload remains immutable. */
public final class OrderRecord {
    private static final String TEXT_PREFIX = "sales.orderRecord.";
    public final JsonNode data;
    /**
     * Copying means later changes the caller makes to its own node never reach this record; a null
     * argument throws here.
     */
    public OrderRecord(JsonNode data) { this.data = data.deepCopy(); }
    public String id() { return text("id"); }
    public String text(String key) { return Json.text(data, key); }
    /**
     * A blank reference falls back to the id with a hash, so id "42" becomes "#42".
     */
    public String reference() { return text("reference").isBlank() ? "#" + id() : text("reference"); }
    public String currency() { return Money.currency(data); }
    public String amount(String key) { return money(data.path(key), currency()); }
    public boolean terminal() { return Set.of("CANCELLED", "DELETED").contains(text("status")); }
    public String status() { return title(text("status")); }
    public UiText statusText() { return titleText(text("status")); }
    /**
     * An internal placeholder email forces "Guest" even when a name is present; otherwise the name
     * is used, with "Guest" when it is blank.
     */
    public String customer() { return internalEmail(Json.text(data.path("customer"), "email")) ? "Guest" : name(data.path("customer"), "Guest"); }
    public UiText customerText() {
        var value = name(data.path("customer"), "");
        return internalEmail(Json.text(data.path("customer"), "email")) || value.isBlank() ? ui("guest") : UiText.literal(value);
    }
    /**
     * Prefers staff.user_id and falls back to staff.id.
     */
    public String ownerId() { return Json.text(data.path("staff"), "user_id", Json.text(data.path("staff"), "id")); }
    public String date() { return date(DisplayDates.first(data, "createdAt", "order_date")); }
    /**
     * Order matters: cancelled or deleted orders show their status and returned orders show
     * "Returned" before any balance is read. Balances within half a cent of zero count as settled,
     * so 0.004 gives "Paid" (or "No payment due" for a booking confirmation), 0.005 gives
     * "Outstanding" and -0.005 gives "Credit balance".
     */
    public String paymentLabel() {
        if (terminal()) return status();
        if (text("status").equals("RETURNED")) return "Returned";
        var balance = Json.number(data.path("balance"));
        if (balance == null) return "Payment unavailable";
        if (balance.compareTo(new BigDecimal("0.005")) >= 0) return "Outstanding";
        if (balance.compareTo(new BigDecimal("-0.005")) <= 0) return "Credit balance";
        return documentType().equals("BOOKING_CONFIRMATION") ? "No payment due" : "Paid";
    }
    /**
     * Mirrors paymentLabel branch for branch, so a change to one needs the same change in the
     * other.
     */
    public UiText paymentText() {
        if (terminal()) return statusText();
        if (text("status").equals("RETURNED")) return ui("returned");
        var balance = Json.number(data.path("balance"));
        if (balance == null) return ui("paymentUnavailable");
        if (balance.compareTo(new BigDecimal("0.005")) >= 0) return ui("outstanding");
        if (balance.compareTo(new BigDecimal("-0.005")) <= 0) return ui("creditBalance");
        return documentType().equals("BOOKING_CONFIRMATION") ? ui("noPaymentDue") : ui("paid");
    }
    public String documentType() {
        // An explicit type matches in any case ("invoice" counts as INVOICE) and overrides every
        // inference below.
        var explicit = text("document_type").toUpperCase(Locale.ROOT);
        if (Set.of("RECEIPT","INVOICE","BOOKING_CONFIRMATION","QUOTATION").contains(explicit)) return explicit;
        var balance = Json.number(data.path("balance"));
        var total = Json.number(data.path("total"));
        var booking = data.path("appointments").isArray() && !data.path("appointments").isEmpty();
        // The order counts as a booking if it has a non-empty appointments array or any item whose
        // product_type_code is "appointment", ignoring case.
        for (var item : data.path("items")) booking |= "appointment".equalsIgnoreCase(Json.text(item, "product_type_code"));
        // Booking confirmation is inferred only when no document_type was given at all. An
        // unrecognised value such as "memo" skips this check and drops through to the balance test
        // below.
        if (explicit.isBlank() && booking && total != null && balance != null &&
            total.abs().compareTo(new BigDecimal("0.005")) < 0 &&
            balance.abs().compareTo(new BigDecimal("0.005")) < 0) return "BOOKING_CONFIRMATION";
        // A missing balance gives RECEIPT; only a balance of at least half a cent gives INVOICE.
        return balance != null && balance.compareTo(new BigDecimal("0.005")) >= 0 ? "INVOICE" : "RECEIPT";
    }
    /**
     * BOOKING_CONFIRMATION is shown as "Booking Confirmation".
     */
    public String documentName() { return title(documentType()); }
    public UiText documentNameText() {
        return switch (documentType()) {
            case "RECEIPT" -> ui("receipt.dad5a969");
            case "INVOICE" -> ui("invoice.b832002d");
            case "BOOKING_CONFIRMATION" -> ui("bookingConfirmation");
            case "QUOTATION" -> ui("quotation");
            default -> UiText.literal(title(documentType()));
        };
    }
    public String notices() {
        List<String> notices = new ArrayList<>();
        if (terminal()) notices.add(status() + " order · retained for your records");
        // A RETURNED status adds the returns notice even when the has_returns flag is false.
        if (data.path("has_returns").asBoolean() || text("status").equals("RETURNED")) notices.add("Includes returns");
        if (data.path("has_pending_returns").asBoolean()) notices.add("Return awaiting review");
        if (data.path("has_pending_cancellation").asBoolean()) notices.add("Cancellation awaiting review");
        if (data.path("has_pending_deletion").asBoolean()) notices.add("Deletion awaiting review");
        // Notices keep this fixed order and are joined with a middle dot; the result is an empty
        // string when none apply.
        return String.join(" · ", notices);
    }
    public String localizedNotices() {
        List<String> notices = new ArrayList<>();
        // The status UiText fills the value1 placeholder, and each entry is rendered at once so
        // the joined result is plain text.
        if (terminal()) notices.add(ui("orderRetainedForYourRecords", Map.of("value1", statusText())).render());
        if (data.path("has_returns").asBoolean() || text("status").equals("RETURNED")) notices.add(ui("includesReturns").render());
        if (data.path("has_pending_returns").asBoolean()) notices.add(ui("returnAwaitingReview").render());
        if (data.path("has_pending_cancellation").asBoolean()) notices.add(ui("cancellationAwaitingReview").render());
        if (data.path("has_pending_deletion").asBoolean()) notices.add(ui("deletionAwaitingReview").render());
        return String.join(" · ", notices);
    }
    public Contact contact() { return new Contact(Json.text(data.path("customer"), "email"), Json.text(data.path("customer"), "phone")); }

    // Pure display invariants retain their source-data language at this domain boundary.
    public static String name(JsonNode person, String fallback) {
        // Underscored keys win over the compact forms, which are used only as fallbacks.
        var first = Json.text(person, "first_name", Json.text(person, "firstname"));
        var last = Json.text(person, "last_name", Json.text(person, "lastname"));
        // Trimming handles a missing half, so first "Ada" with no last name gives "Ada"; if both
        // are blank, the fallback is returned.
        var value = (first + " " + last).trim(); return value.isBlank() ? fallback : value;
    }
    /**
     * Underscores become spaces, then each word is capitalised, so "PENDING_payment" becomes
     * "Pending Payment". The filter drops the empty token that split yields for leading
     * whitespace.
     */
    public static String title(String value) {
        if (value == null || value.isBlank()) return "Not recorded";
        return Arrays.stream(value.replace('_', ' ').toLowerCase(Locale.ROOT).split("\\s+"))
            .filter(word -> !word.isEmpty())
            .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1)).collect(Collectors.joining(" "));
    }
    public static UiText titleText(String value) {
        // Null and whitespace-only values both normalise to "" and map to notRecorded. Unknown
        // values fall back to a literal title of the original text.
        var normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "NEW" -> ui("new"); case "PROCESSING" -> ui("processing"); case "PACKAGED" -> ui("packaged");
            case "STAGED" -> ui("staged"); case "SHIPPED" -> ui("shipped"); case "DELIVERED" -> ui("delivered");
            case "CANCELLED" -> ui("cancelled"); case "DELETED" -> ui("deleted"); case "RETURNED" -> ui("returned");
            case "RECEIPT" -> ui("receipt.dad5a969"); case "INVOICE" -> ui("invoice.b832002d");
            case "BOOKING_CONFIRMATION" -> ui("bookingConfirmation"); case "QUOTATION" -> ui("quotation");
            case "" -> ui("notRecorded"); default -> UiText.literal(title(value));
        };
    }
    public static UiText paymentMethodText(String value) {
        // Underscores turn into spaces before matching, so "bank_transfer" and "BANK TRANSFER"
        // both map to bankTransfer. Unmatched values keep their original case, with only
        // surrounding whitespace stripped.
        var normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('_', ' ');
        return switch (normalized) {
            case "CASH" -> ui("cash");
            case "CARD", "ATM CARD (POS MACHINE)" -> ui("card");
            case "BANK", "BANK TRANSFER" -> ui("bankTransfer");
            case "USSD" -> ui("ussd");
            case "CHEQUE", "CHECK" -> ui("cheque");
            case "MOBILE MONEY" -> ui("mobileMoney");
            case "ONLINE", "ONLINE PAYMENT" -> ui("onlinePayment");
            case "PAYMENT" -> ui("payment");
            case "OTHER", "OTHERS" -> ui("others");
            case "" -> ui("paymentMethodNotRecorded");
            default -> UiText.literal(value.strip());
        };
    }
    /**
     * For example, "guest" becomes the key "sales.orderRecord.guest".
     */
    private static UiText ui(String suffix) { return UiText.key(TEXT_PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(TEXT_PREFIX + suffix, values); }
    public static String money(JsonNode value, String currency) {
        var number = Json.number(value);
        return Money.format(number, currency);
    }
    public static String date(JsonNode value) { return DisplayDates.dateTime(value); }
    /**
     * combination_name wins. Otherwise each variant contributes entry_value, else value, else
     * name, skipping blanks, to give something like "Red / Large"; the result is empty when no
     * variant has any of these.
     */
    public static String variant(JsonNode item) {
        var value = Json.text(item, "combination_name"); if (!value.isBlank()) return value;
        List<String> parts = new ArrayList<>();
        for (var v : item.path("item_variants")) {
            var option = Json.text(v, "entry_value", Json.text(v, "value", Json.text(v, "name")));
            if (!option.isBlank()) parts.add(option);
        }
        return String.join(" / ", parts);
    }
    /**
     * Tries line_subtotal, then total, then price times quantity. It returns null when the product
     * cannot be formed either.
     */
    public static BigDecimal lineTotal(JsonNode item) {
        var savedSubtotal = Json.number(item.path("line_subtotal"));
        if (savedSubtotal != null) return savedSubtotal;
        var total = Json.number(item.path("total"));
        if (total != null) return total;
        // Without a saved row total, fall back to unit price times quantity.
        var price = Json.number(item.path("price"));
        // sold_quantity is used only when it is present and non-null, so price 2.50 with qty 3
        // gives 7.50.
        var qty = Json.number(item.path(item.hasNonNull("sold_quantity") ? "sold_quantity" : "qty"));
        return price == null || qty == null ? null : price.multiply(qty);
    }
    /**
     * Falls back from sold_quantity to qty, then to an em dash.
     */
    public static String quantity(JsonNode item) { return Json.text(item, "sold_quantity", Json.text(item, "qty", "—")); }
    public static boolean internalEmail(String email) {
        var value = email.trim().toLowerCase(Locale.ROOT);
        return (value.startsWith("guest") || value.startsWith("server")) && value.endsWith(".store@retail.example");
    }
    public record Contact(String email, String phone) {
        /**
         * The compact constructor normalises both fields, so every accessor and check below sees
         * trimmed, non-null text.
         */
        public Contact { email = normalize(email); phone = normalize(phone); }
        private static String normalize(String text) {
            var value = text == null ? "" : text.trim();
            // Placeholder text matches in any case, so "N/A" or " null " becomes empty.
            return Set.of("-", "--", "n/a", "na", "null", "undefined").contains(value.toLowerCase(Locale.ROOT)) ? "" : value;
        }
        public boolean emailAllowed() {
            // An empty email fails below, because splitting it yields a single part.
            if (email.length() > 254 || internalEmail(email)) return false;
            var parts = email.split("@", -1);
            if (parts.length != 2 || parts[0].isEmpty() || parts[0].length() > 64
                    || parts[0].startsWith(".") || parts[0].endsWith(".")
                    || parts[0].contains("..") || !parts[0].matches("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+")) return false;
            // The -1 limit keeps empty labels, so "a@b..com" or a trailing dot fails the label
            // pattern.
            var domains = parts[1].split("\\.", -1);
            if (domains.length < 2) return false;
            return Arrays.stream(domains).allMatch(domain -> domain.length() <= 63
                && domain.matches("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"));
        }
        public boolean smsAllowed(boolean resend) {
            // Only digits are counted, so "+1 (555) 010-2000" has 11 and passes even a resend. An
            // empty phone fails, because the pattern needs at least one character.
            var digits = phone.replaceAll("\\D", "").length();
            // Resends require a longer minimum digit count than the first notification.
            return phone.matches("\\+?[0-9\\s().-]+") && digits >= (resend ? 10 : 7) && digits <= 15;
        }
    }
}
