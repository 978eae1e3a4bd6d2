package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopStandalonePreparationTest {
    private static final String API = "http://127.0.0.1:9";

    @Test
    void aPendingStandaloneStoreIsPreparedOnItsFreeTrialAndOpensWithTheOwnersPassword(@TempDir Path data)
            throws Exception {
        LocalStore local = new LocalStore(data);
        Clock clock = Clock.systemUTC();
        OfflineStoreDirectory directory = new OfflineStoreDirectory(local.offlineDirectory());
        DesktopStandalonePreparation preparation = new DesktopStandalonePreparation(API,
                new StandaloneStoreProvisioner(directory, clock),
                new LocalStandaloneTrialIssuer(local.offlineDirectory(), directory, clock));
        var account = new OnboardingGateway.Account("7", "owner@example.com", "Ada", "token", true);
        var store = new OnboardingGateway.StoreCommit(new StoreProfile("42", "Corner shop", "NGN", "", "retail",
                "", "", "NG", OperatingModel.STANDALONE, StandaloneSetupStatus.PENDING));
        var owner = new StandalonePreparation.Owner("Ada", "", "", "Africa/Lagos");
        // Paid access is not the free trial: nothing is prepared for it.
        assertThrows(IllegalStateException.class, () -> preparation.prepare(account, store,
                new OnboardingGateway.AccessCommit(OnboardingGateway.AccessOutcome.PAYMENT_REQUIRED, "payment-1"),
                owner, "owner-pass-1".toCharArray()));
        assertEquals(List.of(), directory.stores(API));

        preparation.prepare(account, store, new OnboardingGateway.AccessCommit(
                OnboardingGateway.AccessOutcome.TRIAL_READY, "standalone-trial"), owner, "owner-pass-1".toCharArray());
        OfflineStoreDirectory.SavedStore saved = directory.stores(API).get(0);
        assertEquals("7", saved.workspace().actorId());
        try (OfflineSession session = directory.unlock(saved, "owner-pass-1".toCharArray(), clock)) {
            assertEquals("Corner shop", session.store.name());
        }
        assertThrows(Exception.class, () -> directory.unlock(saved, "not-the-password".toCharArray(), clock));
    }
}
