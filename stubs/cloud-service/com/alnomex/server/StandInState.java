/*
 * STAND-IN, NOT PART OF THE PRODUCT: the saved state of the loopback cloud stand-in
 * (CloudServiceStandIn): its accounts, the stores it knows with the host each one runs on, the
 * role permissions and modules it presents, invitations, service staff attributes, delivery
 * options and pickup points. One JSON file in the folder given on its command line, written whole
 * after each change; the outbox and the legal documents lie beside it.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StandInState {
    static final ObjectMapper JSON = new ObjectMapper();
    /** Every permission the desktop reads, with the store roles that hold it. */
    private static final Map<String, List<String>> PERMISSIONS = Map.ofEntries(
            Map.entry("staff", List.of("pos_checkout", "sales_menu", "sales_history", "sales_register",
                    "customers_menu", "customers", "customer_group", "product_menu", "products", "categories",
                    "media_library", "give_discount", "update_order", "dining_menu", "dining_pos",
                    "dining_sessions", "dining_tables")),
            Map.entry("management", List.of("dining_service_staff", "settings_menu", "store_settings",
                    "receipt_config", "update_prod", "update_product_price", "update_product_qty")),
            Map.entry("server", List.of("pos_checkout", "update_order")));

    final Path folder;
    private final Path file;
    private final ObjectNode root;

    StandInState(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        file = this.folder.resolve("state.json");
        Files.createDirectories(this.folder.resolve("legal"));
        if (Files.exists(file)) {
            root = (ObjectNode) JSON.readTree(file.toFile());
        } else {
            root = JSON.createObjectNode().put("next_account", 1000).put("next_store", 100).put("next_invite", 1)
                    .put("country_code", "NG");
            root.putObject("accounts");
            root.putObject("stores");
            root.putArray("invites");
            root.putObject("staff_attributes");
            ArrayNode permissions = root.putArray("permissions");
            List<String> management = List.of("super_admin", "admin", "manager");
            for (String code : PERMISSIONS.get("staff")) {
                ArrayNode roles = permissions.addObject().put("code", code).putArray("roles");
                management.forEach(roles::add);
                roles.add("supervisor").add("associate");
                if (PERMISSIONS.get("server").contains(code)) roles.add("server");
            }
            for (String code : PERMISSIONS.get("management")) {
                ArrayNode roles = permissions.addObject().put("code", code).putArray("roles");
                management.forEach(roles::add);
            }
            save();
        }
        for (String slug : List.of("terms-and-conditions", "privacy-policy")) {
            Path document = this.folder.resolve("legal").resolve(slug + ".html");
            if (!Files.exists(document)) Files.writeString(document, "<html><body><h2>"
                    + (slug.startsWith("terms") ? "Terms and conditions" : "Privacy policy")
                    + "</h2><p>This document is served by the loopback cloud stand-in from " + document
                    + ". No AlnoMex.com terms are agreed on this computer; edit the file to show other text.</p>"
                    + "</body></html>");
        }
    }

    synchronized ObjectNode root() { return root; }

    synchronized void save() throws IOException {
        Path next = file.resolveSibling("state.json.next");
        Files.write(next, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(root));
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    synchronized long nextId(String counter) throws IOException {
        long id = root.path(counter).asLong();
        root.put(counter, id + 1);
        save();
        return id;
    }

    synchronized ObjectNode account(String email) {
        JsonNode value = root.path("accounts").path(normalize(email));
        return value.isObject() ? (ObjectNode) value : null;
    }

    synchronized ObjectNode putAccount(ObjectNode account) throws IOException {
        ((ObjectNode) root.path("accounts")).set(normalize(account.path("email").asText()), account);
        save();
        return account;
    }

    synchronized ObjectNode store(long id) {
        JsonNode value = root.path("stores").path(Long.toString(id));
        return value.isObject() ? (ObjectNode) value : null;
    }

    synchronized List<ObjectNode> stores() {
        List<ObjectNode> all = new ArrayList<>();
        root.path("stores").forEach(value -> all.add((ObjectNode) value));
        return all;
    }

    synchronized ObjectNode putStore(ObjectNode store) throws IOException {
        ((ObjectNode) root.path("stores")).set(store.path("id").asText(), store);
        save();
        return store;
    }

    synchronized ArrayNode invites() { return (ArrayNode) root.path("invites"); }

    synchronized ObjectNode staffAttributes(long store, String customer) {
        JsonNode value = root.path("staff_attributes").path(store + ":" + customer);
        return value.isObject() ? (ObjectNode) value : null;
    }

    synchronized void staffAttributes(long store, String customer, JsonNode attributes) throws IOException {
        ObjectNode all = (ObjectNode) root.path("staff_attributes");
        if (attributes == null) all.remove(store + ":" + customer);
        else all.set(store + ":" + customer, attributes.deepCopy());
        save();
    }

    synchronized ArrayNode permissions() { return (ArrayNode) root.path("permissions").deepCopy(); }

    /** Appends one message to the outbox file, where sign-up codes, invitations and receipts go. */
    synchronized void outbox(String channel, String to, String subject, String body) throws IOException {
        String entry = "---- " + Instant.now() + " " + channel + " to " + to + "\nSubject: " + subject + "\n"
                + body + "\n\n";
        Files.writeString(folder.resolve("outbox.txt"), entry, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    String legal(String slug) throws IOException {
        return Files.readString(folder.resolve("legal").resolve(slug + ".html"));
    }

    static String normalize(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }
}
