/*
 * Builds and runs a modal filter dialog for the sales list. Date, status, extra-filter and sort
 * combos are seeded from the current SalesQuery; on apply, their ids are packed into a new
 * SalesQuery that is passed to the caller's consumer before the dialog closes. The value combo is
 * refilled by loadValues whenever the filter type changes: channels come from the context,
 * platforms from the service, and staff are loaded in the background behind a generation counter.
 * Choice labels are rendered through localized keys, falling back to the choice's own label.
 */
package com.alnomex.desktop.features.sales.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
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
    private static final String PREFIX = "sales.salesFilterDialog.";
    /**
     * Each id is stored as the query's limit; the numeric ids are day counts, and only "custom"
     * reveals the from/to fields.
     */
    static final List<SalesOperations.Choice> DATES = List.of(choice("all", "All dates"),
            choice("today", "Today"), choice("yesterday", "Yesterday"), choice("5", "Last 5 days"),
            choice("7", "Last 7 days"), choice("15", "Last 15 days"), choice("30", "Last 30 days"),
            choice("custom", "Custom range"));
    /**
     * The empty id stands for no status filter; the id helper also returns "" when nothing is
     * selected, so both cases read as all statuses.
     */
    static final List<SalesOperations.Choice> STATUSES = List.of(choice("", "All statuses"),
            choice("NEW", "New"), choice("PROCESSING", "Processing"), choice("PACKAGED", "Packaged"),
            choice("SHIPPED", "Shipped"), choice("DELIVERED", "Delivered"),
            choice("CANCELLED", "Cancelled"));

    /**
     * The current query's from and to must be non-null because their toString seeds the text
     * fields. A query reaches apply only after a successful submit.
     */
    static void open(
            Component owner,
            SalesOperations service,
            SalesOperations.Context context,
            SalesQuery current,
            Consumer<SalesQuery> apply
    ) {
        RecordUi.Dialog dialog = new RecordUi.Dialog(
                owner,
                ui("filterSales"),
                ui("chooseADateStatusAndOneAdditionalFilter"),
                "salesFilters"
        );
        // One-element holder so lambdas can swap the message. The supplier reads whatever set
        // stored last, so any re-render shows the newest message.
        UiText[] messageText = {UiText.literal("")};
        LocalizedText.text(dialog.message, () -> messageText[0].render());
        // If current.limit() matches no id, select leaves the combo's default selection in place.
        JComboBox<SalesOperations.Choice> dates = combo(DATES, current.limit());
        dates.setName("salesFilterDate");
        JComboBox<SalesOperations.Choice> statuses = combo(STATUSES, current.status());
        statuses.setName("salesFilterStatus");

        RecordUi.field(dialog.body, ui("dateRange"), dates);
        JPanel range = Theme.panel(new GridLayout(1, 2, 12, 0));
        // Prefilled from the current query even when hidden, so switching to custom starts from
        // the last used range.
        JTextField from = new JTextField(current.from().toString());
        JTextField to = new JTextField(current.to().toString());
        from.setName("salesFilterFrom");
        to.setName("salesFilterTo");
        JPanel fromField = Theme.column();
        JPanel toField = Theme.column();
        RecordUi.field(fromField, ui("fromYyyyMmDd"), from);
        RecordUi.field(toField, ui("toYyyyMmDd"), to);
        range.add(fromField);
        range.add(toField);
        Theme.add(dialog.body, range);
        // The initial visibility follows the current limit, and the listener below keeps it in
        // step. The revalidate call reflows the dialog when the row appears or disappears.
        range.setVisible(current.limit().equals("custom"));
        dates.addActionListener(event -> {
            range.setVisible(id(dates).equals("custom"));
            dialog.body.revalidate();
        });

        RecordUi.field(dialog.body, ui("orderStatus"), statuses);

        // "none" sits at index 0, which is the index that users without senior sales access are
        // forced to below.
        JComboBox<SalesOperations.Choice> type = combo(List.of(choice("none", "No additional filter"),
                choice("channel", "Sales channel"), choice("staff", "Staff"),
                choice("platform", "Platform")), current.filterBy());
        type.setName("salesFilterType");
        RecordUi.field(dialog.body, ui("filterBy"), type);
        JComboBox<SalesOperations.Choice> values = Theme.comboBox();
        values.setName("salesFilterValue");
        RecordUi.field(dialog.body, ui("selection"), values);

        // Sort ids encode field:direction, and the current pair is joined the same way to
        // preselect it. For example, "total:asc" later splits into "total" and "asc".
        JComboBox<SalesOperations.Choice> sort = combo(List.of(
                choice("id:desc", "Newest order first"), choice("id:asc", "Oldest order first"),
                choice("date:desc", "Latest date first"), choice("date:asc", "Earliest date first"),
                choice("total:desc", "Highest amount first"), choice("total:asc", "Lowest amount first")
        ), current.sortField() + ":" + current.sortDirection());
        sort.setName("salesFilterSort");
        RecordUi.field(dialog.body, ui("sortResults"), sort);

        JButton submit = LocalizedText.action(
                ui("applyFilters"),
                "applySalesFilters",
                true,
                () -> {
                    try {
                        String[] sorting = id(sort).split(":");
                        // The text fields are parsed only for a custom range; otherwise the
                        // current dates are carried over, so stale text in hidden fields cannot
                        // block applying.
                        boolean custom = id(dates).equals("custom");
                        // Null when the value combo is empty, for example with type "none"; the
                        // filter value and label then become empty strings.
                        SalesOperations.Choice selected = (SalesOperations.Choice) values.getSelectedItem();
                        SalesQuery next = new SalesQuery(
                                current.search(),
                                id(dates),
                                custom ? LocalDate.parse(from.getText().trim()) : current.from(),
                                custom ? LocalDate.parse(to.getText().trim()) : current.to(),
                                id(statuses),
                                id(type),
                                selected == null ? "" : selected.id(),
                                selected == null ? "" : selected.label(),
                                0,
                                current.size(),
                                sorting[0],
                                sorting[1]
                        );
                        // Called before dispose, so an IllegalArgumentException raised while
                        // applying leaves the dialog open with a mapped message.
                        apply.accept(next);
                        dialog.dispose();
                    } catch (DateTimeParseException exception) {
                        set(messageText, dialog, ui("useRealDatesInYyyyMmDdFormat"));
                    } catch (IllegalArgumentException exception) {
                        set(messageText, dialog, validation(exception));
                    }
                }
        );
        dialog.footer.add(submit);
        // Pressing Enter anywhere in the dialog triggers the apply button.
        dialog.getRootPane().setDefaultButton(submit);

        // Each reload bumps the generation so late staff results from an earlier selection are ignored.
        final int[] generation = {0};
        // Resets the value combo, the submit state and the message, then refills the combo for the
        // selected type. Each path ends either with items and submit enabled or with submit
        // disabled and an explanatory message.
        Runnable loadValues = () -> {
            // The run's own number is captured so the staff callbacks can tell whether a newer run
            // has started since.
            int request = ++generation[0];
            values.removeAllItems();
            values.setEnabled(!id(type).equals("none"));
            submit.setEnabled(true);
            set(messageText, dialog, UiText.literal(""));
            switch (id(type)) {
                // Each channel JSON node supplies its id and its channel_name field as the choice
                // label.
                case "channel" -> context.channels().forEach(channel -> values.addItem(
                        choice(Json.text(channel, "id"), Json.text(channel, "channel_name"))
                ));
                case "platform" -> service.platforms().forEach(values::addItem);
                case "staff" -> {
                    // Non-senior users are blocked here as well, with submit disabled, even though
                    // their type combo is locked to "none".
                    if (!context.access().seniorSales()) {
                        set(messageText, dialog, ui("yourReportIsAlreadyLimitedToYourOwnSales"));
                        submit.setEnabled(false);
                        break;
                    }
                    // The combo and submit stay disabled while staff load, so a half-filled
                    // selection cannot be applied.
                    values.setEnabled(false);
                    submit.setEnabled(false);
                    set(messageText, dialog, ui("loadingStaff"));
                    WorkspaceUi.background(
                            dialog.message,
                            service::staff,
                            choices -> {
                                // Dropped if the type changed again (the generation moved on) or
                                // the dialog was closed meanwhile.
                                if (request != generation[0] || !dialog.isDisplayable()) {
                                    return;
                                }
                                choices.forEach(values::addItem);
                                // Reselects the current filter value now that items exist, because
                                // the synchronous select at the end of loadValues ran on an empty
                                // combo.
                                select(values, current.filterValue());
                                values.setEnabled(true);
                                // An empty staff list keeps submit disabled and shows the
                                // no-choices message instead.
                                submit.setEnabled(!choices.isEmpty());
                                set(
                                        messageText,
                                        dialog,
                                        choices.isEmpty()
                                                ? ui("noStaffChoicesAreAvailable")
                                                : UiText.literal("")
                                );
                            },
                            error -> {
                                // Uses the same staleness check as the success path. Submit stays
                                // disabled after a failure because it was turned off before the
                                // load.
                                if (request == generation[0] && dialog.isDisplayable()) {
                                    set(
                                            messageText,
                                            dialog,
                                            ui("staffCouldNotBeLoadedSelectStaffAgainToRetry")
                                    );
                                }
                            }
                    );
                }
                default -> {
                }
            }
            // Staff is excluded because its combo is still empty at this point and its emptiness
            // is handled in the background callback.
            if (!id(type).equals("none") && !id(type).equals("staff")
                    && values.getItemCount() == 0) {
                submit.setEnabled(false);
                set(messageText, dialog, ui("noChoicesAreAvailableForThisFilter"));
            }
            // Restores the query's filter value when it exists among the new items. For example,
            // switching to another type and back to channel reselects the original channel.
            select(values, current.filterValue());
        };
        // Runs before the type listener is added, so forcing index 0 does not trigger a second
        // load.
        if (!context.access().seniorSales()) {
            type.setSelectedIndex(0);
            type.setEnabled(false);
        }
        type.addActionListener(event -> loadValues.run());
        loadValues.run();
        // Set after the initial load because loadValues clears the message.
        if (!context.access().seniorSales()) {
            set(messageText, dialog, ui("yourReportIsLimitedToYourOwnSalesDateAnd"));
        }
        dialog.show(owner, 680);
    }

    static SalesOperations.Choice choice(String id, String name) {
        return new SalesOperations.Choice(id, name);
    }

    /**
     * Labels are rendered through choiceText at paint time, and the repaint hook lets them
     * re-render when the bound "items" text changes.
     */
    static JComboBox<SalesOperations.Choice> combo(
            List<SalesOperations.Choice> choices,
            String selected
    ) {
        JComboBox<SalesOperations.Choice> result = Theme.comboBox(choices.toArray(
                SalesOperations.Choice[]::new
        ));
        Theme.labels(result, value -> value instanceof SalesOperations.Choice choice
                ? choiceText(choice).render() : "");
        LocalizedText.bind(result, "items", result::repaint);
        select(result, selected);
        return result;
    }

    /**
     * Returns "" both for an empty selection and for a non-Choice item.
     */
    static String id(JComboBox<SalesOperations.Choice> combo) {
        return combo.getSelectedItem() instanceof SalesOperations.Choice choice ? choice.id() : "";
    }

    /**
     * Selects the first item with a matching id. When no item matches, including in an empty
     * combo, the current selection is left unchanged.
     */
    static void select(JComboBox<SalesOperations.Choice> combo, String id) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).id().equals(id)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Maps the fixed ids used in this dialog to key suffixes. Any other id, such as a loaded
     * channel, platform or staff value, falls through to its literal label.
     */
    private static UiText choiceText(SalesOperations.Choice choice) {
        String suffix = switch (choice.id()) {
            case "all" -> "allDates";
            case "today" -> "today";
            case "yesterday" -> "yesterday";
            case "5" -> "last5Days";
            case "7" -> "last7Days";
            case "15" -> "last15Days";
            case "30" -> "last30Days";
            case "custom" -> "customRange";
            case "" -> "allStatuses";
            case "NEW" -> "new";
            case "PROCESSING" -> "processing";
            case "PACKAGED" -> "packaged";
            case "SHIPPED" -> "shipped";
            case "DELIVERED" -> "delivered";
            case "CANCELLED" -> "cancelled.d353a99e";
            case "none" -> "noAdditionalFilter";
            case "channel" -> "salesChannel";
            case "staff" -> "staff";
            case "platform" -> "platform";
            case "id:desc" -> "newestOrderFirst";
            case "id:asc" -> "oldestOrderFirst";
            case "date:desc" -> "latestDateFirst";
            case "date:asc" -> "earliestDateFirst";
            case "total:desc" -> "highestAmountFirst";
            case "total:asc" -> "lowestAmountFirst";
            default -> null;
        };
        return suffix == null ? UiText.literal(choice.label()) : ui(suffix);
    }

    /**
     * Matches exact English exception messages to localized keys; any other message is shown
     * unchanged.
     */
    private static UiText validation(IllegalArgumentException exception) {
        return switch (exception.getMessage()) {
            case "Choose a date range." -> UiText.key("sales.salesQuery.chooseADateRange");
            case "Choose a valid start and end date." ->
                    UiText.key("sales.salesQuery.chooseAValidStartAndEndDate");
            case "Choose an order status." -> UiText.key("sales.salesQuery.chooseAnOrderStatus");
            case "Choose a value for the additional filter." ->
                    UiText.key("sales.salesQuery.chooseAValueForTheAdditionalFilter");
            case "Invalid page or sort selection." ->
                    UiText.key("sales.salesQuery.invalidPageOrSortSelection");
            default -> UiText.literal(exception.getMessage());
        };
    }

    /**
     * Stores the text for later re-renders and also renders it immediately.
     */
    private static void set(
            UiText[] retained,
            RecordUi.Dialog dialog,
            UiText text
    ) {
        retained[0] = text;
        dialog.message.setText(text.render());
    }

    /**
     * Every dialog key shares this prefix, so "filterBy" becomes
     * "sales.salesFilterDialog.filterBy".
     */
    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }
}
