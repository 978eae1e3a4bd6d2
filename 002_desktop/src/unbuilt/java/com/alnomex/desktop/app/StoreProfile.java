/*
 * Record holding a store's identity, currency, contract and location fields together with its
 * operating model. Its compact constructor enforces a pairing between the operating model and the
 * Standalone setup status.
 */
package com.alnomex.desktop.app;

import java.util.Objects;

/** Business identity and contract data of a store, with its operating model. */
public record StoreProfile(String id, String name, String currency, String domain,
                           String type, String logo, String contractType, String countryCode,
                           OperatingModel operatingModel, StandaloneSetupStatus standaloneSetupStatus) {
    /**
     * A null model or status fails with a NullPointerException naming the field. CLOUD requires
     * NOT_REQUIRED, and STANDALONE requires any other status, so (STANDALONE, NOT_REQUIRED)
     * throws; any other model is not checked here.
     */
    public StoreProfile {
        operatingModel = Objects.requireNonNull(operatingModel, "operating model");
        standaloneSetupStatus = Objects.requireNonNull(standaloneSetupStatus, "Standalone setup status");
        if (operatingModel == OperatingModel.CLOUD
                && standaloneSetupStatus != StandaloneSetupStatus.NOT_REQUIRED) {
            throw new IllegalArgumentException("A Cloud store cannot use a Standalone setup status.");
        }
        if (operatingModel == OperatingModel.STANDALONE
                && standaloneSetupStatus == StandaloneSetupStatus.NOT_REQUIRED) {
            throw new IllegalArgumentException("A Standalone store must report its setup status.");
        }
    }
    /** Creates a Cloud store that needs no Standalone setup. */
    public StoreProfile(String id, String name, String currency, String domain,
                        String type, String logo, String contractType, String countryCode) {
        // The eight-argument form always supplies a valid Cloud pairing, so it never trips the
        // checks above.
        this(id, name, currency, domain, type, logo, contractType, countryCode,
                OperatingModel.CLOUD, StandaloneSetupStatus.NOT_REQUIRED);
    }
}
