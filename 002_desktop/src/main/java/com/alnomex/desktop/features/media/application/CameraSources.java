package com.alnomex.desktop.features.media.application;

import java.util.Locale;

/** Selects the camera capture backend for the current platform. */
public final class CameraSources {
  private CameraSources() {}

  public static CameraSource create() {
    return forPlatform(System.getProperty("os.name", ""));
  }

  static CameraSource forPlatform(String os) {
    // Any os.name starting with "mac", in any case, gets the Mac backend; an empty or other name
    // gets the webcam backend.
    return os.toLowerCase(Locale.ROOT).startsWith("mac")
        ? new MacCameraSource()
        : new WebcamCameraSource();
  }
}
