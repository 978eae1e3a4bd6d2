/*
 * Keeps image bytes as files named by their SHA-256 digest in the store's media directory, with a
 * manifest row per service and id that points at one such file. Callers first stage bytes, which
 * validates them, writes the file and returns a Blob. They then attach that Blob through their own
 * database connection. read and available later resolve a reference or identity through find, and
 * re-verify the file's name, size and full digest with verifiedPath before it is used.
 */
package com.alnomex.desktop.infrastructure.local;

import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.media.application.ImageDecoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Stores local image bytes as content-addressed files next to manifest rows in the store database.
 * A staged file that is never attached stays on disk but has no manifest entry to resolve it.
 */
public final class LocalMedia implements AssetSource {
  /**
   * Upper bound shared by staging, manifest validation and decoding: 20 × 1024 × 1024 = 20,971,520
   * bytes.
   */
  public static final int MAXIMUM_BYTES = 20 * 1024 * 1024;

  private final StoreDatabase database;

  /**
   * Manifest view of one stored file; verifiedPath requires relativePath to be exactly sha256 plus
   * ".blob", and size to be between 1 and MAXIMUM_BYTES.
   */
  public record Blob(String relativePath, String contentType, long size, String sha256) {}

  public LocalMedia(StoreDatabase database) {
    this.database = database;
  }

  public String reference(String service, String id) {
    return reference(database.layout().key(), service, id);
  }

  /** Builds a media reference for the given store, service and record id. */
  public static String reference(StoreDatabaseKey key, String service, String id) {
    validateId(service, id);
    // For directory name d, service "account" and id "42" this yields a reference with host d and
    // path /account/42, which read splits back into the service and the id.
    return "alnomex-media://" + key.directoryName() + '/' + service + '/' + id;
  }

  /** Returns a source that checks the authority against the store database before each read. */
  public AssetSource forAuthority(LocalAuthority authority) {
    return reference -> {
      try {
        // The authority check runs in its own transaction before every read, not once when the
        // source is built; IO and interrupt failures pass through unchanged, and anything else is
        // reported as an unavailable workspace.
        database.transaction(connection -> authority.require(connection, access -> true, false));
      } catch (IOException | InterruptedException error) {
        throw error;
      } catch (Exception error) {
        throw new IOException("The saved image's workspace is unavailable.", error);
      }
      return read(reference);
    };
  }

  /**
   * Validates the image and writes it to content-addressed storage. Identical bytes reuse the
   * existing file.
   */
  public Blob stage(byte[] bytes, String contentType) throws Exception {
    // Empty input and anything over 20,971,520 bytes are rejected before hashing or decoding.
    if (bytes.length == 0 || bytes.length > MAXIMUM_BYTES) {
      throw new IOException("Choose an image up to 20 MB.");
    }
    // The declared type must be one of four image types; it is stored as given and is not compared
    // with the decoded format.
    if (!java.util.Set.of("image/jpeg", "image/png", "image/gif", "image/webp").contains(contentType)) {
      throw new IOException("This image format is unsupported.");
    }
    // Decoding the whole image up front rejects bytes that only claim an image type; a null result
    // from the decoder counts as unreadable.
    if (ImageDecoder.read(new java.io.ByteArrayInputStream(bytes), MAXIMUM_BYTES) == null) {
      throw new IOException("This file could not be read as an image.");
    }
    String hash = hash(bytes);
    java.nio.file.Path folder = database.layout().mediaDirectory();
    // Naming the file after its digest maps identical bytes to the same path, so staging the same
    // image again skips the write.
    java.nio.file.Path destination = folder.resolve(hash + ".blob");
    if (!java.nio.file.Files.exists(destination, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
      // Bytes go to a temp file in the same folder, are forced to disk and are then moved into
      // place, so the final name never holds a partly written file; staying in one folder keeps
      // the move on one file system.
      java.nio.file.Path temp = java.nio.file.Files.createTempFile(folder, "image-", ".tmp");
      try {
        try (java.nio.channels.FileChannel file =
            java.nio.channels.FileChannel.open(
                temp, java.nio.file.StandardOpenOption.WRITE)) {
          java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
          while (buffer.hasRemaining()) file.write(buffer);
          file.force(true);
        }
        try {
          java.nio.file.Files.move(
              temp,
              destination,
              java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException unsupported) {
          // Falls back to a plain move where atomic moves are unsupported; without a replace
          // option, this move fails if the destination appeared meanwhile.
          java.nio.file.Files.move(temp, destination);
        }
      } finally {
        // After a successful move the temp path no longer exists; after a failed write or move
        // this removes the leftover.
        java.nio.file.Files.deleteIfExists(temp);
      }
    }
    Blob blob = new Blob(hash + ".blob", contentType, bytes.length, hash);
    // Re-reads the file and checks its size and digest, so an existing file with the right name
    // but different content makes staging fail.
    verifiedPath(database.layout(), blob);
    return blob;
  }

  /** Records a staged blob in the media manifest for the given record. */
  public void attach(Connection connection, String service, String id, Blob blob) throws Exception {
    validateId(service, id);
    // The Blob is re-verified against disk before it is recorded, so a READY row is written only
    // for a present file whose size and digest match.
    verifiedPath(database.layout(), blob);
    // MERGE keyed on service and id replaces any earlier row for that record, pointing it at the
    // new file.
    try (java.sql.PreparedStatement sql = connection.prepareStatement(
        "MERGE INTO desktop.media_manifest(source_service,media_id,relative_path,content_type,byte_count,sha256,state) "
            + "KEY(source_service,media_id) VALUES (?,?,?,?,?,?,'READY')")) {
      sql.setString(1, service);
      sql.setString(2, id);
      sql.setString(3, blob.relativePath());
      sql.setString(4, blob.contentType());
      sql.setLong(5, blob.size());
      sql.setString(6, blob.sha256());
      sql.executeUpdate();
    }
  }

  public Blob find(Connection connection, String service, String id) throws Exception {
    validateId(service, id);
    try (java.sql.PreparedStatement sql = connection.prepareStatement("SELECT relative_path,content_type,byte_count,sha256 FROM "
        + "desktop.media_manifest WHERE source_service=? AND media_id=? AND state='READY'")) {
      sql.setString(1, service);
      sql.setString(2, id);
      try (ResultSet rows = sql.executeQuery()) {
        // Only READY rows resolve; a missing row becomes an IOException, which available turns
        // into false and read reports as unavailable.
        if (!rows.next()) throw new IOException("This image is not available on this computer.");
        return new Blob(rows.getString(1), rows.getString(2), rows.getLong(3), rows.getString(4));
      }
    }
  }

  /** Checks identity, exact size, and digest without exposing a path. */
  public boolean available(Connection connection, String service, String id) throws Exception {
    // Only IOException means unavailable; an invalid service or id still throws
    // IllegalArgumentException from find.
    try {
      verifiedPath(database.layout(), find(connection, service, id));
      return true;
    } catch (IOException unavailable) {
      return false;
    }
  }

  @Override
  public BufferedImage read(String reference) throws IOException, InterruptedException {
    try {
      URI uri = URI.create(reference);
      // Every part other than scheme, host and path must be absent, and the host must equal this
      // store's directory name, so references from another store are refused.
      if (!"alnomex-media".equals(uri.getScheme())
          || !database.layout().key().directoryName().equals(uri.getHost())
          || uri.getPort() != -1
          || uri.getUserInfo() != null
          || uri.getQuery() != null
          || uri.getFragment() != null) {
        throw new IOException("This image reference does not belong to the open store.");
      }
      // A limit of -1 keeps empty segments: /account/42 gives ["", "account", "42"], while a
      // trailing slash or an extra segment changes the count from 3 and is refused.
      String[] path = uri.getRawPath().split("/", -1);
      if (path.length != 3) throw new IOException("This image reference is invalid.");
      // The lookup runs in its own transaction, where find validates the two segments as a service
      // and an id.
      Blob blob = database.transaction(connection -> find(connection, path[1], path[2]));
      var file = verifiedPath(database.layout(), blob);
      try (var input = java.nio.file.Files.newInputStream(file)) {
        return ImageDecoder.read(input, MAXIMUM_BYTES);
      }
    } catch (InterruptedException interrupted) {
      throw interrupted;
    } catch (IOException unreadable) {
      throw unreadable;
    } catch (Exception failure) {
      throw new IOException("The saved image could not be opened.", failure);
    }
  }

  static java.nio.file.Path verifiedPath(StoreLayout layout, Blob blob) throws Exception {
    // The manifest shape is checked before the file system is touched; 64 hex digits plus ".blob"
    // can contain no path separator.
    if (!blob.sha256().matches("[0-9a-f]{64}")
        || !blob.relativePath().equals(blob.sha256() + ".blob")
        || blob.size() < 1 || blob.size() > MAXIMUM_BYTES) {
      throw new IOException("The saved image manifest is invalid.");
    }
    java.nio.file.Path file = layout.mediaDirectory().resolve(blob.relativePath());
    // Symbolic links are not followed, and the size must match exactly, which is a cheap check
    // before the full read.
    if (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        || java.nio.file.Files.size(file) != blob.size()) {
      throw new IOException("A saved image is missing or incomplete.");
    }
    // The entire file is read and hashed on every call, so the cost grows with image size, up to
    // 20 MB.
    if (!hash(java.nio.file.Files.readAllBytes(file)).equals(blob.sha256())) {
      throw new IOException("A saved image has changed. Restore it from a verified backup.");
    }
    return file;
  }

  static String hash(byte[] bytes) throws Exception {
    return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private static void validateId(String service, String id) {
    // Ids are limited to 1–255 letters, digits, underscores or hyphens, so they contain no slash
    // and split back out of the reference path unchanged.
    if (!java.util.Set.of("account", "marketplace").contains(service)
        || id == null || !id.matches("[A-Za-z0-9_-]{1,255}")) {
      throw new IllegalArgumentException("Invalid local media identity.");
    }
  }
}
