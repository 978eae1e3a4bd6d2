/*
 * Validated connection profile at schema version 3. Every construction checks the schema, a
 * revision of at least 1, non-nil ids, that the deployment matches the target, and the timestamp
 * order, throwing IllegalArgumentException or NullPointerException on failure.
 */
package com.alnomex.desktop.connection.config;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record ConnectionProfile(
    int schemaVersion,
    UUID terminalId,
    long revision,
    ConnectionTarget target,
    Instant createdAt,
    Instant updatedAt,
    UUID operationId,
    ConnectionDeployment deployment
) {
    public static final int SCHEMA_VERSION = 3;

    /**
     * Derives the deployment from the target: a cloud target gets CLOUD and any other gets LAN,
     * never STANDALONE.
     */
    public ConnectionProfile(
        int schemaVersion,
        UUID terminalId,
        long revision,
        ConnectionTarget target,
        Instant createdAt,
        Instant updatedAt,
        UUID operationId
    ) {
        this(schemaVersion, terminalId, revision, target, createdAt, updatedAt, operationId,
            ConnectionDeployment.staffSelection(target));
    }

    public ConnectionProfile(
        int schemaVersion,
        UUID terminalId,
        long revision,
        ConnectionTarget target,
        Instant createdAt,
        Instant updatedAt,
        UUID operationId,
        ConnectionDeployment deployment
    ) {
        // A revision of 0 is rejected, so stored profiles start at 1; ConnectionAdministration
        // uses 0 to mean that no profile exists yet.
        if (schemaVersion != SCHEMA_VERSION || revision < 1) {
            throw new IllegalArgumentException("Unsupported or invalid connection profile.");
        }
        requireId(terminalId);
        requireId(operationId);
        Objects.requireNonNull(target, "Connection target is required.");
        // requireTarget needs CLOUD and a cloud target to go together, and needs a STANDALONE
        // target to be on this computer.
        Objects.requireNonNull(deployment, "Installation deployment is required.")
            .requireTarget(target);
        Objects.requireNonNull(createdAt, "Creation time is required.");
        Objects.requireNonNull(updatedAt, "Update time is required.");
        // Equal creation and update times are allowed; only an update before creation fails.
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("Invalid connection timestamps.");
        }
        this.schemaVersion = schemaVersion;
        this.terminalId = terminalId;
        this.revision = revision;
        this.target = target;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.operationId = operationId;
        this.deployment = deployment;
    }

    /** Follows the deployment's rule for merchant switches. */
    public boolean merchantSwitchAllowed() {
        return deployment.merchantSwitchAllowed();
    }

    static void requireId(UUID value) {
        // Rejects both null and the nil UUID.
        if (value == null || value.equals(new UUID(0, 0))) {
            throw new IllegalArgumentException("A nonempty stable identity is required.");
        }
    }
}
