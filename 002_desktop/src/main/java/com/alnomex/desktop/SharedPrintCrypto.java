/*
 * Supplies the crypto helpers behind signed print requests. It generates, parses and exports two
 * kinds of key: P-256 keys for signing and RSA keys for encryption. Keys arrive as base64url X.509
 * or PKCS#8 bytes, and can leave as JWKs or as thumbprints. The parsers reject anything other than
 * P-256, or RSA of at least 2048 bits. request() reduces a call to a newline-joined transcript
 * with the body replaced by its SHA-256 hash, which sign() and verify() cover with raw-format
 * ECDSA. All methods are static and keep no state.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.alnomex.desktop.shared.json.Json;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;

final class SharedPrintCrypto {
  private SharedPrintCrypto() {}

  /**
   * Uses the URL-safe alphabet without '=' padding, so 32 bytes become 43 characters; decode
   * accepts this form and throws IllegalArgumentException on characters outside it.
   */
  static String encode(byte[] value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  static byte[] decode(String value) {
    return Base64.getUrlDecoder().decode(value);
  }

  /**
   * Returns the given number of random bytes as base64url text; for example, 16 bytes give 22
   * characters.
   */
  static String random(int bytes) {
    byte[] value = new byte[bytes];
    new SecureRandom().nextBytes(value);
    return encode(value);
  }

  /**
   * The SHA-256 digest is always 32 bytes, so the result is always 43 characters. Every Java
   * platform must provide SHA-256, so its checked exception is wrapped instead of declared.
   */
  static String hash(byte[] value) {
    try {
      return encode(MessageDigest.getInstance("SHA-256").digest(value));
    } catch (GeneralSecurityException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Makes a fresh P-256 pair, the curve that publicKey, signingJwk and the 64-byte check in verify
   * expect.
   */
  static KeyPair keys() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  static KeyPair encryptionKeys() throws GeneralSecurityException {
    var generator = KeyPairGenerator.getInstance("RSA");
    // 2048 bits is also the smallest modulus that the two RSA parsers below accept.
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  static PublicKey publicKey(String value) throws GeneralSecurityException {
    var key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decode(value)));
    // The field-size test only filters. The full comparison against the named secp256r1 parameters
    // then rejects any other 256-bit curve, since a matching size alone does not pin the curve.
    if (key instanceof ECPublicKey ec && ec.getParams().getCurve().getField().getFieldSize() == 256) {
      var parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec("secp256r1"));
      ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class);
      ECParameterSpec actual = ec.getParams();
      if (actual.getCurve().equals(expected.getCurve())
          && actual.getGenerator().equals(expected.getGenerator())
          && actual.getOrder().equals(expected.getOrder())
          && actual.getCofactor() == expected.getCofactor()) return key;
    }
    throw new InvalidKeyException("Use a P-256 client key.");
  }

  static PrivateKey privateKey(String value) throws GeneralSecurityException {
    // Decodes base64url PKCS#8 bytes into an EC private key.
    return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(decode(value)));
  }

  static PublicKey encryptionPublicKey(String value) throws GeneralSecurityException {
    var key = KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(decode(value)));
    // The modulus length sets the bar: a 1024-bit key is rejected, while 2048 or 4096 pass.
    if (key instanceof RSAPublicKey rsa && rsa.getModulus().bitLength() >= 2048) return key;
    throw new InvalidKeyException("Use an RSA-2048 or stronger station key.");
  }

  static PrivateKey encryptionPrivateKey(String value) throws GeneralSecurityException {
    var key = KeyFactory.getInstance("RSA")
        .generatePrivate(new PKCS8EncodedKeySpec(decode(value)));
    // Same 2048-bit floor as the public key, so a station cannot load a weaker private half.
    if (key instanceof RSAPrivateKey rsa && rsa.getModulus().bitLength() >= 2048) return key;
    throw new InvalidKeyException("Use an RSA-2048 or stronger station key.");
  }

  /**
   * Exports a P-256 public key as a JWK tagged with a fixed key id, ES256 and signature use; any
   * other key type is rejected before building.
   */
  static ObjectNode signingJwk(PublicKey value) {
    if (!(value instanceof ECPublicKey key)) {
      throw new IllegalArgumentException("Use a P-256 station key.");
    }
    try {
      var jwk = new ECKey.Builder(com.nimbusds.jose.jwk.Curve.P_256, key)
          .keyID("station-sign-1")
          .algorithm(JWSAlgorithm.ES256)
          .keyUse(KeyUse.SIGNATURE)
          .build();
      // Round-trips through the Nimbus JSON text, so the caller gets a Jackson node holding kty,
      // crv, x and y alongside kid, alg and use. Any build or parse failure becomes
      // IllegalArgumentException.
      return (ObjectNode) Json.MAPPER.readTree(jwk.toJSONString());
    } catch (Exception exception) {
      throw new IllegalArgumentException("The station signing key is invalid.", exception);
    }
  }

  /**
   * RSA counterpart of signingJwk, tagged for RSA-OAEP-256 encryption with its own fixed key id.
   */
  static ObjectNode encryptionJwk(PublicKey value) {
    if (!(value instanceof RSAPublicKey key)) {
      throw new IllegalArgumentException("Use an RSA station key.");
    }
    try {
      var jwk = new RSAKey.Builder(key)
          .keyID("station-enc-1")
          .algorithm(JWEAlgorithm.RSA_OAEP_256)
          .keyUse(KeyUse.ENCRYPTION)
          .build();
      return (ObjectNode) Json.MAPPER.readTree(jwk.toJSONString());
    } catch (Exception exception) {
      throw new IllegalArgumentException("The station encryption key is invalid.", exception);
    }
  }

  static PublicKey publicKey(JsonNode value) throws GeneralSecurityException {
    try {
      var jwk = JWK.parse(value.toString());
      // Only an EC JWK on P-256 with no private part passes. An RSA JWK, another curve, or one
      // carrying d falls through to the plain rejection below; malformed JSON is rethrown with its
      // cause.
      if (jwk instanceof ECKey ec
          && com.nimbusds.jose.jwk.Curve.P_256.equals(ec.getCurve())
          && !ec.isPrivate()) return ec.toECPublicKey();
    } catch (ParseException | JOSEException | IllegalArgumentException exception) {
      throw new InvalidKeyException("Use a public P-256 client key.", exception);
    }
    throw new InvalidKeyException("Use a public P-256 client key.");
  }

  static String thumbprint(JsonNode value) throws GeneralSecurityException {
    try {
      var jwk = JWK.parse(value.toString());
      // Applies the same acceptance rule as publicKey(JsonNode), then returns the Nimbus SHA-256
      // JWK thumbprint as base64url text.
      if (jwk instanceof ECKey ec
          && com.nimbusds.jose.jwk.Curve.P_256.equals(ec.getCurve())
          && !ec.isPrivate()) return jwk.computeThumbprint().toString();
    } catch (ParseException | JOSEException | IllegalArgumentException exception) {
      throw new InvalidKeyException("Use a public P-256 client key.", exception);
    }
    throw new InvalidKeyException("Use a public P-256 client key.");
  }

  static String thumbprint(PublicKey value) {
    try {
      // EC keys are always built as P-256 here. Keys that are neither EC nor RSA throw
      // IllegalArgumentException straight out, since the catch only handles JOSEException.
      if (value instanceof ECPublicKey ec) {
        return new ECKey.Builder(com.nimbusds.jose.jwk.Curve.P_256, ec)
            .build().computeThumbprint().toString();
      }
      if (value instanceof RSAPublicKey rsa) {
        return new RSAKey.Builder(rsa).build().computeThumbprint().toString();
      }
      throw new IllegalArgumentException("Unsupported station key.");
    } catch (JOSEException exception) {
      throw new IllegalArgumentException("The station key is invalid.", exception);
    }
  }

  static String stationFingerprint(String stationId, PublicKey signing, PublicKey encryption) {
    // The transcript is "SB-STATION-1", the station id, the signing thumbprint and the encryption
    // thumbprint, one per line. Changing any one of them changes the resulting hash.
    String transcript = String.join("\n", "SB-STATION-1", stationId,
        thumbprint(signing), thumbprint(encryption));
    return hash(transcript.getBytes(StandardCharsets.UTF_8));
  }

  static String sign(PrivateKey key, String message) throws GeneralSecurityException {
    // The P1363 format gives the raw 32-byte r followed by the 32-byte s, so a P-256 signature is
    // always 64 bytes instead of variable-length DER.
    var signature = Signature.getInstance("SHA256withECDSAinP1363Format");
    signature.initSign(key);
    signature.update(message.getBytes(StandardCharsets.UTF_8));
    return encode(signature.sign());
  }

  static boolean verify(PublicKey key, String message, String proof) {
    try {
      var bytes = decode(proof);
      // No other length can be a P-256 signature in this format, so it fails before a verifier is
      // built.
      if (bytes.length != 64) return false;
      var signature = Signature.getInstance("SHA256withECDSAinP1363Format");
      signature.initVerify(key);
      signature.update(message.getBytes(StandardCharsets.UTF_8));
      return signature.verify(bytes);
    } catch (GeneralSecurityException | IllegalArgumentException exception) {
      return false;
    }
  }

  static String request(
      String station, String epoch, String client, String method, String path,
      String time, String nonce, byte[] body) {
    // Fields are joined in this fixed order under the "SB-PRINT-1" label, with the body reduced to
    // its 43-character hash. An empty body still contributes the hash of zero bytes.
    return String.join("\n", "SB-PRINT-1", station, epoch, client, method, path,
        time, nonce, hash(body));
  }
}
