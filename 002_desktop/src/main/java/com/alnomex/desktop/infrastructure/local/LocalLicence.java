/*
 * Checks that the signed offline grant stored for the workspace's operator matches this device,
 * the workspace row and the completed transfer that activated the store. It also swaps in a
 * renewed grant that keeps the same ownership. status runs that check in its own transaction.
 * replace verifies the new grant first, then in one transaction repeats the check, confirms the
 * stored grant is still the one the caller saw, and writes the new grant. Every rejection is a
 * FORBIDDEN OperationException.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.operatingmode.licensing.OfflineGrantVerifier;
import com.alnomex.desktop.shared.error.OperationException;

import java.sql.Connection;
import java.time.Clock;
import java.time.Instant;

/** Verifies stored licence bytes against this device and the local store. */
public final class LocalLicence {
    private final StoreDatabase database;
    private final WorkspaceKey workspace;
    private final String device;
    private final OfflineGrantVerifier verifier;
    private final Clock clock;

    public record Status(StoreProfile store, String loginName, String operator,
                         OfflineGrantVerifier.Grant grant, String signedGrant) {}

    public LocalLicence(StoreDatabase database, WorkspaceKey workspace, String device,
                        OfflineGrantVerifier verifier, Clock clock) {
        this.database = database;
        this.workspace = workspace;
        this.device = device;
        this.verifier = verifier;
        this.clock = clock;
    }

    public Status status() throws Exception {
        return database.transaction(this::read);
    }

    private Status read(Connection connection) throws Exception {
        // Before any grant is examined, the workspace row must exist, match this key's environment
        // and store ID, and have lifecycle READY.
        ObjectNode local = LocalRows.one(connection, "SELECT * FROM desktop.workspace WHERE id=1");
        if (local == null || !workspace.environment().equals(local.path("environment").asText())
                || !workspace.storeId().equals(local.path("store_id").asText())
                || !"READY".equals(local.path("lifecycle").asText())) {
            throw denied("Resolve the store's setup or transfer before validating its licence.");
        }
        ObjectNode operator = LocalRows.one(connection,
                "SELECT o.login_name,o.display_name,g.signed_grant FROM desktop.local_operator o"
                        + " JOIN desktop.operator_grant g ON g.actor_id=o.actor_id WHERE o.actor_id=?",
                workspace.actorId());
        if (operator == null) throw denied("This operator has not been provisioned on this computer.");
        String signed = operator.path("signed_grant").asText();
        OfflineGrantVerifier.Grant grant = verifier.verify(signed, workspace, device);
        // Epoch, certificate ID and baseline ID must equal the workspace row, so a grant for
        // another ownership period fails even when its signature verifies.
        if (grant.epoch() != local.path("ownership_epoch").asLong()
                || !grant.certificateId().equals(local.path("certificate_id").asText())
                || !grant.baselineId().equals(local.path("baseline_id").asText())) {
            throw denied("The saved licence and store ownership differ. Your local data has been kept.");
        }
        // The baseline ID names a TO_OFFLINE transfer, which must be COMPLETE and carry the
        // grant's manifest hash.
        ObjectNode transfer = LocalRows.one(connection,
                "SELECT manifest_hash FROM desktop.transfer WHERE transfer_id=? AND direction='TO_OFFLINE'"
                        + " AND state='COMPLETE'", grant.baselineId());
        if (transfer == null || !grant.manifestHash().equals(transfer.path("manifest_hash").asText())) {
            throw denied("The saved licence does not match this store's original activation.");
        }
        return new Status(LocalStoreProfile.read(connection, workspace.storeId()),
                operator.path("login_name").asText(), operator.path("display_name").asText(),
                grant, signed);
    }

    public Instant replace(Status expected, String signed, OfflineGrantVerifier currentIssuers)
            throws Exception {
        // Verification and comparison run before the transaction opens, so a mismatching response
        // writes nothing.
        OfflineGrantVerifier.Grant renewed = currentIssuers.verify(signed, workspace, device);
        OfflineGrantVerifier.Grant previous = expected.grant();
        Instant now = clock.instant();
        // The renewal must keep epoch, baseline, manifest hash and entitlement kind. It may not be
        // issued earlier than the old grant or more than 300 seconds ahead of this clock, and it
        // must still be valid now: issued four minutes ahead passes, six minutes ahead fails.
        if (renewed.epoch() != previous.epoch() || !renewed.baselineId().equals(previous.baselineId())
                || !renewed.manifestHash().equals(previous.manifestHash())
                || !renewed.entitlementKind().equals(previous.entitlementKind())
                || renewed.issuedAt().isBefore(previous.issuedAt())
                || renewed.issuedAt().isAfter(now.plusSeconds(300)) || !now.isBefore(renewed.validUntil())) {
            throw denied("The validation response does not match this Offline store. Its original licence and data have been kept.");
        }
        return database.transaction(connection -> {
            Status current = read(connection);
            // If another renewal changed the stored signed grant since expected was read, this one
            // stops instead of overwriting it.
            if (!current.signedGrant().equals(expected.signedGrant())) {
                throw denied("The saved licence changed while validating. Open the licence page again.");
            }
            ObjectNode local = LocalRows.one(connection,
                    "SELECT last_observed_at FROM desktop.workspace WHERE id=1");
            String observed = local.path("last_observed_at").asText("");
            // A stored observation time more than 300 seconds after now blocks the write; a
            // missing or blank value skips this check.
            if (!observed.isBlank() && Instant.parse(observed).isAfter(now.plusSeconds(300))) {
                throw denied("Correct this computer's date and time before finishing licence validation.");
            }
            // Both rows take the renewed certificate ID in one transaction, because read compares
            // the grant's certificate ID with the workspace row.
            LocalRows.execute(connection,
                    "UPDATE desktop.operator_grant SET certificate_id=?,signed_grant=?,valid_until=? WHERE actor_id=?",
                    renewed.certificateId(), signed, renewed.validUntil(), workspace.actorId());
            LocalRows.execute(connection,
                    "UPDATE desktop.workspace SET certificate_id=?,last_observed_at=?,updated_at=? WHERE id=1",
                    renewed.certificateId(), now, now);
            return renewed.validUntil();
        });
    }

    private static OperationException denied(String message) {
        return new OperationException(OperationException.Reason.FORBIDDEN, message);
    }
}
