/*
 * Paints a fixed decorative picture of a product label, designed on a 440×300 canvas and scaled
 * evenly to fit and centred in the component. It draws a dot grid, then a back card tilted one
 * way, then a shadowed paper card tilted the other way that carries headings, a rule and a row of
 * bars. Finally it undoes the tilt for a level badge. All colours come from Theme fixed tokens.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

final class LabelArtwork extends JComponent {
  LabelArtwork() {
    setPreferredSize(new Dimension(440, 300));
    setMinimumSize(new Dimension(100, 100));
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    Theme.quality(g);
    // Uses the smaller ratio so nothing is cropped; an 880×300 component gives scale 1 and a
    // 220-point left offset.
    double scale = Math.min(getWidth() / 440.0, getHeight() / 300.0);
    g.translate((getWidth() - 440 * scale) / 2, (getHeight() - 300 * scale) / 2);
    g.scale(scale, scale);
    g.setColor(Theme.fixed(FixedColorToken.HERO_ART_DECORATION));
    for (int x = 15; x < 440; x += 22)
      for (int y = 10; y < 295; y += 22) g.fillOval(x, y, 2, 2);
    // Separate copy so this tilt does not carry over to the front card.
    Graphics2D back = (Graphics2D) g.create();
    back.rotate(-.12, 220, 150);
    back.setColor(Theme.fixed(FixedColorToken.HERO_ART_BACK));
    back.fillRoundRect(64, 38, 302, 217, 20, 20);
    back.setColor(Theme.fixed(FixedColorToken.HERO_ART_BACK_DETAIL));
    back.fillRoundRect(85, 61, 105, 8, 8, 8);
    back.dispose();
    g.rotate(.07, 220, 150);
    // Fourteen shadow layers, each pushed down by i and widened by i, build a soft shadow under
    // the paper.
    for (int i = 14; i > 0; i--) {
      g.setColor(Theme.fixed(FixedColorToken.HERO_ART_SHADOW));
      g.fillRoundRect(63 - i / 2, 54 + i, 314 + i, 216, 22, 22);
    }
    g.setColor(Theme.fixed(FixedColorToken.HERO_ART_PAPER));
    g.fillRoundRect(63, 48, 314, 216, 20, 20);
    g.setColor(Theme.fixed(FixedColorToken.HERO_ART_HEADING));
    g.setFont(Theme.font(10, true));
    g.drawString("MADE FOR YOUR SHELVES", 87, 79);
    g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_INK));
    g.setFont(Theme.font(21, true));
    g.drawString("Everyday essentials", 87, 112);
    g.setColor(Theme.fixed(FixedColorToken.HERO_ART_COPY));
    g.setFont(Theme.font(12, false));
    g.drawString("Thoughtfully labelled. Ready to go.", 87, 134);
    g.setColor(Theme.fixed(FixedColorToken.HERO_ART_RULE));
    g.drawLine(87, 150, 351, 150);
    // Each entry doubles to a bar width, with 3-pixel gaps; the 36 entries sum to 66, so the bars
    // end at x 325, inside the rule that ends at 351.
    int[] widths = {2, 1, 3, 1, 2, 2, 1, 3, 2, 1, 1, 2, 3, 1, 2, 1, 3, 2, 1, 2, 2, 3, 1, 1, 2, 3, 1, 2, 2, 1, 3, 1, 2, 1, 3, 2};
    g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_INK));
    int x = 88;
    for (int i = 0; i < widths.length; i++) {
      // Every sixth bar, starting at the first, is 44 tall instead of 38.
      g.fillRect(x, 168, widths[i] * 2, i % 6 == 0 ? 44 : 38);
      x += widths[i] * 2 + 3;
    }
    g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_MUTED));
    g.setFont(Theme.font(10, false));
    String brand = "ShelfMark.example  /  LABELS";
    // Centred on x 220 using the current font's measured width.
    g.drawString(brand, 220 - g.getFontMetrics().stringWidth(brand) / 2, 235);
    // Reverses the 0.07 tilt so the badge sits level on the canvas.
    g.rotate(-.07, 220, 150);
    g.setColor(Theme.fixed(FixedColorToken.HERO_ART_SUCCESS));
    g.fill(new RoundRectangle2D.Double(276, 240, 155, 40, 20, 20));
    new Theme.Glyph("check", 19, Theme.fixed(FixedColorToken.HERO_ART_SUCCESS_FOREGROUND)).paintIcon(this, g, 289, 251);
    g.setFont(Theme.font(12, true));
    g.setColor(Theme.fixed(FixedColorToken.HERO_ART_SUCCESS_FOREGROUND));
    g.drawString("A little more order.", 315, 265);
    g.dispose();
  }
}
