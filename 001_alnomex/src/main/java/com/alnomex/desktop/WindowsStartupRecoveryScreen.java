/*
 * Swing panel shown at startup when another copy is already open. It offers three numbered steps
 * (find the open window, close the other copy, restart Windows) plus Exit and Try again buttons.
 * Each outcome is reported once through the finish consumer as a StartupRecoveryDialog.Action, and
 * the closed flag makes every later click or shortcut a no-op. The verified supplier is read at
 * construction to decide whether the close-copy button appears and which wording step 2 uses.
 * recover and restartAction run on SwingWorker threads while busy disables the buttons, and their
 * done callbacks resume on the event thread. close() from the owner marks the screen closed, so
 * pending worker results are dropped.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Windows screen shown at startup when another AlnoMex copy is already open. */
final class WindowsStartupRecoveryScreen extends JPanel implements AutoCloseable {
    /**
     * A thrown IOException is shown as an error message; the screen stays open.
     */
    @FunctionalInterface interface Restart { void schedule() throws IOException; }

    /**
     * Answers whether the other running copy is still the verified process; it is queried at
     * construction, before closing, and again in the background.
     */
    private final BooleanSupplier verified;
    /**
     * Closes the other copy; true means it was closed and startup can be retried.
     */
    private final BooleanSupplier recover;
    private final Restart restartAction;
    /**
     * Asked on the event thread before scheduling; false cancels silently.
     */
    private final BooleanSupplier confirmRestart;
    private final java.util.function.Consumer<StartupRecoveryDialog.Action> finish;
    private final JButton retry;
    private final JButton closeCopy;
    private final JButton restart;
    private final JButton exit;
    private final JTextArea feedback = WorkspaceUi.copy("", 13, Theme.color(ColorToken.TEXT_MUTED));
    private final JPanel feedbackRow;
    private final JTextArea copyStatus;
    /**
     * busy is true while a worker runs and blocks every completing action. closed is set once a
     * result is delivered or close() runs. recoveryFailed permanently disables the close-copy
     * step.
     */
    private boolean busy;
    private boolean closed;
    private boolean recoveryFailed;

    WindowsStartupRecoveryScreen(String process, BooleanSupplier verified,
                                 BooleanSupplier recover, Restart restartAction,
                                 BooleanSupplier confirmRestart,
                                 java.util.function.Consumer<StartupRecoveryDialog.Action> finish) {
        // The plain process description is wrapped as literal text, so it is never looked up as a
        // translation key.
        this(com.alnomex.desktop.shared.i18n.UiText.literal(process), verified, recover,
                restartAction, confirmRestart, finish);
    }

    WindowsStartupRecoveryScreen(com.alnomex.desktop.shared.i18n.UiText process,
                                 BooleanSupplier verified, BooleanSupplier recover,
                                 Restart restartAction, BooleanSupplier confirmRestart,
                                 java.util.function.Consumer<StartupRecoveryDialog.Action> finish) {
        super(new BorderLayout(0, 12));
        this.verified = verified;
        this.recover = recover;
        this.restartAction = restartAction;
        this.confirmRestart = confirmRestart;
        this.finish = finish;
        setName("windowsStartupRecovery");
        setBackground(Theme.color(ColorToken.PAGE));
        setBorder(Theme.pad(16, 20));
        JPanel top = Theme.panel(new BorderLayout(12, 0));
        top.add(Theme.brand(false), BorderLayout.WEST);
        JPanel preferences = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        preferences.add(com.alnomex.desktop.shared.i18n.LanguageControl.create());
        preferences.add(new com.alnomex.desktop.shared.ui.AppearanceSwitchButton());
        top.add(preferences, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);

        retry = com.alnomex.desktop.shared.i18n.LocalizedText.action(key("tryAgain"),
                "startupRetry", true, () -> complete(StartupRecoveryDialog.Action.RETRY));
        closeCopy = com.alnomex.desktop.shared.i18n.LocalizedText.action(key("closeCopyRetry"),
                "startupCloseCopy", false, this::closeCopy);
        restart = com.alnomex.desktop.shared.i18n.LocalizedText.action(key("restartWindows"),
                "startupRestart", false, this::restart);
        exit = com.alnomex.desktop.shared.i18n.LocalizedText.action(key("exit"),
                "startupExit", false, this::exit);

        // Read once here to fix the button's visibility and the wording of step 2; closeCopy
        // checks again before acting, because the process may have changed meanwhile.
        boolean known = verified.getAsBoolean();
        closeCopy.setVisible(known);
        JPanel content = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        JLabel icon = new JLabel(new Theme.Glyph("computer", 26, ColorToken.ACTION_PRIMARY));
        icon.setVerticalAlignment(SwingConstants.TOP);
        heading.add(icon, BorderLayout.WEST);
        JPanel titles = Theme.column();
        JTextArea title = com.alnomex.desktop.shared.i18n.LocalizedText.copy(
                key("alnomexIsAlreadyOpen"), 23,
                Theme.color(ColorToken.TEXT_PRIMARY), true);
        title.setName("startupRecoveryTitle");
        Theme.add(titles, title);
        Theme.gap(titles, 5);
        Theme.add(titles, com.alnomex.desktop.shared.i18n.LocalizedText.copy(
                key("returnToTheOpenWindowOrRecoverThisSessionTo"), 13,
                Theme.color(ColorToken.TEXT_MUTED), false));
        heading.add(titles, BorderLayout.CENTER);
        Theme.add(content, heading);
        Theme.gap(content, 16);
        JPanel tasks = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 16);
        tasks.setLayout(new javax.swing.BoxLayout(tasks, javax.swing.BoxLayout.Y_AXIS));
        tasks.setBorder(Theme.pad(4, 16));
        JLabel shortcut = com.alnomex.desktop.shared.i18n.LocalizedText.label(
                "desktop.windowsStartupRecoveryScreen.altTab", 12,
                Theme.color(ColorToken.TEXT_PRIMARY), true);
        shortcut.setBorder(Theme.pad(8, 12));
        Theme.add(tasks, task("1", key("findTheOpenWindow"),
                key("checkTheWindowsTaskbarOrPressAltTabToReturn"), shortcut));
        Theme.add(tasks, separator());
        JPanel recovery = task("2",
                key(known ? "closeTheOtherCopy" : "checkThePreviousSession"),
                key(known ? "ifTheWindowIsStuckCloseItsVerifiedProcessSaved"
                        : "weCouldnTVerifyAnOpenCopyCloseAnyAlnomex"), closeCopy);
        copyStatus = com.alnomex.desktop.shared.i18n.LocalizedText.copy(
                com.alnomex.desktop.shared.i18n.UiText.literal(""), 11,
                Theme.color(ColorToken.TEXT_MUTED), false);
        // The verified-copy prefix appears only when verification succeeded at construction.
        com.alnomex.desktop.shared.i18n.LocalizedText.text(copyStatus, () ->
                (known ? key("verifiedCopy").render() : "") + process.render());
        copyStatus.setName("startupProcess");
        // task() stores its text column under the "taskCopy" client property, so the process
        // status can be appended beneath step 2's description.
        JPanel detail = (JPanel) recovery.getClientProperty("taskCopy");
        Theme.gap(detail, 6);
        Theme.add(detail, copyStatus);
        Theme.add(tasks, recovery);
        Theme.add(tasks, separator());
        Theme.add(tasks, task("3", key("stillUnableToOpen"),
                key("saveYourWorkInOtherAppsBeforeRestartingWindows"), restart));
        Theme.add(content, tasks);
        feedback.setName("startupFeedback");
        feedbackRow = LoadingIndicator.beside(feedback);
        feedbackRow.setBorder(Theme.pad(12, 0));
        // Hidden until message() first shows feedback.
        feedbackRow.setVisible(false);
        Theme.add(content, feedbackRow);
        WorkspaceUi.WidthPanel body = new WorkspaceUi.WidthPanel();
        body.add(content, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(body);
        scroll.setName("startupRecoveryBody");
        scroll.setBorder(Theme.pad(0, 0));
        add(scroll, BorderLayout.CENTER);

        JPanel footer = Theme.panel(new BorderLayout(12, 0));
        footer.add(exit, BorderLayout.WEST);
        footer.add(retry, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        // Escape routes through exit(), so it obeys the same busy and closed guards as the Exit
        // button.
        WorkspaceUi.shortcut(this, "ESCAPE", "startupExit", this::exit);
    }

    private static com.alnomex.desktop.shared.i18n.UiText key(String suffix) {
        return com.alnomex.desktop.shared.i18n.UiText.key(
                "desktop.windowsStartupRecoveryScreen." + suffix);
    }

    /**
     * Builds a numbered row: the number on the left, title and description in the centre, and the
     * action on the right. The GridBagLayout host keeps the action at its preferred size instead
     * of stretching it.
     */
    private static JPanel task(String number, com.alnomex.desktop.shared.i18n.UiText title,
                               com.alnomex.desktop.shared.i18n.UiText description, JComponent action) {
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        row.setBorder(Theme.pad(14, 0));
        JLabel marker = Theme.label(number, 12, Theme.color(ColorToken.ACTION_PRIMARY), true);
        marker.setVerticalAlignment(SwingConstants.TOP);
        marker.setBorder(Theme.pad(2, 3));
        row.add(marker, BorderLayout.WEST);
        JPanel copy = Theme.column();
        Theme.add(copy, com.alnomex.desktop.shared.i18n.LocalizedText.copy(title, 14,
                Theme.color(ColorToken.TEXT_PRIMARY), true));
        Theme.gap(copy, 5);
        Theme.add(copy, com.alnomex.desktop.shared.i18n.LocalizedText.copy(description, 13,
                Theme.color(ColorToken.TEXT_MUTED), false));
        row.add(copy, BorderLayout.CENTER);
        row.putClientProperty("taskCopy", copy);
        JPanel actionHost = Theme.panel(new GridBagLayout());
        actionHost.add(action);
        row.add(actionHost, BorderLayout.EAST);
        return row;
    }

    /**
     * A one-pixel line whose unbounded maximum width lets the vertical BoxLayout stretch it across
     * the card.
     */
    private static JComponent separator() {
        JPanel line = new JPanel();
        line.setBackground(Theme.color(ColorToken.BORDER_CARD));
        line.setPreferredSize(new Dimension(1, 1));
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        return line;
    }

    JButton defaultButton() { return retry; }
    void exit() { complete(StartupRecoveryDialog.Action.EXIT); }
    /**
     * Delivering a result sets closed first, so finish runs at most once; nothing completes while
     * a worker is running.
     */
    private void complete(StartupRecoveryDialog.Action result) {
        if (busy || closed) return;
        closed = true;
        finish.accept(result);
    }
    /**
     * Scrolling is deferred with invokeLater until after revalidation has laid out the feedback
     * row, and is skipped once the screen is closed or hidden.
     */
    private void message(com.alnomex.desktop.shared.i18n.UiText text,
                         boolean error) {
        com.alnomex.desktop.shared.i18n.LocalizedText.text(feedback, text);
        feedback.setForeground(Theme.color(error ? ColorToken.DANGER : ColorToken.TEXT_MUTED));
        feedbackRow.setVisible(true); revalidate(); repaint();
        SwingUtilities.invokeLater(() -> {
            if (!closed && feedback.isShowing()) feedback.scrollRectToVisible(new Rectangle(feedback.getSize()));
        });
    }
    private void busy(boolean value) {
        busy = value; retry.setEnabled(!value); restart.setEnabled(!value); exit.setEnabled(!value);
        // Once recovery has failed, the close-copy button stays disabled even after busy ends.
        closeCopy.setEnabled(!value && !recoveryFailed); LoadingIndicator.setBusy(feedback, value);
    }

    private void closeCopy() {
        if (busy || closed || recoveryFailed) return;
        // If the process is no longer verified, recover is never run; the step is marked failed
        // and the user is pointed to the taskbar or Task Manager.
        if (!verified.getAsBoolean()) {
            recoveryFailed = true; closeCopy.setEnabled(false);
            com.alnomex.desktop.shared.i18n.LocalizedText.text(copyStatus,
                    key("theOtherCopyCouldNotBeVerified"));
            message(key("thePreviousProcessChangedCheckTheTaskbarOrTaskManager"), true); return;
        }
        message(key("closingTheOtherAlnomexCopy"), false); busy(true); new SwingWorker<Boolean, Void>() {
            @Override protected Boolean doInBackground() {
                // && short-circuits, so recover runs only if verification still holds on the
                // background thread.
                return verified.getAsBoolean() && recover.getAsBoolean(); }
            @Override protected void done() {
                // busy(false) must come before complete, because complete returns early while busy
                // is set.
                if (closed) return; busy(false);
                // A false result is thrown so that it shares the failure path with exceptions from
                // get(), including an ExecutionException when a supplier throws.
                try { if (get()) complete(StartupRecoveryDialog.Action.RETRY); else throw new IOException(); }
                catch (Exception ignored) {
                    recoveryFailed = true; closeCopy.setEnabled(false);
                    message(key("weCouldnTCloseTheOtherCopyCloseAlnomexIn"), true);
                }
            }
        }.execute();
    }

    private void restart() {
        // Confirmation is asked on the event thread before any work; declining leaves the screen
        // unchanged.
        if (busy || closed || !confirmRestart.getAsBoolean() || closed) return;
        message(key("schedulingTheWindowsRestart"), false); busy(true); new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws IOException { restartAction.schedule(); return null; }
            @Override protected void done() {
                if (closed) return; busy(false);
                // get() rethrows a failure from schedule(); the screen then stays open with the
                // buttons re-enabled, so the user can try again or exit.
                try { get(); complete(StartupRecoveryDialog.Action.RESTART_WINDOWS); }
                catch (Exception ignored) { message(key("windowsCouldnTScheduleTheRestartUseStartPowerRestart"), true); }
            }
        }.execute();
    }

    /**
     * Stops the spinner and blocks any later result, but does not call finish.
     */
    @Override public void close() { closed = true; LoadingIndicator.setBusy(feedback, false); }
}
