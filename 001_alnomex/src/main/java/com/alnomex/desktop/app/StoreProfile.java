/*
 * Record holding one store's details, including how it operates and the state of its standalone
 * setup. The compact constructor throws NullPointerException for a null operating model or setup
 * status, and rejects a standalone store whose status is NOT_REQUIRED. The eight-argument
 * constructor builds a cloud store that needs no setup.
 */
package com.alnomex.desktop.app;

import java.util.Objects;

public record StoreProfile(
        String id,
        String name,
        String currency,
        String domain,
        String type,
        String logo,
        String contractType,
        String countryCode,
        OperatingModel operatingModel,
        StandaloneSetupStatus standaloneSetupStatus
) {
    public StoreProfile {
        operatingModel = Objects.requireNonNull(operatingModel, "operating model");
        standaloneSetupStatus = Objects.requireNonNull(standaloneSetupStatus, "Standalone setup status");
        // A standalone store must report a real setup status, so NOT_REQUIRED is refused only for
        // that model.
        if (operatingModel == OperatingModel.STANDALONE
                && standaloneSetupStatus == StandaloneSetupStatus.NOT_REQUIRED) {
            throw new IllegalArgumentException("A Standalone store must report its setup status.");
        }
    }

    public StoreProfile(
            String id,
            String name,
            String currency,
            String domain,
            String type,
            String logo,
            String contractType,
            String countryCode
    ) {
        this(id, name, currency, domain, type, logo, contractType, countryCode,
                OperatingModel.CLOUD, StandaloneSetupStatus.NOT_REQUIRED);
    }
}
