package com.alnomex.desktop;

import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.StandalonePreparation;

import java.util.Objects;

/**
 * Prepares a Standalone Store in this computer's own store database: the free Standalone access
 * is a trial grant from the local issuer, which the provisioner verifies before it seeds anything.
 */
final class DesktopStandalonePreparation implements StandalonePreparation {
    private final String environment;
    private final StandaloneStoreProvisioner provisioner;
    private final LocalStandaloneTrialIssuer trials;

    DesktopStandalonePreparation(String environment, StandaloneStoreProvisioner provisioner,
            LocalStandaloneTrialIssuer trials) {
        this.environment = Objects.requireNonNull(environment);
        this.provisioner = Objects.requireNonNull(provisioner);
        this.trials = Objects.requireNonNull(trials);
    }

    /** The store database runs inside the desktop, so nothing else needs installing. */
    @Override
    public boolean available() {
        return true;
    }

    @Override
    public Ready prepare(OnboardingGateway.Account account, OnboardingGateway.StoreCommit store,
            OnboardingGateway.AccessCommit access, Owner owner, char[] password) throws Exception {
        if (access.outcome() != OnboardingGateway.AccessOutcome.TRIAL_READY)
            throw new IllegalStateException("Confirm free Standalone access first.");
        OnboardingGateway.StandaloneAuthority trial = trials.issue(environment, account.id(), store.store().id());
        StandaloneStoreProvisioner.Ready ready = provisioner.provision(environment, store.store(),
                new StandaloneStoreProvisioner.Owner(account.id(), account.email(), owner.firstName(),
                        owner.lastName(), owner.phone(), owner.timezone()),
                new StandaloneStoreProvisioner.Authority(trial.keyId(), trial.publicKey(), trial.signedGrant()),
                password);
        return new Ready(ready.deviceId());
    }
}
