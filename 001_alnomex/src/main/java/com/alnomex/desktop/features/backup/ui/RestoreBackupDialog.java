/*
 * Runs a two-step modal for restoring a backup: first a list of available backups shown as
 * clickable cards with radio buttons, then a confirmation form that asks for an acknowledgement,
 * the typed store name, two owner emails and two passwords before the destructive action is
 * enabled. Both steps clear and rebuild the same dialog body, and each reset leaves only the
 * cancel button in the footer. The `selected` field carries the chosen backup between the steps,
 * so going back keeps the earlier choice checked. Submitting runs the restore on a background
 * worker, and the result either closes the dialog through one of two callbacks or re-enables the
 * form with a message.
 */
package com.alnomex.desktop.features.backup.ui;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class RestoreBackupDialog {

    private final Component owner;
    private final StoreProfile store;
    private final BackupOperations operations;
    /**
     * Holds only the backups whose available() is true, filtered once in the constructor; the
     * choice list and the empty-state check both read this filtered list.
     */
    private final List<BackupOperations.Backup> backups;
    private final Consumer<BackupOperations.Status> accepted;
    /**
     * Receives the retained status of a restore failure whose kind is OUTCOME_UNCERTAIN, after the
     * dialog has been disposed.
     */
    private final Consumer<BackupOperations.Status> outcomeUncertain;
    /**
     * Returns true when it has handled the failure itself; in that case no failure text is written
     * to the dialog message, though the form is still re-enabled.
     */
    private final Function<Exception, Boolean> expired;
    private final RecordUi.Dialog dialog;
    /**
     * Null until a radio button is clicked; it is never cleared, so returning from the
     * confirmation step rebuilds the list with this backup still checked.
     */
    private BackupOperations.Backup selected;

    RestoreBackupDialog(Component owner, StoreProfile store, BackupOperations operations,
            List<BackupOperations.Backup> backups, Consumer<BackupOperations.Status> accepted,
            Consumer<BackupOperations.Status> outcomeUncertain,
            Function<Exception, Boolean> expired) {
        this.owner = owner;
        this.store = store;
        this.operations = operations;
        this.backups = backups.stream().filter(BackupOperations.Backup::available).toList();
        this.accepted = accepted;
        this.outcomeUncertain = outcomeUncertain;
        this.expired = expired;
        dialog = new RecordUi.Dialog(owner, BackupPresentation.ui("restoreTitle"),
                BackupPresentation.ui("restoreChooseDescription"), "restoreBackupDialog");
    }

    /**
     * The choice list is built before fit() so the first sizing matches the list content; cancel
     * is the root pane's default button, so Enter activates cancel rather than a restore action.
     */
    void show() {
        choose();
        fit();
        dialog.getRootPane().setDefaultButton(dialog.cancel);
        dialog.setVisible(true);
    }

    private void choose() {
        dialog.body.removeAll();
        resetFooter();
        // With nothing restorable, no review button is added, so the footer keeps only the cancel
        // button that resetFooter put there.
        if (backups.isEmpty()) {
            Theme.add(dialog.body, LocalizedText.copy(BackupPresentation.ui("noRestorableBackups"),
                    13, Theme.color(ColorToken.TEXT_MUTED), false));
            dialog.body.revalidate();
            dialog.body.repaint();
            return;
        }
        ButtonGroup group = new ButtonGroup();
        for (BackupOperations.Backup backup : backups) {
            JRadioButton choice = new JRadioButton();
            choice.setOpaque(false);
            choice.setName("restoreChoice-" + backup.backupId());
            choice.setFont(Theme.font(13, true));
            // Uses equals rather than identity, so a backup picked earlier is shown checked again
            // after the user goes back.
            choice.setSelected(backup.equals(selected));
            // The date comes from availableAt when it is positive and falls back to createdAt
            // otherwise; a blank device label is replaced by the localized "unavailable" text.
            UiText choiceText = BackupPresentation.ui("restoreChoice",
                    Map.of("value1", BackupPresentation.date(backup.availableAt() > 0
                            ? backup.availableAt() : backup.createdAt()),
                            "value2", backup.deviceLabel().isBlank()
                                    ? BackupPresentation.ui("sourceDeviceUnavailable")
                                    : UiText.literal(backup.deviceLabel())));
            // The radio button has no text of its own, so the visible card text is copied into its
            // accessible name for screen readers.
            choice.getAccessibleContext().setAccessibleName(choiceText.render());
            group.add(choice);
            JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
            card.setLayout(new BorderLayout(10, 6));
            card.setBorder(Theme.pad(10, 12));
            card.add(choice, BorderLayout.WEST);
            JPanel words = Theme.column();
            JTextArea title = LocalizedText.copy(choiceText, 13,
                    Theme.color(ColorToken.TEXT_PRIMARY), true);
            title.setName("restoreChoiceText-" + backup.backupId());
            title.setColumns(38);
            Theme.add(words, title);
            Theme.gap(words, 4);
            JTextArea meta = LocalizedText.copy(BackupPresentation.ui("restoreChoiceMeta",
                    Map.of("value1", BackupPresentation.size(backup.archiveBytes()),
                            "value2", BackupPresentation.ui("trigger." + ("AUTOMATIC".equals(backup.trigger()) ? "automatic" : "manual")))),
                    12, Theme.color(ColorToken.TEXT_MUTED), false);
            meta.setColumns(38);
            meta.setRows(1);
            Theme.add(words, meta);
            card.add(words);
            // The review button is created after this loop, so it is looked up by name when the
            // click happens rather than captured here.
            choice.addActionListener(event -> {
                selected = backup;
                continueButton().setEnabled(true);
            });
            card.setMinimumSize(new Dimension(0, 44));
            // Runs after the title and meta text areas are added, because bindChoice only walks
            // the children that exist at the time of the call.
            bindChoice(card, choice);
            Theme.add(dialog.body, card);
            Theme.gap(dialog.body, 8);
        }
        // continueButton finds this button by the name "reviewRestore", the same string passed
        // here.
        JButton next = LocalizedText.action(BackupPresentation.ui("reviewRestore"),
                "reviewRestore", true, this::confirm);
        // Starts disabled on a first visit and enabled when the list is rebuilt with an existing
        // selection.
        next.setEnabled(selected != null);
        dialog.footer.add(next);
        dialog.body.revalidate();
        dialog.body.repaint();
    }

    /**
     * Throws IllegalStateException when no footer button carries the review name, for example
     * while the confirmation step's footer is showing.
     */
    private JButton continueButton() {
        for (var child : dialog.footer.getComponents()) {
            if (child instanceof JButton button
                    && "reviewRestore".equals(button.getName())) return button;
        }
        throw new IllegalStateException("Restore review action is unavailable.");
    }

    // Lets a click anywhere on the card select its radio button.
    private static void bindChoice(Component component, JRadioButton choice) {
        // The radio button itself is skipped so that a direct click on it is not followed by a
        // second doClick from this listener.
        if (component != choice) {
            component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            component.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    // A disabled radio button ignores card clicks; doClick toggles it and fires
                    // the action listener that records the selection.
                    if (choice.isEnabled()) choice.doClick();
                }
            });
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) bindChoice(child, choice);
        }
    }

    private void confirm() {
        // Guards against being called with no selection; the review button is normally disabled in
        // that case.
        if (selected == null) return;
        dialog.body.removeAll();
        // Removes the review button and clears any message left over from the choice step or an
        // earlier failure.
        resetFooter();
        JPanel warning = new Theme.Rounded(ColorToken.DANGER_BACKGROUND, ColorToken.DANGER_BORDER, 14);
        warning.setLayout(new BorderLayout(12, 0));
        warning.setBorder(Theme.pad(12, 14));
        warning.add(new JLabel(new Theme.Glyph("lock", 22, Theme.color(ColorToken.DANGER))),
                BorderLayout.WEST);
        warning.add(LocalizedText.copy(BackupPresentation.ui("restoreDestructiveWarning"), 13,
                Theme.color(ColorToken.TEXT_PRIMARY), true));
        Theme.add(dialog.body, warning);
        Theme.gap(dialog.body, 14);
        Theme.add(dialog.body, LocalizedText.copy(
                BackupPresentation.ui("restoreNoSafetyBackup"), 13,
                Theme.color(ColorToken.WARNING), true));
        Theme.gap(dialog.body, 14);
        // Uses the same date fallback as the choice cards: availableAt when positive, otherwise
        // createdAt.
        detail(dialog.body, BackupPresentation.ui("selectedBackup"), BackupPresentation.date(
                selected.availableAt() > 0 ? selected.availableAt() : selected.createdAt()));
        detail(dialog.body, BackupPresentation.ui("sourceDevice"),
                selected.deviceLabel().isBlank()
                        ? BackupPresentation.ui("sourceDeviceUnavailable").render()
                        : selected.deviceLabel());
        JCheckBox acknowledge = new JCheckBox();
        acknowledge.setOpaque(false);
        acknowledge.setName("acknowledgeRestoreReplacement");
        LocalizedText.wrappedToggleText(acknowledge,
                BackupPresentation.ui("acknowledgeRestoreReplacement"));
        Theme.add(dialog.body, acknowledge);
        Theme.gap(dialog.body, 12);
        JTextArea label = LocalizedText.copy(BackupPresentation.ui("typeStoreName",
                Map.of("value1", store.name())), 12, Theme.color(ColorToken.TEXT_PRIMARY), true);
        Theme.add(dialog.body, label);
        Theme.gap(dialog.body, 7);
        JTextField name = new JTextField();
        name.setName("restoreStoreName");
        name.setFont(Theme.font(14, false));
        name.setPreferredSize(new Dimension(420, 44));
        name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        // The prompt is a text area rather than a JLabel, so its text is attached as an accessible
        // description instead of through setLabelFor.
        name.getAccessibleContext().setAccessibleDescription(label.getText());
        Theme.add(dialog.body, name);
        Theme.gap(dialog.body, 12);
        JLabel ownerLabel = LocalizedText.text(Theme.label("", 12,
                Theme.color(ColorToken.TEXT_PRIMARY), true),
                BackupPresentation.ui("restoreCloudOwnerEmail"));
        Theme.add(dialog.body, ownerLabel);
        Theme.gap(dialog.body, 7);
        JTextField ownerEmail = new JTextField();
        ownerEmail.setName("restoreCloudOwnerEmail");
        ownerEmail.setFont(Theme.font(14, false));
        ownerEmail.setPreferredSize(new Dimension(420, 44));
        ownerEmail.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        ownerLabel.setLabelFor(ownerEmail);
        Theme.add(dialog.body, ownerEmail);
        Theme.gap(dialog.body, 12);
        JLabel cloudLabel = LocalizedText.text(Theme.label("", 12,
                Theme.color(ColorToken.TEXT_PRIMARY), true),
                BackupPresentation.ui("restoreCloudPassword"));
        Theme.add(dialog.body, cloudLabel);
        Theme.gap(dialog.body, 7);
        JPasswordField cloudPassword = new JPasswordField();
        cloudPassword.setName("restoreCloudPassword");
        cloudPassword.setFont(Theme.font(14, false));
        cloudPassword.setPreferredSize(new Dimension(420, 44));
        cloudPassword.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        cloudLabel.setLabelFor(cloudPassword);
        Theme.add(dialog.body, cloudPassword);
        Theme.gap(dialog.body, 12);
        JLabel localOwnerLabel = LocalizedText.text(Theme.label("", 12,
                Theme.color(ColorToken.TEXT_PRIMARY), true),
                BackupPresentation.ui("restoreLocalOwnerEmail"));
        Theme.add(dialog.body, localOwnerLabel);
        Theme.gap(dialog.body, 7);
        JTextField localOwnerEmail = new JTextField();
        localOwnerEmail.setName("restoreLocalOwnerEmail");
        localOwnerEmail.setFont(Theme.font(14, false));
        localOwnerEmail.setPreferredSize(new Dimension(420, 44));
        localOwnerEmail.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        localOwnerLabel.setLabelFor(localOwnerEmail);
        Theme.add(dialog.body, localOwnerEmail);
        Theme.gap(dialog.body, 12);
        JLabel localLabel = LocalizedText.text(Theme.label("", 12,
                Theme.color(ColorToken.TEXT_PRIMARY), true),
                BackupPresentation.ui("restoreLocalPassword"));
        Theme.add(dialog.body, localLabel);
        Theme.gap(dialog.body, 7);
        JPasswordField localPassword = new JPasswordField();
        localPassword.setName("restoreLocalPassword");
        localPassword.setFont(Theme.font(14, false));
        localPassword.setPreferredSize(new Dimension(420, 44));
        localPassword.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        localLabel.setLabelFor(localPassword);
        Theme.add(dialog.body, localPassword);
        // Back rebuilds the choice list; the text typed into this form is discarded with the old
        // body.
        JButton back = LocalizedText.action(BackupPresentation.ui("backToBackupChoice"),
                "backToRestoreChoices", false, this::choose);
        JButton replace = LocalizedText.action(BackupPresentation.ui("replaceLocalData"),
                "confirmRestore", true, () -> submit(acknowledge, name,
                        ownerEmail, localOwnerEmail, cloudPassword, localPassword));
        // FlatLaf style string that paints the confirm button in the destructive action colors.
        replace.putClientProperty("FlatLaf.style",
                "background: " + Theme.style(ColorToken.ACTION_DESTRUCTIVE) + "; "
                        + "foreground: " + Theme.style(ColorToken.ACTION_ON_DESTRUCTIVE) + "; "
                        + "borderColor: " + Theme.style(ColorToken.ACTION_DESTRUCTIVE));
        // Stays disabled until confirmationReady reports that every field is filled and the store
        // name matches.
        replace.setEnabled(false);
        dialog.footer.add(back);
        dialog.footer.add(replace);
        // Re-evaluated on the checkbox toggle and on every edit to the five text documents, so the
        // button follows the form state as the user types.
        Runnable update = () -> replace.setEnabled(confirmationReady(store.name(), acknowledge,
                name, ownerEmail, localOwnerEmail, cloudPassword, localPassword));
        acknowledge.addActionListener(event -> update.run());
        name.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                update.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                update.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                update.run();
            }
        });
        for (var document : java.util.List.of(ownerEmail.getDocument(),
                localOwnerEmail.getDocument(), cloudPassword.getDocument(),
                localPassword.getDocument())) {
            document.addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent event) {
                    update.run();
                }

                @Override
                public void removeUpdate(DocumentEvent event) {
                    update.run();
                }

                @Override
                public void changedUpdate(DocumentEvent event) {
                    update.run();
                }
            });
        }
        dialog.body.revalidate();
        dialog.body.repaint();
        fit();
        // Focus starts on the store name field, the first field the user must type.
        name.requestFocusInWindow();
    }

    private void submit(JCheckBox acknowledge, JTextField name, JTextField cloudOwnerEmail,
            JTextField localOwnerEmail, JPasswordField cloudField, JPasswordField localField) {
        // Re-checks readiness and the busy flag, so a second activation while a restore is running
        // returns without starting another one.
        if (selected == null || dialog.busy() || !confirmationReady(store.name(), acknowledge,
                name, cloudOwnerEmail, localOwnerEmail, cloudField, localField)) return;
        String exactName = name.getText().trim();
        String cloudEmail = cloudOwnerEmail.getText().trim();
        String localEmail = localOwnerEmail.getText().trim();
        // Passwords are copied into char arrays and the fields are cleared at once; the clearing
        // fires the document listeners, which turns the confirm button off until both passwords
        // are typed again.
        char[] cloudPassword = cloudField.getPassword();
        char[] localPassword = localField.getPassword();
        cloudField.setText("");
        localField.setText("");
        // Disables every component in the body recursively and every footer button, including
        // cancel, while the restore is running.
        dialog.busy(true);
        setEnabled(dialog.body, false);
        setFooterEnabled(false);
        LocalizedText.text(dialog.message, BackupPresentation.ui("startingRestore"));
        // The first lambda runs the restore off the UI thread; the second receives the returned
        // status and the third receives any exception.
        WorkspaceUi.background(() -> operations.restore(selected.backupId(), exactName,
                cloudEmail, localEmail, cloudPassword, localPassword), status -> {
            dialog.busy(false);
            dialog.dispose();
            accepted.accept(status);
        }, failure -> {
            // An uncertain outcome closes the dialog like a success but reports the retained
            // status through the separate callback.
            if (failure instanceof BackupOperations.RestoreFailure restore
                    && restore.kind() == BackupOperations.RestoreFailureKind.OUTCOME_UNCERTAIN) {
                dialog.busy(false);
                dialog.dispose();
                outcomeUncertain.accept(restore.retainedStatus());
                return;
            }
            dialog.busy(false);
            setEnabled(dialog.body, true);
            setFooterEnabled(true);
            // setFooterEnabled(true) turned on every footer button, so the confirm button is set
            // again by the readiness rule; with the password fields already cleared, it stays
            // disabled until both are typed again.
            for (var child : dialog.footer.getComponents()) {
                if (child instanceof JButton button
                        && "confirmRestore".equals(button.getName())) {
                    button.setEnabled(confirmationReady(store.name(), acknowledge, name,
                            cloudOwnerEmail, localOwnerEmail, cloudField, localField));
                }
            }
            // The message is written only when the expired callback did not handle the failure;
            // fit() then resizes for the new message.
            if (!expired.apply(failure)) {
                LocalizedText.text(dialog.message, failureText(failure));
            }
            fit();
        });
    }

    /**
     * Static and package-visible; it also requires every field to be enabled, so it returns false
     * while submit has the body disabled. The store name must match exactly after trimming, so for
     * a store named "Main Shop" the input " Main Shop " passes and "main shop" does not.
     */
    static boolean confirmationReady(String expectedStoreName, JCheckBox acknowledge,
            JTextField name, JTextField cloudOwnerEmail, JTextField localOwnerEmail,
            JPasswordField cloudPassword, JPasswordField localPassword) {
        return acknowledge.isSelected() && name.isEnabled() && cloudOwnerEmail.isEnabled()
                && localOwnerEmail.isEnabled() && cloudPassword.isEnabled()
                && localPassword.isEnabled() && expectedStoreName.equals(name.getText().trim())
                && !cloudOwnerEmail.getText().trim().isEmpty()
                && !localOwnerEmail.getText().trim().isEmpty()
                && hasPassword(cloudPassword) && hasPassword(localPassword);
    }

    /**
     * getPassword returns a copy of the text; the copy is zero-filled after checking only its
     * length.
     */
    private static boolean hasPassword(JPasswordField field) {
        char[] value = field.getPassword();
        try {
            return value.length > 0;
        } finally {
            Arrays.fill(value, '\0');
        }
    }

    /**
     * Leaves the shared cancel button as the only footer child and clears the status message; both
     * steps call this before adding their own buttons.
     */
    private void resetFooter() {
        dialog.footer.removeAll();
        dialog.footer.add(dialog.cancel);
        dialog.message.setText("");
    }

    private void setFooterEnabled(boolean enabled) {
        // Enables or disables only the direct children of the footer, which are all buttons.
        for (var child : dialog.footer.getComponents()) child.setEnabled(enabled);
    }

    /**
     * Walks the whole component tree, so nested cards, text areas and fields all change state
     * together.
     */
    private static void setEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) setEnabled(child, enabled);
        }
    }

    /**
     * Clamps the width to 560..650 and the height to 380..620 pixels around the packed preferred
     * size; for example, a preferred size of 720 by 300 becomes 650 by 380.
     */
    private void fit() {
        dialog.pack();
        Dimension preferred = dialog.getPreferredSize();
        RecordUi.fit(dialog, owner, Math.max(560, Math.min(650, preferred.width)),
                Math.max(380, Math.min(620, preferred.height)));
        dialog.validate();
    }

    private static void detail(JPanel body, UiText title, String value) {
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        row.add(LocalizedText.text(Theme.label("", 12, Theme.color(ColorToken.TEXT_MUTED), false), title),
                BorderLayout.WEST);
        JTextArea text = RecordUi.copy(value, 12, Theme.color(ColorToken.TEXT_PRIMARY));
        text.setColumns(32);
        // Rounds the length up to whole 32-character lines and clamps the result to 1..4 rows; a
        // 70-character value gives (70+31)/32 = 3 rows, an empty value gives 1 and a 200-character
        // value gives 4.
        text.setRows(Math.max(1, Math.min(4, (value.length() + 31) / 32)));
        row.add(text, BorderLayout.CENTER);
        Theme.add(body, row);
        Theme.gap(body, 8);
    }

    /**
     * Each restore failure kind maps to its own message key; any other exception is shown as the
     * restore not being able to start.
     */
    private static UiText failureText(Exception failure) {
        if (failure instanceof BackupOperations.RestoreFailure restore) {
            return BackupPresentation.ui(switch (restore.kind()) {
                case CLOUD_SIGN_IN -> "restoreCloudSignInFailed";
                case LOCAL_SIGN_IN -> "restoreLocalSignInFailed";
                case OWNER_VERIFICATION -> "restoreOwnerVerificationFailed";
                case OUTCOME_UNCERTAIN -> "restoreOutcomeUncertain";
            });
        }
        return BackupPresentation.ui("restoreCouldNotStart");
    }
}
