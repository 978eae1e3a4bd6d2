/*
 * Modal dialog for startup when another running copy is detected, returning RETRY or EXIT. show
 * builds the panel from two exception suppliers, one that checks the other process can still be
 * verified and one that closes it, plus a yes/no prompt. It blocks until the finish callback
 * records an action and disposes the dialog. The busy flag blocks all three actions while a
 * SwingWorker closes the other process. Success finishes with RETRY; failure re-enables Try again
 * and Exit and explains what to do next.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

final class MacStartupRecoveryDialog extends JPanel {
    /**
     * Checked three times: at construction to decide whether the close button appears, on click,
     * and again in the worker just before recovering.
     */
    private final BooleanSupplier verified;
    private final BooleanSupplier recover;
    private final BooleanSupplier confirm;
    private final Consumer<StartupRecoveryDialog.Action> finish;
    private final JTextArea explanation;
    private final JButton retry;
    private final JButton closeOther;
    private final JButton exit;
    /**
     * True only while the background close runs; it is read and written on the event thread, since
     * SwingWorker runs done() there.
     */
    private boolean busy;

    static StartupRecoveryDialog.Action show(Window owner, DesktopInstance.AlreadyRunningException exception) {
        // One-element array so the finish lambda can store the choice; it starts as EXIT.
        StartupRecoveryDialog.Action[] result = {StartupRecoveryDialog.Action.EXIT};
        var dialog = new JDialog(owner, Branding.NAME + " · startup recovery",
                Dialog.ModalityType.APPLICATION_MODAL);
        // The confirm supplier shows a warning yes/no prompt over the dialog and returns true only
        // for Yes.
        var panel = new MacStartupRecoveryDialog(exception::canRecoverProcess,
                exception::recoverProcess,
                () -> JOptionPane.showConfirmDialog(dialog,
                                "Close the other AlnoMex copy? Unsaved work in that copy may be lost. "
                                        + "Save your work there before continuing.",
                                "Close the other copy", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                        == JOptionPane.YES_OPTION, action -> {
                    result[0] = action;
                    dialog.dispose();
                });
        dialog.setContentPane(panel);
        // Closing the window goes through exit(), so it is ignored while a close is in progress
        // instead of disposing the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                panel.exit();
            }
        });
        dialog.pack();
        dialog.setResizable(false);
        DialogPlacement.center(dialog, owner);
        // Blocks here, since the dialog is application-modal, until finish disposes it.
        dialog.setVisible(true);
        return result[0];
    }

    MacStartupRecoveryDialog(BooleanSupplier verified,
                             BooleanSupplier recover,
                             BooleanSupplier confirm,
                             Consumer<StartupRecoveryDialog.Action> finish) {
        super(new BorderLayout(0, 18));
        this.verified = verified;
        this.recover = recover;
        this.confirm = confirm;
        this.finish = finish;
        setBackground(Theme.color(ColorToken.CANVAS));
        setBorder(Theme.pad(24, 26));

        var body = Theme.column();
        var header = Theme.panel(new BorderLayout(12, 0));
        header.add(Theme.label("AlnoMex is already running", 21,
                Theme.color(ColorToken.TEXT_PRIMARY), true));
        header.add(new AppearanceSwitchButton(), BorderLayout.EAST);
        Theme.add(body, header);
        Theme.gap(body, 12);

        explanation = WorkspaceUi.copy(
                "Check the Dock or use Command–Tab to find the other AlnoMex window. "
                        + "Save your work and quit that copy, then choose Try again.\n\n"
                        + "If you cannot reach the other window, you can close its verified process here. "
                        + "Closing it may lose unsaved work; saved data is not deleted.",
                13, Theme.color(ColorToken.TEXT_MUTED));
        explanation.setName("macStartupExplanation");
        // Fixing the width at 610 before reading the preferred size makes the preferred height the
        // one for that width.
        explanation.setSize(610, Short.MAX_VALUE);
        explanation.setPreferredSize(new Dimension(610, explanation.getPreferredSize().height));
        Theme.add(body, explanation);
        add(body, BorderLayout.CENTER);

        retry = WorkspaceUi.action("Try again", "macStartupRetry", false, () -> {
            if (!busy) finish.accept(StartupRecoveryDialog.Action.RETRY);
        });
        closeOther = WorkspaceUi.action("Close other copy & retry", "macStartupCloseOther", true, this::closeOther);
        // The close button is shown only if the other process was verified when the panel was
        // built.
        closeOther.setVisible(verified.getAsBoolean());
        exit = WorkspaceUi.action("Exit", "macStartupExit", false, this::exit);

        var actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(retry);
        actions.add(closeOther);
        actions.add(exit);
        add(actions, BorderLayout.SOUTH);
        WorkspaceUi.shortcut(this, "ESCAPE", "macStartupExit", this::exit);

        // With no verified process, the text drops the offer to close it and points to manual
        // checks instead.
        if (!closeOther.isVisible()) {
            explanation.setText("Check the Dock or use Command–Tab to find the other AlnoMex window. "
                    + "Save your work and quit that copy, then choose Try again.\n\n"
                    + "If no window appears, use Activity Monitor to check for AlnoMex. "
                    + "This app could not verify a process to close automatically.");
        }
    }

    private void exit() {
        if (!busy) finish.accept(StartupRecoveryDialog.Action.EXIT);
    }

    private void closeOther() {
        if (busy) return;
        // Verification is checked again on click; if it has been lost, the button stays disabled
        // and only Try again or Exit remain.
        if (!verified.getAsBoolean()) {
            closeOther.setEnabled(false);
            explanation.setText("The other process can no longer be verified. Choose Try again, "
                    + "or check AlnoMex in Activity Monitor.");
            return;
        }
        // Declining the prompt leaves the dialog unchanged.
        if (!confirm.getAsBoolean()) return;
        // All actions are disabled before the background work starts, so nothing else can finish
        // the dialog meanwhile.
        busy = true;
        retry.setEnabled(false);
        closeOther.setEnabled(false);
        exit.setEnabled(false);
        explanation.setText("Closing the verified AlnoMex copy. Your saved data is not being deleted.");
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                // Runs off the event thread; if verification fails here, recover is never called,
                // thanks to the short-circuit.
                return verified.getAsBoolean() && recover.getAsBoolean();
            }

            @Override
            protected void done() {
                // busy is cleared first, so Exit and Try again work again after a failure.
                busy = false;
                try {
                    // An exception from get() is treated the same as a false result.
                    if (get()) {
                        finish.accept(StartupRecoveryDialog.Action.RETRY);
                        return;
                    }
                } catch (Exception ignored) {
                    // Shown below.
                }
                retry.setEnabled(true);
                exit.setEnabled(true);
                // After a failed attempt, the close button stays disabled and only Try again and
                // Exit are offered.
                closeOther.setEnabled(false);
                explanation.setText("The other copy could not be closed. Save and quit it if you can, "
                        + "or check AlnoMex in Activity Monitor. Then choose Try again. "
                        + "Nothing has been deleted.");
            }
        }.execute();
    }
}
