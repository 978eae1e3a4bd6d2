/*
 * Setup status of a Store's local Standalone setup, parsed from the service's value with the
 * Store's operating model deciding which values are acceptable.
 */
package com.alnomex.desktop.app;

import java.util.Locale;

public enum StandaloneSetupStatus {
    NOT_REQUIRED, PENDING, COMPLETE;

    /**
     * A blank value means NOT_REQUIRED only for Cloud; other models throw. The value is trimmed
     * and upper-cased, so " pending " gives PENDING, and a Standalone Store reporting NOT_REQUIRED
     * is rejected.
     */
    public static StandaloneSetupStatus fromStoreValue(String value, OperatingModel operatingModel) {
        if (value == null || value.isBlank()) {
            if (operatingModel == OperatingModel.CLOUD) return NOT_REQUIRED;
            throw new IllegalArgumentException("This Standalone store is missing its setup status. "
                    + "Update the service and try again.");
        }
        try {
            StandaloneSetupStatus parsed = valueOf(value.trim().toUpperCase(Locale.ROOT));
            if (operatingModel == OperatingModel.STANDALONE && parsed == NOT_REQUIRED)
                throw new IllegalArgumentException("This Standalone store has an invalid setup status.");
            return parsed;
        } catch (IllegalArgumentException unknown) {
            // valueOf throws the same exception type for unknown names; the model-check error,
            // whose message starts with "This ", passes through, while others are wrapped in the
            // version message.
            if (unknown.getMessage() != null && unknown.getMessage().startsWith("This ")) throw unknown;
            throw new IllegalArgumentException("This store uses a Standalone setup status this app version does not understand.", unknown);
        }
    }
}
