/*
 * Turns a camera error detail into a short status line and, on request, a modal help dialog with
 * retry and System Settings actions. Whether the user must act is decided by
 * MacCameraRecoveryPolicy. The System Settings case is found here by a case-insensitive text
 * match, and show uses that match to choose its buttons. When the user asks for settings, a
 * background task opens either the Camera or the Local Network privacy pane.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.application.MacCameraRecoveryPolicy;
import com.alnomex.desktop.features.media.application.MacCameraSource;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Calm guidance for the native camera access states users can act on. */
final class MacCameraRecovery {
	private MacCameraRecovery() {
	}

	static boolean userActionNeeded(String detail) {
		return MacCameraRecoveryPolicy.needsUserAction(detail);
	}

	static boolean settingsHelp(String detail) {
		return detail != null && detail.toLowerCase(Locale.ROOT).contains("system settings");
	}

	/**
	 * Any detail that needs the user becomes one fixed prompt; any other detail is returned
	 * unchanged.
	 */
	static String summary(String detail) {
		return settingsHelp(detail) || userActionNeeded(detail) ?
				"Camera needs attention. Choose Retry camera for help." : detail;
	}

	/**
	 * detail must be non-null, since it is lowercased directly. A detail that mentions "local
	 * network" points both the message and the settings shortcut at Local Network instead of
	 * Camera.
	 */
	static void show(Component parent, String detail, Runnable retry) {
		String destination = detail.toLowerCase(Locale.ROOT).contains("local network")
				? "Local Network" : "Camera";
		boolean settings = settingsHelp(detail);
		String message = detail + (settings ?
				"\n\nChoose Open System Settings to check " + destination + " access. After allowing access, return here " +
						"and choose Retry camera, then Try again.\nIf macOS asks you to reopen the app, finish or save " +
						"your current work first."
				: detail.toLowerCase(Locale.ROOT).contains("keychain")
				? "\n\nAfter checking Keychain Access, return here and choose Try again."
				: "\n\nAfter access is allowed, return here and choose Try again.");
		var text = WorkspaceUi.copy(message, 13, Theme.color(ColorToken.TEXT_PRIMARY));
		// The width is fixed at 460 before the preferred height is read, so that height fits the
		// wrapped message.
		text.setSize(460, Short.MAX_VALUE);
		text.setPreferredSize(new Dimension(460, text.getPreferredSize().height));
		text.setName("macCameraRecoveryInstructions");

		var options = settings ? new Object[]{"Cancel", "Open System Settings", "Try again"}
				: new Object[]{"Cancel", "Try again"};
		// The last option, Try again, is the default. Closing the dialog returns -1, which matches
		// no branch below, so nothing runs.
		int selected = JOptionPane.showOptionDialog(DialogPlacement.anchor(parent), text, "Camera access on Mac",
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[options.length - 1]);
		// Without the settings button, index 1 is Try again. With it, index 1 is Open System
		// Settings and index 2 is Try again.
		if (!settings) {
			if (selected == 1) {
				retry.run();
			}
			return;
		}
		if (selected == 2) {
			retry.run();
		} else if (selected == 1) {
			// Settings are opened off the Swing thread, so waiting on the external process never
			// blocks the UI. Any failure, including a timeout or a non-zero exit, ends in a
			// manual-steps message posted back on the event thread.
			CompletableFuture.runAsync(() -> {
				try {
					if (destination.equals("Camera")) {
						MacCameraSource.openCameraSettings();
					} else {
						var process = new ProcessBuilder("/usr/bin/open", "x-apple.systempreferences:com.apple.preference.security?Privacy_LocalNetwork")
								.redirectError(ProcessBuilder.Redirect.DISCARD)
								.redirectOutput(ProcessBuilder.Redirect.DISCARD)
								.start();
						if (!process.waitFor(3, TimeUnit.SECONDS)) {
							// Never leave recovery wedged when macOS has no handler or is slow.
							process.toHandle().destroyForcibly();
							throw new IOException();
						}
						if (process.exitValue() != 0) throw new IOException();
					}
				} catch (Exception error) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(DialogPlacement.anchor(parent),
							"Open System Settings → Privacy & Security → " + destination + " manually, then return and try again.",
							"Open settings manually", JOptionPane.INFORMATION_MESSAGE));
				}
			});
		}
	}
}
