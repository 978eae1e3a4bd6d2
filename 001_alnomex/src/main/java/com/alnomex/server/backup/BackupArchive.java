/*
 * Builds and verifies a three-entry ZIP backup: database.sql holds a streamed SQL dump,
 * manifest.json describes it, and checksums.json records the SQL and manifest sizes and SHA-256
 * digests. create writes these entries in that order into a pending sibling file while hashing the
 * whole archive, then moves the file into place. inspect can check a whole-file digest first;
 * parse then replays the entries in the same fixed order, streams the SQL to the caller, and
 * compares every recorded size and digest. Both paths share the Limits bounds, the JSON mapper
 * settings and the entry names, so a change to any of these must be made on both sides.
 */
package com.alnomex.server.backup;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Creates and inspects backup ZIP bundles.
 *
 * <p>Entry names, order, sizes and checksums are all checked before the manifest is returned.
 */
public final class BackupArchive {
    /**
     * Used for the stream buffers on both paths and for the copy buffer in copyBounded.
     */
    private static final int BUFFER_BYTES = 65536;
    /**
     * Cap on each JSON entry read during inspection. readBounded reads one byte past it to detect
     * a larger entry.
     */
    private static final int METADATA_LIMIT = 65536;
    /**
     * A ZIP with no entries still needs its 22-byte end-of-central-directory record, so files of
     * this size or smaller are refused as archives.
     */
    private static final int MINIMUM_ZIP_BYTES = 22;
    /**
     * During inspection the SQL entry may expand to at most this many times the archive's size on
     * disk. For a 2,000-byte archive that is 2,000,000 bytes, or Limits.maximumSqlBytes if that is
     * smaller.
     */
    private static final int MAXIMUM_EXPANSION_RATIO = 1000;
    /**
     * Shared by writing and reading, so field names are snake_case on both sides. On read,
     * duplicate keys, unknown properties and any content after the JSON value are rejected.
     */
    private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

    private BackupArchive() {
    }

    /** Writes the database dump into the archive's SQL entry. */
    @FunctionalInterface
    public interface DumpWriter {
        /**
         * Receives the stream that feeds the SQL entry. Closing it only flushes, so the writer may
         * close it without ending the archive. A write that would pass Limits.maximumSqlBytes
         * throws an IOException.
         */
        void write(OutputStream sql) throws Exception;
    }

    /**
     * Notified after the SQL entry is complete, before the metadata entries are written.
     */
    @FunctionalInterface
    public interface PackagingListener {
        /**
         * Any exception thrown here aborts create, and the pending file is deleted.
         */
        void packaging() throws Exception;
    }

    /**
     * Notified after the archive structure, bounds and checksums have been verified.
     */
    @FunctionalInterface
    public interface VerificationListener {
        /**
         * Runs only after parse returns without error. An exception thrown here still makes
         * inspect fail, even though the archive verified.
         */
        void verified() throws Exception;
    }

    /**
     * Caller-supplied identity and metadata, which create places unchanged into the manifest.
     */
    public record Descriptor(UUID backupId, BackupContract.Metadata metadata) {
        public Descriptor {
            backupId = BackupContract.requireId(backupId, "backupId");
            metadata = Objects.requireNonNull(metadata, "metadata");
        }
    }

    /**
     * Contents of manifest.json. Jackson builds records through this canonical constructor, so a
     * parsed manifest is also rejected if its version is not 1, its size is negative, or its
     * digest fails BackupContract.hex.
     */
    public record Manifest(int formatVersion, UUID backupId, BackupContract.Metadata metadata,
                           long databaseSqlBytes, String databaseSqlSha256) {
        public Manifest {
            if (formatVersion != 1) {
                throw new IllegalArgumentException("Unsupported backup format.");
            }
            backupId = BackupContract.requireId(backupId, "backupId");
            metadata = Objects.requireNonNull(metadata, "metadata");
            if (databaseSqlBytes < 0) {
                throw new IllegalArgumentException("Invalid SQL size.");
            }
            databaseSqlSha256 = BackupContract.hex(databaseSqlSha256, "databaseSqlSha256");
        }
    }

    /**
     * Contents of checksums.json. A zero SQL size is allowed for an empty dump, but a manifest
     * size of zero or less is rejected.
     */
    public record Checksums(long databaseSqlBytes, String databaseSqlSha256,
                            long manifestBytes, String manifestSha256) {
        public Checksums {
            if (databaseSqlBytes < 0 || manifestBytes <= 0) {
                throw new IllegalArgumentException("Invalid archive entry sizes.");
            }
            databaseSqlSha256 = BackupContract.hex(databaseSqlSha256, "databaseSqlSha256");
            manifestSha256 = BackupContract.hex(manifestSha256, "manifestSha256");
        }
    }

    /**
     * Result of create: the final absolute path, the archive's size on disk, and the SHA-256 of
     * every byte written to it. A later inspect can take that digest as expectedArchiveSha256.
     */
    public record Artifact(Path file, long archiveBytes, String archiveSha256, Manifest manifest) {
        public Artifact {
            file = Objects.requireNonNull(file).toAbsolutePath().normalize();
            if (archiveBytes <= MINIMUM_ZIP_BYTES) {
                throw new IllegalArgumentException("Invalid archive size.");
            }
            archiveSha256 = BackupContract.hex(archiveSha256, "archiveSha256");
            manifest = Objects.requireNonNull(manifest);
        }
    }

    /**
     * Upper bounds for the archive size and the uncompressed SQL size, enforced while writing and
     * while inspecting.
     */
    public record Limits(long maximumArchiveBytes, long maximumSqlBytes) {
        /**
         * The archive bound must exceed the empty-ZIP minimum and may not exceed 5368709119 bytes.
         * The SQL bound only has to be positive.
         */
        public Limits {
            if (maximumArchiveBytes <= MINIMUM_ZIP_BYTES
                || maximumArchiveBytes > 5368709119L
                || maximumSqlBytes <= 0) {
                throw new IllegalArgumentException("Invalid archive limits.");
            }
        }

        /**
         * The SQL default is larger than the archive default because the SQL entry is stored
         * compressed.
         */
        public static Limits defaults() {
            return new Limits(5368709119L,
                21474836480L);
        }
    }

    /**
     * Streams database bytes directly into the ZIP entry while computing the SQL checksum.
     * It never creates a second uncompressed dump file.
     */
    public static Artifact create(Path destination, Descriptor descriptor, DumpWriter dumpWriter)
        throws Exception {
        return create(destination, descriptor, dumpWriter, null);
    }

    public static Artifact create(Path destination, Descriptor descriptor, DumpWriter dumpWriter,
                                  PackagingListener packagingListener) throws Exception {
        // Applies Limits.defaults(); only the package-private overload accepts other limits.
        return create(destination, descriptor, dumpWriter, packagingListener, Limits.defaults());
    }

    /**
     * The output chain runs zip, archive digest, buffer, size bound, then file, so both the digest
     * and the bound see every byte, including the central directory written on close. The SQL path
     * puts counting and a separate SQL digest in front of a non-closing wrapper around zip.
     */
    static Artifact create(Path destination, Descriptor descriptor, DumpWriter dumpWriter,
                           PackagingListener packagingListener, Limits limits) throws Exception {
        Objects.requireNonNull(descriptor);
        Objects.requireNonNull(dumpWriter);
        Path destinationPath = destination.toAbsolutePath().normalize();
        Objects.requireNonNull(limits);
        Path parent = Objects.requireNonNull(destinationPath.getParent(),
            "Backup destination requires a parent directory.");
        Files.createDirectories(parent);
        // The check does not follow links, so a dangling link at the destination also counts as
        // existing.
        if (Files.exists(destinationPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The backup destination already exists.");
        }
        if (java.nio.file.Files.isSymbolicLink(parent)) {
            throw new IOException("The backup destination directory must not be a link.");
        }
        // The pending name is the destination name plus .pending- and a random UUID, in the same
        // directory so the later atomic move stays within one directory.
        // BackupArtifacts.pendingArchive matches this shape when the destination is named
        // <uuid>.sbbak.
        Path temporary = destinationPath.resolveSibling(
            destinationPath.getFileName() + ".pending-" + UUID.randomUUID());
        MessageDigest archiveDigest = sha256();
        try {
            Manifest manifest;
            try (OutputStream output = Files.newOutputStream(temporary, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE);
                 OutputStream bounded = new BoundedOutputStream(output, limits.maximumArchiveBytes(),
                     "The backup ZIP exceeds the supported size.");
                 DigestOutputStream digestOutput = new DigestOutputStream(
                     new BufferedOutputStream(bounded, BUFFER_BYTES), archiveDigest);
                 ZipOutputStream zip = new ZipOutputStream(digestOutput, StandardCharsets.UTF_8)) {
                zip.setLevel(6);
                MessageDigest sqlDigest = sha256();
                // The counter caps the dump at maximumSqlBytes and supplies the manifest's size.
                // The inner digest hashes exactly the uncompressed bytes the dump wrote.
                CountingOutputStream sqlCount = new CountingOutputStream(
                    new DigestOutputStream(new NonClosingOutputStream(zip), sqlDigest),
                    limits.maximumSqlBytes());
                putEntry(zip, "database.sql");
                dumpWriter.write(sqlCount);
                sqlCount.flush();
                zip.closeEntry();
                // The listener runs after the dump is fully inside the archive and before any
                // metadata is written, so the SQL size and digest are already final.
                if (packagingListener != null) {
                    packagingListener.packaging();
                }

                // The manifest records the counted uncompressed size and the hex SHA-256 of the
                // dump, not of the compressed data.
                manifest = new Manifest(1, descriptor.backupId(),
                    descriptor.metadata(), sqlCount.count(),
                    HexFormat.of().formatHex(sqlDigest.digest()));
                // These exact bytes are both stored and hashed for checksums.json. parse
                // recomputes the hash from a fresh serialization of the parsed manifest with the
                // same mapper.
                byte[] manifestBytes = JSON.writeValueAsBytes(manifest);
                putEntry(zip, "manifest.json");
                zip.write(manifestBytes);
                zip.closeEntry();

                Checksums checksums = new Checksums(manifest.databaseSqlBytes(),
                    manifest.databaseSqlSha256(), manifestBytes.length,
                    HexFormat.of().formatHex(sha256().digest(manifestBytes)));
                putEntry(zip, "checksums.json");
                zip.write(JSON.writeValueAsBytes(checksums));
                zip.closeEntry();
            }
            // Once the streams are closed the file is complete. Its size on disk is what Artifact
            // reports and what is compared with the archive bound.
            long archiveBytes = Files.size(temporary);
            if (archiveBytes > limits.maximumArchiveBytes()) {
                throw new IOException("The backup ZIP exceeds the supported size.");
            }
            // With ATOMIC_MOVE the destination is either absent or complete. If the file system
            // cannot move atomically the call throws, and the pending file is removed in finally.
            Files.move(temporary, destinationPath, StandardCopyOption.ATOMIC_MOVE);
            return new Artifact(destinationPath, archiveBytes,
                HexFormat.of().formatHex(archiveDigest.digest()), manifest);
        } finally {
            // After a successful move the pending path no longer exists, so this only removes what
            // a failed attempt left behind.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Verifies the ZIP checksum, when one is given, before parsing and returns the metadata only after
     * complete structural, database, and checksum verification.
     */
    public static Manifest inspect(Path archive, String expectedArchiveSha256, OutputStream databaseSql,
                                   Limits limits) throws Exception {
        return inspect(archive, expectedArchiveSha256, databaseSql, limits, null);
    }

    /**
     * The steps run in a fixed order: path and size checks, the optional whole-file digest, a full
     * parse, then the listener. SQL bytes reach databaseSql during parsing, before the final
     * checksum comparison, so the caller must treat them as unverified until this method returns.
     */
    public static Manifest inspect(Path archive, String expectedArchiveSha256, OutputStream databaseSql,
                                   Limits limits, VerificationListener verificationListener)
        throws Exception {
        Objects.requireNonNull(databaseSql);
        Objects.requireNonNull(limits);
        Path archivePath = safeFile(archive, limits.maximumArchiveBytes());
        verifyArchiveDigest(archivePath, expectedArchiveSha256);
        Manifest manifest = parse(archivePath, databaseSql, limits);
        if (verificationListener != null) {
            verificationListener.verified();
        }
        return manifest;
    }

    private static Manifest parse(Path archive, OutputStream databaseSql, Limits limits) throws Exception {
        Set<String> entries = new LinkedHashSet<>();
        Manifest manifest = null;
        Checksums checksums = null;
        MessageDigest sqlDigest = sha256();
        long sqlBytes = 0;
        long archiveBytes = Files.size(archive);
        // Multiplies only when the product fits in a long, and otherwise uses Long.MAX_VALUE.
        long deflateLimit = archiveBytes > Long.MAX_VALUE / MAXIMUM_EXPANSION_RATIO
            ? Long.MAX_VALUE : archiveBytes * MAXIMUM_EXPANSION_RATIO;
        long maximumSqlBytes = Math.min(limits.maximumSqlBytes(), deflateLimit);
        try (InputStream raw = Files.newInputStream(archive);
             ZipInputStream zip = new ZipInputStream(
                 new BufferedInputStream(raw, BUFFER_BYTES), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            // Entries are read in stored order. The set keeps the names seen so far, so the checks
            // below also reject a repeated name.
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()
                    || !Set.of("database.sql", "manifest.json", "checksums.json").contains(name)
                    || !entries.add(name)) {
                    throw new IOException("The backup ZIP contains an unsafe or duplicate entry.");
                }
                switch (name) {
                    case "database.sql" -> {
                        // After the add, the set equals {database.sql} only when the SQL entry is
                        // the first entry.
                        if (!entries.equals(Set.of("database.sql"))) {
                            throw new IOException("The database entry is out of order.");
                        }
                        // The digest covers the decompressed bytes as they are copied. Copying
                        // stops with an error once maximumSqlBytes is passed.
                        sqlBytes = copyBounded(new DigestInputStream(zip, sqlDigest),
                            databaseSql, maximumSqlBytes);
                    }
                    case "manifest.json" -> {
                        if (!entries.contains("database.sql")) {
                            throw new IOException("The backup manifest is out of order.");
                        }
                        // database.sql must come before this entry, and checksums.json needs a
                        // parsed manifest, so the only accepted order is SQL, manifest, checksums.
                        manifest = JSON.readValue(
                            readBounded(zip, METADATA_LIMIT), Manifest.class);
                    }
                    case "checksums.json" -> {
                        if (manifest == null) {
                            throw new IOException("The backup checksums are out of order.");
                        }
                        checksums = JSON.readValue(
                            readBounded(zip, METADATA_LIMIT), Checksums.class);
                    }
                    default -> throw new IOException("Unsupported backup entry.");
                }
                zip.closeEntry();
            }
        }
        // An archive missing any of the three entries fails here, even if every entry it does
        // contain was valid.
        if (!entries.equals(Set.of("database.sql", "manifest.json", "checksums.json"))
            || manifest == null || checksums == null) {
            throw new IOException("The backup ZIP is incomplete.");
        }
        String sqlSha256 = HexFormat.of().formatHex(sqlDigest.digest());
        byte[] manifestBytes = JSON.writeValueAsBytes(manifest);
        String manifestSha256 = HexFormat.of().formatHex(sha256().digest(manifestBytes));
        // Both the manifest and checksums.json must agree with the SQL actually read, and
        // checksums.json must also agree with the manifest as serialized now. For example, a
        // manifest claiming 100 bytes for a 99-byte SQL entry fails the first test.
        boolean valid = manifest.databaseSqlBytes() == sqlBytes
            && checksums.databaseSqlBytes() == sqlBytes
            && manifest.databaseSqlSha256().equals(sqlSha256)
            && checksums.databaseSqlSha256().equals(sqlSha256)
            && checksums.manifestBytes() == manifestBytes.length
            && checksums.manifestSha256().equals(manifestSha256);
        if (!valid) {
            throw new IOException("The backup ZIP entry checksums do not match.");
        }
        return manifest;
    }

    private static void verifyArchiveDigest(Path archive, String expectedArchiveSha256) throws Exception {
        // With no expected digest the whole-file check is skipped, and only parse's entry checks
        // apply.
        if (expectedArchiveSha256 == null || expectedArchiveSha256.isBlank()) {
            return;
        }
        String expected = BackupContract.hex(expectedArchiveSha256, "expectedArchiveSha256");
        MessageDigest digest = sha256();
        try (InputStream input = new BufferedInputStream(Files.newInputStream(archive),
            BUFFER_BYTES)) {
            try (OutputStream discarding = new DigestOutputStream(
                OutputStream.nullOutputStream(), digest)) {
                // Reads the whole file once purely to feed the digest; the bytes themselves are
                // discarded.
                input.transferTo(discarding);
            }
        }
        // Constant-time comparison of the expected and actual digests.
        if (!MessageDigest.isEqual(HexFormat.of().parseHex(expected), digest.digest())) {
            throw new IOException("The backup ZIP checksum does not match.");
        }
    }

    private static Path safeFile(Path path, long maximumArchiveBytes) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        // Both tests run on the normalized path without following links. The size bounds match
        // those of Limits and the empty-ZIP minimum.
        if (!Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS)
            || java.nio.file.Files.isSymbolicLink(normalized)) {
            throw new IOException("The backup ZIP is missing or unsafe.");
        }
        long size = Files.size(normalized);
        if (size <= MINIMUM_ZIP_BYTES || size > maximumArchiveBytes) {
            throw new IOException("The backup ZIP size is invalid.");
        }
        return normalized;
    }

    private static void putEntry(ZipOutputStream zip, String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // Entry times are fixed at the epoch.
        entry.setTime(0L);
        zip.putNextEntry(entry);
    }

    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        // Asking for one byte more than the limit separates an entry of exactly maximum bytes,
        // which is accepted, from a longer one. With the 65536 limit, getting 65537 bytes back
        // fails.
        byte[] bytes = input.readNBytes(maximum + 1);
        if (bytes.length > maximum) {
            throw new IOException("Backup metadata exceeds its bound.");
        }
        return bytes;
    }

    private static long copyBounded(InputStream input, OutputStream output, long maximum)
        throws IOException {
        byte[] buffer = new byte[BUFFER_BYTES];
        long total = 0;
        int read;
        // The total is checked before writing, so the chunk that crosses the bound never reaches
        // output. With a bound of 100 and two reads of 64, the second read brings the total to 128
        // and throws.
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maximum) {
                throw new IOException("The database dump exceeds its restore bound.");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    private static MessageDigest sha256() {
        try {
            // SHA-256 is required on every Java platform, so the checked exception is rethrown
            // unchecked.
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts and caps the uncompressed dump bytes. FilterOutputStream routes its single-array
     * write through the three-argument write, so both write paths are counted.
     */
    private static final class CountingOutputStream extends FilterOutputStream {
        private long count;
        private final long maximum;

        CountingOutputStream(OutputStream delegate, long maximum) {
            super(delegate);
            this.maximum = maximum;
        }

        private void reserve(long bytes) throws IOException {
            // Comparing count with maximum minus bytes avoids overflowing count plus bytes. With
            // maximum 10 and count 8, a 3-byte write fails because 8 > 7, and nothing is passed
            // on.
            if (bytes < 0 || count > maximum - bytes) {
                throw new IOException("The database dump exceeds the backup bound.");
            }
        }

        @Override
        public void write(int value) throws IOException {
            reserve(1);
            out.write(value);
            count++;
        }

        @Override
        public void write(byte[] value, int offset, int length) throws IOException {
            reserve(length);
            out.write(value, offset, length);
            count += length;
        }

        long count() {
            return count;
        }
    }

    /**
     * Caps the total bytes written to the archive file, using the check described for
     * CountingOutputStream and throwing with the caller's message.
     */
    private static final class BoundedOutputStream extends FilterOutputStream {
        private long count;
        private final long maximum;
        private final String message;

        BoundedOutputStream(OutputStream delegate, long maximum, String message) {
            super(delegate);
            this.maximum = maximum;
            this.message = message;
        }

        private void reserve(long bytes) throws IOException {
            if (bytes < 0 || count > maximum - bytes) {
                throw new IOException(message);
            }
        }

        @Override
        public void write(int value) throws IOException {
            reserve(1);
            out.write(value);
            count++;
        }

        @Override
        public void write(byte[] value, int offset, int length) throws IOException {
            reserve(length);
            out.write(value, offset, length);
            count += length;
        }
    }

    /**
     * Lets the dump writer close its stream without closing the ZIP, which still needs the
     * manifest and checksum entries.
     */
    private static final class NonClosingOutputStream extends FilterOutputStream {
        NonClosingOutputStream(OutputStream delegate) {
            super(delegate);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
