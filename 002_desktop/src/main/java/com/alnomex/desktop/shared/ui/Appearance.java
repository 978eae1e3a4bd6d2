/*
 * Two appearance choices. stored reads a saved name case-insensitively and falls back to LIGHT
 * when it is null or unknown.
 */
package com.alnomex.desktop.shared.ui;

import java.util.Locale;

public enum Appearance {
    LIGHT,
    DARK;

    static Appearance stored(String value) {
        if (value == null) return LIGHT;
        try { return valueOf(value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return LIGHT; }
    }
}
