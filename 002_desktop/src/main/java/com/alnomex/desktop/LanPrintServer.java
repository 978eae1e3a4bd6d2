package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Same-network endpoint of the Print Station. It listens on this computer's private IPv4 address,
 * on the first free port from FIRST_PORT to LAST_PORT, and answers only the station info and the
 * encrypted device requests that paired desktops send. Browsers, which send an Origin, are refused;
 * they use the loopback endpoint.
 */
final class LanPrintServer implements AutoCloseable {
    static final int FIRST_PORT = 17846;
    static final int LAST_PORT = 17850;
    private final SharedPrintAgent agent;
    private final InetAddress host;
    private final ExecutorService executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), runnable -> {
                Thread thread = new Thread(runnable, "lan-print-http");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    private HttpServer server;
    private String address = "";

    /** Chooses the address now; a computer without a private IPv4 address cannot serve the network. */
    LanPrintServer(SharedPrintAgent agent) throws IOException {
        this.agent = agent;
        List<InetAddress> addresses = privateAddresses();
        if (addresses.isEmpty()) {
            executor.shutdownNow();
            throw new IOException("This computer has no private network address.");
        }
        this.host = addresses.get(0);
    }

    void start() throws IOException {
        for (int port = FIRST_PORT; server == null; port++) {
            try {
                server = HttpServer.create(new InetSocketAddress(host, port), 16);
            } catch (BindException busy) {
                if (port == LAST_PORT) throw new IOException("All same-network printing ports are busy.", busy);
            }
        }
        address = "http://" + host.getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    String address() { return address; }

    /** False once the chosen address no longer belongs to this computer, e.g. after a network change. */
    boolean current() throws IOException {
        return privateAddresses().contains(host);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            var request = exchange.getRequestHeaders();
            InetAddress remote = exchange.getRemoteAddress().getAddress();
            if (!SharedPrintServer.single(request, "Host").equals(address.substring("http://".length()))
                    || !(remote.isSiteLocalAddress() || remote.isLoopbackAddress()))
                throw new SharedPrintAgent.Problem(403, "HOST_DENIED", "Use this station's network address.");
            if (!SharedPrintServer.single(request, "Origin").isEmpty())
                throw new SharedPrintAgent.Problem(403, "ORIGIN_DENIED", "Browsers use the Print Station on this computer.");
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestURI().getRawQuery() != null)
                throw new SharedPrintAgent.Problem(400, "QUERY_DENIED", "Use a JSON print request.");
            if (method.equals("GET") && path.equals("/v1/info")) { send(exchange, 200, agent.info()); return; }
            if (!method.equals("POST") || !path.equals("/v1/requests"))
                throw new SharedPrintAgent.Problem(404, "ROUTE_MISSING", "Use the encrypted Print Station request endpoint.");
            byte[] body = exchange.getRequestBody().readNBytes(SharedPrintServer.MAX_BODY + 1);
            if (body.length > SharedPrintServer.MAX_BODY)
                throw new SharedPrintAgent.Problem(413, "BODY_LIMIT", "This print document is too large.");
            JsonNode json = SharedPrintServer.envelopeJson().readTree(body);
            if (json == null || !json.isObject()) throw new SharedPrintAgent.Problem(400, "INVALID_JSON", "Send a JSON object.");
            // Devices on the network send no Origin, so grants made here are bound to this address.
            send(exchange, 200, LocalPrintProtocol.handle(agent, json, address));
        } catch (SharedPrintAgent.Problem problem) {
            send(exchange, problem.status, Json.MAPPER.createObjectNode().put("code", problem.code)
                    .put("message", problem.getMessage()));
        } catch (IOException | RuntimeException ex) {
            send(exchange, 503, Json.MAPPER.createObjectNode().put("code", "LOCAL_ERROR")
                    .put("message", "The print station could not complete this request."));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = Json.MAPPER.writeValueAsBytes(body);
        var response = exchange.getResponseHeaders();
        response.set("Content-Type", "application/json; charset=utf-8");
        response.set("Cache-Control", "no-store");
        response.set("X-Content-Type-Options", "nosniff");
        response.set("X-SB-Epoch", agent.epoch());
        response.set("X-SB-Station-Proof", agent.responseProof(bytes, ""));
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Private IPv4 addresses (10/8, 172.16/12, 192.168/16) of interfaces that are up, in a stable order. */
    static List<InetAddress> privateAddresses() throws IOException {
        List<InetAddress> values = new ArrayList<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) continue;
            for (InetAddress value : Collections.list(network.getInetAddresses()))
                if (value instanceof Inet4Address && value.isSiteLocalAddress()) values.add(value);
        }
        values.sort(java.util.Comparator.comparing(InetAddress::getHostAddress));
        return values;
    }

    @Override public void close() {
        if (server != null) server.stop(0);
        executor.shutdownNow();
    }
}
