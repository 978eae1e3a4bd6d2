/*
 * Creates or edits one delivery address for a customer. Text inputs and country, region and
 * local-area pickers all feed values(), which both snapshot() and save() read. Countries come from
 * the platform's ISO list, sorted by display name. Region and area lists come from per-country
 * geography JSON, which is cached in countries and fetched in the background by loadGeography(); a
 * ticket makes sure only the newest reply is applied. The binding flag is raised while lists are
 * rebuilt, so the combo listeners ignore those programmatic changes.
 */
package com.alnomex.desktop.features.customers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.model.CustomerAddressDocument;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
    private static final String PREFIX = "customers.customerAddressForm.";
    private final CustomerRecord customer;
    private final JsonNode original;
    private final Map<String, JTextField> fields = new LinkedHashMap<>();
    private final JComboBox<Choice> country = Theme.comboBox();
    private final JComboBox<Choice> region = Theme.comboBox();
    private final JComboBox<Choice> area = Theme.comboBox();
    private final JCheckBox defaultAddress = new JCheckBox();
    /**
     * Geography keyed by country code; each value is an array of country objects, the shape
     * service.countries returns, so cached and fetched data are read by the same code.
     */
    private final Map<String, JsonNode> countries = new HashMap<>();
    /**
     * Incremented for each geography request; a reply is applied only while its number is still
     * the latest.
     */
    private int geographyTicket;
    /**
     * True while setOptions rebuilds a list; the country and region listeners do nothing while it
     * is set.
     */
    private boolean binding;

    /**
     * A combo entry: a blank code renders the choose prompt, a country renders its display name in
     * the current app locale at paint time, and a saved entry (a stored code absent from the
     * loaded list) is wrapped in the saved label.
     */
    private record Choice(String code, String name, boolean country, boolean saved) {
        @Override public String toString() {
            if (code.isBlank()) return ui("choose").render();
            String value = country ? new Locale("", code).getDisplayCountry(AppLocale.locale()) : name;
            return saved ? ui("saved", Map.of("value1", value)).render() : value;
        }
    }

    CustomerAddressForm(CustomersWorkspace workspace, CustomerRecord customer, JsonNode original) {
        this(workspace, customer, original, Json.MAPPER.createArrayNode());
    }

    CustomerAddressForm(CustomersWorkspace workspace, CustomerRecord customer, JsonNode original,
            JsonNode geography) {
        super(workspace, ui(original == null ? "newDeliveryAddress" : "editDeliveryAddress"), customer.nameText(),
                "customerAddressForm");
        this.customer = customer;
        this.original = original;
        // Only entries with a code and a regions array are cached, each wrapped in a one-element
        // array to match the shape of a countries() reply.
        for (JsonNode value : geography) {
            String code = Json.text(value, "code");
            if (!code.isBlank() && value.path("regions").isArray()) {
                countries.put(code, Json.MAPPER.createArrayNode().add(value.deepCopy()));
            }
        }
        // keys and labels are parallel by index, and the first three indexes are the ones
        // prefilled from the customer for a new address, so their order matters.
        String[] keys = {"first_name", "last_name", "phone", "address", "city", "post_code", "landmark"};
        String[] labels = {"recipientFirstName", "recipientLastName", "phoneNumber", "streetAddress", "city",
                "postalCode", "landmark"};
        WorkspaceUi.Grid grid = new WorkspaceUi.Grid(320, 86, 16);
        for (int i = 0; i < keys.length; i++) {
            // New addresses start from the customer's name and phone; existing ones accept both key spellings.
            String value = original == null ? i < 3 ? customer.text(keys[i]) : ""
                    : Json.text(original, keys[i], Json.text(original, keys[i].replace("_", "")));
            JTextField input = CustomerUi.field("customerAddress-" + keys[i], value);
            fields.put(keys[i], input);
            CustomerUi.gridField(grid, ui(labels[i]), input);
        }
        country.setName("customerAddressCountry");
        region.setName("customerAddressRegion");
        area.setName("customerAddressArea");
        List<Choice> choices = new ArrayList<>();
        for (String code : Locale.getISOCountries()) choices.add(new Choice(code, "", true, false));
        // Sorted once, by rendered name; a later locale change repaints the names but keeps this
        // order.
        choices.sort(Comparator.comparing(Choice::toString));
        choices.forEach(country::addItem);
        // A new address starts in the store's country; an existing one keeps its stored code,
        // which select() adds as a saved entry if it is not an ISO code.
        String initialCountry = original == null ? service.context().store().countryCode()
                : Json.text(original, "country_code");
        select(country, initialCountry);
        // Region and area start with only the blank choice plus any stored code; loadGeography()
        // replaces the lists later while keeping these codes selected.
        setOptions(region, Json.MAPPER.createArrayNode(), original == null ? "" : Json.text(original, "region_code"));
        setOptions(area, Json.MAPPER.createArrayNode(), original == null ? "" : Json.text(original, "local_area_code"));
        CustomerUi.gridField(grid, ui("country"), country);
        CustomerUi.gridField(grid, ui("stateRegion"), region);
        CustomerUi.gridField(grid, ui("localArea"), area);
        Theme.add(form, grid);
        LocalizedText.bind(country, "locale", country::repaint);
        LocalizedText.bind(region, "locale", region::repaint);
        LocalizedText.bind(area, "locale", area::repaint);
        LocalizedText.text(defaultAddress, ui("useAsTheDefaultDeliveryAddress"));
        defaultAddress.setName("customerAddressIsDefault");
        defaultAddress.setSelected(original != null && original.path("is_default").asBoolean());
        Theme.add(form, defaultAddress);
        Theme.gap(form, 12);
        // A country change made by the user clears both lower lists before loading, so codes from
        // the previous country are not kept.
        country.addActionListener(e -> {
            if (!binding) {
                setOptions(region, Json.MAPPER.createArrayNode(), "");
                setOptions(area, Json.MAPPER.createArrayNode(), "");
                loadGeography();
            }
        });
        // Region changes rebuild the areas from cached geography only, with no request.
        region.addActionListener(e -> { if (!binding) areas(""); });
        // Called once the inputs hold their starting values; snapshot() is built from codes, and
        // later list reloads keep the selected codes, so loading geography alone does not alter
        // the snapshot.
        baseline();
        loadGeography();
    }

    private ObjectNode values() {
        // A new address is seeded with the customer's email; an existing one starts from
        // CustomerAddressDocument.payload(original), and the form's own keys are then written over
        // it.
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

    @Override String snapshot() { return values().toString(); }

    private static String selected(JComboBox<Choice> combo) {
        // A combo with no selected item yields an empty code.
        return combo.getSelectedItem() instanceof Choice choice ? choice.code() : "";
    }

    /** Selects the code, adding it as a saved entry when it is not among the loaded choices. */
    private static void select(JComboBox<Choice> combo, String code) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).code().equals(code)) { combo.setSelectedIndex(i); return; }
        }
        // For example, a stored region code "R9" missing from the list becomes an entry showing
        // "R9" inside the saved label; a blank code adds an unsaved entry that renders as the
        // choose prompt.
        Choice preserved = new Choice(code, code, false, !code.isBlank());
        combo.addItem(preserved); combo.setSelectedItem(preserved);
    }

    private void setOptions(JComboBox<Choice> combo, JsonNode values, String preserve) {
        // binding is saved and restored rather than cleared, so a call made while it is already
        // set leaves it set; removing and adding items can fire the combo's action listeners,
        // which this suppresses.
        boolean was = binding; binding = true; combo.removeAllItems();
        combo.addItem(new Choice("", "", false, false));
        // An entry without a name shows its code.
        for (JsonNode n : values) combo.addItem(new Choice(Json.text(n, "code"),
                Json.text(n, "name", Json.text(n, "code")), false, false));
        select(combo, preserve); binding = was;
    }

    private void loadGeography() {
        String code = selected(country); if (code.isBlank()) return;
        // The cached array is used when present, so choosing a country again reuses the earlier
        // reply.
        int request = ++geographyTicket; JsonNode cached = countries.get(code);
        WorkspaceUi.background(message, () -> cached != null ? cached : service.countries(code), values -> {
            // Ignore responses superseded by a newer request or a different country.
            if (closed || busy || request != geographyTicket || !code.equals(selected(country))) return;
            // Current selections, whether the user picked them during loading or they are stored
            // codes, are read here and kept across the rebuild.
            String selectedRegion = selected(region); String selectedArea = selected(area);
            countries.put(code, values); JsonNode found = Json.MAPPER.createObjectNode();
            // If no entry matches, found stays an empty object whose missing regions path gives no
            // region choices.
            for (JsonNode value : values) if (code.equals(Json.text(value, "code"))) found = value;
            setOptions(region, found.path("regions"), selectedRegion); areas(selectedArea);
        }, ex -> {
            // On failure the lists are left as they are, so stored codes still show as saved
            // entries.
            if (!closed && request == geographyTicket)
                message(ui("locationChoicesCouldNotLoadSavedLocationCodesAreRetained"));
        });
    }

    private void areas(String preserve) {
        // Finds the selected region in the cached country data; with no cache or no match, the
        // area list holds only the blank choice and the preserved code.
        JsonNode values = countries.get(selected(country));
        JsonNode found = Json.MAPPER.createArrayNode();
        if (values != null) for (JsonNode c : values) for (JsonNode r : c.path("regions"))
            if (selected(region).equals(Json.text(r, "code"))) found = r.path("local_areas");
        setOptions(area, found, preserve);
    }

    @Override void save() {
        ObjectNode body = values();
        // Last name, postal code, landmark and local area are optional.
        for (String key : List.of("first_name", "phone", "address", "city", "country_code", "region_code")) {
            if (Json.text(body, key).isBlank()) {
                message(ui("completeTheRecipientPhoneStreetCityCountryAndStateRegion")); return;
            }
        }
        if (!new OrderRecord.Contact("", Json.text(body, "phone")).smsAllowed(false)) {
            message(ui("enterAValidRecipientPhoneNumber")); return;
        }
        busy(true); message(ui("savingAddress"));
        // Both callbacks check closed first, so nothing touches a form that was closed while the
        // save was running.
        WorkspaceUi.background(message, () -> service.saveAddress(operationId, customer.id(), original, body), result -> {
            if (!closed) { busy(false); baseline(); workspace.changedBack(); }
        }, ex -> {
            if (!closed) { busy(false); workspace.changed(); error(ex);
                // When the outcome is unknown, block a second save that could duplicate the address.
                if (!(ex instanceof IllegalArgumentException)
                        && !(ex instanceof OperationException operation && operation.definitive())) {
                    save.setEnabled(false);
                    // message.getText() is read after error(ex) has run, so the combined line
                    // repeats whatever that call left in the message area.
                    message(ui("failureUncertain",
                            Map.of("value1", message.getText(), "value2",
                                    ui("theSaveMayHaveCompletedReturnToAddressesAndRefresh"))));
                } }
        });
    }

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
