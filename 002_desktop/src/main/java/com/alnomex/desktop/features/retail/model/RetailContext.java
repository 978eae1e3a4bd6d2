/*
 * Bundles store, access, mode, VAT, channel and register state for the retail screen.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.operatingmode.UsageMode;

import java.math.BigDecimal;

public record RetailContext(StoreProfile store, AccessPolicy access, UsageMode mode,
                            boolean applyVat, BigDecimal vatRate, boolean validVatRate,
                            JsonNode channel, boolean activeRegister,
                            String registerIssue) {
  public RetailContext {
    // The deep copy isolates this record from later edits to the caller's node; a null channel
    // throws.
    channel = channel.deepCopy();
  }
}
