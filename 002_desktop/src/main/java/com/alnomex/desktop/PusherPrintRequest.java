/*
 * Parses the "message" object of a pushed envelope into a print request. It throws IOException, or
 * a 422 Problem for the deadline, when a field is missing or malformed.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

record PusherPrintRequest(
  int version,
  String jobId,
  String storeId,
  String hostId,
  String profileId,
  String orderId,
  long deadline
) {
  static PusherPrintRequest from(final JsonNode envelope) throws IOException {
    final JsonNode node = envelope.path("message");
    // The message is checked against exactly the seven field names read below.
    SharedPrintDocument.only(
      node,
      "version",
      "job_id",
      "store_id",
      "host_id",
      "profile_id",
      "order_id",
      "deadline"
    );
    final int version = SharedPrintDocument.integer(node, "version", 1, 1);
    final String jobId = SharedPrintDocument.text(node, "job_id", 36, true);
    SharedPrintDocument.uuid(jobId);
    final String storeId = id(node, "store_id", 80);
    final String hostId = id(node, "host_id", 80);
    final String profileId = id(node, "profile_id", 80);
    final String orderId = id(node, "order_id", 80);
    // The deadline must be an integral JSON number that fits in a long, so 1.5 or "123" is
    // refused. PusherPrintService compares it with the clock in epoch milliseconds.
    final JsonNode deadlineNode = node.path("deadline");
    if (!deadlineNode.isIntegralNumber() || !deadlineNode.canConvertToLong()) {
      throw new SharedPrintAgent.Problem(422, "INVALID_DOCUMENT", "A print deadline is required.");
    }
    return new PusherPrintRequest(
      version,
      jobId,
      storeId,
      hostId,
      profileId,
      orderId,
      deadlineNode.longValue()
    );
  }

  private static String id(final JsonNode node, final String name, final int length) throws IOException {
    final String value = SharedPrintDocument.text(node, name, length, true);
    // Only ASCII letters, digits and _ . : @ - are allowed, so "store 1" with its space is
    // rejected, and the whole value must match.
    if (!value.matches("[A-Za-z0-9_.:@-]+")) {
      SharedPrintDocument.bad("Invalid " + name + '.');
    }
    return value;
  }
}
