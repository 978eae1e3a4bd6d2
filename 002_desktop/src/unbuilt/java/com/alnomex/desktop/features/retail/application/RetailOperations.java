package com.alnomex.desktop.features.retail.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public interface RetailOperations {
    /**
     * By default no failure counts as a timeout.
     */
    default boolean requestTimedOut(Throwable failure) { return false; }
    /**
     * Carries the newest Prepared alongside the message, so the caller gets the changed review
     * without preparing again.
     */
    final class ReviewChanged extends Exception {
        private final Prepared latest;
        public ReviewChanged(Prepared latest, String message) { super(message); this.latest = latest; }
        public Prepared latest() { return latest; }
    }

    default void initialize(RetailContext context, Sale restored) throws Exception { }

    default RetailContext refreshContext(RetailContext current) throws Exception { return current; }

    /**
     * The default neither checks nor applies the target type and returns the current context
     * unchanged.
     */
    default RetailContext checkPosType(PosType target, RetailContext current) throws Exception {
        return current;
    }

    /**
     * Without an override, a preview runs a full prepare.
     */
    default Prepared preview(Sale sale) throws Exception { return prepare(sale); }

    JsonNode products(int page, String query) throws Exception;

    record Payment(String mode, BigDecimal applied, BigDecimal tendered, String bankId, String reference,
                   LocalDate date) {
        public Payment(String mode, BigDecimal applied, BigDecimal tendered, String bankId, String reference) {
            // Dates the payment with today's date from the system clock and default time zone.
            this(mode, applied, tendered, bankId, reference, LocalDate.now());
        }
    }

    record Prepared(RetailContext context, Sale sale, Sale.Totals totals,
                    JsonNode customer, JsonNode banks, boolean changed,
                    JsonNode reviewEvidence) {
        public Prepared(RetailContext context, Sale sale, Sale.Totals totals,
                        JsonNode customer, JsonNode banks, boolean changed) {
            // A record built this way has no review evidence.
            this(context, sale, totals, customer, banks, changed, null);
        }

        /**
         * Only reviewEvidence is deep-copied, so later edits to the caller's node do not reach
         * this record. Null stays null, and customer and banks are kept as passed.
         */
        public Prepared { reviewEvidence = reviewEvidence == null ? null : reviewEvidence.deepCopy(); }

        /**
         * Rounds the total to two places, half-up. For example, 10.005 becomes 10.01 and 10.004
         * becomes 10.00.
         */
        public BigDecimal due() { return totals.total().setScale(2, RoundingMode.HALF_UP); }
    }

    /** Product page filtered by category; category browsing is unsupported by default. */
    default JsonNode products(int page, String query, String categoryId) throws Exception {
        // Only a non-blank category is rejected. A null or blank category falls through to the
        // unfiltered two-argument search.
        if (categoryId != null && !categoryId.isBlank()) {
            throw new IllegalArgumentException("Category browsing is unavailable here.");
        }
        return products(page, query);
    }

    /** Product categories; none by default. */
    default java.util.List<CategoryRecord> categories() throws Exception { return java.util.List.of(); }

    Map<String, String> images(List<ProductCard> cards) throws Exception;

    JsonNode product(String id) throws Exception;

    JsonNode customers(String query) throws Exception;

    /** Selects a customer for the sale. */
    default void selectCustomer(String id) throws Exception { }

    /** Customer details; empty by default. */
    default JsonNode customerInfo(String customerId) {
        return Json.MAPPER.createObjectNode();
    }

    /** Stored customer addresses; none by default. */
    default JsonNode loadCustomerAddresses(String customerId) throws Exception {
        return Json.MAPPER.createArrayNode();
    }

    /** Delivery options; none by default. */
    default JsonNode loadDeliveryOptions() throws Exception {
        return Json.MAPPER.createArrayNode();
    }

    /** Pickup options; none by default. */
    default JsonNode loadPickupOptions() throws Exception {
        return Json.MAPPER.createArrayNode();
    }

    /** Dining module state; inactive by default. */
    default JsonNode diningModule() throws Exception {
        return Json.MAPPER.createObjectNode().put("active", false);
    }

    /** Dining staff matching the query; none by default. */
    default JsonNode serviceStaff(String query) throws Exception {
        return Json.MAPPER.createArrayNode();
    }

    /** Activity figures for a staff member; empty by default. */
    default JsonNode serviceStaffStats(String staffId) throws Exception {
        return Json.MAPPER.createObjectNode();
    }

    /** Context for a staff member; empty by default. */
    default JsonNode serviceStaffContext(String staffId) throws Exception {
        return Json.MAPPER.createObjectNode();
    }

    /** Starts a Dining session for the staff member and table; unsupported by default. */
    default JsonNode startDiningSession(JsonNode selectedStaff, JsonNode selectedTable,
                                        String note) throws Exception {
        throw new IllegalStateException("Dining sessions are not available in this mode.");
    }

    /** Dining table locations; none by default. */
    default JsonNode diningTableLocations() throws Exception {
        return Json.MAPPER.createArrayNode();
    }

    /** Creates a Dining table; unsupported by default. */
    default JsonNode createDiningTable(ObjectNode table) throws Exception {
        throw new IllegalStateException("Dining tables cannot be created in this mode.");
    }

    /** Dining sessions; none by default. */
    default JsonNode diningSessions() throws Exception {
        return Json.MAPPER.createArrayNode();
    }

    /** Details of one Dining session; unsupported by default. */
    default JsonNode diningSession(String sessionId) throws Exception {
        throw new IllegalStateException("Dining session details are unavailable in this mode.");
    }

    /** Confirms that a Dining session has started. */
    default void acknowledgeDiningSessionStart(String sessionId) throws Exception { }

    /** Delivery charge for the sale; zero by default. */
    default BigDecimal deliveryEstimate(Sale sale, JsonNode provider) { return BigDecimal.ZERO; }

    /** Shipping options; none by default. */
    default JsonNode shippingOptions() { return Json.MAPPER.createArrayNode(); }

    JsonNode banks() throws Exception;

    JsonNode discounts() throws Exception;

    Prepared prepare(Sale sale) throws Exception;

    RetailContext openRegister(BigDecimal floatAmount) throws Exception;

    default RetailContext openRegister(BigDecimal floatAmount, String outletId, String stationId)
            throws Exception {
        // The outlet and station are ignored unless an implementation overrides this.
        return openRegister(floatAmount);
    }

    /** Opens a register with an opening note; notes are unsupported by default. */
    default RetailContext openRegister(BigDecimal floatAmount, String outletId, String stationId,
                                       String openingNote) throws Exception {
        // A null or blank note drops to the three-argument overload, so only a real note reaches
        // the error.
        if (openingNote == null || openingNote.isBlank()) return openRegister(floatAmount, outletId, stationId);
        throw new IllegalStateException("Opening notes are unavailable in this workspace.");
    }

    /** Register status as reported by the server. */
    record ServerRegisterState(String title, String detail, boolean active, boolean canSell) {
    }

    default ServerRegisterState serverRegisterState() throws Exception {
        // There is no fallback state, so callers must handle the exception when no implementation
        // supplies one.
        throw new IllegalStateException("Your register status is unavailable.");
    }

    /** Outlets available for retail sales; none by default. */
    default java.util.List<OutletChoice> outlets() throws Exception { return java.util.List.of(); }

    RecoveryRecord createProduct(JsonNode product) throws Exception;

    JsonNode createCustomer(ObjectNode customer) throws Exception;

    RecoveryRecord submit(Prepared checkout, java.util.List<Payment> payments) throws Exception;

    RecoveryRecord resumeOrder() throws Exception;

    /** Pending recovery record of the given kind. */
    RecoveryRecord pending(RecoveryRecord.Kind kind) throws Exception;

    void acknowledge(RecoveryRecord.Kind kind) throws Exception;

    void archiveOrder(RecoveryRecord orderRecord) throws Exception;

    List<RecoveryRecord> receipts() throws Exception;
}
