/*
 * Records which environment, actor, store and resolved staff identity a service-staff workspace
 * was opened for, then checks later calls against them. resolve builds the record from the
 * selected store and refuses non-service-staff profiles. restrict and requireSale throw
 * ServiceStaffAccessException on any mismatch, and draftMode derives a key from the actor and the
 * staff identity.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;

import java.io.IOException;

record ServiceStaffWorkspaceContext(
    String environment,
    String actorId,
    String storeId,
    ServiceStaffIdentityResolver.Identity identity
) {
    static ServiceStaffWorkspaceContext resolve(
        AlnoMexApi api,
        SessionAccess session,
        SessionAccess.Context selected
    ) throws Exception {
        WorkspaceProfileResolver.Profile profile = session.profile(selected.store().id());
        // Any profile kind other than service staff is refused, with the profile's guidance as the
        // message unless that guidance is blank.
        if (profile.kind() != WorkspaceProfileResolver.Kind.SERVICE_STAFF) {
            throw new ServiceStaffAccessException(
                profile.guidance().isBlank()
                    ? "Your Service Staff access changed. Sign out and sign in again."
                    : profile.guidance()
            );
        }
        // The resolver gets the profile's login email and a page loader that fetches the store's
        // servers list 100 at a time and passes on each response's data node.
        ServiceStaffIdentityResolver.Identity staff = ServiceStaffIdentityResolver.resolve(
            profile.loginEmail(),
            page -> api.request(
                "GET",
                "/accounts/api/v1/business/" + ProductService.q(selected.store().id())
                    + "/customers/servers?page=" + page + "&size=100",
                selected.store().token(),
                null
            ).path("data")
        );
        return new ServiceStaffWorkspaceContext(
            api.environment(),
            session.actor(),
            selected.store().id(),
            staff
        );
    }

    SessionAccess.Context restrict(
        SessionAccess session,
        SessionAccess.Context current
    ) throws IOException {
        // All four facts must still hold: the same actor, the same store id, the same environment,
        // and a service-staff profile; a change in any one forces a new sign-in.
        if (!actorId.equals(session.actor()) || !storeId.equals(current.store().id())
            || !environment.equals(current.store().environment())
            || session.profile(storeId).kind() != WorkspaceProfileResolver.Kind.SERVICE_STAFF) {
            throw new ServiceStaffAccessException(
                "Your Service Staff access changed. Sign out and sign in again."
            );
        }
        // Keeps the current store but replaces its access with the service-staff ordering policy
        // built from a snapshot of the current access.
        return new SessionAccess.Context(
            current.store(),
            AccessPolicy.serviceStaffOrdering(current.access().snapshot())
        );
    }

    void requireSale(Sale sale) throws IOException {
        // A sale passes only if it is a dining order in which this staff identity is both the
        // customer and the assigned server, with a zero discount, no price overrides, credit
        // payment and empty checkout details; any nonzero discount, for example, fails.
        if (sale.posType != PosType.DINING
            || !identity.id().equals(sale.customerId)
            || sale.serviceStaff == null
            || !identity.id().equals(sale.serviceStaff.path("id").asText())
            || sale.discount.signum() != 0
            || !sale.priceOverrides.isEmpty()
            || !"credit".equals(sale.paymentOption)
            || !CheckoutDetails.EMPTY.equals(sale.checkoutDetails)) {
            throw new ServiceStaffAccessException(
                "This draft does not belong to your server ordering workspace. "
                    + "Your saved draft has been kept."
            );
        }
    }

    /**
     * For example, actor a1 with staff identity s9 gives server:a1:s9.
     */
    String draftMode() {
        return "server:" + actorId + ":" + identity.id();
    }
}
