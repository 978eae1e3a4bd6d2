/*
 * Shows the startup recovery screen when another desktop instance blocks startup, and returns the
 * action the user picked. On macOS the work is handed to a separate dialog. Elsewhere a frame
 * hosts a recovery screen, and the caller is blocked in a secondary event loop, so Swing keeps
 * dispatching events until the frame is disposed. Before a Windows restart is started, a modal
 * confirmation is shown.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Native Swing startup recovery screen, shown when another desktop instance blocks startup. */
final class StartupRecoveryDialog {
    /**
     * The result of the screen; EXIT is also what the caller gets when the frame closes without an
     * action being reported.
     */
    enum Action { RETRY, EXIT, RESTART_WINDOWS }

    private StartupRecoveryDialog() {
    }

    /**
     * On Windows the system message names the blocking process id when one was recorded, and the
     * restart callback starts shutdown.exe with a 30 second delay.
     */
    static Action show(Window parent, DesktopInstance.AlreadyRunningException blocked) {
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
            return MacStartupRecoveryDialog.show(parent, blocked);
        }
        // A pid of zero or less means no process was recorded, so a fixed localized message is
        // shown instead of an id.
        return showWindows(parent, blocked.pid() > 0
                ? UiText.key("desktop.startupRecoveryDialog.pid", Map.of("value1", Long.toString(blocked.pid())))
                : key("noProcessWasRecorded"), blocked::canRecoverProcess, blocked::recoverProcess, () ->
                new ProcessBuilder("shutdown.exe", "/r", "/t", "30", "/c", "AlnoMex startup recovery").start());
    }

    static Action showWindows(
            Window parent,
            String systemMessage,
            BooleanSupplier running,
            BooleanSupplier recover,
            WindowsStartupRecoveryScreen.Restart restart
    ) {
        return showWindows(parent, UiText.literal(systemMessage), running, recover, restart);
    }

    /** Shows the recovery frame and blocks in a secondary loop until the user picks an action. */
    static Action showWindows(
            Window parent,
            UiText systemMessage,
            BooleanSupplier running,
            BooleanSupplier recover,
            WindowsStartupRecoveryScreen.Restart restart
    ) {
        // A SecondaryLoop entered off the event thread would not pump UI events, so the check
        // fails fast instead.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Show startup recovery on the event thread.");
        }
        // A one-element array lets the action callback write the result from inside a lambda.
        Action[] result = {Action.EXIT};
        SecondaryLoop modal = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        JFrame dialog = new JFrame();
        LocalizedText.bind(dialog.getRootPane(), "title", () -> dialog.setTitle(UiText.key(
                "desktop.startupRecoveryDialog.startupRecovery", Map.of("value1", Branding.NAME)).render()));
        dialog.setName("windowsStartupRecoveryFrame");
        dialog.setIconImages(Branding.icons());
        WindowsStartupRecoveryScreen screen = new WindowsStartupRecoveryScreen(
                systemMessage, running, recover, restart, () -> confirmRestart(dialog), action -> {
                    result[0] = action;
                    dialog.dispose();
                });
        Rectangle usable = AppFrame.usableScreen(dialog.getGraphicsConfiguration());
        Rectangle bounds = AppFrame.windowBounds(usable);
        dialog.setBounds(bounds);
        // The minimum of 720x540 is clamped to the usable screen, so a 1280x500 area gives a
        // minimum of 720x500.
        dialog.setMinimumSize(new Dimension(Math.min(720, usable.width), Math.min(540, usable.height)));
        dialog.setContentPane(screen);
        dialog.getRootPane().setDefaultButton(screen.defaultButton());
        // Closing does not dispose the frame directly; windowClosing passes the request to
        // screen.exit instead.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent closed) {
                screen.exit();
            }

            @Override
            public void windowClosed(WindowEvent closed) {
                screen.close();
                // Releases the caller that is blocked in modal.enter.
                modal.exit();
            }
        });
        DialogPlacement.center(dialog, parent);
        try {
            dialog.setVisible(true);
            screen.defaultButton().requestFocusInWindow();
            // If the frame was already disposed while it was being shown, windowClosed has already
            // run, and entering now would wait for an exit that never comes.
            if (dialog.isDisplayable()) {
                modal.enter();
            }
            return result[0];
        } finally {
            // Runs on every return and exception path, so the screen is closed and the frame
            // disposed even if the loop fails; close may therefore run twice.
            screen.close();
            dialog.dispose();
        }
    }

    /** Asks before restarting Windows; returns true only when the restart is confirmed. */
    private static boolean confirmRestart(Window parent) {
        // The restart and cancel buttons set the pane value themselves, and the cancel button is
        // both the initial value and the default button, so Enter declines.
        JOptionPane warning = new JOptionPane(LocalizedText.copy(
                key("windowsWillRestartIn30SecondsSaveYourWorkIn"),
                13, Theme.color(ColorToken.TEXT_PRIMARY), false),
                JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
        JButton restart = LocalizedText.action(key("restartWindows"),
                "startupConfirmRestart", false, () -> warning.setValue(Boolean.TRUE));
        JButton cancel = LocalizedText.action(key("cancel"),
                "startupCancelRestart", true, () -> warning.setValue(Boolean.FALSE));
        warning.setOptions(new Object[]{restart, cancel});
        warning.setInitialValue(cancel);
        // The dialog from createDialog is modal and hides itself when the pane value changes, so
        // setVisible returns after either button is pressed.
        JDialog decision = warning.createDialog(parent, key("restartWindows.6fa4b426").render());
        decision.setName("startupRestartConfirmation");
        // When the language changes, the title is rendered again, and the dialog is repacked and
        // re-centred on a later event turn, but only while it is still showing.
        LocalizedText.bind(warning, "title", () -> {
            decision.setTitle(key("restartWindows.6fa4b426").render());
            SwingUtilities.invokeLater(() -> {
                if (decision.isShowing()) {
                    decision.pack();
                    DialogPlacement.center(decision, parent);
                }
            });
        });
        decision.getRootPane().setDefaultButton(cancel);
        try {
            decision.setVisible(true);
            // Only the restart button stores TRUE; closing the window or pressing cancel gives
            // false.
            return Boolean.TRUE.equals(warning.getValue());
        } finally {
            decision.dispose();
        }
    }

    /**
     * Prefixes every message name with this dialog's key namespace.
     */
    private static UiText key(String name) { return UiText.key("desktop.startupRecoveryDialog." + name); }
}
