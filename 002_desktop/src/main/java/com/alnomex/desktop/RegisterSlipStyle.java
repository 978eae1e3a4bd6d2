/*
 * Post-processes rendered register-slip pages in place. After a size check across all pages, each
 * page gets tinted bands behind section and status rows, then a tiled diagonal watermark, then,
 * when there is no logo, two horizontal rules near the top. Every paint step changes only
 * pure-white pixels, so a later step never covers what an earlier step or the printed content
 * already set.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.List;

final class RegisterSlipStyle {
    /**
     * Limit on the summed pixel count of all pages; for example, a single 1,000 by 30,000 page
     * (30,000,000 pixels) is rejected.
     */
    private static final long MAX_PIXELS = 24_000_000L;
    private RegisterSlipStyle() {}

    /**
     * Overload with no report rows, so reportBands returns at once and no bands are painted.
     */
    static void apply(List<BufferedImage> pages, int margin, double renderDpi, boolean hasLogo) {
        apply(pages, List.of(), margin, renderDpi, hasLogo);
    }

    static void apply(
        List<BufferedImage> pages,
        List<ReceiptCanvas.Text> reportText,
        int margin,
        double renderDpi,
        boolean hasLogo
    ) {
        // Sums the area of every page in a long before any page is touched, so an oversized slip
        // throws without leaving partly styled pages.
        long pixels = 0;
        for (var page : pages) {
            pixels += (long) page.getWidth() * page.getHeight();
            if (pixels > MAX_PIXELS) throw new IllegalArgumentException("This register slip exceeds the supported size.");
        }
        // Base spacing used for the tile gaps, the band overlap and the rule offset; at renderDpi
        // 8 it is 36 pixels.
        int vertical = (int) Math.round(4.5d * renderDpi);
        for (var page : pages) {
            int stampWidth = page.getWidth() - margin * 2;
            // The stamp spans the width inside the margins and is at most 68% as tall as it is
            // wide, e.g. a 576-wide page with margin 16 gives 544 by 370, shrunk further on
            // shorter pages.
            int stampHeight = Math.min(page.getHeight() - margin * 2, (int) Math.round(stampWidth * 0.68));
            // A negative margin, or a page too small for a one-pixel stamp, leaves that page
            // completely unstyled, bands included.
            if (margin < 0 || stampWidth < 1 || stampHeight < 1) continue;
            // Bands go first so their tinted pixels are no longer white and the watermark loop
            // below skips them.
            reportBands(page, reportText, margin, renderDpi, vertical, hasLogo);
            var stamp = stamp(stampWidth, stampHeight);
            // Repeat the watermark down the page, only over white pixels so printed content stays readable.
            int top = margin + Math.max(vertical * 4, hasLogo ? (int) Math.round(30d * renderDpi) : 0);
            // Tiles start below a header gap of four spacings, or round(30 × dpi) with a logo,
            // whichever is larger (at dpi 8: max(144, 240) = 240). Only whole tiles that end above
            // the bottom margin are drawn, two spacings apart.
            for (int y = top; y + stampHeight <= page.getHeight() - margin; y += stampHeight + vertical * 2) {
                for (int row = 0; row < stampHeight; row++) {
                    for (int column = 0; column < stampWidth; column++) {
                        // Alpha is masked off on both images so only RGB is compared; pure-white
                        // stamp pixels are never copied.
                        int color = stamp.getRGB(column, row) & 0xFFFFFF;
                        if (color != 0xFFFFFF && (page.getRGB(column + margin, row + y) & 0xFFFFFF) == 0xFFFFFF) {
                            page.setRGB(column + margin, row + y, 0xFF000000 | color);
                        }
                    }
                }
            }
            // Without a logo, two dark rules span the content width: one on the top margin line
            // and one a spacing plus at least 2 pixels below it, again only over white.
            if (!hasLogo) {
                for (int x = margin; x < page.getWidth() - margin; x++) {
                    shadeWhite(page, x, margin, 0x555555);
                    shadeWhite(page, x, margin + vertical + Math.max(2, (int) Math.round(renderDpi * 0.3d)), 0x555555);
                }
            }
        }
    }

    private static void reportBands(
            BufferedImage page, List<ReceiptCanvas.Text> reportText, int margin, double dpi, int vertical, boolean hasLogo) {
        if (reportText.isEmpty()) return;
        // Rows are 5 units tall on pages wider than 100 units at this scale, otherwise 4.5; at dpi
        // 8 and width 576 (72 units) that gives 36 pixels.
        int rowHeight = (int) Math.round((page.getWidth() / dpi > 100 ? 5.0 : 4.5) * dpi);
        // With a logo the first row starts round(20 × dpi) plus one spacing below the margin, e.g.
        // 160 + 36 pixels at dpi 8.
        int y = margin + (hasLogo ? (int) Math.round(20.0 * dpi) + vertical : 0);
        // Every row advances y by one row height whether or not it gets a band, so each band's
        // position follows its row index.
        for (var row : reportText) {
            var label = row.left();
            boolean section = label.equals("REGISTER DETAILS") || label.equals("SHIFT SUMMARY") || label.equals("EXPECTED PAYMENTS")
                    || label.equals("PAYMENT BREAKDOWN") || label.equals("SERVER PERFORMANCE") || label.equals("DOCUMENT STATUS");
            boolean status = label.equals("ACTIVE SHIFT") || label.equals("CLOSED SHIFT");
            // Only the listed section headings and the two shift-status labels get a band, and
            // labels must match exactly, case included.
            if (section || status) {
                // The band reaches up into the gap above by vertical minus one pixel and is
                // clamped to the margins, so it never paints outside them.
                int top = Math.max(margin, y - vertical + 1);
                int bottom = Math.min(page.getHeight() - margin, y + rowHeight);
                var color = Theme.fixed(status
                        ? FixedColorToken.SLIP_STATUS_BACKGROUND
                        : FixedColorToken.SLIP_ROW_BACKGROUND);
                for (int yy = top; yy < bottom; yy++) {
                    for (int xx = margin; xx < page.getWidth() - margin; xx++) {
                        if ((page.getRGB(xx, yy) & 0xFFFFFF) == 0xFFFFFF) page.setRGB(xx, yy, 0xFF000000 | (color.getRGB() & 0xFFFFFF));
                    }
                }
            }
            y += rowHeight;
        }
    }

    /**
     * Only y is bounds-checked; callers keep x within the margins.
     */
    private static void shadeWhite(BufferedImage page, int x, int y, int color) {
        if (y >= 0 && y < page.getHeight() && (page.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
            page.setRGB(x, y, 0xFF000000 | color);
        }
    }

    private static BufferedImage stamp(int width, int height) {
        // Opaque RGB image with no alpha channel, filled with the paper color before the text
        // shape is painted over it.
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        try {
            graphics.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER));
            graphics.fillRect(0, 0, width, height);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setColor(Theme.fixed(FixedColorToken.SLIP_RULE));
            // Both lines are merged into one Area so they rotate and scale as a single shape; the
            // smaller line's baseline sits 48 units below the larger one's.
            var text = new Area(centeredText(graphics, "REGISTER", 100, 0));
            var secondary = centeredText(graphics, "INTERNAL COPY", 36, 48);
            text.add(new Area(secondary));
            // A rotation of −π/5 (−36°), which in y-down screen coordinates tilts the text upward
            // to the right.
            var rotation = AffineTransform.getRotateInstance(-Math.PI / 5);
            var rotated = rotation.createTransformedShape(text);
            var bounds = rotated.getBounds2D();
            // One factor for both axes keeps the lettering undistorted; the smaller of the two
            // ratios wins, so the rotated bounds fit within 96% of the width and 94% of the
            // height.
            double factor = Math.min(width * 0.96 / bounds.getWidth(), height * 0.94 / bounds.getHeight());
            var fit = new AffineTransform();
            // Transforms apply last to first: the shape's bounding-box center moves to the origin,
            // is scaled, then moves to the image center.
            fit.translate(width / 2.0, height / 2.0);
            fit.scale(factor, factor);
            fit.translate(-bounds.getCenterX(), -bounds.getCenterY());
            graphics.fill(fit.createTransformedShape(rotated));
        } finally {
            graphics.dispose();
        }
        return image;
    }

    private static Shape centeredText(Graphics2D graphics, String value, int points, double y) {
        var font = new Font("SansSerif", Font.BOLD, points);
        var shape = font.createGlyphVector(graphics.getFontRenderContext(), value).getOutline();
        var bounds = shape.getBounds2D();
        // Centers the outline horizontally on x = 0 and puts its baseline at y; vertical centering
        // is left to the fit transform in stamp.
        return AffineTransform.getTranslateInstance(-bounds.getCenterX(), y).createTransformedShape(shape);
    }
}
