/*
 * Sets out the backend contract behind the retail sale screen: product, customer and category
 * lookup, pricing a cart, opening the register, submitting payments and handling recovery records.
 * The usual path prepares a Sale into a Prepared value with totals, and then submits that value
 * with a list of Payment entries to get a RecoveryRecord. Many methods have defaults that return
 * empty JSON arrays or objects, or throw, so a mode can support only part of the feature set.
 * ReviewChanged carries a Prepared value next to a localizable message.
 */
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
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface RetailOperations {
  /**
   * Returns false, so no error is treated as a timeout unless an implementation recognises it.
   */
  default boolean requestTimedOut(Throwable error) {
    return false;
  }

  default void initialize(RetailContext context, Sale pendingCart) throws Exception {}

  default RetailContext refreshContext(RetailContext context) throws Exception {
    return context;
  }

  default RetailContext checkPosType(PosType selected, RetailContext context) throws Exception {
    return context;
  }

  /**
   * By default, preview and checkout compute the cart through the same prepare call.
   */
  default Prepared preview(Sale cart) throws Exception {
    return prepare(cart);
  }

  JsonNode products(int page, String query) throws Exception;

  /**
   * A non-blank category is rejected rather than dropped, so a category request never quietly
   * returns unfiltered results. A null or blank category falls through to the two-argument search.
   */
  default JsonNode products(int page, String query, String categoryId) throws Exception {
    if (categoryId != null && !categoryId.isBlank()) {
      throw new IllegalArgumentException("Category browsing is unavailable here.");
    }
    return products(page, query);
  }

  default List<CategoryRecord> categories() throws Exception {
    return List.of();
  }

  Map<String, String> images(List<ProductCard> visible) throws Exception;

  JsonNode product(String id) throws Exception;

  JsonNode customers(String query) throws Exception;

  default void selectCustomer(String customerId) throws Exception {}

  /**
   * Returns a new empty object instead of null, so callers can use path lookups directly. This
   * method declares no checked exception.
   */
  default JsonNode customerInfo(String customerId) {
    return Json.MAPPER.createObjectNode();
  }

  default JsonNode loadCustomerAddresses(String customerId) throws Exception {
    return Json.MAPPER.createArrayNode();
  }

  default JsonNode loadDeliveryOptions() throws Exception {
    return Json.MAPPER.createArrayNode();
  }

  default JsonNode loadPickupOptions() throws Exception {
    return Json.MAPPER.createArrayNode();
  }

  /**
   * Reports the dining module as the object {"active": false}.
   */
  default JsonNode diningModule() throws Exception {
    return Json.MAPPER.createObjectNode().put("active", false);
  }

  default JsonNode serviceStaff(String query) throws Exception {
    return Json.MAPPER.createArrayNode();
  }

  default JsonNode serviceStaffStats(String staffId) throws Exception {
    return Json.MAPPER.createObjectNode();
  }

  default JsonNode serviceStaffContext(String staffId) throws Exception {
    return Json.MAPPER.createObjectNode();
  }

  /**
   * Dining actions throw IllegalStateException by default, while the dining listing methods return
   * empty arrays.
   */
  default JsonNode startDiningSession(JsonNode staff, JsonNode table, String notes) throws Exception {
    throw new IllegalStateException("Dining sessions are not available in this mode.");
  }

  default JsonNode diningTableLocations() throws Exception {
    return Json.MAPPER.createArrayNode();
  }

  default JsonNode createDiningTable(ObjectNode table) throws Exception {
    throw new IllegalStateException("Dining tables cannot be created in this mode.");
  }

  default JsonNode diningSessions() throws Exception {
    return Json.MAPPER.createArrayNode();
  }

  default JsonNode diningSession(String sessionId) throws Exception {
    throw new IllegalStateException("Dining session details are unavailable in this mode.");
  }

  default void acknowledgeDiningSessionStart(String selectedSessionId) throws Exception {}

  /**
   * Without an override, delivery adds nothing to the total.
   */
  default BigDecimal deliveryEstimate(Sale sale, JsonNode provider) {
    return BigDecimal.ZERO;
  }

  default JsonNode shippingOptions() {
    return Json.MAPPER.createArrayNode();
  }

  JsonNode banks() throws Exception;

  JsonNode discounts() throws Exception;

  Prepared prepare(Sale sale) throws Exception;

  RetailContext openRegister(BigDecimal openingFloat) throws Exception;

  /**
   * The overloads chain from four arguments to three to one. Outlet and station are ignored unless
   * this overload is overridden.
   */
  default RetailContext openRegister(BigDecimal openingFloat, String outletId, String stationId) throws Exception {
    return openRegister(openingFloat);
  }

  default RetailContext openRegister(
      BigDecimal openingFloat,
      String outletId,
      String stationId,
      String notes
  ) throws Exception {
    // Notes are rejected rather than dropped, so an implementation that cannot store them never
    // loses them silently.
    if (notes != null && !notes.isBlank()) {
      throw new IllegalStateException("Opening notes are unavailable in this workspace.");
    }
    return openRegister(openingFloat, outletId, stationId);
  }

  record ServerRegisterState(
      String title,
      String detail,
      boolean active,
      boolean canSell
  ) {}

  /**
   * No default state exists, so callers must handle the IllegalStateException.
   */
  default ServerRegisterState serverRegisterState() throws Exception {
    throw new IllegalStateException("Your register status is unavailable.");
  }

  default List<OutletChoice> outlets() throws Exception {
    return List.of();
  }

  RecoveryRecord createProduct(JsonNode draft) throws Exception;

  JsonNode createCustomer(ObjectNode customer) throws Exception;

  RecoveryRecord submit(Prepared prepared, List<Payment> payments) throws Exception;

  RecoveryRecord resumeOrder() throws Exception;

  RecoveryRecord pending(RecoveryRecord.Kind kind) throws Exception;

  void acknowledge(RecoveryRecord.Kind kind) throws Exception;

  void archiveOrder(RecoveryRecord record) throws Exception;

  List<RecoveryRecord> receipts() throws Exception;

  /**
   * The five-argument constructor stamps LocalDate.now() in the system default time zone.
   */
  record Payment(
      String mode,
      BigDecimal applied,
      BigDecimal tendered,
      String bankId,
      String reference,
      LocalDate date
  ) {
    public Payment(
        String mode,
        BigDecimal applied,
        BigDecimal tendered,
        String bankId,
        String reference
    ) {
      this(mode, applied, tendered, bankId, reference, LocalDate.now());
    }
  }

  record Prepared(
      RetailContext context,
      Sale sale,
      Sale.Totals totals,
      JsonNode customer,
      JsonNode banks,
      boolean changed,
      JsonNode reviewEvidence
  ) {
    public Prepared(
        RetailContext context,
        Sale sale,
        Sale.Totals totals,
        JsonNode customer,
        JsonNode banks,
        boolean changed
    ) {
      // A Prepared value built without review evidence stores null.
      this(context, sale, totals, customer, banks, changed, null);
    }

    public Prepared {
      // Only reviewEvidence is deep-copied, so later edits to the caller's node do not change it;
      // null stays null. The customer and banks nodes are stored as given.
      reviewEvidence = reviewEvidence == null ? null : reviewEvidence.deepCopy();
    }

    /**
     * Rounds the total to two places, half-up, so a total of 12.345 becomes 12.35.
     */
    public BigDecimal due() {
      return totals.total().setScale(2, RoundingMode.HALF_UP);
    }
  }

  /**
   * A checked exception whose getMessage text is the English rendering, while uiText keeps the
   * localizable form.
   */
  final class ReviewChanged extends Exception implements LocalizedProblem {
    public ReviewChanged(Prepared latest, String message) {
      this(latest, UiText.literal(message));
    }
    private final Prepared latest;
    private final UiText text;

    public ReviewChanged(Prepared next, UiText value) {
      super(value.render(Locale.ENGLISH));
      latest = next;
      text = value;
    }

    public Prepared latest() {
      return latest;
    }

    @Override public UiText uiText() {
      return text;
    }
  }
}
