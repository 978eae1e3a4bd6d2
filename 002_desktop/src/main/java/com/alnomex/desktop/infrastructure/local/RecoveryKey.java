/*
 * Holds a 32-byte random key that is shown as, and parsed from, 43 characters of unpadded URL-safe
 * Base64. Temporary byte arrays are zeroed after use. After close the held bytes are wiped, and
 * reveal and copy throw IllegalStateException. toString never includes key material.
 */
package com.alnomex.desktop.infrastructure.local;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class RecoveryKey implements AutoCloseable {
  private byte[] key;

  private RecoveryKey(byte[] value) {
    // The array is cloned so the caller can wipe its own array without affecting this key.
    key = value.clone();
  }

  public static RecoveryKey generate() {
    byte[] value = new byte[32];
    new SecureRandom().nextBytes(value);
    try {
      return new RecoveryKey(value);
    } finally {
      Arrays.fill(value, (byte) 0);
    }
  }

  public static RecoveryKey parse(char[] encoded) {
    byte[] value = null;
    try {
      String text = new String(encoded).trim();
      // 32 bytes take 43 characters without padding: 256 bits divided into 6-bit characters gives
      // 42.67, rounded up.
      if (!text.matches("[A-Za-z0-9_-]{43}")) {
        throw new IllegalArgumentException("Enter the complete backup recovery key.");
      }
      value = Base64.getUrlDecoder().decode(text);
      if (value.length != 32
          || !Base64.getUrlEncoder().withoutPadding().encodeToString(value).equals(text)) {
        throw new IllegalArgumentException("The backup recovery key is invalid.");
      }
      return new RecoveryKey(value);
    } finally {
      if (value != null) Arrays.fill(value, (byte) 0);
    }
  }

  /**
   * Synchronised with close, so the key cannot be wiped while it is being encoded.
   */
  public synchronized char[] reveal() {
    byte[] bytes = copy();
    try {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).toCharArray();
    } finally {
      Arrays.fill(bytes, (byte) 0);
    }
  }

  synchronized byte[] copy() {
    if (key == null) throw new IllegalStateException("Recovery key is closed.");
    return key.clone();
  }

  @Override
  public synchronized void close() {
    if (key != null) Arrays.fill(key, (byte) 0);
    key = null;
  }

  @Override
  public String toString() {
    return "RecoveryKey[protected]";
  }
}
