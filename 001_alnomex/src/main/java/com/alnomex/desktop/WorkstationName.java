/*
 * Validates workstation names entered by the user and supplies a fallback name built from the
 * terminal UUID when a name is missing or invalid. validate() throws a Validation carrying a
 * localizable message key, and display() and suggestion() turn that failure into the fallback.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.util.Locale;
import java.util.UUID;

/** Workstation names are capped at 60 code points and screened for control characters. */
final class WorkstationName {
    /**
     * The exception message is rendered in English, while uiText() keeps the key so callers can
     * show it in the user's language.
     */
    static final class Validation extends IllegalArgumentException implements LocalizedProblem {
        private final UiText text;

        private Validation(String key) {
            this(UiText.key(key));
        }

        private Validation(UiText text) {
            super(text.render(Locale.ENGLISH));
            this.text = text;
        }

        @Override
        public UiText uiText() {
            return text;
        }
    }

    private WorkstationName() {}

    static String validate(String input) {
        var value = input == null ? "" : input.strip();
        if (value.isEmpty()) throw new Validation("desktop.workstationName.enterAWorkstationName");
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts once even though it takes two chars.
        if (value.codePointCount(0, value.length()) > 60) {
            throw new Validation("desktop.workstationName.use60CharactersOrFewerForTheWorkstationName");
        }
        // This scans the original input, not the stripped value. A trailing newline is removed by
        // strip() but still rejected here. Input cannot be null at this point, because null became
        // "" and threw above. 0x2028 and 0x2029 are the Unicode line and paragraph separators.
        if (input.codePoints().anyMatch(code -> Character.isISOControl(code)
                || code == 0x2028
                || code == 0x2029)) {
            throw new Validation("desktop.workstationName.keepTheWorkstationNameOnOneLineWithoutControlCharacters");
        }
        return value;
    }

    /**
     * Any validation failure gives "Workstation " plus the UUID's first group, for example
     * "Workstation 123e4567".
     */
    static String display(String input, UUID terminal) {
        try {
            return validate(input);
        } catch (IllegalArgumentException invalid) {
            return "Workstation " + shortId(terminal);
        }
    }

    static String suggestion(UUID terminal) {
        // If COMPUTERNAME is unset, display() receives null and falls back to the UUID-based name.
        var computer = System.getenv("COMPUTERNAME");
        return display(computer, terminal);
    }

    /**
     * The canonical UUID text always starts with eight hex digits followed by a hyphen, so this
     * takes the first group.
     */
    static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }
}
