package com.alnomex.desktop.shared.ui;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The colors of both appearances, read from /theme/palette.properties. An entry is named
 * "light.", "dark." or "fixed." and a token key. A key with no entry of its own takes the entry of
 * its longest tail: "feature.home.text.secondary" falls back to "home.text.secondary", then to
 * "text.secondary", so a role is written once and each feature overrides only what differs.
 * Colors are "#RRGGBB" or "#RRGGBBAA".
 */
final class ThemePalette {
    private final Map<Appearance, EnumMap<ColorToken, Color>> colors = new EnumMap<>(Appearance.class);
    private final EnumMap<FixedColorToken, Color> fixed = new EnumMap<>(FixedColorToken.class);

    private ThemePalette(Properties entries) {
        for (Appearance appearance : Appearance.values()) {
            EnumMap<ColorToken, Color> values = new EnumMap<>(ColorToken.class);
            for (ColorToken token : ColorToken.values()) {
                values.put(token, resolve(entries, appearance.name().toLowerCase(Locale.ROOT), token.key()));
            }
            colors.put(appearance, values);
        }
        for (FixedColorToken token : FixedColorToken.values()) fixed.put(token, resolve(entries, "fixed", token.key()));
    }

    static ThemePalette load() {
        Properties entries = new Properties();
        try (InputStream input = ThemePalette.class.getResourceAsStream("/theme/palette.properties")) {
            if (input == null) throw new IllegalStateException("The theme palette is missing from this build.");
            entries.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException unreadable) {
            throw new IllegalStateException("The theme palette could not be read.", unreadable);
        }
        return new ThemePalette(entries);
    }

    Color color(Appearance appearance, ColorToken token) {
        return colors.get(appearance).get(token);
    }

    Color fixed(FixedColorToken token) {
        return fixed.get(token);
    }

    /** The color as FlatLaf properties write it. */
    String flat(Appearance appearance, ColorToken token) {
        return flat(color(appearance, token));
    }

    String flat(FixedColorToken token) {
        return flat(fixed(token));
    }

    private static String flat(Color color) {
        String rgb = String.format(Locale.ROOT, "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
        return color.getAlpha() == 255 ? rgb : rgb + String.format(Locale.ROOT, "%02X", color.getAlpha());
    }

    private static Color resolve(Properties entries, String set, String key) {
        for (String tail = key; ; tail = tail.substring(tail.indexOf('.') + 1)) {
            String value = entries.getProperty(set + "." + tail);
            if (value != null) return parse(value.trim(), set + "." + key);
            if (tail.indexOf('.') < 0) throw new IllegalStateException("The theme palette has no color for " + set + "." + key);
        }
    }

    private static Color parse(String value, String name) {
        if (!value.matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
            throw new IllegalStateException("The theme palette color " + name + " is not #RRGGBB or #RRGGBBAA: " + value);
        }
        int rgb = Integer.parseInt(value.substring(1, 7), 16);
        int alpha = value.length() == 9 ? Integer.parseInt(value.substring(7), 16) : 255;
        return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }
}
