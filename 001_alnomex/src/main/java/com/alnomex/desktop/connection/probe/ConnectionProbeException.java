package com.alnomex.desktop.connection.probe;

import java.io.IOException;

/** A server test that could not confirm the server; the message is meant for the user. */
public final class ConnectionProbeException extends IOException {
    ConnectionProbeException(String message) {
        super(message);
    }

    ConnectionProbeException(String message, Throwable cause) {
        super(message, cause);
    }
}
