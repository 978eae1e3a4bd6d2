/*
 * Null-tolerant readers for untyped Jackson trees that share one ObjectMapper. number gives null
 * for absent or non-numeric values, and text gives the fallback for absent, null, container or
 * blank values.
 */
package com.alnomex.desktop.shared.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;

/** Shared read-only helpers for untyped JSON responses. */
public final class Json {
    public static final ObjectMapper MAPPER = new ObjectMapper();
    private Json() {}

    public static BigDecimal number(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) return null;
        // Any node whose text parses is accepted, so the string "12.50" keeps its scale as 12.50.
        try { return new BigDecimal(node.asText()); } catch (NumberFormatException ignored) { return null; }
    }

    public static String text(JsonNode node, String key) { return text(node, key, ""); }

    public static String text(JsonNode node, String key, String fallback) {
        JsonNode value = node == null ? null : node.path(key);
        String text = value != null && value.isValueNode() && !value.isNull() ? value.asText() : "";
        return text.isBlank() ? fallback : text;
    }
}
