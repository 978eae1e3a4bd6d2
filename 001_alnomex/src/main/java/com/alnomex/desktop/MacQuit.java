/*
 * Replaces the macOS Quit action: it cancels the system quit and asks a visible frame to close on
 * the Swing event thread. That frame's own close handling then decides whether the application
 * ends. requestClose() does nothing while a modal dialog is showing. Otherwise it closes the
 * active frame, or the first showing frame it finds.
 */
package com.alnomex.desktop;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

final class MacQuit {
    private MacQuit() {
    }

    static void install() {
        // Outside macOS, or without Desktop support, the default quit behaviour is left unchanged.
        if (WorkstationPlatform.currentKind() != WorkstationPlatform.Kind.MAC
                || !Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((event, response) -> {
                // The quit is cancelled before anything else, so closing happens only through the
                // WINDOW_CLOSING event below.
                response.cancelQuit();
                SwingUtilities.invokeLater(MacQuit::requestClose);
            });
        }
    }

    static void requestClose() {
        // A showing modal dialog blocks the request so that an open prompt is not bypassed.
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog dialog
                    && dialog.isShowing() && dialog.isModal()) {
                return;
            }
        }
        Window active = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getActiveWindow();
        if (active instanceof Frame && active.isShowing()) {
            active.dispatchEvent(new WindowEvent(
                    active, WindowEvent.WINDOW_CLOSING));
            return;
        }
        // Used when no frame has focus, for example when the Dock menu is active; the first
        // showing frame receives the event.
        for (Window window : Window.getWindows()) {
            if (window instanceof Frame && window.isShowing()) {
                window.dispatchEvent(new WindowEvent(
                        window, WindowEvent.WINDOW_CLOSING));
                return;
            }
        }
    }
}
