/*
 * Signs operators in against the store database and issues HS256-signed tokens shaped as three
 * dot-separated parts. Only each token's SHA-256 hash is kept in business.sessions, with an
 * eight-hour expiry. The constructor loads the HMAC key from the host row matching this server and
 * store, and builds a dummy verifier so lookups of unknown emails still run a password check.
 * login throttles failures per hashed email in business.login_attempts; refresh and require accept
 * a token by finding its hash in a live session row. When a HostTrial is given, login and refresh
 * run their transactions through it, and login and require call its require check first.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticates local operators and mints expiring store-scoped bearer tokens.
 */
final class LocalAuth {
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Eight hours is 28,800,000 ms.
   */
  private static final long SESSION_MILLIS = Duration.ofHours(8).toMillis();

  /**
   * scope is the session's audience, "USER" for login, and role is the operator's stored role.
   */
  record Actor(
      long id,
      String email,
      String firstName,
      String lastName,
      String phone,
      Long cloudAccountId,
      String role,
      String scope) {}

  private final StoreDatabase database;
  private final Clock clock;
  private final UUID serverId;
  private final long storeId;
  private final byte[] signingKey;
  /**
   * Built from a random UUID that is wiped right after, so no caller knows its password; login
   * falls back to it when no operator row matches.
   */
  private final LocalPassword.Verifier dummy;
  private final HostTrial trial;

  LocalAuth(StoreDatabase database, Clock clock, UUID serverId, long storeId) throws Exception {
    this(database, clock, serverId, storeId, null);
  }

  LocalAuth(
      StoreDatabase database,
      Clock clock,
      UUID serverId,
      long storeId,
      HostTrial trial) throws Exception {
    this.database = database;
    this.clock = clock;
    this.serverId = serverId;
    this.storeId = storeId;
    this.trial = trial;
    // Construction fails with IllegalStateException unless host row id=1 matches both serverId and
    // storeId.
    this.signingKey = database.transaction(connection -> {
      try (PreparedStatement select = Sql.query(
          connection,
          "SELECT signing_key FROM business.host " +
              "WHERE id=1 AND server_id=? AND store_id=?",
          serverId,
          storeId);
          ResultSet rows = select.executeQuery()) {
        if (!rows.next()) {
          throw new IllegalStateException("The host identity was not established.");
        }
        return rows.getBytes(1);
      }
    });
    char[] unknown = UUID.randomUUID().toString().toCharArray();
    try {
      dummy = LocalPassword.create(unknown);
    } finally {
      Arrays.fill(unknown, '\0');
    }
  }

  /**
   * Rejections are returned from the work as {"rejected": status} and turned into an ApiFailure
   * only after the transaction returns. Success yields {"token":...,"data":{"info":...}}.
   */
  ObjectNode login(String rawEmail, char[] password) throws Exception {
    String email;
    try {
      // The outer finally has not been entered yet, so the password is wiped here before
      // rethrowing.
      email = normalize(rawEmail);
    } catch (IllegalArgumentException invalid) {
      if (password != null) {
        Arrays.fill(password, '\0');
      }
      throw invalid;
    }
    String emailHash = hash(email);
    try {
      ObjectNode response = transaction(connection -> {
        if (trial != null) {
          trial.require(connection);
        }
        long now = clock.millis();
        int failures = 0;
        try (PreparedStatement attempt = Sql.query(
            connection,
            "SELECT failures,blocked_until FROM business.login_attempts " +
                "WHERE email_hash=?",
            emailHash);
            ResultSet rows = attempt.executeQuery()) {
          // A row counts only while blocked_until is in the future. Five wrong passwords store
          // failures 1 through 5, and a sixth attempt within five minutes of the last gets 429
          // with no password check. Once the row has expired, counting starts again from 0.
          if (rows.next() && rows.getLong(2) > now) {
            failures = rows.getInt(1);
            if (failures >= 5) {
              return JSON.createObjectNode().put("rejected", 429);
            }
          }
        }

        Actor actor = null;
        // An unknown email uses the dummy verifier. An inactive operator gets its real verifier
        // but actor stays null, so even the right password ends in 401.
        LocalPassword.Verifier verifier = dummy;
        try (PreparedStatement select = Sql.query(
            connection,
            "SELECT * FROM business.operators WHERE email=?",
            email);
            ResultSet rows = select.executeQuery()) {
          if (rows.next()) {
            verifier = new LocalPassword.Verifier(
                rows.getString("salt"),
                rows.getString("password_hash"),
                rows.getInt("iterations"));
            if (rows.getBoolean("active")) {
              actor = actor(rows, "USER");
            }
          }
        }
        // The password is checked even when actor is null, so unknown, inactive and known
        // operators all do the same verification work.
        boolean valid = LocalPassword.matches(password, verifier);
        if (actor != null && valid) {
          Sql.execute(
              connection,
              "DELETE FROM business.login_attempts WHERE email_hash=?",
              emailHash);
          String token = issue(connection, actor, "USER");
          ObjectNode result = JSON.createObjectNode().put("token", token);
          result.set("data", JSON.createObjectNode().set("info", account(actor)));
          return result;
        }
        // Expired rows are purged first, so the count below covers only live blocks.
        Sql.execute(
            connection,
            "DELETE FROM business.login_attempts WHERE blocked_until<=?",
            now);
        try (PreparedStatement count = Sql.query(
            connection,
            "SELECT COUNT(*) FROM business.login_attempts");
            ResultSet rows = count.executeQuery()) {
          rows.next();
          // With 1,024 or more live rows, an email that has no live row gets 429 and is not
          // recorded. Emails that are already tracked keep counting.
          if (rows.getInt(1) >= 1_024 && failures == 0) {
            return JSON.createObjectNode().put("rejected", 429);
          }
        }
        // The block window is reset to now plus 300,000 ms on every failure.
        Sql.loginAttempt(
            connection,
            emailHash,
            failures + 1,
            now + Duration.ofMinutes(5).toMillis());
        return JSON.createObjectNode().put("rejected", 401);
      });
      // 401 and 429 carry the same message, so the response does not reveal which check failed.
      if (response.has("rejected")) {
        throw new ApiFailure(
            response.path("rejected").asInt(),
            "Sign-in could not be completed. Check your details or retry later.");
      }
      return response;
    } finally {
      if (password != null) {
        Arrays.fill(password, '\0');
      }
    }
  }

  /**
   * Needs a live USER session. The new session is inserted before the old token is revoked, and
   * both happen in one transaction. Unlike login, info sits at the top level rather than under
   * data.
   */
  ObjectNode refresh(String token) throws Exception {
    return transaction(connection -> {
      Actor actor = require(connection, token, Set.of("USER"));
      String next = issue(connection, actor, "USER");
      Sql.execute(
          connection,
          "UPDATE business.sessions SET revoked=TRUE WHERE token_hash=?",
          hash(token));
      return (ObjectNode) JSON.createObjectNode().put("token", next)
          .set("info", account(actor));
    });
  }

  private <T> T transaction(
      StoreDatabase.Work<T> work) throws Exception {
    return trial == null ? database.transaction(work) : trial.transaction(work);
  }

  Actor require(
      Connection connection,
      String token,
      Set<String> allowedScopes) throws Exception {
    if (trial != null) {
      trial.require(connection);
    }
    // Only the token's shape is checked here: three URL-safe segments, at most 4096 characters. It
    // is accepted only if its hash finds a session row below.
    if (token == null || token.length() > 4096
        || !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
      throw new ApiFailure(401, "Sign in again to verify your account.");
    }
    try (PreparedStatement select = Sql.query(
        connection,
        "SELECT o.*,s.scope,s.store_id,s.expires_at,s.revoked FROM " +
            "business.sessions s JOIN business.operators o ON o.id=s.actor_id " +
            "WHERE s.token_hash=?",
        hash(token));
        ResultSet rows = select.executeQuery()) {
      // A session expiring exactly now counts as expired (expires_at <= now).
      if (!rows.next() || rows.getBoolean("revoked") || !rows.getBoolean("active")
          || rows.getLong("expires_at") <= clock.millis()) {
        throw new ApiFailure(401, "Sign in again to verify your account.");
      }
      String scope = rows.getString("scope");
      // BUSINESS sessions must also belong to this store. USER sessions are stored with a null
      // store_id, so they skip that test.
      if (!allowedScopes.contains(scope)
          || ("BUSINESS".equals(scope) && rows.getLong("store_id") != storeId)) {
        throw new ApiFailure(403, "Your account does not have access to this operation.");
      }
      return actor(rows, scope);
    }
  }

  /**
   * The token is header.payload.signature, each part URL-safe Base64 without padding, with
   * HMAC-SHA256 over the ASCII bytes of "header.payload". exp is expiresAt in whole seconds, by
   * integer division of the milliseconds. Only the token's hash is stored, so the token text is
   * never saved.
   */
  String issue(Connection connection, Actor actor, String scope) throws Exception {
    long expiresAt = clock.millis() + SESSION_MILLIS;
    String header = encoded(JSON.writeValueAsBytes(Map.of("alg", "HS256", "typ", "JWT")));
    String payload = encoded(JSON.writeValueAsBytes(Map.of(
        "iss", "alnomex-local:" + serverId,
        "sub", Long.toString(actor.id()),
        "aud", scope,
        "store", storeId,
        "iat", clock.instant().getEpochSecond(),
        "exp", expiresAt / 1_000,
        "jti", UUID.randomUUID().toString())));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
    String signed = header + "." + payload;
    String token = signed + "." + encoded(mac.doFinal(
        signed.getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
    // Each issue clears every expired session for all operators, not just this one.
    Sql.execute(connection, "DELETE FROM business.sessions WHERE expires_at<=?", clock.millis());
    Sql.execute(
        connection,
        "INSERT INTO business.sessions(token_hash,actor_id,scope,store_id,expires_at) " +
            "VALUES(?,?,?,?,?)",
        hash(token),
        actor.id(),
        scope,
        "BUSINESS".equals(scope) ? storeId : null,
        expiresAt);
    return token;
  }

  /**
   * roles is keyed by the store id as text, so store 7 with role "manager" gives
   * {"7":["manager"]}. cloud_account_id is left out when it is null.
   */
  ObjectNode account(Actor actor) {
    ObjectNode info = JSON.createObjectNode()
        .put("id", actor.id())
        .put("email", actor.email())
        .put("first_name", actor.firstName())
        .put("last_name", actor.lastName());
    info.put("phone", actor.phone());
    if (actor.cloudAccountId() != null) {
      info.put("cloud_account_id", actor.cloudAccountId());
    }
    info.putObject("roles").putArray(Long.toString(storeId)).add(actor.role());
    return info;
  }

  long enroll(
      Connection connection,
      String email,
      String firstName,
      String role,
      char[] password) throws Exception {
    return enrollOperator(connection, email, firstName, role, password);
  }

  static long enrollOperator(
      Connection connection,
      String email,
      String firstName,
      String role,
      char[] password) throws Exception {
    // The short form uses an empty last name and phone and no cloud account.
    return enrollOperator(
        connection, email, firstName, "", "", null, role, password);
  }

  static long enrollOperator(
      Connection connection,
      String email,
      String firstName,
      String lastName,
      String phone,
      Long cloudAccountId,
      String role,
      char[] password) throws Exception {
    if (!Set.of("super_admin", "admin", "manager", "associate", "server").contains(role)) {
      throw new IllegalArgumentException("Choose a supported local role.");
    }
    if (firstName == null || firstName.isBlank() || firstName.length() > 120) {
      throw new IllegalArgumentException("Enter the operator name.");
    }
    if (lastName == null || lastName.length() > 120
        || phone == null || phone.length() > 50
        || (cloudAccountId != null && cloudAccountId <= 0)) {
      throw new IllegalArgumentException("The operator identity is invalid.");
    }
    LocalPassword.Verifier verifier;
    try {
      // The password is wiped whether creating the verifier succeeds or throws.
      verifier = LocalPassword.create(password);
    } finally {
      if (password != null) {
        Arrays.fill(password, '\0');
      }
    }
    // The email is normalized here, so stored emails match the lowercased lookup in login.
    return Sql.insert(
        connection,
        "INSERT INTO business.operators(origin_id,email,first_name,last_name," +
            "phone,cloud_account_id,role,salt,password_hash,iterations) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?)",
        java.util.UUID.randomUUID(),
        normalize(email),
        firstName,
        lastName,
        phone,
        cloudAccountId,
        role,
        verifier.salt(),
        verifier.hash(),
        verifier.iterations());
  }

  /**
   * Reads operator columns by name; the o.* join in require supplies them for session lookups.
   */
  private static Actor actor(ResultSet rows, String scope) throws Exception {
    return new Actor(
        rows.getLong("id"),
        rows.getString("email"),
        rows.getString("first_name"),
        rows.getString("last_name"),
        rows.getString("phone"),
        rows.getObject("cloud_account_id", Long.class),
        rows.getString("role"),
        scope);
  }

  /**
   * The 254-character limit is checked before trimming, so surrounding whitespace counts toward
   * it. Locale.ROOT keeps lowercasing independent of the default locale, for example a Turkish
   * locale's dotless i.
   */
  private static String normalize(String email) {
    if (email == null || email.isBlank() || email.length() > 254) {
      throw new IllegalArgumentException("Enter a valid operator email.");
    }
    return email.trim().toLowerCase(java.util.Locale.ROOT);
  }

  /**
   * Produces 64 lowercase hex characters from the SHA-256 of the UTF-8 bytes. It is used for email
   * counters, session lookups and revocation.
   */
  static String hash(String value) throws Exception {
    return HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  private static String encoded(byte[] value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  /**
   * Makes a 32-byte random key, the size used for the HmacSHA256 key in issue.
   */
  static byte[] newSigningKey() {
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    return key;
  }

  /**
   * Zeroes the key array loaded by the constructor in place.
   */
  void clear() {
    Arrays.fill(signingKey, (byte) 0);
  }
}
