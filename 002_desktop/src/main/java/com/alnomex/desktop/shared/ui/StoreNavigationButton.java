/*
 * Header button that shows a store name, a mode and a dropdown marker, and runs the supplied
 * action when clicked. The constructor stores the name and suffix as fields. Each later setBounds
 * measures them against the live font metrics and insets, then shortens only the name so the mode
 * suffix always fits.
 */
package com.alnomex.desktop.shared.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * Header selector that identifies and switches the active store with its mode.
 *
 * The store name is ellipsized to the button's width so the mode suffix
 * remains visible.
 */
public final class StoreNavigationButton extends JButton {
    private final String storeName;
    private final String suffix;

    public StoreNavigationButton(String storeName, String mode, Runnable action) {
        // The first text is the full, unshortened label, so the preferred width read further down
        // is based on the whole store name.
        super(storeName + "  ·  " + mode + "  ▾");
        this.storeName = storeName;
        // Must stay identical to the tail of the super() text, because setBounds rebuilds the
        // label by appending this suffix to the possibly shortened name.
        this.suffix = "  ·  " + mode + "  ▾";
        setName("globalStoreSwitch");
        setFont(Theme.font(12, true));
        setMargin(new Insets(10, 13, 10, 13));
        putClientProperty("FlatLaf.style",
            "arc: 14; background: " + Theme.style(ColorToken.SELECTION)
                + "; foreground: " + Theme.style(ColorToken.ACTION_PRIMARY)
                + "; hoverBackground: " + Theme.style(ColorToken.LOGIN_CHOICE_HOVER));
        setToolTipText(storeName + " · " + mode + " — Switch store");
        getAccessibleContext().setAccessibleName("Switch store. " + storeName + ". " + mode);
        // Caps the preferred width at 265 and fixes the height at 42; a name too long for that
        // width is then shortened by setBounds.
        setPreferredSize(new Dimension(Math.min(265, getPreferredSize().width), 42));
        addActionListener(event -> action.run());
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // May be called from the superclass constructor before the fields are set.
        if (storeName == null || suffix == null) return;
        FontMetrics metrics = getFontMetrics(getFont());
        Insets insets = getInsets();
        // Six extra pixels are reserved beyond the insets and suffix. For example, width 265,
        // insets 20+20 and a suffix 80 wide give 265-40-6-80 = 139; a width too small even for the
        // suffix clamps to 0.
        int available = Math.max(0, width - insets.left - insets.right - 6
            - metrics.stringWidth(suffix));
        String title = storeName;
        if (metrics.stringWidth(title) > available) {
            int end = title.length();
            while (end > 0 && metrics.stringWidth(title.substring(0, end) + "…") > available) end--;
            title = title.substring(0, end) + "…";
        }
        String updated = title + suffix;
        // setText revalidates and repaints when the text changes, so skipping identical text
        // avoids an extra layout pass on every resize.
        if (!updated.equals(getText())) setText(updated);
    }
}
