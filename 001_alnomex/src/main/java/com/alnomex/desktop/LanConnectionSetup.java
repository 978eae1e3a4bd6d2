/*
 * Drives LAN setup: it inspects this computer's installed store server, switches the saved
 * connection to it, writes and reads pasted setup codes, and pairs workstations by code or by
 * approval request. production builds one repository, administration, change guard, credential
 * store and two clients, which its anonymous Operations shares across calls. Each mutation returns
 * a fresh Host built from the server's reply. Most state-changing methods first call
 * guard.requireClear, then re-read the saved profile or re-inspect the server, and throw Guidance
 * if the caller's view is stale. offer writes the "sb-lan1:" code that decode reads back.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.connection.config.ConnectionAdministration;
import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionProfile;
import com.alnomex.desktop.connection.config.ConnectionProfileRepository;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.connection.control.NetworkAdminSession;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

final class LanConnectionSetup {
    /**
     * Because && binds tighter than ||, there are three alternatives: no saved profile, a CLOUD
     * profile, or a profile on this computer whose server id and store id both match host. For
     * example, a saved LOCAL profile pointing at another computer makes this false, so enable and
     * useHost refuse.
     */
    static boolean compatibleHost(Optional<ConnectionProfile> current, ConnectionTarget host) {
        return current.isEmpty()
                || current.get().target().kind() == ConnectionTarget.ServerKind.CLOUD
                || current.get().target().ownComputer()
                && host.serverId().equals(current.get().target().serverId())
                && host.storeId().equals(current.get().target().storeId());
    }

    /**
     * status is null when the installation is not ready, because inspect only asks the server for
     * status once it is ready; requests treats null as no requests.
     */
    record Host(
            KnownLocalHost.Inspection installation,
            JsonNode status) {
    }

    /** Holds the pasted setup credential; toString keeps it out of logs. */
    record Join(ConnectionTarget target, UUID offer, char[] code, Instant expiresAt)
            implements AutoCloseable {
        /**
         * Zeroes the code array in place, so code() returns only '\0' characters afterwards; pair
         * hands the client a clone so the Join's own array is unaffected until close.
         */
        @Override
        public void close() {
            Arrays.fill(code, '\0');
        }

        @Override
        public String toString() {
            return "Join[setup credential omitted]";
        }
    }

    /**
     * Every default throws Guidance or reports a feature as off (requestApprovalAvailable false,
     * requests empty), so an implementation only needs inspect, enable, offer and pair to compile
     * and every other action tells the user it is unavailable.
     */
    interface Operations {
        Host inspect(NetworkAdminSession session, long expectedRevision) throws Exception;

        Host enable(NetworkAdminSession session, Optional<ConnectionProfile> current, String publicAddress) throws Exception;

        String offer(NetworkAdminSession session, Host host, long revision) throws Exception;

        default Host maintain(NetworkAdminSession session, Host host, long revision, String publicAddress) throws Exception {
            throw new LanHostControlClient.Guidance("Server connection updates are unavailable in this build.");
        }

        default Host revoke(NetworkAdminSession session, Host host, long revision, UUID terminalId) throws Exception {
            throw new LanHostControlClient.Guidance("Workstation access updates are unavailable in this build.");
        }

        default Host allowNetworkAccess(NetworkAdminSession session, Host host, long revision) throws Exception {
            throw new LanHostControlClient.Guidance("Server network access setup is unavailable in this build.");
        }

        default boolean hostManagementAvailable() {
            return true;
        }

        default boolean appManagedHost() {
            return false;
        }

        void pair(Join join, ConnectionAdministration.Candidate candidate, UUID terminalId) throws Exception;

        default boolean requestApprovalAvailable() {
            return false;
        }

        default LanPairing.Session request(URI target, String workstationName,
                UUID terminalId) throws Exception {
            throw requestsUnavailable();
        }

        default LanPairing.Request status(LanPairing.Session session) throws Exception {
            throw requestsUnavailable();
        }

        default void cancel(LanPairing.Session session) throws Exception {
            throw requestsUnavailable();
        }

        default void claim(LanPairing.Session session,
                ConnectionAdministration.Candidate candidate) throws Exception {
            throw requestsUnavailable();
        }

        default List<LanPairing.Pending> requests(Host host) {
            return List.of();
        }

        default Host decide(NetworkAdminSession session, Host host, long revision,
                UUID requestId, boolean approve, String name) throws Exception {
            throw requestsUnavailable();
        }

        default Host rename(NetworkAdminSession session, Host host, long revision,
                UUID terminalId, String name) throws Exception {
            throw requestsUnavailable();
        }

        default Host useHost(NetworkAdminSession session, Host host,
                Optional<ConnectionProfile> current) throws Exception {
            throw new LanHostControlClient.Guidance("Selecting this server is unavailable in this build.");
        }

        /**
         * Shared by the request, status, cancel, claim, decide and rename defaults, so all of them
         * show the same localized message.
         */
        private static LanHostControlClient.Guidance requestsUnavailable() {
            return new LanHostControlClient.Guidance(UiText.key("desktop.lanConnectionSetup.connectionRequestsNeedAnUpdatedStoreServerUpdateTheServer"));
        }
    }

    static Operations production(LocalStore store) {
        return production(store, WorkstationPlatform.production());
    }

    /**
     * All objects built here live for the life of the returned Operations; the repository and
     * administration both use the system UTC clock.
     */
    static Operations production(LocalStore store, WorkstationPlatform platform) {
        LanHostControlClient client = new LanHostControlClient();
        ConnectionProfileRepository repository =
                new ConnectionProfileRepository(store.connectionDatabase(), Clock.systemUTC());
        ConnectionAdministration administration =
                new ConnectionAdministration(repository, Clock.systemUTC());
        ConnectionChangeGuard guard =
                new ConnectionChangeGuard(store.recoveryDirectory());
        WorkstationTerminalCredentials credentials =
                new WorkstationTerminalCredentials(store.terminalCredentialsDirectory());
        LanRequestClient requests = new LanRequestClient();
        return new Operations() {
            @Override
            public boolean hostManagementAvailable() {
                return platform.hostManagementAvailable();
            }

            @Override
            public boolean appManagedHost() {
                return platform.appManagedHost();
            }


            @Override
            public boolean requestApprovalAvailable() {
                return true;
            }

            @Override
            public LanPairing.Session request(URI target, String name,
                    UUID terminalId) throws Exception {
                // The guard is checked before anything is sent, so no request reaches the server
                // while the guard reports a pending connection change.
                guard.requireClear();
                return requests.request(target, name, terminalId);
            }

            @Override
            public LanPairing.Request status(LanPairing.Session session) throws Exception {
                return requests.status(session);
            }

            @Override
            public void cancel(LanPairing.Session session) throws Exception {
                requests.cancel(session);
            }

            @Override
            public void claim(LanPairing.Session session,
                    ConnectionAdministration.Candidate candidate) throws Exception {
                guard.requireClear();
                // Before the secret is claimed, the session's request must still point at the
                // candidate's target, and its terminal id must equal the saved profile's terminal,
                // or the candidate's initial terminal when there is no profile.
                LanPairing.Request request = session.current();
                UUID initialTerminal = repository.read()
                        .map(ConnectionProfile::terminalId)
                        .orElse(candidate.initialTerminalId());
                if (!request.target().equals(candidate.target())
                        || !request.terminalId().equals(initialTerminal)) {
                    throw new LanHostControlClient.Guidance(
                            UiText.key("desktop.lanConnectionSetup.checkThisConnectionRequestBeforeContinuing"));
                }
                // The claimed secret is zeroed in the finally block, so it is cleared even when
                // saving the credential throws.
                char[] secret = requests.claim(session);
                try {
                    credentials.save(candidate.target(), request.terminalId(), secret);
                } finally {
                    Arrays.fill(secret, '\0');
                }
            }

            @Override
            public List<LanPairing.Pending> requests(Host host) {
                // A missing "requests" field yields a missing node that iterates as empty, so that
                // also gives an empty list; a malformed id makes UUID.fromString throw, and the
                // exception propagates.
                if (host.status() == null) {
                    return List.of();
                }
                ArrayList<LanPairing.Pending> result = new ArrayList<>();
                for (JsonNode row : host.status().path("requests")) {
                    result.add(new LanPairing.Pending(
                            UUID.fromString(row.path("request_id").asText()),
                            UUID.fromString(row.path("terminal_id").asText()),
                            row.path("workstation_name").asText(),
                            Instant.ofEpochMilli(row.path("expires_at").asLong())));
                }
                // Returns an immutable copy so callers cannot change the parsed list.
                return List.copyOf(result);
            }

            @Override
            public Host decide(NetworkAdminSession session, Host host, long revision,
                    UUID requestId, boolean approve, String name) throws Exception {
                guard.requireClear();
                // The name is validated only on approval; a denial sends null as the name.
                return new Host(host.installation(), client.decide(
                        host.installation().target(), revision, session, requestId,
                        approve, approve ? WorkstationName.validate(name) : null));
            }

            @Override
            public Host rename(NetworkAdminSession session, Host host, long revision,
                    UUID terminalId, String name) throws Exception {
                guard.requireClear();
                return new Host(host.installation(), client.rename(
                        host.installation().target(), revision, session,
                        terminalId, WorkstationName.validate(name)));
            }

            /** Reads the installed server and, once it is ready, its status. */
            @Override
            public Host inspect(NetworkAdminSession session, long revision) throws Exception {
                // verifyInstallation runs before the status call, so if it throws, no status is
                // requested.
                KnownLocalHost.Inspection installed = platform.openInstalled(revision);
                if (installed.ready()) {
                    platform.networkAccess().verifyInstallation();
                }
                return new Host(installed, installed.ready()
                        ? client.status(installed.target(), revision, session) : null);
            }

            @Override
            public Host enable(
                    NetworkAdminSession session,
                    Optional<ConnectionProfile> current,
                    String publicAddress) throws Exception {
                // Optimistic check: the profile the UI showed must still equal the stored one,
                // otherwise the enable is refused before anything changes.
                guard.requireClear();
                if (!current.equals(repository.read())) {
                    throw new LanHostControlClient.Guidance(
                            "The saved connection changed. Reopen Network Center before continuing.");
                }
                // With no saved profile the revision starts at 0.
                long browserRevision = current.map(ConnectionProfile::revision).orElse(0L);
                Host host = inspect(session, browserRevision);
                if (!host.installation().ready()) {
                    throw new LanHostControlClient.Guidance(
                            "The store\u2019s local server must be ready before enabling LAN. Ask the owner to finish setup.");
                }
                ConnectionTarget target = host.installation().target();
                if (!compatibleHost(current, target)) {
                    throw new LanHostControlClient.Guidance(
                            "This workstation is connected to another local server. Check its saved connection before enabling LAN here.");
                }
                // The saved connection is switched only when it is not already LAN. After apply,
                // the revision is re-read because applying a candidate changes it, and
                // client.enable must get the new one; for example, a revision of 0 with no profile
                // becomes whatever the newly saved profile holds.
                if (current.isEmpty() || current.get().deployment() != ConnectionDeployment.LAN) {
                    ConnectionAdministration.Candidate candidate =
                            administration.test(target, browserRevision);
                    administration.apply(session, candidate, guard::requireClear);
                    browserRevision = repository.read().orElseThrow().revision();
                }
                return new Host(host.installation(),
                        client.enable(target, browserRevision, session, publicAddress));
            }

            @Override
            public Host maintain(
                    NetworkAdminSession session,
                    Host host,
                    long revision,
                    String publicAddress) throws Exception {
                guard.requireClear();
                // The server is re-inspected, and it must still be ready, configured and the same
                // target as the caller's Host.
                Host current = inspect(session, revision);
                if (!current.installation().ready()
                        || current.status() == null
                        || !current.status().path("configured").asBoolean()
                        || !host.installation().target().equals(current.installation().target())) {
                    throw new LanHostControlClient.Guidance(
                            "Reopen this server page before updating its connection.");
                }
                Optional<ConnectionProfile> profile = repository.read();
                // The saved profile must be LAN, point at the same target, and carry exactly the
                // revision the caller passed.
                if (profile.isEmpty()
                        || profile.get().revision() != revision
                        || profile.get().deployment() != ConnectionDeployment.LAN
                        || !profile.get().target().equals(current.installation().target())) {
                    throw new LanHostControlClient.Guidance(
                            "Select this computer\u2019s LAN server before updating its connection.");
                }
                // The last argument comes from the caller's Host status, not the re-inspected one,
                // so it is the server revision the caller last saw.
                return new Host(current.installation(), client.maintain(
                        current.installation().target(), revision, session, publicAddress,
                        host.status().path("revision").asLong()));
            }

            @Override
            public Host allowNetworkAccess(
                    NetworkAdminSession session,
                    Host host,
                    long revision) throws Exception {
                // Unlike most other mutations, this does not check the guard; it needs only a
                // ready, listening server with the same target as the caller's Host.
                Host current = inspect(session, revision);
                if (!current.installation().ready()
                        || current.status() == null
                        || !current.status().path("listening").asBoolean()
                        || !host.installation().target().equals(current.installation().target())) {
                    throw new LanHostControlClient.Guidance(
                            "The server is not ready for network access. Reopen this page to check it.");
                }
                // Network access is opened for the address the server itself reports, and the
                // method then inspects again so the returned Host shows the result.
                platform.networkAccess().allow(current.status().path("address").asText());
                return inspect(session, revision);
            }

            @Override
            public Host revoke(
                    NetworkAdminSession session,
                    Host host,
                    long revision,
                    UUID terminalId) throws Exception {
                guard.requireClear();
                Host current = inspect(session, revision);
                // Only readiness and an unchanged target are checked here; the server's configured
                // flag is not needed to revoke a terminal.
                if (!current.installation().ready()
                        || !host.installation().target().equals(current.installation().target())) {
                    throw new LanHostControlClient.Guidance(
                            "Reopen this server page before changing workstation access.");
                }
                return new Host(current.installation(), client.revoke(
                        current.installation().target(), revision, session, terminalId));
            }

            @Override
            public Host useHost(NetworkAdminSession session, Host host,
                    Optional<ConnectionProfile> current) throws Exception {
                guard.requireClear();
                // Same stale-profile check as enable, but here the candidate is applied even when
                // the profile is already LAN.
                if (!current.equals(repository.read())) {
                    throw new LanHostControlClient.Guidance(
                            "The saved connection changed. Reopen Network Center before continuing.");
                }
                long browserRevision = current.map(ConnectionProfile::revision).orElse(0L);
                Host currentHost = inspect(session, browserRevision);
                // The server must be ready, configured and the same target the page showed before
                // it can be selected.
                if (!currentHost.installation().ready()
                        || currentHost.status() == null
                        || !currentHost.status().path("configured").asBoolean()
                        || !currentHost.installation().target().equals(host.installation().target())) {
                    throw new LanHostControlClient.Guidance(
                            "Check this server\u2019s connection before selecting it.");
                }
                if (!compatibleHost(current, currentHost.installation().target())) {
                    throw new LanHostControlClient.Guidance(
                            "This workstation is connected to another local server. Check its saved connection first.");
                }
                ConnectionAdministration.Candidate candidate = administration.test(
                        currentHost.installation().target(), browserRevision);
                administration.apply(session, candidate, guard::requireClear);
                // Inspects again at the revision saved by apply, so the returned Host matches the
                // new profile.
                return inspect(session, repository.read().orElseThrow().revision());
            }

            /** Setup code: prefix followed by unpadded URL-safe Base64 of the offer JSON. */
            @Override
            public String offer(NetworkAdminSession session, Host host, long revision) throws Exception {

                JsonNode offer = client.offer(host.installation().target(), revision, session);
                String origin = offer.path("address").asText();
                int port = offer.path("port").asInt();
                ObjectNode decoded = Json.MAPPER.createObjectNode()
                        .put("version", 1)
                        .put("origin", "https://" + origin + ":" + port)
                        .put("server_id", host.installation().target().serverId().toString())
                        .put("store_id", host.installation().target().storeId())
                        .put("pin", offer.path("certificate_sha256").asText())
                        .put("offer_id", offer.path("offer_id").asText())
                        .put("code", offer.path("pairing_code").asText())
                        .put("expires_at", offer.path("expires_at").asLong());
                // The prefix is eight characters long, which is why decode strips it with
                // substring(8).
                return "sb-lan1:" + Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(Json.MAPPER.writeValueAsBytes(decoded));
            }

            @Override
            public void pair(Join join, ConnectionAdministration.Candidate candidate,
                    UUID terminalId) throws Exception {
                guard.requireClear();
                // A mismatched target and an expired code give the same fresh-code message; an
                // expiry check here means a Join decoded earlier can still be refused if it
                // expires before pairing.
                if (candidate.target().equals(join.target())
                        && Instant.now().isBefore(join.expiresAt())) {
                    // A clone of the code is passed, so the caller's Join keeps its array until it
                    // is closed.
                    char[] secret = client.pair(join.target(), candidate.revision(),
                            terminalId, join.offer(), join.code().clone());
                    try {
                        // The secret is zeroed even if saving fails.
                        credentials.save(join.target(), terminalId, secret);
                    } finally {
                        Arrays.fill(secret, '\0');
                    }
                    return;
                }
                throw new LanHostControlClient.Guidance(
                        "Request a fresh setup code from the server.");
            }
        };
    }

    static Join decode(String value) throws IOException {
        try {
            // Input longer than 4096 characters is rejected before any Base64 work.
            if (
                    value == null || value.length() > 4_096 || !value.startsWith("sb-lan1:")) {
                throw new IllegalArgumentException();
            }
            // Whitespace after the prefix is trimmed so a pasted trailing newline still decodes.
            byte[] encoded = Base64.getUrlDecoder().decode(value.substring(8).trim());
            // Duplicate keys and trailing content are rejected, so only one JSON object with
            // unique keys is accepted.
            JsonNode offer = Json.MAPPER.reader()
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .with(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                    .readTree(encoded);
            // Requires exactly eight fields, version 1, and a code of exactly 16 characters from
            // the URL-safe Base64 alphabet.
            if (offer == null
                    || offer.size() != 8
                    || offer.path("version").asInt() != 1
                    || !offer.path("code").asText().matches("[A-Za-z0-9_-]{16}")) {
                throw new IllegalArgumentException();
            }
            ConnectionTarget target = new ConnectionTarget(
                    ConnectionTarget.ServerKind.LOCAL,
                            URI.create(offer.path("origin").asText()),
                    UUID.fromString(offer.path("server_id").asText()),
                    offer.path("store_id").asLong(),
                            offer.path("pin").asText(),
                    "Store LAN server");
            Instant expiresAt = Instant.ofEpochMilli(offer.path("expires_at").asLong());
            // A code is refused if it targets this computer, has already expired, or claims an
            // expiry more than 31 minutes from now.
            if (target.ownComputer()
                    || !Instant.now().isBefore(expiresAt)
                    || expiresAt.isAfter(Instant.now().plus(Duration.ofMinutes(31)))) {
                throw new IllegalArgumentException();
            }
            return new Join(
                    target,
                    UUID.fromString(offer.path("offer_id").asText()),
                    offer.path("code").asText().toCharArray(),
                    expiresAt);
        } catch (Exception failure) {
            // Any failure, whether from Base64, JSON parsing, UUID, URI or the checks above,
            // becomes this one message, so the user always gets the same instruction.
            throw new LanHostControlClient.Guidance(
                    "Paste a fresh setup code copied from the store\u2019s server. Codes expire after 30 minutes.");

        }
    }


}
