/*
 * Drives a Swing dialog that checks for a newer workstation release, downloads and prepares its
 * installer off the event thread, and then hands off to it before running the caller's exit
 * action. Two modes share the same widgets. In optional mode, where required is null, it runs a
 * plain catalogue check. In required mode it first settles a minimum-version policy, offers only
 * releases at or above that floor, and turns Cancel into a sign-out action. Each phase runs in a
 * SwingWorker held in worker, and its callbacks leave the UI alone once the dialog is closed or
 * the worker is cancelled. A prepared installer is parked in pending under handoffLock, so
 * closing, cancelling or a refused exit can release it from either thread.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.updates.InstalledWorkstation;
import com.alnomex.desktop.updates.UpdateDownload;
import com.alnomex.desktop.updates.WorkstationUpdateCheck;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.DefaultCaret;

/// Desktop workstation update dialog.
///
/// The dialog presents installed and available releases together with
/// cancellable downloading and installer handoff.
final class WorkstationUpdateDialog {

    /// Prepared installer awaiting commit.
    interface Ready extends AutoCloseable {
        /**
         * In the production installer, a successful install marks the handoff committed, so a
         * later close keeps the downloaded files.
         */
        void install() throws Exception;

        /**
         * Declared without checked exceptions, so releasePending can hand ready::close straight to
         * a Thread as a Runnable.
         */
        @Override
        void close();
    }

    /// Swing-facing update operations for one operating system.
    interface Installer {
        /// Explains why the release cannot be installed here.
        ///
        /// @param release publishable release
        /// @return unavailable message key, or {@code null} when installation may proceed
        String unavailable(WorkstationUpdateCheck.Release release);

        /// Downloads, verifies, and prepares installation.
        ///
        /// @param release publishable release
        /// @param downloaded byte-progress callback
        /// @return prepared installer
        /// @throws Exception when preparation fails
        Ready prepare(WorkstationUpdateCheck.Release release, LongConsumer downloaded) throws Exception;

        /// Names the hint shown before installation.
        ///
        /// @return message key
        default String restartHint() {
            // This key is resolved under desktop.updates. The production installer replaces it
            // only on Windows.
            return "restartHint";
        }
    }

    /// Minimum-supported version and the side effect that accepts it.
    record PolicyRefresh(String minimumVersion, Runnable accept) {
    }

    /// Minimum version and owner operations for a required update.
    record Required(String minimumVersion, Callable<PolicyRefresh> refresh, Runnable signOut, Runnable resume) {
    }

    /// Creates one workstation update dialog.
    @FunctionalInterface
    interface Factory {
        /**
         * Has the same parameter list and return type as the static required method, so a method
         * reference to it fits this interface.
         */
        WorkstationUpdateDialog create(Component owner, Required required, BooleanSupplier mayExit, Runnable exit);
    }

    /**
     * Outcome of one required-mode background pass. result stays null when the running version
     * already meets the policy. catalogueFailure carries a check exception, so the refreshed
     * policy can still be accepted on the event thread.
     */
    private record Checked(PolicyRefresh policy, WorkstationUpdateCheck.Result result, Exception catalogueFailure) {
    }

    private final RecordUi.Dialog dialog;
    /**
     * Headline text. It starts on the checking key and is the only area rendered strong.
     */
    private final JTextArea status = copy("checking", 17, ColorToken.TEXT_PRIMARY, true);
    /**
     * Version line held inside versionCard, so hiding the card hides it too.
     */
    private final JTextArea details = copy("", 13, ColorToken.TEXT_MUTED, false);
    /**
     * Release notes. They are shown only after a release is offered and its notes are not blank.
     */
    private final JTextArea notes = copy("", 13, ColorToken.TEXT_PRIMARY, false);
    /**
     * Hint under the progress bar. During a download it also carries the percentage and the
     * verifying message.
     */
    private final JTextArea guidance = copy("", 13, ColorToken.TEXT_MUTED, false);
    private final JPanel versionCard = RecordUi.card(14);
    /**
     * Fixed 0 to 100 scale. process maps byte counts onto it.
     */
    private final JProgressBar progress = new JProgressBar(0, 100);
    /**
     * Single footer action whose meaning follows release: it retries the check when release is
     * null and downloads otherwise.
     */
    private final JButton primary;
    /**
     * Exists only in required mode. It is touched without a null check only on required-mode
     * paths, and download checks it for null.
     */
    private final JButton policyRetry;
    private final Callable<WorkstationUpdateCheck.Result> check;
    private final Installer installer;
    private final BooleanSupplier mayExit;
    private final Runnable exit;
    private final Required required;
    /**
     * Current policy floor. It starts from Required, is replaced after each required pass, and
     * stays blank in optional mode.
     */
    private String minimumVersion;
    private final Component owner;
    /**
     * Latest background task. Download callbacks compare themselves with it so that a replaced
     * worker stays silent.
     */
    private SwingWorker<?, ?> worker;
    /**
     * Release offered for installation, or null when the primary button should retry instead.
     */
    private WorkstationUpdateCheck.Release release;
    /**
     * Orders pending, preparing, closing and cancellation between the download thread and the
     * event thread. Each prepared installer therefore ends up either stored in pending or closed
     * by the worker itself.
     */
    private final Object handoffLock = new Object();
    /**
     * Prepared installer not yet installed or released. Whoever clears this field under the lock
     * owns the installer and must close or install it.
     */
    private Ready pending;
    /**
     * True while installer.prepare runs. It is volatile because workerActive reads it on the event
     * thread without the lock.
     */
    private volatile boolean preparing;
    /**
     * Phase flags set on the event thread. The download worker also reads closing under
     * handoffLock.
     */
    private boolean downloading, cancelling, closing;
    /**
     * Lets queueFit post one fit pass at a time until that pass starts.
     */
    private boolean fitQueued;

    /// Presents the update dialog without an exit action.
    ///
    /// @param owner dialog owner
    static void show(Component owner) {
        // The exit guard always returns false. A finished download therefore ends in the
        // workRetained message rather than installing.
        show(owner, () -> false, () -> {
        });
    }

    /// Presents one cancellable update dialog.
    ///
    /// @param owner dialog owner
    /// @param mayExit active-work guard
    /// @param exit committed installer close action
    static void show(Component owner, BooleanSupplier mayExit, Runnable exit) {
        // Optional mode: with no Required, no policy is fetched and Cancel keeps its normal close
        // behaviour.
        new WorkstationUpdateDialog(
                owner,
                () -> new WorkstationUpdateCheck().check(InstalledWorkstation.current()),
                productionInstaller(),
                mayExit,
                exit).open();
    }

    /// Creates one below-policy update dialog.
    ///
    /// @param owner dialog owner
    /// @param required policy and sign-out side effects
    /// @param mayExit active-work guard
    /// @param exit committed installer close action
    /// @return created dialog, not yet opened
    static WorkstationUpdateDialog required(Component owner, Required required, BooleanSupplier mayExit,
                                            Runnable exit) {
        // @formatter:off
        return new WorkstationUpdateDialog(owner, () -> new WorkstationUpdateCheck()
            .check(InstalledWorkstation.current()),
                                           productionInstaller(), mayExit, exit, required);
        // @formatter:on
    }

    /**
     * Reads the platform once when the installer is built. Any kind other than WINDOWS goes to the
     * macOS installer.
     */
    private static Installer productionInstaller() {
        var windows = WorkstationPlatform.currentKind() == WorkstationPlatform.Kind.WINDOWS;
        return new Installer() {
            @Override
            public String restartHint() {
                return windows ? "restartHintWindows" : Installer.super.restartHint();
            }

            @Override
            public String unavailable(WorkstationUpdateCheck.Release release) {
                return windows ? WindowsUpdateInstaller.unavailable(release) :
                       MacUpdateInstaller.unavailable(release);
            }

            @Override
            public Ready prepare(WorkstationUpdateCheck.Release release, LongConsumer downloaded) throws Exception {
                // The platform installer supplies the download directory, and byte progress passes
                // straight through to the caller's callback.
                var downloads = windows ? WindowsUpdateInstaller.prepareUpdatesDirectory()
                        : MacUpdateInstaller.updatesDirectory();
                var prepared = new UpdateDownload().download(release, downloads, downloaded);
                AutoCloseable handoff;
                // If handoff preparation throws, the downloaded artifact is closed before the
                // exception is rethrown, since no Ready exists yet to own it.
                try {
                    handoff = windows ? WindowsUpdateInstaller.prepare(prepared, AppLocale.language()) :
                              MacUpdateInstaller.prepare(prepared, AppLocale.language());
                }
                catch (Exception failure) {
                    prepared.close();
                    throw failure;
                }
                // The returned Ready owns both the handoff and the download. committed decides
                // whether close may discard the download.
                return new Ready() {
                    private boolean committed;

                    @Override
                    public void install() throws Exception {
                        // Dispatches on the runtime handoff type. Any handoff that is not the
                        // Windows one is cast to the macOS handoff.
                        if (handoff instanceof WindowsUpdateInstaller.Handoff windowsHandoff) {
                            windowsHandoff.commit();
                        }
                        else {
                            ((MacUpdateInstaller.Handoff) handoff).commit();
                        }
                        // Set only after commit returns, so a commit that throws still lets close
                        // remove the download.
                        committed = true;
                    }

                    @Override
                    public void close() {
                        // Both closes swallow their exceptions, so close never throws on the
                        // cleanup thread. The handoff is always closed, and the download is closed
                        // only when nothing was committed.
                        try {
                            handoff.close();
                        }
                        catch (Exception ignored) {
                        }
                        if (!committed) {
                            try {
                                prepared.close();
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }
                };
            }
        };
    }

    /**
     * Optional-mode constructor. It delegates with a null Required.
     */
    WorkstationUpdateDialog(Component owner, Callable<WorkstationUpdateCheck.Result> check, Installer installer,
                            BooleanSupplier mayExit, Runnable exit) {
        this(owner, check, installer, mayExit, exit, null);
    }

    WorkstationUpdateDialog(Component owner, Callable<WorkstationUpdateCheck.Result> check, Installer installer,
                            BooleanSupplier mayExit, Runnable exit, Required required) {
        this.owner = owner;
        this.check = check;
        this.installer = installer;
        this.mayExit = mayExit;
        this.exit = exit;
        this.required = required;
        minimumVersion = required == null ? "" : required.minimumVersion();
        dialog = new RecordUi.Dialog(owner, required == null ? text("title") : requiredText("title"),
                                     required == null ? text("description") : requiredText("description"),
                                     "workstationUpdate");
        // Sets the Close label for both modes. Required mode relabels the same button as sign-out
        // once a check starts.
        LocalizedText.text(dialog.cancel, text("close"));
        status.setName("updateStatus");
        details.setName("updateDetails");
        guidance.setName("updateGuidance");
        notes.setName("updateNotes");
        // Hides the container of the dialog's own message line, because the body sections below
        // carry all the text.
        dialog.message.getParent().setVisible(false);
        versionCard.add(details, BorderLayout.CENTER);
        versionCard.setVisible(false);
        // Retry re-fetches the policy through Required.refresh. The first required check instead
        // reuses the minimum already given in Required.
        policyRetry = required == null ? null : LocalizedText.action(requiredText("retry"), "requiredUpdateRetry",
                                                                     false, () -> beginRequired(true));
        if (policyRetry != null) {
            var retryRow = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
            retryRow.add(policyRetry);
            versionCard.add(retryRow, BorderLayout.SOUTH);
            // Required mode passes a close guard that refuses, then strips every existing cancel
            // listener. Cancel then signs out or cancels a download instead of closing the dialog.
            dialog.closeAllowed(() -> false);
            for (var listener : dialog.cancel.getActionListeners()) {
                dialog.cancel.removeActionListener(listener);
            }
            dialog.cancel.addActionListener(e -> cancelRequired());
        }
        progress.setName("updateProgress");
        progress.setStringPainted(false);
        progress.setVisible(false);
        progress.setPreferredSize(new Dimension(400, 8));
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
        // Rows stack in the order of sections. Each one stretches to full width and gets 12 pixels
        // above it, except the first.
        dialog.body.setLayout(new java.awt.GridBagLayout());
        var sections = new JComponent[]{LoadingIndicator.beside(status), versionCard, notes, progress, guidance};
        for (var index = 0; index < sections.length; index++) {
            var constraints = new java.awt.GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = index;
            constraints.weightx = 1;
            constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            constraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(index == 0 ? 0 : 12, 0, 0, 0);
            dialog.body.add(sections[index], constraints);
        }
        // Every text change queues a re-fit. queueFit folds the burst of changes from one render
        // into a single pass.
        for (var area : new JTextArea[]{status, details, notes, guidance}) {
            area.addPropertyChangeListener("text", event -> queueFit());
        }
        primary = LocalizedText.action(text("retry"), "updatePrimary", true, () -> {
            // With no release the button acts as retry: optional mode re-runs the catalogue check,
            // and required mode re-fetches the policy first.
            if (release == null) {
                if (this.required == null) {
                    begin();
                }
                else {
                    beginRequired(true);
                }
            }
            else {
                download();
            }
        });
        primary.setVisible(false);
        dialog.footer.add(primary);
        LocalizedText.bind(dialog.body, "updateLayout", this::queueFit);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                // closing is set under the lock first. A download that finishes preparing after
                // this point closes its own installer, and anything already parked is released
                // just below.
                synchronized (handoffLock) {
                    closing = true;
                }
                if (worker != null) {
                    worker.cancel(true);
                }
                releasePending();
            }
        });
    }

    /// Presents the dialog.
    void open() {
        // The check starts before the dialog is shown. A separate fit is queued because queueFit
        // does nothing while the dialog is not showing.
        begin();
        SwingUtilities.invokeLater(this::queueFit);
        dialog.show(owner, 280);
    }

    /// Disposes the dialog.
    void dispose() {
        dialog.dispose();
    }

    private void begin() {
        // Chooses the required flow, reusing the given minimum, or the optional catalogue check.
        if (required != null) {
            beginRequired(false);
        }
        else {
            beginOptional();
        }
    }

    private void beginOptional() {
        // Ignores repeat clicks while a check is still running. A finished worker is simply
        // replaced.
        if (worker != null && !worker.isDone()) {
            return;
        }
        release = null;
        render("checking", UiText.literal(""), UiText.literal(""));
        primary.setVisible(false);
        LoadingIndicator.setBusy(status, true);
        worker = new SwingWorker<WorkstationUpdateCheck.Result, Void>() {
            @Override
            protected WorkstationUpdateCheck.Result doInBackground() throws Exception {
                return check.call();
            }

            @Override
            protected void done() {
                // A dialog that closed mid-check, or a cancelled worker, leaves the UI untouched.
                if (!dialog.isDisplayable() || isCancelled()) {
                    return;
                }
                LoadingIndicator.setBusy(status, false);
                try {
                    var result = get();
                    // The switch has no default, so adding a State constant stops compilation
                    // until the new state gets a key here.
                    var key = switch (result.state()) {
                        case CURRENT -> "current";
                        case AVAILABLE -> "available";
                        case INSTALLED_NEWER -> "installedNewer";
                        case UNSUPPORTED -> "unsupported";
                        case UNKNOWN_BUILD -> "unknownBuild";
                    };
                    var versions = UiText.key("desktop.updates.installedVersion",
                                              Map.of("version", result.installed().version()));
                    if (result.state() == WorkstationUpdateCheck.State.AVAILABLE) {
                        release = result.release();
                        // Detects the same version number with a different known build. Installed
                        // 4.2 build 17 against available 4.2 build 19 switches to the build
                        // comparison text. A null installed build always uses the version
                        // comparison.
                        var sameVersionDelivery = result.installed()
                                                       .version()
                                                       .equals(release.version()) &&
                                                  result.installed().build() != null &&
                                                  !result.installed().build().equals(release.build());
                        versions = UiText.key(sameVersionDelivery ? "desktop.updates.buildComparison" :
                                              "desktop.updates.versionComparison",
                                              Map.of("installed", result.installed().version(), "available",
                                                     release.version(), "installedBuild",
                                                     Objects.requireNonNullElse(result.installed().build(), ""),
                                                     "availableBuild", release.build()));
                        // A non-null reason replaces the restart hint and hides Install, leaving
                        // the notes and the Later label.
                        var unavailable = installer.unavailable(release);
                        render(key, versions, text(unavailable == null ? installer.restartHint() : unavailable));
                        LocalizedText.text(notes, UiText.literal(release.notes()));
                        notes.setVisible(!release.notes().isBlank());
                        LocalizedText.text(primary, text("install"));
                        primary.setVisible(unavailable == null);
                        LocalizedText.text(dialog.cancel, text("later"));
                    }
                    else {
                        render(key, versions, UiText.literal(""));
                    }
                }
                catch (Exception error) {
                    // Exceptions from get() or from building the texts all end in the generic
                    // failed state with a retry button.
                    failure("failed");
                }
                queueFit();
                dialog.revalidate();
                dialog.repaint();
            }
        };
        worker.execute();
    }

    private boolean workerActive() {
        // Also reports busy while preparing or cancelling. SwingWorker.cancel marks a worker done
        // at once, while its prepare call may still be running.
        return downloading || preparing || cancelling || worker != null && !worker.isDone();
    }

    private void beginRequired(boolean refreshPolicy) {
        // Refuses to start during any active phase or after close. This keeps retry clicks from
        // overlapping a download or its cancellation.
        if (workerActive() || closing) {
            return;
        }
        release = null;
        renderRequired("checking", null, UiText.literal(""));
        primary.setVisible(false);
        // policyRetry is enabled again only in showRequiredRetry, on the available path, or in
        // cancelledDownload.
        policyRetry.setEnabled(false);
        LocalizedText.text(dialog.cancel, requiredText("signOut"));
        dialog.cancel.setEnabled(true);
        LoadingIndicator.setBusy(status, true);
        worker = new SwingWorker<Checked, Void>() {
            @Override
            protected Checked doInBackground() throws Exception {
                // With refreshPolicy false, the current floor is reused and its accept action does
                // nothing. With true, Required.refresh runs on this worker thread.
                var policy = refreshPolicy ? required.refresh().call() :
                             new PolicyRefresh(minimumVersion, () -> {
                             });
                // A blank floor, or a running version already at or above it, needs no update.
                // result stays null and done resumes the session.
                if (policy.minimumVersion().isBlank() ||
                    WorkstationUpdateCheck.compare(Branding.VERSION, policy.minimumVersion()) >= 0) {
                    return new Checked(policy, null, null);
                }
                // Catalogue errors are captured rather than thrown, so done still accepts the
                // policy. A refresh error propagates and reaches done's catch instead.
                try {
                    return new Checked(policy, check.call(), null);
                }
                catch (Exception failure) {
                    return new Checked(policy, null, failure);
                }
            }

            @Override
            protected void done() {
                // Also stops if the window closed after the worker finished but before done ran.
                if (!dialog.isDisplayable() || isCancelled() || closing) {
                    return;
                }
                LoadingIndicator.setBusy(status, false);
                try {
                    var checked = get();
                    // accept runs before any branching, so even a failed catalogue check commits
                    // the refreshed policy.
                    checked.policy().accept().run();
                    minimumVersion = checked.policy().minimumVersion();
                    if (checked.catalogueFailure() != null) {
                        failure("failed");
                        return;
                    }
                    // No result means the running version complies. The dialog is disposed before
                    // resume hands control back to the owner.
                    if (checked.result() == null) {
                        dialog.dispose();
                        required.resume().run();
                        return;
                    }
                    var result = checked.result();
                    var candidate = result.release();
                    var available = candidate == null ? null : candidate.version();
                    // A release is offered only if it is AVAILABLE, built for the installed
                    // platform, has an installer, and meets the current floor. A newer release
                    // below the floor still counts as unavailable.
                    var actionable = result.state() == WorkstationUpdateCheck.State.AVAILABLE &&
                                     candidate != null &&
                                     candidate.platform().equals(result.installed().platform()) &&
                                     candidate.installer() != null &&
                                     WorkstationUpdateCheck.compare(candidate.version(), minimumVersion) >= 0;
                    // A missing installer is reported first. The platform hook is asked only for
                    // actionable releases. Any other non-actionable case falls back to the
                    // tryLater text.
                    var unavailable = candidate != null && candidate.installer() == null ? "noInstaller" :
                                      actionable ? installer.unavailable(candidate) : null;
                    if (!actionable || unavailable != null) {
                        renderRequired("unavailable", available, unavailable == null ?
                                                                 requiredText("tryLater") : text(unavailable));
                        showRequiredRetry();
                        return;
                    }
                    release = candidate;
                    renderRequired("available", available, text(installer.restartHint()));
                    LocalizedText.text(notes, UiText.literal(release.notes()));
                    notes.setVisible(!release.notes().isBlank());
                    LocalizedText.text(primary, text("install"));
                    primary.setVisible(true);
                    primary.setEnabled(true);
                    // Policy retry stays beside Install, so the floor can be re-checked without
                    // downloading.
                    policyRetry.setVisible(true);
                    policyRetry.setEnabled(true);
                }
                catch (Exception failure) {
                    failure("failed");
                }
                queueFit();
                dialog.revalidate();
                dialog.repaint();
            }
        };
        worker.execute();
    }

    /**
     * Clearing release makes primary act as retry, and hiding policyRetry leaves one retry action
     * plus sign-out.
     */
    private void showRequiredRetry() {
        release = null;
        LocalizedText.text(primary, requiredText("retry"));
        primary.setVisible(true);
        primary.setEnabled(true);
        policyRetry.setVisible(false);
        policyRetry.setEnabled(true);
        LocalizedText.text(dialog.cancel, requiredText("signOut"));
        dialog.cancel.setEnabled(true);
        queueFit();
    }

    /**
     * A null available picks the two-value version text. Notes and progress are always hidden
     * here, so callers that need them must re-show them afterwards.
     */
    private void renderRequired(String key, String available, UiText hint) {
        LocalizedText.text(status, requiredText(key));
        LocalizedText.text(details, UiText.key(available == null ? "desktop.requiredUpdate.versions" :
                                              "desktop.requiredUpdate.availableVersions",
                                              available == null ?
                                              Map.of("installed", Branding.VERSION, "required", minimumVersion) :
                                              Map.of("installed", Branding.VERSION, "required", minimumVersion,
                                                     "available", available)));
        LocalizedText.text(guidance, hint);
        versionCard.setVisible(true);
        notes.setVisible(false);
        progress.setVisible(false);
        guidance.setVisible(!hint.render().isBlank());
        queueFit();
    }

    private void cancelRequired() {
        // Ignored during an ongoing cancellation or after the window closed. Outside a download,
        // Cancel signs out immediately.
        if (cancelling || closing) {
            return;
        }
        if (!downloading) {
            required.signOut().run();
            return;
        }
        SwingWorker<?, ?> cancelled;
        boolean awaitingPrepare;
        // The worker is cancelled and preparing is sampled under one lock. When preparation is in
        // flight, the worker's finally block schedules cancelledDownload; otherwise this method
        // does. A second scheduling does nothing, because the first clears worker.
        synchronized (handoffLock) {
            cancelling = true;
            cancelled = worker;
            worker.cancel(true);
            awaitingPrepare = preparing;
        }
        // Cancellation wins even if preparation had just completed; any
        // pending installer is released.
        releasePending();
        renderRequired("cancelling", release == null ? null : release.version(), requiredText("keepRequired"));
        primary.setEnabled(false);
        policyRetry.setEnabled(false);
        dialog.cancel.setEnabled(false);
        LoadingIndicator.setBusy(status, true);
        // While preparation is still running, the worker advances the state
        // once it returns; otherwise advance it now.
        if (!awaitingPrepare) {
            SwingUtilities.invokeLater(() -> cancelledDownload(cancelled));
        }
    }

    private void cancelledDownload(SwingWorker<?, ?> cancelled) {
        // The identity check keeps this running once per cancelled worker. A newer worker, or a
        // null worker after the first call, makes later calls return.
        if (worker != cancelled || closing || !dialog.isDisplayable()) {
            return;
        }
        cancelling = false;
        downloading = false;
        worker = null;
        LoadingIndicator.setBusy(status, false);
        renderRequired("available", release == null ? null : release.version(), requiredText("cancelled"));
        primary.setEnabled(true);
        primary.setVisible(true);
        // Restores Install when a release is still held, otherwise turns primary into retry.
        LocalizedText.text(primary, release == null ? requiredText("retry") : text("install"));
        policyRetry.setVisible(release != null);
        policyRetry.setEnabled(true);
        LocalizedText.text(dialog.cancel, requiredText("signOut"));
        dialog.cancel.setEnabled(true);
    }

    private void download() {
        // Guarded like beginRequired, so a second click, an ongoing cancellation or a closed
        // dialog starts nothing.
        if (workerActive() || closing) {
            return;
        }
        primary.setEnabled(false);
        LocalizedText.text(dialog.cancel, text("cancel"));
        render("downloading", UiText.key("desktop.updates.availableVersion", Map.of("version", release.version())),
               text("keepOpen"));
        progress.setValue(0);
        progress.setVisible(true);
        LoadingIndicator.setBusy(status, true);
        if (policyRetry != null) {
            policyRetry.setEnabled(false);
        }
        downloading = true;
        // Pins the release for the worker thread, since the event thread may change release while
        // the download runs.
        var selected = release;
        worker = new SwingWorker<Ready, Long>() {
            @Override
            protected Ready doInBackground() throws Exception {
                synchronized (handoffLock) {
                    // Checked under the lock before preparing is marked, so an earlier close or
                    // cancel skips the download entirely. The thrown InterruptedIOException only
                    // ends the worker.
                    if (closing || isCancelled()) {
                        throw new InterruptedIOException();
                    }
                    preparing = true;
                }
                try {
                    // publish hands byte counts to process on the event thread, which treats the
                    // latest one as the running total.
                    var ready = installer.prepare(selected, bytes -> publish(bytes));
                    // Re-checked after the long prepare call. A close or cancel that arrived
                    // meanwhile wins and the installer is closed here. Otherwise pending takes
                    // ownership before the lock is released.
                    synchronized (handoffLock) {
                        if (closing || isCancelled()) {
                            ready.close();
                            throw new InterruptedIOException();
                        }
                        pending = ready;
                    }
                    return ready;
                }
                finally {
                    synchronized (handoffLock) {
                        preparing = false;
                    }
                    // A required-update cancellation that arrived during
                    // preparation is completed on the event thread.
                    if (required != null && isCancelled()) {
                        SwingUtilities.invokeLater(() -> cancelledDownload(this));
                    }
                }
            }

            @Override
            protected void process(List<Long> chunks) {
                // Updates from a replaced, cancelled or closing worker are dropped, so a cancelled
                // download never overwrites the cancelling text.
                if (!dialog.isDisplayable() ||
                    worker != this ||
                    closing ||
                    isCancelled() ||
                    cancelling) {
                    return;
                }
                // Only the newest count matters. For example, 3,000,000 of 12,000,000 bytes gives
                // 25 percent, and the min caps any overshoot at 100. Reaching the full size
                // switches the hint to verifying.
                var bytes = chunks.get(chunks.size() - 1);
                progress.setValue((int) Math.min(100, bytes * 100 / selected.size()));
                LocalizedText.text(guidance, bytes >= selected.size() ? text("verifying") :
                                             UiText.key("desktop.updates.downloadProgress",
                                                        Map.of("percent", progress.getValue())));
                queueFit();
            }

            @Override
            protected void done() {
                // Cancelled or stale workers leave cleanup to cancelledDownload or the
                // window-closed handler.
                if (!dialog.isDisplayable() ||
                    worker != this ||
                    closing ||
                    isCancelled() ||
                    cancelling) {
                    return;
                }
                downloading = false;
                LoadingIndicator.setBusy(status, false);
                progress.setVisible(false);
                primary.setEnabled(true);
                try {
                    var ready = get();
                    // The exit guard is consulted only after preparation succeeds. Refusing
                    // releases the installer, and a later click on primary downloads again.
                    if (!mayExit.getAsBoolean()) {
                        releasePending();
                        failure("workRetained");
                        return;
                    }
                    // install runs on the event thread. pending is cleared only after it returns,
                    // so a throwing install leaves the installer for releasePending in the catch.
                    ready.install();
                    synchronized (handoffLock) {
                        pending = null;
                    }
                    // Disposing before exit means the window-closed handler finds pending already
                    // null and has nothing left to release.
                    dialog.dispose();
                    exit.run();
                }
                catch (Exception error) {
                    releasePending();
                    failure("downloadFailed");
                }
            }
        };
        worker.execute();
    }

    private void releasePending() {
        Ready ready;
        // Swapping pending out under the lock gives exactly one caller the installer to close.
        synchronized (handoffLock) {
            ready = pending;
            pending = null;
        }
        if (ready != null) {
            // Closing may block on filesystem work, so it runs off the event thread.
            var cleanup = new Thread(ready::close, "cleanup-workstation-update");
            // The cleanup thread owns the installer from here on. Its close never throws, so
            // nothing is reported back.
            cleanup.start();
        }
    }

    private void failure(String key) {
        // Required mode maps every key except workRetained to the generic failed text and offers
        // retry plus sign-out. Optional mode shows the key itself and relabels Cancel as Close.
        if (required != null) {
            LoadingIndicator.setBusy(status, false);
            renderRequired(key.equals("workRetained") ? "workRetained" : "failed", null,
                           requiredText(key.equals("workRetained") ? "waitForWork" : "tryAgain"));
            showRequiredRetry();
            return;
        }
        render(key, UiText.literal(""), text(key.equals("workRetained") ? "finishWork" : "tryAgain"));
        LocalizedText.text(dialog.cancel, text("close"));
        LocalizedText.text(primary, text("retry"));
        primary.setVisible(true);
        primary.setEnabled(true);
    }

    /**
     * The version card hides when the versions text renders blank. Notes and progress are always
     * hidden, so callers that need them re-show them after this call.
     */
    private void render(String key, UiText versions, UiText hint) {
        LocalizedText.text(status, text(key));
        LocalizedText.text(details, versions);
        LocalizedText.text(guidance, hint);
        versionCard.setVisible(!versions.render().isBlank());
        notes.setVisible(false);
        progress.setVisible(false);
        guidance.setVisible(!hint.render().isBlank());
        queueFit();
    }

    private void queueFit() {
        // The flag is cleared at the start of the queued pass, so text changes made during the
        // pass can queue another one.
        if (fitQueued) {
            return;
        }
        fitQueued = true;
        SwingUtilities.invokeLater(() -> {
            fitQueued = false;
            if (!dialog.isShowing()) {
                return;
            }
            dialog.validate();
            var root = (JPanel) dialog.getContentPane();
            var layout = (BorderLayout) root.getLayout();
            var header = layout.getLayoutComponent(BorderLayout.NORTH);
            var footer = layout.getLayoutComponent(BorderLayout.SOUTH);
            var rootInsets = root.getInsets();
            var dialogInsets = dialog.getInsets();
            // Vertical space outside the body: both inset sets, the two BorderLayout gaps, the
            // header and the footer.
            var chrome = rootInsets.top + rootInsets.bottom + dialogInsets.top + dialogInsets.bottom +
                         2 * layout.getVgap() + header.getPreferredSize().height +
                         footer.getPreferredSize().height;
            // Size the dialog from the body's preferred height, capped by the owner window.
            dialog.body.invalidate();
            var visualSlack = 2;
            // Worked example: 180 of chrome plus a 320-pixel body plus 2 of slack gives 502. If
            // the owner window is 700 tall, the cap is 676, so 502 is used. Without a window
            // ancestor the cap equals the desired height.
            var desired = chrome + dialog.body.getPreferredSize().height + visualSlack;
            var ancestor = SwingUtilities.getWindowAncestor(owner);
            var maximum = ancestor == null ? desired : ancestor.getHeight() - 24;
            RecordUi.fit(dialog, owner, 500, Math.min(desired, maximum));
            // Grow once more if the body still overflows its viewport.
            dialog.validate();
            // When the body sits in a scroll viewport, any height still hidden below the viewport
            // extent is added once more, never beyond the cap.
            var viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, dialog.body);
            var viewportExtra =
                    viewport == null ? 0 : dialog.body.getPreferredSize().height - viewport.getExtentSize().height;
            if (viewportExtra > 0 && dialog.getHeight() < maximum) {
                RecordUi.fit(dialog, owner, 500, Math.min(maximum, dialog.getHeight() + viewportExtra + visualSlack));
                dialog.validate();
            }
        });
    }

    /**
     * An empty key yields a literal empty text instead of a lookup. NEVER_UPDATE keeps text
     * changes from moving the caret, which would scroll an enclosing viewport.
     */
    private static JTextArea copy(String key, int size, ColorToken color, boolean strong) {
        var text = LocalizedText.copy(key.isEmpty() ? UiText.literal("") : text(key), size, Theme.color(color), strong);
        var caret = new DefaultCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        text.setCaret(caret);
        return text;
    }

    private static UiText requiredText(String key) {
        // Required-mode messages live under desktop.requiredUpdate.
        return UiText.key("desktop.requiredUpdate." + key);
    }

    private static UiText text(String key) {
        // Shared update messages live under desktop.updates.
        return UiText.key("desktop.updates." + key);
    }
}
