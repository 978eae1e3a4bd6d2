/*
 * Keeps a protected local store of paired remote print stations and of unfinished print jobs, and
 * sends print work to those stations over HTTP. Every station call first fetches /v1/info and
 * checks the station against the key thumbprints pinned at pairing. It then sends a request signed
 * with the workstation's EC key and encrypted to the station's RSA key, and decrypts the reply
 * with a one-time key carried inside that request. Connection tests, single label jobs, label
 * batches and receipts are each saved as pending before they are submitted. The pending entry is
 * cleared only on a final state, a rejecting error code or a matching resolve call, so a restarted
 * desktop can check the job again instead of printing it twice.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Pairs with remote print stations and exchanges signed, encrypted print requests with them.
 */
final class RemotePrintStations {
    /**
     * text() joins this prefix to every message suffix, so call sites pass only the short key,
     * such as "thereIsNoPendingReceipt".
     */
    private static final String PREFIX = "desktop.remotePrintStations.";
    /**
     * Checked exception that carries localized text. The inherited message is the English
     * rendering, so getMessage() gives the same language on every machine. uiText() keeps the key
     * and its values so the interface can render them in the user's locale.
     */
    private static final class Problem extends IOException implements LocalizedProblem {
        private final UiText text;
        private Problem(UiText text) {
            super(text.render(Locale.ENGLISH));
            this.text = text;
        }
        private Problem(UiText text, Throwable cause) {
            super(text.render(Locale.ENGLISH), cause);
            this.text = text;
        }
        @Override public UiText uiText() {
            return text;
        }
    }
    /**
     * protection reads and writes the store file; every change to the store goes through it.
     */
    private final ProtectedFiles protection;
    private final Path file;
    private final HttpClient http;
    private final Clock clock;
    /**
     * In-memory copy of the whole store: "version", "destinations", and the optional
     * "pendingTests", "pendingLabels" and "pendingReceipts" sections. It is read and replaced
     * inside synchronized methods, so concurrent callers see one consistent tree.
     */
    private ObjectNode saved;

    /**
     * The clock only stamps approvedAt and lastReachedAt. Deadlines sent to a station come from
     * StationInfo.now(), which estimates the station's own clock.
     */
    RemotePrintStations(Path parent) throws IOException {
        this(parent, Clock.systemUTC());
    }

    RemotePrintStations(Path parent, Clock clock) throws IOException {
        this.clock = Objects.requireNonNull(clock);
        Path directory = parent.resolve("remote-stations");
        protection = new ProtectedFiles(directory);
        file = directory.resolve("destinations.json");
        if (Files.exists(file)) saved = (ObjectNode) protection.read(file);
        else { saved = Json.MAPPER.createObjectNode().put("version", 1); saved.putArray("destinations"); }
        // Any other version, or a missing destinations array, stops construction. No instance then
        // exists that could later write an empty store over the file that failed to read.
        if (saved.path("version").asInt() != 1 || !saved.path("destinations").isArray())
            throw issue("savedRemotePrintStationsAreUnreadableKeepTheOriginalFile");
        // Redirects are refused so that requests reach only the address that endpoint() accepted.
        // Each request sets its own overall timeout on top of this 5-second connect limit.
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * Builds Destination records from the saved rows and keeps those whose storeId matches. The
     * result is an unmodifiable copy, so callers can't change the saved rows through it.
     */
    synchronized List<Destination> list(String storeId) {
        List<Destination> values = new ArrayList<>();
        for (JsonNode value : saved.path("destinations")) {
            try { Destination destination = destination(value); if (destination.storeId().equals(storeId)) values.add(destination); }
            catch (RuntimeException ignored) { /* one damaged protected row must not hide other stations */ }
        }
        return List.copyOf(values);
    }

    /**
     * Asks the station for its capabilities and turns each BARCODE output into a LabelOutput. The
     * store's name and currency are copied into every LabelOutput, so a later record equality
     * check also detects a change of store details.
     */
    List<LabelOutput> labelOutputs(String storeId, String stationId) throws IOException {
        Session session = session(find(storeId, stationId));
        ObjectNode reply = exchange(session, "capabilities.get", Json.MAPPER.createObjectNode());
        if (reply.path("status").asInt() != 200) throw problem(reply);
        // A missing "data" or "store" yields a missing node, whose storeId text is empty. That
        // fails the store check below rather than throwing a null pointer error.
        JsonNode data = reply.path("data"), store = data.path("store");
        if (!storeId.equals(store.path("storeId").asText())) throw issue("thisPrintStationBelongsToAnotherStore");
        List<LabelOutput> result = new ArrayList<>();
        for (JsonNode output : data.path("outputs")) {
            if (!"BARCODE".equals(output.path("purpose").asText())) continue;
            JsonNode paper = output.path("paper");
            // The paper fields come from the station; the last three PrinterSettings arguments are
            // fixed. An IllegalArgumentException from building the settings is reported as
            // unsupported label paper.
            try { result.add(new LabelOutput(stationId, output.path("outputId").asText(), output.path("name").asText(),
                    output.path("profileVersion").asText(), new PrinterSettings(paper.path("widthMm").asInt(),
                    paper.path("heightMm").asInt(), paper.path("dpi").asInt(), false, 0.0, 0.0), output.path("available").asBoolean(),
                    store.path("name").asText(), store.path("currencyCode").asText())); }
            catch (IllegalArgumentException ex) { throw issue("theStationReturnedUnsupportedLabelPaperSettings", ex); }
        }
        return List.copyOf(result);
    }

    /** One active label job survives ordinary desktop restarts until the server gives a final state. */
    synchronized ObjectNode pendingLabels(String storeId) {
        // Returns a deep copy, so callers such as runLabelBatch can edit the pending entry freely;
        // the edits take effect only when savePendingLabels writes them.
        JsonNode value = saved.path("pendingLabels").path(storeId);
        return value instanceof ObjectNode object ? object.deepCopy() : null;
    }
    /**
     * The change is made on a copy and written first. saved is swapped in only after the write
     * succeeds, so a failed write leaves memory and file in agreement.
     */
    private synchronized void savePendingLabels(String storeId, ObjectNode value) throws IOException {
        ObjectNode next = saved.deepCopy();
        ObjectNode pending = next.withObject("/pendingLabels");
        if (value == null) pending.remove(storeId);
        else pending.set(storeId, value.deepCopy());
        protection.write(file, next);
        saved = next;
    }
    /**
     * Allows only one label operation at a time: print, batch, resume, check or resolve. Receipts
     * use their own flag, so a label job and a receipt job can overlap.
     */
    private final java.util.concurrent.atomic.AtomicBoolean labelSending = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Starts a multi-part label batch and runs it until it finishes, pauses, stops or times out.
     * The output is checked against the station's current list before anything is saved.
     */
    TestResult printLabelBatch(String storeId, LabelOutput selected, ObjectNode label, int total,
                               java.util.function.BooleanSupplier pause, Consumer<String> progress) throws IOException {
        // Accepts 101 to 9999 labels. Single jobs of 1 to 100 labels go through printLabels
        // instead.
        if (total < 101 || total > 9999) throw issue("choose1019999LabelsForABatch");
        if (!labelSending.compareAndSet(false, true)) throw issue("aRemoteLabelRequestIsAlreadyInProgress");
        try {
            // Only one pending label entry can exist per store, whether it is a single job or a
            // batch.
            if (pendingLabels(storeId) != null) throw issue("checkThePreviousLabelJobBeforeSendingAnother");
            LabelOutput current = labelOutputs(storeId, selected.stationId()).stream()
                    .filter(o -> o.id().equals(selected.id())).findFirst().orElseThrow(() -> issue("thisBarcodePrinterIsNoLongerShared"));
            // Record equality covers station, id, name, profile version, paper settings,
            // availability, store name and currency. Any change since the user picked the printer
            // rejects the batch.
            if (!current.available() || !current.equals(selected)) throw issue("theLabelPrinterChangedOrIsUnavailableRefreshAndReview");
            Session session = session(find(storeId, selected.stationId()));
            // The pending entry records the station, the output, the paired clientId and a "batch"
            // block. The block holds the counters (total, completed, awaiting, halted) and a
            // snapshot of the settings that each part is checked against.
            ObjectNode pending = Json.MAPPER.createObjectNode().put("stationId", selected.stationId())
                    .put("outputId", selected.id()).put("clientId", session.clientId()); ObjectNode batch = pending.putObject("batch")
                    .put("total", total).put("completed", 0).put("awaiting", false).put("halted", false)
                    .put("profileVersion", selected.profileVersion()).put("currency", selected.currency())
                    .put("storeName", selected.storeName()).put("printerName", selected.name());
            batch.putObject("paper").put("widthMm", selected.paper().widthMm()).put("heightMm", selected.paper().heightMm())
                    .put("dpi", selected.paper().dpi());
            // The placeholder document holds the label template, a job id and quantity 0. Because
            // awaiting is false, the first loop pass in runLabelBatch replaces it with a real
            // part. Until then the template stays available for every part.
            pending.putObject("document").put("jobId", UUID.randomUUID().toString()).put("quantity", 0).set("label", label.deepCopy());
            // The batch is saved before the first submit, so a restart can resume it through
            // resumeLabelBatch.
            savePendingLabels(storeId, pending); return runLabelBatch(storeId, pause, progress);
        } finally { labelSending.set(false); }
    }
    /**
     * Continues a saved batch under the same single-operation flag. runLabelBatch itself fails
     * when no batch is saved.
     */
    TestResult resumeLabelBatch(String storeId, java.util.function.BooleanSupplier pause, Consumer<String> progress) throws IOException {
        if (!labelSending.compareAndSet(false, true)) throw issue("aRemoteLabelRequestIsAlreadyInProgress");
        try { return runLabelBatch(storeId, pause, progress); } finally { labelSending.set(false); }
    }

    /**
     * Renders the "completed of total" progress text for a pending batch entry, for callers
     * outside this class.
     */
    static String labelBatchProgress(ObjectNode pending) {
        return labelBatchProgressText(pending).render();
    }

    private static UiText labelBatchProgressText(ObjectNode pending) {
        JsonNode batch = pending.path("batch");
        return text("ofLabelsSentToThePrinter",
                Map.of("value1", batch.path("completed").asInt(), "value2", batch.path("total").asInt()));
    }

    /**
     * Loop that drives a saved batch part by part. Every pass reloads the pending entry, so the
     * file stays the source of truth. Each submitted part is saved as awaiting before it is sent.
     * Each finished part adds its quantity to "completed" and is saved. The method returns a
     * TestResult for stop, pause, review, timeout, interrupt or completion, and it throws for
     * errors.
     */
    private TestResult runLabelBatch(String storeId, java.util.function.BooleanSupplier pause, Consumer<String> progress)
            throws IOException {
        // Marks the start of the current wait. It is reset on each submit and each finished part,
        // so the 25-second limit below counts from the last progress.
        long waitingSince = System.nanoTime();
        for (;;) {
            // A missing entry, or a single-job entry without "batch", can't be resumed.
            ObjectNode pending = pendingLabels(storeId);
            if (pending == null || !pending.path("batch").isObject()) throw issue("thereIsNoSavedLabelBatchToResume");
            ObjectNode batch = (ObjectNode) pending.path("batch");
            String currentJob = pending.path("document").path("jobId").asText();
            UiText countsText = labelBatchProgressText(pending);
            String counts = countsText.render(); progress.accept(counts);
            // A halted batch is never sent again from here; the user has to resolve it through its
            // job id.
            if (batch.path("halted").asBoolean()) return new TestResult(currentJob, "BATCH_STOPPED",
                    text("theLastPartWasNotSentResolveThisBatchBefore", Map.of("value1", countsText)));
            // A pause is only honored between passes. When a part is still awaiting, the message
            // warns that this part may still print.
            if (pause.getAsBoolean()) return new TestResult(currentJob, "BATCH_PAUSED",
                    text(batch.path("awaiting").asBoolean() ? "theCurrentJobMayStillPrintCheckAndResumeWhen" : "resumeWhenReady", Map.of("value1", countsText)));
            Session session = session(find(storeId, pending.path("stationId").asText()));
            // A different clientId means the station was paired again, so the old job can't be
            // tracked through the new connection.
            if (!session.clientId().equals(pending.path("clientId").asText())) throw issue("theStationConnectionChangedCheckItsQueueThenResolveThis", Map.of("value1", countsText));
            ObjectNode reply;
            // Not awaiting: before each new part, the output is checked again against the profile
            // version, currency and store name captured when the batch started.
            if (!batch.path("awaiting").asBoolean()) {
                LabelOutput output = labelOutputs(storeId, pending.path("stationId").asText()).stream()
                        .filter(o -> o.id().equals(pending.path("outputId").asText())).findFirst()
                        .orElseThrow(() -> issue("thePrinterIsNoLongerShared", Map.of("value1", countsText)));
                if (!output.available() || !output.profileVersion().equals(batch.path("profileVersion").asText())
                        || !output.currency().equals(batch.path("currency").asText())
                        || !output.storeName().equals(batch.path("storeName").asText())
                        ) throw issue("thePrinterOrLabelSettingsChangedResolveThisBatchAnd", Map.of("value1", countsText));
                // The part size is capped at 100. For a total of 250 the parts are 100, 100 and
                // then min(100, 250 − 200) = 50.
                int amount = Math.min(100, batch.path("total").asInt() - batch.path("completed").asInt());
                // Each part gets a fresh jobId and a deadline 300,000 ms (five minutes) ahead on
                // the station's estimated clock. The label template is copied from the stored
                // document.
                ObjectNode document = Json.MAPPER.createObjectNode().put("version", 1).put("jobId", UUID.randomUUID().toString())
                        .put("storeId", storeId).put("purpose", "BARCODE").put("profileVersion", output.profileVersion())
                        .put("deadline", session.info().now() + 300_000).put("quantity", amount); document.set("label", pending.path("document").path("label").deepCopy());
                // The part is saved as awaiting before it is submitted. If the desktop stops
                // during submit, the next pass checks the job status instead of sending a second
                // part with a new id.
                pending.set("document", document); batch.put("awaiting", true); savePendingLabels(storeId, pending); currentJob = document.path("jobId").asText();
                reply = exchange(session, "job.submit", (ObjectNode) Json.MAPPER.createObjectNode().put("outputId", output.id()).set("document", document));
                waitingSince = System.nanoTime();
            } else {
                reply = exchange(session, "job.status", Json.MAPPER.createObjectNode().put("jobId", currentJob));
                // When the station no longer knows the awaited job, the stored document is sent
                // again with the same jobId rather than a new one.
                if (reply.path("status").asInt() == 404 && "JOB_MISSING".equals(reply.path("code").asText()))
                    reply = exchange(session, "job.submit", (ObjectNode) Json.MAPPER.createObjectNode().put("outputId", pending.path("outputId").asText()).set("document", pending.path("document").deepCopy()));
            }
            // Anything but 200 or 202 ends this pass with an error that includes the counts. The
            // four codes below also halt the batch, so it is not retried automatically.
            if (!Set.of(200, 202).contains(reply.path("status").asInt())) {
                if (Set.of("INVALID_DOCUMENT", "OUTPUT_DENIED", "PROFILE_CHANGED", "JOB_EXPIRED").contains(reply.path("code").asText())) { batch.put("halted", true); savePendingLabels(storeId, pending); }
                IOException remoteProblem = problem(reply);
                // The station's message is kept localized when problem() produced a
                // LocalizedProblem; otherwise the raw message is wrapped as literal text.
                UiText remoteText = remoteProblem instanceof LocalizedProblem localized ? localized.uiText() : UiText.literal(remoteProblem.getMessage());
                throw issue("batchProblem", Map.of("value1", countsText, "value2", remoteText));
            }
            JsonNode data = reply.path("data");
            // A reply for any job other than the awaited one stops the loop, and the saved entry
            // is left untouched.
            if (!currentJob.equals(data.path("jobId").asText())) throw issue("theStationReturnedADifferentLabelJobCheckAndResume");
            String state = data.path("state").asText();
            if ("SENT_TO_PRINTER".equals(state)) {
                // A finished part adds its own quantity to "completed" and clears awaiting. For
                // example, completed 100 plus a part of 100 gives 200.
                batch.put("completed", batch.path("completed").asInt() + pending.path("document").path("quantity").asInt()).put("awaiting", false);
                String sentCounts = labelBatchProgress(pending);
                // When completed reaches total, the pending entry is removed, and the final
                // message names the label's title and variant.
                if (batch.path("completed").asInt() == batch.path("total").asInt()) { savePendingLabels(storeId, null); progress.accept(sentCounts); return new TestResult(currentJob, "SENT_TO_PRINTER", text("checkTheStationForPaperOutput", Map.of("value1", pending.path("document").path("label").path("title").asText(), "value2", pending.path("document").path("label").path("variant").asText(), "value3", labelBatchProgressText(pending)))); }
                // Otherwise the new counts are saved and the loop submits the next part at once,
                // without the 120 ms sleep.
                savePendingLabels(storeId, pending); waitingSince = System.nanoTime(); continue;
            }
            // Failure states halt the batch and keep it saved, together with the station's
            // message.
            if (Set.of("FAILED", "EXPIRED", "CANCELLED").contains(state)) { batch.put("halted", true); savePendingLabels(storeId, pending); return new TestResult(currentJob, state, text("resolveThisBatchBeforeStartingAnother", Map.of("value1", countsText, "value2", UiText.literal(data.path("message").asText())))); }
            // NEEDS_REVIEW returns without changing the saved entry, so the job stays awaiting for
            // a later check.
            if ("NEEDS_REVIEW".equals(state)) return new TestResult(currentJob, state, text("theCurrentJobMayHavePrintedCheckItsQueueBefore", Map.of("value1", countsText)));
            // After 25 seconds without progress the method returns; the saved awaiting state lets
            // a resume continue polling.
            if (System.nanoTime() - waitingSince > java.util.concurrent.TimeUnit.SECONDS.toNanos(25))
                return new TestResult(currentJob, state, text("waitingForTheStationCheckAndResumeToContinue", Map.of("value1", countsText)));
            // Between status polls the loop sleeps 120 ms. An interrupt keeps the thread's
            // interrupt flag set and reports the batch as paused.
            try { Thread.sleep(120); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return new TestResult(currentJob, "BATCH_PAUSED", text("checkAndResumeTheSavedBatch", Map.of("value1", countsText))); }
        }
    }

    /**
     * Prints 1 to 100 labels as a single job. The job is saved as pending before it is submitted,
     * and labelResult decides whether it stays pending.
     */
    TestResult printLabels(String storeId, LabelOutput selected, ObjectNode label, int quantity) throws IOException {
        if (quantity < 1 || quantity > 100) throw issue("print1100LabelsAtATimeOnARemote");
        if (!labelSending.compareAndSet(false, true)) throw issue("aRemoteLabelRequestIsAlreadyInProgress");
        try {
            if (pendingLabels(storeId) != null) throw issue("checkThePreviousLabelJobBeforeSendingAnother");
            LabelOutput current = labelOutputs(storeId, selected.stationId()).stream()
                    .filter(output -> output.id().equals(selected.id())).findFirst()
                    .orElseThrow(() -> issue("thisBarcodeOutputIsNoLongerSharedWithYouRefresh"));
            if (!current.available()) throw issue("thisPrinterIsUnavailableCheckItAtThePrintStation");
            // Unlike the batch path, an unavailable printer and changed settings get separate
            // messages.
            if (!current.equals(selected)) throw issue("theStationSLabelSettingsChangedRefreshAndCheckThe");
            Session session = session(find(storeId, selected.stationId()));
            // The deadline is five minutes after the station's estimated current time, not after
            // the desktop clock.
            ObjectNode document = Json.MAPPER.createObjectNode().put("version", 1)
                    .put("jobId", UUID.randomUUID().toString()).put("storeId", storeId)
            .put("purpose", "BARCODE").put("profileVersion", selected.profileVersion())
                    .put("deadline", session.info().now() + 300_000).put("quantity", quantity);
        document.set("label", label.deepCopy());
            ObjectNode pending = Json.MAPPER.createObjectNode().put("stationId", selected.stationId())
                    .put("outputId", selected.id()).put("clientId", session.clientId());
            // Saving before job.submit means a crash or network failure during submit leaves a
            // record that checkLabels can query or send again.
            pending.set("document", document); savePendingLabels(storeId, pending);
            ObjectNode reply = exchange(session, "job.submit", (ObjectNode) Json.MAPPER.createObjectNode()
                    .put("outputId", selected.id()).set("document", document));
            return labelResult(storeId, document.path("jobId").asText(), reply);
        } finally { labelSending.set(false); }
    }

    /**
     * Asks about the saved single label job and sends its stored document again if the station
     * reports JOB_MISSING.
     */
    TestResult checkLabels(String storeId) throws IOException {
        if (!labelSending.compareAndSet(false, true)) throw issue("aRemoteLabelRequestIsAlreadyInProgress");
        try {
            ObjectNode pending = pendingLabels(storeId);
            if (pending == null) throw issue("thereIsNoPendingLabelJob");
            // Batch entries are driven only by resumeLabelBatch, which tracks the part counts that
            // this method would skip.
            if (pending.has("batch")) throw issue("thisJobBelongsToASavedBatchUseCheckAnd");
            Session session = session(find(storeId, pending.path("stationId").asText()));
            // The job was submitted under the saved clientId; after a new pairing the station
            // can't be asked about it this way.
            if (!session.clientId().equals(pending.path("clientId").asText()))
                throw issue("theStationConnectionChangedCheckItsPrintQueueThenResolve");
            JsonNode document = pending.path("document"); String job = document.path("jobId").asText();
            ObjectNode reply = exchange(session, "job.status", Json.MAPPER.createObjectNode().put("jobId", job));
            // The same document and jobId are sent again, so the station receives the job it never
            // stored rather than a new one.
            if (reply.path("status").asInt() == 404 && "JOB_MISSING".equals(reply.path("code").asText()))
                reply = exchange(session, "job.submit", (ObjectNode) Json.MAPPER.createObjectNode()
                        .put("outputId", pending.path("outputId").asText()).set("document", document.deepCopy()));
            return labelResult(storeId, job, reply);
        } finally { labelSending.set(false); }
    }

    /**
     * Drops the pending label entry once the user has dealt with it. The jobId must match the
     * current entry, so an outdated dialog can't clear a newer job.
     */
    void resolveLabels(String storeId, String jobId) throws IOException {
        if (!labelSending.compareAndSet(false, true)) throw issue("waitForTheCurrentPrintRequestToFinish");
        try {
            ObjectNode pending = pendingLabels(storeId);
            if (pending == null || !jobId.equals(pending.path("document").path("jobId").asText()))
                throw issue("thePendingJobChangedCheckItsStatusAgain");
            savePendingLabels(storeId, null);
        } finally { labelSending.set(false); }
    }

    /**
     * Turns a submit or status reply into a result for a single label job. A non-2xx reply throws.
     * Only the four rejecting codes clear the pending entry, so other failures can be checked
     * again.
     */
    private TestResult labelResult(String storeId, String job, ObjectNode reply) throws IOException {
        if (!Set.of(200, 202).contains(reply.path("status").asInt())) {
            if (Set.of("INVALID_DOCUMENT", "OUTPUT_DENIED", "PROFILE_CHANGED", "JOB_EXPIRED").contains(reply.path("code").asText()))
                savePendingLabels(storeId, null);
            throw problem(reply);
        }
        JsonNode result = reply.path("data");
        if (!job.equals(result.path("jobId").asText())) throw issue("theStationReturnedADifferentLabelJobCheckThePrint");
        String state = result.path("state").asText();
        // Final states clear the pending entry. QUEUED, SUBMITTING or NEEDS_REVIEW keep it for a
        // later checkLabels.
        if (Set.of("SENT_TO_PRINTER", "FAILED", "EXPIRED", "CANCELLED").contains(state))
            savePendingLabels(storeId, null);
        return new TestResult(job, state, result.path("message").asText());
    }

    /**
     * Lists RECEIPT outputs. It requires a receipt model version of at least 2 and a confirmed
     * receipt context. Every returned output carries its own copy of that context and the set of
     * document kinds the station accepts.
     */
    List<ReceiptOutput> receiptOutputs(String storeId, String stationId) throws IOException {
        Session session = session(find(storeId, stationId));
        ObjectNode reply = exchange(session, "capabilities.get", Json.MAPPER.createObjectNode());
        if (reply.path("status").asInt() != 200) throw problem(reply);
        JsonNode data = reply.path("data");
        if (!storeId.equals(data.path("store").path("storeId").asText())) throw issue("thisPrintStationBelongsToAnotherStore");
        if (data.path("receiptModelVersion").asInt() < 2) throw issue("updateAlnomexWorkstationOnThePrintStationToPrintSaved");
        // Without any receipt output the receipt context is not requested at all.
        List<JsonNode> receipts = new ArrayList<>();
        for (JsonNode output : data.path("outputs"))
            if (output.path("purpose").asText().equals("RECEIPT")) receipts.add(output);
        if (receipts.isEmpty()) return List.of();
        ObjectNode contextReply = exchange(session, "receipt.context.get", Json.MAPPER.createObjectNode());
        if (contextReply.path("status").asInt() != 200) throw problem(contextReply);
        ObjectNode context = (ObjectNode) contextReply.path("data");
        // The context must be version 2 and carry a non-blank identity. That identity is later
        // sent as receiptContextVersion with each receipt.
        if (context.path("version").asInt() != 2 || context.path("identity").asText().isBlank())
            throw issue("theStationSReceiptPreviewCouldNotBeConfirmed");
        List<ReceiptOutput> result = new ArrayList<>();
        // RECEIPT is always included, even when the station lists no receiptDocumentKinds.
        java.util.Set<String> kinds = new java.util.HashSet<>();
        kinds.add("RECEIPT");
        for (JsonNode kind : data.path("receiptDocumentKinds")) kinds.add(kind.asText());
        for (JsonNode output : receipts) {
            JsonNode paper = output.path("paper");
            result.add(new ReceiptOutput(stationId, output.path("outputId").asText(), output.path("name").asText(),
                    output.path("profileVersion").asText(), new PrinterSettings(paper.path("widthMm").asInt(),
                    paper.path("heightMm").asInt(), paper.path("dpi").asInt(), false, 0.0, 0.0), output.path("available").asBoolean(),
                    context.deepCopy(), kinds, data.path("receiptModelVersion").asInt()));
        }
        return List.copyOf(result);
    }

    /**
     * Deep copy of this store's pending receipt, or null when there is none or the stored value is
     * not an object.
     */
    synchronized ObjectNode pendingReceipt(String storeId) {
        return saved.path("pendingReceipts").path(storeId) instanceof ObjectNode object ? object.deepCopy() : null;
    }

    /**
     * Uses the same write-a-copy-then-swap order as savePendingLabels, for the "pendingReceipts"
     * section.
     */
    private synchronized void savePendingReceipt(String storeId, ObjectNode value) throws IOException {
        ObjectNode next = saved.deepCopy();
        ObjectNode pending = next.withObject("/pendingReceipts");
        if (value == null) pending.remove(storeId);
        else pending.set(storeId, value.deepCopy());
        protection.write(file, next);
        saved = next;
    }

    /**
     * Allows one receipt operation at a time across print, check and resolve.
     */
    private final java.util.concurrent.atomic.AtomicBoolean receiptSending = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Shortcut for one ordinary receipt with no requesting actor, using the application's locale.
     */
    TestResult printReceipt(String storeId, ReceiptOutput selected, ObjectNode order) throws IOException {
        return printReceipt(storeId, selected, order, "RECEIPT", "");
    }

    /**
     * One copy, in the application's current locale.
     */
    TestResult printReceipt(String storeId, ReceiptOutput selected, ObjectNode order, String kind, String requestingActor) throws IOException {
        return printReceipt(storeId, selected, order, kind, requestingActor, 1, AppLocale.locale());
    }

    TestResult printReceipt(String storeId, ReceiptOutput selected, ObjectNode order, String kind, String requestingActor, int copies) throws IOException {
        return printReceipt(storeId, selected, order, kind, requestingActor, copies, AppLocale.locale());
    }

    /**
     * Full receipt path. It checks the copy count, looks for an existing pending receipt, and
     * checks the output against the station's current list, the document kind and language
     * support. It then validates the order, saves the job as pending, submits it and hands the
     * reply to receiptResult.
     */
    TestResult printReceipt(String storeId, ReceiptOutput selected, ObjectNode order, String kind,
                            String requestingActor, int copies, Locale locale) throws IOException {
        // ORDER_OPTIONS may print 1 to 20 copies; every other kind allows exactly one. For
        // example, kind RECEIPT with copies 2 is rejected.
        if (copies < 1 || copies > ("ORDER_OPTIONS".equals(kind) ? 20 : 1)) throw issue("chooseASupportedNumberOfCopies");
        if (!receiptSending.compareAndSet(false, true)) throw issue("aReceiptRequestIsAlreadyInProgress");
        try {
            if (pendingReceipt(storeId) != null) throw issue("checkThePreviousReceiptBeforePrintingAnother");
            ReceiptOutput current = receiptOutputs(storeId, selected.stationId()).stream()
                    .filter(o -> o.id().equals(selected.id())).findFirst().orElseThrow(() -> issue("thisReceiptPrinterIsNoLongerSharedRefreshThePrinters"));
            if (!current.available()) throw issue("thisPrinterIsUnavailableCheckItAtThePrintStation.ed37763e");
            if (!current.equals(selected)) throw issue("theStationSReceiptSettingsChangedRefreshAndReviewThe");
            // requireKind throws when the station's kind set lacks this kind.
            current.requireKind(kind);
            Locale documentLocale = AppLocale.supported(locale);
            // French documents need receipt model version 3 or later on the station.
            if ("fr".equals(documentLocale.getLanguage()) && current.modelVersion() < 3)
                throw issue("updateAlnomexWorkstationOnThePrintStationToPrintSaved");
            // The order is validated for this kind before any job is built or saved.
            RemoteReceiptDocument.validate(order, kind);
            Session session = session(find(storeId, selected.stationId()));
            // Use the station's model version, but never newer than version 3.
            int modelVersion = Math.min(current.modelVersion(), 3);
            ObjectNode document = Json.MAPPER.createObjectNode().put("version", 1)
                    .put("jobId", UUID.randomUUID().toString()).put("storeId", storeId).put("purpose", "RECEIPT")
                    .put("receiptModelVersion", modelVersion)
                    .put("receiptContextVersion", selected.context().path("identity").asText())
                    .put("profileVersion", selected.profileVersion()).put("deadline", session.info().now() + 300_000)
                    .put("quantity", copies);
            // The language field is sent only with model version 3. For example, a station
            // reporting version 2 gets modelVersion 2 and no language, while one reporting 5 is
            // sent version 3 with a language.
            if (modelVersion >= 3) document.put("language", documentLocale.getLanguage());
            document.put("documentKind", kind);
            document.set("order", order.deepCopy());
            ObjectNode pending = Json.MAPPER.createObjectNode().put("stationId", selected.stationId())
                    .put("outputId", selected.id()).put("clientId", session.clientId());
            // Station and output names, and the requesting actor, are stored with the pending
            // entry next to the document.
            pending.put("stationName", find(storeId, selected.stationId()).stationName()).put("outputName", selected.name());
            pending.put("requestingActorId", requestingActor);
            // Saved before job.submit, for the same reason as in printLabels: an interrupted
            // submit can still be checked or sent again.
            pending.set("document", document); savePendingReceipt(storeId, pending);
            return receiptResult(storeId, document.path("jobId").asText(), exchange(session, "job.submit",
                    (ObjectNode) Json.MAPPER.createObjectNode().put("outputId", selected.id()).set("document", document)));
        } finally { receiptSending.set(false); }
    }

    /**
     * Checks the saved receipt job on its station, sending the stored document again under the
     * same jobId if the station reports JOB_MISSING.
     */
    TestResult checkReceipt(String storeId) throws IOException {
        if (!receiptSending.compareAndSet(false, true)) throw issue("aReceiptRequestIsAlreadyInProgress");
        try {
            ObjectNode pending = pendingReceipt(storeId);
            if (pending == null) throw issue("thereIsNoPendingReceipt");
            Session session = session(find(storeId, pending.path("stationId").asText()));
            if (!session.clientId().equals(pending.path("clientId").asText()))
                throw issue("theStationConnectionChangedCheckItsQueueThenResolveThe");
            JsonNode document = pending.path("document"); String job = document.path("jobId").asText();
            ObjectNode reply = exchange(session, "job.status", Json.MAPPER.createObjectNode().put("jobId", job));
            if (reply.path("status").asInt() == 404 && reply.path("code").asText().equals("JOB_MISSING"))
                reply = exchange(session, "job.submit", (ObjectNode) Json.MAPPER.createObjectNode()
                        .put("outputId", pending.path("outputId").asText()).set("document", document.deepCopy()));
            return receiptResult(storeId, job, reply);
        } finally { receiptSending.set(false); }
    }

    /**
     * Clears the pending receipt only when job matches its jobId, so a stale caller can't drop a
     * newer receipt.
     */
    void resolveReceipt(String storeId, String job) throws IOException {
        if (!receiptSending.compareAndSet(false, true)) throw issue("waitForTheCurrentPrintRequestToFinish");
        try {
            ObjectNode pending = pendingReceipt(storeId);
            if (pending == null || !pending.path("document").path("jobId").asText().equals(job))
                throw issue("thePendingReceiptChangedCheckItsStatusAgain");
            savePendingReceipt(storeId, null);
        } finally { receiptSending.set(false); }
    }

    /**
     * Same rules as labelResult, applied to the receipt section: rejecting codes and final states
     * clear the entry, other outcomes keep it.
     */
    private TestResult receiptResult(String storeId, String job, ObjectNode reply) throws IOException {
        if (!Set.of(200, 202).contains(reply.path("status").asInt())) {
            if (Set.of("INVALID_DOCUMENT", "OUTPUT_DENIED", "PROFILE_CHANGED", "JOB_EXPIRED").contains(reply.path("code").asText()))
                savePendingReceipt(storeId, null);
            throw problem(reply);
        }
        JsonNode data = reply.path("data"); if (!job.equals(data.path("jobId").asText())) throw issue("theStationReturnedADifferentReceiptCheckItsPrintStatus");
        String state = data.path("state").asText();
        if (Set.of("SENT_TO_PRINTER", "FAILED", "EXPIRED", "CANCELLED").contains(state)) savePendingReceipt(storeId, null);
        return new TestResult(job, state, data.path("message").asText());
    }

    /**
     * Pairs this workstation with a station. It validates the input, creates a fresh key pair,
     * starts pairing with the manual code, and shows the derived verification code through the
     * consumer. It then polls until the station approves or the pairing expires, and saves the
     * resulting Destination with the station's key thumbprints pinned.
     */
    Destination pair(String endpoint, String storeId, String deviceName, String manualCode, Consumer<String> verification) throws IOException {
        // Spaces are removed from the manual code, so "1234 5678" becomes "12345678".
        URI address = endpoint(endpoint); String code = manualCode.replace(" ", "");
        if (!code.matches("[0-9]{8}")) throw issue("enterTheExactEightDigitCodeShownByThePrint");
        String name = deviceName.strip();
        // The name is stripped, must be 1 to 60 characters, and may not contain control
        // characters.
        if (name.isEmpty() || name.length() > 60 || name.chars().anyMatch(Character::isISOControl)) throw issue("enterADeviceNameOf160Characters");
        StationInfo observed = info(address); ObjectNode info = observed.data();
        // A new key pair is created for each pairing; its private key is stored with the
        // Destination on success.
        KeyPair keys; try { keys = SharedPrintCrypto.keys(); } catch (Exception ex) { throw issue("thisWorkstationCouldNotCreateItsLocalPairingKey", ex); }
        ObjectNode publicJwk = clientJwk(keys); String thumbprint; try { thumbprint = SharedPrintCrypto.thumbprint(publicJwk); }
        catch (Exception ex) { throw issue("thisWorkstationCouldNotIdentifyItsLocalPairingKey", ex); }
        // The empty invitationId and the MANUAL_CODE credential carry the typed code. The client
        // block holds the public JWK whose thumbprint identifies this workstation.
        ObjectNode data = Json.MAPPER.createObjectNode().put("invitationId", "").put("storeId", storeId);
        data.putObject("credential").put("type", "MANUAL_CODE").put("value", code);
        data.putObject("client").put("name", name).put("type", desktopType()).put("appVersion", "desktop-" + Branding.VERSION)
                .set("publicKey", publicJwk);
        data.putArray("requestedPurposes").add("RECEIPT").add("BARCODE");
        // Before pairing there is no clientId, so the key thumbprint serves as the JWS key id for
        // pair.start and pair.status.
        ObjectNode started = exchange(address, observed, keys, thumbprint, "pair.start", data);
        if (started.path("status").asInt() != 202) throw problem(started);
        // The code is derived from the station info, the invitation id and both sides' key
        // thumbprints. It must match the code the station sent before anything is shown to the
        // user.
        verification.accept(verifiedPairingCode(info, started.path("data"), thumbprint));
        // expiresAt is compared with the station's estimated clock from the info fetched at the
        // start of pairing.
        long until = started.path("data").path("expiresAt").asLong(); ObjectNode result = started;
        while (result.path("status").asInt() == 202 && observed.now() < until) {
            // The poll delay follows the station's pollAfterMs, clamped to 750 to 3000 ms; without
            // a hint it is 1000 ms.
            try { Thread.sleep(Math.max(750, Math.min(3000, started.path("data").path("pollAfterMs").asLong(1000)))); }
            catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw issue("pairingWasInterrupted", ex); }
            ObjectNode poll = Json.MAPPER.createObjectNode().put("pairingId", started.path("data").path("pairingId").asText())
                    .put("pollToken", started.path("data").path("pollToken").asText()); result = exchange(address, observed, keys, thumbprint, "pair.status", poll);
        }
        // Only 200 with PAIRING_APPROVED counts as approval. A pairing that is still 202 at expiry
        // also lands here as a failure.
        if (result.path("status").asInt() != 200 || !"PAIRING_APPROVED".equals(result.path("code").asText())) throw problem(result);
        JsonNode station = result.path("data").path("station");
        // The approved station must belong to the requested store.
        if (!station.path("storeId").asText().equals(storeId)) throw issue("theApprovedPrintStationBelongsToAnotherStore");
        // The station name from the approval wins, falling back to the info's stationName.
        // lastReachedAt starts at 0; test() updates it after a successful run.
        Destination destination = new Destination(info.path("stationId").asText(),
                station.path("name").asText(info.path("stationName").asText()), storeId, address.toString(),
                result.path("data").path("clientId").asText(), SharedPrintCrypto.encode(keys.getPrivate().getEncoded()),
                publicJwk.toString(), thumbprint(info.path("signingKey")), thumbprint(info.path("encryptionKey")),
                outputs(result.path("data").path("outputs")), clock.millis(), 0);
        save(destination); return destination;
    }

    /**
     * Runs a one-label or one-receipt connection test on a station output. An unresolved test for
     * the station is checked or sent again; otherwise a new test job is built, saved and
     * submitted. The method then waits for a settled state, refreshes the stored outputs and
     * clears the pending test on final states.
     */
    TestResult test(String storeId, String stationId, String outputId) throws IOException {
        Destination destination = find(storeId, stationId); Session session = session(destination);
        // At most one pending test exists per store and station, and it is bound to the output it
        // was created for.
        PendingTest pending = pendingTest(storeId, stationId);
        List<Output> refreshed = destination.outputs();
        String job; ObjectNode data;
        // Resuming keeps the outputs stored with the destination, because no capabilities call is
        // made on this path.
        if (pending != null) {
            if (!pending.outputId().equals(outputId)) throw issue("aPreviousConnectionTestIsUnresolvedChooseItsOriginalOutput");
            job = pending.document().path("jobId").asText();
            ObjectNode status = exchange(session, "job.status", Json.MAPPER.createObjectNode().put("jobId", job));
            // JOB_MISSING sends the stored test document again with its original jobId.
            if (status.path("status").asInt() == 404 && "JOB_MISSING".equals(status.path("code").asText())) {
                ObjectNode retry = (ObjectNode) Json.MAPPER.createObjectNode().put("outputId", outputId)
                        .set("document", pending.document().deepCopy());
                status = exchange(session, "job.submit", retry);
            }
            // Rejecting codes clear the pending test before the error is thrown; other errors
            // leave it in place for another attempt.
            if (!Set.of(200, 202).contains(status.path("status").asInt())) {
                clearIfRejected(storeId, stationId, status); throw problem(status);
            }
            data = (ObjectNode) status.path("data");
        } else {
            // A new test first refreshes the output list. Only an output that is currently
            // available can be chosen.
            ObjectNode caps = exchange(session, "capabilities.get", Json.MAPPER.createObjectNode());
            if (caps.path("status").asInt() != 200) throw problem(caps);
            refreshed = outputs(caps.path("data").path("outputs"));
            Output output = refreshed.stream().filter(value -> value.id().equals(outputId) && value.available()).findFirst()
                    .orElseThrow(() -> issue("thatRemotePrinterOutputIsNotCurrentlyAvailable"));
            job = UUID.randomUUID().toString();
            ObjectNode document = connectionTestDocument(storeId, output, caps.path("data").path("store"), job, session.info().now());
            // The test is saved before it is submitted, so an interrupted submit leaves it
            // resumable through the first branch.
            persistPendingTest(destination, output.id(), document);
            ObjectNode request = Json.MAPPER.createObjectNode().put("outputId", output.id());
            request.set("document", document.deepCopy());
            ObjectNode response = exchange(session, "job.submit", request);
            // A new submission must return 202 (accepted). Any other status, 200 included, is
            // reported as a problem.
            if (response.path("status").asInt() != 202) {
                clearIfRejected(storeId, stationId, response); throw problem(response);
            }
            data = (ObjectNode) response.path("data");
        }
        // Polls once a second for at most 30 tries while the job is QUEUED or SUBMITTING. After
        // that the latest state is returned as it is.
        for (int attempt = 0; attempt < 30 && Set.of("QUEUED", "SUBMITTING").contains(data.path("state").asText()); attempt++) {
            try { Thread.sleep(1000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw issue("theRemotePrintStatusCheckWasInterrupted", ex); }
            ObjectNode status = exchange(session, "job.status", Json.MAPPER.createObjectNode().put("jobId", job));
            if (status.path("status").asInt() != 200) throw problem(status); data = (ObjectNode) status.path("data");
        }
        // The destination is rewritten with the refreshed outputs and lastReachedAt set to now, but
        // only if the station was not forgotten or paired again meanwhile.
        saveIfCurrent(destination, new Destination(destination.stationId(), destination.stationName(), destination.storeId(), destination.endpoint(),
                destination.clientId(), destination.privateKey(), destination.publicKey(), destination.signingThumbprint(),
                destination.encryptionThumbprint(), refreshed, destination.approvedAt(), clock.millis()));
        // These five states end the test. Any other state keeps the pending test for the next
        // call.
        if (Set.of("SENT_TO_PRINTER", "NEEDS_REVIEW", "FAILED", "EXPIRED", "CANCELLED").contains(data.path("state").asText()))
            clearPendingTest(storeId, stationId);
        return new TestResult(data.path("jobId").asText(), data.path("state").asText(), data.path("message").asText());
    }

    /**
     * Builds a test document stamped with the desktop's clock instead of a station's estimated
     * clock.
     */
    static ObjectNode connectionTestDocument(String storeId, Output output, JsonNode store, String job) {
        return connectionTestDocument(storeId, output, store, job, System.currentTimeMillis());
    }

    /**
     * Builds a quantity-1 test document for the output's purpose with a five-minute deadline.
     * Receipt outputs get a zero-value order with one item. All other purposes get a label with a
     * fixed barcode.
     */
    private static ObjectNode connectionTestDocument(String storeId, Output output, JsonNode store, String job, long stationNow) {
        ObjectNode document = Json.MAPPER.createObjectNode().put("version", 1)
                .put("jobId", job).put("storeId", storeId).put("purpose", output.purpose()).put("profileVersion", output.profileVersion())
                .put("deadline", stationNow + 300_000).put("quantity", 1);
        if (output.purpose().equals("RECEIPT")) {
            ObjectNode order = document.putObject("order");
            // The order date is the station time as an ISO-8601 instant, and the currency falls
            // back to a fixed code when the store reports none.
            order.put("reference", text("connectionTestNoSale").render()).put("order_date", Instant.ofEpochMilli(stationNow).toString())
                    .put("currency_code", store.path("currencyCode").asText("NGN")).put("subtotal", "0")
                    .put("total", "0").put("total_paid", "0").put("balance", "0").put("vat", "0");
            order.putArray("items").addObject().put("product_name", text("printerConnectionTest").render())
                    .put("qty", "1").put("price", "0");
        } else {
            ObjectNode label = document.putObject("label");
            label.put("title", text("connectionTest").render()).put("barcode", "00001234");
            label.putObject("options").put("name", true).put("price", false).put("sku", false).put("numbers", true).put("store", false);
        }
        return document;
    }

    /**
     * Replaces any earlier pending test for the same store and station with the new one, then
     * writes the whole store.
     */
    synchronized void persistPendingTest(Destination destination, String outputId, ObjectNode document) throws IOException {
        ArrayNode values = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("pendingTests")) {
            if (value.path("storeId").asText().equals(destination.storeId()) && value.path("stationId").asText().equals(destination.stationId())) continue;
            values.add(value.deepCopy());
        }
        values.addObject().put("storeId", destination.storeId()).put("stationId", destination.stationId())
                .put("outputId", outputId).set("document", document.deepCopy());
        saved.set("pendingTests", values); protection.write(file, saved);
    }
    synchronized boolean hasPendingTest(String storeId, String stationId) { return pendingTest(storeId, stationId) != null; }
    synchronized String pendingTestOutput(String storeId, String stationId) {
        PendingTest value = pendingTest(storeId, stationId); return value == null ? "" : value.outputId();
    }
    /**
     * A saved test row counts only when its "document" is an object; the returned document is a
     * copy.
     */
    private synchronized PendingTest pendingTest(String storeId, String stationId) {
        for (JsonNode value : saved.path("pendingTests"))
            if (value.path("storeId").asText().equals(storeId) && value.path("stationId").asText().equals(stationId)
                    && value.path("document") instanceof ObjectNode document)
                return new PendingTest(storeId, stationId, value.path("outputId").asText(), document.deepCopy());
        return null;
    }
    /**
     * Removes this store and station's pending test by rebuilding the array without it, then
     * writes the store.
     */
    private synchronized void clearPendingTest(String storeId, String stationId) throws IOException {
        ArrayNode values = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("pendingTests")) {
            if (value.path("storeId").asText().equals(storeId) && value.path("stationId").asText().equals(stationId)) continue;
            values.add(value.deepCopy());
        }
        saved.set("pendingTests", values); protection.write(file, saved);
    }
    /**
     * Only the four codes that mean the station will not accept this document clear the pending
     * test.
     */
    private void clearIfRejected(String storeId, String stationId, JsonNode response) throws IOException {
        if (Set.of("INVALID_DOCUMENT", "OUTPUT_DENIED", "PROFILE_CHANGED", "JOB_EXPIRED").contains(response.path("code").asText()))
            clearPendingTest(storeId, stationId);
    }

    /**
     * Removes the station's destination row and its pending tests. Pending label and receipt
     * entries are keyed by store alone and are left in place.
     */
    synchronized void forget(String storeId, String stationId) throws IOException {
        ArrayNode next = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("destinations")) {
            if (value.path("storeId").asText().equals(storeId) && value.path("stationId").asText().equals(stationId)) continue;
            next.add(value.deepCopy());
        }
        saved.set("destinations", next); ArrayNode tests = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("pendingTests")) {
            if (value.path("storeId").asText().equals(storeId) && value.path("stationId").asText().equals(stationId)) continue;
            tests.add(value.deepCopy());
        }
        saved.set("pendingTests", tests);
        protection.write(file, saved);
    }

    /**
     * Opens a session for a saved station. It fetches fresh info and requires the same station id
     * and the same signing and encryption key thumbprints as at pairing. It then rebuilds the
     * workstation key pair from the stored public JWK and private key.
     */
    private Session session(Destination destination) throws IOException {
        URI address = endpoint(destination.endpoint()); StationInfo observed = info(address); ObjectNode info = observed.data();
        // A station that changed its id or either key is refused. The user has to forget it and
        // pair again.
        if (!destination.stationId().equals(info.path("stationId").asText())
                || !destination.signingThumbprint().equals(thumbprint(info.path("signingKey")))
                || !destination.encryptionThumbprint().equals(thumbprint(info.path("encryptionKey"))))
            throw issue("theRemotePrintStationIdentityChangedForgetItAndPair");
        try {
            // Any failure to rebuild the stored keys is reported as one message about unlocking
            // the workstation's key.
            KeyPair keys = new KeyPair(SharedPrintCrypto.publicKey(Json.MAPPER.readTree(destination.publicKey())),
                    SharedPrintCrypto.privateKey(destination.privateKey()));
            return new Session(address, observed, keys, destination.clientId());
        } catch (Exception ex) { throw issue("thisWorkstationCouldNotUnlockItsRemotePrintStationKey", ex); }
    }

    /**
     * Uses the session's clientId as the JWS key id, as the station assigned it at pairing.
     */
    private ObjectNode exchange(Session session, String operation, ObjectNode data) throws IOException {
        return exchange(session.address(), session.info(), session.keys(), session.clientId(), operation, data);
    }

    /**
     * Sends one operation and returns the checked, decrypted reply. The inner request is signed
     * ES256 with the workstation key and then encrypted RSA-OAEP-256/A256GCM to the station. It
     * carries a fresh 32-byte reply key. The station must answer with direct encryption under that
     * key, with the requestId as its key id.
     */
    private ObjectNode exchange(URI address, StationInfo observed, KeyPair keys, String kid, String operation, ObjectNode data) throws IOException {
        // The reply key is random for each request and zeroed in the finally block, so it exists
        // only for this one exchange.
        ObjectNode info = observed.data(); byte[] reply = new byte[32]; new SecureRandom().nextBytes(reply);
        String requestId = UUID.randomUUID().toString(); long now = observed.now();
        // The request names the station id and epoch from the latest info. It is valid from the
        // station's estimated now for 90,000 ms (90 seconds).
        ObjectNode request = (ObjectNode) Json.MAPPER.createObjectNode().put("version", 1).put("requestId", requestId)
                .put("operation", operation).put("stationId", info.path("stationId").asText())
                .put("epoch", info.path("epoch").asText()).put("issuedAt", now).put("expiresAt", now + 90_000)
                .put("replyKey", SharedPrintCrypto.encode(reply)).set("data", data);
        // The IOException branch re-throws Problem errors from inside the block unchanged. Without
        // it, the generic catch below would replace them with a vaguer message.
        try {
            JWSObject signed = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(kid).type(new JOSEObjectType("SB-LOCAL-REQUEST-1")).build(),
                    new Payload(Json.MAPPER.writeValueAsBytes(request)));
            signed.sign(new ECDSASigner((ECPrivateKey) keys.getPrivate()));
            // The encryption key is taken from the info that session() just compared with the
            // pinned thumbprint.
            RSAKey station = RSAKey.parse(info.path("encryptionKey").toString());
            JWEObject encrypted = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                    .keyID("station-enc-1").type(new JOSEObjectType("SB-LOCAL-PRINT-1")).build(), new Payload(signed.serialize()));
            encrypted.encrypt(new RSAEncrypter(station));
            ObjectNode envelope = Json.MAPPER.createObjectNode().put("jwe", encrypted.serialize());
            HttpRequest httpRequest = HttpRequest.newBuilder(address.resolve("/v1/requests")).timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json").header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(Json.MAPPER.writeValueAsBytes(envelope))).build();
            HttpResponse<byte[]> httpResponse = http.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
            // Only HTTP 200 with a body of at most 262,144 bytes (256 KiB) is decoded further.
            if (httpResponse.statusCode() != 200 || httpResponse.body().length > 262_144) throw issue("theRemotePrintStationDidNotReturnAVerifiedResponse");
            JsonNode outer = SharedPrintServer.envelopeJson().readTree(httpResponse.body());
            // The outer envelope must be an object with exactly one textual "jwe" field.
            if (!(outer instanceof ObjectNode) || !exact(outer, java.util.Set.of("jwe")) || !outer.path("jwe").isTextual())
                throw issue("theRemotePrintStationResponseCouldNotBeVerified");
            JWEObject response = JWEObject.parse(outer.path("jwe").asText());
            // The response header must be exactly alg, enc, kid and typ: dir with A256GCM, the kid
            // equal to this requestId, and the expected type. A reply meant for another request
            // fails here.
            if (!JWEAlgorithm.DIR.equals(response.getHeader().getAlgorithm()) || !EncryptionMethod.A256GCM.equals(response.getHeader().getEncryptionMethod())
                    || !response.getHeader().toJSONObject().keySet().equals(java.util.Set.of("alg", "enc", "kid", "typ"))
                    || !requestId.equals(response.getHeader().getKeyID())
                    || !"SB-LOCAL-RESPONSE-1".equals(String.valueOf(response.getHeader().getType())))
                throw issue("theRemotePrintStationResponseBelongsToAnotherRequest");
            // Only someone who read the encrypted request knows the reply key, so a successful
            // decryption ties the reply to this request.
            response.decrypt(new DirectDecrypter(reply));
            // The receipt context reply is parsed with its own limits, nesting depth 10 and
            // strings up to 160,000 characters. Every other operation uses the shared document
            // parser.
            ObjectMapper responseJson = operation.equals("receipt.context.get")
                    ? new ObjectMapper(com.fasterxml.jackson.core.JsonFactory.builder()
                    .streamReadConstraints(com.fasterxml.jackson.core.StreamReadConstraints.builder().maxNestingDepth(10).maxStringLength(160_000).build())
                    .build())
                    : SharedPrintServer.documentJson();
            JsonNode decoded = responseJson.readTree(response.getPayload().toBytes());
            // The decrypted reply must have exactly these five fields, echo the requestId and have
            // the expected JSON types before it is returned.
            if (!(decoded instanceof ObjectNode result) || !exact(result, java.util.Set.of("requestId", "status", "code", "message", "data"))
                    || !requestId.equals(result.path("requestId").asText()) || !result.path("status").isIntegralNumber()
                    || !result.path("code").isTextual() || !result.path("message").isTextual()
                    || !result.path("data").isObject()) throw issue("theRemotePrintStationResponseBelongsToAnotherRequest");
            return result;
        } catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw issue("theRemotePrintStationRequestWasInterrupted", ex); }
        catch (IOException ex) { throw ex; }
        catch (Exception ex) { throw issue("theEncryptedRemotePrintStationRequestCouldNotBeCompleted", ex); }
        finally { Arrays.fill(reply, (byte) 0); }
    }

    /**
     * Fetches and checks the station's info, and records when it was read so StationInfo.now() can
     * estimate the station's clock later.
     */
    private StationInfo info(URI endpoint) throws IOException {
        try {
            HttpRequest request = HttpRequest.newBuilder(endpoint.resolve("/v1/info")).timeout(Duration.ofSeconds(8)).GET().build();
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Only HTTP 200 with at most 16,000 bytes is parsed.
            if (response.statusCode() != 200 || response.body().length > 16_000) throw issue("theRemotePrintStationDidNotAnswer");
            JsonNode parsed = SharedPrintServer.documentJson().readTree(response.body());
            if (!(parsed instanceof ObjectNode info)) throw issue("thisAddressIsNotAReadyAlnomexPrintStation");
            validateInfo(info);
            return new StationInfo(info, System.nanoTime());
        } catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw issue("theRemotePrintStationRequestWasInterrupted", ex); }
    }

    /**
     * Accepts only an info object with exactly the expected fields, a ready station, a
     * 32-character epoch from letters, digits, "_" and "-", a canonical UUID station id, and two
     * public keys of the expected shape.
     */
    static void validateInfo(ObjectNode info) throws IOException {
        if (!exact(info, Set.of("protocol", "version", "stationId", "stationName", "epoch", "serverTime", "ready", "pairingOpen", "signingKey", "encryptionKey"))
                || !"alnomex-local-print".equals(info.path("protocol").asText())
                || !info.path("version").isIntegralNumber() || info.path("version").asInt() != 1 || !info.path("ready").isBoolean()
                || !info.path("ready").asBoolean() || !info.path("pairingOpen").isBoolean()
                || !info.path("stationName").isTextual()
                || !info.path("serverTime").isIntegralNumber() || !info.path("serverTime").canConvertToLong()
                || !info.path("epoch").asText().matches("[A-Za-z0-9_-]{32}"))
            throw issue("thisAddressIsNotAReadyAlnomexPrintStation");
        try {
            // The round trip rejects ids that UUID.fromString accepts but formats differently,
            // such as uppercase hex.
            if (!UUID.fromString(info.path("stationId").asText()).toString().equals(info.path("stationId").asText())) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException invalid) {
            throw issue("thisAddressIsNotAReadyAlnomexPrintStation", invalid);
        }
        // The signing key must be a public P-256 ES256 signature key named station-sign-1, and
        // toECPublicKey() must succeed for it.
        try {
            if (!(info.path("signingKey") instanceof ObjectNode signing)
                    || !exact(signing, Set.of("kty", "crv", "x", "y", "kid", "alg", "use"))) throw new IllegalArgumentException();
            ECKey ec = ECKey.parse(signing.toString());
            if (!Curve.P_256.equals(ec.getCurve()) || ec.isPrivate() || !"station-sign-1".equals(ec.getKeyID())
                    || !JWSAlgorithm.ES256.equals(ec.getAlgorithm()) || !KeyUse.SIGNATURE.equals(ec.getKeyUse())) throw new IllegalArgumentException();
            ec.toECPublicKey();
            if (!(info.path("encryptionKey") instanceof ObjectNode encryption)
                    || !exact(encryption, Set.of("kty", "n", "e", "kid", "alg", "use"))) throw new IllegalArgumentException();
            RSAKey rsa = RSAKey.parse(encryption.toString());
            // The encryption key must be a public RSA-OAEP-256 encryption key named station-enc-1
            // with a modulus of at least 2048 bits.
            if (rsa.isPrivate() || !"station-enc-1".equals(rsa.getKeyID()) || !JWEAlgorithm.RSA_OAEP_256.equals(rsa.getAlgorithm())
                    || !KeyUse.ENCRYPTION.equals(rsa.getKeyUse()) || rsa.toRSAPublicKey().getModulus().bitLength() < 2048)
                throw new IllegalArgumentException();
        } catch (Exception ex) { throw issue("thePrintStationReturnedInvalidIdentityKeys", ex); }
    }

    /**
     * True only for an object that has every listed field and no others, because the sizes must
     * match and every name must be present.
     */
    private static boolean exact(JsonNode value, Set<String> fields) {
        if (!value.isObject() || value.size() != fields.size()) return false;
        for (String name : fields) if (!value.has(name)) return false;
        return true;
    }

    /**
     * Looks the station up through list(), so damaged rows are skipped here as well.
     */
    private synchronized Destination find(String storeId, String stationId) throws IOException {
        return list(storeId).stream().filter(value -> value.stationId().equals(stationId)).findFirst()
                .orElseThrow(() -> issue("thisRemotePrintStationIsNoLongerConnected"));
    }

    /**
     * Replaces the row with the same store and station, or appends a new one. The store holds at
     * most 20 rows in total across all stores.
     */
    private synchronized void save(Destination destination) throws IOException {
        ArrayNode rows = Json.MAPPER.createArrayNode(); boolean replaced = false;
        for (JsonNode value : saved.path("destinations")) {
            if (value.path("storeId").asText().equals(destination.storeId())
                    && value.path("stationId").asText().equals(destination.stationId())) {
                rows.add(wire(destination)); replaced = true;
            } else rows.add(value.deepCopy());
        }
        if (!replaced) {
            // The limit applies only to new rows. With 20 rows saved, pairing a known station
            // again still replaces its row, while a 21st station is refused.
            if (rows.size() >= 20) throw issue("forgetAnUnusedRemotePrintStationBeforeAddingAnother");
            rows.add(wire(destination));
        }
        saved.set("destinations", rows); protection.write(file, saved);
    }

    /** Saves the update only while the stored row still holds the client and key that were read. */
    private synchronized void saveIfCurrent(Destination original, Destination updated) throws IOException {
        // Matches on clientId and privateKey as well, so a station that was paired again or
        // forgotten during a long test is not overwritten with stale keys.
        for (JsonNode value : saved.path("destinations"))
            if (value.path("storeId").asText().equals(original.storeId()) && value.path("stationId").asText().equals(original.stationId())
                    && value.path("clientId").asText().equals(original.clientId()) && value.path("privateKey").asText().equals(original.privateKey())) {
                save(updated); return;
            }
    }

    /**
     * Serializes a Destination to its stored row. Outputs are written under "id", which outputs()
     * accepts as a fallback for "outputId".
     */
    private static ObjectNode wire(Destination value) {
        ObjectNode row = Json.MAPPER.createObjectNode().put("stationId", value.stationId())
                .put("stationName", value.stationName()).put("storeId", value.storeId()).put("endpoint", value.endpoint())
                .put("clientId", value.clientId()).put("privateKey", value.privateKey()).put("publicKey", value.publicKey())
                .put("signingThumbprint", value.signingThumbprint()).put("encryptionThumbprint", value.encryptionThumbprint())
                .put("approvedAt", value.approvedAt()).put("lastReachedAt", value.lastReachedAt());
        ArrayNode outputs = row.putArray("outputs");
        for (Output output : value.outputs()) outputs.addObject().put("id", output.id()).put("purpose", output.purpose())
                .put("name", output.name()).put("profileVersion", output.profileVersion()).put("available", output.available());
        return row;
    }

    /**
     * Reads a stored row back. Missing text fields become empty strings and missing numbers become
     * 0.
     */
    private static Destination destination(JsonNode value) {
        return new Destination(value.path("stationId").asText(), value.path("stationName").asText(), value.path("storeId").asText(),
                value.path("endpoint").asText(), value.path("clientId").asText(), value.path("privateKey").asText(),
                value.path("publicKey").asText(), value.path("signingThumbprint").asText(), value.path("encryptionThumbprint").asText(),
                outputs(value.path("outputs")), value.path("approvedAt").asLong(), value.path("lastReachedAt").asLong());
    }

    /**
     * Reads outputs from either a station capabilities list ("outputId") or a stored row ("id"). A
     * missing "available" counts as true, and a non-array gives an empty list.
     */
    private static List<Output> outputs(JsonNode values) {
        List<Output> outputs = new ArrayList<>(); if (values.isArray()) for (JsonNode value : values)
            outputs.add(new Output(value.path("outputId").asText(value.path("id").asText()), value.path("purpose").asText(),
                    value.path("name").asText(), value.path("profileVersion").asText(), value.path("available").asBoolean(true)));
        return List.copyOf(outputs);
    }

    /**
     * Publishes the workstation's public key as an ES256 signature JWK; this is what the station
     * sees at pairing.
     */
    private static ObjectNode clientJwk(KeyPair keys) throws IOException {
        try { ECKey value = new ECKey.Builder(Curve.P_256, (ECPublicKey) keys.getPublic())
                .algorithm(JWSAlgorithm.ES256).keyUse(KeyUse.SIGNATURE).build();
            return (ObjectNode) Json.MAPPER.readTree(value.toJSONString()); }
        catch (Exception ex) { throw issue("thisWorkstationCouldNotPublishItsLocalPairingKey", ex); }
    }

    /**
     * JWK thumbprint of a key node, used to pin station keys and to identify the workstation key.
     */
    private static String thumbprint(JsonNode key) throws IOException {
        try { return JWK.parse(key.toString()).computeThumbprint().toString(); }
        catch (Exception ex) { throw issue("thePrintStationReturnedAnInvalidIdentityKey", ex); }
    }

    /**
     * Recomputes the pairing code shown on both screens. The transcript joins a fixed tag, the
     * station id, the invitation id, both station key thumbprints and the client thumbprint with
     * newlines. It is hashed, and the first four bytes are printed as eight uppercase hex digits
     * split four and four, such as "ABCD EF01".
     */
    static String verifiedPairingCode(ObjectNode info, JsonNode data, String clientThumbprint) throws IOException {
        String invitationId = data.path("invitationId").asText(), supplied = data.path("verificationCode").asText();
        // The invitation id must parse as a UUID before it enters the transcript.
        try { UUID.fromString(invitationId); } catch (RuntimeException ex) { throw issue("thePrintStationReturnedAnInvalidPairingTranscript", ex); }
        String transcript = String.join("\n", "SB-PAIR-MATCH-1", info.path("stationId").asText(), invitationId,
                thumbprint(info.path("signingKey")), thumbprint(info.path("encryptionKey")), clientThumbprint);
        String hex = HexFormat.of().formatHex(SharedPrintCrypto.decode(SharedPrintCrypto.hash(transcript.getBytes(StandardCharsets.UTF_8))), 0, 4).toUpperCase(Locale.ROOT);
        String local = hex.substring(0, 4) + " " + hex.substring(4);
        // A mismatch means the two sides saw different keys or invitations, so pairing stops
        // before the user approves.
        if (!local.equals(supplied)) throw issue("thePrintStationPairingTranscriptChangedStopAndReconnectBeside");
        return local;
    }

    /**
     * Turns a station error reply into a Problem. The station's message is used when present,
     * otherwise a default text, and a non-blank code is added to the text.
     */
    private static IOException problem(JsonNode result) {
        String message = result.path("message").asText();
        UiText base = message.isBlank() ? text("theRemotePrintStationDidNotCompleteThisRequest") : UiText.literal(message);
        String code = result.path("code").asText();
        return code.isBlank() ? new Problem(base) : new Problem(text("remoteProblemWithCode", Map.of("value1", base, "value2", code)));
    }

    private static Problem issue(String suffix) {
        return new Problem(text(suffix));
    }

    private static Problem issue(String suffix, Throwable cause) {
        return new Problem(text(suffix), cause);
    }

    private static Problem issue(String suffix, Map<String, ?> values) {
        return new Problem(text(suffix, values));
    }

    private static UiText text(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText text(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * Accepts only a plain http URL to an IPv4 literal with no user info, query, fragment or path
     * beyond "/". Loopback addresses must use the shared server's port range and private addresses
     * the LAN server's range. Any parse failure becomes the same address message.
     */
    private static URI endpoint(String value) throws IOException {
        try {
            URI uri = URI.create(value.strip()); String host = uri.getHost(); int port = uri.getPort();
            if (!"http".equals(uri.getScheme()) || host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || !(uri.getPath().isEmpty() || uri.getPath().equals("/"))
                    || !ipv4(host)) throw new IllegalArgumentException();
            int[] address = Arrays.stream(host.split("\\.")).mapToInt(Integer::parseInt).toArray();
            boolean loopback = address[0] == 127, local = address[0] == 10 || (address[0] == 172 && address[1] >= 16 && address[1] <= 31)
                    || (address[0] == 192 && address[1] == 168);
            if (!((loopback && port >= SharedPrintServer.FIRST_PORT && port <= SharedPrintServer.LAST_PORT) || (local && port >= LanPrintServer.FIRST_PORT && port <= LanPrintServer.LAST_PORT)))
                throw new IllegalArgumentException();
            // The URL is rebuilt from host and port alone, so the stored endpoint has one normal
            // form.
            return URI.create("http://" + host + ":" + port);
        } catch (RuntimeException ex) { throw issue("enterTheExactPrivateNetworkPrintStationAddressIncludingIts"); }
    }

    private static boolean ipv4(String value) {
        if (!value.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) return false;
        try { return Arrays.stream(value.split("\\.")).mapToInt(Integer::parseInt).allMatch(part -> part <= 255); }
        catch (RuntimeException ex) { return false; }
    }

    /**
     * Reports the client type from the os.name property, with Linux as the fallback for any other
     * system.
     */
    private static String desktopType() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "DESKTOP_WINDOWS" : os.contains("mac") ? "DESKTOP_MAC" : "DESKTOP_LINUX";
    }

    record Output(String id, String purpose, String name, String profileVersion, boolean available) {}
    /**
     * A saved station with its pinned key thumbprints, the workstation key pair for it, and its
     * last known outputs. The compact constructor copies outputs into an unmodifiable list.
     */
    record Destination(String stationId, String stationName, String storeId, String endpoint, String clientId, String privateKey,
                       String publicKey, String signingThumbprint, String encryptionThumbprint, List<Output> outputs,
                       long approvedAt, long lastReachedAt) { Destination { outputs = List.copyOf(outputs); } }
    /**
     * Result of a job or test: job id, station state and localized message. The String constructor
     * wraps plain station messages as literal text.
     */
    record TestResult(String jobId, String state, UiText messageText) {
        TestResult(String jobId, String state, String message) {
            this(jobId, state, UiText.literal(message));
        }

        String message() {
            return messageText.render();
        }
    }
    /**
     * A station's barcode output, together with the store details it reported; record equality is
     * how later calls detect changes.
     */
    record LabelOutput(String stationId, String id, String name, String profileVersion, PrinterSettings paper,
                       boolean available, String storeName, String currency) {}
    /**
     * A station's receipt output with its receipt context, accepted document kinds and reported
     * receipt model version.
     */
    record ReceiptOutput(String stationId, String id, String name, String profileVersion, PrinterSettings paper, boolean available,
                         ObjectNode context, java.util.Set<String> documentKinds, int modelVersion) {
        ReceiptOutput {
            documentKinds = java.util.Set.copyOf(documentKinds);
        }

        /**
         * Builds an output at receipt model version 2, the lowest version that receiptOutputs
         * accepts.
         */
        ReceiptOutput(String stationId, String id, String name, String profileVersion, PrinterSettings paper,
                      boolean available, ObjectNode context, java.util.Set<String> documentKinds) {
            this(stationId, id, name, profileVersion, paper, available, context, documentKinds, 2);
        }
        /**
         * Rejects a kind the station doesn't list. The message names order slips, combined dining
         * bills or register reports where it can, and a generic document otherwise.
         */
        void requireKind(String kind) throws IOException {
            if (!documentKinds.contains(kind)) throw issue("updateAlnomexWorkstationOnThePrintStationToPrintHere",
                    Map.of("value1", text(kind.equals("REQUISITION") ? "orderSlips" : kind.equals("DINING_SESSION")
                            ? "combinedDiningBills" : kind.equals("REGISTER_REPORT") ? "registerReports" : "thisDocument")));
        }
    }
    /**
     * Station info plus the System.nanoTime() at which it was read. now() adds the elapsed time to
     * the station's serverTime to estimate the station's current time in milliseconds.
     */
    private record StationInfo(ObjectNode data, long observedAtNanos) {
        long now() { return data.path("serverTime").asLong() + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - observedAtNanos); } }
    /**
     * Everything exchange() needs for one paired station: address, fresh info, key pair and
     * clientId.
     */
    private record Session(URI address, StationInfo info, KeyPair keys, String clientId) {}
    /**
     * A saved connection test: the output it targets and the exact document to resend.
     */
    private record PendingTest(String storeId, String stationId, String outputId, ObjectNode document) {}
}
