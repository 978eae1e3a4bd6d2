/*
 * Runs a dining table's session through its steps against the remote API: opening a session on a
 * table, adding unpaid rounds of items to it, and settling its balance with payments. Each write
 * first refreshes the session context and checks access, currency and service capabilities. It
 * then stores the request in the shared command journal before sending it, so an interrupted
 * request is sent again from its saved record rather than rebuilt. prepareRound/addRound and
 * bill/settle work in pairs: the first builds a snapshot for the user to review, and the second
 * fetches again and refuses to send if that snapshot no longer matches. send is the one place that
 * dispatches journal records, checks the reply and completes the record.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class DiningService {
    final AlnoMexApi api;
    final SessionAccess session;
    final CheckoutService checkout;
    /**
     * Taken from the checkout service in both constructors, so dining records are loaded and
     * completed through the same journal that checkout uses.
     */
    final CommandJournal journal;
    final String storeId;

    DiningService(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore local) throws IOException {
        this.api = api;
        this.session = session;
        this.storeId = store.id();
        checkout = new CheckoutService(api, session, store, local);
        journal = checkout.journal;
    }

    /**
     * Reuses an existing checkout service, sharing its journal and its service-staff identity
     * instead of building a second one from the local store.
     */
    DiningService(AlnoMexApi api, SessionAccess session, CloudStore store, CheckoutService checkout) {
        this.api = api;
        this.session = session;
        this.storeId = store.id();
        this.checkout = checkout;
        this.journal = checkout.journal;
    }

    /**
     * Both rules must hold: the access allows dining sessions, and the store's contract_type is
     * not "basic" unless the role is super_admin. For example, a basic store with a manager role
     * is refused, while the same store with super_admin passes; a missing contract_type reads as
     * empty text and passes.
     */
    static void checkAccess(SessionAccess.Context context) throws IOException {
        require(context.access().diningSessions(), "Your current access does not allow Dining sessions.");
        require(!"basic".equals(context.store().context().path("contract_type").asText())
                || "super_admin".equals(context.access().role()),
                "Team checkout requires a Pro store. Ask your admin to upgrade this store.");
    }

    private SessionAccess.Context context(boolean write) throws IOException, InterruptedException {
        return context(write, false);
    }

    /**
     * The session is refreshed on every call, so access changes take effect on the next action.
     * checkoutStart swaps the dining-sessions permission for the dining checkout permission. write
     * adds the NGN and capability checks, which costs one extra capabilities request.
     */
    private SessionAccess.Context context(boolean write, boolean checkoutStart)
            throws IOException, InterruptedException {
        SessionAccess.Context context = checkout.orderingContext(session.refresh(storeId));
        if (checkoutStart) {
            require(MerchantDiningAccess.checkout(context.access()),
                    "Your current access does not allow Dining checkout.");
            require(!"basic".equals(context.store().context().path("contract_type").asText())
                            || "super_admin".equals(context.access().role()),
                    "Team checkout requires a Pro store. Ask your admin to upgrade this store.");
        } else {
            checkAccess(context);
        }
        if (write) {
            require("NGN".equals(context.store().currency()), "Desktop Dining currently supports NGN stores.");
            require(capable(api.diningCapabilities(context.store())),
                    "Dining needs a AlnoMex.com service update before this action is available. "
                            + "You can still view tables and bills.");
        }
        return context;
    }

    /**
     * All three flags must be present. Missing fields read as 0 or false, so a server that reports
     * none of them counts as not capable.
     */
    static boolean capable(JsonNode capabilities) {
        return capabilities.path("version").asInt() >= 1
                && capabilities.path("idempotent_start_close").asBoolean(false)
                && capabilities.path("serialized_rounds_settlement").asBoolean(false);
    }

    record Overview(SessionAccess.Context context, JsonNode tables, JsonNode sessions, boolean writable) {}

    /**
     * Reads need only access, not capabilities; the writable flag lets the caller show tables
     * read-only instead of failing.
     */
    Overview overview() throws IOException, InterruptedException {
        SessionAccess.Context context = context(false);
        return new Overview(context, api.diningTables(context.store()), api.diningSessions(context.store()),
                capable(api.diningCapabilities(context.store())));
    }

    record Details(SessionAccess.Context context, JsonNode bill, boolean writable) {}

    Details details(String id) throws IOException, InterruptedException {
        SessionAccess.Context context = context(false);
        return new Details(context, api.diningSession(context.store(), id),
                capable(api.diningCapabilities(context.store())));
    }

    JsonNode detail(String id) throws IOException, InterruptedException {
        return api.diningSession(context(false).store(), id);
    }

    JsonNode servers() throws IOException, InterruptedException {
        return api.serviceStaff(context(false).store());
    }

    RecoveryRecord start(String tableId, String serverId, String customerId, String note)
            throws IOException, InterruptedException {
        SessionAccess.Context context = context(true, true);
        // A saved start takes precedence: it is resent with its stored body and key, and of the
        // new arguments only tableId is checked against it.
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.DINING_START);
        if (pending != null) {
            // A signed-in service staff member may only resume a start recorded under their own
            // id.
            if (checkout.serviceStaff != null) {
                require(checkout.serviceStaff.identity().id().equals(
                        pending.payload().path("server").path("id").asText()),
                        "This saved session start belongs to another server. Its record has been kept.");
            }
            require(tableId.equals(pending.payload().path("table_id").asText()),
                    "Check the previous table’s saved start before opening another session.");
            return send(context, RecoveryRecord.Kind.DINING_START, pending);
        }

        JsonNode table = find(api.diningTables(context.store()), tableId, "This table is no longer available.");
        require("ACTIVE".equals(table.path("status").asText()),
                "This table is occupied or unavailable. Refresh the tables.");
        // A signed-in staff member can only open sessions for themselves, and their own identity
        // is used without looking them up in the staff list.
        if (checkout.serviceStaff != null) {
            require(checkout.serviceStaff.identity().id().equals(serverId),
                    "Your server assignment cannot be changed.");
        }
        JsonNode server = checkout.serviceStaff == null
                ? find(api.serviceStaff(context.store()), serverId, "Select an available service staff member.")
                : checkout.serviceStaff.identity().customer();
        // A blank customer id bills the store's guest customer.
        JsonNode customer = customerId.isBlank() ? api.guest(context.store())
                : api.customer(context.store(), customerId);
        require(note.length() <= 1000, "Keep the session note within 1,000 characters.");
        ObjectNode payload = Json.MAPPER.createObjectNode().put("table_id", Long.parseLong(tableId)).put("note", note);
        // identity keeps only the five contact fields, so the saved record carries no other server
        // or customer data.
        payload.set("server", identity(server));
        payload.set("customer", identity(customer));
        return send(context, RecoveryRecord.Kind.DINING_START,
                journal.prepare(RecoveryRecord.Kind.DINING_START, payload));
    }

    record Round(CheckoutService.Prepared prepared, JsonNode session) {}

    Round prepareRound(String id, Sale sale) throws IOException, InterruptedException {
        SessionAccess.Context context = context(true);
        JsonNode bill = api.diningSession(context.store(), id);
        active(bill);
        // Rounds stay unpaid until settlement, so the store's POS channel must allow deferred
        // payment.
        require(CheckoutService.posChannel(context.store()).path("allows_pod").asBoolean(false),
                "This store requires immediate payment. Ask your admin to enable deferred Dining orders "
                        + "before adding to a table bill.");
        String register = CheckoutService.registerIssue(context.store());
        require(register.isBlank(), register + " Return to the table bill to get your register ready.");
        // Works on a copy so that billing the round to the server's account does not change the
        // caller's sale.
        Sale source = sale.copy();
        source.customerId = bill.path("server").path("id").asText();
        CheckoutService.Prepared prepared = checkout.prepare(source, true);
        // The resolved customer must be a service staff account, judged by its email prefix and
        // domain, compared in lower case.
        String email = prepared.customer().path("email").asText().toLowerCase(Locale.ROOT);
        require(email.startsWith("server") && email.endsWith(".store@alnomex.ng"),
                "This session needs a service staff account before it can hold unpaid orders.");
        return new Round(prepared, bill);
    }

    RecoveryRecord addRound(Round reviewed) throws IOException, InterruptedException {
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.DINING_ORDER);
        // A saved order for the same session is resumed instead of creating a new one; a saved
        // order for a different session blocks this one.
        if (pending != null) {
            require(reviewed.session().path("id").asText()
                            .equals(pending.payload().path("dining_session_id").asText()),
                    "Check the previous table’s saved order before adding to another session.");
            return resume(RecoveryRecord.Kind.DINING_ORDER);
        }
        // Prepares again from the reviewed sale so the comparison below sees current prices and
        // session data.
        Round fresh = prepareRound(reviewed.session().path("id").asText(), reviewed.prepared().sale());
        // Due amounts are compared with compareTo, so 100.0 and 100.00 count as equal; any other
        // difference sends the user back to review.
        require(!fresh.prepared().changed()
                        && fresh.prepared().due().compareTo(reviewed.prepared().due()) == 0
                        && fresh.session().path("server").path("id")
                        .equals(reviewed.session().path("server").path("id"))
                        && fresh.session().path("table").path("id")
                        .equals(reviewed.session().path("table").path("id")),
                "The table, server or prices changed. Go back and review the new items again.");
        // Fixed fields: deferred payment, NGN, no delivery charge and no reward claim, with the
        // order tied to this session and table.
        ObjectNode body = Json.MAPPER.createObjectNode()
                .put("pos_type", "dining").put("currency_code", "NGN").put("payment_option", "pod")
                .put("discount", fresh.prepared().sale().discount).put("claim_reward", false)
                .put("delivery_charge", 0)
                .put("dining_session_id", fresh.session().path("id").asLong())
                .put("table_no", fresh.session().path("table").path("table_no").asText());
        body.set("customer", identity(fresh.prepared().customer()));
        body.set("items", CheckoutService.items(fresh.prepared().sale()));
        return send(fresh.prepared().context(), RecoveryRecord.Kind.DINING_ORDER,
                journal.prepare(RecoveryRecord.Kind.DINING_ORDER, body));
    }

    record Bill(SessionAccess.Context context, JsonNode session, JsonNode banks) {
        BigDecimal due() {
            // Rounds the balance to two places; a missing balance gives 0.00 through decimal.
            return decimal(session, "total_balance").setScale(2, RoundingMode.HALF_UP);
        }
    }

    Bill bill(String id) throws IOException, InterruptedException {
        SessionAccess.Context context = context(true);
        JsonNode bill = api.diningSession(context.store(), id);
        active(bill);
        String register = CheckoutService.registerIssue(context.store());
        require(register.isBlank(), register + " Return to the table bill to get your register ready.");
        // Requiring a number stops decimal from quietly turning a missing balance into zero.
        require(bill.path("total_balance").isNumber(), "The current session balance is unavailable.");
        for (JsonNode order : bill.path("orders")) {
            require("NGN".equals(order.path("currency_code").asText()),
                    "All orders must use NGN before settling this session in Desktop.");
        }
        BigDecimal due = decimal(bill, "total_balance");
        // Rejects negative balances and balances with more than two meaningful decimals. For
        // example, 1500.25 passes; 1500.255 fails because it differs from 1500.26 by 0.005;
        // 1500.2500000000001 passes because the difference is below the 1e-9 tolerance.
        require(due.signum() >= 0 && due.subtract(due.setScale(2, RoundingMode.HALF_UP)).abs()
                .compareTo(new BigDecimal("0.000000001")) < 0, "This bill needs a rounding review in the dashboard.");
        return new Bill(context, bill, api.banks(context.store()));
    }

    RecoveryRecord settle(Bill reviewed, List<RetailOperations.Payment> payments)
            throws IOException, InterruptedException {
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.DINING_CLOSE);
        if (pending != null) {
            require(reviewed.session().path("id").asText().equals(
                    pending.payload().path("session_id").asText()),
                    "Check the previous table’s saved settlement before closing another session.");
            return resume(RecoveryRecord.Kind.DINING_CLOSE);
        }
        Bill fresh = bill(reviewed.session().path("id").asText());
        // The fingerprint covers status, totals, orders, server, customer and table, so an order
        // added on another till blocks this settlement.
        require(fingerprint(fresh.session()).equals(fingerprint(reviewed.session())),
                "This bill changed on another till. Go back and review its current orders and balance.");
        ObjectNode saved = Json.MAPPER.createObjectNode().put("session_id", fresh.session().path("id").asLong());
        // Payments are validated against the fresh bill and its bank list, not the reviewed one.
        saved.set("payments", payments(fresh, payments));
        return send(fresh.context(), RecoveryRecord.Kind.DINING_CLOSE,
                journal.prepare(RecoveryRecord.Kind.DINING_CLOSE, saved));
    }

    /**
     * The applied amounts must add up exactly to the rounded balance; with an empty list the sum
     * is zero, so it only passes for a zero balance and yields an empty array. Each payment needs
     * an allowed mode, a positive amount of at most two decimals, and a tender at least as large
     * as the amount. Only cash may be overpaid, leaving change; card and transfer must be exact
     * and name a listed bank.
     */
    static JsonNode payments(Bill bill, List<RetailOperations.Payment> payments) throws IOException {
        BigDecimal total = payments.stream().map(RetailOperations.Payment::applied)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        require(total.compareTo(bill.due()) == 0, "Apply exactly the remaining session balance.");
        ArrayNode entries = Json.MAPPER.createArrayNode();
        for (RetailOperations.Payment payment : payments) {
            require(Set.of("Cash", "ATM Card (POS Machine)", "Bank Transfer").contains(payment.mode()),
                    "Choose Cash, Card or Bank Transfer.");
            require(payment.applied().signum() > 0 && payment.applied().scale() <= 2
                    && payment.tendered().compareTo(payment.applied()) >= 0, "Check the payment amount.");
            // Uses the system clock's local date, so a payment dated tomorrow is refused.
            require(payment.date() != null && !payment.date().isAfter(LocalDate.now()),
                    "Use today or an earlier payment date.");
            ObjectNode entry = entries.addObject().put("mode", payment.mode())
                    .put("amount", payment.applied()).put("payment_date", payment.date().toString())
                    .put("confirmed", true);
            if (!payment.mode().equals("Cash")) {
                require(payment.tendered().compareTo(payment.applied()) == 0,
                        "Only cash can include change.");
                find(bill.banks(), payment.bankId(), "Select the receiving bank account.");
                // The bank id has already matched a listed bank by text before it is parsed as a
                // number.
                entry.put("bank_id", Long.parseLong(payment.bankId()));
            }
            require(payment.reference() == null || payment.reference().length() <= 255,
                    "Use a shorter payment reference.");
            // A blank reference is left out of the entry rather than sent as empty text.
            if (payment.reference() != null && !payment.reference().isBlank()) {
                entry.put("customer_reference", payment.reference());
            }
        }
        return entries;
    }

    RecoveryRecord resume(RecoveryRecord.Kind kind) throws IOException, InterruptedException {
        // A saved start is checked with the checkout permission, the same as start uses.
        SessionAccess.Context context = context(true, kind == RecoveryRecord.Kind.DINING_START);
        RecoveryRecord pending = journal.load(kind);
        require(pending != null, "There is no saved Dining request to check.");
        return send(context, kind, pending);
    }

    private RecoveryRecord send(SessionAccess.Context context, RecoveryRecord.Kind kind, RecoveryRecord command)
            throws IOException, InterruptedException {
        // A completed record is returned as stored without contacting the server again.
        if (command.complete()) return command;
        // The record is marked as sending before the request, so the journal reflects a request
        // that may have reached the server.
        journal.sending(kind, command);
        try {
            JsonNode result;
            if (kind == RecoveryRecord.Kind.DINING_ORDER) {
                // Orders go through the checkout order endpoint, and their reply is checked as an
                // ordinary order result.
                result = CheckoutService.safeResult(RecoveryRecord.Kind.ORDER,
                        api.createOrder(context.store(), command.wire(), command.key()));
            } else if (kind == RecoveryRecord.Kind.DINING_START) {
                result = api.diningCommand(context.store(), "start", command.wire(), command.key());
            } else if (kind == RecoveryRecord.Kind.DINING_CLOSE) {
                // Close posts to the session id's close command and sends only the saved payments
                // text, taken from the stored wire body.
                result = api.diningCommand(context.store(),
                        command.payload().path("session_id").asText() + "/close",
                        wirePayments(command), command.key());
            } else {
                throw new IOException("Unsupported Dining request.");
            }
            // A close reply must name the same session and report CLOSED before the record is
            // completed.
            if (kind == RecoveryRecord.Kind.DINING_CLOSE) {
                require(command.payload().path("session_id").asText().equals(result.path("id").asText())
                                && "CLOSED".equals(result.path("status").asText()),
                        "The returned session is not the expected closed table. Check the saved action again.");
            }
            if (kind == RecoveryRecord.Kind.DINING_START) {
                require(Set.of("ACTIVE", "CLOSED", "CANCELLED").contains(result.path("status").asText()),
                        "The returned session state is unavailable. Check the saved action again.");
            }
            // For start and close, only the id, status and time fields of the reply are kept in
            // the completed record.
            if (kind != RecoveryRecord.Kind.DINING_ORDER) {
                ObjectNode clean = Json.MAPPER.createObjectNode();
                for (String field : List.of("id", "status", "start_time", "end_time")) {
                    if (result.has(field)) clean.set(field, result.get(field));
                }
                result = clean;
            }
            return journal.complete(kind, command, result);
        } catch (ApiException exception) {
            // A 400 or 422 on a record not yet marked sent is acknowledged in the journal. Other
            // statuses, and records already sent, are left as they are, and the exception is
            // rethrown in every case.
            if (!command.sent() && (exception.status == 400 || exception.status == 422)) {
                journal.acknowledge(kind);
            }
            throw exception;
        }
    }

    /**
     * Streams through the stored wire text to the first field named payments and returns the raw
     * text of its value, from its opening token to the end of its last child. For example,
     * {"session_id":5,"payments":[...]} yields "[...]" exactly as saved. If no such field is
     * found, it throws.
     */
    static String wirePayments(RecoveryRecord command) throws IOException {
        try (JsonParser parser = Json.MAPPER.getFactory().createParser(command.wire())) {
            while (parser.nextToken() != null) {
                if (parser.currentToken() == JsonToken.FIELD_NAME
                        && parser.currentName().equals("payments")) {
                    parser.nextToken();
                    int start = (int) parser.getTokenLocation().getCharOffset();
                    parser.skipChildren();
                    int end = (int) parser.getCurrentLocation().getCharOffset();
                    return command.wire().substring(start, end);
                }
            }
        }
        throw new IOException("Saved settlement payments are unreadable.");
    }

    /**
     * Keys that are missing or null are left out instead of being copied as null.
     */
    static JsonNode identity(JsonNode source) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        for (String key : List.of("id", "first_name", "last_name", "email", "phone")) {
            if (source.hasNonNull(key)) result.set(key, source.get(key));
        }
        return result;
    }

    /**
     * Falls back to zero when Json.number gives null for the field.
     */
    static BigDecimal decimal(JsonNode value, String field) {
        BigDecimal result = Json.number(value.path(field));
        return result == null ? BigDecimal.ZERO : result;
    }

    /**
     * Trimming removes the separating space when either name part is missing.
     */
    static String person(JsonNode person) {
        return (person.path("first_name").asText() + " " + person.path("last_name").asText()).trim();
    }

    /**
     * Uses table_no and falls back to id, then appends the name only when it is not blank. For
     * example, table_no 4 with name Patio gives "Table 4 · Patio".
     */
    static String table(JsonNode table) {
        return "Table " + table.path("table_no").asText(table.path("id").asText())
                + (table.path("name").asText().isBlank() ? "" : " · " + table.path("name").asText());
    }

    /**
     * The fields are always written in this fixed order, so two sessions with the same values in
     * them give the same string, and two strings can be compared directly.
     */
    static String fingerprint(JsonNode session) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        for (String field : List.of("id", "status", "total_balance", "total_paid", "total_amount",
                "orders", "server", "customer", "table")) {
            result.set(field, session.path(field));
        }
        return result.toString();
    }

    private static JsonNode find(JsonNode list, String id, String message) throws IOException {
        // Matches ids as text; a null id never matches, so the given message is thrown.
        for (JsonNode item : list) if (id != null && id.equals(item.path("id").asText())) return item;
        throw new IOException(message);
    }

    private static void active(JsonNode session) throws IOException {
        require("ACTIVE".equals(session.path("status").asText()),
                "This session is no longer open. Your unsubmitted items are kept on this computer.");
    }

    /**
     * Every failed check becomes an IOException carrying a message for the user.
     */
    private static void require(boolean test, String message) throws IOException {
        if (!test) throw new IOException(message);
    }
}
