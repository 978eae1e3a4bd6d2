/*
 * Identifies a store by an API environment URL and a store id, rejecting blank values and URLs
 * without a host or with user info, query or fragment. It derives a fixed-length directory name
 * from both fields.
 */
package com.alnomex.desktop.infrastructure.local;

import com.alnomex.desktop.app.WorkspaceKey;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public record StoreDatabaseKey(String environment, String storeId) {
  public StoreDatabaseKey {
    if (environment == null || environment.isBlank() || storeId == null
        || storeId.isBlank()) {
      throw new IllegalArgumentException("A store and environment are required.");
    }
    // A malformed environment makes URI.create throw IllegalArgumentException.
    var uri = URI.create(environment);
    if (uri.getHost() == null || uri.getUserInfo() != null
        || uri.getQuery() != null || uri.getFragment() != null) {
      throw new IllegalArgumentException("Use a valid API environment.");
    }
    environment = environment.replaceAll("/+$", "");
  }

  public static StoreDatabaseKey from(WorkspaceKey workspace) {
    return new StoreDatabaseKey(workspace.environment(), workspace.storeId());
  }

  /**
   * SHA-256 of environment, newline and store id gives 64 hex characters; the newline keeps the
   * two fields apart in the hashed text.
   */
  public String directoryName() {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(
              (environment + "\n" + storeId).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
