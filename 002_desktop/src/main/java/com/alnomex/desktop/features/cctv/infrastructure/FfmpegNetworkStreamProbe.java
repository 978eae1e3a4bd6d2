package com.alnomex.desktop.features.cctv.infrastructure;

import java.awt.image.BufferedImage;
import java.net.URI;

/** Takes the first picture of a network camera stream with the verified ffmpeg. */
final class FfmpegNetworkStreamProbe {
    BufferedImage firstFrame(URI stream, char[] username, char[] password) throws Exception {
        return WindowsNetworkLiveCameraService.firstFrame(
                LocalCctvRuntime.FfmpegBinary.find(), stream, username, password);
    }
}
