package com.alnomex.desktop.connection.control;

import com.alnomex.desktop.shared.i18n.UiText;

import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;

/**
 * A short-lived App Admin sign-in for Network Center. It holds the staff token only until it
 * expires or is closed; closing erases the token.
 */
public final class NetworkAdminSession implements AutoCloseable {
    private final String adminId;
    private final String email;
    private final Instant expiresAt;
    private final Clock clock;
    private final char[] token;
    private boolean closed;

    NetworkAdminSession(String adminId, String email, Instant expiresAt, Clock clock, String token) {
        this.adminId = Objects.requireNonNull(adminId);
        this.email = Objects.requireNonNull(email);
        this.expiresAt = Objects.requireNonNull(expiresAt);
        this.clock = Objects.requireNonNull(clock);
        this.token = token.toCharArray();
    }

    public String email() {
        return email;
    }

    /** True until the session is closed or its expiry passes. */
    public synchronized boolean active() {
        return !closed && clock.instant().isBefore(expiresAt);
    }

    /** A copy of the staff token for the host or Cloud to verify; the caller erases it. */
    public synchronized char[] tokenForHostValidation() throws AdminAccessException {
        if (!active()) {
            throw new AdminAccessException(401, UiText.key("connection.control.fixedCloudAdminAuthenticator."
                    + "staffVerificationExpiredOrTheComputerClockIsIncorrectCheck"));
        }
        return token.clone();
    }

    @Override
    public synchronized void close() {
        closed = true;
        Arrays.fill(token, '\0');
    }

    @Override
    public String toString() {
        return "NetworkAdminSession[" + adminId + ", token omitted]";
    }
}
