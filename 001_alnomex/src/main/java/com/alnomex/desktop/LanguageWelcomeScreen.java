/*
 * Shows a first-run screen where the user picks a UI language from every LanguagePreference value,
 * starting from the current preference. Continue saves the choice through AppLocale.select on a
 * SwingWorker thread. Back on the event thread, it then either runs the continue action or shows a
 * localized error below the combo box. The saving flag, also exposed through saving(), blocks a
 * second save and blocks exit while a save runs, and the combo box and both buttons are disabled
 * for that time.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LanguageControl;
import com.alnomex.desktop.shared.i18n.LanguagePreference;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

final class LanguageWelcomeScreen extends JPanel
{
  private final JComboBox<LanguagePreference> choice =
    Theme.comboBox(LanguagePreference.values(), LanguageControl::label);
  private final JButton next = LocalizedText.button("language.continue", true);
  private final JButton exit = LocalizedText.button("language.exit", false);
  /**
   * The error area starts hidden and empty. save hides it at the start of each attempt and fills
   * it only on failure.
   */
  private final JTextArea error = AppFrame.connectionContext("");
  private boolean saving;

  LanguageWelcomeScreen(final Runnable continueAction, final Runnable exitAction)
  {
    super(new BorderLayout(0, 12));
    setName("languageWelcome");
    setBackground(Theme.color(ColorToken.PAGE));
    setBorder(Theme.pad(16, 20));

    final JPanel header = Theme.panel(new BorderLayout());
    header.add(Theme.brand(false), BorderLayout.WEST);
    header.add(new AppearanceSwitchButton(), BorderLayout.EAST);
    add(header, BorderLayout.NORTH);

    final JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 16);
    card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
    card.setBorder(Theme.pad(20, 22));
    final JTextArea heading = AppFrame.connectionContext("");
    heading.setFont(Theme.font(24, true));
    heading.setForeground(Theme.color(ColorToken.TEXT_PRIMARY));
    Theme.add(card, LocalizedText.text(heading, UiText.key("language.welcome")));
    Theme.gap(card, 10);
    final JTextArea introduction = AppFrame.connectionContext("");
    introduction.setFont(Theme.font(14, false));
    Theme.add(card, LocalizedText.text(introduction, UiText.key("language.introduction")));
    Theme.gap(card, 18);

    choice.setName("initialLanguage");
    // The box starts on the stored preference, so continuing without a change keeps it.
    choice.setSelectedItem(AppLocale.preference());
    choice.setPreferredSize(new Dimension(380, 46));
    choice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
    choice.getAccessibleContext().setAccessibleName(Messages.text("language.choose"));
    Theme.add(card, choice);
    Theme.gap(card, 12);

    error.setFont(Theme.font(13, false));
    error.setForeground(Theme.color(ColorToken.DANGER));
    error.setName("initialLanguageFailure");
    error.setVisible(false);
    Theme.add(card, error);

    final JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    exit.setName("initialLanguageExit");
    // Exit does nothing while saving is true, even if the click arrives before the button is
    // disabled.
    exit.addActionListener(event -> { if (!saving) exitAction.run(); });
    next.setName("initialLanguageContinue");
    next.addActionListener(event -> save(continueAction));
    // Both buttons keep their natural width but share a 44-pixel height.
    for (final JButton button : new JButton[] { exit, next })
      button.setPreferredSize(new Dimension(button.getPreferredSize().width, 44));
    actions.add(exit);
    actions.add(next);
    Theme.add(card, actions);

    // The card is capped at 570 pixels wide, and GridBagLayout centres it inside the scrolling
    // body.
    card.setMaximumSize(new Dimension(570, Integer.MAX_VALUE));
    final JPanel body = Theme.panel(new GridBagLayout());
    body.add(card);
    add(Theme.scroll(body), BorderLayout.CENTER);
  }

  private void save(final Runnable continueAction)
  {
    // save runs on the event thread, so this flag check stops a second click from starting another
    // worker.
    if (saving) return;
    saving = true;
    choice.setEnabled(false);
    next.setEnabled(false);
    exit.setEnabled(false);
    error.setVisible(false);
    final LanguagePreference preference = (LanguagePreference) choice.getSelectedItem();
    new SwingWorker<Void, Void>()
    {
      @Override protected Void doInBackground() throws Exception
      {
        // This runs off the event thread; any exception thrown here surfaces in done through
        // get().
        AppLocale.select(preference);
        return null;
      }

      @Override protected void done()
      {
        // The controls are re-enabled before the outcome is checked, so after a failure the user
        // can pick again or exit.
        saving = false;
        choice.setEnabled(true);
        next.setEnabled(true);
        exit.setEnabled(true);
        try
        {
          get();
          // Any exception from get() or from the continue action itself shows the save-failed
          // message instead of leaving the screen.
          continueAction.run();
        }
        catch (final Exception failure)
        {
          error.setText(Messages.text("language.saveFailed"));
          error.setVisible(true);
          revalidate();
        }
      }
    }.execute();
  }

  /**
   * Exposes the Continue button so a caller can use it as the window's default button.
   */
  JButton defaultButton()
  {
    return next;
  }

  boolean saving()
  {
    return saving;
  }
}
