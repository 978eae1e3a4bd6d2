/*
 * Implements BackupCloud against a storage service's HTTP API, where each backup is an intent
 * resource plus one uploaded media file. A backup runs createIntent, createUpload, upload and then
 * complete, or fail. Listing, lookup and restore read intents back and recover the backup id and
 * trigger from the media file name that createUpload chose. Every control call goes through json
 * or command, which read a bounded JSON envelope that must report status "success". The remotes
 * map caches per-backup intent and media ids between calls, and the byte transfers themselves go
 * to HttpBackupCloud, limited to approved hosts.
 */
package com.alnomex.server.backup;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarketplaceBackupCloud implements BackupCloud {
    /**
     * Response bodies are read up to this many bytes plus one, so exactly 1,048,576 bytes is
     * accepted and 1,048,577 is rejected.
     */
    private static final int MAXIMUM_JSON_BYTES = 1024 * 1024;
    private static final Duration CONTROL_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Matches the names createUpload builds, a version 1 to 5 UUID, then "--", then "manual" or
     * "automatic", with an optional ".zip". Group 1 is the id and group 2 is the trigger.
     */
    private static final Pattern FILE_NAME = Pattern.compile("^([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12})--(manual|automatic)(?:\\.zip)?$");
    /**
     * Rejects duplicate keys and trailing tokens, and caps nesting at 32 levels, strings at 65,536
     * characters and numbers at 64 digits, so a malformed or oversized payload fails to parse
     * instead of being read loosely.
     */
    private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
        .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
        .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(32).maxStringLength(65_536).maxNumberLength(64).build())
        .build())
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /**
     * Cached view of one backup's intent. mediaId is null until an upload URL is reserved.
     * metadata is null when the entry was rebuilt by find or listRemote rather than created by
     * createIntent.
     */
    private record Remote(long intentId, Long mediaId, BackupContract.Metadata metadata, long archiveBytes, long createdAt, long availableAt, BackupContract.BackupState state) {
        Remote withMedia(long value) {
            return new Remote(intentId, value, metadata, archiveBytes, createdAt, availableAt, state);
        }

        Remote withoutMedia() {
            return new Remote(intentId, null, metadata, archiveBytes, createdAt, availableAt, state);
        }

        Remote withView(long created, long available, BackupContract.BackupState next) {
            return new Remote(intentId, mediaId, metadata, archiveBytes, created, available, next);
        }
    }

    /**
     * One intent row parsed by listed(), with the backup id and trigger taken from the media file
     * name.
     */
    private record Listed(UUID backupId, BackupContract.Trigger trigger, long intentId, Long mediaId, BackupContract.BackupState state, long createdAt, long availableAt, long archiveBytes) {
    }

    private final URI storageBase;
    private final HttpClient client;
    private final Supplier<Map<String, String>> controlHeaders;
    private final UUID localServerId;
    private final HttpBackupCloud transfers;
    /**
     * Keyed by backup id and shared by all public methods. Entries are replaced whole with new
     * records, never mutated.
     */
    private final Map<UUID, Remote> remotes = new ConcurrentHashMap<>();

    public MarketplaceBackupCloud(URI storageBase, Supplier<Map<String, String>> controlHeaders, UUID localServerId) {
        // Redirects are disabled, so a control endpoint cannot forward requests or credentials to
        // another host.
        this(storageBase, HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build(), controlHeaders, localServerId);
    }

    MarketplaceBackupCloud(URI storageBase, HttpClient client, Supplier<Map<String, String>> controlHeaders, UUID localServerId) {
        this.storageBase = normalize(storageBase);
        this.client = Objects.requireNonNull(client, "client");
        this.controlHeaders = Objects.requireNonNull(controlHeaders, "controlHeaders");
        this.localServerId = BackupContract.requireId(localServerId, "localServerId");
        // The transfer client only accepts upload and download URLs that pass this predicate,
        // which allows S3 hosts, or loopback HTTP on the control port when the control base is
        // itself loopback.
        this.transfers = new HttpBackupCloud(this.storageBase, client, controlHeaders, CONTROL_TIMEOUT,
            transfer -> approvedS3Transfer(transfer) || loopbackFixtureTransfer(this.storageBase, transfer));
    }

    /**
     * The backup id is sent as the Idempotency-Key, which is what lets find repeat this POST later
     * to recover the same intent. The service must answer PENDING, or the intent is refused.
     */
    @Override
    public BackupContract.Intent createIntent(IntentRequest request) throws Exception {
        BackupContract.Metadata metadata = request.metadata();
        JsonNode data = json("POST", intentPath(metadata.storeId(), ""), null, request.backupId().toString());
        long intentId = positive(data, "intent_id");
        BackupContract.BackupState state = state(data.path("status").asText());
        if (state != BackupContract.BackupState.AWAITING_UPLOAD) {
            throw new IOException("The backup intent is not ready for upload.");
        }
        // A missing or null created_at gives 0 from timestamp(), so the local clock stands in.
        long created = timestamp(data.path("created_at"));
        if (created == 0L) {
            created = System.currentTimeMillis();
        }
        // Stores the caller's metadata with the entry, which is what later lets remote() match the
        // store id for createUpload and complete.
        remotes.put(request.backupId(), new Remote(intentId, null, metadata, request.archiveBytes(), created, 0L, state));
        // The 15-minute expiry is computed from the local clock, not from the service.
        return new BackupContract.Intent(request.backupId(), state, System.currentTimeMillis() + Duration.ofMinutes(15).toMillis(), request.archiveBytes());
    }

    /**
     * A repeated call first deletes the previously reserved media, so at most one reservation is
     * tracked per backup.
     */
    @Override
    public BackupContract.TransferGrant createUpload(long storeId, BackupContract.UploadRequest request) throws Exception {
        Remote remote = remote(storeId, request.backupId());
        if (remote.mediaId() != null) {
            deleteMedia(storeId, remote.mediaId());
            remote = remote.withoutMedia();
            remotes.put(request.backupId(), remote);
        }
        // For a manual trigger this yields "<backupId>--manual.zip", the exact form FILE_NAME
        // later parses to map intent rows back to backups.
        String file = request.backupId() + "--" + remote.metadata().trigger().name().toLowerCase(Locale.ROOT) + ".zip";
        // The intent id is the entity the media is attached to. The file name and content type are
        // URL-encoded, while the numeric values are appended as they are.
        URI uri = storagePath(storeId, "files/get-upload-signed-url?entity=standalone_backup&entityId=" + remote.intentId()
            + "&purpose=backup&filename=" + query(file) + "&contentType=" + query("application/zip") + "&ext=zip&size=" + request.archiveBytes());
        JsonNode data = json("GET", uri, null, null);
        long mediaId = positive(data, "mediaId");
        URI upload = uri(data.path("url").asText(), "upload URL");
        // The media id must be cached before returning, because complete() reads it to mark the
        // upload and publish the intent.
        remotes.put(request.backupId(), remote.withMedia(mediaId));
        return new BackupContract.TransferGrant(upload, Map.of("Content-Type", "application/zip"),
            System.currentTimeMillis() + Duration.ofMinutes(15).toMillis(), request.archiveBytes());
    }

    @Override
    public void upload(BackupContract.TransferGrant grant, Path archive) throws Exception {
        transfers.upload(grant, archive);
    }

    /**
     * Marks the media upload as successful, then sets the intent to AVAILABLE with that media id.
     * Only the second step decides the outcome.
     */
    @Override
    public BackupContract.BackupView complete(long storeId, BackupContract.Completion completion) throws Exception {
        Remote remote = remote(storeId, completion.backupId());
        if (remote.mediaId() == null) {
            throw new IOException("The backup media reservation is missing.");
        }
        Exception mediaFailure = null;
        try {
            json("PUT", storagePath(storeId, "media/update-upload-status?mediaId=" + remote.mediaId() + "&status=success"), null, null);
        } catch (Exception uncertain) {
            // The intent transition below is the final proof; this failure is
            // only reported if that transition fails too.
            mediaFailure = uncertain;
        }
        // The intent status body links the media id to the intent while switching it to AVAILABLE.
        ObjectNode body = JSON.createObjectNode();
        body.put("media_id", remote.mediaId());
        body.put("status", "AVAILABLE");
        Listed listed;
        try {
            listed = listed(json("PUT", intentPath(storeId, "/" + remote.intentId() + "/status"), body, null));
        } catch (Exception uncertain) {
            // A successful PUT may be followed by response loss. Reconcile
            // against the current resource; if it is not provably AVAILABLE for
            // this backup, rethrow the original fault.
            try {
                // Reconciliation accepts the GET result only if the file name maps to this backup
                // id and the state is AVAILABLE. Otherwise control falls through to rethrow.
                Listed current = listed(json("GET", intentPath(storeId, "/" + remote.intentId()), null, null));
                if (current != null && completion.backupId().equals(current.backupId())
                        && current.state() == BackupContract.BackupState.AVAILABLE) {
                    remotes.put(completion.backupId(), remote.withView(current.createdAt(), current.availableAt(), current.state()));
                    return view(storeId, current);
                }
            } catch (Exception reconciliation) {
                // Preserve the original completion fault as primary.
                uncertain.addSuppressed(reconciliation);
            }
            // The media-status failure is attached only on this path. On a successful publish it
            // is discarded.
            if (mediaFailure != null) {
                uncertain.addSuppressed(mediaFailure);
            }
            throw uncertain;
        }
        // A successful PUT whose returned row cannot be parsed, belongs to another backup, or is
        // not AVAILABLE still counts as failure.
        if (listed == null || !completion.backupId().equals(listed.backupId())
                || listed.state() != BackupContract.BackupState.AVAILABLE) {
            throw new IOException("The backup intent was not published as available.");
        }
        remotes.put(completion.backupId(), remote.withView(listed.createdAt(), listed.availableAt(), listed.state()));
        return view(storeId, listed);
    }

    /**
     * Unknown backup ids are ignored. For known ones, the entity's media is cleaned up, then the
     * reserved media is deleted, then the intent is set to FAILED.
     */
    @Override
    public void fail(long storeId, UUID backupId, String stage, String errorCode, boolean retryable) throws Exception {
        Remote remote = remotes.get(backupId);
        if (remote == null) {
            return;
        }
        // command() treats a 404 on DELETE as done. Any other failure throws before the FAILED
        // status is sent.
        deleteEntityMedia(storeId, remote.intentId());
        if (remote.mediaId() != null) {
            deleteMedia(storeId, remote.mediaId());
            remote = remote.withoutMedia();
            remotes.put(backupId, remote);
        }
        ObjectNode body = JSON.createObjectNode();
        body.put("status", "FAILED");
        json("PUT", intentPath(storeId, "/" + remote.intentId() + "/status"), body, null);
    }

    /**
     * Rows whose media file name does not match FILE_NAME, or that lack created_at, are left out
     * by listed().
     */
    @Override
    public List<BackupContract.BackupView> list(long storeId) throws Exception {
        List<BackupContract.BackupView> result = new ArrayList<>();
        for (Listed listed : listRemote(storeId)) {
            result.add(view(storeId, listed));
        }
        return List.copyOf(result);
    }

    /**
     * Builds a cache entry when there is none, then reads the intent and prefers a fully parsed
     * row. Otherwise it falls back to the raw status and timestamps.
     */
    @Override
    public Optional<BackupContract.BackupView> find(long storeId, UUID backupId) throws Exception {
        BackupContract.requireId(backupId, "backupId");
        Remote remote = remotes.get(backupId);
        if (remote == null) {
            // Without a cached intent, repeat the intent creation with the
            // backup id as idempotency key to recover the existing intent.
            JsonNode recovered = json("POST", intentPath(storeId, ""), null, backupId.toString());
            long intentId = positive(recovered, "intent_id");
            long created = timestamp(recovered.path("created_at"));
            if (created <= 0L) {
                created = System.currentTimeMillis();
            }
            BackupContract.BackupState recoveredState = state(recovered.path("status").asText());
            // Recovered entries have no metadata and zero archive bytes, so createUpload and
            // complete will still refuse this backup.
            remote = new Remote(intentId, null, null, 0L, created, timestamp(recovered.path("available_at")), recoveredState);
            remotes.put(backupId, remote);
        }
        JsonNode data = json("GET", intentPath(storeId, "/" + remote.intentId()), null, null);
        Listed exact = listed(data);
        // A row that parses and names this backup refreshes the cache while keeping any metadata
        // from createIntent.
        if (exact != null && backupId.equals(exact.backupId())) {
            remotes.put(backupId, new Remote(exact.intentId(), exact.mediaId(), remote.metadata(), exact.archiveBytes(),
                exact.createdAt(), exact.availableAt(), exact.state()));
            return Optional.of(view(storeId, exact));
        }
        // This fallback runs when the intent has no matching media file, for example before
        // upload. An unknown status still throws here.
        BackupContract.BackupState current = state(data.path("status").asText());
        long created = timestamp(data.path("created_at"));
        if (created <= 0L) {
            created = remote.createdAt();
        }
        long available = timestamp(data.path("available_at"));
        // Without cached metadata the trigger defaults to MANUAL and the device label to empty.
        BackupContract.Trigger trigger = remote.metadata() == null ? BackupContract.Trigger.MANUAL : remote.metadata().trigger();
        String device = remote.metadata() == null ? "" : remote.metadata().deviceLabel();
        return Optional.of(new BackupContract.BackupView(backupId, storeId, localServerId, trigger,
            current, created, available, remote.archiveBytes(), "", device));
    }

    /**
     * Looks the backup up in the fresh listing rather than the cache, so a backup outside the 50
     * listed rows is reported as not found.
     */
    @Override
    public BackupContract.RestoreGrant createRestore(RestoreRequest request) throws Exception {
        Listed selected = listRemote(request.storeId()).stream()
            .filter(value -> value.backupId().equals(request.backupId()))
            .findFirst()
            .orElseThrow(() -> new CloudException(404, "BACKUP_NOT_FOUND", "The selected backup is no longer available."));
        // A restore needs an AVAILABLE intent with a media id and a positive file size, and the
        // size becomes the expected byte count of the download.
        if (selected.state() != BackupContract.BackupState.AVAILABLE || selected.mediaId() == null || selected.archiveBytes() <= 0L) {
            throw new CloudException(409, "BACKUP_NOT_AVAILABLE", "The selected backup is not available for restore.");
        }
        JsonNode data = json("GET", storagePath(request.storeId(), "media/" + selected.mediaId() + "/download"), null, null);
        URI download = uri(data.path("url").asText(), "download URL");
        // The download grant sends no extra headers and expires one hour from the local clock.
        BackupContract.TransferGrant transfer = new BackupContract.TransferGrant(download, Map.of(),
            System.currentTimeMillis() + Duration.ofHours(1).toMillis(), selected.archiveBytes());
        return new BackupContract.RestoreGrant(request.requestId(), request.backupId(), transfer, selected.archiveBytes(), "");
    }

    @Override
    public Path download(BackupContract.RestoreGrant grant, Path destination) throws Exception {
        return transfers.download(grant, destination);
    }

    @Override
    public void completeRestore(long storeId, BackupContract.RestoreReport report) {
        // No restore receipt is sent to the cloud.
    }

    @Override
    public void failRestore(long storeId, BackupContract.RestoreReport report) {
        // No restore receipt is sent to the cloud.
    }

    /**
     * Fetches at most 50 intents. As a side effect it replaces the cache entry of each parsed row.
     */
    private List<Listed> listRemote(long storeId) throws Exception {
        JsonNode data = json("GET", intentPath(storeId, "?limit=50"), null, null);
        if (!data.isArray()) {
            throw new IOException("The backup history response is invalid.");
        }
        List<Listed> result = new ArrayList<>();
        for (JsonNode row : data) {
            Listed listed = listed(row);
            if (listed != null) {
                result.add(listed);
                // Carries over metadata from an existing entry, so a backup started in this
                // process keeps its store id check and trigger.
                BackupContract.Metadata metadata = remotes.containsKey(listed.backupId()) ? remotes.get(listed.backupId()).metadata() : null;
                remotes.put(listed.backupId(), new Remote(listed.intentId(), listed.mediaId(), metadata,
                    listed.archiveBytes(), listed.createdAt(), listed.availableAt(), listed.state()));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns null rather than throwing when a row is not an object, has no matching file name or
     * has no created_at. Invalid intent ids, statuses or timestamps still throw.
     */
    private Listed listed(JsonNode value) throws IOException {
        if (value == null || !value.isObject()) {
            return null;
        }
        // path() yields a missing node instead of null, so rows without "media" fall through to an
        // empty name and no match.
        JsonNode media = value.path("media");
        String name = media.path("file_name").asText("");
        Matcher match = FILE_NAME.matcher(name);
        if (!match.matches()) {
            return null;
        }
        UUID backupId;
        try {
            backupId = UUID.fromString(match.group(1));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        BackupContract.Trigger trigger = "automatic".equals(match.group(2)) ? BackupContract.Trigger.AUTOMATIC : BackupContract.Trigger.MANUAL;
        long intentId = positive(value, "intent_id");
        // media_id is optional here. A missing or non-numeric value leaves mediaId null, which
        // createRestore then rejects.
        Long mediaId = value.path("media_id").canConvertToLong() ? value.path("media_id").longValue() : null;
        long created = timestamp(value.path("created_at"));
        long available = timestamp(value.path("available_at"));
        // A missing file_size gives 0, which createRestore treats as not restorable.
        long bytes = media.path("file_size").asLong(0L);
        BackupContract.BackupState state = state(value.path("status").asText());
        // The check comes after parsing, so an invalid status in an undated row still throws.
        if (created <= 0L) {
            return null;
        }
        return new Listed(backupId, trigger, intentId, mediaId, state, created, available, bytes);
    }

    /**
     * Views built from listings carry empty strings for both trailing text fields, because rows
     * hold no device label.
     */
    private BackupContract.BackupView view(long storeId, Listed listed) {
        return new BackupContract.BackupView(listed.backupId(), storeId, localServerId, listed.trigger(),
            listed.state(), listed.createdAt(), listed.availableAt(), listed.archiveBytes(), "", "");
    }

    /**
     * Requires a cache entry created by createIntent for the same store. Entries rebuilt without
     * metadata, or cached under another store id, are rejected.
     */
    private Remote remote(long storeId, UUID backupId) throws IOException {
        Remote remote = remotes.get(backupId);
        if (remote == null || remote.metadata() == null || remote.metadata().storeId() != storeId) {
            throw new IOException("The active backup intent is unavailable.");
        }
        return remote;
    }

    private void deleteMedia(long storeId, long mediaId) throws Exception {
        command("DELETE", storagePath(storeId, "media/delete/" + mediaId));
    }

    /**
     * Clears all backup-purpose media on the intent entity, all query values URL-encoded.
     */
    private void deleteEntityMedia(long storeId, long intentId) throws Exception {
        command("DELETE", storagePath(storeId, "entity/media/clean?entityId=" + query(Long.toString(intentId))
            + "&entity=" + query("standalone_backup") + "&purpose=" + query("backup")));
    }

    /**
     * Works like json() but ignores any data payload. A 404 on DELETE counts as success once the
     * size bound passes, and every other failure is reported as a cleanup fault.
     */
    private void command(String method, URI target) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(target)
            .timeout(CONTROL_TIMEOUT)
            .header("Accept", "application/json")
            .method(method, HttpRequest.BodyPublishers.noBody());
        // Headers are fetched from the supplier on every call and copied, so rotated credentials
        // take effect without rebuilding this object.
        Map<String, String> headers = Map.copyOf(controlHeaders.get());
        if (headers.keySet().stream().noneMatch(name -> name.equalsIgnoreCase("Authorization"))) {
            throw new IOException("The backup cloud authority is unavailable.");
        }
        headers.forEach(request::setHeader);
        if (headers.keySet().stream().noneMatch(name -> name.equalsIgnoreCase("Accept-Language"))) {
            request.setHeader("Accept-Language", "en");
        }
        HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        byte[] bytes;
        try (InputStream input = response.body()) {
            // Reading one byte past the limit detects an oversized body without reading it all.
            bytes = input.readNBytes(MAXIMUM_JSON_BYTES + 1);
        }
        if (bytes.length > MAXIMUM_JSON_BYTES) {
            throw new IOException("The backup service response exceeds its bound.");
        }
        if ("DELETE".equals(method) && response.statusCode() == 404) {
            return;
        }
        JsonNode envelope;
        try {
            envelope = JSON.readTree(bytes);
        } catch (Exception invalid) {
            throw new IOException("The backup service returned invalid JSON.", invalid);
        }
        // For example, HTTP 200 with status "error", or HTTP 500 with status "success", both throw
        // with the response's status code.
        if (envelope == null || !envelope.isObject() || response.statusCode() < 200 || response.statusCode() >= 300
                || !"success".equalsIgnoreCase(envelope.path("status").asText())) {
            throw new CloudException(response.statusCode(), "BACKUP_MEDIA_CLEANUP_FAILED",
                "The previous backup upload reservation could not be cleared.");
        }
    }

    /**
     * Sends one control request and returns the envelope's "data" node. Transport, size, JSON,
     * HTTP status and envelope status failures all throw before data is read.
     */
    private JsonNode json(String method, URI target, ObjectNode body, String idempotencyKey) throws Exception {
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body));
        HttpRequest.Builder request = HttpRequest.newBuilder(target)
            .timeout(CONTROL_TIMEOUT)
            .header("Accept", "application/json")
            .method(method, publisher);
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        // Only createIntent and find's recovery path pass a key, in both cases the backup id.
        if (idempotencyKey != null) {
            request.header("Idempotency-Key", idempotencyKey);
        }
        // Copied into an immutable map, so a null key or value from the supplier fails here, and a
        // missing Authorization header stops the request before sending.
        Map<String, String> headers = Map.copyOf(controlHeaders.get());
        if (headers.keySet().stream().noneMatch(name -> name.equalsIgnoreCase("Authorization"))) {
            throw new IOException("The backup cloud authority is unavailable.");
        }
        headers.forEach(request::setHeader);
        if (headers.keySet().stream().noneMatch(name -> name.equalsIgnoreCase("Accept-Language"))) {
            request.setHeader("Accept-Language", "en");
        }
        HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        byte[] bytes;
        try (InputStream input = response.body()) {
            bytes = input.readNBytes(MAXIMUM_JSON_BYTES + 1);
        }
        if (bytes.length > MAXIMUM_JSON_BYTES) {
            throw new IOException("The backup service response exceeds its bound.");
        }
        JsonNode envelope;
        try {
            envelope = JSON.readTree(bytes);
        } catch (Exception invalid) {
            throw new IOException("The backup service returned invalid JSON.", invalid);
        }
        if (envelope == null || !envelope.isObject()) {
            throw new IOException("The backup service returned invalid JSON.");
        }
        // Both a 2xx code and status "success" (case-insensitive) are required. The exception code
        // embeds the HTTP status, such as BACKUP_CLOUD_HTTP_404.
        if (response.statusCode() < 200 || response.statusCode() >= 300
                || !"success".equalsIgnoreCase(envelope.path("status").asText())) {
            // Control characters become spaces. A blank message, or one over 500 characters after
            // trimming, is replaced by a generic text.
            String message = envelope.path("message").asText("").replaceAll("[\\p{Cntrl}]", " ").trim();
            if (message.isBlank() || message.length() > 500) {
                message = "The backup service request failed.";
            }
            throw new CloudException(response.statusCode(), "BACKUP_CLOUD_HTTP_" + response.statusCode(), message);
        }
        // A present but empty object or array is accepted. Only a missing or JSON-null data node
        // is rejected.
        JsonNode data = envelope.path("data");
        if (data.isMissingNode() || data.isNull()) {
            throw new IOException("The backup service response has no data.");
        }
        return data;
    }

    private URI intentPath(long storeId, String suffix) {
        return storagePath(storeId, "backup-intents" + suffix);
    }

    private URI storagePath(long storeId, String suffix) {
        if (storeId <= 0L) {
            throw new IllegalArgumentException("storeId must be positive.");
        }
        return storageBase.resolve(storeId + "/" + suffix);
    }

    /**
     * Accepts HTTPS, or HTTP only for loopback hosts. It rejects user info, query and fragment,
     * and forces a trailing slash on the path.
     */
    private static URI normalize(URI value) {
        URI uri = Objects.requireNonNull(value, "storageBase");
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        boolean loopback = "http".equalsIgnoreCase(uri.getScheme()) && isLoopback(uri.getHost());
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || (!https && !loopback)) {
            throw new IllegalArgumentException("Invalid Marketplace storage endpoint.");
        }
        String path = uri.getPath();
        if (path == null || path.isBlank()) {
            path = "/";
        }
        // Without the trailing slash, resolve() would replace the last segment: "/api" plus "7/x"
        // would give "/7/x" instead of "/api/7/x".
        if (!path.endsWith("/")) {
            path += "/";
        }
        // Rebuilt from scheme, authority and path only, which also drops anything the checks above
        // ruled out.
        return URI.create(uri.getScheme() + "://" + uri.getAuthority() + path);
    }

    /**
     * Allows HTTPS without user info to "s3.amazonaws.com", or to hosts ending in an "s3" label
     * with an optional "."- or "-"-joined suffix under amazonaws.com, either alone or after a
     * bucket prefix.
     */
    private static boolean approvedS3Transfer(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("s3.amazonaws.com")
            || host.matches("^(?:[a-z0-9][a-z0-9.-]*\\.)?s3(?:[.-][a-z0-9-]+)?\\.amazonaws\\.com$");
    }

    /**
     * Plain HTTP transfers are allowed only when the control base and the transfer URL are both
     * loopback and use the same port.
     */
    private static boolean loopbackFixtureTransfer(URI control, URI transfer) {
        return "http".equalsIgnoreCase(control.getScheme()) && isLoopback(control.getHost())
            && transfer != null && "http".equalsIgnoreCase(transfer.getScheme())
            && isLoopback(transfer.getHost()) && control.getPort() == transfer.getPort();
    }

    /**
     * getByName may resolve names through DNS. Any lookup error counts as not loopback.
     */
    private static boolean isLoopback(String host) {
        try {
            return host != null && InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Form-encodes as UTF-8, so spaces become "+".
     */
    private static String query(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Relative or host-less URLs are rejected. The host allow-list is applied later, by the
     * transfer client.
     */
    private static URI uri(String value, String name) throws IOException {
        try {
            URI result = URI.create(value);
            if (result.getHost() == null) {
                throw new IllegalArgumentException();
            }
            return result;
        } catch (Exception invalid) {
            throw new IOException("The backup service returned an invalid " + name + ".", invalid);
        }
    }

    /**
     * Textual numbers, fractions, zero and negatives are all rejected. For example, 5 passes,
     * while "5" and 0 throw.
     */
    private static long positive(JsonNode value, String field) throws IOException {
        JsonNode selected = value.path(field);
        if (selected.isIntegralNumber() && selected.canConvertToLong() && selected.longValue() > 0L) {
            return selected.longValue();
        }
        throw new IOException("The backup service returned an invalid " + field + ".");
    }

    /**
     * Trims and upper-cases first, so " pending " maps to AWAITING_UPLOAD, while an empty or
     * unknown status throws.
     */
    private static BackupContract.BackupState state(String value) throws IOException {
        return switch (value == null ? "" : value.trim().toUpperCase(Locale.ROOT)) {
            case "PENDING" -> BackupContract.BackupState.AWAITING_UPLOAD;
            case "AVAILABLE" -> BackupContract.BackupState.AVAILABLE;
            case "FAILED" -> BackupContract.BackupState.UPLOAD_FAILED;
            default -> throw new IOException("The backup service returned an unsupported state.");
        };
    }

    /**
     * Missing or null gives 0, which callers treat as absent. Integers are returned as they are,
     * and text is parsed as an instant or as an offset date-time.
     */
    private static long timestamp(JsonNode value) throws IOException {
        if (value == null || value.isMissingNode() || value.isNull()) {
            return 0L;
        }
        if (value.isIntegralNumber()) {
            return value.longValue();
        }
        // The instant form is tried first, and the offset form parses text that the instant parser
        // rejects. If both fail, the second parser's error is the cause.
        if (value.isTextual()) {
            try {
                return Instant.parse(value.asText()).toEpochMilli();
            } catch (Exception ignored) {
                try {
                    return OffsetDateTime.parse(value.asText()).toInstant().toEpochMilli();
                } catch (Exception invalid) {
                    throw new IOException("The backup service returned an invalid timestamp.", invalid);
                }
            }
        }
        throw new IOException("The backup service returned an invalid timestamp.");
    }
}
