/*
 * Sends one WS-Discovery Probe for ONVIF network video transmitters per scan, then gathers replies
 * for a fixed window on a single daemon worker. Each usable reply becomes a CameraProfile marked
 * as needing a password. A reply counts only if it relates to this scan's message id and announces
 * a plain http address that is a private IP literal. Each found camera's service address is stored
 * in a shared map keyed by its stable id; the map is not cleared between scans, and endpointFor
 * reads it later. close stops new scans and ends a running scan at its next loop check.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraDiscovery;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Finds ONVIF cameras on the store network with a WS-Discovery probe and remembers where each
 * one answered, so a camera chosen from the list is verified at the address it announced.
 */
public final class OnvifCameraDiscovery implements CameraDiscovery, AutoCloseable {
    private static final String DISCOVERY = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    private static final String ADDRESSING = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String NETWORK_VIDEO = "http://www.onvif.org/ver10/network/wsdl";

    private final InetSocketAddress probeTarget;
    private final Duration window;
    private final Clock clock;
    /**
     * Entries accumulate across scans, and a camera that answers again has its address
     * overwritten.
     */
    private final Map<String, URI> endpoints = new ConcurrentHashMap<>();
    /**
     * A single thread means scans run one at a time, in the order they were requested.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cctv-onvif-discovery");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile, so the receive loop on the worker sees a close made from another thread.
     */
    private volatile boolean closed;

    /**
     * Probes the WS-Discovery multicast group, or the host:port set in the alnomex.onvifDiscovery
     * system property, and listens for three seconds.
     */
    public OnvifCameraDiscovery() {
        this(probeTarget(URI.create("udp://" + System.getProperty("alnomex.onvifDiscovery", "239.255.255.250:3702"))),
                Duration.ofSeconds(3), Clock.systemUTC());
    }

    private static InetSocketAddress probeTarget(URI target) {
        return new InetSocketAddress(target.getHost(), target.getPort() < 0 ? 3702 : target.getPort());
    }

    OnvifCameraDiscovery(InetSocketAddress probeTarget, Duration window, Clock clock) {
        this.probeTarget = probeTarget;
        this.window = window;
        this.clock = clock;
    }

    @Override
    public CompletionStage<DiscoverySnapshot> scan(CctvScope scope, long requestId) {
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Camera discovery is closed"));
        return CompletableFuture.supplyAsync(() -> probe(requestId), worker);
    }

    /** The device service address a camera announced in an earlier scan. */
    Optional<URI> endpointFor(String cameraId) {
        // ConcurrentHashMap.get rejects null, so a null id is turned into an empty result here.
        return Optional.ofNullable(cameraId == null ? null : endpoints.get(cameraId));
    }

    /** "onvif-" and 20 hex digits of the SHA-256 of the camera's identity. */
    static String stableId(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            // The first 10 digest bytes give 20 hex digits, so every id is 26 characters long.
            return "onvif-" + HexFormat.of().formatHex(digest, 0, 10);
        } catch (Exception impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private DiscoverySnapshot probe(long requestId) {
        // Replies are matched to this scan through their RelatesTo value, which must equal this
        // fresh message id.
        String messageId = "urn:uuid:" + UUID.randomUUID();
        byte[] probe = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"" + ADDRESSING
                + "\" xmlns:d=\"" + DISCOVERY + "\" xmlns:n=\"" + NETWORK_VIDEO + "\"><e:Header>"
                + "<a:MessageID>" + messageId + "</a:MessageID>"
                + "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
                + "<a:Action>" + DISCOVERY + "/Probe</a:Action></e:Header><e:Body>"
                + "<d:Probe><d:Types>n:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        // Keyed by id in first-answer order. A camera that replies twice keeps its place but takes
        // the later profile.
        Map<String, CameraProfile> cameras = new LinkedHashMap<>();
        List<String> issues = new ArrayList<>();
        try (MulticastSocket socket = new MulticastSocket(0)) {
            // A TTL of 1 keeps the multicast probe on the local network segment.
            socket.setTimeToLive(1);
            socket.send(new DatagramPacket(probe, probe.length, probeTarget));
            long until = System.nanoTime() + window.toNanos();
            // One 64 KiB buffer is reused for every reply. Each packet is parsed before the next
            // receive overwrites it.
            byte[] buffer = new byte[64 * 1024];
            while (!closed) {
                // The remaining time is converted to milliseconds. Anything under 1 ms ends the
                // loop, because setSoTimeout(0) would mean waiting forever.
                long remaining = (until - System.nanoTime()) / 1_000_000;
                if (remaining < 1) break;
                socket.setSoTimeout((int) remaining);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException finished) {
                    break;
                }
                try {
                    matches(reply, messageId, cameras);
                } catch (Exception unreadable) {
                    // One device's malformed answer does not hide the others.
                }
            }
        } catch (Exception error) {
            // A socket failure still returns a snapshot, carrying this issue and any cameras
            // already collected.
            issues.add("Network camera search could not run on this network");
        }
        return new DiscoverySnapshot(requestId, clock.instant(), List.copyOf(cameras.values()), issues, true);
    }

    private void matches(DatagramPacket reply, String messageId, Map<String, CameraProfile> cameras)
            throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // DOCTYPE declarations are forbidden, so a reply that declares one fails to parse and
        // probe skips it.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(
                new ByteArrayInputStream(reply.getData(), reply.getOffset(), reply.getLength()));
        // Only answers to this scan's own probe count.
        if (!messageId.equals(text(document.getDocumentElement(), ADDRESSING, "RelatesTo"))) return;
        NodeList values = document.getElementsByTagNameNS(DISCOVERY, "ProbeMatch");
        for (int index = 0; index < values.getLength(); index++) {
            Element match = (Element) values.item(index);
            URI endpoint = null;
            // XAddrs may list several addresses separated by whitespace; the first acceptable one
            // wins. An absent element gives "", which privateHttp rejects.
            for (String address : text(match, DISCOVERY, "XAddrs").split("\\s+")) {
                if (endpoint == null) endpoint = privateHttp(address);
            }
            // A match with no acceptable address is dropped completely.
            if (endpoint == null) continue;
            String identity = text(match, ADDRESSING, "Address");
            // The announced endpoint reference is hashed when present. Otherwise the service URL
            // is hashed, so the same input always yields the same id.
            String id = stableId(identity.isBlank() ? endpoint.toASCIIString() : identity);
            String name = "Network camera";
            String location = "Store network";
            for (String scope : text(match, DISCOVERY, "Scopes").split("\\s+")) {
                // If several scopes share a prefix, the last one wins.
                if (scope.startsWith("onvif://www.onvif.org/name/")) name = scope(scope, name);
                if (scope.startsWith("onvif://www.onvif.org/location/")) location = scope(scope, location);
            }
            endpoints.put(id, endpoint);
            cameras.put(id, new CameraProfile(id, name, location, CameraProfile.Source.NETWORK,
                    CameraProfile.Status.NEEDS_PASSWORD, Set.of(CameraProfile.Capability.VIDEO),
                    "Sign in to finish connecting this camera"));
        }
    }

    /** Only plain http addresses of this store's network are kept. */
    private static URI privateHttp(String address) {
        try {
            URI value = URI.create(address);
            // Anything other than plain http is rejected, including https. So are addresses with
            // no host or with embedded user info.
            if (!"http".equalsIgnoreCase(value.getScheme()) || value.getHost() == null
                    || value.getUserInfo() != null) return null;
            // Brackets are stripped from IPv6 literals, so "[fe80::1]" becomes "fe80::1" before
            // the checks below.
            String host = value.getHost().replaceAll("^\\[|\\]$", "");
            // Announced names are not looked up; only address literals are accepted.
            if (!host.matches("[0-9.]+|[0-9a-fA-F:.%]*:[0-9a-fA-F:.%]*")) return null;
            // Given a literal, getByName only parses the address and makes no DNS lookup.
            return PrivateCameraAddresses.privateAddress(InetAddress.getByName(host)) ? value : null;
        } catch (Exception invalid) {
            return null;
        }
    }

    private static String scope(String scope, String fallback) {
        // Takes the last path segment, percent-decodes it, and collapses control characters,
        // underscores and whitespace runs into single spaces. For example, "Front_Door%20Cam"
        // becomes "Front Door Cam".
        String value = URLDecoder.decode(scope.substring(scope.lastIndexOf('/') + 1), StandardCharsets.UTF_8)
                .replaceAll("\\p{Cntrl}", " ").replaceAll("[_\\s]+", " ").trim();
        // A blank result keeps the fallback, and longer values are cut to 80 characters.
        return value.isBlank() ? fallback : value.length() > 80 ? value.substring(0, 80).trim() : value;
    }

    private static String text(Element parent, String namespace, String name) {
        NodeList values = parent.getElementsByTagNameNS(namespace, name);
        // Returns the trimmed text of the first matching descendant, or "" when there is none, so
        // callers can split or compare without null checks.
        return values.getLength() == 0 ? "" : values.item(0).getTextContent().trim();
    }

    @Override
    public void close() {
        closed = true;
        // Interrupts a running scan; queued scans that have not started are discarded.
        worker.shutdownNow();
    }
}
