/*
 * Sets out the return workflow: loading an order with its earlier return records, submitting a
 * return body and acknowledging a pending recovery record. Resuming and manually matching a
 * recorded return are turned off by default, with each check paired with an action that throws.
 * Problem carries a message key under retail.returnOperations.
 */
package com.alnomex.desktop.features.retail.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

public interface ReturnOperations {
  record Loaded(RetailContext context, JsonNode order, JsonNode records) {
  }

  Loaded load(String orderId) throws Exception;

  RecoveryRecord pending() throws Exception;

  JsonNode submit(String orderId, ObjectNode body) throws Exception;

  void acknowledge() throws Exception;

  /**
   * canResume() returns false and resume() throws by default, so an override should replace both.
   */
  default boolean canResume() {
    return false;
  }

  default JsonNode resume() throws Exception {
    throw new Problem("reviewTheOriginalReturnResultFirst");
  }

  /**
   * canMatch() returns false and confirmRecorded() throws by default, so an override should
   * replace both.
   */
  default boolean canMatch(String orderId, JsonNode record) throws Exception {
    return false;
  }

  default JsonNode confirmRecorded(String orderId, String recordId) throws Exception {
    throw new Problem("thisReturnCannotBeMatchedManually");
  }

  final class Problem extends IllegalStateException implements LocalizedProblem {
    private final UiText text;

    private Problem(String messageKey) {
      text = UiText.key("retail.returnOperations." + messageKey);
    }

    /**
     * The message is rendered on each call; the superclass is given no message.
     */
    @Override
    public String getMessage() {
      return text.render();
    }

    @Override
    public UiText uiText() {
      return text;
    }
  }
}
