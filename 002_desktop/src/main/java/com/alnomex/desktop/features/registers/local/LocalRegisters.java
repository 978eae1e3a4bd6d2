/*
 * Resolves the store currency once at construction, under history access, and hands each listing
 * call to a fresh LocalRegisterHistory that uses it. The static open method creates a new open
 * register through LocalChanges. Before writing it checks, in order, the Retail role, the opening
 * float, that the user has no other open register, and that the operator's account exists.
 */
package com.alnomex.desktop.features.registers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;

/* Lists registers and opens new Retail registers in the local store database. */
public final class LocalRegisters implements RegisterOperations {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    /**
     * Read once and never updated, so listings keep this currency even if the store's currency
     * changes later.
     */
    private final String currency;

    public LocalRegisters(StoreDatabase database, LocalAuthority authority) throws Exception {
        this.database = database;
        this.authority = authority;
        // Construction fails if the caller lacks history access, because require runs before the
        // profile is read.
        currency = database.transaction(connection -> {
            authority.require(connection, AccessPolicy::history, false);
            return LocalStoreProfile.read(connection, authority.workspace().storeId()).currency();
        });
    }

    @Override public String currency() { return currency; }

    @Override public JsonNode list(int page, boolean onlyOpen) throws Exception {
        // A new history object per call, built from this class's fixed currency.
        return new LocalRegisterHistory(database, authority, currency).list(page, onlyOpen);
    }

    /**
     * Opens a register without an outlet or station.
     */
    public static ObjectNode open(LocalChanges changes, LocalAccountScope scope, AccessPolicy access,
            BigDecimal openingFloat) throws Exception
    { return open(changes, scope, access, openingFloat, null, null); }

    public static ObjectNode open(LocalChanges changes, LocalAccountScope scope, AccessPolicy access,
            BigDecimal openingFloat, String outletId, String stationId) throws Exception {
        if (!access.retail()) throw new IllegalArgumentException(
                "Your current role cannot open a Retail register.");
        // Rejects null, negative, and more than two decimal places, and allows zero. For example,
        // 10.5 passes because compareTo ignores scale and 10.50 equals it, but 10.005 rounds to
        // 10.01, which differs, so it is rejected.
        if (openingFloat == null || openingFloat.signum() < 0
                || openingFloat.compareTo(openingFloat.setScale(2, RoundingMode.HALF_UP)) != 0) {
            throw new IllegalArgumentException(
                    "Enter a valid opening cash amount with at most two decimal places.");
        }
        long actor = Long.parseLong(access.snapshot().actorId());
        // Enforces at most one open register per user in a store.
        if (LocalRows.one(changes.connection, """
                SELECT id FROM marketplace.store_registers
                WHERE store_id=? AND user_id=? AND status='open'""", scope.storeId(), actor) != null) {
            throw new IllegalArgumentException(
                    "You already have an open register. Review it before opening another.");
        }
        // The LEFT JOIN keeps the account even without a user row; in that case the email comes
        // back empty.
        var staff = LocalRows.one(changes.connection, """
                SELECT a.first_name,a.last_name,u.email FROM account.accounts a
                LEFT JOIN account.users u ON u.id=a.user_id
                WHERE a.id=? AND a.app_id=?""", actor, scope.appId());
        if (staff == null) throw new IllegalArgumentException(
                "This operator's details are missing from the store setup.");
        // The same actor fills both user_id and staff_id. The name is trimmed so a missing first
        // or last name leaves no stray space. Currency is read from the store profile at this
        // moment, and opening_date and updated_at share changes.now.
        ObjectNode values = Json.MAPPER.createObjectNode()
                .put("store_id", scope.storeId()).put("user_id", actor)
                .put("staff_id", actor).put("staff_role", access.role())
                .put("staff_name", (Json.text(staff, "first_name") + " " + Json.text(staff, "last_name")).trim())
                .put("staff_email", Json.text(staff, "email"))
                .put("status", "open").put("platform", "desktop").put("online", false)
                .put("currency_code", LocalStoreProfile.read(
                        changes.connection, Long.toString(scope.storeId())).currency())
                .put("opening_float", openingFloat).put("opening_date", changes.now)
                .put("updated_at", changes.now).put("sales_count", 0)
                .put("sales_total", BigDecimal.ZERO).put("outstanding", BigDecimal.ZERO);
        // A null or blank outlet or station is left out of the record rather than stored.
        if (outletId != null && !outletId.isBlank()) values.put("outlet_id", Long.parseLong(outletId));
        if (stationId != null && !stationId.isBlank()) values.put("station_id", Long.parseLong(stationId));
        // The returned node is the same values object with the new id added.
        long id = changes.create(LocalRecordWriter.Table.REGISTER, values);
        return values.put("id", id);
    }

}
