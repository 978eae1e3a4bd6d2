/*
 * Implements the onboarding gateway in memory for previews, keeping every result in maps so that a
 * repeated call returns the first result and the recover methods read the same maps. Accounts are
 * keyed by lower-cased email, and everything else by operation ID. IDs come from name-based UUIDs,
 * so the same input always yields the same ID. Every method except the stateless beginAccess is
 * synchronized on the instance, which guards the maps.
 */
package com.alnomex.desktop.app;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

final class PreviewOnboardingGateway implements OnboardingGateway {
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> verifications = new LinkedHashMap<>();
	private final Map<String, OtpResendCommit> resends = new LinkedHashMap<>();
	private final Map<String, StoreCommit> stores = new LinkedHashMap<>();
	private final Map<String, StoreCommit> completions = new LinkedHashMap<>();

	@Override
	public synchronized Account createAccount(AccountCommand command) {
		// The lookup runs before validation, so a known email returns the stored account whatever
		// password or names this command carries.
		Account existing = accounts.get(command.email().toLowerCase(Locale.ROOT));
		if (existing != null) return existing;
		// password() returns a copy, and the finally block wipes it on both success and rejection;
		// the command's own copy stays until the command is closed.
		char[] password = command.password();
		try {
			if (password.length < 4) {
				throw new IllegalArgumentException("Create a password with at least 4 characters.");
			}
			String id = stable("account:" + command.email());
			Account created = new Account(id, command.email(), command.firstName() + " " + command.lastName(),
					"preview-account-token", false);
			accounts.put(command.email().toLowerCase(Locale.ROOT), created);
			return created;
		} finally {
			Arrays.fill(password, '\0');
		}
	}

	@Override
	public synchronized Optional<Account> recoverAccount(String email, String operationId) {
		// The operation ID is ignored; the email is trimmed and lower-cased to match the key used
		// by createAccount.
		return Optional.ofNullable(accounts.get(email.trim().toLowerCase(Locale.ROOT)));
	}

	@Override
	public synchronized Account verifyEmail(Account pending, VerificationCommand command) {
		// Replay by operation ID happens before the code is checked, so a repeated call returns
		// the earlier result even with a different code.
		Account existing = verifications.get(command.operationId());
		if (existing != null) return existing;
		// Any four digits pass, e.g. "0000", while "123" or "12345" are rejected.
		if (!command.otp().matches("\\d{4}")) {
			throw new IllegalArgumentException("Enter the four-digit verification code to continue.");
		}
		Account verified = new Account(pending.id(), pending.email(), pending.displayName(),
				"preview-verified-token", true);
		// The email entry is overwritten, so later createAccount or recoverAccount calls for that
		// email return the verified account.
		accounts.put(pending.email().toLowerCase(Locale.ROOT), verified);
		verifications.put(command.operationId(), verified);
		return verified;
	}

	@Override
	public synchronized Optional<Account> recoverVerification(Account pending, String operationId) {
		return Optional.ofNullable(verifications.get(operationId));
	}

	@Override
	public synchronized OtpResendCommit resendEmailOtp(Account pending, OtpResendCommand command) {
		// The verified check comes before the replay lookup, so a replay with an already verified
		// account throws instead of returning the stored commit.
		if (pending.verified()) throw new IllegalStateException("This email is already verified.");
		return resends.computeIfAbsent(command.operationId(), ignored -> new OtpResendCommit(
				"preview-" + command.operationId()));
	}

	@Override
	public synchronized Optional<OtpResendCommit> recoverEmailOtpResend(Account pending, String operationId) {
		return Optional.ofNullable(resends.get(operationId));
	}

	@Override
	public synchronized StoreCommit createStore(Account verified, StoreCommand command) {
		// An unverified account is rejected even when the operation ID already has a stored Store.
		if (!verified.verified()) throw new IllegalStateException("Verify the account before creating a Store.");
		StoreCommit existing = stores.get(command.operationId());
		if (existing != null) return existing;
		// Numeric Store ID derived deterministically from the operation ID
		String id = Long.toUnsignedString(Integer.toUnsignedLong(stable(command.operationId()).hashCode()));
		// Only a standalone Store starts with local setup PENDING, which completeStandaloneSetup
		// later moves to COMPLETE.
		StandaloneSetupStatus setup = command.operatingModel() == OperatingModel.STANDALONE
				? StandaloneSetupStatus.PENDING : StandaloneSetupStatus.NOT_REQUIRED;
		// Domain and logo start empty, the type is the lower-cased business type, and the contract
		// type is "trial".
		StoreProfile profile = new StoreProfile(id, command.name(), command.currencyCode(), "",
				command.businessType().toLowerCase(Locale.ROOT), "", "trial",
				command.countryCode(), command.operatingModel(), setup);
		StoreCommit created = new StoreCommit(profile);
		stores.put(command.operationId(), created);
		return created;
	}

	@Override
	public synchronized Optional<StoreCommit> recoverStore(Account verified, String operationId) {
		return Optional.ofNullable(stores.get(operationId));
	}

	@Override
	public AccessCommit beginAccess(Account verified, StoreCommit store, AccessCommand command) {
		// Only the plan code's suffix decides the outcome: "cloud-trial" gives TRIAL_READY and
		// "standalone-licence" gives PAYMENT_REQUIRED. Nothing is recorded, and no standalone
		// authority is returned.
		boolean trial = command.planCode().endsWith("-trial");
		return new AccessCommit(trial ? AccessOutcome.TRIAL_READY : AccessOutcome.PAYMENT_REQUIRED,
				"preview-" + command.operationId());
	}

	@Override
	public synchronized StoreCommit completeStandaloneSetup(Account verified, StoreCommit store,
			StandaloneCompletionCommand command) {
		// Replay comes first, so a repeated operation ID returns the stored result without the
		// model or Store ID checks.
		StoreCommit existing = completions.get(command.operationId());
		if (existing != null) return existing;
		StoreProfile current = store.store();
		if (current.operatingModel() != OperatingModel.STANDALONE) {
			throw new IllegalStateException("Only a Standalone Store has local setup to complete.");
		}
		// The Store ID in the command must equal the ID of the Store passed in.
		if (!current.id().equals(command.storeId()))
			throw new IllegalArgumentException("The local setup belongs to a different Store.");
		// Every field is copied unchanged except the setup status, which becomes COMPLETE.
		StoreCommit completed = new StoreCommit(new StoreProfile(current.id(), current.name(),
				current.currency(), current.domain(), current.type(), current.logo(), current.contractType(),
				current.countryCode(), current.operatingModel(), StandaloneSetupStatus.COMPLETE));
		completions.put(command.operationId(), completed);
		return completed;
	}

	@Override
	public synchronized Optional<StoreCommit> recoverStandaloneCompletion(Account verified, String operationId) {
		return Optional.ofNullable(completions.get(operationId));
	}

	/**
	 * Builds a name-based UUID from the UTF-8 bytes, so equal strings always map to the same ID
	 * across runs.
	 */
	private static String stable(String value) {
		return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
