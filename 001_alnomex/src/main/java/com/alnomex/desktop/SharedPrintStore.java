/*
 * Keeps an encrypted print-job queue and one station settings record in a SQLite database inside
 * the given directory. The constructor loads or creates a key file, opens the database, creates or
 * extends the schema, and moves jobs left mid-submission into review. Every payload and the
 * station record are serialized to JSON, sealed with AES-GCM bound to a per-row context string,
 * and stored as blobs holding the nonce followed by the ciphertext. All non-private methods are
 * synchronized on the store, so the single connection is used by one thread at a time, and close
 * must come last because it closes the connection and zeroes the key.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SharedPrintStore implements AutoCloseable {
    /**
     * Cap on serialized JSON before encryption. With a 12-byte nonce and a 16-byte GCM tag, the
     * largest stored blob is 1,900,028 bytes, which stays under the 2,000,000 limit decrypt
     * accepts.
     */
    static final int MAX_CLEAR_BYTES = 1_900_000;
    private final Connection db;
    private final byte[] key;
    /**
     * Created before anything else and closed on every constructor failure path as well as in
     * close.
     */
    private final DesktopInstance instance;

    SharedPrintStore(Path directory) throws IOException {
        instance = new DesktopInstance(directory);
        Connection opened = null;
        try {
            var protection = new ProtectedFiles(directory);
            var keyFile = directory.resolve("queue-key.json");
            // Rows in an existing database can only be decrypted with their original key, so a new
            // key would make them unreadable; opening stops instead of generating one.
            if (!Files.exists(keyFile) && Files.exists(directory.resolve("queue.sqlite"))) {
                throw new IOException("The queue protection key is missing. Keep the original queue files.");
            }
            if (!Files.exists(keyFile)) {
                // On first use a fresh key is written through the same protected file that is read
                // back next, so both paths use the same encoding.
                protection.write(keyFile, Json.MAPPER.createObjectNode().put("key", SharedPrintCrypto.random(32)));
            }
            key = SharedPrintCrypto.decode(protection.read(keyFile).path("key").asText());
            // AES-256 needs exactly 32 bytes; any other decoded length is rejected before the key
            // is used.
            if (key.length != 32) {
                throw new IOException("The shared printing key is unreadable.");
            }

            // The connection is held in a local as well so the catch block can close it if a later
            // setup step fails.
            opened = DriverManager.getConnection("jdbc:sqlite:" + directory.resolve("queue.sqlite"));
            db = opened;
            try (var s = db.createStatement()) {
                // With WAL and synchronous=FULL, each commit is synced to disk before it returns.
                // busy_timeout makes a locked database wait up to 5 seconds instead of failing at
                // once.
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("PRAGMA synchronous=FULL");
                s.execute("PRAGMA busy_timeout=5000");
                // CHECK(id=1) allows only one row, which station() reads and upserts.
                s.execute("CREATE TABLE IF NOT EXISTS station (id INTEGER PRIMARY KEY CHECK(id=1), data BLOB NOT NULL)");
                s.execute("CREATE TABLE IF NOT EXISTS jobs (client TEXT NOT NULL, id TEXT NOT NULL, hash TEXT NOT NULL, purpose TEXT NOT NULL, "
                        + "state TEXT NOT NULL, created INTEGER NOT NULL, deadline INTEGER NOT NULL, "
                        + "message TEXT NOT NULL, payload BLOB, PRIMARY KEY(client,id))");
                // Matches next(), which filters on state and orders by created.
                s.execute("CREATE INDEX IF NOT EXISTS jobs_dispatch ON jobs(state,created)");
                // A jobs table without dispatch_after gets the column with default 0, so its
                // existing rows are dispatchable at once.
                var dispatchColumn = false;
                try (var columns = s.executeQuery("PRAGMA table_info(jobs)")) {
                    while (columns.next()) if (columns.getString("name").equals("dispatch_after")) dispatchColumn = true;
                }
                if (!dispatchColumn) s.execute("ALTER TABLE jobs ADD COLUMN dispatch_after INTEGER NOT NULL DEFAULT 0");
                // A job still SUBMITTING at open was cut off mid-send and its outcome is unknown.
                // It is marked NEEDS_REVIEW with the payload dropped rather than requeued, so the
                // same content is not printed twice.
                s.executeUpdate("UPDATE jobs SET state='NEEDS_REVIEW', message='Submission was interrupted. Check the printer queue before reprinting.', payload=NULL WHERE state='SUBMITTING'");
            }
        } catch (SQLException | RuntimeException | IOException ex) {
            // Cleanup failures are attached as suppressed exceptions so the original cause is
            // kept.
            if (opened != null) try { opened.close(); } catch (SQLException closeFailure) { ex.addSuppressed(closeFailure); }
            try { instance.close(); } catch (IOException closeFailure) { ex.addSuppressed(closeFailure); }
            throw new IOException("Shared printing storage could not be opened. Keep its files and retry.", ex);
        }
    }

    /**
     * Returns an empty object when nothing has been saved yet. The cast holds because decrypt only
     * returns JSON objects.
     */
    synchronized ObjectNode station() throws IOException {
        try (var s = db.createStatement(); var row = s.executeQuery("SELECT data FROM station WHERE id=1")) {
            return row.next() ? (ObjectNode) decrypt("station", row.getBytes(1)) : Json.MAPPER.createObjectNode();
        } catch (SQLException ex) { throw failure(ex); }
    }

    synchronized void station(ObjectNode value) throws IOException {
        // The upsert keeps the single row at id 1, and each save encrypts with a new nonce.
        try (var s = db.prepareStatement("INSERT INTO station(id,data) VALUES(1,?) ON CONFLICT(id) DO UPDATE SET data=excluded.data")) {
            s.setBytes(1, encrypt("station", value));
            s.executeUpdate();
        } catch (SQLException ex) { throw failure(ex); }
    }

    /**
     * Loads the row without decrypting its payload, so the returned Job's payload is null.
     */
    synchronized Job get(String client, String id) throws IOException {
        try (var s = db.prepareStatement("SELECT * FROM jobs WHERE client=? AND id=?")) {
            s.setString(1, client);
            s.setString(2, id);
            try (var row = s.executeQuery()) {
                return row.next() ? job(row, false) : null;
            }
        } catch (SQLException ex) { throw failure(ex); }
    }

    /**
     * Idempotent per (client, id): a repeat with the same hash returns the stored job as it is,
     * whatever its state or deadline, while a different hash is rejected with 409. A new job's
     * deadline must be after now and at most 300,000 ms ahead. For example, at now=1,000,000 the
     * deadlines 1,000,001 through 1,300,000 are accepted.
     */
    synchronized Job enqueue(String client, String id, String hash, String purpose, long deadline, JsonNode payload) throws IOException {
        var existing = get(client, id);
        if (existing != null) {
            if (!existing.hash().equals(hash)) {
                throw new SharedPrintAgent.Problem(409, "JOB_CONFLICT", "This job ID already belongs to different print content.");
            }
            return existing;
        }
        var now = System.currentTimeMillis();
        if (deadline <= now || deadline > now + 300_000) {
            throw new SharedPrintAgent.Problem(422, "JOB_EXPIRED", "Submit a fresh print action within five minutes.");
        }
        // Serialized here only to measure its size. The buffer is zeroed whether or not the check
        // throws, and encrypt serializes the payload again for storage.
        var clear = Json.MAPPER.writeValueAsBytes(payload);
        try {
            if (clear.length > MAX_CLEAR_BYTES) throw new SharedPrintAgent.Problem(413, "JOB_TOO_LARGE", "This certified print job is too large for the protected queue.");
        } finally {
            Arrays.fill(clear, (byte) 0);
        }
        // Only QUEUED and SUBMITTING jobs count, so once 100 jobs are active the next one is
        // refused with 429, while finished jobs never block new ones.
        try (var count = db.createStatement();
                var rows = count.executeQuery("SELECT COUNT(*) FROM jobs WHERE state IN ('QUEUED','SUBMITTING')")) {
            if (rows.next() && rows.getInt(1) >= 100) {
                throw new SharedPrintAgent.Problem(429, "QUEUE_FULL", "The print queue is full. Wait for current jobs to finish.");
            }
        } catch (SQLException ex) {
            throw failure(ex);
        }
        try (var s = db.prepareStatement("INSERT INTO jobs(client,id,hash,purpose,state,created,deadline,message,payload) VALUES(?,?,?,?,?,?,?,?,?)")) {
            s.setString(1, client);
            s.setString(2, id);
            s.setString(3, hash);
            s.setString(4, purpose);
            s.setString(5, "QUEUED");
            s.setLong(6, now);
            s.setLong(7, deadline);
            s.setString(8, "Waiting for the printer.");
            // The client:id context is bound into the ciphertext, so a blob copied to another row
            // fails verification in decrypt.
            s.setBytes(9, encrypt(client + ":" + id, payload));
            s.executeUpdate();
            // Re-read so the caller gets the stored values, with the payload left null.
            return get(client, id);
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /**
     * Returns one QUEUED job whose dispatch_after has passed, decrypted for sending, without
     * changing its state; the caller moves it on with transition. Jobs older than 10 s come first,
     * then RECEIPT jobs, then the rest, oldest first within each group. At t=20,000 a plain job
     * created at 5,000 ranks 0 and beats a receipt created at 15,000 (rank 1), and that receipt
     * beats a plain job created at 12,000 (rank 2).
     */
    synchronized Job next() throws IOException {
        try (var s = db.prepareStatement("SELECT * FROM jobs WHERE state='QUEUED' AND dispatch_after<=? ORDER BY CASE WHEN created<? THEN 0 WHEN purpose='RECEIPT' THEN 1 ELSE 2 END,created LIMIT 1")) {
            s.setLong(1, System.currentTimeMillis());
            s.setLong(2, System.currentTimeMillis() - 10_000);
            try (var row = s.executeQuery()) {
                return row.next() ? job(row, true) : null;
            }
        } catch (SQLException ex) { throw failure(ex); }
    }

    /**
     * Makes next() skip this job for 2 seconds. It only affects a job that is still QUEUED and
     * does nothing otherwise.
     */
    synchronized void defer(Job job) throws IOException {
        try (var s = db.prepareStatement("UPDATE jobs SET dispatch_after=?,message='Waiting for the configured printer to become available.' WHERE client=? AND id=? AND state='QUEUED'")) {
            s.setLong(1, System.currentTimeMillis() + 2_000);
            s.setString(2, job.client());
            s.setString(3, job.id());
            s.executeUpdate();
        } catch (SQLException ex) { throw failure(ex); }
    }

    /**
     * A compare-and-set on state: the row changes only if its state still equals from, and false
     * means the job is missing or already moved. Any target other than QUEUED or SUBMITTING also
     * clears the stored payload.
     */
    synchronized boolean transition(String client, String id, String from, String to, String message) throws IOException {
        final var terminal = !Set.of("QUEUED", "SUBMITTING").contains(to);
        try (var s = db.prepareStatement("UPDATE jobs SET state=?,message=?" + (terminal ? ",payload=NULL" : "") + " WHERE client=? AND id=? AND state=?")) {
            s.setString(1, to);
            s.setString(2, message);
            s.setString(3, client);
            s.setString(4, id);
            s.setString(5, from);
            return s.executeUpdate() == 1;
        } catch (SQLException ex) { throw failure(ex); }
    }

    synchronized List<Job> recent() throws IOException {
        var jobs = new ArrayList<Job>();
        // The 30 newest jobs of any state, without payloads, returned as an unmodifiable list.
        try (var s = db.createStatement(); var rows = s.executeQuery("SELECT * FROM jobs ORDER BY created DESC LIMIT 30")) {
            while (rows.next()) jobs.add(job(rows, false));
            return List.copyOf(jobs);
        } catch (SQLException ex) { throw failure(ex); }
    }

    synchronized void prune() throws IOException {
        try (var s = db.prepareStatement("DELETE FROM jobs WHERE created<? AND state NOT IN ('QUEUED','SUBMITTING')")) {
            // The cutoff is 30 × 86,400,000 = 2,592,000,000 ms (30 days) before now, and active
            // jobs are kept regardless of age.
            s.setLong(1, System.currentTimeMillis() - 30L * 86_400_000L);
            s.executeUpdate();
        } catch (SQLException ex) { throw failure(ex); }
    }

    /**
     * A payload is decrypted only when requested and still present; jobs whose payload was cleared
     * come back with null.
     */
    private Job job(ResultSet row, boolean payload) throws SQLException, IOException {
        var client = row.getString("client");
        var id = row.getString("id");
        return new Job(client, id, row.getString("hash"), row.getString("purpose"), row.getString("state"),
                row.getLong("created"), row.getLong("deadline"), row.getString("message"),
                payload && row.getBytes("payload") != null ? decrypt(client + ":" + id, row.getBytes("payload")) : null);
    }

    private byte[] encrypt(String context, JsonNode value) throws IOException {
        var clear = Json.MAPPER.writeValueAsBytes(value);
        try {
            if (clear.length > MAX_CLEAR_BYTES) throw new IOException("Protected print data is too large.");
            // GCM must never reuse a nonce under the same key, so each call draws 12 fresh random
            // bytes that are stored in front of the ciphertext and tag.
            var nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            var cipher = cipher(Cipher.ENCRYPT_MODE, context, nonce);
            var encrypted = cipher.doFinal(clear);
            return ByteBuffer.allocate(12 + encrypted.length).put(nonce).put(encrypted).array();
        } catch (GeneralSecurityException ex) {
            throw new IOException("Unable to protect print data.", ex);
        } finally {
            Arrays.fill(clear, (byte) 0);
        }
    }

    private JsonNode decrypt(String context, byte[] bytes) throws IOException {
        byte[] clear = null;
        try {
            // 28 bytes is a 12-byte nonce plus a 16-byte tag, the size of an empty plaintext. A
            // wrong key, a wrong context or altered bytes fail tag verification and are reported
            // as unverifiable.
            if (bytes == null || bytes.length < 28 || bytes.length > 2_000_000) {
                throw new IOException("Saved print data is incomplete.");
            }
            clear = cipher(Cipher.DECRYPT_MODE, context, Arrays.copyOf(bytes, 12))
                    .doFinal(bytes, 12, bytes.length - 12);
            var data = Json.MAPPER.readTree(clear);
            // Anything other than a JSON object is rejected, which is what allows callers to cast
            // the result to ObjectNode.
            if (data == null || !data.isObject()) throw new IOException("Saved print data is invalid.");
            return data;
        } catch (GeneralSecurityException ex) {
            throw new IOException("Saved print data could not be verified. Keep the original files.", ex);
        } finally {
            if (clear != null) Arrays.fill(clear, (byte) 0);
        }
    }

    private Cipher cipher(int mode, String context, byte[] nonce) throws GeneralSecurityException {
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // Additional authenticated data is a fixed prefix plus the context. It is not secret, but
        // it must match exactly at encryption and decryption.
        cipher.updateAAD(("AlnoMex.com print v1:" + context).getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    /**
     * All SQL errors share one message, which SharedPrintText has a localization key for.
     */
    private static IOException failure(SQLException ex) {
        return new IOException("The local print queue could not be saved. Check disk space and retry.", ex);
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            db.close();
            Arrays.fill(key, (byte) 0);
        } catch (SQLException ex) {
            throw failure(ex);
        } finally {
            // Runs in finally, so the instance is released even when closing the database throws.
            instance.close();
        }
    }

    /** A saved print job; the decrypted payload is only loaded for dispatch. */
    record Job(
            String client,
            String id,
            String hash,
            String purpose,
            String state,
            long created,
            long deadline,
            String message,
            JsonNode payload) {
        /**
         * Leaves out the client, hash, deadline and payload.
         */
        ObjectNode publicStatus() {
            return Json.MAPPER.createObjectNode()
                    .put("jobId", id)
                    .put("purpose", purpose)
                    .put("state", state)
                    .put("createdAt", created)
                    .put("message", message);
        }

        UiText messageText() {
            return SharedPrintText.text(message);
        }
    }
}
