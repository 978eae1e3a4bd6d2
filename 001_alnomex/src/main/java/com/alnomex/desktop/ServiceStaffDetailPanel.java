/*
 * Shows the details of one order or one dining session, fetched through a Loader, inside a Swing
 * panel with a title, a body and a footer. The constructor builds the fixed parts and calls load,
 * which starts a numbered request; a success deep-copies the result into value and render rebuilds
 * the body through session or order, while a failure keeps any earlier value on screen and offers
 * retry. order builds two tabs from payments and orderContext, and orderContext may add a
 * countdown row. That row is driven by a one-second Swing Timer, which tracking, tick, addNotify,
 * removeNotify and render start and stop through the shared deadline and tracking fields.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Package-private panel whose body is rebuilt from scratch after each successful load; the
 * heading, footer buttons and notice row are created once and reused.
 */
final class ServiceStaffDetailPanel extends JPanel {

    /**
     * Every localized key used here is this prefix plus a suffix, usually through the ui helpers
     * and once directly for the session orders heading.
     */
    private static final String PREFIX = "desktop.serviceStaffDetailPanel.";

    /**
     * load resets the loading flag only inside these callbacks, so if neither callback runs, the
     * panel stays busy and later load calls return at once.
     */
    interface Loader {
        void load(Consumer<JsonNode> onSuccess, Consumer<Exception> onFailure);
    }

    /**
     * Only the exact value "orders" gives an order title and a visible slip button, and only
     * "sessions" selects session rendering; any other value is rendered as an order.
     */
    private final String kind;
    private final String id;
    /**
     * Fallback currency code, used when the loaded record itself gives none.
     */
    private final String currency;
    /**
     * Login identifier compared with each session order's owner to decide whether that order row
     * can be opened.
     */
    private final String actor;
    private final Loader loader;
    private final Consumer<String> openOrder;
    /**
     * Turns a loader exception into the plain text shown in the notice row.
     */
    private final Function<Exception, String> failureText;
    private final JPanel body = Theme.panel(new BorderLayout());
    private final JTextArea title = ServiceStaffRecordUi.copy("", 22, Theme.INK);
    private final JTextArea notice = ServiceStaffRecordUi.copy("", 12, Theme.MUTED);
    private final JPanel noticeRow = LoadingIndicator.beside(notice);
    private final JButton refresh;
    private final JButton slip;
    private final JButton retry;
    /**
     * Fires tick every 1000 ms; it runs only while a tracking deadline exists and the panel is
     * showing.
     */
    private final Timer countdown = new Timer(1000, event -> tick());
    /**
     * Kept in a field so the localized re-render supplier always reads the current title; session
     * and order replace it once data arrives.
     */
    private UiText titleText;
    private UiText noticeText = UiText.literal("");
    private UiText trackingText = UiText.literal("");
    /**
     * Null unless the current order shows a countdown row; render clears it so tick never writes
     * to a text area that is no longer in the body.
     */
    private JTextArea tracking;
    /**
     * Null when there is no valid target time, which keeps tick, tracking and addNotify from
     * starting the timer.
     */
    private java.time.Instant deadline;
    /**
     * Last successfully loaded record, stored as a deep copy; it is kept after a failed reload so
     * the old detail stays visible.
     */
    private JsonNode value;
    /**
     * True from the start of load until either callback runs; it blocks reentrant loads and slip
     * printing.
     */
    private boolean loading;
    /**
     * Increases by one for each load; each callback compares its captured ticket with this value.
     */
    private int request;

    /**
     * print receives a deep copy of the loaded record, so the callback cannot change value; back
     * is wired to both the back button and the Escape shortcut.
     */
    ServiceStaffDetailPanel(
            String kind,
            String id,
            String currency,
            String actor,
            Loader loader,
            Consumer<String> openOrder,
            Consumer<JsonNode> print,
            Runnable back,
            Function<Exception, String> failureText) {
        super(new BorderLayout(0, 10));
        setOpaque(false);
        setBorder(Theme.pad(12, 20));
        this.kind = kind;
        this.id = id;
        this.currency = currency;
        this.actor = actor;
        this.loader = loader;
        this.openOrder = openOrder;
        this.failureText = failureText;
        // Placeholder title built from the id until data arrives; session and order then replace
        // it with record-based text.
        titleText = ui(kind.equals("orders") ? "order" : "session", Map.of("value1", id));
        title.setFont(Theme.font(22, true));
        // The supplier reads the titleText field each time it runs, so a later reassignment is
        // picked up on a locale change.
        LocalizedText.text(title, () -> titleText.render());
        LocalizedText.text(notice, () -> noticeText.render());

        JPanel heading = Theme.panel(new BorderLayout(10, 0));
        heading.add(title);
        refresh = LocalizedText.action(ui("refresh"), "refreshServerDetail", false, this::load);
        heading.add(refresh, BorderLayout.EAST);
        add(heading, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);

        JPanel footer = Theme.panel(new BorderLayout(10, 6));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.add(LocalizedText.action(
                ui("back"), "backServerDetail", false, back));
        retry = LocalizedText.action(ui("retry"), "retry", false, this::load);
        retry.setVisible(false);
        actions.add(retry);
        // The slip prints only when a record exists and no reload is running, even if the button
        // state was somehow left enabled.
        slip = LocalizedText.action(
                ui("orderSlip"), "serverOrderSlip", true, () -> {
                    if (value != null && !loading) {
                        print.accept(value.deepCopy());
                    }
                });
        // Slip printing applies only to orders and stays disabled until the first load succeeds.
        slip.setVisible(kind.equals("orders"));
        slip.setEnabled(false);
        actions.add(slip);
        notice.setName("serverDetailNotice");
        footer.add(noticeRow, BorderLayout.NORTH);
        footer.add(actions, BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);
        WorkspaceUi.shortcut(this, "ESCAPE", "backServerDetail", back);
        // Called last, because load touches refresh, slip, retry and notice, which must already be
        // assigned.
        load();
    }

    /**
     * Stores the text as well as showing it, so a locale re-render of the notice shows the same
     * message.
     */
    private void setNotice(UiText text) {
        noticeText = text;
        notice.setText(text.render());
    }

    /**
     * Starts one fetch unless one is already running: it disables actions, shows a busy notice and
     * passes two callbacks to the loader that either render the new record or report the failure.
     */
    private void load() {
        if (loading) {
            return;
        }
        noticeRow.setVisible(true);
        loading = true;
        // Responses belonging to a superseded request are ignored.
        int ticket = ++request;
        refresh.setEnabled(false);
        slip.setEnabled(false);
        retry.setVisible(false);
        setNotice(ui("loadingDetails"));
        LoadingIndicator.setBusy(notice, true);
        // A placeholder appears only before the first success; on a refresh the previous detail
        // stays visible while loading.
        if (value == null) {
            body.removeAll();
            body.add(LocalizedText.copy(
                            ui("checkingYourCurrentWorkspace"),
                            14,
                            Theme.MUTED,
                            false),
                    BorderLayout.NORTH);
        }
        loader.load(result -> {
            if (ticket != request) {
                return;
            }
            loading = false;
            // Stored as a copy, so later changes to the loader's node do not alter what is shown
            // or printed.
            value = result.deepCopy();
            LoadingIndicator.setBusy(notice, false);
            setNotice(UiText.literal(""));
            noticeRow.setVisible(false);
            refresh.setEnabled(true);
            // Enabled for sessions as well, where the button is hidden, and its action still
            // checks value and loading.
            slip.setEnabled(true);
            render();
        }, failure -> {
            if (ticket != request) {
                return;
            }
            loading = false;
            LoadingIndicator.setBusy(notice, false);
            UiText failureMessage = UiText.literal(failureText.apply(failure));
            // With an earlier record, the error is combined with a note that the last loaded
            // details are still shown; without one, only the error text appears.
            setNotice(value == null
                    ? failureMessage
                    : ui("failureRetained", Map.of("value1", failureMessage, "value2", ui("showingTheLastLoadedDetails"))));
            refresh.setEnabled(true);
            retry.setVisible(true);
            // After a failure, printing stays possible only from an earlier successful record.
            slip.setEnabled(value != null);
            // Only the layout is refreshed here, and the body keeps whatever it showed before,
            // either the placeholder or the old detail.
            body.revalidate();
            body.repaint();
        });
    }

    /**
     * Stops the timer and clears deadline and tracking before rebuilding; order may set them again
     * through tracking, so no countdown from an earlier record survives a reload.
     */
    private void render() {
        countdown.stop();
        deadline = null;
        tracking = null;
        body.removeAll();
        if (kind.equals("sessions")) {
            session();
        } else {
            order();
        }
        body.revalidate();
        body.repaint();
    }

    /**
     * Builds the session view: title from table and id, a status line, summary and table facts,
     * then one clickable or inert row per order with its item lines, all inside one scroll pane.
     */
    private void session() {
        DiningSessionRecord session = new DiningSessionRecord(value);
        String code = ServiceStaffRecordUi.sessionCurrency(value, currency);
        titleText = ui("session.0870cbc8", Map.of("value1", session.table(), "value2", id));
        title.setText(titleText.render());
        JPanel rows = Theme.column();
        // A session without an end time adds nothing to the status line instead of an empty
        // "ended" phrase.
        UiText ended = session.ended().isBlank()
                ? UiText.literal("")
                : ui("ended", Map.of("value1", DisplayDates.dateTime(session.ended())));
        Theme.add(rows, LocalizedText.copy(
                ui("started", Map.of("value1", ServiceStaffRecordUi.statusText(value), "value2", DisplayDates.dateTime(session.started()), "value3", ended)),
                12,
                Theme.MUTED,
                false));
        Theme.gap(rows, 10);

        JPanel totals = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(totals, ui("orders"), String.valueOf(session.orders().size()));
        ServiceStaffRecordUi.fact(totals, ui("items"), session.itemCount());
        ServiceStaffRecordUi.fact(totals, ui("balance"), ServiceStaffRecordUi.moneyText(ServiceStaffRecordUi.sessionBalance(value), code));
        ServiceStaffRecordUi.fact(totals, ui("total"), ServiceStaffRecordUi.moneyText(session.total(), code));
        ServiceStaffRecordUi.fact(totals, ui("paid"), ServiceStaffRecordUi.moneyText(session.paid(), code));
        ServiceStaffRecordUi.block(rows, ui("sessionSummary"), totals);

        JPanel context = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(context, ui("serviceStaff"), session.server());
        ServiceStaffRecordUi.fact(context, ui("customer"), session.customer());
        ServiceStaffRecordUi.fact(context, ui("tableNumber"), session.tableNumber());
        ServiceStaffRecordUi.fact(context, ui("area"), ServiceStaffRecordUi.text(value.path("table"), "location_name", "locationName"));
        ServiceStaffRecordUi.fact(context, ui("note"), session.note());
        ServiceStaffRecordUi.block(rows, ui("tableService"), context);

        Theme.add(rows, LocalizedText.label(PREFIX + "ordersInThisSession", 16, Theme.INK, true));
        Theme.gap(rows, 8);
        if (session.orders().isEmpty()) {
            Theme.add(rows, LocalizedText.copy(ui("noOrdersHaveBeenAddedToThisSession"), 14, Theme.MUTED, false));
        }
        // An order can be opened only with a non-blank id, a non-blank actor and either an actor
        // match or no recorded owner. For example, with actor "a", owner "" and id "7", the row is
        // clickable and notes that ownership is checked when opening.
        for (JsonNode order : session.orders()) {
            String orderId = ServiceStaffRecordUi.text(order, "id");
            String owner = new OrderRecord(order).ownerId();
            boolean own = ServiceStaffWorkspaceReads.ownedOrder(order, actor);
            boolean canCheck = !orderId.isBlank()
                                               && actor != null
                                               && !actor.isBlank()
                                               && (own || owner.isBlank());
            // Own orders show no note, ownerless ones warn of the check on opening, and orders
            // owned by someone else are marked unavailable; a blank id overrides all three.
            UiText availability = own
                    ? UiText.literal("")
                    : owner.isBlank()
                    ? ui("ownershipCheckedWhenOpening")
                    : ui("placedByAnotherLoginDetailsUnavailableHere");
            if (orderId.isBlank()) {
                availability = ui("orderIdentityUnavailableDetailsUnavailableHere");
            }
            Theme.add(rows, ServiceStaffRecordUi.record(
                    ui("order", Map.of("value1", ServiceStaffRecordUi.text(
                            order, "reference", "order_reference", "id"))),
                    ui(
                            "summaryAvailability",
                            Map.of("value1", ServiceStaffRecordUi.orderSummaryText(order, code), "value2", availability)),
                    "serverSessionOrder-" + orderId,
                    canCheck ? () -> openOrder.accept(orderId) : null));
            // Each item becomes a quantity × name line, with "?" standing in for a missing
            // quantity.
            for (JsonNode item : order.path("items")) {
                String quantity = ServiceStaffRecordUi.text(item, "sold_quantity", "qty", "quantity");
                Theme.add(rows, ServiceStaffRecordUi.copy(
                        (quantity.isBlank() ? "?" : quantity) + " × "
                                + ServiceStaffRecordUi.text(item, "product_name", "name"),
                        13,
                        Theme.MUTED));
                Theme.gap(rows, 4);
            }
            Theme.gap(rows, 8);
        }
        JScrollPane scroll = ServiceStaffRecordUi.scrolling(rows);
        scroll.setName("serverSessionDetailScroll");
        body.add(scroll, BorderLayout.CENTER);
    }

    /**
     * Builds the order view as two tabs: totals, items and payments in the first, and context,
     * delivery and activity in the second.
     */
    private void order() {
        String code = ServiceStaffRecordUi.currency(value, currency);
        titleText = ui("order", Map.of("value1", ServiceStaffRecordUi.text(value, "reference", "id")));
        title.setText(titleText.render());
        JTabbedPane tabs = new JTabbedPane();
        tabs.setName("serverOrderTabs");
        tabs.setFont(Theme.font(13, true));
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        JPanel rows = Theme.column();
        Theme.add(rows, LocalizedText.copy(
                ui("orderMeta", Map.of("value1", ServiceStaffRecordUi.statusText(value), "value2", ServiceStaffRecordUi.date(value), "value3", Money.unit(code))),
                12,
                Theme.MUTED,
                false));
        Theme.gap(rows, 10);
        JPanel totals = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(totals, ui("total"), ServiceStaffRecordUi.amount(value, code, "total"));
        ServiceStaffRecordUi.fact(totals, ui("paid"), ServiceStaffRecordUi.amount(value, code, "total_paid"));
        ServiceStaffRecordUi.fact(totals, ui("balance"), ServiceStaffRecordUi.amount(value, code, "balance", "outstanding"));
        // The first entry in each row is the label key suffix, and the rest are JSON field aliases
        // tried in order.
        String[][] amountFields = {
                {"subtotal", "subtotal", "sub_total"},
                {"discount.cb72ec98", "total_discount", "discount"},
                {"rewards", "loyalty_discount"},
                {"tax.47e2886e", "vat", "total_tax"},
                {"delivery", "delivery_charge"},
                {"deliveryTax", "delivery_vat"}
        };
        for (String[] field : amountFields) {
            // For example, {"rewards", "loyalty_discount"} gives the label key "rewards" and the
            // single alias "loyalty_discount".
            String[] aliases = java.util.Arrays.copyOfRange(field, 1, field.length);
            // An optional total is shown only when at least one of its aliases is present, so
            // absent charges leave no empty rows.
            if (!DisplayDates.first(value, aliases).isMissingNode()) {
                ServiceStaffRecordUi.fact(totals, ui(field[0]), ServiceStaffRecordUi.amount(value, code, aliases));
            }
        }
        if (value.hasNonNull("applied_vat_rate")) {
            ServiceStaffRecordUi.fact(totals, ui("taxRate"), Money
                            .percent(Json.number(value.path("applied_vat_rate"))));
        }
        ServiceStaffRecordUi.block(rows, ui("orderSummary"), totals);

        JPanel items = Theme.column();
        // The message covers both a non-array and an empty items value; a missing items field
        // iterates nothing in the loop below.
        if (!value.path("items").isArray() || value.path("items").isEmpty()) {
            Theme.add(items, LocalizedText.copy(
                    ui("noItemDetailsWereReturnedForThisOrder"),
                    13,
                    Theme.MUTED,
                    false));
        }
        for (JsonNode item : value.path("items")) {
            String name = ServiceStaffRecordUi.text(item, "product_name", "name");
            // Falls back to a nested product name, and then to a generic localized "item" label.
            if (name.isBlank()) {
                name = ServiceStaffRecordUi.text(item.path("product"), "name");
            }
            UiText fallback = name.isBlank() ? ui("item") : UiText.literal(name);
            String variant = OrderRecord.variant(item);
            String qty = ServiceStaffRecordUi.text(item, "sold_quantity", "qty", "quantity");
            // Without a line total from the record, the total is price times quantity; for
            // example, price 2.50 and quantity 3 gives 7.50. If either is missing, line stays
            // null.
            java.math.BigDecimal line = OrderRecord.lineTotal(item);
            if (line == null) {
                java.math.BigDecimal quantity = Json.number(DisplayDates.first(item, "sold_quantity", "qty", "quantity"));
                java.math.BigDecimal price = Json.number(item.path("price"));
                if (quantity != null && price != null) {
                    line = price.multiply(quantity);
                }
            }
            UiText info = ui(
                    "amount",
                    Map.of(
                            "value1",
                            variant.isBlank() ? "" : variant + "\n",
                            "value2",
                            qty.isBlank() ? "?" : qty,
                            "value3",
                            ServiceStaffRecordUi.amount(item, code, "price", "unit_price"),
                            "value4",
                            ServiceStaffRecordUi.money(line, code)));
            // VAT, discount and entry type are each appended by wrapping the previous text, so
            // they appear in that order.
            if (item.hasNonNull("vat")) {
                info = ui(
                        "append",
                        Map.of(
                                "value1",
                                info,
                                "value2",
                                ui(
                                        "tax",
                                        Map.of(
                                                "value1",
                                                ServiceStaffRecordUi.amount(item, code, "vat"),
                                                "value2",
                                                item.path("vat_exempted").asBoolean()
                                                        ? ui("exempt")
                                                        : ""))));
            }
            if (item.hasNonNull("discount")) {
                info = ui(
                        "append",
                        Map.of(
                                "value1",
                                info,
                                "value2",
                                ui("discount", Map.of("value1", ServiceStaffRecordUi.amount(item, code, "discount")))));
            }
            if (item.hasNonNull("entry_type")) {
                info = ui(
                        "appendEntry",
                        Map.of(
                                "value1",
                                info,
                                "value2",
                                OrderRecord.titleText(ServiceStaffRecordUi.text(item, "entry_type"))));
            }
            Theme.add(items, ServiceStaffRecordUi.record(fallback, info, "", null));
            Theme.gap(items, 6);
        }
        ServiceStaffRecordUi.block(rows, ui("items"), items);
        ServiceStaffRecordUi.block(rows, ui("paymentHistory"), payments(code));

        JScrollPane itemsScroll = ServiceStaffRecordUi.scrolling(rows);
        itemsScroll.setName("serverOrderItems");
        // Tabs are added with empty titles, and the bound supplier fills them by index, so the
        // order of addTab calls must match indexes 0 and 1.
        tabs.addTab("", itemsScroll);
        JScrollPane contextScroll = ServiceStaffRecordUi.scrolling(orderContext(code));
        contextScroll.setName("serverOrderContext");
        tabs.addTab("", contextScroll);
        LocalizedText.bind(tabs, "titles", () -> {
            tabs.setTitleAt(0, ui("itemsPayments").render());
            tabs.setTitleAt(1, ui("contextActivity").render());
        });
        body.add(tabs, BorderLayout.CENTER);
    }

    /**
     * Lists payments from three arrays in a fixed order, manual, online and then generic, followed
     * by any correction notes.
     */
    private JPanel payments(String code) {
        JPanel rows = Theme.column();
        int count = 0;
        for (String field : java.util.List.of("manual_payments", "online_payments", "payments")) {
            for (JsonNode payment : value.path(field)) {
                // The count runs across all three arrays, so two manual payments and one online
                // payment are named serverPayment-1 to serverPayment-3.
                count++;
                String method = ServiceStaffRecordUi.text(payment, "payment_mode", "mode");
                // Without a payment mode, the card title is a generic label, specific to online
                // payments when the card comes from online_payments.
                UiText methodText = method.isBlank()
                        ? ui(field.equals("online_payments") ? "onlinePayment" : "payment")
                        : OrderRecord.paymentMethodText(method);
                String reference = ServiceStaffRecordUi.text(payment, "reference", "customer_reference");
                String note = ServiceStaffRecordUi.text(payment, "note", "notes");
                String entry = ServiceStaffRecordUi.text(payment, "entry_type");
                UiText info = ui(
                        "paymentDetails",
                        Map.of(
                                "value1",
                                ServiceStaffRecordUi.amount(
                                        payment,
                                        Money.paymentCurrency(payment, code),
                                        "amount"),
                                "value2",
                                paymentStatusText(payment),
                                "value3",
                                DisplayDates.dateTime(
                                        DisplayDates.paymentDate(payment,
                                                field.equals("online_payments"))),
                                "value4",
                                reference.isBlank() ? "" : "\n" + reference,
                                "value5",
                                entry.isBlank() ? "" : ui("line", Map.of("value1", OrderRecord.titleText(entry))),
                                "value6",
                                note.isBlank() ? "" : "\n" + note));
                JPanel paymentCard = ServiceStaffRecordUi.record(methodText, info, "", null);
                paymentCard.setName("serverPayment-" + count);
                Theme.add(rows, paymentCard);
                Theme.gap(rows, 6);
            }
        }
        // The empty message depends on count, so correction notes below can still appear under it.
        if (count == 0) {
            Theme.add(rows, LocalizedText.copy(
                    ui("noSeparatePaymentRecordsWereReturnedReferToTheSaved"),
                    13,
                    Theme.MUTED,
                    false));
        }
        for (JsonNode correction : value.path("manual_payment_corrections")) {
            Theme.add(rows, LocalizedText.copy(
                    ui(
                            "paymentCorrected",
                            Map.of(
                                    "value1",
                                    ServiceStaffRecordUi.text(correction, "payment_reference"),
                                    "value2",
                                    ServiceStaffRecordUi.text(correction, "reason"),
                                    "value3",
                                    DisplayDates.dateTime(correction.path("corrected_at")))),
                    12,
                    Theme.MUTED,
                    false));
            Theme.gap(rows, 6);
        }
        return rows;
    }

    /**
     * Builds the second tab: order context facts, delivery information, and an activity list that
     * may end with a countdown row.
     */
    private JPanel orderContext(String code) {
        JPanel rows = Theme.column();
        JPanel facts = ServiceStaffRecordUi.metrics();
        JsonNode session = value.path("dining_session");
        // The order's own table object wins; otherwise the table nested in the dining session is
        // used.
        JsonNode table = value.path("table").isObject()
                ? value.path("table")
                : session.path("table");
        ServiceStaffRecordUi.fact(facts, ui("description"),
                ServiceStaffRecordUi.text(value, "order_desc", "description"));
        ServiceStaffRecordUi.fact(facts, ui("customer"),
                ServiceStaffRecordUi.personText(value.path("customer")));
        // An empty role gives the keys "Email" and "Phone" under the prefix, while other roles
        // give keys such as "placedByEmail".
        contact(facts, value.path("customer"), "");
        ServiceStaffRecordUi.fact(facts, ui("placedBy"), ServiceStaffRecordUi.personText(value.path("staff")));
        contact(facts, value.path("staff"), "placedBy");
        // A table number from the table object wins over the order's top-level table_no.
        ServiceStaffRecordUi.fact(facts, ui("table"),
                ServiceStaffRecordUi.text(table, "table_no", "tableNumber").isBlank()
                        ? ServiceStaffRecordUi.text(value, "table_no")
                        : ServiceStaffRecordUi.text(table, "table_no", "tableNumber"));
        ServiceStaffRecordUi.fact(facts, ui("tableName"), ServiceStaffRecordUi.text(table, "name"));
        ServiceStaffRecordUi.fact(facts, ui("area"),
                ServiceStaffRecordUi.text(table, "location_name", "locationName"));
        ServiceStaffRecordUi.fact(facts, ui("diningSession"),
                ServiceStaffRecordUi.text(session, "id").isBlank()
                        ? ServiceStaffRecordUi.text(value, "dining_session_id")
                        : ServiceStaffRecordUi.text(session, "id"));
        ServiceStaffRecordUi.fact(facts, ui("sessionNote"),
                ServiceStaffRecordUi.text(session, "note"));
        ServiceStaffRecordUi.fact(facts, ui("orderNote"),
                ServiceStaffRecordUi.text(value, "note", "customer_message"));
        JsonNode channel = value.path("channel");
        // The channel may be an object with a name or a plain scalar value.
        ServiceStaffRecordUi.fact(facts, ui("channel"),
                channel.isObject()
                        ? ServiceStaffRecordUi.text(channel, "channel_name", "name")
                        : channel.asText(""));
        ServiceStaffRecordUi.fact(facts, ui("platform"), ServiceStaffRecordUi.text(value, "platform"));
        ServiceStaffRecordUi.fact(facts, ui("register"), ServiceStaffRecordUi.text(value, "register_id"));
        ServiceStaffRecordUi.fact(facts, ui("outlet"),
                ServiceStaffRecordUi.text(value.path("outlet"), "name").isBlank()
                        ? ServiceStaffRecordUi.text(value, "outlet_id")
                        : ServiceStaffRecordUi.text(value.path("outlet"), "name"));
        ServiceStaffRecordUi.fact(facts, ui("station"),
                ServiceStaffRecordUi.text(value.path("station"), "station_name", "name").isBlank()
                        ? ServiceStaffRecordUi.text(value, "station_id")
                        : ServiceStaffRecordUi.text(value.path("station"), "station_name", "name"));
        ServiceStaffRecordUi.block(rows, ui("orderContext"), facts);

        JsonNode address = value.path("delivery_address");
        JPanel delivery = ServiceStaffRecordUi.metrics();
        String option = ServiceStaffRecordUi.text(value, "delivery_option");
        ServiceStaffRecordUi.fact(delivery, ui("fulfilment"),
                option.isBlank() ? ui("notRecorded") : OrderRecord.titleText(option));
        ServiceStaffRecordUi.fact(delivery, ui("status"), ServiceStaffRecordUi.statusText(value));
        if (address.isObject()) {
            ServiceStaffRecordUi.fact(delivery, ui("recipient"),
                    ServiceStaffRecordUi.personText(address));
            contact(delivery, address, "recipient");
            ServiceStaffRecordUi.fact(delivery, ui("address"),
                    ServiceStaffRecordUi.address(address));
        }
        ServiceStaffRecordUi.fact(delivery, ui("deliveryService"),
                ServiceStaffRecordUi.text(value.path("delivery_service"), "name"));
        JsonNode pickup = value.path("pickup_address");
        if (pickup.isObject()) {
            ServiceStaffRecordUi.fact(delivery, ui("pickupLocation"),
                    ServiceStaffRecordUi.text(pickup, "name") + " "
                            + ServiceStaffRecordUi.address(pickup));
        }
        ServiceStaffRecordUi.block(rows, ui("deliveryInformation"), delivery);

        JPanel activity = Theme.column();
        Theme.add(activity, LocalizedText.copy(
                ui("orderPlaced", Map.of("value1", ServiceStaffRecordUi.date(value))),
                13,
                Theme.INK,
                false));
        Theme.gap(activity, 8);
        for (JsonNode event : value.path("log_entries")) {
            Theme.add(activity, LocalizedText.copy(
                    ui("event", Map.of("value1", ServiceStaffRecordUi.statusText(event), "value2",
                            DisplayDates.dateTime(DisplayDates.first(event, "datetime", "createdAt")))),
                    13,
                    Theme.MUTED,
                    false));
            Theme.gap(activity, 6);
        }
        // A countdown appears only when turnaround tracking is on and the status is not DELIVERED,
        // compared without regard to case.
        if (value.path("track_turnaround").asBoolean()
                && !"DELIVERED".equalsIgnoreCase(ServiceStaffRecordUi.text(value, "status"))) {
            tracking(activity);
        }
        ServiceStaffRecordUi.block(rows, ui("activityTracking"), activity);
        return rows;
    }

    /**
     * Uses an explicit status first and then a boolean confirmed flag; any other confirmed value,
     * such as the string "true", gives the unavailable text.
     */
    private static UiText paymentStatusText(JsonNode payment) {
        String status = ServiceStaffRecordUi.text(payment, "status");
        if (!status.isBlank()) {
            return OrderRecord.titleText(status);
        }
        JsonNode confirmed = payment.path("confirmed");
        return confirmed.isBoolean()
                ? ui(confirmed.booleanValue()
                        ? "confirmed"
                        : "unconfirmed")
                : ui("confirmationUnavailable");
    }

    /**
     * Adds an email fact unless the email is blank or OrderRecord.internalEmail flags it, then
     * adds a phone fact; role prefixes both key suffixes.
     */
    private void contact(JPanel facts, JsonNode person, String role) {
        String email = ServiceStaffRecordUi.text(person, "email");
        if (!email.isBlank() && !OrderRecord.internalEmail(email)) {
            ServiceStaffRecordUi.fact(facts, ui(role + "Email"), email);
        }
        ServiceStaffRecordUi.fact(facts, ui(role + "Phone"),
                ServiceStaffRecordUi.text(person, "phone"));
    }

    /**
     * Always adds a tracking text area starting as "target time unavailable", and sets a deadline
     * only when a start time and a positive minute count exist.
     */
    private void tracking(JPanel panel) {
        java.math.BigDecimal minutes = Json.number(value.path("expected_turnaround"));
        java.time.Instant start = DisplayDates.instant(
                DisplayDates.first(value, "createdAt", "created_at", "order_date"));
        tracking = ServiceStaffRecordUi.copy("", 13, Theme.MUTED);
        // Bound before trackingText is assigned, which works because the supplier reads the field
        // each time it renders.
        LocalizedText.text(tracking, () -> trackingText.render());
        trackingText = ui("targetTimeUnavailable");
        tracking.setText(trackingText.render());
        tracking.setName("serverOrderTracking");
        Theme.add(panel, tracking);
        if (start == null || minutes == null || minutes.signum() <= 0) {
            return;
        }
        try {
            // The minutes become milliseconds, so 12.5 minutes gives 750000 ms. A fractional
            // millisecond, such as 0.00001 minutes (0.6 ms), makes longValueExact throw, and the
            // catch then leaves the text unavailable.
            deadline = start.plusMillis(minutes
                    .multiply(java.math.BigDecimal.valueOf(60_000))
                    .longValueExact());
            tick();
            // The timer starts only while the panel is showing; otherwise addNotify starts it when
            // the panel is added.
            if (isShowing()) {
                countdown.start();
            }
        } catch (ArithmeticException | java.time.DateTimeException ignored) {
            deadline = null;
        }
    }

    /**
     * Redraws the remaining time until the deadline and stops the timer once it has been reached.
     */
    private void tick() {
        if (tracking == null || deadline == null) {
            return;
        }
        // Negative durations clamp to zero, and getSeconds drops the fraction, so the last partial
        // second already counts as reached.
        long seconds = Math.max(0, java.time.Duration
                .between(java.time.Instant.now(), deadline)
                .getSeconds());
        // The format string receives hours, minutes and seconds; for example, 3725 seconds gives
        // 1, 2 and 5.
        String remaining = seconds == 0
                ? ui("expectedTimeReached")
                        .render()
                : String.format(
                        AppLocale.locale(),
                        ui("d02d02dRemaining").render(),
                        seconds / 3600,
                        seconds / 60 % 60,
                        seconds % 60);
        trackingText = ui("expectedBy", Map.of("value1", DisplayDates.dateTime(deadline), "value2", remaining));
        tracking.setText(trackingText.render());
        if (seconds == 0) {
            countdown.stop();
        }
    }

    /**
     * Prepends the panel prefix so callers pass only the key suffix.
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    @Override
    public void addNotify() {
        // When the panel is added again, the stale text is refreshed at once, and the timer
        // restarts only if the deadline is still in the future.
        super.addNotify();
        if (deadline != null) {
            tick();
            if (java.time.Instant.now().isBefore(deadline)) {
                countdown.start();
            }
        }
    }

    @Override
    public void removeNotify() {
        // Stops the timer when the panel leaves the hierarchy, so tick stops running for a
        // detached panel until addNotify restarts it.
        countdown.stop();
        super.removeNotify();
    }
}
