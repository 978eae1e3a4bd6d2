package com.alnomex.desktop.connection.probe;

import com.alnomex.desktop.connection.config.ConnectionTarget;

/**
 * One answer from a tested server: the target that was asked, the profile revision the test was
 * made for, and what the server described.
 */
public record ServerObservation(ConnectionTarget target, long profileRevision, ServerDescriptor descriptor) {
}
