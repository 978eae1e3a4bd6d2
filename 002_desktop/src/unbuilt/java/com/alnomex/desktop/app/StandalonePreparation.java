/*
 * Declares the step that prepares this computer for a Standalone Store and returns the device ID
 * that completeStandaloneSetup later sends. Owner and Ready trim their text and reject missing
 * required values. preview() gives an implementation that only checks its inputs and returns a
 * fixed device ID.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.app.OnboardingGateway.AccessCommit;
import com.alnomex.desktop.app.OnboardingGateway.AccessOutcome;
import com.alnomex.desktop.app.OnboardingGateway.Account;
import com.alnomex.desktop.app.OnboardingGateway.StoreCommit;

public interface StandalonePreparation {
    record Owner(String firstName, String lastName, String phone, String timezone) {
        /**
         * First name and timezone must be non-blank and are trimmed; a null last name or phone
         * becomes an empty string.
         */
        public Owner {
            firstName = required(firstName, "first name");
            lastName = lastName == null ? "" : lastName.trim();
            phone = phone == null ? "" : phone.trim();
            timezone = required(timezone, "timezone");
        }
    }

    record Ready(String deviceId) {
        public Ready { deviceId = required(deviceId, "device ID"); }
    }

    Ready prepare(Account account, StoreCommit store, AccessCommit access,
                  Owner owner, char[] localPassword) throws Exception;

    static StandalonePreparation preview() {
        return (account, store, access, owner, password) -> {
            // A null password is checked as an empty array and so fails the 12-character minimum;
            // the checked array is zeroed in finally whether the checks pass or throw.
            char[] value = password == null ? new char[0] : password;
            try {
                if (store.store().operatingModel() != OperatingModel.STANDALONE
                        || store.store().standaloneSetupStatus() != StandaloneSetupStatus.PENDING) {
                    throw new IllegalStateException("This Standalone Store is not waiting for local setup.");
                }
                if (access.outcome() != AccessOutcome.TRIAL_READY) {
                    throw new IllegalStateException("Validate the Standalone trial or licence first.");
                }
                // Counts chars, so a 12-char password passes and an 11-char one throws.
                if (value.length < 12 || value.length > 128) {
                    throw new IllegalArgumentException("Use a local password between 12 and 128 characters.");
                }
                return new Ready("preview-device");
            } finally {
                java.util.Arrays.fill(value, '\0');
            }
        };
    }

    private static String required(String value, String label) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing " + label + ".");
        return value.trim();
    }
}
