/*
 * An IOException carrying a status for callers to branch on, such as 401 or 403 versus others,
 * alongside displayable text.
 */
package com.alnomex.desktop.connection.control;

import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.util.Locale;

/** Safe administrative failure with a status suitable for operator guidance. */
public final class AdminAccessException extends IOException implements LocalizedProblem {
    private final int status;
    private final UiText uiText;

    AdminAccessException(int status, String message) {
        super(message);
        this.status = status;
        this.uiText = UiText.literal(message);
    }

    /**
     * The exception message is the English rendering; uiText keeps the original for display in the
     * user's language.
     */
    AdminAccessException(int status, UiText message) {
        super(message.render(Locale.ENGLISH));
        this.status = status;
        this.uiText = message;
    }

    public int status() { return status; }

    @Override
    public UiText uiText() {
        return uiText;
    }
}
