/*
 * Shows a store name followed by a localized mode suffix, shortening only the name with an
 * ellipsis so that the suffix stays whole. refreshText is bound to "locale" and rebuilds the
 * suffix, tooltip, accessible name and a preferred size capped at 265 by 42. setBounds refits the
 * caption on every layout. While suffix is still null, updateCaption leaves the text alone.
 */
package com.alnomex.desktop.shared.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JButton;

public final class StoreNavigationButton extends JButton {
    private final String storeName;
    private final UiText mode;
    private String suffix;

    public StoreNavigationButton(String storeName, UiText mode, Runnable action) {
        this.storeName = storeName;
        this.mode = mode;
        setName("globalStoreSwitch");
        setFont(Theme.font(12, true));
        setMargin(new Insets(10, 13, 10, 13));
        putClientProperty("FlatLaf.style", "arc: 14; background: " + Theme.style(ColorToken.SELECTION)
                + "; foreground: " + Theme.style(ColorToken.ACTION_PRIMARY)
                + "; hoverBackground: " + Theme.style(ColorToken.LOGIN_CHOICE_HOVER));
        addActionListener(e -> action.run());
        LocalizedText.bind(this, "locale", this::refreshText);
    }

    private void refreshText() {
        suffix = "  ·  " + mode.render() + "  ▾";
        updateCaption(0);
        setToolTipText(UiText.key("shared.ui.storeNavigationButton.switchStore.9791c1e7", Map.of("value1", storeName, "value2", mode)).render());
        getAccessibleContext().setAccessibleName(UiText.key("shared.ui.storeNavigationButton.switchStore",
                Map.of("value1", storeName, "value2", mode)).render());
        // Clearing the override, with the full untruncated caption in place, makes
        // super.getPreferredSize measure the natural size. A natural width of 310, for example,
        // becomes 265 by 42.
        setPreferredSize(null);
        Dimension natural = super.getPreferredSize();
        setPreferredSize(new Dimension(Math.min(265, natural.width), 42));
        updateCaption(getWidth());
        revalidate();
        repaint();
    }

    @Override public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        updateCaption(width);
    }

    private void updateCaption(int width) {
        if (storeName == null || suffix == null) return;
        if (width <= 0) {
            setText(storeName + suffix);
            return;
        }
        FontMetrics metrics = getFontMetrics(getFont());
        Insets insets = getInsets();
        // The name gets the width minus the insets, a 6 gap and the suffix width, floored at 0.
        // With width 220, insets of 15 on each side and a suffix 90 wide, that gives 220 − 30 − 6
        // − 90 = 94.
        int available = Math.max(0, width - insets.left - insets.right - 6 - metrics.stringWidth(suffix));
        String caption = storeName;
        // Shorten the store name with an ellipsis until it fits beside the suffix.
        if (metrics.stringWidth(caption) > available) {
            // Removes one character at a time. If nothing fits, end reaches 0 and the caption is
            // "…" alone.
            int end = caption.length();
            while (end > 0 && metrics.stringWidth(caption.substring(0, end) + "…") > available) end--;
            caption = caption.substring(0, end) + "…";
        }
        String text = caption + suffix;
        // Skipping an unchanged caption avoids a needless text change each time layout calls
        // setBounds.
        if (!text.equals(getText())) setText(text);
    }
}
