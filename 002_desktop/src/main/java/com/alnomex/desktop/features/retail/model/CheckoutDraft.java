/*
 * Holds the mutable checkout state for one sale: chosen payment status, recorded payment
 * allocations, split mode, a confirmation flag and a stage. Every change to status, split or
 * payments is allowed only in the DETAILS stage and clears confirmation, so review demands a fresh
 * confirm after any edit. The stages advance as DETAILS to REVIEW through review, REVIEW to
 * SUBMITTING through submit, and back to DETAILS through edit or submissionFailed. Payment status
 * is stored on the shared Sale, not in the draft, and repriced moves payments and split mode onto
 * a new draft for an updated sale.
 */
package com.alnomex.desktop.features.retail.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/// Checkout session for a sale: payment status, payment allocations and the Details/Review/Submitting stages.
public final class CheckoutDraft {
    /**
     * Shared with the caller; paymentStatus writes paymentOption and paymentStatusChosen directly
     * on this object.
     */
    private final Sale sale;
    private final List<PaymentAllocation> payments = new ArrayList<>();
    private Stage stage = Stage.DETAILS;
    private boolean split;
    /**
     * Cleared by every payment or status change and required by review.
     */
    private boolean confirmed;

    public enum Stage { DETAILS, REVIEW, SUBMITTING }

    /**
     * Each status pairs the code stored in Sale.paymentOption with its display title.
     */
    public enum PaymentStatus {
        FULLY_PAID("instant", "Fully paid"),
        PART_PAYMENT("part_instant", "Part payment"),
        PAY_ON_DELIVERY("pod", "Pay on delivery"),
        CREDIT_PURCHASE("credit", "Credit purchase");

        private final String wire;
        private final String title;

        PaymentStatus(String wire, String title) { this.wire = wire; this.title = title; }

        public String wire() { return wire; }
        public String title() { return title; }

        /// These statuses have no payment collected at checkout.
        public boolean deferred() { return this == PAY_ON_DELIVERY || this == CREDIT_PURCHASE; }

        /**
         * Unknown or null codes fall back to fully paid, so a sale without a stored option reads
         * as fully paid.
         */
        public static PaymentStatus fromWire(String value) {
            for (var status : values()) if (status.wire.equals(value)) return status;
            return FULLY_PAID;
        }
    }

    /**
     * The wire value is also the display title; requiresBank marks methods that need a receiving
     * bank account.
     */
    public enum PaymentMethod {
        CASH("Cash", false),
        ATM_CARD("ATM Card (POS Machine)", true),
        BANK_TRANSFER("Bank Transfer", true),
        USSD("USSD", true),
        CHEQUE("Cheque", true),
        MOBILE_MONEY("Mobile Money", true),
        OTHERS("Others", false);

        private final String wire;
        private final boolean requiresBank;

        PaymentMethod(String wire, boolean requiresBank) { this.wire = wire; this.requiresBank = requiresBank; }

        public String wire() { return wire; }
        public String title() { return wire; }
        public boolean requiresBank() { return requiresBank; }

        /**
         * The short titles "Card" and "Transfer" are accepted as aliases; otherwise the match
         * against the wire title ignores letter case, so "cash" gives CASH.
         */
        public static PaymentMethod fromTitle(String title) {
            if ("Card".equals(title)) return ATM_CARD;
            if ("Transfer".equals(title)) return BANK_TRANSFER;
            for (var method : values()) if (method.wire.equalsIgnoreCase(title)) return method;
            throw new IllegalArgumentException("Choose a supported payment method.");
        }
    }

    /// Only cash can tender more than the applied amount.
    public record PaymentAllocation(PaymentMethod method, BigDecimal applied, BigDecimal tendered,
                                    String bankId, String bankLabel, String reference, LocalDate date) {
        /**
         * Cash may tender 100.00 against 50.00 applied, leaving 50.00 change; any other method
         * must tender exactly the applied amount.
         */
        public PaymentAllocation {
            method = Objects.requireNonNull(method, "Choose a payment method.");
            if (applied == null || applied.signum() <= 0 || applied.scale() > 2) {
                throw new IllegalArgumentException("Enter a positive amount with up to two decimal places.");
            }
            if (tendered == null || tendered.signum() <= 0 || tendered.scale() > 2
                    || tendered.compareTo(applied) < 0) {
                throw new IllegalArgumentException("The amount received cannot be less than the amount applied.");
            }
            if (method != PaymentMethod.CASH && tendered.compareTo(applied) != 0) {
                throw new IllegalArgumentException("Only cash can include change.");
            }
            // Nulls become empty strings and the reference is trimmed before its length is
            // checked.
            bankId = bankId == null ? "" : bankId;
            bankLabel = bankLabel == null ? "" : bankLabel;
            reference = reference == null ? "" : reference.trim();
            if (method.requiresBank && bankId.isBlank()) throw new IllegalArgumentException("Select the receiving bank account.");
            // Bank fields are cleared for methods that do not use a bank, so cash never carries a
            // stale account.
            if (!method.requiresBank) { bankId = ""; bankLabel = ""; }
            if (reference.length() > 200) {
                throw new IllegalArgumentException("Use a payment reference of 200 characters or fewer.");
            }
            if (date == null) throw new IllegalArgumentException("Enter the payment date.");
            // The date is compared with today's date in the system default time zone.
            if (date.isAfter(LocalDate.now())) {
                throw new IllegalArgumentException("The payment date cannot be in the future.");
            }
        }

        public BigDecimal change() { return tendered.subtract(applied); }
    }

    public CheckoutDraft(Sale sale) { this.sale = Objects.requireNonNull(sale); }

    public Sale sale() { return sale; }
    /**
     * Returns a copy made by Sale.copy, unlike sale(), which returns the shared object.
     */
    public Sale snapshot() { return sale.copy(); }
    public Stage stage() { return stage; }
    public PaymentStatus paymentStatus() { return PaymentStatus.fromWire(sale.paymentOption); }
    /**
     * Returns an unmodifiable copy, so all list changes go through add, replace and remove and
     * reset confirmation.
     */
    public List<PaymentAllocation> payments() { return List.copyOf(payments); }
    public boolean hasPayments() { return !payments.isEmpty(); }
    public boolean split() { return split; }
    public boolean confirmed() { return confirmed; }

    /**
     * Sums the applied amounts, excluding change; with no payments the result is zero.
     */
    public BigDecimal paid() {
        return payments.stream().map(PaymentAllocation::applied).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal change() {
        return payments.stream().map(PaymentAllocation::change).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Recorded payments must be removed first, so allocations never outlive the status they were
     * recorded under.
     */
    public void paymentStatus(PaymentStatus status) {
        require(Stage.DETAILS, "Payment status cannot change during Review.");
        if (hasPayments()) throw new IllegalStateException("Remove recorded payments before changing payment status.");
        sale.paymentOption = Objects.requireNonNull(status).wire;
        sale.paymentStatusChosen = true;
        confirmed = false;
    }

    /**
     * Split mode can be switched on at any time in DETAILS, but switching off requires at most one
     * payment.
     */
    public void split(boolean enabled) {
        require(Stage.DETAILS, "Split payment cannot change during Review.");
        if (!enabled && payments.size() > 1) {
            throw new IllegalStateException("Remove extra payments before switching to a single payment.");
        }
        split = enabled;
        confirmed = false;
    }

    public void add(PaymentAllocation payment) {
        require(Stage.DETAILS, "Payments cannot change during Review.");
        payments.add(Objects.requireNonNull(payment));
        confirmed = false;
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException from the list, after the stage
     * check has passed.
     */
    public void replace(int index, PaymentAllocation payment) {
        require(Stage.DETAILS, "Payments cannot change during Review.");
        payments.set(index, Objects.requireNonNull(payment));
        confirmed = false;
    }

    public void remove(int index) {
        require(Stage.DETAILS, "Payments cannot change during Review.");
        payments.remove(index);
        confirmed = false;
    }

    public void confirm(boolean confirmed) { require(Stage.DETAILS, "Payment confirmation cannot change during Review."); this.confirmed = confirmed; }

    /// Builds a new draft for the repriced sale, keeping payments and split mode; confirmation is not carried over.
    public CheckoutDraft repriced(Sale latest) {
        var replacement = new CheckoutDraft(latest);
        replacement.payments.addAll(payments);
        replacement.split = split;
        return replacement;
    }

    public void review() {
        require(Stage.DETAILS, "Checkout details are not ready for review.");
        if (!confirmed) throw new IllegalStateException("Confirm the payment details before Review.");
        stage = Stage.REVIEW;
    }

    /**
     * Allowed from DETAILS or REVIEW; only a checkout that is submitting is refused.
     */
    public void edit() {
        if (stage == Stage.SUBMITTING) throw new IllegalStateException("A submitting checkout cannot be edited.");
        stage = Stage.DETAILS;
    }

    public void submit() { require(Stage.REVIEW, "Review the sale before completing it."); stage = Stage.SUBMITTING; }

    /**
     * Returns a failed submission to DETAILS, keeping payments, so the user can correct and review
     * again.
     */
    public void submissionFailed() {
        require(Stage.SUBMITTING, "There is no submitting checkout to restore.");
        stage = Stage.DETAILS;
    }

    private void require(Stage expected, String message) {
        if (stage != expected) throw new IllegalStateException(message);
    }
}
