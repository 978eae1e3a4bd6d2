package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;

import java.util.function.Consumer;

public interface LiveCameraService extends AutoCloseable {
    Feed open(
            CctvScope scope,
            ConfiguredCamera camera,
            Consumer<LiveCameraSnapshot> updates
    );

    @Override
    void close();

    /**
     * An open live video source for one camera.
     */
    interface Feed extends AutoCloseable {
        String cameraId();

        /**
         * Does nothing unless an implementation overrides it.
         */
        default void restart() {
        }

        @Override
        void close();
    }

    /**
     * Lets CctvServices be built without live viewing: open() throws UnsupportedOperationException
     * and close() does nothing.
     */
    static LiveCameraService unavailable() {
        return new LiveCameraService() {
            @Override
            public Feed open(
                    CctvScope scope,
                    ConfiguredCamera camera,
                    Consumer<LiveCameraSnapshot> updates
            ) {
                throw new UnsupportedOperationException(
                        "Live camera viewing is not connected");
            }

            @Override
            public void close() {
            }
        };
    }
}
