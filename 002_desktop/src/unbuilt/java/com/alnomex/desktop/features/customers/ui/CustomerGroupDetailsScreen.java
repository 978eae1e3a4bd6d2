/*
 * Shows one group's name and description above a paged list of its members, each with a checkbox.
 * Checked ids are kept in a set that survives paging and feeds a confirmed bulk removal. refresh
 * clears that set, loads the group and rebuilds the header with a menu for edit and delete, and
 * only then calls members to load the current page. Each page load goes through load, so a slower
 * older response cannot overwrite a newer one. When a child screen returns having flagged a
 * change, the whole screen reloads.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.json.Json;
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
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** Shows a group's details and its paged members. */
final class CustomerGroupDetailsScreen extends CustomerPane {
    private final String id;
    /**
     * The last loaded group. The menu items read it when clicked, so they always act on the latest
     * load.
     */
    private JsonNode group;
    private final JPanel header = Theme.panel(new BorderLayout()), rows = Theme.column();
    private final JLabel selection = Theme.label("Select members to remove", 12, RecordUi.SECONDARY, false);
    /**
     * Member ids checked on any page, in check order. refresh clears them, so removal and reloads
     * always start with nothing selected.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final CustomerUi.Pager pager;
    private final JButton remove;
    /**
     * page is the index sent to service.members and is updated from each result. size defaults to
     * 20 rows.
     */
    private int page, size = 20;

    CustomerGroupDetailsScreen(CustomersWorkspace workspace, String id) {
        super(workspace); this.id = id;
        // A temporary header so Back works before the group has loaded. refresh replaces it.
        header.add(CustomerUi.heading("Customer group", "Members and group details.", WorkspaceUi.action("← Back", "customerGroupBack", false, workspace::back), null));
        remove = WorkspaceUi.action("Remove selected", "customerGroupRemove", false, this::removeSelected); remove.setEnabled(false);
        JPanel top = Theme.column();
        Theme.add(top, header); Theme.gap(top, 12);
        JPanel toolbar = Theme.panel(new BorderLayout(8, 8)); toolbar.add(selection);
        toolbar.add(CustomerUi.actions(WorkspaceUi.action("Refresh", "customerGroupRefresh", false, this::refresh), remove,
                WorkspaceUi.action("Add customers", "customerGroupAdd", true, () -> workspace.push(new CustomerMemberPicker(workspace, id)))), BorderLayout.EAST);
        Theme.add(top, toolbar); Theme.gap(top, 8); Theme.add(top, CustomerUi.feedback(message));
        add(top, BorderLayout.NORTH);
        JPanel card = RecordUi.card(10); card.add(CustomerUi.scrolling(rows)); add(card);
        // Previous and Next shift page and reload. A new page size starts again from the first
        // page.
        pager = new CustomerUi.Pager("customerGroupMembers", () -> { page--; members(); }, () -> { page++; members(); },
                value -> { size = value; page = 0; members(); });
        add(pager, BorderLayout.SOUTH); refresh();
    }

    private void refresh() {
        // Clearing here also resets the label and disables Remove selected.
        selected.clear(); selection();
        load("Opening group…", () -> service.group(id), g -> {
            group = g; header.removeAll();
            // The action is built with an empty handler. The menu opens from the listener added
            // below, just under the button.
            JButton options = WorkspaceUi.action("More ▾", "customerGroupMore", false, () -> {});
            options.addActionListener(e -> {
                JPopupMenu menu = new JPopupMenu();
                JMenuItem edit = new JMenuItem("Edit group details"); edit.addActionListener(ev -> workspace.push(new CustomerGroupForm(workspace, group)));
                menu.add(edit);
                // The confirmation runs deleteGroup and then goes back on success. The warning
                // text is taken from the group loaded at click time.
                JMenuItem delete = new JMenuItem("Delete group"); delete.addActionListener(ev -> CustomerUi.confirmation(this,
                        "Delete " + Json.text(group, "group_name") + "?", "Only an empty group can be deleted. Customer profiles will remain in your directory.",
                        "Delete group", () -> { service.deleteGroup(group); return true; }, workspace::back));
                menu.add(delete); menu.show(options, 0, options.getHeight());
            });
            header.add(CustomerUi.heading(Json.text(group, "group_name"), CustomerUi.value(Json.text(group, "description")),
                    WorkspaceUi.action("← Back", "customerGroupBack", false, workspace::back), CustomerUi.actions(options)));
            // Members load only after the group itself has loaded, so the header is in place
            // before the list.
            header.revalidate(); members();
        });
    }

    private void members() {
        // The requested values are copied because page or size may change before the reply. The
        // pager shows a loading state meanwhile.
        int requestedPage = page, requestedSize = size; pager.state(page, 1, 0L, size, true);
        load("Loading group members…", () -> service.members(id, requestedPage, requestedSize), result -> {
            // A page emptied by removals falls back to the last available page.
            if (result.rows().isEmpty() && requestedPage > 0) { page = Math.max(0, result.pages() - 1); members(); return; }
            rows.removeAll();
            if (result.rows().isEmpty()) rows.add(CustomerUi.section("Choose who belongs here", "Add customers from your directory. Membership does not change their customer profiles."));
            for (CustomerRecord c : result.rows()) {
                JPanel row = Theme.panel(new BorderLayout(12, 0)); row.setBorder(Theme.pad(12, 10));
                row.setPreferredSize(new Dimension(650, 76)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
                JCheckBox check = new JCheckBox(); check.setName("memberSelected-" + c.id()); check.getAccessibleContext().setAccessibleName("Select " + c.name());
                // Checks stay in place when the user pages back to rows chosen earlier.
                check.setSelected(selected.contains(c.id()));
                check.addActionListener(e -> { if (check.isSelected()) selected.add(c.id()); else selected.remove(c.id()); selection(); });
                row.add(check, BorderLayout.WEST);
                JPanel center = Theme.column(); Theme.add(center, Theme.label(c.name(), 15, Theme.INK, true)); Theme.gap(center, 5);
                Theme.add(center, Theme.label(CustomerUi.value(c.text("phone")) + "  ·  " + CustomerUi.value(c.text("email")), 12, RecordUi.SECONDARY, false));
                row.add(center);
                // The link to a customer's profile appears only when the current context grants
                // customer access.
                if (service.context().access().customers()) row.add(WorkspaceUi.action("View customer", "groupCustomer-" + c.id(), false,
                        () -> workspace.customer(c.id())), BorderLayout.EAST);
                rows.add(row);
            }
            // The server's page index is adopted as the current page.
            page = result.page();
            // Calling selection here updates the label and the Remove button after the rows are
            // rebuilt.
            pager.state(result.page(), result.pages(), result.total(), requestedSize, false); selection(); rows.revalidate(); rows.repaint();
        });
    }

    private void selection() { selection.setText(selected.isEmpty() ? "Select members to remove" : selected.size() + " selected across pages"); remove.setEnabled(!selected.isEmpty()); }
    private void removeSelected() {
        // The ids are copied when the dialog opens. The follow-up refresh clears the selection
        // after the removal succeeds.
        List<String> ids = List.copyOf(selected);
        CustomerUi.confirmation(this, "Remove " + ids.size() + " members?", "They will leave this group. Their customer profiles and other group memberships remain.",
                "Remove members", () -> { service.membership(id, ids, false); return true; }, this::refresh);
    }
    /**
     * Reloads only when a child screen, such as the group form or member picker, marked this pane
     * as changed.
     */
    @Override void returned() { if (takeChanged()) refresh(); }
}
