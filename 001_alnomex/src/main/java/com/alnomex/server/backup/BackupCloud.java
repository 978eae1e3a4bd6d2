/*
 * Declares the cloud side of the backup workflow and the two request records it takes. Each backup
 * goes through createIntent, then createUpload, whose TransferGrant is passed to upload, and ends
 * with complete, or with fail on error. A restore starts with createRestore; its RestoreGrant
 * feeds download, and the outcome is reported through completeRestore or failRestore. Every
 * store-scoped method takes the authenticated store id as its first argument. All values cross the
 * boundary as BackupContract records, whose constructors reject bad input before any call is made.
 */
package com.alnomex.server.backup;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public interface BackupCloud {
    BackupContract.Intent createIntent(IntentRequest request) throws Exception;

    BackupContract.TransferGrant createUpload(long authenticatedStoreId, BackupContract.UploadRequest request) throws Exception;

    void upload(BackupContract.TransferGrant grant, Path archive) throws Exception;

    BackupContract.BackupView complete(long authenticatedStoreId, BackupContract.Completion completion) throws Exception;

    void fail(long authenticatedStoreId, UUID backupId, String errorCode, String message, boolean queueAutomaticRetry) throws Exception;

    List<BackupContract.BackupView> list(long authenticatedStoreId) throws Exception;

    /**
     * Checks the id before list is called, so a null or all-zero id throws without contacting the
     * cloud. Then it does a linear scan of the whole store list and returns empty when no view
     * matches.
     */
    default Optional<BackupContract.BackupView> find(long authenticatedStoreId, UUID backupId) throws Exception {
        var requested = BackupContract.requireId(backupId, "backupId");
        return list(authenticatedStoreId).stream()
                .filter(candidate -> requested.equals(candidate.backupId()))
                .findFirst();
    }

    BackupContract.RestoreGrant createRestore(RestoreRequest request) throws Exception;

    Path download(BackupContract.RestoreGrant grant, Path temporaryDirectory) throws Exception;

    void completeRestore(long authenticatedStoreId, BackupContract.RestoreReport report) throws Exception;

    void failRestore(long authenticatedStoreId, BackupContract.RestoreReport report) throws Exception;

    record IntentRequest(
            UUID backupId,
            BackupContract.Metadata metadata,
            long archiveBytes,
            String archiveSha256,
            long databaseSqlBytes,
            String databaseSqlSha256
    ) {
        /**
         * Ties the intent to its metadata: backupId must equal metadata.requestId(). The archive
         * must be at least 1 byte and at most DEFAULT_MAX_ARCHIVE_BYTES. A SQL size of 0 is
         * accepted. Both hashes come back trimmed and lower-cased.
         */
        public IntentRequest {
            backupId = BackupContract.requireId(backupId, "backupId");
            metadata = Objects.requireNonNull(metadata, "metadata");
            if (!backupId.equals(metadata.requestId())) throw new IllegalArgumentException("The backup and request IDs must match.");
            if (archiveBytes <= 0 || archiveBytes > BackupContract.DEFAULT_MAX_ARCHIVE_BYTES || databaseSqlBytes < 0) {
                throw new IllegalArgumentException("Invalid backup sizes.");
            }
            archiveSha256 = BackupContract.hex(archiveSha256, "archiveSha256");
            databaseSqlSha256 = BackupContract.hex(databaseSqlSha256, "databaseSqlSha256");
        }
    }

    record RestoreRequest(
            UUID requestId,
            UUID backupId,
            long storeId,
            UUID targetServerId,
            UUID targetSetupOperationId,
            long requestedAt
    ) {
        /**
         * Every id must be non-null and not the all-zero UUID. storeId and requestedAt must be
         * strictly positive.
         */
        public RestoreRequest {
            requestId = BackupContract.requireId(requestId, "requestId");
            backupId = BackupContract.requireId(backupId, "backupId");
            if (storeId <= 0) throw new IllegalArgumentException("storeId must be positive.");
            targetServerId = BackupContract.requireId(targetServerId, "targetServerId");
            targetSetupOperationId = BackupContract.requireId(targetSetupOperationId, "targetSetupOperationId");
            if (requestedAt <= 0) throw new IllegalArgumentException("requestedAt must be positive.");
        }
    }

    final class CloudException extends Exception {
        private final int status;
        private final String code;

        public CloudException(int status, String code, String message) {
            super(message);
            this.status = status;
            // A null code falls back to BACKUP_CLOUD_ERROR, so callers can read code() without a
            // null check. status is stored as given, with no range check.
            this.code = code == null ? "BACKUP_CLOUD_ERROR" : code;
        }

        public int status() {
            return status;
        }

        public String code() {
            return code;
        }
    }
}
