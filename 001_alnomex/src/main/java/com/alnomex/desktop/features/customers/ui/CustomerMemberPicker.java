/*
 * Lets the user tick customers across several searches and pages, then adds all ticked customers
 * to one group in a single background call. Each edit to the search field restarts a 400 ms
 * one-shot timer, and Enter skips the wait. Both paths reset to the first page and call refresh,
 * which loads one page through the inherited load and rebuilds the check box rows. The set of
 * ticked ids lives outside the rows, so it survives every rebuild. The busy flag shared with
 * CustomerPane keeps refresh from running while save is in flight, and close stops the timer.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class CustomerMemberPicker extends CustomerPane {
    private final String groupId;
    /**
     * Insertion-ordered ids of ticked customers. A customer seen again on another page or search
     * adds no duplicate, so the count stays accurate. The add button is enabled only while this
     * set is non-empty.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final JTextField search = CustomerUi.field("memberSearch", "");
    private final JPanel rows = Theme.column();
    private final JLabel count = Theme.label("", 12, RecordUi.SECONDARY, false);
    private final JButton add;
    private final JButton cancel;
    private final CustomerUi.Pager pager;
    private final Timer debounce;
    /**
     * Page index starting at 0. It is set back to 0 whenever the search text or the page size
     * changes, because the old index would point at different rows.
     */
    private int page;
    private int size = 20;

    CustomerMemberPicker(CustomersWorkspace workspace, String groupId) {
        super(workspace);
        this.groupId = groupId;
        LocalizedText.text(count, () -> countText().render());
        JPanel top = Theme.column();
        Theme.add(top, CustomerUi.heading(ui("addCustomers"),
                ui("selectPeopleAcrossPagesAndSearchesThenAddThemTogether"),
                LocalizedText.action(ui("back"), "customerMemberBack", false, workspace::back), null));
        Theme.gap(top, 14);
        search.setPreferredSize(new Dimension(600, 44));
        search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        LocalizedText.placeholder(search,
                "customers.customerMemberPicker.searchNameEmailOrPhone");
        Theme.add(top, search);
        Theme.gap(top, 8);
        Theme.add(top, CustomerUi.feedback(message));
        add(top, BorderLayout.NORTH);

        JPanel card = RecordUi.card(10);
        card.add(CustomerUi.scrolling(rows));
        add(card);
        add = LocalizedText.action(ui("addSelected"), "customerMemberAdd", true, this::save);
        add.setEnabled(false);
        cancel = LocalizedText.action(ui("cancel"), "customerMemberCancel", false, workspace::back);
        // The three callbacks handle previous, next and page size. A new size also returns to page
        // 0. For example, page 3 at 20 rows shows rows 60 to 79, but at 50 rows it would show rows
        // 150 to 199.
        pager = new CustomerUi.Pager("memberPicker", () -> {
            page--;
            refresh();
        }, () -> {
            page++;
            refresh();
        }, value -> {
            size = value;
            page = 0;
            refresh();
        });
        JPanel footer = Theme.panel(new BorderLayout(0, 10));
        footer.add(pager, BorderLayout.NORTH);
        JPanel decision = Theme.panel(new BorderLayout());
        decision.add(count);
        decision.add(CustomerUi.actions(cancel, add), BorderLayout.EAST);
        footer.add(decision);
        add(footer, BorderLayout.SOUTH);

        // Wait for typing to pause before searching again.
        debounce = new Timer(400, e -> {
            page = 0;
            refresh();
        });
        // The timer is one-shot and every document change restarts it. Typing five characters 100
        // ms apart therefore causes one search, 400 ms after the last key.
        debounce.setRepeats(false);
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                debounce.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                debounce.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                debounce.restart();
            }
        });
        // Stopping the pending timer first keeps Enter from causing a second, identical search 400
        // ms later.
        search.addActionListener(e -> {
            debounce.stop();
            page = 0;
            refresh();
        });
        refresh();
    }

    private void refresh() {
        // While save runs, no search rebuilds the frozen rows under the membership call. A skipped
        // refresh is not retried.
        if (busy) return;
        CustomerQuery query = new CustomerQuery(search.getText(), page, size);
        // Provisional pager values (one page, no total) are shown while the load runs. The
        // callback below replaces them with the real numbers.
        pager.state(page, 1, 0, size, true);
        load(ui("findingCustomers"), () -> service.list(query, true), result -> {
            rows.removeAll();
            if (result.rows().isEmpty())
                rows.add(CustomerUi.section(ui("noMatchingCustomers"), ui("tryAnotherNameOrContactDetail")));
            for (CustomerRecord customer : result.rows()) {
                // Each rebuilt box starts ticked when its id is already in the set, so ticks
                // persist across pages and searches.
                JCheckBox select = new JCheckBox("", selected.contains(customer.id()));
                LocalizedText.text(select, customer.nameText());
                select.setFont(Theme.font(15, true));
                select.setName("pickMember-" + customer.id());
                select.setOpaque(false);
                select.addActionListener(e -> {
                    if (select.isSelected()) selected.add(customer.id());
                    else selected.remove(customer.id());
                    count.setText(countText().render());
                    // Busy is checked too, so a toggle never re-enables adding while a save is
                    // running.
                    add.setEnabled(!selected.isEmpty() && !busy);
                });
                JPanel item = Theme.panel(new BorderLayout(8, 5));
                item.setBorder(Theme.pad(12, 10));
                item.setPreferredSize(new Dimension(650, 76));
                item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
                item.add(select);
                item.add(Theme.label(customer.text("phone") + "  ·  " + customer.text("email"),
                        12, RecordUi.SECONDARY, false), BorderLayout.SOUTH);
                rows.add(item);
            }
            pager.state(result.page(), result.pages(), result.total(), query.size(), false);
            rows.revalidate();
            rows.repaint();
        });
    }

    private UiText countText() {
        // Fills value1 with the number of distinct ticked ids, for example 3 after ticking three
        // customers on two pages.
        return selected.isEmpty() ? ui("noCustomersSelected") : ui("selectedAcrossPages", java.util.Map.of("value1", selected.size()));
    }

    /**
     * Takes a snapshot of the ids, then marks the pane busy and freezes every input before the
     * background call. On success it calls changedBack. On failure only cancel comes back, while
     * add, search, rows and pager stay disabled.
     */
    private void save() {
        if (selected.isEmpty()) return;
        // List.copyOf makes an unmodifiable snapshot, so the background call does not see later
        // changes to the set.
        List<String> ids = List.copyOf(selected);
        busy = true;
        // Stopping the timer keeps a pending search from firing during the save, although refresh
        // would also skip it while busy.
        debounce.stop();
        CustomerUi.freeze(rows, true);
        CustomerUi.freeze(pager, true);
        add.setEnabled(false);
        cancel.setEnabled(false);
        search.setEnabled(false);
        message(ui("addingSelectedCustomers"));
        WorkspaceUi.background(message, () -> {
            service.membership(groupId, ids, true);
            return true;
        }, result -> {
            // The closed check keeps a pane that was already left from reacting when the call
            // finishes.
            if (!closed) {
                busy = false;
                workspace.changedBack();
            }
        }, ex -> {
            if (!closed) {
                busy = false;
                workspace.changed();
                cancel.setEnabled(true);
                error(ex);
                // error(ex) has just written its text into message. Reading message.getText()
                // therefore puts that error text in value1, ahead of the membership advice in
                // value2.
                message(ui("failureRefresh", java.util.Map.of("value1", message.getText(), "value2", ui("returnToTheGroupAndRefreshToCheckMembershipBefore"))));
            }
        });
    }

    private static UiText ui(String suffix) {
        return UiText.key("customers.customerMemberPicker." + suffix);
    }

    private static UiText ui(String suffix, java.util.Map<String, ?> values) {
        return UiText.key("customers.customerMemberPicker." + suffix, values);
    }

    @Override
    public void close() {
        super.close();
        // super.close has already set closed and invalidated pending loads. Stopping the timer
        // keeps a queued search from starting afterwards.
        debounce.stop();
    }
}
