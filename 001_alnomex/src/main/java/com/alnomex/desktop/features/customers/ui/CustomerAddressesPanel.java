/*
 * Shows a customer's delivery addresses as cards, each with edit, set-or-unset-default and delete
 * actions, under refresh and add buttons. refresh() loads the addresses in the background, then
 * the geography for the country codes they use, and rebuilds every card when done. Geography
 * failures are ignored, so cards fall back to raw codes. The loaded geography is kept in a field
 * and handed to CustomerAddressForm, and each change confirmed through a dialog is followed by
 * another refresh().
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerAddressDocument;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class CustomerAddressesPanel extends CustomerPane {
    private static final String PREFIX = "customers.customerAddressesPanel.";
    private final CustomerRecord customer;
    private final JPanel rows = Theme.column();
    /**
     * Geography from the latest completed load, empty until one completes; the add button reads it
     * when clicked.
     */
    private JsonNode geography = Json.MAPPER.createArrayNode();

    /**
     * Carries both background results to the UI callback as one value.
     */
    private record AddressBook(JsonNode addresses, JsonNode countries) {}

    CustomerAddressesPanel(CustomersWorkspace workspace, CustomerRecord customer) {
        super(workspace);
        this.customer = customer;
        setBorder(Theme.pad(16, 4));
        JPanel top = Theme.panel(new BorderLayout(8, 8));
        top.add(LocalizedText.label("customers.customerAddressesPanel.deliveryAddresses", 18, Theme.INK,
                true));
        top.add(CustomerUi.actions(
                LocalizedText.action(ui("refresh"), "customerAddressesRefresh", false, this::refresh),
                LocalizedText.action(ui("addAddress"), "customerAddressNew", true,
                        () -> workspace.push(new CustomerAddressForm(workspace, customer, null, geography)))),
                "East");
        top.add(CustomerUi.feedback(message), "South");
        add(top, "North");
        add(CustomerUi.scrolling(rows));
        // Loads the list as soon as the panel is built.
        refresh();
    }

    void refresh() {
        load(ui("loadingAddresses"), () -> {
            JsonNode values = service.addresses(customer.id());
            // Distinct non-blank country codes in first-seen order, sent as one comma-joined
            // request, for example "US,CA" for addresses in those two countries.
            Set<String> codes = new LinkedHashSet<>();
            for (JsonNode value : values) if (!Json.text(value, "country_code").isBlank()) codes.add(Json.text(value, "country_code"));
            // A local variable shadowing the field; the field is set only in the UI callback
            // below.
            JsonNode geography = Json.MAPPER.createArrayNode();
            // Location names are optional; the raw codes are shown when they cannot be loaded.
            if (!codes.isEmpty()) try { geography = service.countries(String.join(",", codes)); } catch (Exception ignored) {}
            return new AddressBook(values, geography);
        }, book -> {
            JsonNode values = book.addresses(); geography = book.countries();
            // All old cards are removed and rebuilt from this load.
            rows.removeAll();
            // With no addresses, an empty-state section is shown instead of cards.
            if (values.isEmpty()) rows.add(CustomerUi.section(ui("readyForTheirNextDelivery"),
                    ui("saveDeliveryAddressesHereSoYourTeamCanUseThem")));
            for (JsonNode address : values) {
                JPanel card = RecordUi.card(18);
                JPanel head = Theme.panel(new BorderLayout(12, 0));
                // Cards without a recipient name show the customer's name.
                String recipient = OrderRecord.name(address, "");
                head.add(LocalizedText.text(Theme.label("", 17, Theme.INK, true),
                        recipient.isBlank() ? customer.nameText() : UiText.literal(recipient)));
                if (address.path("is_default").asBoolean()) {
                    JLabel badge = RecordUi.badge("", Theme.BLUE);
                    LocalizedText.text(badge, ui("defaultAddress"));
                    head.add(badge, "East");
                }
                card.add(head, "North");
                JTextArea details = RecordUi.copy("", 14, RecordUi.SECONDARY);
                // Details are the location, the phone and a landmark line that is empty when no
                // landmark is stored; the text is given as a supplier so LocalizedText renders it
                // when it needs it.
                LocalizedText.text(details, () -> ui("addressDetails", Map.of(
                        "value1", location(address, book.countries()),
                        "value2", Json.text(address, "phone"),
                        "value3", Json.text(address, "landmark").isBlank() ? "" :
                                ui("landmark", Map.of("value1", Json.text(address, "landmark"))))).render());
                card.add(details);
                JButton edit = LocalizedText.action(ui("edit"),
                        "customerAddressEdit-" + Json.text(address, "id"), false,
                        () -> workspace.push(new CustomerAddressForm(workspace, customer, address, book.countries())));
                // The label, the dialog text and the saved value all depend on the current
                // is_default: the body is the stored payload with that flag inverted, so a default
                // address is unset and any other is made the default.
                JButton defaultButton = LocalizedText.action(ui(address.path("is_default").asBoolean()
                        ? "unsetDefault" : "setAsDefault"),
                        "customerAddressDefault-" + Json.text(address, "id"), false, () -> {
                    ObjectNode body = CustomerAddressDocument.payload(address);
                    body.put("is_default", !address.path("is_default").asBoolean());
                    CustomerUi.confirmation(this, ui("changeDefaultAddress"),
                            ui(address.path("is_default").asBoolean() ? "thisCustomerWillHaveNoDefaultDeliveryAddress"
                                    : "useThisAddressByDefaultForThisCustomer"),
                            ui("saveDefault"), () -> service.saveAddress(customer.id(), address, body),
                            this::refresh);
                });
                JButton delete = LocalizedText.action(ui("delete"),
                        "customerAddressDelete-" + Json.text(address, "id"), false, () -> {
                    CustomerUi.confirmation(this, ui("deleteThisAddress"),
                            ui("theSavedDeliveryAddressWillBeRemovedAnotherAddressIs"),
                            ui("deleteAddress"), () -> { service.deleteAddress(customer.id(), address); return true; },
                            this::refresh);
                });
                card.add(CustomerUi.actions(defaultButton, edit, delete), "South");
                Theme.add(rows, card);
                Theme.gap(rows, 14);
            }
            rows.revalidate();
            rows.repaint();
        });
    }

    /** Joins the address parts into one line, using region and area names when known. */
    private static String location(JsonNode address, JsonNode countries) {
        String country = Json.text(address, "country_code");
        String region = Json.text(address, "region_code");
        String area = Json.text(address, "local_area_code");
        // The country name comes from the platform's locale data in the app language, not from the
        // geography.
        String countryName = country.isBlank() ? "" : new Locale("", country)
                .getDisplayCountry(AppLocale.locale());
        String regionName = region; String areaName = area;
        for (JsonNode c : countries) if (country.equals(Json.text(c, "code"))) for (JsonNode r : c.path("regions"))
            if (region.equals(Json.text(r, "code"))) { regionName = Json.text(r, "name", region);
                for (JsonNode a : r.path("local_areas")) if (area.equals(Json.text(a, "code")))
                    areaName = Json.text(a, "name", area); }
        return java.util.stream.Stream.of(Json.text(address, "address"), Json.text(address, "city"),
                areaName, regionName, countryName, Json.text(address, "post_code"))
                .filter(s -> !s.isBlank()).distinct().collect(Collectors.joining(", "));
    }

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
