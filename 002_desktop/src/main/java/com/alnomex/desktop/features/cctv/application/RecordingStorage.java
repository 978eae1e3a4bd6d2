/*
 * Inspects the configured recording path asynchronously; having a single abstract method, it can
 * be implemented by a lambda.
 */
package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface RecordingStorage {
    CompletionStage<StorageSnapshot> inspect(CctvScope scope, long requestId, String configuredPath);
}
