/*
 * Checks how a rule read from JSON decides on updates: a version below the minimum must update, an
 * equal one need not, and an unreadable installed version must update. JSON with no minimum gives
 * no rule, and a malformed minimum is refused.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DesktopUpdateRuleTest {
    @Test
    void signedMinimumVersionDecidesWhetherThisBuildMustUpdate() throws Exception {
        DesktopUpdateRule rule = DesktopUpdateRule.read(Json.MAPPER.readTree("{\"minimum_version\":\"2.10\"}"));
        // 2.9.7 sorts above 2.10 as text, so it can only count as lower if the parts are compared
        // as numbers.
        assertTrue(rule.requiresUpdate("2.9.7"));
        assertFalse(rule.requiresUpdate("2.10.0"));
        assertTrue(rule.requiresUpdate("unknown"));
        assertNull(DesktopUpdateRule.read(Json.MAPPER.readTree("{}")));
        assertThrows(IOException.class, () -> DesktopUpdateRule.read(Json.MAPPER.readTree("{\"minimum_version\":\"2.x\"}")));
    }
}
