/*
 * Finishes moving a downloaded store into offline use. complete first verifies the signed grant
 * against this workspace and device. Then, inside one database.transaction call, it checks the
 * prepared workspace and TO_OFFLINE transfer against the grant, stores the grant and provisions
 * the operator. It ends by marking the workspace READY and the transfer COMPLETE. Repeating the
 * call with the same grant after success returns the store profile without writing again.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.identity.LocalPassword;
import com.alnomex.desktop.operatingmode.licensing.OfflineGrantVerifier;
import com.alnomex.desktop.shared.error.OperationException;

import java.time.Clock;

public final class LocalActivation {
	private final StoreDatabase database;
	private final WorkspaceKey workspace;
	private final String deviceId;
	private final OfflineGrantVerifier verifier;
	private final Clock clock;

	public LocalActivation(StoreDatabase database, WorkspaceKey workspace, String deviceId,
			OfflineGrantVerifier verifier, Clock clock) {
		this.database = database;
		this.workspace = workspace;
		this.deviceId = deviceId;
		this.verifier = verifier;
		this.clock = clock;
	}

	public StoreProfile complete(String transferId, String signedGrant, LocalOperators.Operator operator,
			LocalPassword.Verifier password) throws Exception {
		OfflineGrantVerifier.Grant grant = verifier.verify(signedGrant, workspace, deviceId);
		// The grant must name this operator and carry a baseline. It must also be issued no more
		// than 300 seconds ahead of the local clock and still be valid now.
		if (!workspace.actorId().equals(operator.actorId()) || grant.baselineId().isEmpty()
				|| grant.issuedAt().isAfter(clock.instant().plusSeconds(300))
				|| !clock.instant().isBefore(grant.validUntil()))
			throw invalid("The activation confirmation does not match this operator or prepared store.");
		return database.transaction(c -> {
			ObjectNode local = LocalRows.one(c, "SELECT * FROM desktop.workspace WHERE id=1");
			if (local == null || !workspace.environment().equals(local.path("environment").asText())
					|| !workspace.storeId().equals(local.path("store_id").asText()))
				throw invalid("The prepared database belongs to a different store.");
			ObjectNode transfer = LocalRows.one(c, "SELECT * FROM desktop.transfer WHERE transfer_id=? AND direction='TO_OFFLINE'",
					transferId);
			// The grant's manifest hash and baseline id tie the server's confirmation to exactly
			// this downloaded transfer and prepared baseline.
			if (transfer == null || !grant.manifestHash().equals(transfer.path("manifest_hash").asText())
					|| !grant.baselineId().equals(local.path("baseline_id").asText()))
				throw invalid("The downloaded store does not match the server's activation confirmation.");
			// When the workspace is already READY, only a replay of the same saved grant on a
			// completed transfer is accepted, so a second activation cannot replace the first.
			if ("READY".equals(local.path("lifecycle").asText())) {
				ObjectNode saved = LocalRows.one(c, "SELECT signed_grant FROM desktop.operator_grant WHERE actor_id=?",
						workspace.actorId());
				if (!"COMPLETE".equals(transfer.path("state").asText()) || saved == null
						|| !signedGrant.equals(saved.path("signed_grant").asText()))
					throw invalid("This store is already activated with a different confirmation.");
				return LocalStoreProfile.read(c, workspace.storeId());
			}
			if (!"PREPARING".equals(local.path("lifecycle").asText())
					|| !"VERIFIED".equals(transfer.path("state").asText()))
				throw invalid("Finish verifying the downloaded store before opening it Offline.");
			// The password is required only on first activation; the READY replay path above never
			// reads it.
			if (password == null)
				throw invalid("Set the local password before finishing setup.");
			LocalPreparation.verify(c, workspace);
			// The profile is read before the writes below.
			StoreProfile store = LocalStoreProfile.read(c, workspace.storeId());
			LocalRows.execute(c, "INSERT INTO desktop.operator_grant(actor_id,display_name,certificate_id,signed_grant,valid_until) VALUES (?,?,?,?,?)",
					workspace.actorId(), operator.displayName(), grant.certificateId(), signedGrant, grant.validUntil());
			LocalOperators.provision(c, operator, password, clock.instant());
			// The workspace takes the grant's epoch and certificate, which LocalAuthority later
			// compares against the saved grant.
			LocalRows.execute(c, "UPDATE desktop.workspace SET lifecycle='READY',ownership_epoch=?,certificate_id=?,last_observed_at=?,updated_at=? WHERE id=1",
					grant.epoch(), grant.certificateId(), clock.instant(), clock.instant());
			LocalRows.execute(c, "UPDATE desktop.transfer SET state='COMPLETE',ownership_epoch=?,updated_at=? WHERE transfer_id=?",
					grant.epoch(), clock.instant(), transferId);
			return store;
		});
	}

	private static OperationException invalid(String message) {
		return new OperationException(OperationException.Reason.INVALID, message);
	}
}
