/*
 * Defines how sale JSON becomes a prepared receipt that can be shown as page images and then
 * printed. Warm-up and invalidation hooks do nothing by default. A prepared receipt can also
 * report a pending print job. Because pending() defaults to null and the check and resolve
 * defaults throw, an implementation that tracks pending jobs has to override them together.
 */
package com.alnomex.desktop.features.retail.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

public interface ReceiptOutput {
  default void warm() throws Exception {}

  default void invalidate() {}

  Prepared prepare(JsonNode sale) throws Exception;

  /**
   * Outputs without combined dining receipts inherit this throw, so callers must handle
   * UnsupportedOperationException.
   */
  default Prepared prepareDining(JsonNode session) throws Exception {
    throw new UnsupportedOperationException("Combined Dining receipts are unavailable in this mode.");
  }

  interface Prepared {
    List<BufferedImage> pages();

    boolean printable();

    String description();

    /**
     * Wraps the plain description as literal text that is not translated; override it to return a
     * keyed message.
     */
    default UiText descriptionText() {
      return UiText.literal(description());
    }

    String print() throws Exception;

    default UiText printText() throws Exception {
      return UiText.literal(print());
    }

    default boolean reviewRequired() {
      return false;
    }

    default boolean current() throws Exception {
      return true;
    }

    /**
     * A null here means no pending job; pendingDescriptionText turns that into an empty literal.
     */
    default Pending pending() {
      return null;
    }

    default UiText pendingDescriptionText() {
      // pending() is called twice here, so an override should return the same value on both calls.
      return pending() == null ? UiText.literal("") : pending().descriptionText();
    }

    default boolean pendingAccessible() {
      return true;
    }

    /**
     * This default throws, which matches the null default of pending().
     */
    default String checkPending() throws Exception {
      throw new UnsupportedOperationException("There is no pending receipt.");
    }

    default UiText checkPendingText() throws Exception {
      return UiText.literal(checkPending());
    }

    default void resolvePending(String jobId) throws Exception {
      throw new UnsupportedOperationException("There is no pending receipt.");
    }
  }

  /**
   * description builds the English text directly, while descriptionText passes reference as value1
   * and destination as value2 to the translation key.
   */
  record Pending(String jobId, String reference, String destination) {
    public String description() {
      return "Pending print job " + reference + " · " + destination;
    }

    public UiText descriptionText() {
      return UiText.key("retail.receiptOutput.pendingPrintJob", Map.of("value1", reference, "value2", destination));
    }
  }
}
