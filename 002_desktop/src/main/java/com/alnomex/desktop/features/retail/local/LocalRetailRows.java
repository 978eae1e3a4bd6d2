/*
 * Reads checkout facts for Offline Retail from the prepared store database with SQL, building them
 * again on every call. context combines the store's VAT settings, the single active POS channel
 * and the acting user's open register into a RetailContext that carries a selling blocker. product
 * adds channel, status and stock checks to a product row and reshapes it for checkout. Setup
 * problems surface as INVALID OperationExceptions, which LocalRetail treats as rejections.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.local.LocalProductRows;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Checkout facts are read from the prepared store every time Offline Retail needs them. */
final class LocalRetailRows {
    static RetailContext context(Connection c, LocalAccountScope scope, AccessPolicy access, Clock clock) throws Exception {
        ObjectNode store = LocalRows.one(c, """
                SELECT apply_vat,vat_percent FROM marketplace.stores WHERE id=?""", scope.storeId());
        if (store == null) throw new IllegalStateException("This store has not finished Offline preparation.");
        ObjectNode channel = channel(c, scope);
        ObjectNode register = register(c, scope, access);
        // When no rate is read it becomes zero, and the flag after it is true only when a
        // non-negative rate was read.
        var rate = Json.number(store.path("vat_percent"));
        String blocker = "";
        // Blockers apply only when the channel enforces registers. With daily registers, a
        // register opened on an earlier calendar day in the store's zone blocks selling; for
        // example, one opened at 23:30 yesterday blocks a check made at 00:10 today.
        if (channel.path("enforce_register").asBoolean()) {
            if (register == null) blocker = "Your administrator requires an open register before selling. Open a register to continue.";
            else if (channel.path("daily_register").asBoolean()) {
                String openedAt = Json.text(register, "opening_date");
                if (openedAt.isBlank()) blocker = "The register's opening date is missing. Review the register before selling.";
                else if (Instant.parse(openedAt).atZone(scope.zone()).toLocalDate()
                        .isBefore(clock.instant().atZone(scope.zone()).toLocalDate())) {
                    blocker = "Your administrator requires a new register each day. Management needs to finish the previous shift before today's register can be opened.";
                }
            }
        }
        return new RetailContext(LocalStoreProfile.read(c, Long.toString(scope.storeId())), access,
                UsageMode.OFFLINE, store.path("apply_vat").asBoolean(),
                rate == null ? BigDecimal.ZERO : rate, rate != null && rate.signum() >= 0,
                channel, register != null, blocker);
    }

    static ObjectNode channel(Connection c, LocalAccountScope scope) throws Exception {
        var rows = LocalRows.query(c, """
                SELECT * FROM marketplace.sales_channels
                WHERE store_id=? AND type='pos' AND status='ACTIVE' AND activation='granted'""", scope.storeId());
        // Zero matching channels and several matching channels are both setup errors, since
        // checkout needs one channel id for products and customers.
        if (rows.size() != 1) throw invalid("This store needs one active POS channel for Offline checkout. Review its channel setup.");
        return (ObjectNode) rows.get(0);
    }

    static ObjectNode register(Connection c, LocalAccountScope scope, AccessPolicy access) throws Exception {
        // Only this user's open register counts, and the actor id must parse as a long.
        return LocalRows.one(c, """
                SELECT * FROM marketplace.store_registers
                WHERE store_id=? AND user_id=? AND status='open'""",
                scope.storeId(), Long.parseLong(access.snapshot().actorId()));
    }

    static List<OutletChoice> outlets(Connection c, LocalAccountScope scope) throws Exception {
        List<OutletChoice> out = new ArrayList<>();
        // Warehouses marked is_deleted 'Y' are skipped, and a null flag counts as not deleted.
        for (var row : LocalRows.query(c, """
                SELECT id,name FROM marketplace.store_warehouses
                WHERE store_id=? AND status='ACTIVE' AND (is_deleted IS NULL OR is_deleted <> 'Y')""", scope.storeId())) {
            out.add(new OutletChoice(Json.text(row, "id"), Json.text(row, "name"), List.of()));
        }
        return List.copyOf(out);
    }

    static ObjectNode customer(Connection c, LocalAccountScope scope, String id) throws Exception {
        ObjectNode row;
        // A blank id means the store's guest, which must match exactly one row by a phone of
        // 'guest' in any case or the store email pattern; zero or several guests are a setup
        // error.
        if (id.isBlank()) {
            var rows = LocalRows.query(c, """
                    SELECT * FROM account.customers
                    WHERE business_code=? AND app_id=? AND (LOWER(phone)='guest' OR LOWER(email) LIKE '%.store@alnomex%')""",
                    scope.businessCode(), scope.appId());
            if (rows.size() != 1) throw invalid("The store's guest customer was not prepared correctly. Finish setup before selling.");
            row = (ObjectNode) rows.get(0);
        } else {
            // Lookups by id are limited to this account's business code and app id, so another
            // account's customer reads as unavailable.
            row = LocalRows.one(c, "SELECT * FROM account.customers WHERE id=? AND business_code=? AND app_id=?",
                    Long.parseLong(id), scope.businessCode(), scope.appId());
        }
        if (row == null) throw invalid("This customer is no longer available in this store.");
        return row;
    }

    static ArrayNode banks(Connection c, LocalAccountScope scope) throws Exception {
        var rows = LocalRows.query(c, """
                SELECT a.* FROM marketplace.store_bank_accounts a
                WHERE a.store_id=? ORDER BY a.id""", scope.storeId());
        // Each account gets its bank row nested under "bank", found by its bank_code.
        for (JsonNode row : rows) ((ObjectNode) row).set("bank", LocalRows.one(
                c, "SELECT * FROM marketplace.banks WHERE bank_code=?", row.path("bank_code").asText()));
        return rows;
    }

    static ObjectNode product(Connection c, LocalAccountScope scope, String productId) throws Exception {
        ObjectNode product = LocalProductRows.product(c, scope.storeId(), productId, true);
        // Only active physical items may be sold, and only when they are linked to the POS
        // channel.
        if (!"ACTIVE".equals(Json.text(product, "status"))
                || !"physical_item".equals(Json.text(product, "product_type_code"))) {
            throw invalid("This product is not available for Retail checkout.");
        }
        ObjectNode channel = channel(c, scope);
        if (LocalRows.one(c, """
                SELECT product_id FROM marketplace.product_channels
                WHERE product_id=? AND channel_id=?""", Long.parseLong(productId), channel.path("id").asLong()) == null) {
            throw invalid("This product is not enabled for the POS sales channel.");
        }
        // Variant option objects are reduced to their names, so [{"name":"Red"}] becomes ["Red"].
        for (JsonNode group : product.path("variants")) {
            ArrayNode names = Json.MAPPER.createArrayNode();
            for (JsonNode option : group.path("options")) names.add(option.path("name").asText());
            ((ObjectNode) group).set("options", names);
        }
        // The product's own inventory and each variant combination are checked and reduced to
        // sellable stock.
        available(product.path("inventory"));
        for (JsonNode combination : product.path("variant_combinations")) {
            available(combination);
        }
        return product;
    }

    private static void available(JsonNode record) {
        if (!(record instanceof ObjectNode inventory)) {
            throw new IllegalArgumentException("This product's inventory was not prepared correctly.");
        }
        // Missing counts read as 0. Held stock is subtracted in place, so a quantity of 10 with 3
        // held becomes 7; negative counts or holds above the quantity stop the sale.
        int quantity = inventory.path("quantity").asInt();
        int held = inventory.path("held_quantity").asInt();
        if (quantity < 0 || held < 0 || held > quantity) {
            throw new IllegalArgumentException("This product's stock reservation needs review before selling.");
        }
        inventory.put("quantity", quantity - held);
    }
    /**
     * INVALID marks a setup or data rejection, and LocalRetail.command clears its saved intent
     * when it sees one.
     */
    static OperationException invalid(String message) {
        return new OperationException(OperationException.Reason.INVALID, message);
    }
}
