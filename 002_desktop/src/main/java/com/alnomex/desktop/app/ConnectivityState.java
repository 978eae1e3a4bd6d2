package com.alnomex.desktop.app;

/** Display state for source-specific reachability. */
public enum ConnectivityState {
    /** Reachability has not yet been observed. */
    UNKNOWN,
    /**
     * Declaration order fixes ordinal() and values(); reordering changes both.
     */
    ONLINE,
    /** Some, but not all, required capabilities are reachable. */
    DEGRADED,
    DISCONNECTED,
    LOCAL_NETWORK
}
