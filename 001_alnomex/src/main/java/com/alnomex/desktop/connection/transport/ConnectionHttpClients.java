/*
 * Builds java.net.http clients for a ConnectionTarget. Every client gets a 10-second connect
 * timeout, never follows redirects, and asks for HTTPS host-name checking. For LOCAL targets it
 * replaces the default trust with a TLS context whose only trust manager, PinnedPeer, accepts a
 * server only when the SHA-256 of its leaf certificate equals the target's hex fingerprint, and it
 * connects without any proxy.
 */
package com.alnomex.desktop.connection.transport;

import com.alnomex.desktop.connection.config.ConnectionTarget;

import java.net.http.HttpClient;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** HTTP clients configured for a connection target; local servers are pinned by certificate fingerprint. */
public final class ConnectionHttpClients {
  private ConnectionHttpClients() {}

  public static HttpClient forTarget(ConnectionTarget target) throws GeneralSecurityException {
    Objects.requireNonNull(target);
    var builder =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER);
    var parameters = new SSLParameters();
    parameters.setEndpointIdentificationAlgorithm("HTTPS");
    builder.sslParameters(parameters);

    if (target.kind() == ConnectionTarget.ServerKind.LOCAL) {
      var context = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered, and a null SecureRandom lets the
      // provider pick its default source.
      context.init(null, new TrustManager[] {new PinnedPeer(target.certificateSha256())}, null);
      builder.sslContext(context).proxy(HttpClient.Builder.NO_PROXY);
    }
    return builder.build();
  }

  private static final class PinnedPeer implements X509TrustManager {
    private final byte[] fingerprint;

    private PinnedPeer(String fingerprint) {
      // parseHex throws IllegalArgumentException for odd-length or non-hex input, so a malformed
      // fingerprint fails inside forTarget rather than at handshake time.
      this.fingerprint = HexFormat.of().parseHex(fingerprint);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // An empty chain or a blank auth type is rejected before any hashing is attempted.
      if (chain == null || chain.length == 0 || chain[0] == null || authType == null
          || authType.isBlank()) {
        throw new CertificateException("The server did not provide a valid certificate.");
      }
      // Expired or not-yet-valid certificates fail here even when their fingerprint would match.
      chain[0].checkValidity();
      try {
        // Only the leaf certificate is hashed, over its DER encoding; intermediate certificates in
        // the chain play no part in the decision.
        var actual = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
        // isEqual also fails on a length mismatch, so a fingerprint that is not 32 bytes can never
        // match.
        if (!MessageDigest.isEqual(fingerprint, actual)) {
          throw new CertificateException("The peer certificate does not match the confirmed server.");
        }
      } catch (NoSuchAlgorithmException unavailable) {
        throw new CertificateException("Peer fingerprint verification is unavailable.");
      }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // This trust manager is only used for server authentication, so every client-certificate
      // check is refused.
      throw new CertificateException("This trust configuration accepts server certificates only.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
