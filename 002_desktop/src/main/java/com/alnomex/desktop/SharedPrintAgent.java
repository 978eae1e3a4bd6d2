/*
 * Runs a local print station that lets paired devices, paired browsers and a printer registry send
 * print jobs to this computer's printers. The constructor loads or creates the saved station
 * document (identity keys, client grants, store binding) through SharedPrintStore and starts one
 * worker thread that runs dispatch every 250 ms. configure enables serving and starts the HTTP and
 * optional LAN servers. Pairing goes openInvitation, then pair or startLocalPairing, then approve
 * or decline, while the device polls a status method. Signed requests pass authenticate or
 * acceptRequestId, submit validates and enqueues jobs, and dispatch moves them from QUEUED through
 * SUBMITTING to a final state. All shared state is guarded by this object's monitor; the station
 * node is replaced by edited copies, and configurationRevision lets work started earlier detect a
 * pause or new setup.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Shares local printers with paired devices. Everything authenticated is scoped to one paired
 * client and to the printer outputs granted to it.
 */
final class SharedPrintAgent implements AutoCloseable {
    /**
     * Lifetime of a connection invitation and its manual code, 300,000 ms or five minutes;
     * openInvitation sets both pairingUntil and the invitation's expiresAt to the current time
     * plus this value.
     */
    static final long INVITATION_TTL_MILLIS = 300_000;

    /**
     * One open connection invitation: id must match the invitationId a QR pairing sends,
     * manualCode is the eight-digit code, secret is the QR credential, and expiresAt is an
     * absolute time in milliseconds.
     */
    record Invitation(String id, String manualCode, String secret, long expiresAt) {
        /**
         * Builds the JSON a device reads from the QR code: how to reach the station, which
         * invitation to answer, the secret proving it saw the QR, and the station fingerprint for
         * recognising this station later.
         */
        ObjectNode wire(SharedPrintAgent agent, String endpoint) {
            return Json.MAPPER.createObjectNode()
                    .put("protocol", "alnomex-local-print").put("version", 1)
                    .put("stationId", agent.stationId())
                    .put("stationName", agent.name())
                    .put("endpoint", endpoint)
                    .put("invitationId", id).put("invitationSecret", secret)
                    .put("stationFingerprint", agent.stationFingerprint())
                    .put("expiresAt", expiresAt);
        }

        /**
         * The serialized invitation JSON is encoded and placed after the '#' of a custom-scheme
         * link; a serialization IOException is rethrown unchecked so callers need not declare it.
         */
        String qr(SharedPrintAgent agent, String endpoint) {
            try {
                return "alnomex://print-station/pair#" + SharedPrintCrypto.encode(
                        Json.MAPPER.writeValueAsBytes(wire(agent, endpoint)));
            } catch (java.io.IOException ex) {
                throw new IllegalStateException("Unable to create the connection QR.", ex);
            }
        }
    }

    /**
     * One pairing request held in memory until it expires: client stays empty until approval,
     * denied marks a declined request, token must be presented when polling, code is the match
     * code shown on both screens, and until is the expiry that expire() compares against.
     */
    record Pending(String id, String name, String type, String appVersion, String publicKey,
                   String keyThumbprint, String origin,
                   String code, String token, long until, String store,
                   java.util.List<String> requestedPurposes, String client, boolean denied) {

        /**
         * Records are immutable, so approval returns a copy carrying the new client id; approve
         * puts that copy back into the pending map so polling devices see it.
         */
        Pending approved(String clientId) {
            return new Pending(id, name, type, appVersion, publicKey, keyThumbprint, origin, code,
                    token, until, store, requestedPurposes, clientId, false);
        }

        /**
         * A declined copy has no client and denied set, so status polls answer PAIRING_DENIED
         * rather than PENDING until the entry expires.
         */
        Pending declined() {
            return new Pending(id, name, type, appVersion, publicKey, keyThumbprint, origin, code,
                    token, until, store, requestedPurposes, "", true);
        }
    }

    /**
     * Source of the saved printer outputs and their profiles; outputs() reads it on each call.
     */
    private final LocalStore local;
    /**
     * Persists the station document and the job queue; opened in the constructor and closed last
     * in close().
     */
    private final SharedPrintStore ledger;
    /**
     * Discovers printers and performs the actual printing for dispatch and for availability
     * reports.
     */
    private final LabelPrinting printing;

    /**
     * A single daemon thread, so dispatch runs never overlap and the queue thread does not keep
     * the JVM running on exit.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "alnomex-print-queue");
        t.setDaemon(true);
        return t;
    });
    /**
     * Fresh random value for each agent instance; it is passed into request verification and
     * response proofs and reported by info(), so proofs made for a previous run do not match a new
     * one.
     */
    private final String epoch = SharedPrintCrypto.random(24);
    /**
     * Pairing requests keyed by pairing id in insertion order; entries leave through expire(),
     * openInvitation, closeInvitation or quiesce.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    /**
     * Replay memory mapping a key to the time it was accepted; authenticate uses "clientId:nonce"
     * keys and acceptRequestId uses "local-request:clientId:requestId" keys, both pruned after 240
     * s and sharing one 4096-entry cap.
     */
    private final Map<String, Long> nonces = new HashMap<>();
    /**
     * The whole saved station document; writers edit a deep copy, hand it to ledger.station, and
     * only then swap it in, so a failed save leaves the in-memory state unchanged.
     */
    private ObjectNode station;
    /**
     * Set by configure and copied by submit before certifying receipts.
     */
    private ReceiptBranding receiptBranding;
    /**
     * Signing private key; signs response proofs and is replaced by resetIdentity.
     */
    private PrivateKey key;
    private PrivateKey encryptionKey;
    private PublicKey publicKey;
    private PublicKey encryptionPublicKey;
    /**
     * Created on the first successful configure and kept while paused; ready() refuses its
     * requests until serving is enabled again.
     */
    private SharedPrintServer server;
    /**
     * Current same-network server, or null when LAN serving is off, paused or failed to start.
     */
    private LanPrintServer lanServer;
    /**
     * Creates the LAN server, so a different implementation can be supplied through the
     * package-private constructor.
     */
    @FunctionalInterface interface LanServerFactory { LanPrintServer create(SharedPrintAgent agent)
            throws IOException; }
    private final LanServerFactory lanFactory;
    private final boolean lanEnabled;
    private PrinterRegistryPublisher registry;
    /**
     * Gate checked by ready(); set by configure, cleared by quiesce and by dispatch when the saved
     * queue cannot be read or recovered.
     */
    private boolean enabled;
    /**
     * Set once by close(); after that configure refuses and ready() always fails.
     */
    private boolean closed;
    /**
     * When set, info() also reports the older publicKey and time fields.
     */
    private boolean legacyBridge;
    private Invitation invitation;
    /**
     * Eight-digit code while an invitation is open, empty when none is; pair treats empty as
     * closed.
     */
    private String pairingCode = "";
    /**
     * Message for queue failures set by dispatch; failure() shows it ahead of lanFailure.
     */
    private String failure = "";
    private String lanFailure = "";
    /**
     * Expiry of the open pairing window in milliseconds, zero when closed.
     */
    private long pairingUntil;
    /**
     * Next time dispatch should re-check the LAN server; configure sets it 5 s ahead and quiesce
     * resets it to zero.
     */
    private long lanCheckAt;
    /**
     * Counts pairing tries for the open invitation; pair counts every request that reaches the
     * code check, while startLocalPairing counts only wrong credentials. Both refuse at five.
     */
    private int attempts;
    // Lets delayed callbacks detect when the account or setup has been replaced.
    private long configurationRevision;
    /**
     * The api the current registry publisher was built with, compared by identity to avoid
     * rebuilding it.
     */
    private PrinterRegistryPublisher.Api registryApi;

    /**
     * Only "true", in any letter case, keeps LAN serving; any other value of alnomex.printLan
     * disables it.
     */
    SharedPrintAgent(LocalStore local, LabelPrinting printing) throws IOException {
        this(local, printing, LanPrintServer::new,
                Boolean.parseBoolean(System.getProperty("alnomex.printLan", "true")));
    }

    /**
     * Always enables LAN serving, whatever the system property says.
     */
    SharedPrintAgent(LocalStore local, LabelPrinting printing, LanServerFactory lanFactory)
            throws IOException { this(local, printing, lanFactory, true); }

    /**
     * Every failure after the ledger is opened is rewrapped as one IOException after stopping the
     * worker and closing the ledger, so a failed construction leaves no thread or open store
     * behind.
     */
    private SharedPrintAgent(LocalStore local, LabelPrinting printing,
                             LanServerFactory lanFactory, boolean lanEnabled) throws IOException {
        // Checked first so a missing factory fails before any station file is opened.
        this.lanFactory = java.util.Objects.requireNonNull(lanFactory);
        this.lanEnabled = lanEnabled;
        this.local = local;
        this.printing = printing;
        this.ledger = new SharedPrintStore(local.sharedPrintingDirectory());
        try { this.station = ledger.station();
        boolean migrated = false;
        // An empty document means a new station: it gets a random id, a new signing key pair and
        // an empty client map.
        if (station.isEmpty()) {
            KeyPair pair = SharedPrintCrypto.keys();
            station.put("stationId", UUID.randomUUID().toString())
                    .put("privateKey", SharedPrintCrypto.encode(pair.getPrivate().getEncoded()))
                    .put("publicKey", SharedPrintCrypto.encode(pair.getPublic().getEncoded()));
            station.putObject("clients");
            migrated = true;
        }
        // Repairs a clients entry that is missing or not an object, which later code casts to
        // ObjectNode.
        if (!station.path("clients").isObject()) { station.putObject("clients"); migrated = true; }
        if (!station.has("sharedOutputIds") && station.path("autoStart").asBoolean(false)) {
            // Stations saved before output selection existed do not start automatically.
            station.put("autoStart", false);
            migrated = true;
        }
        // If either encryption key is blank, both are regenerated together so the pair always
        // matches.
        if (station.path("encryptionPrivateKey").asText().isBlank()
                || station.path("encryptionPublicKey").asText().isBlank()) {
            KeyPair pair = SharedPrintCrypto.encryptionKeys();
            station.put("encryptionPrivateKey",
                    SharedPrintCrypto.encode(pair.getPrivate().getEncoded()));
            station.put("encryptionPublicKey",
                    SharedPrintCrypto.encode(pair.getPublic().getEncoded()));
            migrated = true;
        }
        // The document is written back only when one of the repairs above changed it.
        if (migrated) ledger.station(station);
        // Decoding a bad saved key throws GeneralSecurityException, which the catch below turns
        // into the "could not be opened" IOException.
        this.key = SharedPrintCrypto.privateKey(station.path("privateKey").asText());
        this.publicKey = SharedPrintCrypto.publicKey(station.path("publicKey").asText());
        this.encryptionKey = SharedPrintCrypto.encryptionPrivateKey(
                station.path("encryptionPrivateKey").asText());
        this.encryptionPublicKey = SharedPrintCrypto.encryptionPublicKey(
                station.path("encryptionPublicKey").asText());
        ledger.prune();
        // First run after 150 ms, then 250 ms after each run ends; dispatch returns at once until
        // configure enables serving.
        worker.scheduleWithFixedDelay(this::dispatch, 150, 250, TimeUnit.MILLISECONDS);
        } catch (GeneralSecurityException | java.io.IOException | RuntimeException ex) {
            // shutdownNow cancels the dispatch task if it was already scheduled before the
            // failure; a close failure is attached as suppressed so the original cause stays
            // first.
            worker.shutdownNow();
            try { ledger.close(); } catch (java.io.IOException closeFailure) { ex.addSuppressed(closeFailure); }
            throw new java.io.IOException("The station could not be opened. Keep its saved files "
                    + "and check disk space.", ex);
        }
    }

    synchronized String stationId() { return station.path("stationId").asText(); }
    synchronized boolean legacyBridge() { return legacyBridge; }
    synchronized void legacyBridgeForTest() { legacyBridge = true; }
    synchronized PrinterRegistryPublisher registry() { return registry; }

    /**
     * Keeps the current publisher when it was built with the very same api instance; otherwise the
     * old one is closed before its replacement is created.
     */
    synchronized void registry(PrinterRegistryPublisher.Api api) throws IOException {
        if (registryApi == api && registry != null) return;
        if (registry != null) registry.close();
        registry = new PrinterRegistryPublisher(this, local, api);
        registryApi = api;
    }

    synchronized void publish(CloudStore store) { if (registry != null) registry.start(store); }
    /**
     * Also re-checks the LAN server, which may need restarting after network or name changes.
     */
    synchronized void reconnect() {
        ensureLan();
        if (registry != null) registry.reconnect();
    }
    synchronized void refreshLan() { ensureLan(); }
    synchronized String registryStatus() { return registry == null
            ? "Preparing printer discovery…" : registry.status(); }
    synchronized boolean published(String profileId) { return registry != null && registry.published(profileId); }
    /**
     * Not synchronized; it only reads the saved outputs from the local store.
     */
    java.util.List<LocalStore.PrinterOutput> outputs() throws IOException { return local.printerOutputs(); }

    /**
     * "RECEIPT" checks the station's receipts flag and any other purpose checks labels. Without a
     * sharedOutputIds array the flag alone decides; with one, at least one saved output of that
     * wire purpose must be selected. Example: receipts true and a selection of only a BARCODE
     * output gives false for "RECEIPT". A failure reading outputs also gives false.
     */
    synchronized boolean allows(String purpose) {
        if (!station.path(purpose.equals("RECEIPT") ? "receipts" : "labels").asBoolean())
            return false;
        JsonNode selected = station.path("sharedOutputIds");
        if (!selected.isArray()) return true;
        try {
            return outputs().stream().anyMatch(output -> output.wirePurpose().equals(purpose)
                    && contains(selected, output.id()));
        } catch (java.io.IOException ex) { return false; }
    }

    synchronized boolean autoStart() { return station.path("autoStart").asBoolean(false); }

    /**
     * Acts only when the station auto-starts, is bound to this store and a different actor has
     * signed in; it pauses, saves autoStart false and returns true. Any other case returns false
     * and changes nothing.
     */
    synchronized boolean pauseAutomaticActorChange(String store, String actor)
            throws java.io.IOException {
        if (!autoStart() || storeId().isBlank() || !storeId().equals(store)
                || actorId().equals(actor)) return false;
        long revision = sessionPause();
        persistSessionPause(revision);
        return true;
    }

    /**
     * autoStart false is saved before pausing, so the station also stays off after a restart.
     */
    synchronized void userPause() throws java.io.IOException {
        station.put("autoStart", false);
        ledger.station(station);
        pause();
    }

    synchronized boolean enabled() { return enabled; }
    synchronized String address() { return server == null ? "" : server.address(); }
    synchronized String lanAddress() { return lanServer == null ? "" : lanServer.address(); }
    /**
     * Queue failures from dispatch take priority; otherwise the LAN message, which may be empty.
     */
    synchronized String failure() { return !failure.isBlank() ? failure : lanFailure; }
    synchronized String storeId() { return station.path("store").path("id").asText(); }
    synchronized String actorId() { return station.path("actorId").asText(); }
    synchronized String name() { return station.path("name").asText("Front counter"); }
    synchronized String actorName() { return station.path("actorName").asText(); }
    /**
     * Values in saved order, or an empty list when no selection array exists.
     */
    synchronized java.util.List<String> selectedOutputIds() {
        java.util.List<String> values = new java.util.ArrayList<>();
        station.path("sharedOutputIds").forEach(value -> values.add(value.asText()));
        return java.util.List.copyOf(values);
    }

    /**
     * Uses the same 1–60 character, no-control-character rule as configure. While serving,
     * reconnect lets the registry publisher and LAN server pick up the new name.
     */
    synchronized void rename(String name) throws java.io.IOException {
        if (name.isBlank() || name.length() > 60 || name.chars().anyMatch(Character::isISOControl))
            throw new java.io.IOException("Enter a computer name of 1–60 characters.");
        ObjectNode next = station.deepCopy();
        next.put("name", name);
        ledger.station(next);
        station = next;
        if (enabled) reconnect();
    }

    synchronized long configurationRevision() { return configurationRevision; }

    /**
     * The caller reads configurationRevision before preparing its setup. If a pause, reset or
     * other configure happened in between, the numbers differ and the call is refused. Example:
     * the caller reads 3, a session pause raises it to 4, and configureAt(3, …) throws.
     */
    synchronized void configureAt(long revision, CloudStore store, AccessPolicy policy,
                                  String actorId, String actorName, String name, JsonNode receiptConfig)
            throws java.io.IOException {
        if (revision != configurationRevision)
            throw new java.io.IOException("The desktop session changed. Open Shared printing again.");
        configure(store, policy, actorId, actorName, name, receiptConfig);
    }

    /**
     * Same revision check as above, for the overload that supplies branding and an explicit output
     * selection.
     */
    synchronized void configureAt(long revision, CloudStore store, AccessPolicy policy,
                                  String actorId, String actorName, String name,
                                  JsonNode receiptConfig, ReceiptBranding branding,
                                  java.util.Collection<String> outputIds)
            throws java.io.IOException {
        if (revision != configurationRevision)
            throw new java.io.IOException("The desktop session changed. Open Printers again.");
        configure(store, policy, actorId, actorName, name, receiptConfig, branding, outputIds);
    }

    /**
     * Expired requests are dropped first; only undecided requests are returned, so approved and
     * declined ones are hidden from the approval list.
     */
    synchronized java.util.List<Pending> pending() {
        expire();
        return pending.values().stream().filter(p -> p.client().isEmpty() && !p.denied()).toList();
    }
    /**
     * Deep copies, so callers cannot change the live station document.
     */
    synchronized java.util.List<JsonNode> clients() {
        java.util.List<JsonNode> values = new java.util.ArrayList<>();
        station.path("clients").forEach(c -> values.add(c.deepCopy()));
        return java.util.List.copyOf(values);
    }

    /**
     * Reads straight from the ledger without taking this object's lock.
     */
    java.util.List<SharedPrintStore.Job> jobs() throws java.io.IOException {
        return ledger.recent();
    }

    /**
     * Derives receipt branding from the cloud store before delegating.
     */
    synchronized void configure(CloudStore store, AccessPolicy access, String actorId,
                                String actorName, String name, JsonNode receiptConfig)
            throws java.io.IOException {
        configure(store, access, actorId, actorName, name, receiptConfig,
                CloudReceiptConfig.branding(store));
    }

    synchronized void configure(CloudStore store, AccessPolicy access, String actorId,
                                String actorName, String name, JsonNode receiptConfig,
                                ReceiptBranding branding) throws java.io.IOException {
        // Keeps the existing selection. A station without one starts from every saved output
        // whose purpose the signed-in account may share.
        java.util.List<String> selected = new java.util.ArrayList<>();
        if (station.path("sharedOutputIds").isArray()) {
            station.path("sharedOutputIds").forEach(value -> selected.add(value.asText()));
        } else {
            // The filter drops label outputs when the account lacks products access and receipt
            // outputs when it has neither retail nor dining access; outputs of any other purpose
            // pass.
            local.printerOutputs().stream()
                    .filter(output -> !(output.purpose() == PrinterPurpose.LABELS && !access.products()
                            || output.purpose() == PrinterPurpose.RECEIPTS
                            && !(access.retail() || access.dining())))
                    .forEach(output -> selected.add(output.id()));
        }
        // Hands the derived selection to the full configure, which still validates every id
        // through setOutputs.
        configure(store, access, actorId, actorName, name, receiptConfig, branding, selected);
    }

    synchronized void configure(CloudStore store, AccessPolicy access, String actorId,
                                String actorName, String name, JsonNode receiptConfig,
                                ReceiptBranding branding, java.util.Collection<String> outputIds)
            throws java.io.IOException {
        // Checks run in order: closed, account permission, store binding, then name, so nothing is
        // written when any of them fails.
        if (closed) throw new java.io.IOException("Shared printing is closed.");
        // Needs management access, a non-blank actor and at least one printing permission.
        if (!access.management() || actorId.isBlank()
                || !(access.products() || access.retail() || access.dining()))
            throw new Problem(403, "SETUP_ACCESS",
                    "A store admin or manager with printing access must enable shared printing.");
        // An empty store id means the station is not yet bound (new or reset); once bound, only
        // the same store may configure it.
        if (!storeId().isEmpty() && !storeId().equals(store.id()))
            throw new Problem(409, "STATION_BOUND",
                    "This station belongs to another store or account. Use that account to manage its devices.");
        if (name.isBlank() || name.length() > 60 || name.chars().anyMatch(Character::isISOControl))
            throw new java.io.IOException("Enter a station name of 1–60 characters.");
        ObjectNode next = station.deepCopy();
        // The store object is rebuilt on every configure, so fields not written here are dropped.
        ObjectNode safeStore = next.putObject("store");
        safeStore.put("id", store.id()).put("name", store.name())
                .put("currency_code", store.currency()).put("store_type", store.type());
        for (String field : java.util.List.of("tagline", "registration_number", "address",
                "contact_phone_1", "contact_email", "email", "website"))
            safeStore.put(field, Json.text(store.context(), field));
        // This website value replaces the one copied by the loop above.
        safeStore.put("store_logo", ReceiptAssets.logoUrl(store))
                .put("website", StorefrontLinks.website(store).url());
        // autoStart true lets the station resume serving after a restart; labels and receipts
        // record what this account may share.
        next.put("actorId", actorId).put("actorName", actorName).put("name", name)
                .put("labels", access.products())
                .put("receipts", access.retail() || access.dining())
                .put("autoStart", true);
        // A receipt configuration that is not a JSON object is saved as an empty object.
        next.set("receiptConfig", receiptConfig.isObject()
                ? receiptConfig.deepCopy() : Json.MAPPER.createObjectNode());
        // Validates the selection against the new permission flags; a rejected output throws
        // before anything is saved.
        setOutputs(next, outputIds, access.products(), access.retail() || access.dining());
        ledger.station(next);
        station = next;
        receiptBranding = java.util.Objects.requireNonNull(branding);
        // The HTTP server is started once; if start fails, the field is cleared so the next
        // configure tries again.
        if (server == null) {
            server = new SharedPrintServer(this);
            try { server.start(); }
            catch (java.io.IOException ex) { server = null; throw ex; }
        }
        enabled = true;
        failure = "";
        lanFailure = "";
        // Raising the revision makes submits that snapshotted the old setup fail with
        // PROFILE_CHANGED and makes stale configureAt calls fail.
        configurationRevision += 1;
        ensureLan();
        // Gives the LAN server 5 s before dispatch checks it again.
        lanCheckAt = System.currentTimeMillis() + 5_000;
    }

    /**
     * Closes the LAN server whenever LAN serving is off, the agent is closed or serving is paused.
     * A server that reports itself current is kept. If the check throws, the existing server is
     * kept and only a warning is recorded. Otherwise it is closed and a new one is created.
     */
    private void ensureLan() {
        if (!lanEnabled || closed || !enabled) {
            if (lanServer != null) { lanServer.close(); lanServer = null; }
            return;
        }
        if (lanServer != null) {
            try { if (lanServer.current()) { lanFailure = ""; return; }
            } catch (java.io.IOException | RuntimeException ex) {
                lanFailure = "Local-network adapters could not be refreshed. "
                        + "Existing local printing still works."; return; }
            lanServer.close();
            lanServer = null;
        }
        // A candidate that fails during start is closed, so a half-started server never lingers;
        // the exception message is appended to the user-facing warning.
        LanPrintServer candidate = null;
        try {
            candidate = lanFactory.create(this);
            candidate.start();
            lanServer = candidate;
            lanFailure = "";
        } catch (java.io.IOException | RuntimeException ex) {
            if (candidate != null) candidate.close();
            lanFailure = "Same-network printing is unavailable. "
                    + "Local printing still works. " + ex.getMessage();
        }
    }

    /**
     * Raises the revision, then stops serving; see quiesce for what is cleared.
     */
    synchronized void pause() {
        configurationRevision += 1;
        quiesce();
    }

    /** Stops serving without advancing the configuration revision. */
    synchronized void quiesce() {
        // Clearing pending also drops approved and declined entries, so devices still polling get
        // PAIRING_MISSING. The HTTP server keeps running, but ready() now rejects its requests,
        // and the registry is paused rather than closed.
        enabled = false;
        invitation = null;
        pairingCode = "";
        pairingUntil = 0;
        pending.clear();
        lanCheckAt = 0;
        if (lanServer != null) { lanServer.close(); lanServer = null; }
        if (registry != null) registry.pause();
    }

    /**
     * Only the in-memory autoStart flag changes here; persistSessionPause writes it once the
     * caller is ready.
     */
    synchronized long sessionPause() {
        // Clearing autoStart keeps the station from serving again on restart.
        station.put("autoStart", false);
        pause();
        return configurationRevision;
    }

    /**
     * Writes only when nothing has re-enabled or reconfigured the station since the pause.
     * Example: sessionPause returns 7, a configure raises the revision to 8 and sets autoStart
     * true, and persistSessionPause(7) returns false without saving.
     */
    synchronized boolean persistSessionPause(long revision) throws java.io.IOException {
        if (revision != configurationRevision || station.path("autoStart").asBoolean())
            return false;
        ledger.station(station);
        return true;
    }

    /**
     * Returns -1 when the same store and actor are signed in with management access and every
     * shared purpose is still permitted. Otherwise it pauses and returns the new revision for
     * persistSessionPause; revisions start at 0 and only grow, so -1 never collides with one.
     */
    synchronized long reconcile(String storeId, String actorId, AccessPolicy access) {
        if (storeId().equals(storeId) && actorId().equals(actorId)
                && access.management()
                && (!station.path("labels").asBoolean() || access.products())
                && (!station.path("receipts").asBoolean() || access.retail() || access.dining()))
            return -1;
        return sessionPause();
    }

    /**
     * Creates a new station id and new signing and encryption keys, and drops every paired client,
     * the store binding, the actor and the receipt configuration.
     */
    synchronized void resetIdentity() throws java.io.IOException {
        try {
            KeyPair signing = SharedPrintCrypto.keys();
            KeyPair encryption = SharedPrintCrypto.encryptionKeys();
            ObjectNode next = station.deepCopy();
            next.put("stationId", UUID.randomUUID().toString())
                    .put("privateKey", SharedPrintCrypto.encode(signing.getPrivate().getEncoded()))
                    .put("publicKey", SharedPrintCrypto.encode(signing.getPublic().getEncoded()))
                    .put("encryptionPrivateKey",
                            SharedPrintCrypto.encode(encryption.getPrivate().getEncoded()))
                    .put("encryptionPublicKey",
                            SharedPrintCrypto.encode(encryption.getPublic().getEncoded()))
                    .put("autoStart", false)
                    .put("labels", false)
                    .put("receipts", false);
            next.putObject("clients");
            next.putObject("store");
            // The selection becomes an empty array, not a missing one, so selectedOutput matches
            // nothing, and a later configure without explicit outputs keeps that empty selection
            // and fails with OUTPUT_REQUIRED.
            next.putArray("sharedOutputIds");
            next.remove(java.util.List.of("actorId", "actorName", "receiptConfig"));
            ledger.station(next);
            station = next;
            // The key fields change only after the new document is saved, so a save failure keeps
            // the old identity in use.
            key = signing.getPrivate();
            publicKey = signing.getPublic();
            encryptionKey = encryption.getPrivate();
            encryptionPublicKey = encryption.getPublic();
            // Old replay entries belong to the previous identity and are cleared.
            nonces.clear();
            pause();
        } catch (GeneralSecurityException ex) {
            throw new java.io.IOException("The Print Station could not create a new local identity.", ex);
        }
    }

    synchronized String openPairing() throws java.io.IOException { return openInvitation().manualCode(); }

    synchronized Invitation openInvitation() throws java.io.IOException {
        ready();
        // Zero-padded number from 0 to 99,999,999; for example 42 becomes "00000042".
        pairingCode = String.format(Locale.ROOT, "%08d", new SecureRandom().nextInt(100_000_000));
        pairingUntil = System.currentTimeMillis() + INVITATION_TTL_MILLIS;
        attempts = 0;
        // Drops requests without a client, including declined ones, while approved entries stay so
        // their devices can still fetch the result.
        pending.values().removeIf(value -> value.client().isEmpty());
        invitation = new Invitation(UUID.randomUUID().toString(), pairingCode,
                SharedPrintCrypto.random(32), pairingUntil);
        return invitation;
    }

    synchronized Invitation invitation() { expire(); return invitation; }

    /**
     * Advertises the LAN address when one exists, otherwise the local server address; manualCode
     * and the QR link are added to the wire fields.
     */
    synchronized ObjectNode invitationDetails() throws java.io.IOException {
        expire();
        if (invitation == null) throw new Problem(404, "PAIRING_MISSING",
                "Open a new connection invitation.");
        String endpoint = !lanAddress().isBlank() ? lanAddress() : address();
        ObjectNode result = invitation.wire(this, endpoint);
        result.put("manualCode", invitation.manualCode()).put("qr", invitation.qr(this, endpoint));
        return result;
    }

    /**
     * Declined requests stay in the map so their devices still learn they were declined.
     */
    synchronized void closeInvitation() {
        invitation = null;
        pairingCode = "";
        pairingUntil = 0;
        attempts = 0;
        // Closing the invitation cancels only requests that never became trusted grants.
        pending.values().removeIf(value -> value.client().isEmpty() && !value.denied());
    }
    /**
     * Whole seconds, rounded down and never negative; 4,500 ms left gives 4.
     */
    synchronized long pairingRemaining() {
        return Math.max(0, (pairingUntil - System.currentTimeMillis()) / 1000);
    }

    /**
     * Browser pairing with an eight-digit code and a signed proof. A valid request is staged as a
     * pending WEB client awaiting approval on this desktop; the invitation stays open, so up to
     * five undecided requests can coexist.
     */
    synchronized ObjectNode pair(JsonNode request, String origin) throws java.io.IOException {
        ready();
        expire();
        // Bounded attempts keep a guessed code from turning into unbounded signature work.
        if (pairingCode.isEmpty() || System.currentTimeMillis() >= pairingUntil
                || attempts >= 5 || activePendingCount() >= 5)
            throw new Problem(403, "PAIRING_CLOSED", "Open Connect a browser in the desktop app first.");
        // Rejects requests containing fields beyond the six listed.
        SharedPrintDocument.only(request, "code", "name", "publicKey", "storeId", "actorId", "proof");
        String code = SharedPrintDocument.text(request, "code", 8, true);
        // Counted before the comparison, so correct and wrong codes both use up one of the five
        // tries.
        attempts++;
        // MessageDigest.isEqual compares the whole byte arrays, so how long the comparison takes
        // does not show how much of the code matched.
        if (!MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8),
                pairingCode.getBytes(StandardCharsets.UTF_8)))
            throw new Problem(403, "PAIRING_CODE", "That connection code is not valid.");
        // The browser must be signed in to the same store and actor that configured the station.
        if (!storeId().equals(request.path("storeId").asText())
                || !actorId().equals(request.path("actorId").asText()))
            throw new Problem(403, "PAIRING_ACCOUNT",
                    "Sign in to the same store and account as this desktop station.");
        String publicKey = SharedPrintDocument.text(request, "publicKey", 200, true);
        String name = SharedPrintDocument.text(request, "name", 60, true);
        try {
            // The browser signs pairMessage with the key it is registering; a bad key, a malformed
            // proof or a failed check all end as the same PAIRING_PROOF error.
            if (!SharedPrintCrypto.verify(SharedPrintCrypto.publicKey(publicKey),
                    pairMessage(stationId(), station.path("publicKey").asText(), origin, publicKey,
                            storeId(), actorId(), name, code), request.path("proof").asText()))
                throw new GeneralSecurityException();
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new Problem(403, "PAIRING_PROOF", "This browser could not prove its identity.");
        }
        // At most 20 paired clients; the same limit is checked in startLocalPairing and approve.
        if (station.path("clients").size() >= 20)
            throw new Problem(409, "DEVICE_LIMIT", "Remove an unused paired browser before adding another.");
        String id = UUID.randomUUID().toString();
        // Takes the first four bytes of a hash over the station id, station key, origin and
        // browser key as eight hex characters, so the desktop and the browser can show the same
        // code. Example: bytes 1A 2B 3C 4D become "1A2B 3C4D".
        String match = HexFormat.of().formatHex(SharedPrintCrypto.decode(SharedPrintCrypto.hash(
                (stationId() + station.path("publicKey").asText() + origin + publicKey)
                        .getBytes(StandardCharsets.UTF_8))), 0, 4).toUpperCase(Locale.ROOT);
        // Staged with both RECEIPT and BARCODE requested, a token for status polls, and the
        // pairing window as its expiry.
        Pending p = new Pending(id, name, "WEB", "", publicKey,
                SharedPrintCrypto.hash(publicKey.getBytes(StandardCharsets.UTF_8)), origin,
                match.substring(0, 4) + " " + match.substring(4),
                SharedPrintCrypto.random(24), pairingUntil, storeId(),
                java.util.List.of("RECEIPT", "BARCODE"), "", false);
        pending.put(id, p);
        return Json.MAPPER.createObjectNode().put("pairingId", id).put("token", p.token())
                .put("matchCode", p.code()).put("expiresAt", p.until());
    }

    /**
     * Values joined with newlines in a fixed order after a version tag; the browser must build the
     * identical string for its proof to verify.
     */
    static String pairMessage(String stationId, String stationPublicKey, String browserOrigin,
                              String clientPublicKey, String storeId, String actorId,
                              String clientName, String code) {
        return String.join("\n", "SB-PAIR-1", stationId, stationPublicKey, browserOrigin,
                clientPublicKey, storeId, actorId, clientName, code);
    }

    /** Starts pairing a device from the open invitation's QR secret or manual code. */
    synchronized ObjectNode startLocalPairing(JsonNode data, String origin, ObjectNode clientJwk,
                                              String clientThumbprint, String requestId)
            throws java.io.IOException {
        // The invitation must be open, unexpired, below five tries, and fewer than five requests
        // may be waiting; otherwise the device gets 404 PAIRING_MISSING.
        ready();
        expire();
        if (invitation == null || System.currentTimeMillis() >= invitation.expiresAt()
                || attempts >= 5 || activePendingCount() >= 5)
            throw new Problem(404, "PAIRING_MISSING",
                    "Open Connect a device on the Print Station and try again.");
        if (station.path("clients").size() >= 20)
            throw new Problem(409, "DEVICE_LIMIT",
                    "Remove an unused paired device before adding another.");
        JsonNode credential = data.path("credential");
        String type = credential.path("type").asText();
        String value = credential.path("value").asText();
        String invitationId = data.path("invitationId").asText();
        // A QR secret must name this exact invitation; a manual code may arrive with no invitation
        // id (typed rather than scanned) but not with a different one.
        if ((type.equals("QR_SECRET") && !invitation.id().equals(invitationId))
                || (type.equals("MANUAL_CODE") && !invitationId.isEmpty()
                && !invitation.id().equals(invitationId)))
            throw new Problem(404, "PAIRING_MISSING", "This connection invitation is no longer available.");
        // An unknown credential type yields an empty expected value, which counts as a wrong
        // credential.
        String expected = switch (type) {
            case "QR_SECRET" -> invitation.secret();
            case "MANUAL_CODE" -> invitation.manualCode();
            default -> "";
        };
        if (expected.isEmpty() || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                value.getBytes(StandardCharsets.UTF_8))) {
            // The fifth wrong credential also closes the invitation, so a new one must be opened.
            attempts++;
            if (attempts >= 5) {
                invitation = null;
                pairingCode = "";
            }
            throw new Problem(403, "PAIRING_CODE", "That connection credential is not valid.");
        }
        // Unlike browser pairing, only the store is compared here, not the actor.
        if (!storeId().equals(data.path("storeId").asText()))
            throw new Problem(403, "PAIRING_ACCOUNT",
                    "Choose a device signed in to the same store as this Print Station.");
        // Records the request id under the client's key thumbprint, rejecting a replay or a flood
        // before anything is staged.
        acceptRequestId(clientThumbprint, requestId);
        JsonNode client = data.path("client");
        java.util.List<String> purposes = new java.util.ArrayList<>();
        data.path("requestedPurposes").forEach(item -> purposes.add(item.asText()));
        // Binds the station id, invitation id, both station key thumbprints and the client
        // thumbprint into the verification code both sides display.
        String transcript = String.join("\n", "SB-PAIR-MATCH-1", stationId(), invitation.id(),
                SharedPrintCrypto.thumbprint(publicKey),
                SharedPrintCrypto.thumbprint(encryptionPublicKey), clientThumbprint);
        String match = HexFormat.of().formatHex(SharedPrintCrypto.decode(SharedPrintCrypto.hash(
                transcript.getBytes(StandardCharsets.UTF_8))), 0, 4).toUpperCase(Locale.ROOT);
        String id = UUID.randomUUID().toString();
        String resolvedInvitationId = invitation.id();
        Pending stagedPending = new Pending(id, client.path("name").asText(),
                client.path("type").asText(), client.path("appVersion").asText(),
                clientJwk.toString(), clientThumbprint, origin,
                match.substring(0, 4) + " " + match.substring(4),
                SharedPrintCrypto.random(24), invitation.expiresAt(), storeId(),
                java.util.List.copyOf(purposes), "", false);
        // A successful credential uses up the invitation, so each invitation stages at most one
        // device; the request expires when the invitation would have.
        pending.put(id, stagedPending);
        invitation = null;
        pairingCode = "";
        return Json.MAPPER.createObjectNode().put("pairingId", id)
                .put("pollToken", stagedPending.token())
                .put("invitationId", resolvedInvitationId).put("verificationCode", stagedPending.code())
                .put("expiresAt", stagedPending.until()).put("pollAfterMs", 1_000);
    }

    synchronized Pending pending(String pairingId) { expire(); return pending.get(pairingId); }

    /**
     * The poller must give the same origin, key thumbprint and token used at pairing; any mismatch
     * is reported like a missing request. Approval returns the client id, public station details
     * and the granted outputs without checking printer availability.
     */
    synchronized ObjectNode localPairingStatus(String id, String token, String origin,
                                               String clientThumbprint) throws java.io.IOException {
        expire();
        Pending p = pending.get(id);
        if (p == null || !p.origin().equals(origin) || !p.keyThumbprint().equals(clientThumbprint)
                || !MessageDigest.isEqual(p.token().getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8)))
            throw new Problem(404, "PAIRING_MISSING", "This pairing expired. Create a new invitation.");
        if (p.denied()) throw new Problem(403, "PAIRING_DENIED", "This connection request was declined.");
        if (p.client().isEmpty()) return Json.MAPPER.createObjectNode().put("state", "PENDING");
        ObjectNode result = Json.MAPPER.createObjectNode().put("clientId", p.client());
        ObjectNode publicStation = result.putObject("station");
        publicStation.put("stationId", stationId()).put("name", name()).put("storeId", storeId())
                .put("storeName", station.path("store").path("name").asText());
        result.set("outputs", capabilityOutputs(p.client(), false));
        return result;
    }

    /**
     * Browser-flow poll: no key thumbprint check, and approval reports only the client id.
     */
    synchronized ObjectNode pairingStatus(String id, String token, String origin) throws java.io.IOException {
        expire();
        Pending p = pending.get(id);
        if (p == null || !p.origin().equals(origin)
                || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                p.token().getBytes(StandardCharsets.UTF_8)))
            throw new Problem(404, "PAIRING_MISSING", "This pairing expired or was declined. Connect again.");
        if (p.denied()) throw new Problem(403, "PAIRING_DENIED", "This connection request was declined.");
        ObjectNode result = Json.MAPPER.createObjectNode().put("state",
                p.client().isEmpty() ? "PENDING" : "APPROVED");
        if (!p.client().isEmpty()) result.put("clientId", p.client());
        return result;
    }

    /** Approves the request for every shared output matching its requested purposes. */
    synchronized void approve(String id) throws java.io.IOException {
        // Grants every output whose wire purpose was requested and which is currently selected; an
        // empty result makes the approval below fail.
        Pending p = pending.get(id);
        if (p == null) throw new java.io.IOException("This pairing request is no longer available.");
        java.util.List<String> granted = outputs().stream()
                .filter(output -> p.requestedPurposes().contains(output.wirePurpose())
                        && selectedOutput(output.id()))
                .map(LocalStore.PrinterOutput::id).toList();
        approve(id, granted);
    }

    /**
     * Writes a grant bound to the pending request's key, origin and the current actor and store,
     * then records the client id on the pending entry so the next poll returns it.
     */
    synchronized void approve(String id, java.util.Collection<String> outputIds)
            throws java.io.IOException {
        ready();
        expire();
        Pending p = pending.get(id);
        if (p == null || !p.client().isEmpty())
            throw new java.io.IOException("This pairing request is no longer available.");
        if (p.denied()) throw new java.io.IOException("This pairing request was declined.");
        if (station.path("clients").size() >= 20)
            throw new Problem(409, "DEVICE_LIMIT",
                    "Remove an unused paired device before adding another.");
        // Throws if any chosen id is not a saved, selected output of a requested purpose.
        java.util.List<String> granted = validateGrantOutputs(outputIds, p.requestedPurposes());
        if (granted.isEmpty())
            throw new java.io.IOException("Choose at least one requested printer output for this device.");
        ObjectNode next = station.deepCopy();
        String client = UUID.randomUUID().toString();
        ObjectNode grant = ((ObjectNode) next.path("clients")).putObject(client);
        grant.put("clientId", client).put("name", p.name()).put("type", p.type())
                .put("appVersion", p.appVersion()).put("origin", p.origin())
                .put("publicKey", p.publicKey()).put("keyThumbprint", p.keyThumbprint())
                .put("actorId", actorId()).put("storeId", storeId())
                .put("approvedAt", System.currentTimeMillis()).put("lastSeenAt", 0);
        var allowed = grant.putArray("allowedOutputIds");
        granted.forEach(allowed::add);
        ledger.station(next);
        station = next;
        pending.put(id, p.approved(client));
        // Approval closes the pairing window and the invitation.
        pairingCode = "";
        invitation = null;
    }

    /**
     * Unknown ids are ignored, but the invitation is closed either way.
     */
    synchronized void decline(String id) {
        Pending value = pending.get(id);
        if (value != null) pending.put(id, value.declined());
        invitation = null; pairingCode = "";
    }

    /**
     * Removing the grant makes later authenticate calls and queued jobs from that client fail with
     * CLIENT_DENIED; an unknown id still rewrites the document.
     */
    synchronized void revoke(String clientId) throws java.io.IOException {
        ObjectNode next = station.deepCopy();
        ((ObjectNode) next.path("clients")).remove(clientId);
        ledger.station(next);
        station = next;
    }

    /**
     * Both purposes are allowed here, whatever the device first requested; a missing client gives
     * CLIENT_DENIED.
     */
    synchronized void updateGrant(String clientId, java.util.Collection<String> outputIds) throws java.io.IOException {
        ObjectNode next = station.deepCopy();
        JsonNode saved = next.path("clients").path(clientId);
        if (!(saved instanceof ObjectNode grant)) throw denied();
        java.util.List<String> allowed = validateGrantOutputs(outputIds, java.util.List.of("RECEIPT", "BARCODE"));
        if (allowed.isEmpty()) throw new java.io.IOException("Choose at least one printer output for this device.");
        var values = grant.putArray("allowedOutputIds");
        allowed.forEach(values::add);
        ledger.station(next);
        station = next;
    }

    /**
     * Public handshake data: ready mirrors enabled and pairingOpen requires an unexpired
     * invitation.
     */
    synchronized ObjectNode info() {
        ObjectNode value = Json.MAPPER.createObjectNode().put("protocol", "alnomex-local-print")
                .put("version", 1).put("stationId", stationId()).put("stationName", name())
                .put("epoch", epoch).put("serverTime", System.currentTimeMillis()).put("ready", enabled)
                .put("pairingOpen", invitation != null && invitation.expiresAt() > System.currentTimeMillis());
        value.set("signingKey", SharedPrintCrypto.signingJwk(publicKey));
        value.set("encryptionKey", SharedPrintCrypto.encryptionJwk(encryptionPublicKey));
        if (legacyBridge) value.put("publicKey", station.path("publicKey").asText())
                .put("time", value.path("serverTime").asLong());
        return value;
    }
    synchronized PrivateKey encryptionKey() { return encryptionKey; }

    synchronized String epoch() { return epoch; }
    synchronized String stationFingerprint() { return SharedPrintCrypto.stationFingerprint(
            stationId(), publicKey, encryptionPublicKey); }
    /**
     * A copy of one client's grant, or null when there is none.
     */
    synchronized JsonNode grant(String clientId) {
        JsonNode value = station.path("clients").path(clientId); return value.isObject() ? value.deepCopy() : null; }

    synchronized void acceptRequestId(String clientId, String requestId)
            throws java.io.IOException { acceptRequestId(clientId, requestId, System.currentTimeMillis()); }

    /**
     * Drops entries older than 240 s, rejects a reused request id with 409, then limits each
     * client to 512 live ids and all clients together to 4096 with 429. Example: a client that
     * sends 512 ids within four minutes has its next one refused until the oldest ages out. The
     * caller supplies the clock.
     */
    synchronized void acceptRequestId(String clientId, String requestId, long now)
            throws java.io.IOException {
        nonces.entrySet().removeIf(entry -> entry.getValue() < now - 240_000);
        String prefix = "local-request:" + clientId + ":";
        String replay = prefix + requestId;
        if (nonces.containsKey(replay))
            throw new Problem(409, "REPLAY", "This request ID has already been used.");
        long clientRequests = nonces.keySet().stream().filter(value -> value.startsWith(prefix)).count();
        if (clientRequests >= 512 || nonces.size() >= 4096)
            throw new Problem(429, "RATE_LIMIT", "Wait a moment before sending more print requests.");
        nonces.put(replay, now);
    }

    /**
     * Checks for a reused id without recording one.
     */
    synchronized void rejectReplayedRequestId(String clientId, String requestId)
            throws java.io.IOException {
        long now = System.currentTimeMillis();
        nonces.entrySet().removeIf(entry -> entry.getValue() < now - 240_000);
        if (nonces.containsKey("local-request:" + clientId + ":" + requestId))
            throw new Problem(409, "REPLAY", "This request ID has already been used.");
    }

    /**
     * Signs a newline-joined tag, the epoch, the caller's nonce and a hash of the response body
     * with the station signing key.
     */
    synchronized String responseProof(byte[] body, String nonce) throws java.io.IOException {
        try {
            return SharedPrintCrypto.sign(key, "SB-RESPONSE-1\n" + epoch + "\n" + nonce + "\n"
                    + SharedPrintCrypto.hash(body));
        } catch (GeneralSecurityException ex) { throw new java.io.IOException("Unable to verify this station.", ex); }
    }

    /**
     * A timestamp that does not parse, an unknown client, a wrong origin, a nonce outside 20–80
     * URL-safe characters or a clock more than 120 s off all give CLIENT_DENIED.
     */
    synchronized String authenticate(String origin, String method, String path, String clientId,
                                     String timestamp, String nonce, String proof, byte[] body)
            throws java.io.IOException {
        ready();
        JsonNode grant = station.path("clients").path(clientId);
        long now = System.currentTimeMillis();
        long sent;
        try { sent = Long.parseLong(timestamp); } catch (NumberFormatException ex) { throw denied(); }
        if (!grant.isObject() || !grant.path("origin").asText().equals(origin)
                || nonce.length() < 20 || nonce.length() > 80 || !nonce.matches("[A-Za-z0-9_-]+")
                || sent < now - 120_000 || sent > now + 120_000)
            throw denied();
        // Keeping nonces for 240 s, twice the 120 s window, means a replay whose timestamp still
        // passes always finds its nonce recorded: a request accepted at time T can only be
        // replayed until T + 240 s.
        nonces.entrySet().removeIf(e -> e.getValue() < now - 240_000);
        String replay = clientId + ":" + nonce;
        if (nonces.containsKey(replay))
            throw new Problem(409, "REPLAY", "This request has already been used. Retry with a new proof.");
        if (nonces.size() >= 4096) throw new Problem(429, "RATE_LIMIT", "Wait a moment before sending more print requests.");
        try {
            if (!SharedPrintCrypto.verify(SharedPrintCrypto.publicKey(grant.path("publicKey").asText()),
                    SharedPrintCrypto.request(stationId(), epoch, clientId, method, path, timestamp, nonce, body), proof))
                throw denied();
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw denied();
        }
        // A nonce is recorded only after the signature verifies, so failed proofs take no replay
        // space.
        nonces.put(replay, now);
        return clientId;
    }

    /**
     * Includes a profile only for the purposes the station shares.
     */
    synchronized ObjectNode capabilities() {
        ObjectNode caps = Json.MAPPER.createObjectNode().put("stationId", stationId()).put("name", name())
                .put("storeId", storeId()).put("actorId", actorId()).put("actorName", actorName())
                .put("currency", station.path("store").path("currency_code").asText());
        if (station.path("labels").asBoolean()) caps.set("BARCODE", SharedPrintDocument.profile(local, "BARCODE"));
        if (station.path("receipts").asBoolean()) caps.set("RECEIPT", SharedPrintDocument.profile(local, "RECEIPT"));
        return caps;
    }

    /**
     * Also refreshes the client's lastSeenAt, which rewrites the station document.
     */
    synchronized ObjectNode localCapabilities(String clientId) throws java.io.IOException {
        ready();
        JsonNode grant = station.path("clients").path(clientId);
        if (!grant.isObject()) throw denied();
        ObjectNode result = Json.MAPPER.createObjectNode().put("stationId", stationId()).put("stationName", name());
        ObjectNode store = result.putObject("store");
        store.put("storeId", storeId()).put("name", station.path("store").path("name").asText())
                .put("currencyCode", station.path("store").path("currency_code").asText());
        result.set("outputs", capabilityOutputs(clientId, true));
        touch(clientId);
        return result;
    }

    /**
     * Lists outputs that are saved, granted to this client and still selected, in saved order. The
     * detailed form asks the printing layer whether the named printer is present and accepting,
     * and gives paper size, with receipts marked continuous.
     */
    private ArrayNode capabilityOutputs(String clientId, boolean detailed) throws java.io.IOException {
        JsonNode grant = station.path("clients").path(clientId);
        ArrayNode values = Json.MAPPER.createArrayNode();
        if (!grant.isObject()) return values;
        java.util.Set<String> allowed = new java.util.LinkedHashSet<>();
        grant.path("allowedOutputIds").forEach(item -> allowed.add(item.asText()));
        for (LocalStore.PrinterOutput output : outputs()) {
            if (!allowed.contains(output.id()) || !selectedOutput(output.id())) continue;
            ObjectNode profile = SharedPrintDocument.profile(local, output.wirePurpose(), output.id());
            ObjectNode value = values.addObject().put("outputId", output.id())
                    .put("purpose", output.wirePurpose()).put("name", output.printer())
                    .put("profileVersion", profile.path("version").asText());
            if (detailed) {
                boolean available = printing.discover().stream()
                        .anyMatch(device -> device.name().equals(output.printer()) && device.accepting());
                value.put("available", available);
                value.putObject("paper").put("widthMm", profile.path("width").asInt())
                        .put("heightMm", profile.path("height").asInt())
                        .put("dpi", profile.path("dpi").asInt())
                        .put("continuous", output.wirePurpose().equals("RECEIPT"));
            }
        }
        return values;
    }

    /**
     * Drops the general profiles and adds only the requested profile when that purpose is shared;
     * the name becomes the station name, " · ", then the profile's printer.
     */
    synchronized ObjectNode registryCapabilities(String purpose, String profileId) throws java.io.IOException {
        ObjectNode caps = capabilities();
        caps.remove(java.util.List.of("RECEIPT", "BARCODE"));
        if (allows(purpose)) {
            ObjectNode profile = SharedPrintDocument.profile(local, purpose, profileId);
            caps.set(purpose, profile);
            caps.put("name", name() + " · " + profile.path("printer").asText());
        }
        return caps;
    }

    /**
     * The default profile id is the lower-cased purpose, so "RECEIPT" uses "receipt".
     */
    ObjectNode registrySubmit(String purpose, JsonNode document) throws java.io.IOException {
        return registrySubmit(purpose, purpose.toLowerCase(Locale.ROOT), document);
    }

    ObjectNode registrySubmit(String purpose, String profileId, JsonNode document) throws java.io.IOException {
        String store;
        // Only the store id is read under the lock; the slower submit runs outside it.
        synchronized (this) { ready(); store = station.path("store").path("id").asText(); }
        return submit(VerifiedRemotePrintSubmission.registry(
                store, purpose, profileId, document));
    }

    ObjectNode localSubmit(String client, String outputId, JsonNode document) throws java.io.IOException {
        LocalStore.PrinterOutput output;
        // Grant, selection and purpose are checked under the lock before any document work.
        synchronized (this) { ready(); output = authorizedOutput(client, outputId); }
        // The hash covers the output id and the document as sent, before actorId is added, so a
        // retry with the same job id and content matches the stored job.
        ObjectNode hashInput = (ObjectNode) Json.MAPPER.createObjectNode().put("outputId", outputId)
                .set("document", document.deepCopy());
        ObjectNode adapted = (ObjectNode) document.deepCopy();
        adapted.put("actorId", actorId());
        ObjectNode result = submit(VerifiedRemotePrintSubmission.pairedLocal(client, outputId,
                output.wirePurpose(), adapted,
                SharedPrintCrypto.hash(Json.MAPPER.writeValueAsBytes(hashInput))));
        // lastSeenAt is updated only after the job is accepted.
        synchronized (this) { touch(client); }
        return result;
    }

    synchronized ObjectNode localStatus(String clientId, String id, boolean cancel)
            throws java.io.IOException {
        ready();
        if (!station.path("clients").path(clientId).isObject()) throw denied();
        touch(clientId);
        return status(clientId, id, cancel);
    }

    /**
     * Uses the default profile id, the lower-cased purpose.
     */
    synchronized ObjectNode registryStatus(String purpose, String id, boolean cancel) throws java.io.IOException {
        return registryStatus(purpose, purpose.toLowerCase(Locale.ROOT), id, cancel);
    }

    synchronized ObjectNode registryStatus(String purpose, String profileId, String id, boolean cancel)
            throws java.io.IOException {
        String client = registryClient(storeId(), purpose, profileId);
        SharedPrintStore.Job job = ledger.get(client, id);
        // Cancelling a job that is already cancelled returns its status instead of
        // ALREADY_SUBMITTED, so repeated cancels succeed.
        if (cancel && job != null && "CANCELLED".equals(job.state())) return job.publicStatus();
        return status(client, id, cancel);
    }

    private static String registryClient(String storeId, String purpose) {
        return "registry:" + storeId + ":" + purpose;
    }

    /**
     * Queue owner key for registry jobs; the default profile adds no suffix. Example: store "s1"
     * and RECEIPT give "registry:s1:RECEIPT", and profile "kitchen" gives
     * "registry:s1:RECEIPT:kitchen". beforeSpool rebuilds the same key.
     */
    private static String registryClient(String storeId, String purpose, String profileId) {
        return registryClient(storeId, purpose) + (profileId.equals(purpose.toLowerCase(Locale.ROOT))
                ? "" : ":" + profileId);
    }

    ObjectNode submit(String client, JsonNode request, byte[] body) throws java.io.IOException {
        return submit(VerifiedRemotePrintSubmission.paired(client, request, body));
    }

    ObjectNode submitVerified(VerifiedRemotePrintSubmission submission) throws java.io.IOException {
        return submit(submission);
    }

    /**
     * Runs in two locked phases around unlocked validation. The first phase checks serving and the
     * channel's authorization and copies the station, branding and revision. The job id must be a
     * UUID of at most 36 characters, and an existing job with the same id returns its status when
     * its content hash matches or 409 when it differs. The second phase re-checks authorization
     * and enqueues only if the revision has not changed.
     */
    private ObjectNode submit(VerifiedRemotePrintSubmission submission) throws java.io.IOException {
        final ObjectNode snapshot; final ReceiptBranding branding; final long revision;
        synchronized (this) {
            ready();
            submission.channel().authorize(station);
            snapshot = station.deepCopy();
            branding = receiptBranding;
            revision = configurationRevision;
        }
        JsonNode request = submission.document();
        String client = submission.channel().queueClient();
        String id = SharedPrintDocument.text(request, "jobId", 36, true);
        SharedPrintDocument.uuid(id);
        SharedPrintStore.Job old = ledger.get(client, id);
        if (old != null) {
            if (!old.hash().equals(submission.contentHash()))
                throw new Problem(409, "JOB_CONFLICT", "This job ID has different content.");
            return old.publicStatus();
        }
        ObjectNode safe;
        // Certifying uses the snapshot, so a setup change during it is caught by the revision
        // check below; content that does not fit the paper becomes 422.
        try { safe = submission.channel().certify(request, snapshot, local, branding); }
        catch (IllegalArgumentException ex) {
            throw new Problem(422, "INVALID_DOCUMENT", "The print content does not fit the configured paper.");
        }
        synchronized (this) {
            ready();
            submission.channel().authorize(station);
            if (revision != configurationRevision)
                throw new Problem(409, "PROFILE_CHANGED", submission.channel().setupChangedMessage());
            return submission.channel().commit(() -> ledger.enqueue(client, id,
                    submission.contentHash(), request.path("purpose").asText(),
                    request.path("deadline").asLong(), safe).publicStatus());
        }
    }
    /**
     * Cancelling only moves a job from QUEUED to CANCELLED; once dispatch has moved it on, the
     * transition fails with ALREADY_SUBMITTED. The job is read again so the reply shows the new
     * state.
     */
    synchronized ObjectNode status(String client, String id, boolean cancel) throws java.io.IOException {
        SharedPrintDocument.uuid(id); SharedPrintStore.Job job = ledger.get(client, id);
        if (job == null) throw new Problem(404, "JOB_MISSING", "This print job was not found for this browser.");
        if (cancel && !ledger.transition(client, id, "QUEUED", "CANCELLED", "Cancelled before submission."))
            throw new Problem(409, "ALREADY_SUBMITTED", "This job can no longer be cancelled here. Check the printer queue.");
        return ledger.get(client, id).publicStatus();
    }

    /**
     * Validates against the permissions saved at the last configure and raises the revision, so
     * submits already in progress fail with PROFILE_CHANGED.
     */
    synchronized void setSharedOutputs(java.util.Collection<String> outputIds) throws java.io.IOException {
        ObjectNode next = station.deepCopy();
        setOutputs(next, outputIds, next.path("labels").asBoolean(), next.path("receipts").asBoolean());
        ledger.station(next);
        station = next;
        configurationRevision += 1;
    }

    /**
     * Null is treated as empty and refused with OUTPUT_REQUIRED; duplicates shrink the set and
     * give OUTPUT_INVALID, for example ["a","a"] makes a set of one against two inputs; each id
     * must be a saved output whose purpose is permitted. The array keeps the given order.
     */
    private void setOutputs(ObjectNode target, java.util.Collection<String> outputIds,
                            boolean labelsAllowed, boolean receiptsAllowed) throws java.io.IOException {
        java.util.Set<String> requested = new java.util.LinkedHashSet<>(outputIds == null ? java.util.List.of() : outputIds);
        java.util.List<LocalStore.PrinterOutput> saved = outputs();
        if (requested.isEmpty())
            throw new Problem(422, "OUTPUT_REQUIRED", "Choose at least one saved printer output.");
        if (outputIds == null || requested.size() != outputIds.size())
            throw new Problem(422, "OUTPUT_INVALID", "Choose each printer output once.");
        for (String id : requested) {
            LocalStore.PrinterOutput output = saved.stream().filter(value -> value.id().equals(id)).findFirst()
                    .orElseThrow(() -> new Problem(422, "OUTPUT_INVALID", "Choose a currently saved printer output."));
            // Each shared output must match a purpose the signed-in account may share.
            if (output.purpose() == PrinterPurpose.LABELS && !labelsAllowed
                    || output.purpose() == PrinterPurpose.RECEIPTS && !receiptsAllowed)
                throw new Problem(403, "OUTPUT_DENIED", "The signed-in account cannot share that printer output.");
        }
        var values = target.putArray("sharedOutputIds");
        requested.forEach(values::add);
    }

    /**
     * Keeps saved outputs that were asked for, are selected and have a requested purpose; if any
     * requested id falls out, the sizes differ and the call is refused. Duplicate ids collapse in
     * the set and pass. Empty input returns an empty list, which callers reject.
     */
    private java.util.List<String> validateGrantOutputs(java.util.Collection<String> outputIds,
                                                        java.util.Collection<String> requestedPurposes)
            throws java.io.IOException {
        java.util.Set<String> requested = new java.util.LinkedHashSet<>(outputIds == null ? java.util.List.of() : outputIds);
        java.util.List<String> result = new java.util.ArrayList<>();
        for (LocalStore.PrinterOutput output : outputs()) {
            if (requested.contains(output.id()) && selectedOutput(output.id())
                    && requestedPurposes.contains(output.wirePurpose()))
                result.add(output.id());
        }
        if (result.size() != requested.size())
            throw new Problem(403, "OUTPUT_DENIED", "Choose only outputs offered by this Print Station.");
        return java.util.List.copyOf(result);
    }

    /**
     * In order: the client must have a grant, the output must be granted and selected, still saved
     * (503 if it was removed), and its purpose still shared by the station.
     */
    private LocalStore.PrinterOutput authorizedOutput(String client, String outputId)
            throws java.io.IOException {
        JsonNode grant = station.path("clients").path(client);
        if (!grant.isObject()) throw denied();
        if (!contains(grant.path("allowedOutputIds"), outputId) || !selectedOutput(outputId))
            throw new Problem(403, "OUTPUT_DENIED", "This device is not approved for that printer output.");
        LocalStore.PrinterOutput output = outputs().stream().filter(value -> value.id().equals(outputId))
                .findFirst().orElseThrow(() -> new Problem(503, "OUTPUT_UNAVAILABLE", "That printer output is no longer configured."));
        if (!station.path(output.wirePurpose().equals("RECEIPT") ? "receipts" : "labels").asBoolean())
            throw new Problem(403, "OUTPUT_DENIED", "This output is no longer permitted for the station account.");
        return output;
    }

    /**
     * With no selection array every output counts as selected, matching stations saved before
     * selection existed; an empty array selects nothing.
     */
    private boolean selectedOutput(String outputId) {
        JsonNode selected = station.path("sharedOutputIds");
        return !selected.isArray() || contains(selected, outputId);
    }

    /**
     * Compares each element's text; a node that is not an array contains nothing.
     */
    private static boolean contains(JsonNode values, String expected) {
        if (!values.isArray()) return false;
        for (JsonNode value : values) if (expected.equals(value.asText())) return true;
        return false;
    }

    /**
     * Each call rewrites the whole station document to record lastSeenAt; unknown clients are
     * ignored.
     */
    private synchronized void touch(String clientId) throws java.io.IOException {
        JsonNode value = station.path("clients").path(clientId);
        if (!(value instanceof ObjectNode)) return;
        ObjectNode next = station.deepCopy();
        ((ObjectNode)next.path("clients").path(clientId)).put("lastSeenAt", System.currentTimeMillis());
        ledger.station(next);
        station = next;
    }

    /**
     * Callback the printing layer runs just before spooling. It re-checks that serving is on, the
     * job's owner is still a paired client or the matching registry key, and the deadline has not
     * passed, then moves the job from QUEUED to SUBMITTING. Any failure aborts printing as a
     * PrinterException.
     */
    private synchronized void beforeSpool(SharedPrintStore.Job job) throws java.awt.print.PrinterException {
        try {
            ready();
            String profileId = job.payload().path("_profileId").asText(
                    job.purpose().toLowerCase(Locale.ROOT));
            if (!station.path("clients").has(job.client())
                    && !job.client().equals(registryClient(storeId(), job.purpose(), profileId)))
                throw denied();
            if (job.deadline() <= System.currentTimeMillis())
                throw new java.io.IOException("This queued print action expired.");
            if (!ledger.transition(job.client(), job.id(), "QUEUED", "SUBMITTING",
                    "Sending to the operating system."))
                throw new java.io.IOException("This job is no longer queued.");
        } catch (java.io.IOException ex) {
            throw new java.awt.print.PrinterException(ex.getMessage());
        }
    }

    /**
     * One worker tick handles at most one job. Under the lock it stops if paused or closed,
     * re-checks the LAN server every 5 s, and skips while the printer is busy. It then prints
     * outside the lock and records the outcome.
     */
    private void dispatch() {
        SharedPrintStore.Job job = null;
        try {
            synchronized (this) {
                if (!enabled || closed) return;
                long now = System.currentTimeMillis();
                if (now >= lanCheckAt) { lanCheckAt = now + 5_000; ensureLan(); }
                if (printing.busy()) return;
                job = ledger.next();
            }
            if (job == null) return;
            // A job past its deadline is marked EXPIRED without printing.
            if (job.deadline() <= System.currentTimeMillis()) {
                ledger.transition(job.client(), job.id(), "QUEUED", "EXPIRED",
                        "This print action expired before submission."); return;
            }
            JsonNode document = job.payload();
            ObjectNode profile = document.has("_profileId")
                    ? SharedPrintDocument.profile(local, job.purpose(), document.path("_profileId").asText())
                    : SharedPrintDocument.profile(local, job.purpose());
            // The profile version stored at certification must still match the current profile;
            // any settings change since then fails the job rather than printing with new settings.
            if (!document.path("_profile").path("version").asText().equals(profile.path("version").asText())) {
                ledger.transition(job.client(), job.id(), "QUEUED", "FAILED",
                        "Printer settings changed. Refresh and submit a new print action.");
                return;
            }
            String printer = document.path("_profile").path("printer").asText();
            LabelPrinting.Device device = printing.discover().stream()
                    .filter(d -> d.name().equals(printer) && d.accepting()).findFirst().orElse(null);
            // No present, accepting printer with that name: the job is deferred and tried again on
            // a later tick.
            if (device == null) { ledger.defer(job); return; }
            SharedPrintStore.Job current = job;
            // BARCODE jobs print as labels with the requested quantity; every other purpose prints
            // as a receipt.
            LabelPrinting.Outcome outcome = job.purpose().equals("BARCODE")
                    ? printing.print(new LabelPrinting.Request(device, SharedPrintDocument.label(document),
                        SharedPrintDocument.settings(document.path("_profile")), document.path("quantity").asInt()),
                        () -> beforeSpool(current))
                    : printing.printReceipt(device, SharedPrintDocument.receipt(document), () -> beforeSpool(current));
            // An interrupted print may have produced partial output, so it becomes NEEDS_REVIEW
            // rather than FAILED.
            ledger.transition(job.client(), job.id(), "SUBMITTING",
                    outcome.cancelled() ? "NEEDS_REVIEW" : "SENT_TO_PRINTER",
                    outcome.cancelled() ? "Printing was interrupted. Check " + printer
                            + " before reprinting." : "Sent to " + printer + ". Check it for paper output.");
        } catch (java.io.IOException | RuntimeException | java.awt.print.PrinterException ex) {
            // With no job taken, the failure came from reading the queue, so serving is switched
            // off with a message.
            if (job == null) {
                synchronized (this) { enabled = false; failure =
                        "The saved print queue could not be read. Keep its files and restart shared printing."; }
                return;
            }
            try {
                if (job == null) return;
                // The saved state decides recovery: a SUBMITTING job goes to NEEDS_REVIEW, and a
                // job still QUEUED is failed only when the printer is not busy.
                SharedPrintStore.Job saved = ledger.get(job.client(), job.id());
                if (saved != null && saved.state().equals("SUBMITTING")) {
                    // A job that was already submitting may have reached the printer, so it is not marked failed.
                    ledger.transition(job.client(), job.id(), "SUBMITTING", "NEEDS_REVIEW",
                            "Submission could not be confirmed. Check the printer before reprinting.");
                } else if (!printing.busy()) {
                    if (saved != null) ledger.transition(job.client(), job.id(), "QUEUED", "FAILED",
                            "Unable to prepare this job. Check the printer, permissions and paper profile.");
                }
            } catch (java.io.IOException saveFailure) {
                // If even the recovery write fails, serving is switched off so no more jobs are
                // taken.
                synchronized (this) { enabled = false; failure =
                        "Queue recovery needs attention. Restart shared printing after checking disk space."; }
            }
        }
    }

    /**
     * Throws 503 STATION_PAUSED unless serving is on and the agent is not closed.
     */
    private void ready() throws Problem {
        if (enabled && !closed) {
            return;
        }
        throw new Problem(503, "STATION_PAUSED", "Shared printing is paused. Enable it in the desktop app.");
    }

    /**
     * One shared 403 for every unknown or rejected client, so the cause is not revealed.
     */
    private static Problem denied() {
        return new Problem(403, "CLIENT_DENIED", "This browser is not approved for this station. Connect it again.");
    }

    /**
     * Removes expired pending requests, whether decided or not, and closes an invitation whose
     * time has passed.
     */
    private void expire() {
        long now = System.currentTimeMillis();
        pending.values().removeIf(p -> p.until() <= now);
        if (invitation != null && invitation.expiresAt() <= now) {
            invitation = null;
            pairingCode = "";
            pairingUntil = 0;
        }
    }

    /**
     * Counts only undecided requests; both pairing paths refuse once five are waiting.
     */
    private long activePendingCount() {
        return pending.values().stream()
                .filter(value -> value.client().isEmpty() && !value.denied()).count();
    }

    /**
     * Calling it again does nothing. Serving stops and the servers close under the lock. The
     * worker is awaited for up to 3 s outside the lock, because a running dispatch needs this
     * object's monitor to finish. The ledger closes last, after the worker has stopped.
     */
    @Override public void close() throws java.io.IOException {
        synchronized (this) {
            if (closed) return;
            closed = true;
            pause();
            if (registry != null) registry.close();
            if (server != null) server.close();
        }
        worker.shutdown();
        try { worker.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        ledger.close();
    }

    /**
     * An IOException carrying an HTTP-style status and a stable error code, so it passes through
     * every method declared to throw IOException.
     */
    static final class Problem extends java.io.IOException {
        final int status;
        final String code;
        Problem(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
}
