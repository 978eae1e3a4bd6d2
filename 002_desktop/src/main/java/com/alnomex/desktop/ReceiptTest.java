/*
 * Draws a printer test slip as an image sized from the saved paper width and height, centring
 * fixed lines of text and drawing two horizontal rules. It returns a result holding the image, or
 * a null image and a message when any line is too wide for the paper.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class ReceiptTest {
    static LabelRenderer.Result render(PrinterSettings settings) {
        // dots per millimetre: 203 dpi printers use 8, everything else 300 dpi
        var dots = settings.dpi() == 203 ? 8d : 300d / 25.4d;
        // At 203 dpi an 80 mm roll gives 640 pixels; at any other dpi the same roll gives about
        // 945.
        var w = (int) Math.round(settings.widthMm() * dots);
        var h = (int) Math.round(settings.heightMm() * dots);
        var image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER));
        g.fillRect(0, 0, w, h);
        g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_INK));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // The margin is 5 mm and the first baseline sits at 9 mm; at 8 dots per mm these are 40
        // and 72 pixels.
        var margin = (int) Math.round(5 * dots);
        var y = (int) Math.round(9 * dots);
        String[] lines = {"AlnoMex.com", "PRINTER SETUP TEST", "", "Not a sale or payment",
                "Paper width: " + settings.widthMm() + " mm", "", "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
                "abcdefghijklmnopqrstuvwxyz", "0123456789", "", "Check both edges are visible.",
                "Text should look clear.", "", "Your printer. Ready for more."};
        for (var i = 0; i < lines.length; i++) {
            // The first line uses a 3.3 mm font (26 px at 8 dots per mm) and the rest use 2.5 mm
            // (20 px); only the first two lines are bold.
            g.setFont(Theme.font((int) Math.round((i == 0 ? 3.3 : 2.5) * dots), i < 2));
            // Each line must fit between both margins. The graphics context is disposed before the
            // early return so it is released on failure too.
            if (g.getFontMetrics().stringWidth(lines[i]) > w - margin * 2) {
                g.dispose();
                return new LabelRenderer.Result(null,
                        "Use a wider receipt roll for this test.", false);
            }
            g.drawString(lines[i], (w - g.getFontMetrics().stringWidth(lines[i])) / 2, y);
            // Each line advances the baseline by 5 mm, so at 8 dots per mm the fourteen lines
            // finish at 72 + 14 × 40 = 632 px.
            y += (int) Math.round(5 * dots);
        }
        // The stroke is a quarter millimetre but at least one pixel, which is 2 px at 8 dots per
        // mm. The first rule sits at 20 mm and the second under the last text line.
        g.setStroke(new BasicStroke(Math.max(1, (int) (dots / 4d))));
        g.drawLine(margin, (int) (20 * dots), w - margin, (int) (20 * dots));
        g.drawLine(margin, y, w - margin, y);
        g.dispose();
        return new LabelRenderer.Result(image, "", false);
    }
}
