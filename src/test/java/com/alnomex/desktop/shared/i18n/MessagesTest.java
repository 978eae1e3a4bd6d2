/*
 * Checks that Messages reads the shipped English and French catalogs, fills the value1 placeholder
 * in formatted text, and answers an unknown key with "Text unavailable."
 */
package com.alnomex.desktop.shared.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessagesTest {
    @Test
    void shippedCatalogsGiveEnglishAndFrenchText() {
        assertEquals("Currency not recorded", Messages.text(Locale.ENGLISH, "shared.format.money.currencyNotRecorded"));
        assertEquals("Devise non enregistrée", Messages.text(Locale.FRENCH, "shared.format.money.currencyNotRecorded"));
        assertEquals("PID: 4242", Messages.format(Locale.ENGLISH, "desktop.startupRecoveryDialog.pid", Map.of("value1", "4242")));
        // The French text puts a space before the colon, so spacing like this comes from the
        // catalog entry, not from the code.
        assertEquals("PID : 4242", Messages.format(Locale.FRENCH, "desktop.startupRecoveryDialog.pid", Map.of("value1", "4242")));
        assertEquals("Text unavailable.", Messages.text(Locale.ENGLISH, "no.such.key"));
    }
}
