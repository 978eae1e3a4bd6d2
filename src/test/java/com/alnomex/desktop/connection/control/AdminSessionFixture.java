package com.alnomex.desktop.connection.control;

import java.time.Clock;
import java.time.Instant;

/** Test helper: a Network Center staff session holding the given token until the given time. */
public final class AdminSessionFixture {
    private AdminSessionFixture() {}

    public static NetworkAdminSession session(String token, Instant expiresAt) {
        return new NetworkAdminSession("7", "admin@example.test", expiresAt, Clock.systemUTC(), token);
    }
}
