/*
 * Lists a customer's delivery addresses as cards, each with edit, default-toggle and delete
 * actions. refresh() fetches the addresses in the background, then fetches geography only for the
 * country codes they use, and rebuilds every card once both results are back. The fetched
 * geography is kept and handed to the address form, which caches those countries instead of
 * reloading them. The default and delete actions run after a confirmation and pass refresh as the
 * step that follows.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerAddressDocument;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JPanel;

final class CustomerAddressesPanel extends CustomerPane {
    private final CustomerRecord customer;
    private final JPanel rows = Theme.column();
    /**
     * Replaced on each refresh and read when Add address opens a form, so a new form receives the
     * latest countries.
     */
    private JsonNode geography = Json.MAPPER.createArrayNode();

    /**
     * Carries both background results together to the UI step.
     */
    private record AddressBook(JsonNode addresses, JsonNode countries) {
    }

    CustomerAddressesPanel(CustomersWorkspace workspace, CustomerRecord customer) {
        super(workspace);
        this.customer = customer;
        setBorder(Theme.pad(16, 4));
        JPanel top = Theme.panel(new BorderLayout(8, 8));
        top.add(Theme.label("Delivery addresses", 18, Theme.INK, true));
        top.add(CustomerUi.actions(
                WorkspaceUi.action("Refresh", "customerAddressesRefresh", false, this::refresh),
                WorkspaceUi.action("Add address", "customerAddressNew", true,
                        () -> workspace.push(new CustomerAddressForm(workspace, customer, null, geography)))), "East");
        top.add(CustomerUi.feedback(message), "South");
        add(top, "North");
        add(CustomerUi.scrolling(rows));
        refresh();
    }

    void refresh() {
        load("Loading addresses…", () -> {
            JsonNode values = service.addresses(customer.id());
            // The insertion-ordered set removes duplicates, so three addresses in the same country
            // request it once. Distinct codes are joined with commas, for example "US,CA".
            Set<String> codes = new LinkedHashSet<>();
            for (JsonNode value : values) {
                if (!Json.text(value, "country_code").isBlank()) {
                    codes.add(Json.text(value, "country_code"));
                }
            }
            JsonNode geography = Json.MAPPER.createArrayNode();
            if (!codes.isEmpty()) {
                // A failed geography fetch is swallowed, so the addresses still show. location()
                // then falls back to the English locale name for the country and to raw codes for
                // region and area.
                try {
                    geography = service.countries(String.join(",", codes));
                } catch (Exception expected) {
                    // Addresses remain legible with their stored location codes.
                }
            }
            return new AddressBook(values, geography);
        }, book -> {
            JsonNode values = book.addresses();
            geography = book.countries();
            rows.removeAll();
            // With no addresses, an empty-state section is shown and the loop below adds no cards.
            if (values.isEmpty()) {
                rows.add(CustomerUi.section("Ready for their next delivery",
                        "Save delivery addresses here so your team can use them during checkout."));
            }
            for (JsonNode address : values) {
                JPanel card = RecordUi.card(18);
                JPanel head = Theme.panel(new BorderLayout(12, 0));
                head.add(Theme.label(OrderRecord.name(address, customer.name()), 17, Theme.INK, true));
                if (address.path("is_default").asBoolean()) {
                    head.add(RecordUi.badge("Default address", Theme.BLUE), "East");
                }
                card.add(head, "North");
                // Uses the geography captured by this refresh, the same data that is handed to the
                // Edit form.
                String location = location(address, book.countries());
                card.add(RecordUi.copy(location + "\n" + Json.text(address, "phone")
                        + (Json.text(address, "landmark").isBlank() ? "" : "\nLandmark: " + Json.text(address, "landmark")), 14, RecordUi.SECONDARY));
                JButton edit = WorkspaceUi.action("Edit", "customerAddressEdit-" + Json.text(address, "id"), false,
                        () -> workspace.push(new CustomerAddressForm(workspace, customer, address, book.countries())));
                JButton defaultButton = WorkspaceUi.action(
                        address.path("is_default").asBoolean() ? "Unset default" : "Set as default",
                        "customerAddressDefault-" + Json.text(address, "id"), false, () -> {
                            // The body comes from the loaded address, so it differs from what was
                            // loaded only in is_default.
                            ObjectNode body = CustomerAddressDocument.payload(address);
                            body.put("is_default", !address.path("is_default").asBoolean());
                            CustomerUi.confirmation(this, "Change default address?",
                                    address.path("is_default").asBoolean()
                                            ? "This customer will have no default delivery address."
                                            : "Use this address by default for this customer.", "Save default",
                                    () -> service.saveAddress(customer.id(), address, body), this::refresh);
                        });
                JButton delete = WorkspaceUi.action("Delete", "customerAddressDelete-" + Json.text(address, "id"), false,
                        () -> CustomerUi.confirmation(this, "Delete this address?",
                                "The saved delivery address will be removed. Another address is not automatically made the default.",
                                "Delete address", () -> {
                                    service.deleteAddress(customer.id(), address);
                                    return true;
                                }, this::refresh));
                card.add(CustomerUi.actions(defaultButton, edit, delete), "South");
                Theme.add(rows, card);
                Theme.gap(rows, 14);
            }
            // Cards were removed and added after the panel was laid out, so Swing must be told to
            // lay it out and paint again.
            rows.revalidate();
            rows.repaint();
        });
    }

    private static String location(JsonNode address, JsonNode countries) {
        String country = Json.text(address, "country_code");
        String region = Json.text(address, "region_code");
        String area = Json.text(address, "local_area_code");
        // The country defaults to its English locale name, and region and area default to raw
        // codes. A matching geography entry replaces each of these with its stored name.
        String countryName = country.isBlank() ? "" : new Locale("", country).getDisplayCountry(Locale.ENGLISH);
        String regionName = region;
        String areaName = area;
        for (JsonNode c : countries) {
            if (country.equals(Json.text(c, "code"))) {
                countryName = Json.text(c, "name", countryName);
                for (JsonNode r : c.path("regions")) {
                    if (region.equals(Json.text(r, "code"))) {
                        regionName = Json.text(r, "name", region);
                        for (JsonNode a : r.path("local_areas")) {
                            if (area.equals(Json.text(a, "code"))) {
                                areaName = Json.text(a, "name", area);
                            }
                        }
                    }
                }
            }
        }
        // Blank parts are dropped and repeated values collapse. For example, a city "Lagos" in
        // region "Lagos" appears only once.
        return Stream.of(Json.text(address, "address"), Json.text(address, "city"), areaName, regionName,
                        countryName, Json.text(address, "post_code"))
                .filter(value -> !value.isBlank()).distinct().collect(Collectors.joining(", "));
    }
}
