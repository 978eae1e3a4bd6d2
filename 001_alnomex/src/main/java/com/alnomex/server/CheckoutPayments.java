/*
 * Handles the payment side of a Retail checkout: vetting the customer, summarising their orders
 * and credit qualification, saving credit settings, checking a payment option against the POS
 * channel and credit limit, then validating and storing collected payment rows. Credit settings
 * are JSON documents in a qualification table; each save bumps a revision and writes an event
 * through the shared events writer. validate builds the payment rows that record later stamps with
 * order, staff and store data and inserts. Store currency, timezone, name fields and channels all
 * come from the shared profile node.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class CheckoutPayments {
    /**
     * Floats are read as BigDecimal so amounts parsed from stored documents keep their exact
     * decimal digits instead of passing through double.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * Orders whose status is outside this set are ignored by totals, both for counts and for
     * outstanding balances.
     */
    private static final Set<String> ACTIVE_ORDERS = Set.of("NEW", "CONFIRMED", "PROCESSING", "SHIPPED",
            "PACKAGED", "DELIVERED", "CANCELLED");
    /**
     * Mode labels must match exactly; validate treats Cash and Others as needing no receiving
     * account and every other mode as needing one.
     */
    private static final Set<String> MODES = Set.of("Cash", "ATM Card (POS Machine)", "Bank Transfer", "USSD",
            "Cheque", "Mobile Money", "Others");
    /**
     * saveCredit rejects the whole request with 400 if the input carries any key outside this set.
     */
    private static final Set<String> CREDIT_FIELDS = Set.of("customer_id", "customer_email", "customer_phone",
            "max_credit", "credit_period", "active", "store_reminder", "customer_reminder",
            "expected_revision");
    private final Clock clock; private final ObjectNode profile; private final CustomerDirectory customers;
    private final CustomerDirectory.Events events; private final ReceivingAccounts receiving;

    CheckoutPayments(Clock clock, ObjectNode profile, CustomerDirectory customers,
            ReceivingAccounts receiving, CustomerDirectory.Events events) {
        this.clock = clock; this.profile = profile; this.customers = customers;
        this.receiving = receiving; this.events = events;
    }

    private static ObjectNode object() { return JSON.createObjectNode(); }
    private static BigDecimal decimal(JsonNode value) throws ApiFailure {
        return OperationalStore.amount(value);
    }

    /**
     * Adds an exact "active" status check to resolvedCustomer, so inactive customers get 409;
     * namedCustomer relies on this too, so credit settings also need an active customer.
     */
    ObjectNode customer(Connection c, JsonNode id) throws Exception {
        ObjectNode value = resolvedCustomer(c, id);
        if (!"active".equals(value.path("status").asText()))
            throw new ApiFailure(409, "This customer is not active. Refresh the customer before checkout.");
        return value;
    }

    /**
     * Guests always pass; a non-guest is refused with 403 when flagged as a system identity or
     * when its lower-cased email contains the service-identity marker. The id must be positive as
     * checked by DiscountCatalog.positive.
     */
    private ObjectNode resolvedCustomer(Connection c, JsonNode id) throws Exception {
        ObjectNode value = customers.detail(c, DiscountCatalog.positive(id));
        if (!value.path("is_guest").asBoolean() && (value.path("is_system").asBoolean() || value.path("email")
                .asText().toLowerCase(Locale.ROOT).contains(".store@alnomex")))
            throw new ApiFailure(403, "Service identities cannot be used for Retail customer checkout.");
        return value;
    }

    /**
     * Guest customers get 412, because credit settings are kept only for named customers.
     */
    private ObjectNode namedCustomer(Connection c, long id) throws Exception {
        ObjectNode value = customer(c, JSON.getNodeFactory().numberNode(id));
        if (value.path("is_guest").asBoolean())
            throw new ApiFailure(412, "Choose a named customer for credit settings.");
        return value;
    }

    /**
     * Returns null when the customer has no record; otherwise the stored document with the row's
     * id, origin_id and revision columns written over it, so the column values win over same-named
     * keys inside the document.
     */
    private ObjectNode qualification(Connection c, long id) throws Exception {
        try (PreparedStatement q = Sql.query(c,
                "SELECT * FROM business.customer_credit_qualifications WHERE customer_id=?", id);
                ResultSet rows = q.executeQuery()) {
            if (!rows.next()) return null;
            return ((ObjectNode) JSON.readTree(rows.getString("document"))).put("id", rows.getLong("id"))
                    .put("origin_id", Sql.uuid(rows,"origin_id").toString())
                    .put("revision", rows.getLong("revision"));
        }
    }

    /**
     * Runs the service-identity check first but not the active-status check, so inactive named
     * customers still get stats; serviceStats skips both checks.
     */
    ObjectNode stats(Connection c, long id) throws Exception {
        resolvedCustomer(c, JSON.getNodeFactory().numberNode(id)); return serviceStats(c, id);
    }

    ObjectNode serviceStats(Connection c, long id) throws Exception {
        String currency = profile.path("currency_code").asText();
        ObjectNode result = totals(c, id, currency);
        // For a non-USD store a second, USD-only set of totals is added with a _usd suffix, e.g.
        // order_count_usd; for a USD store it would repeat the first set, so it is skipped.
        if (!"USD".equals(currency)) totals(c, id, "USD").fields().forEachRemaining(entry ->
                result.set(entry.getKey() + "_usd", entry.getValue()));
        ObjectNode credit = qualification(c, id);
        // With no record, allow_credit is true with a zero limit and period; with a record,
        // allow_credit follows its active flag, which defaults to false when absent.
        result.put("has_credit_record", credit != null).put("allow_credit",
                credit == null || credit.path("active").asBoolean(false))
                .put("max_credit", credit == null ? BigDecimal.ZERO : decimal(credit.path("max_credit")))
                .put("credit_period", credit == null ? 0 : credit.path("credit_period").asInt())
                .put("store_reminder", credit != null && credit.path("store_reminder").asBoolean())
                .put("customer_reminder", credit != null && credit.path("customer_reminder").asBoolean());
        if (credit != null) result.put("credit_revision", credit.path("revision").asLong());
        return result;
    }

    /**
     * Reads every order document in id order and filters in memory by customer, currency and
     * status.
     */
    private ObjectNode totals(Connection c, long customer, String currency) throws Exception {
        long count = 0; BigDecimal total = BigDecimal.ZERO, outstanding = BigDecimal.ZERO;
        try (PreparedStatement q = Sql.query(c, "SELECT document FROM business.orders ORDER BY id");
                ResultSet rows = q.executeQuery()) {
            while (rows.next()) {
                JsonNode order = JSON.readTree(rows.getString(1));
                // The customer id comes from customer_id or else from the nested customer.id; if
                // both are missing it becomes 0, which never equals a positive id.
                long id = order.hasNonNull("customer_id")? order.path("customer_id").asLong()
                        : order.path("customer").path("id").asLong();
                if (id != customer || !currency.equals(order.path("currency_code").asText()) ||
                        !ACTIVE_ORDERS.contains(order.path("status").asText())) continue;
                // incrementExact throws rather than wrapping on overflow. Outstanding uses balance
                // when present, otherwise total minus total_paid: total 500 and total_paid 200
                // adds 300.
                count = Math.incrementExact(count); total = total.add(decimal(order.path("total")));
                outstanding = outstanding.add(order.hasNonNull("balance")
                        ? decimal(order.path("balance"))
                        : decimal(order.path("total")).subtract(decimal(order.path("total_paid"))));
            }
        }
        return object().put("order_count", count).put("order_total", total).put("outstanding", outstanding);
    }

    ObjectNode saveCredit(Connection c, LocalAuth.Actor actor, ObjectNode input) throws Exception {
        CustomerDirectory.requireAccess(actor);
        Iterator<String> names = input.fieldNames();
        while (names.hasNext()) if (!CREDIT_FIELDS.contains(names.next()))
            throw new ApiFailure(400, "Review the credit fields.");
        long customerId = DiscountCatalog.positive(input.path("customer_id"));
        ObjectNode customer = namedCustomer(c, customerId);
        // Contacts are taken from the current customer record, not from the input, and are what
        // the saved document stores.
        String email = DiscountCatalog.text(customer,"email",190,false);
        String phone = DiscountCatalog.text(customer,"phone",64,false);
        if (customer.path("email").asText().isBlank() && customer.path("phone").asText().isBlank())
            throw new ApiFailure(412, "Save a customer email or phone before setting credit.");
        // Contact values sent by the client act as a staleness check: if one is present and
        // differs from the current record, the save fails with 409.
        for (String contact: List.of("email","phone")) if (input.hasNonNull("customer_"+contact) &&
                !Objects.equals(DiscountCatalog.text(input,"customer_"+contact,contact.equals("email")?190:64,false),
                contact.equals("email")?email:phone)) throw new ApiFailure(409,"The customer contacts changed. Reopen credit settings.");
        BigDecimal limit = decimal(input.path("max_credit"));
        // max_credit must be a JSON number, credit_period an int of at least 0 and active a real
        // boolean, so text such as "true" or "30" is refused.
        if (!input.path("max_credit").isNumber() || !input.path("credit_period").isIntegralNumber() ||
                !input.path("credit_period").canConvertToInt() ||
                input.path("credit_period").asInt() < 0 || !input.path("active").isBoolean())
            throw new ApiFailure(412,"Review the explicit credit status, limit and period.");
        boolean active = input.path("active").asBoolean();
        int days = input.path("credit_period").asInt();
        // Inactive records may keep a zero limit and zero days; active ones need, for example, a
        // limit of 50000 and at least 1 day.
        if (active && (limit.signum() <= 0 || days < 1)) throw new ApiFailure(412,
                "Active credit requires a positive limit and at least one day.");
        for (String field: List.of("store_reminder","customer_reminder")) if (input.hasNonNull(field) && !input.path(field).isBoolean())
            throw new ApiFailure(400,"Review the reminder settings.");
        ObjectNode previous = qualification(c, customerId);
        // expected_revision is an optional optimistic check: when sent it must equal the stored
        // revision, and sending it when no record exists is also a conflict.
        if (input.hasNonNull("expected_revision") &&
                (previous == null || DiscountCatalog.positive(input.path("expected_revision"))
                        != previous.path("revision").asLong()))
            throw new ApiFailure(409,"Credit settings changed. Review the latest record.");
        // origin_id and created_at stay fixed across revisions; revision starts at 1 and goes up
        // by one on each save.
        UUID origin = previous==null ? UUID.randomUUID() : UUID.fromString(previous.path("origin_id").asText());
        long revision = previous==null ? 1 : Math.incrementExact(previous.path("revision").asLong());
        ObjectNode value = object().put("customer_id", customerId).put("max_credit", limit)
                .put("credit_period", days).put("active", active)
                .put("created_at", previous==null ? clock.millis() : previous.path("created_at").asLong())
                .put("updated_at", clock.millis());
        value.put("customer_email",email).put("customer_phone",phone);
        // An omitted reminder is stored as an explicit null, so leaving it out clears any earlier
        // value.
        for (String reminder: List.of("store_reminder","customer_reminder"))
            value.set(reminder, input.hasNonNull(reminder)?input.path(reminder):JSON.nullNode());
        // A new record is inserted first to obtain its id, because the stored document carries its
        // own id; the update below then writes the full document and revision for both new and
        // existing rows.
        long id = previous==null ? Sql.insert(c,
                "INSERT INTO business.customer_credit_qualifications(origin_id,customer_id,document) VALUES(?,?,?)",
                origin, customerId, value.toString()) : previous.path("id").asLong();
        value.put("id", id).put("origin_id", origin.toString()).put("revision", revision);
        Sql.execute(c,"UPDATE business.customer_credit_qualifications SET revision=?,document=? WHERE id=?",revision,value.toString(),id);
        // The event uses the same connection, id, origin and revision as the saved row.
        events.write(c, actor, "customer_credit", id, origin, revision, value);
        return value;
    }

    /**
     * Accepts only the four options; guests may use only instant, and any non-instant option needs
     * the POS channel to allow pay-on-delivery.
     */
    void terms(Connection c, ObjectNode customer, String option, BigDecimal due) throws Exception {
        if (!Set.of("instant","part_instant","pod","credit").contains(option))
            throw new ApiFailure(400, "Choose a supported Retail payment option.");
        if (customer.path("is_guest").asBoolean() && !option.equals("instant"))
            throw new ApiFailure(400, "Guest sales must be fully paid.");
        JsonNode channel = JSON.nullNode();
        // The last channel of type pos wins; with none, channel stays a null node, so every
        // non-instant option is refused with 403.
        for (JsonNode candidate : profile.path("channels")) if (candidate.path("type").asText().equals("pos"))
            channel = candidate;
        if (!option.equals("instant") && !channel.path("allows_pod").asBoolean())
            throw new ApiFailure(403, "This POS channel requires full payment.");
        if (option.equals("credit")) {
            if (!channel.path("allows_credit_purchase").asBoolean())
                throw new ApiFailure(403, "Credit purchase is not enabled for this POS channel.");
            ObjectNode credit = qualification(c, customer.path("id").asLong());
            // Without a qualification record, credit purchase is not capped here.
            if (credit != null) {
                if (!credit.path("active").asBoolean())
                    throw new ApiFailure(412, "Credit purchase is disabled for this customer.");
                // The limit counts this sale plus outstanding in store currency: due 30 with
                // outstanding 80 against max_credit 100 gives 110, which is refused.
                BigDecimal outstanding = decimal(totals(c, customer.path("id").asLong(),
                        profile.path("currency_code").asText()).path("outstanding"));
                if (credit.hasNonNull("max_credit") && due.add(outstanding)
                        .compareTo(decimal(credit.path("max_credit"))) > 0)
                    throw new ApiFailure(409, "This sale exceeds the customer's available credit.");
            }
        }
    }
    ObjectNode receivingAccount(Connection c, long id) throws Exception { return receiving.account(c,id); }

    ArrayNode validate(Connection c, JsonNode input, String option, BigDecimal due) throws Exception {
        boolean deferred = Set.of("pod","credit").contains(option);
        // A missing or null payment list counts as empty, which is what the pod and credit options
        // require.
        if (input.isMissingNode() || input.isNull()) input = JSON.createArrayNode();
        if (!input.isArray()) throw new ApiFailure(400, "Review the payment entries.");
        if (input.size() > 100 || (deferred && input.size()>0))
            throw new ApiFailure(400, "Deferred sales cannot contain collected payments.");
        ArrayNode result = JSON.createArrayNode(); BigDecimal paid = BigDecimal.ZERO;
        // The store zone decides what counts as a future date and sets the start-of-day instant
        // stored as payment_date.
        ZoneId zone = ZoneId.of(profile.path("timezone").asText("Africa/Lagos"));
        for (JsonNode row : input) {
            if (!row.isObject() || !MODES.contains(row.path("mode").asText())) throw new ApiFailure(400, "Choose a supported payment method.");
            BigDecimal amount = decimal(row.path("amount"));
            // Each amount must be a JSON number above zero with at most two decimals (10.005 is
            // refused), and every row must carry confirmed set to true.
            if (!row.path("amount").isNumber() || amount.signum() <= 0 || amount.scale() > 2 || !row.path("confirmed").isBoolean() || !row.path("confirmed").asBoolean())
                throw new ApiFailure(400, "Review the confirmed payment amounts."); LocalDate date;
            try { date = LocalDate.parse(row.path("payment_date").asText()); }
            catch (DateTimeException invalid) { throw new ApiFailure(400, "Review the payment date."); }
            if (date.isAfter(LocalDate.now(clock.withZone(zone))))
                throw new ApiFailure(400, "Review the payment date.");
            ObjectNode payment = object().put("payment_mode", row.path("mode").asText()).put("amount", amount)
                    .put("payment_date", date.atStartOfDay(zone).toInstant().toEpochMilli())
                    .put("confirmed", true).put("status", "SUCCESS").put("entry_type", "SALE")
                    .put("customer_reference", DiscountCatalog.text(row, "customer_reference", 200, false));
            if (Set.of("Cash", "Others").contains(row.path("mode").asText())) {
                if (row.hasNonNull("bank_id")) throw new ApiFailure(400,
                        "This payment method does not use a receiving bank account.");
            } else {
                // Bank modes need a positive bank_id whose receiving account is in the sale
                // currency and has an account number and name.
                ObjectNode bank = receiving.account(c, DiscountCatalog.positive(row.path("bank_id")));
                if (!profile.path("currency_code").asText().equals(bank.path("currency_code").asText()))
                    throw new ApiFailure(409, "The receiving account currency does not match the sale.");
                String name = bank.path("bank").path("bank_name").asText();
                if (bank.path("account_no").asText().isBlank() || bank.path("account_name").asText().isBlank())
                    throw new ApiFailure(409,"The receiving account needs review.");
                // The label is "bank name (account no)", or "account name/account no" when the
                // bank name is blank.
                String label = name.isBlank() ? bank.path("account_name").asText()+"/"+bank.path("account_no").asText()
                        : name+" ("+bank.path("account_no").asText()+")";
                if (label.length() > 255) throw new ApiFailure(400,
                        "The receiving account's payment label exceeds 255 characters. Review its bank name and account number.");
                payment.put("bank_id", bank.path("id").asLong()).put("bank_account_str", label);
                // A deep copy keeps the stored snapshot independent of later changes to the
                // fetched account node.
                payment.set("bank_snapshot", bank.deepCopy());
            }
            result.add(payment); paid = paid.add(amount);
        }
        // Instant must match due exactly: due 100 with rows of 60 and 40 passes, but 99.99 fails.
        // Part payment must fall strictly between zero and due, so 60 of 100 passes and 100 fails.
        if (option.equals("instant") && (result.isEmpty() || paid.compareTo(due) != 0)) throw new ApiFailure(400, "Apply the full payment amount before completing the sale.");
        if (option.equals("part_instant") && (paid.signum() <= 0 || paid.compareTo(due) >= 0))
            throw new ApiFailure(400, "Part payment must be above zero and below the sale total.");
        return result;
    }

    void record(Connection c, LocalAuth.Actor actor, long order, long register, ObjectNode customer,
            ArrayNode payments) throws Exception {
        // Rows are changed in place, so after the call the caller's array holds the stored
        // documents with their ids and references.
        for (JsonNode row : payments) {
            ObjectNode payment = (ObjectNode) row; UUID origin = UUID.randomUUID();
            payment.put("order_id", order).put("customer_id", customer.path("id").asLong())
                    .put("staff_id", actor.id()).put("store_id", profile.path("id").asLong())
                    .put("currency_code", profile.path("currency_code").asText())
                    .put("currency_name", profile.path("currency_name").asText("Naira"))
                    .put("date_logged", clock.millis()).put("last_updated", clock.millis()).put("platform", "desktop");
            for (String contact: List.of("email", "phone")) payment.set("customer_"+contact,
                    customer.hasNonNull(contact) ? customer.path(contact) : JSON.nullNode());
            BigDecimal signed = payment.path("amount").decimalValue();
            // The amount column holds the absolute value, and entry_type falls back to SALE; the
            // row is inserted with an empty "{}" document to get the id that the LP- reference is
            // built from, then updated with the full document.
            long id = Sql.insert(c, "INSERT INTO business.manual_payments(origin_id,order_id,actor_id,register_id,amount,entry_type,return_record_id,document) VALUES(?,?,?,?,?,?,?,?)",
                    origin, order, actor.id(), register, signed.abs(), payment.path("entry_type").asText("SALE"),
                    payment.hasNonNull("return_record_id") ? Long.valueOf(payment.path("return_record_id").asLong()) : null, "{}");
            payment.put("id", id).put("origin_id", origin.toString()).put("revision", 1).put("reference", "LP-"+id);
            Sql.execute(c, "UPDATE business.manual_payments SET document=? WHERE id=?", payment.toString(), id);
            events.write(c, actor, "manual_payment", id, origin, 1L, payment);
        }
    }

}
