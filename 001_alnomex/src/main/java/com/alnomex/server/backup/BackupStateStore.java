package com.alnomex.server.backup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/** The backup schedule and the latest backup job, saved in backup/state.json. */
public final class BackupStateStore {
    /** Automatic backups run daily at this local time until the owner picks another. */
    static final String DEFAULT_TIME = "02:00";

    public record Schedule(boolean enabled, String localTime, String zoneId, long nextDueAt,
                           long lastAttemptAt, long lastSuccessAt) {
        public Schedule {
            BackupContract.validateSchedule(localTime, zoneId);
        }
    }

    /** backupId is null until the job has one; errorCode is "" without an error. */
    public record Job(UUID jobId, UUID backupId, BackupContract.Trigger trigger, BackupContract.JobState state,
                      long createdAt, long updatedAt, int attempt, String errorCode, boolean retryable) {
        public Job {
            jobId = BackupContract.requireId(jobId, "jobId");
            trigger = Objects.requireNonNull(trigger, "trigger");
            state = Objects.requireNonNull(state, "state");
            errorCode = BackupContract.bounded(errorCode == null ? "" : errorCode, "errorCode", 80, true);
        }
    }

    /** currentJob is null before the first backup. */
    public record Snapshot(int version, Schedule schedule, Job currentJob) {
        public Snapshot {
            if (version != 1) throw new IllegalArgumentException("Unsupported backup state version.");
            schedule = Objects.requireNonNull(schedule, "schedule");
        }
    }

    private final Path file;

    public BackupStateStore(Path hostRoot) {
        file = hostRoot.toAbsolutePath().normalize().resolve("backup/state.json");
    }

    /** Without a saved state, automatic backups are off and the zone is the given default. */
    public synchronized Snapshot load(String defaultZoneId) throws IOException {
        Snapshot saved = StateFiles.read(file, Snapshot.class);
        return saved != null ? saved
                : new Snapshot(1, new Schedule(false, DEFAULT_TIME, defaultZoneId, 0, 0, 0), null);
    }

    public synchronized void save(Snapshot snapshot) throws IOException {
        StateFiles.write(file, Objects.requireNonNull(snapshot));
    }
}
