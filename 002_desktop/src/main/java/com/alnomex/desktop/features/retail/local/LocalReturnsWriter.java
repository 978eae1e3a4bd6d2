/*
 * Records a return or exchange against an order from a prepared LocalReturnsPlan, writing every
 * row through LocalChanges. The constructor loads the acting staff account once. save always
 * creates the return record, and calls commit only when the access policy grants management.
 * commit writes the negative return lines, a per-line sidecar with the restock result, exchange
 * sale lines with their options and stock deductions, payments and the new order totals, then
 * posts the ledger. Without management the record stays PENDING and no items, stock, payments or
 * order totals change.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.ledger.local.LocalReturnsLedger;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class LocalReturnsWriter {
    private final LocalChanges changes;
    private final LocalAccountScope scope;
    private final AccessPolicy access;
    /**
     * Operator account row plus its role. It is serialized into the record, each payment and the
     * ledger as the staff snapshot, and it serves as both creator and approver.
     */
    private final ObjectNode staff;

    LocalReturnsWriter(
            LocalChanges changes, LocalAccountScope scope, AccessPolicy access
    ) throws Exception {
        this.changes = changes;
        this.scope = scope;
        this.access = access;
        // The actor id must parse as a long. The app id filter means an account from another app
        // is not found, so the constructor throws.
        staff = LocalRows.one(changes.connection,
                "SELECT a.id,a.first_name,a.last_name,a.phone,u.email FROM account.accounts a LEFT JOIN account.users u "
                        + "ON u.id=a.user_id WHERE a.id=? AND a.app_id=?",
                Long.parseLong(access.snapshot().actorId()), scope.appId());
        if (staff == null) {
            throw new IllegalArgumentException("The current operator's details were not prepared correctly.");
        }
        staff.put("role", access.role());
    }

    /**
     * The idempotency key is the change batch's operation id. The result is the enriched record
     * with the order's currency code and name added.
     */
    ObjectNode save(ObjectNode order, LocalReturnsPlan plan) throws Exception {
        boolean approved = access.management();
        LocalReturnsPlan.Settlement totals = plan.settlement;
        ObjectNode record = Json.MAPPER.createObjectNode()
                .put("store_id", scope.storeId())
                .put("order_id", order.path("id").asLong())
                .put("status", approved ? "APPROVED" : "PENDING")
                .put("record_type", plan.exchange() ? "EXCHANGE" : "RETURN")
                .put("request_payload_json", plan.request.toString())
                .put("idempotency_key", changes.operationId)
                .put("created_by_user_id", staff.path("id").asLong())
                .put("creator_staff_role", access.role())
                .put("creator_staff_json", staff.toString())
                .put("is_deleted", false)
                .put("created_at", changes.now)
                .put("updated_at", changes.now)
                .put("return_date", changes.now)
                .put("total_return_amount", totals.goods())
                .put("total_return_tax_amount", totals.tax())
                .put("total_exchange_amount", totals.exchangeGoods())
                .put("total_exchange_tax_amount", totals.exchangeTax())
                .put("total_refund_amount", totals.refund())
                .put("total_retained_amount", totals.retained())
                .put("debt_offset_amount", totals.debt())
                .put("delivery_refund_amount", totals.delivery())
                .put("delivery_refund_tax_amount", totals.deliveryTax());
        LocalReturnsPlan.copy(record, plan.request,
                "notes", "refund_method", "bank_account_id", "refund_intent",
                "refund_intent_reason", "refund_delivery_fee");
        if (approved) {
            record.put("approved_by_user_id", staff.path("id").asLong())
                    .put("approved_at", changes.now).put("approver_staff_json", staff.toString());
        } else if (plan.exchange()) {
            // A pending exchange clears the retained and debt amounts that were written above, so
            // they are only stored once a manager approves.
            record.putNull("total_retained_amount").putNull("debt_offset_amount");
        }
        long recordId = changes.create(LocalRecordWriter.Table.RETURN_RECORD, record);
        // The generated id is stored on the record before commit, because commit links every
        // created row to it.
        record.put("id", recordId);
        if (approved) {
            commit(order, record, plan);
        }
        ObjectNode result = LocalReturnsRows.enrich(changes.connection, record);
        result.set("currency_code", order.path("currency_code"));
        result.set("currency_name", order.path("currency_name"));
        return result;
    }

    /**
     * For each plan line it writes the return row, its display row, any restock, the sidecar, then
     * the line's exchanges, in that order. Payments, order totals and the ledger follow. A failing
     * stock check on an exchange throws after earlier rows in the batch have already been created.
     */
    private void commit(
            ObjectNode order, ObjectNode record, LocalReturnsPlan plan
    ) throws Exception {
        long orderId = order.path("id").asLong();
        long recordId = record.path("id").asLong();
        ArrayList<ObjectNode> returnedRows = new ArrayList<>();
        ArrayList<ObjectNode> exchangeRows = new ArrayList<>();
        ArrayList<ObjectNode> sidecars = new ArrayList<>();
        BigDecimal addedMargin = BigDecimal.ZERO;
        for (LocalReturnsPlan.Line line : plan.lines) {
            ObjectNode returned = returnRow(orderId, recordId, line);
            long returnedId = changes.create(LocalRecordWriter.Table.ORDER_ITEM, returned);
            returned.put("id", returnedId);
            // The display row uses the sale-unit quantity and the original price, with
            // units_per_sale taken as 1 when it is missing.
            saveDisplay(returnedId, line.quantity(), line.original().path("units_per_sale").asInt(1),
                    LocalReturnsPlan.number(line.original(), "price"));
            returnedRows.add(returned);
            // Restocking runs only when the request sets restock, and it uses the original order
            // line so the product and combination ids come from the sale.
            LocalReturnsStock.Movement movement = line.request().path("restock").asBoolean()
                    ? LocalReturnsStock.move(changes, scope, line.original(), line.physicalQuantity(), true)
                    : new LocalReturnsStock.Movement(false, null, null);
            ObjectNode sidecar = Json.MAPPER.createObjectNode()
                    .put("order_return_record_id", recordId)
                    .put("order_item_id", line.original().path("id").asLong())
                    .put("return_order_item_id", returnedId)
                    .put("reason", Json.text(line.request(), "reason"))
                    .put("item_condition", Json.text(line.request(), "condition"))
                    .put("restocked", movement.applied())
                    .put("restock_qty", movement.applied() ? line.physicalQuantity() : 0)
                    .put("created_at", changes.now);
            LocalReturnsPlan.copy(sidecar, line.request(), "notes");
            if (movement.applied()) {
                sidecar.put("stock_before_qty", movement.before()).put("stock_after_qty", movement.after());
            }
            long sidecarId = changes.create(LocalRecordWriter.Table.RETURN_ITEM, sidecar);
            sidecar.put("id", sidecarId);
            sidecars.add(sidecar);
            for (LocalReturnsPlan.Exchange exchange : line.exchanges()) {
                ObjectNode row = exchangeRow(orderId, recordId, returnedId, exchange);
                long id = changes.create(LocalRecordWriter.Table.ORDER_ITEM, row);
                row.put("id", id);
                saveDisplay(id, exchange.quantity(), exchange.item().stockUnits(), exchange.item().price());
                for (Sale.Option option : exchange.item().options()) {
                    changes.create(LocalRecordWriter.Table.ORDER_ITEM_VARIANT,
                            Json.MAPPER.createObjectNode().put("order_item_id", id)
                                    .put("variant_name", option.variant()).put("entry_value", option.option()));
                }
                // The row's qty is sale quantity times stock units, so 2 packs of 6 deduct 12
                // units. The row is marked non-digital, so move always reaches the availability
                // check.
                LocalReturnsStock.move(changes, scope, row, row.path("qty").asInt(), false);
                exchangeRows.add(row);
                // Margin is per sale unit, so it is multiplied by the exchange quantity and not by
                // the stock-unit qty.
                addedMargin = addedMargin.add(LocalReturnsPlan.number(row, "margin")
                        .multiply(BigDecimal.valueOf(exchange.quantity())));
            }
        }
        ArrayList<ObjectNode> payments = new ArrayList<>();
        int index = 0;
        for (JsonNode payment : plan.request.path("payments")) {
            // A negative settlement delta turns every payment into a negated REFUND. index starts
            // at 1, so references run LRP-<operation>-1, LRP-<operation>-2, and so on.
            payments.add(savePayment(order, recordId, payment, plan.settlement.delta().signum() < 0, ++index));
        }
        LocalReturnsPlan.Settlement totals = plan.settlement;
        // Example: returned goods 100 with tax 15, exchange goods 80 with tax 12, retained 5, no
        // delivery refund. Then net is -20 and taxDelta is -3, the total falls by 18, and the
        // subtotal falls by 15.
        BigDecimal net = totals.exchangeGoods().subtract(totals.goods());
        BigDecimal taxDelta = totals.exchangeTax().subtract(totals.tax()).subtract(totals.deliveryTax());
        BigDecimal total = LocalReturnsPlan.money(LocalReturnsPlan.number(order, "total")
                .add(net).add(taxDelta).subtract(totals.delivery()).add(totals.retained()));
        // The settled paid amount is subtracted for a refund and added otherwise, and balance is
        // the new total minus the new paid amount.
        BigDecimal paid = LocalReturnsPlan.money(LocalReturnsPlan.number(order, "total_paid")
                .add(totals.delta().signum() < 0 ? totals.paid().negate() : totals.paid()));
        ObjectNode update = Json.MAPPER.createObjectNode()
                .put("subtotal", LocalReturnsPlan.money(LocalReturnsPlan.number(order, "subtotal")
                        .add(net).add(totals.retained())))
                .put("vat", LocalReturnsPlan.money(LocalReturnsPlan.number(order, "vat").add(taxDelta)))
                .put("total", total).put("total_paid", paid).put("balance", total.subtract(paid))
                .put("total_margin", LocalReturnsPlan.money(
                        LocalReturnsPlan.number(order, "total_margin").add(addedMargin)))
                .put("delivery_refunded_amount", LocalReturnsPlan.money(
                        LocalReturnsPlan.number(order, "delivery_refunded_amount").add(totals.delivery())))
                .put("delivery_vat_refunded_amount", LocalReturnsPlan.money(
                        LocalReturnsPlan.number(order, "delivery_vat_refunded_amount").add(totals.deliveryTax())))
                .put("updated_at", changes.now);
        changes.update(LocalRecordWriter.Table.ORDER, orderId, update);
        // The caller's order node takes the new values so the ledger posting sees the updated
        // totals.
        order.setAll(update);
        new LocalReturnsLedger(changes, scope, access, staff)
                .post(order, record, returnedRows, sidecars, exchangeRows, payments);
    }

    /**
     * Copies the original line's product and event fields. The quantity is the negated physical
     * quantity, and refunds_order_item_id points back to the sold line.
     */
    private ObjectNode returnRow(long orderId, long recordId, LocalReturnsPlan.Line line) {
        ObjectNode row = Json.MAPPER.createObjectNode();
        LocalReturnsPlan.copy(row, line.original(), "product_id", "product_name", "product_image",
                "product_code", "product_barcode", "product_type_code", "combination_name", "combination_id",
                "product_category_id", "product_brand_id", "price", "supplier_price", "margin",
                "vat_exempted", "on_sales", "is_subscription", "is_digital_product", "event_location",
                "event_link", "event_timezone", "event_address", "event_start_date", "event_end_date",
                "event_all_day", "form_data");
        return row.put("order_id", orderId).put("entry_type", "RETURN").put("qty", -line.physicalQuantity())
                .put("vat", line.tax()).put("return_record_id", recordId)
                .put("refunds_order_item_id", line.original().path("id").asLong());
    }

    private ObjectNode exchangeRow(
            long orderId, long recordId, long returnId, LocalReturnsPlan.Exchange exchange
    ) {
        Sale.Item item = exchange.item();
        JsonNode pricing = exchange.pricing();
        BigDecimal cost = LocalReturnsPlan.number(pricing, "supplier_price");
        // A negative cost is rejected. A zero cost gives a margin of zero rather than the full
        // price.
        if (cost.signum() < 0) {
            throw new IllegalArgumentException("Review the replacement item's cost price.");
        }
        ObjectNode row = Json.MAPPER.createObjectNode()
                .put("order_id", orderId).put("product_id", Long.parseLong(item.productId()))
                .put("product_name", item.caption()).put("product_code", Json.text(exchange.product(), "code"))
                .put("product_barcode", Json.text(pricing, "barcode",
                        Json.text(exchange.product().path("inventory"), "barcode")))
                .put("product_type_code", "physical_item").put("is_digital_product", false)
                .put("is_subscription", false).put("entry_type", "SALE").put("return_record_id", recordId)
                .put("refunds_order_item_id", returnId).put("qty", Math.multiplyExact(exchange.quantity(), item.stockUnits()))
                .put("price", item.price()).put("vat", exchange.tax()).put("vat_exempted", item.exemptVat())
                .put("supplier_price", cost).put("on_sales", pricing.path("on_sales").asBoolean())
                .put("margin", cost.signum() > 0 ? item.price().subtract(cost) : BigDecimal.ZERO);
        // Combination fields are set only for a variant item, and a non-numeric variant id throws
        // NumberFormatException.
        if (!item.variantId().isBlank()) {
            row.put("combination_id", Long.parseLong(item.variantId()))
                    .put("combination_name", item.variantName());
        }
        // Category and brand are copied as product_category_id and product_brand_id only when the
        // product has non-null values.
        for (String field : List.of("category_id", "brand_id")) {
            if (exchange.product().hasNonNull(field)) {
                row.set("product_" + field, exchange.product().path(field));
            }
        }
        return row;
    }

    private void saveDisplay(
            long itemId, int sold, int units, BigDecimal price
    ) throws Exception {
        // line_subtotal is price times sold quantity, for example 4.50 × 2 = 9.00. The row is
        // written by raw SQL, so mark records its creation in the change batch.
        LocalRows.execute(changes.connection,
                "INSERT INTO desktop.order_line_display(order_item_id,sold_quantity,units_per_sale,sale_unit_price,line_subtotal) VALUES (?,?,?,?,?)",
                itemId, sold, units, price, price.multiply(BigDecimal.valueOf(sold)));
        changes.mark("desktop.order_line_display", Long.toString(itemId), "CREATE");
    }

    /**
     * Refund payments are always confirmed; other payments are confirmed unless the input sets
     * confirmed to false.
     */
    private ObjectNode savePayment(
            JsonNode order, long recordId, JsonNode input, boolean refund, int index
    ) throws Exception {
        // payment_date must be an ISO date. It is stored as the start of that day in the store's
        // time zone, as an instant string, and a blank or malformed date throws.
        ObjectNode payment = Json.MAPPER.createObjectNode()
                .put("store_id", scope.storeId()).put("order_id", order.path("id").asLong())
                .put("reference", "LRP-" + changes.operationId + "-" + index)
                .put("return_record_id", recordId)
                .put("entry_type", refund ? "REFUND" : "SALE")
                .put("amount", refund
                        ? LocalReturnsPlan.number(input, "amount").negate()
                        : LocalReturnsPlan.number(input, "amount"))
                .put("payment_mode", Json.text(input, "mode"))
                .put("confirmed", refund || input.path("confirmed").asBoolean(true))
                .put("status", "SUCCESS").put("date_logged", changes.now)
                .put("last_updated", changes.now).put("platform", "desktop")
                .put("payment_date", LocalDate.parse(Json.text(input, "payment_date"))
                        .atStartOfDay(scope.zone()).toInstant().toString())
                .put("user_id", staff.path("id").asLong())
                .put("staff_role", access.role()).put("staff_json", staff.toString());
        LocalReturnsPlan.copy(payment, input, "customer_reference");
        LocalReturnsPlan.copy(payment, order, "currency_code", "currency_name",
                "customer_id", "customer_json", "register_id");
        // The bank account must belong to this store. Its label is the bank name, or the account
        // name when that is missing, followed by the account number in parentheses.
        if (input.hasNonNull("bank_id")) {
            ObjectNode bank = LocalRows.one(changes.connection,
                    "SELECT a.*,b.bank_name FROM marketplace.store_bank_accounts a LEFT JOIN marketplace.banks b "
                            + "ON b.bank_code=a.bank_code WHERE a.store_id=? AND a.id=?",
                    scope.storeId(), input.path("bank_id").asLong());
            if (bank == null) {
                throw new IllegalArgumentException("The selected bank account is no longer available.");
            }
            payment.set("bank_account_id", bank.path("id"));
            payment.put("bank_account_str", Json.text(bank, "bank_name", Json.text(bank, "account_name"))
                    + " (" + Json.text(bank, "account_no") + ")");
        }
        long id = changes.create(LocalRecordWriter.Table.MANUAL_PAYMENT, payment);
        return payment.put("id", id);
    }
}
