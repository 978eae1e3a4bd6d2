/*
 * Checks that AppLocale falls back to English and asks for a choice when the system locale is
 * German. A selected language is stored under the profile folder and wins over the system locale
 * on the next initialize.
 */
package com.alnomex.desktop.shared.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppLocaleTest {
    @Test
    void chosenLanguageIsKeptAcrossARestart(@TempDir Path profile) throws Exception {
        AppLocale.initialize(profile, Locale.GERMANY, false);
        assertEquals(Locale.ENGLISH, AppLocale.locale());
        assertTrue(AppLocale.needsChoice());

        AppLocale.select(LanguagePreference.FRENCH);
        AppLocale.initialize(profile, Locale.ENGLISH, false);
        assertEquals(Locale.FRENCH, AppLocale.locale());
        // Resets the static locale to English so the choice does not leak into later tests.
        AppLocale.select(LanguagePreference.ENGLISH);
    }
}
