/*
 * Provides a JSON reader that parses decimal numbers as BigDecimal, so values like 0.1 keep their
 * exact digits instead of becoming binary doubles.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;

/** Shared JSON mapper that reads floating-point numbers as BigDecimal. */
public final class LocalJson {
    /**
     * copy() leaves Json.MAPPER's own settings untouched.
     */
    static final ObjectMapper MAPPER = Json.MAPPER.copy()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private LocalJson() {}

    public static JsonNode read(String value) throws IOException {
        return MAPPER.readTree(value);
    }

}
