/*
 * Startup failure that keeps a UiText for localized display, while its exception message is the
 * English rendering used by plain-text consumers.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.util.Locale;

final class ConnectionStartupException extends IOException implements LocalizedProblem {
    private final UiText uiText;

    ConnectionStartupException(String message) {
        this(UiText.literal(message));
    }

    ConnectionStartupException(UiText message) {
        // Rendered once in English at construction; uiText keeps the original so it can be shown
        // in another language later.
        super(message.render(Locale.ENGLISH));
        uiText = message;
    }

    @Override
    public UiText uiText() {
        return uiText;
    }
}
