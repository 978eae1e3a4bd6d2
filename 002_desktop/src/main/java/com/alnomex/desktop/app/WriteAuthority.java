package com.alnomex.desktop.app;

/** Authority for writing to a workspace. */
public enum WriteAuthority {
  /**
   * Values reach callers through OwnershipState.writeAuthority().
   */
  UNKNOWN,
  CLOUD,
  OFFLINE,
  NONE
}
