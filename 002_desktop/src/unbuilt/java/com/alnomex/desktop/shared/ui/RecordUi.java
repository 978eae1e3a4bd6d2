/*
 * Helpers that build record inspection views in the shared style: cards, status badges, heading
 * and value pairs, form fields, window sizing and link opening. statusColor maps a status word to
 * a theme colour, and badge picks its background by matching that colour against the status
 * colours. Dialog assembles a heading, a scrollable body, a status message with a loading
 * indicator, and footer actions. While the dialog is busy, the Cancel button is disabled and close
 * does nothing, which covers Escape, window closing and Cancel.
 */
package com.alnomex.desktop.shared.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.net.URI;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Supporting sales/dining inspection surfaces kept within the shared workspace style. */
public final class RecordUi {
  /**
   * Three shared colours, read from theme tokens once when the class loads.
   */
  public static final Color CANVAS = Theme.color(ColorToken.RECORD_CANVAS),
      EDGE = Theme.color(ColorToken.RECORD_EDGE),
      SECONDARY = Theme.color(ColorToken.RECORD_TEXT_SECONDARY);

  /** Selectable text area that stays scrolled to its start when its text changes. */
  public static JTextArea copy(final String text, final int size, final Color color) {
    final var value = WorkspaceUi.copy(text, size, color);
    ((javax.swing.text.DefaultCaret) value.getCaret())
        .setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
    // With the caret policy set to NEVER_UPDATE, later text changes do not move the caret, so the
    // view stays at offset 0.
    value.setCaretPosition(0);
    return value;
  }

  /** Sets the button text, re-measures its width and keeps its height at 46. */
  public static void buttonText(final JButton button, final String text) {
    button.setText(text);
    // Clearing the fixed size makes the next getPreferredSize measure the new text; otherwise it
    // would return the old width.
    button.setPreferredSize(null);
    button.setPreferredSize(new Dimension(button.getPreferredSize().width, 46));
  }

  public static JPanel card(final int padding) {
    final var panel = new Theme.Rounded(ColorToken.CARD, ColorToken.RECORD_EDGE, 20);
    panel.setLayout(new BorderLayout(12, 12));
    panel.setBorder(Theme.pad(padding, padding));
    return panel;
  }

  public static JLabel badge(final String text, final Color color) {
    final var label = Theme.label(text, 11, color, true);
    label.setOpaque(true);
    label.setBackground(badgeBackground(color));
    label.setBorder(Theme.pad(5, 9));
    return label;
  }

  public static Color statusColor(final String status) {
    // Matching ignores case, so "paid" gives green. Any unknown word gives blue, and a null status
    // throws NullPointerException.
    return switch (status.toUpperCase()) {
      case "DELIVERED", "PAID", "CONFIRMED", "SUCCESS", "SUCCESSFUL" -> Theme.GREEN;
      case "CANCELLED", "DELETED", "VOIDED", "FAILED", "RETURNED" -> Theme.color(ColorToken.DANGER);
      case "OUTSTANDING", "PROCESSING", "PENDING" -> Theme.color(ColorToken.WARNING);
      default -> Theme.BLUE;
    };
  }

  /**
   * Any colour that matches none of these, Theme.BLUE included, gets the info background.
   */
  private static Color badgeBackground(final Color foreground) {
    // Matches the foreground by identity against the theme's status colours.
    if (foreground == Theme.GREEN || foreground == Theme.color(ColorToken.SUCCESS))
      return Theme.color(ColorToken.SUCCESS_BACKGROUND);
    if (foreground == Theme.color(ColorToken.DANGER))
      return Theme.color(ColorToken.DANGER_BACKGROUND);
    if (foreground == Theme.color(ColorToken.WARNING))
      return Theme.color(ColorToken.WARNING_BACKGROUND);
    return Theme.color(ColorToken.INFO_BACKGROUND);
  }

  public static JPanel pair(final String heading, final String value) {
    final var p = Theme.column();
    Theme.add(p, Theme.label(heading, 11, SECONDARY, false));
    Theme.gap(p, 5);
    final var text = copy(value, 14, Theme.INK);
    Theme.add(p, text);
    return p;
  }

  public static void field(final JPanel form, final String label, final JComponent input) {
    Theme.add(form, Theme.label(label, 12, Theme.INK, true));
    Theme.gap(form, 7);
    // Inputs get a fixed 44-pixel height and a 360-pixel preferred width. The unbounded maximum
    // width lets box layouts stretch them across the form.
    input.setPreferredSize(new Dimension(360, 44));
    input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    Theme.add(form, input);
    Theme.gap(form, 15);
  }

  /**
   * Limits the window size to the usable screen area around the owner and centres it there.
   */
  public static void fit(
      final java.awt.Window window, final java.awt.Component owner, final int width, final int height) {
    final var anchor = DialogPlacement.anchor(owner);
    // Without an anchor, the default screen's configuration is used.
    final var configuration =
        anchor == null
            ? GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration()
            : anchor.getGraphicsConfiguration();
    final var usable = ScreenBounds.usable(configuration);
    // A 24-pixel margin is kept inside the usable area. Asking for 500×900 on a usable 1280×800
    // gives 500×776.
    window.setSize(Math.min(width, usable.width - 24), Math.min(height, usable.height - 24));
    DialogPlacement.center(window, owner);
  }

  /** Opens the link in the default browser in the background and reports the link on failure. */
  public static void browse(final String url, final Consumer<String> failure) {
    // The failure callback gets only a message containing the link, not the exception; success is
    // ignored.
    WorkspaceUi.background(
        () -> {
          if (Desktop.isDesktopSupported()
              && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(url));
            return true;
          }
          // Throwing here routes a missing browser to the same failure message as a failed browse.
          throw new IllegalStateException("No browser is available");
        },
        opened -> {},
        exception -> failure.accept("Open this link in your browser: " + url));
  }

  /** Application-modal dialog with a heading, scrollable body, status message and footer actions. */
  public static final class Dialog extends JDialog {
    public final JPanel body = Theme.column();
    public final JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    public final JTextArea message = copy("", 12, SECONDARY);
    public final JButton cancel;
    private final JScrollPane bodyScroll;
    private boolean busy;

    public Dialog(
        final java.awt.Component owner,
        final String title,
        final String description,
        final String name) {
      // The owner's window becomes the parent, and application modality blocks every other window
      // until the dialog closes.
      super(SwingUtilities.getWindowAncestor(owner), title, ModalityType.APPLICATION_MODAL);
      setName(name);
      // Closing the window goes through close() instead, so a busy dialog cannot be closed.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      final var root = new JPanel(new BorderLayout(0, 18));
      root.setBackground(Theme.BG);
      root.setBorder(Theme.pad(22, 24));
      final var mode = PosIdentity.context(owner);
      // The owner's mode is copied to the root, so components inside the dialog resolve the same
      // identity through PosIdentity.context.
      if (mode != null) PosIdentity.context(root, mode);
      final var heading = Theme.column();
      // The badge appears beside the title only when the owner has a mode set.
      Theme.add(
          heading, PosIdentity.heading(owner, Theme.label(title, 23, Theme.INK, true)));
      Theme.gap(heading, 8);
      Theme.add(heading, copy(description, 13, SECONDARY));
      root.add(heading, BorderLayout.NORTH);
      // The body sits at the top of a width-tracking panel inside the scroll pane.
      final var holder = new WorkspaceUi.WidthPanel();
      holder.add(body, BorderLayout.NORTH);
      bodyScroll = Theme.scroll(holder);
      root.add(bodyScroll);
      final var bottom = Theme.panel(new BorderLayout(0, 12));
      message.setName(name + "Message");
      // Wrapping the message with beside is what lets busy() show the spinner through
      // LoadingIndicator.setBusy on the message.
      bottom.add(LoadingIndicator.beside(message), BorderLayout.NORTH);
      bottom.add(footer, BorderLayout.SOUTH);
      root.add(bottom, BorderLayout.SOUTH);
      cancel = WorkspaceUi.action("Cancel", name + "Cancel", false, this::close);
      footer.add(cancel);
      setContentPane(root);
      addWindowListener(
          new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(final java.awt.event.WindowEvent event) {
              close();
            }

            @Override
            public void windowOpened(final java.awt.event.WindowEvent event) {
              // Scroll the body back to the top once the dialog has opened.
              SwingUtilities.invokeLater(
                  () -> bodyScroll.getViewport().setViewPosition(new Point()));
            }
          });
      WorkspaceUi.shortcut(root, "ESCAPE", "closeDialog", this::close);
    }

    public void busy(final boolean value) {
      busy = value;
      // setBusy also invalidates any stop callback from an earlier LoadingIndicator.start on this
      // message.
      LoadingIndicator.setBusy(message, value);
      cancel.setEnabled(!value);
    }

    public boolean busy() {
      return busy;
    }

    public void close() {
      // Ignored while busy; otherwise the dialog is disposed.
      if (!busy) dispose();
    }

    public void show(final java.awt.Component owner, final int height) {
      final var parent = SwingUtilities.getWindowAncestor(owner);
      // Width 500. Height is capped at the parent window's height minus 24, and fit then caps it
      // to the screen: 700 requested with a 600-pixel parent gives 576.
      fit(
          this,
          owner,
          500,
          Math.min(height, parent == null ? height : parent.getHeight() - 24));
      setVisible(true);
    }
  }
}
