/*
 * Checks that ThemePalette gives fixed colours for each appearance and token, and that, once Theme
 * is installed on the data folder, switchTo stores the appearance where ThemePreferenceRepository
 * reads it back.
 */
package com.alnomex.desktop.shared.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemeTest {
    @Test
    void paletteGivesEveryTokenAColorAndTheAppearanceIsKept(@TempDir Path data) throws Exception {
        ThemePalette palette = ThemePalette.load();
        assertEquals("#111418", palette.flat(Appearance.DARK, ColorToken.CANVAS));
        assertEquals("#172554", palette.flat(Appearance.LIGHT, ColorToken.NAVIGATION));
        // Fixed tokens take no appearance. The eight-digit value carries an alpha channel.
        assertEquals("#00000099", palette.flat(FixedColorToken.VIDEO_OVERLAY));

        Theme.install(data);
        Theme.switchTo(Appearance.DARK);
        assertEquals(Appearance.DARK, new ThemePreferenceRepository(data).load());
        // Switching back to LIGHT keeps the static theme from staying dark for later tests.
        Theme.switchTo(Appearance.LIGHT);
    }
}
