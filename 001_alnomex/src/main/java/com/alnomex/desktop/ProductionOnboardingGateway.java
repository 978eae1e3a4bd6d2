/*
 * Runs desktop onboarding against AlnoMex HTTP endpoints: account registration, email code
 * verification and resend, store creation, access plan choice and standalone setup completion. The
 * write-step methods first check their in-memory cache, then call the API, and when the outcome is
 * unknown (I/O error, non-definitive API error) they read server state to reconcile before
 * throwing UncertainWrite; interruption goes straight to UncertainWrite. The recover methods read
 * caches or server state without repeating the step's write request. Store creation snapshots
 * existing store IDs before posting so reconciliation can pick out the one new matching store.
 * Completion then uses the store token that creation or reconciliation kept.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Keeps each onboarding step's result in memory, keyed by operation ID or normalized email. A
 * retry with the same key then returns the earlier result instead of writing to AlnoMex again.
 * Every public method is synchronized, so these maps are only touched under this instance's lock.
 */
final class ProductionOnboardingGateway implements OnboardingGateway {
    private final AlnoMexApi api;
    private final Supplier<Dimension> screen;
    /**
     * Pairs the store command with the IDs of stores that existed before the create request, so
     * reconciliation skips any store that was already there.
     */
    private record StoreAttempt(StoreCommand command, Set<String> beforeIds) {}

    /**
     * Keyed by normalized email; a hit tells createAccount an earlier attempt got an account, so
     * it signs in instead of registering again.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Keyed by verification operation ID; a repeated call with the same ID returns the committed
     * account without posting the code again.
     */
    private final Map<String, Account> verified = new LinkedHashMap<>();
    /**
     * Keyed by resend operation ID, so the same operation sends at most one successful resend
     * request from this instance.
     */
    private final Map<String, OtpResendCommit> resends = new LinkedHashMap<>();
    /**
     * Stored before the create request is sent, so a retry with the same operation ID reconciles
     * against the server instead of posting a second store.
     */
    private final Map<String, StoreAttempt> storeAttempts = new LinkedHashMap<>();
    private final Map<String, StoreCommit> storeCommits = new LinkedHashMap<>();
    private final Map<String, StoreCommit> completionCommits = new LinkedHashMap<>();
    /**
     * Store ID to store-scoped token; completeStandaloneSetup sends its request with this token
     * and only lists stores when it is missing or blank.
     */
    private final Map<String, String> storeTokens = new LinkedHashMap<>();
    /**
     * Recorded before the completion request, so recoverStandaloneCompletion knows which store to
     * check even if the request's outcome is unknown.
     */
    private final Map<String, String> completionStoreIds = new LinkedHashMap<>();

    ProductionOnboardingGateway(AlnoMexApi api, Supplier<Dimension> screen) {
        this.api = Objects.requireNonNull(api);
        this.screen = Objects.requireNonNull(screen);
    }

    /**
     * An email already in the cache means an earlier call here returned an account, so it signs in
     * and requires the same ID and email. Otherwise it registers. A 422 is treated as an existing
     * account, and an I/O error as an unknown outcome that a login can settle. The caller's
     * password array is zeroed on every exit.
     */
    @Override public synchronized Account createAccount(AccountCommand command) throws Exception {
        var cached = accounts.get(normalize(command.email()));
        var password = command.password();
        byte[] payload = null;
        try {
            if (cached != null) {
                var recovered = loginRecovery(command.email(), password);
                // A login that resolves to a different account is refused, so the setup cannot
                // switch to another user midway.
                if (recovered.id().equals(cached.id()) && recovered.email().equalsIgnoreCase(cached.email())) {
                    accounts.put(normalize(recovered.email()), recovered);
                    return recovered;
                }
                throw new IllegalStateException("Sign in with the account that started this setup.");
            }
            var body = Json.MAPPER.createObjectNode()
                    .put("app_id", "alnomex")
                    .put("email", command.email())
                    .put("password", new String(password))
                    .put("first_name", command.firstName())
                    .put("last_name", command.lastName())
                    .put("phone", command.phone())
                    .put("reg_channel", "desktop")
                    .put("platform", "desktop")
                    .put("timezone", java.time.ZoneId.systemDefault().getId())
                    .putNull("firebase_device_token");
            Dimension size = safeScreen();
            body.putObject("fingerprint")
                    .put("model", "AlnoMex.com Desktop")
                    .put("os_version", System.getProperty("os.name") + " " + System.getProperty("os.version"))
                    .put("screen_width", size.width)
                    .put("screen_height", size.height)
                    .put("timezone", java.time.ZoneId.systemDefault().getId())
                    .put("is_physical_device", true);
            // The password is serialized into the payload before it is removed from the tree, so
            // the sent bytes still carry it; those bytes are zeroed in the finally block.
            payload = Json.MAPPER.writeValueAsBytes(body);
            body.remove("password");
            try {
                // Registration yields an unverified account unless the response's info reports
                // email_verified true.
                var created = account(api.request("POST", "/accounts/api/v1/auth/users/register", null, payload), false);
                accounts.put(normalize(created.email()), created);
                return created;
            } catch (ApiException rejected) {
                // Only 422 triggers the existing-account path; every other API status reaches the
                // caller unchanged.
                if (rejected.status != 422) throw rejected;
                var recovered = loginRecovery(command.email(), password);
                // An already verified account must go through sign-in; an unverified one resumes
                // here so the user can finish email verification.
                if (recovered.verified()) {
                    throw new Guidance("An account for this email already exists. Sign in to continue.");
                }
                accounts.put(normalize(recovered.email()), recovered);
                return recovered;
            } catch (java.io.IOException uncertain) {
                // If a login works, the registration reached the server. Any login failure,
                // including a wrong password, becomes UncertainWrite carrying the original I/O
                // error as its cause.
                try {
                    var recovered = loginRecovery(command.email(), password);
                    accounts.put(normalize(recovered.email()), recovered);
                    return recovered;
                } catch (Exception notYetKnown) {
                    throw new UncertainWrite("Account creation may have completed. Retry with the same details so AlnoMex can check it.", uncertain);
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers up the stack can still see it.
                Thread.currentThread().interrupt();
                throw new UncertainWrite("Account creation was interrupted and may have completed. Retry with the same details.", interrupted);
            }
        } finally {
            // loginRecovery works on its own clone, so zeroing here clears the caller's array
            // whichever path ran.
            Arrays.fill(password, '\0');
            if (payload != null) Arrays.fill(payload, (byte) 0);
        }
    }

    /**
     * Reads the cache only, by normalized email, so it returns empty unless createAccount on this
     * instance stored that email.
     */
    @Override public synchronized Optional<Account> recoverAccount(String email, String operationId) { return Optional.ofNullable(accounts.get(normalize(email))); }

    /**
     * On success the server's rotated token from data.token replaces the pending token, and the
     * account is stored as verified under both the operation ID and the email. A 412 or an I/O
     * error leads to recoverVerification. A 412 with nothing recovered is rethrown.
     */
    @Override public synchronized Account verifyEmail(Account pending, VerificationCommand command) throws Exception {
        var cached = verified.get(command.operationId());
        if (cached != null) return cached;
        var body = Json.MAPPER.createObjectNode().put("otp", command.otp()).put("source", "desktop");
        byte[] payload = Json.MAPPER.writeValueAsBytes(body);
        try {
            var result = api.request("POST", "/accounts/api/v1/users/email/verify", pending.token(), payload);
            String rotated = result.path("data").path("token").asText();
            // Nothing is cached on this path, so a retry with the same operation ID posts the code
            // again.
            if (rotated.isBlank()) throw new Guidance("We couldn’t finish email verification. Enter the latest code and try again.");
            var committed = new Account(pending.id(), pending.email(), pending.displayName(), rotated, true);
            verified.put(command.operationId(), committed);
            accounts.put(normalize(committed.email()), committed);
            return committed;
        } catch (ApiException rejected) {
            if (rejected.status == 412) {
                var recovered = recoverVerification(pending, command.operationId());
                if (recovered.isPresent()) return recovered.orElseThrow();
            }
            throw rejected;
        } catch (java.io.IOException uncertain) {
            var recovered = recoverVerification(pending, command.operationId());
            if (recovered.isPresent()) return recovered.orElseThrow();
            throw new UncertainWrite("Email verification may have completed. Retry the same code so AlnoMex can check it.", uncertain);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new UncertainWrite("Email verification was interrupted and may have completed. Retry the same code.", interrupted);
        } finally {
            Arrays.fill(payload, (byte) 0);
        }
    }

    /**
     * Refreshes the session with the pending token and treats verification as done only if the
     * server reports email_verified true for the same ID and email. Any ApiException or
     * IOException from that refresh yields empty; other exceptions propagate.
     */
    @Override public synchronized Optional<Account> recoverVerification(Account pending, String operationId) throws Exception {
        var cached = verified.get(operationId);
        if (cached != null) return Optional.of(cached);
        try {
            var session = api.refreshSession(pending.token());
            if (!session.account().path("email_verified").asBoolean(false)) return Optional.empty();
            // forceVerified is true here because the check above already confirmed email_verified.
            var recovered = account(session.token(), session.account(), true);
            if (!recovered.id().equals(pending.id()) || !recovered.email().equalsIgnoreCase(pending.email())) return Optional.empty();
            verified.put(operationId, recovered);
            accounts.put(normalize(recovered.email()), recovered);
            return Optional.of(recovered);
        } catch (ApiException rejected) {
            if (rejected.definitive()) return Optional.empty();
            return Optional.empty();
        } catch (java.io.IOException unresolved) {
            return Optional.empty();
        }
    }

    /**
     * Posts with no body. Only a successful send is cached, so after an I/O error or interruption
     * a retry with the same operation ID sends again.
     */
    @Override public synchronized OtpResendCommit resendEmailOtp(Account pending, OtpResendCommand command) throws Exception {
        var existing = resends.get(command.operationId());
        if (existing != null) return existing;
        try {
            api.request("POST", "/accounts/api/v1/users/email/otp/send", pending.token(), null);
            var committed = new OtpResendCommit(command.operationId());
            resends.put(command.operationId(), committed);
            return committed;
        } catch (ApiException rejected) {
            throw rejected;
        } catch (java.io.IOException uncertain) {
            throw new UncertainWrite("A fresh code may already have been sent. Retry once to request the latest code.", uncertain);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new UncertainWrite("The resend was interrupted. Retry once to request the latest code.", interrupted);
        }
    }

    /**
     * Cache only: empty means no resend with this operation ID succeeded on this instance.
     */
    @Override public synchronized Optional<OtpResendCommit> recoverEmailOtpResend(Account pending, String operationId) { return Optional.ofNullable(resends.get(operationId)); }

    /**
     * Checks in order: committed result, then a recorded attempt (reconcile only, never repost),
     * then snapshot, record and post. The attempt stays recorded even after a definitive
     * rejection, so a later call with the same operation ID reconciles rather than posting.
     */
    @Override public synchronized StoreCommit createStore(Account account, StoreCommand command) throws Exception {
        var committed = storeCommits.get(command.operationId());
        if (committed != null) return committed;
        var attempt = storeAttempts.get(command.operationId());
        if (attempt != null) {
            var recovered = reconcileStore(account, attempt);
            if (recovered.isPresent()) return remember(command.operationId(), recovered.orElseThrow());
            throw new UncertainWrite("Store creation may already have completed. AlnoMex has not returned a matching Store yet; wait briefly and retry this same setup.");
        }
        var before = new LinkedHashSet<String>();
        // The snapshot is taken before the POST, so a store created by this request cannot be in
        // it.
        for (var existing : api.stores(account.token())) before.add(existing.id());
        attempt = new StoreAttempt(command, Set.copyOf(before));
        storeAttempts.put(command.operationId(), attempt);
        var body = storePayload(command);
        byte[] payload = Json.MAPPER.writeValueAsBytes(body);
        try {
            var data = api.request("POST", "/marketplace/v1/stores/create", account.token(), payload).path("data");
            var created = CloudStore.from(data).inEnvironment(api.environment());
            var commit = commit(created, command.operatingModel());
            // Keeps the token returned by creation so completion can act on the store without
            // listing stores.
            return remember(command.operationId(), commit, created.token());
        } catch (ApiException rejected) {
            // Definitive API errors reach the caller. Any other error gets one reconciliation,
            // whose own failure is attached as suppressed rather than replacing the original
            // cause.
            if (rejected.definitive()) throw rejected;
            try {
                var recovered = reconcileStore(account, attempt);
                if (recovered.isPresent()) return remember(command.operationId(), recovered.orElseThrow());
            } catch (Exception ignored) { rejected.addSuppressed(ignored); }
            throw new UncertainWrite("Store creation may have completed. Keep these details unchanged and retry while AlnoMex checks your account.", rejected);
        } catch (java.io.IOException uncertain) {
            try {
                var recovered = reconcileStore(account, attempt);
                if (recovered.isPresent()) return remember(command.operationId(), recovered.orElseThrow());
            } catch (Exception ignored) { uncertain.addSuppressed(ignored); }
            throw new UncertainWrite("Store creation may have completed. Keep these details unchanged and retry while AlnoMex checks your account.", uncertain);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new UncertainWrite("Store creation was interrupted and may have completed. Keep these details unchanged and retry.", interrupted);
        } finally {
            Arrays.fill(payload, (byte) 0);
        }
    }

    /**
     * With no recorded attempt it returns empty without a network call; otherwise a match found by
     * reconciliation is stored as committed.
     */
    @Override public synchronized Optional<StoreCommit> recoverStore(Account account, String operationId) throws Exception {
        var committed = storeCommits.get(operationId);
        if (committed != null) return Optional.of(committed);
        var attempt = storeAttempts.get(operationId);
        if (attempt == null) return Optional.empty();
        var recovered = reconcileStore(account, attempt);
        recovered.ifPresent(value -> remember(operationId, value));
        return recovered;
    }

    /**
     * Makes no network call and caches nothing. Standalone stores accept only "standalone-trial".
     * For other models a plan code ending in "-trial" is ready at once; otherwise payment is
     * required with reference "payment-preview-" plus the operation ID, e.g. operation "op7" gives
     * "payment-preview-op7".
     */
    @Override public synchronized AccessCommit beginAccess(Account account, StoreCommit store, AccessCommand command) throws Exception {
        if (store.store().operatingModel() == OperatingModel.STANDALONE) {
            if (!"standalone-trial".equals(command.planCode())) {
                throw new Guidance("Choose free Standalone access for this store.");
            }
            return new AccessCommit(AccessOutcome.TRIAL_READY, command.planCode());
        }
        if (command.planCode().endsWith("-trial")) return new AccessCommit(AccessOutcome.TRIAL_READY, command.planCode());
        return new AccessCommit(AccessOutcome.PAYMENT_REQUIRED, "payment-preview-" + command.operationId());
    }

    @Override public synchronized StoreCommit completeStandaloneSetup(Account account, StoreCommit store, StandaloneCompletionCommand command) throws Exception {
        var committed = completionCommits.get(command.operationId());
        if (committed != null) return committed;
        // Stored before any request so recovery can find the store even if every step below fails.
        completionStoreIds.put(command.operationId(), command.storeId());
        String token = storeTokens.get(command.storeId());
        if (token == null || token.isBlank()) {
            // A missing store throws IOException here, before the try, so it reaches the caller
            // without a reconciliation attempt.
            var current = findStore(api.stores(account.token()), command.storeId())
                    .orElseThrow(() -> new java.io.IOException("The new Store could not be found in this account."));
            token = current.token();
            storeTokens.put(current.id(), token);
        }
        try {
            // The store ID is URL-encoded so it forms a single path segment.
            var data = api.request("POST", "/marketplace/v1/stores/" + segment(command.storeId()) + "/standalone-setup/complete", token, null).path("data");
            if (!"COMPLETE".equalsIgnoreCase(data.path("standalone_setup_status").asText())) {
                throw new Guidance("We couldn’t confirm local setup. Your store is saved; check its status before trying again.");
            }
            // The result reuses the passed commit's profile with the model set to STANDALONE and
            // the status set to COMPLETE.
            var completed = completed(store);
            completionCommits.put(command.operationId(), completed);
            return completed;
        } catch (ApiException rejected) {
            if (rejected.definitive()) throw rejected;
            try {
                var recovered = recoverStandaloneCompletion(account, command.operationId());
                if (recovered.isPresent()) return recovered.orElseThrow();
            } catch (Exception ignored) { rejected.addSuppressed(ignored); }
            throw new UncertainWrite("Local setup is safe, but AlnoMex may not have recorded completion yet. Retry to reconcile it.", rejected);
        } catch (java.io.IOException uncertain) {
            try {
                var recovered = recoverStandaloneCompletion(account, command.operationId());
                if (recovered.isPresent()) return recovered.orElseThrow();
            } catch (Exception ignored) { uncertain.addSuppressed(ignored); }
            throw new UncertainWrite("Local setup is safe, but AlnoMex may not have recorded completion yet. Retry to reconcile it.", uncertain);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new UncertainWrite("Standalone completion was interrupted and may have completed. Retry to reconcile it.", interrupted);
        }
    }

    /**
     * Needs a store ID recorded by completeStandaloneSetup. It lists the account's stores and
     * treats completion as done only when that store reports COMPLETE, building the result from
     * the committed store if one has that ID, else from the listed profile.
     */
    @Override public synchronized Optional<StoreCommit> recoverStandaloneCompletion(Account account, String operationId) throws Exception {
        var committed = completionCommits.get(operationId);
        if (committed != null) return Optional.of(committed);
        String storeId = completionStoreIds.get(operationId);
        if (storeId == null) return Optional.empty();
        var current = findStore(api.stores(account.token()), storeId);
        if (current.isPresent() && current.orElseThrow().profile().standaloneSetupStatus() == com.alnomex.desktop.app.StandaloneSetupStatus.COMPLETE) {
            var original = storeCommits.values().stream().filter(value -> value.store().id().equals(storeId)).findFirst()
                    .orElse(new StoreCommit(current.orElseThrow().profile()));
            var completed = completed(original);
            completionCommits.put(operationId, completed);
            return Optional.of(completed);
        }
        return Optional.empty();
    }

    /**
     * Passwords shorter than 4 characters are rejected before any request. The signed-in account
     * must be verified and match the expected ID and email. The source array is zeroed on every
     * exit.
     */
    @Override public synchronized Account verifyAccountPassword(Account expected, char[] source) throws Exception {
        try {
            if (source == null || source.length < 4) throw new IllegalArgumentException("Enter your AlnoMex account password.");
            var authenticated = loginRecovery(expected.email(), source);
            if (!authenticated.verified() || !authenticated.id().equals(expected.id())
                    || !authenticated.email().equalsIgnoreCase(expected.email())) {
                throw new IllegalStateException("Sign in with the verified account that owns this setup.");
            }
            return authenticated;
        } finally {
            if (source != null) Arrays.fill(source, '\0');
        }
    }

    /**
     * Works on a clone so the caller's array stays intact for its own use and zeroing; the clone
     * is cleared once the login returns or fails.
     */
    private Account loginRecovery(String email, char[] source) throws Exception {
        var password = source.clone();
        try { return account(api.loginSession(email, password, safeScreen()), false); }
        finally { Arrays.fill(password, '\0'); }
    }

    /**
     * Reads the token from the top-level "token" field and the user fields from data.info.
     */
    private static Account account(JsonNode response, boolean verified) {
        return account(response.path("token").asText(), response.path("data").path("info"), verified);
    }

    private static Account account(AlnoMexApi.Session session, boolean verified) {
        return account(session.token(), session.account(), verified);
    }

    /**
     * The display name is first and last name trimmed; when both are empty it falls back to the
     * email. Verified is true if forced or if info reports email_verified true.
     */
    private static Account account(String token, JsonNode info, boolean forceVerified) {
        String id = info.path("id").asText();
        String email = info.path("email").asText();
        String display = (info.path("first_name").asText() + " " + info.path("last_name").asText()).trim();
        return new Account(id, email, display.isBlank() ? email : display, token, forceVerified || info.path("email_verified").asBoolean(false));
    }

    /**
     * Standalone stores get web support and the online module disabled; only the "restaurant"
     * type, in any case, enables the food menu module. The currency code is sent as both currency
     * code and name.
     */
    private ObjectNode storePayload(StoreCommand command) {
        boolean standalone = command.operatingModel() == OperatingModel.STANDALONE;
        boolean restaurant = "restaurant".equalsIgnoreCase(command.businessType());
        return Json.MAPPER.createObjectNode()
                .put("name", command.name())
                .put("store_type", command.businessType().toLowerCase(Locale.ROOT))
                .put("operating_model", command.operatingModel().name())
                .put("sub_domain", subdomain(command.name()))
                .put("currency_code", command.currencyCode())
                .put("currency_name", command.currencyCode())
                .put("country_code", command.countryCode())
                .put("reg_channel", "desktop")
                .put("pos_support", "ACTIVE")
                .put("web_support", standalone ? "DISABLED" : "ACTIVE")
                .put("module_pos", "active")
                .put("module_online", standalone ? "disabled" : "active")
                .put("module_food_menu", restaurant ? "active" : "disabled");
    }

    /**
     * Ignores stores from the snapshot and keeps new ones matching name, type, currency and
     * country (case-insensitive) plus the exact operating model. Two or more matches raise
     * Guidance, none gives empty, and exactly one is validated and has its token kept. Callers
     * store the commit itself.
     */
    private Optional<StoreCommit> reconcileStore(Account account, StoreAttempt attempt)
            throws Exception {
        var matches = new ArrayList<CloudStore>();
        for (var current : api.stores(account.token())) {
            if (attempt.beforeIds().contains(current.id())) continue;
            var profile = current.profile();
            var expected = attempt.command();
            if (profile.name().equalsIgnoreCase(expected.name())
                    && profile.type().equalsIgnoreCase(expected.businessType())
                    && profile.currency().equalsIgnoreCase(expected.currencyCode())
                    && profile.countryCode().equalsIgnoreCase(expected.countryCode())
                    && profile.operatingModel() == expected.operatingModel()) matches.add(current);
        }
        if (matches.size() > 1) {
            throw new Guidance("More than one store matches this setup. Sign in and choose the correct store before continuing.");
        }
        if (matches.isEmpty()) return Optional.empty();
        var found = matches.get(0);
        var commit = commit(found, attempt.command().operatingModel());
        storeTokens.put(found.id(), found.token());
        return Optional.of(commit);
    }

    /**
     * Uses the token reconcileStore just stored for this store, since reconciliation returns only
     * the commit.
     */
    private StoreCommit remember(String operationId, StoreCommit value) {
        return remember(operationId, value, storeTokens.get(value.store().id()));
    }

    private StoreCommit remember(String operationId, StoreCommit value, String token) {
        storeCommits.put(operationId, value);
        // A null or blank token leaves any earlier token for the store in place.
        if (token != null && !token.isBlank()) storeTokens.put(value.store().id(), token);
        return value;
    }

    /**
     * Rejects a store without an ID or token, and a store whose operating model differs from the
     * requested one.
     */
    private static StoreCommit commit(CloudStore store, OperatingModel expected) throws java.io.IOException {
        if (store.id().isBlank() || store.token().isBlank()) {
            throw new Guidance("We couldn’t open the new store. Sign in again and choose it from your stores.");
        }
        if (store.profile().operatingModel() != expected) {
            throw new Guidance("The new store has a different connection setting. Sign in and review it before continuing.");
        }
        return new StoreCommit(store.profile());
    }
    /**
     * Copies every profile field except the model and status, which are forced to STANDALONE and
     * COMPLETE.
     */
    private static StoreCommit completed(StoreCommit original) {
        var current = original.store();
        return new StoreCommit(new StoreProfile(current.id(), current.name(), current.currency(), current.domain(),
                current.type(), current.logo(), current.contractType(), current.countryCode(),
                OperatingModel.STANDALONE, com.alnomex.desktop.app.StandaloneSetupStatus.COMPLETE));
    }

    /**
     * Matches IDs exactly and case-sensitively, returning the first match.
     */
    private static Optional<CloudStore> findStore(List<CloudStore> stores, String id) {
        return stores.stream().filter(value -> value.id().equals(id)).findFirst();
    }

    /**
     * Lowercases and turns each run of non [a-z0-9] characters into one hyphen, then strips edge
     * hyphens: "Joe's Café!" becomes "joe-s-caf". Names with no such characters fall back to
     * "store-" plus the name's hash in hex. Results under 6 characters get "-store", so "AB"
     * becomes "ab-store". The result is cut to 100 characters with trailing hyphens removed.
     */
    private static String subdomain(String name) {
        var value = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (value.isEmpty()) value = "store-" + Integer.toHexString(name.hashCode());
        if (value.length() < 6) value = (value + "-store").replaceAll("-+", "-");
        return value.length() > 100 ? value.substring(0, 100).replaceAll("-+$", "") : value;
    }

    /**
     * Falls back to 1280x720 when the supplier gives null, and clamps each side to at least 1. It
     * returns a new Dimension, so the supplier's object is never handed on.
     */
    private Dimension safeScreen() {
        Dimension value = screen.get();
        return value == null ? new Dimension(1280, 720) : new Dimension(Math.max(1, value.width), Math.max(1, value.height));
    }

    private static String normalize(String email) { return email.trim().toLowerCase(Locale.ROOT); }
    /**
     * Uses form encoding, so a space becomes "+" and a slash becomes "%2F".
     */
    private static String segment(String value) { return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8); }
}
