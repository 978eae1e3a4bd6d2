/*
 * Prepares a Cloud Store for Standalone use on this computer. It first checks the Store and owner,
 * trusts the issuer key, and verifies the signed licence against the workspace, the device and the
 * clock. It then opens the Store's local database with its prepared secret and, inside one
 * transaction, seeds the owner, the Store, the default rows and the reference data before marking
 * the workspace READY. After that it unlocks the new Store with the chosen password to confirm it
 * opens, and records it in the offline directory. A repeat call on a READY Store with the same
 * licence returns the saved profile without writing.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.categories.local.CategoryReferenceData;
import com.alnomex.desktop.identity.LocalPassword;
import com.alnomex.desktop.infrastructure.local.DatabaseSecret;
import com.alnomex.desktop.infrastructure.local.LocalOperators;
import com.alnomex.desktop.infrastructure.local.LocalPreparation;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.infrastructure.local.StoreLayout;
import com.alnomex.desktop.operatingmode.licensing.OfflineGrantVerifier;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Objects;

final class StandaloneStoreProvisioner {
    /**
     * The compact constructor trims the required fields and turns a null last name or phone into
     * an empty string.
     */
    record Owner(String actorId, String email, String firstName, String lastName, String phone, String timezone) {
        Owner {
            actorId = required(actorId, "owner ID");
            email = required(email, "owner email");
            firstName = required(firstName, "owner first name");
            lastName = lastName == null ? "" : lastName.trim();
            phone = phone == null ? "" : phone.trim();
            // A null or blank timezone falls back to Africa/Lagos, and the result is then checked
            // by ZoneId.of like any other value; an unknown zone ID fails with the timezone
            // message.
            timezone = timezone == null || timezone.isBlank() ? "Africa/Lagos" : timezone.trim();
            try {
                ZoneId.of(timezone);
            } catch (Exception invalid) {
                throw new IllegalArgumentException("Choose a valid store timezone.", invalid);
            }
        }
        /**
         * With an empty last name the trim drops the joining space, so "Ada" and "" give "Ada".
         */
        String displayName() { return (firstName + " " + lastName).trim(); }
    }
    record Authority(String keyId, String publicKey, String signedGrant) {
        Authority {
            keyId = required(keyId, "issuer key ID");
            publicKey = required(publicKey, "issuer public key");
            signedGrant = required(signedGrant, "signed Standalone licence");
        }
        /**
         * The public key is left out and the signed grant is hidden, so printing an Authority
         * never shows the licence text.
         */
        @Override public String toString() {
            return "Authority[keyId=" + keyId + ", signedGrant=<redacted>]";
        }
    }
    /**
     * Holds the profile read back from the local database, the licence's end time and the device
     * ID the licence was verified for.
     */
    record Ready(StoreProfile store, Instant validUntil, String deviceId) {}
    /**
     * The reference data a Cloud download brings: countries with their regions and local areas,
     * the store's bank accounts with their banks, and the global category choices.
     */
    record Reference(JsonNode countries, JsonNode banks, JsonNode categories) {}

    /**
     * Supplies the device ID, the issuer trust, the grant verifier, the Store file layout, the
     * unlock step and the list of saved Stores.
     */
    private final OfflineStoreDirectory directory;
    /**
     * Every validity check and every timestamp written during provisioning reads this clock.
     */
    private final Clock clock;
    StandaloneStoreProvisioner(OfflineStoreDirectory directory, Clock clock) {
        this.directory = Objects.requireNonNull(directory);
        this.clock = Objects.requireNonNull(clock);
    }

    Ready provision(String environment, StoreProfile store, Owner owner, Authority authority,
            Reference reference, char[] requestedPassword) throws Exception {
        // The Store is validated before any issuer key is trusted or any file is opened.
        validate(store);
        // Both IDs must parse as whole numbers of at least 1. For example, "42" gives 42, while
        // "0" or "abc" throw IOException.
        long storeId = positive(store.id(), "Store ID");
        long actorId = positive(owner.actorId(), "owner ID");
        // A null password becomes an empty array. Only this copy is wiped in the finally block, so
        // the caller still holds its own array and must clear it.
        char[] password = requestedPassword == null ? new char[0] : requestedPassword.clone();
        try {
            WorkspaceKey workspace = new WorkspaceKey(required(environment, "environment"),
                    owner.actorId(), store.id());
            String device = directory.device();
            // The issuer key is registered for the environment before that environment's verifier
            // is fetched and used on the grant.
            directory.trustIssuer(environment, authority.keyId(), authority.publicKey());
            OfflineGrantVerifier verifier = directory.verifier(environment);
            // Verification is bound to this workspace (environment, owner and Store) and to this
            // computer's device ID.
            OfflineGrantVerifier.Grant grant = verifier.verify(authority.signedGrant(), workspace, device);
            // The licence must not have expired (now strictly before validUntil), and it may be
            // issued at most 300 seconds ahead of the local clock. For example, issued 240 seconds
            // ahead passes, while 301 seconds ahead fails.
            if (!clock.instant().isBefore(grant.validUntil())
                    || grant.issuedAt().isAfter(clock.instant().plusSeconds(300)))
                throw new IOException("The Standalone licence is not currently valid.");
            StoreLayout layout = directory.layout(workspace);
            boolean databaseExists = Files.exists(layout.databaseFile());
            boolean keyExists = Files.exists(layout.keyFile());
            // This check runs before the secret is prepared. Nothing is written when a saved
            // database has lost its key file.
            if (databaseExists && !keyExists) {
                throw new IOException("This Store’s saved data cannot be unlocked because its protected key "
                        + "is missing. Your data is unchanged; use recovery to continue.");
            }
            StoreProfile prepared;
            try (DatabaseSecret secret = LocalBusinessKeys.prepare(layout);
                    StoreDatabase database = StoreDatabase.prepare(layout, secret)) {
                // Every read and write below uses the one connection handed to the transaction,
                // and the value it returns becomes the prepared profile.
                prepared = database.transaction(c -> {
                    ObjectNode row = LocalRows.one(c,
                        "SELECT lifecycle,store_id FROM desktop.workspace WHERE id=1");
                    // The workspace row with id 1 must exist and name this Store. A missing row is
                    // reported the same way as a different Store.
                    if (row == null || !store.id().equals(row.path("store_id").asText()))
                        throw new IOException("The saved data on this computer belongs to a different Store.");
                    // On a READY workspace the owner's saved grant must equal the one supplied.
                    // With the same licence, the saved profile is returned and no row is written.
                    if ("READY".equals(row.path("lifecycle").asText())) {
                        ObjectNode saved = LocalRows.one(c,
                            "SELECT signed_grant FROM desktop.operator_grant WHERE actor_id=?", owner.actorId());
                        if (saved == null || !authority.signedGrant().equals(saved.path("signed_grant").asText()))
                            throw new IOException("This Store was already prepared with a different licence. "
                                + "Use recovery or contact support.");
                        return LocalStoreProfile.read(c, store.id());
                    }
                    // Any lifecycle other than READY or PREPARING stops here, before any write.
                    if (!"PREPARING".equals(row.path("lifecycle").asText())) {
                        throw new IOException("This Store could not finish setup safely. Your data is unchanged; "
                                + "use recovery or contact support.");
                    }
                    // The password verifier is built before seeding. If LocalPassword.create
                    // throws, no row has yet been written in this transaction.
                    LocalPassword.Verifier localPassword = LocalPassword.create(password);
                    seed(c, store, owner, storeId, actorId, clock.instant());
                    reference(c, reference, storeId);
                    // Preparation is verified after the seeded and reference rows exist, but
                    // before the licence and operator rows are added.
                    LocalPreparation.verify(c, workspace);
                    // A later call compares against this row in its READY branch.
                    LocalRows.execute(c, "INSERT INTO desktop.operator_grant(actor_id,display_name,certificate_id,signed_grant,valid_until) VALUES (?,?,?,?,?)",
                        owner.actorId(), owner.displayName(), grant.certificateId(), authority.signedGrant(), grant.validUntil());
                    LocalOperators.provision(c, new LocalOperators.Operator(
                        owner.actorId(), owner.email(), owner.displayName()), localPassword, clock.instant());
                    // seed wrote the status as PENDING; it becomes COMPLETE in the same
                    // transaction.
                    LocalRows.execute(c, "UPDATE marketplace.stores SET standalone_setup_status='COMPLETE' WHERE id=?", storeId);
                    // Setting READY comes last among the writes, together with the grant's epoch
                    // and certificate.
                    LocalRows.execute(c, "UPDATE desktop.workspace SET lifecycle='READY',ownership_epoch=?,certificate_id=?,last_observed_at=?,updated_at=? WHERE id=1",
                        grant.epoch(), grant.certificateId(), clock.instant(), clock.instant());
                    return LocalStoreProfile.read(c, store.id());
                });
            }
            // The transaction has ended by now. The directory reopens the Store with the same
            // password, and the opened session must report the requested Store ID. The session is
            // closed right after the check.
            OfflineStoreDirectory.SavedStore saved = new OfflineStoreDirectory.SavedStore(
                workspace, prepared.name(), owner.displayName());
            try (OfflineSession verified = directory.unlock(saved, password, clock)) {
                if (!verified.store.id().equals(store.id()))
                    throw new IOException("AlnoMex could not safely open the Store that was just prepared. "
                            + "Your data is unchanged; try recovery or contact support.");
            }
            // The Store is added to the saved list only after the unlock check has passed.
            directory.remember(workspace, prepared, owner.displayName());
            return new Ready(prepared, grant.validUntil(), device);
        } finally {
            // The password copy is zeroed whether provisioning succeeds or throws.
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Each statement is a MERGE keyed on its id, so running it again on existing rows overwrites
     * them instead of adding duplicates.
     */
    private static void seed(Connection c, StoreProfile store, Owner owner, long storeId,
            long actorId, Instant now) throws Exception {
        String app = "alnomex";
        // The business code is "standalone-" plus the Store ID, so Store "42" gives
        // "standalone-42". The business row reuses the Store's numeric ID.
        String business = "standalone-" + store.id(); long businessId = storeId;
        LocalRows.execute(c,"MERGE INTO account.users(id,email,default_app,signup_strategy,created_at) KEY(id) VALUES (?,?,?,?,?)",
            actorId,owner.email(),app,"email",now);
        LocalRows.execute(c,"MERGE INTO account.accounts(id,user_id,app_id,signup_strategy,first_name,last_name,reg_channel,phone,status,email_verified,is_service_account,app_role,created_at,default_business_code) KEY(id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            actorId,actorId,app,"email",owner.firstName(),owner.lastName(),"desktop",owner.phone(),"active",true,false,"account",now,business);
        LocalRows.execute(c,"MERGE INTO account.business(id,business_code,business_type,name,email,phone,country_code,currency_code,timezone,created_at,contract_type,app_id,account_id,status,app_role) KEY(id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            businessId,business,"retail",store.name(),owner.email(),owner.phone(),store.countryCode(),store.currency(),
            owner.timezone(),now,store.contractType(),app,actorId,"active","business");
        // The Store row starts as STANDALONE with setup PENDING, VAT off at 0, and POS active.
        LocalRows.execute(c,"MERGE INTO marketplace.stores(id,name,store_type,owner_id,app_id,currency_code,currency_name,sub_domain,domain,status,contract_type,country_code,module_pos,apply_vat,vat_percent,automatic_production_enabled,operating_model,standalone_setup_status,created_at) KEY(id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            storeId,store.name(),"retail",actorId,app,store.currency(),store.currency(),store.domain(),store.domain(),"ACTIVE",
            store.contractType(),store.countryCode(),"active",false,0,false,"STANDALONE","PENDING",now);
        LocalRows.execute(c,"MERGE INTO desktop.store_account_scope(store_id,business_code,app_id) KEY(store_id) VALUES (?,?,?)",storeId,business,app);
        // The single product type is fixed at id 1.
        LocalRows.execute(c,"MERGE INTO marketplace.product_types(id,code,title,position,status,description) KEY(id) VALUES (1,'physical_item','Physical item',1,'ACTIVE','Products sold by quantity')");
        // The default outlet, the Point of Sale channel and the guest customer all take id -1.
        LocalRows.execute(c,"MERGE INTO marketplace.store_warehouses(id,name,status,allows_pickup,is_primary,is_main,is_deleted,created_at,country_code,store_id) KEY(id) VALUES (-1,'Main outlet','ACTIVE',TRUE,TRUE,TRUE,'N',?,?,?)",
            now,store.countryCode(),storeId);
        LocalRows.execute(c,"MERGE INTO marketplace.sales_channels(id,channel_name,app_id,default_channel,created_at,status,allows_pod,allows_installment,allows_credit_purchase,enforce_register,daily_register,activation,type,store_id) KEY(id) VALUES (-1,'Point of Sale',?,TRUE,?,'ACTIVE',TRUE,FALSE,TRUE,FALSE,FALSE,'granted','pos',?)",
            app,now,storeId);
        // The guest email is built from the Store ID, so Store "42" gives
        // "42.store@retail-desk.example". The phone column holds the literal 'guest'.
        LocalRows.execute(c,"MERGE INTO account.customers(id,email,phone,first_name,last_name,reg_channel,reg_timezone,reg_country_code,status,email_verified,phone_verified,app_role,created_at,registered_by,business_code,app_id) KEY(id) VALUES (-1,?,'guest','Guest','','desktop',?,?,'active',FALSE,FALSE,'customer',?,?,?,?)",
            store.id()+".store@retail-desk.example",owner.timezone(),store.countryCode(),now,actorId,business,app);
        // Id -1 is taken by the rows above, so the local ids of these tables continue from -2.
        LocalRows.execute(c,"MERGE INTO desktop.entity_sequence(entity_name,next_id) KEY(entity_name) VALUES "
            + "('account.customers',-2),('marketplace.sales_channels',-2),('marketplace.store_warehouses',-2)");
    }
    /**
     * As in a downloaded store, the rows go only into empty tables: a table that already holds
     * rows keeps them. Category choices are saved only when they were read as an array.
     */
    private static void reference(Connection c, Reference reference, long storeId) throws Exception {
        // Each region row carries its country's code and each area row its region's code. A
        // country without a regions field adds no regions, because path returns a node with no
        // elements.
        if (empty(c, "account.countries")) for (JsonNode country : reference.countries()) {
            LocalRows.execute(c, "INSERT INTO account.countries(code,name) VALUES (?,?)",
                country.path("code").asText(), country.path("name").asText());
            for (JsonNode region : country.path("regions")) {
                LocalRows.execute(c, "INSERT INTO account.country_regions(code,country_code,name) VALUES (?,?,?)",
                    region.path("code").asText(), country.path("code").asText(), region.path("name").asText());
                for (JsonNode area : region.path("local_areas"))
                    LocalRows.execute(c, "INSERT INTO account.region_local_areas(code,region_code,name) VALUES (?,?,?)",
                        area.path("code").asText(), region.path("code").asText(), area.path("name").asText());
            }
        }
        // Banks and bank accounts are loaded only when both tables are empty.
        if (empty(c, "marketplace.banks") && empty(c, "marketplace.store_bank_accounts"))
            for (JsonNode account : reference.banks()) {
                JsonNode bank = account.path("bank");
                // The table was empty, so MERGE only lets accounts at the same bank share its row.
                LocalRows.execute(c, "MERGE INTO marketplace.banks(bank_code,bank_name) KEY(bank_code) VALUES (?,?)",
                    bank.path("bank_code").asText(), bank.path("bank_name").asText());
                // The account keeps its downloaded id. asLong turns a missing id into 0.
                LocalRows.execute(c, "INSERT INTO marketplace.store_bank_accounts(id,store_id,bank_code,account_no,account_name) VALUES (?,?,?,?,?)",
                    account.path("id").asLong(), storeId, bank.path("bank_code").asText(),
                    account.path("account_no").asText(), account.path("account_name").asText());
            }
        if (reference.categories().isArray()) CategoryReferenceData.save(c, reference.categories());
    }
    private static boolean empty(Connection c, String table) throws Exception {
        // The COUNT(*) result is read under the alias n, and a table counts as empty when n is 0.
        return LocalRows.one(c, "SELECT COUNT(*) AS n FROM " + table).path("n").asLong() == 0L;
    }
    private static void validate(StoreProfile s) throws IOException {
        // A null Store fails here with the same message as a Store that is not waiting for
        // Standalone setup.
        if (s == null || s.operatingModel() != OperatingModel.STANDALONE
                || s.standaloneSetupStatus() != StandaloneSetupStatus.PENDING)
            throw new IOException("This Store is not waiting for Standalone setup. Return to your Stores and "
                    + "choose one marked Finish Standalone setup.");
        // The type check ignores case, so "Retail" passes.
        if (!"retail".equalsIgnoreCase(s.type()))
            throw new IOException("Standalone setup currently supports Retail Stores.");
        if (s.name() == null || s.name().isBlank()) throw new IOException("The Store name is missing.");
    }
    private static long positive(String value, String label) throws IOException {
        try { long id = Long.parseLong(value); if (id < 1) throw new NumberFormatException(); return id; }
        catch (NumberFormatException invalid) { throw new IOException(label + " is invalid.", invalid); }
    }
    /**
     * Returns the trimmed value, so "  a@b " becomes "a@b". A null or blank value throws.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("Missing " + label + ".");
        return value.trim();
    }
}
