package com.alnomex.desktop.features.cctv.application;

/** A network camera step failed; the message is written for the person at the counter. */
public final class NetworkCameraException extends Exception {
    public enum Reason { AUTHENTICATION, OFFLINE, TIMEOUT, INVALID_RESPONSE, UNSUPPORTED }

    private final Reason reason;

    public NetworkCameraException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
