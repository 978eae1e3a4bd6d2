/*
 * Maps the two point-of-sale kinds to their wire codes and display titles.
 */
package com.alnomex.desktop.features.retail.model;

public enum PosType {
  RETAIL("retail", "Retail POS"), DINING("dining", "Dining POS");
  private final String wire;
  private final String title;
  PosType(String wire, String title) { this.wire = wire; this.title = title; }
  public String wire() { return wire; }
  public String title() { return title; }
  public static PosType fromWire(String value) {
    // Only a trimmed, case-insensitive match on dining gives DINING; null or any other value falls
    // back to RETAIL.
    return DINING.wire.equalsIgnoreCase(value == null ? "" : value.trim()) ? DINING : RETAIL;
  }
}
