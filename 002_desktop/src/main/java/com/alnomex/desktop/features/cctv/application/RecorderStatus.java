/*
 * Defines the asynchronous recorder contract, in which only status has to be implemented. Every
 * control operation (configure, start, pause, resume, per-camera pause and resume, stop, settings)
 * defaults to a failed stage carrying UnsupportedOperationException, so an implementation of
 * status alone yields a read-only recorder. Each call takes a scope and a request id and answers
 * with a RecorderSnapshot. subscribe is the push path, and by default it delivers nothing.
 */
package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** Reports recording status; control operations are unsupported unless overridden. */
@FunctionalInterface
public interface RecorderStatus {
    /**
     * This is the single abstract method, so a lambda over (scope, requestId) is enough to
     * implement the interface.
     */
    CompletionStage<RecorderSnapshot> status(CctvScope scope, long requestId);

    default CompletionStage<RecorderSnapshot> configure(
            CctvScope scope, long requestId, CameraConfiguration configuration) {
        // The default fails the returned stage instead of throwing, so callers see every
        // unsupported operation through the same completion path.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Recording is not connected yet"));
    }

    default CompletionStage<RecorderSnapshot> start(CctvScope scope, long requestId) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Recording is not connected yet"));
    }

    /**
     * The default ignores until, and the returned stage fails regardless of the instant passed.
     */
    default CompletionStage<RecorderSnapshot> pause(CctvScope scope, long requestId, Instant until) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Recording is not connected yet"));
    }

    default CompletionStage<RecorderSnapshot> resume(CctvScope scope, long requestId) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Recording is not connected yet"));
    }

    default CompletionStage<RecorderSnapshot> pauseCamera(CctvScope scope, long requestId, String cameraId) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Camera recording control is not connected yet"));
    }

    default CompletionStage<RecorderSnapshot> resumeCamera(CctvScope scope, long requestId, String cameraId) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Camera recording control is not connected yet"));
    }

    default CompletionStage<RecorderSnapshot> stop(CctvScope scope, long requestId) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Recording is not connected yet"));
    }

    /**
     * The default rejects any storagePath and retentionDays values without checking them.
     */
    default CompletionStage<RecorderSnapshot> settings(
            CctvScope scope, long requestId, String storagePath, int retentionDays) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Recording settings are not connected yet"));
    }

    /** Subscribes to pushed status updates; the default pushes none. */
    default Subscription subscribe(CctvScope scope, Consumer<RecorderSnapshot> updates) {
        // The returned subscription closes as a no-op, so callers may close whatever subscribe
        // returns without checking which implementation they hold.
        return () -> {};
    }

    /**
     * close is redeclared without a checked exception, so closing a subscription, including in
     * try-with-resources, needs no catch block.
     */
    @FunctionalInterface
    interface Subscription extends AutoCloseable {
        @Override void close();
    }
}
