/*
 * Shows one customer's purchase history one page at a time. All filter and paging state lives in
 * the single immutable query, which is replaced on every change. The payment box, the date dialog,
 * the page-size box and Reset all build a new query that starts again at page 0, while the arrows
 * keep the current filters and change only the page. refresh then sends the current query through
 * the inherited load helper, rebuilds the rows from the result and updates the pager.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Browser for one customer's purchase history: dates, payment state, and order values. */
final class CustomerTransactionsPanel extends CustomerPane {
	private final CustomerRecord customer;
	/**
	 * Starts at page 0 with 20 rows, which matches the pager's default page size of 20, with no
	 * payment or period filter and no dates.
	 */
	private CustomerQuery.Purchases query = new CustomerQuery.Purchases(0, 20, "all", "all", "", "");
	private final JPanel rows = Theme.column();
	private final JScrollPane listScroll = CustomerUi.scrolling(rows);
	private final JLabel filterSummary = Theme.label("All time", 12, RecordUi.SECONDARY, false);
	private final CustomerUi.Pager pager;

	CustomerTransactionsPanel(CustomersWorkspace workspace, CustomerRecord customer) {
		super(workspace);
		this.customer = customer;
		setBorder(Theme.pad(16, 4));
		var payment = Theme.comboBox(new String[] { "All payments", "Outstanding", "Paid" });
		payment.setName("customerPurchasePayment");
		payment.setPreferredSize(new Dimension(160, 42));
		payment.addActionListener(e -> {
			// The selected index picks the code at the same position, so the order of the combo
			// entries must stay in step with this array. The page goes back to 0 because the old
			// page may not exist under the new filter.
			query = new CustomerQuery.Purchases(0, query.size(),
					new String[] { "all", "outstanding", "paid" }[payment.getSelectedIndex()], query.period(),
					query.from(), query.to());
			refresh();
		});

		var top = Theme.panel(new BorderLayout(8, 8));
		top.add(CustomerUi.actions(payment,
				WorkspaceUi.action("Dates ▾", "customerPurchaseDates", false, this::filters),
				WorkspaceUi.action("Refresh", "customerPurchaseRefresh", false, this::refresh)), BorderLayout.EAST);
		top.add(filterSummary);
		top.add(CustomerUi.feedback(message), BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);

		var card = RecordUi.card(6);
		card.add(listScroll);
		add(card);
		// These callbacks read query when they run, not when they are built, so they always use
		// the filters that are active at that moment.
		pager = new CustomerUi.Pager("customerPurchases", () -> page(query.page() - 1),
				() -> page(query.page() + 1), size -> {
					query = new CustomerQuery.Purchases(0, size, query.payment(), query.period(), query.from(), query.to());
					refresh();
				});
		add(pager, BorderLayout.SOUTH);
		// The first load runs last, after pager has been assigned, because refresh calls
		// pager.state.
		refresh();
	}

	/** Moves through purchase pages while keeping the active filters. */
	private void page(int page) {
		query = new CustomerQuery.Purchases(page, query.size(), query.payment(), query.period(), query.from(),
				query.to());
		refresh();
	}

	/** Loads one filtered purchase-history page off the Swing thread. */
	void refresh() {
		// The result handler uses this snapshot, so page and size come from the request that was
		// actually sent, even if query is replaced before the result arrives.
		var request = query;
		var position = listScroll.getViewport().getViewPosition();
		// Disables the pager controls while loading. Passing a total of 0 makes the summary read
		// "No records" until the real counts arrive.
		pager.state(query.page(), 1, 0, query.size(), true);
		load("Loading purchases…", () -> service.purchases(customer.id(), request), result -> {
			// A later page can come back empty, for example page 3 when only 2 pages now exist.
			// The panel then jumps to the last page (here page 1), or to page 0 when pages is 0.
			// It returns without touching rows, because the jump starts another refresh.
			if (result.rows().isEmpty() && request.page() > 0) {
				page(Math.max(0, result.pages() - 1));
				return;
			}
			rows.removeAll();
			if (result.rows().isEmpty()) {
				JPanel empty = CustomerUi.section("No purchases in this view",
						"Try another payment status or date range.");
				rows.add(empty);
			}
			for (var order : result.rows()) {
				JPanel row = Theme.panel(new BorderLayout(14, 3));
				row.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.color(ColorToken.ROW_DIVIDER)),
						Theme.pad(5, 10)));
				row.setPreferredSize(new Dimension(600, 78));
				row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 78));
				JButton open = WorkspaceUi.action(order.reference() + "  →", "customerOrder-" + order.id(), false,
						() -> workspace.openOrder(order.id()));
				// Opening an order needs the salesHistory access flag. Without it the button stays
				// visible but disabled, and its tooltip explains why.
				open.setEnabled(service.context().access().salesHistory());
				open.setToolTipText(open.isEnabled() ? "Open order details"
						: "Your role does not include order details in Sales History.");
				open.setPreferredSize(new Dimension(126, 34));
				JPanel identity = Theme.panel(new BorderLayout(0, 3));
				identity.add(open);
				identity.add(Theme.label(order.date(), 11, RecordUi.SECONDARY, false), BorderLayout.SOUTH);
				identity.setPreferredSize(new Dimension(170, 52));
				row.add(identity, BorderLayout.WEST);
				JPanel values = Theme.panel(new GridLayout(1, 3, 14, 0));
				values.add(RecordUi.pair("Total", order.amount("total")));
				values.add(RecordUi.pair("Paid", order.amount("total_paid")));
				values.add(RecordUi.pair("Balance", order.amount("balance")));
				row.add(values);
				var description = Theme.label(
						order.paymentLabel() + "  ·  " + CustomerUi.value(order.text("order_desc")), 11,
						RecordUi.statusColor(order.paymentLabel()), false);
				description.setToolTipText(description.getText());
				row.add(description, BorderLayout.SOUTH);
				rows.add(row);
			}
			pager.state(result.page(), result.pages(), result.total(), request.size(), false);
			rows.revalidate();
			rows.repaint();
			// The restore is deferred so that it runs after the revalidated layout. This keeps the
			// reader's scroll place across a refresh.
			SwingUtilities.invokeLater(() -> listScroll.getViewport().setViewPosition(position));
		});
	}

	/** Selects a preset date period or a custom date range for the history. */
	private void filters() {
		var dialog = new RecordUi.Dialog(this, "Purchase dates",
				"Choose a period for " + customer.name() + "'s purchases.", "customerPurchaseFilter");
		// codes and names are parallel arrays. Index 7 is the custom range, which the enable check
		// and Apply both depend on.
		var codes = new String[] { "all", "today", "yesterday", "5", "7", "15", "30", "custom" };
		var names = new String[] { "All time", "Today", "Yesterday", "Last 5 days", "Last 7 days",
				"Last 15 days", "Last 30 days", "Custom range" };
		var period = Theme.comboBox(names);
		period.setName("customerPurchasePeriod");
		period.setSelectedIndex(Arrays.asList(codes).indexOf(query.period()));
		RecordUi.field(dialog.body, "Date range", period);
		var from = CustomerUi.field("customerPurchaseFrom", query.from());
		var to = CustomerUi.field("customerPurchaseTo", query.to());
		RecordUi.field(dialog.body, "From (YYYY-MM-DD)", from);
		RecordUi.field(dialog.body, "To (YYYY-MM-DD)", to);
		// The From and To fields can be edited only while "Custom range" is selected.
		Runnable enabled = () -> {
			from.setEnabled(period.getSelectedIndex() == 7);
			to.setEnabled(period.getSelectedIndex() == 7);
		};
		period.addActionListener(e -> enabled.run());
		enabled.run();
		dialog.footer.add(WorkspaceUi.action("Reset", "customerPurchaseReset", false, () -> {
			// Reset keeps the payment filter and page size but clears the period and both dates.
			query = new CustomerQuery.Purchases(0, query.size(), query.payment(), "all", "", "");
			filterSummary.setText("All time");
			dialog.dispose();
			refresh();
		}));
		dialog.footer.add(WorkspaceUi.action("Apply", "customerPurchaseApply", true, () -> {
			// If any step throws, its message is shown in the dialog. When the query constructor
			// is what throws, query keeps its old value and the dialog stays open.
			try {
				query = new CustomerQuery.Purchases(0, query.size(), query.payment(), codes[period.getSelectedIndex()],
						from.getText().trim(), to.getText().trim());
				// A custom period is summarised as the entered "from – to" text. Any other period
				// shows its display name.
				filterSummary.setText(query.period().equals("custom") ? query.from() + " – " + query.to()
						: names[period.getSelectedIndex()]);
				dialog.dispose();
				refresh();
			} catch (Exception ex) {
				dialog.message.setText(ex.getMessage());
			}
		}));
		dialog.show(this, 470);
	}
}
