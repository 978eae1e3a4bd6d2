/*
 * Defines how a computer is made ready for a Standalone Store's local setup: an implementation
 * takes the confirmed account, Store, access, owner details and account password and returns the
 * prepared device ID. By default an implementation reports itself unavailable with a translatable
 * message. preview() supplies an implementation that only checks its inputs and returns a fixed
 * device ID.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.i18n.UiText;

import java.util.Arrays;
import java.util.Locale;

/** Prepares this computer for a Standalone Store's local setup. */
public interface StandalonePreparation {
    /**
     * First name and timezone must be non-blank and are trimmed; a null last name or phone becomes
     * empty.
     */
    public record Owner(String firstName, String lastName, String phone, String timezone) {
        public Owner {
            firstName = required(firstName, "first name");
            lastName = lastName == null ? "" : lastName.trim();
            phone = phone == null ? "" : phone.trim();
            timezone = required(timezone, "timezone");
        }
    }

    public record Ready(String deviceId) {
        public Ready {
            deviceId = required(deviceId, "device ID");
        }
    }

    /**
     * Implementations that can prepare the computer override this; unavailableMessage renders the
     * same text in English.
     */
    default boolean available() { return false; }

    default String unavailableMessage() { return unavailableText().render(Locale.ENGLISH); }

    default UiText unavailableText() {
        return UiText.key("app.standalonePreparation.standaloneSetupIsUnavailableInThisWorkstationInstallation");
    }

    Ready prepare(OnboardingGateway.Account account, OnboardingGateway.StoreCommit store,
            OnboardingGateway.AccessCommit access, Owner owner, char[] password) throws Exception;

    static StandalonePreparation preview() {
        return (account, store, access, owner, password) -> {
            // A null password becomes an empty array, so the length check rejects it and the wipe
            // still has an array to fill.
            char[] value = password == null ? new char[0] : password;
            try {
                if (store.store().operatingModel() != OperatingModel.STANDALONE
                        || store.store().standaloneSetupStatus() != StandaloneSetupStatus.PENDING)
                    throw new IllegalStateException("This Standalone Store is not waiting for local setup.");
                if (access.outcome() != OnboardingGateway.AccessOutcome.TRIAL_READY)
                    throw new IllegalStateException("Confirm free Standalone access first.");
                // Fewer than four characters is rejected.
                if (value.length < 4)
                    throw new IllegalArgumentException("Enter your AlnoMex account password.");
                return new StandalonePreparation.Ready("preview-device");
            } finally {
                Arrays.fill(value, '\0');
            }
        };
    }

    /**
     * Blank input throws with the field's name; otherwise the trimmed value is kept.
     */
    private static String required(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing " + name + ".");
        return value.trim();
    }
}
