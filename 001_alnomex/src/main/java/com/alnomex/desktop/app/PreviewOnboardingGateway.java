package com.alnomex.desktop.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

final class PreviewOnboardingGateway implements OnboardingGateway {
  private final Map<String, Account> accounts = new LinkedHashMap<>();
  private final Map<String, byte[]> passwordProofs = new LinkedHashMap<>();
  private final Map<String, Account> verifications = new LinkedHashMap<>();
  private final Map<String, OtpResendCommit> resends = new LinkedHashMap<>();
  private final Map<String, StoreCommit> stores = new LinkedHashMap<>();
  private final Map<String, StoreCommit> completions = new LinkedHashMap<>();

  @Override
  public synchronized Account createAccount(AccountCommand command) throws Exception {
    Account existing = accounts.get(command.email().toLowerCase(Locale.ROOT));
    char[] password = command.password();
    try {
      if (existing != null) {
        byte[] actual = passwordProof(password);
        try {
          byte[] known = passwordProofs.get(existing.id());
          if (known == null || !MessageDigest.isEqual(known, actual)) {
            throw new Guidance("That account password did not match.");
          }
          return existing;
        } finally {
          Arrays.fill(actual, (byte) 0);
        }
      }
      if (password.length < 4) {
        throw new IllegalArgumentException("Create a password with at least 4 characters.");
      }
      String id = stable("account:" + command.email());
      Account created =
          new Account(
              id,
              command.email(),
              command.firstName() + " " + command.lastName(),
              "preview-account-token",
              false);
      accounts.put(command.email().toLowerCase(Locale.ROOT), created);
      passwordProofs.put(created.id(), passwordProof(password));
      return created;
    } finally {
      Arrays.fill(password, '\u0000');
    }
  }

  @Override
  public synchronized Account verifyAccountPassword(Account expected, char[] password) throws Exception {
    byte[] actual = null;
    try {
      Account current = accounts.get(expected.email().toLowerCase(Locale.ROOT));
      actual = passwordProof(password);
      byte[] known = passwordProofs.get(expected.id());
      if (current == null
          || !current.verified()
          || !current.id().equals(expected.id())
          || known == null
          || !MessageDigest.isEqual(known, actual)) {
        throw new Guidance("That account password did not match.");
      }
      return current;
    } finally {
      if (password != null) {
        Arrays.fill(password, '\u0000');
      }
      if (actual != null) {
        Arrays.fill(actual, (byte) 0);
      }
    }
  }

  private static byte[] passwordProof(char[] password) throws Exception {
    if (password == null || password.length < 4) {
      throw new IllegalArgumentException("Enter your account password.");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (char value : password) {
      digest.update((byte) (value >>> 8));
      digest.update((byte) value);
    }
    return digest.digest();
  }

  @Override
  public synchronized Optional<Account> recoverAccount(String email, String operationId) {
    return Optional.ofNullable(accounts.get(email.trim().toLowerCase(Locale.ROOT)));
  }

  @Override
  public synchronized Account verifyEmail(Account pending, VerificationCommand command) {
    Account existing = verifications.get(command.operationId());
    if (existing != null) {
      return existing;
    }
    if (!command.otp().matches("\\d{4}")) {
      throw new IllegalArgumentException("Enter the four-digit verification code to continue.");
    }
    Account verified =
        new Account(
            pending.id(),
            pending.email(),
            pending.displayName(),
            "preview-verified-token",
            true);
    accounts.put(pending.email().toLowerCase(Locale.ROOT), verified);
    verifications.put(command.operationId(), verified);
    return verified;
  }

  @Override
  public synchronized Optional<Account> recoverVerification(
      Account pending, String operationId) {
    return Optional.ofNullable(verifications.get(operationId));
  }

  @Override
  public synchronized OtpResendCommit resendEmailOtp(Account pending, OtpResendCommand command) {
    if (pending.verified()) {
      throw new IllegalStateException("This email is already verified.");
    }
    return resends.computeIfAbsent(
        command.operationId(), ignored -> new OtpResendCommit("preview-" + command.operationId()));
  }

  @Override
  public synchronized Optional<OtpResendCommit> recoverEmailOtpResend(
      Account pending, String operationId) {
    return Optional.ofNullable(resends.get(operationId));
  }

  @Override
  public synchronized StoreCommit createStore(Account verified, StoreCommand command) {
    if (!verified.verified()) {
      throw new IllegalStateException("Verify the account before creating a Store.");
    }
    StoreCommit existing = stores.get(command.operationId());
    if (existing != null) {
      return existing;
    }
    String id = Long.toUnsignedString(Integer.toUnsignedLong(stable(command.operationId()).hashCode()));
    StandaloneSetupStatus setup = command.operatingModel() == OperatingModel.STANDALONE
        ? StandaloneSetupStatus.PENDING
        : StandaloneSetupStatus.NOT_REQUIRED;
    String contract = command.operatingModel() == OperatingModel.STANDALONE ? "free" : "trial";
    StoreProfile profile =
        new StoreProfile(
            id,
            command.name(),
            command.currencyCode(),
            "",
            command.businessType().toLowerCase(Locale.ROOT),
            "",
            contract,
            command.countryCode(),
            command.operatingModel(),
            setup);
    StoreCommit created = new StoreCommit(profile);
    stores.put(command.operationId(), created);
    return created;
  }

  @Override
  public synchronized Optional<StoreCommit> recoverStore(Account verified, String operationId) {
    return Optional.ofNullable(stores.get(operationId));
  }

  @Override
  public AccessCommit beginAccess(Account verified, StoreCommit store, AccessCommand command) throws Exception {
    if (store.store().operatingModel() == OperatingModel.STANDALONE) {
      if (!"standalone-trial".equals(command.planCode())) {
        throw new Guidance("Choose free Standalone access for this store.");
      }
      return new AccessCommit(AccessOutcome.TRIAL_READY, "preview-" + command.operationId());
    }
    boolean trial = command.planCode().endsWith("-trial");
    return new AccessCommit(
        trial ? AccessOutcome.TRIAL_READY : AccessOutcome.PAYMENT_REQUIRED,
        "preview-" + command.operationId());
  }

  @Override
  public synchronized StoreCommit completeStandaloneSetup(
      Account verified, StoreCommit store, StandaloneCompletionCommand command) {
    StoreCommit existing = completions.get(command.operationId());
    if (existing != null) {
      return existing;
    }
    StoreProfile current = store.store();
    if (current.operatingModel() != OperatingModel.STANDALONE) {
      throw new IllegalStateException("Only a Standalone Store has local setup to complete.");
    }
    if (!current.id().equals(command.storeId())) {
      throw new IllegalArgumentException("The local setup belongs to a different Store.");
    }
    StoreCommit completed =
        new StoreCommit(
            new StoreProfile(
                current.id(),
                current.name(),
                current.currency(),
                current.domain(),
                current.type(),
                current.logo(),
                current.contractType(),
                current.countryCode(),
                current.operatingModel(),
                StandaloneSetupStatus.COMPLETE));
    completions.put(command.operationId(), completed);
    return completed;
  }

  @Override
  public synchronized Optional<StoreCommit> recoverStandaloneCompletion(
      Account verified, String operationId) {
    return Optional.ofNullable(completions.get(operationId));
  }

  private static String stable(String value) {
    return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
  }
}
