package com.alnomex.desktop.app;

/** Identity of a complete environment-actor-store workspace. */
public record WorkspaceKey(String environment, String actorId, String storeId) {

  /**
   * Each part must be non-null and non-blank. These checks run before the environment is
   * canonicalised.
   */
  public WorkspaceKey {
    require(environment);
    require(actorId);
    require(storeId);
    // Store the canonical environment identity rather than the configured value.
    environment = EnvironmentProfile.fromApiBase(environment).identity();
  }

  private static void require(String value) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("Incomplete workspace identity");
    }
  }
}
