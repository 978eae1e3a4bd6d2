/*
 * Editor for creating or changing one delivery address for a customer. The constructor builds text
 * fields and three linked combo boxes (country, region, local area), fills them from the existing
 * address or from the customer and store defaults, and then loads region data for the chosen
 * country in the background. values() assembles the request body that both snapshot() and save()
 * use. The binding flag keeps programmatic combo refills from firing the change listeners, and a
 * request ticket discards stale geography responses.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerAddressDocument;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

final class CustomerAddressForm extends CustomerEditor {
    private final CustomerRecord customer;
    /**
     * Null means a new address. Otherwise this holds the stored address, whose whitelisted fields
     * are carried into the saved body.
     */
    private final JsonNode original;
    private final Map<String, JTextField> fields = new LinkedHashMap<>();
    private final JComboBox<Choice> country = Theme.comboBox();
    private final JComboBox<Choice> region = Theme.comboBox();
    private final JComboBox<Choice> area = Theme.comboBox();
    private final JCheckBox defaultAddress = new JCheckBox("Use as the default delivery address");
    /**
     * Maps a country code to a one-element array holding that country's geography, so the loops
     * that scan an array of countries read cached and fetched entries in the same way.
     */
    private final Map<String, JsonNode> countries = new HashMap<>();
    /**
     * Incremented on each geography request; a response is applied only while its ticket is still
     * the latest.
     */
    private int geographyTicket;
    /**
     * True while setOptions refills a combo, so the action listeners ignore the selection events
     * fired by those refills.
     */
    private boolean binding;

    /**
     * The combo renders items through toString, so the name is what is shown, while the code is
     * what gets saved.
     */
    private record Choice(String code, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    CustomerAddressForm(CustomersWorkspace workspace, CustomerRecord customer, JsonNode original) {
        this(workspace, customer, original, Json.MAPPER.createArrayNode());
    }

    CustomerAddressForm(CustomersWorkspace workspace, CustomerRecord customer, JsonNode original, JsonNode geography) {
        super(workspace, original == null ? "New delivery address" : "Edit delivery address", customer.name(),
                "customerAddressForm");
        this.customer = customer;
        this.original = original;
        for (JsonNode value : geography) {
            String code = Json.text(value, "code");
            // Only entries with a code and a regions array are cached, so an incomplete entry
            // still leads to a fetch for that country.
            if (!code.isBlank() && value.path("regions").isArray()) {
                countries.put(code, Json.MAPPER.createArrayNode().add(value.deepCopy()));
            }
        }
        String[] keys = {"first_name", "last_name", "phone", "address", "city", "post_code", "landmark"};
        String[] labels = {"Recipient first name *", "Recipient last name", "Phone number *", "Street address *",
                "City *", "Postal code", "Landmark"};
        WorkspaceUi.Grid grid = new WorkspaceUi.Grid(320, 86, 16);
        for (int i = 0; i < keys.length; i++) {
            // For a new address, only the first three keys (first name, last name, phone) are
            // prefilled from the customer. For an edit, each key is read from the address, falling
            // back to the key without underscores, for example post_code and then postcode.
            String value = original == null ? (i < 3 ? customer.text(keys[i]) : "")
                    : Json.text(original, keys[i], Json.text(original, keys[i].replace("_", "")));
            JTextField input = CustomerUi.field("customerAddress-" + keys[i], value);
            fields.put(keys[i], input);
            CustomerUi.gridField(grid, labels[i], input);
        }
        country.setName("customerAddressCountry");
        region.setName("customerAddressRegion");
        area.setName("customerAddressArea");
        List<Choice> choices = new ArrayList<>();
        // Offers every ISO country, labelled in English and sorted by that label rather than by
        // code.
        for (String code : Locale.getISOCountries()) {
            choices.add(new Choice(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
        }
        choices.sort(Comparator.comparing(Choice::name));
        choices.forEach(country::addItem);
        // A new address starts at the store's country. An edited address keeps its own code, even
        // one outside the ISO list, through the extra entry that select() adds.
        String initialCountry = original == null ? service.context().store().countryCode()
                : Json.text(original, "country_code");
        select(country, initialCountry);
        // Region and area start with just the placeholder plus any saved code, so the saved value
        // is visible before geography arrives.
        setOptions(region, Json.MAPPER.createArrayNode(), original == null ? "" : Json.text(original, "region_code"));
        setOptions(area, Json.MAPPER.createArrayNode(), original == null ? "" : Json.text(original, "local_area_code"));
        CustomerUi.gridField(grid, "Country *", country);
        CustomerUi.gridField(grid, "State / region *", region);
        CustomerUi.gridField(grid, "Local area", area);
        Theme.add(form, grid);
        defaultAddress.setName("customerAddressIsDefault");
        defaultAddress.setSelected(original != null && original.path("is_default").asBoolean());
        Theme.add(form, defaultAddress);
        Theme.gap(form, 12);
        // A country change drops the region and area lists, because their codes belong to the old
        // country, and then loads the new country's regions.
        country.addActionListener(e -> {
            if (!binding) {
                setOptions(region, Json.MAPPER.createArrayNode(), "");
                setOptions(area, Json.MAPPER.createArrayNode(), "");
                loadGeography();
            }
        });
        // A region change rebuilds the area list from cached geography with nothing preserved.
        region.addActionListener(e -> {
            if (!binding) {
                areas("");
            }
        });
        baseline();
        loadGeography();
    }

    private ObjectNode values() {
        // A new address starts from the customer's email. An edit starts from the stored
        // whitelisted fields, so keys the form does not show, such as id or the map fields, are
        // sent back unchanged while the form's values overwrite the rest.
        ObjectNode body = original == null
                ? Json.MAPPER.createObjectNode().put("email", customer.text("email"))
                : CustomerAddressDocument.payload(original);
        fields.forEach((key, input) -> body.put(key, input.getText().trim()));
        body.put("country_code", selected(country))
                .put("region_code", selected(region))
                .put("local_area_code", selected(area))
                .put("is_default", defaultAddress.isSelected());
        return body;
    }

    @Override
    String snapshot() {
        // Returns the whole request body as text, so a change to any field, combo or the checkbox
        // changes the snapshot.
        return values().toString();
    }

    private static String selected(JComboBox<Choice> combo) {
        // Gives "" for the placeholder, and also when nothing is selected.
        return combo.getSelectedItem() instanceof Choice choice ? choice.code() : "";
    }

    private static void select(JComboBox<Choice> combo, String code) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).code().equals(code)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        // An unknown code is kept as an extra item, for example "X1 (saved)", so saving without
        // touching the combo writes the same code back. In region and area, a blank code already
        // matches the placeholder, so this branch is reached there only for non-blank codes.
        Choice preserved = new Choice(code, code.isBlank() ? "Choose…" : code + " (saved)");
        combo.addItem(preserved);
        combo.setSelectedItem(preserved);
    }

    private void setOptions(JComboBox<Choice> combo, JsonNode values, String preserve) {
        // Restores the earlier value instead of clearing it, so a caller that was already binding
        // stays binding.
        boolean was = binding;
        binding = true;
        combo.removeAllItems();
        combo.addItem(new Choice("", "Choose…"));
        for (JsonNode n : values) {
            // A region or area without a name shows its code instead.
            combo.addItem(new Choice(Json.text(n, "code"), Json.text(n, "name", Json.text(n, "code"))));
        }
        select(combo, preserve);
        binding = was;
    }

    private void loadGeography() {
        // With no country chosen there is nothing to fetch, and region and area keep their current
        // lists.
        String code = selected(country);
        if (code.isBlank()) {
            return;
        }
        int request = ++geographyTicket;
        JsonNode cached = countries.get(code);
        // A cached country skips the service call but still goes through the same callback, so
        // both paths apply results identically.
        WorkspaceUi.background(message, () -> cached != null ? cached : service.countries(code), values -> {
            // The result is dropped if the form has closed, a save is running, a newer request has
            // started, or the user has since picked another country.
            if (closed || busy || request != geographyTicket || !code.equals(selected(country))) {
                return;
            }
            // Selections are read before the refill, so a saved or chosen region and area survive
            // whenever their codes appear in the loaded list.
            String selectedRegion = selected(region);
            String selectedArea = selected(area);
            countries.put(code, values);
            JsonNode found = Json.MAPPER.createObjectNode();
            for (JsonNode value : values) {
                // If several entries share the code, the last one wins. With no match, found stays
                // empty and the region list holds only the placeholder and the preserved code.
                if (code.equals(Json.text(value, "code"))) {
                    found = value;
                }
            }
            setOptions(region, found.path("regions"), selectedRegion);
            areas(selectedArea);
        }, ex -> {
            if (!closed && request == geographyTicket) {
                message.setText("Location choices could not load. Saved location codes are retained. Re-select the country to retry.");
            }
        });
    }

    private void areas(String preserve) {
        // Reads only the cache. Before geography loads, the area list gets just the placeholder
        // and the preserved code.
        JsonNode values = countries.get(selected(country));
        JsonNode found = Json.MAPPER.createArrayNode();
        if (values != null) {
            for (JsonNode c : values) {
                for (JsonNode r : c.path("regions")) {
                    if (selected(region).equals(Json.text(r, "code"))) {
                        found = r.path("local_areas");
                    }
                }
            }
        }
        setOptions(area, found, preserve);
    }

    @Override
    void save() {
        ObjectNode body = values();
        // Checks the assembled body, whose text values were trimmed in values(), so input made
        // only of spaces counts as blank.
        for (String key : List.of("first_name", "phone", "address", "city", "country_code", "region_code")) {
            if (Json.text(body, key).isBlank()) {
                message.setText("Complete the recipient, phone, street, city, country and state / region.");
                return;
            }
        }
        // The phone is checked alone, with an empty email, using the same rule as customer
        // validation.
        if (!new OrderRecord.Contact("", Json.text(body, "phone")).smsAllowed(false)) {
            message.setText("Enter a valid recipient phone number.");
            return;
        }
        // Marking the form busy also makes loadGeography discard results that arrive while the
        // save runs.
        busy(true);
        message.setText("Saving address…");
        WorkspaceUi.background(message, () -> service.saveAddress(operationId, customer.id(), original, body), result -> {
            if (closed) {
                return;
            }
            busy(false);
            // Resetting the baseline to the saved values means the form no longer differs from its
            // snapshot.
            baseline();
            workspace.changedBack();
        }, ex -> {
            if (closed) {
                return;
            }
            busy(false);
            workspace.changed();
            error(ex);
            // Only validation errors and OperationExceptions marked definitive show that nothing
            // was saved. Any other failure leaves the outcome unknown, so Save is disabled to
            // avoid sending the same address twice.
            if (!(ex instanceof IllegalArgumentException) && (!(ex instanceof OperationException operation) || !operation.definitive())) {
                save.setEnabled(false);
                message.append(" The save may have completed. Return to Addresses and refresh before adding or changing it again.");
            }
        });
    }
}
