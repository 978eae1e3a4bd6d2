package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.model.CctvScope;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/** Keeps, per store, the stream address of each saved network camera and the reference of its sign-in. */
interface NetworkCameraConnectionStore extends AutoCloseable {
    CompletionStage<Void> save(CctvScope scope, Connection connection);

    CompletionStage<Optional<Connection>> load(CctvScope scope, String cameraId);

    CompletionStage<List<Connection>> list(CctvScope scope);

    CompletionStage<Void> remove(CctvScope scope, String cameraId);

    @Override
    void close();

    /**
     * retiredCredentialReference names the sign-in that a newer commit replaced; it is blank once
     * that sign-in has been removed.
     */
    record Connection(String cameraId, URI streamUri, String credentialReference,
            String retiredCredentialReference) {
        public Connection {
            Objects.requireNonNull(cameraId);
            Objects.requireNonNull(streamUri);
            Objects.requireNonNull(credentialReference);
            retiredCredentialReference = Objects.requireNonNullElse(retiredCredentialReference, "");
        }

        public Connection(String cameraId, URI streamUri, String credentialReference) {
            this(cameraId, streamUri, credentialReference, "");
        }
    }
}
