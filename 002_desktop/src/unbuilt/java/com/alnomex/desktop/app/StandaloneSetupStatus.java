/*
 * Parses a store's stored setup status and checks that it agrees with the store's operating model.
 */
package com.alnomex.desktop.app;

import java.util.Locale;

/**
 * Explicit local setup state for each Standalone store.
 */
public enum StandaloneSetupStatus {
    NOT_REQUIRED,
    PENDING,
    COMPLETE;

    /**
     * Blank input is accepted only for CLOUD, as NOT_REQUIRED; other text is trimmed and
     * upper-cased, so " pending " parses as PENDING. CLOUD must then be NOT_REQUIRED, and
     * STANDALONE must not be; unknown text throws, keeping the parse error as its cause.
     */
    public static StandaloneSetupStatus fromStoreValue(String raw,
                                                       OperatingModel model) {
        if (raw == null || raw.isBlank()) {
            if (model == OperatingModel.CLOUD) return NOT_REQUIRED;
            throw new IllegalArgumentException("This Standalone store is missing "
                    + "its setup status. Update the service and try again.");
        }
        StandaloneSetupStatus parsed;
        try {
            parsed = StandaloneSetupStatus.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("This store uses a Standalone "
                    + "setup status this app version does not understand.", invalid);
        }
        if (model == OperatingModel.CLOUD && parsed != NOT_REQUIRED) {
            throw new IllegalArgumentException("A Cloud store cannot have "
                    + "Standalone setup in progress.");
        }
        if (model == OperatingModel.STANDALONE && parsed == NOT_REQUIRED) {
            throw new IllegalArgumentException("This Standalone store has "
                    + "an invalid setup status.");
        }
        return parsed;
    }
}
