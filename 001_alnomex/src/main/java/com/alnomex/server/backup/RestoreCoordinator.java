/*
 * Runs one restore at a time on a single daemon worker thread: restore() saves a QUEUED job and
 * hands it to execute(), which moves it through REQUESTING, DOWNLOADING and the importer's own
 * stages, then reports the result to the cloud. Each stage change goes through the
 * RestoreStateStore before status() can see it, and snapshot, running and reviewPermit are guarded
 * by the coordinator's monitor. A RESTORE admission permit is taken for each job and released when
 * the worker finishes, unless the job ends in REVIEW_REQUIRED. In that case the permit is kept
 * until acknowledgeReview() or close(). On construction, a job left in an active stage is moved to
 * FAILED, or to REVIEW_REQUIRED if it was in CUTOVER.
 */
package com.alnomex.server.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Serialized downloader/importer for one Cloud restore grant at a time. */
public final class RestoreCoordinator implements AutoCloseable {
	/**
	 * Called on the worker thread with the downloaded archive. Each stage it reports is saved
	 * through transition(). The returned manifest must match the job's backupId and this storeId,
	 * or the job fails as INVALID.
	 */
	@FunctionalInterface public interface Importer {
		BackupArchive.Manifest restore(UUID jobId, Path archive, BackupContract.RestoreGrant grant, Progress progress) throws Exception;
	}
	/**
	 * Throws when the stage cannot be saved or the job is no longer current, which lets the
	 * importer stop on a persistence failure.
	 */
	@FunctionalInterface public interface Progress { void stage(RestoreStateStore.Stage stage) throws Exception; }

	/**
	 * When thrown from the import path, its state and code replace the outcome and code that
	 * execute() would otherwise infer; the code is bounded to 80 characters.
	 */
	public static final class RestoreException extends Exception {
		private final BackupContract.RestoreState state;
		private final String code;
		public RestoreException(BackupContract.RestoreState state, String code, String message) { this(state, code, message, null); }
		public RestoreException(BackupContract.RestoreState state, String code, String message, Throwable cause) {
			super(message, cause); this.state = Objects.requireNonNull(state); this.code = BackupContract.bounded(code, "errorCode", 80, false);
		}
		public BackupContract.RestoreState state() { return state; }
		public String code() { return code; }
	}

	private final Path root; private final long storeId; private final UUID serverId, setupOperationId;
	private final BackupCloud cloud; private final Importer importer; private final Clock clock; private final BackupRestoreAdmission admission; private final RestoreStateStore state; private final ExecutorService worker;
	/**
	 * snapshot mirrors the saved state except after terminalInMemory() or a failed save in
	 * review(); running is true from an accepted restore() until the worker's finally block.
	 */
	private RestoreStateStore.Snapshot snapshot; private BackupRestoreAdmission.Permit reviewPermit; private boolean running, closed;

	public RestoreCoordinator(Path hostRoot, long storeId, UUID serverId, UUID setupOperationId, BackupCloud cloud, Importer importer, Clock clock) throws IOException {
		this(hostRoot, storeId, serverId, setupOperationId, cloud, importer, clock, new BackupRestoreAdmission());
	}

	public RestoreCoordinator(Path hostRoot, long storeId, UUID serverId, UUID setupOperationId, BackupCloud cloud, Importer importer, Clock clock, BackupRestoreAdmission admission) throws IOException {
		root = Objects.requireNonNull(hostRoot).toAbsolutePath().normalize();
		if (storeId <= 0) throw new IllegalArgumentException("storeId must be positive.");
		this.storeId = storeId; this.serverId = BackupContract.requireId(serverId, "serverId"); this.setupOperationId = BackupContract.requireId(setupOperationId, "setupOperationId");
		this.cloud = Objects.requireNonNull(cloud); this.importer = Objects.requireNonNull(importer); this.clock = Objects.requireNonNull(clock); this.admission = Objects.requireNonNull(admission);
		state = new RestoreStateStore(root); snapshot = state.load(); BackupArtifacts.cleanRestoreOrphans(root);
		worker = Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "alnomex-restore-coordinator"); t.setDaemon(true); return t; });
		var previous = snapshot.currentJob();
		// An active stage means the earlier process stopped mid-job. CUTOVER cannot be assumed to
		// have failed, so it goes to review; every other active stage becomes FAILED with
		// HOST_RESTARTED.
		if (previous != null && active(previous.stage())) {
			var recovered = transitioned(previous, previous.stage() == RestoreStateStore.Stage.CUTOVER ? RestoreStateStore.Stage.REVIEW_REQUIRED : RestoreStateStore.Stage.FAILED,
					previous.stage() == RestoreStateStore.Stage.CUTOVER ? "RESTORE_CUTOVER_INTERRUPTED" : "HOST_RESTARTED");
			snapshot = new RestoreStateStore.Snapshot(1, recovered); state.save(snapshot);
		}
		// A job still awaiting review holds a RESTORE permit, whether it was recovered here or was
		// already waiting, until acknowledgeReview() or close() releases it.
		if (snapshot.currentJob() != null && snapshot.currentJob().stage() == RestoreStateStore.Stage.REVIEW_REQUIRED) reviewPermit = admission.acquire(BackupRestoreAdmission.Operation.RESTORE);
	}

	public synchronized RestoreStateStore.Snapshot status() { return snapshot; }
	public synchronized boolean running() { return running; }

	/** Accepts an ambiguous post-cutover result only after Cloud proves completion. */
	public RestoreStateStore.Snapshot acknowledgeReview() throws Exception {
		RestoreStateStore.Job reviewed;
		synchronized (this) { requireOpen(); reviewed = snapshot.currentJob(); if (reviewed == null || reviewed.stage() != RestoreStateStore.Stage.REVIEW_REQUIRED) throw new IllegalStateException("There is no uncertain restore result to review."); }
		if (reviewed.restoreId() != null) cloud.completeRestore(storeId, new BackupContract.RestoreReport(reviewed.restoreId(), BackupContract.RestoreState.RESTORED, ""));
		synchronized (this) {
			requireOpen();
			var current = snapshot.currentJob();
			if (current == null || !current.jobId().equals(reviewed.jobId()) || current.stage() != RestoreStateStore.Stage.REVIEW_REQUIRED) throw new IllegalStateException("The restore review state changed. Refresh and review it again.");
			var acknowledged = transitioned(current, RestoreStateStore.Stage.RESTORED, "RESTORE_REVIEW_ACKNOWLEDGED");
			var previous = snapshot; snapshot = new RestoreStateStore.Snapshot(1, acknowledged);
			try { state.save(snapshot); } catch (IOException failed) { snapshot = previous; throw new IllegalStateException("The restore review could not be saved.", failed); }
			if (reviewPermit != null) { reviewPermit.close(); reviewPermit = null; }
			return snapshot;
		}
	}

	/** Starts a restore behind a durable local intent. */
	public synchronized RestoreStateStore.Job restore(UUID backupId) throws IOException { return restore(UUID.randomUUID(), backupId); }

	/**
	 * Refuses while a job runs or a review is pending. QUEUED is saved before the job is
	 * scheduled. If the save fails or the executor rejects the task, the old snapshot returns and
	 * the permit is released. Callers follow progress through status().
	 */
	public synchronized RestoreStateStore.Job restore(UUID requestId, UUID backupId) throws IOException {
		requireOpen(); if (running) throw new IOException("A restore is already in progress.");
		if (snapshot.currentJob() != null && snapshot.currentJob().stage() == RestoreStateStore.Stage.REVIEW_REQUIRED) throw new IOException("The previous restore result must be reviewed before another restore can start.");
		var permit = admission.acquire(BackupRestoreAdmission.Operation.RESTORE); long now = clock.millis();
		var job = new RestoreStateStore.Job(BackupContract.requireId(requestId, "requestId"), null, BackupContract.requireId(backupId, "backupId"), RestoreStateStore.Stage.QUEUED, now, now, "");
		var previous = snapshot;
		try { snapshot = new RestoreStateStore.Snapshot(1, job); state.save(snapshot); running = true; worker.execute(() -> execute(job, permit)); return job; }
		catch (IOException | RuntimeException failure) { snapshot = previous; permit.close(); throw failure; }
	}

	private void execute(RestoreStateStore.Job job, BackupRestoreAdmission.Permit permit) {
		// The archive file is named after the job id under root and is deleted in finally,
		// whatever the outcome.
		BackupContract.RestoreGrant grant = null; Path archive = root.resolve("backup/restore/" + job.jobId() + ".sbbak"); boolean cutover = false;
		try {
			transition(job, null, RestoreStateStore.Stage.REQUESTING, "");
			grant = cloud.createRestore(new BackupCloud.RestoreRequest(job.jobId(), job.backupId(), storeId, serverId, setupOperationId, clock.millis()));
			transition(job, grant.restoreId(), RestoreStateStore.Stage.DOWNLOADING, "");
			cloud.download(grant, archive);
			// grantId(job) is re-read for each stage, so the saved restoreId is never cleared.
			var manifest = importer.restore(job.jobId(), archive, grant, stage -> transition(job, grantId(job), stage, ""));
			// cutover is still false here, so a mismatch takes the failure path and is reported
			// with failRestore.
			if (!manifest.backupId().equals(job.backupId()) || manifest.metadata().storeId() != storeId) throw new RestoreException(BackupContract.RestoreState.INVALID, "RESTORE_IDENTITY_MISMATCH", "The backup identity does not match this restore.");
			// From this point on, no failure counts as a plain failure; an uncertain cloud
			// acknowledgement leads to review.
			cutover = true;
			// If either the cloud report or saving RESTORED throws, the job moves to
			// REVIEW_REQUIRED and takes ownership of the permit.
			try { cloud.completeRestore(storeId, new BackupContract.RestoreReport(grant.restoreId(), BackupContract.RestoreState.RESTORED, "")); transition(job, grant.restoreId(), RestoreStateStore.Stage.RESTORED, ""); }
			catch (Exception uncertain) { review(job, grant.restoreId(), "RESTORE_RESULT_UNCERTAIN", permit); }
		} catch (Exception failure) {
			// stage() reads the last saved stage, so if saving DOWNLOADING failed the stage is
			// still REQUESTING and the result is still DOWNLOAD_FAILED. Example: an IOException
			// from the importer while IMPORTING, before cutover, gives IMPORT_FAILED with the code
			// RESTORE_IO_FAILED.
			var outcome = failure instanceof RestoreException known ? known.state() : (stage() == RestoreStateStore.Stage.DOWNLOADING || stage() == RestoreStateStore.Stage.REQUESTING ? BackupContract.RestoreState.DOWNLOAD_FAILED : (cutover ? BackupContract.RestoreState.ROLLED_BACK : BackupContract.RestoreState.IMPORT_FAILED));
			var code = failure instanceof RestoreException known ? known.code() : (outcome == BackupContract.RestoreState.DOWNLOAD_FAILED ? cloudCode(failure) : (failure instanceof IOException ? "RESTORE_IO_FAILED" : "RESTORE_FAILED"));
			// After cutover, or when a RestoreException reports RESTORED, the job is sent to
			// review and completeRestore is tried once more, with errors ignored. The return skips
			// failRestore and the terminal transition.
			if (cutover || outcome == BackupContract.RestoreState.RESTORED) { review(job, grant == null ? null : grant.restoreId(), code.isBlank() ? "RESTORE_RESULT_UNCERTAIN" : code, permit); if (grant != null) try { cloud.completeRestore(storeId, new BackupContract.RestoreReport(grant.restoreId(), BackupContract.RestoreState.RESTORED, "")); } catch (Exception ignored) {} return; }
			// The failure report is best effort; cloud errors do not stop the local terminal
			// stage.
			if (grant != null) try { cloud.failRestore(storeId, new BackupContract.RestoreReport(grant.restoreId(), outcome, code)); } catch (Exception ignored) {}
			var terminal = outcome == BackupContract.RestoreState.ROLLED_BACK ? RestoreStateStore.Stage.ROLLED_BACK : RestoreStateStore.Stage.FAILED;
			// If the terminal stage cannot be saved, status() still shows it. The stored file
			// keeps the older active stage, which the constructor later turns into FAILED.
			try { transition(job, grant == null ? null : grant.restoreId(), terminal, code); } catch (IOException persistenceFailure) { terminalInMemory(job, grant == null ? null : grant.restoreId(), terminal, code); }
		} finally {
			try { Files.deleteIfExists(archive); } catch (IOException ignored) {}
			// review() moves the permit into reviewPermit; in that case it must stay open, so only
			// a permit not handed over is closed here.
			synchronized (this) { if (reviewPermit != permit) permit.close(); }
			// running is cleared last, so a new restore() can start only after cleanup and permit
			// release.
			synchronized (this) { running = false; notifyAll(); }
		}
	}

	/**
	 * Only the current job may change. A null restoreId keeps the stored one. If the save fails,
	 * the old snapshot is put back so memory matches disk.
	 */
	private synchronized void transition(RestoreStateStore.Job initial, UUID restoreId, RestoreStateStore.Stage stage, String error) throws IOException {
		var current = snapshot.currentJob(); if (current == null || !current.jobId().equals(initial.jobId())) throw new IOException("The active restore job changed unexpectedly.");
		var updated = new RestoreStateStore.Job(current.jobId(), restoreId == null ? current.restoreId() : restoreId, current.backupId(), stage, current.createdAt(), clock.millis(), error == null ? "" : error.trim());
		var previous = snapshot; snapshot = new RestoreStateStore.Snapshot(1, updated); try { state.save(snapshot); } catch (IOException failed) { snapshot = previous; throw failed; } notifyAll();
	}

	/**
	 * Save errors are ignored, so REVIEW_REQUIRED and the held permit apply in memory even if the
	 * file still shows an earlier stage.
	 */
	private synchronized void review(RestoreStateStore.Job initial, UUID restoreId, String error, BackupRestoreAdmission.Permit permit) {
		var current = snapshot.currentJob(); if (current == null || !current.jobId().equals(initial.jobId())) return;
		var updated = new RestoreStateStore.Job(current.jobId(), restoreId == null ? current.restoreId() : restoreId, current.backupId(), RestoreStateStore.Stage.REVIEW_REQUIRED, current.createdAt(), clock.millis(), error == null ? "RESTORE_RESULT_UNCERTAIN" : error.trim());
		reviewPermit = permit; snapshot = new RestoreStateStore.Snapshot(1, updated); try { state.save(snapshot); } catch (IOException ignored) {} notifyAll();
	}
	private synchronized void terminalInMemory(RestoreStateStore.Job initial, UUID restoreId, RestoreStateStore.Stage terminal, String error) {
		var current = snapshot.currentJob(); if (current == null || !current.jobId().equals(initial.jobId())) return;
		var updated = new RestoreStateStore.Job(current.jobId(), restoreId == null ? current.restoreId() : restoreId, current.backupId(), terminal, current.createdAt(), clock.millis(), error == null ? "" : error.trim());
		snapshot = new RestoreStateStore.Snapshot(1, updated); notifyAll();
	}
	private synchronized UUID grantId(RestoreStateStore.Job job) { var current = snapshot.currentJob(); return current != null && current.jobId().equals(job.jobId()) ? current.restoreId() : null; }
	/**
	 * Reports FAILED when there is no job, which makes execute() choose the non-download outcomes.
	 */
	private synchronized RestoreStateStore.Stage stage() { return snapshot.currentJob() == null ? RestoreStateStore.Stage.FAILED : snapshot.currentJob().stage(); }
	/**
	 * Uses the system clock, not the injected one, and keeps updatedAt moving forward: with
	 * updatedAt 1000 and a clock reading 900, the result is 1001.
	 */
	private static RestoreStateStore.Job transitioned(RestoreStateStore.Job job, RestoreStateStore.Stage stage, String error) { return new RestoreStateStore.Job(job.jobId(), job.restoreId(), job.backupId(), stage, job.createdAt(), Math.max(job.updatedAt() + 1, System.currentTimeMillis()), error); }
	private static boolean active(RestoreStateStore.Stage stage) { return switch (stage) { case QUEUED, REQUESTING, DOWNLOADING, VERIFYING, IMPORTING, CUTOVER -> true; default -> false; }; }
	/**
	 * Keeps a cloud error code, bounded to 80 characters; any other exception becomes
	 * RESTORE_DOWNLOAD_FAILED.
	 */
	private static String cloudCode(Exception failure) { return failure instanceof BackupCloud.CloudException cloud ? BackupContract.bounded(cloud.code(), "errorCode", 80, false) : "RESTORE_DOWNLOAD_FAILED"; }
	private void requireOpen() throws IOException { if (closed) throw new IOException("The restore coordinator is closed."); }
	/**
	 * Sets closed first so public calls fail, interrupts the worker and waits until it stops,
	 * retrying after interrupts. It then releases any review permit and restores the caller's
	 * interrupt flag.
	 */
	@Override public void close() {
		synchronized (this) { closed = true; } worker.shutdownNow(); boolean interrupted = false;
		while (!worker.isTerminated()) try { worker.awaitTermination(1, TimeUnit.DAYS); } catch (InterruptedException ignored) { interrupted = true; }
		synchronized (this) { if (reviewPermit != null) { reviewPermit.close(); reviewPermit = null; } }
		if (interrupted) Thread.currentThread().interrupt();
	}
}
