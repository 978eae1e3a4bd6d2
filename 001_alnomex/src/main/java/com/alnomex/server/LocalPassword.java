/*
 * Hashes and checks local passwords with PBKDF2-HMAC-SHA256. create validates the password, draws
 * a 24-byte random salt and returns salt and 256-bit hash as Base64 together with the iteration
 * count. matches decodes a stored verifier, derives again with its salt and count, and compares
 * the two hashes. Both go through derive, which clears the key spec's copy of the password, and
 * both wipe the derived hash bytes afterwards.
 */
package com.alnomex.server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Password verifier using the Java standard PBKDF2WithHmacSHA256 algorithm. */
public final class LocalPassword {
    /**
     * Used for every new verifier and also as the lowest count that matches accepts.
     */
    public static final int ITERATIONS = 600_000;

    public record Verifier(String salt, String hash, int iterations) {
        /**
         * Overridden so that logging a verifier never prints its salt or hash.
         */
        @Override public String toString() { return "LocalPassword.Verifier[protected]"; }
    }

    public static Verifier create(char[] password) throws Exception {
        requireValid(password);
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
        // A null or short password simply does not match here, whereas create throws for the same
        // input.
        if (password == null || password.length < 4) return false;
        // A count below 600,000 or above 2,000,000 is treated as a damaged record. The upper bound
        // limits how long one check can take.
        if (verifier.iterations() < ITERATIONS || verifier.iterations() > 2_000_000) {
            throw new IllegalArgumentException("The saved local password needs recovery.");
        }
        byte[] salt = Base64.getDecoder().decode(verifier.salt());
        byte[] expected = Base64.getDecoder().decode(verifier.hash());
        // These lengths are the ones create always produces: a 24-byte salt and a 32-byte, 256-bit
        // hash.
        if (salt.length != 24 || expected.length != 32) throw new IllegalArgumentException("The saved local password needs recovery.");
        byte[] actual = derive(password, salt, verifier.iterations());
        // MessageDigest.isEqual does not stop at the first differing byte.
        try { return MessageDigest.isEqual(expected, actual); }
        finally {
            Arrays.fill(actual, (byte) 0);
            Arrays.fill(expected, (byte) 0);
        }
    }

    static void requireValid(char[] password) {
        if (password == null || password.length < 4) {
            throw new IllegalArgumentException("Enter your AlnoMex account password with at least 4 characters.");
        }
    }

    private static byte[] derive(char[] password, byte[] salt, int iterations) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private LocalPassword() {}
}
