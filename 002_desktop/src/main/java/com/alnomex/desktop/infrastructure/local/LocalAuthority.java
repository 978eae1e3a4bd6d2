/*
 * Gates each protected local operation on the single workspace row and this actor's saved grant.
 * authorize checks store, environment and lifecycle, then that the grant verifies and matches the
 * saved epoch and certificate. It also checks clock skew, expiry and the caller's role predicate,
 * and then refreshes the last-observed time at most once a minute. close sets a flag that makes
 * later calls refuse, and calls already running refuse before that write.
 */
package com.alnomex.desktop.infrastructure.local;

import com.alnomex.desktop.app.OwnershipState;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.operatingmode.licensing.OfflineGrantVerifier;
import com.alnomex.desktop.shared.error.OperationException;

import java.sql.Connection;
import java.time.Clock;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** Revalidates local ownership and role before a protected operation. */
public final class LocalAuthority implements AutoCloseable {
	private final WorkspaceKey workspace;
	private final String deviceId;
	private final OfflineGrantVerifier verifier;
	private final Clock clock;

	public record Authorized(AccessPolicy access, OwnershipState ownership, java.time.Instant validUntil,
			String certificateId) {
	}

	private final AtomicBoolean closed = new AtomicBoolean();

	public LocalAuthority(WorkspaceKey workspace, String deviceId, OfflineGrantVerifier verifier, Clock clock) {
		this.workspace = Objects.requireNonNull(workspace);
		this.deviceId = Objects.requireNonNull(deviceId);
		this.verifier = Objects.requireNonNull(verifier);
		this.clock = Objects.requireNonNull(clock);
	}

	public WorkspaceKey workspace() {
		return workspace;
	}

	/**
	 * Runs authorize and returns only the access policy.
	 */
	public AccessPolicy require(Connection c, java.util.function.Predicate<AccessPolicy> allowed, boolean mutating)
			throws Exception {
		return authorize(c, allowed, mutating).access();
	}

	public Authorized authorize(Connection c, java.util.function.Predicate<AccessPolicy> allowed, boolean mutating)
			throws Exception {
		if (closed.get())
			throw denied("This local workspace has closed.");
		try (var s = c.prepareStatement("SELECT w.environment,w.store_id,w.lifecycle,w.ownership_epoch,w.certificate_id,"
				+ "w.last_observed_at,g.signed_grant FROM desktop.workspace w "
				+ "LEFT JOIN desktop.operator_grant g ON g.actor_id=? WHERE w.id=1")) {
			s.setString(1, workspace.actorId());
			try (var r = s.executeQuery()) {
				if (!r.next() || !workspace.environment().equals(r.getString(1))
						|| !workspace.storeId().equals(r.getString(2)))
					throw denied("The local workspace does not belong to this store.");
				String lifecycle = r.getString(3);
				// READY allows everything and TRANSFER_FROZEN allows only reads, so mutating=true
				// there is denied. Any other lifecycle is denied.
				if (!"READY".equals(lifecycle) && (!"TRANSFER_FROZEN".equals(lifecycle) || mutating))
					throw denied("This store is not ready for local changes. Finish setup or resolve its transfer first.");
				// Reads during TRANSFER_FROZEN report COMMITTING_CLOUD ownership.
				OwnershipState ownership = "READY".equals(lifecycle) ? OwnershipState.OFFLINE_OWNED
						: OwnershipState.COMMITTING_CLOUD;
				OfflineGrantVerifier.Grant grant = verifier.verify(r.getString(7), workspace, deviceId);
				// The grant must agree with the epoch and certificate that activation stored on
				// the workspace row.
				if (grant.epoch() != r.getLong(4) || !grant.certificateId().equals(r.getString(5)))
					throw denied("The saved licence and store ownership differ. Validate the store before continuing.");
				java.time.Instant now = clock.instant();
				OffsetDateTime observed = r.getObject(6, OffsetDateTime.class);
				// A grant issued, or a last-observed time recorded, more than 300 seconds ahead of
				// now means the local clock is behind what this store has already seen.
				if (grant.issuedAt().isAfter(now.plusSeconds(300))
						|| observed != null && observed.toInstant().isAfter(now.plusSeconds(300)))
					throw denied("Check this computer's date and time, then validate the local licence if needed.");
				if (!now.isBefore(grant.validUntil()))
					throw denied("The local licence needs its scheduled online validation. Your saved data has been kept.");
				AccessPolicy access = new AccessPolicy(grant.access());
				if (!allowed.test(access))
					throw denied("Your store role does not permit this action.");
				// Checked again so that a close during the checks above stops the write below.
				if (closed.get())
					throw denied("This local workspace has closed.");
				// The write is throttled. If observed is 10:00:00, a check at 10:00:45 skips the
				// write and one at 10:01:01 makes it. The time is stored with a UTC offset.
				if (observed == null || now.isAfter(observed.toInstant().plusSeconds(60))) {
					try (var update = c.prepareStatement("UPDATE desktop.workspace SET last_observed_at=? WHERE id=1")) {
						update.setObject(1, now.atOffset(java.time.ZoneOffset.UTC));
						update.executeUpdate();
					}
				}
				return new Authorized(access, ownership, grant.validUntil(), grant.certificateId());
			}
		}
	}

	@Override
	public void close() {
		closed.set(true);
	}

	private static OperationException denied(String message) {
		return new OperationException(OperationException.Reason.FORBIDDEN, message);
	}
}
