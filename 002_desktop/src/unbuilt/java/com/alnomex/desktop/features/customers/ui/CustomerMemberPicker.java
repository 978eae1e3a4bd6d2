/*
 * Lets the user search the customer directory and tick people across pages and searches, then adds
 * them all to one group with a single membership call. Typing restarts a 400 ms timer that reloads
 * page 0, while Enter reloads at once. Each load rebuilds the rows from the result and restores
 * the checks from the selected set. While the add runs, the busy flag from CustomerPane blocks
 * reloads and the list, pager, search and buttons are frozen. Closing the screen stops the timer.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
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

/** Remembers selected people across pages and adds them in one operation. */
final class CustomerMemberPicker extends CustomerPane {
    private final String groupId;
    /**
     * Ids ticked on any page or search, in tick order. A new search does not clear them.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final JTextField search = CustomerUi.field("memberSearch", "");
    private final JPanel rows = Theme.column();
    private final JLabel count = Theme.label("No customers selected", 12, RecordUi.SECONDARY, false);
    private final JButton add, cancel;
    private final CustomerUi.Pager pager;
    private final Timer debounce;
    /**
     * page is the zero-based index sent with the query. size starts at 20.
     */
    private int page, size = 20;

    CustomerMemberPicker(CustomersWorkspace workspace, String groupId) {
        super(workspace); this.groupId = groupId;
        JPanel top = Theme.column();
        Theme.add(top, CustomerUi.heading("Add customers", "Select people across pages and searches, then add them together.", WorkspaceUi.action("← Back", "customerMemberBack", false, workspace::back), null));
        Theme.gap(top, 14); search.setPreferredSize(new Dimension(600, 44)); search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        search.putClientProperty("JTextField.placeholderText", "Search name, email or phone"); Theme.add(top, search);
        Theme.gap(top, 8); Theme.add(top, CustomerUi.feedback(message));
        add(top, BorderLayout.NORTH);
        JPanel card = RecordUi.card(10); card.add(CustomerUi.scrolling(rows)); add(card);
        add = WorkspaceUi.action("Add selected", "customerMemberAdd", true, this::save); add.setEnabled(false);
        cancel = WorkspaceUi.action("Cancel", "customerMemberCancel", false, workspace::back);
        // Changing the page size restarts from the first page of the same search.
        pager = new CustomerUi.Pager("memberPicker", () -> { page--; refresh(); }, () -> { page++; refresh(); }, value -> { size = value; page = 0; refresh(); });
        JPanel bottom = Theme.panel(new BorderLayout(0, 10)); bottom.add(pager, BorderLayout.NORTH);
        JPanel action = Theme.panel(new BorderLayout()); action.add(count); action.add(CustomerUi.actions(cancel, add), BorderLayout.EAST);
        bottom.add(action);
        add(bottom, BorderLayout.SOUTH);
        // Searching starts once typing pauses; Enter searches at once.
        debounce = new Timer(400, e -> { page = 0; refresh(); }); debounce.setRepeats(false);
        // Every insert, removal or attribute change restarts the timer, so a search runs only
        // after 400 ms without edits.
        search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { debounce.restart(); } public void removeUpdate(DocumentEvent e) { debounce.restart(); } public void changedUpdate(DocumentEvent e) { debounce.restart(); } });
        // Enter cancels the pending timer so the same search is not run twice.
        search.addActionListener(e -> { debounce.stop(); page = 0; refresh(); });
        refresh();
    }

    private void refresh() {
        // No reload while an add is running, so the frozen list stays as it was submitted.
        if (busy) return;
        // The query captures text, page and size now, so the pager later reports the size that was
        // actually requested.
        CustomerQuery query = new CustomerQuery(search.getText(), page, size); pager.state(page, 1, 0L, size, true);
        load("Finding customers…", () -> service.list(query, true), result -> {
            rows.removeAll();
            if (result.rows().isEmpty()) rows.add(CustomerUi.section("No matching customers", "Try another name or contact detail."));
            for (CustomerRecord customer : result.rows()) {
                JCheckBox checkbox = new JCheckBox(customer.name(), selected.contains(customer.id()));
                checkbox.setFont(Theme.font(15, true)); checkbox.setName("pickMember-" + customer.id()); checkbox.setOpaque(false);
                // Add stays disabled while an add is running, even if the selection changes.
                checkbox.addActionListener(e -> { if (checkbox.isSelected()) selected.add(customer.id()); else selected.remove(customer.id()); count.setText(selected.size() + " selected across pages"); add.setEnabled(!selected.isEmpty() && !busy); });
                JPanel row = Theme.panel(new BorderLayout(8, 5)); row.setBorder(Theme.pad(12, 10)); row.setPreferredSize(new Dimension(650, 76)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
                // Phone and email are shown as returned, with no placeholder for blank values.
                row.add(checkbox); row.add(Theme.label(customer.text("phone") + "  ·  " + customer.text("email"), 12, RecordUi.SECONDARY, false), BorderLayout.SOUTH);
                rows.add(row);
            }
            pager.state(result.page(), result.pages(), result.total(), query.size(), false); rows.revalidate(); rows.repaint();
        });
    }

    private void save() {
        // Does nothing with an empty selection. The button is disabled then anyway.
        if (selected.isEmpty()) return;
        // The ids are copied before the background call, and the timer is stopped so no search
        // starts during the add.
        List<String> ids = List.copyOf(selected); busy = true; debounce.stop();
        CustomerUi.freeze(rows, true); CustomerUi.freeze(pager, true); add.setEnabled(false); cancel.setEnabled(false); search.setEnabled(false);
        message.setText("Adding selected customers…");
        WorkspaceUi.background(message, () -> { service.membership(groupId, ids, true); return true; }, ignored -> {
            if (closed) return; busy = false; workspace.changedBack();
        }, e -> {
            // After a failure only Cancel comes back. The list, pager, search and Add stay frozen,
            // so the same ids cannot be sent again from this screen.
            if (closed) return; busy = false; workspace.changed(); cancel.setEnabled(true); error(e);
            message.append(" Return to the group and refresh to check membership before trying again.");
        });
    }

    /**
     * Stopping the timer prevents a pending search from firing after the screen has closed.
     */
    @Override public void close() { super.close(); debounce.stop(); }
}
