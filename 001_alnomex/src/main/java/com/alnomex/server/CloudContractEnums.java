/*
 * Loads named sets of allowed text values once, when the class initialises, and answers membership
 * and listing queries against them. contains and values throw IllegalArgumentException for an
 * unknown domain, so a wrong domain name fails loudly instead of rejecting every value. optional
 * turns a request field into a checked value or an empty string. Any problem with the resource
 * fails class initialisation with IllegalStateException.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Enum domains loaded from the bundled cloud-enums.json resource. */
final class CloudContractEnums {
    private static final Map<String, Set<String>> DOMAINS = load();

    private CloudContractEnums() { }

    static boolean contains(String domain, String value) {
        Set<String> values = DOMAINS.get(domain);
        if (values == null) throw new IllegalArgumentException(
                "Unknown Cloud enum contract: " + domain);
        return values.contains(value);
    }

    static List<String> values(String domain) {
        Set<String> values = DOMAINS.get(domain);
        if (values == null) throw new IllegalArgumentException(
                "Unknown Cloud enum contract: " + domain);
        // Values come back in resource-file order as a copy the caller cannot use to change the
        // loaded set.
        return List.copyOf(values);
    }

    static String optional(JsonNode body, String field, String domain) throws ApiFailure {
        JsonNode value = body.path(field);
        // An empty string stands for absent; a present value must be text in the domain, so
        // numbers or booleans get 400.
        if (value.isMissingNode() || value.isNull()) return "";
        if (value.isTextual() && contains(domain, value.textValue())) return value.textValue();
        throw new ApiFailure(400, "Choose a valid " + field + '.');
    }

    private static Map<String, Set<String>> load() {
        try (InputStream stream = CloudContractEnums.class.getResourceAsStream(
                "/reference/cloud-enums.json")) {
            if (stream == null) throw new IllegalStateException("Missing Cloud enum contracts.");
            JsonNode document = new ObjectMapper().readTree(stream);
            // The resource must declare format 1 and hold an enums array.
            if (document.path("format").asInt() != 1 || !document.path("enums").isArray())
                throw new IllegalStateException("Invalid Cloud enum contracts.");
            LinkedHashMap<String, Set<String>> result = new LinkedHashMap<>();
            for (JsonNode definition: document.path("enums")) {
                String key = definition.path("key").asText();
                LinkedHashSet<String> values = new LinkedHashSet<>();
                if (key.isBlank() || !definition.path("values").isArray())
                    throw new IllegalStateException("Invalid enum domain.");
                // A value is refused if it is not text, is blank, or repeats within its domain; an
                // empty domain or a repeated key is also refused.
                for (JsonNode value: definition.path("values"))
                    if (!value.isTextual() || value.textValue().isBlank()
                            || !values.add(value.textValue()))
                        throw new IllegalStateException("Invalid enum value.");
                if (values.isEmpty() || result.put(key, Collections.unmodifiableSet(values)) != null)
                    throw new IllegalStateException("Invalid enum domain.");
            }
            return Map.copyOf(result);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load Cloud enum contracts.", failure);
        }
    }

}
