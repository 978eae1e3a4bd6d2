package com.alnomex.desktop;

import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Prepares a Standalone Store in this computer's own store database: the free Standalone access
 * is a trial grant from the local issuer, which the provisioner verifies before it seeds anything.
 * The reference data a Cloud download brings is read from the Cloud first.
 */
final class DesktopStandalonePreparation implements StandalonePreparation {
    private static final String UNREAD = "The Store's reference data could not be read from AlnoMex.com. Try again.";
    private final AlnoMexApi api;
    private final StandaloneStoreProvisioner provisioner;
    private final LocalStandaloneTrialIssuer trials;

    DesktopStandalonePreparation(AlnoMexApi api, StandaloneStoreProvisioner provisioner,
            LocalStandaloneTrialIssuer trials) {
        this.api = Objects.requireNonNull(api);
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
        StandaloneStoreProvisioner.Reference reference = reference(account.token(), store.store().id());
        OnboardingGateway.StandaloneAuthority trial = trials.issue(api.environment(), account.id(), store.store().id());
        StandaloneStoreProvisioner.Ready ready = provisioner.provision(api.environment(), store.store(),
                new StandaloneStoreProvisioner.Owner(account.id(), account.email(), owner.firstName(),
                        owner.lastName(), owner.phone(), owner.timezone()),
                new StandaloneStoreProvisioner.Authority(trial.keyId(), trial.publicKey(), trial.signedGrant()),
                reference, password);
        return new Ready(ready.deviceId());
    }

    /**
     * Every country the address form offers, asked 100 codes at a time (the country route takes
     * at most 300 characters of codes), and the store's bank accounts with its own store token.
     * The global category choices are best effort, as in Offline setup.
     */
    private StandaloneStoreProvisioner.Reference reference(String token, String storeId) throws Exception {
        ArrayNode countries = Json.MAPPER.createArrayNode();
        String[] codes = Locale.getISOCountries();
        for (int from = 0; from < codes.length; from += 100)
            countries.addAll((ArrayNode) array(api.request("GET", "/accounts/api/v1/public/countries?codes="
                    + ProductService.q(String.join(",", Arrays.copyOfRange(codes, from, Math.min(from + 100, codes.length)))),
                    token, null), "countries"));
        JsonNode banks = api.banks(api.storeForUser(storeId, token));
        if (!banks.isArray()) throw new IOException(UNREAD);
        JsonNode categories = Json.MAPPER.missingNode();
        try {
            categories = api.request("GET", "/marketplace/v1/public/global/categories", token, null)
                    .path("data").path("categories");
        } catch (IOException ignored) {
            // Saved without category choices, as an Offline setup is.
        }
        return new StandaloneStoreProvisioner.Reference(countries, banks, categories);
    }

    private static JsonNode array(JsonNode response, String key) throws IOException {
        if (!response.path("data").path(key).isArray()) throw new IOException(UNREAD);
        return response.path("data").path(key);
    }
}
