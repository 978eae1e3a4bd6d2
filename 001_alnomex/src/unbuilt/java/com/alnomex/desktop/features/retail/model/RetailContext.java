/*
 * An immutable record of store, access policy, VAT settings, channel JSON and register status.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.identity.AccessPolicy;

import java.math.BigDecimal;

public record RetailContext(
    StoreProfile store,
    AccessPolicy access,
    boolean applyVat,
    BigDecimal vatRate,
    boolean validVatRate,
    JsonNode channel,
    boolean activeRegister,
    String registerIssue
) {
  public RetailContext {
    // The channel is deep-copied, so a null channel throws NullPointerException.
    channel = channel.deepCopy();
  }
}
