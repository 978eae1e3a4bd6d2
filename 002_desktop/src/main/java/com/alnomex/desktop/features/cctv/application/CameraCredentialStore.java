/*
 * Declares the asynchronous port that stages, loads and removes per-camera credentials within a
 * CCTV scope; its close() is a no-op unless an implementation overrides it.
 */
package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CctvScope;

import java.util.concurrent.CompletionStage;

public interface CameraCredentialStore extends AutoCloseable {
    CompletionStage<String> stage(
            CctvScope scope,
            String cameraId,
            CameraCredentials credentials
    );

    CompletionStage<CameraCredentials> load(CctvScope scope, String cameraId);

    CompletionStage<Void> remove(CctvScope scope, String cameraId);

    @Override
    default void close() {
    }
}
