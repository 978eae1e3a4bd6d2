/*
 * Shows the details of one order or one dining session, which it fetches through a caller-supplied
 * Loader. The constructor builds a heading, a body and a footer, then calls load. A successful
 * load stores a deep copy of the result in value, and render then rebuilds the body as either the
 * session list or the tabbed order view, which uses payments, orderContext and tracking. The
 * fields loading and request ensure that only the newest callback changes the screen. For orders
 * that track turnaround, tracking sets a deadline that a one-second Swing Timer shows through
 * tick, and addNotify and removeNotify start and stop that timer.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/** Order or dining session detail view. */
final class ServiceStaffDetailPanel extends JPanel {
    /**
     * Fetches the record and reports it through one of the two consumers. The panel updates Swing
     * components inside both callbacks without switching threads.
     */
    interface Loader { void load(Consumer<JsonNode> result, Consumer<Exception> error); }

    /**
     * render treats kind "sessions" as the session view and any other value as the order view,
     * while the title and the slip button test for "orders". The currency is the fallback code
     * when the payload names none. The actor is compared with each session order's owner.
     */
    private final String kind, id, currency, actor;
    private final Loader loader;
    private final Consumer<String> openOrder;
    private final Function<Exception, String> failureText;
    private final JPanel body = Theme.panel(new BorderLayout());
    private final JTextArea title = ServiceStaffRecordUi.copy("", 22, Theme.INK);
    private final JTextArea notice = ServiceStaffRecordUi.copy("", 12, Theme.MUTED);
    private final JPanel noticeRow = LoadingIndicator.beside(notice);
    private final JButton refresh, slip, retry;
    /**
     * A javax.swing.Timer fires on the event dispatch thread. tracking starts it only after it
     * sets a deadline, and tick stops it once the deadline has passed.
     */
    private final Timer countdown = new Timer(1_000, e -> tick());
    /**
     * Both this field and deadline stay null unless the order view found turnaround data. tick
     * returns early while either one is null.
     */
    private JTextArea tracking;
    private Instant deadline;
    /**
     * Holds the last successful payload. It is kept when a later load fails, so the stale details
     * stay on screen and can still be printed.
     */
    private JsonNode value;
    private boolean loading;
    /**
     * A counter that each load increments. A callback applies only if its captured ticket still
     * equals this value.
     */
    private int request;

    ServiceStaffDetailPanel(String kind, String id, String currency, String actor,
            Loader loader, Consumer<String> openOrder, Consumer<JsonNode> print, Runnable back,
            Function<Exception, String> failureText) {
        super(new BorderLayout(0, 10));
        setOpaque(false); setBorder(Theme.pad(12, 20));
        this.kind = kind; this.id = id; this.currency = currency; this.actor = actor;
        this.loader = loader; this.openOrder = openOrder; this.failureText = failureText;
        title.setFont(Theme.font(22, true));
        // This is a placeholder: render replaces it with the table name or the order reference
        // once data arrives.
        title.setText(kind.equals("orders") ? "Order " + id : "Session " + id);

        JPanel heading = Theme.panel(new BorderLayout(10, 0));
        heading.add(title);
        refresh = WorkspaceUi.action("Refresh", "refreshServerDetail", false, this::load);
        heading.add(refresh, BorderLayout.EAST);
        add(heading, BorderLayout.NORTH);
        add(body);

        JPanel footer = Theme.panel(new BorderLayout(10, 6));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.add(WorkspaceUi.action("Back", "backServerDetail", false, back));
        retry = WorkspaceUi.action("Retry", "retry", false, this::load); retry.setVisible(false);
        actions.add(retry);
        // The print consumer receives a deep copy so that it cannot alter value. Clicks are
        // ignored while a load is in flight or before any data exists.
        slip = WorkspaceUi.action("Order slip", "serverOrderSlip", true, () -> {
            if (value != null && !loading) print.accept(value.deepCopy());
        });
        // The slip stays disabled until the first successful load enables it.
        slip.setVisible(kind.equals("orders")); slip.setEnabled(false); actions.add(slip);
        notice.setName("serverDetailNotice");
        footer.add(noticeRow, BorderLayout.NORTH);
        footer.add(actions, BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);

        WorkspaceUi.shortcut(this, "ESCAPE", "backServerDetail", back);
        // Runs last because load uses refresh, slip, retry and noticeRow, which must already be
        // assigned.
        load();
    }

    private void load() {
        // Prevents a second request from starting while one is still pending.
        if (loading) return;
        noticeRow.setVisible(true);
        // Capturing the ticket lets stale replies be dropped. For example, load 1 completes,
        // Refresh starts load 2 with ticket 2, and a late callback from load 1 still carries
        // ticket 1, so it returns without effect.
        loading = true; int ticket = ++request;
        refresh.setEnabled(false); slip.setEnabled(false); retry.setVisible(false);
        notice.setText("Loading details…"); LoadingIndicator.setBusy(notice, true);
        // The placeholder appears only before the first success. On a refresh the previous details
        // stay visible under the loading notice.
        if (value == null) {
            body.removeAll();
            body.add(ServiceStaffRecordUi.copy(
                    "Checking your current workspace.", 14, Theme.MUTED), BorderLayout.NORTH);
        }
        loader.load(result -> {
            if (ticket != request) return;
            // A deep copy detaches the stored data from the node the loader passed in.
            loading = false; value = result.deepCopy();
            LoadingIndicator.setBusy(notice, false); notice.setText(""); noticeRow.setVisible(false);
            refresh.setEnabled(true); slip.setEnabled(true); render();
        }, error -> {
            if (ticket != request) return;
            loading = false; LoadingIndicator.setBusy(notice, false);
            // When older data exists, the failure text says those details remain. The slip is
            // enabled again only if there is something to print.
            notice.setText(failureText.apply(error) + (value == null ? "" : " Showing the last loaded details."));
            refresh.setEnabled(true); retry.setVisible(true); slip.setEnabled(value != null);
            body.revalidate(); body.repaint();
        });
    }

    private void render() {
        // Clears the old countdown first so the timer cannot keep writing to a text area that has
        // been removed. order may set new tracking state during the rebuild.
        countdown.stop(); deadline = null; tracking = null; body.removeAll();
        if (kind.equals("sessions")) session(); else order();
        body.revalidate(); body.repaint();
    }

    /**
     * Builds a single scrolling column with a status line, summary metrics, table and service
     * facts, and then each session order followed by its item lines.
     */
    private void session() {
        DiningSessionRecord session = new DiningSessionRecord(value);
        String code = ServiceStaffRecordUi.sessionCurrency(value, currency);
        title.setText(session.table() + " · Session " + id);
        JPanel rows = Theme.column();
        Theme.add(rows, ServiceStaffRecordUi.copy(ServiceStaffRecordUi.status(value) + " · Started "
                + DisplayDates.dateTime(session.started())
                + (session.ended().isBlank() ? "" : " · Ended " + DisplayDates.dateTime(session.ended())),
                12, Theme.MUTED));
        Theme.gap(rows, 10);
        JPanel totals = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(totals, "Orders", String.valueOf(session.orders().size()));
        ServiceStaffRecordUi.fact(totals, "Items", session.itemCount());
        ServiceStaffRecordUi.fact(totals, "Balance", ServiceStaffRecordUi.money(
                ServiceStaffRecordUi.sessionBalance(value), code));
        ServiceStaffRecordUi.fact(totals, "Total", ServiceStaffRecordUi.money(session.total(), code));
        ServiceStaffRecordUi.fact(totals, "Paid", ServiceStaffRecordUi.money(session.paid(), code));
        ServiceStaffRecordUi.block(rows, "Session summary", totals);
        JPanel context = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(context, "Service staff", session.server());
        ServiceStaffRecordUi.fact(context, "Customer", session.customer());
        ServiceStaffRecordUi.fact(context, "Table number", session.tableNumber());
        ServiceStaffRecordUi.fact(context, "Area", ServiceStaffRecordUi.text(value.path("table"), "location_name", "locationName"));
        ServiceStaffRecordUi.fact(context, "Note", session.note());
        ServiceStaffRecordUi.block(rows, "Table & service", context);
        Theme.add(rows, Theme.label("Orders in this session", 16, Theme.INK, true)); Theme.gap(rows, 8);
        if (session.orders().isEmpty()) Theme.add(rows,
                ServiceStaffRecordUi.copy("No orders have been added to this session.", 14, Theme.MUTED));
        for (JsonNode order : session.orders()) {
            String orderId = ServiceStaffRecordUi.text(order, "id");
            String owner = new OrderRecord(order).ownerId();
            boolean own = ServiceStaffWorkspaceReads.ownedOrder(order, actor);
            // An order is clickable only when it has an id, an actor is set, and the actor owns
            // the order or no owner is recorded. For example, an order with an id whose owner is
            // another login gets a null action and the "another login" text.
            boolean canCheck = !orderId.isBlank() && actor != null && !actor.isBlank() && (own || owner.isBlank());
            String availability = own ? "" : owner.isBlank()
                    ? "\nOwnership checked when opening" : "\nPlaced by another login · Details unavailable here";
            // A missing id overrides any ownership text, and canCheck is already false in that
            // case.
            if (orderId.isBlank()) availability = "\nOrder identity unavailable · Details unavailable here";
            Theme.add(rows, ServiceStaffRecordUi.record("Order "
                            + ServiceStaffRecordUi.text(order, "reference", "order_reference", "id"),
                    ServiceStaffRecordUi.orderSummary(order, code) + availability,
                    "serverSessionOrder-" + orderId, canCheck ? () -> openOrder.accept(orderId) : null));
            for (JsonNode item : order.path("items")) {
                String quantity = ServiceStaffRecordUi.text(item, "sold_quantity", "qty", "quantity");
                // A missing quantity shows as an em dash, and the name falls back from
                // product_name to name.
                Theme.add(rows, ServiceStaffRecordUi.copy((quantity.isBlank() ? "—" : quantity) + " × "
                        + ServiceStaffRecordUi.text(item, "product_name", "name"), 13, Theme.MUTED));
                Theme.gap(rows, 4);
            }
            Theme.gap(rows, 8);
        }
        JScrollPane scroll = ServiceStaffRecordUi.scrolling(rows);
        scroll.setName("serverSessionDetailScroll");
        body.add(scroll);
    }

    /**
     * Builds two tabs. The first holds the summary, items and payment history, and the second
     * holds the order context and activity.
     */
    private void order() {
        String code = ServiceStaffRecordUi.currency(value, currency);
        title.setText("Order " + ServiceStaffRecordUi.text(value, "reference", "id"));
        JTabbedPane tabs = new JTabbedPane();
        tabs.setName("serverOrderTabs"); tabs.setFont(Theme.font(13, true));
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        JPanel rows = Theme.column();
        Theme.add(rows, ServiceStaffRecordUi.copy(ServiceStaffRecordUi.status(value) + " · "
                + ServiceStaffRecordUi.date(value) + " · " + Money.unit(code), 12, Theme.MUTED));
        Theme.gap(rows, 10);
        JPanel totals = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(totals, "Total", ServiceStaffRecordUi.amount(value, code, "total"));
        ServiceStaffRecordUi.fact(totals, "Paid", ServiceStaffRecordUi.amount(value, code, "total_paid"));
        ServiceStaffRecordUi.fact(totals, "Balance", ServiceStaffRecordUi.amount(value, code, "balance", "outstanding"));
        // Each row holds a label followed by the JSON aliases to try. A row is shown only when one
        // of its aliases is present; for example, {"Tax","vat","total_tax"} is shown if either vat
        // or total_tax exists.
        String[][] amountFields = {
                {"Subtotal", "subtotal", "sub_total"}, {"Discount", "total_discount", "discount"},
                {"Rewards", "loyalty_discount"}, {"Tax", "vat", "total_tax"},
                {"Delivery", "delivery_charge"}, {"Delivery tax", "delivery_vat"}};
        for (String[] field : amountFields) {
            // Drops the label so that only the aliases are passed to the lookup and the amount
            // formatter.
            String[] aliases = Arrays.copyOfRange(field, 1, field.length);
            if (!DisplayDates.first(value, aliases).isMissingNode()) {
                ServiceStaffRecordUi.fact(totals, field[0], ServiceStaffRecordUi.amount(value, code, aliases));
            }
        }
        // The tax rate appears only when applied_vat_rate is present and not null.
        if (value.hasNonNull("applied_vat_rate")) {
            ServiceStaffRecordUi.fact(totals, "Tax rate", Money.percent(Json.number(value.path("applied_vat_rate"))));
        }
        ServiceStaffRecordUi.block(rows, "Order summary", totals);

        JPanel items = Theme.column();
        // A message is shown when items is missing, not an array, or empty. The loop below then
        // adds nothing, because iterating a missing or non-container node yields no elements.
        if (!value.path("items").isArray() || value.path("items").isEmpty()) {
            Theme.add(items, ServiceStaffRecordUi.copy("No item details were returned for this order.",
                    13, Theme.MUTED));
        }
        for (JsonNode item : value.path("items")) {
            String name = ServiceStaffRecordUi.text(item, "product_name", "name");
            // The name falls back to the nested product name and then to the generic "Item".
            if (name.isBlank()) name = ServiceStaffRecordUi.text(item.path("product"), "name");
            if (name.isBlank()) name = "Item";
            String variant = OrderRecord.variant(item);
            String qty = ServiceStaffRecordUi.text(item, "sold_quantity", "qty", "quantity");
            BigDecimal line = OrderRecord.lineTotal(item);
            // When OrderRecord gives no line total, the amount is computed as price times
            // quantity; for example, price 4.50 and quantity 2 give 9.00. If either value is
            // missing, line stays null and money receives null.
            if (line == null) {
                BigDecimal quantity = Json.number(DisplayDates.first(item, "sold_quantity", "qty", "quantity"));
                BigDecimal price = Json.number(item.path("price"));
                if (quantity != null && price != null) line = price.multiply(quantity);
            }
            String info = (variant.isBlank() ? "" : variant + "\n") + (qty.isBlank() ? "—" : qty) + " × "
                    + ServiceStaffRecordUi.amount(item, code, "price", "unit_price") + " · Amount "
                    + ServiceStaffRecordUi.money(line, code);
            if (item.hasNonNull("vat")) {
                info += "\nTax " + ServiceStaffRecordUi.amount(item, code, "vat")
                        + (item.path("vat_exempted").asBoolean() ? " · Exempt" : "");
            }
            if (item.hasNonNull("discount")) info += " · Discount " + ServiceStaffRecordUi.amount(item, code, "discount");
            if (item.hasNonNull("entry_type")) info += " · " + OrderRecord.title(ServiceStaffRecordUi.text(item, "entry_type"));
            Theme.add(items, ServiceStaffRecordUi.record(name, info, "", null));
            Theme.gap(items, 6);
        }
        ServiceStaffRecordUi.block(rows, "Items", items);
        ServiceStaffRecordUi.block(rows, "Payment history", payments(code));
        JScrollPane itemsScroll = ServiceStaffRecordUi.scrolling(rows); itemsScroll.setName("serverOrderItems");
        tabs.addTab("Items & payments", itemsScroll);
        JScrollPane contextScroll = ServiceStaffRecordUi.scrolling(orderContext(code));
        contextScroll.setName("serverOrderContext"); tabs.addTab("Context & activity", contextScroll);
        body.add(tabs);
    }

    /**
     * Lists payments from manual_payments, online_payments and payments, in that order. It then
     * lists any corrections, whether or not payments were found.
     */
    private JPanel payments(String code) {
        JPanel rows = Theme.column(); int count = 0;
        for (String field : List.of("manual_payments", "online_payments", "payments")) {
            for (JsonNode payment : value.path(field)) {
                // count runs across all three arrays, so card names continue from one list to the
                // next. For example, two manual payments and one online payment give
                // serverPayment-1, serverPayment-2 and serverPayment-3.
                count++;
                String method = ServiceStaffRecordUi.text(payment, "payment_mode", "mode");
                // When no mode is recorded, entries from online_payments are labelled as online
                // and all others as a plain payment.
                if (method.isBlank()) method = field.equals("online_payments") ? "Online payment" : "Payment";
                String reference = ServiceStaffRecordUi.text(payment, "reference", "customer_reference");
                // The amount uses the payment's own currency when Money.paymentCurrency finds one,
                // otherwise the order currency. The date lookup is told whether the entry came
                // from the online list.
                String info = ServiceStaffRecordUi.amount(payment, Money.paymentCurrency(payment, code), "amount")
                        + " · " + paymentStatus(payment) + "\n"
                        + DisplayDates.dateTime(DisplayDates.paymentDate(payment, field.equals("online_payments")))
                        + (reference.isBlank() ? "" : "\n" + reference);
                String note = ServiceStaffRecordUi.text(payment, "note", "notes");
                String entry = ServiceStaffRecordUi.text(payment, "entry_type");
                if (!entry.isBlank()) info += "\n" + OrderRecord.title(entry);
                if (!note.isBlank()) info += "\n" + note;
                JPanel paymentCard = ServiceStaffRecordUi.record(OrderRecord.title(method), info, "", null);
                paymentCard.setName("serverPayment-" + count);
                Theme.add(rows, paymentCard); Theme.gap(rows, 6);
            }
        }
        // The fallback text depends only on the payment count, so corrections can still appear
        // below it.
        if (count == 0) Theme.add(rows, ServiceStaffRecordUi.copy(
                "No separate payment records were returned. Refer to the saved paid amount and balance above.",
                13, Theme.MUTED));
        for (JsonNode correction : value.path("manual_payment_corrections")) {
            Theme.add(rows, ServiceStaffRecordUi.copy("Payment corrected · "
                            + ServiceStaffRecordUi.text(correction, "payment_reference") + "\n"
                            + ServiceStaffRecordUi.text(correction, "reason") + "\n"
                            + DisplayDates.dateTime(correction.path("corrected_at")),
                    12, Theme.MUTED)); Theme.gap(rows, 6);
        }
        return rows;
    }

    /**
     * Builds the order context facts, the delivery facts and an activity timeline, and may add the
     * turnaround countdown to that timeline.
     */
    private JPanel orderContext(String code) {
        JPanel rows = Theme.column(), facts = ServiceStaffRecordUi.metrics();
        JsonNode session = value.path("dining_session");
        // The order's own table object is preferred, and the table of the linked dining session is
        // used otherwise.
        JsonNode table = value.path("table").isObject() ? value.path("table") : session.path("table");
        ServiceStaffRecordUi.fact(facts, "Description", ServiceStaffRecordUi.text(value, "order_desc", "description"));
        ServiceStaffRecordUi.fact(facts, "Customer", ServiceStaffRecordUi.person(value.path("customer")));
        contact(facts, value.path("customer"), "Customer ");
        ServiceStaffRecordUi.fact(facts, "Placed by", ServiceStaffRecordUi.person(value.path("staff")));
        contact(facts, value.path("staff"), "Placed by ");
        // When the table object has no number, the top-level table_no is used.
        ServiceStaffRecordUi.fact(facts, "Table", ServiceStaffRecordUi.text(table, "table_no", "tableNumber").isBlank()
                ? ServiceStaffRecordUi.text(value, "table_no") : ServiceStaffRecordUi.text(table, "table_no", "tableNumber"));
        ServiceStaffRecordUi.fact(facts, "Table name", ServiceStaffRecordUi.text(table, "name"));
        ServiceStaffRecordUi.fact(facts, "Area", ServiceStaffRecordUi.text(table, "location_name", "locationName"));
        // The session id comes from the nested session and falls back to the top-level
        // dining_session_id.
        ServiceStaffRecordUi.fact(facts, "Dining session", ServiceStaffRecordUi.text(session, "id").isBlank()
                ? ServiceStaffRecordUi.text(value, "dining_session_id") : ServiceStaffRecordUi.text(session, "id"));
        ServiceStaffRecordUi.fact(facts, "Session note", ServiceStaffRecordUi.text(session, "note"));
        ServiceStaffRecordUi.fact(facts, "Order note", ServiceStaffRecordUi.text(value, "note", "customer_message"));
        JsonNode channel = value.path("channel");
        // channel may be an object with a name or a plain scalar value, which is shown as text.
        ServiceStaffRecordUi.fact(facts, "Channel", channel.isObject() ? ServiceStaffRecordUi.text(channel, "channel_name", "name") : channel.asText(""));
        ServiceStaffRecordUi.fact(facts, "Platform", ServiceStaffRecordUi.text(value, "platform"));
        ServiceStaffRecordUi.fact(facts, "Register", ServiceStaffRecordUi.text(value, "register_id"));
        // The outlet and the station follow the same pattern: the nested name if present,
        // otherwise the raw id field.
        ServiceStaffRecordUi.fact(facts, "Outlet", ServiceStaffRecordUi.text(value.path("outlet"), "name").isBlank()
                ? ServiceStaffRecordUi.text(value, "outlet_id") : ServiceStaffRecordUi.text(value.path("outlet"), "name"));
        ServiceStaffRecordUi.fact(facts, "Station", ServiceStaffRecordUi.text(value.path("station"), "station_name", "name").isBlank()
                ? ServiceStaffRecordUi.text(value, "station_id") : ServiceStaffRecordUi.text(value.path("station"), "station_name", "name"));
        ServiceStaffRecordUi.block(rows, "Order context", facts);

        JsonNode address = value.path("delivery_address");
        JPanel delivery = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(delivery, "Fulfilment", ServiceStaffRecordUi.text(value, "delivery_option").isBlank()
                ? "Not recorded" : OrderRecord.title(ServiceStaffRecordUi.text(value, "delivery_option")));
        ServiceStaffRecordUi.fact(delivery, "Status", ServiceStaffRecordUi.status(value));
        if (address.isObject()) {
            ServiceStaffRecordUi.fact(delivery, "Recipient", ServiceStaffRecordUi.person(address));
            contact(delivery, address, "Recipient ");
            ServiceStaffRecordUi.fact(delivery, "Address", ServiceStaffRecordUi.address(address));
        }
        ServiceStaffRecordUi.fact(delivery, "Delivery service", ServiceStaffRecordUi.text(value.path("delivery_service"), "name"));
        JsonNode pickup = value.path("pickup_address");
        if (pickup.isObject()) ServiceStaffRecordUi.fact(delivery, "Pickup location",
                ServiceStaffRecordUi.text(pickup, "name") + " " + ServiceStaffRecordUi.address(pickup));
        ServiceStaffRecordUi.block(rows, "Delivery information", delivery);

        JPanel activity = Theme.column();
        Theme.add(activity, ServiceStaffRecordUi.copy("Order placed · " + ServiceStaffRecordUi.date(value), 13, Theme.INK));
        Theme.gap(activity, 8);
        for (JsonNode event : value.path("log_entries")) {
            Theme.add(activity, ServiceStaffRecordUi.copy(ServiceStaffRecordUi.status(event) + " · "
                    + DisplayDates.dateTime(DisplayDates.first(event, "datetime", "createdAt")), 13, Theme.MUTED));
            Theme.gap(activity, 6);
        }
        // The countdown is added only when track_turnaround is true and the status is not
        // DELIVERED, compared without regard to case.
        if (value.path("track_turnaround").asBoolean()
                && !"DELIVERED".equalsIgnoreCase(ServiceStaffRecordUi.text(value, "status"))) tracking(activity);
        ServiceStaffRecordUi.block(rows, "Activity & tracking", activity);
        return rows;
    }

    /**
     * Returns the titled status text if one is present. Otherwise it reads the boolean confirmed
     * flag, and any non-boolean value, including a missing one or the string "true", yields
     * "Confirmation unavailable".
     */
    private static String paymentStatus(JsonNode payment) {
        String status = ServiceStaffRecordUi.text(payment, "status");
        if (!status.isBlank()) return OrderRecord.title(status);
        JsonNode confirmed = payment.path("confirmed");
        return confirmed.isBoolean() ? (confirmed.booleanValue() ? "Confirmed" : "Unconfirmed") : "Confirmation unavailable";
    }

    /**
     * The email is shown only when it is non-blank and not an internal address. The phone is
     * always passed to fact, whatever its value.
     */
    private void contact(JPanel facts, JsonNode person, String prefix) {
        String email = ServiceStaffRecordUi.text(person, "email");
        if (!email.isBlank() && !OrderRecord.internalEmail(email)) {
            ServiceStaffRecordUi.fact(facts, prefix + "email", email);
        }
        ServiceStaffRecordUi.fact(facts, prefix + "phone", ServiceStaffRecordUi.text(person, "phone"));
    }

    /**
     * Adds the tracking line with a default text. It computes the deadline as the creation time
     * plus expected_turnaround minutes, and that default text stays if the inputs are missing, not
     * positive, or cannot be converted.
     */
    private void tracking(JPanel panel) {
        BigDecimal minutes = Json.number(value.path("expected_turnaround"));
        Instant start = DisplayDates.instant(DisplayDates.first(value, "createdAt", "created_at", "order_date"));
        tracking = ServiceStaffRecordUi.copy("Target time unavailable", 13, Theme.MUTED);
        tracking.setName("serverOrderTracking"); Theme.add(panel, tracking);
        if (start != null && minutes != null && minutes.signum() > 0) {
            try {
                // Minutes are converted to whole milliseconds; for example, 30 gives 1,800,000.
                // longValueExact throws for a fractional result such as 0.00001 minutes (0.6 ms)
                // or one too large for a long, and plusMillis can throw when the result is out of
                // range.
                deadline = start.plusMillis(minutes.multiply(BigDecimal.valueOf(60_000))
                        .longValueExact());
                tick();
                // When the panel is not yet showing, addNotify starts the timer later instead.
                if (isShowing()) countdown.start();
            } catch (ArithmeticException | DateTimeException ignored) {
                deadline = null;
            }
        }
    }

    /**
     * Shows the deadline and the time left, clamped at zero. For example, 3725 seconds left
     * formats as 1:02:05 remaining.
     */
    private void tick() {
        if (tracking == null || deadline == null) return;
        long seconds = Math.max(0, Duration.between(Instant.now(), deadline).getSeconds());
        tracking.setText("Expected by " + DisplayDates.dateTime(deadline) + " · " + (seconds == 0
                ? "Expected time reached" : String.format(Locale.ROOT,
                "%d:%02d:%02d remaining", seconds / 3600, seconds / 60 % 60, seconds % 60)));
        // Stops ticking once the deadline has passed, leaving the "Expected time reached" text.
        if (seconds == 0) countdown.stop();
    }

    /**
     * Resumes the countdown when the panel is added back to a hierarchy. tick first updates the
     * text at once, and the timer restarts only if the deadline is still in the future.
     */
    @Override public void addNotify() {
        super.addNotify();
        if (deadline != null) { tick(); if (Instant.now().isBefore(deadline)) countdown.start(); }
    }

    /**
     * Stops the timer on removal so that a detached panel receives no further ticks.
     */
    @Override public void removeNotify() { countdown.stop(); super.removeNotify(); }
}
