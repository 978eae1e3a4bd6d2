package com.alnomex.desktop.app.recovery;

import com.fasterxml.jackson.databind.JsonNode;

public record RecoveryRecord(
    String key, JsonNode payload, JsonNode result, boolean sent, String wire) {
  public enum Kind {
    PRODUCT,
    ORDER,
    REGISTER,
    DINING_START,
    DINING_ORDER,
    DINING_CLOSE,
    CUSTOMER,
    PRODUCT_SETUP,
    PRODUCT_MEDIA,
    RETURN,
    CATEGORY_SETUP,
    CATEGORY_MEDIA,
    DINING_SETUP
  }

  /** A record is complete once an object result has been stored. */
  public boolean complete() {
    // A null result, a JSON null, or an array or text result all leave the record incomplete.
    return result != null && result.isObject();
  }
}
