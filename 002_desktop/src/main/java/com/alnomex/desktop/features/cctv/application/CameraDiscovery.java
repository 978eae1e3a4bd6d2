/*
 * Declares the port that scans a CCTV scope for cameras and tags each snapshot with the caller's
 * request ID; the default progress overload never reports progress.
 */
package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

@FunctionalInterface
public interface CameraDiscovery {
    CompletionStage<DiscoverySnapshot> scan(CctvScope scope, long requestId);

    /**
     * Implementations that cannot stream partial results need only the two-argument scan; this
     * overload drops the progress consumer.
     */
    default CompletionStage<DiscoverySnapshot> scan(
            CctvScope scope,
            long requestId,
            Consumer<DiscoverySnapshot> progress
    ) {
        return scan(scope, requestId);
    }
}
