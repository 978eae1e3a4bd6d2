package com.alnomex.server.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loopback backup storage for trying backups without the cloud. Each backup is kept as
 * "<backup id>.zip" with a "<backup id>.json" record in a folder per store under the root, so the
 * archives can be opened and restored again after a restart.
 */
public final class MockBackupCloudServer implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CONTROL = Pattern.compile(
            "/storage/([1-9][0-9]{0,18})/(backups|restores)(?:/([0-9a-f-]{36})(?:/(upload|complete|fail))?)?");
    private static final Pattern TRANSFER = Pattern.compile("/transfer/([1-9][0-9]{0,18})/([0-9a-f-]{36})");

    private final Path root;
    private final HttpServer http;
    private final ExecutorService workers;

    public MockBackupCloudServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        Files.createDirectories(this.root);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        workers = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task, "alnomex-mock-backup-cloud");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The mock keeps its backups in the user's Downloads folder by default. */
    public static Path downloadsRoot() {
        return Path.of(System.getProperty("user.home"), "Downloads", "AlnoMex Mock Backups").toAbsolutePath().normalize();
    }

    public URI storageBase() {
        return URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/storage/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            try {
                Matcher transfer = TRANSFER.matcher(path);
                if (transfer.matches()) { transfer(exchange, transfer.group(1), UUID.fromString(transfer.group(2))); return; }
                Matcher control = CONTROL.matcher(path);
                if (!control.matches()) { reply(exchange, 404, error("NOT_FOUND")); return; }
                long store = Long.parseLong(control.group(1));
                JsonNode body = "POST".equals(exchange.getRequestMethod())
                        ? JSON.readTree(exchange.getRequestBody().readNBytes(1024 * 1024)) : JSON.createObjectNode();
                JsonNode data = control.group(2).equals("backups")
                        ? backups(exchange.getRequestMethod(), store, control.group(3), control.group(4), body)
                        : restores(store, control.group(3), control.group(4), body);
                reply(exchange, 200, JSON.createObjectNode().put("status", "success").set("data", data));
            } catch (MockFailure failure) {
                reply(exchange, failure.status, error(failure.code));
            } catch (Exception invalid) {
                reply(exchange, 400, error("BACKUP_REQUEST_INVALID"));
            }
        }
    }

    private JsonNode backups(String method, long store, String id, String action, JsonNode body) throws Exception {
        if (id == null && "GET".equals(method)) {
            var rows = JSON.createArrayNode();
            Path folder = root.resolve(Long.toString(store));
            if (Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS))
                try (var files = Files.list(folder)) {
                    for (Path file : files.filter(name -> name.toString().endsWith(".json")).sorted().toList())
                        rows.add(JSON.readTree(file.toFile()));
                }
            return rows;
        }
        if (id == null) {
            UUID backup = UUID.fromString(body.path("backup_id").asText());
            JsonNode metadata = body.path("metadata");
            ObjectNode record = JSON.createObjectNode().put("backup_id", backup.toString()).put("store_id", store)
                    .put("server_id", metadata.path("serverId").asText()).put("trigger", metadata.path("trigger").asText())
                    .put("state", "AWAITING_UPLOAD").put("created_at", System.currentTimeMillis()).put("available_at", 0)
                    .put("archive_bytes", body.path("archive_bytes").asLong())
                    .put("archive_sha256", body.path("archive_sha256").asText())
                    .put("device_label", metadata.path("deviceLabel").asText(""));
            save(record);
            return JSON.createObjectNode().put("backup_id", backup.toString()).put("state", "AWAITING_UPLOAD")
                    .put("expires_at", expiry()).put("maximum_bytes", record.path("archive_bytes").asLong());
        }
        ObjectNode record = record(store, UUID.fromString(id));
        switch (action == null ? "" : action) {
            case "upload" -> {
                ObjectNode grant = transferGrant(store, id, record.path("archive_bytes").asLong());
                grant.putObject("headers").put("Content-Type", "application/zip");
                return grant;
            }
            case "complete" -> {
                Path archive = archive(store, UUID.fromString(id));
                if (!Files.isRegularFile(archive) || Files.size(archive) != body.path("archive_bytes").asLong()
                        || !sha256(archive).equals(body.path("archive_sha256").asText()))
                    throw new MockFailure(409, "BACKUP_OBJECT_MISMATCH");
                record.put("state", "AVAILABLE").put("available_at", System.currentTimeMillis());
                save(record);
                return record;
            }
            case "fail" -> {
                record.put("state", "UPLOAD_FAILED");
                save(record);
                return JSON.createObjectNode();
            }
            default -> throw new MockFailure(404, "NOT_FOUND");
        }
    }

    private JsonNode restores(long store, String id, String action, JsonNode body) throws Exception {
        // Restore reports are accepted and not kept.
        if (id != null) return JSON.createObjectNode();
        if (action != null) throw new MockFailure(404, "NOT_FOUND");
        ObjectNode record = record(store, UUID.fromString(body.path("backup_id").asText()));
        if (!"AVAILABLE".equals(record.path("state").asText())) throw new MockFailure(409, "BACKUP_NOT_AVAILABLE");
        ObjectNode grant = JSON.createObjectNode().put("restore_id", UUID.randomUUID().toString())
                .put("backup_id", record.path("backup_id").asText())
                .put("archive_bytes", record.path("archive_bytes").asLong())
                .put("archive_sha256", record.path("archive_sha256").asText());
        grant.set("download", transferGrant(store, record.path("backup_id").asText(), record.path("archive_bytes").asLong()));
        return grant;
    }

    private void transfer(HttpExchange exchange, String store, UUID backup) throws Exception {
        Path archive = archive(Long.parseLong(store), backup);
        ObjectNode record = record(Long.parseLong(store), backup);
        if ("PUT".equals(exchange.getRequestMethod())) {
            Path pending = archive.resolveSibling(archive.getFileName() + ".pending");
            try (InputStream input = exchange.getRequestBody()) {
                Files.copy(input, pending, StandardCopyOption.REPLACE_EXISTING);
            }
            if (Files.size(pending) > record.path("archive_bytes").asLong()) {
                Files.delete(pending);
                throw new MockFailure(413, "BACKUP_TOO_LARGE");
            }
            Files.move(pending, archive, StandardCopyOption.REPLACE_EXISTING);
            record.put("state", "UPLOADED");
            save(record);
            exchange.sendResponseHeaders(200, -1);
        } else if ("GET".equals(exchange.getRequestMethod()) && Files.isRegularFile(archive)) {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, Files.size(archive));
            try (OutputStream output = exchange.getResponseBody()) { Files.copy(archive, output); }
        } else {
            throw new MockFailure(404, "NOT_FOUND");
        }
    }

    private ObjectNode transferGrant(long store, String backup, long bytes) {
        ObjectNode grant = JSON.createObjectNode().put("url", "http://127.0.0.1:" + http.getAddress().getPort()
                + "/transfer/" + store + "/" + backup).put("expires_at", expiry()).put("maximum_bytes", bytes);
        grant.putObject("headers");
        return grant;
    }

    private ObjectNode record(long store, UUID backup) throws Exception {
        Path file = root.resolve(store + "/" + backup + ".json");
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new MockFailure(404, "BACKUP_NOT_FOUND");
        return (ObjectNode) JSON.readTree(file.toFile());
    }

    private void save(ObjectNode record) throws IOException {
        Path folder = root.resolve(record.path("store_id").asText());
        Files.createDirectories(folder);
        Files.write(folder.resolve(record.path("backup_id").asText() + ".json"), JSON.writeValueAsBytes(record));
    }

    private Path archive(long store, UUID backup) {
        return root.resolve(store + "/" + backup + ".zip");
    }

    private static long expiry() {
        return System.currentTimeMillis() + Duration.ofMinutes(15).toMillis();
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static ObjectNode error(String code) {
        return JSON.createObjectNode().put("status", "error").put("error_code", code);
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static final class MockFailure extends Exception {
        final int status;
        final String code;

        MockFailure(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    @Override public void close() {
        http.stop(0);
        workers.shutdownNow();
    }
}
