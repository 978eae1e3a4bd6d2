/*
 * Immutable record of what a customer chose at checkout besides payment: referral code, reward
 * claim, and either delivery to an address or pickup at a location, with its charge. The canonical
 * constructor normalises nulls, derives a missing fulfilment kind, and rejects inconsistent
 * combinations, so every instance satisfies those rules. JSON parts are deep-copied on the way in
 * and again on each accessor, so callers never share a node with the record. rewardAmount prices
 * the reward against a subtotal, and withoutReward and withoutFulfilment build validated copies
 * with one part cleared.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.Set;

/// Customer-to-sale and fulfilment selections for a sale.
public record CheckoutDetails(
        String referralCode,
        JsonNode address,
        JsonNode deliveryService,
        BigDecimal deliveryCharge,
        boolean claimReward,
        JsonNode reward,
        String fulfillmentKind,
        JsonNode pickupLocation,
        BigDecimal configuredCharge,
        String chargeSource
) {
    public static final String NONE = "none";
    public static final String DELIVERY = "delivery";
    public static final String PICKUP = "pickup";

    /**
     * The neutral value: no address, no service, zero charges and kind none, which passes every
     * check in the canonical constructor.
     */
    public static final CheckoutDetails EMPTY = new CheckoutDetails("", null, null, BigDecimal.ZERO, false,
            null, NONE, null, BigDecimal.ZERO, "");

    /// Derives the fulfilment kind and charge source from the address and delivery service.
    public CheckoutDetails(String referralCode, JsonNode address, JsonNode deliveryService,
                           BigDecimal deliveryCharge, boolean claimReward, JsonNode reward) {
        // With an address the kind becomes delivery and the source is "configured" when a service
        // was chosen, otherwise "manual"; with no address the kind is none and the source is
        // blank.
        this(referralCode, address, deliveryService, deliveryCharge, claimReward, reward,
                address == null ? NONE : DELIVERY,
                null,
                deliveryCharge,
                address == null ? "" : deliveryService == null ? "manual" : "configured");
    }

    public CheckoutDetails(String referralCode, JsonNode address, JsonNode deliveryService,
                           BigDecimal deliveryCharge, boolean claimReward, JsonNode reward,
                           String fulfillmentKind, JsonNode pickupLocation, BigDecimal configuredCharge,
                           String chargeSource) {
        // Parameters are normalised before validation, so the checks below only ever see non-null
        // strings and amounts.
        referralCode = referralCode == null ? "" : referralCode;
        address = copy(address);
        deliveryService = copy(deliveryService);
        reward = copy(reward);
        pickupLocation = copy(pickupLocation);
        deliveryCharge = deliveryCharge == null ? BigDecimal.ZERO : deliveryCharge;
        // This runs after deliveryCharge is defaulted, so a null configured charge copies the
        // final delivery charge, zero included.
        configuredCharge = configuredCharge == null ? deliveryCharge : configuredCharge;
        // A blank kind is derived with pickup taking precedence over delivery, then none.
        fulfillmentKind = fulfillmentKind == null || fulfillmentKind.isBlank()
                ? (pickupLocation != null ? PICKUP : address != null ? DELIVERY : NONE) : fulfillmentKind;
        chargeSource = chargeSource == null ? "" : chargeSource;
        if (!Set.of(NONE, DELIVERY, PICKUP).contains(fulfillmentKind)) {
            throw new IllegalArgumentException("Choose delivery, pickup, or no fulfilment.");
        }
        // Scale is checked rather than value, so 5.5 and 5.00 pass but 5.000 is rejected even
        // though it equals 5.
        if (deliveryCharge.signum() < 0 || deliveryCharge.scale() > 2) {
            throw new IllegalArgumentException("Enter a delivery charge with at most two decimals.");
        }
        if (configuredCharge.signum() < 0 || configuredCharge.scale() > 2) {
            throw new IllegalArgumentException("The configured charge must have at most two decimals.");
        }
        if (DELIVERY.equals(fulfillmentKind) && address == null) {
            throw new IllegalArgumentException("Enter a delivery address before applying delivery.");
        }
        if (PICKUP.equals(fulfillmentKind) && pickupLocation == null) {
            throw new IllegalArgumentException("Choose a pickup location.");
        }
        // Kind none forbids an address, a pickup location and any positive charge; a zero charge
        // is allowed.
        if (NONE.equals(fulfillmentKind) && (address != null || pickupLocation != null
                || deliveryCharge.signum() > 0)) {
            throw new IllegalArgumentException("Choose delivery or pickup before adding a fulfilment charge.");
        }
        this.referralCode = referralCode;
        this.address = address;
        this.deliveryService = deliveryService;
        this.deliveryCharge = deliveryCharge;
        this.claimReward = claimReward;
        this.reward = reward;
        this.fulfillmentKind = fulfillmentKind;
        this.pickupLocation = pickupLocation;
        this.configuredCharge = configuredCharge;
        this.chargeSource = chargeSource;
    }

    /**
     * JSON null and missing nodes become Java null, so the null checks in the constructor and
     * accessors are the only emptiness test needed.
     */
    private static JsonNode copy(JsonNode value) {
        return value == null || value.isNull() || value.isMissingNode() ? null : value.deepCopy();
    }

    /**
     * Each call returns a fresh deep copy, so editing the returned node cannot change the record.
     */
    public JsonNode address() {
        return address == null || address.isNull() || address.isMissingNode() ? null : address.deepCopy();
    }

    public JsonNode deliveryService() {
        return deliveryService == null || deliveryService.isNull() || deliveryService.isMissingNode()
                ? null : deliveryService.deepCopy();
    }

    public JsonNode reward() {
        return reward == null || reward.isNull() || reward.isMissingNode() ? null : reward.deepCopy();
    }

    public JsonNode pickupLocation() {
        return pickupLocation == null || pickupLocation.isNull() || pickupLocation.isMissingNode()
                ? null : pickupLocation.deepCopy();
    }

    /// Handles both percentage and fixed customer rewards; percentages are limited by a positive cap.
    public BigDecimal rewardAmount(BigDecimal discountableSubtotal) {
        if (!claimReward || reward == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal rewardAmount = Json.number(reward.path("value"));
        if (rewardAmount == null || rewardAmount.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Only type "amount", in any letter case, is a fixed sum; every other type is read as a
        // percentage.
        if ("amount".equalsIgnoreCase(reward.path("type").asText())) {
            return rewardAmount;
        }
        // A subtotal of 2500 with value 10 gives 250.00; with value_cap 200 the result is 200. The
        // result is not rounded here.
        BigDecimal computed = discountableSubtotal.multiply(rewardAmount).movePointLeft(2);
        BigDecimal cap = Json.number(reward.path("value_cap"));
        return cap == null || cap.signum() <= 0 ? computed : computed.min(cap);
    }

    /**
     * The address is not checked because kind none already guarantees there is none; an unclaimed
     * reward node still counts as empty.
     */
    public boolean empty() {
        return referralCode.isBlank() && NONE.equals(fulfillmentKind) && !claimReward;
    }

    /**
     * The reward node is kept with the claim turned off, so the claim can be restored without
     * fetching the reward again.
     */
    public CheckoutDetails withoutReward() {
        return new CheckoutDetails(referralCode, address, deliveryService, deliveryCharge, false, reward,
                fulfillmentKind, pickupLocation, configuredCharge, chargeSource);
    }

    /**
     * Both charges return to zero and the kind to none, which the constructor requires whenever no
     * address or pickup location remains.
     */
    public CheckoutDetails withoutFulfilment() {
        return new CheckoutDetails(referralCode, null, null, BigDecimal.ZERO, claimReward, reward,
                NONE, null, BigDecimal.ZERO, "");
    }
}
