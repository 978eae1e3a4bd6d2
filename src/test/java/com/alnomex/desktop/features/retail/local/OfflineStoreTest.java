/*
 * Runs a Standalone store's local database end to end through the local classes. Seed rows and
 * LocalPreparation.verify make the store ready. LocalQuickAdd and LocalCustomerProfiles then add a
 * product with stock and a customer. A sale is prepared by LocalRetailQueries, its payments are
 * checked by LocalCheckoutPayments and it is written by LocalSaleWriter. Each change runs through
 * LocalCommands.once under a fresh command id. Tests then reopen the database with the same
 * secret, approve a return or pay by mobile money, and read back stock, order totals and payment
 * rows.
 */
package com.alnomex.desktop.features.retail.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.customers.local.LocalCustomerProfiles;
import com.alnomex.desktop.features.products.local.LocalProductRows;
import com.alnomex.desktop.features.products.local.LocalQuickAdd;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.CheckoutDraft;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.infrastructure.local.DatabaseSecret;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalPreparation;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.infrastructure.local.StoreDatabaseKey;
import com.alnomex.desktop.infrastructure.local.StoreLayout;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Standalone store's database as the local classes use it once its licence has been checked:
 * the operator's access is the one a verified grant carries.
 */
class OfflineStoreTest {
    /**
     * Each test gets its own folder, so databases never carry over between tests.
     */
    @TempDir Path folder;

    /**
     * A fixed clock makes sale dates and change timestamps repeatable.
     */
    private final Clock clock = Clock.fixed(Instant.parse("2026-03-02T10:00:00Z"), ZoneOffset.UTC);
    /**
     * The actor id 7 and store id 42 must match the user, account and store rows that seed
     * inserts.
     */
    private final WorkspaceKey workspace = new WorkspaceKey("https://api.example.test", "7", "42");
    /**
     * The owner acts under the admin role with module_pos and no listed permissions.
     */
    private final AccessPolicy owner = new AccessPolicy(new AccessSnapshot("7", "42", List.of("admin"),
            Set.of(), Set.of("module_pos"), true));

    /** The rows a Standalone store is seeded with when it is prepared. */
    private static void seed(Connection c) throws Exception {
        // Seeds a complete Standalone store: the user, account and business, and store 42 with a
        // STANDALONE model and COMPLETE setup. It adds the scope row tying the store to its
        // business code, one product type, a default point-of-sale channel with id -1 and a guest
        // customer with id -1. The entity_sequence rows set the next id for those tables to -2,
        // past the seeded -1 rows.
        for (String sql : List.of(
                "INSERT INTO account.users(id,email) VALUES (7,'owner@example.test')",
                "INSERT INTO account.accounts(id,user_id,app_id,first_name,last_name,app_role) VALUES (7,7,'alnomex','Ola','Ade','account')",
                "INSERT INTO account.business(id,business_code,name,currency_code,timezone,app_id,account_id) "
                        + "VALUES (42,'standalone-42','Corner Shop','NGN','Africa/Lagos','alnomex',7)",
                "INSERT INTO marketplace.stores(id,name,store_type,owner_id,app_id,currency_code,country_code,contract_type,"
                        + "module_pos,apply_vat,vat_percent,automatic_production_enabled,operating_model,standalone_setup_status) "
                        + "VALUES (42,'Corner Shop','retail',7,'alnomex','NGN','NG','pro','active',FALSE,0,FALSE,'STANDALONE','COMPLETE')",
                "INSERT INTO desktop.store_account_scope(store_id,business_code,app_id) VALUES (42,'standalone-42','alnomex')",
                "INSERT INTO marketplace.product_types(id,code,title,position,status) VALUES (1,'physical_item','Physical item',1,'ACTIVE')",
                "INSERT INTO marketplace.sales_channels(id,store_id,channel_name,type,status,activation,default_channel,allows_pod,"
                        + "allows_credit_purchase,enforce_register,daily_register) VALUES (-1,42,'Point of Sale','pos','ACTIVE','granted',TRUE,TRUE,TRUE,FALSE,FALSE)",
                "INSERT INTO account.customers(id,business_code,app_id,phone,first_name,app_role) VALUES (-1,'standalone-42','alnomex','guest','Guest','customer')",
                "MERGE INTO desktop.entity_sequence(entity_name,next_id) KEY(entity_name) VALUES "
                        + "('account.customers',-2),('marketplace.sales_channels',-2),('marketplace.store_warehouses',-2)"))
            LocalRows.execute(c, sql);
    }

    /**
     * Every call uses a new random command key, so each action runs as a separate command under
     * the workspace actor. kind labels what is being done.
     */
    private JsonNode command(StoreDatabase database, String kind, StoreDatabase.Work<JsonNode> action) throws Exception {
        return new LocalCommands(database).once(workspace.actorId(), kind, UUID.randomUUID().toString(),
                Json.MAPPER.createObjectNode(), action);
    }

    /** A new store with a product of 10 in stock and a customer; returns their ids. */
    private String[] prepareStore(StoreDatabase database) throws Exception {
        // Seeding and verification share one transaction, so verify sees the seeded rows.
        database.transaction(c -> { seed(c); LocalPreparation.verify(c, workspace); return null; });
        // The product sells at 1500.00 with 10 tracked in stock. The tests expect 8 after the sale
        // of two.
        ObjectNode sheet = Json.MAPPER.createObjectNode().put("title", "Rice 5kg").put("retail_price", new BigDecimal("1500.00"));
        sheet.putObject("inventory").put("track_quantity", true).put("quantity", 10).put("barcode", "5012345678900");
        // LocalQuickAdd.save returns only the new id, which is wrapped in an object because
        // commands return JSON.
        String productId = command(database, "PRODUCT", c -> Json.MAPPER.createObjectNode().put("id",
                LocalQuickAdd.save(c, 42, owner, UUID.randomUUID().toString(), clock.instant(), sheet))).path("id").asText();
        ObjectNode person = Json.MAPPER.createObjectNode().put("first_name", "Ada").put("last_name", "Obi")
                .put("email", "ada@example.test").put("phone", "+2348012345678");
        String customerId = command(database, "CUSTOMER", c -> LocalCustomerProfiles.createForCheckout(
                new LocalChanges(c, UUID.randomUUID().toString(), clock.instant()),
                LocalAccountScope.read(c, workspace), owner, person, -1)).path("id").asText();
        return new String[] {productId, customerId};
    }

    /**
     * Sells two of the product, the payment entered as the checkout form enters it (cash with
     * 5000.00 received), as LocalRetailSales commits a sale; returns the order.
     */
    private JsonNode sellTwo(StoreDatabase database, String productId, String customerId,
                             CheckoutDraft.PaymentMethod method, String bankId) throws Exception {
        // The whole sale runs as one command. It reads the account scope, puts two units of the
        // product's first item in the cart, prepares the totals, enters the payment as the
        // checkout form would, validates it and saves the order.
        return command(database, "ORDER", c -> {
            LocalAccountScope scope = LocalAccountScope.read(c, workspace);
            Sale sale = new Sale();
            sale.add(Sale.items(LocalRetailRows.product(c, scope, productId)).get(0), 2);
            sale.customerId = customerId;
            RetailOperations.Prepared prepared = LocalRetailQueries.prepare(c, scope,
                    LocalRetailRows.context(c, scope, owner, clock), sale, clock);
            // The applied amount is what is due, 2 × 1500 = 3000. Cash tenders 5000.00, while any
            // other method tenders exactly the due amount. The payment date is today in the
            // store's zone.
            CheckoutDraft.PaymentAllocation entered = new CheckoutDraft.PaymentAllocation(method, prepared.due(),
                    method == CheckoutDraft.PaymentMethod.CASH ? new BigDecimal("5000.00") : prepared.due(),
                    bankId, "", "", clock.instant().atZone(scope.zone()).toLocalDate());
            // The form's allocation is copied field by field into the operation's payment, with
            // the method sent as its wire code.
            List<RetailOperations.Payment> payments = List.of(new RetailOperations.Payment(entered.method().wire(),
                    entered.applied(), entered.tendered(), entered.bankId(), entered.reference(), entered.date()));
            // Payments are validated before the writer runs. The writer gets its own LocalChanges
            // with a fresh id and the fixed instant.
            return new LocalSaleWriter(new LocalChanges(c, UUID.randomUUID().toString(), clock.instant()), scope, owner)
                    .save(prepared, LocalCheckoutPayments.validate(prepared, payments, clock, scope.zone()));
        });
    }

    @Test
    void storeKeepsProductCustomerAndSaleAcrossReopening() throws Exception {
        StoreLayout layout = StoreLayout.under(folder, StoreDatabaseKey.from(workspace));
        // The secret is kept as characters and cloned for each use, so the same characters remain
        // available for the second open.
        char[] secret = DatabaseSecret.generate().copy();
        String productId, customerId, orderId;
        try (StoreDatabase database = StoreDatabase.create(layout, DatabaseSecret.from(secret.clone()))) {
            String[] ids = prepareStore(database);
            productId = ids[0];
            customerId = ids[1];
            orderId = sellTwo(database, productId, customerId, CheckoutDraft.PaymentMethod.CASH, null).path("id").asText();
        }
        // Opening again rather than creating shows that product, customer and sale survived
        // closing the database.
        try (StoreDatabase database = StoreDatabase.open(layout, DatabaseSecret.from(secret.clone()))) {
            database.transaction(c -> {
                LocalAccountScope scope = LocalAccountScope.read(c, workspace);
                ObjectNode product = LocalProductRows.product(c, 42, productId, true);
                assertEquals("Rice 5kg", product.path("title").asText());
                assertEquals(0, new BigDecimal("1500").compareTo(product.path("pricing").path("current_price").decimalValue()));
                // 10 in stock minus the 2 sold.
                assertEquals(8, product.path("inventory").path("quantity").asInt());
                assertEquals("ada@example.test", LocalRetailRows.customer(c, scope, customerId).path("email").asText());
                ObjectNode order = LocalReturnsRows.order(c, scope, orderId);
                assertEquals(customerId, order.path("customer_id").asText());
                // Two units at 1500 give a total of 3000, and a balance of zero shows the cash
                // covered it.
                assertEquals(0, new BigDecimal("3000").compareTo(order.path("total").decimalValue()));
                assertEquals(0, order.path("balance").decimalValue().signum());
                assertEquals(2, order.path("items").path(0).path("qty").asInt());
                // Quick Add leaves the cost at 0.00, so each of the two units adds its price of 1500.
                assertEquals(0, new BigDecimal("3000").compareTo(order.path("total_margin").decimalValue()));
                // The cash payment was stored as exactly one manual payment row for the order.
                assertEquals(1, LocalRows.query(c, "SELECT id FROM marketplace.manual_payments WHERE order_id=?",
                        Long.parseLong(orderId)).size());
                return null;
            });
        }
    }

    @Test
    void approvedReturnRestocksAndRefundsThroughTheReturnRecord() throws Exception {
        StoreLayout layout = StoreLayout.under(folder, StoreDatabaseKey.from(workspace));
        try (StoreDatabase database = StoreDatabase.create(layout, DatabaseSecret.generate())) {
            String[] ids = prepareStore(database);
            JsonNode sold = sellTwo(database, ids[0], ids[1], CheckoutDraft.PaymentMethod.CASH, null);
            // The return form names the refund method by its code.
            ObjectNode payload = Json.MAPPER.createObjectNode().put("refund_method", "cash");
            payload.putArray("items").addObject().put("order_item_id", sold.path("items").path(0).path("id").asLong())
                    .put("qty", 1).put("reason", "DEFECTIVE").put("condition", "OPENED").put("restock", true);
            payload.putArray("payments").addObject().put("amount", new BigDecimal("1500.00")).put("mode", "cash");
            JsonNode record = command(database, "RETURN", c -> {
                LocalAccountScope scope = LocalAccountScope.read(c, workspace);
                ObjectNode order = LocalReturnsRows.order(c, scope, sold.path("id").asText());
                // The plan is built from the order as it is now stored plus the return form's
                // payload, then written as the return record.
                LocalReturnsPlan plan = LocalReturnsPlan.prepare(c, scope, owner,
                        LocalRetailRows.context(c, scope, owner, clock), order, payload, clock);
                return new LocalReturnsWriter(new LocalChanges(c, UUID.randomUUID().toString(), clock.instant()),
                        scope, owner).save(order, plan);
            });
            assertEquals("APPROVED", record.path("status").asText());
            // The refund is stored as a negative payment of -1500.
            assertEquals(0, new BigDecimal("-1500").compareTo(record.path("payments").path(0).path("amount").decimalValue()));
            // Saved under the sale's own mode, so the register counts them as one cash group.
            assertEquals("Cash", record.path("payments").path(0).path("payment_mode").asText());
            database.transaction(c -> {
                LocalAccountScope scope = LocalAccountScope.read(c, workspace);
                // 8 left after the sale plus 1 restocked unit gives 9.
                assertEquals(9, LocalProductRows.product(c, 42, ids[0], false).path("inventory").path("quantity").asInt());
                ObjectNode order = LocalReturnsRows.order(c, scope, sold.path("id").asText());
                // With one of the two units returned, the order's total falls from 3000 to 1500.
                assertEquals(0, new BigDecimal("1500").compareTo(order.path("total").decimalValue()));
                // The order's first return record holds the single returned item.
                assertEquals(1, LocalReturnsRows.records(c, scope, order.path("id").asLong()).path(0).path("items").size());
                return null;
            });
        }
    }

    @Test
    void mobileMoneySaleIsPaidIntoTheReceivingAccount() throws Exception {
        StoreLayout layout = StoreLayout.under(folder, StoreDatabaseKey.from(workspace));
        try (StoreDatabase database = StoreDatabase.create(layout, DatabaseSecret.generate())) {
            String[] ids = prepareStore(database);
            // Receiving account 5 belongs to store 42. The sale below names it by the same id,
            // "5".
            database.transaction(c -> LocalRows.execute(c, "INSERT INTO marketplace.store_bank_accounts"
                    + "(id,store_id,bank_code,account_no,account_name) VALUES (?,?,?,?,?)", 5, 42, "999", "0123456789", "Corner Shop"));
            JsonNode sold = sellTwo(database, ids[0], ids[1], CheckoutDraft.PaymentMethod.MOBILE_MONEY, "5");
            database.transaction(c -> {
                // The mobile money payment row points at receiving account 5.
                assertEquals(5, LocalRows.query(c, "SELECT bank_account_id FROM marketplace.manual_payments WHERE order_id=?",
                        sold.path("id").asLong()).path(0).path("bank_account_id").asLong());
                return null;
            });
        }
    }
}
