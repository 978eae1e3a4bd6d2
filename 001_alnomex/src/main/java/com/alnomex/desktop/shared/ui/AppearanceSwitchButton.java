/*
 * A FlatLaf-styled button that flips the application between the light and dark appearance held by
 * Theme and labels itself with the mode a click would switch to. The constructor sets ready and
 * then calls updateUI, which restyles the button from the current Theme tokens and ends in
 * refresh. refresh sets the label, tooltip, accessible name and preferred size. A click runs
 * switchAppearance, which asks Theme for the opposite appearance; if that throws IOException, it
 * resyncs the label and shows a warning.
 */
package com.alnomex.desktop.shared.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Global control that toggles between the light and dark appearance. */
public final class AppearanceSwitchButton extends JButton {
  // Stays false while the JButton constructor calls updateUI().
  private boolean ready;

  public AppearanceSwitchButton() {
    super();
    ready = true;
    setName("globalAppearanceSwitch");
    setMargin(new Insets(7, 12, 7, 12));
    putClientProperty("JButton.buttonType", "roundRect");
    putClientProperty("JButton.minimumWidth", 0);
    // The font and colours that updateUI() skipped during super() are applied now.
    updateUI();
    addActionListener(event -> switchAppearance());
    LocalizedText.bind(this, "appearanceLanguage", this::refresh);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // Swing calls updateUI again on later look-and-feel changes, so this block reruns each time
    // and re-reads the palette tokens.
    if (!ready) return;
    setFont(Theme.font(12, true));
    putClientProperty(
        "FlatLaf.style",
        "background: "
            + Theme.style(ColorToken.ACTION_SECONDARY)
            + "; foreground: "
            + Theme.style(ColorToken.ACTION_ON_SECONDARY)
            + "; hoverBackground: "
            + Theme.style(ColorToken.ACTION_SECONDARY_HOVER)
            + "; pressedBackground: "
            + Theme.style(ColorToken.ACTION_SECONDARY_PRESSED)
            + "; focusedBorderColor: "
            + Theme.style(ColorToken.BORDER_FOCUS));
    refresh();
  }

  private void switchAppearance() {
    // Any appearance other than DARK, e.g. LIGHT, targets DARK; only DARK targets LIGHT.
    Appearance target = Theme.appearance() == Appearance.DARK
        ? Appearance.LIGHT
        : Appearance.DARK;
    try {
      Theme.switchTo(target);
    } catch (IOException failure) {
      // Re-reads Theme.appearance() so the label matches whatever state Theme holds after the
      // failure.
      refresh();
      // Lowercasing uses Locale.ROOT so the mac test does not depend on the default locale; a
      // missing os.name falls back to "" and so to the other message.
      JOptionPane.showMessageDialog(
          SwingUtilities.getWindowAncestor(this),
          System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")
              ? Messages.text("shared.ui.appearanceSwitchButton.theAppearanceChangedButYourChoiceCouldNotBeSaved")
              : Messages.text("shared.ui.appearanceSwitchButton.theAppearanceChangedButWindowsCouldNotSaveThatChoice"),
          Messages.text("shared.ui.appearanceSwitchButton.appearancePreference"),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  private void refresh() {
    boolean dark = Theme.appearance() == Appearance.DARK;
    // The label names the target: while dark, it shows the light-mode text.
    setText(
        dark
            ? Messages.text("shared.ui.appearanceSwitchButton.lightMode")
            : Messages.text("shared.ui.appearanceSwitchButton.darkMode"));
    String description =
        dark
            ? Messages.text("shared.ui.appearanceSwitchButton.switchToTheAlnomexLightAppearance")
            : Messages.text("shared.ui.appearanceSwitchButton.switchToTheAlnomexDarkAppearance");
    setToolTipText(description);
    getAccessibleContext().setAccessibleName(description);
    // The width is the widest of both labels in English and French plus the insets plus 8, never
    // under 104, so the button keeps one size across toggles and between those languages. For
    // example, a 90-pixel label with insets of 13 each gives 90+26+8=124.
    int width = 104;
    Insets insets = getInsets();
    for (Locale locale : new Locale[] {Locale.ENGLISH, Locale.FRENCH}) {
      for (String key :
          new String[] {"shared.ui.appearanceSwitchButton.lightMode", "shared.ui.appearanceSwitchButton.darkMode"}) {
        width =
            Math.max(
                width,
                getFontMetrics(getFont()).stringWidth(Messages.text(locale, key))
                    + insets.left
                    + insets.right
                    + 8);
      }
    }
    // The height stays 44 whatever the font.
    setPreferredSize(new Dimension(width, 44));
  }
}
