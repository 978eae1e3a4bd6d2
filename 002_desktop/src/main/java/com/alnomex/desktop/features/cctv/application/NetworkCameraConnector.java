package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.NetworkCameraTarget;
import com.alnomex.desktop.features.cctv.model.NetworkCameraVerification;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Verifies and commits user-entered camera endpoints. */
public interface NetworkCameraConnector extends AutoCloseable {
    /**
     * Checks the target with the given credentials. The resulting draft is later acted on by id
     * through commit, discard, completeCommit or rollbackCommit.
     */
    CompletionStage<NetworkCameraVerification> verify(
            CctvScope scope, long requestId, NetworkCameraTarget target, CameraCredentials credentials);

    /** Removes a verified-but-uncommitted credential and resources. */
    CompletionStage<Void> discard(CctvScope scope, String draftId);

    /** Publishes the verified draft; unsupported unless overridden. */
    default CompletionStage<Void> commit(CctvScope scope, String draftId) {
        // This fails by default rather than succeeding, so a caller can never treat a save as done
        // when nothing stored it.
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Network camera saving is unavailable"));
    }

    /** Removes the credential of a camera; does nothing unless overridden. */
    default CompletionStage<Void> remove(CctvScope scope, String cameraId) {
        return CompletableFuture.completedFuture(null);
    }

    /** Finalizes a committed draft; does nothing unless overridden. */
    default CompletionStage<Void> completeCommit(CctvScope scope, String draftId) {
        return CompletableFuture.completedFuture(null);
    }

    /** Reverts a commit after a failed save; does nothing unless overridden. */
    default CompletionStage<Void> rollbackCommit(CctvScope scope, String draftId) {
        return CompletableFuture.completedFuture(null);
    }

    /** Drops state for cameras not in the configured set; does nothing unless overridden. */
    default CompletionStage<Void> reconcile(CctvScope scope, Set<String> configuredCameraIds) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Returned when connecting is unavailable. verify and commit fail, while discard and remove
     * succeed as no-ops so cleanup paths never fail. completeCommit, rollbackCommit and reconcile
     * keep the no-op defaults.
     */
    static NetworkCameraConnector unavailable() {
        return new NetworkCameraConnector() {
            @Override
            public CompletionStage<NetworkCameraVerification> verify(
                    CctvScope scope, long requestId, NetworkCameraTarget target, CameraCredentials credentials) {
                return CompletableFuture.failedFuture(
                        new UnsupportedOperationException("Network camera connection is unavailable"));
            }
            @Override
            public CompletionStage<Void> discard(CctvScope scope, String draftId) {
                return CompletableFuture.completedFuture(null);
            }
            @Override
            public CompletionStage<Void> commit(CctvScope scope, String draftId) {
                return CompletableFuture.failedFuture(
                        new UnsupportedOperationException("Network camera connection is unavailable"));
            }
            @Override
            public CompletionStage<Void> remove(CctvScope scope, String cameraId) {
                return CompletableFuture.completedFuture(null);
            }
            @Override
            public void close() {}
        };
    }

    /**
     * Does nothing by default, so implementations holding no resources need not override it.
     */
    @Override default void close() {}
}
