/*
 * Records a POS checkout in the local store. The constructor loads the operator's account row
 * once, and that row goes into the order, the stock audit, the ledger and every payment. save
 * first rejects register problems and POS-type mismatches. It then writes the order row, taking
 * the next daily serial as it does so, followed by the checkout extras, the item rows with their
 * options and display rows, and a summary update. Stock changes, ledger entries and payment rows
 * come after that. The order must exist before anything else, because every later row carries its
 * id. The same in-memory order node gains the id, the summary, and finally the receipt fields
 * (customer, staff, payments, items, change), and is returned as the receipt.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.ledger.local.LocalSaleLedger;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/** Writes the order shell, item rows, serial counter, payments and receipt projection. */
final class LocalSaleWriter {
    private final LocalChanges changes;
    private final LocalAccountScope scope;
    private final AccessPolicy access;
    /**
     * Operator details shared by every row this writer creates: id, names, phone, the linked
     * user's email and the access role.
     */
    private final ObjectNode staff;

    LocalSaleWriter(LocalChanges changes, LocalAccountScope scope, AccessPolicy access) throws Exception {
        this.changes = changes;
        this.scope = scope;
        this.access = access;
        // The account lookup is limited to the current app. If the actor has no account there, the
        // sale cannot start.
        staff = LocalRows.one(changes.connection,
                "SELECT a.id,a.first_name,a.last_name,a.phone,u.email FROM account.accounts a "
                        + "LEFT JOIN account.users u ON u.id=a.user_id WHERE a.id=? AND a.app_id=?",
                Long.parseLong(access.snapshot().actorId()), scope.appId());
        if (staff == null) {
            throw new IllegalArgumentException("The current operator's details were not prepared correctly.");
        }
        staff.put("role", access.role());
    }

    ObjectNode save(RetailOperations.Prepared prepared, LocalCheckoutPayments.Checked payments) throws Exception {
        Sale sale = prepared.sale();
        RetailContext context = prepared.context();
        // Any non-blank register issue stops the sale, and its text becomes the error shown.
        if (!context.registerIssue().isBlank()) {
            throw new IllegalArgumentException(context.registerIssue());
        }
        // A dining sale needs both a service-staff checkout and a running dining session, while a
        // retail sale may not carry any dining session or table.
        if (sale.posType == PosType.DINING && (!sale.serviceStaffCheckout() || sale.diningSession == null)) {
            throw new IllegalArgumentException("Choose Service Staff and a running Dining session before reviewing this sale.");
        }
        if (sale.posType == PosType.RETAIL && (sale.diningSession != null || sale.diningTable != null)) {
            throw new IllegalArgumentException("Dining session details cannot be submitted from Retail POS.");
        }
        LocalCheckoutAmounts totals = LocalCheckoutAmounts.calculate(sale, context.applyVat(), context.vatRate());
        // In a service-staff checkout the service staff record goes on the order as the customer.
        // Only these five fields are kept.
        ObjectNode customer = LocalSaleReview.fields(
                sale.serviceStaffCheckout() ? sale.serviceStaff : prepared.customer(),
                "id", "first_name", "last_name", "email", "phone");
        // The balance is what is due minus what is paid: 100 due and 60 paid leaves 40. The VAT
        // rate is recorded as zero when VAT is off. Building this node also calls nextSerial,
        // which writes the counter row. An unknown currency code makes Currency.getInstance throw.
        ObjectNode order = Json.MAPPER.createObjectNode()
                .put("reference", "L-" + scope.storeId() + "-" + changes.operationId)
                .put("store_id", scope.storeId())
                .put("channel_id", context.channel().path("id").asLong())
                .put("platform", "desktop")
                .put("pos_type", sale.posType.wire())
                .put("currency_code", context.store().currency())
                .put("currency_name", Currency.getInstance(context.store().currency()).getDisplayName(Locale.ENGLISH))
                .put("payment_option", sale.paymentOption)
                .put("customer_id", customer.path("id").asLong())
                .put("customer_json", customer.toString())
                .put("staff_json", staff.toString())
                .put("staff_id", staff.path("id").asLong())
                .put("user_id", staff.path("id").asLong())
                .put("staff_role", access.role())
                .put("is_dine_in", sale.posType == PosType.DINING)
                .put("b2b", false)
                .put("subtotal", totals.totals().subtotal())
                .put("total", totals.totals().total())
                .put("total_discount", totals.totals().discount())
                .put("loyalty_discount", totals.totals().reward())
                .put("total_paid", payments.paid())
                .put("balance", prepared.due().subtract(payments.paid()))
                .put("vat", totals.totals().vat())
                .put("applied_vat_rate", context.applyVat() ? context.vatRate() : BigDecimal.ZERO)
                .put("delivery_charge", totals.totals().delivery())
                .put("delivery_vat", BigDecimal.ZERO)
                .put("delivery_refunded_amount", BigDecimal.ZERO)
                .put("delivery_vat_refunded_amount", BigDecimal.ZERO)
                .put("status", "NEW")
                .put("order_date", changes.now)
                .put("created_at", changes.now)
                .put("updated_at", changes.now)
                .put("offline_sale", true)
                .put("manual_sale", true)
                .put("offline_client_ref", changes.operationId)
                .put("viewed", true)
                .put("customer_message", sale.note)
                .put("daily_serial_number", nextSerial())
                .put("track_turnaround", context.channel().path("monitor_turnaround").asBoolean())
                .put("expected_turnaround", turnaround(context.channel()));
        if (sale.checkoutDetails.address() != null) {
            order.put("delivery_json", sale.checkoutDetails.address().toString());
        }
        if (sale.checkoutDetails.deliveryService() != null) {
            order.put("delivery_service_json", sale.checkoutDetails.deliveryService().toString());
        }
        // A pickup location takes precedence. "doorstep" is set only for delivery without a pickup
        // location, and other sales get no delivery_option.
        if (sale.checkoutDetails.pickupLocation() != null) {
            order.put("delivery_option", "pickup");
            order.put("pickup_address", sale.checkoutDetails.pickupLocation().toString());
        } else if ("delivery".equals(sale.checkoutDetails.fulfillmentKind())) {
            order.put("delivery_option", "doorstep");
        }
        if (sale.diningSession != null) {
            order.set("dining_session_id", sale.diningSession.path("id"));
        }
        if (sale.diningTable != null) {
            order.put("table_no", sale.diningTable.path("table_no").asText());
        }
        // The register comes from the review evidence. Its id is always copied when present, and
        // the outlet and station only when they are non-null.
        JsonNode register = prepared.reviewEvidence().path("register");
        if (register.isObject()) {
            order.set("register_id", register.path("id"));
            for (String field : List.of("outlet_id", "station_id")) {
                if (register.hasNonNull(field)) {
                    order.set(field, register.get(field));
                }
            }
        }
        long orderId = changes.create(LocalRecordWriter.Table.ORDER, order);
        // Later steps read the order id from this node: the extras, the ledger and the payment
        // rows.
        order.put("id", orderId);
        LocalCheckoutExtras.commit(changes, scope, sale, prepared.customer(), order);
        ArrayList<ObjectNode> items = new ArrayList<>();
        BigDecimal margin = BigDecimal.ZERO;
        BigDecimal priceDiscount = BigDecimal.ZERO;
        BigDecimal surcharge = BigDecimal.ZERO;
        int quantity = 0;
        // Each line is priced against the product as stored now. The matching item is found by
        // key, and if it has gone, orElseThrow fails. The cart price minus the current price is
        // split into two totals. A current price of 50 sold at 45 adds 5 to the price discount,
        // and sold at 55 it adds 5 to the surcharge. Line VAT is looked up by position, so it must
        // follow the order of the lines.
        for (int index = 0; index < sale.lines.size(); index++) {
            Sale.Line line = sale.lines.get(index);
            ObjectNode product = LocalRetailRows.product(changes.connection, scope, line.item().productId());
            JsonNode source = pricing(product, line.item());
            Sale.Item current = Sale.items(product).stream()
                    .filter(item -> item.key().equals(line.item().key())).findFirst().orElseThrow();
            BigDecimal delta = line.item().price().subtract(current.price());
            priceDiscount = priceDiscount.add(delta.negate().max(BigDecimal.ZERO));
            surcharge = surcharge.add(delta.max(BigDecimal.ZERO));
            ObjectNode item = saveItem(orderId, line, product, source, totals.lineVat().get(index));
            items.add(item);
            // Totals use physical units and the per-unit margin of each line times its sold quantity.
            quantity = Math.addExact(quantity, item.path("qty").asInt());
            margin = margin.add(item.path("margin").decimalValue().multiply(BigDecimal.valueOf(line.quantity())));
        }
        // The description names the first item and counts the rest, such as "Tea + 2 more" for
        // three lines, so at least one line is required.
        ObjectNode summary = Json.MAPPER.createObjectNode()
                .put("total_qty", quantity)
                .put("total_margin", margin)
                .put("price_discount", priceDiscount)
                .put("price_surcharge", surcharge)
                .put("order_desc", items.get(0).path("product_name").asText()
                        + (items.size() > 1 ? " + " + (items.size() - 1) + " more" : ""));
        changes.update(LocalRecordWriter.Table.ORDER, orderId, summary);
        // The summary is merged into the in-memory order as well, so the ledger sees the same
        // totals that were written.
        order.setAll(summary);
        // Stock is taken only after every item row exists, and it raises its own error on
        // shortfall.
        LocalSaleStock.apply(changes, scope, access, staff, orderId, sale);
        LocalSaleLedger ledger = new LocalSaleLedger(changes, scope, access, staff);
        ledger.sale(order, items);
        ArrayNode savedPayments = Json.MAPPER.createArrayNode();
        // Each payment is written and then posted to the ledger. Its position gives a 1-based
        // reference suffix.
        for (int index = 0; index < payments.entries().size(); index++) {
            ObjectNode payment = savePayment(order, customer, prepared.banks(), payments.entries().get(index), index);
            ledger.payment(order, payment);
            savedPayments.add(payment);
        }
        // These receipt-only fields are attached after all writes have been made with this node.
        order.set("customer", customer);
        order.set("staff", staff);
        order.set("manual_payments", savedPayments);
        ArrayNode receiptItems = order.putArray("items");
        items.forEach(receiptItems::add);
        order.put("change", payments.change());
        return order;
    }

    private ObjectNode saveItem(long orderId, Sale.Line line, JsonNode product, JsonNode pricing,
                                BigDecimal vat) throws Exception {
        Sale.Item item = line.item();
        // The item's qty counts physical units, such as 18 for 3 packs of 6. The unit price stays
        // per sale unit.
        int physical = Math.toIntExact(Math.multiplyExact((long) line.quantity(), item.stockUnits()));
        BigDecimal cost = Json.number(pricing.path("supplier_price"));
        // A missing cost leaves supplier_price empty and the margin at zero. A negative cost stops
        // the sale. The margin is per sale unit, e.g. 45 − 30 = 15.
        if (cost != null && cost.signum() < 0) {
            throw new IllegalArgumentException("Review this product's cost price before selling.");
        }
        ObjectNode row = Json.MAPPER.createObjectNode()
                .put("order_id", orderId)
                .put("product_id", Long.parseLong(item.productId()))
                .put("product_name", item.caption())
                .put("product_code", Json.text(product, "code", item.productId()))
                .put("product_type_code", "physical_item")
                .put("price", item.price())
                .put("qty", physical)
                .put("vat", vat)
                .put("vat_exempted", item.exemptVat())
                .put("on_sales", pricing.path("on_sales").asBoolean())
                .put("supplier_price", cost)
                .put("margin", cost == null ? BigDecimal.ZERO : item.price().subtract(cost))
                .put("is_subscription", false)
                .put("is_digital_product", false)
                .put("entry_type", "SALE");
        for (String key : List.of("category_id", "brand_id")) {
            if (product.hasNonNull(key)) {
                row.set("product_" + key, product.get(key));
            }
        }
        // The barcode of the variant or product pricing comes first. Otherwise the barcode of the
        // product's inventory is used.
        String barcode = Json.text(pricing, "barcode", Json.text(product.path("inventory"), "barcode"));
        row.put("product_barcode", barcode);
        if (!item.variantId().isBlank()) {
            row.put("combination_id", Long.parseLong(item.variantId()))
                    .put("combination_name", item.variantName());
        }
        long id = changes.create(LocalRecordWriter.Table.ORDER_ITEM, row);
        row.put("id", id);
        ArrayNode options = row.putArray("item_variants");
        for (Sale.Option option : item.options()) {
            ObjectNode value = Json.MAPPER.createObjectNode()
                    .put("order_item_id", id)
                    .put("variant_name", option.variant())
                    .put("entry_value", option.option());
            long optionId = changes.create(LocalRecordWriter.Table.ORDER_ITEM_VARIANT, value);
            options.add(value.put("id", optionId));
        }
        // This display row is inserted by direct SQL rather than through changes.create. It is
        // then registered with changes.mark as a CREATE.
        LocalRows.execute(changes.connection,
                "INSERT INTO desktop.order_line_display(order_item_id,sold_quantity,units_per_sale,"
                        + "sale_unit_price,line_subtotal) VALUES (?,?,?,?,?)",
                id, line.quantity(), item.stockUnits(), item.price(), line.total());
        changes.mark("desktop.order_line_display", Long.toString(id), "CREATE");
        // These sale-unit fields are added after the row is stored, so only the returned copy
        // carries them.
        return row.put("sold_quantity", line.quantity())
                .put("units_per_sale", item.stockUnits())
                .put("line_subtotal", line.total());
    }

    private ObjectNode savePayment(JsonNode order, JsonNode customer, JsonNode banks,
                                   RetailOperations.Payment value, int index) throws Exception {
        // The payment date is the start of the chosen day in the store's time zone, written as an
        // instant. The reference is "LP-", then the operation id, then the 1-based index.
        ObjectNode payment = Json.MAPPER.createObjectNode()
                .put("reference", "LP-" + changes.operationId + "-" + (index + 1))
                .put("store_id", scope.storeId())
                .put("order_id", order.path("id").asLong())
                .put("entry_type", "SALE")
                .put("amount", value.applied())
                .put("currency_code", Json.text(order, "currency_code"))
                .put("currency_name", Json.text(order, "currency_name"))
                .put("confirmed", true)
                .put("status", "SUCCESS")
                .put("date_logged", changes.now)
                .put("last_updated", changes.now)
                .put("payment_date", value.date().atStartOfDay(scope.zone()).toInstant().toString())
                .put("payment_mode", value.mode())
                .put("customer_reference", value.reference())
                .put("platform", "desktop")
                .put("customer_id", customer.path("id").asLong())
                .put("customer_email", Json.text(customer, "email"))
                .put("customer_phone", Json.text(customer, "phone"))
                .put("customer_json", customer.toString())
                .put("user_id", staff.path("id").asLong())
                .put("staff_role", access.role())
                .put("staff_json", staff.toString());
        if (order.hasNonNull("register_id")) {
            payment.set("register_id", order.get("register_id"));
        }
        // A bank account is attached only when the payment names one whose id is in the list. The
        // label is the bank name, falling back to the account name, followed by the account number
        // in brackets. If several entries match, the last one wins.
        if (value.bankId() != null && !value.bankId().isBlank()) {
            for (JsonNode bank : banks) {
                if (value.bankId().equals(bank.path("id").asText())) {
                    payment.set("bank_account_id", bank.get("id"));
                    String name = Json.text(bank.path("bank"), "bank_name", Json.text(bank, "account_name"));
                    payment.put("bank_account_str", name + " (" + Json.text(bank, "account_no") + ")");
                }
            }
        }
        long id = changes.create(LocalRecordWriter.Table.MANUAL_PAYMENT, payment);
        // The tendered amount goes only on the returned node, after the row is stored.
        return payment.put("id", id).put("tendered", value.tendered());
    }

    /**
     * The day is taken from the operation time in the store's zone. The next serial is one more
     * than the greater of the counter's value and the highest serial on that day's orders, so a
     * counter left behind catches up: a counter at 7 with orders up to 9 gives 10. The counter row
     * is created the first time in a day and updated after that.
     */
    private int nextSerial() throws Exception {
        LocalDate date = Instant.parse(changes.now).atZone(scope.zone()).toLocalDate();
        ObjectNode row = LocalRows.one(changes.connection,
                "SELECT * FROM marketplace.daily_order_counters WHERE store_id=? AND counter_date=?",
                scope.storeId(), date);
        ObjectNode recorded = LocalRows.one(changes.connection,
                "SELECT COALESCE(MAX(daily_serial_number),0) AS serial FROM marketplace.orders "
                        + "WHERE store_id=? AND order_date>=? AND order_date<?", scope.storeId(),
                date.atStartOfDay(scope.zone()).toInstant(),
                date.plusDays(1).atStartOfDay(scope.zone()).toInstant());
        int next = Math.addExact(Math.max(row == null ? 0 : row.path("current_value").asInt(),
                recorded.path("serial").asInt()), 1);
        ObjectNode fields = Json.MAPPER.createObjectNode().put("current_value", next);
        if (row == null) {
            changes.create(LocalRecordWriter.Table.DAILY_ORDER_COUNTER,
                    fields.put("store_id", scope.storeId()).put("counter_date", date.toString()));
        } else {
            changes.update(LocalRecordWriter.Table.DAILY_ORDER_COUNTER, row.path("id").asLong(), fields);
        }
        return next;
    }

    /**
     * A plain item uses the product's pricing node. A variant uses its matching combination, and
     * fails if that combination has gone.
     */
    private static JsonNode pricing(JsonNode product, Sale.Item item) {
        if (item.variantId().isBlank()) {
            return product.path("pricing");
        }
        for (JsonNode variant : product.path("variant_combinations")) {
            if (item.variantId().equals(variant.path("id").asText())) {
                return variant;
            }
        }
        throw new IllegalArgumentException("This product option is no longer available.");
    }

    /**
     * Gives the expected turnaround in minutes, or 0 when it is not monitored. A SIMPLE channel
     * uses one duration. Any other channel sums its four stage durations, so 10+20+30+40 gives
     * 100. The unit defaults to mins, and 2 hours becomes 120. A negative duration or an unknown
     * unit throws.
     */
    private static int turnaround(JsonNode channel) {
        if (!channel.path("monitor_turnaround").asBoolean()) {
            return 0;
        }
        boolean simple = "SIMPLE".equals(Json.text(channel, "turnaround_type"));
        int value = simple ? channel.path("simple_turnaround_duration").asInt()
                : Math.addExact(Math.addExact(channel.path("new_to_processing").asInt(),
                channel.path("processing_to_packaged").asInt()),
                Math.addExact(channel.path("packaged_to_shipped").asInt(),
                        channel.path("shipped_to_delivered").asInt()));
        String metric = Json.text(channel, simple ? "simple_duration_metric" : "duration_metric", "mins");
        if (value < 0) {
            throw new IllegalArgumentException("Review the POS order countdown settings.");
        }
        int multiplier = switch (metric) {
            case "mins" -> 1;
            case "hours" -> 60;
            case "days" -> 1_440;
            default -> throw new IllegalArgumentException("Unsupported order countdown unit.");
        };
        return Math.multiplyExact(value, multiplier);
    }
}
