/*
 * Keeps one current sale and up to 100 paused sales for the signed-in actor as a single JSON row
 * in desktop.sale_draft_state. The row is read once at construction and then rewritten by save,
 * pause and retrieve. Each of those methods copies the caller's Sale and hands write a Change.
 * Inside one transaction, write re-reads the row, applies the change, freezes and validates the
 * result and merges it back. Only after the commit does the volatile state field move, so state()
 * returns the last committed snapshot and never a half-applied one.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.SaleDrafts;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Durable local current and paused sale slots for one desktop staff account. */
public final class LocalSaleDrafts implements SaleDrafts {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    private final Clock clock;
    /**
     * Volatile so that state() can be read without the lock and still see the value published by
     * the last successful write.
     */
    private volatile State state;

    public LocalSaleDrafts(StoreDatabase database, LocalAuthority authority, Clock clock) throws Exception {
        this.database = database;
        this.authority = authority;
        this.clock = clock;
        // The initial load runs the retail access check with false as its flag, where write passes
        // true, and then reads the stored row. A stored row that fails the checks makes the
        // constructor throw.
        state = database.transaction(c -> {
            authority.require(c, AccessPolicy::retail, false);
            return read(c);
        });
    }

    @Override
    public State state() {
        return state;
    }

    @Override
    public synchronized void save(Sale sale) throws IOException {
        // Works from a copy, so edits the caller makes to the sale afterwards do not reach the
        // stored snapshot.
        Sale snapshot = sale.copy();
        // A sale with no lines clears the current slot instead of storing an empty draft, and the
        // paused list is carried over unchanged.
        write(current -> new State(snapshot.lines.isEmpty() ? null : snapshot("current", snapshot),
                current.paused()));
    }

    @Override
    public synchronized void pause(Sale sale) throws IOException {
        // An empty sale has nothing worth pausing, so nothing is written and the current slot is
        // left as it was.
        if (sale.lines.isEmpty()) return;
        Sale snapshot = sale.copy();
        write(current -> {
            ArrayList<Draft> paused = new ArrayList<>(current.paused());
            paused.add(snapshot(UUID.randomUUID().toString(), snapshot));
            // Pausing appends the sale under a fresh random id and clears the current slot.
            return new State(null, List.copyOf(paused));
        });
    }

    @Override
    public synchronized Sale retrieve(String id, Sale currentSale) throws IOException {
        Sale before = currentSale.copy();
        State saved = write(current -> {
            // The lookup runs against the row just re-read, not the cached state. A draft removed
            // since the list was shown fails here, and write rethrows this IOException unchanged.
            Draft chosen = current.paused().stream().filter(draft -> draft.id().equals(id)).findFirst()
                    .orElseThrow(() -> new IOException("This paused sale is no longer available. Refresh the list."));
            ArrayList<Draft> paused = new ArrayList<>(current.paused());
            paused.remove(chosen);
            if (!before.lines.isEmpty()) paused.add(snapshot(UUID.randomUUID().toString(), before));
            return new State(chosen, List.copyOf(paused));
        });
        return saved.current().sale();
    }

    /**
     * savedAt is the clock's instant in ISO-8601 form, which validate later checks with
     * Instant.parse. Lines and price overrides are copied into unmodifiable collections.
     */
    private Draft snapshot(String id, Sale sale) {
        return new Draft(id, clock.instant().toString(), List.copyOf(sale.lines), sale.discount,
                sale.customerId, sale.discountChoice, Map.copyOf(sale.priceOverrides),
                sale.paymentOption, sale.note, sale.pauseIdentifier, sale.checkoutDetails,
                sale.paymentStatusChosen, sale.serviceStaff, sale.diningSession, sale.diningTable, sale.posType);
    }

    /**
     * A missing row means an empty state. The size limit is checked on the raw text before
     * parsing, and the parsed state is validated before it is frozen.
     */
    private State read(Connection c) throws Exception {
        ObjectNode row = LocalRows.one(c, """
                SELECT state_json FROM desktop.sale_draft_state
                WHERE actor_id=? AND workspace='retail'""", authority.workspace().actorId());
        if (row == null) return new State(null, List.of());
        String json = row.path("state_json").asText();
        if (json.length() > 4_000_000) {
            throw new IOException("The saved cart data exceeds its supported size. The original data has been preserved.");
        }
        State saved = Json.MAPPER.treeToValue(LocalJson.read(json), State.class);
        validate(saved);
        return freeze(saved);
    }

    /**
     * The change is applied to the freshly read row, not to the cached field, so the stored data
     * is what gets modified. The serialized text is held to the same 4,000,000-character limit
     * that read enforces before the MERGE replaces the row.
     */
    private State write(Change change) throws IOException {
        try {
            State saved = database.transaction(c -> {
                authority.require(c, AccessPolicy::retail, true);
                State next = freeze(change.apply(read(c)));
                validate(next);
                String json = Json.MAPPER.writeValueAsString(next);
                if (json.length() > 4_000_000) {
                    throw new IOException("Saved sales have reached the local storage limit. Retrieve and finish a paused sale first.");
                }
                LocalRows.execute(c, """
                        MERGE INTO desktop.sale_draft_state(actor_id,workspace,state_json,updated_at)
                        KEY(actor_id,workspace) VALUES (?,'retail',?,?)""",
                        authority.workspace().actorId(), json, clock.instant());
                return next;
            });
            // Reached only after the transaction has returned. When anything throws, the field
            // keeps its previous value.
            state = saved;
            return saved;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Your cart could not be saved. Its previous saved version has been preserved.", ex);
        }
    }

    /**
     * Rebuilds every draft with immutable collections. A null priceOverrides value read from JSON
     * becomes an empty map.
     */
    private static State freeze(State value) {
        return new State(value.current() == null ? null : freeze(value.current()),
                value.paused().stream().map(LocalSaleDrafts::freeze).toList());
    }

    private static Draft freeze(Draft value) {
        return new Draft(value.id(), value.savedAt(), List.copyOf(value.lines()), value.discount(),
                value.customerId(), value.discountChoice(),
                value.priceOverrides() == null ? Map.of() : Map.copyOf(value.priceOverrides()),
                value.paymentOption(), value.note(), value.identifier(), value.checkoutDetails(),
                value.paymentStatusChosen(), value.serviceStaff(), value.diningSession(), value.diningTable(),
                value.posType());
    }

    /**
     * Rules: at most 100 paused drafts, and every id is unique across the paused drafts and the
     * current one. Each draft has at most 1000 lines and a non-null discount. savedAt must parse
     * as an Instant, the note is at most 250 characters, and every item price is non-negative. Any
     * RuntimeException raised during these checks becomes an IOException.
     */
    private static void validate(State state) throws IOException {
        if (state == null || state.paused() == null || state.paused().size() > 100) {
            throw new IOException("Review the saved sales. Keep at most 100 paused sales at a time.");
        }
        ArrayList<Draft> drafts = new ArrayList<>(state.paused());
        if (state.current() != null) drafts.add(state.current());
        HashSet<String> ids = new HashSet<>();
        for (Draft draft : drafts) {
            if (draft == null || draft.id() == null || !ids.add(draft.id())
                    || draft.lines() == null || draft.lines().size() > 1000 || draft.discount() == null) {
                throw new IOException("A saved cart is incomplete. The original data has been preserved.");
            }
            try {
                Instant.parse(draft.savedAt());
                if (draft.note() != null && draft.note().length() > 250) {
                    throw new IllegalArgumentException();
                }
                for (Sale.Line line : draft.lines()) {
                    if (line == null || line.item() == null || line.item().price() == null
                            || line.item().price().signum() < 0) throw new IllegalArgumentException();
                }
                // The totals are computed only to prove the draft can be priced, and the result is
                // discarded.
                draft.sale().totals(false, BigDecimal.ZERO);
            } catch (RuntimeException ex) {
                throw new IOException("A saved cart needs review. Its original data has been preserved.", ex);
            }
        }
    }

    /**
     * Like a Function, but allowed to throw IOException, so that retrieve can report a draft that
     * is no longer available.
     */
    @FunctionalInterface private interface Change {
        State apply(State current) throws IOException;
    }
}
