/*
 * Shows a modal recovery dialog on macOS when another copy of the application is already running,
 * and returns the user's choice: retry, exit, or close the other copy and retry. `show` builds the
 * `JDialog` and supplies the panel's callbacks: process checks taken from the exception, a yes/no
 * confirmation prompt, and a `finish` consumer that records the action and disposes the dialog.
 * The `busy` flag blocks every action, including Escape and the title-bar close, while a
 * `SwingWorker` closes the other process off the event thread. `explanationText` holds the current
 * message key, so a language change renders whatever message is current.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

final class MacStartupRecoveryDialog extends JPanel {
	private static final String PREFIX = "desktop.macStartupRecoveryDialog.";

	private final BooleanSupplier verified;
	private final BooleanSupplier recover;
	private final BooleanSupplier confirm;
	private final Consumer<StartupRecoveryDialog.Action> finish;
	private final JTextArea explanation;
	private UiText explanationText = ui("checkTheDockOrUseCommandTabToFindThe.d6957960");
	private final JButton retry;
	private final JButton closeOther;
	private final JButton exit;
	private boolean busy;

	/**
	 * Returns only after the dialog is disposed, because `setVisible` on an application-modal
	 * dialog blocks until then.
	 */
	static StartupRecoveryDialog.Action show(Window owner, DesktopInstance.AlreadyRunningException problem) {
		// A one-element array lets the `finish` lambda write the result; `EXIT` stays the answer
		// if nothing else is recorded.
		StartupRecoveryDialog.Action[] result = { StartupRecoveryDialog.Action.EXIT };
		JDialog dialog = new JDialog(owner, ui("startupRecovery", Map.of("value1", Branding.NAME)).render(),
				Dialog.ModalityType.APPLICATION_MODAL);
		MacStartupRecoveryDialog content = new MacStartupRecoveryDialog(problem::canRecoverProcess,
				problem::recoverProcess,
				() -> JOptionPane.showConfirmDialog(dialog,
						ui("closeTheOtherAlnomexCopyUnsavedWorkInThatCopy").render(),
						ui("closeTheOtherCopy").render(), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION,
				action -> {
					// The action is stored before `dispose`, since disposing ends the modal loop
					// and lets `show` read `result[0]`.
					result[0] = action;
					dialog.dispose();
				});
		LocalizedText.bind(content, "dialog-title",
				() -> dialog.setTitle(ui("startupRecovery", Map.of("value1", Branding.NAME)).render()));
		dialog.setContentPane(content);
		// The title-bar close goes through `exit()`, so it is ignored while a close-other attempt
		// is running.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				content.exit();
			}
		});
		dialog.pack();
		dialog.setResizable(false);
		DialogPlacement.center(dialog, owner);
		dialog.setVisible(true);
		return result[0];
	}

	MacStartupRecoveryDialog(BooleanSupplier verified, BooleanSupplier recover, BooleanSupplier confirm,
			Consumer<StartupRecoveryDialog.Action> finish) {
		super(new BorderLayout(0, 18));
		this.verified = verified;
		this.recover = recover;
		this.confirm = confirm;
		this.finish = finish;
		setBackground(Theme.color(ColorToken.CANVAS));
		setBorder(Theme.pad(24, 26));
		JPanel copy = Theme.column();
		JPanel heading = Theme.panel(new BorderLayout(12, 0));
		heading.add(LocalizedText.label(PREFIX + "alnomexIsAlreadyRunning", 21,
				Theme.color(ColorToken.TEXT_PRIMARY), true));
		heading.add(new AppearanceSwitchButton(), BorderLayout.EAST);
		Theme.add(copy, heading);
		Theme.gap(copy, 12);
		explanation = LocalizedText.copy(explanationText, 13, Theme.color(ColorToken.TEXT_MUTED), false);
		explanation.setName("macStartupExplanation");
		// Setting a fixed width first makes the text area compute its wrapped preferred height for
		// 610 pixels; that width is then pinned as the preferred size.
		explanation.setSize(610, Short.MAX_VALUE);
		explanation.setPreferredSize(new Dimension(610, explanation.getPreferredSize().height));
		Theme.add(copy, explanation);
		add(copy, BorderLayout.CENTER);
		// The re-render reads the field rather than a fixed key, so messages set later through
		// `explanation` survive a language switch.
		LocalizedText.text(explanation, () -> explanationText.render());
		retry = LocalizedText.action(ui("tryAgain"), "macStartupRetry", false,
				() -> {
					if (!busy) {
						finish.accept(StartupRecoveryDialog.Action.RETRY);
					}
				});
		closeOther = LocalizedText.action(ui("closeOtherCopyRetry"), "macStartupCloseOther", true,
				this::closeOther);
		// The close-other button appears only if the other process was verified when the panel was
		// built.
		closeOther.setVisible(verified.getAsBoolean());
		exit = LocalizedText.action(ui("exit"), "macStartupExit", false,
				this::exit);
		JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		actions.add(retry);
		actions.add(closeOther);
		actions.add(exit);
		add(actions, BorderLayout.SOUTH);
		// Escape uses the same `exit()` path, so it is also ignored while busy.
		WorkspaceUi.shortcut(this, "ESCAPE", "macStartupExit", () -> exit());
		if (!closeOther.isVisible()) {
			explanation(ui("checkTheDockOrUseCommandTabToFindThe"));
		}
	}

	private void exit() {
		if (!busy) {
			finish.accept(StartupRecoveryDialog.Action.EXIT);
		}
	}

	/**
	 * Verification is checked again at click time: if it no longer holds, the button is disabled
	 * and the user is pointed to the other choices, without asking for confirmation.
	 */
	private void closeOther() {
		if (busy) {
			return;
		}
		if (!verified.getAsBoolean()) {
			closeOther.setEnabled(false);
			explanation(ui("theOtherProcessCanNoLongerBeVerifiedChooseTry"));
			return;
		}
		if (!confirm.getAsBoolean()) {
			return;
		}
		// All three buttons and the `busy` flag are locked before the worker starts, so no second
		// action can start during recovery.
		busy = true;
		retry.setEnabled(false);
		closeOther.setEnabled(false);
		exit.setEnabled(false);
		explanation(ui("closingTheVerifiedAlnomexCopyYourSavedDataIsNot"));
		new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() {
				// The process is verified once more just before recovering; short-circuit `&&`
				// means `recover` is never called on an unverified process.
				return verified.getAsBoolean() && recover.getAsBoolean();
			}

			@Override
			protected void done() {
				// `done` runs on the event thread, so the buttons and text can be changed here
				// directly.
				busy = false;
				try {
					// If the background work threw, `get()` throws and control falls through to
					// the failure state below.
					if (get()) {
						finish.accept(StartupRecoveryDialog.Action.RETRY);
						return;
					}
				} catch (Exception ignored) {
				}
				retry.setEnabled(true);
				exit.setEnabled(true);
				// After a failed close, close-other stays disabled and only retry and exit are
				// offered again.
				closeOther.setEnabled(false);
				explanation(ui("theOtherCopyCouldNotBeClosedSaveAndQuit"));
			}
		}.execute();
	}

	/**
	 * The key is stored as well as the rendered text, so the localization binding can re-render
	 * the same message later.
	 */
	private void explanation(UiText text) {
		explanationText = text;
		explanation.setText(text.render());
	}

	private static UiText ui(String suffix) {
		return UiText.key(PREFIX + suffix);
	}

	private static UiText ui(String suffix, Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}
}
