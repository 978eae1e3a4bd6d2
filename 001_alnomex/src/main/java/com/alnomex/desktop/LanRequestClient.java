/*
 * Drives a LAN connection request to a store server. request first records the server's
 * certificate fingerprint with a one-off TLS handshake, then makes a random request secret, posts
 * the request and wraps the checked reply in a Session. status, cancel and claim send that secret
 * with the stored request id to their action path, and every reply passes through parse, which
 * rejects any reply whose request id, terminal id, address or fingerprint differ from what the
 * session holds. The Session keeps the latest Request and its own copy of the secret until close
 * wipes it; after that, update and secret() throw.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

final class LanRequestClient
{
  private final LanHostControlClient http = new LanHostControlClient();

  /**
   * The address and name go through their checks before any network traffic, so bad input fails
   * early. While the fingerprint is fetched, a TLS failure maps to the certificate guidance and
   * any other I/O failure maps to the unreachable guidance.
   */
  LanPairing.Session request(URI address, String name, UUID terminal) throws Exception
  {
    address = LanPairing.address(address.toString());
    name = WorkstationName.validate(name);
    String pin;
    try
    {
      pin = firstPeer(address);
    }
    catch (final javax.net.ssl.SSLException untrusted)
    {
      throw new LanHostControlClient.Guidance(UiText.key("desktop.lanRequestClient.weCouldnTVerifyThisServerSSecureConnectionCheck"));
    }
    catch (final IOException unavailable)
    {
      throw unreachable();
    }
    // This target only carries the address and the captured pin for the first post. The target
    // kept in the session is rebuilt from the reply by target, which must match both.
    final ConnectionTarget transport = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, address, new UUID(0, 1), 1L,
      pin, "Store server");

    final UUID id = UUID.randomUUID();
    // 32 random bytes become a 43-character URL-safe Base64 secret without padding, and the byte
    // array is zeroed once it is encoded.
    final byte[] random = new byte[32];
    new SecureRandom().nextBytes(random);
    final char[] secret;
    try
    {
      secret = Base64.getUrlEncoder().withoutPadding().encodeToString(random).toCharArray();
    }
    finally
    {
      Arrays.fill(random, (byte) 0);
    }
    final com.fasterxml.jackson.databind.node.ObjectNode body = body(id, secret)
      .put("terminal_id", terminal.toString())
      .put("workstation_name", name);
    try
    {
      com.fasterxml.jackson.databind.JsonNode data;
      try
      {
        data = http.connectionRequest(transport, "", body);
      }
      catch (final IOException uncertain)
      {
        // Client errors are final; transport failures and server errors get one retry.
        if (uncertain instanceof LanHostControlClient.Guidance guidance && guidance.status() != 0
            && guidance.status() < 500) throw uncertain;
        // The retry resends the same body, so the server sees the same request id and secret both
        // times.
        try
        {
          data = http.connectionRequest(transport, "", body);
        }
        catch (final IOException unavailable)
        {
          throw unreachable();
        }
      }
      final ConnectionTarget target = target(data, address, pin);
      final LanPairing.Request current = parse(data, id, terminal, target);
      // The session gets a clone because the finally block below wipes secret before the method
      // returns.
      return new Session(current, secret.clone());
    }
    finally
    {
      // Removing the field drops the JSON body's String copy of the secret from the object.
      body.remove("request_secret");
      Arrays.fill(secret, '\0');
    }
  }

  LanPairing.Request status(final LanPairing.Session opaque) throws Exception
  {
    final Session session = session(opaque);
    final LanPairing.Request before = session.current();
    try
    {
      final LanPairing.Request value = parse(send(session, "/status"), before.id(), before.terminalId(), before.target());
      session.update(value);
      return value;
    }
    catch (final LanHostControlClient.Guidance unavailable)
    {
      // 404 and 410 mean the server no longer has the request. The stored request is then kept
      // with its state set to EXPIRED, and the method returns it instead of failing.
      if (unavailable.status() == 404 || unavailable.status() == 410)
      {
        final LanPairing.Request value = new LanPairing.Request(before.id(), before.terminalId(), before.target(), before.name(),
          before.expiresAt(), LanPairing.State.EXPIRED);
        session.update(value);
        return value;
      }
      throw unavailable;
    }
  }

  void cancel(final LanPairing.Session opaque) throws Exception
  {
    final Session session = session(opaque);
    final LanPairing.Request before = session.current();
    try
    {
      // The reply is parsed like a status reply. A 404 or 410 is recorded as EXPIRED, the same as
      // in status.
      session.update(parse(send(session, "/cancel"), before.id(), before.terminalId(), before.target()));
    }
    catch (final LanHostControlClient.Guidance missing)
    {
      if (missing.status() != 404 && missing.status() != 410) throw missing;
      session.update(new LanPairing.Request(before.id(), before.terminalId(), before.target(), before.name(),
        before.expiresAt(), LanPairing.State.EXPIRED));
    }
  }

  char[] claim(final LanPairing.Session opaque) throws Exception
  {
    final Session session = session(opaque);
    final LanPairing.Request before = session.current();
    final com.fasterxml.jackson.databind.JsonNode data;
    try
    {
      data = send(session, "/claim");
    }
    catch (final LanHostControlClient.Guidance rejected)
    {
      // For 409, 401 or 404, a status call refreshes the session from the server. If that refresh
      // fails, its error is attached as suppressed, and the original rejection is still thrown.
      if (rejected.status() == 409 || rejected.status() == 401 || rejected.status() == 404)
      {
        try
        {
          status(session);
        }
        catch (final Exception unavailable)
        {
          rejected.addSuppressed(unavailable);
        }
      }
      throw rejected;
    }
    try
    {
      final LanPairing.Request current = parse(data, before.id(), before.terminalId(), before.target());
      // The claim succeeds only when the state is APPROVED and terminal_credential is exactly 43
      // URL-safe Base64 characters, the encoded length of 32 bytes.
      if (current.state() != LanPairing.State.APPROVED || !data.path("terminal_credential").isTextual()
          || !data.path("terminal_credential").asText().matches("[A-Za-z0-9_-]{43}"))
        throw invalid();
      session.update(current);
      return data.path("terminal_credential").asText().toCharArray();
    }
    finally
    {
      // This runs on success and on failure alike; the caller gets its own char array copy of the
      // credential.
      if (data instanceof final com.fasterxml.jackson.databind.node.ObjectNode object)
        object.remove("terminal_credential");
    }
  }

  private com.fasterxml.jackson.databind.JsonNode send(final Session session, final String action) throws Exception
  {
    // secret() returns a fresh clone, which is wiped after the call. It throws once the session is
    // closed, so no request goes out after close.
    final char[] secret = session.secret();
    final com.fasterxml.jackson.databind.node.ObjectNode body = body(session.current().id(), secret);
    try
    {
      return http.connectionRequest(session.current().target(), action, body);
    }
    finally
    {
      Arrays.fill(secret, '\0');
      body.remove("request_secret");
    }
  }

  private static com.fasterxml.jackson.databind.node.ObjectNode body(final UUID id, final char[] secret)
  {
    return com.alnomex.desktop.shared.json.Json.MAPPER.createObjectNode().put("request_id", id.toString())
      .put("request_secret", new String(secret));
  }

  private static Session session(final LanPairing.Session opaque) throws IOException
  {
    if (opaque instanceof final Session value) return value;
    throw invalid();
  }

  private static ConnectionTarget target(final com.fasterxml.jackson.databind.JsonNode data,
                                         final URI address, final String pin) throws IOException
  {
    try
    {
      // store_id must be an integer that fits in a long. Bad text makes URI.create or
      // UUID.fromString throw IllegalArgumentException, which the catch below turns into the
      // invalid guidance.
      if (!data.path("store_id").isIntegralNumber() || !data.path("store_id").canConvertToLong())
        throw invalid();
      final ConnectionTarget value = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL,
        URI.create(data.path("api_base_url").asText()), UUID.fromString(data.path("server_id").asText()),
        data.path("store_id").longValue(), data.path("certificate_sha256").asText(), "Store LAN server");
      // The reply's API base and fingerprint must equal the address that was entered and the pin
      // seen on the first connect.
      if (!value.apiBase().equals(address) || !value.certificateSha256().equals(pin))
        throw invalid();
      return value;
    }
    catch (final IllegalArgumentException bad)
    {
      throw invalid();
    }
  }

  private static LanPairing.Request parse(final com.fasterxml.jackson.databind.JsonNode data, final UUID id,
                                          final UUID terminal, final ConnectionTarget expected)
    throws IOException
  {
    try
    {
      // A reply is accepted only if its request id, terminal id and full target equal what was
      // expected and expires_at is an integer. expires_at is read as epoch milliseconds, and an
      // unknown state name makes valueOf throw IllegalArgumentException, which becomes invalid.
      if (!id.toString().equals(data.path("request_id").asText())
          || !terminal.toString().equals(data.path("terminal_id").asText())
          || !target(data, expected.apiBase(), expected.certificateSha256()).equals(expected)
          || !data.path("expires_at").isIntegralNumber() || !data.path("expires_at").canConvertToLong())
        throw invalid();
      return new LanPairing.Request(id, terminal, expected, data.path("workstation_name").asText(),
        java.time.Instant.ofEpochMilli(data.path("expires_at").longValue()),
        LanPairing.State.valueOf(data.path("state").asText()));
    }
    catch (final IllegalArgumentException bad)
    {
      throw invalid();
    }
  }

  private static IOException invalid()
  {
    return new LanHostControlClient.Guidance(UiText.key("desktop.lanRequestClient.weCouldnTVerifyTheConnectionRequestKeepTheCurrent"));
  }

  private static IOException unreachable()
  {
    return new LanHostControlClient.Guidance(UiText.key("desktop.lanRequestClient.weCouldnTReachThisServerCheckItsAddressAnd"));
  }

  // Connects once and returns the SHA-256 fingerprint of the certificate the server presents.
  private static String firstPeer(final URI address) throws Exception
  {
    // A one-element array lets the anonymous trust manager hand the fingerprint back to this
    // method.
    final String[] pin = new String[1];
    final javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
    context.init(null, new javax.net.ssl.TrustManager[]
    {
      new javax.net.ssl.X509TrustManager()
      {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String auth)
          throws java.security.cert.CertificateException
        {
          throw new java.security.cert.CertificateException("Server certificates only.");
        }
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String auth)
          throws java.security.cert.CertificateException
        {
          // Only the first certificate in the chain is examined. It must be within its validity
          // dates, and the hex SHA-256 of its DER encoding becomes the pin.
          if (chain == null || chain.length == 0 || chain[0] == null)
            throw new java.security.cert.CertificateException("Missing server certificate.");
          chain[0].checkValidity();
          try
          {
            pin[0] = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
              .digest(chain[0].getEncoded()));
          }
          catch (java.security.GeneralSecurityException invalid)
          {
            throw new java.security.cert.CertificateException("Invalid server certificate.", invalid);
          }
        }
      }
    }, null);
    try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket())
    {
      // A URI without a port gets 443. Both the connect and later reads time out after 10 seconds.
      socket.connect(new java.net.InetSocketAddress(address.getHost(), address.getPort() < 0 ? 443 : address.getPort()),
        10000);
      socket.setSoTimeout(10000);
      final javax.net.ssl.SSLParameters parameters = socket.getSSLParameters();
      // HTTPS endpoint identification also makes the handshake check that the certificate names
      // the host from the address.
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(parameters);
      socket.startHandshake();
      // The pin stays null if the handshake completes without checkServerTrusted storing a
      // fingerprint.
      if (pin[0] == null) throw invalid();
      return pin[0];
    }
  }

  /**
   * Every member that touches current, secret or closed is synchronized, so calls from different
   * threads see the latest Request. After close, the secret is zeroed and update and secret()
   * refuse.
   */
  private static final class Session implements LanPairing.Session
  {
    private LanPairing.Request current;
    private final char[] secret;
    private boolean closed;

    Session(final LanPairing.Request current, final char[] secret)
    {
      this.current = current;
      this.secret = secret;
    }

    @Override public synchronized LanPairing.Request current() { return current; }
    synchronized char[] secret() throws IOException
    {
      if (closed) throw new IOException("This connection request has ended.");
      return secret.clone();
    }
    synchronized void update(final LanPairing.Request value) throws IOException
    {
      if (closed) throw new IOException("This connection request has ended.");
      current = value;
    }
    @Override public synchronized void close()
    {
      closed = true;
      Arrays.fill(secret, '\0');
    }
    /**
     * The secret is left out so that logging a session cannot print it.
     */
    @Override public String toString() { return "ConnectionRequest[requester credential omitted]"; }
  }
}
