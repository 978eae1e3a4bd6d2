/*
 * Holds the shared backup vocabulary: the state enums and validated records exchanged with the
 * cloud, plus the string and id checks they use. Each record's compact constructor normalizes its
 * fields and throws IllegalArgumentException on bad values, so a record that exists already meets
 * its rules. Those rules are: ids present and not all-zero, sizes within
 * DEFAULT_MAX_ARCHIVE_BYTES, hashes as 64 lower-case hex digits, and text trimmed, bounded and
 * free of control characters. TransferGrant also limits where transfers may go and which headers
 * they may carry.
 */
package com.alnomex.server.backup;

import java.net.InetAddress;
import java.net.URI;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class BackupContract {
    public static final int FORMAT_VERSION = 1;
    /**
     * Equals 5 × 1024³ − 1 = 5368709119 bytes, one byte short of 5 GiB. It is the inclusive
     * ceiling that archive sizes are checked against.
     */
    public static final long DEFAULT_MAX_ARCHIVE_BYTES = 5L * 1024L * 1024L * 1024L - 1L;

    private BackupContract() {
    }

    public enum Trigger { MANUAL, AUTOMATIC }

    public enum BackupState {
        CREATED, PREPARING, AWAITING_UPLOAD, UPLOADED, VERIFYING, AVAILABLE,
        PREPARATION_FAILED, UPLOAD_FAILED, INVALID, EXPIRED, DELETED
    }

    public enum JobState {
        IDLE, QUEUED, DUMPING, PACKAGING, REGISTERING, UPLOADING, CONFIRMING, VERIFYING,
        SUCCEEDED, RETRY_WAIT, FAILED, REVIEW_REQUIRED, CANCELLED_BEFORE_START
    }

    public enum RestoreState {
        REQUESTED, DOWNLOADED, VERIFIED, IMPORTING, RESTORED, EXPIRED, DOWNLOAD_FAILED,
        INVALID, INCOMPATIBLE, IMPORT_FAILED, ROLLED_BACK
    }

    public record Metadata(
            UUID requestId, long storeId, UUID serverId, UUID setupOperationId, Trigger trigger,
            long requestedAt, long databaseConsistentAt, int formatVersion,
            String workstationVersion, String localServerVersion, String platform, String architecture,
            String mysqlVersion, int schemaVersion, String schemaChecksum, String deviceLabel
    ) {
        /**
         * formatVersion must equal FORMAT_VERSION exactly, so any other version is refused rather
         * than read. Text fields are returned trimmed. platform is upper-cased, so "macos" is
         * stored as "MACOS". deviceLabel is the only text field that may be empty.
         */
        public Metadata {
            requestId = requireId(requestId, "requestId");
            if (storeId <= 0) throw new IllegalArgumentException("storeId must be positive.");
            serverId = requireId(serverId, "serverId");
            setupOperationId = requireId(setupOperationId, "setupOperationId");
            trigger = Objects.requireNonNull(trigger, "trigger");
            if (requestedAt <= 0 || databaseConsistentAt <= 0) {
                throw new IllegalArgumentException("Backup timestamps must be positive.");
            }
            if (formatVersion != FORMAT_VERSION) throw new IllegalArgumentException("Unsupported backup format version.");
            workstationVersion = bounded(workstationVersion, "workstationVersion", 80, false);
            localServerVersion = bounded(localServerVersion, "localServerVersion", 80, false);
            platform = oneOf(platform, "platform", "WINDOWS", "MACOS");
            architecture = bounded(architecture, "architecture", 40, false);
            mysqlVersion = bounded(mysqlVersion, "mysqlVersion", 80, false);
            if (schemaVersion <= 0) throw new IllegalArgumentException("schemaVersion must be positive.");
            schemaChecksum = hex(schemaChecksum, "schemaChecksum");
            deviceLabel = bounded(deviceLabel, "deviceLabel", 120, true);
        }
    }

    public record Intent(UUID backupId, BackupState state, long expiresAt, long maximumBytes) {
        public Intent {
            backupId = requireId(backupId, "backupId");
            state = Objects.requireNonNull(state, "state");
            if (expiresAt <= 0) throw new IllegalArgumentException("expiresAt must be positive.");
            if (maximumBytes <= 0 || maximumBytes > DEFAULT_MAX_ARCHIVE_BYTES) {
                throw new IllegalArgumentException("Invalid backup size ceiling.");
            }
        }
    }

    public record UploadRequest(UUID backupId, long archiveBytes, String archiveSha256) {
        public UploadRequest {
            backupId = requireId(backupId, "backupId");
            if (archiveBytes <= 0 || archiveBytes > DEFAULT_MAX_ARCHIVE_BYTES) throw new IllegalArgumentException("Invalid archive size.");
            archiveSha256 = hex(archiveSha256, "archiveSha256");
        }
    }

    public record TransferGrant(URI url, Map<String, String> requiredHeaders, long expiresAt, long maximumBytes) {
        public TransferGrant {
            url = Objects.requireNonNull(url, "url");
            var scheme = url.getScheme();
            var secure = "https".equalsIgnoreCase(scheme);
            // Plain http is accepted only when the host resolves to a loopback address, such as
            // 127.0.0.1. Any other scheme or host throws.
            var loopbackMock = "http".equalsIgnoreCase(scheme) && loopback(url.getHost());
            if (!secure && !loopbackMock) {
                throw new IllegalArgumentException("Transfer URL must use HTTPS, except for an explicit loopback mock.");
            }
            if (url.getUserInfo() != null) throw new IllegalArgumentException("Transfer URL must not contain user information.");
            // A null map becomes empty. Map.copyOf makes the stored headers unmodifiable and
            // throws NullPointerException on a null key or value.
            requiredHeaders = Map.copyOf(requiredHeaders == null ? Map.of() : requiredHeaders);
            for (var name : requiredHeaders.keySet()) {
                // The header-name match ignores case, so "authorization" is refused too.
                if (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie") || name.equalsIgnoreCase("Proxy-Authorization")) {
                    throw new IllegalArgumentException("Signed transfer headers must not contain account credentials.");
                }
            }
            // Unlike Intent, maximumBytes here is only required to be positive, not capped at
            // DEFAULT_MAX_ARCHIVE_BYTES.
            if (expiresAt <= 0 || maximumBytes <= 0) throw new IllegalArgumentException("Invalid transfer grant.");
        }
    }

    public record Completion(UUID backupId, long archiveBytes, String archiveSha256, long databaseSqlBytes, String databaseSqlSha256) {
        public Completion {
            backupId = requireId(backupId, "backupId");
            if (archiveBytes <= 0 || archiveBytes > DEFAULT_MAX_ARCHIVE_BYTES || databaseSqlBytes < 0) {
                throw new IllegalArgumentException("Invalid backup sizes.");
            }
            archiveSha256 = hex(archiveSha256, "archiveSha256");
            databaseSqlSha256 = hex(databaseSqlSha256, "databaseSqlSha256");
        }
    }

    public record BackupView(
            UUID backupId, long storeId, UUID serverId, Trigger trigger, BackupState state,
            long createdAt, long availableAt, long archiveBytes,
            String archiveSha256, String deviceLabel
    ) {
        public BackupView {
            backupId = requireId(backupId, "backupId");
            if (storeId <= 0) throw new IllegalArgumentException("storeId must be positive.");
            serverId = requireId(serverId, "serverId");
            trigger = Objects.requireNonNull(trigger, "trigger");
            state = Objects.requireNonNull(state, "state");
            // Zero is allowed for availableAt and archiveBytes, but createdAt must be positive.
            if (createdAt <= 0 || availableAt < 0 || archiveBytes < 0) {
                throw new IllegalArgumentException("Invalid backup view values.");
            }
            // A null or blank hash is stored as "". Any other value must pass the full SHA-256
            // check.
            archiveSha256 = archiveSha256 == null || archiveSha256.isBlank() ? "" : hex(archiveSha256, "archiveSha256");
            deviceLabel = bounded(deviceLabel, "deviceLabel", 120, true);
        }
    }

    public record RestoreGrant(UUID restoreId, UUID backupId, TransferGrant download, long archiveBytes, String archiveSha256) {
        public RestoreGrant {
            restoreId = requireId(restoreId, "restoreId");
            backupId = requireId(backupId, "backupId");
            download = Objects.requireNonNull(download, "download");
            // The grant must allow at least the archive size. For example, archiveBytes 100 with
            // download.maximumBytes() 50 is rejected, while 100 with 100 passes.
            if (archiveBytes <= 0 || archiveBytes > DEFAULT_MAX_ARCHIVE_BYTES || download.maximumBytes() < archiveBytes) {
                throw new IllegalArgumentException("Invalid restore size.");
            }
            archiveSha256 = archiveSha256 == null || archiveSha256.isBlank() ? "" : hex(archiveSha256, "archiveSha256");
        }
    }

    public record RestoreReport(UUID restoreId, RestoreState state, String errorCode) {
        public RestoreReport {
            restoreId = requireId(restoreId, "restoreId");
            state = Objects.requireNonNull(state, "state");
            // A null errorCode becomes "", so reports for successful states need no code.
            errorCode = bounded(errorCode == null ? "" : errorCode, "errorCode", 80, true);
        }
    }

    public record BackupList(List<BackupView> backups) {
        public BackupList {
            // A null list becomes empty. List.copyOf makes the stored list unmodifiable and throws
            // on null elements.
            backups = List.copyOf(backups == null ? List.of() : backups);
        }
    }

    /**
     * Parses both values only to validate them and keeps nothing. For example, "02:30" with "UTC"
     * passes. DateTimeException from parsing is rewrapped as IllegalArgumentException. A null
     * argument still throws NullPointerException from bounded.
     */
    public static void validateSchedule(String localTimeText, String zoneIdText) {
        try {
            LocalTime.parse(bounded(localTimeText, "localTime", 16, false));
            ZoneId.of(bounded(zoneIdText, "zoneId", 80, false));
        } catch (DateTimeException invalid) {
            throw new IllegalArgumentException("The backup schedule is invalid.", invalid);
        }
    }

    static UUID requireId(UUID value, String name) {
        // The all-zero UUID is treated the same as a missing id.
        if (value == null || value.equals(new UUID(0, 0))) throw new IllegalArgumentException(name + " is required.");
        return value;
    }

    static String hex(String value, String name) {
        // Trims first, then lower-cases, so an upper-case hash padded with spaces is accepted and
        // normalized. The regex then demands exactly 64 hex characters.
        var checked = bounded(value, name, 64, false).toLowerCase(Locale.ROOT);
        if (!checked.matches("[0-9a-f]{64}")) throw new IllegalArgumentException(name + " must be a SHA-256 value.");
        return checked;
    }

    static String bounded(String value, String name, int maximum, boolean optional) {
        // Null throws NullPointerException, not IllegalArgumentException. The length limit applies
        // after trimming. Any ISO control character, including an inner tab or newline, is
        // rejected. optional only permits the empty string, not null.
        var checked = Objects.requireNonNull(value, name).trim();
        if ((!optional && checked.isEmpty()) || checked.length() > maximum || checked.chars().anyMatch(c -> Character.isISOControl(c))) {
            throw new IllegalArgumentException(name + " is invalid.");
        }
        return checked;
    }

    private static String oneOf(String value, String name, String... allowed) {
        // The allowed values must be upper case, because the input is upper-cased before the exact
        // comparison.
        var checked = bounded(value, name, 40, false).toUpperCase(Locale.ROOT);
        for (var item : allowed) if (item.equals(checked)) return checked;
        throw new IllegalArgumentException(name + " is unsupported.");
    }

    private static boolean loopback(String host) {
        if (host == null) return false;
        try {
            // A hostname may cause a name lookup here. Any resolution failure counts as not
            // loopback, so the http exception is refused.
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception invalid) {
            return false;
        }
    }
}
