/*
 * Contract for the work behind Offline setup: activate receives the key and new local password as
 * character arrays, reports Progress to the consumer, and returns Ready with the store and when
 * its next validation is due.
 */
package com.alnomex.desktop.operatingmode.activation;

import com.alnomex.desktop.app.StoreProfile;

import java.time.Instant;
import java.util.function.Consumer;

public interface OfflineSetupOperations {
    Ready activate(char[] activationKey, char[] localPassword, Consumer<Progress> progress) throws Exception;

    enum Step {
        CHECKING("Checking your key"),
        DOWNLOADING("Downloading your store"),
        VERIFYING("Checking the saved data"),
        ACTIVATING("Finishing Offline setup");

        private final String label;
        Step(String label) { this.label = label; }
        public String label() { return label; }
    }

    record Progress(Step step, String detail, long complete, long total) { }
    record Ready(StoreProfile store, Instant validationDue) { }
}
