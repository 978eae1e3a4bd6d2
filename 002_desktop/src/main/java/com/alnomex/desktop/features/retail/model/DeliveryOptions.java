/*
 * Builds the list of delivery options a customer at the given address may pick. For each active
 * service it first walks the configured area rates, keeping those whose country, region and area
 * codes match the address or are left blank, and then walks the nested countries, regions and
 * local areas for an exact code match. Both passes produce provider nodes with the camel-case
 * pricing keys that DeliveryChargeCalculator reads. Only the first pass adds config_id,
 * configuration_id, area details and the copied rate.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

/// Lists the configured delivery services and local-area rates that are eligible for an address.
public final class DeliveryOptions {
    private DeliveryOptions() {}

    public static ArrayNode forAddress(JsonNode services, JsonNode address) {
        var options = Json.MAPPER.createArrayNode();
        for (var service : services) {
            // A service without an active field counts as active; only an explicit false or other
            // text excludes it.
            if (service.has("active") && !active(service.path("active"))) continue;
            var eligibilities = service.path("custom_shipping_configs");
            // Rates are read from custom_shipping_configs, or from custom_shipping when the first
            // key is not an array.
            if (!eligibilities.isArray()) eligibilities = service.path("custom_shipping");
            for (var eligibility : eligibilities) {
                if (eligibility.has("active") && !active(eligibility.path("active"))) continue;
                // The rule's area_code is compared with the address's local_area_code, since the
                // two sides use different keys.
                if (!matches(eligibility, "country_code", address, "country_code")
                        || !matches(eligibility, "region_code", address, "region_code")
                        || !matches(eligibility, "area_code", address, "local_area_code")) continue;
                var option = provider(service, eligibility);
                // The configuration id is written under both config_id and configuration_id.
                option.set("config_id", eligibility.path("id"));
                option.set("configuration_id", eligibility.path("id"));
                option.put("service_name", service.path("name").asText("Delivery service"));
                option.put("area_title", eligibility.path("title").asText());
                option.put("coverage", eligibility.path("coverage").asText());
                // The whole rate row is deep-copied, so changes to the option do not reach the
                // source services.
                option.set("rate", eligibility.deepCopy());
                option.put("name", service.path("name").asText() + " \u00b7 "
                        + eligibility.path("title").asText());
                options.add(option);
            }
            // Without an address the nested local-area pass is skipped; rules with all codes blank
            // still matched above.
            if (address == null) continue;
            for (var country : service.path("countries")) {
                if (!country.path("code").asText().equals(address.path("country_code").asText())) continue;
                for (var region : country.path("regions")) {
                    if (!region.path("code").asText().equals(address.path("region_code").asText())) continue;
                    for (var area : region.path("local_areas")) {
                        if (area.path("code").asText().equals(address.path("local_area_code").asText())) {
                            // These options carry no config_id or rate, only the service fields
                            // and the area's pricing.
                            options.add(provider(service, area));
                        }
                    }
                }
            }
        }
        return options;
    }

    /**
     * Accepts a JSON boolean or the text "ACTIVE" or "TRUE" in any letter case; anything else is
     * inactive.
     */
    private static boolean active(JsonNode value) {
        return value.isBoolean() ? value.asBoolean()
                : "ACTIVE".equalsIgnoreCase(value.asText()) || "TRUE".equalsIgnoreCase(value.asText());
    }

    private static boolean matches(JsonNode eligibility, String ruleField, JsonNode address,
                                   String addressField) {
        var requiredCode = Json.text(eligibility, ruleField);
        // A blank required code matches any address, even a null one; a non-blank code needs an
        // address with the same code.
        return requiredCode.isBlank()
                || address != null && requiredCode.equals(Json.text(address, addressField));
    }

    /**
     * Values are inserted by reference, not copied, so these fields share nodes with the input
     * services.
     */
    private static ObjectNode provider(JsonNode service, JsonNode area) {
        var option = Json.MAPPER.createObjectNode();
        option.set("id", service.path("id"));
        option.set("name", service.path("name"));
        if (service.hasNonNull("info")) option.set("info", service.path("info"));
        for (var mapping : new String[][]{
                {"base_cost", "cost"}, {"handling_cost", "handlingCost"},
                {"handling_cost_metric", "handlingCostMetric"}, {"cost_per_metric", "costPerMetric"},
                {"cost_metric", "costMetric"}, {"duration_min", "durationMin"},
                {"duration_max", "durationMax"}, {"duration_metric", "durationMetric"},
                {"free_shipping", "free_shipping"}, {"allows_pod", "allows_pod"}
        }) {
            if (area.hasNonNull(mapping[0])) option.set(mapping[1], area.path(mapping[0]));
        }
        return option;
    }
}
