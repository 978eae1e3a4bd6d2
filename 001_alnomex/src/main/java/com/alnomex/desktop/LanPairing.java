/*
 * Holds the value types of the LAN pairing flow: the state of a workstation's connection request,
 * the request and pending-request records whose constructors validate and normalize their fields,
 * the session handle, and a parser that turns a typed server address into an API base. Invalid
 * input is reported as Validation, which carries a localization key for display and an English
 * message for the exception.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.net.URI;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

final class LanPairing {

    static final class Validation extends IllegalArgumentException implements LocalizedProblem {
        private final UiText text;

        private Validation(String key) {
            this(UiText.key(key));
        }

        private Validation(UiText text) {
            // The exception message is always rendered in English, while uiText keeps the key so a
            // display can localize it.
            super(text.render(Locale.ENGLISH));
            this.text = text;
        }

        @Override
        public UiText uiText() {

            return text;
        }
    }

    private LanPairing() {
    }

    enum State {
        WAITING,
        APPROVED,
        DENIED,
        EXPIRED,
        CANCELLED
    }

    record Request(UUID id, UUID terminalId, ConnectionTarget target, String name,
                   Instant expiresAt, State state) {
        Request {
            Objects.requireNonNull(id);
            Objects.requireNonNull(terminalId);
            Objects.requireNonNull(target);
            Objects.requireNonNull(expiresAt);
            Objects.requireNonNull(state);
            // The name is replaced by the validated form, and the target must be a LOCAL server
            // that is not this computer.
            name = WorkstationName.validate(name);
            if (target.kind() != ConnectionTarget.ServerKind.LOCAL
                    || target.ownComputer()) {
                throw new LanPairing.Validation("desktop.lanPairing.enterTheStoreServerSNetworkAddress");
            }
        }
    }

    interface Session extends AutoCloseable {
        Request current();

        @Override
        void close();
    }

    record Pending(UUID id, UUID terminalId, String name, Instant expiresAt) {
        Pending {
            Objects.requireNonNull(id);
            Objects.requireNonNull(terminalId);
            Objects.requireNonNull(expiresAt);
            // The stored name is the display form built from the given name and the terminal id.
            name = WorkstationName.display(name, terminalId);
        }
    }

    /** Input without a scheme is treated as HTTPS; this computer's own address is rejected. */
    static URI address(String value) {
        try {
            String candidate = value == null ? "" : value.strip();
            if (!candidate.contains("://")) {
                candidate = "https://" + candidate;
            }
            URI uri = URI.create(candidate);
            // A LOCAL target is built from the URI so its ownComputer check and apiBase
            // normalization apply; any IllegalArgumentException, including one from URI.create, is
            // reported as Validation.
            ConnectionTarget sentinel = new ConnectionTarget(
                    ConnectionTarget.ServerKind.LOCAL,
                    uri,
                    new UUID(0, 1),
                    1L,
                    "00".repeat(32),
                    "Store server");
            if (sentinel.ownComputer()) {
                throw new IllegalArgumentException();
            }
            return sentinel.apiBase();
        } catch (IllegalArgumentException invalid) {
            throw new LanPairing.Validation("desktop.lanPairing.enterTheServerAddressIncludingItsPortForExampleHttps");
        }
    }


}
