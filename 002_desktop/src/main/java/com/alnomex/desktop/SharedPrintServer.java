package com.alnomex.desktop;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnomex.desktop.shared.json.Json;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SharedPrintServer implements AutoCloseable {
	/**
	 * Five candidate ports, from 17841 to 17845 inclusive.
	 */
	static final int FIRST_PORT = 17841;
	static final int LAST_PORT = 17845;
	static final int MAX_BODY = 256 * 1024;
	/**
	 * Lowercase names that a preflight may request; the same string is returned as
	 * Access-Control-Allow-Headers.
	 */
	private static final String AUTH_HEADERS =
		"content-type,x-sb-client,x-sb-time,x-sb-nonce,x-sb-proof";
	/**
	 * Parser for ordinary documents: depth 12, strings up to 16000 chars, numbers up to 40 digits,
	 * and duplicate keys rejected; breaches surface as JsonProcessingException and become 400
	 * INVALID_JSON in handle.
	 */
	private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
		.streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(12).maxStringLength(16_000)
			.maxNumberLength(40).build()).enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build());
	static ObjectMapper documentJson() {
		return JSON;
	}
	/**
	 * Parser for the two request endpoints: nesting stays shallow at depth 3, but one string may
	 * be as long as the whole body.
	 */
	private static final ObjectMapper ENVELOPE_JSON = new ObjectMapper(JsonFactory.builder()
		.streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(3)
			.maxStringLength(MAX_BODY).build()).enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build());
	static ObjectMapper envelopeJson() {
		return ENVELOPE_JSON;
	}
	private final SharedPrintAgent agent;
	private final Set<String> origins = new HashSet<>();
	/**
	 * Four fixed daemon threads and 32 queued tasks; further submissions are rejected by
	 * AbortPolicy rather than queued.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
		new ArrayBlockingQueue<>(32), runnable -> {
			Thread thread = new Thread(runnable, "shared-print-http");
			thread.setDaemon(true);
			return thread;
		}, new ThreadPoolExecutor.AbortPolicy());
	/**
	 * Both stay null until start binds a port.
	 */
	private HttpServer server;
	private String address;

	SharedPrintServer(SharedPrintAgent agent) {
		this.agent = agent;
	}

	void start() throws IOException {
		origins.addAll(allowedOrigins());
		// These are process-wide settings and are set before the server is created.
		System.setProperty("sun.net.httpserver.maxReqTime", "10");
		System.setProperty("sun.net.httpserver.maxRspTime", "10");
		System.setProperty("sun.net.httpserver.maxReqHeaders", "40");
		System.setProperty("sun.net.httpserver.maxReqHeaderSize", "16384");
		System.setProperty("jdk.httpserver.maxConnections", "48");
		// A busy port raises BindException and the loop tries the next one, so with 17841 and
		// 17842 taken the server binds 17843; only the last port's failure shuts the pool and
		// aborts start.
		for (int port = FIRST_PORT; port <= LAST_PORT; port++) {
			try {
				server = HttpServer.create(new InetSocketAddress(
					InetAddress.getByName("127.0.0.1"), port), 16);
				break;
			} catch (BindException ignored) {
				if (port == LAST_PORT) {
					executor.shutdownNow();
					throw new IOException("All shared-printing ports are busy. Close another print agent "
						+ "and retry.", ignored);
				}
			}
		}
		// Pages served from this server, such as the connect page, send this address as Origin and
		// pass the origin check.
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		origins.add(address);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	static Set<String> allowedOrigins() throws IOException {
		Set<String> values = new HashSet<>(Set.of("https://admin.print-portal.example"));
		for (String value : System.getProperty("alnomex.printOrigins", "").split(",")) {
			if (value.isBlank()) continue;
			final URI origin;
			try {
				origin = URI.create(value.trim());
			} catch (IllegalArgumentException exception) {
				throw new IOException("Invalid shared-printing origin configuration.", exception);
			}
			if (origin.getHost() == null || origin.getRawUserInfo() != null ||
				origin.getRawQuery() != null || origin.getRawFragment() != null ||
				(origin.getPath() != null && !origin.getPath().isEmpty()) ||
				(!"https".equals(origin.getScheme()) && (!"http".equals(origin.getScheme()) ||
					!Set.of("localhost", "127.0.0.1").contains(origin.getHost())))) {
				throw new IOException("Shared-printing origins must be exact HTTPS origins or explicit "
					+ "localhost development origins.");
			}
			values.add(origin.toString());
		}
		return Set.copyOf(values);
	}

	String address() {
		return address;
	}

	private void handle(HttpExchange exchange) throws IOException {
		// Initialised empty so the catch blocks can still reply when a check fails before these
		// headers are read.
		String origin = "";
		String nonce = "";
		try {
			Headers request = exchange.getRequestHeaders();
			String host = single(request, "Host");
			// The exact Host is required, so "localhost:17843" is refused even though it reaches
			// the same socket.
			if (!host.equals("127.0.0.1:" + server.getAddress().getPort()) ||
				!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
				throw new SharedPrintAgent.Problem(403, "HOST_DENIED",
					"Use this computer's loopback print endpoint.");
			}
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath();
			if (exchange.getRequestURI().getRawQuery() != null) {
				throw new SharedPrintAgent.Problem(400, "QUERY_DENIED", "Use a JSON print request.");
			}
			origin = single(request, "Origin");
			nonce = single(request, "X-SB-Nonce");
			// A missing Origin counts as this server's own address only for GET or the two request
			// endpoints; a POST elsewhere without Origin keeps "" and is denied.
			if (origin.isEmpty() && (method.equals("GET") || path.equals("/v1/requests") ||
				path.equals("/v2/requests"))) {
				origin = address;
			}
			if (!origins.contains(origin)) {
				throw new SharedPrintAgent.Problem(403, "ORIGIN_DENIED",
					"This website is not allowed to use shared printing.");
			}
			Headers response = exchange.getResponseHeaders();
			// Echoes the single matched origin; Vary keeps caches from reusing a reply across
			// origins.
			response.set("Access-Control-Allow-Origin", origin);
			response.set("Vary", "Origin");
			response.set("Access-Control-Expose-Headers", "X-SB-Station-Proof,X-SB-Epoch");
			if (method.equals("OPTIONS")) {
				// An absent request-method header yields "" and fails this check too.
				if (!Set.of("GET", "POST").contains(single(request, "Access-Control-Request-Method"))) {
					throw new SharedPrintAgent.Problem(405, "METHOD_DENIED", "Unsupported print method.");
				}
				// Each requested header is lowercased and trimmed before comparison; blank entries
				// from stray commas are skipped.
				for (String header : single(request, "Access-Control-Request-Headers")
					.toLowerCase(Locale.ROOT).split(",")) {
					if (!header.isBlank() && !Set.of(AUTH_HEADERS.split(",")).contains(header.trim())) {
						throw new SharedPrintAgent.Problem(403, "HEADER_DENIED", "Unsupported print header.");
					}
				}
				response.set("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
				response.set("Access-Control-Allow-Headers", AUTH_HEADERS);
				response.set("Access-Control-Allow-Private-Network", "true");
				response.set("Access-Control-Max-Age", "300");
				// The -1 length sends 204 with no body.
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			// Known page paths are answered before the method check; other GET paths fall through.
			if (method.equals("GET") && resource(exchange, path)) return;
			if (!Set.of("GET", "POST").contains(method)) {
				throw new SharedPrintAgent.Problem(405, "METHOD_DENIED", "Unsupported print method.");
			}
			final byte[] body;
			// GET requests get an empty object so later field reads work the same for both
			// methods.
			JsonNode json = JSON.createObjectNode();
			if (method.equals("POST")) {
				// Accepts "application/json" alone or with "; charset=utf-8" in any case;
				// "application/json; charset=latin1" gets 415.
				if (!single(request, "Content-Type").toLowerCase(Locale.ROOT)
					.matches("application/json(?:\\s*;\\s*charset=utf-8)?")) {
					throw new SharedPrintAgent.Problem(415, "CONTENT_TYPE",
						"Send application/json print documents.");
				}
				// One extra byte reveals bodies over the limit.
				body = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
				if (body.length > MAX_BODY) {
					throw new SharedPrintAgent.Problem(413, "BODY_LIMIT", "This print document is too large.");
				}
				// The envelope parser applies only to the two request endpoints.
				json = (path.equals("/v1/requests") || path.equals("/v2/requests") ? ENVELOPE_JSON : JSON)
					.readTree(body);
				// Rejects arrays and scalars at the top level.
				if (json == null || !json.isObject()) {
					throw new SharedPrintAgent.Problem(400, "INVALID_JSON", "Send a JSON object.");
				}
			} else body = new byte[0];
			// Replies from both request protocols carry an empty nonce in their proof.
			if (path.equals("/v1/requests") && method.equals("POST")) {
				send(exchange, 200, LocalPrintProtocol.handle(agent, json, origin), "");
				return;
			}
			if (path.equals("/v2/requests") && method.equals("POST") && agent.registry() != null) {
				send(exchange, 200, RegistryPrintProtocol.handle(agent, json), "");
				return;
			}
			if (path.equals("/v2/requests")) {
				throw new SharedPrintAgent.Problem(404, "ROUTE_MISSING",
					"Registered-printer routing is not active.");
			}
			// With a registry active, /v1/info is the only older route still served.
			if (agent.registry() != null && !path.equals("/v1/info")) {
				throw new SharedPrintAgent.Problem(404, "ROUTE_MISSING",
					"Use the encrypted Print Station endpoint.");
			}
			// Ids must be 36 chars of lowercase hex and dashes.
			boolean legacyRoute = path.equals("/v1/pairings") ||
				path.matches("/v1/pairings/[a-f0-9-]{36}") ||
				path.equals("/v1/capabilities") || path.equals("/v1/jobs") ||
				path.matches("/v1/jobs/[a-f0-9-]{36}(?:/cancel)?");
			if (legacyRoute && !agent.legacyBridge()) {
				throw new SharedPrintAgent.Problem(404, "ROUTE_MISSING",
					"Use the encrypted Print Station request endpoint.");
			}
			Object result;
			int status = 200;
			// Info and the two pairing routes run without header authentication.
			if (path.equals("/v1/info") && method.equals("GET")) result = agent.info();
			else if (path.equals("/v1/pairings") && method.equals("POST")) {
				result = agent.pair(json, origin); status = 202;
			} else if (path.matches("/v1/pairings/[a-f0-9-]{36}") && method.equals("POST")) {
				SharedPrintDocument.only(json, "token");
				result = agent.pairingStatus(path.substring("/v1/pairings/".length()),
					SharedPrintDocument.text(json, "token", 80, true), origin);
			} else {
				// The proof covers origin, method, path and the raw body bytes. The returned
				// client id scopes submit and status to that caller, and the response proof is
				// bound to this nonce.
				String client = agent.authenticate(origin, method, path, single(request, "X-SB-Client"),
					single(request, "X-SB-Time"), nonce = single(request, "X-SB-Nonce"),
					single(request, "X-SB-Proof"), body);
				if (path.equals("/v1/capabilities") && method.equals("GET")) result = agent.capabilities();
				else if (path.equals("/v1/jobs") && method.equals("POST")) {
					result = agent.submit(client, json, body); status = 202;
				} else if (path.matches("/v1/jobs/[a-f0-9-]{36}") && method.equals("GET")) {
					result = agent.status(client, path.substring("/v1/jobs/".length()), false);
				} else if (path.matches("/v1/jobs/[a-f0-9-]{36}/cancel") && method.equals("POST")) {
					SharedPrintDocument.only(json);
					// Strips the prefix and "/cancel" to leave the 36-char id; true selects
					// cancellation.
					result = agent.status(client, path.substring("/v1/jobs/".length(),
						path.length() - "/cancel".length()), true);
				} else throw new SharedPrintAgent.Problem(404, "ROUTE_MISSING",
					"This print operation is not supported.");
			}
			send(exchange, status, result, nonce);
		} catch (SharedPrintAgent.Problem problem) {
			// Problem supplies its own status and code; parse failures map to 400, and other I/O
			// or runtime errors to a generic 503. The exchange is closed in every case.
			send(exchange, problem.status, Json.MAPPER.createObjectNode()
				.put("code", problem.code).put("message", problem.getMessage()), nonce);
		} catch (JsonProcessingException exception) {
			send(exchange, 400, Json.MAPPER.createObjectNode().put("code", "INVALID_JSON")
				.put("message", "The print request contains invalid or oversized JSON fields."), nonce);
		} catch (IOException | RuntimeException exception) {
			send(exchange, 503, Json.MAPPER.createObjectNode().put("code", "LOCAL_ERROR")
				.put("message", "The print station could not complete this request. Check its Shared "
					+ "printing screen."), nonce);
		} finally { exchange.close(); }
	}

	/**
	 * Maps a fixed set of paths to files bundled under /shared-printing/ and returns false for any
	 * other path so handle continues routing. A present Origin must equal this server's address. A
	 * missing bundled file raises FileNotFoundException, which handle turns into 503.
	 */
	private boolean resource(HttpExchange exchange, String path) throws IOException {
		String file = switch (path) {
			case "/connect", "/connect/" -> "connect.html";
			case "/shared-print-client.js" -> "shared-print-client.js";
			case "/connect.js" -> "connect.js";
			default -> null;
		};
		if (file == null) return false;
		String origin = exchange.getRequestHeaders().getFirst("Origin");
		if (origin != null && !origin.equals(address)) {
			throw new SharedPrintAgent.Problem(403, "LOCAL_PAGE", "Open the connection page on this computer.");
		}
		try (InputStream stream = SharedPrintServer.class.getResourceAsStream(
			"/shared-printing/" + file)) {
			if (stream == null) throw new FileNotFoundException(file);
			byte[] bytes = stream.readAllBytes();
			Headers response = exchange.getResponseHeaders();
			response.set("Content-Type", file.endsWith("html") ? "text/html; charset=utf-8"
				: "text/javascript; charset=utf-8");
			// The policy limits scripts, connections and images to this origin and blocks framing,
			// base and form targets.
			response.set("Content-Security-Policy", "default-src 'none'; script-src 'self'; "
				+ "style-src 'unsafe-inline'; connect-src 'self'; img-src 'self'; "
				+ "frame-ancestors 'none'; base-uri 'none'; form-action 'none'");
			response.set("X-Content-Type-Options", "nosniff");
			response.set("Cache-Control", "no-store");
			response.set("Referrer-Policy", "no-referrer");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			return true;
		}
	}

	private void send(HttpExchange exchange, int status, Object body, String nonce) throws IOException {
		// The proof is computed over these exact serialized bytes, so the body written below must
		// be identical.
		byte[] bytes = Json.MAPPER.writeValueAsBytes(body);
		Headers response = exchange.getResponseHeaders();
		response.set("Content-Type", "application/json; charset=utf-8");
		response.set("Cache-Control", "no-store");
		response.set("X-Content-Type-Options", "nosniff");
		response.set("X-SB-Epoch", agent.info().path("epoch").asText());
		response.set("X-SB-Station-Proof", agent.responseProof(bytes, nonce));
		// All headers are set first because they are fixed once sendResponseHeaders runs.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/**
	 * Returns "" when the header is absent. Two values, or one over 1024 chars, give 400
	 * INVALID_HEADER, so a repeated Origin cannot pick which copy is checked.
	 */
	static String single(Headers headers, String name) throws SharedPrintAgent.Problem {
		List<String> values = headers.get(name);
		if (values == null) return "";
		if (values.size() != 1 || values.get(0).length() > 1024) {
			throw new SharedPrintAgent.Problem(400, "INVALID_HEADER", "Invalid print request header.");
		}
		return values.get(0);
	}

	@Override
	public void close() {
		// The server is null when start never bound a port; stop(0) does not wait for exchanges in
		// progress.
		if (server != null) server.stop(0);
		executor.shutdownNow();
	}
}
