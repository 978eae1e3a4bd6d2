package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.SaleDrafts;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The current and paused Cloud sales of one actor, store and POS mode, kept in a protected file
 * under the drafts directory. The file is named after a hash of its scope, so different sessions
 * never read each other's carts.
 */
final class DraftStore implements SaleDrafts {
    private final ProtectedFiles files;
    private final Path path;
    private final String scope;
    private volatile State state;

    DraftStore(Path directory, String environment, String actor, String storeId, String mode) throws IOException {
        if (actor.isBlank() || storeId.isBlank()) throw new IOException("Sign in and choose a store before selling.");
        try {
            scope = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                    (environment + '\n' + actor + '\n' + storeId + '\n' + mode).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        files = new ProtectedFiles(directory);
        path = directory.resolve(scope + ".json");
        state = read();
    }

    @Override
    public State state() {
        return state;
    }

    /** An empty cart clears the current slot; paused sales are kept. */
    @Override
    public synchronized void save(Sale sale) throws IOException {
        Sale snapshot = sale.copy();
        write(new State(snapshot.lines.isEmpty() ? null : draft("current", snapshot), state.paused()));
    }

    /** Pausing an empty sale writes nothing; pausing always clears the current slot. */
    @Override
    public synchronized void pause(Sale sale) throws IOException {
        if (sale.lines.isEmpty()) return;
        ArrayList<Draft> paused = new ArrayList<>(state.paused());
        paused.add(draft(UUID.randomUUID().toString(), sale.copy()));
        write(new State(null, List.copyOf(paused)));
    }

    /**
     * The chosen draft becomes current; the cart it replaces goes back to the paused list under a
     * new id unless it is empty.
     */
    @Override
    public synchronized Sale retrieve(String localId, Sale current) throws IOException {
        Draft chosen = state.paused().stream().filter(draft -> draft.id().equals(localId)).findFirst()
                .orElseThrow(() -> new IOException("This paused sale is no longer available. Refresh the list."));
        ArrayList<Draft> paused = new ArrayList<>(state.paused());
        paused.remove(chosen);
        if (!current.lines.isEmpty()) paused.add(draft(UUID.randomUUID().toString(), current.copy()));
        write(new State(chosen, List.copyOf(paused)));
        return chosen.sale();
    }

    private static Draft draft(String id, Sale sale) {
        return new Draft(id, Instant.now().toString(), List.copyOf(sale.lines), sale.discount,
                sale.customerId, sale.discountChoice, Map.copyOf(sale.priceOverrides),
                sale.paymentOption, sale.note, sale.pauseIdentifier, sale.checkoutDetails,
                sale.paymentStatusChosen, sale.serviceStaff, sale.diningSession, sale.diningTable, sale.posType);
    }

    /** A file kept for another scope or version is refused and left on disk. */
    private State read() throws IOException {
        if (!Files.exists(path)) return new State(null, List.of());
        var document = files.read(path);
        if (document.path("version").asInt() != 1 || !scope.equals(document.path("scope").asText())) {
            throw new IOException("The saved cart cannot be read in this workspace. Its file has been kept.");
        }
        State saved = Json.MAPPER.treeToValue(document.path("state"), State.class);
        if (saved == null || saved.paused() == null) {
            throw new IOException("A saved cart is incomplete. The original data has been preserved.");
        }
        return saved;
    }

    private void write(State next) throws IOException {
        ObjectNode encoded = Json.MAPPER.createObjectNode().put("version", 1).put("scope", scope);
        encoded.set("state", Json.MAPPER.valueToTree(next));
        files.write(path, encoded);
        state = next;
    }
}
