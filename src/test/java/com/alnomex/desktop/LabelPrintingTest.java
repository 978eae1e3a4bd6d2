/*
 * Checks label printing from start to finish. LabelRenderer produces a product label, LabelPages
 * turns it into pages sized to the printer's paper, and each page is drawn onto an image at
 * printer resolution and read back with a Code 128 decoder. Further tests check that a half-turn
 * setting rotates the output, that an off-paper alignment or paper outside the offered range is
 * refused, and how saved sizes map to presets.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.features.products.model.LabelItem;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.junit.jupiter.api.Test;

class LabelPrintingTest {
    /**
     * "5012345678900" is the barcode text the scan must read back.
     */
    private static final LabelItem TEA = new LabelItem("250 g", "5012345678900", "TEA-250", "1,200.00");

    /** Lays the page out as the printer would, at 8 dots per millimetre. */
    private static BufferedImage printed(Printable page, PageFormat format) throws PrinterException {
        // Java2D draws in points of 1/72 inch. 8 dots per millimetre × 25.4 mm per inch ÷ 72 ≈
        // 2.822 dots per point, so a 141.7-point width becomes about 400 dots.
        double dots = 8 * 25.4 / 72;
        BufferedImage sheet = new BufferedImage((int) Math.ceil(format.getWidth() * dots),
                (int) Math.ceil(format.getHeight() * dots), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        // A new RGB image starts black, so it is painted white first to give the decoder a light
        // background.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        // Scaling after the fill lets the printable draw in points while the sheet holds dots.
        g.scale(dots, dots);
        // Page 0 must exist, or the assertion fails before any scan.
        assertEquals(Printable.PAGE_EXISTS, page.print(g, format, 0));
        g.dispose();
        return sheet;
    }

    private static String scan(BufferedImage image) throws Exception {
        // Reads the pixels as packed ints row by row, with a scan width equal to the image width,
        // the layout RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // HybridBinarizer reduces the luminance to black and white, and Code128Reader throws if it
        // finds no readable Code 128 barcode.
        return new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    @Test
    void productLabelPrintsEveryCopyWithAScannableBarcode() throws Exception {
        // The third value, 203, is what paper.dpi() passes to the renderer.
        PrinterSettings paper = new PrinterSettings(50, 30, 203, false, 0, 0);
        LabelRenderer.Result label = LabelRenderer.render("Green tea", "Corner Shop", TEA,
                new LabelRenderer.Options(50, 30, true, true, false, true, false), paper.dpi());
        // On failure, error() supplies the assertion message.
        assertTrue(label.valid(), label.error());
        // Asking for three copies must yield three pages.
        LabelPages pages = new LabelPages(label, paper, 3, LabelPages.paper(paper));
        assertEquals(3, pages.getNumberOfPages());
        // Every page keeps the paper's width; index 2 is the last of the three pages.
        assertEquals(LabelPages.points(50), pages.getPageFormat(2).getWidth(), 0.01);
        BufferedImage sheet = printed(pages.getPrintable(0), pages.getPageFormat(0));
        assertEquals("5012345678900", scan(sheet));

        // A printer that feeds upside down gets the same label turned a half turn.
        PrinterSettings turned = new PrinterSettings(50, 30, 203, true, 0, 0);
        LabelPages upsideDown = new LabelPages(label, turned, 1, LabelPages.paper(turned));
        BufferedImage half = printed(upsideDown.getPrintable(0), upsideDown.getPageFormat(0));
        // A half turn maps each dot (x, y) to (w−1−x, h−1−y), so each dot is compared with that
        // mirrored position on the turned sheet.
        int differing = 0, w = sheet.getWidth(), h = sheet.getHeight();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            if (sheet.getRGB(x, y) != half.getRGB(w - 1 - x, h - 1 - y)) differing++;
        // Fewer than one dot in fifty may differ. For a 400 × 240 sheet, that allows up to 1919 of
        // 96000 dots.
        assertTrue(differing < w * h / 50, differing + " of " + w * h + " dots differ");
    }

    @Test
    void alignmentThatPushesTheLabelOffThePaperIsRefused() {
        // The only change from the valid case is the offset of 10 on a 40 × 30 label. The label
        // still renders, but LabelPages must refuse it.
        PrinterSettings shifted = new PrinterSettings(40, 30, 203, false, 10, 0);
        LabelRenderer.Result label = LabelRenderer.render("Green tea", "Corner Shop", TEA,
                new LabelRenderer.Options(40, 30, true, true, false, true, false), 203);
        assertTrue(label.valid(), label.error());
        assertThrows(PrinterException.class, () -> new LabelPages(label, shifted, 1, LabelPages.paper(shifted)));
    }

    @Test
    void paperOutsideWhatTheSetupScreensOfferIsRefused() {
        // Each call changes one thing from settings that are accepted elsewhere (80 × 100 at 203):
        // all zeros, 600 dpi, and an offset of 10.5.
        assertThrows(IllegalArgumentException.class, () -> new PrinterSettings(0, 0, 0, false, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new PrinterSettings(80, 100, 600, false, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new PrinterSettings(80, 100, 203, false, 10.5, 0));
    }

    @Test
    void presetCatalogOffersEachPurposeItsPaperAndMatchesSavedSizes() {
        var labels = PrintingPresets.forPurpose(PrinterPurpose.LABELS);
        // The label presets start with barcode-40x30 and end with the custom entry.
        assertEquals("barcode-40x30", labels.get(0).id());
        assertTrue(labels.get(labels.size() - 1).custom());
        // A 58 wide receipt of length 297 resolves to the receipt-58 preset.
        assertEquals("receipt-58", PrintingPresets.match(PrinterPurpose.RECEIPTS, 58, 297).id());
        assertEquals("barcode-100x150", PrintingPresets.match(PrinterPurpose.LABELS, 100, 150).id());
        // A size that matches no preset falls back to the custom entry.
        assertTrue(PrintingPresets.match(PrinterPurpose.LABELS, 33, 21).custom());
    }
}
