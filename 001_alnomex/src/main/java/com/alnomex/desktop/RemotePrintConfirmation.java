/*
 * Shows a modal warning with a keep-pending button and a queue-checked button, and returns true
 * only when the second is pressed. The keep button is the default and takes focus first. The
 * callback registered with LocalizedText.bind re-renders the title, resizes the buttons for their
 * new text, and recenters the dialog while it is showing.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Asks the user whether a pending remote print may be cleared after the
 * print queue has been checked.
 */
public final class RemotePrintConfirmation {
  /**
   * Wraps plain strings as literal UiText and delegates to the overload below.
   */
  public static boolean acknowledge(Component owner, String title, String message) {
    return acknowledge(owner, UiText.literal(title), UiText.literal(message));
  }

  public static boolean acknowledge(Component owner, UiText title, UiText message) {
    JTextArea copy = LocalizedText.copy(message, 13, Theme.INK, false);
    copy.setColumns(44);
    copy.setRows(6);
    // The actions passed here do nothing; the listeners added below record the choice on the pane
    // instead.
    JButton keep = LocalizedText.action(ui("keepPending"), "keepPendingPrint",
      false, () -> {});
    JButton cleared = LocalizedText.action(ui("iVeCheckedTheQueue"),
      "confirmPrintQueueChecked", true, () -> {});
    JOptionPane pane = new JOptionPane(copy, JOptionPane.WARNING_MESSAGE,
      JOptionPane.DEFAULT_OPTION, null, new Object[] {keep, cleared}, keep);
    // The pane value holds the index of the chosen button.
    keep.addActionListener(e -> pane.setValue(0));
    cleared.addActionListener(e -> pane.setValue(1));
    // A dialog from JOptionPane.createDialog is modal, so setVisible below blocks until a button
    // is pressed or the window is closed.
    JDialog dialog = pane.createDialog(owner, title.render());
    dialog.getRootPane().setDefaultButton(keep);
    LocalizedText.bind(pane, "dialog-title", () -> {
      dialog.setTitle(title.render());
      for (JButton button : new JButton[] {keep, cleared}) {
        // Clearing the preferred size lets the button measure its current text; its height is then
        // kept at least 44.
        button.setPreferredSize(null);
        Dimension measured = button.getPreferredSize();
        button.setPreferredSize(new Dimension(measured.width,
          Math.max(44, measured.height)));
      }
      // Repacking is deferred and skipped if the dialog is no longer showing.
      SwingUtilities.invokeLater(() -> {
        if (dialog.isShowing()) {
          dialog.pack();
          DialogPlacement.center(dialog, owner);
        }
      });
    });
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
    SwingUtilities.invokeLater(keep::requestFocusInWindow);
    dialog.setVisible(true);
    Object value = pane.getValue();
    dialog.dispose();
    // Closing the window leaves the value unset rather than 1, so only the queue-checked button
    // returns true.
    return Integer.valueOf(1).equals(value);
  }

  private static UiText ui(String suffix) {
    return UiText.key("desktop.remotePrintConfirmation." + suffix);
  }
}
