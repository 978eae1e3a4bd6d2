/*
 * Streams data into an encrypted backup and back out, holding at most one 1 MiB block in memory.
 * The format is a fixed header, a random 32-byte salt, then frames. Each frame is a 4-byte
 * plaintext length followed by AES-GCM ciphertext and its 16-byte tag, and the last frame is
 * empty. The AES key is an HMAC-SHA256 of the header and salt under the recovery key, so each
 * backup gets its own key. Each frame's nonce and associated data carry its index and length, so
 * reordered, dropped or truncated frames fail authentication.
 */
package com.alnomex.desktop.infrastructure.local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Constant-memory authenticated encryption for AlnoMex backups. */
final class BackupEncryption {
	private static final byte[] MAGIC = "AlnoMex.com backup v1\n".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Plaintext block size, 2^20 bytes; decrypt rejects any frame longer than this.
	 */
	private static final int BLOCK = 1 << 20;
	/**
	 * A 500 GiB cap on total plaintext. At full blocks that is 512000 frames, well inside the int
	 * frame index.
	 */
	private static final long MAX_ARCHIVE = 500L * 1024 * 1024 * 1024;

	private BackupEncryption() {
	}

	/**
	 * Header and salt are written at once. Frames follow only as full blocks fill or on close, and
	 * the returned stream closes destination when it is closed.
	 */
	static OutputStream encrypt(OutputStream destination, RecoveryKey recovery) throws Exception {
		byte[] salt = new byte[32];
		new SecureRandom().nextBytes(salt);
		byte[] key = derive(recovery, salt);
		DataOutputStream output = new DataOutputStream(destination);
		output.write(MAGIC);
		output.write(salt);
		return new OutputStream() {
			private final byte[] buffer = new byte[BLOCK];
			private int used;
			private int index;
			private long total;
			private boolean closed;

			@Override
			public void write(int value) throws IOException {
				byte[] one = { (byte) value };
				write(one, 0, 1);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				Objects.checkFromIndexSize(offset, length, bytes.length);
				if (closed)
					throw new IOException("Backup encryption is closed.");
				while (length > 0) {
					int writable = Math.min(length, BLOCK - used);
					System.arraycopy(bytes, offset, buffer, used, writable);
					used += writable;
					offset += writable;
					length -= writable;
					if (used == BLOCK)
						frame();
				}
			}

			// Seals the buffered bytes as frame number index and empties the buffer. The size
			// check runs before encrypting, so an oversized archive stops without writing that
			// frame.
			private void frame() throws IOException {
				try {
					total += used;
					if (total > MAX_ARCHIVE)
						throw new IOException("The backup exceeds the supported size.");
					byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, key, salt, index++, used).doFinal(buffer, 0,
							used);
					output.writeInt(used);
					output.write(ciphertext);
					used = 0;
				} catch (GeneralSecurityException exception) {
					throw new IOException("Backup encryption failed.", exception);
				}
			}

			@Override
			public void flush() throws IOException {
				output.flush();
			}

			@Override
			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				try {
					// Flushes any partial block first. The unconditional call then writes the
					// empty terminating frame that decrypt requires, so a stream holding an exact
					// multiple of BLOCK gets only the terminator.
					if (used > 0)
						frame();
					frame();
					output.flush();
				} finally {
					// Buffer and derived key are wiped even if writing failed.
					Arrays.fill(buffer, (byte) 0);
					Arrays.fill(key, (byte) 0);
					output.close();
				}
			}
		};
	}

	/**
	 * Frames are authenticated and written to destination one at a time, so plaintext from earlier
	 * frames reaches destination before a later frame is checked.
	 */
	static void decrypt(InputStream source, OutputStream destination, RecoveryKey recovery) throws Exception {
		DataInputStream input = new DataInputStream(source);
		if (!Arrays.equals(MAGIC, input.readNBytes(MAGIC.length)))
			throw new IOException("Choose a AlnoMex.com backup file.");
		byte[] salt = input.readNBytes(32);
		if (salt.length != 32)
			throw new IOException("The backup is incomplete.");
		byte[] key = derive(recovery, salt);
		int index = 0;
		long total = 0;
		try {
			while (true) {
				int length = input.readInt();
				// The running total is updated inside the condition, so the size cap counts every
				// frame, including the one being rejected.
				if (length < 0 || length > BLOCK || (total += length) > MAX_ARCHIVE)
					throw new IOException("The backup frame is invalid or too large.");
				// Each ciphertext is the plaintext length plus the 16-byte GCM tag.
				byte[] ciphertext = input.readNBytes(length + 16);
				if (ciphertext.length != length + 16)
					throw new IOException("The backup is incomplete.");
				byte[] plaintext = cipher(Cipher.DECRYPT_MODE, key, salt, index++, length).doFinal(ciphertext);
				try {
					// The empty frame has already been authenticated by doFinal before it ends the
					// loop, and any byte after it is refused.
					if (length == 0) {
						if (input.read() != -1)
							throw new IOException("The backup has unexpected trailing data.");
						return;
					}
					destination.write(plaintext);
				} finally {
					Arrays.fill(plaintext, (byte) 0);
				}
			}
		} catch (AEADBadTagException exception) {
			throw new IOException("The recovery key is incorrect or the backup has changed. Original files have been kept.",
					exception);
		} catch (EOFException exception) {
			throw new IOException("The backup is incomplete.", exception);
		} finally {
			Arrays.fill(key, (byte) 0);
		}
	}

	private static byte[] derive(RecoveryKey recovery, byte[] salt) throws Exception {
		byte[] input = recovery.copy();
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(input, "HmacSHA256"));
			mac.update(MAGIC);
			return mac.doFinal(salt);
		} finally {
			Arrays.fill(input, (byte) 0);
		}
	}

	private static Cipher cipher(int mode, byte[] key, byte[] salt, int index, int length)
			throws GeneralSecurityException {
		// The 12-byte nonce is eight zero bytes followed by the frame index. It repeats only
		// across backups, and each backup has a fresh key from its random salt.
		byte[] nonce = ByteBuffer.allocate(12).putLong(0).putInt(index).array();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		cipher.updateAAD(MAGIC);
		cipher.updateAAD(salt);
		// Binding index and length as associated data makes a swapped or truncated frame fail its
		// tag check.
		cipher.updateAAD(ByteBuffer.allocate(8).putInt(index).putInt(length).array());
		return cipher;
	}
}
