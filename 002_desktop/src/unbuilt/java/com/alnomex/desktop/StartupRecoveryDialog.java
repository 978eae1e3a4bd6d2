/*
 * Shows a modal dialog when another running copy of the app is found, and returns the user's
 * choice to retry, exit or restart Windows. On macOS the work goes to MacStartupRecoveryDialog.
 * The recover button runs the process recovery on a SwingWorker, off the event thread, and turns
 * into a retry when recovery succeeds. Because the dialog is application modal, show blocks until
 * it is disposed and then returns the choice.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

final class StartupRecoveryDialog {
    enum Action { RETRY, EXIT, RESTART_WINDOWS }
    private StartupRecoveryDialog() {}
    static Action show(Window owner, DesktopInstance.AlreadyRunningException problem) {
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac"))
            return MacStartupRecoveryDialog.show(owner, problem);
        // A one-element array lets the listeners set the result. It starts at EXIT, so closing the
        // window returns EXIT.
        Action[] result = {Action.EXIT};
        JDialog dialog = new JDialog(owner, Branding.NAME + " · startup recovery", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel root = new JPanel(new BorderLayout(0, 18)); root.setBackground(Theme.BG); root.setBorder(Theme.pad(24, 28));
        JPanel copy = Theme.column(); Theme.add(copy, Theme.label("AlnoMex is already running", 21, Theme.INK, true)); Theme.gap(copy, 8);
        JTextArea explanation = new JTextArea("The app window may be hidden, or Windows may still be holding the previous session. "
                + "Your saved sales and printer settings are safe.\n\nFirst check the taskbar and Alt+Tab. If no AlnoMex window appears, "
                + "you can close the verified AlnoMex process below, then try again.");
        explanation.setFont(Theme.font(13, false)); explanation.setForeground(Theme.MUTED); explanation.setOpaque(false);
        explanation.setLineWrap(true); explanation.setWrapStyleWord(true); explanation.setEditable(false); explanation.setBorder(null);
        explanation.setMaximumSize(new Dimension(600, 120)); Theme.add(copy, explanation); Theme.gap(copy, 10);
        JLabel ownerText = Theme.label(problem.ownerSummary(), 11, Theme.MUTED, false); ownerText.setToolTipText(problem.ownerSummary());
        Theme.add(copy, ownerText); root.add(copy, BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); actions.setOpaque(false);
        JButton retry = Theme.button("Try again", false), recover = Theme.button(problem.canRecoverProcess() ? "Close hidden copy & retry" : "Close", true);
        // The recover button is hidden when the process cannot be recovered, so its "Close" label
        // is never shown.
        JButton restart = Theme.button("Restart Windows", false), exit = Theme.button("Exit", false); recover.setVisible(problem.canRecoverProcess());
        retry.addActionListener(e -> { result[0] = Action.RETRY; dialog.dispose(); });
        recover.addActionListener(e -> {
            // All buttons are disabled while recovery runs, so no other choice can close the
            // dialog meanwhile.
            recover.setEnabled(false); retry.setEnabled(false); restart.setEnabled(false); exit.setEnabled(false); recover.setText("Closing…");
            explanation.setText("Closing the verified AlnoMex process safely. Your saved data is not being deleted.");
            new SwingWorker<Boolean, Void>() { protected Boolean doInBackground() { return problem.recoverProcess(); }
                // A true result means retry. A false result or an exception from get falls
                // through, re-enables every button except recover, and shows the manual steps.
                protected void done() { try { if (get()) { result[0] = Action.RETRY; dialog.dispose(); return; } } catch (Exception ignored) {}
                    recover.setEnabled(false); retry.setEnabled(true); restart.setEnabled(true); exit.setEnabled(true); retry.setText("Try again now");
                    explanation.setText("Windows did not allow the verified process to close. Open Task Manager and end the AlnoMex Java process, or restart Windows, then try again."); }
            }.execute();
        });
        restart.addActionListener(e -> {
            // Answering anything other than Yes leaves the dialog open.
            if (JOptionPane.showConfirmDialog(dialog, "Restart Windows in 30 seconds? Save other work first.", Branding.NAME, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
            // shutdown.exe is asked to restart after 30 seconds with a comment. The result is set
            // only if the process starts.
            try { new ProcessBuilder("shutdown.exe", "/r", "/t", "30", "/c", "AlnoMex startup recovery").start();
                result[0] = Action.RESTART_WINDOWS; dialog.dispose(); }
            catch (IOException ex) { JOptionPane.showMessageDialog(dialog, "Windows could not schedule the restart. Use Start → Power → Restart.", Branding.NAME, JOptionPane.INFORMATION_MESSAGE); }
        });
        exit.addActionListener(e -> { result[0] = Action.EXIT; dialog.dispose(); });
        actions.add(restart); actions.add(retry); actions.add(recover); actions.add(exit); root.add(actions, BorderLayout.SOUTH);
        // The minimum size is applied after pack, so the dialog is at least 650 by 300.
        dialog.setContentPane(root); dialog.setResizable(false); dialog.pack(); dialog.setMinimumSize(new Dimension(650, 300));
        // setVisible blocks here because the dialog is modal, and result[0] is read after a
        // listener or the close button disposes it.
        DialogPlacement.center(dialog, owner); dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); dialog.setVisible(true); return result[0];
    }
}
