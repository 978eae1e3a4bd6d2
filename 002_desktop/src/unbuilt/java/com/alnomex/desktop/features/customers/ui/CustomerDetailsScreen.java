/*
 * Shows one customer's detail screen, with a header holding Back, Edit and a More menu, and tabs
 * for overview, transactions, addresses and, when access allows, groups. The customer record comes
 * either from a passed copy or from service.detail. Purchase and credit totals arrive separately
 * from service.stats, and renderOverview redraws the whole overview from both whenever either one
 * changes or the figures are toggled. The transaction and address panels are built only when their
 * tab is first selected. Tickets drop stats results that a newer request or a credit save has
 * superseded. Money figures start masked and are masked again on tab change, on return and on
 * removal.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

final class CustomerDetailsScreen extends CustomerPane {
    private final String id;
    private CustomerRecord customer;
    /**
     * Null until stats arrive and after a failed stats load; the overview then shows Unavailable
     * and the credit button stays disabled.
     */
    private JsonNode stats;
    private final JPanel header = Theme.panel(new BorderLayout());
    private final JPanel overview = Theme.column();
    private final JScrollPane overviewScroll = CustomerUi.scrolling(overview);
    private final JTabbedPane tabs = new JTabbedPane();
    private CustomerTransactionsPanel transactions; private CustomerAddressesPanel addresses;
    /**
     * revealed decides whether figures are shown or masked with asterisks; summaryTicket rises
     * with each stats request and with each credit save, so older responses can be recognised and
     * ignored.
     */
    private boolean revealed; private int summaryTicket;

    CustomerDetailsScreen(CustomersWorkspace workspace, String id) { this(workspace, id, null); }
    CustomerDetailsScreen(CustomersWorkspace workspace, CustomerRecord saved) {
        // The deep copy keeps this screen from sharing the caller's JSON node.
        this(workspace, saved.id(), new CustomerRecord(saved.data.deepCopy()));
    }
    private CustomerDetailsScreen(CustomersWorkspace workspace, String id, CustomerRecord saved) {
        super(workspace); this.id = id; tabs.setName("customerDetailTabs");
        JButton back = WorkspaceUi.action("← Back", "customerDetailsBack", false, workspace::back);
        header.add(CustomerUi.heading("Customer details", "Contacts, purchases and the details that make service personal.", back, null));
        JPanel top = Theme.panel(new BorderLayout(0, 8));
        top.add(header); top.add(CustomerUi.feedback(message), BorderLayout.SOUTH); add(top, BorderLayout.NORTH); add(tabs);
        // With a record already in hand the screen builds at once and loads only the stats;
        // otherwise it fetches the detail first and builds in the callback, so build never runs
        // with a null customer.
        if (saved != null) { customer = saved; build(); loadStats(); }
        else load("Opening customer…", () -> service.detail(id), value -> { customer = value; build(); loadStats(); });
    }

    private void refreshHeader() {
        header.removeAll();
        JButton edit = WorkspaceUi.action("Edit profile", "editCustomer", true, () -> workspace.edit(customer));
        // System customers cannot be edited, and the More menu also leaves out Delete for them.
        edit.setEnabled(!customer.system());
        JButton more = WorkspaceUi.action("More ▾", "customerDetailMore", false, () -> {});
        more.addActionListener(event -> {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem refresh = new JMenuItem("Refresh customer"); refresh.addActionListener(item -> reload()); menu.add(refresh);
            // Delete is offered only when the role may delete customers and the record is not a
            // system one; the confirmation runs service.delete, returns true, and then
            // workspace.customerDeleted runs.
            if (service.context().access().deleteCustomers() && !customer.system()) {
                JMenuItem delete = new JMenuItem("Delete customer"); delete.addActionListener(item -> CustomerUi.confirmation(this,
                    "Delete " + customer.name() + "?", "This deletes the customer profile. Previous orders remain in Sales History.", "Delete customer",
                    () -> { service.delete(customer); return true; }, workspace::customerDeleted)); menu.add(delete);
            }
            menu.show(more, 0, more.getHeight());
        });
        header.add(CustomerUi.heading(customer.name(), "Customer #" + customer.id() + "  ·  Joined "
            + customer.joined(), WorkspaceUi.action("← Back", "customerDetailsBack", false, workspace::back), CustomerUi.actions(more, edit)));
    }

    private void build() {
        // Tab positions are fixed at 0 overview, 1 transactions, 2 addresses and 3 groups, and the
        // change listener, refreshGroups and returned all rely on them; plain panels hold
        // positions 1 and 2 until those tabs are first opened.
        refreshHeader(); tabs.addTab("Overview", overviewScroll); tabs.addTab("Transactions", Theme.panel(new BorderLayout()));
        tabs.addTab("Addresses", Theme.panel(new BorderLayout()));
        if (service.context().access().customerGroups()) tabs.addTab("Groups", groups());
        tabs.addChangeListener(event -> {
            // Any tab switch masks the figures again.
            revealed = false; renderOverview();
            if (tabs.getSelectedIndex() == 1 && transactions == null) { transactions = new CustomerTransactionsPanel(workspace, customer);
                tabs.setComponentAt(1, transactions); }
            if (tabs.getSelectedIndex() == 2 && addresses == null) { addresses = new CustomerAddressesPanel(workspace, customer);
                tabs.setComponentAt(2, addresses); }
        });
        renderOverview(); revalidate(); repaint();
    }

    private JPanel groups() {
        JPanel body = Theme.column(); body.setBorder(Theme.pad(18, 6)); Theme.add(body,
            Theme.label("Customer groups", 19, Theme.INK, true)); Theme.gap(body, 12); JsonNode groups = customer.data.path("groups");
        // A missing or non-array groups value is treated as unavailable, which is kept apart from
        // an empty membership list.
        if (!groups.isArray()) Theme.add(body, RecordUi.copy("Group membership is unavailable. Refresh this customer to try again.", 13, RecordUi.SECONDARY));
        else if (groups.isEmpty()) Theme.add(body, RecordUi.copy("This customer has no groups yet. Open Groups to choose where they belong.", 13, RecordUi.SECONDARY));
        else for (JsonNode group : groups) { Theme.add(body, WorkspaceUi.action(Json.text(group, "group_name", "Group"),
            "customerGroup-" + Json.text(group, "id"), false, () -> workspace.group(Json.text(group, "id")))); Theme.gap(body, 10); }
        Theme.add(body, WorkspaceUi.action("Browse groups", "browseCustomerGroups", false,
            () -> workspace.push(new CustomersScreen(workspace, true, true)))); return body;
    }


    /**
     * After a reload this brings the Groups tab in line with current access: it replaces the tab's
     * content, adds the tab, or removes it, switching to Overview first if Groups was showing.
     */
    private void refreshGroups() {
        boolean permitted = service.context().access().customerGroups();
        if (permitted) {
            if (tabs.getTabCount() > 3) tabs.setComponentAt(3, groups());
            else tabs.addTab("Groups", groups());
        } else if (tabs.getTabCount() > 3) {
            if (tabs.getSelectedIndex() == 3) tabs.setSelectedIndex(0);
            tabs.removeTabAt(3);
        }
    }
    private void reload() {
        load("Refreshing customer…", () -> service.detail(id), value -> {
            // The refreshed record starts with masked figures, and its stats are fetched again so
            // the totals match it.
            customer = value; revealed = false; refreshHeader(); refreshGroups(); renderOverview(); loadStats();
        });
    }
    // Each request takes a ticket; results from a superseded request are ignored.
    private void loadStats() { int request = ++summaryTicket; WorkspaceUi.background(message, () -> service.stats(id), value -> {
        // The closed check stops a late response from repainting a screen that has already been
        // closed.
        if (!closed && request == summaryTicket) { stats = value; renderOverview(); } }, ex -> {
        // A failed load clears the stats so the figures read Unavailable, and the message appears
        // only when workspace.expired does not handle the exception.
        if (!closed && request == summaryTicket) { stats = null; renderOverview(); if (!workspace.expired.apply(ex))
            message.setText("Customer loaded. Totals and credit settings could not be refreshed. Use Retry summary."); } }); }

    private void renderOverview() {
        if (customer == null) return;
        // The scroll position is saved, everything is rebuilt, and the position is restored
        // through invokeLater so it applies after the new layout.
        Point position = overviewScroll.getViewport().getViewPosition(); overview.removeAll(); overview.setBorder(Theme.pad(10, 4));
        JPanel contact = CustomerUi.section("Contact information", "Saved details for your team."); JPanel inner = CustomerUi.sectionBody(contact);
        WorkspaceUi.Grid grid = new WorkspaceUi.Grid(270, 58, 14);
        for (String[] pair : new String[][]{{"Email", customer.text("email")}, {"Phone", customer.text("phone")},
                {"Instagram", customer.text("ig_handle")}, {"Twitter / X", customer.text("twitter_handle")}})
            grid.add(RecordUi.pair(pair[0], CustomerUi.value(pair[1]))); Theme.add(inner, grid); Theme.gap(inner, 6);
        // Missing or null points show Unavailable rather than 0.00.
        String points = customer.data.hasNonNull("current_reward_points") ? String.format("%,.2f",
            customer.data.path("current_reward_points").asDouble()) : "Unavailable";
        Theme.add(inner, Theme.label("Reward points  ·  " + points, 13, Theme.BLUE, true));

        JPanel financial = RecordUi.card(20); JPanel head = Theme.panel(new BorderLayout(12, 0));
        head.add(Theme.label("Purchase summary", 18, Theme.INK, true)); JButton reveal = WorkspaceUi.action(revealed ? "Hide figures" : "Show figures",
            "customerFiguresReveal", false, () -> { revealed = !revealed; renderOverview(); }); head.add(reveal, BorderLayout.EAST);
        financial.add(head, BorderLayout.NORTH); JPanel figures = Theme.column(); String currency = service.context().store().currency();
        // A second row, read from keys with the _usd suffix such as order_total_usd, is added only
        // when the store currency is not USD.
        currencyRow(figures, currency, ""); if (!"USD".equals(currency)) currencyRow(figures, "USD", "_usd"); financial.add(figures);
        // After a save the ticket is bumped, so a stats request still in flight cannot overwrite
        // the fresher result from the dialog.
        JButton credit = WorkspaceUi.action("Credit settings", "customerCredit", false, () -> CustomerCreditDialog.open(this, service, customer,
            stats, value -> { summaryTicket++; stats = value; revealed = false; renderOverview(); })); credit.setEnabled(stats != null
                && stats.has("has_credit_record") && !customer.system());
        JPanel creditRow = Theme.panel(new BorderLayout(12, 8)); creditRow.add(RecordUi.copy(creditText(), 13, RecordUi.SECONDARY));
        creditRow.add(CustomerUi.actions(WorkspaceUi.action("Retry summary", "customerStatsRetry", false, this::loadStats), credit), BorderLayout.SOUTH);
        financial.add(creditRow, BorderLayout.SOUTH); Theme.add(overview, new CustomerUi.DetailColumns(contact, financial));
        overview.revalidate(); overview.repaint(); SwingUtilities.invokeLater(() -> overviewScroll.getViewport().setViewPosition(position));
    }

    private void currencyRow(JPanel body, String currency, String suffix) {
        JPanel row = RecordUi.card(12); row.setBorder(Theme.pad(12, 14)); row.setLayout(new GridLayout(1, 3, 16, 0));
        String[] titles = {"Purchases · " + currency, "Orders", "Outstanding · " + currency}; String[] keys = {"order_total", "order_count", "outstanding"};
        for (int i = 0; i < keys.length; i++) {
            // Masking takes priority over missing values. Index 1 is the order count, shown as a
            // grouped whole number, and the other two are money.
            JsonNode value = stats == null ? Json.MAPPER.nullNode() : stats.path(keys[i] + suffix); String shown = !revealed ? "*****"
                : value.isMissingNode() || value.isNull() ? "Unavailable" : i == 1 ? String.format("%,d", value.asLong())
                : Money.format(Json.number(value), currency); row.add(RecordUi.pair(titles[i], shown));
        } Theme.add(body, row); Theme.gap(body, 7); BigDecimal total = stats == null ? null : Json.number(stats.path("order_total" + suffix));
        BigDecimal outstanding = stats == null ? null : Json.number(stats.path("outstanding" + suffix)); String completion = "Unavailable";
        // Completion is (total − outstanding) × 100 / total, rounded half-up to two places and
        // clamped to 0–100. For example, total 200 with outstanding 50 gives 75.00%, while
        // outstanding 250 gives −25, clamped to 0.00%. A total of zero or less gives 0.00%.
        if (total != null && outstanding != null) completion = total.signum() <= 0 ? "0.00%"
            : total.subtract(outstanding).multiply(BigDecimal.valueOf(100))
                .divide(total, 2, RoundingMode.HALF_UP).max(BigDecimal.ZERO).min(BigDecimal.valueOf(100)).setScale(2).toPlainString() + "%";
        Theme.add(body, Theme.label("Payment completion · " + currency + "  " + (revealed ? completion : "*****"), 12,
            RecordUi.SECONDARY, false)); Theme.gap(body, 12);
    }
    /**
     * The checks run in order: no data, no record, paused, allowed. Only the limit is masked; the
     * period always shows.
     */
    private String creditText() {
        if (stats == null || !stats.has("has_credit_record")) return "Credit settings unavailable";
        if (!stats.path("has_credit_record").asBoolean()) return "No credit terms set · normal checkout checks still apply.";
        if (!stats.path("allow_credit").asBoolean()) return "Credit paused · saved terms and reminders are retained.";
        return "Credit allowed · " + (!revealed ? "*****" : Money.format(Json.number(stats.path("max_credit")),
            service.context().store().currency())) + " limit · " + stats.path("credit_period").asInt() + " days";
    }
    /**
     * When takeChanged reports nothing, the screen only re-renders to mask the figures. Otherwise,
     * with the Addresses tab open only addresses refresh; in every other case a visible
     * transactions panel refreshes and the customer reloads.
     */
    @Override void returned() { revealed = false; if (!takeChanged()) { renderOverview(); return; }
        if (addresses != null && tabs.getSelectedIndex() == 2) addresses.refresh();
        else { if (transactions != null && tabs.getSelectedIndex() == 1) transactions.refresh(); reload(); } }
    /**
     * The figures are masked as the screen leaves the hierarchy, so they are hidden if it is shown
     * again.
     */
    @Override public void removeNotify() { revealed = false; renderOverview(); super.removeNotify(); }
    /**
     * The lazily created panels are closed too, when they exist.
     */
    @Override public void close() { super.close(); if (transactions != null) transactions.close(); if (addresses != null) addresses.close(); }
}
