/*
 * Runs desktop onboarding against a remote HTTP API: account registration, email code verification
 * and resend, Store creation, plan choice, and Standalone setup completion. Every public method is
 * synchronized and shares in-memory maps, so most writes return a stored result when repeated with
 * the same email or operation id instead of sending a second request. When a write ends with a
 * non-definitive ApiException, an IOException or an interruption, the code reads server state back
 * (a login, a refreshed session or the account's Store list) to decide whether it took effect. If
 * it cannot decide, it throws UncertainWrite and asks the user to retry with unchanged details.
 * Store tokens found during creation or reconciliation are cached for the later Standalone
 * completion call.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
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
 * All maps below are plain LinkedHashMaps guarded only by this object's monitor, which is why
 * every public method is synchronized.
 */
final class ProductionOnboardingGateway implements OnboardingGateway {
    // Store ids that existed before a create request, so a new Store can be found after an uncertain write.
    private record StoreAttempt(StoreCommand command, Set<String> beforeIds) {}
    /**
     * The screen supplier may return null; safeScreen replaces that with a fixed size before it
     * goes into a request.
     */
    private final AlnoMexApi api; private final Supplier<Dimension> screen;
    /**
     * Keyed by normalized email; recoverAccount reads only this map and never calls the API.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Keyed by the verification operation id, so the same code submitted twice with one id yields
     * the cached Account.
     */
    private final Map<String, Account> verified = new LinkedHashMap<>();
    private final Map<String, OtpResendCommit> resends = new LinkedHashMap<>();
    /**
     * An entry here with no matching storeCommits entry means a create request was sent but its
     * result is unknown.
     */
    private final Map<String, StoreAttempt> storeAttempts = new LinkedHashMap<>();
    private final Map<String, StoreCommit> storeCommits = new LinkedHashMap<>();
    private final Map<String, StoreCommit> completionCommits = new LinkedHashMap<>();
    /**
     * Keyed by Store id; completeStandaloneSetup uses it to avoid reloading the Store list.
     */
    private final Map<String, String> storeTokens = new LinkedHashMap<>();
    /**
     * Maps a completion operation id to its Store id, recorded before the request, so recovery
     * knows which Store to check.
     */
    private final Map<String, String> completionStoreIds = new LinkedHashMap<>();
    ProductionOnboardingGateway(AlnoMexApi api, Supplier<Dimension> screen) {
        this.api = Objects.requireNonNull(api); this.screen = Objects.requireNonNull(screen);
    }
    /**
     * Registers the account, and on status 422 signs in with the same password instead. It returns
     * that account only while it is still unverified, so a half-finished signup can continue to
     * verification. A transport failure is resolved the same way, by probing with a login. The
     * finally block zeroes the caller's password array, so the caller cannot reuse it after this
     * call.
     */
    @Override public synchronized Account createAccount(AccountCommand command) throws Exception {
        Account exact = accounts.get(normalize(command.email())); if (exact != null) return exact;
        char[] entered = command.password(); char[] apiPassword = null; byte[] request = null;
        try {
            ObjectNode body = Json.MAPPER.createObjectNode().put("app_id", "alnomex")
                .put("email", command.email()).put("password", new String(entered))
                .put("first_name", command.firstName()).put("last_name", command.lastName())
                .put("phone", command.phone()).put("reg_channel", "desktop").put("platform", "desktop")
                .put("timezone", ZoneId.systemDefault().getId()).putNull("firebase_device_token");
            Dimension size = safeScreen(); body.putObject("fingerprint").put("model", "AlnoMex.com Desktop")
                .put("os_version", System.getProperty("os.name") + " " + System.getProperty("os.version"))
                .put("screen_width", size.width).put("screen_height", size.height)
                .put("timezone", ZoneId.systemDefault().getId()).put("is_physical_device", true);
            // The password is dropped from the tree once serialized, but the request bytes still
            // hold it until finally clears them.
            request = Json.MAPPER.writeValueAsBytes(body); body.remove("password");
            // The register response carries the token at the top level and the user under
            // data.info.
            try { Account created = account(api.request("POST", "/accounts/api/v1/auth/users/register", null, request), false);
                accounts.put(normalize(created.email()), created); return created; }
            catch (ApiException API) {
                if (API.status != 422) throw API;
                // The copy is kept in apiPassword so the finally block zeroes it as well as the
                // caller's array.
                apiPassword = entered.clone(); Account existing = account(api.loginSession(command.email(), apiPassword, safeScreen()), false);
                // Exceptions thrown inside this catch block are not caught by the sibling
                // IOException handler, so this message reaches the caller directly.
                if (existing.verified()) throw new IOException("An account for this email already exists. Sign in to continue.");
                accounts.put(normalize(existing.email()), existing); return existing;
            } catch (IOException uncertain) {
                try { if (apiPassword == null) apiPassword = entered.clone();
                    // A successful login shows the account exists, so it is cached without
                    // checking its verified flag.
                    Account recovered = account(api.loginSession(command.email(), apiPassword, safeScreen()), false);
                    accounts.put(normalize(recovered.email()), recovered); return recovered;
                } catch (Exception unresolved) { throw new UncertainWrite("Account creation may have completed. Retry with the same details so AlnoMex can check it.", uncertain); }
            } catch (InterruptedException interrupted) { Thread.currentThread().interrupt();
                throw new UncertainWrite("Account creation was interrupted and may have completed. Retry with the same details.", interrupted); }
        } finally { Arrays.fill(entered, '\0'); if (apiPassword != null) Arrays.fill(apiPassword, '\0');
            if (request != null) Arrays.fill(request, (byte) 0); }
    }
    @Override public synchronized Optional<Account> recoverAccount(String email, String operationId) {
        return Optional.ofNullable(accounts.get(normalize(email)));
    }
    /**
     * Posts the one-time code with the pending token and expects a replacement token in
     * data.token. The verified Account keeps the pending id, email and name and takes the new
     * token.
     */
    @Override public synchronized Account verifyEmail(Account pending,
                                                       VerificationCommand command) throws Exception {
        Account exact = verified.get(command.operationId()); if (exact != null) return exact;
        ObjectNode body = Json.MAPPER.createObjectNode().put("otp", command.otp()).put("source", "desktop");
        byte[] request = Json.MAPPER.writeValueAsBytes(body);
        try { JsonNode result = api.request("POST", "/accounts/api/v1/users/email/verify", pending.token(), request);
            // A missing token reads as an empty string. The IOException thrown here is inside the
            // try, so the handler below runs recovery and otherwise wraps it in UncertainWrite.
            String refreshed = result.path("data").path("token").asText(); if (refreshed.isBlank())
                throw new IOException("We couldn’t finish email verification. Enter the latest code and try again.");
            Account updated = new Account(pending.id(), pending.email(), pending.displayName(), refreshed, true);
            verified.put(command.operationId(), updated); accounts.put(normalize(updated.email()), updated); return updated;
        } catch (ApiException API) {
            // A refreshed session may only turn an error into success when the status is 412; any
            // other status is rethrown as is.
            if (API.status == 412) { Optional<Account> recovered = recoverVerification(pending, command.operationId());
                if (recovered.isPresent()) return recovered.orElseThrow(); }
            throw API;
        } catch (IOException uncertain) {
            Optional<Account> recovered = recoverVerification(pending, command.operationId());
            if (recovered.isPresent()) return recovered.orElseThrow();
            throw new UncertainWrite("Email verification may have completed. Retry the same code so AlnoMex can check it.", uncertain);
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt();
            throw new UncertainWrite("Email verification was interrupted and may have completed. Retry the same code.", interrupted);
        } finally { Arrays.fill(request, (byte) 0); }
    }
    /**
     * Treats verification as done only if a refreshed session reports email_verified and belongs
     * to the same id and email, with the email compared ignoring case. Any ApiException or
     * IOException gives empty; other exceptions propagate.
     */
    @Override public synchronized Optional<Account> recoverVerification(Account pending,
            String operationId) throws Exception {
        Account cached = verified.get(operationId); if (cached != null) return Optional.of(cached);
        try { AlnoMexApi.Session session = api.refreshSession(pending.token());
            if (!session.account().path("email_verified").asBoolean(false)) return Optional.empty();
            Account updated = account(session.token(), session.account(), true);
            if (!updated.id().equals(pending.id()) || !updated.email().equalsIgnoreCase(pending.email())) return Optional.empty();
            verified.put(operationId, updated); accounts.put(normalize(updated.email()), updated); return Optional.of(updated);
        } catch (ApiException API) { if (API.definitive()) return Optional.empty(); return Optional.empty(); }
        catch (IOException unresolved) { return Optional.empty(); }
    }
    /**
     * Sends no body. Only a completed send is cached, and a transport failure becomes
     * UncertainWrite without any read-back.
     */
    @Override public synchronized OtpResendCommit resendEmailOtp(Account pending, OtpResendCommand command) throws Exception {
        OtpResendCommit exact = resends.get(command.operationId()); if (exact != null) return exact;
        try { api.request("POST", "/accounts/api/v1/users/email/otp/send", pending.token(), null);
            OtpResendCommit commit = new OtpResendCommit(command.operationId()); resends.put(command.operationId(), commit); return commit;
        } catch (ApiException API) { throw API; } catch (IOException uncertain) { throw new UncertainWrite("A fresh code may already have been sent. Retry once to request the latest code.", uncertain); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new UncertainWrite("The resend was interrupted. Retry once to request the latest code.", interrupted); }
    }
    @Override public synchronized Optional<OtpResendCommit> recoverEmailOtpResend(Account pending, String operationId) {
        return Optional.ofNullable(resends.get(operationId));
    }
    /**
     * A retry with an operation id that already has an attempt never posts again; it can only
     * reconcile against the Store list. A first call takes a snapshot of existing Store ids, then
     * posts the create request.
     */
    @Override public synchronized StoreCommit createStore(Account account, StoreCommand command) throws Exception {
        StoreCommit exact = storeCommits.get(command.operationId()); if (exact != null) return exact;
        StoreAttempt prior = storeAttempts.get(command.operationId());
        if (prior != null) { Optional<StoreCommit> recovered = reconcileStore(account, prior);
            if (recovered.isPresent()) return remember(command.operationId(), recovered.orElseThrow());
            throw new UncertainWrite("Store creation may already have completed. AlnoMex has not returned a matching Store yet; wait briefly and retry this same setup."); }
        // If listing Stores fails here, no attempt is recorded yet, so a retry sends a fresh
        // create request.
        Set<String> before = new LinkedHashSet<>(); for (CloudStore store : api.stores(account.token())) before.add(store.id());
        // The attempt is stored before the POST, so any later retry with this id takes the
        // reconcile path above.
        StoreAttempt attempt = new StoreAttempt(command, Set.copyOf(before)); storeAttempts.put(command.operationId(), attempt);
        ObjectNode body = storePayload(command); byte[] request = Json.MAPPER.writeValueAsBytes(body);
        try { JsonNode data = api.request("POST", "/marketplace/v1/stores/create", account.token(), request).path("data");
            CloudStore created = CloudStore.from(data).inEnvironment(api.environment());
            // commit rejects a blank id or token or a different operating model with an
            // IOException. That exception is inside the try, so the IOException handler reconciles
            // it.
            StoreCommit commit = commit(created, command.operatingModel()); return remember(command.operationId(), commit, created.token());
        } catch (ApiException API) { if (API.definitive()) throw API;
            try { Optional<StoreCommit> recovered = reconcileStore(account, attempt); if (recovered.isPresent()) return remember(command.operationId(), recovered.orElseThrow()); }
            catch (Exception unresolved) { API.addSuppressed(unresolved); }
            throw new UncertainWrite("Store creation may have completed. Keep these details unchanged and retry while AlnoMex checks your account.", API);
        } catch (IOException uncertain) { try { Optional<StoreCommit> recovered = reconcileStore(account, attempt); if (recovered.isPresent()) return remember(command.operationId(), recovered.orElseThrow()); }
            catch (Exception unresolved) { uncertain.addSuppressed(unresolved); }
            throw new UncertainWrite("Store creation may have completed. Keep these details unchanged and retry while AlnoMex checks your account.", uncertain);
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt();
            throw new UncertainWrite("Store creation was interrupted and may have completed. Keep these details unchanged and retry.", interrupted);
        } finally { Arrays.fill(request, (byte) 0); }
    }
    /**
     * Without a recorded attempt there is nothing to compare against, so it returns empty without
     * a request.
     */
    @Override public synchronized Optional<StoreCommit> recoverStore(Account account, String operationId) throws Exception {
        StoreCommit exact = storeCommits.get(operationId); if (exact != null) return Optional.of(exact);
        StoreAttempt attempt = storeAttempts.get(operationId); if (attempt == null) return Optional.empty();
        Optional<StoreCommit> recovered = reconcileStore(account, attempt);
        recovered.ifPresent(commit -> remember(operationId, commit)); return recovered;
    }
    /**
     * Makes no request. Plan codes ending in "-trial" return TRIAL_READY, so "pro-trial" passes
     * for a non-Standalone Store but throws for a Standalone one, which accepts only
     * "standalone-trial". Any other code returns PAYMENT_REQUIRED with a reference built from the
     * operation id.
     */
    @Override public synchronized AccessCommit beginAccess(Account account, StoreCommit store, AccessCommand command) throws Exception {
        if (command.planCode().endsWith("-trial")) {
            if (store.store().operatingModel() == OperatingModel.STANDALONE && !"standalone-trial".equals(command.planCode()))
                throw new IOException("Choose the Standalone trial for this Store.");
            return new AccessCommit(AccessOutcome.TRIAL_READY, command.planCode()); }
        return new AccessCommit(AccessOutcome.PAYMENT_REQUIRED, "payment-preview-" + command.operationId());
    }
    @Override public synchronized StoreCommit completeStandaloneSetup(Account account, StoreCommit current,
            StandaloneCompletionCommand command) throws Exception {
        StoreCommit exact = completionCommits.get(command.operationId()); if (exact != null) return exact;
        // Recorded before any request so recoverStandaloneCompletion can find the Store even if
        // this call fails.
        completionStoreIds.put(command.operationId(), command.storeId());
        String token = storeTokens.get(command.storeId());
        if (token == null || token.isBlank()) {
            CloudStore stored = findStore(api.stores(account.token()), command.storeId())
                .orElseThrow(() -> new IOException("The new Store could not be found in this account."));
            token = stored.token(); storeTokens.put(stored.id(), token);
        }
        // The Store's own token authorizes this call. segment form-encodes the id, so "a b"
        // becomes "a+b" and "/" becomes "%2F".
        try { JsonNode data = api.request("POST", "/marketplace/v1/stores/" + segment(command.storeId()) + "/standalone-setup/complete", token, null).path("data");
            // A response without COMPLETE raises an IOException inside the try, so the handler
            // below checks the Store list before giving up.
            if (!"COMPLETE".equalsIgnoreCase(data.path("standalone_setup_status").asText()))
                throw new IOException("AlnoMex did not confirm that Standalone setup is complete.");
            // The completed commit is built locally from the caller's current commit, not from the
            // response.
            StoreCommit completed = completed(current); completionCommits.put(command.operationId(), completed); return completed;
        } catch (ApiException API) { if (API.definitive()) throw API;
            try { Optional<StoreCommit> recovered = recoverStandaloneCompletion(account, command.operationId()); if (recovered.isPresent()) return recovered.orElseThrow(); }
            catch (Exception unresolved) { API.addSuppressed(unresolved); }
            throw new UncertainWrite("Local setup is safe, but AlnoMex may not have recorded completion yet. Retry to reconcile it.", API);
        } catch (IOException uncertain) {
            try { Optional<StoreCommit> recovered = recoverStandaloneCompletion(account, command.operationId()); if (recovered.isPresent()) return recovered.orElseThrow(); }
            catch (Exception unresolved) { uncertain.addSuppressed(unresolved); }
            throw new UncertainWrite("Local setup is safe, but AlnoMex may not have recorded completion yet. Retry to reconcile it.", uncertain);
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt();
            throw new UncertainWrite("Standalone completion was interrupted and may have completed. Retry to reconcile it.", interrupted);
        }
    }
    /**
     * Needs the Store id recorded by completeStandaloneSetup and the remote Store to report
     * COMPLETE. It bases the result on the first cached create commit for that Store, or on the
     * remote profile when none exists.
     */
    @Override public synchronized Optional<StoreCommit> recoverStandaloneCompletion(Account account,
            String operationId) throws Exception {
        StoreCommit exact = completionCommits.get(operationId); if (exact != null) return Optional.of(exact);
        String storeId = completionStoreIds.get(operationId); if (storeId == null) return Optional.empty();
        Optional<CloudStore> remote = findStore(api.stores(account.token()), storeId);
        if (remote.isEmpty() || remote.orElseThrow().profile().standaloneSetupStatus() != StandaloneSetupStatus.COMPLETE) return Optional.empty();
        StoreCommit original = storeCommits.values().stream().filter(commit -> commit.store().id().equals(storeId)).findFirst()
            .orElse(new StoreCommit(remote.orElseThrow().profile()));
        StoreCommit completed = completed(original); completionCommits.put(operationId, completed); return Optional.of(completed);
    }
    private static Account account(JsonNode response, boolean verified) {
        return account(response.path("token").asText(), response.path("data").path("info"), verified);
    }
    private static Account account(AlnoMexApi.Session session, boolean verified) {
        return account(session.token(), session.account(), verified);
    }
    /**
     * The name joins first and last names and trims them, so "Ana" and "" give "Ana"; if both are
     * blank it falls back to the email. forceVerified overrides the server flag.
     */
    private static Account account(String token, JsonNode info, boolean forceVerified) {
        String id = info.path("id").asText(); String email = info.path("email").asText();
        String name = (info.path("first_name").asText() + " " + info.path("last_name").asText()).trim(); if (name.isBlank()) name = email;
        return new Account(id, email, name, token, forceVerified || info.path("email_verified").asBoolean(false));
    }
    /**
     * Standalone Stores disable web support and the online module, and only a "restaurant" type
     * (any case) enables the food menu. For example, STANDALONE with "Restaurant" gives
     * web_support DISABLED, module_online disabled and module_food_menu active. currency_name is
     * sent the currency code.
     */
    private ObjectNode storePayload(StoreCommand command) {
        boolean standalone = command.operatingModel() == OperatingModel.STANDALONE;
        boolean restaurant = "restaurant".equalsIgnoreCase(command.businessType());
        return Json.MAPPER.createObjectNode().put("name", command.name())
            .put("store_type", command.businessType().toLowerCase(Locale.ROOT))
            .put("operating_model", command.operatingModel().name())
            .put("sub_domain", subdomain(command.name())).put("currency_code", command.currencyCode())
            .put("currency_name", command.currencyCode()).put("country_code", command.countryCode())
            .put("reg_channel", "desktop").put("pos_support", "ACTIVE")
            .put("web_support", standalone ? "DISABLED" : "ACTIVE").put("module_pos", "active")
            .put("module_online", standalone ? "disabled" : "active")
            .put("module_food_menu", restaurant ? "active" : "disabled");
    }
    /**
     * Candidates are Stores absent from the pre-create snapshot whose name, type, currency and
     * country match ignoring case and whose operating model matches exactly. Two or more
     * candidates raise an error instead of picking one. A single match caches its token and goes
     * through commit's checks.
     */
    private Optional<StoreCommit> reconcileStore(Account account,
                                                  StoreAttempt attempt) throws Exception {
        List<CloudStore> matches = new ArrayList<>();
        for (CloudStore store : api.stores(account.token())) {
            if (attempt.beforeIds().contains(store.id())) continue;
            StoreProfile profile = store.profile(); StoreCommand expected = attempt.command();
            if (profile.name().equalsIgnoreCase(expected.name())
                    && profile.type().equalsIgnoreCase(expected.businessType())
                    && profile.currency().equalsIgnoreCase(expected.currencyCode())
                    && profile.countryCode().equalsIgnoreCase(expected.countryCode())
                    && profile.operatingModel() == expected.operatingModel()) matches.add(store); }
        if (matches.size() > 1) throw new IOException("More than one new Store matches this setup. Sign in and choose the correct Store before continuing.");
        if (matches.isEmpty()) return Optional.empty();
        CloudStore store = matches.get(0); StoreCommit commit = commit(store, attempt.command().operatingModel());
        storeTokens.put(store.id(), store.token()); return Optional.of(commit);
    }
    /**
     * Reuses any token already cached for the Store, since reconciled commits carry no token of
     * their own.
     */
    private StoreCommit remember(String operationId, StoreCommit commit) {
        return remember(operationId, commit, storeTokens.get(commit.store().id()));
    }
    private StoreCommit remember(String operationId, StoreCommit commit, String token) {
        storeCommits.put(operationId, commit);
        // A blank or null token never replaces a cached one.
        if (token != null && !token.isBlank()) storeTokens.put(commit.store().id(), token); return commit;
    }
    private static StoreCommit commit(CloudStore store, OperatingModel expected) throws IOException {
        if (store.id().isBlank() || store.token().isBlank())
            throw new IOException("The new Store could not be opened safely. Sign in again and choose it from your Stores.");
        if (store.profile().operatingModel() != expected)
            throw new IOException("The new Store was created with a different setup. Sign in and review it before continuing.");
        return new StoreCommit(store.profile());
    }
    /**
     * Copies every profile field but forces the model to STANDALONE and the setup status to
     * COMPLETE.
     */
    private static StoreCommit completed(StoreCommit current) {
        StoreProfile profile = current.store();
        return new StoreCommit(new StoreProfile(profile.id(), profile.name(), profile.currency(), profile.domain(),
            profile.type(), profile.logo(), profile.contractType(), profile.countryCode(), OperatingModel.STANDALONE,
            StandaloneSetupStatus.COMPLETE));
    }
    private static Optional<CloudStore> findStore(List<CloudStore> stores, String id) {
        return stores.stream().filter(store -> store.id().equals(id)).findFirst();
    }
    private static String subdomain(String name) {
        // Lowercases, turns each run of other characters into one hyphen and trims edge hyphens,
        // so "My Café Shop" becomes "my-caf-shop".
        String value = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        // Results under 6 characters get "-store" appended, so "Tea!" becomes "tea-store". A name
        // with no letters or digits first becomes "store-" and its hash.
        if (value.isEmpty()) value = "store-" + Integer.toHexString(name.hashCode());
        if (value.length() < 6) value = (value + "-store").replaceAll("-+", "-");
        // Values over 100 characters are cut to 100 and lose any trailing hyphens that the cut
        // exposes.
        return value.length() > 100 ? value.substring(0, 100).replaceAll("-+$", "") : value;
    }
    private Dimension safeScreen() { Dimension size = screen.get();
        // Non-positive sizes are clamped, so (0, -5) is sent as (1, 1).
        return size == null ? new Dimension(1280, 720) : new Dimension(Math.max(1, size.width), Math.max(1, size.height)); }
    private static String normalize(String value) { return value.trim().toLowerCase(Locale.ROOT); }
    private static String segment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
