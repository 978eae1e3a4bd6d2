/*
 * STAND-IN, NOT PART OF THE PRODUCT: a loopback stand-in for the AlnoMex.com cloud service, so
 * the desktop's "Cloud account" jobs can be run on this machine (the real service can't be
 * reached here). Point the desktop's -Dalnomex.apiUrl at it: it serves TLS with a key pair it makes
 * once in its state folder (tls.p12), which the desktop takes as its trust store.
 *
 * It hands every route the local store server serves on to the installed host that holds the
 * store (TLS pinned to the certificate in the host's public/connection.json), unchanged but for
 * the bearer token: its own account tokens are exchanged for the host's. It answers as the cloud
 * for what the host doesn't hold: accounts (sign-in, sign-up with an emailed code, email
 * verification), the store list and store read (the host's store presented as a Cloud store with
 * its modules and the roles' permissions), store modules, store creation (each new Cloud store on
 * its own installed host), pending Standalone stores and their setup completion, service staff
 * profiles and invitations, receipt deliveries, delivery options and pickup points, the public
 * identity and legal documents. Mail and SMS go to the outbox file in its state folder. The
 * offline licence routes belong to a licence server and are always refused; billing answers
 * unpaid. The realtime (Pusher) service is not served.
 *
 * Build and run (README, "Cloud service stand-in"):
 *   javac -cp target/classes:$(cat target/cp.txt) -d target/cloud-service stubs/cloud-service/com/alnomex/server/*.java
 *   java -cp target/cloud-service:target/alnomex-desktop-1.0.0-SNAPSHOT.jar:$(cat target/cp.txt) \
 *     com.alnomex.server.CloudServiceStandIn --state DIR [--host target/installed-host] [--port 18080]
 *     [--helper stubs/alnomex-host-helper] [--standalone "Store name" [--standalone-owner EMAIL]]
 *   java -cp target/classes:$(cat target/cp.txt) -Dalnomex.apiUrl=https://127.0.0.1:18080 \
 *     -Djavax.net.ssl.trustStore=DIR/tls.p12 -Djavax.net.ssl.trustStorePassword=stand-in com.alnomex.desktop.DesktopApp
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServiceStandIn {
    private static final Pattern STORE_ROUTE = Pattern.compile("/(?:marketplace/v1/(stores|pos|storage|public)"
            + "|accounts/api/v1/(business|omolanke/quick))/([1-9][0-9]{0,18})(/.*)?");
    /** Request headers the local store server reads; Authorization is set apart. */
    private static final List<String> FORWARDED = List.of("Content-Type", "Content-Encoding", "Accept",
            "Accept-Language", "Idempotency-Key", "X-AlnoMex-Data-Generation", "X-AlnoMex-Cloud-Owner-Proof");
    private static final List<String> RETURNED = List.of("Content-Type", "Idempotency-Replayed", "Cache-Control",
            "X-Content-Type-Options", "Allow");
    private static final String LOGIN_EMAIL = "alnomex_service_staff_login_email_v1";
    private static final long SESSION_SECONDS = 8 * 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One signed-in account: the host tokens and store roles it holds. */
    private static final class Session {
        final String email;
        final Map<Long, String> hosts = new ConcurrentHashMap<>();
        final Map<Long, JsonNode> roles = new ConcurrentHashMap<>();
        volatile long signedIn = Instant.now().getEpochSecond();
        Session(String email) { this.email = email; }
    }

    /** A token the stand-in issued: an account token, or a store token when store is set. */
    private record Grant(Session session, Long store, long expires) {}

    private record Request(HttpExchange exchange, String method, String path, String query, byte[] body,
                           String token) {
        ObjectNode json() throws ApiFailure {
            try {
                JsonNode value = StandInState.JSON.readTree(body);
                if (value instanceof ObjectNode object) return object;
            } catch (IOException unreadable) {
                // Answered below.
            }
            throw new ApiFailure(400, "Use a JSON object request.");
        }

        String pathAndQuery() { return query == null ? path : path + "?" + query; }

        String parameter(String name, String fallback) {
            if (query == null) return fallback;
            for (String pair : query.split("&")) {
                String[] bits = pair.split("=", 2);
                if (bits[0].equals(name)) return URLDecoder.decode(bits.length > 1 ? bits[1] : "", StandardCharsets.UTF_8);
            }
            return fallback;
        }
    }

    private record Reply(int status, Map<String, String> headers, byte[] body) {}

    private final StandInState state;
    private final StandInHosts hosts;
    private final String base;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Reply> replays = new ConcurrentHashMap<>();

    private CloudServiceStandIn(StandInState state, StandInHosts hosts, int port) {
        this.state = state;
        this.hosts = hosts;
        this.base = "https://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--port", "18080",
                "--helper", "stubs/alnomex-host-helper", "--standalone-owner", "owner@example.com"));
        for (int index = 0; index + 1 < args.length; index += 2) options.put(args[index], args[index + 1]);
        if (!options.containsKey("--state") || args.length % 2 != 0) {
            System.err.println("Usage: CloudServiceStandIn --state DIR [--host HOST_DIR] [--port 18080] "
                    + "[--helper stubs/alnomex-host-helper] [--standalone NAME [--standalone-owner EMAIL]]");
            System.exit(2);
        }
        StandInState state = new StandInState(Path.of(options.get("--state")));
        StandInHosts hosts = new StandInHosts(Path.of(options.get("--helper")));
        Runtime.getRuntime().addShutdownHook(new Thread(hosts::close, "cloud-stand-in-hosts"));
        int port = Integer.parseInt(options.get("--port"));
        CloudServiceStandIn standIn = new CloudServiceStandIn(state, hosts, port);
        if (options.containsKey("--host")) {
            StandInHosts.Host host = hosts.open(Path.of(options.get("--host")));
            if (state.store(host.store) == null) state.putStore(standIn.record(host.store, "CLOUD", "active")
                    .put("host", host.root.toString()));
        }
        for (ObjectNode store : state.stores()) {
            if (store.hasNonNull("host") && hosts.host(store.path("id").asLong()) == null)
                hosts.open(Path.of(store.path("host").asText()));
        }
        if (options.containsKey("--standalone") && state.stores().stream().noneMatch(store ->
                options.get("--standalone").equals(store.path("name").asText()))) {
            ObjectNode store = standIn.record(state.nextId("next_store"), "STANDALONE", "disabled")
                    .put("name", options.get("--standalone")).put("standalone_setup_status", "PENDING")
                    .put("owner_email", StandInState.normalize(options.get("--standalone-owner")));
            standIn.seed(store, store.path("name").asText(), state.root().path("country_code").asText());
            state.putStore(store);
        }
        // Its TLS key pair for 127.0.0.1, made once; the desktop takes this file as its trust store.
        Path keys = state.folder.resolve("tls.p12");
        if (Files.notExists(keys) && new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "cloud-stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1825",
                "-dname", "CN=AlnoMex cloud stand-in", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", "stand-in", "-noprompt").inheritIO().start().waitFor() != 0)
            throw new IOException("keytool could not make the stand-in's key pair in " + keys);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(KeyStore.getInstance(keys.toFile(), "stand-in".toCharArray()), "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        TransportLimits.install();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.createContext("/", standIn::exchange);
        server.start();
        System.out.println("CLOUD_STAND_IN_READY " + standIn.base + " (state " + state.folder + ", outbox "
                + state.folder.resolve("outbox.txt") + ")");
    }

    // ---- Transport ----

    private void exchange(HttpExchange exchange) {
        try (exchange) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            Request request = new Request(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readNBytes(64 * 1024 * 1024),
                    header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null);
            Reply reply;
            try {
                reply = route(request);
            } catch (ApiFailure refused) {
                reply = error(refused.status, refused.getMessage());
            } catch (Exception failure) {
                failure.printStackTrace();
                reply = error(503, "The cloud stand-in could not complete this request: " + failure.getMessage());
            }
            System.out.println(Instant.now() + " " + request.method + " " + request.path + " -> " + reply.status);
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        } catch (IOException closed) {
            // The desktop went away.
        }
    }

    private static Reply json(int status, ObjectNode body) throws IOException {
        return new Reply(status, Map.of("Content-Type", "application/json; charset=utf-8"),
                StandInState.JSON.writeValueAsBytes(body));
    }

    private static Reply ok(JsonNode data) throws IOException {
        ObjectNode body = StandInState.JSON.createObjectNode().put("status", "success").put("code", 200);
        return json(200, body.set("data", data));
    }

    private static Reply error(int status, String message) {
        try {
            return json(status, StandInState.JSON.createObjectNode().put("status", "error").put("code", status)
                    .put("message", message));
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static ObjectNode object() { return StandInState.JSON.createObjectNode(); }

    /** Hands the request on to the host, with the host's token in place of a stand-in token. */
    private Reply handOn(StandInHosts.Host host, Request request) throws Exception {
        String token = request.token;
        Grant grant = grant(token);
        if (grant != null) {
            token = grant.store == null ? grant.session.hosts.get(host.store) : null;
            if (token == null) return error(403, "This account has no access to this store.");
        }
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String name : FORWARDED) {
            List<String> values = request.exchange.getRequestHeaders().get(name);
            if (values != null) headers.put(name, values);
        }
        StandInHosts.Answer answer = hosts.send(host, request.method, request.pathAndQuery(), headers, token,
                request.body);
        Map<String, String> returned = new LinkedHashMap<>();
        for (String name : RETURNED) answer.response().headers().firstValue(name).ifPresent(value -> returned.put(name, value));
        byte[] body = answer.response().body();
        if (returned.getOrDefault("Content-Type", "").startsWith("application/json")) {
            // Media links the host builds name its own address; they are read through here.
            String text = new String(body, StandardCharsets.UTF_8);
            for (String own : List.of(host.base.toString(), host.base.toString().replace("127.0.0.1", "localhost")))
                text = text.replace(own, base);
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        return new Reply(answer.status(), returned, body);
    }

    private static JsonNode read(Reply reply) throws IOException { return StandInState.JSON.readTree(reply.body); }

    // ---- Tokens and accounts ----

    private Grant grant(String token) {
        Grant grant = token == null ? null : grants.get(token);
        return grant != null && grant.expires > Instant.now().getEpochSecond() ? grant : null;
    }

    private Grant account(Request request) throws ApiFailure {
        Grant grant = grant(request.token);
        if (grant == null || grant.store != null) throw new ApiFailure(401, "Sign in again to verify your account.");
        return grant;
    }

    private String issue(Session session, Long store) {
        long now = Instant.now().getEpochSecond();
        grants.values().removeIf(grant -> grant.expires <= now);
        ObjectNode account = state.account(session.email);
        String token = StandInTokens.issue("{\"sub\":\"" + account.path("id").asText() + "\",\"exp\":"
                + (now + SESSION_SECONDS) + (store == null ? "" : ",\"store\":" + store) + "}");
        grants.put(token, new Grant(session, store, now + SESSION_SECONDS));
        return token;
    }

    /** The account as the desktop reads it, with its roles in each store it can open. */
    private ObjectNode info(Session session) {
        ObjectNode account = state.account(session.email);
        ObjectNode info = object().put("id", account.path("id").asLong()).put("email", session.email)
                .put("first_name", account.path("first_name").asText()).put("last_name", account.path("last_name").asText())
                .put("phone", account.path("phone").asText()).put("app_id", "alnomex").put("status", "active")
                .put("email_verified", account.path("verified").asBoolean());
        ObjectNode roles = info.putObject("roles");
        session.roles.forEach((store, held) -> roles.set(store.toString(), held.deepCopy()));
        for (ObjectNode store : state.stores())
            if (!store.hasNonNull("host") && session.email.equals(store.path("owner_email").asText()))
                roles.putArray(store.path("id").asText()).add("super_admin");
        return info;
    }

    private Reply signedIn(Session session, String token) throws IOException {
        ObjectNode body = object().put("status", "success").put("code", 200).put("token", token);
        body.putObject("data").set("info", info(session));
        return json(200, body);
    }

    private StandInHosts.Answer hostLogin(StandInHosts.Host host, String email, String password) throws Exception {
        byte[] body = StandInState.JSON.writeValueAsBytes(object().put("app_id", "alnomex").put("email", email)
                .put("password", password));
        return hosts.send(host, "POST", "/accounts/api/v1/auth/users/login", null, null, body);
    }

    /** Signs in to each host where the account has a local sign-in. */
    private Session session(String email) throws Exception {
        Session session = new Session(email);
        for (StandInHosts.Host host : hosts.all()) {
            String password = state.store(host.store).path("logins").path(email).asText(null);
            if (password == null) continue;
            StandInHosts.Answer answer = hostLogin(host, email, password);
            if (answer.status() != 200) continue;
            JsonNode reply = answer.json();
            session.hosts.put(host.store, reply.path("token").asText());
            session.roles.put(host.store, reply.path("data").path("info").path("roles").path(Long.toString(host.store)));
        }
        return session;
    }

    private synchronized Reply login(Request request) throws Exception {
        ObjectNode body = request.json();
        String email = StandInState.normalize(body.path("email").asText());
        String password = body.path("password").asText();
        if (email.isBlank() || password.isEmpty()) return error(400, "Review the sign-in details.");
        ObjectNode account = state.account(email);
        if (account != null && account.has("verifier")) {
            if (!LocalPassword.matches(password.toCharArray(), verifier(account)))
                return error(401, "That email and password did not match.");
        } else {
            // An account the stand-in has not seen yet may be a host's own owner: the host checks it.
            JsonNode found = null;
            for (StandInHosts.Host host : hosts.all()) {
                StandInHosts.Answer answer = hostLogin(host, email, password);
                if (answer.status() != 200) continue;
                found = answer.json().path("data").path("info");
                ObjectNode store = state.store(host.store);
                ((ObjectNode) store.path("logins")).put(email, password);
                state.putStore(store);
            }
            if (found == null) return error(401, "That email and password did not match.");
            if (account == null) account = object().put("id", found.path("cloud_account_id").asLong(0) > 0
                            ? found.path("cloud_account_id").asLong() : state.nextId("next_account")).put("email", email)
                    .put("first_name", found.path("first_name").asText()).put("last_name", found.path("last_name").asText())
                    .put("phone", found.path("phone").asText()).put("verified", true);
            account.set("verifier", verifier(password));
        }
        // An invited account proves its email by signing in with the password sent there.
        if (account.path("invited").asBoolean()) account.put("verified", true).remove("invited");
        state.putAccount(account);
        acceptInvites(account);
        Session session = session(email);
        return signedIn(session, issue(session, null));
    }

    private static ObjectNode verifier(String password) throws Exception {
        LocalPassword.Verifier verifier = LocalPassword.create(password.toCharArray());
        return object().put("salt", verifier.salt()).put("hash", verifier.hash()).put("iterations", verifier.iterations());
    }

    private static LocalPassword.Verifier verifier(ObjectNode account) {
        JsonNode value = account.path("verifier");
        return new LocalPassword.Verifier(value.path("salt").asText(), value.path("hash").asText(),
                value.path("iterations").asInt());
    }

    /** A token the stand-in did not issue is a host's own: the request goes to that host. */
    private Reply handOnToHost(Request request) throws Exception {
        StandInHosts.Host host = hostOfToken(request.token);
        return host == null ? error(401, "Sign in again to verify your account.") : handOn(host, request);
    }

    private Reply refresh(Request request) throws Exception {
        Grant grant = grant(request.token);
        if (grant == null) return handOnToHost(request);
        if (grant.store != null) return error(401, "Sign in again to verify your account.");
        Session session = grant.session;
        if (session.signedIn < Instant.now().getEpochSecond() - SESSION_SECONDS + 3600) {
            // The hosts' own sign-ins last as long as a session: they are renewed before they end.
            Session renewed = session(session.email);
            session.hosts.putAll(renewed.hosts);
            session.roles.putAll(renewed.roles);
            session.signedIn = renewed.signedIn;
        }
        ObjectNode data = object().put("token", issue(grant.session, null));
        data.set("info", info(grant.session));
        return ok(data);
    }

    private synchronized Reply register(Request request) throws Exception {
        ObjectNode body = request.json();
        String email = StandInState.normalize(body.path("email").asText());
        String password = body.path("password").asText();
        if (!email.matches("[^\\s@]+@[^\\s@.]+(?:\\.[^\\s@.]+)+") || email.length() > 254)
            return error(400, "Enter a valid email address.");
        if (password.length() < 4 || password.length() > 128) return error(400, "Choose a password of 4 to 128 characters.");
        if (body.path("first_name").asText().isBlank()) return error(400, "Enter your first name.");
        if (state.account(email) != null) return error(422, "An account already exists for this email.");
        ObjectNode account = object().put("id", state.nextId("next_account")).put("email", email)
                .put("first_name", body.path("first_name").asText().trim())
                .put("last_name", body.path("last_name").asText().trim())
                .put("phone", body.path("phone").asText().trim()).put("verified", false);
        account.set("verifier", verifier(password));
        sendCode(account);
        Session session = new Session(email);
        return signedIn(session, issue(session, null));
    }

    private void sendCode(ObjectNode account) throws IOException {
        String code = String.format("%04d", RANDOM.nextInt(10_000));
        account.putObject("otp").put("code", code).put("expires", Instant.now().getEpochSecond() + 600);
        state.putAccount(account);
        state.outbox("email", account.path("email").asText(), "Your AlnoMex verification code",
                "Your email verification code is " + code + ". It expires in 10 minutes.");
    }

    private synchronized Reply verifyEmail(Request request) throws Exception {
        Grant grant = account(request);
        ObjectNode account = state.account(grant.session.email);
        JsonNode otp = account.path("otp");
        if (!account.path("verified").asBoolean()) {
            if (!otp.path("code").asText().equals(request.json().path("otp").asText())
                    || otp.path("expires").asLong() < Instant.now().getEpochSecond())
                return error(400, "That code is not correct or has expired. Send a new code and try again.");
            account.put("verified", true).remove("otp");
            state.putAccount(account);
        }
        ObjectNode data = object().put("token", issue(grant.session, null));
        data.set("info", info(grant.session));
        return ok(data);
    }

    private synchronized Reply sendOtp(Request request) throws Exception {
        ObjectNode account = state.account(account(request).session.email);
        if (account.path("verified").asBoolean()) return error(409, "This email is already verified.");
        sendCode(account);
        return ok(object().put("sent", true));
    }

    // ---- Stores ----

    private ObjectNode record(long id, String operatingModel, String foodMenu) {
        ObjectNode store = object().put("id", id).put("operating_model", operatingModel);
        store.putObject("modules").put("module_pos", "active").put("module_food_menu", foodMenu);
        store.putObject("logins");
        store.putArray("staff");
        store.putArray("bank_accounts");
        return store;
    }

    /** Gives a store its delivery option and pickup point, once, from its name and country. */
    private boolean seed(ObjectNode store, String name, String country) {
        if (store.has("pickups")) return false;
        long id = store.path("id").asLong();
        store.put("name", name).put("country_code", country);
        store.putArray("pickups").addObject().put("id", id * 10 + 1).put("name", name + " counter")
                .put("address", "Collect at the " + name + " counter").put("country_code", country)
                .put("status", "ACTIVE");
        ObjectNode service = store.putArray("shippings").addObject().put("id", id * 10 + 1)
                .put("name", name + " delivery").put("active", true).put("info", "Delivered by the store's own rider");
        service.putArray("custom_shipping_configs").addObject().put("id", id * 10 + 1).put("title", "Any address")
                .put("coverage", "Any address the rider can reach").put("base_cost", 1500).put("duration_min", 1)
                .put("duration_max", 3).put("duration_metric", "days").put("allows_pod", true).put("active", true);
        return true;
    }

    /** A store the host holds, as the cloud presents it: its model, modules and role permissions. */
    private ObjectNode present(ObjectNode store) throws IOException {
        ObjectNode record = state.store(store.path("id").asLong());
        if (record == null) return store;
        synchronized (this) {
            if (seed(record, store.path("name").asText(), store.path("country_code").asText("NG"))) state.putStore(record);
        }
        store.put("operating_model", record.path("operating_model").asText());
        if ("CLOUD".equals(record.path("operating_model").asText())) store.put("standalone_setup_status", "NOT_REQUIRED");
        store.setAll((ObjectNode) record.path("modules").deepCopy());
        store.set("permissions", state.permissions());
        return store;
    }

    /** A store the stand-in holds itself (a Standalone store, prepared on the desktop's computer). */
    private ObjectNode ownStore(ObjectNode record, Session session) {
        ObjectNode account = state.account(record.path("owner_email").asText());
        ObjectNode store = object().put("id", record.path("id").asLong()).put("name", record.path("name").asText())
                .put("store_type", record.path("store_type").asText("retail"))
                .put("operating_model", record.path("operating_model").asText())
                .put("standalone_setup_status", record.path("standalone_setup_status").asText())
                .put("status", "ACTIVE").put("currency_code", record.path("currency_code").asText("NGN"))
                .put("currency_name", record.path("currency_code").asText("NGN"))
                .put("country_code", record.path("country_code").asText("NG"))
                .put("sub_domain", record.path("sub_domain").asText(""))
                .put("owner_id", account == null ? 0 : account.path("id").asLong());
        store.setAll((ObjectNode) record.path("modules").deepCopy());
        store.putArray("channels").addObject().put("id", 1).put("type", "pos").put("channel_name", "POS")
                .put("status", "ACTIVE").put("activation", "granted");
        store.set("permissions", state.permissions());
        store.put("business_token", issue(session, record.path("id").asLong()));
        return store;
    }

    private Reply start(Request request) throws Exception {
        Grant grant = grant(request.token);
        if (grant == null) return handOnToHost(request);
        ArrayNode stores = StandInState.JSON.createArrayNode();
        for (ObjectNode record : state.stores()) {
            long id = record.path("id").asLong();
            StandInHosts.Host host = hosts.host(id);
            if (host != null && grant.session.hosts.containsKey(id)) {
                Reply reply = handOn(host, new Request(request.exchange, "GET", "/marketplace/v1/user/start", null,
                        new byte[0], request.token));
                if (reply.status != 200) return reply;
                for (JsonNode store : read(reply).path("data").path("stores")) stores.add(present((ObjectNode) store));
            } else if (host == null && grant.session.email.equals(record.path("owner_email").asText())) {
                stores.add(ownStore(record, grant.session));
            }
        }
        return ok(object().set("stores", stores));
    }

    private Reply storeRead(Request request, ObjectNode record, StandInHosts.Host host) throws Exception {
        if (host == null) return ok(ownStore(record, owner(request, record).session));
        return presented(handOn(host, request));
    }

    /** A host reply that carries the store (its read, settings saves, register opening), presented. */
    private Reply presented(Reply reply) throws Exception {
        if (reply.status != 200) return reply;
        ObjectNode body = (ObjectNode) read(reply);
        JsonNode data = body.path("data");
        present((ObjectNode) (data.has("store") ? data.path("store") : data));
        return json(200, body);
    }

    /** The grant of the account that owns a store the stand-in holds. */
    private Grant owner(Request request, ObjectNode record) throws ApiFailure {
        Grant grant = grant(request.token);
        if (grant == null || !grant.session.email.equals(record.path("owner_email").asText())
                || grant.store != null && grant.store != record.path("id").asLong())
            throw new ApiFailure(grant == null ? 401 : 403, "Your account does not have access to this store.");
        return grant;
    }

    /** The store as its host answers it to this request's token: a check that the token may read it. */
    private JsonNode hostStore(Request request, ObjectNode record, StandInHosts.Host host) throws Exception {
        if (host == null) {
            owner(request, record);
            return record;
        }
        Reply reply = handOn(host, new Request(request.exchange, "GET", "/marketplace/v1/stores/" + host.store,
                null, new byte[0], request.token));
        if (reply.status != 200) throw new ApiFailure(reply.status, read(reply).path("message").asText("Sign in again."));
        return read(reply).path("data");
    }

    private synchronized Reply createStore(Request request) throws Exception {
        Grant grant = account(request);
        ObjectNode account = state.account(grant.session.email);
        if (!account.path("verified").asBoolean()) return error(403, "Verify your email before creating a store.");
        ObjectNode body = request.json();
        String name = body.path("name").asText().trim();
        String model = body.path("operating_model").asText("CLOUD");
        String currency = body.path("currency_code").asText("NGN");
        String country = body.path("country_code").asText("NG");
        if (name.isBlank() || name.length() > 100) return error(400, "Enter a store name of at most 100 characters.");
        if (!Set.of("CLOUD", "STANDALONE").contains(model)) return error(400, "Choose Cloud or Standalone.");
        if (!currency.matches("[A-Z]{3}") || !country.matches("[A-Z]{2}")) return error(400, "Choose a valid currency and country.");
        long id = state.nextId("next_store");
        String food = "active".equals(body.path("module_food_menu").asText()) ? "active" : "disabled";
        ObjectNode record = record(id, model, food).put("name", name).put("owner_email", grant.session.email)
                .put("store_type", body.path("store_type").asText("retail")).put("currency_code", currency)
                .put("sub_domain", body.path("sub_domain").asText(""));
        seed(record, name, country);
        if (model.equals("STANDALONE")) {
            state.putStore(record.put("standalone_setup_status", "PENDING"));
            return ok(ownStore(record, grant.session));
        }
        // A Cloud store is held by its own installed host, set up for this account as its owner.
        ObjectNode profile = object().put("id", id).put("owner_id", account.path("id").asLong()).put("name", name)
                .put("store_type", record.path("store_type").asText()).put("operating_model", "STANDALONE")
                .put("standalone_setup_status", "PENDING").put("status", "ACTIVE").put("currency_code", currency)
                .put("currency_name", currency).put("country_code", country).put("sub_domain", record.path("sub_domain").asText())
                .put("apply_vat", false).put("vat_percent", 0).put("module_pos", "active").put("module_food_menu", food)
                .put("timezone", "Africa/Lagos").put("contact_email", grant.session.email);
        profile.putArray("channels").addObject().put("id", 1).put("type", "pos").put("channel_name", "POS")
                .put("status", "ACTIVE").put("activation", "granted");
        String password = secret();
        StandInHosts.Host host = hosts.setup(state.folder.resolve("hosts").resolve(Long.toString(id)), account, profile,
                password.toCharArray());
        ((ObjectNode) record.path("logins")).put(grant.session.email, password);
        state.putStore(record.put("host", host.root.toString()));
        JsonNode login = hostLogin(host, grant.session.email, password).json();
        grant.session.hosts.put(id, login.path("token").asText());
        grant.session.roles.put(id, login.path("data").path("info").path("roles").path(Long.toString(id)));
        Reply reply = handOn(host, new Request(request.exchange, "GET", "/marketplace/v1/user/start", null,
                new byte[0], request.token));
        return ok(present((ObjectNode) read(reply).path("data").path("stores").path(0)));
    }

    private synchronized Reply completeStandalone(Request request, ObjectNode record) throws Exception {
        Grant grant = owner(request, record);
        if (!"STANDALONE".equals(record.path("operating_model").asText()))
            return error(409, "This store is not a Standalone store.");
        record.put("standalone_setup_status", "COMPLETE");
        state.putStore(record);
        return ok(ownStore(record, grant.session));
    }

    private Reply modules(Request request, ObjectNode record, StandInHosts.Host host) throws Exception {
        hostStore(request, record, host);
        ObjectNode data = object();
        record.path("modules").properties().forEach(module -> data.putObject(module.getKey())
                .put("code", module.getKey()).put("status", module.getValue().asText()));
        return ok(data);
    }

    private Reply pickups(Request request, ObjectNode record, StandInHosts.Host host) throws Exception {
        hostStore(request, record, host);
        int page = Integer.parseInt(request.parameter("page", "0"));
        ArrayNode content = StandInState.JSON.createArrayNode();
        if (page == 0) record.path("pickups").forEach(content::add);
        ObjectNode data = object().put("current_page", page).put("total_pages", 1).put("is_last_page", true)
                .put("total_elements", record.path("pickups").size());
        return ok(data.set("content", content));
    }

    /** Email and SMS receipts for an order the host holds, written to the outbox. */
    private Reply receipt(Request request, ObjectNode record, StandInHosts.Host host, String order) throws Exception {
        String key = request.exchange.getRequestHeaders().getFirst("Idempotency-Key");
        if (key != null && replays.containsKey(host.store + ":" + key)) return replays.get(host.store + ":" + key);
        ObjectNode body = request.json();
        Reply read = handOn(host, new Request(request.exchange, "GET", "/marketplace/v1/stores/" + host.store
                + "/orders/" + order, null, new byte[0], request.token));
        if (read.status != 200) return read;
        JsonNode sale = read(read).path("data").path("order");
        JsonNode customer = sale.path("customer");
        StringBuilder text = new StringBuilder("Receipt " + sale.path("reference").asText(order) + " from "
                + record.path("name").asText() + "\n");
        for (JsonNode item : sale.path("items"))
            text.append(item.path("qty").asText()).append(" x ").append(item.path("product_name").asText())
                    .append("  ").append(item.path("line_subtotal").asText()).append('\n');
        text.append("Total ").append(sale.path("currency_code").asText()).append(' ').append(sale.path("total").asText())
                .append(", paid ").append(sale.path("total_paid").asText());
        ArrayNode channels = StandInState.JSON.createArrayNode();
        if (body.path("send_customer_email_receipt").asBoolean()) {
            if (customer.path("email").asText().isBlank()) return error(422, "This customer has no email address.");
            state.outbox("email", customer.path("email").asText(), "Your receipt " + sale.path("reference").asText(), text.toString());
            channels.add("email");
        }
        if (body.path("send_customer_sms_receipt").asBoolean()) {
            if (customer.path("phone").asText().isBlank()) return error(422, "This customer has no phone number.");
            state.outbox("sms", customer.path("phone").asText(), "Receipt", text.toString());
            channels.add("sms");
        }
        if (channels.isEmpty()) return error(400, "Choose email or SMS.");
        ObjectNode delivery = object().put("order_id", sale.path("id").asLong()).put("status", "QUEUED");
        delivery.set("channels", channels);
        Reply reply = json(202, object().put("status", "success").put("code", 202).set("data", object().set("delivery", delivery)));
        if (key != null) replays.put(host.store + ":" + key, reply);
        return reply;
    }

    // ---- Service staff ----

    /** The host's staff directory read with this request's token: management only. */
    private Reply directory(Request request, StandInHosts.Host host) throws Exception {
        return handOn(host, new Request(request.exchange, "GET", "/accounts/api/v1/business/" + host.store + "/staffs",
                null, new byte[0], request.token));
    }

    private Reply staffs(Request request, ObjectNode record, StandInHosts.Host host) throws Exception {
        Reply reply = directory(request, host);
        if (reply.status != 200) return reply;
        ObjectNode data = (ObjectNode) read(reply).path("data");
        record.path("staff").forEach(((ArrayNode) data.path("staffs"))::add);
        ArrayNode invites = data.putArray("sent_invites");
        for (JsonNode invite : state.invites())
            if (invite.path("store_id").asLong() == host.store) invites.add(invite);
        return ok(data);
    }

    private synchronized Reply saveServer(Request request, ObjectNode record, StandInHosts.Host host) throws Exception {
        String key = request.exchange.getRequestHeaders().getFirst("Idempotency-Key");
        if (key != null && replays.containsKey(host.store + ":" + key)) return replays.get(host.store + ":" + key);
        ObjectNode body = request.json();
        boolean update = request.method.equals("PUT");
        JsonNode attributes = body.path("attributes").isObject() ? body.path("attributes") : object();
        ObjectNode customer = object().put("first_name", body.path("first_name").asText())
                .put("last_name", body.path("last_name").asText()).put("phone", body.path("phone").asText(""))
                .put("platform", body.path("platform").asText("desktop"));
        if (update) customer.put("id", body.path("id").asLong()).put("email", body.path("email").asText());
        else customer.put("email", "server-" + secret().substring(0, 10).toLowerCase() + "." + host.store
                + ".store@retail.example");
        Reply reply = handOn(host, new Request(request.exchange, request.method, "/accounts/api/v1/business/" + host.store
                + "/customers", null, StandInState.JSON.writeValueAsBytes(customer), request.token));
        if (reply.status != 200) return reply;
        ObjectNode saved = (ObjectNode) read(reply).path("data").path("customer");
        state.staffAttributes(host.store, saved.path("id").asText(), attributes);
        String login = StandInState.normalize(attributes.path(LOGIN_EMAIL).asText());
        if (!login.isBlank()) {
            // The name an invitation gives an account it makes for this login.
            state.root().withObject("/staff_names").set(login, object().put("first_name",
                    saved.path("first_name").asText()).put("last_name", saved.path("last_name").asText()));
            state.save();
        }
        saved.set("attributes", attributes.deepCopy());
        reply = ok(object().set("customer", saved));
        if (key != null) replays.put(host.store + ":" + key, reply);
        return reply;
    }

    /** Puts the saved service staff attributes back into the host's customer rows. */
    private Reply withAttributes(Reply reply, long store) throws IOException {
        if (reply.status != 200) return reply;
        ObjectNode body = (ObjectNode) read(reply);
        JsonNode data = body.path("data");
        List<JsonNode> rows = new ArrayList<>();
        data.path("content").forEach(rows::add);
        if (data.path("customer").isObject()) rows.add(data.path("customer"));
        for (JsonNode row : rows) {
            ObjectNode attributes = state.staffAttributes(store, row.path("id").asText());
            if (attributes != null) ((ObjectNode) row).set("attributes", attributes.deepCopy());
        }
        return json(200, body);
    }

    private synchronized Reply invite(Request request, ObjectNode record, StandInHosts.Host host, String action, String id)
            throws Exception {
        Reply directory = directory(request, host);
        if (directory.status != 200) return directory;
        if (action.equals("send")) {
            ObjectNode body = request.json();
            String email = StandInState.normalize(body.path("email").asText());
            String role = body.path("role").asText();
            if (!email.matches("[^\\s@]+@[^\\s@.]+(?:\\.[^\\s@.]+)+")) return error(400, "Enter a valid email address.");
            if (!Set.of("admin", "manager", "associate", "server").contains(role)) return error(400, "Choose a staff role.");
            for (JsonNode row : read(staffs(request, record, host)).path("data").path("staffs"))
                if (email.equals(StandInState.normalize(row.path("email").asText())))
                    return error(409, "This email already has access to this store.");
            for (JsonNode row : state.invites())
                if (row.path("store_id").asLong() == host.store && email.equals(row.path("email").asText()))
                    return error(409, "This email already has a pending invitation.");
            ObjectNode invite = object().put("id", state.nextId("next_invite")).put("store_id", host.store)
                    .put("email", email).put("role", role).put("status", "PENDING").put("created_at", Instant.now().toString());
            state.invites().add(invite);
            state.save();
            invitation(invite, record);
            return ok(object().set("invite", invite));
        }
        if (action.equals("revoke")) {
            for (Iterator<JsonNode> rows = record.path("staff").iterator(); rows.hasNext(); ) {
                JsonNode row = rows.next();
                if (!row.path("id").asText().equals(id)) continue;
                hosts.revoke(host, row.path("id").asLong(), row.path("role").asText());
                rows.remove();
                ((ObjectNode) record.path("logins")).remove(row.path("email").asText());
                state.putStore(record);
                return ok(object().set("staff", row));
            }
            return error(404, "This staff member has no access to revoke.");
        }
        for (Iterator<JsonNode> rows = state.invites().iterator(); rows.hasNext(); ) {
            ObjectNode invite = (ObjectNode) rows.next();
            if (!invite.path("id").asText().equals(id) || invite.path("store_id").asLong() != host.store) continue;
            if (action.equals("delete")) rows.remove();
            state.save();
            if (action.equals("resend")) invitation(invite, record);
            return ok(object().set("invite", invite));
        }
        return error(404, "This invitation is no longer pending.");
    }

    /** Writes the invitation; an email without an account gets one, with its first password. */
    private void invitation(ObjectNode invite, ObjectNode record) throws Exception {
        String email = invite.path("email").asText();
        ObjectNode account = state.account(email);
        String how = "Sign in to AlnoMex with " + email + " and your password.";
        if (account == null || account.path("invited").asBoolean()) {
            String password = secret().substring(0, 12);
            JsonNode name = state.root().path("staff_names").path(email);
            if (account == null) account = object().put("id", state.nextId("next_account")).put("email", email)
                    .put("first_name", name.path("first_name").asText(email.substring(0, email.indexOf('@'))))
                    .put("last_name", name.path("last_name").asText("")).put("phone", "")
                    .put("verified", false).put("invited", true);
            account.set("verifier", verifier(password));
            state.putAccount(account);
            how = "Sign in to AlnoMex with " + email + " and the password " + password + ".";
        }
        state.outbox("email", email, "You are invited to " + record.path("name").asText(),
                "You are invited to work at " + record.path("name").asText() + " as " + invite.path("role").asText()
                        + ". " + how + " The invitation is accepted when you sign in.");
    }

    /** At sign-in, the account's pending invitations become local sign-ins on their stores' hosts. */
    private void acceptInvites(ObjectNode account) throws Exception {
        String email = account.path("email").asText();
        for (JsonNode invite : List.copyOf(iterable(state.invites()))) {
            StandInHosts.Host host = hosts.host(invite.path("store_id").asLong());
            if (host == null || !email.equals(invite.path("email").asText())) continue;
            String password = secret();
            String first = account.path("first_name").asText().isBlank() ? email : account.path("first_name").asText();
            hosts.enroll(host, email, first, account.path("last_name").asText(), account.path("id").asLong(),
                    invite.path("role").asText(), password.toCharArray());
            ObjectNode record = state.store(host.store);
            ((ObjectNode) record.path("logins")).put(email, password);
            JsonNode login = hostLogin(host, email, password).json().path("data").path("info");
            ((ArrayNode) record.path("staff")).addObject().put("id", login.path("id").asLong()).put("email", email)
                    .put("first_name", first).put("last_name", account.path("last_name").asText())
                    .put("role", invite.path("role").asText());
            state.invites().removeIf(row -> row.path("id").asLong() == invite.path("id").asLong());
            state.putStore(record);
        }
    }

    private static List<JsonNode> iterable(ArrayNode rows) {
        List<JsonNode> all = new ArrayList<>();
        rows.forEach(all::add);
        return all;
    }

    // ---- Reference data and public routes ----

    private Reply reference(Request request) throws Exception {
        Grant grant = grant(request.token);
        if (grant == null) return handOnToHost(request);
        if (grant.store == null && !grant.session.hosts.isEmpty())
            return handOn(hosts.host(grant.session.hosts.keySet().iterator().next()), request);
        // Without a host sign-in (or with a Standalone store's token) the same reference data the hosts use answers.
        if (request.path.endsWith("/countries"))
            return ok(new CountryReference().countries(request.parameter("codes", "NG")));
        return ok(new CategoryCatalog(Clock.systemUTC(), null).globalChoices());
    }

    private StandInHosts.Host hostOfToken(String token) {
        if (token == null) return null;
        JsonNode store = StandInTokens.claims(token).path("store");
        return store.canConvertToLong() ? hosts.host(store.asLong()) : null;
    }

    private static String secret() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- Routes ----

    private Reply route(Request request) throws Exception {
        String path = request.path;
        String method = request.method;
        if (path.matches(".*/(?:billing|subscriptions?|plans)(?:/.*)?"))
            return error(402, "Billing is not available here: stores run on their free trial only.");
        switch (path) {
            case "/accounts/api/v1/auth/users/login": return post(method, () -> login(request));
            case "/accounts/api/v1/users/token/refresh": return post(method, () -> refresh(request));
            case "/accounts/api/v1/auth/users/register": return post(method, () -> register(request));
            case "/accounts/api/v1/users/email/verify": return post(method, () -> verifyEmail(request));
            case "/accounts/api/v1/users/email/otp/send": return post(method, () -> sendOtp(request));
            case "/marketplace/v1/stores/create": return post(method, () -> createStore(request));
            case "/marketplace/v1/user/start": return start(request);
            case "/marketplace/v1/public/global/categories", "/accounts/api/v1/public/countries": return reference(request);
            case "/marketplace/v1/public/identity": {
                String country = state.root().path("country_code").asText();
                ObjectNode body = object().put("status", "success").put("code", 200).put("country_code", country);
                body.putObject("data").put("country_code", country);
                return json(200, body);
            }
            default: break;
        }
        if (path.startsWith("/accounts/api/v1/public/assets/detail/")) {
            String slug = path.substring(path.lastIndexOf('/') + 1);
            if (!Set.of("terms-and-conditions", "privacy-policy").contains(slug)) return error(404, "No such document.");
            return ok(object().set("asset", object().put("slug", slug).put("content", state.legal(slug))));
        }
        Matcher match = STORE_ROUTE.matcher(path);
        if (!match.matches()) {
            StandInHosts.Host host = hostOfToken(request.token);
            if (host == null && !hosts.all().isEmpty() && path.equals(LoopbackApiServer.INFO_PATH)) host = hosts.all().get(0);
            return host == null ? error(404, "This route is not available.") : handOn(host, request);
        }
        long id = Long.parseLong(match.group(3));
        String kind = match.group(1) != null ? match.group(1) : match.group(2);
        String rest = match.group(4) == null ? "" : match.group(4);
        ObjectNode record = state.store(id);
        if (record == null) return error(404, "This store is not available.");
        StandInHosts.Host host = hosts.host(id);
        if (rest.startsWith("/offline"))
            return error(403, "Offline licences come only from the AlnoMex licence service; this stand-in refuses them.");
        boolean get = method.equals("GET");
        if (kind.equals("omolanke/quick") && rest.equals("/shippings") && get) {
            hostStore(request, record, host);
            return ok(record.path("shippings"));
        }
        if (kind.equals("stores")) {
            if (rest.isEmpty() && get) return storeRead(request, record, host);
            if (rest.equals("/modules") && get) return modules(request, record, host);
            if (rest.equals("/pickups") && get) return pickups(request, record, host);
            if (rest.equals("/standalone-setup/complete") && method.equals("POST") && host == null)
                return completeStandalone(request, record);
            if (rest.matches("/orders/[1-9][0-9]*/receipt-deliveries") && method.equals("POST") && host != null)
                return receipt(request, record, host, rest.split("/")[2]);
        }
        if (host == null) {
            owner(request, record);
            if (kind.equals("stores") && rest.equals("/bank-accounts") && get) {
                ObjectNode data = object().put("current_page", 0).put("total_pages", 1);
                return ok(data.set("content", record.path("bank_accounts").deepCopy()));
            }
            return error(404, "This Standalone store's data is kept on the computer where it was set up.");
        }
        if (kind.equals("business")) {
            if (rest.equals("/customers/servers") && (method.equals("POST") || method.equals("PUT")))
                return saveServer(request, record, host);
            if (rest.equals("/customers/servers") && get || rest.matches("/customers/[1-9][0-9]*") && get)
                return withAttributes(handOn(host, request), id);
            if (rest.matches("/customers/[1-9][0-9]*") && method.equals("DELETE")) {
                Reply reply = handOn(host, request);
                if (reply.status == 200) state.staffAttributes(id, rest.substring(rest.lastIndexOf('/') + 1), null);
                return reply;
            }
            if (rest.equals("/staffs") && get) return staffs(request, record, host);
            if (rest.equals("/invites/send") && method.equals("POST")) return invite(request, record, host, "send", null);
            Matcher staff = Pattern.compile("/(invites|staffs)/([1-9][0-9]*)/(resend|delete|revoke)").matcher(rest);
            if (staff.matches() && method.equals("POST") && staff.group(1).equals("staffs") == staff.group(3).equals("revoke"))
                return invite(request, record, host, staff.group(3), staff.group(2));
        }
        Reply reply = handOn(host, request);
        return kind.equals("stores") && rest.matches("/update(?:/social)?|/registers/open") ? presented(reply) : reply;
    }

    private interface Handler { Reply run() throws Exception; }

    private static Reply post(String method, Handler handler) throws Exception {
        return method.equals("POST") ? handler.run() : error(405, "Use POST for this route.");
    }
}
