/*
 * Builds the sales filter dialog from the current SalesQuery and turns the chosen date range,
 * status, extra filter and sort into a new SalesQuery passed to the apply callback. The extra
 * filter's value list is rebuilt whenever the filter type changes. Staff values load in the
 * background, and a generation counter drops results from superseded loads. The static choice,
 * combo, id and select helpers are also used by OrderActions for its status picker.
 */
package com.alnomex.desktop.features.sales.ui;

import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.RecordUi.Dialog;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.Component;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class SalesFilterDialog {
    /**
     * Ids are stored as the query's limit; only "custom" reveals and reads the from/to fields.
     */
    static final List<SalesOperations.Choice> DATES = List.of(
        choice("all", "All dates"), choice("today", "Today"), choice("yesterday", "Yesterday"),
        choice("5", "Last 5 days"), choice("7", "Last 7 days"), choice("15", "Last 15 days"),
        choice("30", "Last 30 days"), choice("custom", "Custom range"));
    /**
     * The blank id at index 0 means no status filter; OrderActions relies on this order when it
     * takes subList(1, 6).
     */
    static final List<SalesOperations.Choice> STATUSES = List.of(
        choice("", "All statuses"), choice("NEW", "New"), choice("PROCESSING", "Processing"),
        choice("PACKAGED", "Packaged"), choice("SHIPPED", "Shipped"),
        choice("DELIVERED", "Delivered"), choice("CANCELLED", "Cancelled"));

    static void open(Component owner, SalesOperations service, SalesOperations.Context context,
                     SalesQuery current, Consumer<SalesQuery> apply) {
        Dialog dialog = new Dialog(owner, "Filter sales",
            "Choose a date, status and one additional filter.", "salesFilters");
        JComboBox<SalesOperations.Choice> dates = combo(DATES, current.limit());
        dates.setName("salesFilterDate");
        JComboBox<SalesOperations.Choice> statuses = combo(STATUSES, current.status());
        statuses.setName("salesFilterStatus");
        RecordUi.field(dialog.body, "Date range", dates);
        JPanel range = Theme.panel(new GridLayout(1, 2, 12, 0));
        // Prefilled from the current query even when the range is not custom, but parsed only when
        // "custom" is chosen.
        JTextField from = new JTextField(current.from().toString());
        JTextField to = new JTextField(current.to().toString());
        from.setName("salesFilterFrom"); to.setName("salesFilterTo");
        JPanel fromField = Theme.column(); JPanel toField = Theme.column();
        RecordUi.field(fromField, "From · YYYY-MM-DD", from);
        RecordUi.field(toField, "To · YYYY-MM-DD", to);
        range.add(fromField); range.add(toField); Theme.add(dialog.body, range);
        range.setVisible(current.limit().equals("custom"));
        // Revalidating lets the body lay out again after the range row is shown or hidden.
        dates.addActionListener(event -> { range.setVisible(id(dates).equals("custom"));
            dialog.body.revalidate(); });
        RecordUi.field(dialog.body, "Order status", statuses);
        JComboBox<SalesOperations.Choice> type = combo(List.of(
            choice("none", "No additional filter"), choice("channel", "Sales channel"),
            choice("staff", "Staff"), choice("platform", "Platform")), current.filterBy());
        type.setName("salesFilterType");
        RecordUi.field(dialog.body, "Filter by", type);
        JComboBox<SalesOperations.Choice> values =
            Theme.comboBox(); values.setName("salesFilterValue");
        RecordUi.field(dialog.body, "Selection", values);
        // Ids are field:direction pairs, e.g. a query sorted by total, asc preselects "Lowest
        // amount first"; submit splits the id on ':' back into field and direction.
        JComboBox<SalesOperations.Choice> sort = combo(List.of(
            choice("id:desc", "Newest order first"), choice("id:asc", "Oldest order first"),
            choice("date:desc", "Latest date first"), choice("date:asc", "Earliest date first"),
            choice("total:desc", "Highest amount first"), choice("total:asc", "Lowest amount first")),
            current.sortField() + ":" + current.sortDirection());
        sort.setName("salesFilterSort");
        RecordUi.field(dialog.body, "Sort results", sort);
        JButton submit = WorkspaceUi.action("Apply filters", "applySalesFilters", true, () -> {
            try {
                String[] sorting = id(sort).split(":");
                boolean custom = id(dates).equals("custom");
                // With no selected value, both the filter value id and its label become blank.
                SalesOperations.Choice selected = (SalesOperations.Choice) values.getSelectedItem();
                // Search text and size carry over from the current query; the custom dates come
                // from the text fields after trimming.
                SalesQuery next = new SalesQuery(current.search(), id(dates),
                    custom ? LocalDate.parse(from.getText().trim()) : current.from(),
                    custom ? LocalDate.parse(to.getText().trim()) : current.to(), id(statuses), id(type),
                    selected == null ? "" : selected.id(), selected == null ? "" : selected.label(),
                    0, current.size(), sorting[0], sorting[1]);
                apply.accept(next);
                dialog.dispose();
            } catch (DateTimeParseException exception) {
                dialog.message.setText("Use real dates in YYYY-MM-DD format.");
            } catch (IllegalArgumentException exception) {
                dialog.message.setText(exception.getMessage());
            }
        });
        dialog.footer.add(submit); dialog.getRootPane().setDefaultButton(submit);
        // A one-element array lets the lambdas share a counter; each load takes a new number, and
        // callbacks holding an older one are discarded.
        int[] generation = {0};
        Runnable loadValues = () -> {
            int request = ++generation[0];
            // Each reload clears the values, re-enables submit and clears the message; values are
            // disabled when no extra filter is chosen.
            values.removeAllItems(); values.setEnabled(!id(type).equals("none")); submit.setEnabled(true);
            dialog.message.setText("");
            switch (id(type)) {
                // Channel choices come from the context's channel JSON, using its id and
                // channel_name fields.
                case "channel" -> context.channels().forEach(channel -> values.addItem(choice(
                    Json.text(channel, "id"), Json.text(channel, "channel_name"))));
                case "platform" -> service.platforms().forEach(values::addItem);
                case "staff" -> {
                    // Users without seniorSales access cannot filter by staff, so submit is
                    // blocked with an explanation.
                    if (!context.access().seniorSales()) {
                        dialog.message.setText("Your report is already limited to your own sales.");
                        submit.setEnabled(false);
                        break;
                    }
                    // Values and submit stay disabled until the staff list arrives.
                    values.setEnabled(false); submit.setEnabled(false); dialog.message.setText("Loading staff…");
                    WorkspaceUi.background(dialog.message, service::staff, choices -> {
                        // Drops results from a load superseded by a later type change or arriving
                        // after the dialog closed.
                        if (request != generation[0] || !dialog.isDisplayable()) return;
                        choices.forEach(values::addItem); select(values, current.filterValue());
                        values.setEnabled(true); submit.setEnabled(!choices.isEmpty());
                        dialog.message.setText(choices.isEmpty() ? "No staff choices are available." : "");
                    }, error -> {
                        if (request != generation[0] || !dialog.isDisplayable()) return;
                        // On failure values and submit stay disabled, so the dialog cannot apply a
                        // staff filter without a value.
                        dialog.message.setText("Staff could not be loaded. Select Staff again to retry, or choose another filter.");
                    });
                }
                default -> {}
            }
            // Staff is skipped because its items arrive later and its callback handles an empty
            // list itself.
            if (!id(type).equals("none") && !id(type).equals("staff") && values.getItemCount() == 0) {
                submit.setEnabled(false);
                dialog.message.setText("No choices are available for this filter.");
            }
            // Reselects the previous filter value if the new list holds it; for staff the list is
            // still empty here, so the callback selects it again.
            select(values, current.filterValue());
        };
        // For users without seniorSales access the filter type is forced to its first choice,
        // "none", and locked; this happens before the listener is attached, so it triggers no
        // extra load.
        if (!context.access().seniorSales()) {
            type.setSelectedIndex(0); type.setEnabled(false);
            dialog.message.setText("Your report is limited to your own sales. "
                + "Date and status filters still apply.");
        }
        type.addActionListener(event -> loadValues.run());
        loadValues.run();
        dialog.show(owner, 680);
    }

    static SalesOperations.Choice choice(String id, String name) {
        return new SalesOperations.Choice(id, name);
    }

    /**
     * Builds a themed combo and preselects the item whose id matches; with no match the default
     * selection stays.
     */
    static JComboBox<SalesOperations.Choice> combo(List<SalesOperations.Choice> choices,
                                                   String selected) {
        JComboBox<SalesOperations.Choice> result = Theme.comboBox(
            choices.toArray(SalesOperations.Choice[]::new)); select(result, selected); return result;
    }

    /**
     * Returns an empty string when nothing is selected or the item is not a Choice.
     */
    static String id(JComboBox<SalesOperations.Choice> combo) {
        return combo.getSelectedItem() instanceof SalesOperations.Choice c ? c.id() : "";
    }

    /**
     * The first item with an equal id is selected; with no match the selection is left unchanged.
     */
    static void select(JComboBox<SalesOperations.Choice> combo, String id) {
        for (int i = 0; i < combo.getItemCount(); i++)
            if (combo.getItemAt(i).id().equals(id)) { combo.setSelectedIndex(i); return; }
    }
}
