/*
 * Sets up cloud backup and restore for one store and keeps either a working runtime or a degraded
 * one that can still report status. open picks a backend from a system property and builds a
 * BackupCoordinator. The coordinator's source checks authority, restore activity and the database
 * before it streams a MySQL dump through a capture gate. Any failure in open instead yields an
 * instance with a null coordinator, an error code and snapshots read from disk. start must follow
 * open: it supplies the gate, builds the RestoreCoordinator, starts jobs and schedules authority
 * renewal. The API methods report state or refuse with ApiFailure.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.server.backup.BackupArtifacts;
import com.alnomex.server.backup.BackupCloud;
import com.alnomex.server.backup.BackupContract;
import com.alnomex.server.backup.BackupCoordinator;
import com.alnomex.server.backup.BackupRestoreAdmission;
import com.alnomex.server.backup.BackupStateStore;
import com.alnomex.server.backup.HttpBackupCloud;
import com.alnomex.server.backup.MarketplaceBackupCloud;
import com.alnomex.server.backup.MockBackupCloudServer;
import com.alnomex.server.backup.MySqlDump;
import com.alnomex.server.backup.RestoreCoordinator;
import com.alnomex.server.backup.RestoreStateStore;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A null coordinator marks a degraded instance, and requireAvailable refuses every API action on
 * it. status still reports mode, the saved schedule and the saved restore job from the snapshots
 * loaded in open.
 */
final class HostBackupRuntime implements AutoCloseable {
    private final BackupCoordinator coordinator;
    private final BackupCloud cloud;
    private final MockBackupCloudServer mock;
    private final HostCloudAuthority authority;
    private final String mode;
    private final String unavailableCode;
    private final long storeId;
    private final Clock clock;
    /**
     * Created empty in open and captured by the source lambdas, so start can fill them in later
     * without rebuilding the coordinator.
     */
    private final AtomicReference<CaptureGate> captureGate;
    private final AtomicReference<RestoreCoordinator> restoreRef;
    private final BackupRestoreAdmission admission;
    /**
     * An empty string means no failure; readers test isBlank rather than null.
     */
    private final AtomicReference<String> authorityFailure = new AtomicReference<>("");
    private final AtomicReference<String> startupFailure = new AtomicReference<>("");
    /**
     * Only set on degraded instances, so status can show the last saved schedule and jobs; null
     * when the saved state could not be loaded.
     */
    private final BackupStateStore.Snapshot unavailableState;
    private final RestoreStateStore.Snapshot unavailableRestore;
    /**
     * Assigned in start; restoreRef carries the same object for the capture lambdas, which cannot
     * see this field.
     */
    private RestoreCoordinator restores;
    /**
     * Created only when an authority exists, so mock mode has no renewal thread.
     */
    private ScheduledExecutorService authorityRenewals;

    private HostBackupRuntime(
            BackupCoordinator coordinator,
            BackupCloud cloud,
            MockBackupCloudServer mock,
            HostCloudAuthority authority,
            String mode,
            String unavailableCode,
            long storeId,
            Clock clock,
            AtomicReference<CaptureGate> captureGate,
            AtomicReference<RestoreCoordinator> restoreRef,
            BackupRestoreAdmission admission,
            BackupStateStore.Snapshot unavailableState,
            RestoreStateStore.Snapshot unavailableRestore) {
        this.coordinator = coordinator;
        this.cloud = cloud;
        this.mock = mock;
        this.authority = authority;
        this.mode = mode;
        this.unavailableCode = unavailableCode;
        this.storeId = storeId;
        this.clock = clock;
        this.captureGate = captureGate;
        this.restoreRef = restoreRef;
        this.admission = admission;
        this.unavailableState = unavailableState;
        this.unavailableRestore = unavailableRestore;
    }

    static HostBackupRuntime open(
            Path root, HostInstallation.Intent intent, HostPlatform platform, StoreDatabase database,
            Object databaseLifecycleGate, Clock clock) {
        // The value is trimmed and lower-cased, so " Mock " selects mock; a blank value selects
        // the marketplace backend.
        String selected = System.getProperty("alnomex.backup.mode", "").trim().toLowerCase(Locale.ROOT);
        // An unknown value does not throw; it yields a degraded runtime whose mode is the
        // upper-cased value, e.g. "tape" reports mode TAPE with BACKUP_BACKEND_NOT_CONFIGURED.
        if (!selected.isBlank() && !selected.equals("marketplace") && !selected.equals("mock")) {
            return new HostBackupRuntime(null, null, null, null, selected.toUpperCase(Locale.ROOT),
                    "BACKUP_BACKEND_NOT_CONFIGURED", intent.storeId(), clock, new AtomicReference<>(),
                    new AtomicReference<>(), new BackupRestoreAdmission(),
                    savedBackupState(root), savedRestoreState(root));
        }
        // Declared outside the try so the catch can close whatever was built before a failure.
        MockBackupCloudServer server = null;
        HostCloudAuthority authority = null;
        BackupCoordinator jobs = null;
        try {
            BackupCloud cloud;
            String mode;
            if (selected.equals("mock")) {
                String configured = System.getProperty("alnomex.backup.mockRoot", "").trim();
                // An empty property uses the mock server's default downloads root; otherwise the
                // path is made absolute and normalized.
                Path mockRoot = configured.isEmpty()
                        ? MockBackupCloudServer.downloadsRoot()
                        : Path.of(configured).toAbsolutePath().normalize();
                server = new MockBackupCloudServer(mockRoot);
                // Mock storage is sent no auth headers, so the header supplier returns an empty
                // map.
                cloud = new HttpBackupCloud(server.storageBase(), Map::of);
                mode = "MOCK";
            } else {
                authority = HostCloudAuthority.tracking(platform, root, intent);
                // authority is reassigned above and so cannot be captured by the lambda; this copy
                // can.
                HostCloudAuthority liveAuthority = authority;
                cloud = new MarketplaceBackupCloud(
                        URI.create("https://marketplace-api.example/marketplace/v1/storage/"),
                        () -> { liveAuthority.reloadFromDisk(); return liveAuthority.headers(); },
                        intent.serverId());
                mode = "MARKETPLACE";
            }
            MySqlDump dump = new MySqlDump();
            String zone = ZoneId.systemDefault().getId();
            String version = implementationVersion();
            // Throws on any OS other than Windows or macOS, which lands in the catch and yields a
            // degraded MOCK or MARKETPLACE runtime.
            String platformName = platformName();
            String architecture = System.getProperty("os.arch", "unknown");
            String device = System.getProperty("alnomex.backup.deviceLabel", "This computer");
            AtomicReference<CaptureGate> capture = new AtomicReference<>();
            AtomicReference<RestoreCoordinator> restoreRef = new AtomicReference<>();
            BackupRestoreAdmission admission = new BackupRestoreAdmission();
            HostCloudAuthority sourceAuthority = authority;
            // Runs for each backup request before any data is captured; an IOException here stops
            // that job with no dump taken.
            BackupCoordinator.Source source = (requestId, trigger, requestedAt) -> {
                // sourceAuthority is null in mock mode, so the expiry check applies only to the
                // marketplace backend.
                if (sourceAuthority != null) {
                    sourceAuthority.reloadFromDisk();
                    if (sourceAuthority.expired(clock)) {
                        throw new IOException("Cloud backup authority must be reconnected before capture.");
                    }
                }
                RestoreCoordinator activeRestore = restoreRef.get();
                if (activeRestore != null && activeRestore.running()) {
                    throw new IOException("A restore is already in progress.");
                }
                StoreDatabase.BackupFacts facts;
                // Facts are read and the inventory is validated under the same lock that guards
                // database lifecycle changes, so both describe one database state.
                synchronized (databaseLifecycleGate) {
                    facts = database.backupFacts();
                    database.validateCurrentBackupInventory();
                }
                if (facts.unsupportedObjects() != 0) {
                    throw new IOException("The database contains objects that the least-privileged backup account cannot export safely.");
                }
                // The implementation version fills two metadata fields, and the capture time comes
                // from clock.millis(), separate from requestedAt.
                BackupContract.Metadata metadata = new BackupContract.Metadata(
                        requestId, intent.storeId(), intent.serverId(), intent.operationId(), trigger, requestedAt,
                        clock.millis(), 1, version, version, platformName, architecture, facts.mysqlVersion(),
                        facts.schemaVersion(), facts.schemaChecksum(), device);
                // Capture is deferred to the returned writer, so the gate and restore state are
                // checked again when the coordinator actually writes the archive.
                return new BackupCoordinator.Prepared(metadata, output -> {
                    CaptureGate gate = capture.get();
                    // The gate is null until start sets it, so a job that reaches capture before
                    // then fails.
                    if (gate == null) throw new IOException("The store is not ready for backup capture.");
                    RestoreCoordinator restore = restoreRef.get();
                    if (restore != null && restore.running()) {
                        throw new IOException("A restore is already in progress.");
                    }
                    // The gate decides when the dump may run; inside it the database lock is held
                    // for the whole dump, so lifecycle changes wait until it ends.
                    gate.capture(() -> {
                        synchronized (databaseLifecycleGate) {
                            StoreDatabase.BackupHost host = database.portableBackupHost();
                            // Compares the live store id with the one from open, so a dump is
                            // never written under another store's identity.
                            if (host.storeId() != intent.storeId()) {
                                throw new IOException("The backup store identity changed unexpectedly.");
                            }
                            char[] password = database.applicationPassword();
                            try (MySqlDump.Request request = new MySqlDump.Request(
                                    platform.mysqlDumpExecutable(root), root.resolve("backup/tmp/credentials"),
                                    database.port(), password, 21474836480L, Duration.ofHours(2))) {
                                Arrays.fill(password, '\0');
                                dump.write(request, output,
                                        facts.schemaVersion(), new MySqlDump.PortableHost(
                                                host.storeId(), host.profile()));
                            } finally {
                                // Clears the password array on every path, including when building
                                // the request or the dump throws.
                                Arrays.fill(password, '\0');
                            }
                        }
                    });
                });
            };
            // The same admission object is handed to the RestoreCoordinator in start, so backups
            // and restores share one admission.
            jobs = new BackupCoordinator(root, intent.serverId(), zone, cloud, source, clock, admission);
            return new HostBackupRuntime(jobs, cloud, server, authority, mode, "", intent.storeId(), clock,
                    capture, restoreRef, admission, null, null);
        } catch (Exception unavailable) {
            if (jobs != null) jobs.close();
            if (server != null) server.close();
            if (authority != null) authority.close();
            String failedMode = selected.equals("mock") ? "MOCK" : "MARKETPLACE";
            String code = selected.equals("mock") ? "BACKUP_MOCK_UNAVAILABLE" : "BACKUP_CLOUD_AUTHORITY_UNAVAILABLE";
            return new HostBackupRuntime(null, null, null, null, failedMode, code, intent.storeId(),
                    clock, new AtomicReference<>(), new AtomicReference<>(), new BackupRestoreAdmission(),
                    savedBackupState(root), savedRestoreState(root));
        }
    }

    /**
     * Does nothing on a degraded instance. A null gate throws before the try, so it is not
     * recorded as a startup failure.
     */
    void start(
            CaptureGate gate, Path root, HostPlatform platform, StoreDatabase database, UUID serverId,
            UUID setupOperationId,
            HostRestoreRuntime.Cutover cutover) {
        if (coordinator == null) return;
        captureGate.set(Objects.requireNonNull(gate));
        try {
            // Leftovers from an earlier restore are cleaned before the restore coordinator exists,
            // so it starts from a clean state.
            BackupArtifacts.cleanRestoreOrphans(root, platform.mysqlExecutable(root));
            HostRestoreRuntime engine = new HostRestoreRuntime(root, platform, database, cutover);
            restores = new RestoreCoordinator(root, storeId, serverId, setupOperationId, cloud, engine::restore,
                    clock, admission);
            // Published before coordinator.start, so the first backup job can already see restore
            // activity.
            restoreRef.set(restores);
            coordinator.start();
            if (authority != null) {
                authorityRenewals = Executors.newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "alnomex-backup-authority-renewal");
                    thread.setDaemon(true);
                    return thread;
                });
                // The first renewal runs at once; each later one starts six hours after the
                // previous one ends, because the delay is fixed.
                authorityRenewals.scheduleWithFixedDelay(this::renewAuthority, 0, 6, TimeUnit.HOURS);
            }
        } catch (Exception failed) {
            startupFailure.set("BACKUP_RUNTIME_START_FAILED");
            try {
                coordinator.close();
            } catch (Exception cleanup) {
                failed.addSuppressed(cleanup);
            }
            if (restores != null) {
                try {
                    restores.close();
                } catch (Exception cleanup) {
                    failed.addSuppressed(cleanup);
                }
            }
            // Cleared so the capture lambdas and status no longer see a closed restore
            // coordinator.
            restores = null;
            restoreRef.set(null);
        }
    }

    /**
     * Every exception is caught, because a scheduled task that throws would stop all later runs. A
     * success clears an earlier warning.
     */
    private void renewAuthority() {
        try {
            if (authority != null) authority.reloadFromDisk();
            if (authority != null && authority.renewalDue(clock)) {
                authority.renew(new FixedCloudOwnerProof(clock), clock);
            }
            authorityFailure.set("");
        } catch (Exception failed) {
            authorityFailure.set("BACKUP_CLOUD_AUTHORITY_RENEWAL_FAILED");
            // Restores the interrupt flag so a shutdownNow during renewal can still stop the
            // thread.
            if (failed instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    /**
     * Reloads the authority first, so expiry reflects what is on disk now. service_available needs
     * a coordinator, an unexpired authority and no startup failure.
     */
    ObjectNode status(boolean canManage) {
        if (authority != null) authority.reloadFromDisk();
        boolean authorityReady = authority == null || !authority.expired(clock);
        boolean runtimeReady = startupFailure.get().isBlank();
        var value = HostInstallation.JSON.createObjectNode()
                .put("mode", mode)
                .put("can_manage", canManage)
                .put("service_available", coordinator != null && authorityReady && runtimeReady);
        if (!authorityFailure.get().isBlank()) value.put("authority_warning", authorityFailure.get());
        // Degraded instances fall back to the snapshot loaded in open; a null snapshot omits all
        // schedule and job fields.
        BackupStateStore.Snapshot state = coordinator == null ? unavailableState : coordinator.status();
        if (state != null) {
            BackupStateStore.Schedule schedule = state.schedule();
            value.put("automatic_enabled", schedule.enabled())
                    .put("local_time", schedule.localTime())
                    .put("zone_id", schedule.zoneId())
                    .put("next_due_at", schedule.nextDueAt())
                    .put("last_attempt_at", schedule.lastAttemptAt())
                    .put("last_success_at", schedule.lastSuccessAt());
            BackupStateStore.Job job = state.currentJob();
            if (job != null) {
                ObjectNode current = value.putObject("current_job")
                        .put("job_id", job.jobId().toString())
                        .put("trigger", job.trigger().name())
                        .put("state", job.state().name())
                        .put("created_at", job.createdAt())
                        .put("updated_at", job.updatedAt())
                        .put("attempt", job.attempt())
                        .put("error_code", job.errorCode())
                        .put("retryable", job.retryable());
                if (job.backupId() != null) current.put("backup_id", job.backupId().toString());
            }
        }
        // restores is null before start, after a failed start and on degraded instances; then the
        // saved restore snapshot is used.
        RestoreStateStore.Snapshot restoreState = restores == null ? unavailableRestore : restores.status();
        if (restoreState != null && restoreState.currentJob() != null) {
            RestoreStateStore.Job restoreJob = restoreState.currentJob();
            ObjectNode current = value.putObject("current_restore")
                    .put("job_id", restoreJob.jobId().toString())
                    .put("backup_id", restoreJob.backupId().toString())
                    .put("stage", restoreJob.stage().name())
                    .put("created_at", restoreJob.createdAt())
                    .put("updated_at", restoreJob.updatedAt())
                    .put("error_code", restoreJob.errorCode());
            if (restoreJob.restoreId() != null) {
                current.put("restore_id", restoreJob.restoreId().toString());
            }
        }
        // Causes are checked in order: no coordinator, then startup failure, then authority. A
        // failed start with an expired authority therefore reports BACKUP_RUNTIME_START_FAILED.
        if (coordinator == null) {
            value.put("protection_state", "UNAVAILABLE").put("error_code", unavailableCode);
        } else if (!runtimeReady) {
            value.put("protection_state", "UNAVAILABLE").put("error_code", startupFailure.get());
        } else if (!authorityReady) {
            // available() separates an authority that exists but has expired from one that cannot
            // be used at all.
            value.put("protection_state", "UNAVAILABLE").put("error_code",
                    authority.available() ? "BACKUP_CLOUD_AUTHORITY_EXPIRED" : "BACKUP_CLOUD_AUTHORITY_UNAVAILABLE");
        } else {
            value.put("protection_state", protection(state, clock.millis()));
        }
        return value;
    }

    /**
     * Returns an empty map when there is no restore job; otherwise an unmodifiable copy of the
     * job's key fields.
     */
    Map<String, Object> restoreObservation() {
        RestoreStateStore.Snapshot state = restores == null ? unavailableRestore : restores.status();
        RestoreStateStore.Job job = state == null ? null : state.currentJob();
        if (job == null) return Map.of();
        var value = new LinkedHashMap<String, Object>();
        value.put("restore_job_id", job.jobId().toString());
        value.put("restore_stage", job.stage().name());
        value.put("restore_backup_id", job.backupId().toString());
        value.put("restore_updated_at", job.updatedAt());
        value.put("restore_error_code", job.errorCode());
        return Map.copyOf(value);
    }

    /**
     * Validation of the time and zone is left to the coordinator; on success the fresh status is
     * returned.
     */
    ObjectNode configure(boolean enabled, String localTime, String zoneId) throws Exception {
        requireAvailable();
        coordinator.configure(enabled, localTime, zoneId);
        return status(true);
    }

    ObjectNode run() throws Exception {
        requireAvailable();
        // Rejects with 409 here; the source lambda checks the same condition again in case a
        // restore starts after the job is queued.
        if (restores != null && restores.running()) {
            throw new ApiFailure(409, "Wait for the current restore to finish before starting a backup.");
        }
        coordinator.backUpNow(BackupContract.Trigger.MANUAL);
        return status(true);
    }

    /**
     * Generates a fresh request id, so each call counts as a new request.
     */
    ObjectNode restore(UUID backupId) throws Exception { return restore(UUID.randomUUID(), backupId); }

    ObjectNode restore(UUID requestId, UUID backupId) throws Exception {
        requireAvailable();
        // Restores need start to have succeeded, even when backups were configured in open.
        if (restores == null) throw new ApiFailure(503, "Restore is not configured on this host yet.");
        // Backups and restores are kept apart: a running backup blocks a restore with 409.
        if (coordinator.running()) {
            throw new ApiFailure(409, "Wait for the current backup to finish before restoring local data.");
        }
        restores.restore(requestId, backupId);
        return status(true);
    }

    ObjectNode reviewBackup() throws Exception {
        requireAvailable();
        // Reconciles this store's backup state; the store id comes from the install intent.
        coordinator.reconcile(storeId);
        return status(true);
    }

    ObjectNode acknowledgeRestore() throws Exception {
        requireAvailable();
        if (restores == null) throw new ApiFailure(503, "Restore is not configured on this host yet.");
        restores.acknowledgeReview();
        return status(true);
    }

    /**
     * Asks the cloud for the list on every call, with one row per backup and no caching.
     */
    ObjectNode history() throws Exception {
        requireAvailable();
        ArrayNode rows = HostInstallation.JSON.createArrayNode();
        for (BackupContract.BackupView backup : cloud.list(storeId)) {
            rows.add(HostInstallation.JSON.createObjectNode()
                    .put("backup_id", backup.backupId().toString())
                    .put("trigger", backup.trigger().name())
                    .put("state", backup.state().name())
                    .put("created_at", backup.createdAt())
                    .put("available_at", backup.availableAt())
                    .put("archive_bytes", backup.archiveBytes())
                    .put("device_label", backup.deviceLabel()));
        }
        return (ObjectNode) HostInstallation.JSON.createObjectNode().set("backups", rows);
    }

    /**
     * Ignored in mock mode, where there is no authority.
     */
    void language(String value) { if (authority != null) authority.language(value); }

    /**
     * The order of checks sets the message: not configured, then needs recovery, then expired
     * authorization. The reload comes first, so expiry reflects the current file.
     */
    private void requireAvailable() throws ApiFailure {
        if (authority != null) authority.reloadFromDisk();
        if (coordinator == null) {
            throw new ApiFailure(503, "Cloud backup is not configured on this host yet.");
        }
        if (!startupFailure.get().isBlank()) {
            throw new ApiFailure(503, "Cloud backup needs recovery on this host. Point of sale remains available.");
        }
        if (authority != null && authority.expired(clock)) {
            throw new ApiFailure(503, "Cloud backup authorization has expired. Reconnect this Store to Cloud and try again.");
        }
    }

    /**
     * Active job states map to BACKING_UP, and FAILED or REVIEW_REQUIRED map to FAILED. Other
     * states fall through to the schedule checks. For example, with scheduling enabled, a last
     * success 27 hours ago gives an age over 26 hours, so OVERDUE; 25 hours gives PROTECTED.
     */
    private static String protection(BackupStateStore.Snapshot state, long now) {
        BackupStateStore.Job job = state.currentJob();
        if (job != null) {
            switch (job.state()) {
                case QUEUED, DUMPING, PACKAGING, REGISTERING, UPLOADING, CONFIRMING, VERIFYING -> {
                    return "BACKING_UP";
                }
                default -> {
                }
            }
        }
        if (job != null && (job.state() == BackupContract.JobState.FAILED
                || job.state() == BackupContract.JobState.REVIEW_REQUIRED)) {
            return "FAILED";
        }
        if (!state.schedule().enabled()) {
            // A lastSuccessAt of 0 means no backup has ever succeeded, so NEVER_BACKED_UP wins
            // over DISABLED.
            return state.schedule().lastSuccessAt() == 0 ? "NEVER_BACKED_UP" : "DISABLED";
        }
        if (state.schedule().lastSuccessAt() == 0) return "NEVER_BACKED_UP";
        long age = now - state.schedule().lastSuccessAt();
        return age > Duration.ofHours(26).toMillis() ? "OVERDUE" : "PROTECTED";
    }

    private static String implementationVersion() {
        String value = HostBackupRuntime.class.getPackage().getImplementationVersion();
        // Falls back to "development" when the package manifest gives no version.
        return value == null || value.isBlank() ? "development" : value;
    }

    private static String platformName() {
        String value = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (value.startsWith("windows")) return "WINDOWS";
        if (value.startsWith("mac")) return "MACOS";
        throw new IllegalStateException("Standalone backup is supported only on Windows and macOS.");
    }

    /**
     * Returns null on any load failure, so open's degraded paths never throw.
     */
    private static BackupStateStore.Snapshot savedBackupState(Path root) {
        try {
            return new BackupStateStore(root).load(ZoneId.systemDefault().getId());
        } catch (Exception unavailable) {
            return null;
        }
    }

    private static RestoreStateStore.Snapshot savedRestoreState(Path root) {
        try {
            return new RestoreStateStore(root).load();
        } catch (Exception unavailable) {
            return null;
        }
    }

    /**
     * Waits for the renewal thread to stop and keeps waiting if interrupted, then restores the
     * interrupt flag at the end. The first coordinator failure is thrown, with later ones attached
     * as suppressed.
     */
    @Override
    public void close() throws Exception {
        boolean interrupted = false;
        if (authorityRenewals != null) {
            authorityRenewals.shutdownNow();
            while (!authorityRenewals.isTerminated()) {
                try {
                    authorityRenewals.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException stopRequest) {
                    interrupted = true;
                }
            }
        }
        Exception failure = null;
        if (coordinator != null) {
            try {
                coordinator.close();
            } catch (Exception stopped) {
                failure = stopped;
            }
        }
        if (restores != null) {
            try {
                restores.close();
            } catch (Exception stopped) {
                if (failure == null) failure = stopped; else failure.addSuppressed(stopped);
            }
        }
        if (failure != null) throw failure;
        if (mock != null) mock.close();
        if (authority != null) authority.close();
        if (interrupted) Thread.currentThread().interrupt();
    }

    @FunctionalInterface
    interface CaptureGate {
        void capture(CaptureAction action) throws Exception;
    }

    @FunctionalInterface
    interface CaptureAction {
        void run() throws Exception;
    }
}
