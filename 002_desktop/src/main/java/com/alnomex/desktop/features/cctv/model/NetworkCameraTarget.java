/*
 * Validated network camera address: the constructor cleans each text field, applies per-kind
 * rules, rejects credential markers and caps lengths. The factory methods fill each kind's unused
 * fields with empty text, and toString hides everything but the kind.
 */
package com.alnomex.desktop.features.cctv.model;

import java.util.Objects;

/** A network camera connection target; embedded credentials are rejected. */
public record NetworkCameraTarget(Kind kind, String discoveredCameraId,
        String address, String streamPath) {
    public enum Kind { DISCOVERED_ONVIF, SAVED_ONVIF, MANUAL_ONVIF, MANUAL_RTSP }
    public NetworkCameraTarget {
        Objects.requireNonNull(kind, "kind");
        discoveredCameraId = clean(discoveredCameraId);
        address = clean(address);
        streamPath = clean(streamPath);
        // DISCOVERED_ONVIF needs only the camera ID, SAVED_ONVIF needs both ID and address, and
        // both manual kinds need an address.
        if ((kind == Kind.DISCOVERED_ONVIF || kind == Kind.SAVED_ONVIF)
                && discoveredCameraId.isBlank()) {
            throw new IllegalArgumentException("A discovered camera ID is required");
        }
        if (kind != Kind.DISCOVERED_ONVIF && address.isBlank()) {
            throw new IllegalArgumentException("A camera address is required");
        }
        // Runs before the length check, so an overlong value containing '@' is reported as
        // carrying credentials.
        if (containsCredentials(address) || containsCredentials(streamPath)) {
            throw new IllegalArgumentException(
                    "Embedded camera credentials are not allowed");
        }
        // Lengths count characters after trimming: a 513-character address fails while 512 passes.
        if (discoveredCameraId.length() > 160 || address.length() > 512
                || streamPath.length() > 512) {
            throw new IllegalArgumentException(
                    "Camera connection details are too long");
        }
    }

    public static NetworkCameraTarget discoveredOnvif(String cameraId) {
        return new NetworkCameraTarget(
                Kind.DISCOVERED_ONVIF, cameraId, "", "");
    }

    public static NetworkCameraTarget manualOnvif(String address) {
        return new NetworkCameraTarget(
                Kind.MANUAL_ONVIF, "", address, "");
    }

    public static NetworkCameraTarget savedOnvif(
            String cameraId, String address) {
        return new NetworkCameraTarget(
                Kind.SAVED_ONVIF, cameraId, address, "");
    }

    public static NetworkCameraTarget manualRtsp(
            String address, String streamPath) {
        return new NetworkCameraTarget(
                Kind.MANUAL_RTSP, "", address, streamPath);
    }

    private static boolean containsCredentials(String value) {
        if (value.indexOf('@') >= 0) return true;
        int scheme = value.indexOf("://");
        if (scheme < 0) return false;
        int slash = value.indexOf('/', scheme + 3);
        int at = value.indexOf('@', scheme + 3);
        return at >= 0 && (slash < 0 || at < slash);
    }

    private static String clean(String value) {
        return Objects.requireNonNullElse(value, "").trim();
    }

    /** Shows only the kind; connection details are redacted. */
    @Override
    public String toString() {
        // Printing the record shows only the kind, not the address or stream path.
        return "NetworkCameraTarget[kind=" + kind + ", connection=REDACTED]";
    }
}
