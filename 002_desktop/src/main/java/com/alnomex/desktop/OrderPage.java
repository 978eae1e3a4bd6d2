/*
 * Prints one receipt bitmap as a single page at the size of the chosen paper, turning the paper's
 * millimetre values into points with LabelPages.points. The constructor builds one fixed transform
 * (offset, optional half-turn, then pixel-to-point scaling) and works out where the image's ink
 * lands on the page. Both the constructor and every print call run the same check against a
 * PageFormat, so a driver that changes paper size or imageable area stops the job with a readable
 * message instead of printing a cut-off receipt.
 */
package com.alnomex.desktop;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/** Places a continuous receipt bitmap at its real point-based paper size. */
final class OrderPage implements Printable {
    private final BufferedImage image;
    private final double width;
    private final double height;
    /**
     * Built once in the constructor and reused by print, so the placement that was checked is the
     * one that gets drawn.
     */
    private final AffineTransform transform;
    /**
     * The ink box in page points, compared against the imageable area on every check.
     */
    private final Rectangle2D ink;

    OrderPage(BufferedImage image, OrderDocument.Paper paper, PageFormat validated)
            throws PrinterException {
        this.image = image;
        this.width = LabelPages.points(paper.widthMm());
        this.height = LabelPages.points(paper.heightMm());
        double right = LabelPages.points(paper.rightMm());
        // Narrow roll paper with no right offset is centred in the imageable area, e.g. imageable
        // X 10 and width 200 with a 226-point paper gives 10 + 100 - 113 = -3.
        if (paper.widthMm() <= 150 && paper.rightMm() == 0) {
            right = validated.getImageableX()
                    + validated.getImageableWidth() / 2
                    - width / 2;
        }
        transform = AffineTransform.getTranslateInstance(
                right, LabelPages.points(paper.downMm()));
        // Translating by the full size before rotating by pi turns the image a half turn about its
        // centre, so it still fills the same width by height box.
        if (paper.upsideDown()) {
            transform.translate(width, height);
            transform.rotate(Math.PI);
        }
        // Applied last, so it acts first on image coordinates and stretches the pixels to exactly
        // width by height points.
        transform.scale(width / image.getWidth(),
                height / image.getHeight());
        // The region LabelPages.inkBounds reports in pixels, carried through the same transform,
        // so it can be tested against the page in points.
        ink = transform.createTransformedShape(
                LabelPages.inkBounds(image)).getBounds2D();
        check(validated);
    }

    private void check(PageFormat page) throws PrinterException {
        // The PageFormat size must stay within LabelPages.points(.3) of the paper size on each
        // axis; a larger gap means the driver substituted another size.
        if (Math.abs(page.getWidth() - width) > LabelPages.points(.3)
                || Math.abs(page.getHeight() - height) > LabelPages.points(.3)) {
            throw new PrinterException(
                    "The driver changed the paper size. Check this printer's paper settings before printing.");
        }
        // The imageable area is clipped to the paper, so margins the driver reports outside the
        // sheet do not widen the allowed region.
        double left = Math.max(0, page.getImageableX());
        double top = Math.max(0, page.getImageableY());
        double right = Math.min(width,
                page.getImageableX() + page.getImageableWidth());
        double bottom = Math.min(height,
                page.getImageableY() + page.getImageableHeight());
        // The 0.05-point slack absorbs rounding in the transformed bounds; beyond that, any edge
        // of the ink outside the imageable area fails.
        if (ink.getMinX() < left - .05 || ink.getMinY() < top - .05
                || ink.getMaxX() > right + .05 || ink.getMaxY() > bottom + .05) {
            throw new PrinterException(
                    "These settings would cut off the document. Reduce the alignment shift or check this printer's paper settings.");
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat page, int index)
            throws PrinterException {
        // Every non-negative index is answered with this same image.
        if (index < 0) return NO_SUCH_PAGE;
        // Checked again because the job can hand print a different PageFormat than the one the
        // constructor validated.
        check(page);
        // Drawing on a copy and disposing it keeps the rendering hint from leaking into the
        // caller's Graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        // Nearest-neighbour sampling keeps bitmap pixel edges sharp when the image is scaled to
        // points.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(image, transform, null);
        g.dispose();
        return PAGE_EXISTS;
    }
}
