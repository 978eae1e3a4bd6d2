/*
 * Builds and shows a dialog summarizing one store's backup protection from a
 * BackupOperations.Status snapshot. show stacks a rounded state card, label/value rows made by
 * detail, and restore or backup-job hints into the dialog body. When the user can manage backups
 * and a callback is given, it adds a footer button whose label key comes from actionKey. That
 * button closes the dialog before running the callback.
 */
package com.alnomex.desktop.features.backup.ui;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public final class BackupProtectionDialog {
    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private BackupProtectionDialog() {}

    public static void show(Component owner, StoreProfile store, BackupOperations.Status status, Runnable openSettings) {
        RecordUi.Dialog dialog = new RecordUi.Dialog(owner, BackupPresentation.stateTitle(status),
                BackupPresentation.ui("protectionFor", Map.of("value1", store.name())), "backupProtectionDialog");
        JPanel state = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
        state.setLayout(new BorderLayout(12, 0));
        state.setBorder(Theme.pad(12, 14));
        state.add(new JLabel(new Theme.Glyph(BackupPresentation.stateIcon(status), 22,
                BackupPresentation.stateColor(status))), BorderLayout.WEST);
        state.add(LocalizedText.copy(BackupPresentation.stateBody(status), 13,
                Theme.color(ColorToken.TEXT_PRIMARY), false));
        Theme.add(dialog.body, state);
        Theme.gap(dialog.body, 14);
        detail(dialog.body, BackupPresentation.ui("lastVerifiedBackup"),
                BackupPresentation.date(status.lastSuccessAt()));
        // The next attempt row appears only for a positive timestamp, so zero or a negative value
        // means no scheduled attempt is shown.
        if (status.nextDueAt() > 0) {
            detail(dialog.body, BackupPresentation.ui("nextScheduledAttempt"),
                    BackupPresentation.date(status.nextDueAt()));
        }
        // A relevant restore takes priority: when one exists, current-job details are skipped
        // entirely, even if a job is also relevant.
        if (status.currentRestore() != null && status.currentRestore().relevant()) {
            detail(dialog.body, BackupPresentation.ui("restoreStatus"),
                    BackupPresentation.stage(status.currentRestore().stage()).render());
            // unsafeToLeave is checked before active, so a restore that is both shows only the
            // warning to keep the workstation open.
            if (status.currentRestore().unsafeToLeave()) {
                Theme.gap(dialog.body, 8);
                Theme.add(dialog.body, LocalizedText.copy(
                        BackupPresentation.ui("keepWorkstationOpenDuringCutover"), 12, Theme.color(ColorToken.WARNING), false));
            } else if (status.currentRestore().active()) {
                Theme.gap(dialog.body, 8);
                Theme.add(dialog.body, LocalizedText.copy(
                        BackupPresentation.ui("restoreCanContinueWhileYouViewAnotherScreen"), 12,
                        Theme.color(ColorToken.TEXT_MUTED), false));
            } else if (status.currentRestore().uncertain()) {
                Theme.gap(dialog.body, 8);
                Theme.add(dialog.body, LocalizedText.copy(
                        BackupPresentation.ui("restoreNeedsReview"), 12, Theme.color(ColorToken.WARNING), false));
            }
        } else if (status.currentJob() != null && status.currentJob().relevant()) {
            detail(dialog.body, BackupPresentation.ui("currentBackup"),
                    BackupPresentation.stage(status.currentJob().state()).render());
            if (status.currentJob().active()) {
                Theme.gap(dialog.body, 8);
                Theme.add(dialog.body, LocalizedText.copy(
                        BackupPresentation.ui("backupContinuesInBackground"), 12,
                        Theme.color(ColorToken.TEXT_MUTED), false));
            } else if (status.currentJob().uncertain()) {
                Theme.gap(dialog.body, 8);
                Theme.add(dialog.body, LocalizedText.copy(
                        BackupPresentation.ui("backupNeedsReview"), 12, Theme.color(ColorToken.WARNING), false));
            }
        }
        // Users who cannot manage get this warning, and the branch below adds no action button for
        // them.
        if (!status.canManage()) {
            Theme.gap(dialog.body, 12);
            Theme.add(dialog.body, LocalizedText.copy(
                    BackupPresentation.ui("askAdminToManageBackups"), 12, Theme.color(ColorToken.WARNING), true));
        }
        // Both conditions must hold, so a manager with a null openSettings sees no action button.
        if (status.canManage() && openSettings != null) {
            JButton open = LocalizedText.action(BackupPresentation.ui(actionKey(status)), "openBackupSettings", true, () -> {
                // The dialog is disposed before the callback runs, so the settings screen is
                // opened after this dialog has closed.
                dialog.dispose();
                openSettings.run();
            });
            dialog.footer.add(open);
        }
        // Pressing Enter triggers cancel rather than the settings action.
        dialog.getRootPane().setDefaultButton(dialog.cancel);
        dialog.pack();
        Dimension preferred = dialog.getPreferredSize();
        // Width is clamped to 500–560 and height to 300–560. For example, a packed size of 620×250
        // fits to 560×300.
        RecordUi.fit(dialog, owner, Math.max(500, Math.min(560, preferred.width)),
                Math.max(300, Math.min(560, preferred.height)));
        dialog.setVisible(true);
    }

    /**
     * The checks run in a fixed order. needsReview wins over everything, then an active restore,
     * then the protection state. For example, needsReview with BACKING_UP yields
     * reviewBackupProblem rather than viewBackupProgress.
     */
    private static String actionKey(BackupOperations.Status status) {
        if (status.needsReview()) {
            return "reviewBackupProblem";
        }
        if (status.currentRestore() != null && status.currentRestore().active()) {
            return "viewBackupProgress";
        }
        return switch (status.protectionState()) {
            case NEVER_BACKED_UP, DISABLED -> "protectThisStore";
            case FAILED, OVERDUE -> "reviewBackupProblem";
            case BACKING_UP -> "viewBackupProgress";
            // Any protection state not listed above falls back to the general backups view.
            default -> "viewBackups";
        };
    }

    /**
     * Adds one row to body: the muted title fills the center and the value sits at the east edge,
     * followed by an 8-pixel gap so consecutive rows stay spaced.
     */
    private static void detail(JPanel body, UiText title, String value) {
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        // The label starts with empty text, and LocalizedText.text supplies its content from
        // title.
        row.add(LocalizedText.text(Theme.label("", 12, Theme.color(ColorToken.TEXT_MUTED), false), title));
        JTextArea text = RecordUi.copy(value, 12, Theme.color(ColorToken.TEXT_PRIMARY));
        // Every value area gets this same component name, so the name does not tell rows apart.
        text.setName("backupDetailValue");
        row.add(text, BorderLayout.EAST);
        Theme.add(body, row);
        Theme.gap(body, 8);
    }
}
