package com.alnomex.desktop.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/** Authority boundary used by the first-run flow. */
public interface OnboardingGateway {
  @SuppressWarnings("serial")
  final class Guidance extends IOException {
    public Guidance(String message) {
      super(message);
    }
  }

  final class AccountCommand implements AutoCloseable {
    private final String operationId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final char[] password;

    public AccountCommand(
        String operationId,
        String firstName,
        String lastName,
        String email,
        String phone,
        char[] password) {
      this.operationId = required(operationId, "operation ID");
      this.firstName = required(firstName, "first name");
      this.lastName = required(lastName, "last name");
      this.email = required(email, "email");
      this.phone = phone == null ? "" : phone.trim();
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

    public char[] password() {
      return password.clone();
    }

    @Override
    public void close() {
      Arrays.fill(password, '\u0000');
    }

    @Override
    public String toString() {
      return "AccountCommand[operationId=" + operationId + ", email=" + email + ", password=<redacted>]";
    }
  }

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
      reference = reference == null ? "" : reference;
    }
  }

  record StoreCommand(
      String operationId,
      String name,
      String businessType,
      String countryCode,
      String currencyCode,
      OperatingModel operatingModel) {
    public StoreCommand {
      operationId = required(operationId, "operation ID");
      name = required(name, "Store name");
      businessType = required(businessType, "business type");
      countryCode = required(countryCode, "country");
      currencyCode = required(currencyCode, "currency");
      Objects.requireNonNull(operatingModel);
    }
  }

  record StoreCommit(StoreProfile store) {
    public StoreCommit {
      Objects.requireNonNull(store);
    }
  }

  record AccessCommand(String operationId, String planCode, boolean backup) {
    public AccessCommand {
      operationId = required(operationId, "operation ID");
      planCode = required(planCode, "plan");
    }
  }

  /**
   * Result committed by the access command.
   *
   * <p>TRIAL_READY confirms that entitlement now exists. PAYMENT_REQUIRED means a payment is
   * still needed before access.
   */
  enum AccessOutcome {
    TRIAL_READY,
    PAYMENT_REQUIRED
  }

  /** Signed Standalone authority: issuer key and signed licence grant. */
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

  record AccessCommit(
      AccessOutcome outcome, String reference, StandaloneAuthority standaloneAuthority) {
    public AccessCommit {
      Objects.requireNonNull(outcome);
      reference = reference == null ? "" : reference;
    }

    public AccessCommit(AccessOutcome outcome, String reference) {
      this(outcome, reference, null);
    }

    @Override
    public String toString() {
      return "AccessCommit[outcome="
          + outcome
          + ", reference="
          + reference
          + ", authority="
          + (standaloneAuthority == null ? "none" : "present")
          + "]";
    }
  }

  record StandaloneCompletionCommand(String operationId, String storeId, String deviceId) {
    public StandaloneCompletionCommand {
      operationId = required(operationId, "operation ID");
      storeId = required(storeId, "Store ID");
      deviceId = required(deviceId, "device ID");
    }
  }

  @SuppressWarnings("serial")
  final class UncertainWrite extends Exception {
    public UncertainWrite(String message) {
      super(message);
    }

    public UncertainWrite(String message, Throwable cause) {
      super(message, cause);
    }
  }

  Account createAccount(AccountCommand command) throws Exception;

  /** Verifies the account password; unavailable by default, and always wipes the password. */
  default Account verifyAccountPassword(Account expected, char[] password) throws Exception {
    if (password != null) {
      Arrays.fill(password, '\u0000');
    }
    throw new IllegalStateException(
        "Account password verification is unavailable. Retry when Cloud sign-in is available.");
  }

  Optional<Account> recoverAccount(String email, String operationId) throws Exception;

  Account verifyEmail(Account pending, VerificationCommand command) throws Exception;

  Optional<Account> recoverVerification(Account pending, String operationId) throws Exception;

  OtpResendCommit resendEmailOtp(Account pending, OtpResendCommand command) throws Exception;

  Optional<OtpResendCommit> recoverEmailOtpResend(Account pending, String operationId)
      throws Exception;

  StoreCommit createStore(Account verified, StoreCommand command) throws Exception;

  Optional<StoreCommit> recoverStore(Account verified, String operationId) throws Exception;

  AccessCommit beginAccess(Account verified, StoreCommit store, AccessCommand command)
      throws Exception;

  StoreCommit completeStandaloneSetup(
      Account verified, StoreCommit store, StandaloneCompletionCommand command) throws Exception;

  Optional<StoreCommit> recoverStandaloneCompletion(Account verified, String operationId)
      throws Exception;

  /** In-memory preview gateway. */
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
