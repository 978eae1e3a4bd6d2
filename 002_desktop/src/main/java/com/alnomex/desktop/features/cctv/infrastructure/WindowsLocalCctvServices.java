package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CctvServices;
import com.alnomex.desktop.features.cctv.application.RecorderStatus;

import java.nio.file.Path;

/** Wires the local CCTV services for Windows, and for every other system that is not a Mac. */
public final class WindowsLocalCctvServices {
    private WindowsLocalCctvServices() {
    }

    /** Uses the cctv folder of the desktop's data folder (alnomex.dataDir when it is set). */
    public static CctvServices create() {
        String dataDir = System.getProperty("alnomex.dataDir", "");
        String appData = System.getenv("LOCALAPPDATA");
        Path data = !dataDir.isBlank() ? Path.of(dataDir)
                : appData != null && !appData.isBlank() ? Path.of(appData, "AlnoMex.com", "Desktop")
                : Path.of(System.getProperty("user.home"), ".alnomex-desktop");
        return create(data.resolve("cctv"));
    }

    /** This overload creates the runtime and closes it with the services. */
    public static CctvServices create(Path directory) {
        return create(directory, new LocalCctvRuntime(directory), true, true);
    }

    public static CctvServices create(Path directory, LocalCctvRuntime runtime, boolean canControl) {
        return create(directory, runtime, canControl, false);
    }

    private static CctvServices create(Path directory, LocalCctvRuntime runtime, boolean canControl,
            boolean ownsRuntime) {
        RecorderStatus recorder = runtime.recorder(canControl);
        if (ownsRuntime) recorder = new MacLocalCctvServices.OwnedRecorder(recorder, runtime);
        OnvifCameraDiscovery network = new OnvifCameraDiscovery();
        // The connector keeps sign-ins where the runtime's network live service reads them.
        return new CctvServices(
                new CompositeCameraDiscovery(new WindowsLocalCameraDiscovery(), network),
                new FileCameraConfigurationRepository(directory), recorder, runtime.storage(),
                runtime.live(), new WindowsRecordingPlayback(directory),
                new OnvifNetworkCameraConnector(network, directory.resolve("camera-credentials")),
                CctvServices.Mode.WINDOWS_LOCAL_LIVE);
    }
}
