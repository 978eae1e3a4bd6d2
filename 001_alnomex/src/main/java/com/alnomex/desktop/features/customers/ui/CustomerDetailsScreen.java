/*
 * Shows one customer's profile as tabs: an overview, transactions, addresses, and a groups tab
 * when access allows it. The customer record comes either as a copy supplied by the caller or from
 * a detail load. Purchase and credit stats are then fetched separately in a background request.
 * renderOverview rebuilds the whole overview from the customer, the stats and the revealed flag,
 * and most events end by calling it. The transactions and addresses panels are created the first
 * time their tab is selected and are closed with the screen. Money figures stay masked until the
 * user reveals them, and they are masked again on tab change, return and removal.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class CustomerDetailsScreen extends CustomerPane {
private static final String PREFIX = "customers.customerDetailsScreen.";
private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }
    /**
     * customer stays null until loaded; stats is null before the first stats response and after a
     * failed one.
     */
    private final String id; private CustomerRecord customer; private JsonNode stats;
    private final JPanel header = Theme.panel(new BorderLayout());
    private final JPanel overview = Theme.column();
    private final JScrollPane overviewScroll = CustomerUi.scrolling(overview);
    private final JTabbedPane tabs = new JTabbedPane();
    private CustomerTransactionsPanel transactions; private CustomerAddressesPanel addresses;
    /**
     * revealed switches the figures between masked and shown; summaryTicket numbers the stats
     * requests so that only the newest result is applied.
     */
    private boolean revealed; private int summaryTicket;

    CustomerDetailsScreen(CustomersWorkspace workspace, String id) { this(workspace, id, null); }
    /**
     * Works on a deep copy of the caller's JSON, so this screen's record is a separate tree.
     */
    CustomerDetailsScreen(CustomersWorkspace workspace, CustomerRecord saved) { this(workspace, saved.id(), new CustomerRecord(saved.data.deepCopy())); }
    private CustomerDetailsScreen(CustomersWorkspace workspace, String id, CustomerRecord saved) {
        super(workspace); this.id = id; tabs.setName("customerDetailTabs");
        JButton back = LocalizedText.action(ui("back"), "customerDetailsBack", false, workspace::back);
        header.add(CustomerUi.heading(ui("customerDetails"), ui("contactsPurchasesAndTheDetailsThatMakeServicePersonal"), back, null));
        JPanel top = Theme.panel(new BorderLayout(0, 8)); top.add(header, BorderLayout.CENTER); top.add(CustomerUi.feedback(message), BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH); add(tabs, BorderLayout.CENTER);
        // A supplied record needs no detail request, so the tabs are built at once and only the
        // stats are fetched.
        if (saved != null) { customer = saved; build(); loadStats(); }
        else load(ui("openingCustomer"), () -> service.detail(id), value -> { customer = value; build(); loadStats(); });
    }

    /**
     * Rebuilt whenever the customer changes, replacing the generic heading set in the constructor.
     * Edit is disabled for system customers.
     */
    private void refreshHeader() {
        header.removeAll();
        JButton edit = LocalizedText.action(ui("editProfile"), "editCustomer", true, () -> workspace.edit(customer)); edit.setEnabled(!customer.system());
        // The menu is built on each click, so the permission and system checks use the state at
        // that moment.
        JButton more = LocalizedText.action(ui("more"), "customerDetailMore", false, () -> {}); more.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu(); JMenuItem refresh = new JMenuItem(); LocalizedText.text(refresh, ui("refreshCustomer")); refresh.addActionListener(a -> reload()); menu.add(refresh);
            if (service.context().access().deleteCustomers() && !customer.system()) {
                JMenuItem delete = new JMenuItem(); LocalizedText.text(delete, ui("deleteCustomer"));
                // The confirmation runs service.delete and reports success, after which the
                // workspace is told the customer was deleted.
                delete.addActionListener(a -> CustomerUi.confirmation(this, ui("delete", Map.of("value1", customer.nameText())), ui("thisDeletesTheCustomerProfilePreviousOrdersRemainInSales"), ui("deleteCustomer"), () -> { service.delete(customer); return true; }, workspace::customerDeleted));
                menu.add(delete);
            }
            menu.show(more, 0, more.getHeight());
        });
        header.add(CustomerUi.heading(customer.nameText(), ui("customerJoined", Map.of("value1", customer.id(),"value2", customer.joined())), LocalizedText.action(ui("back"), "customerDetailsBack", false, workspace::back), CustomerUi.actions(more, edit)), BorderLayout.CENTER);
    }

    private void build() {
        refreshHeader();
        // Tabs start untitled, and tabs 1 and 2 hold empty placeholders; titles come from
        // tabTitles through the bind.
        tabs.addTab("", overviewScroll); tabs.addTab("", Theme.panel(new BorderLayout())); tabs.addTab("", Theme.panel(new BorderLayout()));
        if (service.context().access().customerGroups()) tabs.addTab("", groups());
        LocalizedText.bind(tabs, "titles", this::tabTitles);
        // Every tab switch masks the figures again; the transactions and addresses panels are
        // created once, on first selection, and replace their placeholders.
        tabs.addChangeListener(e -> { revealed = false; renderOverview(); if (tabs.getSelectedIndex() == 1 && transactions == null) { transactions = new CustomerTransactionsPanel(workspace, customer); tabs.setComponentAt(1, transactions); } if (tabs.getSelectedIndex() == 2 && addresses == null) { addresses = new CustomerAddressesPanel(workspace, customer); tabs.setComponentAt(2, addresses); } });
        renderOverview(); revalidate(); repaint();
    }

    private void tabTitles() {
        String[] keys = {"overview","transactions","addresses","groups"};
        // The min guard covers a missing groups tab: with three tabs only the first three keys are
        // used.
        for (int i = 0; i < Math.min(keys.length, tabs.getTabCount()); i++) tabs.setTitleAt(i, ui(keys[i]).render());
    }

    private JPanel groups() {
        JPanel body = Theme.column(); body.setBorder(Theme.pad(18, 6));
        Theme.add(body, LocalizedText.label("customers.customerDetailsScreen.customerGroups", 19, Theme.INK, true)); Theme.gap(body, 12);
        JsonNode groups = customer.data.path("groups");
        // A non-array groups value shows an unavailable note, an empty array shows a hint, and
        // otherwise each group gets a button that opens it, with a generic label when its name is
        // blank.
        if (!groups.isArray()) Theme.add(body, LocalizedText.copy(ui("groupMembershipIsUnavailableRefreshThisCustomerToTryAgain"), 13, RecordUi.SECONDARY, false));
        else if (groups.isEmpty()) Theme.add(body, LocalizedText.copy(ui("thisCustomerHasNoGroupsYetOpenGroupsToChoose"), 13, RecordUi.SECONDARY, false));
        else for (JsonNode group : groups) { String name = Json.text(group, "group_name"); Theme.add(body, LocalizedText.action(name.isBlank() ? ui("group") : UiText.literal(name), "customerGroup-" + Json.text(group, "id"), false, () -> workspace.group(Json.text(group, "id")))); Theme.gap(body, 10); }
        Theme.add(body, LocalizedText.action(ui("browseGroups"), "browseCustomerGroups", false, () -> workspace.push(new CustomersScreen(workspace, true, true))));
        return body;
    }

    /**
     * Keeps tab 3 in line with the current permission; if that tab is selected when it is removed,
     * the selection moves to the overview first.
     */
    private void refreshGroups() { boolean permitted = service.context().access().customerGroups(); if (permitted) { if (tabs.getTabCount() > 3) tabs.setComponentAt(3, groups()); else tabs.addTab("", groups()); tabTitles(); } else if (tabs.getTabCount() > 3) { if (tabs.getSelectedIndex() == 3) tabs.setSelectedIndex(0); tabs.removeTabAt(3); } }
    /**
     * After a reload the figures are masked, the header and groups are rebuilt, and the stats are
     * requested again.
     */
    private void reload() { load(ui("refreshingCustomer"), () -> service.detail(id), value -> { customer = value; revealed = false; refreshHeader(); refreshGroups(); renderOverview(); loadStats(); }); }
    private void loadStats() {
        // Results of superseded requests are ignored.
        int version = ++summaryTicket;
        // For example, if request 1 finishes after request 2 was issued, its version no longer
        // equals summaryTicket and it is dropped. A failure clears stats so the overview shows
        // unavailable, and the message appears only when workspace.expired returns false.
        WorkspaceUi.background(message, () -> service.stats(id), value -> { if (!closed && version == summaryTicket) { stats = value; renderOverview(); } }, ex -> { if (!closed && version == summaryTicket) { stats = null; renderOverview(); if (!workspace.expired.apply(ex)) message(ui("customerLoadedTotalsAndCreditSettingsCouldNotBeRefreshed")); } });
    }

    private void renderOverview() {
        // The tab listener and removeNotify can call this before the customer has loaded.
        if (customer == null) return;
        // The scroll position is saved and restored after layout through invokeLater, so
        // rebuilding does not jump the view back to the top.
        Point viewport = overviewScroll.getViewport().getViewPosition();
        overview.removeAll(); overview.setBorder(Theme.pad(10, 4));
        JPanel contact = CustomerUi.section(ui("contactInformation"), ui("savedDetailsForYourTeam")); JPanel inner = CustomerUi.sectionBody(contact);
        WorkspaceUi.Grid grid = new WorkspaceUi.Grid(270, 58, 14);
        String[] contactKeys = {"email","phone","instagram","twitterX"};
        String[] contactFields = {"email","phone","ig_handle","twitter_handle"};
        // contactKeys and contactFields are parallel arrays matched by index.
        for (int i = 0; i < contactKeys.length; i++) grid.add(pair(ui(contactKeys[i]), CustomerUi.valueText(customer.text(contactFields[i]))));
        Theme.add(inner, grid); Theme.gap(inner, 6);
        Theme.add(inner, LocalizedText.text(Theme.label("", 13, Theme.BLUE, true), () -> ui("rewardPoints", Map.of("value1", customer.data.hasNonNull("current_reward_points") ? NumberFormat.getNumberInstance(AppLocale.locale()).format(customer.data.path("current_reward_points").asDouble()) : ui("unavailable"))).render()));
        JPanel financial = RecordUi.card(20); JPanel head = Theme.panel(new BorderLayout(12, 0)); head.add(LocalizedText.label("customers.customerDetailsScreen.purchaseSummary", 18, Theme.INK, true), BorderLayout.CENTER);
        JButton reveal = LocalizedText.action(ui(revealed ? "hideFigures" : "showFigures"), "customerFiguresReveal", false, () -> { revealed = !revealed; renderOverview(); }); head.add(reveal, BorderLayout.EAST); financial.add(head, BorderLayout.NORTH);
        // The store currency row is always shown; a second row reading the _usd keys is added only
        // when the store does not use USD.
        JPanel figures = Theme.column(); String currency = service.context().store().currency(); currencyRow(figures, currency, ""); if (!"USD".equals(currency)) currencyRow(figures, "USD", "_usd"); financial.add(figures, BorderLayout.CENTER);
        // Uses the same stats check as the dialog's own guard. After a save the ticket is bumped
        // so an in-flight stats response cannot overwrite the dialog's result.
        JButton credit = LocalizedText.action(ui("creditSettings"), "customerCredit", false, () -> CustomerCreditDialog.open(this, service, customer, stats, value -> { summaryTicket++; stats = value; revealed = false; renderOverview(); })); credit.setEnabled(stats != null && stats.has("has_credit_record") && !customer.system());
        JPanel creditRow = Theme.panel(new BorderLayout(12, 8)); creditRow.add(LocalizedText.copy(creditText(), 13, RecordUi.SECONDARY, false), BorderLayout.CENTER); creditRow.add(CustomerUi.actions(LocalizedText.action(ui("retrySummary"), "customerStatsRetry", false, this::loadStats), credit), BorderLayout.SOUTH); financial.add(creditRow, BorderLayout.SOUTH);
        Theme.add(overview, new CustomerUi.DetailColumns(contact, financial)); overview.revalidate(); overview.repaint(); SwingUtilities.invokeLater(() -> overviewScroll.getViewport().setViewPosition(viewport));
    }

    private void currencyRow(JPanel body, String currency, String suffix) {
        JPanel row = RecordUi.card(12); row.setBorder(Theme.pad(12, 14)); row.setLayout(new GridLayout(1, 3, 16, 0));
        UiText[] titles = {ui("purchases", Map.of("value1", currency)), ui("orders"), ui("outstanding", Map.of("value1", currency))}; String[] keys = {"order_total","order_count","outstanding"};
        // Each value is a supplier checked at render time: masked unless revealed, unavailable
        // when missing or null, order_count as a locale integer, and the others as money.
        for (int i = 0; i < keys.length; i++) { JsonNode value = stats == null ? Json.MAPPER.nullNode() : stats.path(keys[i] + suffix); int index = i; row.add(pair(titles[i], () -> !revealed ? "*****" : value.isMissingNode() || value.isNull() ? ui("unavailable").render() : index == 1 ? NumberFormat.getIntegerInstance(AppLocale.locale()).format(value.asLong()) : Money.format(Json.number(value), currency))); }
        Theme.add(body, row); Theme.gap(body, 7);
        BigDecimal total = stats == null ? null : Json.number(stats.path("order_total" + suffix)); BigDecimal outstanding = stats == null ? null : Json.number(stats.path("outstanding" + suffix));
        // For example, total 200 and outstanding 50 give 150×100/200 = 75.00%. Outstanding 250
        // gives −25, clamped to 0.00%. A total of zero or less gives 0.00%, which avoids dividing
        // by zero.
        String completion = ui("unavailable").render(); if (total != null && outstanding != null) completion = total.signum() <= 0 ? "0.00%" : total.subtract(outstanding).multiply(BigDecimal.valueOf(100)).divide(total, 2, RoundingMode.HALF_UP).max(BigDecimal.ZERO).min(BigDecimal.valueOf(100)).setScale(2).toPlainString() + "%";
        Theme.add(body, LocalizedText.text(Theme.label("", 12, RecordUi.SECONDARY, false), ui("paymentCompletion", Map.of("value1", currency, "value2", revealed ? completion : "*****"))));
        Theme.gap(body, 12);
    }

    private UiText creditText() {
        // Checked in order: stats unavailable, no saved record, credit paused, then active terms.
        if (stats == null || !stats.has("has_credit_record")) return ui("creditSettingsUnavailable");
        if (!stats.path("has_credit_record").asBoolean()) return ui("noCreditTermsSetNormalCheckoutChecksStillApply");
        if (!stats.path("allow_credit").asBoolean()) return ui("creditPausedSavedTermsAndRemindersAreRetained");
        // Only the limit is masked; the period in days is always shown.
        return ui("creditAllowedLimitDays", Map.of("value1", !revealed ? "*****" : Money.format(Json.number(stats.path("max_credit")), service.context().store().currency()), "value2", stats.path("credit_period").asInt()));
    }

    private static JPanel pair(UiText heading, UiText value) { JPanel pair = Theme.column(); Theme.add(pair, LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false), heading)); Theme.gap(pair, 5); Theme.add(pair, LocalizedText.copy(value, 14, Theme.INK, false)); return pair; }
    /**
     * Unlike the UiText overload, the value comes from a supplier passed to LocalizedText.text.
     */
    private static JPanel pair(UiText heading, Supplier<String> value) { JPanel pair = Theme.column(); Theme.add(pair, LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false), heading)); Theme.gap(pair, 5); JTextArea copy = RecordUi.copy("", 14, Theme.INK); LocalizedText.text(copy, value); Theme.add(pair, copy); return pair; }

    /**
     * Nothing changed: just re-render, masked. If the addresses tab is open only that panel
     * refreshes; otherwise a visible transactions panel refreshes and the customer reloads.
     */
    @Override void returned() { revealed = false; if (!takeChanged()) { renderOverview(); return; } if (addresses != null && tabs.getSelectedIndex() == 2) addresses.refresh(); else { if (transactions != null && tabs.getSelectedIndex() == 1) transactions.refresh(); reload(); } }
    /**
     * Masks the figures when the screen is removed, so they are hidden when it is shown again.
     */
    @Override public void removeNotify() { revealed = false; renderOverview(); super.removeNotify(); }
    /**
     * Also closes the lazily created panels, which exist only if their tabs were opened.
     */
    @Override public void close() { super.close(); if (transactions != null) transactions.close(); if (addresses != null) addresses.close(); }
}
