/*
 * Asks the user to confirm closing the app. The title, icon and detail text depend on whether this
 * computer hosts an active store server. The "keep working" button is made the default and
 * receives focus, so pressing Enter keeps the app open; only the close button sets the result. The
 * dialog's height is recomputed from its parts whenever the language changes, capped by the owner
 * window's height. The result is read after show returns.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/** Confirms closing the app, noting when this computer's store server stops with it. */
final class CloseAppDialog {
    /** Returns whether the user chose to close the app. */
    static boolean confirm(JComponent owner) {
        // Checked once per dialog; the line, icon and detail text all follow from this one value.
        boolean ownedServer = WorkstationPlatform.ownedHostActive();
        var dialog = new RecordUi.Dialog(owner, key("closeAlnomex"),
                key(ownedServer
                        ? "closingThisAppAlsoStopsThisComputerSStoreServer"
                        : "finishedForNowYouCanOpenTheAppAgainWhenever"),
                "closeAppDialog");
        JPanel note = Theme.panel(new BorderLayout(14, 0));
        note.setBorder(Theme.pad(14, 16));
        note.setOpaque(true);
        note.setBackground(Theme.PALE);
        note.add(new JLabel(new Theme.Glyph(ownedServer ? "computer" : "bag", 28, Theme.BLUE)), BorderLayout.WEST);
        JTextArea detail = LocalizedText.copy(key(ownedServer
                ? "connectedWorkstationsCanReconnectWhenYouReopenThisApp"
                : "weLlCheckForUnfinishedWorkBeforeClosing"), 14, Theme.INK, false);
        // A NEVER_UPDATE caret keeps the text area from moving its view to the caret when its text
        // changes.
        var caret = new DefaultCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        detail.setCaret(caret);
        note.add(detail);
        Theme.add(dialog.body, note);
        LocalizedText.bind(dialog.cancel, "text", () -> RecordUi.buttonText(dialog.cancel, key("keepWorking").render()));
        dialog.cancel.setName("closeAppCancel");
        // Appends to the existing FlatLaf style; because cancel is the default button, its
        // default-state colors are overridden with the secondary action colors.
        dialog.cancel.putClientProperty("FlatLaf.style",
                dialog.cancel.getClientProperty("FlatLaf.style")
                        + "; default.foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                        + "; default.background: " + Theme.style(ColorToken.ACTION_SECONDARY)
                        + "; default.focusedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                        + "; default.focusedBackground: " + Theme.style(ColorToken.SELECTION)
                        + "; default.hoverForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                        + "; default.hoverBackground: " + Theme.style(ColorToken.SELECTION));
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent event) {
                // Deferred until the open event has finished, so focus lands on the cancel button
                // once the window is showing.
                SwingUtilities.invokeLater(dialog.cancel::requestFocusInWindow);
            }
        });
        // An array so the lambda can set it; it stays false if the dialog closes in any other way.
        boolean[] confirmed = {false};
        JButton close = LocalizedText.action(key("closeApp"), "closeAppConfirm", true, () -> {
            confirmed[0] = true;
            dialog.dispose();
        });
        dialog.footer.add(close);
        dialog.getRootPane().setDefaultButton(dialog.cancel);
        // Hides the container of the dialog's message label, since this dialog shows its text in
        // the note instead.
        dialog.message.getParent().setVisible(false);
        Component anchor = DialogPlacement.anchor(owner);
        dialog.pack();
        // Deferred resize: adds the north, body and south heights, the content insets, two
        // vertical gaps and the window frame (dialog height minus content height), then fits the
        // dialog at width 500.
        LocalizedText.bind(dialog.body, "closeSize", () -> SwingUtilities.invokeLater(() -> {
            // Skips the resize if the dialog has already been disposed.
            if (!dialog.isDisplayable()) return;
            dialog.validate();
            Container root = dialog.getContentPane();
            BorderLayout layout = (BorderLayout) root.getLayout();
            Insets inset = root.getInsets();
            int intended = layout.getLayoutComponent("North").getPreferredSize().height
                    + dialog.body.getPreferredSize().height
                    + layout.getLayoutComponent("South").getPreferredSize().height
                    + inset.top + inset.bottom + 2 * layout.getVgap()
                    + dialog.getHeight() - root.getHeight();
            if (anchor instanceof Window parent) {
                // Keeps the dialog at least 24 pixels shorter than its owner window.
                intended = Math.min(intended, parent.getHeight() - 24);
            }
            RecordUi.fit(dialog, anchor, 500, intended);
        }));
        dialog.show(owner, 340);
        return confirmed[0];
    }

    private static UiText key(String suffix) {
        return UiText.key("desktop.closeAppDialog." + suffix);
    }

    /**
     * Only static use; no instances.
     */
    private CloseAppDialog() {}
}
