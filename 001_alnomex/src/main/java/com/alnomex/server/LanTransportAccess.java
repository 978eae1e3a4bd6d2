/*
 * Screens requests that reach the loopback API server from the network. Host-control paths are
 * refused with 404, the workstation connection-request routes go to request, the pair path is
 * handled inline, and any other path returns null. Pairing and connection requests pass the same
 * gate before their identities and secret reach the LanAccessRegistry: POST only, no query or
 * fragment, a JSON content type, and a body of at most 4096 bytes read by a strict mapper. require
 * reads the terminal header on later calls and hands its identity and credential to the same
 * registry. Raw bodies, secrets and issued credentials held in arrays are zeroed in finally
 * blocks.
 */
package com.alnomex.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.UUID;

/** Handles the public workstation pairing and connection-request routes. */
final class LanTransportAccess implements LoopbackApiServer.TransportAccess {
  static final String PAIR_PATH = "/marketplace/v1/server/workstations/pair";
  static final String REQUEST_PATH = "/marketplace/v1/server/workstations/requests";
  /**
   * The header value takes the form "<terminal uuid>:<credential>", as split apart in require.
   */
  static final String TERMINAL_HEADER = "X-AlnoMex-Terminal";

  private final LanAccessRegistry registry;
  /**
   * A body with a repeated key, such as {"code":"a","code":"b"}, or with anything after the first
   * JSON value raises JsonProcessingException, and the handlers turn that into a 400.
   */
  private final ObjectMapper json = new ObjectMapper(JsonFactory.builder()
      .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
      .build())
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  LanTransportAccess(LanAccessRegistry registry) {
    this.registry = registry;
  }

  @Override
  public OperationalApi.Reply intercept(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getRawPath();
    // This prefix test runs before any other routing, so every path under the control prefix gets
    // a 404 here.
    if (path.startsWith("/marketplace/v1/server/control")) {
      throw new ApiFailure(HttpURLConnection.HTTP_NOT_FOUND,
          "Host administration is available only on the host computer.");
    }
    // The base path or a slash-prefixed child matches, but a path such as ".../requestsX" does
    // not; it falls through to the pair test and returns null.
    if (path.equals(REQUEST_PATH) || path.startsWith(REQUEST_PATH + "/")) {
      return request(exchange, path);
    }
    if (!PAIR_PATH.equals(path)) {
      return null;
    }
    if (!"POST".equals(exchange.getRequestMethod())) {
      throw new ApiFailure(HttpURLConnection.HTTP_BAD_METHOD, "Use POST to pair a workstation.");
    }
    if (exchange.getRequestURI().getRawQuery() != null || exchange.getRequestURI().getRawFragment() != null) {
      throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST, "Pairing accepts no query or fragment.");
    }
    String mediaType = exchange.getRequestHeaders().getFirst("Content-Type");
    // Only the text before the first semicolon is compared, ignoring case. "Application/JSON;
    // charset=utf-8" passes, while a missing header or "text/plain" gets a 415.
    if (mediaType == null || !mediaType.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) {
      throw new ApiFailure(HttpURLConnection.HTTP_UNSUPPORTED_TYPE, "Use a JSON pairing request.");
    }
    // Reading one byte past the limit shows an oversize body without reading all of it. A
    // 4096-byte body passes, and anything longer yields 4097 bytes and a 413.
    byte[] bytes = exchange.getRequestBody().readNBytes(4097);
    try {
      if (bytes.length > 4096) {
        throw new ApiFailure(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "The pairing request is too large.");
      }
      JsonNode body = json.readTree(bytes);
      // The object must hold exactly these three keys, all strings, so an extra key, a missing key
      // or a numeric code is rejected.
      if (!(body instanceof ObjectNode object)
          || object.size() != 3
          || !object.has("offer_id")
          || !object.has("code")
          || !object.has("terminal_id")
          || !object.path("offer_id").isTextual()
          || !object.path("terminal_id").isTextual()
          || !object.path("code").isTextual()) {
        throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST, "Review the pairing request.");
      }
      // The code is copied into a char array and its node removed, so the copy can be zeroed on
      // every exit below.
      char[] code = object.path("code").asText().toCharArray();
      object.remove("code");
      UUID offer;
      UUID terminal;
      try {
        offer = UUID.fromString(object.path("offer_id").asText());
        terminal = UUID.fromString(object.path("terminal_id").asText());
      } catch (IllegalArgumentException invalid) {
        // This exit never reaches the registry, so the code copy is cleared here before throwing.
        Arrays.fill(code, '\0');
        throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST, "Review the pairing identities.");
      }
      // The credential text is copied into the reply before the finally block zeroes the array and
      // the admission is closed.
      try (LanAccessRegistry.Admission admission = registry.pair(offer, code, terminal)) {
        char[] credential = admission.credential();
        try {
          LanAccessRegistry.State state = registry.state();
          var data = json.createObjectNode()
              .put("server_id", state.serverId().toString())
              .put("store_id", state.storeId())
              .put("terminal_id", terminal.toString())
              .put("terminal_credential", new String(credential));
          return new OperationalApi.Reply(
              HttpURLConnection.HTTP_OK,
              (ObjectNode) json.createObjectNode().put("status", "success").put("code", 200).set("data", data),
              false);
        } finally {
          Arrays.fill(credential, '\0');
        }
      }
    } catch (JsonProcessingException invalid) {
      // Malformed JSON, duplicate keys and trailing tokens all end here as a 400.
      throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST, "The pairing JSON is invalid.");
    } finally {
      // This runs on every exit, including the 413 and 400 paths, so the raw request bytes are
      // always cleared.
      Arrays.fill(bytes, (byte) 0);
    }
  }

  /**
   * Serves four POST actions: create at the base path, then status, cancel and claim. Create needs
   * exactly four keys (request_id, request_secret, terminal_id, workstation_name) and the others
   * exactly two. Each reply carries the server's binding and the request's current state.
   */
  private OperationalApi.Reply request(HttpExchange exchange, String path) throws Exception {
    boolean create = path.equals(REQUEST_PATH);
    if (!create
        && !path.equals(REQUEST_PATH + "/status")
        && !path.equals(REQUEST_PATH + "/cancel")
        && !path.equals(REQUEST_PATH + "/claim")) {
      throw new ApiFailure(HttpURLConnection.HTTP_NOT_FOUND, "This connection action is unavailable.");
    }
    if (!"POST".equals(exchange.getRequestMethod())) {
      throw new ApiFailure(HttpURLConnection.HTTP_BAD_METHOD, "Use POST for this connection action.");
    }
    if (exchange.getRequestURI().getRawQuery() != null || exchange.getRequestURI().getRawFragment() != null) {
      throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST,
          "Connection requests accept no query or fragment.");
    }
    String mediaType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (mediaType == null || !mediaType.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) {
      throw new ApiFailure(HttpURLConnection.HTTP_UNSUPPORTED_TYPE, "Use a JSON connection request.");
    }
    byte[] bytes = exchange.getRequestBody().readNBytes(4097);
    char[] secret = null;
    try {
      if (bytes.length > 4096) {
        throw new ApiFailure(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "The connection request is too large.");
      }
      JsonNode parsed = json.readTree(bytes);
      // path() returns a non-textual node for a missing key, so with size 2 the body must hold
      // exactly request_id and request_secret. Create's two other keys are checked further down.
      if (!(parsed instanceof ObjectNode body)
          || body.size() != (create ? 4 : 2)
          || !body.path("request_id").isTextual()
          || !body.path("request_secret").isTextual()) {
        throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST,
            "Review the connection request.");
      }
      secret = body.path("request_secret").asText().toCharArray();
      body.remove("request_secret");
      // uuid accepts only the canonical lowercase form.
      UUID requestId = uuid(body.path("request_id").asText());
      char[] credential = null;
      try {
        LanAccessRegistry.Request current;
        if (create) {
          if (!body.path("terminal_id").isTextual() || !body.path("workstation_name").isTextual()) {
            throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST,
                "Enter a workstation name and identity.");
          }
          current = registry.request(
              requestId,
              uuid(body.path("terminal_id").asText()),
              body.path("workstation_name").asText(),
              secret);
        } else if (path.endsWith("/cancel")) {
          current = registry.cancel(requestId, secret);
        } else if (path.endsWith("/claim")) {
          // The status lookup gets a copy so the original secret remains for the claim.
          current = registry.requestStatus(requestId, secret.clone());
          // The state placed in the reply is the one read just before the claim.
          try (LanAccessRegistry.Admission admission = registry.claim(requestId, secret)) {
            credential = admission.credential();
          }
        } else {
          current = registry.requestStatus(requestId, secret);
        }
        // Every action's reply includes the binding's origin and certificate SHA-256, along with
        // the request fields.
        LanAccessRegistry.State state = registry.state();
        LanAccessRegistry.Binding binding = state.binding();
        var data = json.createObjectNode()
            .put("server_id", state.serverId().toString())
            .put("store_id", state.storeId())
            .put("api_base_url", binding.origin())
            .put("certificate_sha256", binding.certificateSha256())
            .put("request_id", current.id().toString())
            .put("terminal_id", current.terminalId().toString())
            .put("workstation_name", current.workstationName())
            .put("expires_at", current.expiresAt())
            .put("state", current.status());
        // Only the claim branch sets credential, so only claim replies carry terminal_credential.
        if (credential != null) {
          data.put("terminal_credential", new String(credential));
        }
        return new OperationalApi.Reply(
            HttpURLConnection.HTTP_OK,
            (ObjectNode) json.createObjectNode().put("status", "success").put("code", 200).set("data", data),
            false);
      } finally {
        if (credential != null) {
          Arrays.fill(credential, '\0');
        }
      }
    } catch (JsonProcessingException invalid) {
      throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST,
          "The connection request JSON is invalid.");
    } finally {
      // If parsing fails before the secret is copied, secret is still null, which is why it is
      // checked before clearing.
      Arrays.fill(bytes, (byte) 0);
      if (secret != null) {
        Arrays.fill(secret, '\0');
      }
    }
  }

  /**
   * UUID.fromString accepts non-canonical text such as "1-1-1-1-1" or uppercase hex, which prints
   * back differently. The round-trip comparison rejects such text with the same 400 as unparseable
   * input.
   */
  private static UUID uuid(String value) throws ApiFailure {
    try {
      UUID parsed = UUID.fromString(value);
      if (!parsed.toString().equals(value)) {
        throw new IllegalArgumentException();
      }
      return parsed;
    } catch (IllegalArgumentException invalid) {
      throw new ApiFailure(HttpURLConnection.HTTP_BAD_REQUEST,
          "Review the connection identities.");
    }
  }

  /**
   * The header must appear exactly once, be at most 90 characters long and read "<uuid>:<43 chars
   * of [A-Za-z0-9_-]>". 43 is the length of an unpadded URL-safe Base64 encoding of 32 bytes.
   */
  @Override
  public void require(HttpExchange exchange) throws Exception {
    var headers = exchange.getRequestHeaders().get(TERMINAL_HEADER);
    if (headers == null || headers.size() != 1 || headers.get(0).length() > 90) {
      throw new ApiFailure(HttpURLConnection.HTTP_UNAUTHORIZED,
          "Pair this workstation in Network Center before signing in.");
    }
    // The limit of -1 keeps trailing empty fields, so "id:" splits into two fields and fails the
    // pattern, and "a:b:c" gives three fields and is rejected.
    String[] fields = headers.get(0).split(":", -1);
    if (fields.length != 2 || !fields[1].matches("[A-Za-z0-9_-]{43}")) {
      throw new ApiFailure(HttpURLConnection.HTTP_UNAUTHORIZED, "The workstation credential is invalid.");
    }
    UUID terminal;
    try {
      terminal = UUID.fromString(fields[0]);
    } catch (IllegalArgumentException invalid) {
      throw new ApiFailure(HttpURLConnection.HTTP_UNAUTHORIZED, "The workstation identity is invalid.");
    }
    registry.require(terminal, fields[1].toCharArray());
  }
}
