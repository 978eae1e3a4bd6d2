/*
 * Holds a random database password in a char array: 64 hex digits, a space, then 64 more hex
 * digits. Callers receive it only as copies, and close wipes it. generate builds one from two
 * 32-byte random values, and from accepts an existing value after checking its shape.
 */
package com.alnomex.desktop.infrastructure.local;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/** Random database password: a hex cipher key and a hex user password separated by a space. */
public final class DatabaseSecret implements AutoCloseable {
	private char[] password;

	private DatabaseSecret(char[] value) {
		// Cloned so the caller may wipe its own array after construction.
		password = value.clone();
	}

	public static DatabaseSecret generate() {
		byte[] cipherKey = new byte[32];
		byte[] userPassword = new byte[32];
		SecureRandom random = new SecureRandom();
		random.nextBytes(cipherKey);
		random.nextBytes(userPassword);
		char[] value = (HexFormat.of().formatHex(cipherKey) + " "
				+ HexFormat.of().formatHex(userPassword)).toCharArray();
		try {
			return new DatabaseSecret(value);
		} finally {
			Arrays.fill(cipherKey, (byte) 0);
			Arrays.fill(userPassword, (byte) 0);
			Arrays.fill(value, '\0');
		}
	}

	public static DatabaseSecret from(char[] value) {
		// The length is 129 = 64 + 1 + 64. Position 64 must be the separator, and every other char
		// must be a hex digit in either case.
		if (value == null || value.length != 129 || value[64] != ' ')
			throw new IllegalArgumentException("The database key is unreadable.");
		for (int index = 0; index < value.length; index++)
			if (index != 64 && Character.digit(value[index], 16) < 0)
				throw new IllegalArgumentException("The database key is unreadable.");
		return new DatabaseSecret(value);
	}

	public synchronized char[] copy() {
		if (password == null)
			throw new IllegalStateException("Database key is closed.");
		// Each caller gets its own copy and must wipe it; after close this throws.
		return password.clone();
	}

	@Override
	public synchronized void close() {
		if (password != null)
			Arrays.fill(password, '\0');
		password = null;
	}

	@Override
	public String toString() {
		return "DatabaseSecret[protected]";
	}
}
