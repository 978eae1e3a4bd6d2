/*
 * Checks that Money trims and upper-cases a currency code before looking up its symbol, shows an
 * unknown code alone, and gives catalog text for a blank one.
 */
package com.alnomex.desktop.shared.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoneyTest {
    @Test
    void currencySymbolsComeFromTheShippedTable() {
        assertEquals("₦", Money.symbol(" ngn "));
        assertEquals("₦ · NGN", Money.unit("NGN"));
        assertEquals("XYZ", Money.unit("xyz"));
        assertEquals("Currency not recorded", Money.unit(""));
    }
}
