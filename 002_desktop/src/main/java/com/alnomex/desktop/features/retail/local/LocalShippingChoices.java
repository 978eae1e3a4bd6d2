/*
 * Reads the store's active shipping services and their active area configurations from the local
 * database and turns them into JSON options, then resolves a saved selection back into a provider
 * node that can be priced. options queries services for the scope's app id and business code,
 * drops any service without an active configuration, and nests each configuration under
 * custom_shipping_configs. current re-runs options on every call, so a selection only resolves
 * while both its service row and its configuration row are still returned. provider flattens one
 * service and one configuration into the camel-case keys that estimate passes to
 * DeliveryChargeCalculator.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.model.DeliveryChargeCalculator;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Map;

final class LocalShippingChoices {
    private LocalShippingChoices() {}

    static ArrayNode options(Connection connection, LocalAccountScope scope) throws Exception {
        // Services must be active and not soft-deleted, and are ordered by name then id so that
        // the option list keeps a stable order.
        ArrayNode services = LocalRows.query(connection,
                "SELECT * FROM account.shipping_services WHERE app_id=? AND owner_business_code=? "
                        + "AND active=TRUE AND is_deleted='N' ORDER BY name,id",
                scope.appId(), scope.businessCode());
        ArrayNode output = Json.MAPPER.createArrayNode();
        for (JsonNode service : services) {
            // One query runs per service; configurations are scoped to the same app and business
            // code and ordered by title then id.
            ArrayNode configs = LocalRows.query(connection,
                    "SELECT * FROM account.custom_shipping_config WHERE app_id=? AND business_code=? "
                            + "AND service_id=? AND active=TRUE ORDER BY title,id",
                    scope.appId(), scope.businessCode(), service.path("id").asLong());
            // A service with no active configuration is left out, so every option in the output
            // carries at least one area rate.
            if (configs.isEmpty()) {
                continue;
            }
            ObjectNode option = LocalSaleReview.fields(service, "id", "name", "info", "allows_pod", "active",
                    "logo_key", "base_url");
            ArrayNode areaOptions = option.putArray("custom_shipping_configs");
            for (JsonNode config : configs) {
                areaOptions.add(configDto(config));
            }
            output.add(option);
        }
        return output;
    }

    static JsonNode current(Connection connection, LocalAccountScope scope, JsonNode selection) throws Exception {
        // Both id and config_id must be present and non-null, because matching below needs both
        // keys.
        if (!selection.isObject() || !selection.hasNonNull("id") || !selection.hasNonNull("config_id")) {
            throw new IllegalArgumentException("Choose the delivery service again from the prepared Offline options.");
        }
        // Ids are compared as text, so a numeric id 7 in the selection matches a service whose id
        // is 7.
        for (JsonNode service : options(connection, scope)) {
            if (service.path("id").asText().equals(selection.path("id").asText())) {
                for (JsonNode config : service.path("custom_shipping_configs")) {
                    if (config.path("id").asText().equals(selection.path("config_id").asText())) {
                        return provider(service, config);
                    }
                }
            }
        }
        // Reached when the service or configuration has been deactivated or deleted since it was
        // chosen, or never belonged to this scope.
        throw new IllegalArgumentException(
                "This delivery service is no longer available for the store. Review Delivery & extras.");
    }

    /**
     * The display name joins the service name and the configuration title with a middle dot, for
     * example "Courier · Island".
     */
    static ObjectNode provider(JsonNode service, JsonNode config) {
        ObjectNode output = Json.MAPPER.createObjectNode()
                .put("id", service.path("id").asLong())
                .put("config_id", config.path("id").asLong())
                .put("name", Json.text(service, "name") + " \u00b7 " + Json.text(config, "title"));
        if (service.hasNonNull("info")) {
            output.set("info", service.get("info"));
        }
        // Each pair maps a configuration column to the key read by the calculator; null or absent
        // columns are omitted, which the calculator then treats as zero.
        for (String[] field : new String[][]{{"base_cost", "cost"}, {"handling_cost", "handlingCost"},
                {"handling_cost_metric", "handlingCostMetric"}, {"cost_per_metric", "costPerMetric"},
                {"cost_metric", "costMetric"}, {"duration_min", "durationMin"},
                {"duration_max", "durationMax"}, {"duration_metric", "durationMetric"},
                {"free_shipping", "free_shipping"}, {"allows_pod", "allows_pod"}}) {
            if (config.hasNonNull(field[0])) {
                output.set(field[1], config.get(field[0]));
            }
        }
        return output;
    }

    /**
     * The product map's get is the lookup, so a product id missing from the map becomes null and
     * the calculator rejects the estimate.
     */
    static BigDecimal estimate(Sale sale, JsonNode selection, Map<String, JsonNode> products) {
        return DeliveryChargeCalculator.estimate(sale, selection, products::get);
    }

    /**
     * Besides the price columns, the country, region and area codes are kept;
     * DeliveryOptions.matches compares these against an address.
     */
    private static ObjectNode configDto(JsonNode config) {
        return LocalSaleReview.fields(config, "id", "title", "coverage", "active", "free_shipping",
                "allows_pod", "base_cost", "cost_metric", "handling_cost", "handling_cost_metric",
                "cost_per_metric", "duration_min", "duration_max", "duration_metric", "country_code",
                "region_code", "area_code");
    }
}
