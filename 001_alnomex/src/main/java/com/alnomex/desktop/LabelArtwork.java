/*
 * Draws a decorative product-label illustration on a fixed 440×300 design grid, scaled uniformly
 * and centred in whatever bounds the component gets. Its five strings come from localized UI keys.
 * A callback passed to LocalizedText.bind fills them, sets the accessible name and description,
 * and repaints, so paintComponent only reads the cached fields. All colours come from fixed theme
 * tokens, and each text line shrinks in steps to fit its slot.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

final class LabelArtwork extends JComponent {
    private String shelfCopy;
    private String productCopy;
    private String detailCopy;
    private String brandCopy;
    private String successCopy;

    LabelArtwork() {
        // 440×300 is the design space paintComponent assumes; the small minimum lets the component
        // shrink well below it, with the drawing scaled down to match.
        setPreferredSize(new Dimension(440, 300));
        setMinimumSize(new Dimension(100, 100));
        LocalizedText.bind(this, "artwork", () -> {
            shelfCopy = ui("madeForYourShelves").render();
            productCopy = ui("everydayEssentials").render();
            detailCopy = ui("thoughtfullyLabelledReadyToGo").render();
            brandCopy = ui("alnomexComLabels").render();
            successCopy = ui("aLittleMoreOrder").render();
            AccessibleContext accessible = getAccessibleContext();
            if (accessible != null) {
                accessible.setAccessibleName(productCopy);
                accessible.setAccessibleDescription(detailCopy);
            }
            repaint();
        });
    }

    // A plain JComponent has no accessible context of its own; this gives the artwork one.
    @Override public AccessibleContext getAccessibleContext() {
        // Created once and then reused, so the name and description set in the text callback stay
        // on the same object.
        if (accessibleContext == null) accessibleContext = new AccessibleJComponent() {};
        return accessibleContext;
    }

    @Override protected void paintComponent(Graphics graphics) {
        // Works on a copy of the Graphics so transforms and hints don't leak to the caller; the
        // copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.quality(g);
        // A 220×300 component gives scale min(0.5, 1.0) = 0.5, so the art becomes 220×150 and is
        // shifted 75 down to centre it.
        double scale = Math.min(getWidth() / 440.0, getHeight() / 300.0);
        g.translate((getWidth() - 440 * scale) / 2.0, (getHeight() - 300 * scale) / 2.0);
        g.scale(scale, scale);
        g.setColor(Theme.fixed(FixedColorToken.HERO_ART_DECORATION));
        for (int x = 15; x < 440; x += 22) for (int y = 10; y < 295; y += 22) g.fillOval(x, y, 2, 2);
        // Separate copy so the rotation about the centre (220,150) tilts only the back card.
        Graphics2D back = (Graphics2D) g.create();
        back.rotate(-0.12, 220, 150);
        back.setColor(Theme.fixed(FixedColorToken.HERO_ART_BACK));
        back.fillRoundRect(64, 38, 302, 217, 20, 20);
        back.setColor(Theme.fixed(FixedColorToken.HERO_ART_BACK_DETAIL));
        back.fillRoundRect(85, 61, 105, 8, 8, 8);
        back.dispose();
        // The front card tilts the other way; this rotation is undone before the badge is drawn.
        g.rotate(0.07, 220, 150);
        // Fourteen offset passes, the widest and lowest first, build up a soft drop shadow under
        // the card.
        for (int i = 14; i > 0; i--) {
            g.setColor(Theme.fixed(FixedColorToken.HERO_ART_SHADOW));
            g.fillRoundRect(63 - i / 2, 54 + i, 314 + i, 216, 22, 22);
        }
        g.setColor(Theme.fixed(FixedColorToken.HERO_ART_PAPER)); g.fillRoundRect(63, 48, 314, 216, 20, 20);
        g.setColor(Theme.fixed(FixedColorToken.HERO_ART_HEADING));
        drawFitted(g, shelfCopy, 87, 79, 264, 10, 8, true);
        g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_INK));
        drawFitted(g, productCopy, 87, 112, 264, 21, 16, true);
        g.setColor(Theme.fixed(FixedColorToken.HERO_ART_COPY));
        drawFitted(g, detailCopy, 87, 134, 264, 12, 10, false);
        g.setColor(Theme.fixed(FixedColorToken.HERO_ART_RULE)); g.drawLine(87, 150, 351, 150);
        // Bar widths in two-pixel units with 3-pixel gaps; every sixth bar is drawn taller.
        int[] widths = {2, 1, 3, 1, 2, 2, 1, 3, 2, 1, 1, 2, 3, 1, 2, 1, 3, 2, 1, 2, 2, 3, 1, 1, 2, 3, 1, 2, 2, 1, 3, 1, 2, 1, 3, 2};
        g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_INK));
        int x = 88; for (int i = 0; i < widths.length; i++) { g.fillRect(x, 168, widths[i] * 2, i % 6 == 0 ? 44 : 38); x += widths[i] * 2 + 3; }
        g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_MUTED)); g.setFont(Theme.font(10, false));
        // Centres the brand line horizontally on x = 220.
        g.drawString(brandCopy, 220 - g.getFontMetrics().stringWidth(brandCopy) / 2, 235);
        g.rotate(-0.07, 220, 150);
        g.setColor(Theme.fixed(FixedColorToken.HERO_ART_SUCCESS));
        g.fill(new RoundRectangle2D.Double(276, 240, 155, 40, 20, 20));
        new Theme.Glyph("check", 19, Theme.fixed(FixedColorToken.HERO_ART_SUCCESS_FOREGROUND))
            .paintIcon(this, g, 289, 251);
        g.setColor(Theme.fixed(FixedColorToken.HERO_ART_SUCCESS_FOREGROUND));
        drawFitted(g, successCopy, 315, 265, 108, 12, 9, true);
        g.dispose();
    }

    /**
     * Lowers the font one point at a time from size until the text fits width or minimum is
     * reached, and draws at minimum even if it still overflows. With size 21 and minimum 16, text
     * that first fits at 18 is drawn at 18.
     */
    private static void drawFitted(Graphics2D g, String text, int x, int y, int width,
            int size, int minimum, boolean bold) {
        int chosen = size;
        g.setFont(Theme.font(chosen, bold));
        while (chosen > minimum && g.getFontMetrics().stringWidth(text) > width) {
            chosen--;
            g.setFont(Theme.font(chosen, bold));
        }
        g.drawString(text, x, y);
    }

    /**
     * Every key shares the desktop.labelArtwork prefix.
     */
    private static UiText ui(String suffix) {
        return UiText.key("desktop.labelArtwork." + suffix);
    }
}
