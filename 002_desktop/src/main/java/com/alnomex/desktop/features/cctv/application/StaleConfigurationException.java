package com.alnomex.desktop.features.cctv.application;

/** A camera configuration's revision differs from the one the caller expected. */
public final class StaleConfigurationException extends RuntimeException {
    /**
     * It is unchecked, so it can fail a completion stage or pass through lambdas undeclared.
     * Example: "expected revision 3, current revision 4".
     */
    public StaleConfigurationException(long expectedRevision, long actualRevision) {
        super("Camera configuration changed: expected revision " + expectedRevision
                + ", current revision " + actualRevision);
    }
}
