/*
 * Swing panel that turns a prepared retail sale into a draft quotation and shows it through an
 * OrderPrintScreen. The user picks a customer (Guest, the sale's own customer, or search results)
 * and enters a delivery fee. The render step checks the fee, builds the quotation JSON with
 * document(), and swaps in a new print view. DocumentSource supplies the print snapshot for that
 * order, and the first constructor builds one from the bank list, invoice config and store
 * branding. The closed flag and canClose() stop searches and re-renders while the print view is
 * busy or after close().
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class CartQuoteScreen extends JPanel implements AutoCloseable {
    /**
     * Wraps a customer node so the combo box shows the name from OrderRecord.name, with Guest as
     * the fallback.
     */
    private record Customer(JsonNode value) {
        @Override
        public String toString() {
            return OrderRecord.name(value, "Guest");
        }
    }
    /** Loads the print snapshot for one quotation document. */
    @FunctionalInterface interface DocumentSource { OrderPrintSource.Snapshot load(OrderRecord order) throws Exception; }

    private final JComboBox<Customer> customer = Theme.comboBox();
    private final JTextField delivery = new JTextField("0.00"), search = new JTextField();
    private final JLabel message = Theme.label("", 12, Theme.MUTED, false);
    private final JPanel body = Theme.panel(new BorderLayout());
    /**
     * Current print view. It is closed before every replacement, so only the latest one stays
     * open.
     */
    private OrderPrintScreen print;
    /**
     * Set by close() so a search that finishes later does not refill the combo box.
     */
    private boolean closed;

    CartQuoteScreen(AlnoMexApi api, CloudStore active, LocalStore local, LabelPrinting labels, CloudRetail retail,
                    RetailOperations.Prepared prepared, Runnable done, Runnable setup, Function<Exception, Boolean> expired) {
        // At print time, this document source gathers the retail bank entries as payment methods
        // and fetches the invoice config for the active store.
        this(local, labels, retail, prepared, done, setup, expired, order -> {
            ArrayList<JsonNode> methods = new ArrayList<>();
            retail.banks().forEach(methods::add);
            JsonNode config = api.invoiceConfig(active);
            return new OrderPrintSource.Snapshot(order, CloudReceiptConfig.branding(active), config, methods, "");
        });
    }

    CartQuoteScreen(LocalStore local, LabelPrinting labels, RetailOperations data, RetailOperations.Prepared prepared,
                    Runnable done, Runnable setup, Function<Exception, Boolean> expired, DocumentSource documents) {
        super(new BorderLayout(0, 12));
        setOpaque(false);
        setName("cartQuote");
        // Prefills the fee from the sale's delivery total, rounded half-up to cents; for example,
        // 5.005 becomes 5.01.
        delivery.setText(prepared.totals().delivery().setScale(2, RoundingMode.HALF_UP).toPlainString());
        // Index 0 is always a Guest entry with no id, so choosing it drops the sale's reward in
        // document() whenever the sale has a customer.
        customer.addItem(new Customer(Json.MAPPER.createObjectNode()
                .put("first_name", "Guest")));
        // A sale with a customer gets that customer added and preselected at index 1.
        if (!prepared.sale().customerId.isBlank()) {
            customer.addItem(new Customer(prepared.customer()));
            customer.setSelectedIndex(1);
        }
        var choose = Theme.panel(new BorderLayout(10, 8));
        var row = Theme.panel(new GridLayout(1, 3, 10, 0));
        customer.setName("quoteCustomer");
        row.add(customer);
        search.setName("quoteCustomerSearch");
        search.putClientProperty("JTextField.placeholderText", "Find customer by phone or name");
        row.add(search);
        var lookup = WorkspaceUi.action("Find customer", "findQuoteCustomer", false, () -> {
            // Searching is blocked while the print view is busy.
            if (!canClose()) return;
            WorkspaceUi.background(message, () -> data.customers(search.getText().trim()), found -> {
                // Results that arrive after close() are discarded.
                if (closed) return;
                // The list is rebuilt with Guest first, so the sale's own customer remains only if
                // the search returns it.
                customer.removeAllItems();
                customer.addItem(new Customer(Json.MAPPER.createObjectNode().put("first_name", "Guest")));
                for (JsonNode value : found.path("content")) customer.addItem(new Customer(value));
                message.setText("Choose a customer, then update the quote.");
            }, error -> message.setText(error.getMessage()));
        });
        row.add(lookup);
        choose.add(row, BorderLayout.NORTH);
        var charge = Theme.panel(new BorderLayout(10, 0));
        charge.add(Theme.label("Delivery fee (optional)", 12, Theme.INK, true), BorderLayout.WEST);
        delivery.setName("quoteDeliveryFee");
        charge.add(delivery);
        // Any failure here leaves the previous print view in place and shows the error text in the
        // message label.
        Runnable render = () -> {
            if (!canClose()) return;
            try {
                // A non-numeric fee throws and is caught below. Negative fees, or fees with more
                // than two decimals, are rejected; for example, 1.234 has scale 3.
                var fee = new BigDecimal(delivery.getText().trim());
                if (fee.signum() < 0 || fee.scale() > 2) throw new IllegalArgumentException("Enter a delivery fee with up to two decimal places.");
                var selected = (Customer) customer.getSelectedItem();
                if (selected == null) return;
                var order = new OrderRecord(document(prepared, prepared.context().store().currency(), selected.value(), fee));
                // Every path resolves to this one in-memory order, and loading the snapshot is
                // delegated to DocumentSource.
                var source = new OrderPrintSource() {
                    @Override public OrderPrintSource.Snapshot load(String path) throws Exception { return documents.load(order); }
                    @Override public OrderRecord current(String path) { return order; }
                    @Override public boolean cloud() { return false; }
                };
                if (print != null) print.close();
                print = new OrderPrintScreen(source, order, local, labels, done, setup, expired);
                body.removeAll();
                body.add(print);
                body.revalidate();
                body.repaint();
                message.setText("");
            } catch (Exception error) { message.setText(error.getMessage()); }
        };
        charge.add(WorkspaceUi.action("Update quote", "updateCartQuote", false, render), BorderLayout.EAST);
        choose.add(charge);
        choose.add(LoadingIndicator.beside(message), BorderLayout.SOUTH);
        add(choose, BorderLayout.NORTH);
        add(body);
        // Builds the first quote at once, so a document shows without the user pressing Update
        // quote.
        render.run();
    }

    /**
     * Overload that takes the currency from a CloudStore.
     */
    static ObjectNode document(RetailOperations.Prepared prepared, CloudStore active, JsonNode selected,
                               BigDecimal fee) { return document(prepared, active.currency(), selected, fee); }

    static ObjectNode document(RetailOperations.Prepared prepared, String currency, JsonNode selected, BigDecimal fee) {
        var sale = prepared.sale().copy();
        // The loyalty reward is kept only when the chosen customer's id equals the sale's
        // customerId. Guest has no id, so its id text is empty.
        if (!sale.customerId.equals(selected.path("id").asText())) sale.checkoutDetails = sale.checkoutDetails.withoutReward();
        var totals = sale.totals(prepared.context().applyVat(), prepared.context().vatRate());
        // The entered fee replaces the sale's own delivery: a total of 120.00 with delivery 10.00
        // and a fee of 4.50 gives 114.50.
        var total = totals.total().subtract(totals.delivery()).add(fee).setScale(2, RoundingMode.HALF_UP);
        var document = Json.MAPPER.createObjectNode()
                .put("id", "quotation")
                .put("reference", "Draft quotation")
                .put("document_type", "QUOTATION")
                .put("currency_code", currency)
                .put("createdAt", Instant.now().toString())
                .put("subtotal", totals.subtotal())
                .put("total_discount", totals.discount())
                .put("vat", totals.vat())
                .put("loyalty_discount", totals.reward())
                .put("delivery_charge", fee)
                .put("total", total)
                .put("balance", total)
                .put("total_paid", 0);
        document.set("customer", selected.deepCopy());
        // The sale's delivery address is attached only when the chosen customer is the sale's own
        // customer.
        if (sale.customerId.equals(selected.path("id").asText()) && sale.checkoutDetails.address() != null) document.set("delivery_address", sale.checkoutDetails.address());
        var lines = document.putArray("items");
        // Items are listed from the prepared sale's lines with their own totals; only the header
        // figures reflect the fee and reward rule.
        for (var line : prepared.sale().lines) lines.addObject()
                .put("product_name", line.item().title())
                .put("combination_name", line.item().variantName())
                .put("qty", line.quantity())
                .put("price", line.item().price())
                .put("total", line.total())
                .put("entry_type", "SALE");
        return document;
    }

    /**
     * The same check gates the search and render actions.
     */
    boolean canClose() { return print == null || !print.busy(); }
    /**
     * Marks the screen closed for pending searches and closes the current print view.
     */
    @Override public void close() { closed = true; if (print != null) print.close(); }
}
