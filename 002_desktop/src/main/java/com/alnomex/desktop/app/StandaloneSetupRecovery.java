package com.alnomex.desktop.app;

import java.util.Objects;

/**
 * Chooses the source of truth for an authenticated Standalone store.
 * A locally verified workspace lets a pending setup be acknowledged as
 * complete. Unverified local state is never silently trusted.
 */
public final class StandaloneSetupRecovery {
    public enum LocalWorkspace { MISSING, UNVERIFIED, VERIFIED }
    public enum Action {
        USE_CLOUD,
        PROVISION_LOCAL,
        ACKNOWLEDGE_COMPLETION,
        OPEN_LOCAL,
        RECOVER_LOCAL
    }

    private StandaloneSetupRecovery() {}

    /**
     * Cloud stores ignore local state. An unverified workspace always leads to recovery, before
     * setup status is considered. PENDING with a verified workspace means local setup finished but
     * has not been acknowledged. A Standalone store reporting NOT_REQUIRED throws.
     */
    public static Action decide(StoreProfile store, LocalWorkspace local) {
        Objects.requireNonNull(store, "Store");
        Objects.requireNonNull(local, "local workspace state");
        if (store.operatingModel() == OperatingModel.CLOUD) return Action.USE_CLOUD;
        if (local == LocalWorkspace.UNVERIFIED) return Action.RECOVER_LOCAL;
        if (store.standaloneSetupStatus() == StandaloneSetupStatus.PENDING) {
            return local == LocalWorkspace.VERIFIED
                    ? Action.ACKNOWLEDGE_COMPLETION
                    : Action.PROVISION_LOCAL;
        }
        if (store.standaloneSetupStatus() == StandaloneSetupStatus.COMPLETE) {
            return local == LocalWorkspace.VERIFIED
                    ? Action.OPEN_LOCAL
                    : Action.RECOVER_LOCAL;
        }
        throw new IllegalStateException("The Standalone Store returned an invalid setup state.");
    }
}
