package com.alnomex.desktop.app;

import java.util.Locale;

/** How a store runs: against the cloud service, or Standalone on this site's own data. */
public enum OperatingModel {
    CLOUD, STANDALONE;

    /**
     * Parses the stored name, ignoring case and surrounding spaces. A store that names no model
     * predates the choice and runs in the cloud.
     */
    public static OperatingModel fromStoreValue(String value) {
        if (value == null || value.isBlank()) return CLOUD;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("This store uses an operating model this app version does not understand.", unknown);
        }
    }
}
