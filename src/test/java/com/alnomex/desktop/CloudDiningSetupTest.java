/*
 * Runs the Cloud dining setup and the receipt preparation against an in-process HTTP server whose
 * answer method routes each request by path to a canned success envelope. The handler and the
 * tests share the stored tables, the create keys seen and the count of replies to drop. JUnit
 * builds a new instance for each test, so this state starts empty every time.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.features.dining.model.DiningSetupRecord;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tables & areas of a Cloud store, against a loopback API that keeps tables by idempotency key as
 * the store API does.
 */
class CloudDiningSetupTest {
    private HttpServer server;
    /**
     * Tables the fake store holds, keyed by idempotency key; insertion order sets the list order
     * and each new table's id.
     */
    private final Map<String, JsonNode> tablesByKey = new LinkedHashMap<>();
    /**
     * Every Idempotency-Key sent with a create, repeats included, so a retry's key can be compared
     * with the first.
     */
    private final List<String> createKeys = new ArrayList<>();
    /**
     * How many creates that pass the number check are still answered 503 after their table is
     * stored.
     */
    private int dropReplies;

    @BeforeEach
    void start() throws IOException {
        // Port 0 asks the system for a free port, which each test reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" sends every path to answer, which does its own routing.
        server.createContext("/", this::answer);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void aTableWhoseSaveWasNotConfirmedIsCheckedWithTheSameKeyAndSavedOnce(@TempDir Path data) throws Exception {
        AlnoMexApi api = new AlnoMexApi("http://127.0.0.1:" + server.getAddress().getPort());
        SessionAccess session = new SessionAccess(api, new AlnoMexApi.Session("user-token",
                Json.MAPPER.readTree("{\"id\":7,\"roles\":{\"42\":[\"super_admin\"]}}")));
        CloudDiningSetup setup = new CloudDiningSetup(api, session, session.stores().get(0), new LocalStore(data));
        DiningSetupRecord table = DiningSetupRecord.empty(DiningSetupRecord.Kind.TABLE);

        // Trace: the first create stores the table under key K, dropReplies goes from 1 to 0, and
        // the 503 makes save throw while the server already holds the table.
        dropReplies = 1;
        assertThrows(ApiException.class, () -> setup.save(table, fields("Window", "1")));
        assertEquals("Create", setup.pending().action());
        // Nothing else is written while the saved request waits.
        assertThrows(IOException.class, () -> setup.save(table, fields("Door", "2")));
        assertNotNull(setup.load().recovery());

        // The check resends the create with K; computeIfAbsent keeps the stored body, dropReplies
        // is now 0, so the reply is the table named Window.
        assertEquals("Window", setup.checkRequest().record().name());
        assertNull(setup.pending());
        // Two create requests in all, the dropped one and the check; the Door save during the wait
        // never reached the server.
        assertEquals(2, createKeys.size());
        assertEquals(createKeys.get(0), createKeys.get(1));
        assertEquals(1, setup.load().tables().size());

        // A table number the store already uses is refused, and nothing is left to check.
        assertThrows(ApiException.class, () -> setup.save(table, fields("Door", "1")));
        // With a new key and table number 1 already stored, the handler answers 409 before storing
        // anything, and that answered refusal leaves nothing pending.
        assertNull(setup.pending());
    }

    @Test
    void theOwnerOfARestaurantWithoutRetailGetsTheBillOfADiningSession(@TempDir Path data) throws Exception {
        AlnoMexApi api = new AlnoMexApi("http://127.0.0.1:" + server.getAddress().getPort());
        SessionAccess session = new SessionAccess(api, new AlnoMexApi.Session("user-token",
                Json.MAPPER.readTree("{\"id\":7,\"roles\":{\"42\":[\"super_admin\"]}}")));
        // The print-service supplier returns none, so the test does not depend on printers on the
        // machine.
        CloudRetailReceipts receipts = new CloudRetailReceipts(api, session, "42", new LocalStore(data),
                new LabelPrinting(() -> new PrintService[0], PrinterJob::getPrinterJob));

        // The fake receipt settings carry every field's fallback value, so the bill is laid out
        // with default settings.
        assertFalse(receipts.prepareDining(diningSession()).pages().isEmpty());
    }

    /**
     * One order of 1,500 with one line of 1 × 1,500 and nothing paid, so balance equals total; id
     * 31 matches the session path answer serves.
     */
    private static ObjectNode diningSession() {
        ObjectNode session = Json.MAPPER.createObjectNode().put("id", "31");
        session.putArray("orders").addObject().put("id", "1001").put("reference", "D-1001")
                .put("currency_code", "NGN").put("total", 1_500).put("total_paid", 0).put("balance", 1_500)
                .putArray("items").addObject().put("product_name", "Jollof rice").put("qty", 1).put("price", 1_500);
        return session;
    }

    /**
     * Only name and table_no vary between saves, and table_no is what the handler compares to find
     * a duplicate.
     */
    private static ObjectNode fields(String name, String number) {
        ObjectNode fields = Json.MAPPER.createObjectNode().put("name", name).put("table_no", number)
                .put("seat_capacity", 4).put("max_additional_seats", 0);
        fields.putNull("location_id");
        return fields;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode data;
        if (path.equals("/accounts/api/v1/users/token/refresh")) {
            data = Json.MAPPER.readTree("{\"token\":\"user-token\",\"info\":{\"id\":7,\"roles\":{\"42\":[\"super_admin\"]}}}");
        } else if (path.equals("/marketplace/v1/user/start")) {
            data = Json.MAPPER.createObjectNode().set("stores", Json.MAPPER.createArrayNode().add(store()));
        } else if (path.equals("/marketplace/v1/stores/42")) {
            data = store();
        } else if (path.equals("/marketplace/v1/stores/42/restaurant/tables") && exchange.getRequestMethod().equals("POST")) {
            JsonNode body = Json.MAPPER.readTree(exchange.getRequestBody());
            String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
            createKeys.add(key);
            // A number counts as taken only under another key, so a retry is not refused as a
            // duplicate of its own earlier create.
            boolean taken = tablesByKey.entrySet().stream().anyMatch(saved -> !saved.getKey().equals(key)
                    && saved.getValue().path("table_no").equals(body.path("table_no")));
            if (taken) {
                reply(exchange, 409, Json.MAPPER.createObjectNode().put("status", "error").put("code", 409)
                        .put("message", "A Dining record with that table number already exists."));
                return;
            }
            // A retry under the same key neither adds a table nor changes its id; the id is size
            // plus one, taken before insertion, so the first table gets 1.
            tablesByKey.computeIfAbsent(key, ignored -> ((ObjectNode) body.deepCopy()).put("id", tablesByKey.size() + 1));
            // Post-decrement: with 1 the first create answers 503, later ones see 0 or less and
            // get the stored table.
            if (dropReplies-- > 0) {
                reply(exchange, 503, Json.MAPPER.createObjectNode().put("status", "error").put("code", 503));
                return;
            }
            data = tablesByKey.get(key);
        } else if (path.equals("/marketplace/v1/stores/42/dining/sessions/31")) {
            data = Json.MAPPER.createObjectNode().set("session", diningSession());
        } else if (path.equals("/marketplace/v1/stores/42/receipt-settings")) {
            // Each receipt field gets its fallback: a Boolean is put as a flag, any other value is
            // cast to String.
            ObjectNode settings = Json.MAPPER.createObjectNode().put("configured", false).put("layout", "standard");
            for (ReceiptConfig.Field field : ReceiptConfig.FIELDS) {
                if (field.fallback() instanceof Boolean flag) settings.put(field.key(), flag);
                else settings.put(field.key(), (String) field.fallback());
            }
            data = settings;
        } else if (path.startsWith("/marketplace/v1/stores/42/restaurant/tables")) {
            ArrayNode rows = Json.MAPPER.createArrayNode();
            if (!path.endsWith("/locations")) tablesByKey.values().forEach(rows::add);
            data = Json.MAPPER.createObjectNode().put("total_pages", 1).set("content", rows);
        } else {
            reply(exchange, 404, Json.MAPPER.createObjectNode().put("status", "error").put("code", 404));
            return;
        }
        reply(exchange, 200, Json.MAPPER.createObjectNode().put("status", "success").put("code", 200).set("data", data));
    }

    /**
     * Store 42 as an active Cloud store with the food menu module, the dining permissions granted
     * to super_admin and an active POS channel; the start reply and the store detail reply both
     * use it.
     */
    private static ObjectNode store() {
        ObjectNode store = Json.MAPPER.createObjectNode().put("id", 42).put("name", "Corner Kitchen")
                .put("operating_model", "CLOUD").put("status", "ACTIVE").put("currency_code", "NGN")
                .put("module_food_menu", "active").put("business_token", "store-token");
        ArrayNode permissions = store.putArray("permissions");
        for (String code : List.of("dining_menu", "dining_tables")) {
            permissions.addObject().put("code", code).putArray("roles").add("super_admin");
        }
        store.putArray("channels").addObject().put("type", "pos").put("status", "ACTIVE").put("activation", "granted");
        return store;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length comes from the encoded bytes, so it matches what is written even for
        // non-ASCII text.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response body stream ends the exchange.
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
