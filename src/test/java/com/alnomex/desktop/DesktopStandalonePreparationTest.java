/*
 * Runs DesktopStandalonePreparation against an HTTP server on loopback that answers country,
 * global category, store and bank-account routes. A fresh server is started before each test on a
 * free port and stopped after it. The test first shows that paid access prepares nothing. It then
 * prepares the store on the trial outcome and unlocks the saved offline store with the owner
 * password, to read back the reference data the cloud supplied. A wrong password must then fail to
 * unlock it.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Prepares a Standalone store against a loopback cloud that answers the reference routes. */
class DesktopStandalonePreparationTest {
    /**
     * Country reference data for the countries route. The handler returns only the entries whose
     * code appears in the request's codes parameter, so Nigeria comes with its Lagos region and
     * Ikeja local area, and Ghana with none.
     */
    private static final String COUNTRIES = """
            [{"code":"NG","name":"Nigeria","regions":[{"code":"NG-LA","name":"Lagos",
              "local_areas":[{"code":"NG-LA-IKE","name":"Ikeja"}]}]},
             {"code":"GH","name":"Ghana","regions":[{"code":"GH-AA","name":"Greater Accra","local_areas":[]}]}]""";
    /**
     * Set in start and stopped in stop, so each test gets its own server.
     */
    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port, which the test reads back through getAddress
        // when it builds the API URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" sends every path to answer. That method routes by path itself
        // and gives 404 to anything it does not match.
        server.createContext("/", this::answer);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void aPendingStandaloneStoreIsPreparedOnItsFreeTrialWithTheCloudReferenceData(@TempDir Path data)
            throws Exception {
        AlnoMexApi api = new AlnoMexApi("http://127.0.0.1:" + server.getAddress().getPort());
        // Stores are listed per environment, so the same value is used to read the directory back
        // after preparing.
        String environment = api.environment();
        LocalStore local = new LocalStore(data);
        Clock clock = Clock.systemUTC();
        // The provisioner, the trial issuer and the assertions all use this one directory and
        // clock, so the assertions see exactly what preparation wrote.
        OfflineStoreDirectory directory = new OfflineStoreDirectory(local.offlineDirectory());
        DesktopStandalonePreparation preparation = new DesktopStandalonePreparation(api,
                new StandaloneStoreProvisioner(directory, clock),
                new LocalStandaloneTrialIssuer(local.offlineDirectory(), directory, clock));
        // "user-token" is the bearer value the server demands on the countries and store routes;
        // "7" becomes the saved workspace's actor id.
        var account = new OnboardingGateway.Account("7", "owner@example.com", "Ada", "user-token", true);
        // Store id "42" and country "NG" match the store routes and the country data the server
        // answers.
        var store = new OnboardingGateway.StoreCommit(new StoreProfile("42", "Corner shop", "NGN", "", "retail",
                "", "", "NG", OperatingModel.STANDALONE, StandaloneSetupStatus.PENDING));
        var owner = new StandalonePreparation.Owner("Ada", "", "", "Africa/Lagos");
        // Paid access is not the free trial: nothing is prepared for it.
        assertThrows(IllegalStateException.class, () -> preparation.prepare(account, store,
                new OnboardingGateway.AccessCommit(OnboardingGateway.AccessOutcome.PAYMENT_REQUIRED, "payment-1"),
                owner, "owner-pass-1".toCharArray()));
        // The refused attempt must leave no saved store behind in this environment.
        assertEquals(List.of(), directory.stores(environment));

        preparation.prepare(account, store, new OnboardingGateway.AccessCommit(
                OnboardingGateway.AccessOutcome.TRIAL_READY, "standalone-trial"), owner, "owner-pass-1".toCharArray());
        // The prepared store is the first one listed for this environment.
        OfflineStoreDirectory.SavedStore saved = directory.stores(environment).get(0);
        assertEquals("7", saved.workspace().actorId());
        // The owner password unlocks the saved store; try-with-resources closes the session before
        // the wrong-password check below.
        try (OfflineSession session = directory.unlock(saved, "owner-pass-1".toCharArray(), clock)) {
            assertEquals("Corner shop", session.store.name());
            // A customer address saves in a region and local area of the store's country.
            var customer = session.customers().save(null, Json.MAPPER.createObjectNode()
                    .put("first_name", "Bola").put("phone", "08031234567"));
            // The region and local area codes are the ones the countries route served for Nigeria.
            JsonNode addresses = session.customers().saveAddress(customer.id(), null, Json.MAPPER.createObjectNode()
                    .put("first_name", "Bola").put("phone", "08031234567").put("address", "1 Allen Avenue")
                    .put("city", "Ikeja").put("country_code", "NG").put("region_code", "NG-LA")
                    .put("local_area_code", "NG-LA-IKE"));
            // The saved address is returned as the first element and keeps its local area code.
            assertEquals("NG-LA-IKE", addresses.get(0).path("local_area_code").asText());
            // The category form offers the global classification choices.
            assertEquals("Food and drinks", session.categories().detail("0").globals().get(0).path("name").asText());
            // The bank-accounts route answers only to "store-token", which only the store route
            // hands out. A bank name here therefore means the store token was fetched with the
            // user token and then used.
            assertEquals("First Bank", session.retail().banks().get(0).path("bank").path("bank_name").asText());
        }
        // Any other password fails to unlock; the test does not pin the exception type.
        assertThrows(Exception.class, () -> directory.unlock(saved, "not-the-password".toCharArray(), clock));
    }

    /** The countries route answers the asked codes it knows; store routes need the store token. */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        JsonNode data = null;
        // The countries and store routes need the user token, the bank route needs the store
        // token, and categories need none; a wrong or missing token falls through to 404.
        if (path.equals("/accounts/api/v1/public/countries") && "Bearer user-token".equals(token)) {
            // The raw query must start with "codes="; the rest is URL-decoded and split on commas,
            // so "codes=NG%2CGH" gives [NG, GH].
            List<String> codes = Arrays.asList(URLDecoder.decode(exchange.getRequestURI().getRawQuery()
                    .substring("codes=".length()), StandardCharsets.UTF_8).split(","));
            ArrayNode found = Json.MAPPER.createArrayNode();
            for (JsonNode country : Json.MAPPER.readTree(COUNTRIES))
                if (codes.contains(country.path("code").asText())) found.add(country);
            data = Json.MAPPER.createObjectNode().set("countries", found);
        } else if (path.equals("/marketplace/v1/public/global/categories")) {
            data = Json.MAPPER.readTree("{\"categories\":[{\"code\":\"food-and-drinks\",\"name\":\"Food and drinks\",\"children\":[]}]}");
        } else if (path.equals("/marketplace/v1/stores/42") && "Bearer user-token".equals(token)) {
            data = Json.MAPPER.readTree("{\"id\":42,\"name\":\"Corner shop\",\"status\":\"ACTIVE\",\"business_token\":\"store-token\"}");
        } else if (path.equals("/marketplace/v1/stores/42/bank-accounts") && "Bearer store-token".equals(token)) {
            data = Json.MAPPER.readTree("{\"content\":[{\"id\":5,\"account_no\":\"0123456789\",\"account_name\":\"Corner shop\","
                    + "\"bank\":{\"bank_code\":\"011\",\"bank_name\":\"First Bank\"}}]}");
        }
        // Every reply is wrapped as status, code and data. An unmatched request gets "error", 404
        // and a null data.
        ObjectNode reply = Json.MAPPER.createObjectNode().put("status", data == null ? "error" : "success")
                .put("code", data == null ? 404 : 200);
        reply.set("data", data);
        byte[] body = Json.MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // Passing body.length sends a fixed-length body with matching headers.
        exchange.sendResponseHeaders(data == null ? 404 : 200, body.length);
        // Closing the response body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
