/*
 * Checks a downloaded store before Offline use and throws INVALID with a reason at the first
 * problem found. verify resolves the account scope, then checks the store row's application,
 * currency and name, and stops there unless the store's POS module is active. For POS stores it
 * adds checks on currency, automatic production, the sales channel, the guest customer and VAT.
 * verifyAccounting then checks the ledger cutover.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Currency;
import java.util.Set;

/** Checks that the downloaded store can be run Offline against the scoped local account. */
public final class LocalPreparation {
  private LocalPreparation() {}

  public static void verify(Connection connection, WorkspaceKey workspace) throws Exception {
    LocalAccountScope scope = LocalAccountScope.read(connection, workspace);
    ObjectNode store =
        LocalRows.one(connection, "SELECT * FROM marketplace.stores WHERE id=?", scope.storeId());
    if (store == null || !scope.appId().equals(Json.text(store, "app_id")))
      throw invalid("The downloaded store and account belong to different applications.");
    String currency = Json.text(store, "currency_code");
    try {
      // Currency.getInstance accepts only ISO 4217 codes, so an unknown code throws and is
      // reported as invalid.
      Currency.getInstance(currency);
    } catch (IllegalArgumentException unsupported) {
      throw invalid("The store needs a valid currency before Offline setup can finish.");
    }
    if (Json.text(store, "name").isBlank())
      throw invalid("The store name is missing from the download.");
    // Stores without an active POS module need no further checks.
    if (!"active".equals(Json.text(store, "module_pos"))) return;
    if (!"NGN".equals(currency))
      throw invalid(
          "Desktop Retail checkout currently supports NGN stores. Keep this store in Cloud until its currency is supported.");
    if (store.path("automatic_production_enabled").asBoolean())
      throw invalid(
          "Automatic production requires Cloud processing. Keep this store in Cloud until that workflow is supported Offline.");
    ArrayNode channels =
        LocalRows.query(
            connection,
            "SELECT id FROM marketplace.sales_channels WHERE store_id=? AND type='pos' AND status='ACTIVE' AND activation='granted'",
            scope.storeId());
    // Exactly one POS channel with ACTIVE status and granted activation must exist; having none or
    // several both fail.
    if (channels.size() != 1)
      throw invalid("This store needs one active POS channel before Offline checkout can be prepared.");
    ArrayNode guests =
        LocalRows.query(
            connection,
            "SELECT id FROM account.customers WHERE business_code=? AND app_id=? "
                + "AND (LOWER(phone)='guest' OR LOWER(email) LIKE '%.store@alnomex%')",
            scope.businessCode(),
            scope.appId());
    // A guest customer is one in the same business and application with a phone of "guest" or a
    // matching store email pattern, compared case-insensitively; exactly one must match.
    if (guests.size() != 1)
      throw invalid(
          "The store's guest customer is missing or ambiguous. Its Account setup needs review before going Offline.");
    if (store.path("apply_vat").asBoolean()) {
      BigDecimal rate = Json.number(store.path("vat_percent"));
      // A missing or negative VAT rate fails, while zero passes.
      if (rate == null || rate.signum() < 0)
        throw invalid("The store's VAT rate needs review before going Offline.");
    }
    verifyAccounting(connection, scope.storeId());
  }

  private static void verifyAccounting(Connection connection, long storeId) throws Exception {
    ObjectNode system =
        LocalRows.one(
            connection, "SELECT COUNT(*) AS total FROM marketplace.ledger_accounts WHERE store_id=? AND is_system=TRUE", storeId);
    // Stores with no system ledger accounts skip the accounting checks.
    if (system.path("total").asLong() == 0L) return;
    ObjectNode settings =
        LocalRows.one(
            connection,
            "SELECT opening_balances_state,cutover_at FROM marketplace.ledger_store_settings WHERE store_id=?",
            storeId);
    if (settings == null)
      throw invalid("The store's accounting settings are missing from the download.");
    String state = Json.text(settings, "opening_balances_state");
    // PENDING passes as is; COMPLETED or WAIVED pass only with a cutover time; any other state
    // fails.
    if ("PENDING".equals(state)) return;
    if (Set.of("COMPLETED", "WAIVED").contains(state) && settings.hasNonNull("cutover_at")) return;
    throw invalid("The store's accounting cutover needs review before going Offline.");
  }

  private static OperationException invalid(String message) {
    // Each message gets a note that the existing data has been kept.
    return new OperationException(
        OperationException.Reason.INVALID, message + " Your existing data has been kept.");
  }
}
