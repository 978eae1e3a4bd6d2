package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopUpdateRuleTest {
    @TempDir Path directory;

    @Test
    void signedMinimumVersionDecidesWhetherThisBuildMustUpdate() throws Exception {
        DesktopUpdateRule rule = DesktopUpdateRule.read(Json.MAPPER.readTree("{\"minimum_version\":\"2.10\"}"));
        assertTrue(rule.requiresUpdate("2.9.7"));
        assertFalse(rule.requiresUpdate("2.10.0"));
        assertTrue(rule.requiresUpdate("unknown"));
        assertNull(DesktopUpdateRule.read(Json.MAPPER.readTree("{}")));
        assertThrows(IOException.class, () -> DesktopUpdateRule.read(Json.MAPPER.readTree("{\"minimum_version\":\"2.x\"}")));
    }

    @Test
    void keptRuleStillAppliesToASignInWithoutOne() {
        Path file = directory.resolve("desktop-update-policies.properties");
        DesktopUpdatePolicyCache cache = new DesktopUpdatePolicyCache(file);
        long signIn = cache.invalidate();
        assertEquals("3.1", cache.resolve("cloud", new DesktopUpdateRule("3.1"), signIn).minimumVersion());
        // A rule that arrives after a sign-out is used for that answer but not kept.
        cache.resolve("cloud", new DesktopUpdateRule("3.4"), signIn - 1);

        DesktopUpdatePolicyCache restarted = new DesktopUpdatePolicyCache(file);
        assertEquals("3.1", restarted.resolve("cloud", null, restarted.invalidate()).minimumVersion());
        assertNull(restarted.resolve("local:5b2f", null, restarted.epoch()));
    }
}
