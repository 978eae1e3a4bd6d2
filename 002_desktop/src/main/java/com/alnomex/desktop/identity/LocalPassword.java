/*
 * Creates and checks local password verifiers with PBKDF2-HMAC-SHA256. create salts a new password
 * with 24 random bytes and ITERATIONS rounds. matches re-derives the hash from the stored salt and
 * count, then compares it with MessageDigest.isEqual. Both methods zero the derived bytes before
 * returning, and derive clears the key spec's copy of the password.
 */
package com.alnomex.desktop.identity;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class LocalPassword {
    public static final int ITERATIONS = 600_000;

    public record Verifier(String salt, String hash, int iterations) {
        /**
         * Overridden so that printing or logging a verifier never shows its salt or hash.
         */
        @Override
        public String toString() {
            return "LocalPassword.Verifier[protected]";
        }
    }

    private LocalPassword() {
    }

    public static Verifier create(char[] password) throws Exception {
        if (password == null || password.length < 12 || password.length > 128) {
            throw new IllegalArgumentException("Use a local password between 12 and 128 characters.");
        }
        byte[] salt = new byte[24];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(password, salt, ITERATIONS);
        try {
            return new Verifier(Base64.getEncoder().encodeToString(salt),
                    Base64.getEncoder().encodeToString(hash), ITERATIONS);
        } finally {
            Arrays.fill(hash, (byte) 0);
        }
    }

    public static boolean matches(char[] password, Verifier verifier) throws Exception {
        // A null or over-long attempt returns false instead of throwing, so callers treat it as a
        // wrong password; unlike create, there is no 12-character minimum here.
        if (password == null || password.length > 128) {
            return false;
        }
        // A stored count outside ITERATIONS..2,000,000 is treated as corrupt and throws; it is not
        // reported as a mismatch.
        if (verifier.iterations() < ITERATIONS || verifier.iterations() > 2_000_000) {
            throw new IllegalArgumentException("The saved local password needs recovery.");
        }
        byte[] salt = Base64.getDecoder().decode(verifier.salt());
        byte[] expected = Base64.getDecoder().decode(verifier.hash());
        // 24 bytes is the salt size create writes, and 32 bytes is the 256-bit key length derive
        // requests.
        if (salt.length != 24 || expected.length != 32) {
            throw new IllegalArgumentException("The saved local password needs recovery.");
        }
        byte[] actual = derive(password, salt, verifier.iterations());
        try {
            return MessageDigest.isEqual(expected, actual);
        } finally {
            Arrays.fill(actual, (byte) 0);
            Arrays.fill(expected, (byte) 0);
        }
    }

    private static byte[] derive(char[] password, byte[] salt, int iterations) throws Exception {
        // The key length is given in bits: 256 bits gives the 32-byte hash that matches expects.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
