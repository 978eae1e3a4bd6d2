/*
 * Declares the backup service contract the desktop UI calls (status, schedule, manual backup,
 * history, restore, review) and the immutable snapshots it returns. Compact constructors turn null
 * strings into trimmed empty strings through text(), so state tests can use equals and switch
 * without null checks. Status joins a protection state with an optional current backup Job and
 * RestoreJob, and its derived flags come from those jobs' string states. RestoreFailure carries a
 * failure kind and, optionally, the last known Status.
 */
package com.alnomex.desktop.features.backup.application;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public interface BackupOperations {
  Status status() throws Exception;

  /**
   * By default this is the same as status(), but an implementation may override it.
   */
  default Status guardStatus() throws Exception {
    return status();
  }

  Status configure(boolean enabled, String localTime, String zoneId) throws Exception;

  Status backUpNow() throws Exception;

  List<Backup> history() throws Exception;

  /**
   * Passwords come as char arrays so the caller can zero them after the call.
   */
  Status restore(
      UUID backupId,
      String cloudOwnerEmail,
      String mode,
      String approvedReceiptId,
      char[] cloudOwnerPassword,
      char[] localOwnerPassword)
      throws Exception;

  Status review(String backupJobId, String decision) throws Exception;

  record Status(
      String mode,
      boolean serviceAvailable,
      boolean restoreAvailable,
      boolean canManage,
      ProtectionState protectionState,
      boolean automaticEnabled,
      String localTime,
      String zoneId,
      long nextDueAt,
      long lastAttemptAt,
      long lastSuccessAt,
      String errorCode,
      Job currentJob,
      RestoreJob currentRestore) {
    /**
     * protectionState falls back to UNAVAILABLE, but currentJob and currentRestore may stay null,
     * so every reader must check them.
     */
    public Status {
      mode = text(mode);
      protectionState = protectionState == null ? ProtectionState.UNAVAILABLE : protectionState;
      localTime = text(localTime);
      zoneId = text(zoneId);
      errorCode = text(errorCode);
    }

    /**
     * Placeholder shown before the first status arrives: CHECKING, no service, and zero
     * timestamps, which BackupPresentation.date renders as not yet.
     */
    public static Status checking(boolean canManageProtection) {
      return new Status(
          "", false, false, canManageProtection, ProtectionState.CHECKING,
          false, "", "", 0, 0, 0, "", null, null);
    }

    /**
     * Keeps the last known schedule, timestamps and jobs, but clears both availability flags and
     * forces OFFLINE.
     */
    public Status offline() {
      return new Status(
          mode,
          false,
          false,
          canManage,
          ProtectionState.OFFLINE,
          automaticEnabled,
          localTime,
          zoneId,
          nextDueAt,
          lastAttemptAt,
          lastSuccessAt,
          errorCode,
          currentJob,
          currentRestore);
    }

    public boolean active() {
      return (currentJob != null && currentJob.active())
          || (currentRestore != null && currentRestore.active());
    }

    public boolean needsReview() {
      return (currentJob != null && currentJob.uncertain())
          || (currentRestore != null && currentRestore.uncertain());
    }

    /**
     * The match is case-sensitive. Because errorCode is trimmed, surrounding whitespace in the
     * server's code does not matter.
     */
    public boolean authorityRepairRequired() {
      return "BACKUP_CLOUD_AUTHORITY_UNAVAILABLE".equals(errorCode)
          || "BACKUP_CLOUD_AUTHORITY_EXPIRED".equals(errorCode);
    }
  }

  enum ProtectionState {
    CHECKING,
    PROTECTED,
    BACKING_UP,
    OVERDUE,
    FAILED,
    DISABLED,
    NEVER_BACKED_UP,
    OFFLINE,
    UNAVAILABLE;

    /**
     * Input is trimmed and upper-cased with Locale.ROOT, so " protected " maps to PROTECTED. Blank
     * or unknown values give UNAVAILABLE instead of throwing.
     */
    public static ProtectionState from(String value) {
      if (value == null || value.isBlank()) return UNAVAILABLE;
      try {
        return ProtectionState.valueOf(value.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException ignored) {
        return UNAVAILABLE;
      }
    }
  }

  record Job(
      String jobId,
      String backupId,
      String trigger,
      String state,
      long createdAt,
      long updatedAt,
      int attempt,
      String errorCode,
      boolean retryable) {
    public Job {
      jobId = text(jobId);
      backupId = text(backupId);
      trigger = text(trigger);
      state = text(state);
      errorCode = text(errorCode);
    }

    public boolean active() {
      // Switching on state is safe because the constructor never leaves it null. The names here
      // are case-sensitive, unlike ProtectionState.from.
      return switch (state) {
        case "QUEUED", "DUMPING", "PACKAGING", "REGISTERING", "UPLOADING", "CONFIRMING", "VERIFYING", "RETRY_WAIT" -> true;
        default -> false;
      };
    }

    public boolean uncertain() {
      return "REVIEW_REQUIRED".equals(state);
    }

    public boolean failed() {
      return "FAILED".equals(state);
    }

    /**
     * Finished states such as SUCCEEDED are not relevant, so only work in progress, work awaiting
     * review, or failed work is reported.
     */
    public boolean relevant() {
      return active() || uncertain() || failed();
    }
  }

  record RestoreJob(
      String jobId,
      String backupId,
      String restoreId,
      String stage,
      long createdAt,
      long updatedAt,
      String errorCode) {
    public RestoreJob {
      jobId = text(jobId);
      backupId = text(backupId);
      restoreId = text(restoreId);
      stage = text(stage);
      errorCode = text(errorCode);
    }

    public boolean active() {
      return switch (stage) {
        case "QUEUED", "REQUESTING", "DOWNLOADING", "VERIFYING", "IMPORTING", "CUTOVER" -> true;
        default -> false;
      };
    }

    /**
     * Only CUTOVER counts, even though the other active stages are still running.
     */
    public boolean unsafeToLeave() {
      return "CUTOVER".equals(stage);
    }

    public boolean uncertain() {
      return "REVIEW_REQUIRED".equals(stage);
    }

    public boolean failed() {
      // A rolled-back restore is reported as failed.
      return "FAILED".equals(stage) || "ROLLED_BACK".equals(stage);
    }

    public boolean relevant() {
      // Unlike Job, a completed restore (RESTORED) still counts as relevant.
      return active() || uncertain() || failed() || "RESTORED".equals(stage);
    }
  }

  record Backup(
      UUID backupId,
      String trigger,
      String state,
      long createdAt,
      long availableAt,
      long archiveBytes,
      String deviceLabel) {
    public Backup {
      // Every history entry must carry an id, because restore() is addressed by it.
      if (backupId == null) throw new IllegalArgumentException("backup id");
      trigger = text(trigger);
      state = text(state);
      deviceLabel = text(deviceLabel);
    }

    public boolean available() {
      return "AVAILABLE".equals(state);
    }
  }

  final class RestoreFailure extends Exception {
    private final RestoreFailureKind kind;
    private final Status retainedStatus;

    public RestoreFailure(RestoreFailureKind kind, Throwable cause) {
      this(kind, cause, null);
    }

    public RestoreFailure(RestoreFailureKind kind, Throwable cause, Status retainedStatus) {
      // The exception message is the kind's name. retainedStatus may be null when the two-argument
      // constructor is used.
      super(kind.name(), cause);
      this.kind = Objects.requireNonNull(kind);
      this.retainedStatus = retainedStatus;
    }

    public RestoreFailureKind kind() {
      return kind;
    }

    public Status retainedStatus() {
      return retainedStatus;
    }
  }

  enum RestoreFailureKind {
    CLOUD_SIGN_IN, LOCAL_SIGN_IN, OWNER_VERIFICATION, OUTCOME_UNCERTAIN
  }

  /**
   * Shared by every record here. Null becomes "" and other values lose surrounding whitespace.
   */
  private static String text(String value) {
    return value == null ? "" : value.trim();
  }
}
