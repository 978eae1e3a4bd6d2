package com.alnomex.desktop.connection.config;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.util.Locale;

/** Selects and reads a store's operating model at Cloud. */
public interface StoreOperatingModelApi {
    /** @return the store state after selecting the operating model */
    StoreProfile select(String actorId, OperatingModel model, String adminSessionToken)
            throws IOException;

    /** @return the current store state */
    StoreProfile read(String actorId, String adminSessionToken)
            throws IOException, InterruptedException;

    /**
     * Raised when a selection could not be confirmed either way. The exception text is English,
     * while uiText keeps the key for localized display.
     */
    final class UncertainSelection extends IOException implements LocalizedProblem {
        private static final UiText MESSAGE = UiText.key(
                "connection.config.storeOperatingModelApi.weCouldnTConfirmTheModeChangeSelectCheckStatus");

        public UncertainSelection(Throwable cause) {
            super(MESSAGE.render(Locale.ENGLISH), cause);
        }

        @Override
        public UiText uiText() {
            return MESSAGE;
        }
    }
}
