package com.alnomex.desktop.features.media.application;

import java.awt.image.BufferedImage;
import java.util.List;

/** Selects and captures from local desktop cameras. */
public interface CameraSource {
  /** @param id backend-specific identifier; {@code name} is only for display. */
  record Device(String id, String name) {
    /**
     * Lists show only the display name; the id stays with the record for open().
     */
    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Closing releases the opened device, so use the stream in try-with-resources.
   */
  interface Stream extends AutoCloseable {
    BufferedImage frame() throws Exception;

    @Override
    void close() throws Exception;
  }

  List<Device> devices() throws Exception;

  /** @param device a device returned by {@link #devices()}. */
  Stream open(Device device) throws Exception;

  /** Returns the source to use for one capture session. */
  default CameraSource captureSession() {
    // By default the source itself serves every session.
    return this;
  }

  /** Cancels pending camera work; does nothing by default. */
  default void cancelPending() {}
}
