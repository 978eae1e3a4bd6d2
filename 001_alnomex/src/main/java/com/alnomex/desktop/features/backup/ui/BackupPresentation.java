/*
 * Maps backup Status values to localized text keys, theme colors, icon names, and formatted dates
 * and sizes for the backup UI. All text keys are built under the backup.backupUi. prefix through
 * ui(). A restore that is running or awaiting review overrides the protection state in titles and
 * visuals: a running restore shows as BACKING_UP and a review-required one as FAILED. stateBody
 * does not apply that override.
 */
package com.alnomex.desktop.features.backup.ui;

import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.features.backup.application.BackupOperations.ProtectionState;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Color;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

public final class BackupPresentation {
  private static final String PREFIX = "backup.backupUi.";

  private BackupPresentation() {}

  static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  static UiText ui(String suffix, Map<String, ?> arguments) {
    return UiText.key(PREFIX + suffix, arguments);
  }

  /**
   * The switch is exhaustive over the enum, so adding a constant breaks compilation until a key is
   * added. A null state throws NullPointerException.
   */
  static String stateKey(ProtectionState state) {
    return switch (state) {
      case CHECKING -> "checking";
      case PROTECTED -> "protected";
      case BACKING_UP -> "backingUp";
      case OVERDUE -> "overdue";
      case FAILED -> "failed";
      case DISABLED -> "disabled";
      case NEVER_BACKED_UP -> "neverBackedUp";
      case OFFLINE -> "offline";
      case UNAVAILABLE -> "unavailable";
    };
  }

  /**
   * active() and uncertain() never hold together, so REVIEW_REQUIRED picks the review title and
   * every running stage falls to the default.
   */
  public static UiText stateTitle(BackupOperations.Status status) {
    var restore = status.currentRestore();
    if (restore != null && (restore.active() || restore.uncertain())) {
      return ui(
          switch (restore.stage()) {
            case "REVIEW_REQUIRED" -> "restoreReviewTitle";
            default -> "restoreActiveTitle";
          });
    }
    return ui("state." + stateKey(status.protectionState()));
  }

  /**
   * The body always describes the protection state, even while the title describes a restore.
   */
  static UiText stateBody(BackupOperations.Status status) {
    return ui("state." + stateKey(status.protectionState()) + "Body");
  }

  /**
   * For example, PROTECTED with a DOWNLOADING restore gives BACKING_UP (info color, refresh icon),
   * and with a REVIEW_REQUIRED restore gives FAILED.
   */
  static ProtectionState visualState(BackupOperations.Status status) {
    var restore = status.currentRestore();
    if (restore == null || (!restore.active() && !restore.uncertain())) {
      return status.protectionState();
    }
    return restore.active() ? ProtectionState.BACKING_UP : ProtectionState.FAILED;
  }

  /**
   * The restore check gives the same key that stateTitle would, so every status yields
   * stateTitle's result.
   */
  static UiText workspaceTitle(BackupOperations.Status status) {
    var restore = status.currentRestore();
    if (restore != null && (restore.active() || restore.uncertain())) {
      return ui(
          switch (restore.stage()) {
            case "REVIEW_REQUIRED" -> "restoreReviewTitle";
            default -> "restoreActiveTitle";
          });
    }
    return stateTitle(status);
  }

  /**
   * Gives the same state as visualState for every status, because both apply the same restore
   * override.
   */
  static ProtectionState workspaceVisualState(BackupOperations.Status status) {
    var restore = status.currentRestore();
    if (restore == null || (!restore.active() && !restore.uncertain())) {
      return visualState(status);
    }
    return restore.active() ? ProtectionState.BACKING_UP : ProtectionState.FAILED;
  }

  static Color workspaceColor(BackupOperations.Status status) {
    return stateColor(workspaceVisualState(status));
  }

  static String workspaceIcon(BackupOperations.Status status) {
    return stateIcon(workspaceVisualState(status));
  }

  public static Color stateColor(ProtectionState state) {
    return switch (state) {
      case PROTECTED -> Theme.color(ColorToken.SUCCESS);
      case CHECKING, BACKING_UP -> Theme.color(ColorToken.INFO);
      case OVERDUE, DISABLED, NEVER_BACKED_UP -> Theme.color(ColorToken.WARNING);
      case FAILED -> Theme.color(ColorToken.DANGER);
      case OFFLINE, UNAVAILABLE -> Theme.color(ColorToken.TEXT_MUTED);
    };
  }

  public static Color stateColor(BackupOperations.Status status) {
    return stateColor(visualState(status));
  }

  /**
   * OFFLINE, UNAVAILABLE and the warning states share the cloud icon and differ only by color.
   */
  public static String stateIcon(ProtectionState state) {
    return switch (state) {
      case PROTECTED -> "check";
      case CHECKING, BACKING_UP -> "refresh";
      case OVERDUE, DISABLED, NEVER_BACKED_UP -> "cloud";
      case FAILED -> "message";
      case OFFLINE, UNAVAILABLE -> "cloud";
    };
  }

  public static String stateIcon(BackupOperations.Status status) {
    return stateIcon(visualState(status));
  }

  /**
   * Covers both backup and restore stage names. Input is trimmed and upper-cased, so "cutover"
   * maps to replacingData, and null or unknown stages show as checking.
   */
  static UiText stage(String stage) {
    var value = stage == null ? "" : stage.trim().toUpperCase(Locale.ROOT);
    var suffix = switch (value) {
      case "QUEUED", "REQUESTED", "REQUESTING" -> "queued";
      case "DUMPING" -> "creatingDump";
      case "PACKAGING" -> "packaging";
      case "REGISTERING" -> "registering";
      case "UPLOADING" -> "uploading";
      case "CONFIRMING", "VERIFYING", "VERIFIED" -> "verifying";
      case "RETRY_WAIT" -> "retryWaiting";
      case "REVIEW_REQUIRED" -> "reviewRequired";
      case "FAILED", "INVALID", "INCOMPATIBLE", "IMPORT_FAILED", "DOWNLOAD_FAILED" -> "failed";
      case "DOWNLOADING", "DOWNLOADED" -> "downloading";
      case "IMPORTING" -> "importing";
      case "MIGRATING" -> "migrating";
      case "VALIDATING" -> "validating";
      case "CUTTING_OVER", "CUTOVER" -> "replacingData";
      case "RECOVERING_SERVICE" -> "reopeningStore";
      case "RESTORED", "SUCCEEDED" -> "finished";
      case "ROLLED_BACK" -> "rolledBack";
      default -> "checking";
    };
    return ui("stage." + suffix);
  }

  /**
   * Zero or negative timestamps, as in Status.checking, render as not yet. French uses a 24-hour
   * clock and every other language a 12-hour clock with AM/PM, both in the system time zone.
   */
  static String date(long timestamp) {
    if (timestamp <= 0) return ui("notYet").render();
    var pattern = AppLocale.language().equals("fr") ? "d MMM uuuu, HH:mm" : "d MMM uuuu, h:mm a";
    return DateTimeFormatter.ofPattern(pattern, AppLocale.locale())
        .format(
            Instant.ofEpochMilli(timestamp)
                .atZone(ZoneId.systemDefault()));
  }

  /**
   * Divides by 1024 up to GB at most, and uses one decimal below 100. For example, 1536 bytes
   * gives 1.5 KB, 150 MiB gives 150 MB, and 2 TiB stays 2048 GB. The decimal separator follows the
   * app locale.
   */
  static String size(long bytes) {
    if (bytes < 0) return ui("sizeUnavailable").render();
    if (bytes < 1024) return ui("bytes", Map.of("value1", bytes)).render();
    var value = bytes / 1024.0;
    var unit = "KB";
    if (value >= 1024) {
      value /= 1024;
      unit = "MB";
    }
    if (value >= 1024) {
      value /= 1024;
      unit = "GB";
    }
    return String.format(AppLocale.locale(), value >= 100 ? "%.0f %s" : "%.1f %s", value, unit);
  }
}
