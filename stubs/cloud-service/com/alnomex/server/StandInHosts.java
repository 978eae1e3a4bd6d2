/*
 * STAND-IN, NOT PART OF THE PRODUCT: the installed hosts behind the loopback cloud stand-in
 * (CloudServiceStandIn). Each store it presents is held by one installed host, run here as
 * LocalServerMain runs it (HostRuntime on the host folder) and reached over TLS pinned to the
 * certificate in the host's public/connection.json. A store created through the stand-in gets
 * its own host, set up by the project's HostInstallation steps with the stand-in acting as the
 * cloud that gives the owner's proof. A staff member's local sign-in is written with LocalAuth
 * while that host is stopped for a moment, as the host has no route for it.
 */
package com.alnomex.server;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.transport.ConnectionHttpClients;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class StandInHosts implements AutoCloseable {
    static final class Host {
        final long store;
        final Path root;
        final URI base;
        final HttpClient client;
        volatile HostRuntime runtime;

        Host(long store, Path root, URI base, HttpClient client) {
            this.store = store; this.root = root; this.base = base; this.client = client;
        }
    }

    /** A host's answer: its status, headers and body. */
    record Answer(int status, HttpResponse<byte[]> response) {
        JsonNode json() throws IOException { return StandInState.JSON.readTree(response.body()); }
    }

    private final Path helper;
    private final Map<Long, Host> hosts = new ConcurrentHashMap<>();

    StandInHosts(Path helper) { this.helper = helper.toAbsolutePath().normalize(); }

    Host host(long store) { return hosts.get(store); }

    List<Host> all() { return List.copyOf(hosts.values()); }

    /** Starts the installed host in this folder and waits until its store is open. */
    Host open(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        HostInstallation.Connection connection = HostInstallation.JSON.readValue(
                HostInstallation.read(root.resolve(HostInstallation.CONNECTION), 64 * 1024),
                HostInstallation.Connection.class);
        // Reached as the desktop reaches a local server: pinned to the certificate it publishes.
        Host host = new Host(connection.storeId(), root, URI.create(connection.apiBaseUrl()),
                ConnectionHttpClients.forTarget(new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL,
                        URI.create(connection.apiBaseUrl()), connection.serverId(), connection.storeId(),
                        connection.certificateSha256(), "Store " + connection.storeId())));
        host.runtime = new HostRuntime(root, helper, "local");
        ready(host);
        hosts.put(host.store, host);
        return host;
    }

    private void ready(Host host) throws Exception {
        for (int attempt = 0; attempt < 480; attempt++) {
            try {
                Answer info = send(host, "GET", LoopbackApiServer.INFO_PATH, null, null, null);
                if ("READY".equals(info.json().path("data").path("readiness").asText())) return;
            } catch (IOException starting) {
                // The listener may not answer yet.
            }
            Thread.sleep(250);
        }
        throw new IOException("The installed host in " + host.root + " did not become ready.");
    }

    /** Sends one request to the host: the headers given, with the bearer token when not null. */
    Answer send(Host host, String method, String pathAndQuery, Map<String, List<String>> headers,
                String token, byte[] body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(host.base.resolve(pathAndQuery))
                .timeout(Duration.ofSeconds(120))
                .method(method, body == null || body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers != null) headers.forEach((name, values) -> values.forEach(value -> request.header(name, value)));
        if (token != null) request.setHeader("Authorization", "Bearer " + token);
        if (body != null && body.length > 0 && (headers == null || !headers.containsKey("Content-Type")))
            request.setHeader("Content-Type", "application/json");
        HttpResponse<byte[]> response = host.client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new Answer(response.statusCode(), response);
    }

    /**
     * Sets up a host for a new store under the stand-in's folder, by HostInstallation.prepare, the
     * steps InstalledHostTest runs; owner is the account, profile the store as the cloud holds it.
     * Setup has a Windows and a macOS form only: it takes the macOS one, as InstalledHostTest does.
     */
    Host setup(Path folder, ObjectNode owner, ObjectNode profile, char[] password) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        long storeId = profile.path("id").asLong();
        String refresh = StandInTokens.issue("{\"purpose\":\"owner-proof\",\"sub\":" + owner.path("id") + "}");
        String access = StandInTokens.issue("{\"purpose\":\"owner-proof-access\",\"sub\":" + owner.path("id") + "}");
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        cloud.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ObjectNode data = StandInState.JSON.createObjectNode();
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            if (path.equals("/accounts/api/v1/users/token/refresh") && ("Bearer " + refresh).equals(authorization)) {
                data.put("token", access).putObject("info").put("app_id", "alnomex").put("status", "active")
                        .put("email_verified", true).put("id", owner.path("id").asLong())
                        .put("email", owner.path("email").asText()).put("first_name", owner.path("first_name").asText())
                        .put("last_name", owner.path("last_name").asText()).put("phone", owner.path("phone").asText());
            } else if (path.equals("/marketplace/v1/stores/" + storeId) && ("Bearer " + access).equals(authorization)) {
                data.setAll(profile);
                data.put("business_token", StandInTokens.issue("{\"store\":" + storeId + ",\"exp\":"
                        + (System.currentTimeMillis() / 1000 + 86_400) + "}"));
            } else {
                status = 401;
            }
            byte[] reply = StandInState.JSON.writeValueAsBytes(StandInState.JSON.createObjectNode()
                    .put("status", status == 200 ? "success" : "error").put("code", status).set("data", data));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cloud.start();
        try {
            FixedCloudOwnerProof.VerifiedOwner verified = FixedCloudOwnerProof.fixture(
                    URI.create("http://127.0.0.1:" + cloud.getAddress().getPort()), Clock.systemUTC())
                    .verify(refresh, storeId);
            Path runtime = Path.of(System.getProperty("java.home"));
            Path jar = Path.of(MacHostPlatform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            synchronized (StandInHosts.class) {
                String name = System.getProperty("os.name"), arch = System.getProperty("os.arch");
                System.setProperty("os.name", "Mac OS X");
                System.setProperty("os.arch", "aarch64");
                try {
                    HostInstallation.prepare(new MacHostPlatform(helper, root, runtime, jar), root, "local", runtime,
                            jar, verified, UUID.randomUUID(), password, Clock.systemUTC());
                } finally {
                    System.setProperty("os.name", name);
                    System.setProperty("os.arch", arch);
                }
            }
        } finally {
            cloud.stop(0);
        }
        return open(root);
    }

    /** Writes a local sign-in for a staff member (or renews one written before) with LocalAuth. */
    void enroll(Host host, String email, String first, String last, long cloudAccount, String role,
                char[] password) throws Exception {
        change(host, connection -> {
            LocalPassword.Verifier verifier = LocalPassword.create(password.clone());
            if (Sql.execute(connection, "UPDATE business.operators SET role=?,salt=?,password_hash=?,iterations=?,"
                    + "cloud_account_id=?,active=TRUE WHERE email=?", role, verifier.salt(), verifier.hash(),
                    verifier.iterations(), cloudAccount, StandInState.normalize(email)) == 0) {
                long operator = LocalAuth.enrollOperator(connection, email, first, last, "", cloudAccount, role,
                        password.clone());
                // The store's orders and registers name their operator, the cloud's replies the account: one id.
                Sql.execute(connection, "UPDATE business.operators SET id=? WHERE id=?", cloudAccount, operator);
            }
            return null;
        });
    }

    /** Ends a staff member's local sign-in. */
    void revoke(Host host, long operator, String role) throws Exception {
        change(host, connection -> Sql.execute(connection,
                "UPDATE business.operators SET active=FALSE WHERE id=? AND role=?", operator, role));
    }

    private void change(Host host, StoreDatabase.Work<?> work) throws Exception {
        synchronized (host) {
            host.runtime.close();
            try {
                HostPlatform platform = HostPlatforms.current(helper, host.root);
                HostInstallation.Intent intent = HostInstallation.JSON.readValue(
                        HostInstallation.read(host.root.resolve(HostInstallation.INTENT), 64 * 1024),
                        HostInstallation.Intent.class);
                try (HostInstallation.Secrets secrets = HostInstallation.secrets(platform, host.root, intent, false);
                     StoreDatabase database = platform.openDatabase(host.root, secrets.database(), false)) {
                    database.transaction(work);
                }
            } finally {
                host.runtime = new HostRuntime(host.root, helper, "local");
                ready(host);
            }
        }
    }

    @Override public void close() {
        for (Host host : hosts.values()) {
            try { host.runtime.close(); } catch (Exception ignored) { /* Stopping anyway. */ }
        }
    }
}
