/*
 * Builds a close-app prompt and returns whether the user chose to close. The cancel button is
 * relabeled Keep working, given secondary action colors for its default-button look, made the
 * Enter default, and focused once the window opens. Only the Close app action sets the result, and
 * it then disposes the dialog.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Close-app prompt whose default button keeps the app open. */
final class CloseAppDialog {
    static boolean confirm(JComponent owner) {
        var dialog = new RecordUi.Dialog(owner, "Close AlnoMex?",
                "Finished for now? You can open the app again whenever you're ready.", "closeAppDialog");
        var note = Theme.panel(new BorderLayout(14, 0));
        note.setBorder(Theme.pad(14, 16));
        note.setOpaque(true);
        note.setBackground(Theme.PALE);
        note.add(new JLabel(new Theme.Glyph("bag", 28, Theme.BLUE)), BorderLayout.WEST);
        note.add(RecordUi.copy("We'll check for unfinished work before closing.", 14, Theme.INK));
        Theme.add(dialog.body, note);
        RecordUi.buttonText(dialog.cancel, "Keep working");
        dialog.cancel.setName("closeAppCancel");
        // Appends default-button colors to the button's existing FlatLaf style text, so the
        // default cancel button keeps secondary colors in its normal, focused and hover states.
        dialog.cancel.putClientProperty("FlatLaf.style", dialog.cancel.getClientProperty("FlatLaf.style")
                + "; default.foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.background: " + Theme.style(ColorToken.ACTION_SECONDARY)
                + "; default.focusedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.focusedBackground: " + Theme.style(ColorToken.SELECTION)
                + "; default.hoverForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.hoverBackground: " + Theme.style(ColorToken.SELECTION));
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent event) {
                // Deferring the focus request until after the open event lets it settle on Keep
                // working.
                SwingUtilities.invokeLater(dialog.cancel::requestFocusInWindow);
            }
        });
        // A one-element array lets the action lambda record the result. It stays false when the
        // dialog is closed in any other way.
        boolean[] confirmed = {false};
        var close = WorkspaceUi.action("Close app", "closeAppConfirm", true, () -> {
            confirmed[0] = true;
            dialog.dispose();
        });
        dialog.footer.add(close);
        // Pressing Enter triggers Keep working, not Close app.
        dialog.getRootPane().setDefaultButton(dialog.cancel);
        dialog.show(owner, 340);
        return confirmed[0];
    }

    private CloseAppDialog() {
    }
}
