package com.alnomex.desktop.app;

import com.alnomex.desktop.operatingmode.UsageMode;

import java.util.Objects;

/**
 * Complete read-model for one store workspace. Construction rejects combinations of environment,
 * usage mode, data source and ownership state that do not belong together.
 */
public record WorkspaceDescriptor(
    WorkspaceKey key,
    EnvironmentProfile environment,
    UsageMode mode,
    DataSource source,
    OwnershipState ownership,
    ConnectivityState connectivity) {

  public WorkspaceDescriptor {
    Objects.requireNonNull(key, "workspace key");
    Objects.requireNonNull(environment, "environment");
    Objects.requireNonNull(mode, "usage mode");
    Objects.requireNonNull(source, "datasource");
    Objects.requireNonNull(ownership, "ownership state");
    Objects.requireNonNull(connectivity, "connectivity state");

    // The key's environment must belong to this profile, so a descriptor never pairs a store with
    // another environment's profile.
    if (!environment.contains(key)) {
      throw new IllegalArgumentException("The workspace belongs to a different environment.");
    }
    if (!source.supports(mode)) {
      throw new IllegalArgumentException(
          "The data source does not match this store's operating mode.");
    }
    // The switch has no default, so adding a UsageMode constant stops compilation until its
    // allowed ownership states are listed here.
    boolean validOwnership =
        switch (mode) {
          // Cloud mode accepts only these three states. OFFLINE_OWNED and the cloud-bound
          // transition states are rejected.
          case CLOUD ->
              ownership == OwnershipState.UNVERIFIED
                  || ownership == OwnershipState.CLOUD_OWNED
                  || ownership == OwnershipState.PREPARING_OFFLINE;
          case OFFLINE ->
              ownership == OwnershipState.OFFLINE_OWNED
                  || ownership == OwnershipState.PREPARING_CLOUD
                  || ownership == OwnershipState.COMMITTING_CLOUD;
        };
    if (!validOwnership) {
      throw new IllegalArgumentException(
          "The ownership state cannot be opened with this usage mode and data source.");
    }
  }

  /** Descriptor for an online cloud workspace whose ownership is not yet verified. */
  public static WorkspaceDescriptor cloud(WorkspaceKey key) {
    return new WorkspaceDescriptor(
        key,
        EnvironmentProfile.fromApiBase(key.environment()),
        UsageMode.CLOUD,
        DataSource.CLOUD,
        OwnershipState.UNVERIFIED,
        ConnectivityState.ONLINE);
  }

  /** Descriptor for an offline store on the embedded data source, owned offline. */
  public static WorkspaceDescriptor embeddedOffline(WorkspaceKey key) {
    return embeddedOffline(key, OwnershipState.OFFLINE_OWNED);
  }

  /**
   * Ownership must be OFFLINE_OWNED, PREPARING_CLOUD or COMMITTING_CLOUD, or the constructor
   * throws. Connectivity always starts UNKNOWN.
   */
  public static WorkspaceDescriptor embeddedOffline(WorkspaceKey key, OwnershipState ownership) {
    return new WorkspaceDescriptor(
        key,
        EnvironmentProfile.fromApiBase(key.environment()),
        UsageMode.OFFLINE,
        DataSource.EMBEDDED,
        ownership,
        ConnectivityState.UNKNOWN);
  }

  /** Write authority derived from this workspace's ownership state. */
  public WriteAuthority writeAuthority() {
    return ownership.writeAuthority();
  }
}
