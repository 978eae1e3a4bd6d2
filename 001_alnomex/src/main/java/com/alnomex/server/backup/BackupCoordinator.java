/*
 * Coordinates one server's backups: a single daemon worker thread runs scheduled and on-demand
 * jobs, and each job moves through dumping, packaging, registering, uploading and confirming
 * before it is recorded as succeeded, failed or awaiting review. Every state change is saved
 * through BackupStateStore, and the in-memory snapshot mirrors the last successful save, guarded
 * by this object's monitor. A job runs only while it holds a BACKUP permit from
 * BackupRestoreAdmission, and a job whose cloud outcome is unknown keeps that permit until
 * reconcile settles it. Construct, then call start before backUpNow; close stops the worker and
 * releases any held permit.
 */
package com.alnomex.server.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Delay applied to the next automatic attempt when a scheduled backUpNow call throws an
 * IOException.
 */
public final class BackupCoordinator implements AutoCloseable {
  private static final Duration RESTORE_COLLISION_DELAY = Duration.ofMinutes(15);

  /**
   * Supplies the database dump and metadata for a job; execute rejects a result whose metadata
   * request id or trigger differs from the queued job.
   */
  @FunctionalInterface
  public interface Source {
    Prepared prepare(UUID requestId, BackupContract.Trigger trigger, long requestedAt)
        throws Exception;
  }

  /**
   * Result of Source.prepare; both parts are required, so a null metadata or dump fails with
   * NullPointerException at construction.
   */
  public record Prepared(BackupContract.Metadata metadata, BackupArchive.DumpWriter dump) {
    public Prepared {
      metadata = Objects.requireNonNull(metadata, "metadata");
      dump = Objects.requireNonNull(dump, "dump");
    }
  }

  private final Path root;
  private final UUID serverId;
  private final BackupStateStore store;
  private final BackupCloud cloud;
  private final Source source;
  private final Clock clock;
  private final BackupRestoreAdmission admission;
  private final ScheduledExecutorService worker;
  /**
   * Last saved state (schedule plus current job); replaced only under this object's monitor and
   * rolled back by persist when a save fails.
   */
  private BackupStateStore.Snapshot snapshot;
  /**
   * Pending automatic trigger, or null; reschedule cancels and replaces it each time it runs.
   */
  private ScheduledFuture<?> scheduled;
  /**
   * Permit kept while a job is REVIEW_REQUIRED, so the finally block in execute does not release
   * it; reconcile or close releases it.
   */
  private BackupRestoreAdmission.Permit reviewPermit;
  private boolean started;
  private boolean running;
  private boolean closed;

  public BackupCoordinator(
      Path hostRoot,
      UUID serverId,
      String defaultZoneId,
      BackupCloud cloud,
      Source source,
      Clock clock) throws IOException {
    this(hostRoot, serverId, defaultZoneId, cloud, source, clock, new BackupRestoreAdmission());
  }

  /**
   * Order matters: the state is loaded before the orphan cleanup, and the worker is created last.
   * Its single thread serialises the scheduled trigger and every execute run.
   */
  public BackupCoordinator(
      Path hostRoot,
      UUID serverId,
      String defaultZoneId,
      BackupCloud cloud,
      Source source,
      Clock clock,
      BackupRestoreAdmission admission) throws IOException {
    this.root = Objects.requireNonNull(hostRoot, "hostRoot").toAbsolutePath().normalize();
    this.serverId = BackupContract.requireId(serverId, "serverId");
    this.cloud = Objects.requireNonNull(cloud, "cloud");
    this.source = Objects.requireNonNull(source, "source");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.admission = Objects.requireNonNull(admission, "admission");
    this.store = new BackupStateStore(root);
    this.snapshot = store.load(defaultZoneId);
    BackupArtifacts.cleanBackupOrphans(root);
    this.worker = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "alnomex-backup-coordinator");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Idempotent; the first call recovers a job left active by an earlier process, re-acquires the
   * review permit if one is needed, then arms the schedule.
   */
  public synchronized void start() throws IOException {
    requireOpen();
    if (started) {
      return;
    }
    started = true;
    BackupStateStore.Job job = snapshot.currentJob();
    // A job still in an active state at startup cannot be running in this process. Registering,
    // uploading, confirming or verifying may already have reached the cloud, so those become
    // REVIEW_REQUIRED with RESULT_UNCERTAIN; queued, dumping or packaging become FAILED with
    // HOST_RESTARTED.
    if (job != null && active(job.state())) {
      BackupContract.JobState recovered = uncertain(job.state())
          ? BackupContract.JobState.REVIEW_REQUIRED
          : BackupContract.JobState.FAILED;
      job = new BackupStateStore.Job(job.jobId(), job.backupId(), job.trigger(), recovered,
          job.createdAt(), clock.millis(), job.attempt(),
          recovered == BackupContract.JobState.REVIEW_REQUIRED
              ? "RESULT_UNCERTAIN"
              : "HOST_RESTARTED",
          true);
      persist(new BackupStateStore.Snapshot(1, snapshot.schedule(), job));
    }
    // Holding the permit again keeps other backups or restores from starting until the uncertain
    // result has been reconciled.
    if (reviewRequired()) {
      reviewPermit = admission.acquire(BackupRestoreAdmission.Operation.BACKUP);
    }
    reschedule();
  }

  public synchronized BackupStateStore.Snapshot status() {
    return snapshot;
  }

  public synchronized boolean running() {
    return running;
  }

  /**
   * Settles a REVIEW_REQUIRED job by asking the cloud for its backup. The lookup runs outside the
   * monitor so a slow service call does not block status or configure, and the second block
   * re-checks that the same job is still awaiting review before acting on the answer.
   */
  public BackupStateStore.Snapshot reconcile(long storeId) throws Exception {
    BackupStateStore.Job uncertain;
    synchronized (this) {
      requireOpen();
      uncertain = snapshot.currentJob();
      if (uncertain == null || uncertain.state() != BackupContract.JobState.REVIEW_REQUIRED
          || uncertain.backupId() == null) {
        throw new IOException("There is no uncertain backup result to review.");
      }
    }
    BackupContract.BackupView match = cloud.find(storeId, uncertain.backupId()).orElse(null);
    synchronized (this) {
      BackupStateStore.Job current = snapshot.currentJob();
      if (current == null || !current.jobId().equals(uncertain.jobId())
          || current.state() != BackupContract.JobState.REVIEW_REQUIRED) {
        throw new IOException("The backup review state changed. Refresh and review it again.");
      }
      // No cloud record yet means the outcome is still unknown, so the job stays in review and the
      // permit stays held.
      if (match == null) {
        throw new IOException("The backup service has not confirmed a final result yet.");
      }
      if (match.state() == BackupContract.BackupState.AVAILABLE) {
        succeed(current, current.backupId());
      } else {
        String code = pending(match.state())
            ? "BACKUP_INCOMPLETE"
            : "BACKUP_CLOUD_" + match.state().name();
        cloud.fail(storeId, current.backupId(), "review", code, false);
        fail(current, current.backupId(), code, false);
      }
      // The permit is released only after the job has left REVIEW_REQUIRED, so reschedule below
      // can arm the next automatic run.
      if (reviewPermit != null) {
        reviewPermit.close();
        reviewPermit = null;
      }
      if (started) {
        reschedule();
      }
      return snapshot;
    }
  }

  /**
   * Validates and saves a new schedule and returns the resulting snapshot.
   */
  public synchronized BackupStateStore.Snapshot configure(
      boolean enabled, String localTime, String zoneId) throws IOException {
    requireOpen();
    BackupContract.validateSchedule(localTime, zoneId);
    long now = clock.millis();
    BackupStateStore.Schedule previous = snapshot.schedule();
    boolean turningOn = enabled && !previous.enabled();
    // Due time: disabled gives 0; switching on gives now plus the server's jitter (0 to 14
    // minutes); already on but never succeeded gives now; otherwise the next daily slot from
    // nextDaily.
    long due = !enabled ? 0
        : turningOn ? now + jitterMillis(serverId)
            : previous.lastSuccessAt() == 0 ? now
            : nextDaily(now, localTime, zoneId, serverId);
    BackupStateStore.Schedule schedule = new BackupStateStore.Schedule(
        enabled, localTime, zoneId, due, previous.lastAttemptAt(), previous.lastSuccessAt());
    persist(new BackupStateStore.Snapshot(1, schedule, snapshot.currentJob()));
    if (started) {
      reschedule();
    }
    return snapshot;
  }

  /**
   * Queues a job and hands it to the worker, returning the queued job at once. While a job is
   * running, the current job is returned instead of starting a second one.
   */
  public synchronized BackupStateStore.Job backUpNow(BackupContract.Trigger trigger)
      throws IOException {
    requireOpen();
    if (!started) {
      throw new IOException("The backup coordinator has not started.");
    }
    if (reviewRequired()) {
      throw new IOException(
          "The previous backup result must be reviewed before another backup can start.");
    }
    if (running && snapshot.currentJob() != null) {
      return snapshot.currentJob();
    }
    BackupRestoreAdmission.Permit permit = admission.acquire(BackupRestoreAdmission.Operation.BACKUP);
    BackupStateStore.Job previous = snapshot.currentJob();
    // An automatic run that follows a retryable automatic failure carries that attempt count
    // forward, so retryDelay keeps growing; any other run starts again at attempt 0.
    int attempt = trigger == BackupContract.Trigger.AUTOMATIC && previous != null
        && previous.trigger() == BackupContract.Trigger.AUTOMATIC
        && previous.state() == BackupContract.JobState.FAILED && previous.retryable()
        ? previous.attempt() : 0;
    long now = clock.millis();
    UUID jobId = UUID.randomUUID();
    BackupStateStore.Job job = new BackupStateStore.Job(
        jobId, null, Objects.requireNonNull(trigger), BackupContract.JobState.QUEUED,
        now, now, attempt, "", false);
    // The permit is closed here only if the job never reaches the worker; once execute is queued,
    // its finally block owns the permit.
    try {
      persist(new BackupStateStore.Snapshot(1, snapshot.schedule(), job));
      running = true;
      worker.execute(() -> execute(job, permit));
      return job;
    } catch (IOException | RuntimeException failure) {
      permit.close();
      throw failure;
    }
  }

  /**
   * Runs one job on the worker thread. The client-chosen backup id equals the job id and is
   * checked against the id the cloud echoes back. The failure path uses stage(), the last state
   * saved before the exception, to decide between review and failure.
   */
  private void execute(BackupStateStore.Job initial, BackupRestoreAdmission.Permit permit) {
    UUID backupId = initial.jobId();
    long storeId = 0;
    // Temporary archive path unique per job; it is deleted in the finally block, and startup
    // cleanup removes any copy left behind.
    Path artifact = root.resolve("backup/tmp/" + initial.jobId() + ".sbbak");
    try {
      transition(initial, null, BackupContract.JobState.DUMPING, "", false);
      long requestedAt = clock.millis();
      Prepared prepared = source.prepare(initial.jobId(), initial.trigger(), requestedAt);
      if (!prepared.metadata().requestId().equals(initial.jobId())
          || prepared.metadata().trigger() != initial.trigger()) {
        throw new IllegalArgumentException(
            "The backup source metadata does not match the queued job.");
      }
      storeId = prepared.metadata().storeId();
      Files.createDirectories(artifact.getParent());
      // The callback moves the job to PACKAGING while the archive is being written.
      BackupArchive.Artifact archive = BackupArchive.create(
          artifact,
          new BackupArchive.Descriptor(backupId, prepared.metadata()),
          prepared.dump(),
          () -> transition(initial, backupId, BackupContract.JobState.PACKAGING, "", false));
      transition(initial, backupId, BackupContract.JobState.REGISTERING, "", false);
      BackupContract.Intent intent = cloud.createIntent(new BackupCloud.IntentRequest(
          backupId, prepared.metadata(), archive.archiveBytes(), archive.archiveSha256(),
          archive.manifest().databaseSqlBytes(), archive.manifest().databaseSqlSha256()));
      if (!intent.backupId().equals(backupId)) {
        throw new IOException("The backup service changed the client backup identity.");
      }
      // The size and hash sent here must match those registered in the intent and later sent in
      // the completion.
      transition(initial, backupId, BackupContract.JobState.UPLOADING, "", false);
      uploadWithFreshCapability(prepared.metadata().storeId(), new BackupContract.UploadRequest(
          backupId, archive.archiveBytes(), archive.archiveSha256()), archive.file());
      transition(initial, backupId, BackupContract.JobState.CONFIRMING, "", false);
      BackupContract.BackupView completed = cloud.complete(
          prepared.metadata().storeId(),
          new BackupContract.Completion(
              backupId, archive.archiveBytes(), archive.archiveSha256(),
              archive.manifest().databaseSqlBytes(), archive.manifest().databaseSqlSha256()));
      if (completed.state() != BackupContract.BackupState.AVAILABLE) {
        throw new IOException("The backup service did not verify the uploaded object.");
      }
      succeed(initial, backupId);
    } catch (Exception failure) {
      boolean retryable = retryable(failure);
      String code = code(failure);
      if (registrationUncertain(stage(), failure)
          || completionUncertain(stage())
          || ambiguousUpload(stage(), failure)) {
        // For example, a 500 while registering, a timeout while uploading, or any failure while
        // confirming leaves the cloud side unknown; a 401 while uploading does not.
        review(initial, backupId, "RESULT_UNCERTAIN", permit);
        return;
      }
      Exception cleanupFailure = null;
      // storeId stays 0 when the failure happened before prepare returned metadata, and then there
      // is no cloud record to mark failed.
      if (backupId != null && storeId > 0) {
        try {
          cloud.fail(storeId, backupId, stage(), code, retryable);
        } catch (Exception failed) {
          cleanupFailure = failed;
        }
      }
      if (cleanupFailure != null) {
        review(initial, backupId, "RESULT_UNCERTAIN", permit);
        return;
      }
      // If saving the failure fails, the failed state is still applied in memory so the
      // coordinator does not keep reporting an active job.
      try {
        fail(initial, backupId, code, retryable);
      } catch (IOException persistenceFailure) {
        failInMemory(initial, backupId, code, retryable);
      }
    } finally {
      try {
        Files.deleteIfExists(artifact);
      } catch (IOException ignored) {
        // The startup orphan cleanup reclaims a temporary artifact that could not be deleted.
      }
      // A permit handed to review is kept; every other permit is released here.
      synchronized (this) {
        if (reviewPermit != permit) {
          permit.close();
        }
      }
      // Clearing running before reschedule is required, because reschedule arms nothing while a
      // job is running.
      synchronized (this) {
        running = false;
        if (!closed) {
          try {
            reschedule();
          } catch (IOException ignored) {
            // Best effort; the in-memory snapshot is left unchanged on a failed save.
          }
        }
      }
    }
  }

  /**
   * Saves a new state for the job, refusing when the current job is no longer the one this run
   * started with. A null backupId keeps the id already recorded.
   */
  private synchronized void transition(
      BackupStateStore.Job initial, UUID backupId, BackupContract.JobState state,
      String error, boolean retryable) throws IOException {
    BackupStateStore.Job current = snapshot.currentJob();
    if (current == null || !current.jobId().equals(initial.jobId())) {
      throw new IOException("The active backup job changed unexpectedly.");
    }
    BackupStateStore.Job updated = new BackupStateStore.Job(
        current.jobId(), backupId == null ? current.backupId() : backupId,
        current.trigger(), state, current.createdAt(), clock.millis(), current.attempt(),
        error, retryable);
    persist(new BackupStateStore.Snapshot(1, snapshot.schedule(), updated));
  }

  /**
   * Records success and updates the schedule: lastAttemptAt and lastSuccessAt both become now, and
   * the next due time is the following daily slot, or 0 when disabled.
   */
  private synchronized void succeed(BackupStateStore.Job initial, UUID backupId) throws IOException {
    long now = clock.millis();
    BackupStateStore.Schedule old = snapshot.schedule();
    long next = old.enabled()
        ? nextDaily(now, old.localTime(), old.zoneId(), serverId)
        : 0;
    BackupStateStore.Schedule schedule = new BackupStateStore.Schedule(
        old.enabled(), old.localTime(), old.zoneId(), next, now, now);
    BackupStateStore.Job job = new BackupStateStore.Job(
        initial.jobId(), backupId, initial.trigger(), BackupContract.JobState.SUCCEEDED,
        initial.createdAt(), now, initial.attempt(), "", false);
    persist(new BackupStateStore.Snapshot(1, schedule, job));
  }

  private synchronized void fail(
      BackupStateStore.Job initial, UUID backupId, String code, boolean retryable)
      throws IOException {
    persist(failedSnapshot(initial, backupId, code, retryable));
  }

  private synchronized void failInMemory(
      BackupStateStore.Job initial, UUID backupId, String code, boolean retryable) {
    snapshot = failedSnapshot(initial, backupId, code, retryable);
  }

  /**
   * Builds the failed state without saving it. Automatic failures on an enabled schedule move the
   * due time: retryable ones to now plus retryDelay, others to the next daily slot. Manual
   * failures keep the existing due time, and the attempt count always grows by one.
   */
  private BackupStateStore.Snapshot failedSnapshot(
      BackupStateStore.Job initial, UUID backupId, String code, boolean retryable) {
    long now = clock.millis();
    BackupStateStore.Schedule old = snapshot.schedule();
    long next = old.nextDueAt();
    if (old.enabled() && initial.trigger() == BackupContract.Trigger.AUTOMATIC) {
      if (retryable) {
        next = now + retryDelay(initial.attempt() + 1, serverId, initial.jobId()).toMillis();
      } else {
        next = nextDaily(now, old.localTime(), old.zoneId(), serverId);
      }
    }
    BackupStateStore.Schedule schedule = new BackupStateStore.Schedule(
        old.enabled(), old.localTime(), old.zoneId(), next, now, old.lastSuccessAt());
    BackupStateStore.Job job = new BackupStateStore.Job(
        initial.jobId(), backupId, initial.trigger(), BackupContract.JobState.FAILED,
        initial.createdAt(), now, initial.attempt() + 1, code, retryable);
    return new BackupStateStore.Snapshot(1, schedule, job);
  }

  /**
   * Unlike persist, the in-memory review state and held permit are kept even when the save fails,
   * so the job cannot slip back into an active state in memory.
   */
  private synchronized void review(
      BackupStateStore.Job initial, UUID backupId, String code,
      BackupRestoreAdmission.Permit permit) {
    long now = clock.millis();
    BackupStateStore.Schedule old = snapshot.schedule();
    BackupStateStore.Schedule schedule = new BackupStateStore.Schedule(
        old.enabled(), old.localTime(), old.zoneId(), old.nextDueAt(), now, old.lastSuccessAt());
    BackupStateStore.Job job = new BackupStateStore.Job(
        initial.jobId(), backupId, initial.trigger(), BackupContract.JobState.REVIEW_REQUIRED,
        initial.createdAt(), now, initial.attempt(), code, false);
    reviewPermit = permit;
    snapshot = new BackupStateStore.Snapshot(1, schedule, job);
    try {
      store.save(snapshot);
    } catch (IOException ignored) {
      // Best effort; the review state is kept in memory even if saving fails.
    }
  }

  /**
   * Makes up to three upload calls. A fresh transfer grant is requested only after a 401 or 403;
   * timeouts, 429, 5xx and IO errors retry with the same grant. Each failure carries the earlier
   * ones as suppressed exceptions.
   */
  private void uploadWithFreshCapability(
      long storeId, BackupContract.UploadRequest request, Path archive)
      throws Exception {
    BackupContract.TransferGrant grant = cloud.createUpload(storeId, request);
    Exception previous = null;
    for (int attempt = 0; attempt < 3; attempt++) {
      try {
        cloud.upload(grant, archive);
        return;
      } catch (Exception failed) {
        if (previous != null) {
          failed.addSuppressed(previous);
        }
        previous = failed;
        if (attempt == 2 || !refreshableUpload(failed)) {
          throw failed;
        }
        if (explicitlyRejected(failed)) {
          grant = cloud.createUpload(storeId, request);
        }
      }
    }
  }

  /**
   * Decides whether another upload attempt may follow. An interrupt restores the thread's
   * interrupt flag and stops retrying.
   */
  private static boolean refreshableUpload(Exception failure) {
    if (failure instanceof InterruptedException) {
      Thread.currentThread().interrupt();
      return false;
    }
    if (failure instanceof BackupCloud.CloudException cloud) {
      return cloud.status() == 401
          || cloud.status() == 403
          || cloud.status() == 408
          || cloud.status() == 429
          || cloud.status() >= 500;
    }
    return failure instanceof IOException;
  }

  private static boolean explicitlyRejected(Exception failure) {
    return failure instanceof BackupCloud.CloudException cloud
        && (cloud.status() == 401 || cloud.status() == 403);
  }

  /**
   * Any upload failure other than an explicit 401 or 403 may have stored the object anyway, so the
   * result is treated as unknown.
   */
  private static boolean ambiguousUpload(String stage, Exception failure) {
    return "uploading".equalsIgnoreCase(stage) && !explicitlyRejected(failure);
  }

  /**
   * While registering, an interrupt, IO error, timeout, 429 or 5xx may have created the intent
   * anyway; other cloud statuses count as a clear rejection.
   */
  private static boolean registrationUncertain(String stage, Exception failure) {
    if (!"registering".equalsIgnoreCase(stage)) {
      return false;
    }
    if (failure instanceof InterruptedException) {
      Thread.currentThread().interrupt();
      return true;
    }
    return failure instanceof IOException
        || failure instanceof BackupCloud.CloudException cloud
        && (cloud.status() == 408 || cloud.status() == 429 || cloud.status() >= 500);
  }

  /**
   * Cancels any armed trigger and, when the schedule is enabled and nothing is running or waiting
   * for review, arms one for the due time; a past due time runs at once through the zero delay.
   */
  private synchronized void reschedule() throws IOException {
    if (scheduled != null) {
      scheduled.cancel(false);
    }
    scheduled = null;
    BackupStateStore.Schedule schedule = snapshot.schedule();
    if (!started || closed || !schedule.enabled() || running || reviewRequired()) {
      return;
    }
    long now = clock.millis();
    long due = schedule.nextDueAt();
    // A due time of 0 is filled in and saved first; for example, a schedule that has never
    // succeeded becomes due at now plus the server's jitter.
    if (due <= 0) {
      due = schedule.lastSuccessAt() == 0
          ? now + jitterMillis(serverId)
          : nextDaily(now, schedule.localTime(), schedule.zoneId(), serverId);
      schedule = new BackupStateStore.Schedule(
          true, schedule.localTime(), schedule.zoneId(), due,
          schedule.lastAttemptAt(), schedule.lastSuccessAt());
      persist(new BackupStateStore.Snapshot(1, schedule, snapshot.currentJob()));
    }
    long delay = Math.max(0L, due - now);
    scheduled = worker.schedule(() -> {
      try {
        backUpNow(BackupContract.Trigger.AUTOMATIC);
      } catch (IOException unavailable) {
        try {
          deferAutomaticAfterCollision();
        } catch (IOException ignored) {
          // Best effort; the automatic backup is not deferred if saving fails.
        }
      }
    }, delay, TimeUnit.MILLISECONDS);
  }

  private synchronized void deferAutomaticAfterCollision() throws IOException {
    if (closed || !started || !snapshot.schedule().enabled() || reviewRequired()) {
      return;
    }
    long now = clock.millis();
    BackupStateStore.Schedule old = snapshot.schedule();
    BackupStateStore.Schedule deferred = new BackupStateStore.Schedule(
        true, old.localTime(), old.zoneId(), now + RESTORE_COLLISION_DELAY.toMillis(),
        old.lastAttemptAt(), old.lastSuccessAt());
    persist(new BackupStateStore.Snapshot(1, deferred, snapshot.currentJob()));
    reschedule();
  }

  /**
   * Lower-case name of the current job's state, such as "uploading", used to classify failures and
   * as the stage sent to cloud.fail.
   */
  private synchronized String stage() {
    BackupStateStore.Job job = snapshot.currentJob();
    return job == null ? "unknown" : job.state().name().toLowerCase(Locale.ROOT);
  }

  /**
   * Next daily slot strictly after afterMillis. Example: localTime 02:00 and jitter 7 give 02:07
   * today if afterMillis is at 01:00 local time, but 02:07 tomorrow if it is at 03:00. The jitter
   * is added after the zone is applied.
   */
  static long nextDaily(long afterMillis, String localTime, String zoneId, UUID serverId) {
    ZoneId zone = ZoneId.of(zoneId);
    ZonedDateTime after = ZonedDateTime.ofInstant(
        Instant.ofEpochMilli(afterMillis), zone);
    ZonedDateTime due = after.toLocalDate().atTime(LocalTime.parse(localTime))
        .atZone(zone).plusMinutes(jitterMinutes(serverId));
    if (!due.isAfter(after)) {
      due = due.plusDays(1);
    }
    return due.toInstant().toEpochMilli();
  }

  private static long jitterMillis(UUID serverId) {
    return Duration.ofMinutes(jitterMinutes(serverId)).toMillis();
  }

  /**
   * Per-server offset of 0 to 14 minutes, derived from the server id hash so it stays the same
   * across restarts.
   */
  private static int jitterMinutes(UUID serverId) {
    return Math.floorMod(serverId.hashCode(), 15);
  }

  /**
   * Exponential delay with jitter. Attempt 1 gives a base of 2 minutes (120000 ms) with a jitter
   * bound of 30000 ms, so the delay is 120000 to 150000 ms. The shift is capped at 8, so the base
   * never exceeds 256 minutes, and the jitter never exceeds one minute.
   */
  static Duration retryDelay(int attempt, UUID serverId, UUID jobId) {
    long base = Duration.ofMinutes(Math.min(360, 1L << Math.min(8, Math.max(1, attempt))))
        .toMillis();
    long jitterBound = Math.min(Duration.ofMinutes(1).toMillis(), Math.max(1, base / 4));
    long seed = 31L * serverId.hashCode() + jobId.hashCode() + attempt;
    return Duration.ofMillis(base + Math.floorMod(seed, jitterBound + 1));
  }

  /**
   * States in which a job is still in progress; start treats them as interrupted by a restart.
   */
  private static boolean active(BackupContract.JobState state) {
    return switch (state) {
      case QUEUED, DUMPING, PACKAGING, REGISTERING, UPLOADING, CONFIRMING, VERIFYING -> true;
      default -> false;
    };
  }

  private static boolean uncertain(BackupContract.JobState state) {
    return switch (state) {
      case REGISTERING, UPLOADING, CONFIRMING, VERIFYING -> true;
      default -> false;
    };
  }

  private static boolean uncertain(String state) {
    try {
      return uncertain(BackupContract.JobState.valueOf(state.toUpperCase(Locale.ROOT)));
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  private static boolean completionUncertain(String state) {
    return "confirming".equalsIgnoreCase(state) || "verifying".equalsIgnoreCase(state);
  }

  /**
   * Cloud states that are not yet final; reconcile records them as BACKUP_INCOMPLETE rather than
   * as a cloud failure.
   */
  private static boolean pending(BackupContract.BackupState state) {
    return switch (state) {
      case CREATED, PREPARING, AWAITING_UPLOAD, UPLOADED, VERIFYING -> true;
      default -> false;
    };
  }

  private boolean reviewRequired() {
    return snapshot.currentJob() != null
        && snapshot.currentJob().state() == BackupContract.JobState.REVIEW_REQUIRED;
  }

  /**
   * Cloud timeouts, 429 and 5xx, and plain IO errors, may succeed on a later automatic run; other
   * failures wait for the next daily slot.
   */
  private static boolean retryable(Exception failure) {
    return failure instanceof BackupCloud.CloudException cloud
        ? cloud.status() == 408 || cloud.status() == 429 || cloud.status() >= 500
        : failure instanceof IOException;
  }

  /**
   * Cloud errors keep their own code, bounded to 80 characters by BackupContract.bounded; other
   * exceptions map to fixed codes by type.
   */
  private static String code(Exception failure) {
    if (failure instanceof BackupCloud.CloudException cloud) {
      return BackupContract.bounded(cloud.code(), "errorCode", 80, false);
    }
    if (failure instanceof InterruptedException) {
      return "BACKUP_STOPPED";
    }
    if (failure instanceof IllegalArgumentException) {
      return "BACKUP_CONFIGURATION_INVALID";
    }
    if (failure instanceof IOException) {
      return "BACKUP_IO_FAILED";
    }
    return "BACKUP_FAILED";
  }

  /**
   * Not synchronized itself; every caller holds the monitor. The snapshot is swapped before the
   * save and restored if the save throws, so the in-memory state never runs ahead of disk.
   */
  private void persist(BackupStateStore.Snapshot next) throws IOException {
    BackupStateStore.Snapshot previous = snapshot;
    snapshot = next;
    try {
      store.save(next);
    } catch (IOException failed) {
      snapshot = previous;
      throw failed;
    }
  }

  private void requireOpen() throws IOException {
    if (closed) {
      throw new IOException("The backup coordinator is closed.");
    }
  }

  /**
   * Cancels the trigger under the lock, then interrupts and waits for the worker outside the lock,
   * so a running job can still enter synchronized methods while it finishes. The review permit is
   * released last, and an interrupt received while waiting is re-asserted afterwards.
   */
  @Override
  public void close() {
    synchronized (this) {
      if (!closed) {
        closed = true;
        if (scheduled != null) {
          scheduled.cancel(false);
        }
      }
    }
    worker.shutdownNow();
    boolean interrupted = false;
    while (!worker.isTerminated()) {
      try {
        worker.awaitTermination(1, TimeUnit.DAYS);
      } catch (InterruptedException ignored) {
        interrupted = true;
      }
    }
    synchronized (this) {
      if (reviewPermit != null) {
        reviewPermit.close();
        reviewPermit = null;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
