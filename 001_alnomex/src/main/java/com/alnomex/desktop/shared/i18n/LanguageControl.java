/*
 * Builds the toolbar button that shows the current language and opens a popup menu for choosing
 * English, French or the device language. The button's text, tooltip and accessible name come from
 * a callback handed to LocalizedText.bind, which reads AppLocale. Picking a menu item disables the
 * button while a SwingWorker saves the choice through AppLocale.select off the event thread. If
 * the save fails, the menu reopens with a warning at its top. label names each preference for the
 * menu items.
 */
package com.alnomex.desktop.shared.i18n;

import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingWorker;

/** One global desktop control for the three supported language preferences. */
public final class LanguageControl {
  private LanguageControl() {}

  public static JButton create() {
    return create(false);
  }

  public static JButton compact() {
    return create(true);
  }

  private static JButton create(boolean compact) {
    var button = Theme.button("", false);
    button.setName("globalLanguageSwitch");
    // The compact form uses a smaller font and a 64-pixel width, and looks flat at rest.
    if (compact) {
      button.setFont(Theme.font(12, false));
      button.setMargin(new Insets(7, 10, 7, 10));
      button.setDefaultCapable(false);
      // The compact switch stays quiet; its fill shows only on hover, press or focus,
      // and its border only while focused.
      button.setPreferredSize(new Dimension(64, 44));
      // Recomputes fill and border from the model's rollover and pressed states and from focus; a
      // disabled button is never filled.
      Runnable emphasis =
          () -> {
            button.setContentAreaFilled(
                button.isEnabled()
                    && (button.getModel().isRollover()
                        || button.getModel().isPressed()
                        || button.hasFocus()));
            button.setBorderPainted(button.hasFocus());
          };
      // Model changes fire on rollover and press and focus changes reach the focus listener, while
      // the first direct run sets the resting look.
      button.getModel().addChangeListener(change -> emphasis.run());
      button.addFocusListener(
          new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
              emphasis.run();
            }

            @Override
            public void focusLost(FocusEvent event) {
              emphasis.run();
            }
          });
      emphasis.run();
    } else {
      button.setPreferredSize(new Dimension(100, 44));
    }
    LocalizedText.bind(
        button,
        "language",
        () -> {
          // French shows "Français" and any other language "English"; the compact form shows only
          // a two-letter code with a menu arrow.
          var native_ = AppLocale.language().equals("fr") ? "Français" : "English";
          button.setText(
              compact ? (AppLocale.language().equals("fr") ? "FR ▾" : "EN ▾") : native_);
          button.setToolTipText(Messages.text("language.choose"));
          button.getAccessibleContext().setAccessibleName(Messages.text("language.choose"));
          button.getAccessibleContext().setAccessibleDescription(native_);
        });
    button.addActionListener(click -> show(button, false));
    return button;
  }

  private static void show(JButton owner, boolean failure) {
    // A new menu is built on every open, so the checked item always reflects the current
    // preference.
    var menu = new JPopupMenu();
    menu.setName("languageMenu");
    if (failure) {
      var warning =
          WorkspaceUi.copy(
              Messages.text("language.saveFailed"),
              12,
              Theme.color(ColorToken.DANGER));
      warning.setName("languageSaveFailure");
      warning.setBorder(Theme.pad(8, 12));
      // The width is fixed at 320 before measuring so the preferred height is computed for text at
      // that width. The label and its container are then pinned to that size.
      warning.setSize(320, Short.MAX_VALUE);
      var measured = warning.getPreferredSize();
      warning.setPreferredSize(new Dimension(320, measured.height));
      var warningContainer = Theme.panel(new BorderLayout());
      warningContainer.add(warning);
      warningContainer.setPreferredSize(new Dimension(320, measured.height));
      menu.add(warningContainer);
    }
    var group = new ButtonGroup();
    for (var preference : LanguagePreference.values()) {
      // One radio item is created per preference and is checked when it matches the current one;
      // the ButtonGroup keeps a single item checked.
      var item = new JRadioButtonMenuItem(label(preference), AppLocale.preference() == preference);
      item.setName("language-" + preference.code());
      // Readable menu text and rows at least 260 by 44 pixels.
      item.setFont(Theme.font(13, false));
      item.setPreferredSize(new Dimension(Math.max(260, item.getPreferredSize().width + 12), 44));
      group.add(item);
      menu.add(item);
      item.addActionListener(
          click -> {
            // The button stays disabled until the save finishes, so it cannot start a second
            // choice meanwhile.
            owner.setEnabled(false);
            new SwingWorker<Void, Void>() {
              @Override
              protected Void doInBackground() throws Exception {
                // Runs off the event thread, as select requires.
                AppLocale.select(preference);
                return null;
              }

              @Override
              protected void done() {
                owner.setEnabled(true);
                // done runs on the event thread. get rethrows any failure from select, and the
                // menu reopens with the warning only if the button is still on screen.
                try {
                  get();
                } catch (Exception ignored) {
                  if (owner.isShowing()) show(owner, true);
                }
              }
            }.execute();
          });
    }
    // Open below the button; a menu wider than the button is aligned to its right edge.
    menu.show(owner, Math.min(0, owner.getWidth() - menu.getPreferredSize().width), owner.getHeight());
  }

  /** Menu label for a preference; languages are named in their own language. */
  public static String label(LanguagePreference preference) {
    // The English and French labels are fixed in their own language, while the device option
    // appends the device language's name, for example "(Français)" when the device locale is
    // French.
    return switch (preference) {
      case ENGLISH -> "English";
      case FRENCH -> "Français";
      case SYSTEM ->
          Messages.text("language.device")
              + " ("
              + (AppLocale.deviceLocale().getLanguage().equals("fr") ? "Français" : "English")
              + ")";
    };
  }
}
