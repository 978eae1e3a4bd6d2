/*
 * Records a return against an existing order through the same pending-intent pattern. load reads
 * the order and its records in one transaction. submit stores the order id and body as a RETURN
 * intent, and execute replays that stored request inside LocalCommands.once: it reloads the order,
 * builds a LocalReturnsPlan and writes it. Only one return can be pending, only an identical
 * request may retry it, and a pending return can be dismissed only after it completed. Rejected
 * returns are cleared, while other failures stay pending for resume.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.retail.application.ReturnOperations;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalIntents;
import com.alnomex.desktop.infrastructure.local.LocalIntents.Intent;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.time.Clock;
import java.time.DateTimeException;
import java.util.UUID;

public final class LocalReturns implements ReturnOperations {

  private final StoreDatabase database;
  private final LocalAuthority authority;
  private final Clock clock;
  private final LocalIntents intents;

  public LocalReturns(StoreDatabase database, LocalAuthority authority, Clock clock) {
    this.database = database;
    this.authority = authority;
    this.clock = clock;
    // Intents share the retail access policy with sales but use the RETURN kind, so the two flows
    // keep separate pending records.
    intents = new LocalIntents(database, authority, "RETURN", AccessPolicy::retail);
  }

  @Override
  public ReturnOperations.Loaded load(String identifier) throws Exception {
    return database.transaction(
        connection -> {
          AccessPolicy access = authority.require(connection, AccessPolicy::retail, false);
          LocalAccountScope scope = LocalAccountScope.read(connection, authority.workspace());
          RetailContext context = LocalRetailRows.context(
              connection,
              scope,
              access,
              clock
          );
          // The plan check runs before the order is read, both here and again inside execute.
          LocalRetailQueries.checkPlan(context);
          ObjectNode order = LocalReturnsRows.order(connection, scope, identifier);
          return new ReturnOperations.Loaded(
              context,
              order,
              LocalReturnsRows.records(connection, scope, order.path("id").asLong())
          );
        }
    );
  }

  @Override
  public com.alnomex.desktop.app.recovery.RecoveryRecord pending() throws Exception {
    return recovery(intents.pending());
  }

  /**
   * This implementation always reports itself as offline and always resumable.
   */
  @Override
  public boolean offline() {
    return true;
  }

  @Override
  public boolean canResume() {
    return true;
  }

  @Override
  public synchronized JsonNode submit(String orderId, ObjectNode payload) throws Exception {
    if (payload == null) {
      throw new IllegalArgumentException("Review the return details before saving.");
    }
    // Builds a request of the form {"order_id": id, "body": copy of payload}. The copy means later
    // edits to the payload cannot change what was stored.
    ObjectNode supplied = Json.MAPPER.createObjectNode().put("order_id", orderId);
    supplied.set("body", payload.deepCopy());
    JsonNode request = LocalJson.read(supplied.toString());
    // Only the same return may be retried while an earlier one is still pending.
    Intent saved = intents.pending();
    // For example, resubmitting the same order and body reuses the pending operation id. A
    // different body fails with CONFLICT, and because that happens before execute, the pending
    // intent is not cleared.
    if (saved != null && !saved.request().equals(request)) {
      throw new OperationException(
          OperationException.Reason.CONFLICT,
          "Review the previous saved return before starting another return."
      );
    }
    if (saved == null) {
      saved = intents.prepare(UUID.randomUUID().toString(), request);
    }
    return execute(saved);
  }

  @Override
  public synchronized JsonNode resume() throws Exception {
    Intent saved = intents.pending();
    if (saved == null) {
      throw new IllegalArgumentException("There is no saved return to resume.");
    }
    return execute(saved);
  }

  /**
   * Order, plan and write all run from the stored request, not from the caller's current
   * arguments, so a resume repeats exactly what was first submitted.
   */
  private JsonNode execute(Intent saved) throws Exception {
    try {
      return new LocalCommands(database).once(
          authority,
          AccessPolicy::retail,
          "RETURN",
          saved.operationId(),
          saved.request(),
          connection -> {
            AccessPolicy access = authority.require(connection, AccessPolicy::retail, true);
            LocalAccountScope scope = LocalAccountScope.read(connection, authority.workspace());
            RetailContext context = LocalRetailRows.context(connection, scope, access, clock);
            LocalRetailQueries.checkPlan(context);
            // The order is looked up again inside the write transaction by the stored order_id.
            ObjectNode order = LocalReturnsRows.order(
                connection,
                scope,
                saved.request().path("order_id").asText()
            );
            LocalReturnsPlan plan =
                LocalReturnsPlan.prepare(
                    connection,
                    scope,
                    access,
                    context,
                    order,
                    saved.request().path("body"),
                    clock
                );
            return new LocalReturnsWriter(
                new LocalChanges(connection, saved.operationId(), clock.instant()),
                scope,
                access
            ).save(order, plan);
          }
      );
    } catch (
        IllegalArgumentException exception) {
      clearRejected(saved, exception);
      throw exception;
    } catch (
        ArithmeticException
        | DateTimeException exception) {
      // Arithmetic and date errors raised while planning or writing are reported as one
      // invalid-input message, with the original error kept as the cause, and the intent is
      // cleared like any other rejection.
      IllegalArgumentException invalid = new IllegalArgumentException(
          "Review the return quantities, amounts and payment dates.",
          exception
      );
      clearRejected(saved, invalid);
      throw invalid;
    } catch (
        OperationException exception) {
      if (exception.reason() == OperationException.Reason.INVALID
          || exception.reason() == OperationException.Reason.CONFLICT) {
        clearRejected(saved, exception);
      }
      throw exception;
    }
  }

  /**
   * Acknowledges only while the same incomplete operation is still pending. A failure during
   * cleanup is added as suppressed so the original error is still thrown.
   */
  private void clearRejected(Intent saved, Exception cause) {
    try {
      Intent current = intents.pending();
      if (current != null
          && !current.complete()
          && current.operationId().equals(saved.operationId())) {
        intents.acknowledge(saved.operationId());
      }
    } catch (
        Exception cleanup) {
      cause.addSuppressed(cleanup);
    }
  }

  /**
   * Does nothing without an intent. An unfinished return must be resumed first, so a return cannot
   * be dropped halfway.
   */
  @Override
  public synchronized void acknowledge() throws Exception {
    Intent saved = intents.pending();
    if (saved == null) {
      return;
    }
    if (!saved.complete()) {
      throw new IllegalArgumentException("Resume the saved return before dismissing it.");
    }
    intents.acknowledge(saved.operationId());
  }

  /**
   * Deep copies keep callers from changing the intent's JSON; a null intent yields null.
   */
  private static com.alnomex.desktop.app.recovery.RecoveryRecord recovery(Intent saved) {
    return saved == null
        ? null
        : new com.alnomex.desktop.app.recovery.RecoveryRecord(
            saved.operationId(),
            saved.request().deepCopy(),
            saved.result() == null ? null : saved.result().deepCopy(),
            saved.complete(),
            ""
        );
  }
}
