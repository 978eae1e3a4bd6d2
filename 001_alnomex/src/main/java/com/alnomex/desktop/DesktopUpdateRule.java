package com.alnomex.desktop;

import com.alnomex.desktop.updates.WorkstationUpdateCheck;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/** The oldest Workstation version a signed-in account may keep using. */
record DesktopUpdateRule(String minimumVersion) {
    /** Reads the desktop_updates object of a sign-in; none means no rule applies. */
    static DesktopUpdateRule read(JsonNode policy) throws IOException {
        if (policy == null || !policy.isObject() || !policy.hasNonNull("minimum_version")) return null;
        String minimum = policy.path("minimum_version").asText();
        // Compared once here, so a malformed version is refused before the rule is kept.
        WorkstationUpdateCheck.compare(minimum, minimum);
        return new DesktopUpdateRule(minimum);
    }

    /** A version that cannot be read counts as older than the minimum. */
    boolean requiresUpdate(String version) {
        try {
            return WorkstationUpdateCheck.compare(version, minimumVersion) < 0;
        } catch (IOException unreadable) {
            return true;
        }
    }
}
