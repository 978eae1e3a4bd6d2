/*
 * Decides whether a pushed print request belongs to this computer and prints the order's receipt
 * there. target only classifies a request. submit repeats the store and station checks, then
 * checks that the station is enabled, the deadline window and the receipt printer profile. It then
 * loads and confirms the order, builds the receipt document and hands it to the station together
 * with the session fence. The station is read through the supplier on each call, so it may be null
 * or differ between calls.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.function.Supplier;

final class PusherPrintService {
  enum Target {
    READY,
    WAITING,
    WRONG
  }

  private final CloudMessagingApi api;
  private final Supplier<SharedPrintAgent> station;

  PusherPrintService(final CloudMessagingApi api, final Supplier<SharedPrintAgent> station) {
    this.api = api;
    this.station = station;
  }

  /**
   * A store mismatch is WRONG. A missing station, or one bound to another store, is WAITING.
   * Otherwise the request is READY only when its host id equals the station id.
   */
  Target target(final PusherPrintRequest request) {
    if (!request.storeId().equals(api.storeId())) {
      return Target.WRONG;
    }
    final SharedPrintAgent current = station.get();
    if (current == null) {
      return Target.WAITING;
    }
    if (!api.storeId().equals(current.storeId())) {
      return Target.WAITING;
    }
    return request.hostId().equals(current.stationId()) ? Target.READY : Target.WRONG;
  }

  PusherPrintResult submit(
    final PusherPrintRequest request,
    final PusherSessionFence fence
  ) throws Exception {
    final SharedPrintAgent current = station.get();
    if (
      current == null
      || !request.storeId().equals(api.storeId())
      || !request.hostId().equals(current.stationId())
    ) {
      throw new SharedPrintAgent.Problem(
        403,
        "WRONG_PRINTER",
        "This print request belongs to another station."
      );
    }
    if (!current.enabled()) {
      throw new SharedPrintAgent.Problem(
        503,
        "STATION_PAUSED",
        "Shared printing is paused on this computer."
      );
    }
    // Worked example: at now = 1,000,000 a deadline of 1,120,000 passes, 1,120,001 is too far
    // ahead, and 1,000,000 counts as expired.
    final long now = System.currentTimeMillis();
    // Requests must still be live and expire within two minutes.
    if (
      request.deadline() <= now
      || request.deadline() > now + 120000L
    ) {
      throw new SharedPrintAgent.Problem(
        410,
        "REQUEST_EXPIRED",
        "This print request expired. Send it again."
      );
    }
    // The copy is taken from the station's RECEIPT capabilities for the requested profile. A
    // missing entry or a blank printer name rejects the request with 409.
    final JsonNode receipt = current.registryCapabilities("RECEIPT", request.profileId())
      .path("RECEIPT")
      .deepCopy();
    if (!receipt.isObject() || receipt.path("printer").asText().isBlank()) {
      throw new SharedPrintAgent.Problem(
        409,
        "PRINTER_REQUIRED",
        "That receipt printer is not configured on this computer."
      );
    }
    final OrderRecord order = api.order(request.orderId());
    // The fetched order must carry the exact requested id before anything is printed.
    if (!request.orderId().equals(order.id())) {
      throw new IOException("The requested order could not be confirmed.");
    }
    final ObjectNode document = PusherOrderReceipt.document(
      request,
      api.actorId(),
      order,
      receipt.path("version").asText()
    );
    final ObjectNode result = current.submitVerified(
      VerifiedRemotePrintSubmission.pusher(
        request.storeId(),
        request.hostId(),
        api.actorId(),
        request.profileId(),
        fence,
        document
      )
    );
    return new PusherPrintResult(
      order,
      Json.text(result, "state"),
      Json.text(result, "message")
    );
  }
}
