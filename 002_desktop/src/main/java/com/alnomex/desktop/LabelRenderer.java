/*
 * Draws a product's barcode identifier as a two-colour raster label at 203 or 300 dpi: optional
 * store name, title and price sit above Code 128 bars, and the optional barcode number and SKU sit
 * below them. render tries the standard layout first and retries once with a compact layout of
 * smaller fonts and gaps, but only when the error concerns space. Sizes are worked out in 203-dpi
 * dots, 8 per millimetre, and scaled for 300 dpi. A failure returns a Result with a null image and
 * a message for the user instead of throwing.
 */
package com.alnomex.desktop;

import com.google.zxing.oned.Code128Writer;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

/** Draws a Code 128 raster label. */
final class LabelRenderer {
  record Options(
      int widthMm,
      int heightMm,
      boolean name,
      boolean price,
      boolean sku,
      boolean numbers,
      boolean store) {}
  /**
   * Successful results carry the barcode's bounding rectangle and module width; error results use
   * the short constructor, which leaves bars null and module 0.
   */
  record Result(
      java.awt.image.BufferedImage image,
      String error,
      boolean shortened,
      java.awt.Rectangle bars,
      int module) {
    Result(java.awt.image.BufferedImage image, String error, boolean shortened) {
      this(image, error, shortened, null, 0);
    }
    /**
     * Success is judged by the error text being empty, never by inspecting the image.
     */
    boolean valid() { return error.isEmpty(); }
  }
  static Result render(String title, String storeName, LabelItem item, Options options) {
    // Renders at 203 dpi.
    return render(title, storeName, item, options, 203);
  }

  /** Renders at 203 or 300 dpi, retrying with a compact layout when the standard one does not fit. */
  static Result render(String title, String storeName, LabelItem item, Options options, int dpi) {
    var standard = renderLayout(title, storeName, item, options, dpi, false);
    if (standard.valid()) return standard;
    // Only these prefixes, all about space, trigger the compact retry; input errors such as a
    // blank barcode return at once, and the prefixes must match the messages in renderLayout.
    if (!standard.error().startsWith("This barcode needs")
        && !standard.error().startsWith("The label is too short")
        && !standard.error().startsWith("The price needs")
        && !standard.error().startsWith("The SKU needs")
        && !standard.error().startsWith("The barcode number needs")) return standard;
    return renderLayout(title, storeName, item, options, dpi, true);
  }

  private static Result renderLayout(
      String title, String storeName, LabelItem item, Options options, int dpi, boolean compact) {
    if (dpi != 203 && dpi != 300)
      return new Result(null, "Choose 203 or 300 dpi to match the printer.", false);
    // For 300 dpi the scale is 300 / 203.2 ≈ 1.476, turning 8 dots per millimetre into about 11.8.
    var scale = dpi == 203 ? 1.0 : 300.0 / 203.2;
    if (options.widthMm() < 20 || options.widthMm() > 150 || options.heightMm() < 15
        || options.heightMm() > 150)
      return new Result(null, "Choose a label between 20–150 mm wide and 15–150 mm high.", false);
    if (item == null) return new Result(null, "This product has no active variants available for labelling.", false);
    var code = item.barcode();
    if (code.isBlank())
      return new Result(null, "This product has no barcode identifier. Update it in Shopfront.example first.", false);
    // Only printable ASCII characters, codes 32 to 126, are passed to the encoder.
    if (code.chars().anyMatch(c -> c < 32 || c > 126))
      return new Result(null, "This identifier contains characters that cannot be used in a Code 128 label.", false);
    boolean[] pattern;
    // Any IllegalArgumentException from the encoder is reported as an identifier that is too long.
    try { pattern = new Code128Writer().encode(code); }
    catch (IllegalArgumentException ex) {
      return new Result(null, "This identifier is too long for a Code 128 label.", false);
    }
    // For example, 50 mm gives 400 dots at 203 dpi, and round(400 × 1.476) = 591 at 300 dpi.
    int width = unit(options.widthMm() * 8, scale);
    int height = unit(options.heightMm() * 8, scale);
    int margin = unit(12, scale);
    // The module width is at most 3 scaled dots and otherwise shrinks so that the pattern plus 20
    // spare modules fits inside the margins: a width of 400, a margin of 12 and 200 modules give
    // min(3, 376 / 220) = 1.
    int module = Math.min(unit(3, scale), (width - margin * 2) / (pattern.length + 20));
    // The standard layout needs bars at least two (scaled) dots wide; the compact layout accepts one.
    if (module < (compact ? 1 : Math.ceil(2.0 * scale)))
      return new Result(
          null,
          "This barcode needs more printable dots than this label provides. Its complete value cannot fit, even at the printer's finest spacing.",
          false);
    var image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
    var g = image.createGraphics();
    g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER));
    g.fillRect(0, 0, width, height);
    g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_INK));
    // Text antialiasing is off, so glyph edges stay in the two fill colours.
    g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
        java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    var top = new java.util.ArrayList<String>();
    if (options.store()) top.add(storeName);
    if (options.name()) {
      top.add(title);
      if (!"Standard product".equals(item.name())) top.add(item.name());
    }
    var y = margin;
    var shortened = false;
    for    (int i = 0; i < top.size(); i++) {
      // The second font argument is true only for the title line, which is index 1 when the store
      // line comes first and index 0 otherwise.
      g.setFont(Theme.font(unit(compact ? 13 : 19, scale), i == (options.store() ? 1 : 0)));
      // Top lines that are too wide are shortened with an ellipsis and flagged as shortened,
      // whereas the price, number and SKU are rejected if they do not fit.
      var text = fit(top.get(i), g.getFontMetrics(), width - margin * 2);
      shortened |= !text.equals(top.get(i));
      y += g.getFontMetrics().getAscent();
      center(g, text, width, y);
      y += g.getFontMetrics().getDescent() + unit(compact ? 1 : 5, scale);
    }
    if (options.price() && !item.price().isBlank()) {
      g.setFont(Theme.font(unit(compact ? 16 : 23, scale), true));
      if (g.getFontMetrics().stringWidth(item.price()) > width - margin * 2) {
        g.dispose();
        return new Result(null, "The price needs more space. Choose a wider label or hide the price.", false);
      }
      y += g.getFontMetrics().getAscent();
      center(g, item.price(), width, y);
      y += g.getFontMetrics().getDescent() + unit(compact ? 2 : 7, scale);
    }
    // Reserve readable-text space before choosing the bar height.
    var reservedBelow = margin
        + (options.numbers() ? unit(compact ? 17 : 22, scale) : 0)
        + (options.sku() && !item.sku().isBlank() ? unit(compact ? 17 : 22, scale) : 0);
    // The bars take all the height left over; the minimum of 55 scaled dots is about 6.9 mm at 203
    // dpi.
    var barHeight = height - y - reservedBelow;
    if (barHeight < unit(55, scale)) {
      g.dispose();
      return new Result(null, "The label is too short for these details. Use a taller label or hide a field.", false);
    }
    // The bars are centred, and each true entry in the pattern becomes one dark module-wide
    // column.
    int x = (width - pattern.length * module) / 2;
    var barcode = new java.awt.Rectangle(x, y, pattern.length * module, barHeight);
    for (int i = 0; i < pattern.length; i++)
      if (pattern[i]) g.fillRect(x + i * module, y, module, barHeight);
    y += barHeight;
    if (options.numbers()) {
      g.setFont(Theme.font(unit(compact ? 14 : 16, scale), false));
      if (g.getFontMetrics().stringWidth(code) > width - margin * 2) {
        g.dispose();
        return new Result(null, "The barcode number needs more space. Use a wider label or hide the number.", false);
      }
      // These fixed baseline steps fill the space that reservedBelow set aside for this line.
      y += unit(compact ? 15 : 19, scale);
      center(g, code, width, y);
    }
    if (options.sku() && !item.sku().isBlank()) {
      g.setFont(Theme.font(unit(compact ? 14 : 16, scale), false));
      var sku = "SKU " + item.sku();
      if (g.getFontMetrics().stringWidth(sku) > width - margin * 2) {
        g.dispose();
        return new Result(null, "The SKU needs more space. Use a wider label or hide the SKU.", false);
      }
      y += unit(compact ? 17 : 21, scale);
      center(g, sku, width, y);
    }
    g.dispose();
    return new Result(image, "", shortened, barcode, module);
  }
  /**
   * Converts a 203-dpi dot count to the target dpi, rounding to the nearest dot.
   */
  private static int unit(int value, double scale) { return (int) Math.round(value * scale); }
  private static void center(java.awt.Graphics2D g, String text, int width, int y) {
    g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, y);
  }

  private static String fit(String text, java.awt.FontMetrics metrics, int width) {
    if (metrics.stringWidth(text) <= width) return text;
    int end = text.length();
    while (end > 0 && metrics.stringWidth(text.substring(0, end).stripTrailing() + "…") > width) end--;
    return text.substring(0, end).stripTrailing() + "…";
  }
}
