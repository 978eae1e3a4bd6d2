/*
 * Builds an unsaved quotation from a prepared cart sale and shows it in an embedded
 * OrderPrintScreen for printing. Each constructor funnels into the last one, which takes a
 * DocumentSource for the print snapshot and a Callable access check that runs whenever the print
 * screen asks for the current quotation. The update action parses the delivery fee, builds the
 * JSON document through document(), wraps it in an anonymous OrderPrintSource and replaces any
 * earlier print screen. It runs once during construction and again each time the button is
 * pressed. A customer search refills the selector, and close() sets a flag so that late search
 * results are dropped.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedFormats;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Prints a quotation from the current cart instead of an already-completed sale. */
final class CartQuoteScreen extends JPanel implements AutoCloseable {
    /**
     * Key prefix for every localized string on this screen, used by ui() and by the search
     * placeholder.
     */
    private static final String PREFIX = "desktop.cartQuoteScreen.";

    /** Loads the print snapshot for a quotation. */
    @FunctionalInterface
    interface DocumentSource {
        /**
         * Called by the print source's load on each snapshot request, with the quotation built by
         * the latest update.
         */
        OrderPrintSource.Snapshot load(OrderRecord quotation) throws Exception;
    }

    /** Invalid quote input that must be rendered in the operator's language. */
    private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
        private final UiText text;

        /**
         * No message is passed to the superclass; getMessage renders the key each time it is
         * called, so the text follows the current language.
         */
        private Validation(String suffix) {
            this.text = ui(suffix);
        }

        @Override public String getMessage() { return text.render(); }
        @Override public UiText uiText() { return text; }
    }

    /** Localized failure when the current session may not create quotations. */
    private static final class Access extends IOException implements LocalizedProblem {
        private final UiText text;

        /**
         * Same pattern as Validation, but as an IOException so the access Callable can throw it
         * and the failure surfaces through the print source's current() call.
         */
        private Access(String suffix) {
            this.text = ui(suffix);
        }

        @Override public String getMessage() { return text.render(); }
        @Override public UiText uiText() { return text; }
    }

    /** Customer selector item backed by its JSON representation. */
    private record Customer(JsonNode value) {
        /**
         * A missing id reads as an empty string, so the empty object that always sits first in the
         * selector counts as the guest.
         */
        private boolean guest() {
            return value.path("id").asText().isBlank();
        }

        private JsonNode quoteValue() {
            // Edits a copy so the selector item's JSON stays unchanged; only a guest copy gets the
            // localized guest name as first_name, so the document still shows a name.
            ObjectNode copy = (ObjectNode) value.deepCopy();
            if (guest()) copy.put("first_name", ui("guest").render());
            return copy;
        }

        @Override public String toString() {
            // The combo box uses this text for display, so both the guest label and the fallback
            // name render in the current language on each repaint.
            return guest() ? ui("guest").render() : OrderRecord.name(value, ui("guest").render());
        }
    }

    private final JComboBox<Customer> customer = Theme.comboBox();
    private final JTextField delivery = new JTextField("0.00");
    private final JTextField search = new JTextField();
    private final JLabel message = Theme.label("", 12, Theme.MUTED, false);
    private final JPanel body = Theme.panel(new BorderLayout());
    /**
     * The currently embedded print screen; each successful update closes it and replaces it, so at
     * most one stays open.
     */
    private OrderPrintScreen print;
    /**
     * Set by close(); the search result handler checks it before touching the selector.
     */
    private boolean closed;
    /**
     * Kept apart from the label so the binding set up in the constructor can re-render the current
     * message after a language change.
     */
    private UiText messageText = UiText.literal("");

    /** Connected quote entry. */
    CartQuoteScreen(
            AlnoMexApi api,
            CloudStore store,
            LocalStore local,
            LabelPrinting printing,
            CloudRetail retail,
            RetailOperations.Prepared sale,
            Runnable back,
            Runnable setup,
            Function<Exception, Boolean> expired
    ) {
        // Passes no printer destinations and no SessionAccess, so the actor is empty and the
        // access check always passes.
        this(api, store, local, printing, retail, sale, back, setup, expired, null, null);
    }

    /** Connected quote entry with printer destinations and an optional session access check. */
    CartQuoteScreen(
            AlnoMexApi api,
            CloudStore store,
            LocalStore local,
            LabelPrinting printing,
            CloudRetail retail,
            RetailOperations.Prepared sale,
            Runnable back,
            Runnable setup,
            Function<Exception, Boolean> expired,
            WorkstationPrinters printers,
            SessionAccess access
    ) {
        // The lambda reads the bank list and the invoice configuration each time a snapshot loads,
        // not once at construction.
        this(local, printing, retail, sale, back, setup, expired, quote -> {
            ArrayList<JsonNode> banks = new ArrayList<>();
            retail.banks().forEach(banks::add);
            JsonNode invoice = api.invoiceConfig(store);
            return new OrderPrintSource.Snapshot(
                    quote, CloudReceiptConfig.branding(store), invoice, banks, "");
        }, printers, access == null ? "" : access.actor(), () -> {
            // Without a SessionAccess the check passes; otherwise the store's session must allow
            // retail or dining, else Access is thrown.
            if (access != null) {
                SessionAccess.Context context = access.command(store.id());
                if (!context.access().retail() && !context.access().dining()) {
                    throw new Access("yourCurrentAccessDoesNotIncludeQuotations");
                }
            }
            // A Callable must return a value; null here only signals that access was granted.
            return null;
        });
    }

    /** Local quote entry with a custom quotation document source. */
    CartQuoteScreen(
            LocalStore local,
            LabelPrinting printing,
            RetailOperations retail,
            RetailOperations.Prepared sale,
            Runnable back,
            Runnable setup,
            Function<Exception, Boolean> expired,
            DocumentSource documents
    ) {
        // Local use: no printer destinations, an empty actor, and an access check that always
        // passes.
        this(local, printing, retail, sale, back, setup, expired, documents, null, "", () -> null);
    }

    /** Full quote entry; {@code quotationAccess} is checked whenever the current quotation is requested. */
    CartQuoteScreen(
            LocalStore local,
            LabelPrinting printing,
            RetailOperations retail,
            RetailOperations.Prepared sale,
            Runnable back,
            Runnable setup,
            Function<Exception, Boolean> expired,
            DocumentSource documents,
            WorkstationPrinters printers,
            String quotationActor,
            Callable<?> quotationAccess
    ) {
        super(new BorderLayout(0, 12));
        setOpaque(false);
        setName("cartQuote");
        // The label reads messageText, so a language switch re-renders whatever message is
        // showing.
        LocalizedText.text(message, () -> messageText.render());
        LocalizedText.bind(customer, "items", customer::repaint);
        // Seeds the fee field with the cart's delivery charge at two decimals, rounded HALF_UP;
        // for example 5 becomes "5.00" and 4.125 becomes "4.13".
        delivery.setText(sale.totals().delivery().setScale(2, RoundingMode.HALF_UP).toPlainString());
        // The guest entry always sits at index 0; a cart with a customer adds that customer at
        // index 1 and selects it.
        customer.addItem(new Customer(Json.MAPPER.createObjectNode()));
        if (!sale.sale().customerId.isBlank()) {
            customer.addItem(new Customer(sale.customer()));
            customer.setSelectedIndex(1);
        }
        JPanel fields = Theme.panel(new BorderLayout(10, 8));
        JPanel row = Theme.panel(new GridLayout(1, 3, 10, 0));
        customer.setName("quoteCustomer");
        row.add(customer);
        search.setName("quoteCustomerSearch");
        LocalizedText.placeholder(search, PREFIX + "findCustomerByPhoneOrName");
        row.add(search);
        JButton find = LocalizedText.action(ui("findCustomer"), "findQuoteCustomer", false, () -> {
            // Ignores the click while the print screen is busy.
            if (!canClose()) return;
            // The result can arrive after the screen closes, hence the closed check; the handler
            // rebuilds the selector with the guest first, then each entry of the content array,
            // and failures go to the message label.
            WorkspaceUi.background(message, () -> retail.customers(search.getText().trim()), data -> {
                if (closed) return;
                customer.removeAllItems();
                customer.addItem(new Customer(Json.MAPPER.createObjectNode()));
                for (JsonNode item : data.path("content")) customer.addItem(new Customer(item));
                message(ui("chooseACustomerThenUpdateTheQuote"));
            }, this::message);
        });
        row.add(find);
        fields.add(row, BorderLayout.NORTH);
        JPanel feeRow = Theme.panel(new BorderLayout(10, 0));
        feeRow.add(LocalizedText.label(PREFIX + "deliveryFeeOptional", 12, Theme.INK, true), BorderLayout.WEST);
        delivery.setName("quoteDeliveryFee");
        feeRow.add(delivery);
        Runnable update = () -> {
            // Only runs when no print is busy.
            if (!canClose()) return;
            try {
                BigDecimal fee;
                try {
                    // Parses with the current app locale; a parse failure, a negative value or
                    // more than two decimals all give the same validation message, so "2.505"
                    // (scale 3) and "-1" are both rejected.
                    fee = LocalizedFormats.decimal(delivery.getText(), AppLocale.locale());
                } catch (IllegalArgumentException invalid) {
                    throw new Validation("enterADeliveryFeeWithUpToTwoDecimalPlaces");
                }
                if (fee.signum() < 0 || fee.scale() > 2) {
                    throw new Validation("enterADeliveryFeeWithUpToTwoDecimalPlaces");
                }
                Customer selected = (Customer) customer.getSelectedItem();
                // The selector is briefly empty while a search result refills it; in that case
                // nothing is rebuilt.
                if (selected == null) return;
                OrderRecord quotation = new OrderRecord(
                        document(sale, sale.context().store().currency(), selected.quoteValue(), fee));
                // Ties the print screen to this one quotation: load ignores the id, current runs
                // the access check before returning it, and web documents are reported as
                // unavailable.
                OrderPrintSource source = new OrderPrintSource() {
                    @Override public OrderPrintSource.Snapshot load(String id) throws Exception {
                        return documents.load(quotation);
                    }

                    @Override public OrderRecord current(String id) throws Exception {
                        quotationAccess.call();
                        return quotation;
                    }

                    @Override public String actor() {
                        return quotationActor;
                    }

                    @Override public boolean webDocumentAvailable() {
                        return false;
                    }
                };
                // Closes the previous print screen before replacing it.
                if (print != null) print.close();
                print = new OrderPrintScreen(source, quotation, local, printing, back, setup, expired,
                        printers);
                // Swaps in the new print screen; revalidate and repaint make Swing lay out and
                // draw the new child.
                body.removeAll();
                body.add(print);
                body.revalidate();
                body.repaint();
                message(UiText.literal(""));
            } catch (Exception failure) {
                // Validation, access and loading failures all end up here; message(Exception)
                // keeps localized text where there is any.
                message(failure);
            }
        };
        feeRow.add(LocalizedText.action(ui("updateQuote"), "updateCartQuote", false, update), BorderLayout.EAST);
        fields.add(feeRow);
        JPanel feedback = LoadingIndicator.beside(message);
        // The feedback row is hidden while the message is empty; the listener keeps it in step and
        // re-lays out the fields.
        feedback.setVisible(!message.getText().isBlank());
        message.addPropertyChangeListener("text", event -> {
            feedback.setVisible(!message.getText().isBlank());
            fields.revalidate();
        });
        fields.add(feedback, BorderLayout.SOUTH);
        add(fields, BorderLayout.NORTH);
        add(body);
        // Builds the first quotation right away, so the screen opens with a print screen already
        // in place.
        update.run();
    }

    /** Builds a quotation document from the cart. */
    static ObjectNode document(
            RetailOperations.Prepared sale,
            CloudStore store,
            JsonNode customer,
            BigDecimal delivery
    ) {
        // Convenience overload that takes the currency from the store.
        return document(sale, store.currency(), customer, delivery);
    }

    static ObjectNode document(
            RetailOperations.Prepared sale,
            String fallbackCurrency,
            JsonNode customer,
            BigDecimal delivery
    ) {
        // Works on a copy, so removing the reward for another customer leaves the cart untouched.
        Sale saleBeforeQuote = sale.sale().copy();
        // Applying a loyalty credit changes the payable amount, so a document for another customer must
        // not carry that selected customer's reward status.
        if (!saleBeforeQuote.customerId.equals(customer.path("id").asText())) {
            saleBeforeQuote.checkoutDetails = saleBeforeQuote.checkoutDetails.withoutReward();
        }
        Sale.Totals totals = saleBeforeQuote.totals(sale.context().applyVat(), sale.context().vatRate());
        // The cart's own delivery charge is swapped for the entered fee; for example a total of
        // 110.00 with a 10.00 cart delivery and a 4.50 fee gives 104.50.
        BigDecimal total = totals.total()
                .subtract(totals.delivery())
                .add(delivery)
                .setScale(2, RoundingMode.HALF_UP);
        ObjectNode quote = Json.MAPPER.createObjectNode()
                .put("id", "quotation")
                .put("reference", ui("draftQuotation").render())
                .put("document_type", "QUOTATION")
                .put("currency_code", fallbackCurrency)
                .put("createdAt", Instant.now().toString())
                .put("subtotal", totals.subtotal())
                .put("total_discount", totals.discount())
                .put("vat", totals.vat())
                .put("loyalty_discount", totals.reward())
                .put("delivery_charge", delivery)
                .put("total", total)
                .put("balance", total)
                .put("total_paid", 0);
        quote.set("customer", customer.deepCopy());
        // The delivery address is attached only when the chosen customer is the cart's own
        // customer and the cart has an address.
        if (saleBeforeQuote.customerId.equals(customer.path("id").asText())
                && saleBeforeQuote.checkoutDetails.address() != null) {
            quote.set("delivery_address", saleBeforeQuote.checkoutDetails.address());
        }
        ArrayNode lines = quote.putArray("items");
        // Lines come from the original sale, not the copy; the copy only affects the totals. Each
        // line becomes a SALE entry.
        for (Sale.Line line : sale.sale().lines) {
            lines.addObject().put("product_name", line.item().title())
                    .put("combination_name", line.item().variantName())
                    .put("qty", line.quantity())
                    .put("price", line.item().price())
                    .put("total", line.total())
                    .put("entry_type", "SALE");
        }
        return quote;
    }

    /** Quote entry may close only while no print is busy. */
    boolean canClose() {
        // Closing is allowed before any print screen exists, or while the current one is idle.
        return print == null || !print.busy();
    }

    /** Stops pending customer lookups from updating the screen and closes the print screen. */
    @Override public void close() {
        // Set before the print screen closes, so late search results stop changing the selector.
        closed = true;
        if (print != null) print.close();
    }

    private void message(UiText text) {
        messageText = text;
        message.setText(messageText.render());
    }

    private void message(String text) {
        message(UiText.literal(text));
    }

    private void message(Exception failure) {
        // Localized problems keep their key; any other exception shows its raw message, or nothing
        // when that message is null.
        message(failure instanceof LocalizedProblem problem
                ? problem.uiText()
                : UiText.literal(Objects.requireNonNullElse(failure.getMessage(), "")));
    }

    private static UiText ui(String suffix) {
        // Prefixes the suffix with this screen's key namespace.
        return UiText.key(PREFIX + suffix);
    }
}
