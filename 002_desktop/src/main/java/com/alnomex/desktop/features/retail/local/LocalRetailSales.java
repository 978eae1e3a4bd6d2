/*
 * Sells through a pending-intent record so that an interrupted sale can be resumed: submit stores
 * the prepared sale and payments as an ORDER intent, and commit replays that stored request inside
 * LocalCommands.once under the intent's operation id. Inside that call the sale is priced again
 * from current rows, checked against what was reviewed, its payments are validated and it is
 * written. Rejections drop the unfinished intent, while other failures leave it pending for
 * resume. Committed sales can also be archived for the current actor and listed back as receipts.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalIntents;
import com.alnomex.desktop.infrastructure.local.LocalIntents.Intent;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class LocalRetailSales {

  /**
   * Tags both the intents and the desktop.command_result rows, so archive and receipts only match
   * sales, not returns or other kinds.
   */
  private static final String KIND = "ORDER";

  private final StoreDatabase database;
  private final LocalAuthority authority;
  private final LocalIntents intents;
  private final Clock clock;

  public LocalRetailSales(StoreDatabase database, LocalAuthority authority, Clock clock) {
    this.database = database;
    this.authority = authority;
    this.clock = clock;
    // Intents are scoped to this kind and checked against the retail access policy.
    intents = new LocalIntents(database, authority, KIND, AccessPolicy::retail);
  }

  /**
   * When an intent is still pending, the prepared sale and payments passed here are ignored and
   * the caller gets the record of the earlier sale instead.
   */
  public synchronized RecoveryRecord submit(
      RetailOperations.Prepared prepared,
      List<RetailOperations.Payment> payments
  ) throws Exception {
    // An unfinished sale is completed before a new one is started.
    Intent pending = intents.pending();
    if (pending != null) {
      return resume();
    }
    // The request keeps what was reviewed, so that commit can later rebuild the sale from current
    // data and compare. A random UUID becomes the operation id that the write is keyed by.
    ObjectNode request = LocalSaleRequests.save(prepared, payments);
    return commit(intents.prepare(UUID.randomUUID().toString(), request));
  }

  /**
   * Fails when nothing is pending, unlike submit, which starts a new sale in that case.
   */
  public synchronized RecoveryRecord resume() throws Exception {
    Intent pending = intents.pending();
    if (pending == null) {
      throw new IllegalArgumentException("There is no pending local sale to check.");
    }
    return commit(pending);
  }

  /**
   * Not synchronized; returns null when there is no intent.
   */
  public RecoveryRecord pending() throws Exception {
    return record(intents.pending());
  }

  /**
   * An intent that is already complete is reported as it is, without opening the database again.
   */
  private RecoveryRecord commit(Intent intent) throws Exception {
    if (intent.complete()) {
      return record(intent);
    }
    try {
      JsonNode result = new LocalCommands(database).once(
          authority,
          AccessPolicy::retail,
          KIND,
          intent.operationId(),
          intent.request(),
          connection -> {
            AccessPolicy access = authority.require(connection, AccessPolicy::retail, true);
            LocalAccountScope scope = LocalAccountScope.read(connection, authority.workspace());
            RetailContext context = LocalRetailRows.context(connection, scope, access, clock);
            LocalSaleRequests.Request request = LocalSaleRequests.load(intent.request());
            // Recomputed from current rows and the clock rather than trusted from the request, so
            // price or VAT edits made since the review are caught.
            RetailOperations.Prepared fresh =
                LocalRetailQueries.prepare(
                    connection,
                    scope,
                    context,
                    request.sale(),
                    clock
                );
            LocalSaleReview.requireUnchanged(request.review(), fresh, request.payments());
            // For example, a sale reviewed at 25.00 that now comes to 26.00 fails here. The
            // exception carries the fresh sale so the caller can show the updated figures.
            if (fresh.due().compareTo(request.reviewedTotal()) != 0
                || fresh.totals().vat().compareTo(request.reviewedVat()) != 0) {
              throw new RetailOperations.ReviewChanged(
                  fresh,
                  "Prices or VAT changed. Review the updated sale before completing it."
              );
            }
            // Payments are validated against the fresh sale, not the reviewed one, using the
            // store's time zone.
            LocalCheckoutPayments.Checked payments = LocalCheckoutPayments.validate(
                fresh,
                request.payments(),
                clock,
                scope.zone()
            );
            // The changes are stamped with the operation id and one instant, taken at write time.
            return new LocalSaleWriter(
                new LocalChanges(connection, intent.operationId(), clock.instant()),
                scope,
                access
            ).save(fresh, payments);
          }
      );
      // Rebuilds the intent with the result returned by once, so the caller sees the stored
      // request together with its outcome.
      return record(new Intent(intent.operationId(), intent.request(), result));
    } catch (RetailOperations.ReviewChanged exception) {
      clearRejected(intent.operationId(), exception);
      throw exception;
    } catch (IllegalArgumentException exception) {
      clearRejected(intent.operationId(), exception);
      throw exception;
    } catch (
        OperationException exception
    ) {
      if (exception.reason() == OperationException.Reason.INVALID
          || exception.reason() == OperationException.Reason.CONFLICT) {
        clearRejected(intent.operationId(), exception);
      }
      throw exception;
    }
  }

  /**
   * Acknowledges only if the same operation is still the pending, incomplete intent. A failure
   * during cleanup is attached to the original exception as suppressed, so the original error is
   * still the one thrown.
   */
  private void clearRejected(String operationId, Exception cause) {
    try {
      Intent pending = intents.pending();
      if (pending != null
          && operationId.equals(pending.operationId())
          && !pending.complete()) {
        intents.acknowledge(operationId);
      }
    } catch (
        Exception cleanup) {
      cause.addSuppressed(cleanup);
    }
  }

  /**
   * Dismisses whatever is pending, complete or not; with no intent it does nothing.
   */
  public synchronized void acknowledge() throws Exception {
    Intent pending = intents.pending();
    if (pending != null) {
      intents.acknowledge(pending.operationId());
    }
  }

  /**
   * Only a command_result row of kind ORDER belonging to the current actor can be archived.
   * Archiving the same key twice leaves the first archived_at in place.
   */
  public void archive(RecoveryRecord command) throws Exception {
    if (command == null) {
      throw new IllegalArgumentException("Choose a saved sale to archive.");
    }
    database.transaction(
        connection -> {
          authority.require(connection, AccessPolicy::retail, true);
          ObjectNode saved = LocalRows.one(
              connection,
              """
              SELECT operation_id FROM desktop.command_result
              WHERE operation_id=? AND actor_id=? AND kind=?""",
              command.key(),
              authority.workspace().actorId(),
              KIND
          );
          if (saved == null) {
            throw new IllegalArgumentException(
                "This receipt is not a committed sale for the current operator."
            );
          }
          if (LocalRows.one(
              connection,
              "SELECT operation_id FROM desktop.receipt_archive WHERE operation_id=?",
              command.key()
          ) == null) {
            LocalRows.execute(
                connection,
                "INSERT INTO desktop.receipt_archive(operation_id,actor_id,archived_at) VALUES (?,?,?)",
                command.key(),
                authority.workspace().actorId(),
                clock.instant()
            );
          }
          return null;
        }
    );
  }

  /**
   * Lists at most 20 archived sales of the current actor, newest archive first, with ties ordered
   * by operation id. Each record has an empty request object and is marked complete.
   */
  public List<RecoveryRecord> receipts() throws Exception {
    return database.transaction(
        connection -> {
          authority.require(connection, AccessPolicy::retail, false);
          ArrayNode rows = LocalRows.query(
              connection,
              """
              SELECT r.operation_id,r.result_json
              FROM desktop.receipt_archive a
              JOIN desktop.command_result r ON r.operation_id=a.operation_id
              WHERE a.actor_id=? AND r.actor_id=? AND r.kind=?
              ORDER BY a.archived_at DESC,a.operation_id LIMIT 20""",
              authority.workspace().actorId(),
              authority.workspace().actorId(),
              KIND
          );
          ArrayList<RecoveryRecord> result = new ArrayList<>();
          for (JsonNode row : rows) {
            result.add(
                new RecoveryRecord(
                    row.path("operation_id").asText(),
                    Json.MAPPER.createObjectNode(),
                    LocalJson.read(row.path("result_json").asText()),
                    true,
                    ""
                )
            );
          }
          return List.copyOf(result);
        }
    );
  }

  /**
   * Deep copies keep callers from changing the intent's JSON; a null intent yields null.
   */
  private static RecoveryRecord record(Intent intent) {
    return intent == null
        ? null
        : new RecoveryRecord(
            intent.operationId(),
            intent.request().deepCopy(),
            intent.result() == null ? null : intent.result().deepCopy(),
            intent.complete(),
            ""
        );
  }
}
