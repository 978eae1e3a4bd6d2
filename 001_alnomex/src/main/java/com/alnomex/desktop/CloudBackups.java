/*
 * Performs scheduled and manual backups, backup history and restores for one store by calling the
 * local host's per-store backup endpoints and turning each JSON "data" object into Status, Backup
 * and RestoreJob values. Each method that returns a Status passes it through remember, so
 * lastStatus always holds the latest view. guardStatus relies on that retained value already
 * carrying a current restore, so a restore must have been recorded first. restore signs in to the
 * cloud and local hosts and posts the request with cloud-owner proof; when its outcome is unknown
 * it records an uncertain REQUESTING job, which guardStatus later resolves against the guard
 * host's server info.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

final class CloudBackups implements BackupOperations {
    /**
     * After 7 minutes (420,000 ms), an uncertain restore request that a ready guard host still
     * does not report is treated as never accepted.
     */
    static final long UNCERTAIN_REQUEST_WINDOW_MILLIS = Duration.ofMinutes(7).toMillis();
    private final AlnoMexApi api;
    private final SessionAccess session;
    /**
     * Fixed from the first context; every backup URL is built from it, and runtimeContext refuses
     * contexts for other stores.
     */
    private final String storeId;
    private final AlnoMexApi cloudApi;
    /**
     * Obtained from api.guardApi() and used only for the server-info read in guardStatus.
     */
    private final AlnoMexApi guardApi;
    /**
     * Injectable time source; uncertain restore timestamps and the window check both read it.
     */
    private final LongSupplier clock;
    /**
     * Replaced by runtimeContext and again before every local request with the session's current
     * context.
     */
    private volatile SessionAccess.Context context;
    /**
     * Read by guardStatus and by the uncertain-restore path in restore, which build their results
     * on top of it.
     */
    private volatile Status lastStatus = Status.checking(true);

    CloudBackups(AlnoMexApi api, SessionAccess session, SessionAccess.Context context) {
        this(api, session, context, new AlnoMexApi("https://cloud-api.example"));
    }

    CloudBackups(AlnoMexApi api, SessionAccess session, SessionAccess.Context context, AlnoMexApi cloudApi) {
        // Uses wall-clock milliseconds, so createdAt values compare directly with host timestamps
        // in the same unit.
        this(api, session, context, cloudApi, System::currentTimeMillis);
    }

    CloudBackups(
            AlnoMexApi api,
            SessionAccess session,
            SessionAccess.Context context,
            AlnoMexApi cloudApi,
            LongSupplier clock) {
        this.api = Objects.requireNonNull(api);
        this.session = Objects.requireNonNull(session);
        this.context = Objects.requireNonNull(context);
        this.cloudApi = Objects.requireNonNull(cloudApi);
        this.clock = Objects.requireNonNull(clock);
        this.guardApi = api.guardApi();
        this.storeId = context.store().id();
    }

    /**
     * Accepts only a context whose store id matches storeId; a mismatch throws and leaves the
     * current context in place.
     */
    void runtimeContext(SessionAccess.Context updated) {
        if (!storeId.equals(updated.store().id())) {
            throw new IllegalArgumentException("Backup context belongs to another store.");
        }
        this.context = updated;
    }

    @Override public Status status() throws Exception { return remember(status(request("GET", "status", null))); }

    @Override public Status guardStatus() throws Exception {
        JsonNode observation = guardApi.request("GET", "/marketplace/v1/server/info", null, null).path("data");
        String stage = observation.path("restore_stage").asText("");
        Status retained = lastStatus;
        RestoreJob previous = retained.currentRestore();
        // Without a retained restore there is nothing to match the observation against, so the
        // call fails instead of guessing.
        if (previous == null) throw new IOException("The local restore stage is temporarily unavailable.");
        String observedBackup = observation.path("restore_backup_id").asText("");
        // Absence is authoritative only when the host reports READY and has no stage, job id or
        // backup id for any restore.
        boolean authoritativeAbsence = "READY".equals(observation.path("readiness").asText())
                && stage.isBlank()
                && observation.path("restore_job_id").asText("").isBlank()
                && observedBackup.isBlank();
        // An uncertain request that the ready host still does not know after the window was never accepted.
        if (authoritativeAbsence && "RESTORE_REQUEST_OUTCOME_UNCERTAIN".equals(previous.errorCode())
                && clock.getAsLong() - previous.createdAt() >= UNCERTAIN_REQUEST_WINDOW_MILLIS) {
            // Example: a request created at 1,000,000 ms and checked at 1,420,000 ms has waited
            // exactly the window, so it becomes FAILED with RESTORE_REQUEST_NOT_ACCEPTED, keeping
            // its ids and createdAt.
            return remember(withRestore(retained, new RestoreJob(
                    previous.jobId(), previous.backupId(), previous.restoreId(), "FAILED",
                    previous.createdAt(), clock.getAsLong(), "RESTORE_REQUEST_NOT_ACCEPTED")));
        }
        String observedJob = observation.path("restore_job_id").asText("");
        // Blank ids from the host are tolerated, but any reported id must match the retained
        // request; a blank stage on a host that is not authoritatively idle also fails here.
        if (stage.isBlank() || (!observedBackup.isBlank() && !observedBackup.equals(previous.backupId()))
                || (!observedJob.isBlank() && !observedJob.equals(previous.jobId()))) {
            throw new IOException("The local restore observation belongs to another request.");
        }
        // Merges host progress into the retained request: the host's job id when given, the
        // retained backup, restore id and createdAt, and the previous updatedAt if the host omits
        // it.
        RestoreJob restore = new RestoreJob(
                observedJob.isBlank() ? previous.jobId() : observedJob,
                previous.backupId(), previous.restoreId(), stage, previous.createdAt(),
                observation.path("restore_updated_at").asLong(previous.updatedAt()),
                observation.path("restore_error_code").asText(""));
        return remember(withRestore(retained, restore));
    }

    @Override public Status configure(boolean enabled, String localTime, String zoneId) throws Exception {
        // Both values are validated locally before any request; a bad time or zone throws a
        // java.time exception and nothing is sent.
        LocalTime.parse(localTime);
        ZoneId.of(zoneId);
        var body = Json.MAPPER.createObjectNode().put("enabled", enabled).put("local_time", localTime).put("zone_id", zoneId);
        return remember(status(request("PUT", "settings", body)));
    }

    @Override public Status backUpNow() throws Exception { return remember(status(request("POST", "run", null))); }

    @Override public Status review(String kind, String exactStoreName) throws Exception {
        var body = Json.MAPPER.createObjectNode().put("kind", kind);
        // Only a RESTORE review sends the data acknowledgement and store name; other kinds send
        // just the kind and ignore exactStoreName.
        if ("RESTORE".equals(kind)) {
            body.put("acknowledge_current_data", true).put("store_name", exactStoreName);
        }
        return remember(status(request("POST", "review", body)));
    }

    @Override public List<Backup> history() throws Exception {
        // Rows in any state other than AVAILABLE are skipped, but one unparsable backup_id fails
        // the whole read; missing numbers read as 0.
        JsonNode rows = request("GET", "history", null).path("backups");
        if (!rows.isArray()) throw new IOException("The backup history could not be read.");
        List<Backup> result = new ArrayList<>();
        for (JsonNode row : rows) {
            if (!"AVAILABLE".equals(row.path("state").asText())) continue;
            UUID id;
            try { id = UUID.fromString(row.path("backup_id").asText()); }
            catch (IllegalArgumentException invalid) { throw new IOException("The backup history contains an invalid reference."); }
            result.add(new Backup(id, row.path("trigger").asText(), row.path("state").asText(),
                    row.path("created_at").asLong(), row.path("available_at").asLong(),
                    row.path("archive_bytes").asLong(), row.path("device_label").asText()));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    @Override public Status restore(UUID backupId, String exactStoreName, String cloudOwnerEmail, String localOwnerEmail,
                                    char[] cloudPassword, char[] localPassword) throws Exception {
        // The outer try clears both caller password arrays on every exit, including the email
        // check failing.
        try {
        if (cloudOwnerEmail == null || cloudOwnerEmail.isBlank() || localOwnerEmail == null || localOwnerEmail.isBlank()) {
            throw new IllegalArgumentException("Enter both owner sign-in emails.");
        }
        // The screen size is passed to both sign-ins; headless runs report a fixed 1024x768.
        Dimension screen = GraphicsEnvironment.isHeadless()
                ? new Dimension(1024, 768)
                : Toolkit.getDefaultToolkit().getScreenSize();
        AlnoMexApi.Session cloud;
        try {
            cloud = cloudApi.loginSession(cloudOwnerEmail.trim(), cloudPassword, screen);
        } catch (Exception failed) {
            // A cloud sign-in failure stops before any local sign-in is attempted.
            throw new RestoreFailure(RestoreFailureKind.CLOUD_SIGN_IN, failed);
        }
        // The local sign-in gets a copy that is wiped right after, because the original is still
        // needed for the request body.
        char[] loginPassword = localPassword.clone();
        CloudStore localStore;
        try {
            AlnoMexApi.Session local = api.loginSession(localOwnerEmail.trim(), loginPassword, screen);
            localStore = api.storeForUser(storeId, local.token());
            // A blank store token counts as a 403 and is reported as a local sign-in failure.
            if (localStore.token().isBlank()) {
                throw new ApiException(403, "The local store session could not be verified.");
            }
        } catch (Exception failed) {
            throw new RestoreFailure(RestoreFailureKind.LOCAL_SIGN_IN, failed);
        } finally {
            Arrays.fill(loginPassword, '\0');
        }
        // The random id is sent as request_id and must come back as the restore job id.
        UUID requestId = UUID.randomUUID();
        var body = Json.MAPPER.createObjectNode()
                .put("backup_id", backupId.toString())
                .put("request_id", requestId.toString())
                .put("store_name", exactStoreName)
                .put("acknowledge_data_replacement", true)
                .put("local_owner_password", new String(localPassword));
        // The body is serialized once; the password field is then removed from the node, and the
        // bytes are wiped in the finally block.
        byte[] bytes = Json.MAPPER.writeValueAsBytes(body);
        body.remove("local_owner_password");
        try {
            JsonNode data = api.requestWithCloudOwnerProof("POST",
                    "/marketplace/v1/stores/" + ProductService.q(storeId) + "/backups/restore",
                    localStore.token(), bytes, cloud.token()).path("data");
            Status accepted = status(data);
            RestoreJob restore = accepted.currentRestore();
            // A missing restore, or one with another job or backup id, is rejected.
            if (restore == null || !requestId.toString().equals(restore.jobId())
                    || !backupId.toString().equals(restore.backupId())) {
                throw new IOException("The local host returned a different restore request identity.");
            }
            return remember(withRestore(accepted, restore));
        } catch (Exception failed) {
            // A 409 is rethrown unwrapped and records no uncertain status.
            if (failed instanceof ApiException apiFailure && apiFailure.status == 409) throw failed;
            // Anything other than a clear rejection may have reached the host, so the outcome is uncertain.
            if (!(failed instanceof IllegalArgumentException) && !(failed instanceof ApiException apiFailure
                    && switch (apiFailure.status) { case 400, 401, 403, 404, 422, 429 -> true; default -> false; })) {
                // Example: a 500, a transport IOException or the identity mismatch above lands
                // here, while a 400 skips to the owner-verification failure.
                long now = clock.getAsLong();
                Status retained = lastStatus;
                RestoreJob uncertain = new RestoreJob(requestId.toString(), backupId.toString(), "",
                        "REQUESTING", now, now, "RESTORE_REQUEST_OUTCOME_UNCERTAIN");
                // The guarded status marks the service unavailable, restore available and OFFLINE,
                // and copies the other fields from lastStatus; it travels inside the thrown
                // failure.
                Status guarded = remember(new Status(retained.mode(), false, true, retained.canManage(),
                        ProtectionState.OFFLINE, retained.automaticEnabled(), retained.localTime(), retained.zoneId(),
                        retained.nextDueAt(), retained.lastAttemptAt(), retained.lastSuccessAt(),
                        "RESTORE_REQUEST_OUTCOME_UNCERTAIN", retained.currentJob(), uncertain));
                throw new RestoreFailure(RestoreFailureKind.OUTCOME_UNCERTAIN, failed, guarded);
            }
            // Listed HTTP statuses and IllegalArgumentException are treated as certain rejections
            // and leave lastStatus unchanged.
            throw new RestoreFailure(RestoreFailureKind.OWNER_VERIFICATION, failed);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
        } finally {
            if (cloudPassword != null) Arrays.fill(cloudPassword, '\0');
            if (localPassword != null) Arrays.fill(localPassword, '\0');
        }
    }

    /**
     * Refreshes the session context before each call so the store token used is the current one.
     */
    private JsonNode request(String method, String suffix, ObjectNode body) throws Exception {
        SessionAccess.Context current = session.command(storeId);
        context = current;
        return localRequest(method, suffix, body, current.store().token());
    }

    private JsonNode localRequest(String method, String suffix, ObjectNode body, String token) throws Exception {
        // A null body sends no payload.
        byte[] bytes = body == null ? null : Json.MAPPER.writeValueAsBytes(body);
        // A response without "data" yields a missing node, which status rejects as not an object.
        return api.request(method, "/marketplace/v1/stores/" + ProductService.q(storeId) + "/backups/" + suffix, token, bytes).path("data");
    }

    /**
     * current_job and current_restore become null unless they are JSON objects; missing scalars
     * default to empty text, 0 or false.
     */
    private static Status status(JsonNode value) throws IOException {
        if (!value.isObject()) throw new IOException("The backup status could not be read.");
        JsonNode job = value.path("current_job");
        JsonNode restore = value.path("current_restore");
        Job currentJob = job.isObject() ? new Job(
                job.path("job_id").asText(), job.path("backup_id").asText(), job.path("trigger").asText(),
                job.path("state").asText(), job.path("created_at").asLong(), job.path("updated_at").asLong(),
                job.path("attempt").asInt(), job.path("error_code").asText(), job.path("retryable").asBoolean()) : null;
        RestoreJob currentRestore = restore.isObject() ? new RestoreJob(
                restore.path("job_id").asText(), restore.path("backup_id").asText(), restore.path("restore_id").asText(),
                restore.path("stage").asText(), restore.path("created_at").asLong(),
                restore.path("updated_at").asLong(), restore.path("error_code").asText()) : null;
        return new Status(value.path("mode").asText(), value.path("service_available").asBoolean(),
                value.path("restore_available").asBoolean(), value.path("can_manage").asBoolean(),
                ProtectionState.from(value.path("protection_state").asText()),
                value.path("automatic_enabled").asBoolean(),
                value.path("local_time").asText(), value.path("zone_id").asText(), value.path("next_due_at").asLong(),
                value.path("last_attempt_at").asLong(), value.path("last_success_at").asLong(),
                value.path("error_code").asText(), currentJob, currentRestore);
    }

    private Status remember(Status value) {
        lastStatus = value;
        return value;
    }

    /**
     * Copies every field of the retained status except that it forces restoreAvailable to true and
     * substitutes the given restore.
     */
    private static Status withRestore(Status retained, RestoreJob restore) {
        return new Status(retained.mode(), retained.serviceAvailable(), true, retained.canManage(),
                retained.protectionState(), retained.automaticEnabled(), retained.localTime(), retained.zoneId(),
                retained.nextDueAt(), retained.lastAttemptAt(), retained.lastSuccessAt(), retained.errorCode(),
                retained.currentJob(), restore);
    }
}
