/*
 * Holds the current sale draft and the paused drafts, each kept as a Draft record whose sale()
 * rebuilds a fresh Sale. state() reports the current draft and the paused list together, and
 * retrieve swaps a paused draft in for the given current sale.
 */
package com.alnomex.desktop.features.retail.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.DiscountChoice;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.Sale;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Stores the current sale draft and the paused sales. */
public interface SaleDrafts {
    /**
     * Stored snapshot of one sale; each shorter constructor below adds one default and delegates,
     * so every path ends here with all sixteen components set.
     */
    record Draft(String id, String savedAt, java.util.List<Sale.Line> lines, BigDecimal discount,
                 String customerId, DiscountChoice discountChoice,
                 java.util.Map<String, BigDecimal> priceOverrides, String paymentOption,
                 String note, String identifier, CheckoutDetails checkoutDetails,
                 Boolean paymentStatusChosen, JsonNode serviceStaff,
                 JsonNode diningSession, JsonNode diningTable, PosType posType) {
        public Draft(String id, String savedAt, java.util.List<Sale.Line> lines, BigDecimal discount,
                     String customerId, DiscountChoice discountChoice,
                     java.util.Map<String, BigDecimal> priceOverrides, String paymentOption,
                     String note, String identifier, CheckoutDetails checkoutDetails,
                     Boolean paymentStatusChosen, JsonNode serviceStaff,
                     JsonNode diningSession, JsonNode diningTable) {
            // Drafts built without a POS type are tagged RETAIL, the same value sale() uses for a
            // null posType.
            this(id, savedAt, lines, discount, customerId, discountChoice, priceOverrides,
                    paymentOption, note, identifier, checkoutDetails, paymentStatusChosen,
                    serviceStaff, diningSession, diningTable, PosType.RETAIL);
        }

        public Draft(String id, String savedAt, java.util.List<Sale.Line> lines, BigDecimal discount,
                     String customerId, DiscountChoice discountChoice,
                     java.util.Map<String, BigDecimal> priceOverrides, String paymentOption,
                     String note, String identifier, CheckoutDetails checkoutDetails,
                     Boolean paymentStatusChosen) {
            // Passes null for staff, session and table; sale() keeps them null.
            this(id, savedAt, lines, discount, customerId, discountChoice, priceOverrides,
                    paymentOption, note, identifier, checkoutDetails, paymentStatusChosen, null, null, null);
        }

        public Draft(String id, String savedAt, java.util.List<Sale.Line> lines, BigDecimal discount,
                     String customerId, DiscountChoice discountChoice,
                     java.util.Map<String, BigDecimal> priceOverrides, String paymentOption,
                     String note, String identifier, CheckoutDetails checkoutDetails) {
            // Defaults paymentStatusChosen to false, so a restored sale treats the payment status
            // as not yet chosen.
            this(id, savedAt, lines, discount, customerId, discountChoice, priceOverrides,
                    paymentOption, note, identifier, checkoutDetails, false);
        }

        public Draft(String id, String savedAt, java.util.List<Sale.Line> lines, BigDecimal discount,
                     String customerId, DiscountChoice discountChoice,
                     java.util.Map<String, BigDecimal> priceOverrides, String paymentOption,
                     String note, String identifier) {
            // Null checkout details become CheckoutDetails.EMPTY when sale() rebuilds the sale.
            this(id, savedAt, lines, discount, customerId, discountChoice, priceOverrides,
                    paymentOption, note, identifier, null);
        }

        public Draft(String id, String savedAt, java.util.List<Sale.Line> lines, BigDecimal discount,
                     String customerId, DiscountChoice discountChoice,
                     java.util.Map<String, BigDecimal> priceOverrides, String paymentOption,
                     String note) {
            // Identifier defaults to empty text; sale() also maps null to empty, so both give the
            // same pauseIdentifier.
            this(id, savedAt, lines, discount, customerId, discountChoice, priceOverrides,
                    paymentOption, note, "");
        }

        public Draft(String id, String savedAt, java.util.List<Sale.Line> lines, BigDecimal discount,
                     String customerId, DiscountChoice discountChoice,
                     java.util.Map<String, BigDecimal> priceOverrides, String paymentOption) {
            // Note defaults to empty text. Example: the eight-argument form runs through six
            // delegations and ends with note "", identifier "", null details, false, three nulls
            // and RETAIL.
            this(id, savedAt, lines, discount, customerId, discountChoice, priceOverrides,
                    paymentOption, "");
        }

        /**
         * Builds a new Sale from the draft, replacing null values with empty text for customer,
         * note and identifier, "instant" for the payment option, EMPTY checkout details and
         * RETAIL.
         */
        public Sale sale() {
            Sale sale = new Sale();
            sale.lines.addAll(lines);
            sale.discount = discount;
            sale.customerId = customerId == null ? "" : customerId;
            sale.discountChoice = discountChoice;
            // Overrides are copied entry by entry into the sale's own map; a null map leaves that
            // map as the Sale constructor made it.
            if (priceOverrides != null) sale.priceOverrides.putAll(priceOverrides);
            // Boolean.TRUE.equals counts both null and false as not chosen.
            sale.paymentStatusChosen = Boolean.TRUE.equals(paymentStatusChosen);
            sale.paymentOption = paymentOption == null ? "instant" : paymentOption;
            sale.note = note == null ? "" : note;
            sale.pauseIdentifier = identifier == null ? "" : identifier;
            sale.checkoutDetails = checkoutDetails == null ? CheckoutDetails.EMPTY : checkoutDetails;
            // Dining JSON is deep-copied so later edits to the sale's nodes don't alter the
            // draft's.
            sale.serviceStaff = copy(serviceStaff);
            sale.diningSession = copy(diningSession);
            sale.diningTable = copy(diningTable);
            sale.posType = posType == null ? PosType.RETAIL : posType;
            return sale;
        }

        private static JsonNode copy(JsonNode value) {
            // JSON null and missing nodes collapse to Java null, so the sale sees one empty form
            // instead of three.
            return value == null || value.isNull() || value.isMissingNode() ? null : value.deepCopy();
        }
    }

    record State(Draft current, java.util.List<Draft> paused) {
    }

    State state();

    void save(Sale sale) throws IOException;

    void pause(Sale sale) throws IOException;

    /** Restores a paused draft in place of the current sale. */
    Sale retrieve(String localId, Sale current) throws IOException;
}
