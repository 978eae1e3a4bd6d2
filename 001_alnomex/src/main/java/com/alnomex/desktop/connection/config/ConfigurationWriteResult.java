/*
 * Result of a profile write: the applied and current profiles, plus a replay flag.
 */
package com.alnomex.desktop.connection.config;

public record ConfigurationWriteResult(
    ConnectionProfile appliedProfile,
    ConnectionProfile currentProfile,
    boolean replayed
) {
}
