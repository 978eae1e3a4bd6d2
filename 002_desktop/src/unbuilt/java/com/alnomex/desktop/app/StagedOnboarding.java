/*
 * Walks one signup through account creation, email verification, Store creation, access choice and
 * Standalone completion, keeping each confirmed result in memory so state() can report progress.
 * Each gateway write carries an operation ID; when a write ends in UncertainWrite, the step
 * records a SHA-256 fingerprint of its input and, in most steps, asks the gateway to recover by
 * that same ID. While a fingerprint is recorded, the step accepts only a retry with identical
 * input and keeps the ID, so the retry matches the first attempt. Steps must run in order because
 * each checks the result of the one before; the resume methods seed that state instead.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.app.OnboardingGateway.AccessCommand;
import com.alnomex.desktop.app.OnboardingGateway.AccessCommit;
import com.alnomex.desktop.app.OnboardingGateway.AccessOutcome;
import com.alnomex.desktop.app.OnboardingGateway.Account;
import com.alnomex.desktop.app.OnboardingGateway.AccountCommand;
import com.alnomex.desktop.app.OnboardingGateway.OtpResendCommand;
import com.alnomex.desktop.app.OnboardingGateway.StandaloneCompletionCommand;
import com.alnomex.desktop.app.OnboardingGateway.StoreCommand;
import com.alnomex.desktop.app.OnboardingGateway.StoreCommit;
import com.alnomex.desktop.app.OnboardingGateway.UncertainWrite;
import com.alnomex.desktop.app.OnboardingGateway.VerificationCommand;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Preserves signup state across the onboarding steps without retaining a
 * plaintext password after account submission.
 */
public final class StagedOnboarding {
    public enum State {
        ACCOUNT_DRAFT,
        ACCOUNT_CREATED,
        EMAIL_VERIFIED,
        STORE_CREATED,
        ACCESS_COMMITTED,
        STANDALONE_COMPLETE
    }

    private final OnboardingGateway gateway;
    /**
     * Each write step starts with its own random ID, replaced only after a definite failure of a
     * fresh attempt, so every retry of an uncertain write reaches the gateway under the ID of the
     * first attempt.
     */
    private String accountOperationId = newOperation();
    private String verificationOperationId = newOperation();
    private String storeOperationId = newOperation();
    private String completionOperationId = newOperation();
    private String resendOperationId;
    /**
     * A fingerprint of the input whose write ended uncertain or unconfirmed; non-null locks that
     * step to the same input until a confirmed result clears it.
     */
    private String unresolvedAccountIntent;
    private String unresolvedVerificationIntent;
    private String unresolvedStoreIntent;
    private String unresolvedAccessSelection;
    private String unresolvedCompletionIntent;
    /**
     * Keyed by plan code and backup flag joined by a NUL character, e.g. "pro\0true"; each
     * selection keeps one operation ID and, once confirmed, one commit, so switching back to an
     * earlier plan reuses its commit.
     */
    private final Map<String, String> accessOperationIds = new LinkedHashMap<>();
    private final Map<String, AccessCommit> accessCommits = new LinkedHashMap<>();
    private Account account;
    private StoreCommit store;
    private AccessCommit access;

    public StagedOnboarding(OnboardingGateway gateway) { this.gateway = Objects.requireNonNull(gateway); }
    /**
     * Checks run from the latest step backwards: a Store with setup COMPLETE reports
     * STANDALONE_COMPLETE even though access is also set, and a held Store without access reports
     * STORE_CREATED whatever the account says.
     */
    public synchronized State state() {
        if (store != null && store.store().standaloneSetupStatus() == StandaloneSetupStatus.COMPLETE) return State.STANDALONE_COMPLETE;
        if (access != null) return State.ACCESS_COMMITTED;
        if (store != null) return State.STORE_CREATED;
        if (account == null) return State.ACCOUNT_DRAFT;
        return account.verified() ? State.EMAIL_VERIFIED : State.ACCOUNT_CREATED;
    }
    public synchronized Account account() { return account; }
    public synchronized StoreCommit store() { return store; }
    public synchronized AccessCommit access() { return access; }

    public synchronized boolean accountWriteUnresolved() { return unresolvedAccountIntent != null; }
    public synchronized boolean verificationWriteUnresolved() { return unresolvedVerificationIntent != null; }
    public synchronized boolean storeWriteUnresolved() { return unresolvedStoreIntent != null; }
    public synchronized boolean accessWriteUnresolved() { return unresolvedAccessSelection != null; }
    public synchronized boolean completionWriteUnresolved() { return unresolvedCompletionIntent != null; }

    /**
     * Once an account is held it is returned without calling the gateway; the password array is
     * zeroed on every path, including that early return and any exception.
     */
    public synchronized Account createAccount(String first, String last, String email, String phone, char[] password) throws Exception {
        if (account != null) {
            if (password != null) java.util.Arrays.fill(password, '\0');
            return account;
        }
        try (AccountCommand command = new AccountCommand(accountOperationId, first, last, email, phone, password)) {
            // The fingerprint covers the password too, so a retry after an uncertain write must
            // repeat every field; accountIntent zeroes the array returned by command.password()
            // after hashing it.
            String intent = accountIntent(command);
            requireSameUnresolved(unresolvedAccountIntent, intent, "account details");
            // True when an earlier attempt was left uncertain; then a definite failure keeps both
            // the operation ID and the recorded intent, so the next retry still targets the first
            // write.
            boolean resolving = unresolvedAccountIntent != null;
            Account candidate;
            try {
                candidate = gateway.createAccount(command);
            } catch (UncertainWrite uncertain) {
                unresolvedAccountIntent = intent;
                candidate = gateway.recoverAccount(command.email(), accountOperationId)
                        .orElseThrow(() -> uncertain);
            } catch (Exception definite) {
                // Only a fresh attempt is reset: the intent is cleared and a new ID issued, so
                // corrected details are sent as a new write.
                if (!resolving) {
                    unresolvedAccountIntent = null;
                    accountOperationId = newOperation();
                }
                throw definite;
            }
            try {
                validateCreatedAccount(candidate, command.email());
            } catch (RuntimeException invalid) {
                unresolvedAccountIntent = intent;
                throw invalid;
            }
            unresolvedAccountIntent = null;
            account = candidate;
            return account;
        } finally {
            if (password != null) java.util.Arrays.fill(password, '\0');
        }
    }

    /**
     * Uses the current account operation ID, so it finds an account whose creation was attempted
     * under that ID; if recovery returns empty it throws and account stays null.
     */
    public synchronized Account resumePending(String email) throws Exception {
        if (account != null) return account;
        account = gateway.recoverAccount(email, accountOperationId)
                .orElseThrow(() -> new IllegalStateException("This account could not be resumed. Start again or sign in."));
        return account;
    }

    /**
     * Seeds an unverified account so verify() and resend() can proceed; it refuses to replace an
     * account already held.
     */
    public synchronized void resumePending(Account pending) {
        if (account != null) throw new IllegalStateException("An account is already active in this setup.");
        if (pending == null || pending.verified()) throw new IllegalArgumentException("Only an unverified account can resume email verification.");
        account = pending;
    }

    /**
     * Seeds a verified account so onboarding continues at Store creation; accepted only while
     * nothing has been recorded.
     */
    public synchronized void resumeVerified(Account verified) {
        if (account != null || store != null || access != null) throw new IllegalStateException("An onboarding setup is already active.");
        if (verified == null || !verified.verified()) throw new IllegalArgumentException("A verified account is required.");
        account = verified;
    }

    /**
     * Restores a Standalone Store still PENDING local setup together with its trial commit; the
     * Store is checked exactly as createStore checks a new one.
     */
    public synchronized void resumeStandalone(Account verified, StoreCommit pending, AccessCommit trial) {
        if (account != null || store != null || access != null) throw new IllegalStateException("An onboarding setup is already active.");
        if (verified == null || !verified.verified()) throw new IllegalArgumentException("A verified account is required.");
        validateCreatedStore(pending, OperatingModel.STANDALONE);
        if (trial == null || trial.outcome() != AccessOutcome.TRIAL_READY || !"standalone-trial".equals(trial.reference())) {
            throw new IllegalArgumentException("The seven-day Standalone trial is required to resume setup.");
        }
        account = verified;
        store = pending;
        access = trial;
        // Uses the key beginAccess builds for plan "standalone-trial" without backup, so
        // beginAccess("standalone-trial", false) then returns this trial without calling the
        // gateway.
        accessCommits.put("standalone-trial\0false", trial);
    }

    public synchronized Account verify(String otp) throws Exception {
        if (account == null) throw new IllegalStateException("Create the account before verifying its email.");
        if (account.verified()) return account;
        VerificationCommand command = new VerificationCommand(verificationOperationId, otp);
        // The intent is a hash of the code alone, so retrying an uncertain verification with a
        // different code is refused until the first outcome is known.
        String intent = fingerprint(command.otp());
        requireSameUnresolved(unresolvedVerificationIntent, intent, "verification code");
        boolean resolving = unresolvedVerificationIntent != null;
        Account candidate;
        try {
            candidate = gateway.verifyEmail(account, command);
        } catch (UncertainWrite uncertain) {
            unresolvedVerificationIntent = intent;
            candidate = gateway.recoverVerification(account, verificationOperationId).orElseThrow(() -> uncertain);
        } catch (Exception definite) {
            if (!resolving) {
                unresolvedVerificationIntent = null;
                verificationOperationId = newOperation();
            }
            throw definite;
        }
        // The reply must carry the same account id, the same email ignoring case, and a verified
        // flag; anything else leaves the intent recorded.
        if (candidate == null || !candidate.id().equals(account.id())
                || !candidate.email().equalsIgnoreCase(account.email()) || !candidate.verified()) {
            unresolvedVerificationIntent = intent;
            throw new IllegalStateException("Email verification was not confirmed for this account.");
        }
        unresolvedVerificationIntent = null;
        account = candidate;
        return account;
    }

    public synchronized void resend() throws Exception {
        if (account == null || account.verified()) throw new IllegalStateException("There is no pending email verification.");
        // The ID is created lazily and kept only while a resend stays uncertain and unrecovered,
        // so a retry reuses it; success, a recovered send or a definite failure clears it and the
        // next resend gets a fresh ID.
        if (resendOperationId == null) resendOperationId = newOperation();
        String operation = resendOperationId;
        try {
            gateway.resendEmailOtp(account, new OtpResendCommand(operation));
            resendOperationId = null;
        } catch (UncertainWrite uncertain) {
            var recovered = gateway.recoverEmailOtpResend(account, operation);
            if (recovered.isEmpty()) throw uncertain;
            resendOperationId = null;
        } catch (Exception definite) {
            resendOperationId = null;
            throw definite;
        }
    }

    public synchronized StoreCommit createStore(String name, String businessType, String country, String currency, OperatingModel model) throws Exception {
        if (account == null || !account.verified()) throw new IllegalStateException("Verify the account before creating a Store.");
        // A held Store is returned only if it matches the requested model and its expected setup
        // status; e.g. asking for CLOUD after a STANDALONE Store was created throws instead of
        // creating a second Store.
        if (store != null) {
            validateCreatedStore(store, model);
            return store;
        }
        StoreCommand command = new StoreCommand(storeOperationId, name, businessType, country, currency, model);
        // Hashes the fields as the command returns them, including the model name, so any change
        // blocks the retry.
        String intent = fingerprint(command.name(), command.businessType(), command.countryCode(), command.currencyCode(), command.operatingModel().name());
        requireSameUnresolved(unresolvedStoreIntent, intent, "Store details");
        boolean resolving = unresolvedStoreIntent != null;
        StoreCommit candidate;
        try {
            candidate = gateway.createStore(account, command);
        } catch (UncertainWrite uncertain) {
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
            validateCreatedStore(candidate, model);
        } catch (RuntimeException invalid) {
            unresolvedStoreIntent = intent;
            throw invalid;
        }
        unresolvedStoreIntent = null;
        store = candidate;
        return store;
    }


    public synchronized AccessCommit beginAccess(String planCode, boolean backup) throws Exception {
        if (store == null) throw new IllegalStateException("Create the Store before choosing access.");
        String selection = planCode + "\0" + backup;
        // This check runs before the cache lookup, so while one selection is uncertain even a
        // previously confirmed other selection is refused.
        requireSameUnresolved(unresolvedAccessSelection, selection, "plan choice");
        AccessCommit committed = accessCommits.get(selection);
        if (committed != null) {
            access = committed;
            return committed;
        }
        // Removed only after a definite failure of a fresh attempt, so retrying the same plan
        // after an uncertain write reuses this ID.
        String operation = accessOperationIds.computeIfAbsent(selection,
                ignored -> java.util.UUID.randomUUID().toString());
        boolean resolving = unresolvedAccessSelection != null;
        try {
            committed = gateway.beginAccess(account, store, new AccessCommand(operation, planCode, backup));
        } catch (UncertainWrite uncertain) {
            unresolvedAccessSelection = selection;
            throw uncertain;
        } catch (Exception definite) {
            if (!resolving) {
                unresolvedAccessSelection = null;
                accessOperationIds.remove(selection);
            }
            throw definite;
        }
        // A null reply is handled like an unconfirmed write: the selection stays locked and its
        // operation ID is kept for the retry.
        if (committed == null) {
            unresolvedAccessSelection = selection;
            throw new IllegalStateException("The selected access plan was not confirmed.");
        }
        unresolvedAccessSelection = null;
        accessCommits.put(selection, committed);
        access = committed;
        return committed;
    }

    public synchronized StoreCommit completeStandaloneSetup(String deviceId) throws Exception {
        if (store == null || store.store().operatingModel() != OperatingModel.STANDALONE) {
            throw new IllegalStateException("Create a Standalone Store before completing local setup.");
        }
        // Completion needs an access commit whose outcome is TRIAL_READY; once the Store is
        // already COMPLETE the held Store is returned without a gateway call.
        if (access == null || access.outcome() != AccessOutcome.TRIAL_READY) {
            throw new IllegalStateException("Validate the Standalone trial or licence before completing local setup.");
        }
        if (store.store().standaloneSetupStatus() == StandaloneSetupStatus.COMPLETE) return store;
        StandaloneCompletionCommand command = new StandaloneCompletionCommand(
                completionOperationId, store.store().id(), deviceId);
        String intent = fingerprint(command.storeId(), command.deviceId());
        requireSameUnresolved(unresolvedCompletionIntent, intent, "computer identity");
        boolean resolving = unresolvedCompletionIntent != null;
        // Captured before the call so the reply is checked against this Store's id.
        StoreCommit pending = store;
        StoreCommit candidate;
        try {
            candidate = gateway.completeStandaloneSetup(account, pending, command);
        } catch (UncertainWrite uncertain) {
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
        // Accepts only the same Store, still Standalone and now COMPLETE; after that state()
        // reports STANDALONE_COMPLETE.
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

    /**
     * A Standalone Store must come back PENDING and any other model NOT_REQUIRED; a null candidate
     * fails the first check.
     */
    private static void validateCreatedStore(StoreCommit candidate, OperatingModel expected) {
        if (candidate == null || candidate.store().operatingModel() != expected) {
            throw new IllegalStateException("The created Store returned a different operating model.");
        }
        StandaloneSetupStatus required = expected == OperatingModel.STANDALONE
                ? StandaloneSetupStatus.PENDING
                : StandaloneSetupStatus.NOT_REQUIRED;
        if (candidate.store().standaloneSetupStatus() != required) {
            throw new IllegalStateException("The created Store returned an invalid setup status.");
        }
    }

    private static void validateCreatedAccount(Account candidate, String expectedEmail) {
        if (candidate == null || !candidate.email().equalsIgnoreCase(expectedEmail)) {
            throw new IllegalStateException("Account creation was not confirmed for this email address.");
        }
    }

    /**
     * Passes when nothing is unresolved or the new input hashes to the recorded value, so only an
     * identical retry gets through.
     */
    private static void requireSameUnresolved(String unresolved, String current, String label) {
        if (unresolved != null && !unresolved.equals(current)) {
            throw new IllegalStateException("The previous request may already have completed. Keep the original "
                    + label + " and retry while AlnoMex checks its status.");
        }
    }

    private static String accountIntent(AccountCommand command) {
        MessageDigest digest = digest();
        update(digest, command.firstName());
        update(digest, command.lastName());
        update(digest, command.email());
        update(digest, command.phone());
        char[] password = command.password();
        try {
            // Each char is fed as its high byte then its low byte, so the full 16-bit value is
            // hashed without building a String from the password.
            for (char value : password) {
                digest.update((byte) (value >>> 8));
                digest.update((byte) value);
            }
        } finally {
            java.util.Arrays.fill(password, '\0');
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String fingerprint(String... values) {
        MessageDigest digest = digest();
        for (String value : values) update(digest, value);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each value is prefixed with its UTF-8 length as four big-endian bytes, so ("ab","c") and
     * ("a","bc") hash differently: the first begins 00 00 00 02 'a' 'b'; a null value throws
     * NullPointerException from getBytes.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
        java.util.Arrays.fill(bytes, (byte) 0);
    }

    private static MessageDigest digest() {
        try {
            // Every Java platform must support SHA-256, so the catch only turns the checked
            // exception into an unchecked one.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Random UUID strings, so each new operation ID differs from earlier ones.
     */
    private static String newOperation() { return java.util.UUID.randomUUID().toString(); }
}
