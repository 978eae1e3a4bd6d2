/*
 * Keeps LAN access as one immutable State snapshot mirrored to lan-state.json, changed only by
 * building a new State and saving it. Two paths lead to a terminal credential: pair consumes a
 * setup-code offer, while request, decide and claim move a connection request from PENDING through
 * APPROVED to CLAIMED. Both paths end in admit, which issues a random credential and saves only
 * its hash, and require checks later calls against those hashes. Each instance method callable
 * from outside is synchronized, and save writes the file before swapping the in-memory state.
 * Expiry is judged against the injected clock each time a value is read.
 */
package com.alnomex.server;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Which workstations may use the host over the LAN, saved in lan-state.json. A workstation gets a
 * credential either by pairing with a setup code shown on the host or by a connection request that
 * the host approves. Only hashes of codes, secrets and credentials are saved.
 */
final class LanAccessRegistry {
    static final String FILE = "lan-state.json";
    /**
     * Every Binding records this port, and its origin is built from it.
     */
    static final int PORT = 17849;
    /** Setup codes and connection requests stay valid this long. */
    static final Duration VALIDITY = Duration.ofMinutes(30);
    /**
     * Caps both the saved unexpired offers and the requests counted as PENDING. A new offer past
     * the cap drops the oldest one, while a new request past the cap is refused with 429.
     */
    private static final int MAXIMUM_PENDING = 32;

    record Binding(String address, int port, String origin, String certificateSha256) {}
    record Terminal(UUID terminalId, String workstationName, String credentialSha256, boolean revoked, long pairedAt) {}
    record Offer(UUID offerId, String codeSha256, long expiresAt) {}
    /** status is PENDING, APPROVED, DENIED, CANCELLED, CLAIMED or EXPIRED. */
    record Request(UUID id, UUID terminalId, String workstationName, String secretSha256, long expiresAt, String status) {
        /**
         * Changes only status and workstation name. Id, terminal, secret hash and expiry stay the
         * same, so approval does not extend the 30-minute deadline set at creation.
         */
        Request with(String next, String name) { return new Request(id, terminalId, name, secretSha256, expiresAt, next); }
    }
    record State(UUID serverId, long storeId, long revision, Binding binding, List<Terminal> terminals,
                 List<Offer> offers, List<Request> requests) {
        State {
            // List.copyOf makes each list immutable and throws NullPointerException for a null
            // list or a null element.
            terminals = List.copyOf(terminals);
            offers = List.copyOf(offers);
            requests = List.copyOf(requests);
        }
    }

    /** A new terminal credential; close wipes this copy. */
    static final class Admission implements AutoCloseable {
        /**
         * The only copy of the plaintext credential; callers read clones and must close the
         * Admission to wipe it.
         */
        private final char[] credential;

        private Admission(char[] credential) { this.credential = credential; }

        /**
         * A clone, so what the caller does with its copy leaves this one unchanged.
         */
        char[] credential() { return credential.clone(); }

        @Override public void close() { Arrays.fill(credential, '\0'); }
    }

    private final Path file;
    private final Clock clock;
    private State state;

    LanAccessRegistry(Path root, UUID serverId, long storeId, Clock clock) throws IOException {
        file = root.resolve(FILE);
        this.clock = clock;
        // An existing file is read with a 1 MiB cap. State whose server or store id differs is
        // refused, not reused.
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            state = HostInstallation.JSON.readValue(HostInstallation.read(file, 1024 * 1024), State.class);
            if (!state.serverId().equals(serverId) || state.storeId() != storeId)
                throw new IOException("The LAN access state belongs to another host.");
        } else {
            // A fresh state starts at revision 0 with no binding, so the first bind gives revision
            // 1.
            state = new State(serverId, storeId, 0, null, List.of(), List.of(), List.of());
        }
    }

    /** A private IPv4 address in dotted form; anything else is refused. */
    static String ipv4(String address) throws ApiFailure {
        try {
            if (address == null || !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IllegalArgumentException();
            InetAddress parsed = InetAddress.getByName(address);
            if (!(parsed instanceof Inet4Address) || !parsed.isSiteLocalAddress()) throw new IllegalArgumentException();
            // Every failure, a parse error included, becomes the same 400.
            return parsed.getHostAddress();
        } catch (Exception invalid) {
            throw new ApiFailure(400, "Select a private IPv4 address of this host.");
        }
    }

    /**
     * The returned State is immutable, so a caller can keep reading it after the lock is released.
     */
    synchronized State state() { return state; }

    synchronized void bind(String address, String certificateSha256) throws IOException {
        String checked;
        // An invalid address surfaces as IOException with the same message. The revision rises
        // here and in no other change.
        try { checked = ipv4(address); } catch (ApiFailure invalid) { throw new IOException(invalid.getMessage()); }
        save(new State(state.serverId(), state.storeId(), state.revision() + 1,
                new Binding(checked, PORT, "https://" + checked + ":" + PORT, certificateSha256),
                state.terminals(), state.offers(), state.requests()));
    }

    /** A single-use setup code; the code itself is not saved. */
    synchronized Offer offer(char[] code) throws Exception {
        Offer offer = new Offer(UUID.randomUUID(), hash(code), clock.millis() + VALIDITY.toMillis());
        List<Offer> offers = new ArrayList<>();
        // Expired offers are dropped on each new offer. At the cap of 32, index 0, the oldest one
        // kept, is removed.
        for (Offer current : state.offers()) if (current.expiresAt() > clock.millis()) offers.add(current);
        if (offers.size() >= MAXIMUM_PENDING) offers.remove(0);
        offers.add(offer);
        save(new State(state.serverId(), state.storeId(), state.revision(), state.binding(), state.terminals(),
                offers, state.requests()));
        return offer;
    }

    /** Uses up the offer and registers the terminal. The code array is wiped. */
    synchronized Admission pair(UUID offerId, char[] code, UUID terminal) throws Exception {
        try {
            Offer offer = state.offers().stream().filter(value -> value.offerId().equals(offerId)).findFirst().orElse(null);
            // Unknown id, expiry and wrong code all give the same 403, so the reply does not tell
            // which check failed.
            if (offer == null || offer.expiresAt() <= clock.millis() || !matches(code, offer.codeSha256()))
                throw new ApiFailure(403, "The setup code is invalid or expired. Request a new code on the server.");
            List<Offer> offers = new ArrayList<>(state.offers());
            // The offer's removal and the new terminal are saved in one State, so a code pairs at
            // most once.
            offers.remove(offer);
            State used = new State(state.serverId(), state.storeId(), state.revision(), state.binding(),
                    state.terminals(), offers, state.requests());
            // Pairing names the terminal "Workstation" until a rename. If this terminal id is
            // already registered, admit replaces that entry with a new credential and revoked
            // false.
            return admit(used, terminal, "Workstation");
        } finally {
            Arrays.fill(code, '\0');
        }
    }

    synchronized Request request(UUID requestId, UUID terminal, String name, char[] secret) throws Exception {
        // Name and secret are checked before the lookup; the secret must be 43 characters of the
        // base64url alphabet.
        String workstation = name(name);
        requireSecret(secret);
        Request existing = find(requestId);
        // A retry with the same id, terminal and secret gets the existing request's current state
        // instead of a duplicate; anything else under that id gets 409.
        if (existing != null) {
            if (!existing.terminalId().equals(terminal) || !matches(secret, existing.secretSha256()))
                throw new ApiFailure(409, "This connection request already exists.");
            return current(existing);
        }
        // Counted through current, so PENDING requests already past their expiry do not count
        // toward the cap.
        long pending = state.requests().stream().filter(value -> "PENDING".equals(current(value).status())).count();
        if (pending >= MAXIMUM_PENDING) throw new ApiFailure(429, "Too many connection requests are waiting.");
        Request created = new Request(requestId, terminal, workstation, hash(secret),
                clock.millis() + VALIDITY.toMillis(), "PENDING");
        List<Request> requests = new ArrayList<>();
        // Requests are kept until 30 minutes after their own expiry. Example: one created at T
        // expires at T+30min and is dropped by the first new request at or after T+60min.
        for (Request value : state.requests()) if (value.expiresAt() > clock.millis() - VALIDITY.toMillis()) requests.add(value);
        requests.add(created);
        save(new State(state.serverId(), state.storeId(), state.revision(), state.binding(), state.terminals(),
                state.offers(), requests));
        return created;
    }

    synchronized Request requestStatus(UUID requestId, char[] secret) throws Exception {
        // Unknown id and wrong secret both give 404 through owned, and the secret is wiped either
        // way.
        try { return current(owned(requestId, secret)); } finally { Arrays.fill(secret, '\0'); }
    }

    synchronized Request cancel(UUID requestId, char[] secret) throws Exception {
        try {
            Request request = current(owned(requestId, secret));
            // Only a request still PENDING or APPROVED and not past expiry is cancelled. Any other
            // status is returned unchanged without saving, and EXPIRED, made only by current, is
            // never saved.
            if (!"PENDING".equals(request.status()) && !"APPROVED".equals(request.status())) return request;
            return replace(request.with("CANCELLED", request.workstationName()));
        } finally {
            Arrays.fill(secret, '\0');
        }
    }

    /** An approved request is claimed once and gives its terminal a credential. */
    synchronized Admission claim(UUID requestId, char[] secret) throws Exception {
        try {
            Request request = current(owned(requestId, secret));
            if (!"APPROVED".equals(request.status()))
                throw new ApiFailure(409, "This connection request is not approved.");
            // replace saves CLAIMED and updates state before admit takes state as its base, so
            // admit's save keeps the CLAIMED mark. A second claim then fails with 409.
            replace(request.with("CLAIMED", request.workstationName()));
            return admit(state, request.terminalId(), request.workstationName());
        } finally {
            Arrays.fill(secret, '\0');
        }
    }

    synchronized void decide(UUID requestId, boolean approve, String name) throws Exception {
        Request request = find(requestId);
        // Judged through current, so a request past its expiry can no longer be approved or
        // denied.
        if (request == null || !"PENDING".equals(current(request).status()))
            throw new ApiFailure(409, "This connection request is no longer waiting.");
        // Approval keeps the original expiry, so the workstation must claim before the deadline
        // set when it asked. Denial keeps the name the workstation sent.
        replace(request.with(approve ? "APPROVED" : "DENIED", approve ? name(name) : request.workstationName()));
    }

    synchronized void revoke(UUID terminal) throws Exception {
        // A revoked terminal stays listed with its credential hash, but require refuses it.
        // Pairing or claiming again under the same id replaces the entry.
        terminal(terminal, value -> new Terminal(value.terminalId(), value.workstationName(), value.credentialSha256(),
                true, value.pairedAt()));
    }

    synchronized void rename(UUID terminal, String name) throws Exception {
        // The name is validated before the lookup, so a bad name gives 400 even for an unknown
        // terminal.
        String workstation = name(name);
        terminal(terminal, value -> new Terminal(value.terminalId(), workstation, value.credentialSha256(),
                value.revoked(), value.pairedAt()));
    }

    /** Admits a registered, unrevoked terminal with its credential. The credential array is wiped. */
    synchronized void require(UUID terminal, char[] credential) throws Exception {
        try {
            // Unknown id, revoked terminal and wrong credential all end in the same 401.
            for (Terminal value : state.terminals())
                if (value.terminalId().equals(terminal) && !value.revoked() && matches(credential, value.credentialSha256()))
                    return;
            throw new ApiFailure(401, "This workstation is not paired with the server. Pair it in Network Center.");
        } finally {
            Arrays.fill(credential, '\0');
        }
    }

    private Admission admit(State base, UUID terminal, String name) throws Exception {
        // 32 random bytes encode to 43 base64url characters without padding, the length
        // requireSecret also demands of request secrets.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        char[] credential = Base64.getUrlEncoder().withoutPadding().encodeToString(random).toCharArray();
        Arrays.fill(random, (byte) 0);
        List<Terminal> terminals = new ArrayList<>();
        // Drops any earlier entry for this terminal, so an id has at most one entry, and admitting
        // again resets revoked and pairedAt.
        for (Terminal value : base.terminals()) if (!value.terminalId().equals(terminal)) terminals.add(value);
        terminals.add(new Terminal(terminal, name, hash(credential), false, clock.millis()));
        save(new State(base.serverId(), base.storeId(), base.revision(), base.binding(), terminals, base.offers(),
                base.requests()));
        // The Admission owns the plaintext array; only its hash went to the file.
        return new Admission(credential);
    }

    private void terminal(UUID terminal, UnaryOperator<Terminal> change) throws Exception {
        List<Terminal> terminals = new ArrayList<>();
        boolean found = false;
        for (Terminal value : state.terminals()) {
            if (value.terminalId().equals(terminal)) { terminals.add(change.apply(value)); found = true; }
            else terminals.add(value);
        }
        // Fails with 404 before anything is saved.
        if (!found) throw new ApiFailure(404, "This workstation is not registered.");
        save(new State(state.serverId(), state.storeId(), state.revision(), state.binding(), terminals,
                state.offers(), state.requests()));
    }

    private Request owned(UUID requestId, char[] secret) throws Exception {
        Request request = find(requestId);
        if (request == null || !matches(secret, request.secretSha256()))
            throw new ApiFailure(404, "This connection request is unavailable.");
        return request;
    }

    private Request find(UUID requestId) {
        return state.requests().stream().filter(value -> value.id().equals(requestId)).findFirst().orElse(null);
    }

    /** A request still open after its expiry reads as EXPIRED. */
    private Request current(Request request) {
        boolean open = "PENDING".equals(request.status()) || "APPROVED".equals(request.status());
        // Expiry is inclusive: at exactly expiresAt the request already reads EXPIRED. The
        // returned copy is not saved.
        return open && request.expiresAt() <= clock.millis() ? request.with("EXPIRED", request.workstationName()) : request;
    }

    private Request replace(Request changed) throws IOException {
        List<Request> requests = new ArrayList<>();
        // An id not in the list leaves the requests unchanged, but the state is still saved.
        for (Request value : state.requests()) requests.add(value.id().equals(changed.id()) ? changed : value);
        save(new State(state.serverId(), state.storeId(), state.revision(), state.binding(), state.terminals(),
                state.offers(), requests));
        return changed;
    }

    private void save(State next) throws IOException {
        // File first: if the write throws, state keeps the previous snapshot, so memory never runs
        // ahead of disk.
        HostInstallation.replace(file, HostInstallation.JSON.writeValueAsBytes(next));
        state = next;
    }

    private static String name(String value) throws ApiFailure {
        String name = value == null ? "" : value.trim();
        // Trims first, then allows 1 to 80 UTF-16 units; control characters such as tab or newline
        // are refused.
        if (name.isEmpty() || name.length() > 80 || name.codePoints().anyMatch(Character::isISOControl))
            throw new ApiFailure(400, "Enter a workstation name of up to 80 characters.");
        return name;
    }

    private static void requireSecret(char[] secret) throws ApiFailure {
        // Exactly 43 characters, each an ASCII letter, a digit, '-' or '_'; null is refused with
        // the same 400.
        if (secret == null || !CharBuffer.wrap(secret).chars().allMatch(c -> c < 128 && (Character.isLetterOrDigit(c)
                || c == '-' || c == '_')) || secret.length != 43)
            throw new ApiFailure(400, "Review the connection request.");
    }

    private static String hash(char[] value) throws Exception {
        // SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; the byte copy is wiped after
        // digesting.
        var bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
        byte[] plain = new byte[bytes.remaining()];
        bytes.get(plain);
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(plain)); }
        finally { Arrays.fill(plain, (byte) 0); }
    }

    private static boolean matches(char[] value, String expected) throws Exception {
        // A null value gives false, while a null expected hash throws NullPointerException.
        // MessageDigest.isEqual compares the two hex strings in time that does not depend on where
        // they first differ.
        return value != null && MessageDigest.isEqual(hash(value).getBytes(StandardCharsets.US_ASCII),
                Objects.requireNonNull(expected).getBytes(StandardCharsets.US_ASCII));
    }
}
