/*
 * Shows one customer's purchases in pages, filtered by payment status and by period. All paging
 * and filter state sits in one CustomerQuery.Purchases value. The value is replaced with a new one
 * on every change rather than edited. The payment box, the pager and the dates dialog each build a
 * replacement and call refresh. refresh captures that value and the scroll position, loads through
 * the inherited load, and rebuilds one row per order. It then restores the scroll position. The
 * dialog's failures when building a query are mapped from their message text to localized keys.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class CustomerTransactionsPanel extends CustomerPane {
    /**
     * These raw values are what the query carries. Only the combo renderer turns them into
     * localized labels.
     */
    private static final String[] PAYMENT = {"all", "outstanding", "paid"};
    /**
     * The numeric entries are day counts shown as last-N-days labels by periodChoice, so "7"
     * appears as last7Days. Only "custom" uses the from and to fields.
     */
    private static final String[] PERIOD = {"all", "today", "yesterday", "5", "7", "15", "30", "custom"};
    private final CustomerRecord customer;
    /**
     * Starts on page 0 with 20 rows, all payments, all time and empty dates.
     */
    private CustomerQuery.Purchases query = new CustomerQuery.Purchases(0, 20, "all", "all", "", "");
    private final JPanel rows = Theme.column();
    private final JScrollPane listScroll = CustomerUi.scrolling(rows);
    private final JLabel filterSummary = Theme.label("", 12, RecordUi.SECONDARY, false);
    private final CustomerUi.Pager pager;

    CustomerTransactionsPanel(CustomersWorkspace workspace, CustomerRecord customer) {
        super(workspace);
        this.customer = customer;
        setBorder(Theme.pad(16, 4));
        JComboBox<String> payment = choices(PAYMENT, "customerPurchasePayment", this::paymentText);
        payment.setPreferredSize(new Dimension(160, 42));
        payment.addActionListener(e -> {
            // Changing payment status keeps the size and period but returns to page 0.
            query = new CustomerQuery.Purchases(0, query.size(), (String) payment.getSelectedItem(),
                    query.period(), query.from(), query.to());
            refresh();
        });
        JPanel top = Theme.panel(new BorderLayout(8, 8));
        top.add(CustomerUi.actions(payment,
                LocalizedText.action(ui("dates"), "customerPurchaseDates", false,
                        this::filters),
                LocalizedText.action(ui("refresh"), "customerPurchaseRefresh", false,
                        this::refresh)), BorderLayout.EAST);
        LocalizedText.text(filterSummary, () -> periodText(query).render());
        top.add(filterSummary);
        top.add(CustomerUi.feedback(message), BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);

        JPanel card = RecordUi.card(6);
        card.add(listScroll);
        add(card);
        // Previous and next move one page from the current query. A new size keeps the filters and
        // returns to page 0.
        pager = new CustomerUi.Pager("customerPurchases", () -> page(query.page() - 1),
                () -> page(query.page() + 1), size -> {
                    query = new CustomerQuery.Purchases(0, size, query.payment(), query.period(),
                            query.from(), query.to());
                    refresh();
                });
        add(pager, BorderLayout.SOUTH);
        refresh();
    }

    private void page(int page) {
        query = new CustomerQuery.Purchases(page, query.size(), query.payment(), query.period(),
                query.from(), query.to());
        refresh();
    }

    void refresh() {
        // The callback reads this captured request, not the field. If query is replaced while the
        // load runs, the rows stay paired with the page and size that produced them.
        CustomerQuery.Purchases request = query;
        // The scroll position is taken before the rows are cleared, so it can be restored after
        // the rebuild.
        Point position = listScroll.getViewport().getViewPosition();
        pager.state(query.page(), 1, 0, query.size(), true);
        load(ui("loadingPurchases"), () -> service.purchases(customer.id(), request), result -> {
            // A page past the end moves back to the last page that exists.
            if (result.rows().isEmpty() && request.page() > 0) {
                page(Math.max(0, result.pages() - 1));
                return;
            }
            rows.removeAll();
            if (result.rows().isEmpty())
                rows.add(CustomerUi.section(ui("noPurchasesInThisView"),
                        ui("tryAnotherPaymentStatusOrDateRange")));
            for (OrderRecord order : result.rows()) {
                JPanel entry = Theme.panel(new BorderLayout(14, 3));
                entry.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0,
                                Theme.color(ColorToken.ROW_DIVIDER)),
                        Theme.pad(5, 10)));
                entry.setPreferredSize(new Dimension(600, 78));
                entry.setMaximumSize(new Dimension(Integer.MAX_VALUE, 78));
                JButton open = WorkspaceUi.action(order.reference() + "  →",
                        "customerOrder-" + order.id(), false,
                        () -> workspace.openOrder(order.id()));
                // The button is enabled only when the role grants sales history. The tooltip is
                // chosen from the enabled state each time the text is bound.
                open.setEnabled(service.context().access().salesHistory());
                LocalizedText.bind(open, "tooltip", () -> open.setToolTipText(ui(open.isEnabled() ? "openOrderDetails" : "yourRoleDoesNotIncludeOrderDetailsInSalesHistory").render()));
                open.setPreferredSize(new Dimension(126, 34));
                JPanel reference = Theme.panel(new BorderLayout(0, 3));
                reference.add(open);
                reference.add(Theme.label(order.date(), 11, RecordUi.SECONDARY, false),
                        BorderLayout.SOUTH);
                reference.setPreferredSize(new Dimension(170, 52));
                entry.add(reference, BorderLayout.WEST);
                JPanel money = Theme.panel(new GridLayout(1, 3, 14, 0));
                // Each column reads one amount key from the order: total, total_paid and balance.
                money.add(pair(ui("total"), order.amount("total")));
                money.add(pair(ui("paid"), order.amount("total_paid")));
                money.add(pair(ui("balance"), order.amount("balance")));
                entry.add(money);
                // The text colour follows the order's payment label.
                JLabel detail = Theme.label("", 11, RecordUi.statusColor(order.paymentLabel()),
                        false);
                LocalizedText.text(detail, () -> order.paymentText().render() + "  ·  "
                        + CustomerUi.valueText(order.text("order_desc")).render());
                LocalizedText.bind(detail, "tooltip", () -> detail.setToolTipText(detail.getText()));
                entry.add(detail, BorderLayout.SOUTH);
                rows.add(entry);
            }
            pager.state(result.page(), result.pages(), result.total(), request.size(), false);
            rows.revalidate();
            rows.repaint();
            // Restoring is deferred to a later event so the rebuilt rows have been laid out first.
            // Setting it at once could apply against the old, cleared view.
            SwingUtilities.invokeLater(() -> listScroll.getViewport().setViewPosition(position));
        });
    }

    /**
     * Opens a modal-style dialog to choose the period and, for a custom range, two dates. Reset
     * and apply each replace query, update the summary at once, close the dialog and reload.
     */
    private void filters() {
        RecordUi.Dialog dialog = new RecordUi.Dialog(this, ui("purchaseDates"),
                ui("chooseAPeriodForSPurchases", java.util.Map.of("value1", customer.nameText())),
                "customerPurchaseFilter");
        JComboBox<String> period = choices(PERIOD, "customerPurchasePeriod",
                CustomerTransactionsPanel::periodChoice);
        // The dialog opens on the period currently in effect.
        period.setSelectedItem(query.period());
        RecordUi.field(dialog.body, ui("dateRange"), period);
        JTextField from = CustomerUi.field("customerPurchaseFrom", query.from());
        JTextField to = CustomerUi.field("customerPurchaseTo", query.to());
        RecordUi.field(dialog.body, ui("fromYyyyMmDd"), from);
        RecordUi.field(dialog.body, ui("toYyyyMmDd"), to);
        // The date fields can be edited only while "custom" is chosen, and this runs on every
        // period change.
        Runnable enabled = () -> {
            from.setEnabled("custom".equals(period.getSelectedItem()));
            to.setEnabled("custom".equals(period.getSelectedItem()));
        };
        period.addActionListener(e -> enabled.run());
        enabled.run();
        // A one-element array lets the apply handler swap the feedback text that the bound message
        // label renders.
        UiText[] feedback = {UiText.literal("")};
        LocalizedText.text(dialog.message, () -> feedback[0].render());
        dialog.footer.add(LocalizedText.action(ui("reset"), "customerPurchaseReset", false, () -> {
            // Reset keeps the page size and payment status but clears the period and both dates.
            query = new CustomerQuery.Purchases(0, query.size(), query.payment(), "all", "", "");
            filterSummary.setText(periodText(query).render());
            dialog.dispose();
            refresh();
        }));
        dialog.footer.add(LocalizedText.action(ui("apply"), "customerPurchaseApply", true, () -> {
            // Building the query can throw for invalid input. The dialog then stays open and shows
            // the mapped message instead of reloading.
            try {
                query = new CustomerQuery.Purchases(0, query.size(), query.payment(),
                        (String) period.getSelectedItem(), from.getText().trim(), to.getText().trim());
                filterSummary.setText(periodText(query).render());
                dialog.dispose();
                refresh();
            } catch (Exception ex) {
                feedback[0] = queryError(ex.getMessage());
                dialog.message.setText(feedback[0].render());
            }
        }));
        dialog.show(this, 470);
    }

    /**
     * A small heading label stacked above a copyable value text.
     */
    private static JPanel pair(UiText heading, String value) {
        JPanel panel = Theme.column();
        Theme.add(panel, LocalizedText.text(Theme.label("", 11, RecordUi.SECONDARY, false),
                heading));
        Theme.gap(panel, 5);
        Theme.add(panel, RecordUi.copy(value, 14, Theme.INK));
        return panel;
    }

    /**
     * The combo keeps the raw values as its items. The renderer swaps in the localized label for
     * each row, and a locale change repaints the combo.
     */
    private static JComboBox<String> choices(String[] values, String name, Function<String, UiText> text) {
        JComboBox<String> combo = Theme.comboBox(values);
        combo.setName(name);
        combo.setRenderer((list, value, index, selected, focus) -> {
            JLabel label = (JLabel) new DefaultListCellRenderer().getListCellRendererComponent(
                    list, value, index, selected, focus);
            label.setText(text.apply(value).render());
            return label;
        });
        LocalizedText.bind(combo, "locale", combo::repaint);
        return combo;
    }

    private UiText paymentText(String value) {
        // Any value other than outstanding or paid is shown as all payments.
        return ui(switch (value) {
            case "outstanding" -> "outstanding";
            case "paid" -> "paid";
            default -> "allPayments";
        });
    }

    private static UiText periodChoice(String value) {
        // Any value not listed, including "all", is shown as all time.
        return ui(switch (value) {
            case "today" -> "today";
            case "yesterday" -> "yesterday";
            case "5" -> "last5Days";
            case "7" -> "last7Days";
            case "15" -> "last15Days";
            case "30" -> "last30Days";
            case "custom" -> "customRange";
            default -> "allTime";
        });
    }

    private static UiText periodText(CustomerQuery.Purchases value) {
        // A custom period shows the two entered strings joined by a dash. Every other period shows
        // its choice label.
        return value.period().equals("custom") ? UiText.literal(value.from() + " – " + value.to()) : periodChoice(value.period());
    }

    private static UiText queryError(String value) {
        // Matches the exact English message text from the query. Any other message falls to the
        // date format key.
        return UiText.key("customers.customerQuery." + switch (value) {
            case "Choose a payment status." -> "chooseAPaymentStatus";
            case "Choose a date range." -> "chooseADateRange";
            case "The start date must be on or before the end date." -> "theStartDateMustBeOnOrBeforeTheEnd";
            default -> "useYyyyMmDdForBothDates";
        });
    }

    private static UiText ui(String suffix) {
        return UiText.key("customers.customerTransactionsPanel." + suffix);
    }

    private static UiText ui(String suffix, java.util.Map<String, ?> values) {
        return UiText.key("customers.customerTransactionsPanel." + suffix, values);
    }
}
