/*
 * Chooses the margin and font for receipt text from a JSON config. Paper wider than 100 mm ignores
 * the config and gets a 12 mm margin and the theme font.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Font;

final class ReceiptTypography {
    static int marginMm(JsonNode config, int widthMm) {
        if (widthMm > 100) return 12;
        var requested = config.path("receipt_margin_mm").asInt(5);
        // Only 4, 5, 6 or 8 mm are accepted; a missing value or any other, such as 7, gives 5.
        return requested == 4 || requested == 5 || requested == 6 || requested == 8 ? requested : 5;
    }

    static Font font(JsonNode config, int widthMm, int pixels, boolean bold, String text) {
        if (widthMm > 100) return Theme.font(pixels, bold);
        var family = switch (config.path("receipt_font_family").asText("Receipt mono")) {
            case "Clean sans" -> "SansSerif";
            case "Arial" -> "Arial";
            case "Consolas" -> "Consolas";
            case "Courier New" -> "Courier New";
            case "Classic serif" -> "Serif";
            default -> "Monospaced";
        };
        var font = new Font(family, bold ? Font.BOLD : Font.PLAIN, pixels);
        // canDisplayUpTo returns -1 when every character can be drawn. Otherwise the text switches
        // to the logical Dialog font with the same style and size.
        return font.canDisplayUpTo(text) < 0 ? font
                : new Font(Font.DIALOG, bold ? Font.BOLD : Font.PLAIN, pixels);
    }

    private ReceiptTypography() {}
}
