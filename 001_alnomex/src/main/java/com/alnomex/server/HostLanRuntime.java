/*
 * Runs the HTTPS listener that lets paired workstations reach the store over the LAN, and turns
 * host-page actions into LanAccessRegistry changes. The constructor restores a saved binding, and
 * starts listening only if this host still has that address. enable and maintain both go through
 * bind, which writes a fresh key file, stops the old listener, saves the new address with its
 * certificate pin, then listens again. Every method callable from outside except drainBusiness is
 * synchronized on this object, so the server field, the store and the key file change under one
 * lock. Registry actions reply with the full status document.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Serves the store to paired workstations on one private address of this host, port 17849, with
 * its own certificate for that address. Until LAN access is enabled, nothing listens.
 */
final class HostLanRuntime implements AutoCloseable {
    /**
     * PKCS12 file under root holding the LAN key and certificate, protected with the tls password;
     * bind writes it and listen reads it back.
     */
    static final String KEYS = "lan-tls.p12";

    private final Path root;
    private final HostInstallation.Intent intent;
    private final HostPlatform platform;
    /**
     * Key file password, cloned from the caller's array so each side can wipe its own copy; close
     * wipes this one.
     */
    private final char[] tls;
    /**
     * Handed to each LoopbackApiServer that listen starts, through dataGeneration.
     */
    private final Supplier<String> generation;
    private final LanAccessRegistry registry;
    /**
     * Not final: attach swaps it, and listen gives the current value to each new server.
     */
    private OperationalStore store;
    /**
     * Null whenever nothing listens; status reports listening from it, and offer refuses to issue
     * codes while it is null.
     */
    private LoopbackApiServer server;

    HostLanRuntime(Path root, HostInstallation.Intent intent, HostPlatform platform, char[] tls,
                   OperationalStore store, Supplier<String> generation) throws Exception {
        this.root = root;
        this.intent = intent;
        this.platform = platform;
        this.tls = tls.clone();
        this.store = store;
        this.generation = generation;
        // Throws IOException when a saved lan-state.json names a different server or store id, so
        // this runtime never starts on another host's state.
        registry = new LanAccessRegistry(root, intent.serverId(), intent.storeId(), Clock.systemUTC());
        LanAccessRegistry.Binding binding = registry.state().binding();
        // A saved address that this host no longer has stays configured but does not listen.
        if (binding != null && addresses().contains(binding.address())) listen(binding.address());
    }

    /**
     * Builds the host page view from one registry snapshot. workstations lists every terminal,
     * revoked ones included, while requests shows only PENDING ones expiring after the system
     * clock's now. An expired request therefore drops out of the list even though its saved status
     * is still PENDING.
     */
    synchronized ObjectNode status() throws Exception {
        LanAccessRegistry.State state = registry.state();
        LanAccessRegistry.Binding binding = state.binding();
        ObjectNode value = HostInstallation.JSON.createObjectNode()
                .put("server_id", intent.serverId().toString()).put("store_id", intent.storeId())
                .put("configured", binding != null).put("listening", server != null)
                .put("firewall_configured", binding != null && firewallConfigured(binding))
                .put("revision", state.revision()).put("port", LanAccessRegistry.PORT);
        if (binding != null) value.put("address", binding.address()).put("api_base_url", binding.origin())
                .put("certificate_sha256", binding.certificateSha256());
        ArrayNode addresses = value.putArray("addresses");
        addresses().forEach(addresses::add);
        ArrayNode workstations = value.putArray("workstations");
        for (LanAccessRegistry.Terminal terminal : state.terminals())
            workstations.addObject().put("terminal_id", terminal.terminalId().toString())
                    .put("workstation_name", terminal.workstationName()).put("revoked", terminal.revoked())
                    .put("paired_at", terminal.pairedAt());
        ArrayNode requests = value.putArray("requests");
        long now = System.currentTimeMillis();
        for (LanAccessRegistry.Request request : state.requests())
            if ("PENDING".equals(request.status()) && request.expiresAt() > now)
                requests.addObject().put("request_id", request.id().toString())
                        .put("terminal_id", request.terminalId().toString())
                        .put("workstation_name", request.workstationName()).put("expires_at", request.expiresAt());
        return value;
    }

    /** Turns LAN access on for the first time. */
    synchronized ObjectNode enable(String address) throws Exception {
        // Refuses a second enable with 409, even for the same address; later changes go through
        // maintain.
        if (registry.state().binding() != null)
            throw new ApiFailure(409, "LAN access is already set up. Reopen the server page to change it.");
        return bind(address);
    }

    /** Moves LAN access to another address of this host; the revision must be the current one. */
    synchronized ObjectNode maintain(String address, long revision) throws Exception {
        // Optimistic check. The revision rises only in LanAccessRegistry.bind, so it counts
        // address changes. Example: after enable the revision is 1; a page sending 1 may call
        // maintain, which makes it 2, and a second page still sending 1 gets 409.
        if (registry.state().binding() == null || registry.state().revision() != revision)
            throw new ApiFailure(409, "The server settings changed. Reopen the server page and try again.");
        return bind(address);
    }

    private ObjectNode bind(String requested) throws Exception {
        // Normalizes to dotted form and refuses anything but a private IPv4 with 400, before it is
        // compared with this host's interfaces.
        String address = LanAccessRegistry.ipv4(requested);
        if (!addresses().contains(address)) throw new ApiFailure(400, "Select a network address of this host.");
        // PKCS12 bytes for this address, protected with tls; the finally below wipes them whether
        // or not the steps succeed.
        byte[] keys = platform.lanCertificate(intent.operationId(), address, tls);
        try {
            // Order matters: the new key file is written first, then the running listener is
            // closed, then the binding with the new certificate's SHA-256 pin is saved. If the
            // write throws, the old listener is left running.
            HostInstallation.replace(root.resolve(KEYS), keys);
            stop();
            registry.bind(address, pin(load(keys)));
        } finally {
            Arrays.fill(keys, (byte) 0);
        }
        // Reads the key file back from disk, because keys is already wiped. If this throws, the
        // new binding is already saved, so status shows configured but not listening.
        listen(address);
        return status();
    }

    /** A setup code for one workstation, valid for 30 minutes. */
    synchronized ObjectNode offer() throws Exception {
        LanAccessRegistry.Binding binding = registry.state().binding();
        if (binding == null || server == null) throw new ApiFailure(409, "Turn on LAN access before adding a workstation.");
        // 12 random bytes encode to exactly 16 base64url characters without padding; the registry
        // stores only the SHA-256 of this code.
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        char[] code = Base64.getUrlEncoder().withoutPadding().encodeToString(random).toCharArray();
        Arrays.fill(random, (byte) 0);
        try {
            // The offer expires 30 minutes from now, and the registry keeps at most 32 unexpired
            // offers, dropping the oldest.
            LanAccessRegistry.Offer offer = registry.offer(code);
            return HostInstallation.JSON.createObjectNode().put("offer_id", offer.offerId().toString())
                    .put("pairing_code", new String(code)).put("expires_at", offer.expiresAt())
                    .put("address", binding.address()).put("port", binding.port())
                    .put("certificate_sha256", binding.certificateSha256());
        } finally {
            // Wipes the char copy after the reply is built. The reply pairs the code with the
            // address, port and certificate pin, so the workstation can check the certificate it
            // will be shown.
            Arrays.fill(code, '\0');
        }
    }

    /**
     * An unknown terminal id fails with 404 from the registry; otherwise the reply is the
     * refreshed status.
     */
    synchronized ObjectNode revoke(UUID terminal) throws Exception { registry.revoke(terminal); return status(); }

    /**
     * Only a request still PENDING can be decided. On approval the host's name is validated and
     * replaces the name the workstation sent.
     */
    synchronized ObjectNode decide(UUID request, boolean approve, String name) throws Exception {
        registry.decide(request, approve, name);
        return status();
    }

    synchronized ObjectNode rename(UUID terminal, String name) throws Exception {
        registry.rename(terminal, name);
        return status();
    }

    /**
     * Reads the server under the lock but drains outside it, so status and the other synchronized
     * calls are not held up while the drain runs. A null server means nothing is drained.
     */
    void drainBusiness() throws Exception {
        LoopbackApiServer current;
        synchronized (this) { current = server; }
        if (current != null) current.drainBusiness();
    }

    /**
     * The new store goes to the live server now, and to any server a later listen starts.
     */
    synchronized void attach(OperationalStore replacement) throws Exception {
        store = replacement;
        if (server != null) server.attach(replacement);
    }

    private void listen(String address) throws Exception {
        // The key file is read with a 65536-byte cap and opened with the same tls password used to
        // create it.
        KeyStore keys = load(HostInstallation.read(root.resolve(KEYS), 65536));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, tls);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        TransportLimits.install();
        // Binds the one chosen address rather than all interfaces, with an accept backlog of 32.
        // HttpsServer.create binds the socket at once, which is why a failure below must stop it.
        HttpsServer listener = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address),
                LanAccessRegistry.PORT), 32);
        listener.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override public void configure(HttpsParameters parameters) {
                SSLParameters settings = getSSLContext().getDefaultSSLParameters();
                // Each connection gets the context's default parameters, limited to TLS 1.3 and
                // 1.2.
                settings.setProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
                parameters.setSSLParameters(settings);
            }
        });
        try {
            // server is assigned only after start succeeds, so a failed start leaves it null and
            // status reports not listening.
            LoopbackApiServer started = new LoopbackApiServer(new ServerIdentity(intent.serverId()), listener, store,
                    new LanTransportAccess(registry));
            started.dataGeneration(generation);
            started.start();
            server = started;
        } catch (Exception failed) {
            // Releases the port bound by HttpsServer.create, so a later listen on the same address
            // can bind again.
            listener.stop(0);
            throw failed;
        }
    }

    private KeyStore load(byte[] bytes) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new ByteArrayInputStream(bytes), tls);
        return keys;
    }

    private static String pin(KeyStore keys) throws Exception {
        // The pin is the lowercase hex SHA-256 of the DER encoding of the certificate under the
        // first alias, 64 characters. A key store with no alias throws here.
        String alias = Collections.list(keys.aliases()).get(0);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate(alias).getEncoded()));
    }

    /** The firewall receipt Workstation writes must name this binding. */
    private boolean firewallConfigured(LanAccessRegistry.Binding binding) {
        try {
            Path receipt = root.resolve("lan-firewall.json");
            // A missing file or a symbolic link counts as not configured.
            if (!Files.isRegularFile(receipt, LinkOption.NOFOLLOW_LINKS)) return false;
            JsonNode value = HostInstallation.JSON.readTree(HostInstallation.read(receipt, 16 * 1024));
            // All five fields must match. A missing field reads as empty text or 0, so a receipt
            // without port never matches 17849; any read or parse error also gives false.
            return binding.address().equals(value.path("address").asText())
                    && value.path("port").asInt() == binding.port()
                    && binding.certificateSha256().equals(value.path("certificateSha256").asText())
                    && intent.serverId().toString().equals(value.path("serverId").asText())
                    && value.path("storeId").asLong() == intent.storeId();
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** The private IPv4 addresses of this host's active interfaces. */
    private static Set<String> addresses() throws Exception {
        Set<String> result = new TreeSet<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Skips down and loopback interfaces. Only site-local IPv4 addresses (10/8, 172.16/12,
            // 192.168/16) are kept, so public and IPv6 addresses never appear.
            if (!network.isUp() || network.isLoopback()) continue;
            for (InetAddress address : Collections.list(network.getInetAddresses()))
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) result.add(address.getHostAddress());
        }
        return result;
    }

    private void stop() {
        // With no server running there is nothing to close; afterwards status reports not
        // listening and offer refuses.
        if (server != null) server.close();
        server = null;
    }

    @Override public synchronized void close() {
        stop();
        // Wipes the key password after the listener is closed, so this runtime cannot open the key
        // file again.
        Arrays.fill(tls, '\0');
    }
}
