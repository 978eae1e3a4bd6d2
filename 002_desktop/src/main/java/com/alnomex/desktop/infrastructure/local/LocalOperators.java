/*
 * Keeps operator accounts in the local store and unlocks a workspace by checking a password
 * against the stored verifier. provision inserts an operator row with its salt, hash and iteration
 * count through a caller's connection. list and unlock open their own transactions through the
 * store database. unlock first matches the workspace to the open store, then counts failed
 * attempts in the operator's row and imposes a 60-second lock after five.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.identity.LocalPassword;
import com.alnomex.desktop.shared.error.OperationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** Local operator accounts and their password unlock, checked against the store database only. */
public final class LocalOperators {
  private final StoreDatabase database;
  private final Clock clock;

  public record Operator(String actorId, String loginName, String displayName) {}

  public LocalOperators(StoreDatabase database, Clock clock) {
    this.database = database;
    this.clock = clock;
  }

  public List<Operator> list() throws Exception {
    return database.transaction(
        connection -> {
          ArrayList<Operator> result = new ArrayList<>();
          // The inner join lists only operators that have a row in operator_grant, ordered by
          // display name, with actor id breaking ties.
          try (java.sql.PreparedStatement sql =
                  connection.prepareStatement(
                      "SELECT o.actor_id,o.login_name,o.display_name FROM desktop.local_operator o "
                          + "JOIN desktop.operator_grant g ON g.actor_id=o.actor_id "
                          + "ORDER BY o.display_name,o.actor_id");
              ResultSet rows = sql.executeQuery()) {
            while (rows.next())
              result.add(new Operator(rows.getString(1), rows.getString(2), rows.getString(3)));
          }
          return List.copyOf(result);
        });
  }

  public static void provision(
      Connection connection,
      Operator operator,
      LocalPassword.Verifier password,
      java.time.Instant now)
      throws Exception {
    // Blank actor ids, login names or display names are refused, as are login names over 320
    // characters and display names over 255.
    if (operator.actorId().isBlank()
        || operator.loginName().isBlank()
        || operator.loginName().length() > 320
        || operator.displayName().isBlank()
        || operator.displayName().length() > 255) {
      throw new IllegalArgumentException("The registered operator details are incomplete.");
    }
    LocalRows.execute(
        connection,
        "INSERT INTO desktop.local_operator(actor_id,login_name,display_name,password_salt,"
            + "password_hash,password_iterations,created_at) VALUES (?,?,?,?,?,?,?)",
        operator.actorId(),
        operator.loginName(),
        operator.displayName(),
        password.salt(),
        password.hash(),
        password.iterations(),
        now);
  }

  public void unlock(WorkspaceKey workspace, char[] password) throws Exception {
    // Environment and store id must both match the open store before any row is read.
    if (!database.layout().key().environment().equals(workspace.environment())
        || !database.layout().key().storeId().equals(workspace.storeId())) {
      throw denied("This local store belongs to a different workspace.");
    }
    // Denial messages are returned from the transaction body instead of thrown, so the body
    // completes after writing the attempt counter; the exception is raised only once the
    // transaction has returned.
    String failure =
        database.transaction(
            connection -> {
              ObjectNode row =
                  LocalRows.one(
                      connection,
                      "SELECT * FROM desktop.local_operator WHERE actor_id=?",
                      workspace.actorId());
              if (row == null)
                return "This operator has not been set up on this computer.";
              Instant now = clock.instant();
              // An absent or null locked_until reads as empty and means no lock; a lock still in
              // the future refuses the attempt before the password is checked.
              String locked = row.path("locked_until").asText("");
              if (!locked.isBlank() && now.isBefore(OffsetDateTime.parse(locked).toInstant()))
                return "Too many attempts. Wait a minute before trying again.";
              LocalPassword.Verifier verifier =
                  new LocalPassword.Verifier(
                      row.path("password_salt").asText(),
                      row.path("password_hash").asText(),
                      row.path("password_iterations").asInt());
              if (!LocalPassword.matches(password, verifier)) {
                // Example: with 4 stored failures, a wrong password makes attempts 5, which stores
                // 0 and locks until now plus 60 seconds; with 2 stored, it stores 3 and no lock.
                // Because the counter restarts, the next lock also needs five failures.
                int attempts = row.path("failed_attempts").asInt() + 1;
                LocalRows.execute(
                    connection,
                    "UPDATE desktop.local_operator SET failed_attempts=?,locked_until=? WHERE actor_id=?",
                    attempts >= 5 ? 0 : attempts,
                    attempts >= 5 ? now.plusSeconds(60) : null,
                    workspace.actorId());
                return "The local password is incorrect. Your online password may be different.";
              }
              // A correct password clears both the counter and any expired lock.
              LocalRows.execute(
                  connection,
                  "UPDATE desktop.local_operator SET failed_attempts=0,locked_until=NULL WHERE actor_id=?",
                  workspace.actorId());
              return null;
            });
    if (failure != null) throw denied(failure);
  }

  private static OperationException denied(String message) {
    return new OperationException(OperationException.Reason.FORBIDDEN, message);
  }
}
