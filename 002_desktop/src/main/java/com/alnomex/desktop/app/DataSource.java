package com.alnomex.desktop.app;

import com.alnomex.desktop.operatingmode.UsageMode;

import java.util.Objects;

/**
 * Where a store's data lives. LAN is recognised as a source of the offline
 * mode but is not available yet; {@link #requireAvailable()} rejects it.
 */
public enum DataSource {
    CLOUD,
    EMBEDDED,
    LAN;

    /**
     * Never yields LAN; offline always maps to EMBEDDED.
     */
    public static DataSource forMode(UsageMode mode) {
        return switch (Objects.requireNonNull(mode)) {
            case CLOUD -> CLOUD;
            case OFFLINE -> EMBEDDED;
        };
    }

    public boolean supports(UsageMode mode) {
        return switch (Objects.requireNonNull(mode)) {
            case CLOUD -> this == CLOUD;
            // LAN supports OFFLINE even though requireAvailable rejects it.
            case OFFLINE -> this == EMBEDDED || this == LAN;
        };
    }

    public void requireAvailable() {
        if (this != LAN) return;
        throw new IllegalStateException(
            "Local-network stores are not available yet. Your current store has not changed."
        );
    }

    public void requireCompatible(UsageMode mode) {
        // Availability is checked first, so LAN fails with IllegalStateException before any mode
        // mismatch is reported.
        requireAvailable();
        if (!supports(mode)) {
            throw new IllegalArgumentException("The data source does not match this store's operating mode.");
        }
    }
}
