/*
 * Declares the asynchronous port that loads the camera configuration for a CCTV scope and saves a
 * new configuration against the revision the caller expects.
 */
package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;

import java.util.Optional;
import java.util.concurrent.CompletionStage;

public interface CameraConfigurationRepository {
    CompletionStage<Optional<CameraConfiguration>> load(CctvScope scope);

    CompletionStage<CameraConfiguration> save(
            CctvScope scope,
            long expectedRevision,
            CameraConfiguration configuration
    );
}
