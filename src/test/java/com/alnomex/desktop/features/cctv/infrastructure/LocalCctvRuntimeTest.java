/*
 * Checks that the local CCTV runtime accepts a one-camera configuration while staying STOPPED. The
 * storage path is the absolute recordings folder under the data directory. Because this folder
 * does not meet the runtime's drive requirement, a start request fails with an NTFS-related cause,
 * and a later status call still reports STOPPED. Each call returns a completion stage, which the
 * test waits on for up to ten seconds.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalCctvRuntimeTest {
    @TempDir Path data;

    @Test
    void configuredRecorderStaysStoppedWhenItsFolderCannotHoldRecordings() throws Exception {
        CctvScope scope = new CctvScope("store-1", "Corner shop");
        // One network camera is configured, and the runtime receives it as revision 1.
        CameraConfiguration setup = new CameraConfiguration(1, List.of(new ConfiguredCamera("onvif-0123456789abcdef0123",
                "Front door", "Entrance", CameraProfile.Source.NETWORK, null)), "", 7, Set.of());
        try (LocalCctvRuntime runtime = new LocalCctvRuntime(data)) {
            // Configuring the runtime does not start recording, and the snapshot reports where
            // recordings would go.
            RecorderSnapshot configured = runtime.configure(scope, 1, setup).toCompletableFuture().get(10, TimeUnit.SECONDS);
            assertEquals(RecorderSnapshot.Mode.STOPPED, configured.mode());
            assertEquals(data.resolve("recordings").toAbsolutePath().toString(), configured.storagePath());
            // This machine's folders are not on a fixed NTFS or ReFS drive, so nothing may record there.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> runtime.start(scope, 2).toCompletableFuture().get(10, TimeUnit.SECONDS));
            assertTrue(refused.getCause().getMessage().contains("NTFS"));
            // After the failed start, the status taken with the next call number (3) is still
            // STOPPED.
            assertEquals(RecorderSnapshot.Mode.STOPPED,
                    runtime.status(scope, 3).toCompletableFuture().get(10, TimeUnit.SECONDS).mode());
        }
    }
}
