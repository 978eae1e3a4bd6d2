/*
 * Drives desktop onboarding through account creation, email verification, Store creation, access
 * choice and Standalone completion, keeping each confirmed result in a field that state() reads.
 * Each remote write carries an operation ID that is reused across retries. On an UncertainWrite
 * the request's fingerprint is recorded and the gateway's recover call is tried with the same ID,
 * and until that write resolves a retry with different details is refused. A definite failure
 * outside such a resolution drops the fingerprint and mints a fresh ID. All public methods
 * synchronize on the instance, and each step checks at its start that the earlier steps are done.
 */
package com.alnomex.desktop.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class StagedOnboarding {
    /**
     * Ordered stages of setup; state() derives the current one from which commits exist instead of
     * storing it.
     */
    public enum State {
        ACCOUNT_DRAFT, ACCOUNT_CREATED, EMAIL_VERIFIED, STORE_CREATED, ACCESS_COMMITTED,
        STANDALONE_COMPLETE
    }

    private final OnboardingGateway gateway;
    /**
     * One operation ID per write kind, created up front so a first attempt and its retries share
     * it; resendOperationId is created lazily and cleared once a resend's outcome is known.
     */
    private String accountOperationId = newOperation(), verificationOperationId = newOperation(),
            storeOperationId = newOperation(), completionOperationId = newOperation(),
            resendOperationId;
    /**
     * Non-null while a write's outcome is uncertain or its result failed validation. Each holds a
     * SHA-256 hex fingerprint of the request, or for access the raw selection key, and any retry
     * must match it.
     */
    private String unresolvedAccountIntent, unresolvedVerificationIntent, unresolvedStoreIntent,
            unresolvedAccessSelection, unresolvedCompletionIntent;
    /**
     * Keyed by planCode + NUL + backup, so each distinct plan choice keeps its own operation ID
     * across retries.
     */
    private final Map<String, String> accessOperationIds = new LinkedHashMap<>();
    /**
     * Confirmed commits per selection; choosing an already committed plan again returns the cached
     * commit without a gateway call.
     */
    private final Map<String, OnboardingGateway.AccessCommit> accessCommits = new LinkedHashMap<>();
    private OnboardingGateway.Account account;
    private OnboardingGateway.StoreCommit store;
    private OnboardingGateway.AccessCommit access;

    public StagedOnboarding(OnboardingGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    /**
     * Checks from the furthest stage backwards: a Store whose Standalone status is COMPLETE wins
     * over everything, then access, then a Store, and the account decides between ACCOUNT_CREATED
     * and EMAIL_VERIFIED only when nothing later exists. Example: a Cloud Store with access gives
     * ACCESS_COMMITTED.
     */
    public synchronized State state() {
        if (store != null && store.store().standaloneSetupStatus() == StandaloneSetupStatus.COMPLETE)
            return State.STANDALONE_COMPLETE;
        if (access != null) return State.ACCESS_COMMITTED;
        if (store != null) return State.STORE_CREATED;
        if (account == null) return State.ACCOUNT_DRAFT;
        return account.verified() ? State.EMAIL_VERIFIED : State.ACCOUNT_CREATED;
    }

    public synchronized OnboardingGateway.Account account() {
        return account;
    }

    /** Re-confirms the verified account with its password; the password is wiped afterwards. */
    public synchronized void verifyAccountPassword(char[] password) throws Exception {
        try {
            if (account == null || !account.verified())
                throw new IllegalStateException("Verify this account before preparing the computer.");
            // The result is accepted only if it is still verified and has the same id and,
            // ignoring case, the same email; otherwise the held account stays as it was.
            OnboardingGateway.Account authenticated = gateway.verifyAccountPassword(account, password);
            if (authenticated == null || !authenticated.verified() || !authenticated.id().equals(account.id())
                    || !authenticated.email().equalsIgnoreCase(account.email()))
                throw new IllegalStateException("Account sign-in was not confirmed for this setup.");
            account = authenticated;
        } finally {
            // Runs on every exit, including when the state check throws before the gateway is
            // called.
            if (password != null) Arrays.fill(password, '\0');
        }
    }

    public synchronized OnboardingGateway.StoreCommit store() {
        return store;
    }

    public synchronized OnboardingGateway.AccessCommit access() {
        return access;
    }

    public synchronized boolean accountWriteUnresolved() { return unresolvedAccountIntent != null; }

    public synchronized boolean verificationWriteUnresolved() {
        return unresolvedVerificationIntent != null;
    }

    public synchronized boolean storeWriteUnresolved() { return unresolvedStoreIntent != null; }

    public synchronized boolean accessWriteUnresolved() {
        return unresolvedAccessSelection != null;
    }

    public synchronized boolean completionWriteUnresolved() { return unresolvedCompletionIntent != null; }

    public synchronized OnboardingGateway.Account createAccount(String firstName, String lastName,
            String email, String phone, char[] password) throws Exception {
        // Once an account exists, a repeat call returns it and ignores the new details, but still
        // wipes the password.
        if (account != null) {
            if (password != null) Arrays.fill(password, '\0');
            return account;
        }
        try (OnboardingGateway.AccountCommand command = new OnboardingGateway.AccountCommand(accountOperationId,
                firstName, lastName, email, phone, password)) {
            // The fingerprint covers every field, the password included, so a retry after an
            // uncertain write must send exactly the same details.
            String intent = accountIntent(command);
            requireSameUnresolved(unresolvedAccountIntent, intent, "account details");
            // True when an earlier attempt is still unresolved; then a definite failure keeps the
            // fingerprint and operation ID so that pending write can still be recovered.
            boolean resolving = unresolvedAccountIntent != null;
            OnboardingGateway.Account candidate;
            try {
                candidate = gateway.createAccount(command);
            } catch (OnboardingGateway.UncertainWrite uncertain) {
                unresolvedAccountIntent = intent;
                // Recovery looks the write up by email and the same operation ID; if nothing is
                // found the original UncertainWrite is rethrown and the fingerprint stays set.
                candidate = gateway.recoverAccount(command.email(), accountOperationId).orElseThrow(() -> uncertain);
            } catch (Exception definite) {
                if (!resolving) {
                    unresolvedAccountIntent = null;
                    // A fresh ID makes the next attempt a new write rather than a repeat of the
                    // failed one.
                    accountOperationId = newOperation();
                }
                throw definite;
            }
            try {
                validateCreatedAccount(candidate, command.email());
            } catch (RuntimeException invalid) {
                // A result for another email is treated like an unresolved write, so the next call
                // must carry the same details.
                unresolvedAccountIntent = intent;
                throw invalid;
            }
            unresolvedAccountIntent = null;
            account = candidate;
            return account;
        } finally {
            // The caller's array is wiped on every exit path.
            if (password != null) Arrays.fill(password, '\0');
        }
    }

    /**
     * Looks up an account written under the current account operation ID, by email; an account
     * already held is returned unchanged.
     */
    public synchronized OnboardingGateway.Account resumePending(String email) throws Exception {
        if (account != null) return account;
        account = gateway.recoverAccount(email, accountOperationId).orElseThrow(() ->
                new IllegalStateException("This account could not be resumed. Start again or sign in."));
        return account;
    }

    /** Resumes email verification for an unverified account without resending a code. */
    public synchronized void resumePending(OnboardingGateway.Account pending) {
        if (account != null) throw new IllegalStateException("An account is already active in this setup.");
        if (pending == null || pending.verified())
            throw new IllegalArgumentException("Only an unverified account can resume email verification.");
        account = pending;
    }

    /** Resumes setup for an already verified account with no Store or access chosen yet. */
    public synchronized void resumeVerified(OnboardingGateway.Account verified) {
        if (account != null || store != null || access != null)
            throw new IllegalStateException("An onboarding setup is already active.");
        if (verified == null || !verified.verified()) throw new IllegalArgumentException("A verified account is required.");
        account = verified;
    }

    /** Restores a Standalone Store together with its free trial access. */
    public synchronized void resumeStandalone(OnboardingGateway.Account verified,
            OnboardingGateway.StoreCommit pending, OnboardingGateway.AccessCommit trial) {
        if (account != null || store != null || access != null)
            throw new IllegalStateException("An onboarding setup is already active.");
        if (verified == null || !verified.verified()) throw new IllegalArgumentException("A verified account is required.");
        // The Store must be Standalone with status PENDING or COMPLETE; && binds tighter than ||,
        // so the status part reads as neither PENDING nor COMPLETE.
        if (pending == null || pending.store().operatingModel() != OperatingModel.STANDALONE
                || pending.store().standaloneSetupStatus() != StandaloneSetupStatus.PENDING
                        && pending.store().standaloneSetupStatus() != StandaloneSetupStatus.COMPLETE)
            throw new IllegalArgumentException("A confirmed Standalone Store is required to resume setup.");
        if (trial == null || trial.outcome() != OnboardingGateway.AccessOutcome.TRIAL_READY
                || !"standalone-trial".equals(trial.reference()))
            throw new IllegalArgumentException("Free Standalone access is required to resume setup.");
        account = verified;
        store = pending;
        access = trial;
        // Seeds the access cache under the key beginAccess builds for plan "standalone-trial" with
        // backup false, so choosing that plan again returns this trial without a gateway call.
        accessCommits.put("standalone-trial\0false", trial);
    }

    public synchronized OnboardingGateway.Account verify(String otp) throws Exception {
        if (account == null) throw new IllegalStateException("Create the account before verifying its email.");
        if (account.verified()) return account;
        OnboardingGateway.VerificationCommand command = new OnboardingGateway.VerificationCommand(
                verificationOperationId, otp);
        // Only the code is fingerprinted, since the account is already fixed when verification
        // runs.
        String intent = fingerprint(command.otp());
        requireSameUnresolved(unresolvedVerificationIntent, intent, "verification code");
        boolean resolving = unresolvedVerificationIntent != null;
        OnboardingGateway.Account candidate;
        try {
            candidate = gateway.verifyEmail(account, command);
        } catch (OnboardingGateway.UncertainWrite uncertain) {
            unresolvedVerificationIntent = intent;
            candidate = gateway.recoverVerification(account, verificationOperationId).orElseThrow(() -> uncertain);
        } catch (Exception definite) {
            if (!resolving) {
                unresolvedVerificationIntent = null;
                verificationOperationId = newOperation();
            }
            throw definite;
        }
        // The returned account must match by id and email and report verified; a mismatch keeps
        // the fingerprint, so only the same code can be retried.
        if (candidate == null || !candidate.id().equals(account.id())
                || !candidate.email().equalsIgnoreCase(account.email()) || !candidate.verified()) {
            unresolvedVerificationIntent = intent;
            throw new IllegalStateException("Email verification was not confirmed for this account.");
        }
        unresolvedVerificationIntent = null;
        account = candidate;
        return account;
    }

    /**
     * The operation ID outlives only an UncertainWrite that recovery could not confirm, so the
     * next resend repeats that ID; a confirmed or definite outcome clears it and the next resend
     * is a new request.
     */
    public synchronized void resend() throws Exception {
        if (account == null || account.verified())
            throw new IllegalStateException("There is no pending email verification.");
        if (resendOperationId == null) resendOperationId = newOperation();
        String operation = resendOperationId;
        try {
            gateway.resendEmailOtp(account, new OnboardingGateway.OtpResendCommand(operation));
            resendOperationId = null;
        } catch (OnboardingGateway.UncertainWrite uncertain) {
            Optional<OnboardingGateway.OtpResendCommit> recovered =
                    gateway.recoverEmailOtpResend(account, operation);
            if (recovered.isEmpty()) throw uncertain;
            resendOperationId = null;
        } catch (Exception definite) {
            resendOperationId = null;
            throw definite;
        }
    }

    public synchronized OnboardingGateway.StoreCommit createStore(String name, String businessType,
            String countryCode, String currencyCode, OperatingModel operatingModel) throws Exception {
        if (account == null || !account.verified())
            throw new IllegalStateException("Verify the account before creating a Store.");
        // After success a repeat call only checks the held Store against the requested model and
        // returns it, ignoring the other arguments; a different model throws.
        if (store != null) {
            validateCreatedStore(store, operatingModel);
            return store;
        }
        OnboardingGateway.StoreCommand command = new OnboardingGateway.StoreCommand(storeOperationId,
                name, businessType, countryCode, currencyCode, operatingModel);
        // The operating model enters the fingerprint by its enum name.
        String intent = fingerprint(command.name(), command.businessType(), command.countryCode(),
                command.currencyCode(), command.operatingModel().name());
        requireSameUnresolved(unresolvedStoreIntent, intent, "Store details");
        boolean resolving = unresolvedStoreIntent != null;
        OnboardingGateway.StoreCommit candidate;
        try {
            candidate = gateway.createStore(account, command);
        } catch (OnboardingGateway.UncertainWrite uncertain) {
            unresolvedStoreIntent = intent;
            candidate = gateway.recoverStore(account, storeOperationId).orElseThrow(() -> uncertain);
        } catch (Exception definite) {
            if (!resolving) {
                unresolvedStoreIntent = null;
                storeOperationId = newOperation();
            }
            throw definite;
        }
        try {
            validateCreatedStore(candidate, operatingModel);
        } catch (RuntimeException invalid) {
            unresolvedStoreIntent = intent;
            throw invalid;
        }
        unresolvedStoreIntent = null;
        store = candidate;
        return store;
    }

    public synchronized OnboardingGateway.AccessCommit beginAccess(String planCode, boolean backup)
            throws Exception {
        if (store == null) throw new IllegalStateException("Create the Store before choosing access.");
        // Example: plan "standalone-trial" without backup gives "standalone-trial\0false".
        String selection = planCode + '\0' + backup;
        requireSameUnresolved(unresolvedAccessSelection, selection, "plan choice");
        // The cache is read after the unresolved check, so while one choice is unresolved a
        // different one is refused even if it was committed earlier.
        OnboardingGateway.AccessCommit committed = accessCommits.get(selection);
        if (committed != null) {
            access = committed;
            return committed;
        }
        // Reuses the ID already tied to this selection, so retrying the same plan choice sends the
        // same operation.
        String operation = accessOperationIds.computeIfAbsent(selection, ignored -> UUID.randomUUID().toString());
        boolean resolving = unresolvedAccessSelection != null;
        try {
            committed = gateway.beginAccess(account, store, new OnboardingGateway.AccessCommand(
                    operation, planCode, backup));
        } catch (OnboardingGateway.UncertainWrite uncertain) {
            unresolvedAccessSelection = selection;
            throw uncertain;
        } catch (Exception definite) {
            if (!resolving) {
                unresolvedAccessSelection = null;
                // Forgetting the ID makes a later attempt at this selection a new write.
                accessOperationIds.remove(selection);
            }
            throw definite;
        }
        // A null commit counts as unresolved, so only this same selection may be retried.
        if (committed == null) {
            unresolvedAccessSelection = selection;
            throw new IllegalStateException("The selected access plan was not confirmed.");
        }
        unresolvedAccessSelection = null;
        accessCommits.put(selection, committed);
        access = committed;
        return committed;
    }

    /** Marks the Standalone Store's local setup as complete for the given computer. */
    public synchronized OnboardingGateway.StoreCommit completeStandaloneSetup(String deviceId) throws Exception {
        if (store == null || store.store().operatingModel() != OperatingModel.STANDALONE)
            throw new IllegalStateException("Create a Standalone Store before completing local setup.");
        if (access == null || access.outcome() != OnboardingGateway.AccessOutcome.TRIAL_READY)
            throw new IllegalStateException("Confirm free Standalone access before completing local setup.");
        // Already complete: the held Store is returned without a gateway call.
        if (store.store().standaloneSetupStatus() == StandaloneSetupStatus.COMPLETE) return store;
        OnboardingGateway.StandaloneCompletionCommand command =
                new OnboardingGateway.StandaloneCompletionCommand(completionOperationId,
                        store.store().id(), deviceId);
        String intent = fingerprint(command.storeId(), command.deviceId());
        requireSameUnresolved(unresolvedCompletionIntent, intent, "computer identity");
        boolean resolving = unresolvedCompletionIntent != null;
        // Captured so the result is compared with the Store as it was before the call.
        OnboardingGateway.StoreCommit pending = store;
        OnboardingGateway.StoreCommit candidate;
        try {
            candidate = gateway.completeStandaloneSetup(account, pending, command);
        } catch (OnboardingGateway.UncertainWrite uncertain) {
            unresolvedCompletionIntent = intent;
            candidate = gateway.recoverStandaloneCompletion(account, completionOperationId)
                    .orElseThrow(() -> uncertain);
        } catch (Exception definite) {
            if (!resolving) {
                unresolvedCompletionIntent = null;
                completionOperationId = newOperation();
            }
            throw definite;
        }
        // The result must be the same Store, still Standalone, and now COMPLETE; anything else
        // leaves the intent unresolved.
        if (candidate == null || !candidate.store().id().equals(pending.store().id())
                || candidate.store().operatingModel() != OperatingModel.STANDALONE
                || candidate.store().standaloneSetupStatus() != StandaloneSetupStatus.COMPLETE) {
            unresolvedCompletionIntent = intent;
            throw new IllegalStateException("Standalone setup completion was not confirmed for this Store.");
        }
        unresolvedCompletionIntent = null;
        store = candidate;
        return store;
    }

    private static void validateCreatedStore(OnboardingGateway.StoreCommit candidate,
            OperatingModel expected) {
        if (candidate == null || candidate.store().operatingModel() != expected)
            throw new IllegalStateException("The created Store returned a different operating model.");
        // A new Standalone Store must report PENDING; any other model must report NOT_REQUIRED.
        StandaloneSetupStatus required = expected == OperatingModel.STANDALONE
                ? StandaloneSetupStatus.PENDING : StandaloneSetupStatus.NOT_REQUIRED;
        if (candidate.store().standaloneSetupStatus() != required)
            throw new IllegalStateException("The created Store returned an invalid setup status.");
    }

    private static void validateCreatedAccount(OnboardingGateway.Account candidate, String expectedEmail) {
        if (candidate == null || !candidate.email().equalsIgnoreCase(expectedEmail))
            throw new IllegalStateException("Account creation was not confirmed for this email address.");
    }

    /**
     * Enforced only while an earlier write is unresolved; with no unresolved intent any request
     * passes.
     */
    private static void requireSameUnresolved(String unresolved, String current, String field) {
        if (unresolved != null && !unresolved.equals(current))
            throw new IllegalStateException("The previous request may already have completed. Keep the original "
                    + field + " and retry while AlnoMex checks its status.");
    }

    /**
     * Hashes the name, email and phone fields length-prefixed, then the password.
     */
    private static String accountIntent(OnboardingGateway.AccountCommand command) {
        MessageDigest digest = digest();
        update(digest, command.firstName());
        update(digest, command.lastName());
        update(digest, command.email());
        update(digest, command.phone());
        char[] password = command.password();
        try {
            // Each char is fed as its high byte then its low byte, so all 16 bits count; the array
            // from command.password() is zeroed afterwards.
            for (char value : password) {
                digest.update((byte) (value >>> 8));
                digest.update((byte) value);
            }
        } finally {
            Arrays.fill(password, '\0');
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String fingerprint(String... values) {
        MessageDigest digest = digest();
        for (String value : values) update(digest, value);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each value is preceded by its UTF-8 byte length as four big-endian bytes, so ("ab","c") and
     * ("a","bc") hash differently; "ab" feeds 00 00 00 02 then its two bytes.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
        Arrays.fill(bytes, (byte) 0);
    }

    private static MessageDigest digest() {
        try {
            // Every Java SE platform must support SHA-256, so the catch is not expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String newOperation() {
        return UUID.randomUUID().toString();
    }
}
