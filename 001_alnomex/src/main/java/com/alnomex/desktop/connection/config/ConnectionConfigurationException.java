/*
 * Checked configuration failure carrying a Reason category and a localizable UiText. getMessage()
 * returns the English rendering, and uiText() keeps the form that other locales can render.
 */
package com.alnomex.desktop.connection.config;

import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.util.Locale;

public final class ConnectionConfigurationException extends IOException implements LocalizedProblem {
    /** Failure category carried by the thrown configuration exception. */
    public enum Reason {
        MISSING,
        INVALID,
        UNSUPPORTED_SCHEMA,
        ALREADY_CONFIGURED,
        STALE_REVISION,
        OPERATION_CONFLICT,
        UNAVAILABLE,
        LAN_MANAGED,
        ACCESS_DENIED,
        WRONG_STORE,
        PENDING_SWITCH
    }

    private final Reason reason;
    private final UiText uiText;

    /**
     * Plain strings are wrapped as literal text, so both constructors produce the same pair of
     * message forms.
     */
    ConnectionConfigurationException(Reason reason, String message) {
        this(reason, UiText.literal(message));
    }

    ConnectionConfigurationException(Reason reason, UiText message) {
        // The message is fixed in English at construction, so later locale changes affect only
        // uiText().
        super(message.render(Locale.ENGLISH));
        this.reason = reason;
        uiText = message;
    }

    /** Returns the specific recovery category. */
    public Reason reason() {
        return reason;
    }

    @Override public UiText uiText() {
        return uiText;
    }
}
