/*
 * Shows a dialog that collects a cloud owner email, a cloud password and a local owner password,
 * then runs the given Repair off the UI thread. The confirm button is enabled only while no
 * request is running and all three fields are enabled and non-empty; this is rechecked on every
 * document change. Submitting copies the passwords, clears the fields, disables the form and
 * passes the copies to WorkspaceUi.background, which zeroes them whatever the outcome. On success
 * the dialog is disposed and accepted runs; on failure the form comes back with an error message,
 * and both passwords must be typed again.
 */
package com.alnomex.desktop.features.backup.ui;

import static com.alnomex.desktop.features.backup.ui.BackupPresentation.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class BackupCloudReconnectDialog {
  private BackupCloudReconnectDialog() {}

  public static void show(
      Component parent, String initialEmail, Repair repair, Runnable accepted) {
    var dialog = new RecordUi.Dialog(
        parent,
        ui("reconnectTitle"),
        ui("reconnectDescription"),
        "reconnectBackupCloudDialog");
    Theme.add(
        dialog.body,
        LocalizedText.copy(
            ui("reconnectDataUnchanged"),
            12,
            Theme.color(ColorToken.TEXT_MUTED),
            false));
    Theme.gap(dialog.body, 14);

    // A null initial email becomes an empty field, and a given one is trimmed.
    var email = new JTextField(initialEmail == null ? "" : initialEmail.trim());
    email.setName("reconnectCloudOwnerEmail");
    email.setFont(Theme.font(14, false));
    var cloudPassword = new JPasswordField();
    cloudPassword.setName("reconnectCloudPassword");
    cloudPassword.setFont(Theme.font(14, false));
    var localPassword = new JPasswordField();
    localPassword.setName("reconnectLocalOwnerPassword");
    localPassword.setFont(Theme.font(14, false));
    RecordUi.field(dialog.body, ui("cloudOwnerEmail"), email);
    RecordUi.field(dialog.body, ui("cloudPassword"), cloudPassword);
    RecordUi.field(dialog.body, ui("localOwnerPassword"), localPassword);

    // The failure callback needs the button that this very call creates, so a one-element array
    // holds it. It is filled before the dialog is shown, so no click can find it empty.
    JButton[] submitReference = new JButton[1];
    var submit =
        LocalizedText.action(
            ui("reconnectAction"),
            "reconnectBackupCloudConfirm",
            true,
            () -> {
              // Guards against a second submit, for example Enter on the default button while
              // busy, and against incomplete input.
              if (dialog.busy() || !ready(email, cloudPassword, localPassword)) return;
              var emailValue = email.getText().trim();
              // getPassword returns fresh copies. The fields are then cleared, so the form holds
              // no password while the request runs.
              var cloudValue = cloudPassword.getPassword();
              var localValue = localPassword.getPassword();
              cloudPassword.setText("");
              localPassword.setText("");
              // Marking the dialog busy keeps update() from re-enabling the button, and disabling
              // the body makes ready() false until failure restores it.
              dialog.busy(true);
              setEnabled(dialog.body, false);
              submitState(dialog, false);
              LocalizedText.text(dialog.message, ui("reconnecting"));
              WorkspaceUi.background(
                  () -> {
                    try {
                      repair.reconnect(emailValue, cloudValue, localValue);
                      return Boolean.TRUE;
                    } finally {
                      Arrays.fill(cloudValue, '\0');
                      Arrays.fill(localValue, '\0');
                    }
                  },
                  ignored -> {
                    dialog.busy(false);
                    dialog.dispose();
                    accepted.run();
                  },
                  ignored -> {
                    dialog.busy(false);
                    setEnabled(dialog.body, true);
                    submitState(dialog, true);
                    LocalizedText.text(dialog.message, ui("reconnectFailed"));
                    // The password fields were emptied on submit, so this normally leaves the
                    // button disabled until both passwords are typed again.
                    submitReference[0].setEnabled(
                        ready(email, cloudPassword, localPassword));
                    // The failure message changes the content size, so the dialog is packed and
                    // fitted again.
                    fit(dialog, parent);
                  });
            });
    submitReference[0] = submit;
    dialog.footer.add(submit);

    Runnable update =
        () ->
            submit.setEnabled(
                !dialog.busy() && ready(email, cloudPassword, localPassword));
    var updater = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent event) {
        update.run();
      }

      @Override
      public void removeUpdate(DocumentEvent event) {
        update.run();
      }

      @Override
      public void changedUpdate(DocumentEvent event) {
        update.run();
      }
    };
    email.getDocument().addDocumentListener(updater);
    cloudPassword.getDocument().addDocumentListener(updater);
    localPassword.getDocument().addDocumentListener(updater);
    // Sets the initial state. With a prefilled email but empty passwords, the button starts
    // disabled.
    update.run();

    // Enter activates submit; the guard at its start still blocks incomplete or repeated attempts.
    dialog.getRootPane().setDefaultButton(submit);
    fit(dialog, parent);
    email.requestFocusInWindow();
    dialog.setVisible(true);
  }

  static boolean ready(
      JTextField email, JPasswordField cloudPassword, JPasswordField localPassword) {
    return email.isEnabled() && cloudPassword.isEnabled() && localPassword.isEnabled()
        && !email.getText().trim().isEmpty() && hasPassword(cloudPassword)
        && hasPassword(localPassword);
  }

  /**
   * getPassword returns a copy, and that copy is zeroed even though only its length was needed.
   */
  private static boolean hasPassword(JPasswordField field) {
    var value = field.getPassword();
    try {
      return value.length > 0;
    } finally {
      Arrays.fill(value, '\0');
    }
  }

  /**
   * Only footer buttons named reconnectBackupCloudConfirm are changed; other footer buttons keep
   * their state.
   */
  private static void submitState(RecordUi.Dialog dialog, boolean enabled) {
    for (var component : dialog.footer.getComponents()) {
      if (component instanceof JButton button
          && "reconnectBackupCloudConfirm".equals(button.getName())) {
        button.setEnabled(enabled);
      }
    }
  }

  /**
   * Recurses through every nested container, so each label and field follows the enabled flag.
   */
  private static void setEnabled(Component component, boolean enabled) {
    component.setEnabled(enabled);
    if (component instanceof Container container) {
      for (var child : container.getComponents()) setEnabled(child, enabled);
    }
  }

  /**
   * Clamps the packed size to 520–600 wide and 380–580 high. A preferred size of 700x300, for
   * example, becomes 600x380.
   */
  private static void fit(RecordUi.Dialog dialog, Component parent) {
    dialog.pack();
    var preferred = dialog.getPreferredSize();
    RecordUi.fit(
        dialog,
        parent,
        Math.max(520, Math.min(600, preferred.width)),
        Math.max(380, Math.min(580, preferred.height)));
    dialog.validate();
  }

  @FunctionalInterface
  public interface Repair {
    void reconnect(String email, char[] cloudPassword, char[] localPassword) throws Exception;
  }
}
