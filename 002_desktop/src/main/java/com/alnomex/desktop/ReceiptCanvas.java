/*
 * Lays out receipt text, an optional logo and an optional QR code as rows and paints them onto
 * page images. Page size comes from paper millimetres times dots per millimetre. render measures
 * each line in its font, wraps it to the usable width and splits rows into pages by printable
 * height. Paper up to 150 mm wide is treated as a roll whose single page grows to fit every row.
 * It returns the pages and wrapped text lines, or throws IllegalArgumentException when page, count
 * or pixel limits are exceeded.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class ReceiptCanvas {
  enum Align { LEFT, CENTER, RIGHT }
  record Text(String left, String right, boolean bold, Align align) {}
  record Result(List<BufferedImage> pages, List<Text> text) {}
  private record Row(Text text, BufferedImage image, int width, int height, Font font) {}
  private ReceiptCanvas(){}

  static Align header(final JsonNode config) {
    return switch (config.path("header_header_position").asText()) {
      case "left" -> Align.LEFT; case "right" -> Align.RIGHT; default -> Align.CENTER; };
  }

  static Result render(
      final List<Text> source, final CloudStore store, final JsonNode config, final int width,
      final int height, final double dots, final String reference,
      final int maxPages, final long maxPixels) {
    return render(source, CloudReceiptConfig.branding(store), config, width, height, dots,
        reference, maxPages, maxPixels);
  }

  static Result render(
      final List<Text> source, final ReceiptBranding branding, final JsonNode config, final int width,
      final int height, final double dots, final String reference,
      final int maxPages, final long maxPixels) {
    // Example: 80 mm at 8 dots/mm gives 640 px. With an 80 mm width the base font is 3.0 mm (24
    // px) and a line is 4.5 mm (36 px).
    int widthPixels = (int) Math.round(width * dots);
    int heightPixels = (int) Math.round(height * dots);
    final int margin = (int) Math.round(
        ReceiptTypography.marginMm(config, width) * dots);
    final int baseFont = (int) Math.round((width > 100 ? 3.4 : width < 70 ? 2.8 : 3.0) * dots);
    final int line = (int) Math.round((width > 100 ? 5.0 : 4.5) * dots);
    final int available = widthPixels - 2 * margin;
    // One line is reserved below the content, and at least three lines of room are required.
    int printable = heightPixels - 2 * margin - line;
    if (printable < line * 3 || source.size() > 10_000)
      throw new IllegalArgumentException("This document exceeds the selected page size.");
    final List<Row> rows = new ArrayList<>();
    final List<Text> text = new ArrayList<>();
    // The logo shows unless header_show_logo is false. It is fitted within 40 mm by 20 mm while
    // leaving a line of space.
    final BufferedImage logo = config.path("header_show_logo").asBoolean(true)
        ? branding.logo()
        : null;
    if (logo != null) {
      rows.add(artwork(logo, Math.min(available, (int) Math.round(40.0 * dots)),
          Math.min(printable - line, (int) Math.round(20.0 * dots)), header(config), line));
    }
    final Graphics2D metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    for (final Text entry : source) {
      metrics.setFont(ReceiptTypography.font(config, width, baseFont, entry.bold(),
          entry.left() + entry.right()));
      final FontMetrics fm = metrics.getFontMetrics();
      // When the left and right texts plus a margin do not fit side by side, each is wrapped onto
      // its own rows, with right pieces drawn at the right edge. Otherwise the right text stays on
      // the first wrapped left row.
      if (!entry.right().isBlank() && fm.stringWidth(entry.left()) + fm.stringWidth(entry.right()) + margin > available) {
        for (final String part : wrap(entry.left(), fm, available))
          add(rows, text, new Text(part, "", entry.bold(), entry.align()), line, metrics.getFont());
        for (final String part : wrap(entry.right(), fm, available))
          add(rows, text, new Text("", part, entry.bold(), Align.LEFT), line, metrics.getFont());
      } else {
        final List<String> parts = wrap(entry.left(), fm, available);
        for (int i = 0; i < parts.size(); i++)
          add(rows, text, new Text(parts.get(i), i == 0 ? entry.right() : "", entry.bold(),
              entry.align()), line, metrics.getFont());
      }
    }
    metrics.dispose();
    final BufferedImage qr = ReceiptAssets.qr(
        ReceiptConfig.qrUrl(config, branding.defaults()),
        (int) Math.round(25.0 * dots));
    if (qr != null) rows.add(artwork(qr,
        Math.min(available, (int) Math.round(25.0 * dots)),
        Math.min(printable - line, (int) Math.round(25.0 * dots)), Align.CENTER, line));
    // For a roll, the height is all rows plus margins and the reserved line, rounded up to whole
    // millimetres. Example: 1,000 px of rows, 24 px margins and a 36 px line give 1,084 px. At 8
    // dots/mm that is 135.5 mm, rounded to 136 mm or 1,088 px.
    if (width <= 150) {
      long continuousHeight = 2L * margin + line;
      for (final Row row : rows) continuousHeight += row.height();
      final long lengthMm = (long) Math.ceil(continuousHeight / dots);
      final long pixelHeight = Math.round(lengthMm * dots);
      // The roll is refused beyond 3,270 mm or an int height, or beyond maxPixels or 24,000,000
      // pixels.
      if (lengthMm > 3_270 || pixelHeight > Integer.MAX_VALUE
          || (long) widthPixels * pixelHeight > Math.min(maxPixels, 24_000_000L))
        throw new IllegalArgumentException("This receipt exceeds the supported continuous length. Print this order on A4.");
      heightPixels = (int) pixelHeight;
      final int continuousPrintable = heightPixels - 2 * margin - line;
      printable = continuousPrintable;
    }
    final List<List<Row>> pages = new ArrayList<>();
    List<Row> page = new ArrayList<>(); int used = 0;
    // A row starts a new page when it would overflow the current one. A row taller than a page
    // still goes alone onto an empty page, so paging always advances.
    for (final Row row : rows) {
      if (used + row.height() > printable && !page.isEmpty())
      { pages.add(page); page = new ArrayList<>(); used = 0; }
      page.add(row); used += row.height();
    }
    if (!page.isEmpty()) pages.add(page);
    // The pixel budget counts every page: width times height times page count.
    if (pages.size() > maxPages || (long) widthPixels * heightPixels * pages.size() > maxPixels)
      throw new IllegalArgumentException("This document is too long for the selected paper. Choose longer paper or A4.");
    final List<BufferedImage> images = new ArrayList<>();
    for (int at = 0; at < pages.size(); at++) {
      final BufferedImage image = new BufferedImage(widthPixels, heightPixels, BufferedImage.TYPE_INT_RGB);
      final Graphics2D g = image.createGraphics();
      g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER)); g.fillRect(0, 0, widthPixels, heightPixels);
      g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_INK));
      // With anti-aliasing off, glyph pixels keep only the paper and ink colours.
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      int y = margin;
      for (final Row row : pages.get(at)) {
        final Text entry = row.text();
        if (row.font() != null) g.setFont(row.font());
        if (row.image() != null) {
          final int x = entry.align() == Align.CENTER ? (widthPixels - row.width()) / 2
              : entry.align() == Align.RIGHT ? widthPixels - margin - row.width() : margin;
          // An artwork row's height includes one line of spacing, so the image is drawn that much
          // shorter than the row.
          g.drawImage(row.image(), x, y, row.width(), row.height() - line, null);
        } else {
          final int x = entry.align() == Align.CENTER
              ? (widthPixels - g.getFontMetrics().stringWidth(entry.left())) / 2
              : entry.align() == Align.RIGHT
              ? widthPixels - margin - g.getFontMetrics().stringWidth(entry.left()) : margin;
          g.drawString(entry.left(), x, y + line);
          if (!entry.right().isBlank())
            g.drawString(entry.right(), widthPixels - margin - g.getFontMetrics().stringWidth(entry.right()), y + line);
        }
        y += row.height();
      }
      // Multi-page output prints a page number and the reference on the bottom margin. The font is
      // three pixels smaller than the base but never below 10.
      if (pages.size() > 1) {
        final String footer = "Page " + (at + 1) + " of " + pages.size() + " · " + reference;
        g.setFont(ReceiptTypography.font(config, width,
            Math.max(10, baseFont - 3), false, footer)); g.drawString(footer, margin, heightPixels - margin);
      }
      g.dispose(); images.add(image);
    }
    return new Result(List.copyOf(images), List.copyOf(text));
  }

  private static Row artwork(final BufferedImage image, final int maxWidth, final int maxHeight,
                             final Align align, final int line) {
    // A uniform scale fits both bounds and may enlarge small images. A 200x100 logo fitted into
    // 320x160 scales by 1.6, and the row height then adds one line.
    final double scale = Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight());
    return new Row(new Text("", "", false, align), image,
        Math.max(1, (int) Math.round(image.getWidth() * scale)),
        Math.max(1, (int) Math.round(image.getHeight() * scale)) + line, null);
  }

  private static void add(final List<Row> rows, final List<Text> text, final Text value,
                          final int line, final Font font) { rows.add(new Row(value, null, 0, line, font)); text.add(value); }

  private static List<String> wrap(final String value, final FontMetrics metrics, final int width) {
    final List<String> result = new ArrayList<>();
    // Control characters other than line feed become spaces. Text is split into paragraphs on any
    // line break, keeping empty ones so blank lines survive.
    for (final String paragraph : value.replaceAll("[\\p{Cntrl}&&[^\\n]]", " ").split("\\R", -1)) {
      String rest = paragraph;
      // Each pass keeps the longest prefix that fits, then backs up to the last space at or before
      // that point when one exists past index 0. Leading spaces are stripped from the rest, and an
      // unbreakable word is cut mid-word.
      while (metrics.stringWidth(rest) > width && rest.length() > 1) {
        int end = rest.length();
        while (end > 1 && metrics.stringWidth(rest.substring(0, end)) > width) end--;
        final int space = rest.lastIndexOf(' ', end);
        if (space > 0) end = space;
        result.add(rest.substring(0, end)); rest = rest.substring(end).stripLeading();
      }
      result.add(rest);
    }
    return result;
  }
}
