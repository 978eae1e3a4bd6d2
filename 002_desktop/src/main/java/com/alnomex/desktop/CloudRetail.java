/*
 * CloudRetail runs checkout in cloud mode. It passes checkout, register and recovery-journal
 * commands to a CheckoutService, and it calls that service's HTTP api directly to read the
 * catalogue, customers, addresses, delivery, pickup and dining data. Its shared state is the
 * volatile current store, which is replaced whenever a fresh ordering context comes back, plus a
 * cached RetailContext and several caches of JSON keyed by id. initialize has to run before
 * preview, because preview refuses to work until the guest customer and the context are cached.
 * Cached JSON is mostly deep-copied when stored and when returned, so callers cannot change the
 * caches.
 */
package com.alnomex.desktop;

import static com.alnomex.desktop.shared.json.Json.MAPPER;
import static com.alnomex.desktop.shared.json.Json.number;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.DeliveryChargeCalculator;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.operatingmode.UsageMode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CloudRetail implements RetailOperations {
	private final CheckoutService commands;
	private final DiningService dining;
	/**
	 * The current store. categories, each openRegister overload, refreshContext, checkPosType,
	 * runtimeContext and a ReviewChanged during submit all replace it. Later requests use
	 * whichever store is current.
	 */
	private volatile CloudStore store;
	/**
	 * Stays null until initialize or a register or context refresh fills it. preview fails while
	 * it is null.
	 */
	private volatile RetailContext cachedContext;
	/**
	 * Product JSON keyed by product id. It is filled from product pages and by initialize, and
	 * deliveryEstimate reads it through catalogue::get.
	 */
	private final Map<String, JsonNode> catalogue = new ConcurrentHashMap<>();
	/**
	 * Per-customer bundle of customer, reward and stats, or a stats_issue message. It is built by
	 * selectCustomer, serviceStaff and createCustomer.
	 */
	private final Map<String, JsonNode> customerInfo = new ConcurrentHashMap<>();
	private final Map<String, JsonNode> addressCache = new ConcurrentHashMap<>();
	/**
	 * A null value means the data has not been loaded. initialize resets both caches to null.
	 */
	private volatile JsonNode deliveryCache, pickupCache;
	/**
	 * banks and discounts start as empty arrays, so their getters work before initialize. guest
	 * stays null until initialize sets it.
	 */
	private volatile JsonNode cachedBanks = MAPPER.createArrayNode(), cachedDiscounts = MAPPER.createArrayNode(),
			guest;
	/**
	 * Customers seen through search, selection, creation or the service staff list. preview
	 * resolves a sale's non-blank customer id only from this map.
	 */
	private final Map<String, JsonNode> customers = new ConcurrentHashMap<>();

	CloudRetail(CheckoutService commands, CloudStore store) {
		this.commands = commands;
		this.store = store;
		// The dining service is built with the store passed here and shares the api, the session
		// and the command service.
		dining = new DiningService(commands.api, commands.session, store, commands);
	}

	/**
	 * Walks at most five throwables: the failure and four causes. A timeout wrapped four levels
	 * deep is found, and one wrapped five deep is not. The limit also stops a cyclic cause chain
	 * from looping.
	 */
	public boolean requestTimedOut(Throwable failure) {
		int seen = 0;
		for (Throwable current = failure; current != null && seen < 5; current = current.getCause(), seen++) {
			if (current instanceof HttpTimeoutException)
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds the cached context only if one already exists. An instance that was never
	 * initialized stays that way, and preview still waits for initialize.
	 */
	void runtimeContext(SessionAccess.Context value) {
		store = value.store();
		if (cachedContext != null)
			cachedContext = context(value);
	}

	/**
	 * When number returns null for vat_percent, the rate becomes zero and the validity flag is
	 * false. A negative rate also gives false. For example, 7.5 gives rate 7.5 with the flag true.
	 * The register counts as open only when active_register is a JSON object.
	 */
	static RetailContext context(SessionAccess.Context source) {
		var values = source.store().context();
		var rate = number(values.path("vat_percent"));
		return new RetailContext(source.store().profile(), source.access(), UsageMode.CLOUD,
				values.path("apply_vat").asBoolean(false), rate == null ? BigDecimal.ZERO : rate,
				rate != null && rate.signum() >= 0, CheckoutService.posChannel(source.store()),
				values.path("active_register").isObject(), CheckoutService.registerIssue(source.store()));
	}

	static Prepared prepared(CheckoutService.Prepared source) {
		return new Prepared(context(source.context()), source.sale(), source.totals(), source.customer(),
				source.banks(), source.changed());
	}

	public List<CategoryRecord> categories() throws Exception {
		// Re-reads the session for the current store id and accepts either retail access or dining
		// checkout access. The store is swapped before categories are listed, so they come from
		// the refreshed store.
		var current = commands.orderingContext(commands.session.read(store.id()));
		if (!current.access().retail() && !MerchantDiningAccess.checkout(current.access()))
			throw new IOException("Your role cannot use POS checkout.");
		store = current.store();
		return commands.api.categoryChoices(store);
	}

	public JsonNode products(int page, String query) throws Exception {
		return products(page, query, "");
	}

	public JsonNode products(int page, String query, String categoryId) throws Exception {
		var result = commands.api.posProducts(store, page, query, categoryId);
		// Each row in content is cached by its id. A later page holding the same id overwrites the
		// earlier entry.
		for (var product : result.path("content"))
			catalogue.put(product.path("id").asText(), product.deepCopy());
		return result;
	}

	public Map<String, String> images(List<ProductCard> products) throws Exception {
		return commands.api.images(store, products);
	}

	public void initialize(RetailContext context, Sale restored) throws Exception {
		deliveryCache = pickupCache = null;
		addressCache.clear();
		// Fetches any product in the restored sale that was not already paged in, so catalogue
		// lookups such as delivery estimates cover every restored line.
		for (var line : restored.lines)
			if (!catalogue.containsKey(line.item().productId()))
				catalogue.put(line.item().productId(),
						commands.api.posProduct(store, line.item().productId()));
		// In the service staff workspace, the staff member's own customer identity stands in as
		// the guest customer, and no guest request is made.
		var guestData = commands.serviceStaff == null ? commands.api.guest(store)
				: commands.serviceStaff.identity().customer();
		JsonNode bankData;
		try {
			// Any bank-list failure other than 401 falls back to an empty list. A 401 is rethrown
			// so an expired session still surfaces. The service staff workspace never fetches
			// banks.
			bankData = commands.serviceStaff == null ? commands.api.banks(store) : MAPPER.createArrayNode();
		} catch (ApiException ex) {
			if (ex.status == 401)
				throw ex;
			bankData = MAPPER.createArrayNode();
		}
		// Discounts are fetched only when the access allows discounting. Otherwise the list is
		// empty.
		var offers = context.access().discount() ? commands.api.posDiscounts(store) : MAPPER.createArrayNode();
		// Reselects the restored customer so it lands in the customers map. Without this, preview
		// would reject the restored sale.
		if (!restored.customerId.isBlank() && !restored.serviceStaffCheckout())
			selectCustomer(restored.customerId);
		// The cached fields are assigned only after every fetch above succeeds. If any fetch
		// throws, the previous guest, banks, discounts and context stay in place.
		guest = guestData.deepCopy();
		cachedBanks = bankData.deepCopy();
		cachedDiscounts = offers.deepCopy();
		cachedContext = context;
	}

	public Prepared preview(Sale source) throws Exception {
		var context = cachedContext;
		if (context == null || guest == null)
			throw new IOException("Checkout details are still loading. Please try again shortly.");
		// Rebuilds the context from the current store, so VAT and register state reflect any store
		// swap since initialize.
		context = context(new SessionAccess.Context(store, context.access()));
		cachedContext = context;
		if (!(source.posType == PosType.DINING ? MerchantDiningAccess.checkout(context.access())
				: context.access().retail()))
			throw new IOException("Your current access does not allow this POS type.");
		// Totals and the returned sale are based on a copy, so the caller's Sale is not changed by
		// preview.
		var copy = source.copy();
		// Customer selection order: a service staff checkout uses the sale's serviceStaff node, a
		// blank customer id uses the guest, and any other id must already be in the customers map.
		var customer = copy.serviceStaffCheckout() ? copy.serviceStaff
				: copy.customerId.isBlank() ? guest : customers.get(copy.customerId);
		if (customer == null)
			throw new IOException("Search for this customer again before checking out.");
		return new Prepared(context, copy, copy.totals(context.applyVat(), context.vatRate()),
				customer.deepCopy(), cachedBanks.deepCopy(), false);
	}

	public JsonNode product(String id) throws Exception {
		return commands.api.posProduct(store, id);
	}

	public JsonNode customers(String query) throws Exception {
		var result = commands.api.customers(store, query);
		for (var customer : result.path("content"))
			customers.put(customer.path("id").asText(), customer.deepCopy());
		return result;
	}

	public void selectCustomer(String id) throws Exception {
		// The customer is cached before stats are requested, so a stats failure still leaves it
		// usable in preview.
		var customer = commands.api.customer(store, id);
		customers.put(id, customer.deepCopy());
		var info = MAPPER.createObjectNode();
		info.set("reward", customer.path("reward").deepCopy());
		info.set("customer", customer.deepCopy());
		try {
			var stats = commands.api.customerStats(store, id);
			info.set("stats", stats.deepCopy());
		} catch (ApiException ex) {
			// 401 and 403 are rethrown. Other stats failures are recorded as a stats_issue
			// message, so the customer can still be selected without credit details.
			if (ex.status == 401 || ex.status == 403)
				throw ex;
			info.put("stats_issue", "Customer credit details could not be loaded.");
		}
		customerInfo.put(id, info);
	}

	public JsonNode customerInfo(String id) {
		// An unknown id yields an empty object rather than null.
		return customerInfo.getOrDefault(id, MAPPER.createObjectNode()).deepCopy();
	}

	/**
	 * Synchronized so concurrent callers for the same id share one request. A response without an
	 * addresses array is cached as an empty array and is not fetched again until initialize clears
	 * the cache.
	 */
	public synchronized JsonNode loadCustomerAddresses(String id) throws Exception {
		var cached = addressCache.get(id);
		if (cached != null)
			return cached.deepCopy();
		var addresses = commands.api.request("GET",
				"/accounts/api/v1/business/" + store.id() + "/customers/" + ProductService.q(id) + "/addresses",
				store.token(), null, null).path("data").path("addresses");
		var result = addresses.isArray() ? addresses.deepCopy() : MAPPER.createArrayNode();
		addressCache.put(id, result);
		return result.deepCopy();
	}

	public synchronized JsonNode loadDeliveryOptions() throws Exception {
		if (deliveryCache != null)
			return deliveryCache.deepCopy();
		var result = commands.api
				.request("GET", "/accounts/api/v1/omolanke/quick/" + store.id() + "/shippings", store.token(),
						null, null)
				.path("data");
		// Only an array response is cached. Anything else throws and leaves the cache null, so the
		// next call retries.
		if (!result.isArray())
			throw new IOException("Delivery options could not be read.");
		deliveryCache = result.deepCopy();
		return deliveryCache.deepCopy();
	}

	public synchronized JsonNode loadPickupOptions() throws Exception {
		if (pickupCache != null)
			return pickupCache.deepCopy();
		var all = MAPPER.createArrayNode();
		// Reads pages of 100 and keeps only rows whose status is ACTIVE in any letter case. Paging
		// stops at is_last_page or when page + 1 reaches total_pages. A missing total_pages counts
		// as 1, which ends after page 0. With total_pages 3, pages 0, 1 and 2 are read.
		for (int page = 0; page < 10_000; page++) {
			var data = commands.api.request("GET",
					"/marketplace/v1/stores/" + store.id() + "/pickups?page=" + page + "&size=100", store.token(),
					null, null).path("data");
			if (!data.path("content").isArray())
				throw new IOException("Pickup locations could not be read.");
			for (var row : data.path("content"))
				if ("ACTIVE".equalsIgnoreCase(row.path("status").asText()))
					all.add(row.deepCopy());
			if (data.path("is_last_page").asBoolean(false) || page + 1 >= data.path("total_pages").asInt(1)) {
				pickupCache = all.deepCopy();
				return pickupCache.deepCopy();
			}
			// An empty page that is not the last one throws, which stops the loop from running
			// through 10,000 empty pages.
			if (data.path("content").isEmpty())
				throw new IOException("Pickup locations were incomplete.");
		}
		throw new IOException("Pickup locations could not be completed.");
	}

	public JsonNode diningModule() throws Exception {
		var modules = commands.api.request("GET", "/marketplace/v1/stores/" + store.id() + "/modules",
				store.token(), null, null).path("data");
		var dining = modules.path("module_food_menu");
		// active is true only when the module status equals "active" in any letter case. The raw
		// module node is returned alongside it.
		return MAPPER.createObjectNode().put("active", "active".equalsIgnoreCase(dining.path("status").asText()))
				.set("module", dining.deepCopy());
	}

	public JsonNode serviceStaff(String query) throws Exception {
		// In the service staff workspace, the staff member sees only their own identity.
		if (commands.serviceStaff != null)
			return MAPPER.createArrayNode().add(commands.serviceStaff.identity().customer());
		// The filter carries its own trailing ampersand so it can sit directly before the paging
		// parameters.
		var filter = query == null || query.isBlank() ? "" : "q=" + ProductService.q(query) + "&";
		var data = commands.api.request("GET",
				"/accounts/api/v1/business/" + store.id() + "/customers/servers?" + filter + "page=0&size=100",
				store.token(), null, null).path("data");
		var content = data.path("content");
		if (!content.isArray())
			throw new IOException("Service staff could not be read.");
		// Each server is cached as a customer and given an info entry holding just the customer,
		// so preview can resolve a server chosen for checkout.
		for (var member : content) {
			var id = member.path("id").asText();
			customers.put(id, member.deepCopy());
			var info = MAPPER.createObjectNode();
			info.set("customer", member.deepCopy());
			customerInfo.put(id, info);
		}
		return content.deepCopy();
	}

	public JsonNode serviceStaffContext(String staffId) throws Exception {
		// A staff member may only read their own sessions. A manager may read any server's
		// sessions.
		if (commands.serviceStaff != null && !commands.serviceStaff.identity().id().equals(staffId))
			throw new IOException("Your server assignment cannot be changed.");
		var data = commands.api.request("GET", "/marketplace/v1/stores/" + store.id() + "/orders/"
				+ ProductService.q(staffId) + "/stats?server=true", store.token(), null, null).path("data");
		if (!data.isObject())
			throw new IOException("This server's sessions could not be read.");
		var result = (ObjectNode) data.deepCopy();
		// In the staff workspace, running sessions are narrowed to those assigned to this staff
		// id.
		if (commands.serviceStaff != null) {
			var assigned = MAPPER.createArrayNode();
			for (var value : result.path("running_sessions"))
				if (ServiceStaffWorkspaceReads.assignedSession(value, staffId))
					assigned.add(value.deepCopy());
			result.set("running_sessions", assigned);
		}
		return result;
	}

	public JsonNode serviceStaffStats(String staffId) throws Exception {
		var stats = commands.api.customerStats(store, staffId);
		if (!stats.isObject())
			throw new IOException("This server's sales totals could not be read.");
		return MAPPER.createObjectNode().set("stats", stats.deepCopy());
	}

	public JsonNode startDiningSession(JsonNode staff, JsonNode table, String note) throws Exception {
		// Both arguments must be JSON objects. A null note is sent as an empty string, and the
		// third start argument is always empty here.
		if (staff == null || !staff.isObject() || table == null || !table.isObject())
			throw new IllegalArgumentException("Choose a server and an available table.");
		var result = dining.start(table.path("id").asText(), staff.path("id").asText(), "", note == null ? "" : note);
		// The start must come back complete with an object result. Otherwise the saved recovery
		// record is what the user must check.
		if (!result.complete() || result.result() == null || !result.result().isObject())
			throw new IOException("The dining session could not be confirmed. Check the saved start before trying again.");
		return result.result().deepCopy();
	}

	/**
	 * Accepts the locations as a bare array or under content or locations. Any other shape throws.
	 */
	public JsonNode diningTableLocations() throws Exception {
		var data = commands.api.request("GET",
				"/marketplace/v1/stores/" + store.id() + "/restaurant/tables/locations", store.token(), null,
				null).path("data");
		if (data.isArray()) return data.deepCopy();
		if (data.path("content").isArray()) return data.path("content").deepCopy();
		if (data.path("locations").isArray()) return data.path("locations").deepCopy();
		throw new IOException("Dining table locations could not be read.");
	}

	public JsonNode createDiningTable(ObjectNode table) throws Exception {
		// A fresh random UUID is generated for each call and passed as the request key.
		var key = UUID.randomUUID().toString();
		var data = commands.api.request("POST", "/marketplace/v1/stores/" + store.id() + "/restaurant/tables",
				store.token(), MAPPER.writeValueAsBytes(table), key).path("data");
		// The created table may come back wrapped under table, and is unwrapped first.
		if (data.path("table").isObject()) data = data.path("table");
		if (!data.isObject()) throw new IOException("The created Dining table could not be confirmed.");
		return data.deepCopy();
	}

	public JsonNode diningSessions() throws Exception {
		if (commands.serviceStaff != null)
			return new ServiceStaffWorkspaceReads(commands.api, commands.session, commands.serviceStaff).sessions();
		// Reads only the first 50 sessions, returned either as an array or under content.
		var data = commands.api.request("GET", "/marketplace/v1/stores/" + store.id()
				+ "/dining/sessions?page=0&size=50", store.token(), null, null).path("data");
		if (data.isArray()) return data.deepCopy();
		if (data.path("content").isArray()) return data.path("content").deepCopy();
		throw new IOException("Dining sessions could not be read.");
	}

	public JsonNode diningSession(String id) throws Exception {
		if (commands.serviceStaff != null)
			return new ServiceStaffWorkspaceReads(commands.api, commands.session, commands.serviceStaff).session(id);
		var data = commands.api.request("GET",
				"/marketplace/v1/stores/" + store.id() + "/dining/sessions/" + ProductService.q(id)
						+ "?includeItems=true",
				store.token(), null, null).path("data");
		// The session may come back wrapped under session, and is unwrapped before the object
		// check.
		if (data.path("session").isObject()) data = data.path("session");
		if (!data.isObject()) throw new IOException("Dining session details could not be read.");
		return data.deepCopy();
	}

	@Override
	public void acknowledgeDiningSessionStart(String selectedSessionId) throws Exception {
		// A blank or null id does nothing.
		if (selectedSessionId == null || selectedSessionId.isBlank()) return;
		// Load and acknowledge happen under the journal lock. The saved start is cleared only when
		// it is complete and its result id matches the chosen session.
		synchronized (commands.journal) {
			var saved = commands.journal.load(RecoveryRecord.Kind.DINING_START);
			if (saved != null && saved.complete() && selectedSessionId.equals(saved.result().path("id").asText()))
				commands.journal.acknowledge(RecoveryRecord.Kind.DINING_START);
		}
	}

	public BigDecimal deliveryEstimate(Sale sale, JsonNode provider) {
		return DeliveryChargeCalculator.estimate(sale, provider, catalogue::get);
	}

	/**
	 * Always returns an empty array.
	 */
	public JsonNode shippingOptions() {
		return MAPPER.createArrayNode();
	}

	public JsonNode banks() {
		return cachedBanks.deepCopy();
	}

	public JsonNode discounts() {
		return cachedDiscounts.deepCopy();
	}

	public Prepared prepare(Sale source) throws Exception {
		return prepared(commands.prepare(source));
	}

	public RetailContext openRegister(BigDecimal openingFloat) throws Exception {
		// Each openRegister overload opens through the command service, then swaps both the store
		// and the cached context to the refreshed values.
		var fresh = commands.orderingContext(commands.openRegister(openingFloat));
		store = fresh.store();
		return cachedContext = context(fresh);
	}

	@Override
	public RetailContext openRegister(BigDecimal openingFloat, String outletId, String stationId)
			throws Exception {
		var fresh = commands.orderingContext(commands.openRegister(openingFloat, outletId, stationId));
		store = fresh.store();
		return cachedContext = context(fresh);
	}

	@Override
	public RetailContext openRegister(BigDecimal openingFloat, String outletId, String stationId,
			String note) throws Exception {
		var fresh = commands.orderingContext(commands.openRegister(openingFloat, outletId, stationId, note));
		store = fresh.store();
		return cachedContext = context(fresh);
	}

	@Override
	public ServerRegisterState serverRegisterState() throws Exception {
		// Available only in the service staff workspace. Otherwise it throws.
		if (commands.serviceStaff == null)
			throw new IllegalStateException("Your register status is unavailable.");
		var state = new ServiceStaffWorkspaceReads(commands.api, commands.session, commands.serviceStaff).readiness();
		return new ServerRegisterState(state.title(), state.detail(), state.active(), state.canSell());
	}

	@Override
	public List<OutletChoice> outlets() throws Exception {
		return commands.api.warehouses(store);
	}

	@Override
	public RetailContext refreshContext(RetailContext current) throws Exception {
		// The current argument is not used. The context always comes from a register status
		// refresh.
		var fresh = commands.orderingContext(commands.refreshRegisterStatus());
		store = fresh.store();
		return cachedContext = context(fresh);
	}

	public RetailContext checkPosType(PosType target, RetailContext current) throws Exception {
		// Refreshes the session and checks access for the target POS type. For dining, it also
		// requires the food-menu module to be active. The store and context are replaced only
		// after every check passes, so a failure leaves the previous ones in place.
		var fresh = commands.orderingContext(commands.session.refresh(store.id()));
		if (!(target == PosType.DINING ? MerchantDiningAccess.checkout(fresh.access())
				: fresh.access().retail()))
			throw new IOException(target.title()
					+ " is not available with your current store access. Ask a manager to review its module and checkout permissions.");
		if (target == PosType.DINING) {
			var module = commands.api.request("GET",
					"/marketplace/v1/stores/" + fresh.store().id() + "/modules", fresh.store().token(), null,
					null).path("data").path("module_food_menu");
			if (!"active".equalsIgnoreCase(module.path("status").asText()))
				throw new IOException(
						"Dining POS is not active. Ask a store admin to activate it, then retry.");
		}
		store = fresh.store();
		return cachedContext = context(fresh);
	}

	public RecoveryRecord createProduct(JsonNode payload) throws Exception {
		return commands.createProduct(payload);
	}

	public JsonNode createCustomer(ObjectNode payload) throws Exception {
		// Caches the new customer and its info. Addresses from the response, when they form an
		// array, are also stored in the address cache, so loadCustomerAddresses needs no request.
		var customer = commands.createCustomer(payload);
		var id = customer.path("id").asText();
		customers.put(id, customer.deepCopy());
		var info = MAPPER.createObjectNode();
		info.set("customer", customer.deepCopy());
		if (customer.path("reward").isObject())
			info.set("reward", customer.path("reward").deepCopy());
		info.set("addresses",
				customer.path("addresses").isArray() ? customer.path("addresses").deepCopy()
						: MAPPER.createArrayNode());
		if (customer.path("addresses").isArray())
			addressCache.put(id, customer.path("addresses").deepCopy());
		customerInfo.put(id, info);
		return customer;
	}

	public RecoveryRecord submit(Prepared reviewed, List<Payment> payments) throws Exception {
		// Rebuilds the command-side Prepared using the current store and the reviewed access.
		var cloud = new CheckoutService.Prepared(
				new SessionAccess.Context(store, reviewed.context().access()), reviewed.sale(),
				reviewed.totals(), reviewed.customer(), reviewed.banks(), reviewed.changed());
		try {
			return commands.submit(cloud, payments);
		} catch (CheckoutService.ReviewChanged ex) {
			store = ex.latest.context().store();
			cachedContext = context(ex.latest.context());
			cachedBanks = ex.latest.banks().deepCopy();
			throw new ReviewChanged(prepared(ex.latest), ex.getMessage());
		}
	}

	public RecoveryRecord resumeOrder() throws Exception {
		return commands.resumeOrder();
	}

	public RecoveryRecord pending(RecoveryRecord.Kind kind) throws Exception {
		// The service staff workspace may read only the ORDER, DINING_START and REGISTER records.
		if (commands.serviceStaff != null && kind != RecoveryRecord.Kind.ORDER
				&& kind != RecoveryRecord.Kind.DINING_START
				&& kind != RecoveryRecord.Kind.REGISTER)
			throw new IOException("This command is unavailable in the server workspace.");
		var result = commands.journal.load(kind);
		// A loaded ORDER record is passed through requireServerCommand before it is returned.
		if (kind == RecoveryRecord.Kind.ORDER)
			commands.requireServerCommand(result);
		return result;
	}

	@Override
	public void acknowledge(RecoveryRecord.Kind kind) throws Exception {
		commands.journal.acknowledge(kind);
	}

	@Override
	public void archiveOrder(RecoveryRecord command) throws Exception {
		commands.journal.archiveOrder(command);
	}

	/**
	 * Receipts come straight from the recovery journal.
	 */
	public List<RecoveryRecord> receipts() throws Exception {
		return commands.journal.receipts();
	}
}
