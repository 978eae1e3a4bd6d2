/*
 * Checks that a session bill is internally consistent and turns the entered payments into the JSON
 * array of payment entries. validateBill reconciles the session totals with each order and with
 * the sum of all orders. payments() runs it first, then checks each payment and the overall sum
 * against the remaining balance. Every failure is raised as an IllegalArgumentException carrying a
 * message a user can read.
 */
package com.alnomex.desktop.features.dining.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Payment checks for closing a complete dining session. Payments must add up to exactly the
 * remaining session balance.
 */
public final class DiningSettlement {
    private DiningSettlement() {}

    /** Tolerance when totals are compared. */
    public static final BigDecimal TOTAL_TOLERANCE = new BigDecimal("0.0000001");

    /** Tolerance for a single entered amount against the remaining balance. */
    public static final BigDecimal ENTRY_TOLERANCE = new BigDecimal("0.0050001");

    public enum Mode {
        CASH("cash", "Cash"),
        BANK_TRANSFER("bank_transfer", "Bank transfer"),
        USSD("ussd", "USSD"),
        CHEQUE("cheque", "Cheque"),
        MOBILE_MONEY("mobile_money", "Mobile money"),
        OTHERS("others", "Others");

        private final String wire;
        private final String label;

        Mode(String wire, String label) {
            this.wire = wire;
            this.label = label;
        }

        public String wire() { return wire; }
        /**
         * Every mode except cash and others needs a receiving bank account. Those two are sent
         * with a null bank_id.
         */
        public boolean bankRequired() { return this != CASH && this != OTHERS; }

        /**
         * The label is returned so the enum can be shown directly in choice lists.
         */
        @Override public String toString() { return label; }
    }

    public record Payment(Mode mode, BigDecimal amount, String bankId, LocalDate date,
                          String reference) {}

    /** Snaps an entry within ENTRY_TOLERANCE of the remaining balance to that balance. */
    public static BigDecimal exactRemainder(BigDecimal entered, BigDecimal remaining) {
        require(entered != null && entered.signum() > 0, "Enter a positive payment amount.");
        // With a remaining balance of 10.00, an entry of 10.004 differs by 0.004, which is within
        // tolerance, so the result is 10.00. An entry of 10.006 is returned unchanged. A null
        // remaining balance throws a NullPointerException.
        if (entered.subtract(remaining).abs().compareTo(ENTRY_TOLERANCE) <= 0) return remaining;
        return entered;
    }

    public static void validateBill(DiningSessionRecord bill) {
        require(bill.active(), "This session is no longer running. Refresh its details.");
        // data() returns a copy, so this check reads the same orders array that orders() iterates.
        require(bill.data().path("orders").isArray(),
                "The complete session orders are unavailable.");
        BigDecimal total = bill.total();
        BigDecimal paid = bill.paid();
        BigDecimal balance = bill.balance();
        require(total != null && paid != null && balance != null,
                "The complete session amounts are unavailable. Refresh its details.");
        // No amount may be negative.
        require(total.signum() >= 0 && paid.signum() >= 0 && balance.signum() >= 0,
                "This session needs a review of its amounts before closing.");
        // The session totals must satisfy total − paid = balance. For example, 50 − 20 − 30 = 0
        // passes, while a balance of 31 leaves 1 and fails.
        require(total.subtract(paid).subtract(balance).abs().compareTo(TOTAL_TOLERANCE) <= 0,
                "The session amounts do not reconcile. Refresh its details.");
        var orders = bill.orders();
        // A session with no orders is accepted only when all three amounts are zero.
        require(!orders.isEmpty()
                        || (total.signum() == 0 && paid.signum() == 0 && balance.signum() == 0),
                "A nonzero session has no orders. Refresh its details.");
        if (!orders.isEmpty()) {
            // currency() is blank unless the session and all its orders share exactly one code, so
            // mixed or missing codes stop the close here.
            require(!bill.currency().isBlank(), "The orders must use one verified currency before closing.");
            BigDecimal sum = BigDecimal.ZERO;
            BigDecimal sumTotal = BigDecimal.ZERO;
            BigDecimal sumPaid = BigDecimal.ZERO;
            for (var order : orders) {
                // Every order must carry that exact code itself. An order with a missing code
                // reads as "" and fails.
                require(bill.currency().equals(order.path("currency_code").asText()),
                        "The orders must use one verified currency before closing.");
                BigDecimal value = Json.number(order.path("balance"));
                BigDecimal orderTotal = Json.number(order.path("total"));
                BigDecimal orderPaid = Json.number(order.path("total_paid"));
                require(value != null && value.signum() >= 0 && orderTotal != null && orderTotal.signum() >= 0
                                && orderPaid != null && orderPaid.signum() >= 0,
                        "An order amount is unavailable or needs review.");
                // Each order must satisfy total − paid = balance on its own before it is added to
                // the running sums.
                require(orderTotal.subtract(orderPaid).subtract(value).abs().compareTo(TOTAL_TOLERANCE) <= 0,
                        "An order's amounts do not reconcile. Refresh the session.");
                sum = sum.add(value);
                sumTotal = sumTotal.add(orderTotal);
                sumPaid = sumPaid.add(orderPaid);
            }
            // The sums of order balances, totals and paid amounts must each equal the session's
            // figures within TOTAL_TOLERANCE.
            require(sum.subtract(balance).abs().compareTo(TOTAL_TOLERANCE) <= 0,
                    "The order balances changed. Refresh the session before closing.");
            require(sumTotal.subtract(total).abs().compareTo(TOTAL_TOLERANCE) <= 0
                    && sumPaid.subtract(paid).abs().compareTo(TOTAL_TOLERANCE) <= 0,
                    "The order totals changed. Refresh the session before closing.");
        }
    }

    /**
     * Returns one JSON entry per payment, in input order. The bill is validated again here, so
     * stale or inconsistent amounts are rejected even after the caller checked them.
     */
    public static ArrayNode payments(DiningSessionRecord bill, List<JsonNode> banks,
                                      List<Payment> payments, boolean confirmed) {
        validateBill(bill);
        require(payments != null, "Review the payment details.");
        if (bill.balance().signum() > 0) {
            // Confirmation is needed only when money is still owed. A zero balance with an empty
            // payment list passes without it.
            require(confirmed, "Confirm that the payments were received.");
        }
        ArrayNode result = Json.MAPPER.createArrayNode();
        BigDecimal applied = BigDecimal.ZERO;
        for (var payment : payments) {
            require(payment != null && payment.mode() != null, "Choose a payment method.");
            require(payment.amount() != null && payment.amount().signum() > 0,
                    "Enter a positive payment amount.");
            // The date must fall between 1 January 2000 and the local current date, both
            // inclusive.
            require(payment.date() != null && !payment.date().isBefore(LocalDate.of(2000, 1, 1))
                    && !payment.date().isAfter(LocalDate.now()),
                    "Use a payment date from 1 January 2000 through today.");
            // The entry is added before the bank check. A failed check throws, and the partly
            // built array is then never returned.
            ObjectNode entry = result.addObject()
                    .put("mode", payment.mode().wire())
                    .put("amount", payment.amount())
                    .put("payment_date", payment.date().toString())
                    .put("customer_reference", payment.reference() == null ? "" : payment.reference().trim())
                    .put("confirmed", true);
            if (payment.mode().bankRequired()) {
                // The bank id must match the "id" text of one of the supplied bank nodes, and it
                // is then sent as a positive long.
                require(payment.bankId() != null && banks.stream()
                                .anyMatch(b -> payment.bankId().equals(b.path("id").asText())),
                        "Choose an available receiving bank account.");
                entry.put("bank_id", DiningSetupRecord.positiveId(payment.bankId()));
            } else {
                entry.putNull("bank_id");
            }
            applied = applied.add(payment.amount());
        }
        // The amounts entered must add up to the session balance within TOTAL_TOLERANCE.
        // Overpaying or underpaying is rejected, and exactRemainder can snap a near-exact entry
        // beforehand.
        require(applied.subtract(bill.balance()).abs().compareTo(TOTAL_TOLERANCE) <= 0,
                "Apply exactly the remaining session balance.");
        return result;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
