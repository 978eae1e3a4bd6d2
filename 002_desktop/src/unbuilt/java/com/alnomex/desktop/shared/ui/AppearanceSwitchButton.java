/*
 * Swing button that flips the application between light and dark appearance through Theme and
 * labels itself with the opposite mode. A click calls Theme.switchTo. updateUI reapplies the font,
 * the FlatLaf colour style and the label whenever Swing refreshes the UI.
 */
package com.alnomex.desktop.shared.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Button that toggles between the light and dark appearance. */
public final class AppearanceSwitchButton extends JButton {
    // Stays false while JButton's constructor calls updateUI before field initialization.
    private boolean ready = true;

    public AppearanceSwitchButton() {
        setName("globalAppearanceSwitch");
        setMargin(new Insets(7, 12, 7, 12));
        putClientProperty("JButton.buttonType", "roundRect");
        putClientProperty("JButton.minimumWidth", 0);
        setPreferredSize(new Dimension(104, 42));
        addActionListener(event -> switchAppearance());
        // Styling and labels are applied here because the updateUI call made during super
        // construction returned early.
        updateUI();
    }

    @Override public void updateUI() {
        super.updateUI();
        if (!ready) return;
        setFont(Theme.font(12, true));
        // The style string is rebuilt on every call, so it reflects whatever Theme.style returns
        // at that moment.
        putClientProperty("FlatLaf.style",
                "background: " + Theme.style(ColorToken.ACTION_SECONDARY) + "; "
                        + "foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY) + "; "
                        + "hoverBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_HOVER) + "; "
                        + "pressedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_PRESSED) + "; "
                        + "focusedBorderColor: " + Theme.style(ColorToken.BORDER_FOCUS));
        refresh();
    }

    private void switchAppearance() {
        // The target is always the opposite of DARK: anything other than DARK switches to DARK.
        Appearance target = Theme.appearance() == Appearance.DARK ? Appearance.LIGHT : Appearance.DARK;
        try { Theme.switchTo(target); }
        catch (IOException failure) {
            // When saving fails, the label is first resynced with Theme's current appearance. The
            // warning text then depends on whether the OS name starts with "mac".
            refresh();
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                    System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")
                            ? "The appearance changed, but your choice could not be saved. Choose it again after reopening AlnoMex."
                            : "The appearance changed, but Windows could not save that choice. It may return to Light after restart.",
                    "Appearance preference", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void refresh() {
        boolean dark = Theme.appearance() == Appearance.DARK;
        // The label names the mode a click will switch to, not the current one, and the tooltip
        // and accessible name carry the same offer.
        setText(dark ? "Light mode" : "Dark mode");
        String description = dark ? "Switch to the AlnoMex Light appearance" : "Switch to the AlnoMex Dark appearance";
        setToolTipText(description);
        getAccessibleContext().setAccessibleName(description);
    }
}
