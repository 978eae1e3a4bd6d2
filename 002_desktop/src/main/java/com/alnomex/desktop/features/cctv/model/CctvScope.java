/*
 * Immutable store reference; both fields must be non-blank and are trimmed after that check, so '
 * s1 ' becomes 's1' while '  ' is rejected.
 */
package com.alnomex.desktop.features.cctv.model;

/** The store that CCTV requests apply to. */
public record CctvScope(String storeId, String storeName) {
    public CctvScope {
        if (storeId == null || storeId.isBlank()) {
            throw new IllegalArgumentException("storeId is required");
        }
        if (storeName == null || storeName.isBlank()) {
            throw new IllegalArgumentException("storeName is required");
        }
        storeId = storeId.trim();
        storeName = storeName.trim();
    }
}
