/*
 * Loads the printer-preset catalog once from a JSON resource when the class initializes, checks
 * each entry, and offers the presets grouped by printer purpose with a custom-size entry added at
 * the end. match turns a stored width and height back into one of those presets and falls back to
 * the custom entry. Preset builds localized names and size text for display, and decorate sets up
 * a combo box with small paper-shaped icons, tooltips and a repaint when the items text is
 * rebound.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComboBox;

/** Defaults loaded from the versioned printer-preset catalog. */
final class PrintingPresets {
    /** Named presets use the catalog's physical size; a zero width marks a custom size. */
    record Preset(String id, String name, PrinterPurpose purpose, int width, int height, String feed) {
        boolean custom() { return width == 0; }
        String dimensions() {
            // Receipt presets show only their width, and a width of 200 or more is shown as the A4
            // text. Other presets show width and height. For example, a label of width 40 and
            // height 30 renders "mm" with value1=40 and value2=30.
            return custom() ? text("customSize").render() : purpose == PrinterPurpose.RECEIPTS
                ? width >= 200 ? text("a4210297Mm").render() : text("widthMm", Map.of("value1", width)).render() : text("mm", Map.of("value1", width, "value2", height)).render();
        }
        String localizedName() {
            if (custom()) return text("customSize").render();
            // Any id not listed here throws. load does not check ids against this list, so an
            // unlisted catalog id only fails when its name is first rendered.
            return UiText.key("resource.printing.presetsV1." + switch (id) {
                case "receipt-80" -> "everydayReceipt";
                case "receipt-58" -> "compactReceipt";
                case "receipt-a4" -> "a4RegisterReport";
                case "barcode-30x20" -> "miniProductLabel";
                case "barcode-35x25" -> "smallLabel";
                case "barcode-40x20" -> "shortProductLabel";
                case "barcode-40x25" -> "smallRetailLabel";
                case "barcode-40x30" -> "everydayRetailLabel";
                case "barcode-40x40" -> "squareProductLabel";
                case "barcode-50x20" -> "wideShortLabel";
                case "barcode-50x25" -> "compactPriceLabel";
                case "barcode-50x30" -> "productAndPriceLabel";
                case "barcode-55x25" -> "widePriceLabel";
                case "barcode-58x43" -> "detailedProductLabel";
                case "barcode-60x25" -> "wideCompactLabel";
                case "barcode-60x40" -> "productLabelWithMoreDetails";
                case "barcode-70x50" -> "largeProductLabel";
                case "barcode-75x50" -> "stockIdentificationLabel";
                case "barcode-80x50" -> "wideProductLabel";
                case "barcode-100x50" -> "wideCartonLabel";
                case "barcode-100x100" -> "squareCartonLabel";
                case "barcode-100x150" -> "parcelSizeProductLabel";
                default -> throw new IllegalStateException(text("invalidPaperPreset").render() + ": " + id);
            }).render();
        }
        /**
         * Label entries put the dimensions before the name, while receipt entries put the name
         * first.
         */
        @Override public String toString() { String translated = localizedName(); return custom() ? translated : purpose == PrinterPurpose.LABELS ? dimensions() + " — " + translated : translated + " · " + dimensions(); }
    }

    private static UiText text(String suffix) { return UiText.key("desktop.printingPresets." + suffix); }
    private static UiText text(String suffix, Map<String, ?> values) { return UiText.key("desktop.printingPresets." + suffix, values); }

    /**
     * Built during class initialization. A load failure therefore surfaces as
     * ExceptionInInitializerError, and the class cannot be used after that.
     */
    private static final List<Preset> ALL = load();

    static List<Preset> forPurpose(PrinterPurpose purpose) {
        var result = new ArrayList<>(ALL.stream().filter(p -> p.purpose() == purpose).toList());
        // List.sort is stable, so the 40×30 label moves to the front and every other label keeps
        // its catalog order.
        if (purpose == PrinterPurpose.LABELS) result.sort(Comparator.comparingInt(p -> p.width() == 40 && p.height() == 30 ? 0 : 1));
        // The custom entry is always last, and match relies on that for its fallback.
        result.add(new Preset("custom", "Custom size", purpose, 0, 0, "driver"));
        return List.copyOf(result);
    }
    static Preset match(PrinterPurpose purpose, int width, int height) {
        var choices = forPurpose(purpose);
        // Receipts match on width alone, and the first hit wins. If a receipt printer has width 80
        // and any height, it gets the first width-80 receipt preset; with no hit, it gets the
        // trailing custom entry.
        return choices.stream().filter(p -> p.width() == width && (purpose == PrinterPurpose.RECEIPTS || p.height() == height))
            .findFirst().orElse(choices.get(choices.size() - 1));
    }

    private static List<Preset> load() {
        // The catch below wraps every failure in this method, including the explicit
        // IllegalStateExceptions, in ExceptionInInitializerError.
        try (InputStream input = PrintingPresets.class.getResourceAsStream("/printing/presets-v1.json")) {
            if (input == null) throw new IllegalStateException(text("printerPresetCatalogIsMissing").render());
            JsonNode root = Json.MAPPER.readTree(input);
            // A missing version reads as 0 and is rejected.
            if (root.path("version").asInt() != 1) throw new IllegalStateException(text("unsupportedPresetCatalog").render());
            var result = new ArrayList<Preset>();
            var ids = new HashSet<String>();
            for (JsonNode node : root.path("presets")) {
                // An unknown purpose string makes valueOf throw, which aborts loading.
                var preset = new Preset(node.path("id").asText(), node.path("name").asText(), PrinterPurpose.valueOf(node.path("purpose").asText()),
                    node.path("width").asInt(), node.path("height").asInt(), node.path("feed").asText());
                // HashSet.add returns false for an id already seen, so duplicates are rejected
                // along with blank ids, blank names and any feed other than gap or continuous.
                if (preset.id().isBlank() || preset.name().isBlank() || !ids.add(preset.id()) || !Set.of("gap", "continuous").contains(preset.feed())) throw new IllegalStateException(text("invalidPaperPreset").render());
                // The instance is thrown away; only whether construction throws matters, and an
                // exception aborts the whole catalog.
                new PrinterSettings(preset.width(), preset.height(), 203, false, 0.0, 0.0);
                result.add(preset);
            }
            if (result.isEmpty()) throw new IllegalStateException(text("emptyPaperPresetCatalog").render());
            return List.copyOf(result);
        } catch (Exception error) { throw new ExceptionInInitializerError(error); }
    }

    static void decorate(JComboBox<Preset> combo) {
        combo.setMaximumRowCount(6);
        // Only Preset values get an icon.
        Theme.icons(combo, value -> value instanceof Preset preset ? new StockIcon(preset) : null);
        Theme.tooltips(combo, value -> value == null ? null : value.toString());
        LocalizedText.bind(combo, "items", combo::repaint);
    }

    private record StockIcon(Preset preset) implements Icon {
        @Override public int getIconWidth() { return 46; } @Override public int getIconHeight() { return 34; }
        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) {
            // Works on a copy of the Graphics so the hint and colors do not leak to the caller;
            // the copy is disposed at the end.
            var g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The shape fits within 36×23. For 40×30, the ratio is 1.333 and h starts at 27, which
            // is capped to 23, so w becomes 30. For 100×150, h is capped to 23 and w becomes 15.
            double ratio = preset.custom() ? 1.5 : (double) preset.width() / preset.height(); int w = 36, h = (int) (w / ratio); if (h > 23) { h = 23; w = (int) (h * ratio); }
            // Minimum sizes keep tiny shapes visible, and left centers the shape in the 46-pixel
            // icon width.
            w = Math.max(9, w); h = Math.max(8, h); int left = x + (46 - w) / 2;
            g.setColor(Theme.fixed(FixedColorToken.MEDIA_PRESET_SHADOW)); g.fillRoundRect(left - 3, y + 1, w + 6, 31, 4, 4);
            g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER)); g.fillRoundRect(left, y + 4, w, h, 3, 3);
            g.setColor(Theme.fixed(FixedColorToken.MEDIA_PRESET_EDGE)); g.drawRoundRect(left, y + 4, w, h, 3, 3);
            // Short labels get a 5-pixel paper strip starting 4 pixels below the label's bottom
            // edge.
            if (preset.purpose() == PrinterPurpose.LABELS && h < 22) { g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER)); g.fillRect(left, y + h + 8, w, 5); }
            g.dispose();
        }
    }
}
