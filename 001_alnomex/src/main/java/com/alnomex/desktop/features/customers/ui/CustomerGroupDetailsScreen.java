/*
 * Loads one group by id and shows its name and description in a header with a menu to edit or
 * delete the group. Members are listed one page at a time, each with a checkbox. Checked member
 * ids live in `selected`, which survives page changes and is cleared only by refresh, so a removal
 * can span pages. refresh reloads the group and then calls members. members fetches the current
 * page at the current size and updates the pager. Removing members, or returning from a screen
 * that reported changes, runs refresh again.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** Shows a group's members page by page, keeping the selection across pages. */
final class CustomerGroupDetailsScreen extends CustomerPane {
    private static final String PREFIX = "customers.customerGroupDetailsScreen.";
    /**
     * `id` is fixed for the screen's life, while `group` is replaced on every refresh and read by
     * the menu actions when they run.
     */
    private final String id; private JsonNode group;
    private final JPanel header = Theme.panel(new BorderLayout());
    private final JPanel rows = Theme.column(); private final JLabel selection =
            Theme.label("", 12, RecordUi.SECONDARY, false);
    /**
     * Holds member ids, each at most once, in the order they were checked; entries for members on
     * other pages stay here.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final CustomerUi.Pager pager;
    private final JButton remove;
    /**
     * `page` is zero-based; `size` starts at 20 rows and changes through the pager.
     */
    private int page; private int size = 20;

    CustomerGroupDetailsScreen(CustomersWorkspace workspace, String id) {
        super(workspace); this.id = id;
        header.add(CustomerUi.heading(ui("customerGroup"), ui("membersAndGroupDetails"),
                LocalizedText.action(ui("back"), "customerGroupBack", false, workspace::back), null));
        remove = LocalizedText.action(ui("removeSelected"), "customerGroupRemove", false, this::removeSelected);
        remove.setEnabled(false);
        LocalizedText.text(selection, () -> selectionText().render());
        JPanel top = Theme.column(); Theme.add(top, header); Theme.gap(top, 12);
        JPanel toolbar = Theme.panel(new BorderLayout(8, 8));
        toolbar.add(selection);
        toolbar.add(CustomerUi.actions(
                LocalizedText.action(ui("refresh"), "customerGroupRefresh", false, this::refresh), remove,
                LocalizedText.action(ui("addCustomers"), "customerGroupAdd", true, () -> workspace.push(
                        new CustomerMemberPicker(workspace, id)))), BorderLayout.EAST);
        Theme.add(top, toolbar); Theme.gap(top, 8); Theme.add(top, CustomerUi.feedback(message));
        add(top, BorderLayout.NORTH);
        JPanel card = RecordUi.card(10); card.add(CustomerUi.scrolling(rows)); add(card);
        // Previous and next shift the page by one. Choosing a new page size jumps back to page 0,
        // since the old page number may no longer exist.
        pager = new CustomerUi.Pager("customerGroupMembers",
                () -> { page--; members(); }, () -> { page++; members(); },
                value -> { size = value; page = 0; members(); });
        add(pager, BorderLayout.SOUTH);
        // The first load happens during construction, so the screen opens already fetching.
        refresh();
    }

    /**
     * Clearing the selection first drops ids of members that may have been removed elsewhere. The
     * header is then rebuilt from the freshly loaded group, and members load only after that
     * succeeds.
     */
    private void refresh() { selected.clear(); selection(); load(ui("openingGroup"),
            () -> service.group(id), value -> { group = value; header.removeAll();
                JButton more = LocalizedText.action(ui("more"), "customerGroupMore", false, () -> {});
                // A fresh popup is built on every click and shown just below the button.
                more.addActionListener(e -> { JPopupMenu menu = new JPopupMenu();
                    JMenuItem edit = new JMenuItem(); LocalizedText.text(edit, ui("editGroupDetails"));
                    edit.addActionListener(a -> workspace.push(new CustomerGroupForm(workspace, group)));
                    menu.add(edit); JMenuItem delete = new JMenuItem(); LocalizedText.text(delete, ui("deleteGroup"));
                    // Deletion goes through a confirmation. The service call runs only on confirm,
                    // and a completed delete navigates back, since this group no longer exists.
                    delete.addActionListener(a -> CustomerUi.confirmation(this, ui("delete",
                                    Map.of("value1", Json.text(group, "group_name"))),
                            ui("onlyAnEmptyGroupCanBeDeletedCustomerProfilesWill"),
                            ui("deleteGroup"), () -> { service.deleteGroup(group); return true; },
                            workspace::back)); menu.add(delete);
                    menu.show(more, 0, more.getHeight()); });
                String name = Json.text(group, "group_name"), description = Json.text(group, "description");
                header.add(CustomerUi.heading(UiText.literal(name), CustomerUi.valueText(description),
                        LocalizedText.action(ui("back"), "customerGroupBack", false, workspace::back),
                        CustomerUi.actions(more)));
                header.revalidate(); members(); }); }

    /**
     * The page and size are captured now so the callback works with the values this request used,
     * even if the fields change meanwhile.
     */
    private void members() { int requested = page; int perPage = size;
        pager.state(page, 1, 0L, size, true);
        load(ui("loadingGroupMembers"), () -> service.members(id, requested, perPage), result -> {
            // An empty page past the first means the list shrank, so it reloads the last existing
            // page. For example, requesting page 3 when pages() is 2 reloads page 1. With 0 pages
            // it reloads page 0, and that stops the loop because requested is 0.
            if (result.rows().isEmpty() && requested > 0) { page = Math.max(0, result.pages() - 1); members(); return; }
            rows.removeAll();
            if (result.rows().isEmpty()) rows.add(CustomerUi.section(ui("chooseWhoBelongsHere"),
                    ui("addCustomersFromYourDirectoryMembershipDoesNotChangeTheir")));
            for (CustomerRecord customer : result.rows()) { JPanel row = Theme.panel(new BorderLayout(12, 0));
                row.setBorder(Theme.pad(12, 10)); row.setPreferredSize(new Dimension(650, 76));
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76)); JCheckBox check = new JCheckBox();
                check.setName("memberSelected-" + customer.id());
                LocalizedText.bind(check, "accessible", () -> check.getAccessibleContext()
                        .setAccessibleName(ui("select", Map.of("value1", customer.nameText())).render()));
                // Checkboxes are restored from `selected`, so members checked on another page stay
                // checked when their page is shown again.
                check.setSelected(selected.contains(customer.id())); check.addActionListener(a -> {
                    if (check.isSelected()) selected.add(customer.id()); else selected.remove(customer.id()); selection(); }); row.add(check, BorderLayout.WEST);
                JPanel name = Theme.column(); Theme.add(name, LocalizedText.text(
                        Theme.label("", 15, Theme.INK, true), customer.nameText())); Theme.gap(name, 5);
                JLabel contact = Theme.label("", 12, RecordUi.SECONDARY, false);
                LocalizedText.text(contact, () -> CustomerUi.valueText(customer.text("phone")).render()
                        + "  ·  " + CustomerUi.valueText(customer.text("email")).render());
                // The "view customer" button is added only when the current access allows
                // customers.
                Theme.add(name, contact); row.add(name); if (service.context().access().customers()) row.add(LocalizedText.action(
                        ui("viewCustomer"), "groupCustomer-" + customer.id(), false,
                        () -> workspace.customer(customer.id())), BorderLayout.EAST); rows.add(row); }
            // The page is taken from the result, which may differ from the one requested.
            page = result.page();
            pager.state(result.page(), result.pages(), result.total(), perPage, false);
            selection(); rows.revalidate(); rows.repaint(); }); }

    private UiText selectionText() {
        return selected.isEmpty() ? ui("selectMembersToRemove")
                : ui("selectedAcrossPages", Map.of("value1", selected.size()));
    }
    /**
     * Keeps the remove button enabled only while at least one member is checked.
     */
    private void selection() { selection.setText(selectionText().render()); remove.setEnabled(!selected.isEmpty()); }
    /**
     * Reloads only when the child screen reported a change, so plain back-navigation keeps the
     * current page and selection.
     */
    @Override void returned() { if (takeChanged()) refresh(); }
    /**
     * The ids are copied now so the confirmation and the service call use the selection as it was
     * at click time. The refresh after success clears it.
     */
    private void removeSelected() { List<String> ids = List.copyOf(selected);
        CustomerUi.confirmation(this, ui("removeMembers.4ecf21e6", Map.of("value1", ids.size())),
                ui("theyWillLeaveThisGroupTheirCustomerProfilesAndOther"),
            ui("removeMembers"), () -> { service.membership(id, ids, false); return true; }, this::refresh); }
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> arguments) { return UiText.key(PREFIX + suffix, arguments); }
}
