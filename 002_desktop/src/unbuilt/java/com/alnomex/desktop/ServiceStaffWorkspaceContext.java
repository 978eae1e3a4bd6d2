/*
 * Binds a service-staff workspace to one environment, signed-in actor, store and resolved staff
 * identity, and guards later actions against any of these changing. resolve builds the record only
 * after the store profile is confirmed as SERVICE_STAFF. It then locates the staff identity by
 * paging through the store's server list. restrict re-checks all four bindings on each call before
 * narrowing access to the ordering policy. requireSale rejects drafts that do not match this
 * server's ordering rules. draftMode derives a key from the actor and staff identity.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;

import java.io.IOException;

record ServiceStaffWorkspaceContext(String environment, String actorId, String storeId,
        ServiceStaffIdentityResolver.Identity identity) {
    static ServiceStaffWorkspaceContext resolve(AlnoMexApi api, SessionAccess session,
            SessionAccess.Context selected) throws Exception {
        WorkspaceProfileResolver.Profile profile = session.profile(selected.store().id());
        if (profile.kind() != WorkspaceProfileResolver.Kind.SERVICE_STAFF) {
            // A blank guidance string is replaced by a default message that sends the user back to
            // store selection.
            throw new ServiceStaffAccessException(profile.guidance().isBlank()
                    ? "Your Service Staff access changed. Return to store selection." : profile.guidance());
        }
        // The resolver receives the login email and a page loader. Each page request is a GET for
        // up to 100 servers of the store, using the store's token, and returns only the "data"
        // node of the response.
        ServiceStaffIdentityResolver.Identity staff = ServiceStaffIdentityResolver.resolve(
                profile.loginEmail(), page -> api.request("GET",
                "/accounts/api/v1/business/" + ProductService.q(selected.store().id())
                        + "/customers/servers?page=" + page + "&size=100", selected.store().token(), null)
                        .path("data"));
        return new ServiceStaffWorkspaceContext(api.environment(), session.actor(),
                selected.store().id(), staff);
    }

    /**
     * Fails when the session actor, store id or environment differs from the values captured at
     * resolve time, or when the store profile is no longer SERVICE_STAFF. Otherwise it returns a
     * context for the same store with access narrowed by AccessPolicy.serviceStaffOrdering.
     */
    SessionAccess.Context restrict(SessionAccess session, SessionAccess.Context current) throws IOException {
        if (!actorId.equals(session.actor()) || !storeId.equals(current.store().id())
                || !environment.equals(current.store().environment())
                || session.profile(storeId).kind() != WorkspaceProfileResolver.Kind.SERVICE_STAFF) {
            throw new ServiceStaffAccessException("Your Service Staff access changed. "
                    + "Switch stores or sign out before continuing.");
        }
        return new SessionAccess.Context(current.store(),
                AccessPolicy.serviceStaffOrdering(current.access().snapshot()));
    }

    /**
     * Every check must pass, and any single failure throws. The sale must be a dining sale whose
     * customer id and service staff id both equal this identity. It also needs a zero discount, no
     * price overrides, payment option exactly "credit" and empty checkout details.
     */
    void requireSale(Sale sale) throws IOException {
        if (sale.posType != PosType.DINING || !identity.id().equals(sale.customerId)
                || sale.serviceStaff == null || !identity.id().equals(sale.serviceStaff.path("id").asText())
                || sale.discount.signum() != 0 || !sale.priceOverrides.isEmpty() || !"credit".equals(sale.paymentOption)
                || !CheckoutDetails.EMPTY.equals(sale.checkoutDetails)) {
            throw new ServiceStaffAccessException("This draft does not belong to your server ordering workspace. "
                    + "Your saved draft has been kept.");
        }
    }

    String draftMode() {
        // For example, actor "a1" with staff identity "s9" gives "server:a1:s9", so the key
        // changes if either the actor or the staff identity changes.
        return "server:" + actorId + ":" + identity.id();
    }
}
