package com.alnomex.desktop.features.cctv.infrastructure;

import com.github.sarxos.webcam.Webcam;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Helper process that lists the video cameras Windows reports, one "ALNOMEX_CAMERA:" line each
 * with the Base64url driver id and name, so a stuck driver can only hang this process.
 */
public final class WindowsCameraEnumerationChild {
    private WindowsCameraEnumerationChild() {
    }

    public static void main(String[] args) throws Exception {
        StringBuilder output = new StringBuilder();
        for (Webcam camera : Webcam.getWebcams(7, TimeUnit.SECONDS)) {
            output.append("ALNOMEX_CAMERA:")
                    .append(encode(WindowsLocalCameraDiscovery.SarxosEnumerator.driverId(camera.getDevice())))
                    .append(':').append(encode(camera.getName())).append('\n');
        }
        System.out.print(output);
        System.out.flush();
        // The capture library leaves non-daemon threads behind.
        System.exit(0);
    }

    private static String encode(String value) {
        return Base64.getUrlEncoder().encodeToString(
                (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }
}
