/*
 * Serves as the facade for one local store host. Most methods authenticate a token through
 * LocalAuth inside one transaction, check role and POS gates, and then hand the work to a domain
 * helper such as the catalogue, registers, payments, returns or dining helpers. Mutations that
 * carry a command key go through command(), which stores each result in command_receipts so that a
 * retried key replays the stored answer. Helpers report changes through event(), which writes
 * outbox rows. The constructor checks the host row against the expected identity and loads the
 * profile that several helpers share. sale() is the full checkout path. The backup methods
 * authenticate in a short transaction and then call the backup runtime outside it.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.server.backup.BackupContract;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Implements AutoCloseable so that close() can release the media library and clear auth state.
 * Most helpers built in the constructor receive this instance's event method as their change
 * callback, so every outbox row carries this host's store id.
 */
final class OperationalStore implements AutoCloseable {
    /**
     * data is the command's JSON result. replayed is true when command() found an existing receipt
     * for the key and returned the stored result without running the operation.
     */
    record Result(ObjectNode data, boolean replayed) {}
    /**
     * Carries the authenticated local owner and the trimmed store name out of the restore's
     * authentication transaction, so the later checks can run without a connection.
     */
    private static record RestoreAuthority(LocalAuth.Actor actor, String storeName) {}
    /**
     * Floats are read as BigDecimal so that amounts parsed from stored documents and request
     * bodies keep their exact decimal digits. The money arithmetic in sale() relies on this:
     * decimalValue() on 0.1 stays 0.1 rather than a binary double.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private final StoreDatabase database;
    private final Clock clock;
    private final UUID serverId;
    private final long storeId;
    /**
     * Parsed once in the constructor and held for the instance's lifetime. The sale currency, VAT
     * and POS-gate checks read this copy, while store(), receiptSettings and the restore checks
     * read settings.profile(connection) instead.
     */
    private final ObjectNode profile;
    /**
     * May be null. When it is set, transaction(), checkAccess() and identityData() all route
     * through it.
     */
    private final HostTrial trial;
    /**
     * May be null. In that case backupStatus reports an unavailable service and the other backup
     * methods fail with 503.
     */
    private final HostBackupRuntime backups;
    private final CustomerDirectory customers;
    private final CategoryCatalog categories;
    private final CountryReference countries;

    private final ProductCatalog catalogue;
    private final DiscountCatalog discounts;
    private final RegisterOperations registers;
    private final CheckoutPayments checkoutPayments;
    private final ReceivingAccounts receiving;
    private final OrderReturns returns;
    private final PaymentCollections collections;
    private final OrderActions actions;
    private final StoreSettings settings;
    private final ReceiptSettings receipts;
    private final MediaLibrary media;
    private final DiningSetup dining;
    private final DiningCommands diningCommands;
    private final PrinterDirectory printers;
    final LocalAuth auth;

    /**
     * Passes null for both trial and backups, so transactions go straight to the database and
     * backup features report that they are unavailable.
     */
    OperationalStore(StoreDatabase database, Clock clock, UUID expectedIdentity, long expectedStore) throws Exception {
        this(database, clock, expectedIdentity, expectedStore, null, null);
    }

    OperationalStore(StoreDatabase database, Clock clock, UUID expectedIdentity, long expectedStore, HostTrial trial)
            throws Exception {
        this(database, clock, expectedIdentity, expectedStore, trial, null);
    }

    /**
     * Runs in three stages: it verifies the identity and loads the profile, then builds the
     * helpers in dependency order, and finally runs their one-time database setup once all of them
     * exist.
     */
    OperationalStore(StoreDatabase database, Clock clock, UUID expectedIdentity, long expectedStore,
            HostTrial trial, HostBackupRuntime backups) throws Exception {
        this.database = database; this.clock = clock; this.trial = trial; this.backups = backups;
        // The host row with id 1 must exist and match both the expected server UUID and the store
        // id. Otherwise construction fails with IllegalStateException before any helper is built,
        // so a database belonging to another host is never served.
        profile = database.transaction(connection -> {
            try (PreparedStatement statement = Sql.query(connection, "SELECT * FROM business.host WHERE id=1");
                    ResultSet row = statement.executeQuery()) {
                if (!row.next() || !expectedIdentity.equals(Sql.uuid(row, "server_id"))
                        || expectedStore != row.getLong("store_id"))
                    throw new IllegalStateException("The database belongs to a different store host.");
                ObjectNode value = (ObjectNode) JSON.readTree(row.getString("profile"));
                try (PreparedStatement ownerStatement = Sql.query(connection, """
                        SELECT owner_cloud_id,owner_local_id
                        FROM business.host_setup WHERE id=1""");
                        ResultSet ownerRow = ownerStatement.executeQuery()) {
                    // When host_setup has no row, the profile simply lacks cloud_owner_id and
                    // owner_id. Nothing fails here.
                    if (ownerRow.next())
                        value.put("cloud_owner_id", ownerRow.getLong(1))
                                .put("owner_id", ownerRow.getLong(2));
                }
                return value;
            }
        });
        // These values are taken from the parameters, which the query above has just matched
        // against the stored row.
        serverId = expectedIdentity; storeId = expectedStore;
        // auth is built first because media, returns and actions take it as a constructor
        // argument.
        auth = new LocalAuth(database, clock, serverId, storeId, trial);
        settings = new StoreSettings(clock, storeId, profile, this::event);
        receipts = new ReceiptSettings(clock, storeId, this::event);
        media = new MediaLibrary(database, trial, auth, clock, storeId, profile, this::event);
        dining = new DiningSetup(this::event);
        customers = new CustomerDirectory(clock, Long.toString(storeId), this::event);
        categories = new CategoryCatalog(clock, this::event);
        countries = new CountryReference();
        catalogue = new ProductCatalog(clock, profile, this::event);
        discounts = new DiscountCatalog(clock, profile, this::event);
        registers = new RegisterOperations(clock, profile, this::event);

        // Construction order matters here. receiving feeds checkoutPayments; checkoutPayments,
        // catalogue and registers feed returns and collections; collections feeds diningCommands;
        // returns feeds actions. Each line reads the final fields assigned above it, so these
        // lines must keep their relative order.
        receiving = new ReceivingAccounts(clock, profile, this::event);
        checkoutPayments = new CheckoutPayments(clock, profile, customers, receiving, this::event);
        returns = new OrderReturns(clock, profile, catalogue, checkoutPayments, registers, auth, this::event);
        collections = new PaymentCollections(clock, profile, checkoutPayments, registers, this::event);
        diningCommands = new DiningCommands(clock, customers, checkoutPayments, collections, this::event);
        printers = new PrinterDirectory(clock, storeId, this::event);
        actions = new OrderActions(clock, profile, returns, catalogue, auth, this::event);
        // Uses database.transaction directly rather than the trial-routed transaction(). Product
        // references and return lines are initialized only after every helper exists.
        database.transaction(connection -> {
            ProductCatalog.initializeReferences(connection);
            returns.initializeLines(connection);
            return null;
        });
    }

    /**
     * Validates before touching the database. The identity must be present, storeId must be
     * positive, and the profile's numeric id must equal storeId. For example, storeId 42 requires
     * "id": 42, and any mismatch raises IllegalArgumentException.
     */
    static void initialize(StoreDatabase database, UUID identity, long storeId,
            ObjectNode sanitized, Clock clock) throws Exception {
        if (identity == null || storeId <= 0 || sanitized == null || !sanitized.path("id").canConvertToLong()
                || sanitized.path("id").asLong() != storeId)
            throw new IllegalArgumentException("The initial host/store identity is invalid.");
        database.transaction(connection -> {
            initialize(connection, identity, storeId, sanitized, clock.millis());
            return null;
        });
    }

    /**
     * Creates the single host row and the walk-in guest customer on the caller's connection. It
     * refuses to run when any host row already exists, so calling it again cannot replace an
     * established identity or signing key.
     */
    static void initialize(Connection connection, UUID identity, long storeId,
            ObjectNode sanitized, long createdAt) throws Exception {
        // Works on a deep copy so that removing the token, register and password fields does not
        // change the caller's node. Only the stripped copy is stored as the host profile.
        ObjectNode profile = sanitized.deepCopy();
        profile.remove(List.of("business_token", "active_register", "token", "password"));
        try (PreparedStatement statement = Sql.query(connection, "SELECT COUNT(*) FROM business.host");
                ResultSet row = statement.executeQuery()) {
            // COUNT(*) always yields exactly one row, so next() is called without checking its
            // result.
            row.next();
            if (row.getInt(1) != 0)
                throw new IllegalStateException("The existing host identity has been preserved.");
        }
        Sql.execute(connection, "INSERT INTO business.host(id,server_id,store_id,profile,signing_key,created_at) "
                + "VALUES(1,?,?,?,?,?)", identity, storeId, profile.toString(),
                LocalAuth.newSigningKey(), createdAt);
        // The guest is stored as a system customer flagged as a guest, active and not allowed
        // credit, with a fresh random origin id.
        ObjectNode guest = JSON.createObjectNode().put("first_name", "Walk-in")
                .put("last_name", "customer").put("is_guest", true).put("is_system", true)
                .put("status", "active").put("allow_credit", false);
        Sql.insert(connection, "INSERT INTO business.customers(origin_id,document,guest) "
                + "VALUES(?,?,TRUE)", UUID.randomUUID(), guest.toString());
    }

    /**
     * Does nothing when there is no trial; otherwise the trial decides whether access is allowed.
     */
    void checkAccess() throws Exception { if (trial != null) trial.checkAccess(); }
    /**
     * Without a trial, this returns identity.data() unchanged. With a trial, it copies the data
     * into an insertion-ordered map and adds readiness and a fixed capability list, so the
     * identity's own map is left as it was.
     */
    Map<String, Object> identityData(ServerIdentity identity) throws Exception {
        if (trial == null) return identity.data();
        LinkedHashMap<String, Object> value = new LinkedHashMap<>(identity.data());
        value.put("readiness", trial.readiness());
        value.put("capabilities", List.of("server.info", "auth.local", "store.read", "retail.simple"));
        return value;
    }
    private <T> T transaction(StoreDatabase.Work<T> work) throws Exception {
        return trial == null ? database.transaction(work) : trial.transaction(work);
    }

    long storeId() { return storeId; }
    MediaLibrary media() { return media; }

    /**
     * Requires a USER-scope token. It returns a stores array holding one entry, this host's store,
     * carrying a newly issued BUSINESS token for the same actor.
     */
    ObjectNode directory(String token) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("USER"));
            ObjectNode result = JSON.createObjectNode();
            result.putArray("stores").add(store(connection, actor,
                    auth.issue(connection, actor, "BUSINESS")));
            return result;
        });
    }

    /**
     * requireStore runs before any transaction, so a wrong store id fails with 403 without
     * touching the database. A BUSINESS token is echoed back unchanged, while a USER token is
     * exchanged for a newly issued BUSINESS token.
     */
    ObjectNode selectedStore(String token, long requestedStore) throws Exception {
        requireStore(requestedStore);
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("USER", "BUSINESS"));
            return store(connection, actor, "BUSINESS".equals(actor.scope())
                    ? token : auth.issue(connection, actor, "BUSINESS"));
        });
    }

    /**
     * Builds the store view that clients receive: the current profile plus the business token and,
     * when one is open, the actor's active register.
     */
    private ObjectNode store(Connection connection, LocalAuth.Actor actor, String token)
            throws Exception {
        ObjectNode result = settings.profile(connection).put("business_token", token);
        for (JsonNode channel : result.path("channels")) {
            // In every pos channel, enforce_register is forced to true, and daily_register stays
            // true only when both flags were already true. For example, enforce false with daily
            // true becomes enforce true with daily false.
            if (!"pos".equals(channel.path("type").asText()) || !(channel instanceof ObjectNode pos)) continue;
            boolean daily = pos.path("enforce_register").asBoolean()
                    && pos.path("daily_register").asBoolean();
            pos.put("enforce_register", true).put("daily_register", daily);
        }
        ObjectNode register = activeRegister(connection, actor.id());
        if (register != null) result.set("active_register", register);
        return result;
    }

    ObjectNode guest(String token) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return customers.guest(connection);
        });
    }

    @FunctionalInterface private interface CustomerWork {
        ObjectNode run(Connection connection, LocalAuth.Actor actor) throws Exception;
    }

    /**
     * Shared wrapper for all customer operations: it requires a BUSINESS token, applies
     * CustomerDirectory.requireAccess, and runs the work on the same connection, so the access
     * check and the work commit together.
     */
    private ObjectNode customerTransaction(String token, CustomerWork work) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            CustomerDirectory.requireAccess(actor);
            return work.run(connection, actor);
        });
    }

    ObjectNode customers(String token, Map<String, String> values, Long account) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.list(connection, values, account));
    }

    ObjectNode customerStats(String token) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.stats(connection));
    }

    ObjectNode customer(String token, long id) throws Exception {
        // The detail is wrapped under a "customer" key. The group and address reads below wrap
        // their results the same way under their own keys.
        return customerTransaction(token, (connection, actor) -> (ObjectNode) JSON.createObjectNode().set("customer",
                customers.detail(connection, id)));
    }

    ObjectNode saveCustomer(String token, ObjectNode body, boolean update) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.saveCustomer(connection, actor, body, update));
    }

    ObjectNode deleteCustomer(String token, long id) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.deleteCustomer(connection, actor, id));
    }

    ObjectNode customerGroups(String token) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.groups(connection));
    }

    ObjectNode customerGroup(String token, long id) throws Exception {
        return customerTransaction(token, (connection, actor) -> (ObjectNode) JSON.createObjectNode()
                .set("group", customers.group(connection, id, false)));
    }

    ObjectNode saveCustomerGroup(String token, Long id, ObjectNode body) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.saveGroup(connection, actor, id, body));
    }

    ObjectNode deleteCustomerGroup(String token, long id) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.deleteGroup(connection, actor, id));
    }

    ObjectNode customerMembership(String token, long id, JsonNode body, boolean add) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.membership(connection, actor, id, body, add));
    }

    ObjectNode customerAddresses(String token, long id) throws Exception {
        return customerTransaction(token, (connection, actor) -> (ObjectNode) JSON.createObjectNode()
                .set("addresses", customers.addresses(connection, id)));
    }

    ObjectNode saveCustomerAddress(String token, long id, ObjectNode body, boolean update) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.saveAddress(connection, actor, id, body, update));
    }

    ObjectNode deleteCustomerAddress(String token, long id, long address) throws Exception {
        return customerTransaction(token, (connection, actor) -> customers.deleteAddress(connection, actor, id, address));
    }

    /**
     * Accepts either USER or BUSINESS scope. After authenticating, it uses no connection, because
     * globalChoices() takes none.
     */
    ObjectNode globalCategories(String token) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("USER","BUSINESS"));
            return categories.globalChoices();
        });
    }

    /**
     * Same scope rule as globalCategories. The codes string is passed through unchanged to
     * CountryReference.
     */
    ObjectNode countries(String token, String codes) throws Exception {
        return transaction(c -> {
            auth.require(c, token, Set.of("USER", "BUSINESS"));
            return countries.countries(codes);
        });
    }

    ObjectNode categories(String token, Map<String, String> values, boolean list) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return categories.list(connection, values, list);
        });
    }

    ObjectNode category(String token, long id) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return categories.detail(connection, id);
        });
    }

    ObjectNode saveCategory(String token, ObjectNode body, boolean update) throws Exception {
        // Java evaluates the arguments left to right, so the token is checked before
        // media.categoryInput reads the body. An invalid token therefore fails before any media
        // input is processed.
        return transaction(connection -> categories.save(connection, auth.require(connection, token, Set.of("BUSINESS")),
                media.categoryInput(connection, body), update));
    }

    ObjectNode deleteCategory(String token, long id) throws Exception {
        return transaction(connection -> categories.delete(connection, auth.require(connection, token, Set.of("BUSINESS")), id));
    }

    ObjectNode products(String token, Map<String, String> values, boolean list) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return catalogue.list(connection, values, list);
        });
    }

    ObjectNode product(String token, long id) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return catalogue.detail(connection, id);
        });
    }

    /**
     * Reads the product through catalogue.read and answers 404 when posVisible rejects it, so a
     * product hidden from POS cannot be fetched on this path even if it exists.
     */
    ObjectNode posProduct(String token, long id) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            ObjectNode product = catalogue.read(connection, id);
            if (!ProductCatalog.posVisible(product))
                throw new ApiFailure(404, "This product is no longer available on POS.");
            return (ObjectNode) JSON.createObjectNode().set("product", product);
        });
    }

    /**
     * requireWrite runs before command(), so a denied actor never reads or writes a receipt. The
     * last two save flags are false,false here, and quickProduct passes false,true.
     */
    Result saveProduct(String token, ObjectNode body, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            ProductCatalog.requireWrite(actor);
            return command(connection, actor, commandKey, "product.full.create", body,
                    () -> catalogue.save(connection, actor, body, false, false));
        });
    }

    /**
     * Takes no command key, so each call runs the save directly and nothing is replayed.
     */
    ObjectNode updateProduct(String token, ObjectNode body) throws Exception {
        return transaction(connection -> catalogue.save(connection,
                auth.require(connection, token, Set.of("BUSINESS")), body, true, false));
    }

    ObjectNode deleteProduct(String token, long id) throws Exception {
        return transaction(connection -> catalogue.delete(connection,
                auth.require(connection, token, Set.of("BUSINESS")), id));
    }

    ObjectNode productStockHistory(String token, long id, Map<String, String> values)
            throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return catalogue.stockHistory(connection, id, values);
        });
    }

    /**
     * The SQL table name comes only from the three literals in the switch, never from kind itself.
     * Any other kind gets 404. Paging is validated before the transaction opens: page is
     * zero-based and size must be between 1 and 100.
     */
    ObjectNode referenceList(String token, String kind, int page, int size) throws Exception {
        String table = switch (kind) {
            case "discounts" -> "business.discounts";
            case "bank-accounts" -> "business.bank_accounts";
            case "warehouses" -> "business.warehouses";
            default -> throw new ApiFailure(404, "This list is not available.");
        };
        if (page < 0 || size < 1 || size > 100)
            throw new ApiFailure(400, "Choose a valid list page.");
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            long total;
            try (PreparedStatement count = Sql.query(connection, "SELECT COUNT(*) FROM " + table);
                    ResultSet row = count.executeQuery()) {
                row.next(); total = row.getLong(1);
            }
            // Worked example with size 10 and total 25: total_pages is (25+9)/10 = 3. For page 2,
            // 2*10+10 = 30 ≥ 25, so is_last_page is true; for page 1, 20 ≥ 25 is false. The long
            // cast keeps page*size from overflowing int.
            ObjectNode result = JSON.createObjectNode().put("current_page", page)
                    .put("total_elements", total).put("total_pages", (total + size - 1) / size)
                    .put("is_last_page", (long) page * size + size >= total);
            ArrayNode content = result.putArray("content");
            try (PreparedStatement query = Sql.query(connection,
                    "SELECT id,document FROM " + table + " ORDER BY id LIMIT ? OFFSET ?",
                    size, (long) page * size);
                    ResultSet rows = query.executeQuery()) {
                // Each stored document is parsed and its id overwritten with the row's id column,
                // so the column value wins over any id inside the JSON.
                while (rows.next())
                    content.add(((ObjectNode) JSON.readTree(rows.getString("document")))
                            .put("id", rows.getLong("id")));
            }
            return result;
        });
    }

    ObjectNode receiptConfig(String token) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return receipts.legacyRead(connection);
        });
    }

    /**
     * Unlike receiptConfig's legacy read, the canonical read also receives the current store
     * profile from settings.
     */
    ObjectNode receiptSettings(String token) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return receipts.canonicalRead(connection, settings.profile(connection));
        });
    }

    ObjectNode saveReceiptSettings(String token, ObjectNode body, boolean legacy,
            boolean create) throws Exception {
        // Arguments evaluate left to right, so authentication happens before the profile is read
        // and passed to save.
        return transaction(connection -> receipts.save(connection,
                auth.require(connection, token, Set.of("BUSINESS")), body,
                settings.profile(connection), legacy, create));
    }

    /**
     * After saving, this returns store() with the caller's own token, so the response reflects the
     * updated profile and any active register within the same transaction.
     */
    ObjectNode saveStoreSettings(String token, ObjectNode body, boolean social) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            settings.save(connection, actor, body, social);
            return store(connection, actor, token);
        });
    }

    /**
     * Always ends in an exception. The management check runs first, so a role failure is reported
     * ahead of the 501.
     */
    ObjectNode usdSettingsUnavailable(String token) throws Exception {
        return transaction(connection -> {
            SettingsAccess.managementOnly(auth.require(connection, token, Set.of("BUSINESS")));
            throw new ApiFailure(501, "USD conversion is not supported by this local backend.");
        });
    }

    /**
     * The inventory field check sits inside the command operation, so it runs only on first
     * execution. A replayed key returns the stored result without re-checking.
     */
    Result quickProduct(String token, ObjectNode body, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            ProductCatalog.requireWrite(actor);
            return command(connection, actor, commandKey, "product.create", body, () -> {
                if (body.path("inventory").isObject())
                    supportedQuickFields(body.path("inventory"),
                            Set.of("quantity", "reorder_point", "track_quantity", "barcode", "sku"));
                return catalogue.save(connection, actor, body, false, true);
            });
        });
    }

    /**
     * Only non-null fields outside the supported set cause failure. For example,
     * {"quantity":5,"location":null} passes, while {"location":"A"} gets 501 naming the field.
     */
    private static void supportedQuickFields(JsonNode inventory, Set<String> supported)
            throws ApiFailure {
        Iterator<String> names = inventory.fieldNames();
        while (names.hasNext()) {
            String field = names.next();
            if (!supported.contains(field) && inventory.hasNonNull(field))
                throw new ApiFailure(501, "Quick product field " + field
                        + " is not available on this local server yet.");
        }
    }

    private static boolean flag(JsonNode body, String field) throws ApiFailure {
        JsonNode value = body.path(field);
        if (value.isMissingNode() || value.isNull()) return false;
        if (!value.isBoolean()) throw new ApiFailure(400, "Review the boolean fields.");
        return value.booleanValue();
    }

    private ObjectNode product(Connection connection, long id) throws Exception {
        if (id < 1) throw new ApiFailure(400, "Choose a valid product.");
        try (PreparedStatement query = Sql.query(connection,
                "SELECT * FROM business.products WHERE id=? AND deleted=FALSE", id);
                ResultSet row = query.executeQuery()) {
            if (!row.next()) throw new ApiFailure(404, "This product is no longer available.");
            return product(row);
        }
    }

    /**
     * Merges the row's columns over the stored document. id, origin_id, revision, price and qty
     * always come from the columns. hq_uuid defaults to the origin id, and missing pricing or
     * inventory objects are created so the casts below hold.
     */
    static ObjectNode product(ResultSet row) throws Exception {
        ObjectNode product = (ObjectNode) JSON.readTree(row.getString("document"));
        String origin = Sql.uuid(row, "origin_id").toString();
        product.put("id", row.getLong("id")).put("origin_id", origin)
                .put("revision", row.getLong("revision"))
                .put("price", row.getBigDecimal("price")).put("qty", row.getLong("quantity"));
        if (!product.hasNonNull("hq_uuid")) product.put("hq_uuid", origin);
        if (!product.path("pricing").isObject()) product.putObject("pricing");
        if (!product.path("inventory").isObject()) product.putObject("inventory");

        // current_price is set from the price column only for a product without variants, not on
        // sale and not dynamically priced. Otherwise the document's own pricing stays as stored.
        if (!product.path("has_variants").asBoolean()
                && !product.path("pricing").path("on_sales").asBoolean()
                && !product.path("pricing").path("dynamic_pricing").asBoolean())
            ((ObjectNode) product.path("pricing")).put("current_price",
                    row.getBigDecimal("price"));

        ((ObjectNode) product.path("inventory")).put("quantity", row.getLong("quantity"))
                .put("track_quantity", row.getBoolean("track_quantity"));
        return product;
    }

    /**
     * Requires an ordering role and an enabled POS. Outlets and stations are rejected with 501
     * before any amount is parsed.
     */
    ObjectNode openRegister(String token, ObjectNode body) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireOrdering(actor); requirePos();
            if (body.hasNonNull("outlet_id") || body.hasNonNull("station_id"))
                throw new ApiFailure(501, "Local outlets and stations are not available yet.");
            // amount() strips trailing zeros first, so 100.50 becomes 100.5 with scale 1 and
            // passes, while 10.005 has scale 3 and is rejected. amount() has already refused
            // negative and non-numeric input.
            BigDecimal openingFloat = amount(body.path("opening_float"));
            if (openingFloat.scale() > 2)
                throw new ApiFailure(400, "Enter an opening amount with at most two decimals.");
            String note = text(body, "opening_note", 1000, false);
            // When the actor already has an open register that is still current, no row is
            // inserted, this call's float and note are ignored, and the existing register is
            // returned. A register left open from an earlier UTC day under the daily rule fails
            // with 409.
            ObjectNode existing = activeRegister(connection, actor.id());
            if (existing != null) {
                requireCurrentRegister(existing);
            }

            if (existing == null) {
                // A new register is inserted OPEN with a random origin, and an outbox event at
                // revision 1 carries its projection.
                UUID origin = UUID.randomUUID();
                long id = Sql.insert(connection, "INSERT INTO business.registers(origin_id,actor_id,"
                        + "opening_date,opening_float,opening_note,status) VALUES(?,?,?,?,?,'OPEN')",
                        origin, actor.id(), clock.millis(), openingFloat, note);
                event(connection, actor, "register", id, origin, 1,
                        register(connection, id));
            }
            return store(connection, actor, token);
        });
    }

    ObjectNode registerDetail(String token, long id) throws Exception {
        return transaction(connection -> registers.detail(connection,
                auth.require(connection, token, Set.of("BUSINESS")), id));
    }

    private ObjectNode activeRegister(Connection connection, long actorId) throws Exception {
        return registers.active(connection, actorId);
    }

    private ObjectNode register(Connection connection, long id) throws Exception {
        return registers.project(connection, id);
    }

    ObjectNode discounts(String token, Map<String, String> values) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return discounts.list(connection, values);
        });
    }

    ObjectNode discount(String token, long id) throws Exception {
        return transaction(connection -> {
            auth.require(connection, token, Set.of("BUSINESS"));
            return discounts.detail(connection, id);
        });
    }

    Result saveDiscount(String token, ObjectNode body, boolean update,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            DiscountCatalog.requireWrite(actor);
            // The kind differs between create and update, so a key first used to create a discount
            // cannot replay as an update.
            return command(connection, actor, commandKey,
                    update ? "discount.update" : "discount.create", body,
                    () -> discounts.save(connection, actor, body, update));
        });
    }

    Result deleteDiscount(String token, long id, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            DiscountCatalog.requireWrite(actor);
            // The intent is only {"id": id}, so the fingerprint depends on the discount id alone.
            return command(connection, actor, commandKey, "discount.delete",
                    JSON.createObjectNode().put("id", id),
                    () -> discounts.delete(connection, actor, id));
        });
    }

    ObjectNode registers(String token, Map<String, String> values, boolean current,
            boolean summary) throws Exception {
        return transaction(connection -> registers.list(connection,
                auth.require(connection, token, Set.of("BUSINESS")), values, current, summary));
    }

    ObjectNode currentRegister(String token) throws Exception {
        return transaction(connection -> registers.current(connection,
                auth.require(connection, token, Set.of("BUSINESS"))));
    }

    ObjectNode registerSummary(String token, Long id) throws Exception {
        return transaction(connection -> registers.summary(connection,
                auth.require(connection, token, Set.of("BUSINESS")), id));
    }

    /**
     * Uses the same write gate as discounts, DiscountCatalog.requireWrite, before closing through
     * the register helper.
     */
    Result closeRegister(String token, ObjectNode body, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            DiscountCatalog.requireWrite(actor);
            return command(connection, actor, commandKey, "register.close", body,
                    () -> registers.close(connection, actor, body));
        });
    }

    ObjectNode refreshRegister(String token, long id) throws Exception {
        return transaction(connection -> registers.refresh(connection,
                auth.require(connection, token, Set.of("BUSINESS")), id));
    }

    ObjectNode reconciliationHistory(String token, long id) throws Exception {
        return transaction(connection -> registers.history(connection,
                auth.require(connection, token, Set.of("BUSINESS")), id));
    }

    Result reconcileRegister(String token, long id, ObjectNode body, boolean legacy,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            DiscountCatalog.requireWrite(actor);
            // The intent copy adds register_id, so the same body sent for different registers
            // gives different fingerprints. The helper still receives the unmodified body.
            ObjectNode intent = body.deepCopy().put("register_id", id);
            return command(connection, actor, commandKey,
                    legacy ? "register.reconcile.legacy" : "register.reconcile",
                    intent, () -> registers.reconcile(connection, actor, id, body, legacy));
        });
    }

    /**
     * Role, POS and dining-session access checks run outside command(), so they apply on replays
     * too. Only sale() itself is skipped when the key already has a receipt.
     */
    Result createOrder(String token, ObjectNode body, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireOrdering(actor); requirePos();
            if ("dining".equals(body.path("pos_type").asText()))
                diningCommands.access(connection, actor,
                        DiningSetup.positive(body.path("dining_session_id")));

            return command(connection, actor, commandKey, "order.create", body,
                    () -> sale(connection, actor, body));
        });
    }

    /**
     * Checkout pipeline that runs on the command's connection: it validates the request, resolves
     * the customer and delivery, prices each line with VAT, applies the discount, checks payments,
     * writes the order and payments, bumps the register revision, and emits outbox events.
     */
    private ObjectNode sale(Connection connection, LocalAuth.Actor actor, ObjectNode body)
            throws Exception {
        String posType = body.path("pos_type").asText();
        boolean dining = "dining".equals(posType);
        // A missing POS type counts as retail
        if (!dining && !"retail".equals(body.path("pos_type").asText("retail")))
            throw new ApiFailure(501, "This POS type is not available locally.");
        // Both the request and the store profile must be in NGN; any other currency on either side
        // gets 400.
        if (!"NGN".equals(body.path("currency_code").asText())
                || !"NGN".equals(profile.path("currency_code").asText()))
            throw new ApiFailure(400, "Review the order currency.");
        // Features not handled locally get 501. Dining-session and table fields are accepted only
        // when pos_type is dining.
        if (body.path("claim_reward").asBoolean() || body.hasNonNull("referral_code")
                || body.hasNonNull("installment_plan_id") || body.hasNonNull("appointment")
                || body.hasNonNull("extra_charge")
                || (!dining && (body.hasNonNull("dining_session_id") || body.hasNonNull("table_no")))
                || body.path("send_customer_email_receipt").asBoolean()
                || body.path("send_customer_sms_receipt").asBoolean())
            throw new ApiFailure(501, "This local order feature is not available yet.");
        ObjectNode register = activeRegister(connection, actor.id());
        if (register == null)
            throw new ApiFailure(409, "Open your register before completing this sale.");
        requireCurrentRegister(register);
        // A dining round takes its customer from the dining session logic, while a retail sale
        // resolves body.customer.id through checkoutPayments.
        ObjectNode customer = dining ? diningCommands.roundCustomer(connection, actor, body)
                : checkoutPayments.customer(connection, body.path("customer").path("id"));

        // Dining rounds reject any delivery input, including a nonzero delivery_charge. amount()
        // also rejects a negative or non-numeric charge with 400 before this comparison.
        if (dining && (body.hasNonNull("delivery_address") || body.hasNonNull("delivery_address_id")
                || body.hasNonNull("customer_address_id")
                || "doorstep".equals(body.path("delivery_option").asText())
                || amount(body.path("delivery_charge")).signum() != 0))
            throw new ApiFailure(400, "Dining rounds cannot include delivery.");
        ManualDelivery delivery = ManualDelivery.resolve(connection, body, customer.path("id").asLong());
        JsonNode lines = body.path("items");
        // Requires an array of 1 to 1000 items. An empty array, a non-array or more than 1000
        // lines gives 400.
        if (!lines.isArray() || lines.isEmpty() || lines.size() > 1000)
            throw new ApiFailure(400, "Review the order items.");
        ArrayNode resolved = JSON.createArrayNode();
        Set<String> providers = new HashSet<>();
        BigDecimal subtotal = BigDecimal.ZERO, vat = BigDecimal.ZERO;
        // vat_percent is read as a percentage. A line of 2000.00 at 7.5 gives 2000.00*7.5 =
        // 15000.000, and movePointLeft(2) turns that into 150.00000. VAT-exempt items add nothing.
        // A missing rate reads as zero through amount().
        BigDecimal rate = amount(profile.path("vat_percent"));
        for (JsonNode requested : lines) {
            ObjectNode item = catalogue.sell(connection, actor, requested, providers);
            BigDecimal line = item.path("line_subtotal").decimalValue();
            // The product's sale image id is attached to the line when the media library returns
            // one.
            Long productImage = media.saleImage(connection, item.path("product_id").asLong());
            if (productImage != null) item.put("product_media_id", productImage);

            subtotal = subtotal.add(line);
            if (profile.path("apply_vat").asBoolean() && !item.path("exempt_vat").asBoolean())
                vat = vat.add(line.multiply(rate).movePointLeft(2));
            resolved.add(item);
        }
        ObjectNode offer = discounts.resolve(connection, actor, body, subtotal,
                resolved, customer);
        BigDecimal discount = offer.path("amount").decimalValue();
        // A discount larger than the subtotal gives 400. Any positive discount also requires a
        // management role, even when it comes from a resolved offer.
        if (discount.compareTo(subtotal) > 0)
            throw new ApiFailure(400, "The discount exceeds the item total.");
        if (discount.signum() > 0) requireManagement(actor);
        // VAT is scaled by the share of the subtotal that remains after the discount. For subtotal
        // 2000, discount 500 and VAT 150, the result is 150*(1-0.25) = 112.5. DECIMAL128 keeps the
        // division finite when the ratio does not terminate, as with one third.
        if (subtotal.signum() > 0 && discount.signum() > 0)
            vat = vat.multiply(BigDecimal.ONE.subtract(
                    discount.divide(subtotal, MathContext.DECIMAL128)));
        // Only the total is rounded, HALF_UP to two places; subtotal, VAT and discount are stored
        // as computed. Example: 2000 - 500 + 112.5 + 0 delivery = 1612.50. A total of zero or
        // less, such as a full discount with no VAT or delivery, gets 400.
        BigDecimal total = subtotal.subtract(discount).add(vat).add(delivery.charge())
                .setScale(2, RoundingMode.HALF_UP);
        if (total.signum() <= 0)
            throw new ApiFailure(400, "Review the sale total.");
        // A total with more than 18 significant or 18 integer digits gets 400. A sale with a
        // delivery address is limited to 16 integer digits, so 12345678901234567.00 passes only
        // when there is no delivery.
        if (total.stripTrailingZeros().precision() > 18
                || total.precision() - total.scale() > 18)
            throw new ApiFailure(400, "The sale total exceeds the supported monetary range.");
        if (delivery.address() != null && total.precision() - total.scale() > 16)
            throw new ApiFailure(400, "The delivery sale total exceeds the supported monetary range.");

        String paymentOption = body.path("payment_option").asText();
        if (dining) {
            diningCommands.requireSettleableRound(connection,
                    body.path("dining_session_id").asLong(), total);
            if (!Set.of("pod", "credit").contains(paymentOption))
                throw new ApiFailure(400, "Dining rounds must defer payment to session settlement.");
            // Pay on delivery needs allows_pod on the pos channel. If the profile lists several
            // pos channels, the last one decides.
            if ("pod".equals(paymentOption)) {
                boolean allowed = false;
                for (JsonNode channel : profile.path("channels")) {
                    if ("pos".equals(channel.path("type").asText()))
                        allowed = channel.path("allows_pod").asBoolean();
                }
                if (!allowed)
                    throw new ApiFailure(403, "This POS channel does not allow pay on delivery.");
            }
        } else {
            checkoutPayments.terms(connection, customer, paymentOption, total);
        }
        // Payments are validated against the option and the total. totalPaid is their sum, and the
        // document's balance is total minus totalPaid.
        ArrayNode payments = checkoutPayments.validate(connection, body.path("payments"),
                paymentOption, total);
        BigDecimal totalPaid = BigDecimal.ZERO;
        for (JsonNode payment : payments) totalPaid = totalPaid.add(payment.path("amount").decimalValue());

        UUID origin = UUID.randomUUID(); long now = clock.millis();
        // The order row is inserted with a placeholder "{}" document to obtain its id, which the
        // reference LS-<id> needs. The document is written over with the full JSON once the order
        // is complete.
        long orderId = Sql.insert(connection, "INSERT INTO business.orders(origin_id,actor_id,"
                + "register_id,order_date,document,subtotal,vat,discount,total,total_paid) "
                + "VALUES(?,?,?,?,?,?,?,?,?,?)", origin, actor.id(), register.path("id").asLong(),
                now, "{}", subtotal, vat, discount, total, totalPaid);
        ObjectNode order = JSON.createObjectNode().put("id", orderId).put("origin_id", origin.toString())
                .put("revision", 1).put("reference", "LS-" + orderId).put("currency_code", "NGN")
                .put("currency_name", "Naira").put("pos_type", dining ? "dining" : "retail").put("sales_channel", "pos")
                .put("status", "NEW").put("order_date", now)
                .put("register_id", register.path("id").asLong()).put("user_id", actor.id())
                .put("subtotal", subtotal).put("vat", vat)
                .put("applied_vat_rate", profile.path("apply_vat").asBoolean() ? rate : BigDecimal.ZERO)
                .put("total_discount", discount).put("loyalty_discount", BigDecimal.ZERO)
                .put("delivery_charge", BigDecimal.ZERO).put("total", total)
                .put("total_paid", totalPaid).put("balance", total.subtract(totalPaid))
                .put("customer_id", customer.path("id").asLong()).put("payment_option", paymentOption);
        // For dining, the session id goes into both the document and the orders row, and table_no
        // is copied from the session snapshot at the time of the sale.
        if (dining) {
            long diningSessionId = DiningSetup.positive(body.path("dining_session_id"));

            order.put("dining_session_id", diningSessionId)
                    .set("table_no", DiningReads.snapshot(connection, diningSessionId)
                            .path("table").path("table_no").deepCopy());
            Sql.execute(connection,
                    "UPDATE business.orders SET dining_session_id=? WHERE id=?",

                    diningSessionId, orderId);
        }
        checkoutPayments.record(connection, actor, orderId, register.path("id").asLong(),
                customer, payments);
        order.set("items", resolved);
        order.set("manual_payments", payments);
        order.set("customer", customer);
        order.set("staff", auth.account(actor));
        delivery.project(order);
        // captureSale receives the order with items, payments, customer, staff and delivery
        // applied, but before the discount fields below are added.
        returns.captureSale(connection, order);
        if (offer.path("offer").isObject()) {
            order.set("discount_code", offer.path("offer").path("code"));
            order.put("discount_id", offer.path("offer").path("id").asLong());
            order.set("discount_snapshot", offer.path("offer").deepCopy());
        }
        // The discount offer is consumed on the same connection as the order writes, after the
        // order document is fully built.
        discounts.consume(connection, actor, offer);

        Sql.execute(connection, "UPDATE business.orders SET document=? WHERE id=?",
                order.toString(), orderId);
        // The register's revision is incremented and re-projected, so its event carries the new
        // revision. The order event always uses revision 1 because the order was just created.
        Sql.execute(connection, "UPDATE business.registers SET revision=revision+1 WHERE id=?",
                register.path("id").asLong());
        ObjectNode updatedRegister = register(connection, register.path("id").asLong());
        event(connection, actor, "register", updatedRegister.path("id").asLong(),
                UUID.fromString(updatedRegister.path("origin_id").asText()),
                updatedRegister.path("revision").asLong(), updatedRegister);
        event(connection, actor, "order", orderId, origin, 1, order);
        if (dining)
            diningCommands.touch(connection, actor, body.path("dining_session_id").asLong(),
                    true);
        return (ObjectNode) JSON.createObjectNode().set("order", order);
    }

    ObjectNode customerPurchases(String token, long id, Map<String, String> values) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            CustomerDirectory.requireAccess(actor);
            // The detail is read only so that its exceptions stop the request before the purchase
            // page is queried; the value itself is discarded.
            customers.detail(connection, id);
            ObjectNode page = CustomerPurchases.list(connection, actor, id,
                    CustomerPurchases.Query.parse(values, clock));
            for (JsonNode order : page.path("content"))
                returns.enrich(connection, (ObjectNode) order);
            return page;
        });
    }

    /**
     * With dining set, the id is read through the dining context, gated by an ordering role.
     * Otherwise the customer access check applies and checkout stats are returned under "stats".
     */
    ObjectNode customerFinancialStats(String token, long id, boolean dining) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            // The dining context reads a service staff profile, not the customer directory.
            if (dining) {
                requireOrdering(actor);
                return diningCommands.context(connection, actor, id);
            }
            CustomerDirectory.requireAccess(actor);
            return (ObjectNode) JSON.createObjectNode().set("stats",
                    checkoutPayments.stats(connection, id));
        });
    }

    Result saveCustomerCredit(String token, ObjectNode body, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            CustomerDirectory.requireAccess(actor);
            return command(connection, actor, commandKey, "customer.credit", body,
                    () -> checkoutPayments.saveCredit(connection, actor, body));
        });
    }

    ObjectNode receivingAccounts(String token) throws Exception {
        return transaction(connection -> {
            requireRetail(auth.require(connection, token, Set.of("BUSINESS")));
            return receiving.accounts(connection);
        });
    }

    ObjectNode receivingAccount(String token, long id) throws Exception {
        return transaction(connection -> {
            requireRetail(auth.require(connection, token, Set.of("BUSINESS")));
            return receiving.detail(connection, id);
        });
    }

    /**
     * Always ends in 501 once the retail role check has passed.
     */
    ObjectNode receivingAccountVerificationUnavailable(String token) throws Exception {
        return transaction(connection -> {
            requireRetail(auth.require(connection, token, Set.of("BUSINESS")));
            throw new ApiFailure(501, "Online bank verification is not available in Standalone. "
                    + "Local accounts record collected payments only.");
        });
    }

    Result saveReceivingAccount(String token, ObjectNode body, boolean update,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            return command(connection, actor, commandKey,
                    update ? "bank_account.update" : "bank_account.create", body,
                    () -> receiving.saveAccount(connection, actor, body, update));
        });
    }

    Result deleteReceivingAccount(String token, long id, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            return command(connection, actor, commandKey, "bank_account.delete",
                    JSON.createObjectNode().put("id", id),
                    () -> receiving.deleteAccount(connection, actor, id));
        });
    }

    ObjectNode receivingBanks(String token, Long id) throws Exception {
        return transaction(connection -> {
            requireRetail(auth.require(connection, token, Set.of("BUSINESS")));
            return id == null ? receiving.directory(connection)
                    : receiving.bank(connection, id);
        });
    }

    Result saveReceivingBank(String token, ObjectNode body, boolean update,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            return command(connection, actor, commandKey,
                    update ? "bank.update" : "bank.create", body,
                    () -> receiving.saveBank(connection, actor, body, update));
        });
    }

    Result deleteReceivingBank(String token, long id, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            return command(connection, actor, commandKey, "bank.delete",
                    JSON.createObjectNode().put("id", id),
                    () -> receiving.deleteBank(connection, actor, id));
        });
    }

    ObjectNode order(String token, long id) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            try (PreparedStatement query = Sql.query(connection,
                    "SELECT actor_id,document FROM business.orders WHERE id=?", id);
                    ResultSet row = query.executeQuery()) {
                if (!row.next()) throw new ApiFailure(404, "This order is no longer available.");
                // A non-management actor can read only orders whose actor_id is their own; others
                // get 403.
                if (!management(actor) && actor.id() != row.getLong(1))
                    throw new ApiFailure(403, "This order is outside your access.");
                JsonNode stored = JSON.readTree(row.getString(2));
                // A DELETED order answers with the same 404 message as a missing one, so the two
                // cases look the same to the caller.
                if ("DELETED".equals(stored.path("status").asText()))
                    throw new ApiFailure(404, "This order is no longer available.");
                return (ObjectNode) JSON.createObjectNode().set("order",
                        returns.enrich(connection, (ObjectNode) stored));
            }
        });
    }

    ObjectNode manualPayment(String token, String identifier) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            return collections.detail(connection, actor, identifier);
        });
    }

    Result collectPayment(String token, String identifier, ObjectNode body,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            // The order access check runs outside command(), so it also applies when a key is
            // replayed. The intent wraps the identifier with a copy of the body, so the same body
            // for another order fingerprints differently.
            collections.requireOrderAccess(connection, actor, identifier);
            JsonNode intent = JSON.createObjectNode().put("order_identifier", identifier)
                    .set("payload", body.deepCopy());
            return command(connection, actor, commandKey, "payment.collect", intent,
                    () -> collections.collect(connection, actor, identifier, body));
        });
    }

    ObjectNode returnRecords(String token, Long orderId, Map<String, String> values)
            throws Exception {
        return transaction(connection -> returns.list(connection,
                auth.require(connection, token, Set.of("BUSINESS")), orderId, values));
    }

    ObjectNode orderActionPreview(String token, long orderId, String kind) throws Exception {
        return transaction(connection -> actions.preview(connection,
                auth.require(connection, token, Set.of("BUSINESS")), orderId, kind, null));
    }

    ObjectNode orderActionDetail(String token, long recordId, String kind) throws Exception {
        return transaction(connection -> actions.detail(connection,
                auth.require(connection, token, Set.of("BUSINESS")), recordId, kind));
    }

    ObjectNode orderActions(String token, String kind, Map<String, String> values)
            throws Exception {
        return transaction(connection -> actions.list(connection,
                auth.require(connection, token, Set.of("BUSINESS")), kind, values));
    }

    Result createOrderAction(String token, long orderId, String kind, ObjectNode body,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            // actions.order is called for its checks only. The kind is lowercased with Locale.ROOT
            // into the command kind, so "CANCEL" becomes "order.cancel".
            actions.order(connection, actor, orderId);
            ObjectNode intent = body.deepCopy().put("local_order_id", orderId);
            return command(connection, actor, commandKey, "order." + kind.toLowerCase(Locale.ROOT),
                    intent, () -> actions.create(connection, actor, orderId, kind, body));
        });
    }

    Result decideOrderAction(String token, long orderId, long recordId, String kind,
            ObjectNode body, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            // Deciding an action requires a management role. Its command kind gets a ".decide"
            // suffix, and the intent includes both the order id and the record id.
            requireManagement(actor);
            actions.order(connection, actor, orderId);
            ObjectNode intent = body.deepCopy().put("local_order_id", orderId)
                    .put("local_record_id", recordId);
            return command(connection, actor, commandKey,
                    "order." + kind.toLowerCase(Locale.ROOT) + ".decide", intent,
                    () -> actions.decide(connection, actor, orderId, recordId, kind, body));
        });
    }

    Result updateOrderStatus(String token, long orderId, ObjectNode body,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            actions.order(connection, actor, orderId);
            ObjectNode intent = body.deepCopy().put("local_order_id", orderId);
            return command(connection, actor, commandKey, "order.status", intent,
                    () -> actions.status(connection, actor, orderId, body));
        });
    }

    /**
     * Always ends in 409 after the order check, pointing callers to the audited delete workflow.
     */
    ObjectNode legacyOrderDelete(String token, long orderId) throws Exception {
        return transaction(connection -> {
            actions.order(connection, auth.require(connection, token, Set.of("BUSINESS")), orderId);
            throw new ApiFailure(409, "Use the audited Delete order workflow.");
        });
    }

    ObjectNode returnRecord(String token, long returnId) throws Exception {
        return transaction(connection -> returns.detail(connection,
                auth.require(connection, token, Set.of("BUSINESS")), returnId, null));
    }

    Result createReturn(String token, long orderId, ObjectNode body, String commandKey)
            throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor); requirePos();
            ObjectNode intent = body.deepCopy().put("local_order_id", orderId);

            return command(connection, actor, commandKey, "return.create", intent,
                    () -> returns.create(connection, actor, orderId, body));
        });
    }

    Result decideReturn(String token, long orderId, long returnId, ObjectNode body,
            boolean delete, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            ObjectNode intent = body.deepCopy().put("local_order_id", orderId)
                    .put("local_return_id", returnId);

            // The delete flag selects between two command kinds, so a key used for a decision
            // cannot replay as a deletion.
            return command(connection, actor, commandKey, delete ? "return.delete" : "return.decide",
                    intent, () -> returns.decide(connection, actor, orderId, returnId, body, delete));
        });
    }

    ObjectNode orders(String token, Map<String, String> values, boolean parked,
            boolean amendable) throws Exception {
        // Query parameters are parsed before the transaction opens, so malformed filters fail
        // without starting one.
        OrderReads.Query query = OrderReads.Query.parse(values, clock, parked, amendable);
        return transaction(connection -> {
            ObjectNode result = OrderReads.page(connection,
                    auth.require(connection, token, Set.of("BUSINESS")), query, parked, amendable);
            for (JsonNode order : result.path("content"))
                returns.enrich(connection, (ObjectNode) order);
            return result;
        });
    }

    ObjectNode salesSummary(String token, String kind) throws Exception {
        return transaction(connection -> OrderReads.summary(connection,
                auth.require(connection, token, Set.of("BUSINESS")), kind, clock));
    }

    ObjectNode staffChoices(String token) throws Exception {
        return transaction(connection -> OrderReads.staff(connection,
                auth.require(connection, token, Set.of("BUSINESS"))));
    }

    ObjectNode diningSetup(String token, boolean area, Long id,
            Map<String, String> values) throws Exception {
        return transaction(connection -> {
            requireOrdering(auth.require(connection, token, Set.of("BUSINESS")));
            return id == null ? dining.list(connection, area, values)
                    : DiningSetup.detail(connection, area, id, false);
        });
    }

    Result saveDiningSetup(String token, boolean area, ObjectNode body,
            boolean update, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireManagement(actor);
            // The kind is built from the flags, for example "dining.area.update" or
            // "dining.table.create".
            return command(connection, actor, commandKey,
                    "dining." + (area ? "area" : "table") + (update ? ".update" : ".create"),
                    body, () -> dining.save(connection, actor, area, body, update));
        });
    }

    Result deleteDiningSetup(String token, boolean area, long id, String commandKey)
            throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireManagement(actor);
            return command(connection, actor, commandKey,
                    "dining." + (area ? "area" : "table") + ".delete",
                    JSON.createObjectNode().put("id", id),
                    () -> dining.delete(connection, actor, area, id));
        });
    }

    ObjectNode diningSessions(String token, Long id, Map<String, String> values,
            boolean active) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireOrdering(actor);
            if (id == null) return DiningReads.list(connection, actor, values, clock, active);
            // includeItems defaults to "true" and must be exactly "true" or "false". "TRUE" is
            // rejected here, even though Boolean.parseBoolean would accept it.
            String includeItems = values.getOrDefault("includeItems", "true");
            if (!Set.of("true", "false").contains(includeItems))
                throw new ApiFailure(400, "Choose a valid includeItems value.");
            return DiningReads.detail(connection, actor, id,
                    Boolean.parseBoolean(includeItems), returns);
        });
    }

    ObjectNode diningCapabilities(String token) throws Exception {
        return transaction(connection -> {
            requireOrdering(auth.require(connection, token, Set.of("BUSINESS")));
            return JSON.createObjectNode().put("version", 1)
                    .put("idempotent_start_close", true)
                    .put("serialized_rounds_settlement", true);
        });
    }

    ObjectNode diningServers(String token, Map<String, String> values) throws Exception {
        return transaction(connection -> {
            requireOrdering(auth.require(connection, token, Set.of("BUSINESS")));
            return diningCommands.servers(connection, values);
        });
    }

    Result startDining(String token, ObjectNode body, String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireOrdering(actor); requirePos();
            // The currency check reads the profile loaded at construction and runs before
            // command(), so replays are also refused when the store is not in NGN.
            if (!"NGN".equals(profile.path("currency_code").asText()))
                throw new ApiFailure(400, "Dining requires NGN.");
            return command(connection, actor, commandKey, "dining.session.start", body,
                    () -> diningCommands.start(connection, actor, body));
        });
    }

    Result closeDining(String token, long sessionId, JsonNode payments,
            String commandKey) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor); requirePos();
            diningCommands.access(connection, actor, sessionId);
            // A JSON null payments value becomes an empty array, so null and [] give the same
            // fingerprint. The register check inside the operation runs only on first execution.
            JsonNode paymentList = payments.isNull()
                    ? JSON.createArrayNode() : payments;
            ObjectNode intent = JSON.createObjectNode().put("session_id", sessionId);
            intent.set("payments", paymentList);
            return command(connection, actor, commandKey, "dining.session.close",
                    intent, () -> {
                        ObjectNode register = activeRegister(connection, actor.id());
                        if (register == null)
                            throw new ApiFailure(409,
                                    "Open your register before settling this Dining session.");
                        requireCurrentRegister(register);
                        return diningCommands.close(connection, actor, sessionId,
                                paymentList);
                    });
        });
    }

    ObjectNode printers(String token, boolean includeDisabled) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            return printers.list(connection, includeDisabled);
        });
    }

    ObjectNode savePrinter(String token, Long id, ObjectNode body) throws Exception {
        return transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireRetail(actor);
            return printers.save(connection, actor, id, body);
        });
    }

    @FunctionalInterface private interface Command { ObjectNode run() throws Exception; }

    /**
     * Provides idempotency. A key must be 1 to 128 characters of letters, digits, '.', '_', ':' or
     * '-'. A known key replays its stored result only when actor, store, kind and fingerprint all
     * match; otherwise it gets 409. A new key runs the operation and stores its receipt on the
     * same connection.
     */
    private Result command(Connection connection, LocalAuth.Actor actor, String key, String kind,
            JsonNode intent, Command operation) throws Exception {
        if (key == null || !key.matches("[A-Za-z0-9._:-]{1,128}"))
            throw new ApiFailure(400, "A valid command key is required.");
        // The fingerprint hashes the canonical form of the intent, so {"b":1,"a":2} and
        // {"a":2,"b":1} produce the same fingerprint and replay each other.
        String fingerprint = LocalAuth.hash(canonical(intent).toString());
        try (PreparedStatement query = Sql.query(connection,
                "SELECT * FROM business.command_receipts WHERE command_key=?", key);
                ResultSet row = query.executeQuery()) {
            if (row.next()) {
                if (actor.id() != row.getLong("actor_id") || storeId != row.getLong("store_id")
                        || !kind.equals(row.getString("command_kind"))
                        || !fingerprint.equals(row.getString("fingerprint")))
                    throw new ApiFailure(409, "This command key belongs to a different request.");
                return new Result((ObjectNode) JSON.readTree(row.getString("result")), true);
            }
        }
        ObjectNode result = operation.run();
        Sql.execute(connection, "INSERT INTO business.command_receipts(command_key,actor_id,"
                + "store_id,command_kind,fingerprint,result,committed_at) VALUES(?,?,?,?,?,?,?)",
                key, actor.id(), storeId, kind, fingerprint, result.toString(), clock.millis());
        // The result is re-parsed from its serialized text, so the first call returns the same
        // content a replay later reads from the stored receipt.
        return new Result((ObjectNode) JSON.readTree(result.toString()), false);
    }

    /**
     * Rebuilds objects with their keys in sorted order at every depth. Arrays keep their element
     * order, and scalars are returned unchanged.
     */
    private static JsonNode canonical(JsonNode value) {
        if (value.isObject()) {
            ObjectNode result = JSON.createObjectNode(); TreeSet<String> names = new TreeSet<>();
            value.fieldNames().forEachRemaining(names::add);
            names.forEach(name -> result.set(name, canonical(value.get(name)))); return result;
        }
        if (value.isArray()) {
            ArrayNode result = JSON.createArrayNode(); value.forEach(item -> result.add(canonical(item)));
            return result;
        }
        return value;
    }

    /**
     * Writes one outbox row per change, with a random event id, this store's id, the aggregate's
     * kind, id, origin and revision, and the serialized aggregate as the payload.
     */
    private void event(Connection connection, LocalAuth.Actor actor, String kind, long id,
            UUID origin, long revision, JsonNode aggregate) throws Exception {
        Sql.execute(connection, "INSERT INTO business.outbox(event_id,actor_id,store_id,"
                + "aggregate_kind,aggregate_id,aggregate_origin,revision,payload,committed_at) "
                + "VALUES(?,?,?,?,?,?,?,?,?)", UUID.randomUUID(), actor.id(), storeId, kind,
                id, origin, revision, aggregate.toString(), clock.millis());
    }

    void requireStore(long requested) throws ApiFailure {
        if (requested != storeId)
            throw new ApiFailure(403, "This store is outside the local host's authority.");
    }

    ObjectNode backupStatus(String token, String language, boolean restoreAvailable)
            throws Exception {
        // Authentication runs in its own short transaction, and the backup runtime is called after
        // it has finished. The backup methods below follow the same pattern.
        LocalAuth.Actor actor = transaction(connection -> auth.require(connection, token, Set.of("BUSINESS")));
        if (backups == null)
            return JSON.createObjectNode().put("service_available", false)
                    .put("restore_available", restoreAvailable)
                    .put("can_manage", management(actor))
                    .put("protection_state", "UNAVAILABLE")
                    .put("error_code", "BACKUP_NOT_AVAILABLE_IN_FIXTURE");
        backups.language(language);
        return backups.status(management(actor)).put("restore_available", restoreAvailable);
    }

    ObjectNode configureBackups(String token, String language, boolean enabled,
            String localTime, String zoneId) throws Exception {
        LocalAuth.Actor actor = transaction(connection -> auth.require(connection, token, Set.of("BUSINESS")));
        requireManagement(actor);
        // The schedule is validated before the null check, so invalid settings get 400 even on a
        // host without backups.
        try { BackupContract.validateSchedule(localTime, zoneId); }
        catch (IllegalArgumentException invalid) {
            throw new ApiFailure(400, "Review the automatic backup settings.");
        }
        if (backups == null) throw new ApiFailure(503, "Cloud backup is not available on this host.");
        backups.language(language);
        return backups.configure(enabled, localTime, zoneId);
    }

    ObjectNode runBackup(String token, String language) throws Exception {
        LocalAuth.Actor actor = transaction(connection -> auth.require(connection, token, Set.of("BUSINESS")));
        requireManagement(actor);
        if (backups == null) throw new ApiFailure(503, "Cloud backup is not available on this host.");
        backups.language(language);
        return backups.run();
    }

    ObjectNode backupHistory(String token, String language) throws Exception {
        LocalAuth.Actor actor = transaction(connection -> auth.require(connection, token, Set.of("BUSINESS")));
        requireManagement(actor);
        if (backups == null) throw new ApiFailure(503, "Cloud backup is not available on this host.");
        backups.language(language);
        return backups.history();
    }

    ObjectNode restoreBackup(String token, String language, UUID backupId, String storeName,
            FixedCloudOwnerProof proof, String ownerProofHeader) throws Exception {
        // Uses a random restore id and a null password. The last overload rejects a null password
        // with 403 after its owner and store-name checks.
        return restoreBackup(token, language, UUID.randomUUID(), backupId, storeName,
                proof, ownerProofHeader);
    }

    ObjectNode restoreBackup(String token, String language, UUID restoreId, UUID backupId,
            String storeName, FixedCloudOwnerProof proof, String ownerProofHeader)
            throws Exception {
        return restoreBackup(token, language, restoreId, backupId, storeName, proof,
                ownerProofHeader, null);
    }

    /**
     * Steps run in order: the actor must be the local owner recorded in host_setup; the trimmed
     * store name must match exactly; the password must be 1 to 128 characters and accepted by
     * auth.login; the backup runtime and proof must be present; and the verified cloud owner must
     * match the actor's cloud account.
     */
    ObjectNode restoreBackup(String token, String language, UUID restoreId, UUID backupId,
            String storeName, FixedCloudOwnerProof proof, String ownerProofHeader,
            char[] localOwnerPassword) throws Exception {
        try {
            RestoreAuthority localOwner = transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireManagement(actor);
            try (PreparedStatement owner = Sql.query(connection,
                    "SELECT owner_local_id FROM business.host_setup WHERE id=1");
                    ResultSet result = owner.executeQuery()) {
                if (!result.next() || result.getLong(1) != actor.id())
                    throw new ApiFailure(403,
                            "Sign in with this computer's original local owner before restoring data.");
            }
            return new RestoreAuthority(actor,
                    settings.profile(connection).path("name").asText("").trim());
        });
        String expected = localOwner.storeName();
        if (expected.isEmpty() || storeName == null || !expected.equals(storeName.trim()))
            throw new ApiFailure(400,
                    "Enter the store name exactly to confirm local data replacement.");
        if (localOwnerPassword == null || localOwnerPassword.length == 0
                || localOwnerPassword.length > 128)
            throw new ApiFailure(403,
                    "Confirm the original local owner password before restoring data.");
        // The return value is not used; only an exception from login stops the restore.
        auth.login(localOwner.actor().email(), localOwnerPassword);
        if (backups == null) throw new ApiFailure(503, "Cloud restore is not available on this host.");
        if (proof == null)
            throw new ApiFailure(403,
                    "Start restore on the computer that hosts this Standalone store.");
        FixedCloudOwnerProof.VerifiedOwner owner =
                proof.verifyFresh(ownerProofHeader, storeId);
        // The store token is taken only to be overwritten with zeros in the finally block, whether
        // or not the account check passes.
        char[] ignoredToken = owner.takeStoreToken();
        try {
            // A local owner with no linked cloud account is refused, the same as one linked to a
            // different cloud owner.
            if (localOwner.actor().cloudAccountId() == null
                    || localOwner.actor().cloudAccountId() != owner.ownerId())
                throw new ApiFailure(403,
                        "The Cloud owner and original local owner must be the same account.");
        } finally {
            Arrays.fill(ignoredToken, '\0');
        }
        backups.language(language);
        return backups.restore(restoreId, backupId).put("restore_available", true);
        } finally {
            // The password array is zeroed on every exit, including when any earlier check throws.
            if (localOwnerPassword != null) Arrays.fill(localOwnerPassword, '\0');
        }
    }

    ObjectNode reviewBackup(String token, String language) throws Exception {
        LocalAuth.Actor actor = transaction(connection -> auth.require(connection, token, Set.of("BUSINESS")));
        requireManagement(actor);
        if (backups == null) throw new ApiFailure(503, "Cloud backup is not available on this host.");
        backups.language(language);
        return backups.reviewBackup();
    }

    /**
     * Applies the same owner and store-name checks as a restore, but needs no password or cloud
     * proof before acknowledging through the runtime.
     */
    ObjectNode reviewRestore(String token, String language, String storeName) throws Exception {
        String expected = transaction(connection -> {
            LocalAuth.Actor actor = auth.require(connection, token, Set.of("BUSINESS"));
            requireManagement(actor);
            try (PreparedStatement owner = Sql.query(connection,
                    "SELECT owner_local_id FROM business.host_setup WHERE id=1");
                    ResultSet result = owner.executeQuery()) {
                if (!result.next() || result.getLong(1) != actor.id())
                    throw new ApiFailure(403,
                            "Sign in with this computer's original local owner before reviewing a restore.");
            }
            return settings.profile(connection).path("name").asText("").trim();
        });
        if (expected.isEmpty() || storeName == null || !expected.equals(storeName.trim()))
            throw new ApiFailure(400,
                    "Enter the store name exactly to confirm the current local data.");
        if (backups == null) throw new ApiFailure(503, "Cloud restore is not available on this host.");
        backups.language(language);
        return backups.acknowledgeRestore();
    }

    private static boolean management(LocalAuth.Actor actor) {
        // The management roles are super_admin, admin and manager; requireRetail adds associate to
        // these.
        return Set.of("super_admin", "admin", "manager").contains(actor.role());
    }
    private static void requireManagement(LocalAuth.Actor actor) throws ApiFailure {
        if (!management(actor)) throw new ApiFailure(403, "Your current role does not allow this action.");
    }
    private static void requireRetail(LocalAuth.Actor actor) throws ApiFailure {
        if (!Set.of("super_admin", "admin", "manager", "associate").contains(actor.role()))
            throw new ApiFailure(403, "Your current role does not allow this retail action.");
    }
    /**
     * Ordering also allows server, whose sessions, orders and registers are read as their own.
     */
    private static void requireOrdering(LocalAuth.Actor actor) throws ApiFailure {
        if (!"server".equals(actor.role())) requireRetail(actor);
    }
    /**
     * The last pos channel in the profile decides. It must be ACTIVE with activation granted,
     * module_pos must be active, and the store status must be ACTIVE or NEW.
     */
    private void requirePos() throws ApiFailure {
        boolean enabled = false;
        for (JsonNode channel : profile.path("channels"))
            if ("pos".equals(channel.path("type").asText()))
                enabled = "ACTIVE".equals(channel.path("status").asText())
                        && "granted".equals(channel.path("activation").asText());
        if (!enabled || !"active".equals(profile.path("module_pos").asText())
                || !Set.of("ACTIVE", "NEW").contains(profile.path("status").asText()))
            throw new ApiFailure(403, "POS is not enabled for this store.");
    }

    /**
     * The daily rule applies only when a pos channel has both enforce_register and daily_register
     * set. Dates are compared in UTC, so a register opened at 23:30 UTC yesterday blocks sales
     * today.
     */
    private void requireCurrentRegister(ObjectNode register) throws ApiFailure {
        boolean daily = false;
        for (JsonNode channel : profile.path("channels")) {
            if ("pos".equals(channel.path("type").asText()))
                daily = channel.path("enforce_register").asBoolean()
                        && channel.path("daily_register").asBoolean();
        }
        if (daily && Instant.ofEpochMilli(register.path("opening_date").asLong())
                .atOffset(ZoneOffset.UTC).toLocalDate()
                .isBefore(clock.instant().atOffset(ZoneOffset.UTC).toLocalDate()))
            throw new ApiFailure(409, "Close the previous daily register before selling today.");
    }

    /**
     * Accepts only integral JSON numbers that fit in a long and are zero or greater. A text "3" or
     * a floating 3.0 gives 400.
     */
    static long positiveOrZero(JsonNode value) throws ApiFailure {
        if (!value.isIntegralNumber() || !value.canConvertToLong() || value.asLong() < 0)
            throw new ApiFailure(400, "Review the numeric identifiers and quantities.");
        return value.asLong();
    }
    private static long stockQuantity(JsonNode value) throws ApiFailure {
        long quantity = positiveOrZero(value);
        if (quantity > Integer.MAX_VALUE)
            throw new ApiFailure(400, "The stock quantity exceeds the supported range.");
        return quantity;
    }
    /**
     * Missing or null reads as zero. The value is stripped of trailing zeros before the checks, so
     * 1E+3 has scale -3, counts as 0 decimals and passes, while 0.0000000000001 has 13 decimals
     * and is rejected.
     */
    static BigDecimal amount(JsonNode value) throws ApiFailure {
        if (value.isMissingNode() || value.isNull()) return BigDecimal.ZERO;
        if (!value.isNumber())
            throw new ApiFailure(400, "Review the monetary amounts.");
        BigDecimal result = value.decimalValue().stripTrailingZeros();
        if (result.signum() < 0 || result.precision() > 18 || Math.max(0, result.scale()) > 12
                || result.compareTo(new BigDecimal("999999999999999999")) > 0)
            throw new ApiFailure(400, "Review the monetary amounts.");
        return result;
    }
    /**
     * Missing or null yields an empty string. A non-textual value gives 400, and the length limit
     * applies after trimming.
     */
    private static String text(JsonNode body, String field, int maximum, boolean required)
            throws ApiFailure {
        JsonNode value = body.path(field);
        if(!value.isMissingNode()&&!value.isNull()&&!value.isTextual())throw new ApiFailure(400,"Review the text fields.");
        String result = value.asText("").trim();
        if (result.length() > maximum || (required && result.isEmpty()))
            throw new ApiFailure(400, "Review the text fields.");
        return result;
    }

    /**
     * Closes the media library and then clears auth state; neither step depends on the other's
     * outcome.
     */
    @Override public void close() { media.close(); auth.clear(); }
}
