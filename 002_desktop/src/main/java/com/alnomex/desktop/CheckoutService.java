/*
 * Validates and sends point-of-sale checkouts, register openings, quick-add products and new
 * customers to the store's cloud API. A local CommandJournal records each command so that a
 * request cut off mid-flight can be checked or resumed instead of sent twice. prepare rebuilds a
 * Sale from live product, discount, VAT, fulfilment, customer and bank data and returns a Prepared
 * snapshot. submit turns that snapshot into an order body and passes it to send, which marks the
 * journal record as sending before the network call and complete after it. Register opening uses
 * the same prepare, sending and acknowledge steps, and re-reads the store when the outcome of a
 * request is unclear. A non-null service-staff context limits entry points to that server's own
 * credit dining sales.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.DeliveryOptions;
import com.alnomex.desktop.features.retail.model.DiscountChoice;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.RegisterRules;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.concurrent.ReadCancellation;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CheckoutService {
    /**
     * Snapshot made by prepare and used by submit and orderPayload. The changed flag is true when
     * any line's price or VAT exemption, or a recomputed discount, differs from the source sale,
     * so the caller can show the review again.
     */
    record Prepared(SessionAccess.Context context, Sale sale, Sale.Totals totals, JsonNode customer, JsonNode banks, boolean changed) {
        /**
         * Half-up rounding to two places gives the exact figure that orderPayload compares the
         * summed payments against. For example, a total of 1500.005 becomes a due of 1500.01.
         */
        BigDecimal due() { return totals.total().setScale(2, RoundingMode.HALF_UP); }
    }

    /**
     * Thrown by submit when the register reports an issue. It carries the Prepared being submitted
     * so the caller can show it again with the message.
     */
    static final class ReviewChanged extends IOException {
        final Prepared latest;
        ReviewChanged(Prepared latest, String message) { super(message); this.latest = latest; }
    }

    final AlnoMexApi api;
    final SessionAccess session;
    /**
     * Pending commands, loaded and stored per RecoveryRecord.Kind and scoped to the environment,
     * the actor and the store given at construction.
     */
    final CommandJournal journal;
    final String storeId;
    /**
     * Null for the merchant workspace. When set, the service runs as a server workspace: sales are
     * checked against it, payments and management commands are refused, and access is narrowed
     * through orderingContext.
     */
    final ServiceStaffWorkspaceContext serviceStaff;

    CheckoutService(AlnoMexApi api, SessionAccess session, CloudStore store, LocalStore local) throws IOException {
        this(api, session, store, local, null);
    }

    CheckoutService(AlnoMexApi api, SessionAccess session, CloudStore store,
            LocalStore local, ServiceStaffWorkspaceContext staff) throws IOException {
        this.api = api;
        this.session = session;
        this.storeId = store.id();
        this.serviceStaff = staff;
        // In a server workspace the journal actor gets ":server:" and the staff identity id
        // appended, so that workspace keeps records separate from the merchant actor's.
        journal = new CommandJournal(local.recoveryDirectory(), api.environment(),
                staff == null ? session.actor() : session.actor() + ":server:" + staff.identity().id(), store.id());
    }

    Prepared prepare(Sale source) throws IOException, InterruptedException {
        return prepare(source, false);
    }

    /**
     * Never trusts the source sale: every line, override, discount and customer is read again from
     * the API into a new Sale. Any broken rule throws an IOException whose message is meant for
     * the user.
     */
    Prepared prepare(Sale source, boolean dining) throws IOException, InterruptedException {
        // The session is refreshed before any check so that access rules and store context are
        // current. orderingContext then narrows them for a server workspace.
        SessionAccess.Context context = orderingContext(session.refresh(storeId));
        if (serviceStaff != null) serviceStaff.requireSale(source);
        if (dining) DiningService.checkAccess(context);
        else checkSaleAccess(context, source.posType);
        require("NGN".equals(context.store().currency()), "Desktop checkout currently supports NGN stores. Use the dashboard for this currency.");
        // Header fields are copied and JSON nodes deep-copied, so later edits to the source do not
        // reach the checked sale. Lines and price overrides are rebuilt in the loop below from
        // live product data.
        Sale checked = new Sale();
        checked.customerId = source.customerId;
        checked.posType = source.posType;
        checked.serviceStaff = source.serviceStaff == null ? null : source.serviceStaff.deepCopy();
        checked.diningSession = source.diningSession == null ? null : source.diningSession.deepCopy();
        checked.diningTable = source.diningTable == null ? null : source.diningTable.deepCopy();
        checked.paymentOption = source.paymentOption;
        checked.paymentStatusChosen = source.paymentStatusChosen;
        checked.note = source.note;
        checked.pauseIdentifier = source.pauseIdentifier;
        checked.checkoutDetails = source.checkoutDetails;
        // Caches products by id so that several lines for the same product (for example two
        // variants) trigger only one product request.
        Map<String, JsonNode> products = new HashMap<>();
        boolean changed = false;
        for (Sale.Line line : List.copyOf(source.lines)) {
            JsonNode product = products.get(line.item().productId());
            if (product == null) {
                product = api.posProduct(context.store(), line.item().productId());
                products.put(line.item().productId(), product);
            }
            // Lines are matched by item key against the product's current items. A variant that
            // was removed fails here with a message naming the line's caption.
            Sale.Item current = Sale.items(product).stream()
                    .filter(i -> i.key().equals(line.item().key())).findFirst()
                    .orElseThrow(() -> new IOException(line.item().caption()
                            + " is no longer available for this checkout. Return to the sale to remove it."));
            // Overrides are looked up by the current item key and need the update_product_price
            // permission. The amount must be non-negative with at most two decimals: 12.30 passes,
            // 12.345 fails. Only overrides that pass are copied into the checked sale.
            BigDecimal override = source.priceOverrides.get(current.key());
            if (override != null) {
                require(context.access().permits("update_product_price"), "Your current role cannot change selling prices. Reset the item price before checkout.");
                require(override.signum() >= 0 && override.scale() <= 2, "Check the edited selling price.");
                current = current.withPrice(override);
                checked.priceOverrides.put(current.key(), override);
            }
            // A variant item must carry exactly one option per variant dimension of the product. A
            // mismatch is sent to the dashboard rather than guessed.
            if (!current.variantId().isBlank() && product.path("variants").size() != current.options().size()) {
                throw new IOException("The options for " + current.caption() + " need review in the dashboard.");
            }
            checked.add(current);
            // The line just added is the last one, so its index is size minus one. The original
            // quantity is carried over onto it.
            checked.quantity(checked.lines.size() - 1, line.quantity());
            // Compares the live price, after any override, and the VAT exemption with the values
            // the cashier saw.
            changed |= current.price().compareTo(line.item().price()) != 0
                    || current.exemptVat() != line.item().exemptVat();
        }
        require(!checked.lines.isEmpty(), "Add a product before checkout.");
        // The access check runs once on the amount the cashier entered and again at the next check
        // after recomputation. A discount choice can turn a zero amount into a non-zero one.
        require(source.discount.signum() == 0 || context.access().discount(),
                "Your current access does not allow this discount. Remove it before checkout.");
        checked.discount = source.discount;
        checked.discountChoice = source.discountChoice;
        if (checked.discountChoice != null) {
            // A configured offer, one with a non-blank id, must still be listed by the API. If
            // several offers share the id, the last match wins. A choice with a blank id is kept
            // as is, and only its amount is recomputed.
            if (!checked.discountChoice.id().isBlank()) {
                JsonNode match = null;
                for (JsonNode offer : api.posDiscounts(context.store()))
                    if (source.discountChoice.id().equals(offer.path("id").asText())) match = offer;
                require(match != null, "This configured offer is no longer available. Review the discount.");
                checked.discountChoice = DiscountChoice.configured(match);
            }
            // The amount is recomputed against the checked lines, so a change in price also
            // changes a percentage-style discount and sets changed.
            checked.discount = checked.discountChoice.amount(checked);
            changed |= checked.discount.compareTo(source.discount) != 0;
        }
        require(checked.discount.signum() == 0 || context.access().discount(),
                "Your current access does not allow this discount. Remove it before checkout.");
        BigDecimal rate = Json.number(context.store().context().path("vat_percent"));
        boolean applyVat = context.store().context().path("apply_vat").asBoolean(false);
        // A VAT rate is only required when VAT is applied. When VAT is off, a missing rate is
        // passed to totals as zero.
        require(!applyVat || rate != null && rate.signum() >= 0, "Refresh the store's VAT settings before checkout.");
        if (!dining) validateFulfilment(context, checked);
        Sale.Totals totals = checked.totals(applyVat, rate == null ? BigDecimal.ZERO : rate);
        require(totals.total().signum() > 0, "Zero-value sales are not yet supported in desktop checkout.");
        // The customer is resolved in this order: dining gets a placeholder that is replaced by
        // the server record below; a blank id gets the store's guest record; a service-staff
        // checkout gets the staff record; any other id gets the stored customer.
        JsonNode customer = dining ? Json.MAPPER.createObjectNode()
                : checked.customerId.isBlank() ? api.guest(context.store())
                : checked.serviceStaffCheckout() ? currentStaff(context.store(), checked.customerId)
                : api.customer(context.store(), checked.customerId);
        if (!dining) {
            if (checked.serviceStaffCheckout() && checked.diningSession != null) validateDiningSelection(context.store(), checked);
            validateTerms(context, checked, totals.total(), customer);
            // Rebuilds the checkout details with the reward the customer has now and compares the
            // reward amount on the same subtotal. Any difference stops checkout instead of
            // applying a stale reward.
            if (checked.checkoutDetails.claimReward()) {
                require(!checked.customerId.isBlank(), "Choose a customer before applying a loyalty reward.");
                JsonNode currentReward = customer.path("reward");
                require(currentReward.isObject(), "This customer's reward is no longer available. Remove it or select the customer again.");
                CheckoutDetails original = checked.checkoutDetails;
                CheckoutDetails latest = new CheckoutDetails(original.referralCode(), original.address(),
                        original.deliveryService(), original.deliveryCharge(), true, currentReward,
                        original.fulfillmentKind(), original.pickupLocation(), original.configuredCharge(),
                        original.chargeSource());
                require(latest.rewardAmount(checked.subtotal()).compareTo(original.rewardAmount(checked.subtotal())) == 0,
                        "The customer's reward changed. Select the customer again before completing the sale.");
            }
        }
        // For dining, customerId must name a server in the store's current service-staff list, and
        // that server's record becomes the order customer.
        if (dining) {
            JsonNode found = null;
            for (JsonNode server : api.serviceStaff(context.store()))
                if (checked.customerId.equals(server.path("id").asText())) found = server;
            require(found != null, "The assigned server is no longer available. Refresh this session.");
            customer = found;
        }
        JsonNode banks;
        // A server workspace gets no banks, since servers cannot take payment. Auth failures
        // (401/403) are rethrown. Other API errors fall back to an empty list, so any non-cash,
        // non-Others payment later fails the bank check in orderPayload.
        try { banks = serviceStaff == null ? api.banks(context.store()) : Json.MAPPER.createArrayNode(); }
        catch (ApiException ex) { if (ex.status == 401 || ex.status == 403) throw ex; banks = Json.MAPPER.createArrayNode(); }
        return new Prepared(context, checked, totals, customer, banks, changed);
    }

    /**
     * In a server workspace, the id must be the workspace's own identity, and resolving the staff
     * link again must still give that id. Otherwise the id is looked up in the store's
     * service-staff list.
     */
    private JsonNode currentStaff(CloudStore store, String id) throws IOException, InterruptedException {
        if (serviceStaff != null) {
            require(serviceStaff.identity().id().equals(id), "Your server identity cannot be changed.");
            try {
                ServiceStaffWorkspaceContext current = ServiceStaffWorkspaceContext.resolve(api, session,
                        new SessionAccess.Context(store, null));
                require(current.identity().id().equals(id), "Your linked Service Staff profile changed. Return to store selection.");
                return current.identity().customer();
            } catch (InterruptedException interrupted) {
                throw interrupted;
            } catch (IOException failure) {
                throw failure;
            } catch (Exception failure) {
                throw new IOException("Your Service Staff link could not be verified. Retry.", failure);
            }
        }
        for (JsonNode staff : api.serviceStaff(store))
            if (id.equals(staff.path("id").asText())) return staff;
        throw new IOException("The selected service staff member is no longer available. Choose another server.");
    }


    /**
     * Reads the selected server's order stats and looks for a running session with the sale's
     * session id. In a server workspace, that session must also be assigned to this server.
     */
    private void validateDiningSelection(CloudStore store, Sale sale) throws IOException, InterruptedException {
        JsonNode data = api.request("GET", "/marketplace/v1/stores/" + ProductService.q(store.id()) + "/orders/"
                + ProductService.q(sale.customerId) + "/stats?server=true", store.token(), null).path("data");
        boolean found = false;
        for (JsonNode session : data.path("running_sessions"))
            if (session.path("id").asText().equals(sale.diningSession.path("id").asText()) && (serviceStaff == null
                    || ServiceStaffWorkspaceReads.assignedSession(session, serviceStaff.identity().id())))
                found = true;
        require(found, "This dining session is no longer running. Choose the session or table again.");
    }

    private void validateFulfilment(SessionAccess.Context context, Sale sale)
            throws IOException, InterruptedException {
        CheckoutDetails details = sale.checkoutDetails;
        // "none" skips all checks. "delivery" checks the address and service. Any other kind is
        // treated as pickup.
        if ("none".equals(details.fulfillmentKind())) return;
        if ("delivery".equals(details.fulfillmentKind())) {
            require(details.address() != null, "Enter a delivery address.");
            // Only a saved address, one with an id, is checked against the customer's address
            // list. An address without an id is accepted as entered.
            if (details.address().hasNonNull("id")) {
                JsonNode addresses = api.request("GET", "/accounts/api/v1/business/" + ProductService.q(context.store().id())
                        + "/customers/" + ProductService.q(sale.customerId) + "/addresses", context.store().token(), null)
                        .path("data").path("addresses");
                boolean found = false;
                for (JsonNode address : addresses)
                    if (address.path("id").asText().equals(details.address().path("id").asText())) found = true;
                require(found, "The selected delivery address is no longer available for this customer.");
            }
            if (details.deliveryService() != null) {
                JsonNode services = api.request("GET", "/accounts/api/v1/omolanke/quick/"
                        + ProductService.q(context.store().id()) + "/shippings", context.store().token(), null).path("data");
                boolean found = false;
                // A delivery option matches only when both id and config_id equal the selected
                // service.
                for (JsonNode option : DeliveryOptions.forAddress(services, null))
                    if (option.path("id").asText().equals(details.deliveryService().path("id").asText())
                            && option.path("config_id").asText().equals(
                                    details.deliveryService().path("config_id").asText())) found = true;
                require(found, "The selected delivery option is no longer available. Choose it again.");
            }
            return;
        }
        require(details.pickupLocation() != null, "Choose a pickup location.");
        boolean found = false;
        // Pages are read 100 rows at a time, with at most 10,000 pages. Reading stops when the
        // location is found, on is_last_page, at total_pages, or on an empty page. With
        // total_pages 3, pages 0, 1 and 2 are read. A missing total_pages defaults to 1, which
        // stops after the first page.
        for (int page = 0; page < 10_000 && !found; page++) {
            JsonNode data = api.request("GET", "/marketplace/v1/stores/" + ProductService.q(context.store().id())
                    + "/pickups?page=" + page + "&size=100", context.store().token(), null).path("data");
            // Only ACTIVE rows match, compared without case. A response without a content array
            // fails instead of counting as "not found".
            require(data.path("content").isArray(), "Pickup locations could not be verified.");
            for (JsonNode row : data.path("content"))
                if ("ACTIVE".equalsIgnoreCase(row.path("status").asText())
                        && row.path("id").asText().equals(details.pickupLocation().path("id").asText()))
                    found = true;
            if (found || data.path("is_last_page").asBoolean(false)
                    || page + 1 >= data.path("total_pages").asInt(1) || data.path("content").isEmpty()) break;
        }
        require(found, "The selected pickup location is no longer available. Choose it again.");
    }

    SessionAccess.Context openRegister(BigDecimal openingFloat) throws IOException, InterruptedException {
        return openRegister(openingFloat, false, null, null, "Opened in Shopline.example Desktop");
    }

    SessionAccess.Context openRegister(BigDecimal openingFloat, boolean dining) throws IOException, InterruptedException {
        return openRegister(openingFloat, dining, null, null, "Opened in Shopline.example Desktop");
    }

    SessionAccess.Context openRegister(BigDecimal openingFloat, String outletId, String stationId)
            throws IOException, InterruptedException {
        return openRegister(openingFloat, false, outletId, stationId, "Opened in Shopline.example Desktop");
    }

    SessionAccess.Context openRegister(BigDecimal openingFloat, String outletId, String stationId, String note)
            throws IOException, InterruptedException {
        return openRegister(openingFloat, false, outletId, stationId, note);
    }

    /**
     * Synchronized so two register openings from this instance cannot interleave their journal
     * steps.
     */
    private synchronized SessionAccess.Context openRegister(BigDecimal openingFloat, boolean dining,
            String outletId, String stationId, String note) throws IOException, InterruptedException {
        SentryTelemetry.Trace trace = SentryTelemetry.trace("register_open");
        String stage = "local_validation";
        try {
            require(openingFloat != null && openingFloat.signum() >= 0 && openingFloat.scale() <= 2,
                    "Enter a valid opening cash amount.");
            // Outlet and station ids are optional. When given, each must parse as a positive long.
            validateRegisterLocation(outletId); validateRegisterLocation(stationId);
            // The same version is handed to every requireCommandCurrent and commandStore call
            // below, so each step is checked against the workspace as it was at the start.
            long version = session.workspaceVersion();
            SessionAccess.Context context = session.command(storeId); session.requireCommandCurrent(context, version);
            if (dining) DiningService.checkAccess(context); else checkPosAccess(context);
            // An already-active register needs no request. Any leftover register record is
            // acknowledged so that it does not block later opens.
            if (hasActiveRegister(context.store())) { journal.acknowledge(RecoveryRecord.Kind.REGISTER); trace.success("already_open"); return context; }
            // An earlier attempt left a record, so nothing is sent again. recoverRegister only
            // confirms a register the store already shows as open.
            if (journal.load(RecoveryRecord.Kind.REGISTER) != null) {
                stage = "pending_recovery"; trace.step(stage);
                SessionAccess.Context recovered = recoverRegister(context, version, dining);
                trace.success(stage); return recovered;
            }
            // A null note uses the default text. Any other note is trimmed.
            String openingNote = note == null ? "Opened in Shopline.example Desktop" : note.trim();
            ObjectNode intent = Json.MAPPER.createObjectNode().put("opening_float", openingFloat)
                    .put("opening_note", openingNote);
            if (outletId != null && !outletId.isBlank()) intent.put("outlet_id", outletId);
            if (stationId != null && !stationId.isBlank()) intent.put("station_id", stationId);
            RecoveryRecord pending = journal.prepare(RecoveryRecord.Kind.REGISTER, intent);
            // The record is marked as sending before the network call. If the app stops after this
            // point, the next open finds the record and takes the recovery path instead of sending
            // a second request.
            session.requireCommandCurrent(context, version); journal.sending(RecoveryRecord.Kind.REGISTER, pending);
            stage = "opening_request"; trace.step(stage); long started=System.nanoTime(); CloudStore opened;
            // A response without an active register throws a plain IOException here. That falls
            // into the catch below and takes the recovery path, like any other unclear failure.
            try { opened = api.openRegister(context.store(), openingFloat, outletId, stationId, openingNote); require(hasActiveRegister(opened), "The register opening response did not confirm an active register."); }
            catch (IOException ex) {
                trace.step("opening_request_ms=" + ((System.nanoTime() - started) / 1_000_000L));
                // 400, 422, 401 and 403 mean the request was refused, so the record is
                // acknowledged and a later open may send again. Other failures, such as timeouts
                // or 5xx, may have opened the register, so the store is read again.
                if (ex instanceof ApiException rejected && (rejected.status == 400 || rejected.status == 422 || rejected.status == 401 || rejected.status == 403)) {
                    journal.acknowledge(RecoveryRecord.Kind.REGISTER); throw ex;
                }
                stage = "response_recovery"; trace.step(stage);
                try { SessionAccess.Context recovered = recoverRegister(context, version, dining); trace.success(stage); return recovered; }
                catch (IOException recovery) { ex.addSuppressed(recovery); throw ex; }
            }
            trace.step("opening_request_ms=" + ((System.nanoTime() - started) / 1_000_000L));
            stage = "publish_result"; SessionAccess.Context result = confirmRegister(context, version, opened, dining);
            trace.success("opened"); return result;
        } catch (IOException ex) { trace.failure(ex, stage); throw registerConnectionFailure(ex); }
        catch (InterruptedException ex) { trace.failure(ex, stage); throw ex; }
    }

    /** Reports an HTTP timeout found within the first few causes as a SocketTimeoutException. */
    private static IOException registerConnectionFailure(IOException failure) {
        Throwable cause = failure;
        // Checks the failure itself and up to four causes below it. The original failure is kept
        // as the cause of the new timeout.
        for (int i = 0; cause != null && i < 5; i++, cause = cause.getCause())
            if (cause instanceof HttpTimeoutException) {
                SocketTimeoutException timeout = new SocketTimeoutException("Register connection timed out.");
                timeout.initCause(failure); return timeout;
            }
        return failure;
    }

    SessionAccess.Context refreshRegisterStatus() throws IOException, InterruptedException {
        SentryTelemetry.Trace trace = SentryTelemetry.trace("register_status");
        try {
            // Same version and current-context check as openRegister. ReadCancellation.check runs
            // between the store read and publishing it through commandStore.
            long version = session.workspaceVersion(); SessionAccess.Context context = session.command(storeId);
            session.requireCommandCurrent(context, version); trace.step("store_read");
            CloudStore current = api.store(context.store()); ReadCancellation.check();
            SessionAccess.Context result = session.commandStore(context, version, current);
            trace.success(hasActiveRegister(current) ? "active" : "inactive"); return result;
        } catch (IOException ex) { trace.failure(ex, "store_read"); throw registerConnectionFailure(ex); }
        catch (InterruptedException ex) { trace.failure(ex, "store_read"); throw ex; }
    }

    /**
     * Never sends anything. If the store shows no active register, the record stays pending and
     * the user is sent to the dashboard.
     */
    private SessionAccess.Context recoverRegister(SessionAccess.Context context, long version, boolean dining)
            throws IOException, InterruptedException {
        session.requireCommandCurrent(context, version); CloudStore current = api.store(context.store());
        require(hasActiveRegister(current), "An earlier register request is unconfirmed. Check or open your register in the dashboard, then refresh here. The app will not send it twice.");
        return confirmRegister(context, version, current, dining);
    }

    private SessionAccess.Context confirmRegister(SessionAccess.Context before, long version, CloudStore opened, boolean dining)
            throws IOException {
        // The store is published first, then access is checked on the updated context. The journal
        // is acknowledged last, so if the access check fails the register record stays pending.
        SessionAccess.Context updated = session.commandStore(before, version, opened);
        if (dining) DiningService.checkAccess(updated); else checkPosAccess(updated);
        journal.acknowledge(RecoveryRecord.Kind.REGISTER); return updated;
    }

    /**
     * Active means an object with a non-blank id and a status that is absent, null or exactly
     * "open". For example, {"id":"7"} counts as active, and {"id":"7","status":"closed"} does not.
     */
    private static boolean hasActiveRegister(CloudStore store) {
        JsonNode register = store.context().path("active_register");
        return register.isObject() && !register.path("id").asText("").isBlank()
                && (!register.hasNonNull("status") || "open".equals(register.path("status").asText()));
    }

    private static void validateRegisterLocation(String id) throws IOException {
        if (id == null || id.isBlank()) return;
        try { require(Long.parseLong(id) > 0, "Choose a valid outlet and station."); }
        catch (NumberFormatException ex) { throw new IOException("Choose a valid outlet and station.", ex); }
    }

    SessionAccess.Context orderingContext(SessionAccess.Context context) throws IOException {
        // In the merchant workspace the context passes through unchanged. In a server workspace it
        // is restricted by the staff context.
        return serviceStaff == null ? context : serviceStaff.restrict(session, context);
    }

    private void checkRetailAccess(SessionAccess.Context context) throws IOException {
        require(orderingContext(context).access().retail(), "Your current access does not allow Retail checkout.");
        checkPosAccess(context);
    }

    /**
     * Needs Retail access or dining checkout access. On a store with the "basic" contract, only
     * the super_admin role may check out.
     */
    private void checkPosAccess(SessionAccess.Context context) throws IOException {
        context = orderingContext(context);
        require(context.access().retail() || MerchantDiningAccess.checkout(context.access()), "Your current access does not allow POS checkout.");
        require(!"basic".equals(context.store().context().path("contract_type").asText()) || "super_admin".equals(context.access().role()), "Team checkout requires a Pro store. Ask your admin to upgrade this store.");
    }

    private void checkSaleAccess(SessionAccess.Context context, PosType type) throws IOException {
        checkPosAccess(context);
        // After the general POS check, Dining sales need dining checkout access. Any other type,
        // null included, needs Retail access.
        require(type == PosType.DINING ? MerchantDiningAccess.checkout(context.access()) : context.access().retail(),
                "Your current access does not allow this POS type.");
    }

    private void validateTerms(SessionAccess.Context context, Sale sale, BigDecimal due, JsonNode customer)
            throws IOException, InterruptedException {
        // Service-staff sales must be Credit and skip every other term check.
        require(Set.of("instant", "part_instant", "pod", "credit").contains(sale.paymentOption), "Select a valid payment status.");
        if (sale.serviceStaffCheckout()) { require("credit".equals(sale.paymentOption), "Service Staff sales are billed as Credit purchase."); return; }
        // A sale counts as a guest sale if it has no customer id or the customer's phone is
        // "guest". Guest sales must be instant.
        boolean guest = sale.customerId.isBlank() || "guest".equalsIgnoreCase(customer.path("phone").asText());
        require(!guest || sale.paymentOption.equals("instant"), "Guest sales must be fully paid.");
        // Every option except instant needs allows_pod on the POS channel. A store without a pos
        // channel gives an empty object, so the check fails.
        if (!sale.paymentOption.equals("instant")) require(posChannel(context.store()).path("allows_pod").asBoolean(false), "This POS channel requires full payment.");
        if (sale.paymentOption.equals("credit")) {
            require(posChannel(context.store()).path("allows_credit_purchase").asBoolean(false), "Credit purchase is not enabled for this POS channel.");
            JsonNode stats = api.customerStats(context.store(), sale.customerId);
            require(stats.isObject() && stats.path("has_credit_record").isBoolean(), "The customer's credit eligibility could not be verified.");
            // The limit is only applied when the customer has a credit record. For example, a
            // limit of 50,000 with 45,000 outstanding rejects a due of 6,000, because 51,000 is
            // above the limit. Without a record, no limit is checked.
            if (stats.path("has_credit_record").asBoolean()) {
                require(stats.path("allow_credit").asBoolean(false), "Credit is not enabled for this customer.");
                BigDecimal limit = Json.number(stats.path("max_credit")), outstanding = Json.number(stats.path("outstanding"));
                require(limit != null && outstanding != null, "The available customer credit could not be verified.");
                require(due.add(outstanding).compareTo(limit) <= 0, "This sale exceeds the customer's available credit.");
            }
        }
    }

    static String registerIssue(CloudStore store) {
        // Returns RegisterRules' message for the POS channel and active register at the current
        // time. submit treats any non-blank message as blocking.
        return RegisterRules.cloudIssue(posChannel(store), store.context().path("active_register"), Instant.now());
    }

    /**
     * Returns the first channel of type "pos", or an empty object so that callers' path lookups
     * fall back to their defaults.
     */
    static JsonNode posChannel(CloudStore store) {
        for (JsonNode channel : store.context().path("channels")) if ("pos".equals(channel.path("type").asText())) return channel;
        return Json.MAPPER.createObjectNode();
    }

    RecoveryRecord createProduct(JsonNode payload) throws IOException, InterruptedException {
        require(serviceStaff == null, "Product management is unavailable in the server workspace.");
        // A pending product record is reused rather than replaced, and access is checked against
        // its saved payload, which is what will actually be sent.
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.PRODUCT);
        SessionAccess.Context context = session.refresh(storeId);
        checkProductAccess(context.access(), pending == null ? payload : pending.payload());
        if (pending == null) pending = journal.prepare(RecoveryRecord.Kind.PRODUCT, payload);
        return send(context, RecoveryRecord.Kind.PRODUCT, pending);
    }

    JsonNode createCustomer(ObjectNode payload) throws IOException, InterruptedException {
        require(serviceStaff == null, "Customer management is unavailable in the server workspace.");
        SessionAccess.Context context = session.command(storeId);
        checkRetailAccess(context);
        require(!Json.text(payload, "first_name").isBlank(), "Enter the customer's first name.");
        require(!Json.text(payload, "phone").isBlank() || !Json.text(payload, "email").isBlank(), "Enter a phone number or email address.");
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.CUSTOMER);
        // A completed record returns its saved result without any request.
        if (pending != null && pending.complete()) return pending.result();
        // A request that was sent but not confirmed is settled by searching instead of sending
        // again. The search uses the email when there is one, otherwise the phone. A match needs
        // the same email (ignoring case) when one was given, the same phone when one was given,
        // and the same first name ignoring case. Exactly one match completes the record. Two
        // matches, for example two customers with the same name and phone, leave it unresolved.
        if (pending != null && pending.sent()) {
            String email = Json.text(pending.payload(), "email"), phone = Json.text(pending.payload(), "phone");
            List<JsonNode> matches = new ArrayList<>();
            for (JsonNode customer : api.customers(context.store(), email.isBlank() ? phone : email).path("content"))
                if (!(!email.isBlank() && !email.equalsIgnoreCase(Json.text(customer, "email")))
                        && !(!phone.isBlank() && !phone.equals(Json.text(customer, "phone")))
                        && Json.text(pending.payload(), "first_name").equalsIgnoreCase(Json.text(customer, "first_name")))
                    matches.add(customer);
            require(matches.size() == 1, "The earlier customer request is not confirmed yet. Search existing customers before trying to create another. This request will not be sent twice.");
            return journal.complete(RecoveryRecord.Kind.CUSTOMER, pending, matches.get(0)).result();
        }
        if (pending == null) {
            // The body is a copy, so the caller's payload is not changed. A numeric POS channel id
            // is attached as channel_id.
            ObjectNode body = payload.deepCopy(); body.put("reg_channel", "web");
            if (posChannel(context.store()).path("id").isNumber()) body.set("channel_id", posChannel(context.store()).path("id"));
            pending = journal.prepare(RecoveryRecord.Kind.CUSTOMER, body);
        }
        journal.sending(RecoveryRecord.Kind.CUSTOMER, pending);
        try { return journal.complete(RecoveryRecord.Kind.CUSTOMER, pending, api.createCustomer(context.store(), pending.payload())).result(); }
        catch (ApiException ex) { if (ex.status == 400 || ex.status == 422) journal.acknowledge(RecoveryRecord.Kind.CUSTOMER); throw ex; }
    }

    RecoveryRecord submit(Prepared reviewed, List<RetailOperations.Payment> payments) throws IOException, InterruptedException {
        // A server workspace may only submit its own sale and may not include payments.
        if (serviceStaff != null) { serviceStaff.requireSale(reviewed.sale()); require(payments.isEmpty(), "Servers cannot collect payment."); }
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.ORDER);
        // While any earlier order is pending, that order is checked or resumed and the newly
        // reviewed sale is not sent.
        if (pending != null) return resumeOrder();
        checkSaleAccess(reviewed.context(), reviewed.sale().posType);
        String register = registerIssue(reviewed.context().store());
        if (!register.isBlank()) throw new ReviewChanged(reviewed, register);
        // orderPayload runs its payment and POS-type checks before the journal record is created,
        // so an invalid sale leaves no record behind.
        ObjectNode payload = orderPayload(reviewed, payments);
        pending = journal.prepare(RecoveryRecord.Kind.ORDER, payload);
        return send(reviewed.context(), RecoveryRecord.Kind.ORDER, pending);
    }

    RecoveryRecord resumeOrder() throws IOException, InterruptedException {
        RecoveryRecord pending = journal.load(RecoveryRecord.Kind.ORDER);
        if (pending == null) throw new IOException("There is no pending sale to check.");
        requireServerCommand(pending);
        // A completed order is returned before access is checked, so a confirmed result can always
        // be read back.
        if (pending.complete()) return pending;
        SessionAccess.Context context = orderingContext(session.refresh(storeId));
        checkSaleAccess(context, PosType.fromWire(pending.payload().path("pos_type").asText()));
        if (serviceStaff != null) require(serviceStaff.identity().id().equals(pending.payload().path("customer").path("id").asText())
                && "dining".equalsIgnoreCase(pending.payload().path("pos_type").asText())
                && pending.payload().path("manual_payments").isEmpty(), "This pending command belongs to a different workspace.");
        // The saved body is what will be sent, so its discount is checked against the current
        // access rather than the original review.
        require(pending.payload().path("discount").asDouble() == 0 || context.access().discount(),
                "Your current access does not allow this saved discount. Ask your manager to restore access before checking this sale.");
        return send(context, RecoveryRecord.Kind.ORDER, pending);
    }

    void requireServerCommand(RecoveryRecord pending) throws IOException, InterruptedException {
        // Has no effect in the merchant workspace or when there is no record. Otherwise the
        // command context is resolved and restricted, then the record must name this server as
        // customer, be a dining order and have no manual payments.
        if (serviceStaff == null || pending == null) return;
        orderingContext(session.command(storeId));
        require(serviceStaff.identity().id().equals(pending.payload().path("customer").path("id").asText())
                && "dining".equalsIgnoreCase(pending.payload().path("pos_type").asText())
                && pending.payload().path("manual_payments").isEmpty(), "This pending command belongs to a different workspace. Its saved record has been kept.");
    }

    private RecoveryRecord send(SessionAccess.Context context, RecoveryRecord.Kind kind, RecoveryRecord command)
            throws IOException, InterruptedException {
        // A completed record is returned as is, so resuming never repeats a confirmed command.
        if (command.complete()) return command;
        journal.sending(kind, command);
        try {
            // Each call passes the record's key with the saved wire body. Product records go to
            // quick-create, and every other kind goes to order creation.
            JsonNode result = kind == RecoveryRecord.Kind.PRODUCT
                    ? api.quickCreate(context.store(), command.wire(), command.key())
                    : api.createOrder(context.store(), command.wire(), command.key());
            return journal.complete(kind, command, safeResult(kind, result));
        } catch (ApiException ex) {
            // Only order records are acknowledged, and only on 400/422 when the record does not
            // report itself as sent. Every other failure keeps the record for resume.
            if (kind == RecoveryRecord.Kind.ORDER && !command.sent() && (ex.status == 400 || ex.status == 422)) journal.acknowledge(kind);
            throw ex;
        }
    }

    /**
     * Keeps only the listed top-level fields, deep-copied, then removes secrets from nested
     * objects before the result is stored in the journal.
     */
    static JsonNode safeResult(RecoveryRecord.Kind kind, JsonNode result) {
        ObjectNode safe = Json.MAPPER.createObjectNode();
        String[] fields = kind == RecoveryRecord.Kind.PRODUCT
                ? new String[]{"id","title","product_id","product_type_code","hq_uuid","pricing","inventory","exempt_vat","has_variants","variant_type","variant_combinations","variants","image"}
                : new String[]{"id","reference","currency_code","subtotal","total","total_paid","balance","vat","applied_vat_rate","total_discount","loyalty_discount","delivery_charge","delivery_option","delivery_address","delivery_service","pickup_address","pos_type","dining_session_id","order_date","daily_serial_number","items","manual_payments","customer","staff","table_no","register_id"};
        for (String field : fields) if (result.hasNonNull(field)) safe.set(field, result.get(field).deepCopy());
        scrub(safe); return safe;
    }

    private static void scrub(JsonNode node) {
        if (node.isObject()) {
            // Names are gathered first so that fields can be removed without changing the object
            // while its names are being iterated.
            ArrayList<String> fields = new ArrayList<>();
            node.fieldNames().forEachRemaining(fields::add);
            for (String field : fields) {
                String lower = field.toLowerCase(Locale.ROOT);
                // Any field whose name contains token, password or secret, in any case, is dropped
                // at any depth. For example, customer.accessToken is removed.
                if (lower.contains("token") || lower.contains("password") || lower.contains("secret")) ((ObjectNode) node).remove(field);
                else scrub(node.get(field));
            }
        } else if (node.isArray()) node.forEach(CheckoutService::scrub);
    }

    static void checkProductAccess(AccessPolicy access, JsonNode payload) throws IOException {
        // Quick Add access is always required. Tracked stock quantities also need
        // update_product_qty.
        require(access.quickAdd(), "Your current access does not allow Quick Add.");
        require(!payload.path("inventory").path("track_quantity").asBoolean(false) || access.permits("update_product_qty"),
                "Your current access does not allow opening stock quantities.");
    }

    static ObjectNode orderPayload(Prepared prepared, List<RetailOperations.Payment> payments) throws IOException {
        // A missing POS type defaults to Retail. Dining needs a service-staff sale and a running
        // session, and Retail may carry no session or table.
        PosType posType = prepared.sale().posType == null ? PosType.RETAIL : prepared.sale().posType;
        require(posType != PosType.DINING || prepared.sale().serviceStaffCheckout(), "Choose Service Staff for this Dining order.");
        require(posType != PosType.DINING || prepared.sale().diningSession != null, "Choose a running Dining session before reviewing this sale.");
        require(posType != PosType.RETAIL || prepared.sale().diningSession == null && prepared.sale().diningTable == null,
                "Dining session details cannot be submitted from Retail POS.");
        BigDecimal paid = payments.stream().map(RetailOperations.Payment::applied).reduce(BigDecimal.ZERO, BigDecimal::add);
        String option = prepared.sale().paymentOption;
        boolean deferred = option.equals("pod") || option.equals("credit");
        require(Set.of("instant","part_instant","pod","credit").contains(option), "Select a valid payment status.");
        require(!prepared.sale().customerId.isBlank() || option.equals("instant"), "Guest sales must be fully paid.");
        // compareTo ignores scale, so 1000.0 paid matches a due of 1000.00. Instant must pay
        // exactly the due, for example 600 + 400 against 1000.00. Part payment must be above zero
        // and below the due. POD and Credit must carry no payments.
        if (option.equals("instant")) require(!payments.isEmpty() && paid.compareTo(prepared.due()) == 0, "Apply the full payment amount before completing this sale.");
        else if (option.equals("part_instant")) require(paid.signum() > 0 && paid.compareTo(prepared.due()) < 0, "A part payment must be greater than zero and below the total.");
        else require(payments.isEmpty(), "Deferred sales must not contain collected payments.");
        ObjectNode body = Json.MAPPER.createObjectNode().put("pos_type", posType.wire())
                .put("currency_code", prepared.context().store().currency()).put("payment_option", option)
                .put("discount", prepared.sale().discount).put("claim_reward", prepared.sale().checkoutDetails.claimReward())
                .put("delivery_charge", prepared.sale().checkoutDetails.deliveryCharge());
        CheckoutDetails extra = prepared.sale().checkoutDetails;
        if (!extra.referralCode().isBlank()) body.put("referral_code", extra.referralCode());
        if (extra.address() != null) body.set("delivery_address", extra.address());
        if (extra.deliveryService() != null) body.set("delivery_service", extra.deliveryService());
        // Pickup wins over delivery: delivery_address and delivery_service are nulled even if set
        // above. Doorstep delivery nulls pickup_address instead.
        if (extra.pickupLocation() != null) {
            body.put("delivery_option", "pickup");
            body.putNull("delivery_address"); body.putNull("delivery_service");
            body.set("pickup_address", extra.pickupLocation());
        } else if ("delivery".equals(extra.fulfillmentKind())) {
            body.put("delivery_option", "doorstep"); body.putNull("pickup_address");
        }
        // A service-staff sale is always sent as Credit, whatever payment_option was set above,
        // and carries the dining session id and table number when they are present.
        if (prepared.sale().serviceStaffCheckout()) {
            body.put("payment_option", "credit");
            if (prepared.sale().diningSession != null) body.set("dining_session_id", prepared.sale().diningSession.path("id"));
            if (prepared.sale().diningTable != null) body.put("table_no", prepared.sale().diningTable.path("table_no").asText());
        }
        // A service-staff sale sends the staff fields, including status. Any other sale sends only
        // the listed fields of the resolved customer.
        ObjectNode customer = prepared.sale().serviceStaffCheckout() ? person(prepared.sale().serviceStaff) : body.putObject("customer");
        if (prepared.sale().serviceStaffCheckout()) body.set("customer", customer);
        else for (String key : new String[] {"id", "first_name", "last_name", "email", "phone"})
            if (prepared.customer().hasNonNull(key)) customer.set(key, prepared.customer().path(key));
        body.set("items", items(prepared.sale()));
        ArrayNode entries = body.putArray("payments");
        for (RetailOperations.Payment payment : payments) {
            require(Set.of("Cash","ATM Card (POS Machine)","Bank Transfer","USSD","Cheque","Mobile Money","Others").contains(payment.mode()), "Unsupported payment method.");
            // Amounts must be positive with at most two decimals, and tendered may not be less
            // than applied. Only applied is sent.
            require(payment.applied().scale() <= 2 && payment.applied().signum() > 0
                    && payment.tendered().scale() <= 2 && payment.tendered().compareTo(payment.applied()) >= 0, "Check the payment amounts.");
            require(payment.date() != null && !payment.date().isAfter(LocalDate.now()), "Use today or an earlier payment date.");
            require(payment.reference() == null || payment.reference().length() <= 200, "Use a payment reference of 200 characters or fewer.");
            ObjectNode row = entries.addObject().put("mode", payment.mode()).put("amount", payment.applied())
                    .put("payment_date", payment.date().toString()).put("confirmed", true);
            // Only Cash may tender more than it applies. For example, Cash tendering 5000 against
            // 4200 passes, but the same Bank Transfer fails.
            if (!payment.mode().equals("Cash")) require(payment.tendered().compareTo(payment.applied()) == 0, "Only cash can include change.");
            // All modes except Cash and Others need a receiving bank id listed in the prepared
            // banks. The id is sent as a long.
            if (!Set.of("Cash","Others").contains(payment.mode())) {
                require(payment.bankId() != null && !payment.bankId().isBlank(), "Select the receiving bank account.");
                boolean exists = false;
                for (JsonNode bank : prepared.banks()) if (payment.bankId().equals(bank.path("id").asText())) exists = true;
                require(exists, "The receiving account is no longer available. Refresh Payment.");
                row.put("bank_id", Long.parseLong(payment.bankId()));
            }
            if (payment.reference() != null && !payment.reference().isBlank()) row.put("customer_reference", payment.reference());
        }
        // Deferred sales send no payments key at all, rather than an empty array.
        if (deferred) body.remove("payments");
        return body;
    }

    private static ObjectNode person(JsonNode source) {
        ObjectNode value = Json.MAPPER.createObjectNode();
        for (String key : new String[] {"id", "first_name", "last_name", "email", "phone", "status"})
            if (source != null && source.hasNonNull(key)) value.set(key, source.path(key));
        return value;
    }

    static ArrayNode items(Sale sale) {
        ArrayNode items = Json.MAPPER.createArrayNode();
        for (Sale.Line line : sale.lines) {
            // Product and variant ids are parsed as longs. Items without variants send an explicit
            // null, and variant items send one combination entry with the line's price, quantity
            // and options.
            ObjectNode item = items.addObject().put("product_id", Long.parseLong(line.item().productId()))
                    .put("quantity", line.quantity()).put("price", line.item().price());
            if (line.item().variantId().isBlank()) item.putNull("variants");
            else {
                ObjectNode variant = item.putArray("variants").addObject()
                        .put("combination_id", Long.parseLong(line.item().variantId()))
                        .put("price", line.item().price()).put("quantity", line.quantity());
                ArrayNode options = variant.putArray("options");
                for (Sale.Option option : line.item().options())
                    options.addObject().put("variant", option.variant()).put("option", option.option());
            }
        }
        return items;
    }

    /**
     * Every rule failure in this class becomes an IOException whose message is shown to the user.
     */
    private static void require(boolean allowed, String message) throws IOException { if (!allowed) throw new IOException(message); }
}
