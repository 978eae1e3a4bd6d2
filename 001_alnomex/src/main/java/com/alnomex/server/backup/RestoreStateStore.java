package com.alnomex.server.backup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/** The latest restore job, saved in backup/restore-state.json. */
public final class RestoreStateStore {
    public enum Stage {
        QUEUED, REQUESTING, DOWNLOADING, VERIFYING, IMPORTING, CUTOVER,
        RESTORED, FAILED, ROLLED_BACK, REVIEW_REQUIRED
    }

    /** restoreId is null until the cloud grants the restore; errorCode is "" without an error. */
    public record Job(UUID jobId, UUID restoreId, UUID backupId, Stage stage, long createdAt, long updatedAt,
                      String errorCode) {
        public Job {
            jobId = BackupContract.requireId(jobId, "jobId");
            backupId = BackupContract.requireId(backupId, "backupId");
            stage = Objects.requireNonNull(stage, "stage");
            errorCode = BackupContract.bounded(errorCode == null ? "" : errorCode, "errorCode", 80, true);
        }
    }

    /** currentJob is null before the first restore. */
    public record Snapshot(int version, Job currentJob) {
        public Snapshot {
            if (version != 1) throw new IllegalArgumentException("Unsupported restore state version.");
        }
    }

    private final Path file;

    public RestoreStateStore(Path hostRoot) {
        file = hostRoot.toAbsolutePath().normalize().resolve("backup/restore-state.json");
    }

    public synchronized Snapshot load() throws IOException {
        Snapshot saved = StateFiles.read(file, Snapshot.class);
        return saved != null ? saved : new Snapshot(1, null);
    }

    public synchronized void save(Snapshot snapshot) throws IOException {
        StateFiles.write(file, Objects.requireNonNull(snapshot));
    }
}
