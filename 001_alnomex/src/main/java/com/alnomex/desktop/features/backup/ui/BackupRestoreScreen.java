/*
 * Shows a store's cloud backup state in one Swing panel: a status card, an optional schedule
 * editor, action buttons and a history list, all rebuilt from the current fields by render. load
 * fetches status and history on a background worker, mutate runs one server action the same way,
 * and poll refreshes only the status every three seconds while a job or restore is active. Each
 * background result carries the generation number it started with, and any result whose number no
 * longer matches is dropped. close bumps that number and stops the timer, so work still in flight
 * after the screen closes changes nothing.
 */
package com.alnomex.desktop.features.backup.ui;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** Cloud Backup workspace: one surface for protection, history, automation and cutover. */
public final class BackupRestoreScreen extends JPanel implements AutoCloseable {

    /**
     * Server calls made here for status, history, schedule, manual backup and review all go
     * through WorkspaceUi.background instead of the calling thread.
     */
    private final BackupOperations operations;
    /**
     * Not final because store(StoreProfile) can swap it; the header and the typed-name check in
     * reviewResult read the current value.
     */
    private StoreProfile store;
    private final Runnable back;
    /**
     * Returns true when it has dealt with the exception as an expired session; callers then skip
     * their own failure text.
     */
    private final Function<Exception, Boolean> expired;
    /**
     * Told each time status is replaced from a server answer; the offline status set locally on
     * load or poll errors is not reported to it.
     */
    private final Consumer<BackupOperations.Status> statusObserver;
    /**
     * When non-null, canLeave returns its answer directly and never shows the cutover dialog.
     */
    private final BooleanSupplier leaveGuard;
    /**
     * When null, a repair-required status shows owner-required guidance instead of a reconnect
     * button.
     */
    private final Runnable reconnectAuthority;

    /**
     * Outcome of one load; historyFailure is non-null when the history call threw and the earlier
     * list was kept instead.
     */
    private record Loaded(BackupOperations.Status status,
                          List<BackupOperations.Backup> history,
                          Exception historyFailure) {
    }

    private final JPanel top = Theme.panel(new BorderLayout(0, 10));
    private final JPanel historyBody = Theme.column();
    private final JScrollPane historyScroll = Theme.scroll(historyBody);
    private final JLabel message =
            Theme.label("", 12, Theme.color(ColorToken.TEXT_MUTED), false);
    /**
     * Repeats every 3 seconds once started; only schedulePoll starts it, while schedulePoll,
     * restoreOutcomeUncertain and close stop it.
     */
    private final Timer poll = new Timer(3_000, event -> poll());

    private BackupOperations.Status status;
    private List<BackupOperations.Backup> history = List.of();
    private UiText failure = UiText.literal("");
    /**
     * Unsaved schedule edits; null means no edit, so settingsCard falls back to the server values
     * and a rebuild by render does not throw away a pending choice.
     */
    private Boolean scheduleDraftEnabled;
    private String scheduleDraftTime;
    /**
     * loading, busy and polling together drive the spinner beside the message label.
     */
    private boolean loading = true;
    private boolean busy;
    private boolean polling;
    private boolean compact;
    private boolean closed;
    private boolean historyLoadFailed;
    /**
     * Incremented by load, mutate and close; poll reads it without incrementing, so a load or
     * action started during a poll makes that poll's result stale, but a poll never invalidates a
     * load.
     */
    private int generation;

    public BackupRestoreScreen(
            BackupOperations operations,
            StoreProfile store,
            boolean canManage,
            Runnable back,
            Function<Exception, Boolean> expired) {
        // Uses a no-op status observer and no leave guard or reconnect action.
        this(operations, store, canManage, back, expired, ignored -> { }, null, null);
    }

    public BackupRestoreScreen(
            BackupOperations operations,
            StoreProfile store,
            boolean canManage,
            Runnable back,
            Function<Exception, Boolean> expired,
            Consumer<BackupOperations.Status> statusObserver,
            BooleanSupplier leaveGuard) {
        this(operations, store, canManage, back, expired, statusObserver, leaveGuard, null);
    }

    public BackupRestoreScreen(
            BackupOperations operations,
            StoreProfile store,
            boolean canManage,
            Runnable back,
            Function<Exception, Boolean> expired,
            Consumer<BackupOperations.Status> statusObserver,
            BooleanSupplier leaveGuard,
            Runnable reconnectAuthority) {
        super(new BorderLayout(0, 12));
        this.operations = Objects.requireNonNull(operations);
        this.store = Objects.requireNonNull(store);
        this.back = Objects.requireNonNull(back);
        this.expired = Objects.requireNonNull(expired);
        this.statusObserver = Objects.requireNonNull(statusObserver);
        this.leaveGuard = leaveGuard;
        this.reconnectAuthority = reconnectAuthority;
        // Placeholder status until the first load answers.
        status = BackupOperations.Status.checking(canManage);
        setName("backupRestoreScreen");
        setBackground(Theme.color(ColorToken.RECORD_CANVAS));
        setBorder(Theme.pad(14, 20));
        historyScroll.setName("backupHistoryScroll");
        historyScroll.setBorder(BorderFactory.createEmptyBorder());
        add(top, BorderLayout.NORTH);
        add(historyScroll, BorderLayout.CENTER);
        add(LoadingIndicator.beside(message), BorderLayout.SOUTH);
        // Switches to the stacked compact layout below 900 pixels; a width of 0, before layout,
        // counts as wide. It re-renders only when the mode flips, not on every resize.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                boolean next = getWidth() > 0 && getWidth() < 900;
                if (next != compact) {
                    compact = next;
                    render();
                }
            }
        });
        // Repeating is set here, but the timer runs only after schedulePoll sees an active status.
        poll.setRepeats(true);
        // Renders the checking placeholder first, then starts the first load.
        render();
        load();
    }

    private void load() {
        // A load or action already in flight blocks a second one, so refresh presses while busy
        // are ignored.
        if (closed || busy) return;
        busy = true;
        loading = true;
        failure = UiText.literal("");
        render();
        // Claims a new generation, which also invalidates any poll still running.
        int ticket = ++generation;
        // Snapshot of the list taken on the calling thread, so the worker can return it unchanged
        // when history is skipped or fails.
        List<BackupOperations.Backup> retained = history;
        WorkspaceUi.background(() -> {
            BackupOperations.Status value = operations.status();
            // History is not requested when the user cannot manage backups or the service is down;
            // the earlier list is kept.
            if (!value.canManage() || !value.serviceAvailable()) {
                return new Loaded(value, retained, null);
            }
            // A history failure is caught here so the fresh status still applies and only the
            // history-refresh warning is shown.
            try {
                return new Loaded(value, operations.history(), null);
            } catch (Exception historyFailure) {
                return new Loaded(value, retained, historyFailure);
            }
        }, loaded -> {
            // Drops results from a closed screen or from a load that a later load, action or close
            // has superseded.
            if (closed || ticket != generation) return;
            busy = false;
            loading = false;
            status = loaded.status();
            statusObserver.accept(status);
            history = loaded.history();
            historyLoadFailed = loaded.historyFailure() != null;
            failure = historyLoadFailed
                    ? BackupPresentation.ui("backupHistoryCouldNotRefresh")
                    : UiText.literal("");
            render();
            schedulePoll();
        }, error -> {
            if (closed || ticket != generation) return;
            busy = false;
            loading = false;
            // When the expiry handler took the error, neither status nor failure text is touched.
            if (expired.apply(error)) return;
            // Keeps the known fields but marks the status offline; the observer is not told.
            status = status.offline();
            failure = failureText(error, "backupCouldNotBeLoaded");
            render();
        });
    }

    /**
     * Status-only refresh while a job or restore is active; history is reloaded once the activity
     * ends.
     */
    private void poll() {
        // With nothing active, schedulePoll stops the timer; when a poll is already running it
        // just leaves the timer going.
        if (closed || polling || !status.active()) {
            schedulePoll();
            return;
        }
        polling = true;
        int ticket = generation;
        // The guard above means this is true here, so any answer that is no longer active counts
        // as the end of the activity.
        boolean wasActive = status.active();
        WorkspaceUi.background(operations::status, value -> {
            // Cleared before the stale check so a dropped result cannot block later polls.
            polling = false;
            if (closed || ticket != generation) return;
            status = value;
            statusObserver.accept(status);
            render();
            // A finished job or restore triggers a full load to pick up the new history; load's
            // own success path restarts the timer when needed.
            if (wasActive && !value.active()) load();
            else schedulePoll();
        }, error -> {
            polling = false;
            if (closed || ticket != generation || expired.apply(error)) return;
            status = status.offline();
            failure = failureText(error, "backupStatusCouldNotRefresh");
            render();
            // An error keeps polling because the stored status is still active.
            schedulePoll();
        });
    }

    private void schedulePoll() {
        // Starts the timer only if it is not running, so frequent calls do not keep resetting the
        // 3-second delay.
        if (closed || !status.active()) poll.stop();
        else if (!poll.isRunning()) poll.start();
    }

    /**
     * Rebuilds every widget from the fields instead of updating them in place, which is why
     * schedule drafts and the compact flag live in fields.
     */
    private void render() {
        top.removeAll();
        top.add(header(), BorderLayout.NORTH);
        JPanel controls = Theme.panel(new BorderLayout(0, 10));
        controls.add(statusCard(), BorderLayout.NORTH);
        // The schedule editor is shown only to users who can manage backups.
        if (status.canManage()) controls.add(settingsCard());
        top.add(controls, BorderLayout.CENTER);
        renderHistory();
        LoadingIndicator.setBusy(message, loading || busy || polling);
        // Picks one progress line in this order: unsafe-to-leave cutover, then any active restore,
        // then an active backup job, else empty.
        UiText progress = status.currentRestore() != null
                && status.currentRestore().unsafeToLeave()
                ? BackupPresentation.ui("keepWorkstationOpenDuringCutover")
                : status.currentRestore() != null && status.currentRestore().active()
                ? BackupPresentation.ui("restoreCanContinueWhileYouViewAnotherScreen")
                : status.currentJob() != null && status.currentJob().active()
                ? BackupPresentation.ui("backupContinuesInBackground")
                : UiText.literal("");
        // A non-blank failure, which also holds the pending text set by mutate, takes the place of
        // the progress line.
        LocalizedText.text(message, failure.render().isBlank() ? progress : failure);
        revalidate();
        repaint();
    }

    private JPanel header() {
        // Compact mode stacks identity above actions; wide mode puts them side by side.
        JPanel header = Theme.panel(compact
                ? new BorderLayout(0, 8)
                : new BorderLayout(14, 0));
        JPanel identity = Theme.panel(new BorderLayout(12, 0));
        JButton backButton = LocalizedText.action(
                BackupPresentation.ui("back"), "backupBack", false, this::leave);
        backButton.setIcon(new Theme.Glyph("arrow", 16,
                Theme.color(ColorToken.TEXT_MUTED)));
        identity.add(backButton, BorderLayout.WEST);
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(
                Theme.label("", 23, Theme.color(ColorToken.TEXT_PRIMARY), true),
                BackupPresentation.ui("title")));
        Theme.gap(words, 3);
        Theme.add(words, LocalizedText.copy(
                BackupPresentation.ui("storeName", Map.of("value1", store.name())), 11,
                Theme.color(ColorToken.TEXT_MUTED), false));
        identity.add(words, BorderLayout.CENTER);
        header.add(identity, compact ? BorderLayout.NORTH : BorderLayout.WEST);
        JPanel actions = Theme.panel(new FlowLayout(compact ? FlowLayout.LEFT : FlowLayout.RIGHT, 8, 0));
        JButton refresh = LocalizedText.action(
                BackupPresentation.ui("refresh"), "refreshBackups", false, this::load);
        refresh.setIcon(new Theme.Glyph("refresh", 15,
                Theme.color(ColorToken.TEXT_MUTED)));
        refresh.setEnabled(!busy);
        actions.add(refresh);
        // Both flags need a repair-required status and differ only in whether a reconnect action
        // was supplied; with ownerRequired only the refresh button appears.
        boolean repair = status.authorityRepairRequired() && reconnectAuthority != null;
        boolean ownerRequired = status.authorityRepairRequired() && reconnectAuthority == null;
        if (repair) {
            JButton reconnect = LocalizedText.action(
                    BackupPresentation.ui("reconnectCloudBackup"), "reconnectBackupCloud", true,
                    reconnectAuthority);
            reconnect.setEnabled(status.canManage() && !busy && !status.active());
            actions.add(reconnect);
        } else if (!ownerRequired) {
            // A result awaiting review replaces the backup and restore buttons with a single
            // review button.
            if (status.needsReview()) {
                JButton review = LocalizedText.action(
                        BackupPresentation.ui("reviewResult"), "reviewBackupResult", true,
                        this::reviewResult);
                // Review is blocked only when the current restore is uncertain and this
                // workstation cannot restore.
                boolean hostReview = status.currentRestore() == null
                        || !status.currentRestore().uncertain()
                        || status.restoreAvailable();
                review.setEnabled(status.canManage() && status.serviceAvailable()
                        && hostReview
                        && !busy);
                if (!hostReview) LocalizedText.tooltip(review,
                        "backup.backupUi.restoreReviewHostOnly");
                actions.add(review);
            } else {
                JButton now = LocalizedText.action(
                        BackupPresentation.ui("backUpNow"), "backUpNow", false, this::backUpNow);
                now.setEnabled(status.canManage() && status.serviceAvailable()
                        && !busy && !status.active());
                actions.add(now);
                JButton restore = LocalizedText.action(
                        BackupPresentation.ui("restore"), "openRestore", true, this::openRestore);
                // Restore also needs at least one backup in the loaded history that reports itself
                // available.
                restore.setEnabled(status.canManage() && status.serviceAvailable()
                        && status.restoreAvailable()
                        && !busy && !status.active() && history.stream().anyMatch(BackupOperations.Backup::available));
                if (!status.restoreAvailable()) LocalizedText.tooltip(restore,
                        "backup.backupUi.restoreHostOnly");
                actions.add(restore);
            }
        }
        JPanel actionBlock = Theme.column();
        Theme.add(actionBlock, actions);
        // Guidance keys are chosen in order: repair, owner required, then host-only review or
        // host-only restore. For example, restoreAvailable false with needsReview true gives
        // restoreReviewHostOnly.
        if (repair || ownerRequired || !status.restoreAvailable()) {
            Theme.gap(actionBlock, 5);
            String guidanceKey = repair
                    ? "reconnectCloudBackupHelp"
                    : ownerRequired
                    ? "reconnectCloudBackupOwnerRequired"
                    : status.needsReview()
                    ? "restoreReviewHostOnly" : "restoreHostOnly";
            JTextArea guidance = LocalizedText.copy(BackupPresentation.ui(guidanceKey), 11,
                    Theme.color(ColorToken.WARNING), false);
            guidance.setName("restoreHostGuidance");
            // The text area is narrower in compact mode so it wraps inside the stacked layout.
            guidance.setColumns(compact ? 36 : 44);
            guidance.setRows(2);
            Theme.add(actionBlock, guidance);
        }
        header.add(actionBlock, compact ? BorderLayout.SOUTH : BorderLayout.EAST);
        return header;
    }

    /**
     * Two switches map the same visual state to a fill and an outline: protected is
     * success-coloured, failed is danger-coloured, overdue, disabled and never-backed-up are
     * warning-coloured, and anything else uses info colours.
     */
    private JPanel statusCard() {
        ColorToken token;
        BackupOperations.ProtectionState visual = BackupPresentation.workspaceVisualState(status);
        token = switch (visual) {
            case PROTECTED -> ColorToken.SUCCESS_BACKGROUND;
            case FAILED -> ColorToken.DANGER_BACKGROUND;
            case OVERDUE, DISABLED, NEVER_BACKED_UP -> ColorToken.WARNING_BACKGROUND;
            default -> ColorToken.INFO_BACKGROUND;
        };
        ColorToken background = token;
        token = switch (visual) {
            case PROTECTED -> ColorToken.SUCCESS_BORDER;
            case FAILED -> ColorToken.DANGER_BORDER;
            case OVERDUE, DISABLED, NEVER_BACKED_UP -> ColorToken.WARNING_BORDER;
            default -> ColorToken.INFO_BORDER;
        };
        ColorToken border = token;
        JPanel card = new Theme.Rounded(background, border, 14);
        card.setName("backupStatusCard");
        card.setLayout(new BorderLayout(12, 6));
        card.setBorder(Theme.pad(10, 14));
        card.add(new JLabel(new Theme.Glyph(BackupPresentation.workspaceIcon(status), 20,
                BackupPresentation.workspaceColor(status))), BorderLayout.WEST);
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(Theme.label("", 14, Theme.color(ColorToken.TEXT_PRIMARY), true),
                BackupPresentation.workspaceTitle(status)));
        Theme.gap(words, 3);
        // The description follows this order: owner-required repair, then the stage of an active
        // or uncertain restore, then the stage of a relevant backup job, else the state's general
        // text.
        UiText description = status.authorityRepairRequired() && reconnectAuthority == null
                ? BackupPresentation.ui("reconnectCloudBackupOwnerRequired")
                : status.currentRestore() != null && (status.currentRestore().active()
                || status.currentRestore().uncertain())
                ? BackupPresentation.ui("restoreStage",
                Map.of("value1", BackupPresentation.stage(status.currentRestore().stage())))
                : status.currentJob() != null && status.currentJob().relevant()
                ? BackupPresentation.ui("backupStage",
                Map.of("value1", BackupPresentation.stage(status.currentJob().state())))
                : BackupPresentation.stateBody(status);
        Theme.add(words, LocalizedText.copy(description, 12,
                Theme.color(ColorToken.TEXT_MUTED), false));
        card.add(words, BorderLayout.CENTER);
        JPanel facts = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        facts.add(LocalizedText.text(Theme.label("", 11,
                Theme.color(ColorToken.TEXT_MUTED), false),
                BackupPresentation.ui("lastShort",
                        Map.of("value1", BackupPresentation.date(status.lastSuccessAt())))));
        // A non-positive next-due time means nothing is scheduled, so that fact is left out.
        if (status.nextDueAt() > 0) facts.add(LocalizedText.text(Theme.label("", 11,
                Theme.color(ColorToken.TEXT_MUTED), false),
                BackupPresentation.ui("nextShort",
                        Map.of("value1", BackupPresentation.date(status.nextDueAt())))));
        BackupOperations.RestoreJob restore = status.currentRestore();
        // The last-restore fact appears only for a settled restore, neither active nor uncertain,
        // that is still marked relevant.
        if (restore != null && !restore.active() && !restore.uncertain()
                && restore.relevant()) {
            facts.add(LocalizedText.text(Theme.label("", 11,
                    Theme.color(ColorToken.TEXT_MUTED), false),
                    BackupPresentation.ui("lastRestoreShort", Map.of(
                            "value1", BackupPresentation.stage(restore.stage()),
                            "value2", BackupPresentation.date(restore.updatedAt())))));
        }
        card.add(facts, compact ? BorderLayout.SOUTH : BorderLayout.EAST);
        return card;
    }

    /**
     * Built again on each render; editable is computed once per build, so enablement follows the
     * status seen at that render.
     */
    private JPanel settingsCard() {
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
        card.setName("backupSettingsCard");
        card.setLayout(new GridBagLayout());
        card.setBorder(Theme.pad(9, 12));
        JCheckBox automatic = new JCheckBox();
        automatic.setName("automaticBackupEnabled");
        automatic.setOpaque(false);
        // A pending draft wins over the server value so an edit survives the rebuild that each
        // poll causes.
        automatic.setSelected(scheduleDraftEnabled != null
                ? scheduleDraftEnabled : status.automaticEnabled());
        LocalizedText.wrappedToggleText(automatic,
                BackupPresentation.ui("automaticBackup"));
        automatic.setToolTipText(
                BackupPresentation.ui("automaticBackupDisclosure").render());
        JComboBox<String> time = new JComboBox<>(times());
        time.setName("backupLocalTime");
        time.setFont(Theme.font(13, false));
        time.setPreferredSize(new Dimension(112, 42));
        time.setSelectedItem(scheduleDraftTime != null
                ? scheduleDraftTime
                : status.localTime().isBlank() ? "02:00" : status.localTime());
        JLabel dailyAt = LocalizedText.text(Theme.label("", 12,
                Theme.color(ColorToken.TEXT_MUTED), false),
                BackupPresentation.ui("dailyAt"));
        dailyAt.setLabelFor(time);
        JButton save = LocalizedText.action(
                BackupPresentation.ui("saveSchedule"), "saveBackupSchedule", false,
                () -> configure(automatic.isSelected(), (String) time.getSelectedItem()));
        boolean editable = status.serviceAvailable()
                && !status.needsReview() && !status.active() && !busy;
        automatic.setEnabled(editable);
        time.setEnabled(editable);
        dailyAt.setEnabled(editable);
        // Save is enabled only when the selection differs from the server values: with the server
        // at 02:00, choosing 02:30 enables it, and going back to 02:00 disables it again.
        Runnable update = () -> save.setEnabled(editable && (
                automatic.isSelected() != status.automaticEnabled()
                        || !Objects.equals(time.getSelectedItem(),
                        status.localTime())));
        // Each change stores both controls as the draft before refreshing the save button.
        Runnable remember = () -> {
            scheduleDraftEnabled = automatic.isSelected();
            scheduleDraftTime = (String) time.getSelectedItem();
            update.run();
        };
        automatic.addActionListener(event -> remember.run());
        time.addActionListener(event -> remember.run());
        update.run();
        // Wide layout is one row, with the checkbox, label, time and save in columns 0 to 3.
        // Compact puts the checkbox alone on row 0 and the other three on row 1 in columns 0 to 2;
        // the checkbox takes the spare width.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.gridx = 0;
        c.insets = new Insets(0, 0, compact ? 8 : 0, 10);
        card.add(automatic, c);
        c.weightx = 0;
        c.gridx = compact ? 0 : 1;
        c.gridy = compact ? 1 : 0;
        c.insets = new Insets(0, 0, 0, 8);
        card.add(dailyAt, c);
        c.gridx = compact ? 1 : 2;
        card.add(time, c);
        c.gridx = compact ? 2 : 3;
        c.insets = new Insets(0, 0, 0, 0);
        card.add(save, c);
        return card;
    }

    /**
     * Body order: loading text only while loading with an empty list, then the management-only
     * notice, then rows, then the unavailable, service-down or no-backups card. A kept list stays
     * visible after a failed refresh, and the warning then shows only in the message line.
     */
    private void renderHistory() {
        historyBody.removeAll();
        historyBody.setBorder(Theme.pad(2, 0));
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        heading.add(LocalizedText.text(Theme.label("", 17, Theme.color(ColorToken.TEXT_PRIMARY), true),
                BackupPresentation.ui("history")), BorderLayout.CENTER);
        heading.add(LocalizedText.text(Theme.label("", 11, Theme.color(ColorToken.TEXT_MUTED), false),
                BackupPresentation.ui("backupCount", Map.of("value1", history.size()))), BorderLayout.EAST);
        Theme.add(historyBody, heading);
        Theme.gap(historyBody, 8);
        if (loading && history.isEmpty()) {
            Theme.add(historyBody, LocalizedText.copy(
                    BackupPresentation.ui("loadingHistory"), 13,
                    Theme.color(ColorToken.TEXT_MUTED), false));
        } else if (!status.canManage()) {
            Theme.add(historyBody, LocalizedText.copy(
                    BackupPresentation.ui("managementOnly"), 13,
                    Theme.color(ColorToken.WARNING), false));
        } else if (!history.isEmpty()) {
            for (BackupOperations.Backup backup : history) {
                Theme.add(historyBody, backupRow(backup));
                Theme.gap(historyBody, 8);
            }
        } else if (status.protectionState() == BackupOperations.ProtectionState.OFFLINE
                || historyLoadFailed) {
            Theme.add(historyBody, empty(BackupPresentation.ui(
                    "historyTemporarilyUnavailable")));
        } else if (!status.serviceAvailable()) {
            Theme.add(historyBody, empty(BackupPresentation.ui(
                    "serviceUnavailableExplanation")));
        } else {
            Theme.add(historyBody, empty(
                    BackupPresentation.ui("noBackupsYet")));
        }
        historyBody.revalidate();
        historyBody.repaint();
    }

    private JPanel empty(UiText text) {
        JPanel card = new Theme.Rounded(ColorToken.SUBTLE_SURFACE, ColorToken.BORDER_CARD, 14);
        card.setLayout(new BorderLayout());
        card.setBorder(Theme.pad(18, 18));
        card.add(LocalizedText.copy(text, 13, Theme.color(ColorToken.TEXT_MUTED), false));
        return card;
    }

    /**
     * The card name is built from the backup id so each row can be found by name.
     */
    private JPanel backupRow(BackupOperations.Backup backup) {
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
        card.setName("backup-" + backup.backupId());
        card.setLayout(new BorderLayout(14, 0));
        card.setBorder(Theme.pad(11, 14));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(BackupPresentation.date(
                        backup.availableAt() > 0
                                ? backup.availableAt() : backup.createdAt()),
                13, Theme.color(ColorToken.TEXT_PRIMARY), true));
        Theme.gap(words, 4);
        Theme.add(words, LocalizedText.copy(BackupPresentation.ui("historyMeta",
                Map.of("value1",
                        backup.deviceLabel().isBlank()
                                ? BackupPresentation.ui("sourceDeviceUnavailable")
                                : UiText.literal(backup.deviceLabel()),
                        "value2", BackupPresentation.size(backup.archiveBytes()),
                        "value3", BackupPresentation.ui("trigger."
                                + ("AUTOMATIC".equals(backup.trigger())
                                ? "automatic" : "manual")))),
                11, Theme.color(ColorToken.TEXT_MUTED), false));
        card.add(words, BorderLayout.CENTER);
        // Available backups show a success label; others show their stage in the warning colour.
        JLabel state = Theme.label(backup.available()
                        ? BackupPresentation.ui("available").render()
                        : BackupPresentation.stage(backup.state()).render(),
                11, backup.available()
                        ? Theme.color(ColorToken.SUCCESS)
                        : Theme.color(ColorToken.WARNING), true);
        state.setHorizontalAlignment(SwingConstants.RIGHT);
        card.add(state, BorderLayout.EAST);
        return card;
    }

    private void configure(boolean enabled, String localTime) {
        // Repeats the button's conditions because the status may have changed since the card was
        // built.
        if (busy || status.active() || status.needsReview()
                || !status.canManage() || !status.serviceAvailable()) return;
        // Turning off a schedule that the server has on needs confirmation; declining clears the
        // draft, so the rebuild shows the server's schedule again.
        if (!enabled && status.automaticEnabled() && !confirmDisable()) {
            clearScheduleDraft();
            render();
            return;
        }
        // Sends the system default time zone id with the local time, and clears drafts on success
        // so the card then matches the server.
        mutate(BackupPresentation.ui("savingSchedule"), () -> operations.configure(enabled,
                localTime, ZoneId.systemDefault().getId()), false,
                "backupActionCouldNotBeConfirmed", true);
    }

    private boolean confirmDisable() {
        // A one-element array lets the button lambda record the choice; only the disable action
        // sets it, so any other way of closing returns false.
        boolean[] accepted = {false};
        RecordUi.Dialog dialog = new RecordUi.Dialog(this,
                BackupPresentation.ui("disableTitle"),
                BackupPresentation.ui("disableWarning"),
                "disableAutomaticBackupDialog");
        Theme.add(dialog.body, LocalizedText.copy(
                BackupPresentation.ui("disableKeepsExistingBackups"), 12,
                Theme.color(ColorToken.TEXT_MUTED), false));
        JButton disable = LocalizedText.action(BackupPresentation.ui("disableAction"),
                "confirmDisableAutomaticBackup", false, () -> {
                    accepted[0] = true;
                    dialog.dispose();
                });
        disable.putClientProperty("FlatLaf.style", "background: "
                + Theme.style(ColorToken.ACTION_DESTRUCTIVE)
                + "; foreground: " + Theme.style(ColorToken.ACTION_ON_DESTRUCTIVE)
                + "; borderColor: " + Theme.style(ColorToken.ACTION_DESTRUCTIVE));
        dialog.footer.add(disable);
        // Enter triggers cancel, so turning off the schedule needs a deliberate click.
        dialog.getRootPane().setDefaultButton(dialog.cancel);
        dialog.pack();
        // Size is clamped to 500–560 wide and 280–460 high; for example a preferred width of 620
        // becomes 560, and 430 becomes 500.
        RecordUi.fit(dialog, this,
                Math.max(500, Math.min(560, dialog.getPreferredSize().width)),
                Math.max(280, Math.min(460, dialog.getPreferredSize().height)));
        dialog.setVisible(true);
        return accepted[0];
    }

    private void backUpNow() {
        if (busy || !status.canManage() || !status.serviceAvailable() || status.active()) return;
        // Asks for a history reload on success, which happens at once only if the returned status
        // is no longer active; otherwise poll reloads when the job ends.
        mutate(BackupPresentation.ui("startingBackup"), operations::backUpNow, true);
    }

    private void mutate(
            UiText pending,
            java.util.concurrent.Callable<BackupOperations.Status> work,
            boolean refreshHistory) {
        // Uses the generic failure message and keeps any schedule draft.
        mutate(pending, work, refreshHistory, "backupActionCouldNotBeConfirmed");
    }

    private void mutate(
            UiText pending,
            java.util.concurrent.Callable<BackupOperations.Status> work,
            boolean refreshHistory,
            String failureKey) {
        mutate(pending, work, refreshHistory, failureKey, false);
    }

    private void mutate(
            UiText pending,
            java.util.concurrent.Callable<BackupOperations.Status> work,
            boolean refreshHistory,
            String failureKey,
            boolean clearScheduleDraft) {
        // busy disables the action buttons in the render below and blocks load until the action
        // finishes.
        busy = true;
        // The pending text is put in failure so render shows it in place of the progress line.
        failure = pending;
        render();
        // A new generation drops any load or poll still in flight, so their older status cannot
        // overwrite this action's result.
        int ticket = ++generation;
        WorkspaceUi.background(work, value -> {
            if (closed || ticket != generation) return;
            busy = false;
            // Drafts are cleared before rendering so the schedule card is built from the new
            // server values.
            if (clearScheduleDraft) clearScheduleDraft();
            status = value;
            statusObserver.accept(status);
            failure = UiText.literal("");
            render();
            schedulePoll();
            // History reloads right away only when nothing is active; an active result leaves the
            // reload to poll.
            if (refreshHistory && !value.active()) load();
        }, error -> {
            if (closed || ticket != generation) return;
            busy = false;
            // Replaces the pending text with the mapped failure unless the expiry handler took the
            // error.
            if (!expired.apply(error)) failure = failureText(error, failureKey);
            render();
        });
    }

    private void clearScheduleDraft() {
        scheduleDraftEnabled = null;
        scheduleDraftTime = null;
    }

    private void openRestore() {
        if (busy || status.active() || status.needsReview()
                || !status.canManage() || !status.restoreAvailable()) return;
        // The dialog gets the current history and two callbacks: one for a new status, which
        // resumes polling, and one for an uncertain outcome. Neither callback checks the
        // generation or the closed flag.
        new RestoreBackupDialog(this, store, operations, history, value -> {
            status = value;
            statusObserver.accept(status);
            failure = UiText.literal("");
            render();
            schedulePoll();
        }, this::restoreOutcomeUncertain, expired).show();
    }

    private void restoreOutcomeUncertain() {
        restoreOutcomeUncertain(null);
    }

    /**
     * With no status, marks the current one offline without telling the observer. The timer is
     * stopped so no poll replaces the warning until a later load or action calls schedulePoll.
     */
    private void restoreOutcomeUncertain(BackupOperations.Status retained) {
        status = retained == null ? status.offline() : retained;
        if (retained != null) statusObserver.accept(retained);
        failure = BackupPresentation.ui("restoreOutcomeUncertain");
        render();
        poll.stop();
    }

    /**
     * Does not re-render; the header shows the new name at the next render, while the review check
     * reads it on each keystroke.
     */
    public void store(StoreProfile updated) {
        store = Objects.requireNonNull(updated);
    }

    private void reviewResult() {
        if (busy || !status.needsReview() || !status.canManage() || !status.serviceAvailable()) return;
        // Without an uncertain restore, the review goes straight to the server as a BACKUP review
        // with an empty name.
        if (status.currentRestore() == null || !status.currentRestore().uncertain()) {
            mutate(BackupPresentation.ui("reviewingResult"),
                    () -> operations.review("BACKUP", ""), true);
            return;
        }
        // Reviewing an uncertain restore is only offered on a workstation that can restore.
        if (!status.restoreAvailable()) return;
        RecordUi.Dialog dialog = new RecordUi.Dialog(this,
                BackupPresentation.ui("reviewRestoreTitle"),
                BackupPresentation.ui("reviewRestoreBody"),
                "reviewRestoreResultDialog");
        JTextArea caption = LocalizedText.copy(BackupPresentation.ui("typeStoreName",
                Map.of("value1", store.name())), 12,
                Theme.color(ColorToken.TEXT_PRIMARY), true);
        JTextField name = new JTextField();
        name.setName("reviewRestoreStoreName");
        name.setFont(Theme.font(14, false));
        LocalizedText.placeholder(name,
                "backup.backupUi.typeCurrentStoreName");
        name.getAccessibleContext().setAccessibleDescription(caption.getText());
        Theme.add(dialog.body, caption);
        Theme.gap(dialog.body, 6);
        Theme.add(dialog.body, name);
        // The button is created with a no-op action; the real handler below closes the dialog
        // before starting the review.
        JButton confirm = LocalizedText.action(
                BackupPresentation.ui("confirmCurrentData"), "confirmRestoreReview", true,
                () -> { });
        confirm.setEnabled(false);
        // Confirm is enabled only when the trimmed text exactly equals the current store name, so
        // typing " Main Street " matches a store named Main Street, while "main street" does not.
        name.getDocument().addDocumentListener(WorkspaceUi.listener(() ->
                confirm.setEnabled(store.name().equals(name.getText().trim()))));
        confirm.addActionListener(event -> {
            dialog.dispose();
            mutate(BackupPresentation.ui("reviewingResult"),
                    () -> operations.review("RESTORE", name.getText().trim()), true,
                    "restoreReviewCouldNotBeConfirmed");
        });
        dialog.footer.add(confirm);
        dialog.getRootPane().setDefaultButton(confirm);
        dialog.pack();
        RecordUi.fit(dialog, this,
                Math.max(500, Math.min(580, dialog.getPreferredSize().width)),
                Math.max(290, Math.min(460, dialog.getPreferredSize().height)));
        dialog.setVisible(true);
    }

    private void leave() {
        if (canLeave()) {
            // Closes first so results still in flight are dropped before control goes back.
            close();
            back.run();
        }
    }

    /**
     * Returns true unless this workstation can restore and the current restore is unsafe to leave;
     * in that case it shows an explanation dialog and returns false whatever the user does.
     */
    public boolean canLeave() {
        if (leaveGuard != null) return leaveGuard.getAsBoolean();
        if (!status.restoreAvailable()) return true;
        if (status.currentRestore() == null || !status.currentRestore().unsafeToLeave())
            return true;
        RecordUi.Dialog dialog = new RecordUi.Dialog(this,
                BackupPresentation.ui("restoreInProgress"),
                BackupPresentation.ui("cannotLeaveDuringCutover"),
                "restoreCutoverGuardDialog");
        dialog.getRootPane().setDefaultButton(dialog.cancel);
        dialog.pack();
        RecordUi.fit(dialog, this,
                Math.max(500, Math.min(560, dialog.getPreferredSize().width)),
                Math.max(260, Math.min(420, dialog.getPreferredSize().height)));
        dialog.setVisible(true);
        return false;
    }

    @Override
    public void close() {
        // Bumping generation makes every pending load, action and poll result fail its ticket
        // check.
        closed = true;
        generation++;
        poll.stop();
    }

    /**
     * Builds 48 half-hour entries from 00:00 to 23:30; LocalTime.toString writes hour 9, minute 30
     * as 09:30.
     */
    private static String[] times() {
        List<String> values = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++)
            for (int minute : new int[]{0, 30})
                values.add(java.time.LocalTime.of(hour, minute).toString());
        return values.toArray(String[]::new);
    }

    /**
     * Ignores the exception and returns the text for the fallback key, so exception details never
     * reach the message line.
     */
    private static UiText failureText(Exception error, String fallback) {
        return BackupPresentation.ui(fallback);
    }
}
