package com.alnomex.desktop.shared.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Builders for operational lists and modal details that share the customer/order visual language. */
public final class RecordUi {
/** Selectable text area whose caret never scrolls it. */
public static javax.swing.JTextArea copy(String text, int size, Color color) {
// NEVER_UPDATE stops text changes from moving the caret, so the area cannot scroll an enclosing
// scroll pane.
var area = WorkspaceUi.copy(text, size, color);
((javax.swing.text.DefaultCaret) area.getCaret())
.setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
area.setCaretPosition(0);
return area;
}

/** Applies an action while keeping command heights stable as pending labels grow or shrink. */
public static void buttonText(javax.swing.JButton button, String text) {
button.setText(text);
// Clearing the preferred size lets the width be recomputed from the new text. Only the height is
// then pinned at 46.
button.setPreferredSize(null);
button.setPreferredSize(
    new java.awt.Dimension(button.getPreferredSize().width, 46));
}

public static final Color CANVAS = Theme.color(ColorToken.RECORD_CANVAS);
public static final Color EDGE = Theme.color(ColorToken.RECORD_EDGE);
public static final Color SECONDARY = Theme.color(ColorToken.RECORD_TEXT_SECONDARY);

/** Creates a rounded record card with the record edge color. */
public static JPanel card(int padding) {
var p = new Theme.Rounded(ColorToken.CARD, ColorToken.RECORD_EDGE, 20);
p.setLayout(new BorderLayout(12, 12));
p.setBorder(Theme.pad(padding, padding));
return p;
}

/** Creates the operational status badge used across lists and details. */
public static JLabel badge(String text, Color color) {
var label = Theme.label(text, 11, color, true);
label.setOpaque(true);
label.setBackground(badgeBackground(color));
label.setBorder(Theme.pad(5, 9));
return label;
}

/** Maps operational status text to the shared semantic amount/status color palette. */
public static Color statusColor(String status) {
// Matching is case-insensitive. A null status throws, and any unlisted status falls back to blue.
var value = status.toUpperCase();
return switch (value) {
case "PAID", "DELIVERED", "SUCCESSFUL", "SUCCESS", "CONFIRMED" -> Theme.GREEN;
case "OUTSTANDING", "PENDING", "PROCESSING" -> Theme.color(ColorToken.WARNING);
case "CANCELLED", "RETURNED", "DELETED", "FAILED", "VOIDED" -> Theme.color(ColorToken.DANGER);
default -> Theme.BLUE;
};
}

/** Derives a stable tinted badge surface from the supplied semantic color. */
private static Color badgeBackground(Color foreground) {
// Colors are compared by identity, so a value-equal color that is a different instance gets the
// info background.
if (foreground == Theme.GREEN || foreground == Theme.color(ColorToken.SUCCESS)) {
  return Theme.color(ColorToken.SUCCESS_BACKGROUND);
}
if (foreground == Theme.color(ColorToken.DANGER)) {
  return Theme.color(ColorToken.DANGER_BACKGROUND);
}
if (foreground == Theme.color(ColorToken.WARNING)) {
  return Theme.color(ColorToken.WARNING_BACKGROUND);
}
return Theme.color(ColorToken.INFO_BACKGROUND);
}

/** Creates a small heading/value pair for dense detail dialogs. */
public static JPanel pair(String heading, String value) {
var p = Theme.column();
Theme.add(p, Theme.label(heading, 11, SECONDARY, false));
Theme.gap(p, 5);
var text = copy(value, 14, Theme.INK);
Theme.add(p, text);
return p;
}

/** Adds one labelled field with a fixed 44-pixel control height. */
public static void field(JPanel form, String label, JComponent input) {
field(form, UiText.literal(label), input);
}

/** Adds one label-key-backed field with a fixed 44-pixel control height. */
public static void field(JPanel form, UiText label, JComponent input) {
Theme.add(
    form,
    LocalizedText.text(Theme.label("", 12, Theme.INK, true), label));
Theme.gap(form, 7);
// Preferred width is 360. The maximum keeps 44 px height while letting the width stretch.
input.setPreferredSize(new Dimension(360, 44));
input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
Theme.add(form, input);
Theme.gap(form, 15);
}

/** Sizes a window within the usable screen area and centers it on its owner. */
public static void fit(Window window, Component owner, int maximumWidth, int maximumHeight) {
var anchor = DialogPlacement.anchor(owner);
// With no anchor window the default screen's configuration is used.
GraphicsConfiguration configuration =
    anchor == null
        ? GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice()
            .getDefaultConfiguration()
        : anchor.getGraphicsConfiguration();
var usable = ScreenBounds.usable(configuration);
// Leaves a 24 px margin. Example: a 1366x728 usable area with a 500x900 limit gives 500x704.
window.setSize(
    Math.min(maximumWidth, usable.width - 24), Math.min(maximumHeight, usable.height - 24));
DialogPlacement.center(window, owner);
}

/** Opens a link in the desktop browser in the background, reporting the full URL on failure. */
public static void browse(String url, Consumer<UiText> failure) {
WorkspaceUi.background(
    () -> {
      // Runs off the UI thread. Lack of browser support is thrown so both it and browse errors
      // reach the failure callback.
      if (Desktop.isDesktopSupported()
          && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI.create(url));
        return true;
      }
      throw new IllegalStateException(UiText.key("shared.ui.recordUi.noBrowserIsAvailable").render());
    },
    ok -> {},
    ex ->
        failure.accept(
            UiText.key("shared.ui.recordUi.openThisLinkInYourBrowser", java.util.Map.of("value1", url))));
}

/** Scrollable modal shell with a heading and footer around a form body. */
public static final class Dialog extends JDialog {
  public final JPanel body = Theme.column();
  public final JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
  public final JTextArea message = RecordUi.copy("", 12, RecordUi.SECONDARY);
  public final JButton cancel;
  private final JScrollPane bodyScroll;
  private final JPanel heading;
  private boolean busy;
  private BooleanSupplier closeAllowed = () -> true;

  public Dialog(Component owner, String title, String description, String name) {
    // A null window ancestor leaves the dialog ownerless. APPLICATION_MODAL blocks input to all
    // other application windows.
    super(SwingUtilities.getWindowAncestor(owner), title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    setName(name);
    // Window-close requests are routed through close() so the busy flag and guard apply.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    var root = new JPanel(new BorderLayout(0, 18));
    root.setBackground(Theme.BG);
    root.setBorder(Theme.pad(22, 24));
    var mode = PosIdentity.context(owner);
    // The dialog root is not under the owner's hierarchy, so the POS mode is copied onto it for
    // controls inside the dialog.
    if (mode != null) PosIdentity.context(root, mode);
    heading = Theme.column();
    Theme.add(heading, PosIdentity.heading(owner, Theme.label(title, 23, Theme.INK, true)));
    Theme.gap(heading, 8);
    Theme.add(heading, RecordUi.copy(description, 13, RecordUi.SECONDARY));
    root.add(heading, BorderLayout.NORTH);

    // Keep the body at the top of the scrollable area.
    var holder = new WorkspaceUi.WidthPanel();
    holder.add(body, BorderLayout.NORTH);
    bodyScroll = Theme.scroll(holder);
    root.add(bodyScroll, BorderLayout.CENTER);

    var bottom = Theme.panel(new BorderLayout(0, 12));
    message.setName(name + "Message");
    bottom.add(LoadingIndicator.beside(message), BorderLayout.NORTH);
    bottom.add(footer, BorderLayout.SOUTH);
    root.add(bottom, BorderLayout.SOUTH);
    cancel = WorkspaceUi.action("Cancel", name + "Cancel", false, this::close);
    footer.add(cancel);
    setContentPane(root);
    addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            close();
          }

          @Override
          public void windowOpened(WindowEvent e) {
            // Deferred until after the first layout so the body starts scrolled to the top.
            SwingUtilities.invokeLater(
                () -> bodyScroll.getViewport().setViewPosition(new java.awt.Point()));
          }
        });
    WorkspaceUi.shortcut(root, "ESCAPE", "closeDialog", this::close);
  }

  public Dialog(Component owner, UiText title, UiText description, String name) {
    this(owner, title.render(), description.render(), name);
    // Replaces the literal heading built by the delegated constructor with components that follow
    // the UiText values.
    heading.removeAll();
    Theme.add(
        heading,
        PosIdentity.heading(
            owner,
            LocalizedText.wrappedLabel(
                title, 23, Theme.INK, true)));
    Theme.gap(heading, 8);
    var copy = LocalizedText.copy(description, 13, SECONDARY, false);
    // Gives the description the same non-scrolling caret that copy() installs.
    var caret = new javax.swing.text.DefaultCaret();
    caret.setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
    copy.setCaret(caret);
    Theme.add(heading, copy);
    bodyScroll.setBorder(BorderFactory.createEmptyBorder());
    LocalizedText.bind(
        cancel,
        "text",
        () -> buttonText(cancel, UiText.key("shared.ui.recordUi.cancel").render()));
    LocalizedText.bind(heading, "dialogTitle", () -> setTitle(title.render()));
  }

  public void busy(boolean value) {
    busy = value;
    LoadingIndicator.setBusy(message, value);
    // Disabling Cancel mirrors close(), which also refuses while busy.
    cancel.setEnabled(!value);
  }

  public boolean busy() {
    return busy;
  }

  /** Installs the guard consulted by the close button and Escape. */
  public void closeAllowed(BooleanSupplier guard) {
    // A null guard is rejected immediately rather than failing at close time.
    closeAllowed = java.util.Objects.requireNonNull(guard);
  }

  /** Closes an idle modal and deliberately leaves an active workflow open. */
  public void close() {
    // The guard is consulted only when not busy.
    if (!busy && closeAllowed.getAsBoolean()) {
      dispose();
    }
  }

  /** Opens the dialog after sizing it against the owner's desktop work area. */
  public void show(Component owner, int preferredHeight) {
    var parent = SwingUtilities.getWindowAncestor(owner);
    // Width is capped at 500. Height is capped at the parent height minus 24, e.g. preferred 700
    // in a 600 px window gives 576.
    RecordUi.fit(
        this,
        owner,
        500,
        Math.min(preferredHeight, parent == null ? preferredHeight : parent.getHeight() - 24));
    setVisible(true);
  }
}
}
