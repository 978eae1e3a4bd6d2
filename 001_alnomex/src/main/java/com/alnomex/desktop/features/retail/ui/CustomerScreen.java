/*
 * Builds the customer-choice screen for a sale as tabs. Store sales get guest, existing-customer
 * lookup and new-customer tabs followed by a service-staff tab, while dining sales get only the
 * service-staff tab. Each way of picking someone reports an id through choose, with an empty
 * string for guest, and Escape calls back. One request counter is shared by all these actions:
 * each action increments it, and background callbacks compare their captured value so a late
 * lookup or selection response is dropped. The creating flag, set while a create request runs,
 * makes these handlers return early and makes canLeaveStore refuse.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/// The full-workspace customer selection flow for store and dining sales.
final class CustomerScreen extends JPanel {
    /// Common key prefix for every customer text here.
    private static final String PREFIX = "retail.customerScreen.";
    /// Version of the latest lookup or selection request; stale responses are ignored.
    private int request;
    /// True while a create request is running; navigation controls are locked meanwhile.
    private boolean creating;
    /// Create-customer inputs.
    private final Map<String, JTextField> fields = new LinkedHashMap<>();

    /// Creates lookup, create, guest checkout, and dining service-staff choice areas.
    CustomerScreen(
            final PosScreen pos,
            final String selected,
            final Consumer<String> choose,
            final Runnable back
    ) {
        super(new BorderLayout());
        setName("customerScreen");
        setOpaque(false);
        setBorder(Theme.pad(0, 0));
        JPanel top = Theme.column();
        top.setBorder(Theme.pad(10, 12));
        JPanel tools = Theme.panel(new BorderLayout(12, 0));
        JTextField search = new JTextField();
        search.setName("customerSearch");
        LocalizedText.placeholder(
                search,
                "retail.customerScreen.namePhoneOrEmail"
        );
        tools.add(search);
        JPanel results = Theme.column();
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(results, BorderLayout.NORTH);
        // An empty selected id means guest is current; any other id is described only as an
        // existing customer, without loading its details.
        JTextArea status = WorkspaceUi.copy("", 13, Theme.MUTED);
        set(status, ui(
                selected.isBlank()
                        ? "guestIsCurrentlySelected"
                        : "anExistingCustomerIsSelectedForThisSale"
        ));
        // Searches by the trimmed query in the background. Each run takes a new version from
        // request. Its handlers act only if no later lookup, selection, guest, staff, create or
        // Escape action has bumped request since then, so a slow response cannot overwrite newer
        // results.
        Runnable find = () -> {
            if (creating) {
                return;
            }
            int version = ++request;
            String query = search.getText().trim();
            set(status, ui("lookingForCustomers"));
            WorkspaceUi.background(
                    status,
                    () -> pos.commands.customers(query),
                    data -> {
                        if (version != request) {
                            return;
                        }
                        // Results are rebuilt from scratch for each accepted response, so rows
                        // from an earlier query never remain.
                        results.removeAll();
                        // A missing content node iterates as empty and counts as empty, so it
                        // produces no rows and the no-match message.
                        JsonNode customers = data.path("content");
                        for (JsonNode customer : customers) {
                            String id = customer.path("id").asText();
                            // First and last name are joined and then trimmed, so a customer with
                            // only a first name shows without a trailing space; missing parts read
                            // as empty text.
                            String name = (customer.path("first_name").asText()
                                    + " " + customer.path("last_name").asText()).trim();
                            // The label shows the phone, falling back to the email only when phone
                            // is missing or null. An empty phone string is still a text node, so
                            // it shows as empty instead of falling back.
                            JButton row = WorkspaceUi.action(
                                    name + "   ·   "
                                            + customer.path("phone").asText(
                                            customer.path("email").asText()
                                    ),
                                    "customer-" + id,
                                    false,
                                    () -> {
                                        if (creating) {
                                            return;
                                        }
                                        // A selection takes its own version from request, which
                                        // also invalidates any lookup still in flight.
                                        int selection = ++request;
                                        set(status, ui("loadingCustomerDetails"));
                                        WorkspaceUi.background(
                                                status,
                                                () -> {
                                                    pos.commands.selectCustomer(id);
                                                    return true;
                                                },
                                                ready -> {
                                                    // The id is reported only if this is still the
                                                    // latest request and the POS still shows this
                                                    // screen, so a selection finishing after the user
                                                    // left does not change the sale.
                                                    if (request != selection || !pos.isCurrent(this)) {
                                                        return;
                                                    }
                                                    // Any earlier service-staff choice is cleared before
                                                    // the customer id is reported.
                                                    pos.clearServiceStaffSelection();
                                                    choose.accept(id);
                                                },
                                                ex -> {
                                                    // A stale failure is ignored. Otherwise the
                                                    // exception message is shown, or empty text when it
                                                    // has none, and the exception goes to handleExpired.
                                                    if (request != selection) {
                                                        return;
                                                    }
                                                    set(status, UiText.literal(
                                                            Objects.requireNonNullElse(
                                                                    ex.getMessage(),
                                                                    ""
                                                            )
                                                    ));
                                                    pos.handleExpired(ex);
                                                }
                                        );
                                    }
                            );
                            // Unbounded width with a 58-pixel height cap lets each row span the
                            // column without growing taller.
                            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));
                            Theme.add(results, row);
                            Theme.gap(results, 10);
                        }
                        set(status, ui(
                                customers.isEmpty()
                                        ? "noMatchingCustomersTryAnotherNameOrUseGuest"
                                        : "selectACustomerToContinue"
                        ));
                        // Rows are added after layout, so revalidate and repaint are needed for
                        // them to appear.
                        results.revalidate();
                        results.repaint();
                    },
                    ex -> {
                        if (version == request) {
                            set(status, UiText.literal(Objects.requireNonNullElse(
                                    ex.getMessage(),
                                    ""
                            )));
                            pos.handleExpired(ex);
                        }
                    }
            );
        };
        tools.add(
                LocalizedText.action(
                        ui("search"),
                        "findCustomer",
                        true,
                        find
                ),
                BorderLayout.EAST
        );
        // Pressing Enter in the search field runs the same lookup as the Search button.
        search.addActionListener(e -> find.run());
        Theme.add(top, tools);
        Theme.gap(top, 16);
        Theme.add(top, LoadingIndicator.beside(status));
        JPanel existing = Theme.panel(new BorderLayout(0, 14));
        existing.add(top, BorderLayout.NORTH);
        existing.add(Theme.scroll(holder));
        JTabbedPane types = new JTabbedPane();
        types.setName("customerTypes");
        types.putClientProperty("JTabbedPane.tabHeight", 48);
        types.setFont(Theme.font(15, true));
        JPanel guest = Theme.column();
        guest.setBorder(Theme.pad(16, 14));
        Theme.add(guest, LocalizedText.label(
                "retail.customerScreen.guestCheckout",
                19,
                Theme.INK,
                true
        ));
        Theme.gap(guest, 6);
        Theme.add(guest, LocalizedText.copy(
                ui("completeThisSaleWithoutCustomerDetailsGuestSalesMustBe"),
                13,
                Theme.MUTED,
                false
        ));
        Theme.gap(guest, 12);
        // The button's action ignores clicks during a create. Otherwise it bumps request so
        // pending lookups or selections are discarded, clears staff selection and reports the
        // empty id that this screen treats as guest.
        JButton useGuest = LocalizedText.action(
                ui("useGuest"),
                "useGuest",
                true,
                () -> {
                    if (creating) {
                        return;
                    }
                    ++request;
                    pos.clearServiceStaffSelection();
                    choose.accept("");
                }
        );
        useGuest.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(guest, useGuest);
        // Dining sales get no guest or existing-customer tab. Tab positions therefore differ by
        // mode, which the title binding and the initial selection below both follow.
        if (!pos.diningPos()) {
            types.addTab("", guest);
            types.addTab("", existing);
        }
        JPanel newCustomer = Theme.column();
        newCustomer.setName("newCustomerTouchForm");
        newCustomer.setBorder(Theme.pad(8, 16));
        WorkspaceUi.reserveTouchScrollLane(newCustomer);
        JPanel fieldGrid = Theme.panel(new GridLayout(2, 2, 12, 6));
        // Each pair holds the payload key sent to createCustomer and the text-key suffix for its
        // label. fields keeps insertion order, and the 2x2 grid fills row by row: first name, last
        // name, phone, email.
        for (String[] field : new String[][]{
                {"first_name", "firstName"}, {"last_name", "lastName"},
                {"phone", "phone"}, {"email", "email"}
        }) {
            JPanel cell = Theme.column();
            Theme.add(cell, LocalizedText.label(
                    "retail.customerScreen." + field[1],
                    12,
                    Theme.INK,
                    true
            ));
            Theme.gap(cell, 2);
            JTextField input = new JTextField();
            input.setName("newCustomer-" + field[0]);
            // Each input's height is capped at its preferred height, so the column layout cannot
            // stretch it vertically.
            input.setMaximumSize(new Dimension(
                    Integer.MAX_VALUE,
                    input.getPreferredSize().height
            ));
            fields.put(field[0], input);
            Theme.add(cell, input);
            fieldGrid.add(cell);
        }
        // The grid keeps its natural height, prefers a 560-pixel width and may widen without
        // limit.
        int fieldHeight = fieldGrid.getPreferredSize().height;
        fieldGrid.setPreferredSize(new Dimension(560, fieldHeight));
        fieldGrid.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldHeight));
        Theme.add(newCustomer, fieldGrid);
        Theme.gap(newCustomer, 6);
        JTextArea createStatus = WorkspaceUi.copy("", 12, Theme.MUTED);
        set(createStatus, ui("firstNamePlusPhoneOrEmailIsEnough"));
        createStatus.setRows(1);
        Theme.add(newCustomer, createStatus);
        Theme.gap(newCustomer, 6);
        // Set after a failed validation; the next edit restores the hint and clears the error outlines.
        boolean[] validationError = {false};
        // Runs on every edit to any create input, but does nothing unless a validation error is
        // currently shown.
        Runnable clearValidation = () -> {
            if (!validationError[0]) {
                return;
            }
            validationError[0] = false;
            set(createStatus, ui("firstNamePlusPhoneOrEmailIsEnough"));
            // Removing the outline property takes the error outline off all four inputs, including
            // ones that were never marked.
            fields.values().forEach(input -> input.putClientProperty("JComponent.outline", null));
        };
        // Every input listens for edits, so typing in any one field clears the error state for all
        // of them.
        fields.values().forEach(input -> input.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation)));
        // The action passed here is empty; the real create handler is attached with
        // addActionListener below.
        JButton create = LocalizedText.action(
                ui("createUseCustomer"),
                "createCustomer",
                true,
                () -> {
                }
        );
        create.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        create.addActionListener(e -> {
            // The payload is built from the trimmed inputs under the keys first_name, last_name,
            // phone and email, in that order.
            ObjectNode payload = Json.MAPPER.createObjectNode();
            fields.forEach((key, input) -> payload.put(key, input.getText().trim()));
            // A customer needs a non-blank first name and at least one of phone or email. A first
            // name with only an email passes, while a blank first name fails even when both
            // contacts are filled.
            if (payload.path("first_name").asText().isBlank()
                    || (
                    payload.path("phone").asText().isBlank()
                            && payload.path("email").asText().isBlank()
            )) {
                validationError[0] = true;
                set(createStatus, ui("enterAFirstNameAndEitherPhoneOrEmail"));
                // Only the missing parts are outlined: first name alone, both contact fields
                // together, or all three.
                if (payload.path("first_name").asText().isBlank()) {
                    fields.get("first_name").putClientProperty("JComponent.outline", "error");
                }
                if (payload.path("phone").asText().isBlank()
                        && payload.path("email").asText().isBlank()) {
                    fields.get("phone").putClientProperty("JComponent.outline", "error");
                    fields.get("email").putClientProperty("JComponent.outline", "error");
                }
                return;
            }
            // From here until a callback runs, creating blocks search, selection, guest, staff and
            // Escape. The inputs, tabs and button are also disabled, and the POS is marked busy.
            // Bumping request drops a selection still loading, so it cannot choose mid-create.
            creating = true;
            ++request;
            fields.values().forEach(input -> input.setEnabled(false));
            types.setEnabled(false);
            create.setEnabled(false);
            pos.operationBusy(true);
            set(createStatus, ui("savingCustomer"));
            WorkspaceUi.background(
                    create,
                    () -> pos.commands.createCustomer(payload),
                    customer -> {
                        // Both outcomes reset creating, re-enable the tabs and clear the busy mark
                        // before checking isCurrent, so leaving the screen mid-request still
                        // unlocks the POS.
                        creating = false;
                        types.setEnabled(true);
                        pos.operationBusy(false);
                        if (!pos.isCurrent(this)) {
                            return;
                        }
                        // On success the inputs stay disabled and only the button is re-enabled.
                        create.setEnabled(true);
                        pos.clearServiceStaffSelection();
                        choose.accept(customer.path("id").asText());
                        // When draftSaved returns true, the CUSTOMER recovery record is
                        // acknowledged in the background, and both its result and any failure are
                        // ignored.
                        if (pos.draftSaved()) {
                            WorkspaceUi.background(
                                    () -> {
                                        pos.commands.acknowledge(RecoveryRecord.Kind.CUSTOMER);
                                        return true;
                                    },
                                    ok -> {
                                    },
                                    ex -> {
                                    }
                            );
                        }
                    },
                    ex -> {
                        creating = false;
                        types.setEnabled(true);
                        pos.operationBusy(false);
                        if (!pos.isCurrent(this)) {
                            return;
                        }
                        // After a failure the button switches to the check label, and the status
                        // shows requestError's text for the exception, with the unconfirmed-save
                        // message passed as its fallback.
                        create.setEnabled(true);
                        LocalizedText.text(
                                create,
                                ui("checkUseCustomer")
                        );
                        set(
                                createStatus,
                                pos.requestError(
                                        ex,
                                        ui("connectionInterruptedTheCustomerSaveIsUnconfirmedCheckExistingCustomers")
                                )
                        );
                        pos.handleExpired(ex);
                        // The inputs are unlocked only when no CUSTOMER recovery record is
                        // pending. When one is pending, they stay locked with the values that were
                        // entered.
                        WorkspaceUi.background(
                                () -> pos.commands.pending(RecoveryRecord.Kind.CUSTOMER),
                                pending -> {
                                    if (pending == null) {
                                        fields.values().forEach(input -> input.setEnabled(true));
                                    }
                                },
                                ignored -> {
                                }
                        );
                    }
            );
        });
        Theme.add(newCustomer, create);
        JPanel newHolder = new WorkspaceUi.WidthPanel();
        newHolder.add(newCustomer, BorderLayout.NORTH);
        if (!pos.diningPos()) {
            types.addTab("", Theme.scroll(newHolder));
        }
        // Choosing a staff member records staff, session and table on the POS and reports the
        // staff id through the same choose callback used for customers; like the other choices, it
        // is ignored while creating.
        ServiceStaffCheckoutPanel serviceStaff = new ServiceStaffCheckoutPanel(
                pos,
                selection -> {
                    if (creating) {
                        return;
                    }
                    ++request;
                    pos.setServiceStaffSelection(
                            selection.staff(),
                            selection.session(),
                            selection.table()
                    );
                    choose.accept(selection.staff().path("id").asText());
                }
        );
        types.addTab("", serviceStaff);
        // activate is called each time the staff tab becomes the selected tab.
        types.addChangeListener(event -> {
            if (types.getSelectedComponent() == serviceStaff) {
                serviceStaff.activate();
            }
        });
        // Index 1 is the existing-customer tab in store mode. In dining mode the staff panel is
        // the only tab and was already selected when added, before the listener existed, so
        // activate is called directly.
        types.setSelectedIndex(pos.diningPos() ? 0 : 1);
        if (pos.diningPos()) {
            serviceStaff.activate();
        }
        add(types);
        // Titles are set through the localization binding rather than addTab. The index advances
        // in the same mode-dependent order used when the tabs were added, so the staff title lands
        // at 3 in store mode and 0 in dining mode.
        LocalizedText.bind(
                this,
                "customer-tabs",
                () -> {
                    int index = 0;
                    if (!pos.diningPos()) {
                        types.setTitleAt(index++, ui("guest").render());
                        types.setTitleAt(index++, ui("existingCustomer").render());
                        types.setTitleAt(index++, ui("newCustomer").render());
                    }
                    types.setTitleAt(index, ui("serviceStaff").render());
                    types.revalidate();
                    types.repaint();
                }
        );
        // Create stays disabled until the pending-record check finishes, so no new customer can be
        // submitted before an earlier request is known.
        create.setEnabled(false);
        WorkspaceUi.background(
                () -> {
                    // A completed pending record whose result id equals the already selected
                    // customer is acknowledged and treated as none. Any other pending record is
                    // returned to refill the form.
                    RecoveryRecord pending = pos.commands.pending(RecoveryRecord.Kind.CUSTOMER);
                    if (pending != null
                            && pending.complete()
                            && selected.equals(pending.result().path("id").asText())) {
                        pos.commands.acknowledge(RecoveryRecord.Kind.CUSTOMER);
                        return null;
                    }
                    return pending;
                },
                pending -> {
                    if (!pos.isCurrent(this)) {
                        return;
                    }
                    // A pending record refills each input from its saved payload by the same keys
                    // and locks it, and the button switches to the check label.
                    create.setEnabled(true);
                    if (pending != null) {
                        fields.forEach((key, input) -> {
                            input.setText(pending.payload().path(key).asText());
                            input.setEnabled(false);
                        });
                        LocalizedText.text(create, ui("checkUseCustomer"));
                        set(createStatus, ui("thereIsAnEarlierCustomerRequestToRecoverCheckIt"));
                    }
                },
                ex -> {
                    // A failed read leaves the button enabled with its normal label and only
                    // replaces the hint text.
                    if (pos.isCurrent(this)) {
                        set(createStatus, ui("theSavedCustomerRequestCouldNotBeReadReturnAnd"));
                    }
                }
        );
        // Escape is ignored while creating; otherwise it bumps request so in-flight lookups and
        // selections are dropped before leaving.
        WorkspaceUi.shortcut(this, "ESCAPE", "back", () -> {
            if (creating) {
                return;
            }
            ++request;
            back.run();
        });
    }

    /// Returns whether the new-customer screen may be left.
    boolean canLeaveStore() {
        // Leaving is refused during a create. Otherwise a confirmation is asked only when some
        // enabled input has non-blank text. Disabled inputs are skipped, so a form locked by a
        // pending record or after a successful create never prompts.
        if (creating) {
            return false;
        }
        boolean edited = fields.values().stream().anyMatch(field -> field.isEnabled() && !field.getText().isBlank());
        // Only OK returns true; Cancel or closing the dialog returns false and keeps the user
        // here.
        return !edited || JOptionPane.showConfirmDialog(
                this,
                Messages.text("retail.customerScreen.leaveThisNewCustomerUnsavedDetailsWillBeDiscardedWhen"),
                Messages.text("retail.customerScreen.unsavedCustomer"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE
        ) == JOptionPane.OK_OPTION;
    }

    /// Resolves one customer-screen text key.
    private static UiText ui(final String suffix) {
        // Every customer text key shares PREFIX, so ui("search") resolves
        // retail.customerScreen.search.
        return UiText.key(PREFIX + suffix);
    }

    /// Sets one status area through the app-language listener.
    private static void set(final JTextArea target, final UiText text) {
        // Passing UiText instead of a rendered string lets the area update when the app language
        // changes.
        LocalizedText.text(target, text);
    }
}
