/*
 * Prints one rendered label image as a run of identical pages, serving as both the page list and
 * the painter of every page. The constructor checks the content and copies the validated format.
 * It finds the bounds of the non-white pixels and, when there is a barcode, the barcode box
 * widened by its quiet zone, then checks the page once. print repeats that check against whatever
 * format the print system passes before drawing. checkPage and print share transform, so the area
 * that is checked is the area that gets drawn.
 */
package com.alnomex.desktop;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

final class LabelPages implements Pageable, Printable {
  private final BufferedImage image;
  private final PrinterSettings settings;
  private final int count;
  private final PageFormat format;
  private final Rectangle2D ink;
  private final Rectangle2D barcodeSpace;
  private final boolean receipt;

  /**
   * Label printing, where a barcode rectangle is required.
   */
  LabelPages(LabelRenderer.Result label, PrinterSettings settings, int count, PageFormat validated) throws PrinterException {
    this(label, settings, count, validated, true);
  }

  LabelPages(LabelRenderer.Result label, PrinterSettings settings, int count, PageFormat validated, boolean requireBarcode) throws PrinterException {
    // Allows 1 to 9999 copies; bad content or count gives IllegalArgumentException rather than
    // PrinterException.
    if (!label.valid() || label.image() == null || (requireBarcode && label.bars() == null) || count < 1 || count > 9999) throw new IllegalArgumentException("Invalid print content");
    this.image = label.image();
    this.settings = settings;
    this.count = count;
    // Receipt mode is simply "no barcode required", which turns on automatic centring in transform
    // and the receipt wording in checkPage.
    this.receipt = !requireBarcode;
    // Cloned so later changes to the caller's format object do not alter these pages.
    this.format = (PageFormat) validated.clone();
    this.ink = inkBounds(image);
    // Null when no barcode was rendered, which leaves barcodeSpace null and skips the quiet-zone
    // check.
    Rectangle bars = label.bars();
    // Barcode area widened by a quiet zone of ten modules on each side.
    this.barcodeSpace = bars == null ? null : new Rectangle2D.Double(bars.x - label.module() * 10, bars.y, bars.width + label.module() * 20, bars.height);
    // Runs last because it needs ink, barcodeSpace and receipt set.
    checkPage(format);
  }

  /**
   * 72 points per 25.4 mm, so 50 mm gives about 141.73 points.
   */
  static double points(double mm) {
    return mm * 72 / 25.4;
  }

  /**
   * The imageable area covers the whole sheet, so the driver is asked for no margins.
   */
  static PageFormat paper(PrinterSettings settings) {
    Paper paper = new Paper();
    double w = points(settings.widthMm()), h = points(settings.heightMm());
    paper.setSize(w, h);
    paper.setImageableArea(0, 0, w, h);
    PageFormat format = new PageFormat();
    format.setOrientation(PageFormat.PORTRAIT);
    format.setPaper(paper);
    return format;
  }

  /**
   * AffineTransform applies the last-added step first: the image is scaled to the label size in
   * points, then rotated 180° about its far corner when upside down, then shifted.
   */
  private AffineTransform transform(PageFormat page) {
    // When no right shift is set, a receipt is centred in the imageable area; for an 80 mm area at
    // x 0 and a 58 mm label this gives 113.39 − 82.20 = 31.18 points.
    double automaticX = receipt && settings.rightMm() == 0
        ? page.getImageableX() + page.getImageableWidth() / 2 - points(settings.widthMm()) / 2
        : 0;
    AffineTransform at = AffineTransform.getTranslateInstance(automaticX + points(settings.rightMm()), points(settings.downMm()));
    if (settings.upsideDown()) {
      at.translate(points(settings.widthMm()), points(settings.heightMm()));
      at.rotate(Math.PI);
    }
    at.scale(points(settings.widthMm()) / image.getWidth(), points(settings.heightMm()) / image.getHeight());
    return at;
  }

  void checkPage(PageFormat page) throws PrinterException {
    // Allows 0.3 mm, about 0.85 points, of size difference before treating the paper as changed by
    // the driver.
    if (Math.abs(page.getWidth() - points(settings.widthMm())) > points(.3) || Math.abs(page.getHeight() - points(settings.heightMm())) > points(.3)) throw new PrinterException("The driver changed the paper size. Set " + settings.widthMm() + " × " + settings.heightMm() + " mm in Printer preferences, then try one test print.");
    Rectangle2D content = transform(page).createTransformedShape(ink).getBounds2D();
    // Clamps the imageable area to the sheet in case the driver reports it extending past an edge.
    double left = Math.max(0, page.getImageableX()), top = Math.max(0, page.getImageableY());
    double right = Math.min(page.getWidth(), page.getImageableX() + page.getImageableWidth());
    double bottom = Math.min(page.getHeight(), page.getImageableY() + page.getImageableHeight());
    Rectangle2D quiet = barcodeSpace == null ? null : transform(page).createTransformedShape(barcodeSpace).getBounds2D();
    double tolerance = .05;
    // Ink must stay inside the imageable area, while the quiet zone only has to stay within the
    // full sheet width; both use a 0.05-point slack.
    if (content.getMinX() < left - tolerance || content.getMinY() < top - tolerance || content.getMaxX() > right + tolerance || content.getMaxY() > bottom + tolerance || quiet != null && (quiet.getMinX() < -tolerance || quiet.getMaxX() > page.getWidth() + tolerance)) throw new PrinterException(barcodeSpace == null ? "These settings would cut off the receipt. Reduce the alignment shift or check the loaded paper." : "These settings would cut off label content or barcode spacing. Reduce the alignment shift, hide a field, or use a larger label.");
  }

  @Override public int getNumberOfPages() { return count; }

  @Override public PageFormat getPageFormat(int index) { index(index); return (PageFormat) format.clone(); }

  /**
   * The same object paints every page, because all copies are identical.
   */
  @Override public Printable getPrintable(int index) { index(index); return this; }

  private void index(int index) { if (index < 0 || index >= count) throw new IndexOutOfBoundsException(index); }

  @Override public int print(Graphics graphics, PageFormat page, int index) throws PrinterException {
    if (index < 0 || index >= count) return Printable.NO_SUCH_PAGE;
    // Checked again because the driver's format can differ from the one validated at construction.
    checkPage(page);
    Graphics2D g = (Graphics2D) graphics.create();
    // Nearest-neighbour scaling keeps pixel edges sharp instead of blending them.
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g.drawImage(image, transform(page), null);
    // Disposes only the copy, so the caller's graphics state is unchanged.
    g.dispose();
    return PAGE_EXISTS;
  }

  /**
   * Any pixel whose RGB is not pure white counts as ink, with alpha masked off; a single dark
   * pixel at (3,5) gives the box (3,5,1,1), and an all-white image throws.
   */
  static Rectangle2D inkBounds(BufferedImage image) {
    int left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
    for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
      left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
    }
    if (right < 0) throw new IllegalArgumentException("Empty label");
    return new Rectangle2D.Double(left, top, right - left + 1, bottom - top + 1);
  }
}
