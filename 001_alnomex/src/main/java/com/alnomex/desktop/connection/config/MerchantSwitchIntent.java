/*
 * Validates a merchant's request to move a store to Cloud or Standalone, rejecting LAN and any
 * unconfirmed account, store or revision as the record is built. A Standalone intent may start
 * without a target and be bound once through withInstalledTarget, which reruns every check.
 */
package com.alnomex.desktop.connection.config;

import com.alnomex.desktop.app.OperatingModel;

import java.util.Objects;
import java.util.UUID;

/** Merchant switch to Cloud or Standalone; a new Standalone setup may still await its target. */
public record MerchantSwitchIntent(
        UUID operationId,
        long expectedRevision,
        String actorId,
        long storeId,
        ConnectionTarget target,
        ConnectionDeployment deployment) {
    public MerchantSwitchIntent {
        ConnectionProfile.requireId(operationId);
        // Revision must lie in 1 to Long.MAX_VALUE minus one; actorId must be 1 to 19 digits with
        // no leading zero, so "42" passes and "042" fails.
        if (expectedRevision < 1 || expectedRevision == Long.MAX_VALUE
                || storeId < 1 || actorId == null || !actorId.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("A confirmed account, store and revision are required.");
        }
        // Nineteen digits can exceed Long.MAX_VALUE: "9999999999999999999" matches the pattern,
        // but parseLong throws, and that becomes the same error.
        try {
            if (Long.parseLong(actorId) <= 0) throw new IllegalArgumentException("Invalid account.");
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Invalid account.");
        }
        if (deployment == null || deployment == ConnectionDeployment.LAN) {
            throw new IllegalArgumentException("LAN is configured only in Network Center.");
        }
        if (target == null && deployment != ConnectionDeployment.STANDALONE) {
            throw new IllegalArgumentException(
                    "Only new Standalone setup can await its host identity.");
        }
        if (target != null) deployment.requireTarget(target);
        // Only a LOCAL target is compared with storeId; other kinds skip this check.
        if (target != null && target.kind() == ConnectionTarget.ServerKind.LOCAL
                && target.storeId() != storeId) {
            throw new IllegalArgumentException("The installed server belongs to another store.");
        }
    }

    public OperatingModel desiredModel() {
        // LAN never reaches here, so every non-Cloud deployment maps to STANDALONE.
        return deployment == ConnectionDeployment.CLOUD
                ? OperatingModel.CLOUD : OperatingModel.STANDALONE;
    }

    /** Binds the installed destination to an intent that has none yet. */
    public MerchantSwitchIntent withInstalledTarget(ConnectionTarget ready) {
        if (target != null) {
            throw new IllegalStateException("The destination is already bound.");
        }
        // Going through the constructor rechecks the new target, so a LOCAL server for another
        // store is still rejected.
        return new MerchantSwitchIntent(operationId, expectedRevision, actorId, storeId,
                Objects.requireNonNull(ready), deployment);
    }
}
