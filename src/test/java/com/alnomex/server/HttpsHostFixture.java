package com.alnomex.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test helper: the project's LoopbackApiServer on an HTTPS listener at 127.0.0.1, with a keytool
 * certificate for that address, as an installed host serves it.
 */
public final class HttpsHostFixture implements AutoCloseable {
    public final URI origin;
    /**
     * Lowercase hex of the SHA-256 digest of the certificate's DER encoding, 64 characters, that a
     * client can pin.
     */
    public final String pin;
    private final LoopbackApiServer server;
    /**
     * Set only by lan, so offer works only on a fixture made by lan.
     */
    private final LanAccessRegistry registry;
    /**
     * Set only by hostControl; close stops it only when present.
     */
    private final HttpServer cloud;

    private HttpsHostFixture(URI origin, String pin, LoopbackApiServer server, LanAccessRegistry registry, HttpServer cloud) {
        this.origin = origin;
        this.pin = pin;
        this.server = server;
        this.registry = registry;
        this.cloud = cloud;
    }

    /** Answers only the info route, as a host without its store does. */
    public static HttpsHostFixture info(UUID serverId, Path directory) throws Exception {
        // With no registry and no transport access, only the info route answers.
        return start(serverId, directory, null, null, null);
    }

    /** Serves the public workstation pairing routes of a store's LAN access. */
    public static HttpsHostFixture lan(UUID serverId, long storeId, Path directory) throws Exception {
        LanAccessRegistry registry = new LanAccessRegistry(directory, serverId, storeId, Clock.systemUTC());
        // The registry serves as the pairing routes' transport access and is also kept for offer.
        return start(serverId, directory, registry, new LanTransportAccess(registry), null);
    }

    /**
     * A host whose LAN controls answer with the given status and pairing offer, verifying App
     * Admin tokens at a loopback Cloud that grants every well-formed one.
     */
    public static HttpsHostFixture hostControl(UUID serverId, Path directory, ObjectNode status, ObjectNode offer)
            throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        // Any request to the permissions route gets the same success body with empty data,
        // whatever token it carries.
        cloud.createContext("/accounts/api/v1/admins/me/permissions", exchange -> {
            byte[] body = "{\"status\":\"success\",\"code\":200,\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cloud.start();
        // The admin proof asks the loopback server at the port it was given.
        FixedCloudAdminProof proof = FixedCloudAdminProof.fixture(
                URI.create("http://127.0.0.1:" + cloud.getAddress().getPort()), Clock.systemUTC());
        HostLanControl control = new HostLanControl(proof, new HostLanControl.Operations() {
            // Deep copies keep a caller's changes from reaching the nodes passed to the fixture,
            // so every call answers the same.
            @Override public ObjectNode status() { return status.deepCopy(); }
            // Enable and revoke always refuse with 409.
            @Override public ObjectNode enable(String address) throws Exception { throw new ApiFailure(409, "Not in this fixture."); }
            @Override public ObjectNode offer() { return offer.deepCopy(); }
            @Override public ObjectNode revoke(UUID terminal) throws Exception { throw new ApiFailure(409, "Not in this fixture."); }
        });
        return start(serverId, directory, null, control, cloud);
    }

    /** An App Admin token of the shape the host verifies, issued now for an hour. */
    public static String adminToken(String email) {
        // URL-safe Base64 without padding, as each JWT segment is written.
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        long now = Instant.now().getEpochSecond();
        // iat is now and exp is 3600 seconds later, so the token stays valid for an hour from the
        // call.
        String claims = "{\"sub\":\"" + email + ":alnomex:admin\",\"iat\":" + now + ",\"exp\":" + (now + 3600)
                + ",\"d\":{\"em\":\"" + email + "\",\"st\":\"active\",\"av\":\"alnomex\",\"id\":7,\"tv\":0,\"sa\":true}}";
        // Header, claims and a 64-byte third segment, the length of an HS512 digest, are joined
        // with dots.
        return url.encodeToString("{\"alg\":\"HS512\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(new byte[64]);
    }

    /** Records a setup code at the host and returns its offer id. */
    public UUID offer(char[] code) throws Exception {
        return registry.offer(code).offerId();
    }

    private static HttpsHostFixture start(UUID serverId, Path directory, LanAccessRegistry registry,
            LoopbackApiServer.TransportAccess access, HttpServer cloud) throws Exception {
        char[] password = "fixture-store".toCharArray();
        Path keys = directory.resolve("host-tls.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "host", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        // Errors are merged into this output, and it is read to the end before waitFor, so a full
        // pipe can't stall keytool.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keys)) {
            store.load(input, password);
        }
        // The pin is computed from the same certificate the listener will present.
        String pin = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(store.getCertificate("host").getEncoded()));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source fall back to the defaults, and the server presents
        // only its own key.
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer listener = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        listener.setHttpsConfigurator(new HttpsConfigurator(tls));
        LoopbackApiServer server = new LoopbackApiServer(new ServerIdentity(serverId), listener, null, access);
        // The API server is started before the fixture is returned, so the origin answers at once.
        server.start();
        return new HttpsHostFixture(URI.create("https://127.0.0.1:" + listener.getAddress().getPort()), pin,
                server, registry, cloud);
    }

    @Override
    public void close() {
        // The API server is closed before the loopback Cloud is stopped; stop(0) does not wait for
        // open exchanges.
        server.close();
        if (cloud != null) cloud.stop(0);
    }
}
