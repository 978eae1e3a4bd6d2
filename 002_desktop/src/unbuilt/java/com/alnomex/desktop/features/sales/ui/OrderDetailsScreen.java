/*
 * Shows one saved order, fetched by id from the sales service, as a header and a body. The header
 * holds the back button, the title with status badges, the command buttons and a notice area. The
 * body holds tabs for items, payments and activity, with a summary panel beside them or in its own
 * tab. Loading and default printing run through WorkspaceUi.background, and a shared generation
 * counter makes every callback drop its result if a newer request or close() came first. The busy
 * flag and the detail field decide, through setBusy, which commands are enabled. The header and
 * the body each reflow when the screen crosses its own width threshold.
 */
package com.alnomex.desktop.features.sales.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Saved-order workspace whose header and body reflow with the available width. */
final class OrderDetailsScreen extends JPanel implements AutoCloseable {
    /**
     * Header threshold: at a width of 1160 or more the commands sit beside the title. At 1100 they
     * move to their own row below it.
     */
    private static final int WIDE = 1160;
    /**
     * Body threshold: at a width of 1040 or more the summary sits east of the tabs, otherwise it
     * becomes a tab. Between 1040 and 1159 the header is stacked while the body stays side by
     * side.
     */
    private static final int STACKED = 1040;
    /**
     * Fixed height for every header button, and the maximum height of the command row.
     */
    private static final int COMMAND_SLOT = 40;
    private final SalesOperations service;
    private final String id;
    private final Runnable back;
    private final Runnable changed;
    private final Consumer<SalesOperations.Detail> print;
    /**
     * Receives every load, print and action failure; no call here reads the returned Boolean.
     */
    private final Function<Exception, Boolean> expired;
    private final ProductImages images;
    private final JLabel title = Theme.label("Order details", 23, Theme.INK, true);
    private final JLabel meta = Theme.label("Loading saved order…", 11, RecordUi.SECONDARY, false);
    private final JTextArea notices = RecordUi.copy("", 12, Theme.color(ColorToken.URGENCY_WARNING));
    private final JPanel body = Theme.panel(new BorderLayout(12, 0));
    private final JPanel header = Theme.column();
    private final JPanel heading = Theme.panel(new BorderLayout(12, 0));
    private final JPanel identity = Theme.panel(new BorderLayout(10, 0));
    private final JPanel titleBlock = Theme.column();
    private final JPanel titleLine = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    private final JPanel commands = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final JPanel wideActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    private final JButton backButton;
    private final JButton update;
    private final JButton printButton;
    private final JButton share;
    private final JButton resend;
    private final JButton refresh;
    private final OrderActions actions;
    /**
     * Null while loading, after a failed load and after close; open and printWithDefaults refuse
     * to act without it.
     */
    private SalesOperations.Detail detail;
    /**
     * Incremented by load, printWithDefaults and close; each background callback compares it with
     * the value it captured and ignores its result when they differ.
     */
    private int generation;
    private boolean closed;
    /**
     * Covers only this screen's own background work; busy() also reports the actions helper.
     */
    private boolean busy;
    /**
     * Null until the first layoutHeader call, so that call can never match it and always builds
     * the header.
     */
    private Boolean wideHeader;
    OrderDetailsScreen(SalesOperations service, String id, Runnable back, Runnable changed,
            Consumer<SalesOperations.Detail> print, Function<Exception, Boolean> expired, AssetSource assets) {
        // Delegates with the default back label.
        this(service, id, back, changed, print, expired, "← Sales History", assets);
    }
    OrderDetailsScreen(SalesOperations service, String id, Runnable back, Runnable changed,
            Consumer<SalesOperations.Detail> print, Function<Exception, Boolean> expired,
            String backLabel, AssetSource assets) {
        super(new BorderLayout(0, 8));
        this.service = service; this.id = id; this.back = back; this.changed = changed; this.print = print;
        // The images helper and the actions helper are owned by this screen and are closed in
        // close().
        this.expired = expired; images = new ProductImages(assets); actions = new OrderActions(this, service);
        setName("orderDetailsScreen"); setOpaque(false); setBorder(Theme.pad(10, 16));
        // Going back is ignored while a load or print is running; the Escape shortcut below
        // applies the same check.
        backButton = WorkspaceUi.action(backLabel, "orderBack", false, () ->{ if (!busy) back.run(); });
        update = WorkspaceUi.action("Update status", "orderUpdateStatus", false, () -> open(actions::update));
        printButton = WorkspaceUi.action("Print", "orderPrint", true, () -> open(print));
        share = WorkspaceUi.action("Share", "orderShare", false, () -> open(actions::share));
        resend = WorkspaceUi.action("Resend receipt", "orderResend", false, () -> open(actions::resend));
        // Refresh calls load directly; load itself returns early when busy or closed.
        refresh = WorkspaceUi.action("Refresh", "refreshOrder", false, this::load);
        update.setIcon(new Theme.Glyph("check", 15, RecordUi.SECONDARY));
        printButton.setIcon(new Theme.Glyph("printer", 15, ColorToken.ACTION_ON_PRIMARY));
        share.setIcon(new Theme.Glyph("arrow", 15, RecordUi.SECONDARY));
        resend.setIcon(new Theme.Glyph("receipt", 15, RecordUi.SECONDARY));
        refresh.setIcon(new Theme.Glyph("refresh", 15, RecordUi.SECONDARY));
        // Each button keeps its natural width but is forced to COMMAND_SLOT height, so all header
        // buttons line up.
        for (JButton button : new JButton[]{backButton, update, printButton, share, resend, refresh}) compact(button);
        commands.add(update); commands.add(printButton); commands.add(share); commands.add(resend);
        // The width is unbounded but the height is capped, so a parent layout that honours maximum
        // sizes cannot stretch the command row taller than one button.
        commands.setMaximumSize(new Dimension(Integer.MAX_VALUE, COMMAND_SLOT)); titleLine.add(title);
        Theme.add(titleBlock, titleLine); Theme.gap(titleBlock, 2); Theme.add(titleBlock, meta);
        identity.add(backButton, BorderLayout.WEST); identity.add(titleBlock); notices.setVisible(false);
        // Runs before the panel has a size, so getWidth is 0 and the narrow header is built first;
        // the resize listener switches it once a real width arrives.
        layoutHeader(); add(header, BorderLayout.NORTH); add(body);
        addComponentListener(new ComponentAdapter(){
            @Override public void componentResized(ComponentEvent e){ layoutHeader(); }
        });
        // The first load starts as soon as the screen is constructed.
        WorkspaceUi.shortcut(this,"ESCAPE","backToHistory",() -> { if(!busy) back.run(); }); load();
    }
    private static void compact(JButton button) {
        Dimension preferred = button.getPreferredSize();
        button.setPreferredSize(new Dimension(preferred.width, COMMAND_SLOT));
    }
    /** Places the commands beside the title when wide, or on their own row below it otherwise. */
    private void layoutHeader() {
        // Skips the rebuild when the wide or narrow mode is unchanged, but only if the header
        // already has children, so the very first call always builds it.
        boolean next = getWidth() >= WIDE; if (Objects.equals(wideHeader, next) && header.getComponentCount() > 0) return;
        // All three containers are cleared because commands and refresh move between heading and
        // wideActions depending on the mode.
        wideHeader = next; header.removeAll(); heading.removeAll(); wideActions.removeAll(); heading.add(identity);
        if (next) { wideActions.add(commands); wideActions.add(refresh); heading.add(wideActions, BorderLayout.EAST); }
        else heading.add(refresh, BorderLayout.EAST);
        // In narrow mode the commands get their own row under the heading, separated by a 5-pixel
        // gap.
        Theme.add(header, heading); if (!next) { Theme.gap(header, 5); Theme.add(header, commands); }
        // The notice area always comes last in either mode; its visibility is managed elsewhere.
        Theme.gap(header, 4); Theme.add(header, notices); header.revalidate(); header.repaint();
    }
    private void identity(String headingText, String detailText, OrderRecord order) {
        // titleLine is rebuilt from just the title each time, so badges from an earlier order or
        // call do not pile up.
        title.setText(headingText); meta.setText(detailText); meta.setToolTipText(detailText); titleLine.removeAll(); titleLine.add(title);
        // The status badge text comes from status(), but its colour is chosen from the raw
        // "status" field. The payment badge uses paymentLabel() for both text and colour.
        if (order != null) { titleLine.add(RecordUi.badge(order.status().toUpperCase(Locale.ROOT), RecordUi.statusColor(order.text("status"))));
            titleLine.add(RecordUi.badge(order.paymentLabel().toUpperCase(Locale.ROOT), RecordUi.statusColor(order.paymentLabel()))); }
        titleLine.revalidate(); titleLine.repaint();
    }
    /**
     * The helpers below are the screen's hooks for collaborators: busy() combines both busy
     * sources, and changed and error forward to the constructor callbacks.
     */
    boolean busy(){ return busy || actions.busy(); } void changed(){ changed.run(); } void error(Exception error){ expired.apply(error); }
    private void setBusy(boolean value){
        // Refresh is enabled whenever nothing is running, even with no detail, so a failed load
        // can be retried. The four order commands also need a loaded detail.
        busy = value; refresh.setEnabled(!value); for (JButton b : new JButton[]{update,printButton,share,resend}) b.setEnabled(!value && detail != null);
        // Update also needs the update-orders permission, a non-terminal order and an empty status
        // issue.
        if (detail != null && !value) { OrderRecord order = detail.order(); update.setEnabled(detail.context().access().updateOrders() && !order.terminal() && detail.statusIssue().isBlank());
            // The tooltip checks in order: first the status issue, then the terminal-order text,
            // otherwise the permission hint.
            update.setToolTipText(!detail.statusIssue().isBlank() ? detail.statusIssue() : order.terminal() ? "This order can no longer be updated here." : "Requires permission to update orders.");
            // Share follows the detail's share link: it is enabled only when the link is
            // available, and otherwise shows the link's reason as its tooltip.
            SalesOperations.ShareLink link = detail.shareLink(); share.setEnabled(link.available()); share.setToolTipText(link.available() ? "Share the public order document" : link.reason());
            // Resend is shown only to users allowed to resend receipts and hidden for orders whose
            // status is DELETED. It is enabled only when the service reports no notification
            // issue.
            resend.setVisible(detail.context().access().resendReceipts() && !order.text("status").equals("DELETED"));
            resend.setEnabled(service.notificationIssue().isBlank()); resend.setToolTipText(service.notificationIssue().isBlank() ? "Send the saved receipt" : service.notificationIssue());
            // For a document name of "Receipt" the label becomes "Resend receipt".
            RecordUi.buttonText(resend,"Resend " + order.documentName().toLowerCase(Locale.ROOT)); }
    }
    void load() {
        // Does nothing while closed or busy. Otherwise it claims a new generation, drops the old
        // detail and thumbnails, and shows a loading placeholder in both the header and the body.
        if (closed || busy) return; int request = ++generation; detail = null; setBusy(true); images.clear(); identity("Order #" + id,"Loading saved order…",null); state("Loading order #" + id + "…");
        // On success the detail is stored and rendered before setBusy(false), so setBusy sees the
        // new detail and enables the commands that fit it.
        WorkspaceUi.background(meta,() -> service.detail(id),loaded -> { if (closed || generation != request) return; detail = loaded; render(); setBusy(false); },
            ex -> { if (closed || generation != request) return; detail = null; setBusy(false); identity("Order #" + id,"Order unavailable",null); notices.setVisible(false);
                // On failure the body shows the error message with a retry hint, the notices are
                // hidden, and the exception goes to expired.
                state(ex.getMessage() + "\n\nRefresh to try again, or return to Sales History."); expired.apply(ex); });
    }
    /**
     * Opens an action only when the screen is idle, an order is loaded and the actions helper is
     * not already showing one.
     */
    private void open(Consumer<SalesOperations.Detail> action){ if (!closed && !busy && detail != null && !actions.showing()) action.accept(detail); }
    /**
     * Prints the loaded order through the factory's default path. An empty outcome runs
     * selectPrinter, while a present outcome is text appended to the notices.
     */
    void printWithDefaults(DocumentPrintView.Factory printing, Runnable selectPrinter) {
        if (closed || busy || detail == null) return; OrderRecord order = detail.order(); int request = ++generation;
        // The existing notice text is saved so the progress message can be replaced afterwards by
        // the old notices plus the outcome.
        String priorNotice = notices.getText(); setBusy(true); notices.setVisible(true); notices.setName("orderPrintProgress");
        notices.setText("Preparing your saved document and receipt printer…");
        WorkspaceUi.background(printButton,() -> printing.printDefault(order),outcome -> { if (closed || request != generation) return; setBusy(false);
                // With prior notice "X" and outcome "Done" the result is "X\nDone". With no prior
                // notice it is just "Done". With an empty outcome the prior text is restored
                // unchanged.
                notices.setText(priorNotice + (!priorNotice.isBlank() && !outcome.isEmpty() ? "\n" : "") + outcome.orElse(""));
                notices.setVisible(!notices.getText().isBlank()); if (outcome.isEmpty()) selectPrinter.run(); },
            error -> { if (closed || request != generation) return; setBusy(false); notices.setText(error.getMessage()); notices.setVisible(true); expired.apply(error); });
    }
    /**
     * The body's resize listeners are removed first; otherwise a listener left by render would
     * rebuild the tabs over this message on the next resize.
     */
    private void state(String text){ for (ComponentListener listener : body.getComponentListeners()) body.removeComponentListener(listener);
        body.removeAll(); JPanel state = RecordUi.card(24); state.add(RecordUi.copy(text,14,RecordUi.SECONDARY),BorderLayout.NORTH); body.add(state); body.revalidate(); body.repaint(); }
    private void render() {
        // The meta line reads as date, reference and currency unit joined by "  ·  ".
        OrderRecord order = detail.order(); body.removeAll(); identity("Order #" + order.id(), order.date() + "  ·  " + order.reference() + "  ·  " + Money.unit(order.currency()), order);
        // The order notices and the detail notice are joined with " · " only when both are
        // non-blank; the area hides when the result is blank.
        String notice = order.notices() + (!order.notices().isBlank() && !detail.notice().isBlank() ? " · " : "") + detail.notice(); notices.setText(notice);
        notices.setToolTipText(notice); notices.setVisible(!notice.isBlank());
        JTabbedPane tabs = new JTabbedPane(); tabs.setName("orderTabs"); tabs.setFont(Theme.font(13,true));
        // Each tab's content is wrapped by scrolled so it keeps its natural height and scrolls
        // vertically.
        JScrollPane itemsView = scrolled(itemsAndPayments(order)); itemsView.setName("orderItems"); JScrollPane activityView = scrolled(activity(order));
        tabs.addTab("Items & payments", itemsView);
        tabs.addTab("Activity", activityView);
        JScrollPane summary = scrolled(summary(order)); summary.setName("orderSummary"); summary.setPreferredSize(new Dimension(316,100));
        // The mode is held in a one-element array because the lambda must change it. It starts
        // false, and the componentCount check below still forces the first build.
        boolean[] wide = new boolean[1]; Runnable layout = () -> {
            // Because body was cleared above, the first run always builds. Later runs rebuild only
            // when the width crosses STACKED.
            boolean next = getWidth() >= STACKED; if (next == wide[0] && body.getComponentCount() > 0) return; wide[0] = next; body.removeAll(); int summaryAt = tabs.indexOfComponent(summary);
            // A Swing component has one parent, so the summary is taken out of the tabs before it
            // is placed east. In narrow mode it is added as a third tab only if it is not already
            // there.
            if (next) { if (summaryAt >= 0) tabs.removeTabAt(summaryAt); body.add(tabs); body.add(summary, BorderLayout.EAST); }
            else { if (summaryAt < 0) tabs.addTab("Summary & customer", summary); body.add(tabs); }
            // The scroll positions are reset to the top after the pending layout pass, and not at
            // all if the screen has been closed by then.
            body.revalidate(); body.repaint(); SwingUtilities.invokeLater(() -> { if (!closed) for (JScrollPane pane : new JScrollPane[]{summary,itemsView,activityView}) pane.getViewport().setViewPosition(new Point()); });
        };
        // The listener left by a previous render is dropped, so only this render's layout runs on
        // resize.
        for (ComponentListener listener : body.getComponentListeners()) body.removeComponentListener(listener);
        // The layout is run once immediately, so the body is filled before any resize happens.
        body.addComponentListener(new ComponentAdapter(){ @Override public void componentResized(ComponentEvent e){ layout.run(); } }); layout.run(); body.revalidate(); body.repaint(); }
    private JPanel itemsAndPayments(OrderRecord order){
        // The subtitle counts the items array: three entries give "3 line items".
        JPanel rows = Theme.column(); JPanel items = section("Items sold", order.data.path("items").size() + " line items"); JPanel content = Theme.column();
        if (order.data.path("items").isEmpty()) Theme.add(content,RecordUi.copy("No item details were returned for this order.",13,Theme.MUTED));
        for (JsonNode item : order.data.path("items")) { JPanel row = Theme.panel(new BorderLayout(12,0)); row.setBorder(Theme.pad(10,0));
            // A placeholder thumbnail named after the product is created and handed to
            // images.load, which is given product_image and falls back to image.
            String name = Json.text(item,"product_name","Unnamed product"); ProductImages.Thumbnail thumbnail = new ProductImages.Thumbnail(name); thumbnail.setPreferredSize(new Dimension(40,40));
            JPanel picture = Theme.panel(new GridBagLayout()); picture.add(thumbnail); row.add(picture,BorderLayout.WEST);
            images.load(Json.text(item,"product_image",Json.text(item,"image")),thumbnail); JPanel text = Theme.column();
            // Names longer than 70 characters get two text rows, shorter ones get one.
            JTextArea nameText = RecordUi.copy(name,14,Theme.INK); nameText.setFont(Theme.font(14,true)); nameText.setRows(name.length()>70 ? 2 : 1);
            // A variant of "Large" with quantity 2 gives "Large  ·  2 × price"; with no variant
            // only "2 × price" is shown.
            Theme.add(text,nameText); Theme.gap(text,3); String variant = OrderRecord.variant(item); Theme.add(text,Theme.label((variant.isBlank()?"":variant+"  ·  ")+OrderRecord.quantity(item)+" × "+OrderRecord.money(item.path("price"),order.currency()),12,RecordUi.SECONDARY,false));
            // A VAT line appears only when the item has a non-null vat value, with " · Exempt"
            // added when vat_exempted is true.
            if (item.hasNonNull("vat")) Theme.add(text,Theme.label("VAT "+OrderRecord.money(item.path("vat"),order.currency())+(item.path("vat_exempted").asBoolean()?" · Exempt":""),11,Theme.MUTED,false));
            // Any entry type other than SALE is shown as a title-cased warning in the danger
            // colour.
            if (item.hasNonNull("entry_type") && !Json.text(item,"entry_type").equals("SALE")) Theme.add(text,Theme.label(OrderRecord.title(Json.text(item,"entry_type")),11,Theme.color(ColorToken.ORDER_DANGER),true));
            // When OrderRecord.lineTotal returns null, an em dash is shown instead of an amount.
            row.add(text); BigDecimal total = OrderRecord.lineTotal(item); row.add(Theme.label(total == null ? "—" : Money.format(total,order.currency()),14,Theme.INK,true),BorderLayout.EAST);
            Theme.add(content,row); JSeparator separator = new JSeparator(); separator.setMaximumSize(new Dimension(Integer.MAX_VALUE,1)); Theme.add(content,separator); }
        items.add(content); block(rows,items); Theme.gap(rows,10);
        JPanel payments = section("Payment records", "Recorded payments and their status"); JPanel paymentRows = Theme.column(); int count=0;
        // Manual payments are listed before online ones. count covers both lists, so the empty
        // message shows only when both are empty.
        for (String field : List.of("manual_payments","online_payments")) for (JsonNode payment : order.data.path(field)) { count++; JPanel row=Theme.panel(new BorderLayout(12,0)); row.setBorder(Theme.pad(8,0));
            // When no payment_mode is present, online entries read "Online payment" and manual
            // ones read "Payment".
            JPanel text=Theme.column(); Theme.add(text,Theme.label(OrderRecord.title(Json.text(payment,"payment_mode",field.equals("online_payments")?"Online payment":"Payment")),14,Theme.INK,true)); Theme.gap(text,3);
            // The reference falls back to customer_reference, then to a "not recorded" text.
            Theme.add(text,Theme.label(Json.text(payment,"reference",Json.text(payment,"customer_reference","Reference not recorded")),12,RecordUi.SECONDARY,false));
            Theme.add(text,Theme.label(DisplayDates.dateTime(DisplayDates.paymentDate(payment,field.equals("online_payments"))),11,Theme.MUTED,false)); row.add(text); JPanel amount=Theme.column();
            // The amount is formatted in the currency chosen by Money.paymentCurrency, which is
            // also given the order currency. A missing status reads "Not recorded".
            Theme.add(amount,Theme.label(OrderRecord.money(payment.path("amount"),Money.paymentCurrency(payment,order.currency())),14,Theme.INK,true)); Theme.gap(amount,3); String status=Json.text(payment,"status","Not recorded"); Theme.add(amount,RecordUi.badge(OrderRecord.title(status),RecordUi.statusColor(status))); row.add(amount,BorderLayout.EAST); Theme.add(paymentRows,row); }
        if (count == 0) Theme.add(paymentRows,RecordUi.copy("No separate payment records were returned. Refer to the saved paid amount and balance in the summary.",13,Theme.MUTED));
        // Corrections are always appended after the payments, even when there are no payment rows.
        for (JsonNode correction : order.data.path("manual_payment_corrections")) { Theme.gap(paymentRows,8); Theme.add(paymentRows,RecordUi.copy("Payment corrected · "+Json.text(correction,"payment_reference")+"\n"+Json.text(correction,"reason","No reason recorded")+"\n"+OrderRecord.date(correction.path("corrected_at")),13,Theme.color(ColorToken.ORDER_DANGER))); }
        payments.add(paymentRows); block(rows,payments); return rows; }
    private JPanel summary(OrderRecord order){
        // The order total is shown large at the top, ahead of the breakdown.
        JPanel rows=Theme.column(); JPanel summary=section("Order summary",order.documentName()); JPanel amounts=Theme.column(); Theme.add(amounts,Theme.label(order.amount("total"),25,Theme.BLUE,true)); Theme.gap(amounts,10);
        // Each breakdown line appears only when its field is present and non-null, except Paid and
        // Balance, which are always shown. The VAT label adds the applied rate when one is saved.
        for (String[] field : new String[][]{{"total_paid","Paid"},{"balance","Balance"},{"subtotal","Subtotal"},{"total_discount","Discount"},{"loyalty_discount","Rewards"},{"vat","VAT"+(order.data.hasNonNull("applied_vat_rate")?" · "+Money.percent(Json.number(order.data.path("applied_vat_rate"))):"")},{"delivery_charge","Delivery"},{"delivery_vat","Delivery VAT"},{"delivery_refunded_amount","Delivery refunded"}}) if (order.data.hasNonNull(field[0])||Set.of("total_paid","balance").contains(field[0])) { JPanel line=Theme.panel(new BorderLayout(14,0)); line.add(Theme.label(field[1],12,RecordUi.SECONDARY,false)); line.add(Theme.label(order.amount(field[0]),13,Theme.INK,true),BorderLayout.EAST); Theme.add(amounts,line); Theme.gap(amounts,8);} summary.add(amounts); block(rows,summary); Theme.gap(rows,10);
        // The email is shown only when it is non-blank and not an internal address; the phone and
        // the customer note rely on addInfo to skip blanks.
        JPanel customer=section("Customer",order.customer()); JPanel info=Theme.column(); OrderRecord.Contact contact=order.contact(); if(!OrderRecord.internalEmail(contact.email())&&!contact.email().isBlank()) addInfo(info,"Email",contact.email()); addInfo(info,"Phone",contact.phone()); addInfo(info,"Customer note",order.text("customer_message"));
        // Address parts are joined in a fixed order, skipping blanks: a saved city and country
        // alone give "City, Country". A placeholder appears when no contact rows were added.
        JsonNode address=order.data.path("delivery_address"); if(address.isObject()) { List<String> parts=new ArrayList<>(); for(String key:List.of("address","city","state","country","post_code","landmark")) if(!Json.text(address,key).isBlank()) parts.add(Json.text(address,key)); addInfo(info,"Delivery address",String.join(", ",parts)); } JsonNode pickup=order.data.path("pickup_address"); if(pickup.isObject()) addInfo(info,"Pickup location",Stream.of(new String[]{Json.text(pickup,"name"),Json.text(pickup,"address"),Json.text(pickup,"city")}).filter(value -> !value.isBlank()).collect(Collectors.joining(", "))); if(info.getComponentCount()==0) Theme.add(info,Theme.label("No customer contact saved",12,Theme.MUTED,false)); customer.add(info); block(rows,customer); Theme.gap(rows,10);
        // delivery_option "pickup" maps to Pickup and "doorstep" to Delivery. Any other value
        // gives a blank, which addInfo then omits.
        JPanel context=section("Sale context","Recorded with this order"); JPanel facts=Theme.column(); addInfo(facts,"Channel",Json.text(order.data.path("channel"),"channel_name")); addInfo(facts,"Cashier",OrderRecord.name(order.data.path("staff"),"Not recorded")); addInfo(facts,"Platform",order.text("platform")); addInfo(facts,"Register",order.text("register_id")); addInfo(facts,"Outlet",Json.text(order.data.path("outlet"),"name",order.text("outlet_id"))); addInfo(facts,"Station",Json.text(order.data.path("station"),"station_name",order.text("station_id"))); addInfo(facts,"Fulfilment",switch(order.text("delivery_option")){case "pickup"->"Pickup";case "doorstep"->"Delivery";default->"";}); addInfo(facts,"Delivery service",Json.text(order.data.path("delivery_service"),"name")); addInfo(facts,"Dining session",order.text("dining_session_id")); addInfo(facts,"Dining table",order.text("table_no")); context.add(facts); block(rows,context); return rows; }
    private JPanel activity(OrderRecord order){
        // Lists "Order placed" first, then the log entries in array order. With the email flag
        // true and no SMS flag, the receipt line reads "Email: Requested · SMS: Not recorded".
        JPanel rows=Theme.column(); JPanel card=section("Order activity","Saved events and audit information"); JPanel entries=Theme.column(); addInfo(entries,"Order placed",order.date()); for(JsonNode event:order.data.path("log_entries")) addInfo(entries,OrderRecord.title(Json.text(event,"status")),OrderRecord.date(event.path("datetime"))); addInfo(entries,"Cancellation reason",order.text("cancel_reason")); addInfo(entries,"Related returned order",order.text("returned_order_id")); addInfo(entries,"Receipt requested at checkout",order.data.hasNonNull("send_customer_email_receipt")?"Email: "+(order.data.path("send_customer_email_receipt").asBoolean()?"Requested":"Not requested")+" · SMS: "+(order.data.hasNonNull("send_customer_sms_receipt")?(order.data.path("send_customer_sms_receipt").asBoolean()?"Requested":"Not requested"):"Not recorded") : "Not recorded");
        card.add(entries); block(rows,card); return rows; }
    /**
     * The cast requires RecordUi.card to return a panel using BorderLayout, because the heading is
     * placed NORTH and the content goes in the centre.
     */
    private static JPanel section(String title,String subtitle){ JPanel card=RecordUi.card(16); ((BorderLayout)card.getLayout()).setVgap(8); JPanel heading=Theme.panel(new BorderLayout(10,0)); heading.add(Theme.label(title,16,Theme.INK,true)); JLabel context=Theme.label(subtitle,11,RecordUi.SECONDARY,false); context.setToolTipText(subtitle); heading.add(context,BorderLayout.EAST); card.add(heading,BorderLayout.NORTH); return card; }
    /**
     * A zero X alignment keeps the cards flush left in the column.
     */
    private static void block(JPanel parent,JPanel card){ card.setAlignmentX(0.0F); parent.add(card); }
    /**
     * Null or blank values add nothing, not even the gap, so callers can pass optional fields
     * without checking them.
     */
    private static void addInfo(JPanel panel,String name,String value){ if(value!=null&&!value.isBlank()){ Theme.add(panel,RecordUi.pair(name,value)); Theme.gap(panel,10);} }
    /**
     * Placing the content NORTH in the width-tracking holder keeps it at its natural height, so it
     * scrolls vertically instead of stretching.
     */
    private static JScrollPane scrolled(JPanel panel){ JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(panel,BorderLayout.NORTH); return Theme.scroll(holder); }
    /**
     * Bumping generation makes any in-flight load or print callback drop its result. The images
     * and actions helpers are closed and the body's listeners and children are released.
     */
    @Override public void close(){ closed=true; generation++; detail=null; images.close(); actions.close();
        for (ComponentListener listener : body.getComponentListeners()) body.removeComponentListener(listener); body.removeAll(); }
}
