/*
 * Declares the onboarding steps (account creation, email verification, code resend, store
 * creation, plan access and standalone completion) together with the command and result types they
 * pass. A verified Account feeds createStore, and the resulting StoreCommit feeds beginAccess and
 * completeStandaloneSetup. Each mutating command carries an operation ID, and each recover method
 * takes that ID and returns an Optional with the result of an earlier call. Every constructor
 * validates its text fields through required(), which trims them and rejects null or blank input
 * before any gateway call runs.
 */
package com.alnomex.desktop.app;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public interface OnboardingGateway {
	/**
	 * The command keeps its own copy of the password, and close() wipes only that copy, so use it
	 * in try-with-resources and clear any array obtained from password() separately.
	 */
	final class AccountCommand implements AutoCloseable {
		private final String operationId;
		private final String firstName;
		private final String lastName;
		private final String email;
		private final String phone;
		private final char[] password;

		public AccountCommand(String operationId, String firstName, String lastName, String email, String phone,
				char[] password) {
			this.operationId = required(operationId, "operation ID");
			this.firstName = required(firstName, "first name");
			this.lastName = required(lastName, "last name");
			this.email = required(email, "email");
			// Phone is optional: null becomes "", and other values are trimmed but never checked
			// for blankness.
			this.phone = phone == null ? "" : phone.trim();
			// Cloning keeps the stored password independent of the caller's array, and null
			// becomes an empty array so password() and close() still work.
			this.password = password == null ? new char[0] : password.clone();
		}

		public String operationId() {
			return operationId;
		}

		public String firstName() {
			return firstName;
		}

		public String lastName() {
			return lastName;
		}

		public String email() {
			return email;
		}

		public String phone() {
			return phone;
		}

		/**
		 * Each call returns a fresh copy that close() cannot reach; after close() the copy holds
		 * only '\0' characters at the original length.
		 */
		public char[] password() {
			return password.clone();
		}

		@Override
		public void close() {
			Arrays.fill(password, '\0');
		}

		@Override
		public String toString() {
			return "AccountCommand[operationId=" + operationId + ", email=" + email + ", password=<redacted>]";
		}
	}

	/**
	 * The compact constructor trims id, email, display name and token and rejects any that is
	 * blank; verified is not checked, and toString leaves out the token and display name.
	 */
	record Account(String id, String email, String displayName, String token, boolean verified) {
		public Account {
			id = required(id, "account ID");
			email = required(email, "email");
			displayName = required(displayName, "display name");
			token = required(token, "account token");
		}

		@Override
		public String toString() {
			return "Account[id=" + id + ", email=" + email + ", verified=" + verified + "]";
		}
	}

	record VerificationCommand(String operationId, String otp) {
		public VerificationCommand {
			operationId = required(operationId, "operation ID");
			otp = required(otp, "verification code");
		}

		@Override
		public String toString() {
			return "VerificationCommand[operationId=" + operationId + ", otp=<redacted>]";
		}
	}

	record OtpResendCommand(String operationId) {
		public OtpResendCommand {
			operationId = required(operationId, "operation ID");
		}
	}

	record OtpResendCommit(String reference) {
		public OtpResendCommit {
			// A null reference becomes "", so callers can read it without a null check.
			reference = reference == null ? "" : reference;
		}
	}

	record StoreCommand(String operationId, String name, String businessType, String countryCode, String currencyCode,
			OperatingModel operatingModel) {
		public StoreCommand {
			operationId = required(operationId, "operation ID");
			name = required(name, "Store name");
			businessType = required(businessType, "business type");
			countryCode = required(countryCode, "country");
			currencyCode = required(currencyCode, "currency");
			// Only operatingModel is null-checked here, while each text field is trimmed and must
			// be non-blank; the label text appears in the "Missing ..." error.
			Objects.requireNonNull(operatingModel);
		}
	}

	record StoreCommit(StoreProfile store) {
		public StoreCommit {
			Objects.requireNonNull(store);
		}
	}

	/**
	 * The backup flag is taken as given; only the operation ID and plan code are validated.
	 */
	record AccessCommand(String operationId, String planCode, boolean backup) {
		public AccessCommand {
			operationId = required(operationId, "operation ID");
			planCode = required(planCode, "plan");
		}
	}

	enum AccessOutcome {
		TRIAL_READY, PAYMENT_REQUIRED
	}

	/**
	 * All three parts are required and trimmed, and toString leaves out the public key and signed
	 * grant.
	 */
	record StandaloneAuthority(String keyId, String publicKey, String signedGrant) {
		public StandaloneAuthority {
			keyId = required(keyId, "issuer key ID");
			publicKey = required(publicKey, "issuer public key");
			signedGrant = required(signedGrant, "signed Standalone licence");
		}

		@Override
		public String toString() {
			return "StandaloneAuthority[keyId=" + keyId + ", signedGrant=<redacted>]";
		}
	}

	record AccessCommit(AccessOutcome outcome, String reference, StandaloneAuthority standaloneAuthority) {
		/**
		 * standaloneAuthority may be null; the two-argument constructor passes null, and toString
		 * reports only "present" or "none".
		 */
		public AccessCommit {
			Objects.requireNonNull(outcome);
			reference = reference == null ? "" : reference;
		}

		public AccessCommit(AccessOutcome outcome, String reference) {
			this(outcome, reference, null);
		}

		@Override
		public String toString() {
			return "AccessCommit[outcome=" + outcome + ", reference=" + reference + ", authority="
					+ (standaloneAuthority == null ? "none" : "present") + "]";
		}
	}

	record StandaloneCompletionCommand(String operationId, String storeId, String deviceId) {
		public StandaloneCompletionCommand {
			operationId = required(operationId, "operation ID");
			storeId = required(storeId, "Store ID");
			deviceId = required(deviceId, "device ID");
		}
	}

	/**
	 * A checked exception that carries a message and an optional cause.
	 */
	final class UncertainWrite extends Exception {
		public UncertainWrite(String message) {
			super(message);
		}

		public UncertainWrite(String message, Throwable cause) {
			super(message, cause);
		}
	}

	Account createAccount(AccountCommand command) throws Exception;

	Optional<Account> recoverAccount(String email, String operationId) throws Exception;

	Account verifyEmail(Account pending, VerificationCommand command) throws Exception;

	Optional<Account> recoverVerification(Account pending, String operationId) throws Exception;

	OtpResendCommit resendEmailOtp(Account pending, OtpResendCommand command) throws Exception;

	Optional<OtpResendCommit> recoverEmailOtpResend(Account pending, String operationId) throws Exception;

	StoreCommit createStore(Account verified, StoreCommand command) throws Exception;

	Optional<StoreCommit> recoverStore(Account verified, String operationId) throws Exception;

	/**
	 * Takes the StoreCommit returned by createStore or recoverStore, so a Store must exist before
	 * access begins.
	 */
	AccessCommit beginAccess(Account verified, StoreCommit store, AccessCommand command) throws Exception;

	StoreCommit completeStandaloneSetup(Account verified, StoreCommit store,
			StandaloneCompletionCommand command) throws Exception;

	Optional<StoreCommit> recoverStandaloneCompletion(Account verified, String operationId) throws Exception;

	/**
	 * Each call builds a new in-memory gateway, so separate instances share no accounts or stores.
	 */
	static OnboardingGateway preview() {
		return new PreviewOnboardingGateway();
	}

	private static String required(String value, String label) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("Missing " + label + ".");
		}
		return value.trim();
	}
}
