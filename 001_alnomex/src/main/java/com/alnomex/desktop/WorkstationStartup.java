/*
 * Opens the workstation's startup window, optionally shows a first-run language choice, then loads
 * the saved server connection on a SwingWorker and hands over to an AppFrame placed at the same
 * bounds. While the startup window is up, its content pane switches between the language welcome,
 * the connection status screen and Network Center. The fields ended, pending and networkCenter
 * together decide which actions are allowed. An AppFrame can call back through reopen to return
 * here. Shutdown goes through release, which acts once and closes the owned host off the event
 * thread.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

final class WorkstationStartup {
    private final Path data;
    private final DesktopInstance instance;
    private final WorkstationPlatform platform;
    private final SavedConnectionStartup connections;
    private final JFrame window = new JFrame(Branding.NAME);
    private final ConnectionStartupScreen screen;
    /**
     * Non-null only while a connection attempt runs; retry and networkCenter refuse to start while
     * it is set.
     */
    private SwingWorker<SavedConnectionStartup.Connection, Void> pending;
    /**
     * True once the startup window has handed over to an AppFrame or the user exited; late worker
     * results and repeated exits are ignored while it is set, and reopen clears it.
     */
    private boolean ended;
    /**
     * The frame that currently owns the session; closing a frame releases the host only if it is
     * still this one.
     */
    private AppFrame activeFrame;
    /**
     * Guards release so that the platform host and the instance are closed once.
     */
    private boolean released;
    private NetworkCenter networkCenter;
    private LanguageWelcomeScreen languageWelcome;

    WorkstationStartup(Path data, DesktopInstance instance) {
        this(data, instance, WorkstationPlatform.production());
    }

    WorkstationStartup(Path data, DesktopInstance instance, WorkstationPlatform platform) {
        this.data = data;
        this.instance = instance;
        this.platform = java.util.Objects.requireNonNull(platform);
        connections = new SavedConnectionStartup(data, platform);
        screen = new ConnectionStartupScreen(
                UiText.key("desktop.workstationStartup.exit"), this::retry,
                this::exit, this::networkCenter
        );
        window.setIconImages(Branding.icons());
        // Closing is routed through exit by the listener below, so its guards and confirmation
        // apply before the window goes.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        Rectangle usable = AppFrame.usableScreen(window.getGraphicsConfiguration());
        window.setBounds(AppFrame.windowBounds(usable));
        // Caps the minimum size at the usable screen, so on a 1280x480 usable area the minimum
        // becomes 720x480.
        window.setMinimumSize(new Dimension(
                Math.min(720, usable.width),
                Math.min(540, usable.height)
        ));
        window.setContentPane(screen);
        window.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) { exit(); }
        });
    }

    void start() {
        // When a language must be chosen, the connection attempt waits until the welcome screen
        // reports that it is done.
        if (AppLocale.needsChoice()) {
            languageWelcome = new LanguageWelcomeScreen(() -> {
                // The user may already have exited from the welcome screen; nothing is reopened
                // then.
                if (ended) return;
                languageWelcome = null;
                window.setContentPane(screen);
                window.revalidate();
                window.repaint();
                retry();
            }, this::exit);
            window.setContentPane(languageWelcome);
            window.getRootPane().setDefaultButton(languageWelcome.defaultButton());
            window.setVisible(true);
        } else {
            window.setVisible(true);
            retry();
        }
    }

    private void retry() {
        // Ignored after hand-over or exit, while an attempt runs, and while Network Center is
        // showing.
        if (ended || pending != null || networkCenter != null) return;
        screen.loading(
                UiText.key("desktop.workstationStartup.openingYourConnection"),
                UiText.key("desktop.workstationStartup.readingThisWorkstationSSavedServerDetails")
        );
        window.getRootPane().setDefaultButton(screen.defaultButton());
        pending = new SwingWorker<>() {
            @Override protected SavedConnectionStartup.Connection doInBackground() throws Exception {
                return connections.open();
            }

            @Override protected void done() {
                // Cleared before the ended check, so a later retry can start even when this result
                // is discarded.
                pending = null;
                if (ended) return;
                try {
                    SavedConnectionStartup.Connection connection = get();
                    // Holder so the reopen callback can refer to the frame being created.
                    AppFrame[] created = new AppFrame[1];
                    created[0] = AppFrame.configured(
                            connection,
                            new LocalStore(data),
                            () -> reopen(created[0]),
                            platform
                    );
                    AppFrame frame = created[0];
                    activeFrame = frame;
                    // The app frame opens exactly where the startup window was.
                    frame.setBounds(window.getBounds());
                    frame.addWindowListener(new WindowAdapter() {
                        @Override public void windowClosed(WindowEvent event) {
                            // After reopen clears activeFrame, closing the old frame no longer
                            // releases the host.
                            if (activeFrame == frame) {
                                activeFrame = null;
                                release();
                            }
                        }
                    });
                    // Marks the hand-over so that exit and late callbacks on this startup object
                    // stop acting.
                    ended = true;
                    window.dispose();
                    frame.setVisible(true);
                } catch (Exception problem) {
                    // get wraps worker failures in an ExecutionException; the nested exception is
                    // reported and shown instead when there is one.
                    Exception cause = problem.getCause() instanceof Exception nested ? nested : problem;
                    SentryTelemetry.capture(cause, "startup", "open_connection");
                    screen.failed(cause, false);
                    window.getRootPane().setDefaultButton(screen.defaultButton());
                    screen.defaultButton().requestFocusInWindow();
                }
            }
        };
        pending.execute();
    }

    private void exit() {
        // Exit is refused while the language choice is saving or Network Center says it can't be
        // left; when the owned host is active, the user must also confirm.
        if (languageWelcome != null && languageWelcome.saving()) return;
        if (networkCenter != null && !networkCenter.canLeave()) return;
        if (ended) return;
        if (WorkstationPlatform.ownedHostActive() && !CloseAppDialog.confirm(screen)) return;
        // Teardown order: close Network Center, cancel the attempt, dispose the window, then
        // release the host.
        ended = true;
        if (networkCenter != null) { networkCenter.close(); networkCenter = null; }
        if (pending != null) pending.cancel(true);
        window.dispose();
        release();
    }

    private void networkCenter() {
        // Opens only from the idle recovery screen, with no attempt running.
        if (ended || pending != null || networkCenter != null) return;
        // The first callback returns to the recovery screen; the second returns and also starts a
        // new connection attempt.
        networkCenter = new NetworkCenter(new LocalStore(data), () -> {
            networkCenter = null;
            showRecovery();
        }, () -> {
            networkCenter = null;
            showRecovery();
            retry();
        }, saving -> {
        }, platform);
        window.setContentPane(networkCenter);
        window.getRootPane().setDefaultButton(networkCenter.defaultButton());
        window.revalidate();
        window.repaint();
    }

    private void showRecovery() {
        // Refreshes the screen so it picks up the current look and feel before it is shown again.
        SwingUtilities.updateComponentTreeUI(screen);
        window.setContentPane(screen);
        window.getRootPane().setDefaultButton(screen.defaultButton());
        window.revalidate();
        window.repaint();
    }

    private void reopen(AppFrame previous) {
        // Ignores stale or repeated calls: after release, from a frame that is no longer active,
        // or while an attempt runs.
        if (released || activeFrame != previous || pending != null) return;
        // Cleared before dispose so the old frame's close listener does not release the host.
        activeFrame = null;
        ended = false;
        window.setBounds(previous.getBounds());
        SwingUtilities.updateComponentTreeUI(screen);
        previous.dispose();
        // start repeats the language check and the connection attempt on the re-shown startup
        // window.
        start();
    }

    /**
     * Acts once: signals closing to the platform, then on a separate thread closes the owned host
     * and, even if that throws, the desktop instance; an IOException from the instance is dropped.
     */
    private void release() {
        if (released) return;
        released = true;
        platform.beginClosing();
        new Thread(() -> {
            try { platform.closeOwnedHost(); }
            finally { try { instance.close(); } catch (IOException ignored) { } }
        }, "close-workstation-host").start();
    }
}
