package com.alnomex.desktop;

/**
 * Paper and alignment of one printer: the stock size in millimetres, the print resolution, a half
 * turn for printers that feed upside down, and a shift of the content in millimetres. The limits
 * are those the setup screens offer, so a size or resolution read from a file or a station that
 * no screen could set is refused.
 */
record PrinterSettings(int widthMm, int heightMm, int dpi, boolean upsideDown, double rightMm, double downMm) {
    PrinterSettings {
        if (widthMm < 20 || widthMm > 210 || heightMm < 15 || heightMm > 297)
            throw new IllegalArgumentException("Unsupported paper size " + widthMm + " × " + heightMm + " mm.");
        if (dpi != 203 && dpi != 300) throw new IllegalArgumentException("Unsupported print resolution " + dpi + " dpi.");
        if (!(Math.abs(rightMm) <= 10) || !(Math.abs(downMm) <= 10))
            throw new IllegalArgumentException("Alignment shifts must stay within 10 mm.");
    }
}
